package com.bellafen.app.util;

import android.app.Activity;
import android.content.Intent;

import com.bellafen.app.activity.LoginActivity;

public class LoginGate {
    public static void startActivityIfLoggedIn(Activity activity, Intent intent) {
        if (LoginChecker.isLoggedIn()) {
            activity.startActivity(intent);
        } else {
            LoginPrompt.showNetworkError();
        }
    }

    public static void startLoginActivity(Activity activity) {
        Intent loginIntent = new Intent();
        loginIntent.setClass(activity, LoginActivity.class);
        LoginGate.startActivityIfLoggedIn(activity, loginIntent);
    }
}
