/*
 * Shows a pull-to-refresh list of reposted videos that loads more pages as its last row comes into
 * view. onViewCreated sets up the list, a scroll listener that asks for the next page, and a
 * refresh listener. Once the layout is posted, it also starts a first refresh when the network is
 * available. requestPage fetches repostsUrl, with lastId as a "before" cursor. Its OkHttp callback
 * runs off the main thread and either passes items to showItems or ends the load through
 * stopLoading. The loading, reloading and endReached flags keep scrolling from starting a second
 * page while one is pending, and make a refresh replace the adapter instead of appending to it.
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
import com.bellafen.app.adapter.VideoFeedAdapter;
import com.bellafen.app.components.ScrollTabFragment;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardListFragment extends ScrollTabFragment {

    /**
     * Static, so all instances share it and each onViewCreated overwrites it; the scroll listener,
     * l(), m() and showItems act on whichever view was set last.
     */
    public static RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    LinearLayoutManager layoutManager;

    TextView emptyHintView;
    /**
     * Refilled on every scroll event from the child count, layoutManager.D() and
     * layoutManager.l(), then used for the end-of-list test and passed on to scrollTabHolder.
     */
    private int visibleCount;
    private int firstVisiblePosition;
    private int totalCount;
    private VideoFeedAdapter adapter;
    /**
     * Set when a page load starts and cleared only by showItems, on the main thread, or at once by
     * stopLoading; while it is true, scrolling starts no request.
     */
    private boolean loading = false;
    /**
     * True from refresh() until the next showItems or stopLoading; it tells showItems to build a
     * new adapter instead of appending.
     */
    private boolean reloading = false;
    /**
     * Set when a page comes back with no items, and it blocks scroll-triggered loads until
     * refresh() clears it.
     */
    private boolean endReached = false;
    /**
     * Id of the last item of the latest page, sent as the before= cursor; empty means the next
     * request fetches the first page. The network callback thread writes it.
     */
    public String lastId = "";
    /**
     * OkHttp callbacks do not run on the main thread, so showItems and stopLoading post their view
     * changes through this handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());


    public ForwardListFragment() {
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

        emptyHintView = (TextView)view.findViewById(R.id.tv_empty_hint);

        layoutManager = new LinearLayoutManager(c(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(false);
        // Only the hint's text is set; nothing in this class changes its visibility.
        emptyHintView.setText("快去转发视频吧～");

        ViewTreeObserver treeObserver = recyclerView.getViewTreeObserver();
        // Only logs focus changes and has no effect on loading.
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
                // Reads the static recyclerView, not the callback's recyclerView parameter.
                visibleCount = ForwardListFragment.recyclerView.getChildCount();
                totalCount = layoutManager.D();
                firstVisiblePosition = layoutManager.l();
                // Fires when the last row is on screen. With firstVisiblePosition 7, visibleCount
                // 3 and totalCount 10, 7 + 3 == 10 triggers. totalCount != 0 keeps an empty list
                // out, and the flags block a load while one is pending or after the end was
                // reached.
                if (firstVisiblePosition + visibleCount == totalCount && totalCount != 0
                        && loading == false && endReached == false) {
                    loading = true;
                    // With an empty cursor no request is sent here; the first page comes only from
                    // refresh().
                    if (lastId.length() > 0) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        requestPage();
                    }
                }
                // Passes every scroll to the holder with pagePosition 1.
                if (scrollTabHolder != null)
                    scrollTabHolder.onScroll(recyclerView, layoutManager,  firstVisiblePosition, visibleCount, totalCount, 1);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the spinner started by the gesture is hidden and the flags are reset
                // without a request.
                if (NetworkUtil.isNetworkAvailable()) {
                    // sending request to server for refresh.
                    refresh();
                } else {
                    stopLoading();
                }
            }
        });

        // Posted so it runs after the view is attached. Offline, nothing loads and the list stays
        // empty until the user pulls to refresh.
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
     * Registers the shared recyclerView with Toro after super.l(), and m() unregisters it. The
     * null check covers a call made before onViewCreated set the field.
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

    private void requestPage() {
        String url = ApiUrls.repostsUrl();
        // For example, lastId "42" gives repostsUrl() + "?before=42".
        if (lastId.length() > 0) {
            url = ApiUrls.repostsUrl()+"?before="+lastId;
        }

        Call call = BoApplication.newGetCall(url);
        // A refresh clears the cursor, so an answer to a page asked for before it is dropped.
        final String cursor = lastId;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A stale failure also skips stopLoading, which leaves the flags to the current
                // request.
                if (!cursor.equals(lastId)) return;
                stopLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!cursor.equals(lastId)) return;
                try {
                    // Reads the whole body; a body that is not JSON throws JSONException and lands
                    // in the catch below.
                    JSONObject obj = new JSONObject(response.body().string());
                    response.code();
                    Log.i("obj",""+response.code());
                    // getBoolean throws when "state" is missing, which also ends in the catch.
                    boolean state = obj.getBoolean("state");
                    if (state == true){
                        JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("items");
                        // The last item's id becomes the next cursor. An empty page marks the end,
                        // but showItems still runs, so the spinner stops and loading clears.
                        if (jsonArray.length() > 0) {
                            lastId = jsonArray.getJSONObject(jsonArray.length()-1).getString("id");
                        } else {
                            endReached = true;
                        }
                        showItems(jsonArray);
                    } else {
                        stopLoading();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopLoading();
                    // Clearing the cursor means a later scroll to the end sends nothing, because
                    // of the lastId check in onScrolled, until refresh() runs.
                    lastId = "";
                }
            }
        });
    }

    /**
     * Resets the paging state before requestPage so the answer replaces the list. endReached is
     * cleared, reloading makes showItems build a new adapter, the empty lastId fetches the first
     * page, and loading blocks scroll requests in the meantime.
     */
    public void refresh() {
        endReached = false;
        reloading = true;
        lastId = "";
        loading = true;
        requestPage();
    }
    /**
     * Runs on the main thread through mainHandler. On a reload it swaps in a new VideoFeedAdapter
     * built from this page; otherwise it appends the page to the current adapter. loading is
     * cleared only after the list is updated.
     */
    public void showItems(JSONArray result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                if (reloading == true) {
                    reloading = false;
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
     * Can be called from the network thread: the spinner is hidden later on the main thread, while
     * the flags are reset at once.
     */
    public void stopLoading() {
        // UI.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        // state.
        reloading = false;
        loading = false;
    }

    /**
     * Empty: this fragment sends scroll events to scrollTabHolder but ignores the ones passed to
     * it.
     */
    @Override
    public void onScroll(RecyclerView view, LinearLayoutManager linearLayoutManager, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {

    }

    @Override
    public void adjustScroll(int scrollHeight) {

        // nothing to do while the header is hidden and the list is past its first item

        if (scrollHeight == 0 && layoutManager.l() >= 1) return;

        // Reached unless both conditions above hold. For example, scrollHeight 0 while
        // layoutManager.l() returns 0 still gets here and passes 1 and 0 to layoutManager.a.
        layoutManager.a(1, scrollHeight);
    }
}
