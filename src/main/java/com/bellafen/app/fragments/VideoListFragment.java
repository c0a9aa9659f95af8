/*
 * Shows the videos from recordsUrl as a pull-to-refresh list that loads more pages as its last row
 * appears, and lets a long press delete a video after confirmation. onViewCreated sets up the
 * list, the paging scroll listener, a RecyclerItemClickListener, the refresh listener and a first
 * refresh. requestPage fetches recordsUrl with lastId as a "before" cursor. Its OkHttp callback
 * runs off the main thread and passes items to showItems or ends the load with stopLoading. The
 * loading, reloading and endReached flags decide whether a scroll may fetch, whether a page
 * replaces or extends the adapter, and when fetching stops.
 */
package com.bellafen.app.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class VideoListFragment extends ScrollTabFragment {

    /**
     * Static and shared by all instances; each onViewCreated replaces it, and the listeners, l(),
     * m() and showItems use the latest one.
     */
    public static RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    LinearLayoutManager layoutManager;
    TextView emptyHintView;
    private int visibleCount;
    private int firstVisiblePosition;
    private int totalCount;
    private VideoFeedAdapter adapter;
    /**
     * Blocks a scroll-triggered request while one is pending; it is cleared by showItems on the
     * main thread or at once by stopLoading.
     */
    private boolean loading = false;
    private boolean endReached = false;
    private boolean reloading = false;
    /**
     * Cursor for the next page: the id of the last item received. Empty means the first page.
     */
    public String lastId = "";
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoListFragment() {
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
        // Only the hint's text is set; its visibility is not changed in this class.
        emptyHintView.setText("快去拍视频吧～");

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
                visibleCount = VideoListFragment.recyclerView.getChildCount();
                totalCount = layoutManager.D();
                firstVisiblePosition = layoutManager.l();
                // For example, a first visible position of 12, 4 children and a total of 16 give
                // 12 + 4 == 16, so a page is requested unless one is pending or the end was
                // reached.
                if (firstVisiblePosition + visibleCount == totalCount && totalCount != 0
                        && loading == false && endReached == false) {
                    loading = true;
                    // A request goes out only when a cursor is known; the first page comes from
                    // refresh().
                    if (lastId.length() > 0) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        requestPage();
                    }
                }
                // Passes scrolls on with pagePosition 0, where ForwardListFragment passes 1.
                if (scrollTabHolder != null)
                    scrollTabHolder.onScroll(recyclerView, layoutManager,  firstVisiblePosition, visibleCount, totalCount, 0);
            }
        });

        // Hands a RecyclerItemClickListener to recyclerView.a: single taps do nothing, and long
        // presses ask whether to delete.
        recyclerView.a(new RecyclerItemClickListener(recyclerView.getContext(), recyclerView, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
            }
            @Override
            public void onItemLongClick(View view, final int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(c());
                builder.setMessage("是否删除该视频");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Passes the position minus one: a long press reported at position 3
                            // calls deleteVideo(2). A JSONException from the adapter is only
                            // logged.
                            adapter.deleteVideo(position-1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.show();
            }
        }));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetworkUtil.isNetworkAvailable()) {
                    // sending request to server for refresh.
                    refresh();
                } else {
                    stopLoading();
                }
            }
        });

        // Posted so it runs once the view is attached; offline, no first load happens until the
        // user pulls.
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
     * Registers the shared view with Toro and logs d(); m() unregisters it. The null check covers
     * calls made before the view exists.
     */
    @Override
    public void l() {
        super.l();
        if (recyclerView != null) {
            Toro.register(recyclerView);
            Log.i("register", "register"+d());
        }
    }

    @Override
    public void m() {
        super.m();
        if (recyclerView != null) {
            Toro.unregister(recyclerView);
            Log.i("unregister", "unregister");
        }
    }

    private void requestPage() {
        // With lastId "42" the URL becomes recordsUrl() + "?before=42"; empty fetches the first
        // page.
        String url = ApiUrls.recordsUrl();
        if (lastId.length() > 0) {
            url = ApiUrls.recordsUrl()+"?before="+lastId;
        }

        Call call = BoApplication.newGetCall(url);
        // Callbacks run on an OkHttp worker thread, so view changes go through showItems or
        // stopLoading.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                stopLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    response.code();
                    Log.i("obj",""+obj);
                    boolean state = obj.getBoolean("state");
                    if (state == true){
                        JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("items");
                        // An empty page sets endReached but still goes through showItems, so the
                        // spinner stops and loading clears; on a reload the list becomes empty.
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
                    // Clearing the cursor means the next scroll to the end sends nothing until a
                    // refresh.
                    lastId = "";
                }
            }
        });
    }

    /**
     * The flags are reset before requestPage() so its response sees reloading and replaces the
     * adapter instead of appending. loading is set before it too; scrolling starts no request until
     * showItems or stopLoading clears it.
     */
    public void refresh() {
        endReached = false;
        reloading = true;
        lastId = "";
        loading = true;
        requestPage();
    }
    /**
     * Runs on the main thread. A reload builds a new VideoFeedAdapter from this page and clears
     * reloading; otherwise the page is appended and the adapter notified. loading is cleared last.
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
     * May run on the network thread: only the spinner change is posted, and the flags are reset
     * immediately.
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
     * Callbacks fired by RecyclerItemClickListener; position is the value from
     * RecyclerView.e(child).
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    /**
     * Turns touches into item clicks and long presses with a GestureDetector. a(rv, e) feeds each
     * event to the detector and reports a click when the detector returns true, which
     * onSingleTapUp makes happen for a tap. Long presses are reported from the detector's
     * onLongPress.
     */
    class RecyclerItemClickListener implements RecyclerView.k {

        private OnItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recycleView, final OnItemClickListener clicklistener){

            listener = clicklistener;

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true; // a single tap is reported as a click through onTouchEvent
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Looks up the child under the press with recycleView.a(x, y); a null child is
                    // ignored.
                    View child = recycleView.a(e.getX(), e.getY());
                    if(child != null && clicklistener != null){
                        clicklistener.onItemLongClick(child, recycleView.e(child));
                    }
                }
            });
        }

        @Override
        public boolean a(RecyclerView rv, MotionEvent e) {
            View child = rv.a(e.getX(), e.getY());
            // Because of the short-circuit order, the detector sees an event only when a child is
            // under it and a listener is set.
            if(child != null && listener!= null && gestureDetector.onTouchEvent(e)){
                listener.onItemClick(child, rv.e(child));
            }
            // Always returns false, whatever was reported.
            return false;
        }

        @Override
        public void a(boolean disallowIntercept) {

        }

        @Override
        public void b(RecyclerView rv, MotionEvent e) {

        }
    }

    /**
     * Empty: events passed in are ignored, since this fragment only sends them.
     */
    @Override
    public void onScroll(RecyclerView view, LinearLayoutManager linearLayoutManager, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {

    }

    @Override
    public void adjustScroll(int scrollHeight) {

        // nothing to do while the header is hidden and the list is past its first item

        if (scrollHeight == 0 && layoutManager.l() >= 1) return;

        // Runs unless scrollHeight is 0 while layoutManager.l() is 1 or more. For example,
        // scrollHeight 120 always gets here and passes 1 and 120 to layoutManager.a.
        layoutManager.a(1, scrollHeight);
    }
}
