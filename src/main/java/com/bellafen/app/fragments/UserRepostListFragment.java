/*
 * Shows a user's reposted videos as a paged vertical list with pull-to-refresh. onViewCreated
 * wires the views and posts a first refresh when the network is available. refresh clears the
 * cursor and calls fetchReposts, whose OkHttp callback stores the last item's id as nextCursor and
 * passes the items to showReposts, or calls stopRefreshing on any failure. The loading and
 * refreshing flags are shared by the scroll listener, the network callback thread and the
 * main-thread runnables: refreshing decides between replacing the adapter and appending to it, and
 * loading stops the scroll listener from starting a second page request.
 */
package com.bellafen.app.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.UserActivity;
import com.bellafen.app.adapter.VideoFeedAdapter;
import com.bellafen.app.components.ScrollTabFragment;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import im.ene.lab.toro.Toro;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRepostListFragment extends ScrollTabFragment {
    public RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    TextView emptyHintView;
    /**
     * Recomputed on every scroll event and passed on to scrollTabHolder.
     */
    private int firstVisiblePosition, visibleItemCount, totalItemCount;
    private VideoFeedAdapter adapter;
    /**
     * Set true before a request starts and false once its result or failure is handled; while true
     * the scroll listener starts no further page request.
     */
    private boolean loading = false;
    /**
     * True from refresh until the results are shown, telling showReposts to build a new adapter
     * instead of appending.
     */
    private boolean refreshing = false;
    /**
     * Id of the last item of the latest non-empty page; when empty, a fetch asks for the first
     * page and scrolling requests nothing.
     */
    public String nextCursor = "";
    /**
     * Bound to the main looper so work coming from the OkHttp callback thread can touch views.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    protected SwipeRefreshLayout refreshLayout;


    public UserRepostListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_recycler_view, container, false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        layoutManager = new LinearLayoutManager(c(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        emptyHintView = (TextView) view.findViewById(R.id.tv_empty_hint);
        emptyHintView.setText("这人很高冷，没转发过任何视频～");

        ViewTreeObserver views = recyclerView.getViewTreeObserver();
        views.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                Log.d("RecyclerViewFragment", "onGlobalFocusChanged() called with: oldFocus = [" + oldFocus + "], newFocus = [" + newFocus + "]");
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = UserRepostListFragment.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.D();
                firstVisiblePosition = layoutManager.l();
                // load the next page once the end of the list is reached
                if ((firstVisiblePosition + visibleItemCount) == totalItemCount) {
                    // With no items and nothing shown, 0 + 0 == 0 would also match, so an empty
                    // list is excluded; a full match looks like first position 7 plus 3 children
                    // equal to 10 items.
                    if (totalItemCount != 0)
                        if (!loading) {
                            loading = true;
                            // A page is requested only when an earlier response left a cursor.
                            if (nextCursor.length() > 0) {
                                Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                                fetchReposts(((UserActivity) d()).userId);
                            }
                        }
                }
                // Reports this list with page position 1; the video list reports 0.
                if (scrollTabHolder != null)
                    scrollTabHolder.onScroll(recyclerView, layoutManager, firstVisiblePosition, visibleItemCount, totalItemCount, 1);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner the swipe started is hidden and no request is
                // made.
                if (NetworkUtil.isNetworkAvailable()) {
                    refresh();
                } else {
                    stopRefreshing();
                }
            }
        });

        // Posting defers the first load until the layout is attached, and the spinner is turned on
        // by hand because no swipe started it.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvailable()) {
                    refreshLayout.setRefreshing(true);
                    refresh();
                }
            }
        });
    }

    /**
     * Calls the superclass, then registers the list with Toro, but only once onViewCreated has set
     * recyclerView.
     */
    @Override
    public void l() {
        super.l();
        if (recyclerView != null) {
            Toro.register(recyclerView);
            Log.i("register", "register");
        }
    }

    /**
     * After the superclass call, unregisters the list from Toro when the view exists.
     */
    @Override
    public void m() {
        super.m();
        if (recyclerView != null) {
            Toro.unregister(recyclerView);
            Log.i("unregister", "unregister");
        }
    }

    /**
     * Builds the repost URL, adds the cursor when one is set, and enqueues a GET; the callback
     * runs off the main thread, so every view change goes through showReposts or stopRefreshing,
     * which post to handler.
     */
    private void fetchReposts(String userid) {
        String url = ApiUrls.userRepostsUrl(userid);
        // With a cursor the request asks for items before it, e.g. cursor "42" appends
        // "&before=42".
        if (nextCursor.length() > 0) {
            url = ApiUrls.userRepostsUrl(userid) + "&before=" + nextCursor;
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
                    // The body must hold a boolean state and, on success, content.items; a missing
                    // key throws JSONException and lands in the catch.
                    JSONObject obj = new JSONObject(response.body().string());
                    boolean state = obj.getBoolean("state");
                    if (state) {
                        // 请求成功
                        JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("items");
                        // The last item's id becomes the cursor, e.g. items with ids "50" and "42"
                        // set it to "42"; an empty page leaves the cursor as it was.
                        if (jsonArray.length() > 0)
                            nextCursor = jsonArray.getJSONObject(jsonArray.length() - 1).getString("id");
                        showReposts(jsonArray);
                    } else {
                        stopRefreshing();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopRefreshing();
                    // Clearing the cursor stops scroll-triggered requests until the next refresh.
                    nextCursor = "";
                }
            }
        });
    }


    /**
     * refreshing and the empty cursor must be set before the request so the callback asks for the
     * first page and showReposts replaces the adapter; loading keeps scrolling from requesting
     * meanwhile.
     */
    public void refresh() {
        refreshing = true;
        nextCursor = "";
        loading = true;
        fetchReposts(((UserActivity) d()).userId);
    }

    /**
     * Runs on the main thread through handler: on a refresh it swaps in a new adapter built from
     * the items, otherwise it appends them to the current adapter and redraws the whole list.
     */
    public void showReposts(final JSONArray result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                if (refreshing) {
                    refreshing = false;
                    adapter = new VideoFeedAdapter(result, c());
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.appendItems(result);
                    adapter.notifyDataSetChanged();

                }
                loading = false;
            }
        });
    }

    /**
     * The spinner is hidden later on the main thread, but both flags are cleared at once on the
     * calling thread.
     */
    public void stopRefreshing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshing = false;
        loading = false;
    }

    /**
     * Calls layoutManager.a with 1 and scrollHeight, except when scrollHeight is 0 and
     * layoutManager.l() returns 1 or more, where the list is left as it is.
     */
    @Override
    public void adjustScroll(int scrollHeight) {
        if (scrollHeight == 0 && layoutManager.l() >= 1) {
            return;
        }
        layoutManager.a(1, scrollHeight);
    }

    /**
     * Left empty, so scroll reports sent to this fragment have no effect.
     */
    @Override
    public void onScroll(RecyclerView view, LinearLayoutManager linearLayoutManager, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {

    }
}
