/*
 * Shows an entry screen with two buttons. Each button swaps a new LoginFragment or
 * RegisterFragment into R.id.content with slide animations, under the tag "LOGIN" or "REGISTER".
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.w;
import android.support.v7.a.d_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellafen.app.R;

public class LoginIndexFragment extends l {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View  view = inflater.inflate(R.layout.fragment_login_index, container, false);
		((d_2) d()).g().c();
		Button btnLogin = (Button) view.findViewById(R.id.btn_login);
		Button btnRegister = (Button) view.findViewById(R.id.btn_register);
		
		btnLogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new LoginFragment is created on every click. The register button below
					// makes the same calls with the same animation resources, changing only the
					// fragment and its tag.
					LoginFragment mLoginFragment = new LoginFragment();
					q fragmentManager = f();  
					w transaction = fragmentManager.a();  
					transaction.a(R.anim.slide_in_right, R.anim.slide_out_left,
								  R.anim.slide_in_left, R.anim.slide_out_right);  
					transaction.b(R.id.content, mLoginFragment, "LOGIN");
					transaction.a((String) null);  
					transaction.a();
				}
			});
		btnRegister.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					RegisterFragment mRegisterFragment = new RegisterFragment();
					q fragmentManager = f();  
					w transaction = fragmentManager.a();  
					transaction.a(R.anim.slide_in_right, R.anim.slide_out_left,
								  R.anim.slide_in_left, R.anim.slide_out_right);  
					transaction.b(R.id.content, mRegisterFragment, "REGISTER");
					transaction.a((String) null);  
					transaction.a();
				}
			});
		return view;
	}
	
}
