// Stand-in for com.qiniu.android.storage.UpProgressHandler: told on the main thread how much is sent.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    /** percent runs from 0 to 1. */
    void progress(String key, double percent);
}
