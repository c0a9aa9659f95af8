/*
 * Runs the first step of password recovery. The user enters a phone number, taps the countdown
 * view to have an SMS code sent, then submits the number and code for checking. The SMS request
 * starts the countdown on the UI thread when the reply's state is true, and otherwise shows the
 * server's desc text. A successful check returns a token and user id, which go into a Bundle for a
 * new ResetPasswordFragment; that fragment is then passed, with R.id.content and the tag RESET,
 * through the transaction obtained from f(). Before a request is sent, the code checks only input
 * lengths and network availability.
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
import com.bellafen.app.components.TimeTextView;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationFragment extends android.support.v4.b.l {

    private PhoneVerificationFragment self = this;
    EditText phoneInput;
    EditText codeInput;
    /**
     * The countdown's state is restored from savedInstanceState, and the countdown is stopped in
     * p().
     */
    TimeTextView countdownView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_found_password_one, container, false);
        ((android.support.v7.a.d_2) d()).g().b();

        ((android.support.v7.a.d_2) d()).g().a(R.string.phone_verification);


        Button btnVerify = (Button) view.findViewById(R.id.btn_submit);
        countdownView = (TimeTextView) view.findViewById(R.id.tv_time);
        phoneInput = (EditText) view.findViewById(R.id.etv_phone);
        codeInput = (EditText) view.findViewById(R.id.etv_code);
        // Hands the saved state to the TimeTextView before any listener is set.
        countdownView.restoreState(savedInstanceState);
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A length of exactly 11 characters is the only phone check; a 10-digit entry, for
                // example, gets the invalid-phone toast and no request.
                if(phoneInput.getText().length()==11) {
                    // Without a network the tap does nothing and shows no message.
                    if (NetworkUtil.isNetworkAvailable()) {
                        String url = ApiUrls.forgetPasswordSmsUrl(phoneInput.getText().toString());
                        Call call = BoApplication.newGetCall(url);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    JSONObject obj = new JSONObject(response.body().string());
                                    boolean state = obj.getBoolean("state");
                                    Log.i("code", "" + obj);
                                    if (state) {
                                        if (d() == null) return;
                                        // startCountdown changes a view, so it runs on the UI
                                        // thread; the toast below is called directly from the
                                        // callback thread.
                                        d().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                countdownView.startCountdown();
                                            }
                                        });
                                        // d() was checked just above, so this getString call does
                                        // not meet a null.
                                        Toaster.showMessage(d().getString(R.string.sms_send_success));

                                    } else {
                                        // desc holds the server's explanation when the SMS could
                                        // not be sent.
                                        Toaster.showMessage(obj.getString("desc"));
//                                        验证码发送失败
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }else {
                    Toaster.showPhoneInvalid();
                }

            }
        });
        countdownView.restoreState(savedInstanceState);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(phoneInput.getText().length()==11) {
                    // The code must be exactly 4 characters; any other length gets the
                    // format-error toast.
                    if (codeInput.length() == 4) {
                        if (NetworkUtil.isNetworkAvailable()) {
                            String url = ApiUrls.forgetPasswordVerifyUrl();
                            Log.i("url", "" + url);
                            // The body carries the number as mobile and the entered code as
                            // sms_code.
                            JSONObject request = new JSONObject();
                            try {
                                request.put("mobile", phoneInput.getText().toString());
                                request.put("sms_code", codeInput.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Call call = BoApplication.newPostCall(url, request.toString());
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    try {
                                        JSONObject obj = new JSONObject(response.body().string());
                                        Log.i("code", "" + obj.opt("state"));
                                        boolean state = obj.getBoolean("state");
                                        if (state) {
                                            ResetPasswordFragment mResetPasswordFragment = new ResetPasswordFragment();

                                            Bundle bundle = new Bundle();
                                            // token and user_id from content are passed to the
                                            // reset step under the keys token and userid.
                                            bundle.putString("token",obj.getJSONObject("content").getString("token"));
                                            bundle.putString("userid",obj.getJSONObject("content").getString("user_id"));
                                            mResetPasswordFragment.b(bundle);
                                            // Checked after the bundle is built and before the
                                            // transaction, so a detached fragment drops the
                                            // verified result.
                                            if (d() == null) return;
                                            android.support.v4.b.q fragmentManager = f();
                                            android.support.v4.b.w tx = fragmentManager.a();
                                            tx.b(R.id.content,mResetPasswordFragment,"RESET");
                                            tx.a((String) null);
                                            tx.a();

                                        } else {

                                            Toaster.showMessage(obj.getString("desc"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                        }
                    } else {
                        Toaster.showMessage(d().getString(R.string.format_err));
                    }
                }else {
                    Toaster.showPhoneInvalid();
                }


            }
        });
        return view;
    }

    /**
     * Stops the countdown whenever p() runs, before the superclass version is called.
     */
    @Override
    public void p() {
        countdownView.stopCountdown();
        super.p();
    }
}
