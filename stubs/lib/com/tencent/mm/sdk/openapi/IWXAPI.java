// Plain stand-in for the WeChat SDK's IWXAPI: the WeChat app is not installed on this device.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(SendMessageToWX.Req req);
}
