/*
 * Shows one category's videos in a pull-to-refresh list, paging backwards with a cursor. A
 * refresh, from the pull gesture or the initial post in onCreate, clears lastItemId and requests
 * the first page. Scrolling to the end requests the next page with ?before= and the last item id
 * seen. Responses arrive off the main thread and go to showItems, which posts to handler and
 * either builds a new VideoAdapter or appends. The loading and refreshing flags gate requests, and
 * onLoadFailed clears them along with the spinner.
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

public class CatVideoListActivity extends d_2 {

    protected PullToRefreshView refreshLayout;
    protected RecyclerView recyclerView;

    /**
     * Filled in by the scroll listener and compared there to detect the end of the list.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * While true, reaching the end of the list requests nothing. refresh and the scroll listener
     * set it; showItems and onLoadFailed clear it.
     */
    private boolean loading = false;
    /**
     * Tells showItems whether the next result replaces the list or is appended to it.
     */
    private boolean refreshing = false;
    private VideoAdapter adapter;
    /**
     * Paging cursor: the id of the last item received. It is empty before the first page and after
     * a parse error, and scrolling only requests pages while it is non-empty.
     */
    public String lastItemId = "";
    private String categoryId;


    // Posts UI updates to the main thread
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_video_list);

        g().a(0.0F);
        g().a(true);

        Intent intent = getIntent();
        // "cat_name" becomes the toolbar title, and "id" selects the category for every request.
        String name = intent.getStringExtra("cat_name");
        categoryId = intent.getStringExtra("id");
        g().a(name);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        refreshLayout = (PullToRefreshView) findViewById(R.id.pull_to_refresh);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(false);

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();



        vto.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                Log.d("RecyclerViewFragment", "onGlobalFocusChanged() called with: oldFocus = [" + oldFocus + "], newFocus = [" + newFocus + "]");
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = CatVideoListActivity.this.recyclerView.getChildCount();
                totalItemCount = mLayoutManager.D();
                firstVisibleItem = mLayoutManager.l();

                // Example: with first index 15, 5 children on screen and 20 items in all, 15 + 5
                // == 20, so the end is reached. The zero check keeps an empty list from firing.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (loading == false) {
                        // Set first so further scroll events start no second request while this
                        // one is in flight.
                        loading = true;

                        if (lastItemId.length() > 0) {
                            Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                            requestNextPage();

                        }
                    }
                }

            }
        });

        refreshLayout.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network, onLoadFailed stops the spinner and clears the flags.
                if (NetworkUtil.isNetworkAvailable()) {
                    refresh();
                } else {
                    Toaster.showNetworkError();
                    onLoadFailed();
                }
            }
        });

        // Posted to the view so the first load and its spinner start after onCreate has returned.
        // Unlike onRefresh, having no network here leaves the flags untouched.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvailable()) {
                    refreshLayout.setRefreshing(true);
                    refresh();
                } else {
                    Toaster.showNetworkError();
                }
            }
        });

    }

    private void requestNextPage() {
        // An empty cursor gives the plain category URL for the first page. With lastItemId "42",
        // for example, the URL gets ?before=42 appended.
        String url = ApiUrls.categoryPostsUrl(categoryId);

        if (lastItemId.length() > 0) {
            url = ApiUrls.categoryPostsUrl(categoryId) + "?before=" + lastItemId;
        }

        Call call = BoApplication.newGetCall(url);
        Log.i("Url",url);
        // A refresh clears the cursor, so an answer to a page asked for before it is dropped.
        final String cursor = lastItemId;

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this off the main thread, so the UI work is left to onLoadFailed,
                // which posts it.
                if (!cursor.equals(lastItemId)) return;
                onLoadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!cursor.equals(lastItemId)) return;
                try {
                    // The body is expected as an object whose "content" holds an "items" array;
                    // any JSON error goes to the catch below.
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("sdsd", "" + obj);

                    JSONArray mJsonArray = obj.getJSONObject("content").getJSONArray("items");

                    if (mJsonArray.length() > 0) {
                        // The cursor moves to the id of this page's last item; an empty page
                        // leaves it unchanged.
                        lastItemId = mJsonArray.getJSONObject(mJsonArray.length() - 1).getString("id");

                    }

                    showItems(mJsonArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadFailed();
                    // Clearing the cursor stops scroll-triggered paging until a later refresh
                    // loads a page.
                    lastItemId = "";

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


    @Override
    public void onResume() {
        super.onResume();

        if (recyclerView != null) {
            // Registered here and unregistered in onPause, with Toro.rest called on the opposite
            // side of each step.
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
     * refreshing must be set before the request so that showItems replaces the adapter. loading
     * blocks scroll-triggered page requests until showItems or onLoadFailed clears it.
     */
    public void refresh() {
        refreshing = true;
        lastItemId = "";

        requestNextPage();
        loading = true;

    }

    public void showItems(final JSONArray result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner stops in both cases; the branch below chooses between a new adapter
                // and appending.
                refreshLayout.setRefreshing(false);
                if (refreshing) {  // show data after refresh
                    refreshing = false;

                    // A refresh builds a new adapter from the first page, dropping all earlier
                    // items.
                    adapter = new VideoAdapter(result, CatVideoListActivity.this);
                    recyclerView.setAdapter(adapter);

                } else {  // load more data
                    // Appending relies on an adapter built by an earlier refresh.
                    adapter.appendItems(result);
                    adapter.notifyDataSetChanged();
                }

                loading = false;

            }
        });


    }

    public void onLoadFailed() {
        // Flags reset on the main thread with the spinner, after refresh() has set them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                refreshing = false;
                loading = false;
            }
        });
    }
}
