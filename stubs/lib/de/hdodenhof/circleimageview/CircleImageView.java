// Stand-in for de.hdodenhof.circleimageview.CircleImageView: an ImageView that draws its image cropped to a circle.
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    private final Path circle = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        super.setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Other scale types are silently ignored here, unlike CircleImageView, which throws
     * IllegalArgumentException for them.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Only a centre crop fills the circle.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        circle.reset();
        circle.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
