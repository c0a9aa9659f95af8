// Plumbing for the okhttp3.CookieJar stand-in (d.m): a real okhttp3.CookieJar over a d.m.
package d;

import java.util.ArrayList;
import java.util.List;

public final class CookieJarBridge implements okhttp3.CookieJar {
    private final m jar;

    public CookieJarBridge(m jar) {
        this.jar = jar;
    }

    @Override
    public void saveFromResponse(okhttp3.HttpUrl url, List<okhttp3.Cookie> cookies) {
        List<l> wrapped = new ArrayList<l>();
        for (okhttp3.Cookie cookie : cookies) {
            wrapped.add(new l(cookie));
        }
        jar.a(new r(url), wrapped);
    }

    @Override
    public List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl url) {
        List<okhttp3.Cookie> cookies = new ArrayList<okhttp3.Cookie>();
        for (l cookie : jar.a(new r(url))) {
            cookies.add(cookie.cookie);
        }
        return cookies;
    }
}
