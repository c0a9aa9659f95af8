/*
 * One navigation tab: it inflates item_bottom_navigation into itself, exposes its ImageView as
 * icon, and keeps its selected state on that icon, so setSelected and isSelected both go through
 * the icon.
 */
package com.bellafen.app.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellafen.app.R;

public class BottomNavigationItem extends RelativeLayout {

    public ImageView icon;

    public BottomNavigationItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_bottom_navigation, this, true);
        icon = (ImageView) findViewById(R.id.imageView);
    }

    public void setImageResource(int imageResource) {
        icon.setImageResource(imageResource);
    }

    @Override
    public void setSelected(boolean selected) {
        icon.setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return icon.isSelected();
    }
}
