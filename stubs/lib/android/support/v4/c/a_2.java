// Stand-in for android.support.v4.content.ContextCompat under its obfuscated name (a_2): a(context, id) = getDrawable.
package android.support.v4.c;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
