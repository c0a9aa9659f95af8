/*
 * Supplies tab pages, casting each page to ScrollTabFragment, passing it with its position to
 * fragments.b, and giving it the stored ScrollTabHolder listener. Only pages produced after
 * setListener get that listener.
 */
package com.bellafen.app.adapter;

import android.support.v4.b.q;

import com.bellafen.app.components.ScrollTabFragment;
import com.bellafen.app.components.ScrollTabHolder;

public class TabPagerAdapter extends com.ogaclejapan.smarttablayout.a.a.b_2 {

    private android.support.v4.h.j<ScrollTabHolder> fragments = new android.support.v4.h.j<ScrollTabHolder>();;
    private ScrollTabHolder listener;

    public TabPagerAdapter(q fm, com.ogaclejapan.smarttablayout.a.a.c_2 pages) {
        super(fm, pages);
    }

    public void setListener(ScrollTabHolder listener) {
        this.listener = listener;
    }
    @Override
    public android.support.v4.b.l a(int position) {
        // Every page must be a ScrollTabFragment, or this cast throws ClassCastException.
        ScrollTabFragment fragment = (ScrollTabFragment)super.a(position);
        fragments.b(position, fragment);

        if (listener != null) {
            fragment.setScrollTabHolder(listener);
        }

        return fragment;
    }

    public android.support.v4.h.j<ScrollTabHolder> getFragments() {
        return fragments;
    }
}
