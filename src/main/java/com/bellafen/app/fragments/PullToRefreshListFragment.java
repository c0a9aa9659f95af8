/*
 * Shows the home video feed in a vertical list with pull-to-refresh and paging on scroll. It first
 * fills the list from a JSON copy cached in UserSession, so items appear before any network reply.
 * refresh clears the cursor and calls requestPage; each reply updates lastId, overwrites the cache
 * with that page and goes to displayItems, which replaces the adapter when initialLoad is set and
 * appends otherwise. A 401 or 403 status shows a re-login message and logs the user out. View work
 * is posted to a main-looper handler, and the loading and initialLoad flags connect the scroll
 * listener, the network callback and those runnables.
 */
package com.bellafen.app.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.VideoAdapter;
import com.bellafen.app.phoenix.PullToRefreshView;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;
import com.bellafen.app.util.VideoActions;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullToRefreshListFragment extends android.support.v4.b.l {

    public RecyclerView recyclerView;
    protected PullToRefreshView refreshView;
    private int visibleItemCount, totalItemCount, firstVisiblePosition;
    private VideoAdapter adapter;
    /**
     * initialLoad makes the next displayItems build a new adapter; loading holds off page requests
     * until a reply is shown or the request ends.
     */
    private boolean loading = false, initialLoad = false;
    /**
     * Cursor for the next page; empty means the next request starts from the top of the feed.
     */
    public String lastId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_recycler_view, container, false);
    }

    Handler handler = new Handler(Looper.getMainLooper());

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        refreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(c(), LinearLayoutManager.VERTICAL, false);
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


                // Reads the fragment's field rather than the parameter; both refer to the same
                // list here.
                visibleItemCount = PullToRefreshListFragment.this.recyclerView.getChildCount();
                totalItemCount = mLayoutManager.D();
                firstVisiblePosition = mLayoutManager.l();

                // Triggers when firstVisiblePosition plus visibleItemCount reaches a non-zero
                // totalItemCount, for example 17 + 3 == 20; this list keeps no end-of-feed flag.
                if ((firstVisiblePosition + visibleItemCount == totalItemCount) && totalItemCount != 0 && !loading) {
                    loading = true;
                    if (lastId.length() > 0) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        requestPage();
                    }
                }
            }
        });


        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetworkUtil.isNetworkAvailable()) {
                    refresh();
                } else {
                    // On this path a missing network is also reported with a toast.
                    Toaster.showNetworkError();
                    stopRefreshing();
                }
            }
        });


        // The cached page is shown first with initialLoad set, so it becomes the adapter, and a
        // live refresh then replaces it; cached text that cannot be parsed is logged and skipped.
        refreshView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    initialLoad = true;
                    displayItems(new JSONArray(UserSession.getHomeListJson()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(NetworkUtil.isNetworkAvailable()) {
                    refreshView.setRefreshing(true);
                    refresh();
                }
            }
        });
    }

    /**
     * Registers the list with Toro whenever l() runs, and m() unregisters it; the null checks
     * cover the case where no view has been created yet.
     */
    @Override
    public void l() {
        super.l();
        if (recyclerView != null) {
            Toro.register(recyclerView);
        }
    }

    @Override
    public void m() {
        super.m();
        if (recyclerView != null) {
            Toro.unregister(recyclerView);
        }


    }


    /**
     * An empty lastId requests the plain feed URL; lastId "55", for example, requests
     * newsfeedUrl() with ?before=55.
     */
    private void requestPage() {
        String url = ApiUrls.newsfeedUrl();
        if (lastId.length() > 0) {
            url = ApiUrls.newsfeedUrl() + "?before=" + lastId;
        }

        Call call = BoApplication.newGetCall(url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                stopRefreshing();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    int code = response.code();
                    // After the logout the reply is still processed, and its state field is read
                    // below.
                    if (code == 401 || code == 403) {
                        // Not authorized. Force logout.
                        Toaster.showMessage(PullToRefreshListFragment.this.a(R.string.pls_relogin));
                        VideoActions.logout();
                    }
                    Log.i("obj",""+response.code());
                    boolean state = obj.getBoolean("state");
                    if (state) {
                        JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("items");
                        // An empty page leaves lastId unchanged.
                        if(jsonArray.length() > 0) {
                            lastId = jsonArray.getJSONObject(jsonArray.length() - 1).getString("id");
                        }
                        // Every successful page, later pages included, overwrites the cached feed
                        // that onViewCreated shows first.
                        UserSession.saveHomeListJson("" + jsonArray);
                        displayItems(jsonArray);
                    } else {
                        stopRefreshing();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopRefreshing();
                    // A malformed reply drops the cursor, so scrolling cannot load more until the
                    // next refresh.
                    lastId = "";
                }
            }
        });

    }


    /**
     * Sets initialLoad so the reply replaces the adapter instead of appending, and loading blocks
     * scroll-driven requests meanwhile.
     */
    public void refresh() {
        initialLoad = true;
        lastId = "";
        loading = true;
        requestPage();
    }

    public void displayItems(final JSONArray result) {
        // A null array is ignored, which leaves the spinner and the loading flag as they are.
        if (result != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(false);
                    // initialLoad is read when the runnable runs on the main looper, not when it
                    // is posted.
                    if (initialLoad) {
                        initialLoad = false;
                        adapter = new VideoAdapter(result, c());
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.appendItems(result);
                        adapter.notifyDataSetChanged();
                    }
                    loading = false;
                }
            });
        }
    }

    /**
     * Called on network failures, false states and malformed replies; the list itself is left
     * untouched.
     */
    public void stopRefreshing() {
        // The flags are cleared on the main looper with the spinner, after a display already
        // queued there (the cache's) has built the adapter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshView.setRefreshing(false);
                initialLoad = false;
                loading = false;
            }
        });
    }


}
