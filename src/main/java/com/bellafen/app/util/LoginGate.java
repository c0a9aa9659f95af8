/*
 * Opens activities only when NetworkUtil reports a connection and otherwise shows Toaster's
 * network-error message; startLoginActivity sends the login screen through that same check.
 */
package com.bellafen.app.util;

import android.app.Activity;
import android.content.Intent;

import com.bellafen.app.activity.LoginActivity;

public class LoginGate {
    public static void startActivityIfOnline(Activity activity, Intent intent) {
        if (NetworkUtil.isNetworkAvailable()) {
            activity.startActivity(intent);
        } else {
            Toaster.showNetworkError();
        }
    }

    public static void startLoginActivity(Activity activity) {
        Intent loginIntent = new Intent();
        loginIntent.setClass(activity, LoginActivity.class);
        // Because it goes through the gate, the login screen never opens while offline.
        LoginGate.startActivityIfOnline(activity, loginIntent);
    }
}
