/*
 * Draws the view's content clipped to a white rounded rectangle with a 3 dp radius. draw first
 * paints the rectangle into an offscreen layer. It then renders the content into a second layer
 * whose SRC_IN paint, on restore, keeps only the pixels over the rectangle. onLayout keeps the
 * rectangle matched to the view's size.
 */
package com.bellafen.app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundBackground extends View {
    private final RectF bounds = new RectF();
    private final RectF outlineBounds = new RectF();
    private float radius = 3.0f;
    private final Paint maskPaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    public RoundBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public RoundBackground(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(-1);
        float density = this.getResources().getDisplayMetrics().density;
        // The default radius becomes 3 dp in pixels; setRectAdius takes pixels, unscaled.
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
        this.bounds.set(0.0f, 0.0f, (float)w, (float)h);
        this.outlineBounds.set(0.0f, 0.0f, (float)w, (float)h);
    }

    public void draw(Canvas canvas) {
        // The two restores undo the two saveLayer calls in reverse: the inner one applies the
        // mask, the outer one composites the rounded result onto the canvas.
        canvas.saveLayer(this.bounds, this.backgroundPaint, 31);
        canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.backgroundPaint);
        canvas.saveLayer(this.bounds, this.maskPaint, 31);
        super.draw(canvas);
        canvas.restore();
        canvas.restore();
    }
}
