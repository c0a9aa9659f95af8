/*
 * Lets the user choose categories to follow inside LoginActivity. It loads the category list and
 * shows it with FollowCategoryAdapter, and on save it posts the selection for the current user.
 * The calls are nested: the category reply builds the adapter and installs it on the UI thread,
 * and only then is the save button wired. A click sends the update, and on a true state the
 * returned categories are stored in UserSession and the activity is finished. Network failures are
 * ignored, and a false state leaves the screen as it is.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.LoginActivity;
import com.bellafen.app.adapter.FollowCategoryAdapter;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.UserSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowTypeFragment extends android.support.v4.b.l {

    private FollowTypeFragment self = this;
    private RecyclerView categoryList;
    private RecyclerView.h layoutManager;
    private FollowCategoryAdapter categoryAdapter;
    private Button saveButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Besides inflating the layout, this makes two calls on the host activity's g() object,
        // one of them with the follow-type title string, and shows LoginActivity's skip menu item;
        // the cast requires the host to be a LoginActivity.
        View view = inflater.inflate(R.layout.fragment_follow_type, container, false);

        ((android.support.v7.a.d_2) d()).g().b();

        ((android.support.v7.a.d_2) d()).g().a(e().getString(R.string.text_follow_type));

        ((LoginActivity) d()).skipMenuItem.setVisible(true);

        categoryList = (RecyclerView) view.findViewById(R.id.cat_list);
        saveButton = (Button) view.findViewById(R.id.btn_save);

        layoutManager = new LinearLayoutManager(d());
        categoryList.setLayoutManager(layoutManager);
        //获取需关注栏目列表
        Call call = BoApplication.newGetCall(ApiUrls.categoriesUrl());

        // The reply arrives on a background thread, so view work is moved into runOnUiThread
        // below.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("obj", "" + obj);
                    boolean status = obj.getBoolean("state");
                    if (status) {
                        JSONArray catList = obj.getJSONObject("content").getJSONArray("items");
                        // Stops when d() returns null, because runOnUiThread is called on it just
                        // below.
                        if (d() == null) return;
                        categoryAdapter = new FollowCategoryAdapter(catList, c());
                        d().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                categoryList.setAdapter(categoryAdapter);

                                // The button gets its listener only after the list has arrived, so
                                // earlier taps run none of this code.
                                saveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
//                                        提交选择好的栏目;
                                        Log.i("list", "" + categoryAdapter.getSelected());

                                        JSONObject request = new JSONObject();
                                        try {
                                            // Sends the adapter's current selection under the
                                            // categories key, posted to the update URL built from
                                            // the stored user id.
                                            request.put("categories", categoryAdapter.getSelected());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Call call = BoApplication.newPostCall(ApiUrls.updateCategoryUrl(UserSession.getUserId()), request.toString());
                                        Log.i("request", "" + request);
                                        call.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {

                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                try {
                                                    JSONObject obj = new JSONObject(response.body().string());
                                                    Log.i("sdsd", "" + obj);
                                                    boolean state = obj.getBoolean("state");
                                                    if (state) {
                                                        // The server's returned category list is what gets
                                                        // saved, not the local selection.
                                                        JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("categories");
                                                            UserSession.saveFollowTypes("" + jsonArray);
                                                        // This check guards the finish() call on d() after
                                                        // the categories are saved.
                                                        if (d() == null) return;
                                                        d().finish();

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
        return view;
    }
}
