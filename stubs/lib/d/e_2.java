// Stand-in for okhttp3.Call (obfuscated as d.e_2): hands on to the real okhttp Call.
package d;

import java.io.IOException;

public class e_2 {
    private final okhttp3.Call call;

    /** Wraps a real call, e.g. {@code new d.e_2(client.newCall(request))}. */
    public e_2(okhttp3.Call call) {
        this.call = call;
    }

    /** enqueue: the callback runs on okhttp's dispatcher thread. */
    public void a(final f callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.a(e_2.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.a(e_2.this, new z(response));
            }
        });
    }
}
