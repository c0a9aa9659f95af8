/*
 * Shows the user's favourite videos in a vertical list that pages in from the favourites endpoint
 * as the user scrolls and reloads on a swipe-down. refresh resets the paging state and calls
 * requestPage, whose network callback parses the reply, keeps the last item's id as the cursor for
 * the next page and hands the items to displayItems. displayItems and stopRefreshing post their
 * view work to a main-looper handler, since OkHttp callbacks run on a background thread. The
 * loading, refreshing and noMoreItems flags are shared by the scroll listener, the callback and
 * those runnables, and they decide whether a reply replaces the list or extends it.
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

public class FavoriteVideoFragment extends ScrollTabFragment {


    protected  SwipeRefreshLayout refreshLayout;
    TextView emptyHint;
    /**
     * Filled on each scroll event and passed on to scrollTabHolder; visibleItemCount is the number
     * of child views attached to the list.
     */
    private int visibleItemCount, totalItemCount, firstVisiblePosition;
    LinearLayoutManager layoutManager;
    private VideoFeedAdapter adapter;
    /**
     * loading holds off another page request while one is pending; refreshing makes the next
     * displayItems build a new adapter instead of appending; noMoreItems is set by an empty page
     * and stops paging until refresh clears it.
     */
    private boolean loading = false, refreshing = false ,noMoreItems = false;
    /**
     * Id of the last item received, sent as the before parameter for the next page; empty means
     * the next request starts from the first page.
     */
    public String lastId = "";
    /**
     * Static, so the scroll listener reaches it through the class name; it holds the list of
     * whichever instance last ran onViewCreated.
     */
    public static RecyclerView recyclerView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.default_recycler_view, container, false);
    }

    /**
     * Bound to the main looper so network callbacks can post view changes to the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);


        layoutManager = new LinearLayoutManager(c(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        emptyHint = (TextView) view.findViewById(R.id.tv_empty_hint);
        // Hint text asking the user to start adding videos to favourites.
        emptyHint.setText("快去收藏视频吧～");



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


                visibleItemCount = FavoriteVideoFragment.recyclerView.getChildCount();
                totalItemCount = layoutManager.D();
                firstVisiblePosition = layoutManager.l();

                // Paging starts when firstVisiblePosition plus visibleItemCount equals a non-zero
                // totalItemCount; for example 7 + 3 == 10 triggers a request, while 6 + 3 against
                // 10 does not.
                if ((firstVisiblePosition + visibleItemCount == totalItemCount) && totalItemCount != 0 && !loading && !noMoreItems ) {
                    loading = true;
                    // A follow-up page needs a cursor from an earlier page, so the first page
                    // always comes from refresh.
                    if (lastId.length() > 0) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        requestPage();
                    }
                }
                // The same scroll figures go to the holding tab container, with 2 as the page
                // position.
                if (scrollTabHolder != null)
                    scrollTabHolder.onScroll(recyclerView, layoutManager, firstVisiblePosition, visibleItemCount, totalItemCount, 2);
            }
        });


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner that the gesture started is stopped and the flags
                // cleared, and no request is sent.
                if (NetworkUtil.isNetworkAvailable()) {
                    refresh();
                } else {
                    stopRefreshing();
                }
            }
        });


        // Posted so the spinner and first load start once the view is laid out; without a network
        // nothing loads and the list stays empty.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if(NetworkUtil.isNetworkAvailable()) {
                    refreshLayout.setRefreshing(true);
                    refresh();
                }
            }
        });
    }


    /**
     * Registers the list with Toro whenever l() runs, and m() unregisters it; the null check
     * covers the case where no view has been created yet.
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
     * Uses the plain favourites URL for the first page and adds ?before=<lastId> after that; for
     * example, lastId "42" sends before=42.
     */
    private void requestPage() {
        String url = ApiUrls.favsUrl();
        if (lastId.length() > 0) {
            url = ApiUrls.favsUrl() + "?before=" + lastId;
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
                          response.code();
                          Log.i("obj",""+response.code());
                          // A false state ends the refresh and leaves the list and the cursor
                          // alone.
                          boolean state = obj.getBoolean("state");
                          if (state) {
                              JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("items");
                              // The last element's id becomes the next cursor; an empty page sets
                              // noMoreItems so the scroll listener stops asking.
                              if(jsonArray.length() > 0) {
                                  lastId = jsonArray.getJSONObject(jsonArray.length() - 1).getString("id");
                              } else  {
                                  noMoreItems = true;
                              }

                              // Also called for an empty page, so the spinner and loading flag are
                              // reset, and a refresh with no favourites installs an empty adapter.
                              displayItems(jsonArray);
                          } else {
                              stopRefreshing();
                          }
                      } catch (JSONException e) {
                          e.printStackTrace();
                          stopRefreshing();
                          // A malformed reply clears the cursor, so scrolling cannot load more
                          // pages until the next refresh.
                          lastId = "";
                      }
                  }
              });

    }


    /**
     * Clears the end marker and the cursor and sets refreshing so the reply replaces the adapter;
     * loading keeps scroll events from starting a second request meanwhile.
     */
    public void refresh() {
        noMoreItems = false;
        refreshing = true;
        lastId = "";
        loading = true;
        requestPage();
    }

    /**
     * RecyclerView and adapter calls must run on the UI thread; refreshing is read when the
     * runnable runs, not when it is posted.
     */
    public void displayItems(final JSONArray result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                if (refreshing) {
                    refreshing = false;
                    adapter = new VideoFeedAdapter(result, c());
                    recyclerView.setAdapter(adapter);
                } else {
                    // Pages after the first extend the adapter, which therefore has to exist from
                    // an earlier refresh.
                    adapter.appendItems(result);
                    adapter.notifyDataSetChanged();
                }
                loading = false;
            }
        });
    }

    /**
     * Passes the tab container's offset to the layout manager, except when scrollHeight is 0 and
     * layoutManager.l() returns 1 or more.
     */
    @Override
    public void adjustScroll(int scrollHeight) {
        if (scrollHeight != 0 || layoutManager.l() < 1)
            layoutManager.a(1, scrollHeight);
    }


    /**
     * Left empty: this fragment only reports its own scrolls to scrollTabHolder.
     */
    @Override
    public void onScroll(RecyclerView view, LinearLayoutManager layoutManager, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {

    }

    /**
     * The spinner is hidden on the main looper, while the flags are cleared at once on the calling
     * thread.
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


}
