// Plain stand-in for the WeChat SDK's WXWebpageObject (a shared web page link).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
