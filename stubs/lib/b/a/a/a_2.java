// Stand-in for jp.wasabeef.blurry.Blurry (obfuscated as b.a.a.a_2): captures a view, blurs it and puts the result into an ImageView.
package b.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public final class a_2 {

    private a_2() {
    }

    /** with(context) */
    public static Composer a(Context context) {
        return new Composer(context);
    }

    public static final class Composer {
        private final Context context;
        private int radius = 25;
        private int sampling = 1;
        private int color;

        Composer(Context context) {
            this.context = context;
        }

        /** radius */
        public Composer a(int radius) {
            this.radius = radius;
            return this;
        }

        /** sampling */
        public Composer b(int sampling) {
            this.sampling = Math.max(1, sampling);
            return this;
        }

        /** colour drawn over the blurred image */
        public Composer c(int color) {
            this.color = color;
            return this;
        }

        /** capture: draws the view into a bitmap now; throws NullPointerException when there is nothing to draw. */
        public ImageComposer a(View view) {
            int w = view.getWidth();
            int h = view.getHeight();
            Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
            if ((w <= 0 || h <= 0) && d != null) {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();
                view = null;
            }
            if (w <= 0 || h <= 0) {
                throw new NullPointerException("nothing to capture");
            }
            int sw = Math.max(1, w / sampling);
            int sh = Math.max(1, h / sampling);
            Bitmap bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(sw / (float) w, sh / (float) h);
            if (view != null) {
                view.draw(canvas);
            } else {
                d.setBounds(0, 0, w, h);
                d.draw(canvas);
            }
            // Two rounds of a box blur with clamped edges stand in for the library's own blur, so
            // the result looks close but the pixels differ.
            blur(bitmap, Math.max(1, radius / sampling));
            if (color != 0) {
                new Canvas(bitmap).drawColor(color);
            }
            return new ImageComposer(context, bitmap);
        }
    }

    public static final class ImageComposer {
        private final Context context;
        private final Bitmap bitmap;

        ImageComposer(Context context, Bitmap bitmap) {
            this.context = context;
            this.bitmap = bitmap;
        }

        /** into */
        public void a(ImageView target) {
            target.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /** Two passes of a horizontal and vertical box blur, in place. */
    static void blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(px, tmp, w, h, Math.min(radius, w / 2), 1, w);
            boxBlur(tmp, px, h, w, Math.min(radius, h / 2), w, 1);
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    /** Blurs runs of n pixels (step apart), one run per line (lineStep apart), with a sliding window of 2r+1. */
    private static void boxBlur(int[] in, int[] out, int n, int lines, int r, int step, int lineStep) {
        int win = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long a = 0, red = 0, g = 0, bl = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, n) * step];
                a += p >>> 24; red += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; bl += p & 0xFF;
            }
            for (int i = 0; i < n; i++) {
                out[base + i * step] = (int) (a / win) << 24 | (int) (red / win) << 16 | (int) (g / win) << 8 | (int) (bl / win);
                int add = in[base + clamp(i + r + 1, n) * step];
                int sub = in[base + clamp(i - r, n) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                bl += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }
}
