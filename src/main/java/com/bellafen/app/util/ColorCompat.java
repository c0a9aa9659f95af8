/*
 * Resolves a color resource ID to an int, using ContextCompat on API 23 and later and the older
 * Resources.getColor call below that.
 */
package com.bellafen.app.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ColorCompat {
    @SuppressWarnings("deprecation")
    public static final int getCompatColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }
}
