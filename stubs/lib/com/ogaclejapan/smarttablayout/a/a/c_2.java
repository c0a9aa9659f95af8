// Stand-in for com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems (obfuscated as a.a.c_2): the list of pages, with its Creator.
package com.ogaclejapan.smarttablayout.a.a;

import android.content.Context;
import android.support.v4.b.l;

import java.util.ArrayList;

public class c_2 extends ArrayList<a_2> {

    public c_2(Context context) {
    }

    /** with(context) */
    public static Creator a(Context context) {
        return new Creator(context);
    }

    public static class Creator {
        private final c_2 items;

        Creator(Context context) {
            items = new c_2(context);
        }

        /** add(title, fragment class) */
        public Creator a(CharSequence title, Class<? extends l> clazz) {
            items.add(a_2.a(title, clazz));
            return this;
        }

        /** create */
        public c_2 a() {
            return items;
        }
    }
}
