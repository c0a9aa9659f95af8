// Stand-in for okhttp3.Cookie (obfuscated as d.l) and its Builder (d.l.a_2): hand on to okhttp.
package d;

public class l {
    final okhttp3.Cookie cookie;

    l(okhttp3.Cookie cookie) {
        this.cookie = cookie;
    }

    @Override
    public String toString() {
        return cookie.toString();
    }

    public static class a_2 {
        private final okhttp3.Cookie.Builder builder = new okhttp3.Cookie.Builder();

        /** name */
        public a_2 a(String name) {
            builder.name(name);
            return this;
        }

        /** value */
        public a_2 b(String value) {
            builder.value(value);
            return this;
        }

        /** domain */
        public a_2 c(String domain) {
            builder.domain(domain);
            return this;
        }

        /** build */
        public l a() {
            return new l(builder.build());
        }
    }
}
