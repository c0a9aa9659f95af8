/*
 * Reports whether the device currently has a connected network by asking the system
 * ConnectivityManager through the application context.
 */
package com.bellafen.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellafen.app.BoApplication;

public class NetworkUtil {
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectMgr = (ConnectivityManager) BoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        // When there is no active network the call returns null, which counts as offline.
        return info != null && info.isConnected();
    }
}
