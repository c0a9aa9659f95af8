package com.bellafen.app.phoenix;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh around one list: pulling down while the list is at its top shows a spinner and
 * calls the listener (OnRefreshListener.onRefresh()); setRefreshing(false) hides the spinner.
 * The pulling itself is the support library's SwipeRefreshLayout.
 */
public class PullToRefreshView extends SwipeRefreshLayout {

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
