/*
 * Shows the password-recovery flow by creating a PhoneVerificationFragment and handing it,
 * together with R.id.content and the tag "FOUND_PASSWORD_ONE", to the transaction obtained in
 * onCreate. The toolbar home button calls goBack, which simulates a back key press, so it follows
 * the same path as the system back button.
 */
package com.bellafen.app.activity;

import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.b.q;
import android.support.v4.b.w;
import android.support.v7.a.d_2;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bellafen.app.R;
import com.bellafen.app.fragments.PhoneVerificationFragment;

public class ForgetPasswordActivity extends d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        g().a(0.0F);
        g().a(true);
        PhoneVerificationFragment mFoundPasswordFragment = new PhoneVerificationFragment();
        q mFragmentManager = f();
        w mFragmentTransaction = mFragmentManager.a();
        mFragmentTransaction.a(R.id.content, mFoundPasswordFragment,"FOUND_PASSWORD_ONE");
       /*提交事务*/
        mFragmentTransaction.a();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Injects a BACK key down and up through Instrumentation. sendKeyDownUpSync cannot be called
     * from the main thread, so it runs on a new thread, and any exception is only logged.
     */
    public void goBack(){
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                    Log.e("Exception when onBack", e.toString());
                }
            }
        }.start();
    }
}
