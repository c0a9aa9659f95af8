/*
 * Shows paged post search results in a RecyclerView and requests the next page when the list is
 * scrolled to its end. search() resets paging and starts the first request. Each reply's content
 * object updates currentPage, totalCount and pageSize, and addItems then posts the items to the
 * main looper. There the first reply after a search creates a VideoAdapter, and later replies
 * append to it. The loading flag keeps the scroll listener from starting overlapping requests and
 * is cleared by addItems or finishLoading. Replies whose keyword differs from the current keyword
 * are dropped.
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
import com.bellafen.app.util.ApiUrls;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRecyclerFragment extends android.support.v4.b.l {

    protected RecyclerView recyclerView;

    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private int currentPage;
    private int pageSize;
    private VideoAdapter adapter;
    /**
     * loading stays true from search() or a scroll trigger until addItems runs or finishLoading is
     * called. firstLoad chooses between replacing the adapter and appending to it.
     */
    private boolean loading = false;
    private boolean firstLoad = false;
    private int totalCount = 0;
    public String keyword;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Overwritten by every constructor call, so getInstance() returns the most recently created
     * fragment, or null if none has been created yet.
     */
    private static SearchRecyclerFragment instance;

    public SearchRecyclerFragment() {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_recycler_view, container, false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Orientation 1 is vertical, and the layout is not reversed.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(c(), 1, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(false);
        ViewTreeObserver treeObserver = recyclerView.getViewTreeObserver();
        // This listener only logs focus changes.
        treeObserver.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                Log.d("RecyclerViewFragment", "onGlobalFocusChanged() called with: oldFocus = [" + oldFocus + "], newFocus = [" + newFocus + "]");
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = SearchRecyclerFragment.this.recyclerView.getChildCount();
                totalItemCount = mLayoutManager.D();
                firstVisibleItem = mLayoutManager.l();

                // The end is reached when the first visible position plus the child count equals
                // the item count. For example, position 15 with 5 children and 20 items triggers a
                // load. An empty list never triggers.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && !loading) {
                    // loading is set before the page check. Once every page is loaded it stays
                    // true, so further end-of-list scrolls do nothing until a new search
                    // completes.
                    loading = true;
                    // For example, with pageSize 10, currentPage 2 and totalCount 25, the test 20
                    // < 25 passes and page 3 is requested. With totalCount 20 the test fails.
                    if (pageSize * currentPage < totalCount) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        loadPage(keyword);
                    }
                }
            }
        });

    }

    @Override public void l() {
        super.l();
        if (recyclerView != null) {
            Toro.register(recyclerView);
        }
    }

    @Override public void m() {
        super.m();
        if (recyclerView != null) {
            Toro.unregister(recyclerView);
        }
    }

    private void loadPage(final String key) {
        String url = ApiUrls.searchPostsUrl(key);
        // Before any reply all three values are 0, so the test fails and no page parameter is
        // added. A later search resets currentPage to 0 but keeps the old totals: with pageSize 10
        // and totalCount 25 the test passes and "&page=1" is appended.
        if (pageSize * currentPage < totalCount) {
            url = ApiUrls.searchPostsUrl(key) + "&page=" + (currentPage + 1);
        }
        Log.i("url", url);
        Call call = BoApplication.newGetCall(url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                // Clears both flags so that a later scroll or search can start another request.
                finishLoading();
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                // A reply for a keyword that has since changed is dropped without touching
                // loading, which the newer search has already set.
                if (!key.equals(keyword)) return;
                try {
                    JSONObject obj = new JSONObject(httpResponse.body().string());
                    Log.i("sdsd", obj + "");
                    final JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("items");
                    // page, total and size are updated before the items go to the UI, whose
                    // posted runnable clears loading.
                    currentPage = obj.getJSONObject("content").getInt("page");
                    totalCount = obj.getJSONObject("content").getInt("total");
                    pageSize = obj.getJSONObject("content").getInt("size");
                    addItems(jsonArray, key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishLoading();
                }
            }
        });
    }

    public void search(String keyword) {
        this.keyword = keyword;
        firstLoad = true;
        currentPage = 0;
        // loading is set before the request is queued. Resetting the page to 0 and setting
        // firstLoad makes the response replace the adapter.
        loading = true;
        loadPage(this.keyword);
    }

    /**
     * The update runs on the main looper. key is checked again there because a newer search may
     * start between the post and its run.
     */
    public void addItems(final JSONArray result, final String key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!key.equals(keyword)) return;
                // After a search, the first reply replaces the adapter. Later replies append their
                // items and refresh the whole list.
                if (firstLoad) {
                    firstLoad = false;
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

    public void finishLoading() {
        firstLoad = false;
        loading = false;
    }

    public static SearchRecyclerFragment getInstance() {
        return instance;
    }
}
