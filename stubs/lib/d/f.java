// Stand-in for okhttp3.Callback (obfuscated as d.f). Only the two a(..) methods: the app calls
// enclosing-class methods unqualified inside its anonymous implementations.
package d;

import java.io.IOException;

public interface f {
    /** onFailure */
    void a(e_2 call, IOException e);

    /** onResponse */
    void a(e_2 call, z response) throws IOException;
}
