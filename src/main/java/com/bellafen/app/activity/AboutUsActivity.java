/*
 * Shows a fixed about screen: the action bar's home button closes it, and GotoPrivacyActivity
 * opens the privacy screen.
 */
package com.bellafen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.a.d_2;
import android.view.MenuItem;
import android.view.View;

import com.bellafen.app.R;

public class AboutUsActivity extends d_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        g().a(0.0F);
        g().a(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the action bar's up arrow; handling it here finishes this
            // screen instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes a View so it matches the signature Android requires for onClick handlers named in XML
     * layouts; the view itself is unused.
     */
    public void GotoPrivacyActivity(View view) {
        Intent intent = new Intent(AboutUsActivity.this, PrivacyActivity.class);
        startActivity(intent);
    }
}
