// Stand-in for com.qiniu.android.storage.UpCompletionHandler: told on the main thread when an upload ends.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** response is the server's JSON answer ({@code key}, {@code hash}), or null when the upload failed. */
    void complete(String key, ResponseInfo info, JSONObject response);
}
