// Stand-in for com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView: a RecyclerView that reports its scroll position and touches to its callbacks.
package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class ObservableRecyclerView extends RecyclerView {

    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private int prevScrollY;
    private boolean dragging;
    private boolean firstScroll;
    private ScrollState scrollState = ScrollState.STOP;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    /** Kept for the library's touch hand-over to a parent; this stand-in lets the parent see touches as usual. */
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
    }

    /** scrollVerticallyToPosition */
    public void i(int position) {
        scrollToPosition(position);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (getFirstVisiblePosition() == 0 && getChildCount() > 0) {
            scrollY = getPaddingTop() - getChildAt(0).getTop();
        } else {
            // Once the first row is off screen, the position is estimated by adding up each dy,
            // floored at 0; the library instead sums the recorded heights of the rows above.
            scrollY = Math.max(0, scrollY + dy);
        }
        if (scrollY != prevScrollY) {
            scrollState = scrollY > prevScrollY ? ScrollState.UP : ScrollState.DOWN;
        }
        prevScrollY = scrollY;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        firstScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                firstScroll = true;
                scrollState = ScrollState.STOP;
                if (callbacks != null) {
                    callbacks.onDownMotionEvent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                firstScroll = false;
                if (callbacks != null) {
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
