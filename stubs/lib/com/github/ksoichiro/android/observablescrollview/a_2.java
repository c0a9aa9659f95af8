// Stand-in for ObservableScrollViewCallbacks under its obfuscated name a_2.
package com.github.ksoichiro.android.observablescrollview;

public interface a_2 {

    /** onScrollChanged */
    void a(int scrollY, boolean firstScroll, boolean dragging);

    /** onDownMotionEvent */
    void k();

    /** onUpOrCancelMotionEvent */
    void a(b_2 scrollState);
}
