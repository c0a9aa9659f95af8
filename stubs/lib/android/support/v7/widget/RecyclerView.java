// Stand-in for android.support.v7.widget.RecyclerView: a vertical list built on the framework ListView (rows made lazily for what is on screen, recycled by view type).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;
    private static final int MAX_VIEW_TYPES = 16;

    private Adapter adapter;
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    };
    private Bridge bridge;
    private final HashMap<View, ViewHolder> holders = new HashMap<View, ViewHolder>();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
    private OnScrollListener soleScrollListener;
    private final ArrayList<k> touchListeners = new ArrayList<k>();
    private k activeTouchListener;
    private int lastFirst = -1, lastCount, lastTotal;
    /** tops of the rows shown at the last scroll event, by index from lastFirst */
    private int[] lastTops = new int[0];

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.listViewStyle);
        setDivider(null);
        setDividerHeight(0);
        setSelector(new ColorDrawable(0));
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                trackScroll(first, visible, total);
            }
        });
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }
        adapter = newAdapter;
        holders.clear();
        lastFirst = -1;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        bridge = new Bridge();
        super.setAdapter(bridge);
    }

    public void setLayoutManager(h layoutManager) {
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    /**
     * Unlike the library, which then skips relayouts when only item contents change, this ignores
     * the flag.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        soleScrollListener = listener;
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public void a(k listener) {
        touchListeners.add(listener);
    }

    /** findChildViewUnder(x, y): the row under the point, or null. */
    public View a(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX(), ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    /** getChildAdapterPosition(child). */
    public int e(View child) {
        int index = indexOfChild(child);
        return index < 0 ? NO_POSITION : getFirstVisiblePosition() + index;
    }

    /** smoothScrollToPosition: jumps so that the row is on screen at the top. */
    public void b(int position) {
        setSelection(position);
    }

    public void scrollToPosition(int position) {
        // Unlike the library, which scrolls only as far as needed to bring the row into view, this
        // puts the row at the top.
        setSelection(position);
    }

    public ViewHolder getChildViewHolder(View child) {
        return holders.get(child);
    }

    /** A RecyclerView has no keyboard selection: the list always behaves as under a finger (setSelection only scrolls). */
    @Override
    public boolean isInTouchMode() {
        return true;
    }

    /** Called on every scroll (and with 0, 0 when the visible range changes after a layout), before the listeners. */
    public void onScrolled(int dx, int dy) {
    }

    private ArrayList<OnScrollListener> allScrollListeners() {
        ArrayList<OnScrollListener> all = new ArrayList<OnScrollListener>();
        if (soleScrollListener != null) {
            all.add(soleScrollListener);
        }
        all.addAll(scrollListeners);
        return all;
    }

    private void trackScroll(int first, int count, int total) {
        int n = getChildCount();
        int dy = 0;
        // dy from a row that was shown both last time and now
        for (int i = 0; i < n; i++) {
            int before = first + i - lastFirst;
            if (lastFirst >= 0 && before >= 0 && before < lastTops.length) {
                dy = lastTops[before] - getChildAt(i).getTop();
                break;
            }
        }
        boolean rangeChanged = first != lastFirst || count != lastCount || total != lastTotal;
        lastFirst = first;
        lastCount = count;
        lastTotal = total;
        lastTops = new int[n];
        for (int i = 0; i < n; i++) {
            lastTops[i] = getChildAt(i).getTop();
        }
        if (dy != 0 || rangeChanged) {
            // Unlike the library, dx is always 0 and dy counts only the movement of a row shown
            // both times, so a jump past every shown row reports 0.
            onScrolled(0, dy);
            for (OnScrollListener listener : allScrollListeners()) {
                listener.onScrolled(this, 0, dy);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // inside a ScrollView the list is as tall as all its rows, as a wrap-content RecyclerView is
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (activeTouchListener != null) {
            activeTouchListener.b(this, ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                activeTouchListener = null;
            }
            return true;
        }
        for (k listener : new ArrayList<k>(touchListeners)) {
            if (listener.a(this, ev)) {
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    activeTouchListener = listener;
                }
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (k listener : touchListeners) {
            listener.a(disallow);
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    /** Feeds the RecyclerView adapter to ListView: view types are mapped to 0..15, rows are the holders' item views. */
    private class Bridge extends BaseAdapter {
        private final ArrayList<Integer> types = new ArrayList<Integer>();

        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        /** Rows are not selectable, so the list keeps no selection to jump back to when its data changes. */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return MAX_VIEW_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            Integer type = adapter.getItemViewType(position);
            int index = types.indexOf(type);
            if (index < 0) {
                types.add(type);
                index = types.size() - 1;
            }
            // From the seventeenth distinct view type on, rows get IGNORE_ITEM_VIEW_TYPE and are
            // never recycled, a cap the library does not have.
            return index < MAX_VIEW_TYPES ? index : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null || holder.itemViewType != type) {
                holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                holder.itemViewType = type;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    /** Adapter (real name). c(int) = notifyItemRemoved. */
    public static abstract class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> observers = new ArrayList<AdapterDataObserver>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_POSITION;
        }

        public void setHasStableIds(boolean hasStableIds) {
            stableIds = hasStableIds;
        }

        public boolean hasStableIds() {
            return stableIds;
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<AdapterDataObserver>(observers)) {
                o.onChanged();
            }
        }

        public void c(int position) {
            // Unlike the library, the position is ignored and no removal animation runs: every row
            // is rebound at once.
            notifyDataSetChanged();
        }
    }

    public static abstract class AdapterDataObserver {
        public void onChanged() {
        }
    }

    /** ViewHolder (real name): d() = layout position, f() = adapter position. */
    public static abstract class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Unlike the library, both this and f() give the position of the last bind. That value
         * stays stale after a data change until the row is bound again, instead of following the
         * change or becoming NO_POSITION.
         */
        public final int d() {
            return position;
        }

        public final int f() {
            return position;
        }
    }

    /** LayoutManager: D() = item count. */
    public static abstract class h {
        RecyclerView recyclerView;

        public int D() {
            Adapter a = recyclerView == null ? null : recyclerView.adapter;
            return a == null ? 0 : a.getItemCount();
        }
    }

    public static abstract class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** OnItemTouchListener: a(rv, e) = onInterceptTouchEvent, b(rv, e) = onTouchEvent, a(bool) = onRequestDisallowInterceptTouchEvent. */
    public interface k {
        boolean a(RecyclerView rv, MotionEvent e);

        void b(RecyclerView rv, MotionEvent e);

        void a(boolean disallowIntercept);
    }
}
