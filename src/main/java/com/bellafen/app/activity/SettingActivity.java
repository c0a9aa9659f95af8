/*
 * Settings screen with an About us row, which opens AboutUsActivity, and a logout row. The logout
 * row is shown only while UserSession reports a login. The login state is checked again on every
 * onResume.
 */
package com.bellafen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.a.d_2;
import android.view.MenuItem;
import android.view.View;

import com.bellafen.app.R;
import com.bellafen.app.util.UserSession;
import com.bellafen.app.util.VideoActions;

/**
 * Settings: opens About us, and lets a logged-in user log out.
 */
public class SettingActivity extends d_2 implements View.OnClickListener {
    private View logoutRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        g().a("设置");
        g().a(0.0F);
        g().a(true);
        findViewById(R.id.tv_about_us).setOnClickListener(this);
        logoutRow = findViewById(R.id.tv_logout);
        // This activity handles clicks on both rows and tells them apart by view id.
        logoutRow.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login state may have changed while another screen was on top.
        logoutRow.setVisibility(UserSession.isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_about_us) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } else if (view.getId() == R.id.tv_logout && UserSession.isLoggedIn()) {
            VideoActions.logout();
            // After logout the screen closes and the previous one is shown.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
