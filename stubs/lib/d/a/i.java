// Stand-in for okhttp3.internal.Util (obfuscated as d.a.i): hands on to the real one.
package d.a;

import okhttp3.internal.Util;

public final class i {
    private i() {
    }

    /** delimiterOffset */
    public static int a(String input, int pos, int limit, String delimiters) {
        return Util.delimiterOffset(input, pos, limit, delimiters);
    }

    /** delimiterOffset */
    public static int a(String input, int pos, int limit, char delimiter) {
        return Util.delimiterOffset(input, pos, limit, delimiter);
    }

    /** trimSubstring */
    public static String c(String input, int pos, int limit) {
        return Util.trimSubstring(input, pos, limit);
    }
}
