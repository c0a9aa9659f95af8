/*
 * Shows a paged list of videos for one tag, which comes from the key extra and is searched through
 * ApiUrls.searchTagsUrl. The first load starts from a posted runnable, and pulling to refresh
 * calls refreshList, which resets the page and sets refreshing so that showResults builds a new
 * VideoAdapter. Scrolling to the last row calls loadSearchPage again, and showResults then appends
 * instead. The loading flag blocks a second request until showResults or onLoadError clears it,
 * and the page, total and size from each response decide whether another page exists. Network
 * callbacks run off the main thread, so view changes go through mainHandler.
 */
package com.bellafen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.VideoAdapter;
import com.bellafen.app.phoenix.PullToRefreshView;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabSearchActivity extends d_2 {

    protected RecyclerView recyclerView;
    protected PullToRefreshView refreshLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Default tag used when there is no intent; an intent without the key extra replaces it with
     * null, since getStringExtra returns null for a missing extra.
     */
    private String searchKey = "标签";
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * True from the moment a load is asked for until showResults or onLoadError resets it; the
     * scroll listener starts no request while it is set.
     */
    private boolean loading = false;
    private VideoAdapter adapter;
    /**
     * Tells showResults to replace the adapter instead of appending to it; only refreshList sets
     * it.
     */
    private boolean refreshing = false;
    /**
     * These three are overwritten from each response's content page, total and size. Another page
     * exists while pageSize * currentPage < totalCount, e.g. size 10, page 2 and total 25 give 20
     * < 25. All start at 0, so the check fails until a response arrives.
     */
    private int currentPage;
    private int totalCount = 0;
    private int pageSize;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_search);
        g().a(0.0F);
        g().a(true);
        Intent intent = getIntent();
        if (intent != null) {
            searchKey = intent.getStringExtra("key");
        }
        g().a("#" + searchKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        refreshLayout = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mLayoutManager = new LinearLayoutManager(this, 1, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(false);
        ViewTreeObserver treeObserver = recyclerView.getViewTreeObserver();
        treeObserver.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                Log.d("RecyclerViewFragment", "onGlobalFocusChanged() called with: oldFocus = [" + oldFocus + "], newFocus = [" + newFocus + "]");

            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The bottom is reached when firstVisibleItem plus the number of attached children
                // equals totalItemCount, e.g. 7 + 3 == 10; a total of 0 is skipped so an empty
                // list triggers nothing.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.D();
                firstVisibleItem = mLayoutManager.l();

                // reached the end of the list: load the next page if there is one
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!loading) {
                        loading = true;
                        if (pageSize * currentPage < totalCount) {
                            Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                            loadSearchPage(searchKey);
                        }
                    }
                }
            }
        });
        refreshLayout.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, onLoadError still runs so the pull spinner stops and both flags clear.
                if (NetworkUtil.isNetworkAvailable()) {
                    refreshList();
                } else {
                    Toaster.showNetworkError();
                    onLoadError();
                }
            }

        });
        // Posting runs the first load on the UI thread after onCreate returns, and the spinner is
        // turned on by hand since no pull started it.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvailable()) {
                    refreshLayout.setRefreshing(true);
                    refreshList();
                } else {
                    Toaster.showNetworkError();
                }
            }
        });
    }

    /**
     * Adds &page=currentPage+1 only when more items remain, e.g. page 1 of size 10 with 25 in
     * total asks for page 2. After refreshList sets currentPage to 0 the check fails, so the plain
     * URL fetches the first page. The response overwrites currentPage, totalCount and pageSize
     * before showResults runs, and a parse failure goes to onLoadError.
     */
    private void loadSearchPage(String key) {
        String url;
        url = ApiUrls.searchTagsUrl(key);
        if (pageSize * currentPage < totalCount) {
            url = ApiUrls.searchTagsUrl(key) + "&page=" + (currentPage + 1);
        }
        Call call = BoApplication.newGetCall(url);
        Log.i("Url", url);
        // A refresh resets the page, so an answer to a page asked for before it is dropped.
        final int page = currentPage;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (page != currentPage) return;
                onLoadError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (page != currentPage) return;
                JSONObject obj1;
                try {
                    obj1 = new JSONObject(response.body().string());
                    Log.i("sdsd", "" + obj1);
                    JSONArray mJsonArray = obj1.getJSONObject("content").getJSONArray("items");
                    currentPage = obj1.getJSONObject("content").getInt("page");
                    totalCount = obj1.getJSONObject("content").getInt("total");
                    pageSize = obj1.getJSONObject("content").getInt("size");
                    showResults(mJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadError();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registers the list with Toro and lets playback run again; onPause undoes both in the reverse
     * order.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null) {
            Toro.register(recyclerView);
        }
        Toro.rest(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Toro.rest(true);
        if (recyclerView != null) {
            Toro.unregister(recyclerView);
        }
    }

    /**
     * Starts over from the first page. currentPage 0 makes loadSearchPage request the plain URL,
     * refreshing makes showResults replace the adapter, and loading keeps the scroll listener from
     * sending a page request at the same time.
     */
    public void refreshList() {
        refreshing = true;
        currentPage = 0;
        loading = true;
        loadSearchPage(searchKey);
    }

    /**
     * Posts to the main thread because it is called from the network callback. After a refresh it
     * builds a new VideoAdapter from the array; otherwise the items go onto the adapter built by
     * an earlier refresh. loading is cleared last, after the rows are in place, so the next scroll
     * to the bottom can ask for more.
     */
    public void showResults(final JSONArray result) {
        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 refreshLayout.setRefreshing(false);
                                 if (refreshing) {
                                     refreshing = false;
                                     adapter = new VideoAdapter(result, TabSearchActivity.this);
                                     recyclerView.setAdapter(adapter);
                                 } else {
                                     adapter.appendItems(result);
                                     adapter.notifyDataSetChanged();
                                 }
                                 loading = false;
                             }
                         }

        );
    }

    /**
     * Can be called from any thread: the flags clear at once on the calling thread, while the
     * spinner is stopped through mainHandler.
     */
    public void onLoadError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshing = false;
        loading = false;
    }

}
