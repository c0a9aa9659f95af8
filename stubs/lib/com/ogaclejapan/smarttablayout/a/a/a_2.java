// Stand-in for com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem (obfuscated as a.a.a_2): a page's title and fragment class.
package com.ogaclejapan.smarttablayout.a.a;

import android.os.Bundle;
import android.support.v4.b.l;

public class a_2 {

    static final String KEY_POSITION = "FragmentPagerItem:Position";

    private final CharSequence title;
    private final Class<? extends l> clazz;

    private a_2(CharSequence title, Class<? extends l> clazz) {
        this.title = title;
        this.clazz = clazz;
    }

    /** of(title, fragment class) */
    public static a_2 a(CharSequence title, Class<? extends l> clazz) {
        return new a_2(title, clazz);
    }

    /** getPosition: the page position stored in a page fragment's arguments (0 without one). */
    public static int b(Bundle args) {
        return args == null ? 0 : args.getInt(KEY_POSITION, 0);
    }

    public CharSequence getTitle() {
        return title;
    }

    /** Makes the page's fragment, with the position in its arguments. */
    public l instantiate(int position) {
        l fragment;
        try {
            fragment = clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make page fragment " + clazz.getName(), e);
        }
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.b(args);
        return fragment;
    }
}
