// Stand-in for okhttp3.HttpUrl (obfuscated as d.r): hands on to the real okhttp HttpUrl.
package d;

import java.net.URI;

public class r {
    private final okhttp3.HttpUrl url;

    r(okhttp3.HttpUrl url) {
        this.url = url;
    }

    /** uri */
    public URI a() {
        return url.uri();
    }

    /** host */
    public String f() {
        return url.host();
    }
}
