/*
 * Hosts the login screens as fragments, starting with LoginIndexFragment in R.id.content, and owns
 * the image picker and cropper used to choose an avatar. A picked file goes to the cropper at 800
 * by 800 with a 1:1 ratio. A successful crop is decoded off the main thread; its path is kept in
 * filePath and the bitmap is shown in RegisterDetailFragment.instance when that exists. Activity
 * results, saved state and permission results are forwarded to the picker and cropper, so both
 * must be created in onCreate before any of those callbacks arrive.
 */
package com.bellafen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.b.q;
import android.support.v4.b.w;
import android.support.v7.a.d_2;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bellafen.app.R;
import com.bellafen.app.fragments.LoginIndexFragment;
import com.bellafen.app.fragments.RegisterDetailFragment;
import com.bellafen.app.image.ImageCropper;
import com.bellafen.app.image.ImagePicker;

import java.io.File;

public class LoginActivity extends d_2 {

    public ImagePicker imagePicker;
    public ImageCropper imageCropper;
    /**
     * The file handed to the cropper; cleared as soon as the crop finishes, whatever the result.
     */
    public File cropFile;
    /**
     * Path of the last successfully cropped image, or null until a crop succeeds; written on the
     * preview worker thread.
     */
    public String filePath;
    public MenuItem skipMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        g().a(true);
        g().a(0f);
        LoginIndexFragment mLoginIndexFragment = new LoginIndexFragment();
        q fragmentManager = f();
        w transaction = fragmentManager.a();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
            transaction.a(R.id.content, mLoginIndexFragment, "LOGIN_INDEX");
        transaction.a();
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(new PickCallbackimplements());
        imageCropper = new ImageCropper(this);
        imageCropper.setCallback(new CropCallbackimplements());


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 1 is handled in onOptionsItemSelected by finishing. The item starts hidden, and other
        // code must show it through skipMenuItem.
        skipMenuItem = menu.add(0, 1, 100, getString(R.string.skin));
        skipMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        skipMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }


    private class PickCallbackimplements implements ImagePicker.PickCallback {
        @Override
        public void onCancel() {

        }
        @Override
        public void onPicked(String file) {
            // A null or empty path is ignored, and no crop starts.
            if (!TextUtils.isEmpty(file)) {
                cropFile = new File(file);

                if (cropFile != null) {
                    imageCropper.setOutputSize(800, 800);
                    imageCropper.setAspectRatio(1, 1);

                    imageCropper.crop(cropFile);
                }
            }
        }
    }


    private class CropCallbackimplements implements ImageCropper.CropCallback {
        @Override
        public void onCropFinished(ImageCropper.CropResult result, File srcFile, File outFile) {
            cropFile = null;
            // Only success is acted on; both error results leave the preview and filePath
            // unchanged.
            if (result == ImageCropper.CropResult.success) {
                showPreview(outFile.getPath());
            } else if (result == ImageCropper.CropResult.error_illegal_input_file) {
            } else if (result == ImageCropper.CropResult.error_illegal_out_file) {
            }
        }
    }

    /**
     * decodeFile reads the whole image from disk, so it runs on a new thread and the bitmap is set
     * on the UI thread afterwards. If decoding fails the bitmap is null and the avatar view is
     * cleared. With no RegisterDetailFragment.instance the bitmap is dropped, but filePath is
     * still updated.
     */
    private void showPreview(final String file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(file);
                filePath = file;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (RegisterDetailFragment.instance != null)
                            RegisterDetailFragment.instance.avatarView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the path from the last successful crop, or null.
     */
    public String getFilePath() {
        return this.filePath;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Also closes the soft keyboard when a view has focus.
            case android.R.id.home:
                f().c();
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            case 1:
                this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both the picker and the cropper; this activity does not check the
        // request code itself.
        imagePicker.onActivityResult(requestCode, resultCode, data);
        imageCropper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Closes the soft keyboard of whichever view has focus whenever the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        imagePicker.onSaveInstanceState(outState);
        imageCropper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imagePicker.onRestoreInstanceState(savedInstanceState);
        imageCropper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the picker receives permission results.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sets the picker's output to the same 800 by 800 size that the cropper uses.
     */
    public void setPickerSize() {
        imagePicker.setOutputSize(800, 800);
    }

    /**
     * Takes a View so that it fits an android:onClick layout attribute; GotoPrivacyActivity
     * follows the same pattern.
     */
    public void GotoForgetPassword(View view) {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    public void GotoPrivacyActivity(View view) {
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);
    }
}
