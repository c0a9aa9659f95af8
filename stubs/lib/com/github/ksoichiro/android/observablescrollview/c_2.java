// Stand-in for ObservableScrollView's ScrollUtils under its obfuscated name c_2.
package com.github.ksoichiro.android.observablescrollview;

public final class c_2 {

    private c_2() {
    }

    /** getColorWithAlpha */
    public static int a(float alpha, int baseColor) {
        return ScrollUtils.getColorWithAlpha(alpha, baseColor);
    }
}
