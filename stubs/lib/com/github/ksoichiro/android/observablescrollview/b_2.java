// Stand-in for ObservableScrollView's ScrollState under its obfuscated name b_2: the direction of the last scroll.
package com.github.ksoichiro.android.observablescrollview;

public enum b_2 {
    STOP, UP, DOWN
}
