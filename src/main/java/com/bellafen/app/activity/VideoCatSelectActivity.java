/*
 * Shows a list of video categories. On creation it sets up a vertical RecyclerView and requests
 * the categories URL with OkHttp. When the response's "state" is true, it builds a
 * CatSelectAdapter from content.items and attaches it on the UI thread. The home menu item closes
 * the screen.
 */
package com.bellafen.app.activity;

import android.os.Bundle;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.CatSelectAdapter;
import com.bellafen.app.util.ApiUrls;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCatSelectActivity extends d_2 {

    private RecyclerView catList;
    private RecyclerView.h layoutManager;
    private CatSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cat_select);

        g().a(true);
        g().a(0.0F);

        catList = (RecyclerView) findViewById(R.id.cat_list);
        layoutManager = new LinearLayoutManager(this);
        catList.setLayoutManager(layoutManager);

        // The request runs asynchronously, so the list stays empty until a successful response. A
        // false "state", a JSON error or a network failure leaves it empty.
        Call call = BoApplication.newGetCall(ApiUrls.categoriesUrl());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    boolean status = obj.getBoolean("state");
                    if (status) {
                        final JSONArray items = obj.getJSONObject("content").getJSONArray("items");
                        // The adapter is built on the OkHttp callback thread. Only setAdapter is
                        // moved to the UI thread, because views must be touched there.
                        adapter = new CatSelectAdapter(items, VideoCatSelectActivity.this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                catList.setAdapter(adapter);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;

        // The home item finishes the activity and reports the event as handled. Every other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                b = true;
                break;

            default:
                b = super.onOptionsItemSelected(item);
                break;
        }

        return b;
    }
}
