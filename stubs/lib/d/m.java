// Stand-in for okhttp3.CookieJar (obfuscated as d.m); CookieJarBridge hands it to okhttp.
package d;

import java.util.List;

public interface m {
    /** saveFromResponse */
    void a(r url, List<l> cookies);

    /** loadForRequest */
    List<l> a(r url);
}
