// Stand-in for android.support.v7.widget.LinearLayoutManager: the vertical layout of the ListView-based RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.h {
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    /** Only vertical, non-reversed lists are used by the app. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    /** findFirstVisibleItemPosition, or -1 when no row is shown. */
    public int l() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        return recyclerView.getFirstVisiblePosition();
    }

    /** scrollToPositionWithOffset(position, offset). */
    public void a(int position, int offset) {
        if (recyclerView != null) {
            recyclerView.setSelectionFromTop(position, offset);
        }
    }
}
