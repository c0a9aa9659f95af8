// Stand-in for com.qiniu.android.storage.UpCancellationSignal: the app passes none.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
}
