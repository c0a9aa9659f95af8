/*
 * Shows an inbox list from ApiUrls.inboxUrl with pull-to-refresh and cursor paging. refresh clears
 * nextCursor and marks the next result as a replacement. Each non-empty page sets nextCursor to
 * the "id" of its last item, and reaching the end of the list requests the items before that id.
 * Responses arrive on an OkHttp thread, so list and spinner changes go through a main-looper
 * handler, and showItems or stopRefreshing clear the loading flag that blocks new requests.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.b.l;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.NotificationAdapter;
import com.bellafen.app.util.ApiUrls;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends l {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private LinearLayoutManager layoutManager;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private NotificationAdapter adapter;
    private boolean refreshing = false;
    private boolean loading = false;
    /**
     * Empty means no cursor: loadPage fetches the newest items and the scroll listener sends no
     * request.
     */
    public String nextCursor = "";
    Handler handler = new Handler(Looper.getMainLooper());
    
    private NotificationFragment fragment = this;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View  view = inflater.inflate(R.layout.fragment_notification, container, false);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.notification_refresh_list);
		recyclerView = (RecyclerView) view.findViewById(R.id.notification_list);
		emptyView = (LinearLayout) view.findViewById(R.id.ll_empty);
		layoutManager = new LinearLayoutManager(d());
		recyclerView.setLayoutManager(layoutManager);
		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				public void onRefresh() {
					refresh();
				}
			});
		// Posted so the spinner and the first load start after the view is returned. No network
		// check is made here or on a pull.
		refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(true);
					refresh();
				}
			});
		// Loads older notifications once the end of the list becomes visible
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView v, int dx, int dy) {
					super.onScrolled(v, dx, dy);
					visibleItemCount = recyclerView.getChildCount();
					totalItemCount = layoutManager.D();
					firstVisibleItem = layoutManager.l();
					// Example: firstVisibleItem 17, visibleItemCount 3 and totalItemCount 20 give
					// 17 + 3 == 20, so a page is fetched if a cursor exists.
					if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0) {
						if (!loading) {
							loading = true;
							if (nextCursor.length() > 0) {
								loadPage();
							}
						}

					}
				}
			});
		return view;
	}
	
	private void loadPage() {
		String url = ApiUrls.inboxUrl();
		if (nextCursor.length() > 0) {
			// Example: if the last item received had id 57, the request is inboxUrl() +
			// "?before=57".
			url = ApiUrls.inboxUrl() + "?before=" + nextCursor;
		}
		Call call = BoApplication.newGetCall(url);
		Log.i("url", "" + url);
		loading = true;
		call.enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					stopRefreshing();
				}

				@Override
				public void onResponse(Call call, Response response)  throws IOException {
					try {
						JSONObject obj = new JSONObject(response.body().string());
						Log.i("obj", "" + obj);
						boolean state = obj.getBoolean("state");
						if (state) {
							JSONArray mJSONArray = obj.getJSONObject("content").getJSONArray("items");
							// An empty page leaves nextCursor and the empty view as they were.
							if (mJSONArray.length() > 0) {
								nextCursor = mJSONArray.getJSONObject(mJSONArray.length() - 1).getString("id");
								handler.post(new Runnable() {

										@Override
										public void run() {
											emptyView.setVisibility(View.GONE);
										}
									});
								
							}
							showItems(mJSONArray);
						} else {
							// A false state clears the cursor, so scrolling requests nothing more
							// until refresh.
							stopRefreshing();
							nextCursor = "";
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						stopRefreshing();
					}
				}
			});
	}
	
	private void refresh() {
		refreshing = true;
		nextCursor = "";
		loadPage();
	}
	
	public void showItems(final JSONArray result) {
		handler.post(new Runnable() {
				@Override
				public void run() {
					// When d() returns null the update is dropped, including the reset of loading.
					if (d() == null) return;
					refreshLayout.setRefreshing(false);
					if (refreshing) {
						refreshing = false;
						// A refresh builds a new adapter that is given this fragment; other
						// results are appended to the adapter from the last refresh.
						adapter  = new NotificationAdapter(result, d(), fragment);
						d().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									recyclerView.setAdapter(adapter);
								}
							});
						
					} else {
						adapter.appendItems(result);
						adapter.notifyDataSetChanged();
					}
					loading = false;
				}
			});
	}
	
	/**
	 * Only the spinner change waits for the main thread; both flags are cleared at once on the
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
	
	
}
