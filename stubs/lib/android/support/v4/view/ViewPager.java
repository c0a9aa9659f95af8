// Stand-in for android.support.v4.view.ViewPager: shows the current page of an ab adapter, keeps its neighbours ready, changes page on setCurrentItem and on a horizontal swipe.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private ab adapter;
    private int current;
    private int offscreenLimit = 1;
    /** position -> key object returned by instantiateItem, for the pages that exist now */
    private final TreeMap<Integer, Object> items = new TreeMap<Integer, Object>();
    private boolean dirty;
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private OnPageChangeListener soleListener;
    private final int touchSlop;
    private float downX, downY, dragStartX;
    private boolean dragging;
    private final Runnable idle = new Runnable() {
        public void run() {
            dispatchState(SCROLL_STATE_IDLE);
        }
    };

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Unlike the library, no data-set observer is registered, so the pages are rebuilt only when
     * the adapter, the current page or the offscreen limit is set again.
     */
    public void setAdapter(ab newAdapter) {
        if (adapter != null) {
            for (Map.Entry<Integer, Object> e : items.entrySet()) {
                adapter.a(this, e.getKey(), e.getValue());
            }
            adapter.finishUpdate(this);
        }
        items.clear();
        adapter = newAdapter;
        current = 0;
        scrollTo(0, 0);
        changed();
    }

    public ab getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenLimit = Math.max(1, limit);
        changed();
    }

    public int getCurrentItem() {
        return current;
    }

    /**
     * Unlike the library, which animates to the new page once laid out, this jumps at once;
     * SETTLING goes out before the jump and IDLE from a posted callback after it.
     */
    public void setCurrentItem(int item) {
        if (adapter == null || adapter.b() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.b() - 1));
        boolean selected = item != current;
        // a laid-out pager settles on the page and reports idle once the page change is handled
        boolean settle = (selected || dragging) && isLaidOut();
        if (settle) {
            dispatchState(SCROLL_STATE_SETTLING);
        }
        current = item;
        scrollTo(0, 0);
        changed();
        if (selected) {
            for (OnPageChangeListener listener : allListeners()) {
                listener.onPageSelected(item);
            }
        }
        if (settle) {
            removeCallbacks(idle);
            post(idle);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        soleListener = listener;
    }

    private ArrayList<OnPageChangeListener> allListeners() {
        ArrayList<OnPageChangeListener> all = new ArrayList<OnPageChangeListener>();
        if (soleListener != null) {
            all.add(soleListener);
        }
        all.addAll(listeners);
        return all;
    }

    private void changed() {
        if (isLaidOut()) {
            populate();
        } else {
            dirty = true;
        }
        requestLayout();
    }

    /** Makes the pages current-limit..current+limit exist and destroys the others. */
    private void populate() {
        dirty = false;
        if (adapter == null) {
            return;
        }
        int count = adapter.b();
        int from = Math.max(0, current - offscreenLimit);
        int to = current >= count - 1 - offscreenLimit ? count - 1 : current + offscreenLimit;
        for (Iterator<Map.Entry<Integer, Object>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Object> e = it.next();
            if (e.getKey() < from || e.getKey() > to) {
                adapter.a(this, e.getKey(), e.getValue());
                it.remove();
            }
        }
        for (int p = from; p <= to && p >= 0; p++) {
            if (!items.containsKey(p)) {
                items.put(p, adapter.a(this, p));
            }
        }
        adapter.finishUpdate(this);
    }

    private Integer positionOf(View child) {
        if (adapter != null) {
            for (Map.Entry<Integer, Object> e : items.entrySet()) {
                if (adapter.a(child, e.getValue())) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike the library, decor children such as a title strip are not set aside, so every
        // child is measured as a full page.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (dirty) {
            populate();
        }
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l - getPaddingLeft() - getPaddingRight();
        int h = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Integer pos = positionOf(child);
            // pages that are not (or no longer) items are parked out of sight
            int left = getPaddingLeft() + (pos == null ? -2 * w : (pos - current) * w);
            child.layout(left, getPaddingTop(), left + w, getPaddingTop() + h);
        }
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
                // a page content that can scroll that way (e.g. an inner pager) gets the swipe
                float dx = ev.getX() - downX;
                if (!dragging && dx != 0 && childCanScroll(this, dx < 0 ? 1 : -1, downX, downY)) {
                    return false;
                }
                maybeStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (adapter == null) {
            return false;
        }
        return direction < 0 ? current > 0 : current < adapter.b() - 1;
    }

    private static boolean childCanScroll(ViewGroup group, int direction, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View c = group.getChildAt(i);
            float cx = x + group.getScrollX() - c.getLeft(), cy = y + group.getScrollY() - c.getTop();
            if (cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight() && c.getVisibility() == VISIBLE
                    && (c.canScrollHorizontally(direction)
                    || c instanceof ViewGroup && childCanScroll((ViewGroup) c, direction, cx, cy))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.b() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                maybeStartDrag(ev);
                if (dragging) {
                    dragTo(ev.getX() - dragStartX);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    endDrag(ev.getX() - dragStartX);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag(0);
                }
                break;
        }
        return true;
    }

    private void maybeStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (!dragging && adapter != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            dragStartX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            dispatchState(SCROLL_STATE_DRAGGING);
        }
    }

    private void dragTo(float dx) {
        int w = getWidth();
        // Unlike the library, no edge glow shows when the drag is held back at the first or last
        // page.
        int scroll = (int) Math.max(-w, Math.min(w, -dx));
        if (current == 0) {
            scroll = Math.max(0, scroll);
        }
        if (current == adapter.b() - 1) {
            scroll = Math.min(0, scroll);
        }
        scrollTo(scroll, 0);
        if (w > 0) {
            int position = scroll >= 0 ? current : current - 1;
            int pixels = scroll >= 0 ? scroll : w + scroll;
            dispatchScrolled(position, pixels / (float) w, pixels);
        }
    }

    /** A drag beyond a fifth of the width moves one page that way. */
    private void endDrag(float dx) {
        // Unlike the library, fling speed plays no part, so a quick short swipe stays on the same
        // page.
        int target = current;
        if (dx < -getWidth() / 5f && current < adapter.b() - 1) {
            target = current + 1;
        } else if (dx > getWidth() / 5f && current > 0) {
            target = current - 1;
        }
        setCurrentItem(target);
        dragging = false;
        dispatchScrolled(target, 0, 0);
    }

    private void dispatchScrolled(int position, float offset, int pixels) {
        for (OnPageChangeListener listener : allListeners()) {
            listener.onPageScrolled(position, offset, pixels);
        }
    }

    private void dispatchState(int state) {
        for (OnPageChangeListener listener : allListeners()) {
            listener.onPageScrollStateChanged(state);
        }
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
