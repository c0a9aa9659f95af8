/*
 * Lets the user change their nickname and avatar and saves them to the server. onCreate fills the
 * form from the nickname and header_url extras and, when the network is up, fetches an upload
 * token in the background. Tapping the avatar opens the camera or gallery through ImagePicker, and
 * a picked image goes to ImageCropper for an 800x800 square. A successful crop is decoded off the
 * UI thread, shown, and kept in avatarPath. doSave either uploads that file and posts the returned
 * key with the nickname, or posts the nickname alone.
 */
package com.bellafen.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.a.d_2;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.fragments.AccountFragment;
import com.bellafen.app.image.ImageCropper;
import com.bellafen.app.image.ImagePicker;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModActivity extends d_2 {
    public ImagePicker imagePicker;
    public ImageCropper imageCropper;
    private EditText nicknameEdit;
    private CircleImageView avatarView;
    private ImageLoader imageLoader;
    private String nickname;
    private String avatarUrl;
    /**
     * Stays null until a crop succeeds, and it is not cleared afterwards. A later failed crop
     * keeps the earlier path, so the earlier image is what gets uploaded.
     */
    public String avatarPath;
    /**
     * Set when an image is picked and reset to null when the cropper reports back, whatever the
     * result.
     */
    public File pickedFile;

    /**
     * Filled only from the token response when its state is true. It stays null if the network was
     * unavailable at start, or until that request returns; doSave then uploads nothing.
     */
    private volatile String uploadToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_mod);

        g().a(0.0F);
        g().a(true);

        // Either extra may be missing, and getStringExtra then returns null. The nickname field
        // then starts empty, and the avatar keeps the default image.
        Intent mIntent = getIntent();
        nickname = mIntent.getStringExtra("nickname");
        avatarUrl = mIntent.getStringExtra("header_url");

        //获取ImageLoader对象
        imageLoader = AppComponent.getInstance(this).getImageLoader();

        // The token is requested only once, here, and only if the network was available at
        // creation. No later call asks for it again.
        if (NetworkUtil.isNetworkAvailable()) {
            String url = ApiUrls.qiniuTokenUrl();
            Call call = BoApplication.newGetCall(url);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // For a body like {"state":true,"content":{"token":"t"}} the token becomes
                        // "t". If state is false or a field is missing, the token stays null.
                        JSONObject obj = new JSONObject(response.body().string());
                        boolean state = obj.getBoolean("state");

                        if (state) {
                            // Written on the network callback thread, while doSave reads it on the
                            // UI thread (hence volatile).
                            uploadToken = obj.getJSONObject("content").getString("token");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        nicknameEdit = (EditText) findViewById(R.id.etv_nickname);
        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);

        // Volley's listener shows default_avatar while the image loads and again if loading fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                avatarView, R.mipmap.default_avatar,
                R.mipmap.default_avatar);

        imageLoader.get(avatarUrl, listener);

        nicknameEdit.setText(nickname);

        // The handler reads imagePicker only when tapped, so it still works even though the picker
        // is created further down.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final c.a.a.a_2 mMaterialDialog = new c.a.a.a_2(UserInfoModActivity.this);

                LinearLayout llySelect = new LinearLayout(UserInfoModActivity.this);
                llySelect.setOrientation(LinearLayout.VERTICAL);

                TextView tvPhoto = new TextView(UserInfoModActivity.this);
                TextView tvCamera = new TextView(UserInfoModActivity.this);

                // setPadding takes pixels, while setTextSize(18) is in scaled pixels.
                tvPhoto.setPadding(40, 20, 20, 20);
                tvPhoto.setTextSize(18);
                tvCamera.setPadding(40, 60, 20, 50);
                tvCamera.setTextSize(18);
                tvPhoto.setText(R.string.pick);
                tvCamera.setText(R.string.take);

                // The camera option is added first, so it sits above the gallery option.
                llySelect.addView(tvCamera);
                llySelect.addView(tvPhoto);

                tvCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker output size is set to 800x800 before either source is opened.
                        setPickerSize();
                        imagePicker.openCamera(UserInfoModActivity.this);
                        mMaterialDialog.b();
                    }
                });
                tvPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPickerSize();
                        imagePicker.openGallery(UserInfoModActivity.this);
                        mMaterialDialog.b();
                    }
                });

                mMaterialDialog.a(llySelect);
                mMaterialDialog.a(true);
                mMaterialDialog.a();
            }
        });


        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(new ImagePicker.PickCallback() {
            @Override
            public void onPicked(String imgPath) {
                // An empty or null path means nothing usable came back, so no crop is started.
                if (!TextUtils.isEmpty(imgPath)) {
                    pickedFile = new File(imgPath);
                    if (pickedFile!=null){
                        Log.i("111","sss:"+imgPath);
                        // Output 800x800 with a 1:1 ratio gives a square crop the same size as the
                        // picker output.
                        imageCropper.setOutputSize(800, 800);
                        imageCropper.setAspectRatio(1, 1);
                        imageCropper.crop(pickedFile);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });

        imageCropper = new ImageCropper(this);
        // Results other than success change nothing on screen and leave avatarPath as it was.
        imageCropper.setCallback(new ImageCropper.CropCallback() {
            @Override
            public void onCropFinished(ImageCropper.CropResult result, File originFile, File croppedFile) {
                pickedFile = null;

                if (result == ImageCropper.CropResult.success) {
                    showAvatar(croppedFile.getPath());
                    Log.i("loadImage","loadImage:"+croppedFile.getPath());
                } else if (result == ImageCropper.CropResult.error_illegal_input_file) {

                } else if (result == ImageCropper.CropResult.error_illegal_out_file) {

                }
            }
        });

    }

    private void showAvatar(final String file) {


        // Decoding a file can be slow, so it runs on a worker thread. Only setImageBitmap is
        // posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(file);

                // The path is recorded before the bitmap is shown, so doSave can pick it up as
                // soon as the new avatar appears.
                avatarPath = file ;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avatarView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // home
            case android.R.id.home:
                this.finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Every result goes to both helpers, the picker first and then the cropper.
        imagePicker.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        imageCropper.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.i("dsd"+pickedFile, requestCode + "-" + resultCode);
    }

    /**
     * 在进程被销毁前保存临时拍照时生成的文件路径
     * @param outState 用于存储数据
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The same Bundle goes to the picker and then the cropper. onRestoreInstanceState hands it
        // back to them in the same order.
        imagePicker.onSaveInstanceState(outState);
        imageCropper.onSaveInstanceState(outState);
    }

    /**
     * 恢复保存的信息
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        imagePicker.onRestoreInstanceState(savedInstanceState);
        imageCropper.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 处理用户授权请求
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the picker receives permission results; the cropper is not told.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setPickerSize() {
        imagePicker.setOutputSize(800, 800);
    }

    public void doSave(View view){
        // Any text of length 1 or more passes, so a single space is accepted as a nickname.
        if (nicknameEdit.getText().length()>0){
            final String url = ApiUrls.updateBasicUrl(UserSession.getUserId());
            final JSONObject request = new JSONObject();
            // Set only by showAvatar after a successful crop. Any non-null path sends the save
            // through the upload branch, which needs the upload token.
            if(getAvatarPath()!=null)
            {
                // Returning here, before the progress dialog is created, means no upload starts
                // and nothing is left on screen.
                if (uploadToken == null) {
                    Toaster.showNetworkError();
                    return;
                }
                // It is dismissed on each path that follows: a null upload response, a failed
                // post, or a post response.
                final ProgressDialog progressDialog = ProgressDialog.show(this, null, "头像上传中...", false);
                UploadManager uploadManager = new UploadManager();
                // The save request is built inside this completion handler, so the nickname is
                // read from the field only after the upload finishes.
                uploadManager.put(getAvatarPath(), null, uploadToken, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        System.out.println(""+info);
                        System.out.println(""+response);
                        //res包含hash、key等信息，具体字段取决于上传策略的设置
                        // A failed upload (null response) sends no update.
                        if (response == null) {
                            progressDialog.dismiss();
                            Toaster.showNetworkError();
                            return;
                        }
                        try {
                            // The key from the upload response is sent as icon_img. Prefixing with
                            // "" turns the Editable text into a String.
                            request.put("icon_img",response.getString("key"));
                            request.put("nick_name",""+nicknameEdit.getText());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        catch (NullPointerException e1)
                        {

                        }
                        Call call = BoApplication.newPostCall(url,request.toString());
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // OkHttp lets a response body be read only once, so it is read
                                // into a string and reused.
                                String body = response.body().string();
                                Log.i("sds",""+body);
                                // The dialog closes before the result is checked, so it also goes
                                // away when the server reports a failure.
                                progressDialog.dismiss();
                                if (!savedOrShown(body)) return;
                                Toaster.showMessage(getString(R.string.mod_done));
                                // The screen closes first. The account fragment is then asked to
                                // reload so it shows the new nickname and avatar.
                                finish();
                                AccountFragment.instance.loadUserInfo();
                            }
                        });
                    }
                }, null);
            }
            else
            {
                // Without a cropped avatar, only nick_name is sent. This branch shows no progress
                // dialog.
                try {
                    request.put("nick_name",""+nicknameEdit.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Call call = BoApplication.newPostCall(url,request.toString());
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        Log.i("sds",""+body);
                        if (!savedOrShown(body)) return;
                        Toaster.showMessage(getString(R.string.mod_done));
                        finish();
                        AccountFragment.instance.loadUserInfo();
                    }
                });
            }
        }
        else {
            // Reached when the nickname field is empty.
            Toaster.showNicknameInvalid();
        }
    }

    /**
     * True when the update response reports state true. Otherwise shows the server's desc, or the
     * network error for a body that isn't the expected JSON.
     */
    private boolean savedOrShown(String body) {
        // {"state":false,"desc":"x"} shows x and returns false. A body that is not JSON, or lacks
        // state or desc, throws JSONException and shows the network-unreachable message instead.
        try {
            JSONObject obj = new JSONObject(body);
            if (obj.getBoolean("state")) return true;
            Toaster.showMessage(obj.getString("desc"));
        } catch (JSONException e) {
            Toaster.showMessage(getString(R.string.msg_network_unreachable));
        }
        return false;
    }
}
