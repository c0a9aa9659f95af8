/*
 * Shows the personal screen layout with no further logic; MainActivity opens it for a logged-in
 * user.
 */
package com.bellafen.app.activity;

import android.os.Bundle;
import android.support.v7.a.d_2;

import com.bellafen.app.R;

public class PersonalActivity extends d_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
    }
}
