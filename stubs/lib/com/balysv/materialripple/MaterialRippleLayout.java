// Stand-in for com.balysv.materialripple.MaterialRippleLayout: a frame with a ripple over a background colour; taps on it reach its own listeners.
package com.balysv.materialripple;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MaterialRippleLayout extends FrameLayout {

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setClickable(true);
    }

    public void setRippleBackground(int color) {
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), new ColorDrawable(color), null));
    }

    /** The whole frame is one touch target: its children never take the touch. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
