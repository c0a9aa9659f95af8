// Stand-in for com.ogaclejapan.smarttablayout.SmartTabLayout: a scrollable strip with a tab per ViewPager page; a tap selects the page, and the selected tab (with an underline) follows the pager.
package com.ogaclejapan.smarttablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ab;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmartTabLayout extends HorizontalScrollView {

    private final Strip strip;
    private final int customLayoutId;
    private final int customTextViewId;
    private g tabProvider;
    private ViewPager pager;

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartTabLayout, 0, 0);
        customLayoutId = a.getResourceId(R.styleable.SmartTabLayout_stl_customTabTextLayoutId, 0);
        customTextViewId = a.getResourceId(R.styleable.SmartTabLayout_stl_customTabTextViewId, 0);
        a.recycle();
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new Strip(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** setCustomTabView: the provider makes each tab's view. */
    public void setCustomTabView(g provider) {
        tabProvider = provider;
    }

    /** getTabAt */
    public View a(int position) {
        return strip.getChildAt(position);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        strip.removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the underline follows a drag here; the library also scrolls the strip along
                // with the page offset, while this stub scrolls only when a page is selected.
                strip.moveTo(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        ab adapter = pager.getAdapter();
        for (int i = 0; i < adapter.b(); i++) {
            View tab = tabProvider != null ? tabProvider.a(strip, i, adapter) : defaultTab(i, adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            strip.addView(tab);
        }
        select(pager.getCurrentItem());
    }

    private View defaultTab(int position, CharSequence title) {
        if (customLayoutId != 0) {
            View tab = LayoutInflater.from(getContext()).inflate(customLayoutId, strip, false);
            View text = customTextViewId != 0 ? tab.findViewById(customTextViewId) : tab;
            if (text instanceof TextView) {
                ((TextView) text).setText(title);
            }
            return tab;
        }
        // The default tab gets only padding and centring here, not the library's default text
        // size, colour and all-caps settings.
        TextView tab = new TextView(getContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tab.setPadding(pad, 0, pad, 0);
        tab.setGravity(Gravity.CENTER);
        tab.setText(title);
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return tab;
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
        }
        strip.moveTo(position, 0f);
        View tab = strip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /** TabProvider: makes the view of the tab at a position. */
    public interface g {
        View a(ViewGroup container, int position, ab adapter);
    }

    /** The row of tabs; draws the underline below the selected one. */
    private static final class Strip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        private int position;
        private float offset;

        Strip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            // The colour and thickness are fixed; the library's indicator attributes are not read.
            paint.setColor(0xFF33B5E5);
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void moveTo(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            if (next != null && offset > 0f) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
