/*
 * Lets the session user choose which categories to follow. onCreate fetches all categories, and on
 * success attaches a FollowCategoryAdapter on the UI thread, preselects the ids stored in
 * UserSession and only then wires the save button. Saving sends the adapter's selection in a PUT.
 * On success it stores the categories from the server's reply in UserSession, asks AccountFragment
 * to reload and closes. Network failures and a state of false are ignored without any message.
 */
package com.bellafen.app.activity;

import android.os.Bundle;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.FollowCategoryAdapter;
import com.bellafen.app.fragments.AccountFragment;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.UserSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowTypeActivity extends d_2 {
    private FollowCategoryAdapter adapter;
    private RecyclerView.h layoutManager;
    private RecyclerView categoryList;
    private Button saveButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_type);
        g().a(0.0F);
        g().a(true);
        categoryList = (RecyclerView) findViewById(R.id.cat_list);//recyclerview列表
        saveButton = (Button) findViewById(R.id.btn_save);
        layoutManager = new LinearLayoutManager(FollowTypeActivity.this);
        categoryList.setLayoutManager(layoutManager);
        Log.i("url", ApiUrls.categoriesUrl());
        // The category request is sent once, in onCreate; a failure leaves the list empty and the
        // save button without a listener.
        Call call = BoApplication.newGetCall(ApiUrls.categoriesUrl());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e)  {

            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                try {
                    JSONObject obj = new JSONObject(resp.body().string());
                    Log.i("obj", "" + obj);
                    boolean state = obj.getBoolean("state");
                    if (state) {
                        // The categories are read from content.items.
                        final JSONArray catList = obj.getJSONObject("content").getJSONArray("items");
                        // The adapter is built on the network thread, but it is attached and used
                        // only inside the UI runnable.
                        adapter = new FollowCategoryAdapter(catList, FollowTypeActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                categoryList.setAdapter(adapter);

                                // Preselection runs after setAdapter, so the adapter exists when
                                // selectIds is called.
                                loadSelectedCategories();
                                // The listener is installed only here, so taps on save before the
                                // categories have loaded do nothing.
                                saveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.i("list", "" + adapter.getSelected());
                                        JSONObject request = new JSONObject();
                                        try {
                                            // The selection is sent under "categories" as whatever
                                            // adapter.getSelected() returns.
                                            request.put("categories", adapter.getSelected());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The PUT always targets the session user, never another
                                        // user.
                                        Call call = BoApplication.newPutCall(ApiUrls.updateCategoryUrl(UserSession.getUserId()), request.toString());
                                        Log.i("request", "" + request);
                                        call.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e)  {

                                            }

                                            @Override
                                            public void onResponse(Call call, Response resp) throws IOException {
                                                try {
                                                    JSONObject obj = new JSONObject(resp.body().string());
                                                    Log.i("sdsd", "" + obj);
                                                    boolean state = obj.getBoolean("state");
                                                    if (state) {
                                                        JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("categories");
                                                        // The categories returned by the server, not the
                                                        // local selection, are stored, so
                                                        // loadSelectedCategories later reads back what the
                                                        // server accepted.
                                                        UserSession.saveFollowTypes("" + jsonArray);
                                                        AccountFragment.instance.loadUserInfo();
                                                        finish();

                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Expects UserSession's follow types as a JSON array of objects, each with an "id". If the
     * string does not parse, or any element lacks "id", the JSONException is caught before
     * selectIds runs, and nothing is preselected.
     */
    private void loadSelectedCategories() {
        List<String> listSelect = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(UserSession.getFollowTypes());
            for (int i = 0; i < jsonArray.length(); i++) {
                listSelect.add(jsonArray.getJSONObject(i).getString("id"));
        }
            adapter.selectIds(listSelect);
        adapter.notifyDataSetChanged();

    } catch (JSONException e) {
            e.printStackTrace();
    }
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The home button closes without saving any changed selection.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
