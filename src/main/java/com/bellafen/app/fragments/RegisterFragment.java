/*
 * Registers a new account by phone number and SMS code. Tapping the timer view requests a code for
 * an 11-character phone entry, and on success starts the timer's countdown through the main-looper
 * handler. Tapping the register button posts the phone and a 4-character code as JSON. A
 * successful reply's token and user_id are saved and put into a bundle for a
 * RegisterDetailFragment, which replaces this fragment in R.id.content with a back-stack entry.
 * Both requests complete on OkHttp callback threads, so each success path returns early when d()
 * is null, and p() stops the countdown.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.components.TimeTextView;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends android.support.v4.b.l {

    /**
     * Assigned in onCreateView and read by both click listeners and by p(), so none of them may
     * run before the view is created.
     */
    EditText phoneInput, codeInput;
    TimeTextView smsTimer;

    /**
     * Tied to the main looper so an OkHttp callback thread can hand the countdown start back to
     * the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    android.support.v4.b.l self = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        ((android.support.v7.a.d_2) d()).g().b();
        ((android.support.v7.a.d_2) d()).g().a(e().getString(R.string.text_register));
        TextView tvStatement = (TextView) view.findViewById(R.id.tv_statement);
        Button btnRegister = (Button) view.findViewById(R.id.btn_register);
        smsTimer = (TimeTextView) view.findViewById(R.id.tv_time);
        phoneInput = (EditText) view.findViewById(R.id.etv_phone);
        codeInput = (EditText) view.findViewById(R.id.etv_code);

        // savedInstanceState is null on a fresh creation; TimeTextView handles the restore itself.
        smsTimer.restoreState(savedInstanceState);
        SpannableString spanString = new SpannableString(a(R.string.statement_b));
        // The underline covers the whole statement text, from index 0 to its length.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        tvStatement.setText(spanString);

        phoneInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)d().getSystemService(d().INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so the phone field, which was just given focus, can be typed
        // into at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        smsTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked: any 11 characters are passed to sendSmsCode, and any
                // other length shows the invalid-phone toast.
                if (phoneInput.getText().length() == 11) {
                    try {
                        sendSmsCode(phoneInput.getText().toString(), smsTimer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toaster.showPhoneInvalid();
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lengths must match exactly. A wrong code length shows format_err, and a
                // wrong phone length shows the invalid-phone toast.
                if (phoneInput.getText().length() == 11) {
                    if (codeInput.getText().length() == 4) {
                        // The request is built and sent only when NetworkUtil reports a network.
                        // Otherwise the click shows no message.
                        if (NetworkUtil.isNetworkAvailable()) {
                            String url = ApiUrls.registerUrl();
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
                                public void onFailure(Call httpCall, IOException e) {
                                    // The text comes from the application context rather than from
                                    // this fragment, so this toast does not depend on the fragment
                                    // being attached.
                                    Toaster.showMessage(BoApplication.getAppContext().getString(R.string.msg_network_unreachable));
                                }

                                @Override
                                public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                                    try {
                                        // The body is read once as a string. A body that is not
                                        // JSON, or that lacks state, content, token or user_id,
                                        // ends in the JSONException branch and is only printed.
                                        JSONObject obj = new JSONObject(httpResponse.body().string());
                                        boolean state = obj.getBoolean("state");
                                        if (state) {
                                            RegisterDetailFragment mRegDetailFragment = new RegisterDetailFragment();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("token", obj.getJSONObject("content").getString("token"));
                                            bundle.putString("user_id", obj.getJSONObject("content").getString("user_id"));
                                            // The user id is saved before the d() null check, so
                                            // it is stored even when the navigation below is
                                            // skipped.
                                            UserSession.saveUserId(obj.getJSONObject("content").getString("user_id"));
                                            mRegDetailFragment.b(bundle);
                                            // When d() is null the reply stops here, after the
                                            // user id has been saved and before the fragment
                                            // manager is used.
                                            if (d() == null) return;
                                            android.support.v4.b.q fragmentManager = f();
                                            android.support.v4.b.w tx = fragmentManager.a();
                                            tx.a(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                                            tx.b(R.id.content, mRegDetailFragment, "REGDETAIL");
                                            tx.a((String) null);
                                            tx.a();
                                        } else {
                                            // On a false state the server's desc text is shown
                                            // unchanged, and the user stays on this screen.
                                            Toaster.showMessage(obj.getString("desc"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        Toaster.showMessage(a(R.string.format_err));
                    }
                } else {
                    Toaster.showPhoneInvalid();
                }
            }
        });
        return view;
    }

    @Override
    public void p() {
        // The countdown is stopped before super.p() runs, so it does not outlive this call.
        smsTimer.stopCountdown();
        super.p();
    }

    /**
     * Sends a GET to ApiUrls.smsUrl(phone) only when a network is available. On a true state it
     * starts timeTextView's countdown on the main thread and shows sms_send_success. On a false
     * state it shows the server's desc.
     */
    private void sendSmsCode(String phone, final TimeTextView timeTextView) throws JSONException {
        if (NetworkUtil.isNetworkAvailable()) {
            String url = ApiUrls.smsUrl(phone);
            Call call = BoApplication.newGetCall(url);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call httpCall, IOException e) {
                    Toaster.showMessage(BoApplication.getAppContext().getString(R.string.msg_network_unreachable));
                }

                @Override
                public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                    try {
                        JSONObject obj = new JSONObject(httpResponse.body().string());
                        boolean state = obj.getBoolean("state");
                        if (state) {
                            // The success toast reads its text through this fragment's a(), so
                            // both the countdown and the toast are skipped when d() is null.
                            if (d() == null) return;
                            // onResponse runs on an OkHttp thread, so the countdown start is
                            // posted to the main looper instead of being called here.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    timeTextView.startCountdown();
                                }
                            });
                            Log.i("jsonobject", obj + "");
                            Toaster.showMessage(RegisterFragment.this.a(R.string.sms_send_success));
                        } else {
                            Toaster.showMessage(obj.getString("desc"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
