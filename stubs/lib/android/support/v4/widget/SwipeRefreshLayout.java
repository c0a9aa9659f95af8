// Stand-in for android.support.v4.widget.SwipeRefreshLayout: a FrameLayout where pulling down while the content is at its top calls the refresh listener; a small spinner shows while refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    private final ProgressBar spinner;
    private final int touchSlop;
    /** pull distance (px) that starts a refresh */
    private final float trigger;
    private OnRefreshListener listener;
    private boolean refreshing, dragging;
    private float downX, downY, dragStartY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        // The spinner is a plain framework ProgressBar, unlike the library's arrow drawn in a
        // circle.
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the spinner; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Unlike the library, the spinner shows and hides at once, with no scale or slide
        // animation.
        spinner.setTranslationY(refreshing ? trigger / 2 : 0);
        spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        spinner.bringToFront();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** The content: the first child that is not the spinner. */
    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the content under the finger (the list, or a list inside the content) is not at its top. */
    private boolean canChildScrollUp() {
        View t = target();
        return t != null && canScrollUp(t, downX - t.getLeft(), downY - t.getTop());
    }

    private static boolean canScrollUp(View v, float x, float y) {
        if (v.canScrollVertically(-1)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                float cx = x + g.getScrollX() - c.getLeft(), cy = y + g.getScrollY() - c.getTop();
                if (c.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()
                        && canScrollUp(c, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !refreshing && isEnabled() && !canChildScrollUp()
                        && ev.getY() - downY > touchSlop) {
                    dragging = true;
                    dragStartY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return isEnabled() && !refreshing;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !refreshing && ev.getY() - downY > touchSlop && !canChildScrollUp()) {
                    dragging = true;
                    dragStartY = ev.getY();
                }
                if (dragging) {
                    float pulled = Math.max(0, ev.getY() - dragStartY);
                    spinner.setVisibility(pulled > 0 ? View.VISIBLE : View.GONE);
                    spinner.setTranslationY(Math.min(pulled, trigger) / 2);
                    spinner.bringToFront();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - dragStartY > trigger) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setRefreshing(false);
                    }
                }
                break;
        }
        return true;
    }

    /** A list at its top must not stop the pull, so its disallow requests go to the parent only. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
