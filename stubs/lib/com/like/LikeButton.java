// Stand-in for com.like.LikeButton: a heart drawn in one of two colours (liked / not liked) that onClick toggles.
package com.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LikeButton extends View implements View.OnClickListener {

    private static final int LIKED_COLOR = 0xFFE91E63;
    private static final int UNLIKED_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private boolean liked;

    public LikeButton(Context context, AttributeSet attrs) {
        // The library registers the button as its own click listener; this one registers nothing,
        // so a tap toggles it only if something calls onClick.
        super(context, attrs, 0);
    }

    public void setLiked(Boolean value) {
        liked = value != null && value;
        invalidate();
    }

    public boolean isLiked() {
        return liked;
    }

    /** Toggles the liked state, unless the button is disabled. */
    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        // There is no animation and no like-listener call here, unlike the library.
        setLiked(!liked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h);
        float x = getPaddingLeft() + (w - s) / 2f;
        float y = getPaddingTop() + (h - s) / 2f;
        heart.reset();
        heart.moveTo(x + s / 2f, y + s * 0.95f);
        heart.cubicTo(x - s * 0.2f, y + s * 0.45f, x + s * 0.2f, y - s * 0.1f, x + s / 2f, y + s * 0.25f);
        heart.cubicTo(x + s * 0.8f, y - s * 0.1f, x + s * 1.2f, y + s * 0.45f, x + s / 2f, y + s * 0.95f);
        heart.close();
        paint.setColor(liked ? LIKED_COLOR : UNLIKED_COLOR);
        if (!isEnabled()) {
            paint.setAlpha(0x80);
        }
        canvas.drawPath(heart, paint);
    }
}
