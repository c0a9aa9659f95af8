/*
 * Displays a title, cover image and HTML description taken entirely from the launching Intent,
 * with no request of its own. The platform fade animations are applied both on open and in finish.
 */
package com.bellafen.app.activity;

import android.os.Bundle;
import android.support.v7.a.d_2;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.R;

public class ActivitiesInfoActivity extends d_2 {
    private String title;
    private String cover;
    private String content;
    private NetworkImageView coverImage;
    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed after super.onCreate and before the layout so the fade replaces the default
        // opening transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_activities_info);
        if (getIntent() != null) {
            title = getIntent().getStringExtra("title");
            cover = getIntent().getStringExtra("cover");
            content = getIntent().getStringExtra("content");
        }
        g().a(title);
        g().a(0.0f);
        g().a(true);
        coverImage = (NetworkImageView)findViewById(R.id.niv_cover);
        contentText = (TextView)findViewById(R.id.tv_content);
        coverImage.setImageUrl(cover, AppComponent.getInstance(this).getImageLoader());
        // content arrives as HTML from the event screen; Html.fromHtml turns its markup into
        // styled text.
        contentText.setText(Html.fromHtml(content));
    }

    /**
     * The fade is applied in finish rather than in a back handler, so the up arrow and the system
     * back key, whose default path calls finish, both leave with it.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivitiesInfoActivity.this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
