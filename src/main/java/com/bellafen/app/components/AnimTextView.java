/*
 * Shows a string of digits as side-by-side columns that slide down into place. setAnimatedText
 * turns each digit into a column text, and the next onDraw sees the new text. That pass builds one
 * StaticLayout and one Scroller per column and posts a redraw. Later draws shift each column by
 * its Scroller and keep posting redraws until all have finished. A plain setText drops the
 * columns, so TextView then draws normally.
 */
package com.bellafen.app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;

public class AnimTextView extends TextView {

    private static final String TAG = AnimTextView.class.getSimpleName();


    /**
     * Each column scrolls this many times longer than the one before it: 1500, 1950 and 2535 ms
     * for three columns.
     */
    private float durationFactor = 1.3f;
    private float lineSpacing = 1.0f;
    private float itemWidth;
    private int itemHeight;

    /**
     * 额外显示的行数
     */
    private int extraLineCount = 3;

    private ArrayList<String> texts = new ArrayList<>();
    private ArrayList<Scroller> scrollers = new ArrayList<>();
    private ArrayList<StaticLayout> layouts = new ArrayList<>();
    /**
     * Text the layouts were built for; onDraw compares getText with it by reference.
     */
    private String lastText = null;

    public AnimTextView(final Context context) {
        super(context);
    }

    public AnimTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A non-digit character makes Integer.parseInt throw NumberFormatException, leaving only the
     * columns built before it. Layouts are built later, in onDraw.
     */
    public void setAnimatedText(String s, boolean isAnim) {
        super.setText(s);
        clearLists();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            buildDigitColumn(Integer.parseInt("" + c));
        }
    }

    /**
     * k widens columns as their count grows. One column gives 0.06, which is below 0.1, so k is 1;
     * otherwise k is 1 + 0.06 per column, capped at 1.3. For a 300 px view with 3 digits: 300 / 3
     * = 100 (integer division), times 1.18, gives 118 px.
     */
    public void buildLayouts() {
        if (texts.size() == 0) return;
        int mDur = 1500;

        float x = texts.size() * 0.06f;
        x = x<0.1 ? 0 : texts.size() * 0.06f;
        float k = x+1;
        if (k > 1.3f) k = 1.3f;

        itemWidth = (getWidth() / texts.size()) * k;
        itemHeight = 0;
        TextPaint p = getPaint();
        p.setColor(getCurrentTextColor());

        for (int i = 0; i < texts.size(); i++) {
            if (TextUtils.isEmpty(texts.get(i))) continue;
            StaticLayout layout = new StaticLayout(texts.get(i), p, (int) itemWidth, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0.0f, true);
            layouts.add(layout);
            Scroller s = new Scroller(getContext());
            itemHeight = layout.getHeight();
            // Scrolls y from minus the layout's height to 0, so the column enters from above and
            // ends with its first digit on top.
            s.startScroll(0, -itemHeight, 0, itemHeight, mDur);
            scrollers.add(s);
            mDur = (int) (mDur * durationFactor);
        }
    }

    private void clearLists() {
        texts.clear();
        scrollers.clear();
        layouts.clear();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A plain text drops the columns of an earlier animated text (the lists are still null
        // while TextView's constructor sets the first text).
        if (texts != null) clearLists();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return (Build.VERSION.SDK_INT > 16) ? getMinimumHeight() : 0;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return (Build.VERSION.SDK_INT > 16) ? getMinimumWidth() : 0;
    }

    /**
     * 创建数字滚动效果文本，从传入数字开始，依次追加 extraLineCount 个后续数字（超过9时取个位），
     * 例如传入数字3，输出为：3,4,5,6
     */
    private void buildDigitColumn(int data) {
        StringBuilder sb = new StringBuilder();
        sb.append(data);
        for (int i=1; i<=extraLineCount; i++ ) {
            int num = data + i;

            // For example, 8 gives 8, 9, 0, 1.
            if (num > 9) num = num%10;

            sb.append("\n" + num);
        }

        texts.add(sb.toString());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence str = getText();

        if (str == null) {
            return;
        }

        // This is an identity check, not equals: any other text object rebuilds the layouts. This
        // pass draws nothing; the posted redraw shows the columns.
        if (str != lastText) {
            lastText = str.toString();

            buildLayouts();
            postInvalidate();
        } else {
            boolean invalidate = false;
            // With no columns, for example after a plain setText, the view draws as an ordinary
            // TextView.
            if (texts.size() == 0 || scrollers.size()==0 || layouts.size()==0) {
                super.onDraw(canvas);
                return;
            }
            try {
                for (int a = 0; a < texts.size(); a++) {
                    canvas.save();
                    // Columns step by three quarters of their width, so 118 px columns start 88.5
                    // px apart.
                    canvas.translate(a * 3 * itemWidth / 4, 0);
                    Scroller s = scrollers.get(a);

                    if (s != null) {
                        // While a Scroller runs, its current y shifts the column and another frame
                        // is requested; finished columns draw at offset 0.
                        if (s.computeScrollOffset()) {
                            canvas.translate(0, s.getCurrY());
                            invalidate = true;
                        }
                    }

                    StaticLayout sl = layouts.get(a);
                    if (sl != null) sl.draw(canvas);
                    canvas.restore();
                }

                if (invalidate) postInvalidate();
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }


}
