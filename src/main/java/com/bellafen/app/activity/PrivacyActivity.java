/*
 * Shows the server's service conditions page in a WebView with JavaScript enabled, and hides the
 * progress bar once the page finishes loading. The home button closes the screen.
 */
package com.bellafen.app.activity;

import android.os.Bundle;
import android.support.v7.a.d_2;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bellafen.app.R;

public class PrivacyActivity extends d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        g().a(0f);
        g().a(true);
        WebView wv = (WebView) findViewById(R.id.wv_privacy);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        wv.getSettings().setJavaScriptEnabled(true);
        // The base address comes from a system property, with a built-in fallback. It must end
        // with a slash, because link/service_condition/ is appended to it directly.
        wv.loadUrl(System.getProperty("bellafen.server", "http://api.app.example/") + "link/service_condition/");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){

            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
