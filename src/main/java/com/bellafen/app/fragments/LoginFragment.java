/*
 * Handles login. It checks that the phone and password fields are filled, posts them as JSON to
 * ApiUrls.authUrl, and on a true "state" stores the token, user id, nickname and avatar URL in
 * UserSession. It then links the AVInstallation to that user id and calls finish() on d(). A false
 * state shows the server's "desc" text, and a network failure shows the unreachable-network
 * message.
 */
package com.bellafen.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v7.a.d_2;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.SaveCallback;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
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

public class LoginFragment extends l {
	LoginFragment loginFragment = this;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View  view = inflater.inflate(R.layout.fragment_login, container, false);
		((d_2) d()).g().b();
		((d_2) d()).g().a(e().getString(R.string.text_login));
		
		final EditText etvPhone = (EditText) view.findViewById(R.id.etv_phone);
		final EditText etvPassword = (EditText) view.findViewById(R.id.etv_password);
		Button btnLogin = (Button) view.findViewById(R.id.btn_login);
		
		// The phone field takes focus and the soft keyboard is forced open as soon as the view is
		// built.
		etvPhone.requestFocus();
		InputMethodManager imm = (InputMethodManager) d().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		btnLogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Phone is checked first, so with both fields empty only the phone message
					// appears. No request is made unless both fields are non-empty.
					if (!TextUtils.isEmpty(etvPhone.getText())) {
						if (!TextUtils.isEmpty(etvPassword.getText())) {
							try {
								// A JSONException here can only come from building the request
								// body and is just logged.
								login(etvPhone.getText().toString(), etvPassword.getText().toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toaster.showPasswordEmpty();
						}
					} else {
						Toaster.showPhoneEmpty();
					}
				}
			});

		return view;
	}
    private void login(String phone, String password) throws JSONException {
        // Without a network a click shows nothing and sends nothing.
        if (NetworkUtil.isNetworkAvailable()) {
			String url = ApiUrls.authUrl();
			JSONObject request = new JSONObject();
			request.put("username", phone);
			request.put("password", password);
			Call call = BoApplication.newPostCall(url, request.toString());
			call.enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e) {
						Toaster.showMessage(BoApplication.getAppContext().getString(R.string.msg_network_unreachable));
					}

					@Override
					public void onResponse(Call call, Response response)  throws IOException {
						try {
							JSONObject obj = new JSONObject(response.body().string());
							boolean state = obj.getBoolean("state");
							Log.i("login", "" + state);
							if (state) {
								// All four content values are read before any is saved, so a
								// missing key throws before UserSession changes and the screen
								// stays open.
								String token = obj.getJSONObject("content").getString("token");
								String id = obj.getJSONObject("content").getString("user_id");
								String userName = obj.getJSONObject("content").getString("nick_name");
								String AvatorUrl = obj.getJSONObject("content").getString("icon_img");
	                            UserSession.saveToken(token);
	                            UserSession.saveUserId(id);
	                            UserSession.saveNickname(userName);
	                            UserSession.saveAvatarUrl(AvatorUrl);
	                            
	                            // The installation is saved first. Its callback then adds userId
	                            // and available = 1 and saves again, whether or not the first save
	                            // passed an AVException.
	                            AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
										@Override
										public void done(AVException e) {
											AVInstallation.getCurrentInstallation().put("userId", UserSession.getUserId());
											AVInstallation.getCurrentInstallation().put("available", 1);
											AVInstallation.getCurrentInstallation().saveInBackground();
										}
									});
	                            // finish is skipped when d() returns null by the time the response
	                            // arrives.
	                            if (d() == null) return;
	                            d().finish();
							} else {
								Toaster.showMessage(obj.getString("desc"));
							}
						} catch (JSONException e) {
							// A malformed body is only logged; the user sees no message.
							e.printStackTrace();
						}
					}
				});
        }
    }

}
