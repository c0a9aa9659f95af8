// Stand-in for okhttp3.Response (obfuscated as d.z): hands on to the real okhttp Response.
package d;

import java.io.IOException;

public class z {
    private final okhttp3.Response response;

    z(okhttp3.Response response) {
        this.response = response;
    }

    /** code */
    public int b() {
        return response.code();
    }

    /** body */
    public Body e() {
        return new Body(response.body());
    }

    /** Stand-in for okhttp3.ResponseBody. */
    public static class Body {
        private final okhttp3.ResponseBody body;

        Body(okhttp3.ResponseBody body) {
            this.body = body;
        }

        /** string */
        public String e() throws IOException {
            return body.string();
        }
    }
}
