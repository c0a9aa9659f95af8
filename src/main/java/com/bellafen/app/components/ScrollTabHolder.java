package com.bellafen.app.components;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Reports list scrolls from a page, tagged with pagePosition, and moves a page's list to the
 * header height left showing.
 */
public interface ScrollTabHolder {

    void onScroll(RecyclerView view, LinearLayoutManager layoutManager, int firstVisibleItem,
                  int visibleItemCount, int totalItemCount, int pagePosition);

    void adjustScroll(int scrollHeight);
}
