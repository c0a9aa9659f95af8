/*
 * Shows a scrollable list of video items for one category, headed by a cover image and tag from
 * the launching Intent, with pull-to-refresh and endless paging. refresh() clears nextCursor and
 * calls loadNextPage(), which fetches a page on an OkHttp background thread. It then hands the
 * parsed items to showItems() or, on failure, calls stopRefreshing(); both post their work to the
 * main-thread handler. showItems() builds a new adapter after a refresh and appends otherwise, as
 * chosen by isRefreshing. The scroll listener starts the next page when the last row shows,
 * guarded by isLoading, and onScrollChanged fades the toolbar in with scroll distance.
 */
package com.bellafen.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.VideoAdapter;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotActivity extends d_2 implements ObservableScrollViewCallbacks{

    private ObservableRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private VideoAdapter hotAdapter;
    /**
     * Set by refresh() so the next showItems() replaces the adapter instead of appending; cleared
     * by showItems() and stopRefreshing().
     */
    private boolean isRefreshing = false;
    /**
     * Stops the scroll listener from starting a second page request while one is pending; cleared
     * on the main thread once a response or failure is handled.
     */
    private boolean isLoading = false;
    private boolean isFirstLoad = true;
    /**
     * Rewritten by the scroll listener on every scroll event to decide whether the last row is on
     * screen.
     */
    private int totalItemCount, visibleItemCount, firstVisibleItem;
    /**
     * Id of the last item received, sent as the before parameter of the next page request. While
     * it is empty the next request fetches the first page, and the scroll listener starts no
     * paging.
     */
    public String nextCursor = "";
    /**
     * OkHttp callbacks run on a background thread, so every view and flag update from them is
     * posted through this main-thread handler.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    TextView toolbarTitle = null;
    private String title;
    private String itemId;
    private String coverUrl;
    private String tag;
    private NetworkImageView coverImage;
    private View headerView;
    private TextView headerTagText;
    private View toolbar;
    public  com.f.a.a_2 headerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot);
        if(getIntent()!=null){
            title = getIntent().getStringExtra("title");
            itemId = getIntent().getStringExtra("id");
            coverUrl = getIntent().getStringExtra("cover");
            tag = getIntent().getStringExtra("tag");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        g().a(title);
        g().a(0f);
        g().a(true);
        // The loop stops at the first TextView child of the toolbar and keeps it as the title, so
        // that onScrollChanged can fade it with the background.
        for (int i = 0; i < toolbar.getChildCount(); i++) {

            if (toolbar.getChildAt(i) instanceof TextView) {
                toolbarTitle = (TextView) toolbar.getChildAt(i);
                break;
            }
        }
        this.toolbar = findViewById(R.id.toolbar);

        // Starts fully transparent, which matches scroll position 0 in onScrollChanged.
        this.toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, getResources().getColor(R.color.colorPrimary)));
        toolbarTitle.setAlpha(0f);

        // Inflated without a parent; it reaches the list only when showItems() builds a new
        // headerAdapter after a refresh.
        headerView = getLayoutInflater().inflate(R.layout.header_hot,null);
        coverImage = (NetworkImageView) headerView.findViewById(R.id.niv_cover);
        headerTagText = (TextView) headerView.findViewById(R.id.tv_tab);
        coverImage.setImageUrl(coverUrl, AppComponent.getInstance(this).getImageLoader());
        headerTagText.setText(tag);


        recyclerView = (ObservableRecyclerView) findViewById(R.id.recycler);
        recyclerView.setScrollViewCallbacks(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_list);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(false);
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
            public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                super.onScrolled(recyclerView1, dx, dy);

                // End check example: with firstVisibleItem 17 and 3 rows visible, 17 + 3 = 20
                // matches a totalItemCount of 20.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.D();
                firstVisibleItem = mLayoutManager.l();
                // reached the end of the list: load the next page
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {

                    // A zero total is skipped, so an empty list never counts as having reached the
                    // end.
                    if (totalItemCount != 0) {
                        if (!isLoading) {
                            isLoading = true;
                            if (nextCursor.length() > 0) {
                                Log.i("@@@@@@@@@@next","@@@@@@@@@@@@@");
                                loadNextPage();
                            }
                        }
                    }

                }

            }
        });

        // If there is no network, the spinner that the pull gesture started is stopped through
        // stopRefreshing().
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetworkUtil.isNetworkAvailable())
                    refresh();
                else {
                    Toaster.showNetworkError();
                    stopRefreshing();
                }
            }
        });
        // Posted so that the first load runs after the layout is attached. The spinner is switched
        // on by hand, since no pull gesture started it. Without network nothing loads, and the
        // list stays empty until a pull.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Asks for one page of a fixed category, adding ?before= and the cursor when one is set; a
     * cursor of abc gives the category URL plus ?before=abc. On success the cursor becomes the id
     * of the last item in content.items, so each page follows the previous one. An empty page
     * leaves the cursor as it was, so the next scroll to the end asks for the same page again. A
     * JSON error clears the cursor, which stops scroll paging until a refresh.
     */
    private void loadNextPage() {
        String url = ApiUrls.categoryPostsUrl("57551c1ebba7983e45a8753d");
        if (nextCursor.length() > 0) {
            url = ApiUrls.categoryPostsUrl("57551c1ebba7983e45a8753d") + "?before=" + nextCursor;
        }
        Call call = BoApplication.newGetCall(url);
        Log.i("Url",url);
        // A refresh clears the cursor, so an answer to a page asked for before it is dropped.
        final String cursor = nextCursor;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure keeps the cursor, so scrolling to the end again retries the
                // same page.
                if (!cursor.equals(nextCursor)) return;
                stopRefreshing();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!cursor.equals(nextCursor)) return;
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("sdsd", "" + obj);
                    JSONArray mJsonArray = obj.getJSONObject("content").getJSONArray("items");
                    if (mJsonArray.length() > 0) {
                        nextCursor = mJsonArray.getJSONObject(mJsonArray.length() - 1).getString("id");
                    }
                    showItems(mJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopRefreshing();
                    nextCursor = "";
                }
            }
        });
    }


    /**
     * isLoading is set here too, so a scroll to the end during a refresh starts no second request.
     */
    public void refresh() {
        isRefreshing = true;
        nextCursor = "";
        loadNextPage();
        isLoading = true;
    }

    /**
     * Called from the OkHttp callback, so all of its work runs in a posted task. After a refresh
     * the old adapter is discarded and earlier pages disappear. Otherwise the items are appended
     * to hotAdapter, which a refresh must already have built.
     */
    public void showItems(final JSONArray result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                if (isRefreshing) {
                    isRefreshing = false;
                    hotAdapter = new VideoAdapter(result, HotActivity.this);
                    headerAdapter = new com.f.a.a_2<>(hotAdapter);
                    headerAdapter.a(headerView);
                    recyclerView.setAdapter(headerAdapter);
                } else {
                    hotAdapter.appendItems(result);
                    hotAdapter.notifyDataSetChanged();
                }
                isLoading = false;
            }
        });
    }

    /**
     * Called after load failures and when a pull finds no network. Clearing both flags lets both a
     * new pull and scroll paging work again.
     */
    public void stopRefreshing() {
        // The flags are cleared on the main thread with the spinner, after refresh() has set them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                isRefreshing = false;
                isLoading = false;
            }
        });
    }

    /**
     * Registers the list with Toro before the toggle, while onPause toggles first and unregisters
     * last. For example, with playbackActive true a resume calls Toro.rest(true) and sets the flag
     * false. The matching pause then calls Toro.rest(false) and sets it true, so one resume and
     * one pause leave the flag unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null)
            Toro.register(recyclerView);
        // Each call flips the shared BoApplication.playbackActive and passes its previous value to
        // the call. onPause does the same.
        if (BoApplication.playbackActive) {
            Toro.rest(true);
            BoApplication.playbackActive = false;
        } else {
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BoApplication.playbackActive) {
            Toro.rest(true);
            BoApplication.playbackActive = false;
        } else {
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }
        if (recyclerView != null)
            Toro.unregister(recyclerView);
    }

    /**
     * Alpha grows linearly with scroll distance over 180dp and is capped at 1. At density 2.0,
     * 180dp is 360px, so scrollY 90 gives 0.25, and 360 or more makes the toolbar and title fully
     * opaque.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int baseColor = getResources().getColor(R.color.colorPrimary);
        float alpha = Math.min(1, (float) scrollY / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
        toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));
        toolbarTitle.setAlpha(alpha);
    }

    /**
     * Required by ObservableScrollViewCallbacks; only the scroll position is used here.
     */
    @Override
    public void onDownMotionEvent() {
    }


    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

}
