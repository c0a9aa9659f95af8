// Stand-in for com.github.ksoichiro.android.observablescrollview.ScrollUtils (the members the app uses).
package com.github.ksoichiro.android.observablescrollview;

import android.view.View;
import android.view.ViewTreeObserver;

public final class ScrollUtils {

    private ScrollUtils() {
    }

    /** The colour with its alpha set to alpha (0..1); the colour's own alpha is dropped. */
    public static int getColorWithAlpha(float alpha, int baseColor) {
        int a = Math.min(255, Math.max(0, (int) (alpha * 255)));
        return (a << 24) | (baseColor & 0x00FFFFFF);
    }

    /** Runs the runnable once, at the view's next layout. */
    public static void addOnGlobalLayoutListener(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run();
            }
        });
    }
}
