// Plain stand-in for the video-cache proxy (com.danikula.videocache.HttpProxyCacheServer,
// obfuscated as com.c.a.g): nothing is cached, the URL is handed back unchanged and played directly.
package com.c.a;

public class g {
    /** getProxyUrl */
    public String a(String url) {
        return url;
    }
}
