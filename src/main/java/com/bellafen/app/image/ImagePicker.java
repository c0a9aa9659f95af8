/*
 * Obtains one picture for the caller and reports its path through PickCallback. The picture is
 * either taken by a camera app into a fresh cache file or copied from the gallery's content URI
 * into one. The host must forward onRequestPermissionsResult, onActivityResult and both
 * instance-state calls here. Each entry point ignores request codes it does not own, so it can
 * share the host's handlers. A missing permission is asked for first; once it is granted, the same
 * open method runs again. Before onPicked, the file is scaled down in place, but only when
 * setOutputSize was given a positive width and height.
 */
package com.bellafen.app.image;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture for the avatar: a photo from the camera or one from the gallery, asking for
 * the runtime permission first when it is missing. The result arrives through the host's
 * onActivityResult and ends in PickCallback.onPicked(path of a file of ours) or onCancel().
 */
public class ImagePicker {
    /**
     * Four distinct codes, two for launched screens and two for permission prompts, let the
     * forwarded callbacks tell which flow a result belongs to and ignore everyone else's.
     */
    private static final int REQUEST_CAMERA = 7101;
    private static final int REQUEST_GALLERY = 7102;
    private static final int PERMISSION_CAMERA = 7103;
    private static final int PERMISSION_GALLERY = 7104;
    /**
     * Bundle key under which the pending capture's path survives the host being recreated while
     * the camera app is in front.
     */
    private static final String KEY_CAMERA_FILE = "ImagePicker.cameraFile";

    public interface PickCallback {
        void onPicked(String filePath);

        void onCancel();
    }

    private final Activity activity;
    private PickCallback callback;
    /**
     * Target of the running camera capture. It is set just before launch and cleared on each
     * camera or gallery result, so one capture is reported at most once.
     */
    private File cameraFile;
    /**
     * Both stay zero until setOutputSize is called, and shrink does nothing while either is zero
     * or negative.
     */
    private int outWidth, outHeight;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(PickCallback callback) {
        this.callback = callback;
    }

    /** Pictures larger than this are scaled down on the way (never below it). */
    public void setOutputSize(int width, int height) {
        outWidth = width;
        outHeight = height;
    }

    /**
     * Without CAMERA this only asks and returns; a grant comes back through
     * onRequestPermissionsResult, which calls in here again. With CAMERA granted, the camera app
     * gets a provider URI for a cache file that does not exist yet, plus read and write grants on
     * it, and writes the photo there.
     */
    public void openCamera(Activity activity) {
        if (!granted(activity, Manifest.permission.CAMERA)) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
            return;
        }
        cameraFile = newFile(activity, "camera");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileProvider.uriFor(activity, cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent, REQUEST_CAMERA);
    }

    public void openGallery(Activity activity) {
        // From Android 13 on, the gallery grants the read itself and the old permission is gone.
        if (Build.VERSION.SDK_INT < 33 && !granted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_GALLERY);
            return;
        }
        // ACTION_PICK on the external images collection, limited to image types, lets the user
        // choose one existing picture; the reply's data is its content URI.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(activity, intent, REQUEST_GALLERY);
    }

    /**
     * When no app can handle the intent, the caller still hears back, through onCancel instead of
     * silence.
     */
    private void start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            cancel();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_CAMERA && requestCode != PERMISSION_GALLERY) {
            return;
        }
        // An empty result array, as when the prompt is interrupted, is treated like a denial: both
        // end in onCancel.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            cancel();
        } else if (requestCode == PERMISSION_CAMERA) {
            openCamera(activity);
        } else {
            openGallery(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        // Stays null for a cancelled screen, a gallery reply without a URI, or a failed copy.
        File picked = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                picked = cameraFile;
            } else if (data != null && data.getData() != null) {
                picked = copy(data.getData());
            }
        }
        // Cleared before the checks, so that a pick and a cancel both drop the pending capture.
        cameraFile = null;
        // newFile only names the file, so a camera app that returned OK without writing leaves
        // nothing on disk; that, a null from copy, and a zero-length file all end in onCancel
        // rather than onPicked.
        if (picked == null || !picked.isFile() || picked.length() == 0) {
            cancel();
            return;
        }
        shrink(picked);
        if (callback != null) {
            callback.onPicked(picked.getPath());
        }
    }

    /**
     * Only a pending capture is worth saving; onRestoreInstanceState puts it back so
     * onActivityResult can find the photo after recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (cameraFile != null) {
            outState.putString(KEY_CAMERA_FILE, cameraFile.getPath());
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString(KEY_CAMERA_FILE) != null) {
            cameraFile = new File(savedInstanceState.getString(KEY_CAMERA_FILE));
        }
    }

    private void cancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** A new file in the app's picture folder, which ImageFileProvider serves. */
    static File newFile(Context context, String prefix) {
        // Yields a name such as camera_<current millis>.jpg in the provider's folder under the
        // cache directory; the file itself is not created here.
        File dir = new File(context.getCacheDir(), ImageFileProvider.DIR);
        dir.mkdirs();
        return new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
    }

    /** Copies the gallery's picture into a file of ours; null when it can't be read. */
    private File copy(Uri uri) {
        File file = newFile(activity, "gallery");
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, so the loop copies chunks of at most
                // 8192 bytes until then.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return file;
        } catch (IOException e) {
            // A partly written copy is removed so that no truncated picture remains in the folder.
            file.delete();
            return null;
        }
    }

    /** Scales the picture down by powers of two while it stays at least the output size. */
    private void shrink(File file) {
        if (outWidth <= 0 || outHeight <= 0) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // Doubles sample while the halved size still covers the target. Example: 4000x3000 with a
        // 1000x750 target goes 1 to 2 (2000x1500) to 4 (1000x750) and stops, because 500 is under
        // 1000, so the decode yields about 1000x750.
        while (options.outWidth / (sample * 2) >= outWidth && options.outHeight / (sample * 2) >= outHeight) {
            sample *= 2;
        }
        if (sample == 1) {
            return;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return;
        }
        // Writing to a sibling .tmp file and renaming it over the original means the path holds
        // either the full picture or the finished smaller JPEG, never a half-written one.
        File small = new File(file.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(small);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            small.renameTo(file);
        } catch (IOException e) {
            // The full-size picture stays.
            small.delete();
        }
        // Releases the decoded pixels whether or not the write succeeded.
        bitmap.recycle();
    }
}
