/*
 * Abstract ScrollTabHolder base whose subclasses reach another holder through scrollTabHolder,
 * which stays null until setScrollTabHolder is called.
 */
package com.bellafen.app.components;

import android.support.v4.b.l;

public abstract class ScrollTabFragment extends l implements ScrollTabHolder {

    protected ScrollTabHolder scrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.scrollTabHolder = scrollTabHolder;
    }
}
