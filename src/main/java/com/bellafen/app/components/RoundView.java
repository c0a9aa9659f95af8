/*
 * onLayout sizes both shapes from the view's dimensions. draw paints them into one layer and then
 * renders the content through an SRC_IN layer over it, so everything between the two shapes stays
 * transparent. The corner radius defaults to 3 dp, while setRectAdius takes pixels unscaled.
 */
package com.bellafen.app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bellafen.app.BoApplication;

/**
 * Draws a plain rect on the left and a rounded strip on the right, with the view's content masked
 * into those two shapes.
 */
public class RoundView extends View {
    private final RectF leftBounds = new RectF();
    private final RectF rightBounds = new RectF();
    private float radius = 3.0f;
    private final Paint maskPaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    public RoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public RoundView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(-1);
        float density = this.getResources().getDisplayMetrics().density;
        this.radius *= density;
    }

    public void setRectAdius(float adius) {
        this.radius = adius;
        this.invalidate();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = this.getWidth();
        int h = this.getHeight();

        // The strip width is 8 dp converted with the application's display metrics. For example,
        // at density 2 that is 16 px, so a 300 px view gets a strip from x = 284 to 300.
        int d = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
                BoApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics());
        this.rightBounds.set(w - d, 0.0f, (float)w, (float)h);
        // The left rectangle is a fixed 75 raw pixels wide, not scaled by density, and spans the
        // full height.
        this.leftBounds.set(0.0f, 0.0f, 75.0f, (float)h);

    }

    public void draw(Canvas canvas) {
        // The layers cover the whole view. The SRC_IN layer keeps content only where the
        // shapes below already painted.
        canvas.saveLayer(null, this.backgroundPaint, 31);
        canvas.drawRect(this.leftBounds, this.backgroundPaint);
        canvas.drawRoundRect(this.rightBounds, this.radius, this.radius, this.backgroundPaint);
        canvas.saveLayer(null, this.maskPaint, 31);
        super.draw(canvas);
        // The inner restore applies the mask; the outer restore composites the masked result onto
        // the canvas.
        canvas.restore();
        canvas.restore();
    }
}
