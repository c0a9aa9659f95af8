/*
 * Shows paged tag search results in a RecyclerView and loads the next page when the list is
 * scrolled to its end. search() resets paging and calls loadPage, which sets loading before
 * queuing the request. Each reply updates currentPage, totalCount and pageSize from its content
 * object, then hands the items to the UI thread. There the first reply creates a TabSearchAdapter
 * and later replies append to it. Replies whose keyword no longer matches the current one are
 * dropped, both on arrival and again on the UI thread.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.TabSearchAdapter;
import com.bellafen.app.util.ApiUrls;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTabFragment extends android.support.v4.b.l {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private int currentPage;
    private int pageSize;
    private TabSearchAdapter adapter;
    private boolean loading = false;
    /**
     * Starts true and is set again by each search(). It decides whether a reply creates the
     * adapter or appends to it.
     */
    private boolean firstLoad = true;
    private int totalCount = 0;
    /**
     * Overwritten by each constructor call, so getInstance() returns the newest fragment, or null
     * before any is created.
     */
    private static SearchTabFragment instance;
    private String keyword;

    public SearchTabFragment() {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_tab, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.tab_list);
        layoutManager = new LinearLayoutManager(d());
        recyclerView.setLayoutManager(layoutManager);
        // setOnScrollListener keeps a single listener and replaces any earlier one.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = SearchTabFragment.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.D();
                firstVisibleItem = layoutManager.l();

                // For example, first visible position 8, with 4 children and 12 items, meets the
                // end condition. An empty list never does.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && !loading) {
                    loading = true;
                    // loading is set before this check. Once no page is left it stays true, and
                    // scrolling stops triggering loads.
                    if (pageSize * currentPage < totalCount) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        loadPage(keyword);
                    }
                }
            }
        });
        return view;
    }

    public void search(String keyword) {
        firstLoad = true;
        currentPage = 0;
        this.keyword = keyword;
        loadPage(this.keyword);

    }

    public void loadPage(String key) {
        String url = ApiUrls.searchTagsCountUrl(key);
        // For example, with pageSize 20, currentPage 1 and totalCount 45, the test 20 < 45 passes
        // and "&page=2" is appended. Before any reply all values are 0, so no page parameter is
        // added.
        if (pageSize * currentPage < totalCount) {
            url = ApiUrls.searchTagsCountUrl(key) + "&page=" + (currentPage + 1);
        }
        Log.i("url", url);
        // Set before the call is queued, so the scroll listener cannot start a second request
        // while this one is pending.
        loading = true;
        Call call = BoApplication.newGetCall(url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                finishLoading();
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                // A reply for a stale keyword returns without clearing loading.
                if (!key.equals(keyword)) return;
                try {
                    JSONObject obj = new JSONObject(httpResponse.body().string());
                    Log.i("obj!!", obj + "");
                    final JSONArray mJSONArray = obj.getJSONObject("content").getJSONArray("items");
                    currentPage = obj.getJSONObject("content").getInt("page");
                    totalCount = obj.getJSONObject("content").getInt("total");
                    pageSize = obj.getJSONObject("content").getInt("size");
                    // OkHttp calls onResponse on its own thread, so the adapter is only created or
                    // changed inside this runnable.
                    d().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!key.equals(keyword)) return;
                            if (firstLoad) {
                                firstLoad = false;
                                adapter = new TabSearchAdapter(mJSONArray, d());
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.appendItems(mJSONArray);
                                adapter.notifyDataSetChanged();
                            }
                            loading = false;
                        }
                    });
                    loading = false;
                } catch (JSONException e) {
                    finishLoading();
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    finishLoading();
                }
            }
        });
    }

    /**
     * Only loading is cleared; firstLoad keeps its value, so the next reply either creates or
     * appends as before.
     */
    public void finishLoading() {
        loading = false;
    }

    public static SearchTabFragment getInstance() {
        return instance;
    }
}
