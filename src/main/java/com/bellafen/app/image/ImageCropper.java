/*
 * Cuts the largest centred region with the set aspect ratio out of a picture file, scales it to
 * fit the set output size, and writes it as a quality-90 JPEG to a new file from
 * ImagePicker.newFile. The callback receives the outcome with both files. Set the callback, output
 * size and ratio before calling crop; a ratio or size that is not positive on both axes skips that
 * step. The output path is saved and restored through onSaveInstanceState and
 * onRestoreInstanceState.
 */
package com.bellafen.app.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops a picture in-process: the largest centred part with the asked aspect ratio, scaled to
 * the output size and written as a JPEG file of ours; the result goes to CropCallback.
 */
public class ImageCropper {
    private static final String KEY_OUT_FILE = "ImageCropper.outFile";

    public enum CropResult {
        success, error_illegal_input_file, error_illegal_out_file
    }

    public interface CropCallback {
        void onCropFinished(CropResult result, File srcFile, File outFile);
    }

    private final Activity activity;
    private CropCallback callback;
    private int outWidth, outHeight;
    private int aspectX, aspectY;
    private File outFile;

    public ImageCropper(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(CropCallback callback) {
        this.callback = callback;
    }

    public void setOutputSize(int width, int height) {
        outWidth = width;
        outHeight = height;
    }

    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    public void crop(File srcFile) {
        // The output file is chosen before the input is checked, so the callback receives it even
        // on error.
        outFile = ImagePicker.newFile(activity, "crop");
        // A null file, a path that is not a regular file, or a picture that cannot be decoded all
        // give error_illegal_input_file.
        Bitmap src = srcFile == null || !srcFile.isFile() ? null : BitmapFactory.decodeFile(srcFile.getPath());
        if (src == null) {
            finish(CropResult.error_illegal_input_file, srcFile);
            return;
        }
        int w = src.getWidth(), h = src.getHeight();
        // The centred crop: as wide as the picture, or as tall, whichever the ratio allows.
        if (aspectX > 0 && aspectY > 0) {
            // The widths are compared by cross-multiplying in long to avoid int overflow. A
            // 4000x3000 picture at 1:1 has 4000 > 3000, so w becomes 3000 and the crop is
            // 3000x3000.
            if ((long) w * aspectY > (long) h * aspectX) {
                w = (int) ((long) h * aspectX / aspectY);
            } else {
                h = (int) ((long) w * aspectY / aspectX);
            }
        }
        // The offsets centre the crop: for 3000x3000 in 4000x3000, left is 500 and top is 0, so
        // the source rectangle is 500,0 to 3500,3000.
        Rect from = new Rect((src.getWidth() - w) / 2, (src.getHeight() - h) / 2, 0, 0);
        from.right = from.left + w;
        from.bottom = from.top + h;
        // Fitted into the output size, keeping the crop's shape.
        int ow = w, oh = h;
        if (outWidth > 0 && outHeight > 0) {
            // The smaller factor keeps both sides within bounds: 3000x3000 into 640x480 gives
            // min(0.213, 0.16) = 0.16, so the output is 480x480.
            float scale = Math.min((float) outWidth / w, (float) outHeight / h);
            // The minimum of 1 keeps a tiny scale from asking createBitmap for a zero-sized
            // bitmap, which it rejects.
            ow = Math.max(1, Math.round(w * scale));
            oh = Math.max(1, Math.round(h * scale));
        }
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, from, new Rect(0, 0, ow, oh), new Paint(Paint.FILTER_BITMAP_FLAG));
        // The source bitmap is recycled once drawn, since only the scaled copy is written.
        src.recycle();
        boolean written;
        try {
            OutputStream stream = new FileOutputStream(outFile);
            try {
                written = out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } finally {
                // The stream is closed even when compress throws.
                stream.close();
            }
        } catch (IOException e) {
            // A failure to open or close the file, like compress returning false, gives
            // error_illegal_out_file.
            written = false;
        }
        out.recycle();
        finish(written ? CropResult.success : CropResult.error_illegal_out_file, srcFile);
    }

    private void finish(CropResult result, File srcFile) {
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onCropFinished(result, srcFile, outFile);
        }
    }

    /** The crop runs in-process, so no other activity's result is awaited. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only the path is kept; onRestoreInstanceState rebuilds outFile from it after the
        // activity is recreated.
        if (outFile != null) {
            outState.putString(KEY_OUT_FILE, outFile.getPath());
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString(KEY_OUT_FILE) != null) {
            outFile = new File(savedInstanceState.getString(KEY_OUT_FILE));
        }
    }
}
