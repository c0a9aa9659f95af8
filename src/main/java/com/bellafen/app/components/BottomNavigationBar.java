/*
 * Lays out a horizontal, centred row of icon tabs, each a fifth of the screen wide and built by
 * repeated addTab calls, so a tab's index is its call order. setSelected records the index and
 * marks that tab selected with its icon fully opaque, and the others unselected at 0.3. onLayout
 * reapplies the same styling whenever bounds change, so a selection made before the first layout
 * still shows. Index 2 is never styled.
 */
package com.bellafen.app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;

import java.util.ArrayList;

public class BottomNavigationBar extends LinearLayout {

    private ArrayList<BottomNavigationItem> tabs = new ArrayList<>();
    /**
     * Selected tab index; it stays 0 until setSelected is called.
     */
    private int selectedIndex;

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            for (int i=0; i<getChildCount(); i++) {
                // Child 2 is skipped and never cast, so it may be any view.
                if (i == 2) continue;
                BottomNavigationItem tab = (BottomNavigationItem)getChildAt(i);
                if (i == selectedIndex) {
                    tab.icon.setAlpha(1f);
                    tab.setSelected(true);
                } else {
                    tab.icon.setAlpha(0.3f);
                    tab.setSelected(false);
                }
            }
        }
    }

    public void setSelected(int position) {
        this.selectedIndex = position;
        for (int i = 0; i < tabs.size(); i++) {
            if (i == 2) continue;
            BottomNavigationItem tab = tabs.get(i);
            if (i == position) {
                tab.setSelected(true);
                tab.icon.setAlpha(1f);
            } else {
                tab.setSelected(false);
                tab.icon.setAlpha(0.3f);
            }
        }
    }

    public int getSelected() {
        return this.selectedIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void addTab(int resId, View.OnClickListener listener) {
        BottomNavigationItem tab = new BottomNavigationItem(getContext());
        tab.setImageResource(resId);
        // Clicks are taken by the inflated ripple view inside the item, not by the item itself.
        tab.findViewById(R.id.ripple).setOnClickListener(listener);
        LayoutParams params = new LinearLayout.LayoutParams(BoApplication.getScreenWidth() / 5, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(tab, params);
        tabs.add(tab);
        postInvalidate();
    }
}
