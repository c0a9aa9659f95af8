// Stand-in for com.qiniu.android.http.ResponseInfo: the outcome of one upload request.
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidFile = -4;

    public final int statusCode;
    public final String error;
    public final String host;
    public final double duration;

    public ResponseInfo(int statusCode, String error, String host, double duration) {
        this.statusCode = statusCode;
        this.error = error;
        this.host = host;
        this.duration = duration;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", host:" + host + ", duration:" + duration + " s, error:" + error + "}";
    }
}
