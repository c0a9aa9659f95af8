// Stand-in for com.github.ksoichiro.android.observablescrollview.ScrollState: the direction of the last scroll.
package com.github.ksoichiro.android.observablescrollview;

public enum ScrollState {
    STOP, UP, DOWN
}
