/*
 * Finishes a sign-up. It reads token and user_id from the Bundle returned by b(), fetches an
 * upload token in the background, and lets the user pick an avatar by camera or gallery through
 * the host LoginActivity. On save, a chosen file is first uploaded with the Qiniu UploadManager
 * and the returned key becomes icon_img; without a file, icon_img is empty. Both paths check the
 * nickname and password lengths, post the registration with the session token, save the new token
 * from the reply and move on to FollowTypeFragment.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.LoginActivity;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import c.a.a.a_2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDetailFragment extends android.support.v4.b.l{

    /**
     * Static; the constructor points it at the most recently built instance.
     */
    public static RegisterDetailFragment instance = null;
    public CircleImageView avatarView;
    public EditText nicknameEdit;
    public EditText passwordEdit;

    /**
     * Filled from the qiniuTokenUrl reply and null until that reply arrives with state true; a
     * failure, a false state or a parse error leaves it null.
     */
    private String uploadToken;

    /**
     * Session token read from the Bundle in onCreateView and sent with the upload-token request
     * and both registration calls.
     */
    private String token;
    /**
     * Used only to build registerCompleteUrl.
     */
    private String userId;

    public RegisterDetailFragment(){
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regdetail, container, false);
        nicknameEdit = (EditText)view.findViewById(R.id.etv_nickname);
        passwordEdit = (EditText)view.findViewById(R.id.etv_password);

        ((android.support.v7.a.d_2) d()).g().b();
        ((android.support.v7.a.d_2) d()).g().a(e().getString(R.string.text_regdetail));
        // The Bundle must hold "token" and "user_id"; Bundle.getString gives null for a missing
        // key, and that null would reach the calls below.
        token = b().getString("token");
        userId = b().getString("user_id");

        // Offline, no request is made, so uploadToken stays null for the life of this view.
        if (NetworkUtil.isNetworkAvailable()) {
            String url = ApiUrls.qiniuTokenUrl();
            Call call = BoApplication.newAuthorizedGetCall(token, url);
            // Failure is ignored and there is no retry, so the upload path later runs without a
            // token.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        boolean state = obj.getBoolean("state");
                        if (state == true){
                            uploadToken = obj.getJSONObject("content").getString("token");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        };

        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        avatarView = (CircleImageView) view.findViewById(R.id.iv_avatar);

        // Each tap builds a new choice dialog: a vertical LinearLayout holding two TextViews,
        // passed to mMaterialDialog.a and then shown.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera is added before photo, so it is listed first. Both options cast the host
                // to LoginActivity and call setPickerSize() before the picker opens.
                final a_2 mMaterialDialog = new a_2(d());
                LinearLayout llySelect = new LinearLayout(d());
                llySelect.setOrientation(LinearLayout.VERTICAL);
                final TextView tvPhoto = new TextView(d());
                final TextView tvCamera = new TextView(d());
                tvPhoto.setPadding(40, 20, 20, 20);
                tvPhoto.setTextSize(18);
                tvCamera.setPadding(40, 60, 20, 50);
                tvCamera.setTextSize(18);
                tvPhoto.setText("从相册选择");
                tvCamera.setText("拍照");
                llySelect.addView(tvCamera);
                llySelect.addView(tvPhoto);
                tvCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //拍照上传
                        (((LoginActivity)d())).setPickerSize();
                        (((LoginActivity)d())).imagePicker.openCamera(d());
                        mMaterialDialog.b();
                    }
                });
                tvPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //从相册选择图片
                        (((LoginActivity)d())).setPickerSize();
                        (((LoginActivity)d())).imagePicker.openGallery(d());
                        mMaterialDialog.b();
                    }
                });
                mMaterialDialog.a(llySelect);
                mMaterialDialog.a(true);
                mMaterialDialog.a();
            }
        });

        // The save path depends on whether the host LoginActivity returns a file path from
        // getFilePath().
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((((LoginActivity)d())).getFilePath() != null) {
                    UploadManager uploadManager = new UploadManager();
                    // uploadToken is read when Save is tapped, so a tap made before the token
                    // reply arrives passes null.
                    uploadManager.put((((LoginActivity)d())).getFilePath(), null, uploadToken,
                            new UpCompletionHandler() {
                        @Override
                        public void complete(String key, final ResponseInfo info, final JSONObject response) {
                            // Logs the upload result and reply before any check.
                            System.out.println(""+info.toString());
                            System.out.println(""+response);
                            // A failed upload (no token, refused, offline) brings no response.
                            if (response == null) {
                                Toaster.showMessage("头像上传失败");
                                return;
                            }

                            // The length checks run only after the upload completes, so a
                            // too-short nickname or password still uploads the file before the
                            // toast. The nickname needs at least 2 characters and the password at
                            // least 6: "ab" with "123456" passes, "a" fails.
                            if (nicknameEdit.getText().length() >= 2) {
                                if (passwordEdit.getText().length() >= 6) {
                                    String url = ApiUrls.registerCompleteUrl(userId);
                                    Log.i("url", url);

                                    JSONObject request = new JSONObject();
                                    try {
                                        request.put("nick_name", ""+nicknameEdit.getText());
                                        // The key returned for the uploaded file is sent as
                                        // icon_img.
                                        request.put("icon_img", response.getString("key"));
                                        request.put("password", ""+passwordEdit.getText());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The body matches the no-file branch except for icon_img.
                                    Call call = BoApplication.newAuthorizedJsonCall(token, url, request.toString());
                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            // Any transport failure shows the network-unreachable
                                            // message and changes no state.
                                            Toaster.showMessage(BoApplication.getAppContext().getString(R.string.msg_network_unreachable));
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            try {
                                                JSONObject obj = new JSONObject(response.body().string());

                                                // content.token is saved before the d() check, so it
                                                // is kept even if the fragment has lost its host. A
                                                // reply without it throws, is logged, and nothing
                                                // further happens.
                                                UserSession.saveToken(obj.getJSONObject("content").getString("token"));

                                                // Stops before the screen change when d() is null.
                                                if (d() == null) return;
                                                FollowTypeFragment mFollowTypeFragment = new FollowTypeFragment();

                                                android.support.v4.b.q fragmentManager = f();
                                                android.support.v4.b.w tx = fragmentManager.a();
                                                // The four slide animation ids go to tx.a, then
                                                // FollowTypeFragment, R.id.content and the tag
                                                // "SECECTTYPE" go to tx.b, followed by tx.a((String)
                                                // null) and tx.a().
                                                tx.a(R.anim.slide_in_right, R.anim.slide_out_left,
                                                        R.anim.slide_in_left,R.anim.slide_out_right);
                                                tx.b(R.id.content, mFollowTypeFragment, "SECECTTYPE");
                                                tx.a((String) null);
                                                tx.a();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    Toaster.showPasswordTooShort();
                                }
                            } else {
                                Toaster.showNicknameInvalid();
                            }
                        }
                    }, null);
                } else {
                    // No avatar chosen: the same checks and request as the upload path, with
                    // icon_img set to an empty string.
                    if (nicknameEdit.getText().length() >= 2) {
                        if (passwordEdit.getText().length() >= 6) {
                            String url = ApiUrls.registerCompleteUrl(userId);
                            Log.i("url", url);

                            JSONObject request = new JSONObject();
                            try {
                                request.put("nick_name", ""+nicknameEdit.getText());
                                request.put("icon_img", "");
                                request.put("password", ""+passwordEdit.getText());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Call call = BoApplication.newAuthorizedJsonCall(token, url, request.toString());
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Toaster.showMessage(BoApplication.getAppContext().getString(R.string.msg_network_unreachable));
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    try {
                                        JSONObject obj = new JSONObject(response.body().string());

                                        // Handled like the upload path: the token is saved first,
                                        // then the switch to FollowTypeFragment.
                                        UserSession.saveToken(obj.getJSONObject("content").getString("token"));

                                        if (d() == null) return;
                                        FollowTypeFragment mFollowTypeFragment = new FollowTypeFragment();

                                        android.support.v4.b.q fragmentManager = f();
                                        android.support.v4.b.w tx = fragmentManager.a();
                                        tx.a(R.anim.slide_in_right, R.anim.slide_out_left,
                                                R.anim.slide_in_left,R.anim.slide_out_right);
                                        tx.b(R.id.content, mFollowTypeFragment, "SECECTTYPE");
                                        tx.a((String) null);
                                        tx.a();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Toaster.showPasswordTooShort();
                        }
                    } else {
                        Toaster.showNicknameInvalid();
                    }
                }
            }
        });
        // Returned while the upload-token request may still be pending.
        return view;
    }
}
