// Stand-in for com.qiniu.android.http.ResponseInfo: the outcome of one upload request.
package com.qiniu.android.http;

/**
 * Keeps only these four values; Qiniu's ResponseInfo carries more, such as isOK().
 */
public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int InvalidFile = -4;

    private final int statusCode;
    private final String error;
    private final String host;
    private final double duration;

    public ResponseInfo(int statusCode, String error, String host, double duration) {
        this.statusCode = statusCode;
        this.error = error;
        this.host = host;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", host:" + host + ", duration:" + duration + " s, error:" + error + "}";
    }
}
