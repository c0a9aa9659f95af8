/*
 * Sets a new password for an account in a reset flow. The arguments bundle supplies a token and a
 * user id. On save, the first password field must be non-empty and both fields must be equal. The
 * new password is then sent as JSON through an authorized call that carries the token, to a URL
 * built from the user id. A true state shows a success toast and calls finish() on the UI thread.
 * A false state shows the server's desc.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.Toaster;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends android.support.v4.b.l {

    private String token;
    private String userId;
    private EditText passwordInput;
    private EditText passwordConfirmInput;
    ResetPasswordFragment self = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_found_password_two, container, false);
        ((android.support.v7.a.d_2) d()).g().b();
        ((android.support.v7.a.d_2) d()).g().a(R.string.reset_password);
        // Read under the keys "token" and "userid" each time the view is created.
        token = b().getString("token");
        userId = b().getString("userid");
        passwordInput = (EditText) view.findViewById(R.id.etv_password);
        passwordConfirmInput = (EditText) view.findViewById(R.id.etv_password_confirm);
        Button btnSave = (Button) view.findViewById(R.id.btn_submit);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first field is checked for emptiness. The equality test below then
                // turns an empty or different confirm field into the mismatch message.
                if (passwordInput.getText().length() > 0) {
                    // Compares the plain string contents, so case and spaces must match exactly.
                    if (passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
                        String url = ApiUrls.resetPasswordUrl(userId);
                        Log.i("url",url);
                        JSONObject request = new JSONObject();
                        try {
                            // Appending "" turns the Editable into its plain string value.
                            request.put("new_password",passwordInput.getText() + "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The token goes to newAuthorizedJsonCall together with the JSON body and
                        // the user-specific URL.
                        Call call = BoApplication.newAuthorizedJsonCall(token, url, request.toString());
                        call.enqueue(new Callback() {
                            // The body is empty, so a transport failure leaves the screen
                            // unchanged with no message.
                            @Override
                            public void onFailure(Call httpCall, IOException e) {

                            }

                            @Override
                            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                                try {
                                    JSONObject obj = new JSONObject(httpResponse.body().string());
                                    Log.i("obj", obj + "");
                                    boolean state = obj.getBoolean("state");
                                    if (state) {
                                        // When d() is null the success path stops before the toast
                                        // and the finish.
                                        if (d() == null) return;
                                        // onResponse runs on an OkHttp thread, so the toast and
                                        // finish() are moved to the UI thread with runOnUiThread.
                                        d().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toaster.showMessage(ResetPasswordFragment.this.a(R.string.reset_password_success));
                                                d().finish();
                                            }
                                        });
                                    } else {
                                        Toaster.showMessage(obj.getString("desc"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Shown when the two fields differ.
                        Toaster.showMessage("两次输入密码不一致");
                    }
                } else {
                    // Shown when the first password field is empty.
                    Toaster.showMessage("请输入新密码");
                }
            }
        });
        return view;
    }
}
