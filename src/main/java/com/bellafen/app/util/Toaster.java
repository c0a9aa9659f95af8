/*
 * Shows short toasts through the application context. The fixed-message methods load their text
 * from string resources and call Toast directly, so they need to run on the main thread.
 * showMessage instead posts to the main looper, which lets callers on background threads, such as
 * the network callbacks in VideoActions, use it.
 */
package com.bellafen.app.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;

public class Toaster {
    public static void showNetworkError(){
        Toast.makeText(BoApplication.getAppContext(), BoApplication.getAppContext().
                getString(R.string.msg_network_unreachable),Toast.LENGTH_SHORT).show();
    }

    public static void showPhoneEmpty(){
        Toast.makeText(BoApplication.getAppContext(), BoApplication.getAppContext().
                getString(R.string.msg_phone_null),Toast.LENGTH_SHORT).show();
    }

    public static void showPasswordEmpty(){
        Toast.makeText(BoApplication.getAppContext(), BoApplication.getAppContext().
                getString(R.string.msg_password_null),Toast.LENGTH_SHORT).show();
    }

    public static void showPhoneInvalid(){
        Toast.makeText(BoApplication.getAppContext(), BoApplication.getAppContext().
                getString(R.string.msg_phone_err),Toast.LENGTH_SHORT).show();
    }

    public static void showNicknameInvalid(){
        Toast.makeText(BoApplication.getAppContext(), BoApplication.getAppContext().
                getString(R.string.msg_nickname_err),Toast.LENGTH_SHORT).show();
    }

    public static void showPasswordTooShort(){
        Toast.makeText(BoApplication.getAppContext(), BoApplication.getAppContext().
                getString(R.string.msg_password_2_short),Toast.LENGTH_SHORT).show();
    }

    /**
     * Posting to the main looper is what makes this method callable from any thread; the toast
     * appears once the main thread runs the posted task.
     */
    public static void showMessage(final String data){
        Handler handler=new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BoApplication.getAppContext(),data,Toast.LENGTH_SHORT).show();
            }
        });

    }
}
