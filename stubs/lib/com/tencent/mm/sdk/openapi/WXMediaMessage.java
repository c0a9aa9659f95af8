// Plain stand-in for the WeChat SDK's WXMediaMessage (a message to share; nothing sends it here).
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public String title;

    public WXMediaMessage(WXWebpageObject mediaObject) {
    }

    public void setThumbImage(Bitmap bitmap) {
    }
}
