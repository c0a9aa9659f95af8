/*
 * Shows a swipe-to-refresh list of posts for a tag, fetched page by page from
 * ApiUrls.hottestPostsUrl. A pull, or the refresh posted at view creation, calls reload, which
 * resets the page and marks the next result as a replacement for the list. Scrolling to the end
 * calls loadPage for the next page while pageSize times currentPage is below total. OkHttp
 * callbacks run off the main thread, so showItems and stopRefreshing post their view work through
 * a main-looper handler. Those two methods also clear the loading flag that blocks new requests.
 */
package com.bellafen.app.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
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
import com.bellafen.app.adapter.ActivityAdapter;
import com.bellafen.app.components.ScrollTabFragment;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.Toaster;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListFragment extends ScrollTabFragment {

	public ObservableRecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	protected SwipeRefreshLayout refreshLayout;

	TextView emptyHintView;

	private int firstVisibleItem;

	private int visibleItemCount;

	private int totalItemCount;
	
	/**
	 * currentPage, pageSize and total are copied from the "page", "size" and "total" of the last
	 * response and all start at 0.
	 */
	private int currentPage;
	
	private int pageSize;
	
	private ActivityAdapter adapter;
	
	private String tag;
	
	/**
	 * While true, onScrolled starts no request; showItems and stopRefreshing are what clear it.
	 */
	private boolean loading = false;
	
	/**
	 * Set only by reload; tells showItems to build a new adapter instead of appending.
	 */
	private boolean refreshing = false;
	
	private int total = 0;
	
	/**
	 * Bound to the main looper so OkHttp callback threads can hand view updates to the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// tag stays null when there is no intent; it is the key for every loadPage call until
		// reload is given another.
		if (d().getIntent() != null) {
			tag = d().getIntent().getStringExtra("tag");
		}
		return inflater.inflate(R.layout.activities_recycler_view, container, false);
	}

	@TargetApi(18)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recyclerView = (ObservableRecyclerView) view.findViewById(R.id.recycler_view);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		emptyHintView = (TextView) view.findViewById(R.id.tv_empty_hint);
		layoutManager = new LinearLayoutManager(c(), 1, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(false);

		ViewTreeObserver treeObserver = recyclerView.getViewTreeObserver();
		treeObserver.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
			@Override
			public void onGlobalFocusChanged(View oldFocus, View newFocus) {
				Log.d("RecyclerViewFragment",
						"onGlobalFocusChanged() called with: oldFocus = [" + oldFocus + "], newFocus = [" + newFocus +
						"]");
			}
		});
		
		// Loads the next page once the end of the list becomes visible
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				visibleItemCount = ItemListFragment.this.recyclerView.getChildCount();
				totalItemCount = layoutManager.D();
				firstVisibleItem = layoutManager.l();
				// Example: firstVisibleItem 7, visibleItemCount 3 and totalItemCount 10 give 7 + 3
				// == 10, so the end counts as reached. The flag is set before the page check, so
				// when no further page exists it stays set until showItems or stopRefreshing
				// clears it.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0) {
					if (!loading) {
						loading = true;
						// Example: pageSize 20, currentPage 2 and total 50 give 40 < 50, so page 3
						// is requested; with total 40 nothing is sent.
						if (pageSize * currentPage < total) {
							Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
							loadPage(tag);
						}
					}
					
				}
				
				// Called on every scroll with page position 0, whether or not a load began.
				if (scrollTabHolder != null)
					scrollTabHolder.onScroll(recyclerView, layoutManager, firstVisibleItem, visibleItemCount, totalItemCount, 0);
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// Without a network the spinner is stopped and the current list is kept.
				if (NetworkUtil.isNetworkAvailable()) {
					reload(tag);
				} else {
					stopRefreshing();
				}
			}
		});
		// Posted so the spinner and the first load start after onViewCreated returns. With no
		// network only a toast is shown.
		refreshLayout.post(new Runnable() {

				@Override
				public void run() {
					if (NetworkUtil.isNetworkAvailable()) {
						refreshLayout.setRefreshing(true);
						reload(tag);
					} else {
						Toaster.showNetworkError();
					}
				}
			});
		Activity parentActivity = d();
		// Initial position, touch interception on R.id.root and scroll callbacks apply only when
		// the parent activity implements ObservableScrollViewCallbacks.
		if (parentActivity instanceof ObservableScrollViewCallbacks) {
			Bundle args = b();
			if (args != null && args.containsKey("ARG_INITIAL_POSITION")) {
				final int initialPosition = args.getInt("ARG_INITIAL_POSITION", 0);
				// Waits for the first global layout before passing the stored position to
				// recyclerView.i.
				ScrollUtils.addOnGlobalLayoutListener(recyclerView, new Runnable() {
					@Override
					public void run() {
						recyclerView.i(initialPosition);
					}
				});
			}
			recyclerView.setTouchInterceptionViewGroup((ViewGroup) parentActivity.findViewById(R.id.root));
			recyclerView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
		}
	}

	@Override
	public void l() {
		super.l();
		// Skipped while onViewCreated has not yet assigned the list; m() removes this Toro
		// registration.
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
    
    private void loadPage(String key) {
    	String url = ApiUrls.hottestPostsUrl(key);
    	// After reload currentPage is 0, so once total is known the URL ends in "&page=1". On the
    	// first load total is still 0 and the bare URL is used.
    	if (pageSize * currentPage < total) {
    		url = ApiUrls.hottestPostsUrl(key) + "&page=" + (currentPage + 1);
    	}
        Log.i("url", url);
        Call call = BoApplication.newGetCall(url);
        call.enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					stopRefreshing();
				}

				@Override
				public void onResponse(Call call, Response response)  throws IOException {
					try {
						JSONObject obj = new JSONObject(response.body().string());
						Log.i("sdsd", "" + obj);
						// A body without content.items, page, total or size throws JSONException,
						// which ends in stopRefreshing.
						JSONArray jsonArray = obj.getJSONObject("content").getJSONArray("items");
						showItems(jsonArray);
						// Stored for the scroll check and the next loadPage, which compare
						// pageSize * currentPage with total.
						currentPage = obj.getJSONObject("content").getInt("page");
						total = obj.getJSONObject("content").getInt("total");
						pageSize = obj.getJSONObject("content").getInt("size");
					} catch (JSONException e) {
						e.printStackTrace();
						stopRefreshing();
					}
				}
			});
    }
    
    /**
     * Sets refreshing so showItems replaces the adapter, and zeroes the page so the first page is
     * fetched again.
     */
    public void reload(String key) {
    	tag = key;
    	refreshing = true;
    	currentPage = 0;
    	loadPage(tag);
    	loading = true;
    }
    
    /**
     * Runs on the main thread. A refresh result gets a new ActivityAdapter; any other result is
     * appended to the adapter from the last refresh.
     */
    public void showItems(final JSONArray result) {
    	handler.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(false);
					if (refreshing) {
						refreshing = false;
						adapter  = new ActivityAdapter(result, c());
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
	 * Does nothing; this list reports its own scrolling to scrollTabHolder from the scroll
	 * listener.
	 */
	@Override
	public void onScroll(RecyclerView v, LinearLayoutManager llm, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
		
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// layoutManager.a(1, scrollHeight) is skipped only when scrollHeight is 0 and
		// layoutManager.l() is 1 or more.
		if (scrollHeight != 0 || layoutManager.l() < 1) {
			layoutManager.a(1, scrollHeight);
        }
	}

}
