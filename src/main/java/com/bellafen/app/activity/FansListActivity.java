/*
 * Shows a paged list of followers in a RecyclerView, for the user in the "user_id" extra or,
 * without it, the session user. onCreate loads the first page, and a scroll listener asks for
 * further pages using the next URL the server returned. The first successful page creates the
 * FansAdapter, and later pages are appended to it. The empty view is hidden once a page with items
 * arrives. finish refreshes AccountFragment's user info only when no "user_id" extra was given.
 */
package com.bellafen.app.activity;

import android.os.Bundle;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.FansAdapter;
import com.bellafen.app.fragments.AccountFragment;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.UserSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansListActivity extends d_2 {
    private FansAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private String userId;
    /**
     * Guards against overlapping page requests; it is written both on the network thread and on
     * the UI thread.
     */
    private boolean loading = false;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * Decides whether a page creates the adapter or is appended to it; it is cleared on the UI
     * thread by the first successful page.
     */
    private boolean firstLoad = true;
    /**
     * Empty before the first response. Afterwards it holds the server's "next" value, and the
     * scroll check treats the string "null" as the end of the list.
     */
    public String nextUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_list);
        g().a(0.0F);
        g().a(true);
        recyclerView = (RecyclerView) findViewById(R.id.fans_list);
        emptyView = (LinearLayout) findViewById(R.id.ll_empty);
        layoutManager = new LinearLayoutManager(FansListActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        if (getIntent().getStringExtra("user_id") == null) {
            userId = UserSession.getUserId();
        } else {
            userId = getIntent().getStringExtra("user_id");
        }
        loadFans();
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = FansListActivity.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.D();
                firstVisibleItem = layoutManager.l();

                // This fires when firstVisibleItem plus the visible child count equals
                // totalItemCount (for example 12 + 8 = 20 of 20), the list is non-empty and no
                // request is pending.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && loading == false) {
                    // loading is set before the nextUrl check. When there is no next page it stays
                    // true, so further scrolls do not fire this block again.
                    loading = true;
                    if (nextUrl.length() > 0 && !"null".equals(nextUrl)) {
                        Log.i("@@@@@@@@@@next", "@@@@@@@@@@@@@");
                        loadFans();
                    }
                }
            }
        });
    }

    /**
     * Uses nextUrl once one is set, otherwise the first page URL. loading is set before enqueueing
     * and cleared by either callback.
     */
    private void loadFans() {
        String url = ApiUrls.followerListUrl(userId);
        // An empty nextUrl selects the first page. loadFans itself does not reject "null"; that
        // check is made by the scroll listener.
        if (nextUrl.length() > 0) {
            url = nextUrl;
        }
        Log.i("nextUrl!!", "" + url);
        Call call = BoApplication.newGetCall(url);
        loading = true;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loading = false;

            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                try {
                    final JSONObject obj = new JSONObject(resp.body().string());
                    boolean state = obj.getBoolean("state");
                    // Cleared as soon as the body parses. When state is false, nothing changes on
                    // screen and nextUrl keeps its old value.
                    loading = false;
                    if (state) {
                        final JSONArray mJSONArray = obj.getJSONObject("content").getJSONArray("list");

                        Log.i("results!!", "" + mJSONArray);
                        // Stored on the network thread before the UI update is posted, so a scroll
                        // that fires meanwhile already sees the new URL.
                        nextUrl = obj.getJSONObject("content").getString("next");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty page leaves the empty view as it was; nothing here
                                // shows it again.
                                if (mJSONArray.length() > 0) {
                                    emptyView.setVisibility(View.GONE);

                                }
                                if (firstLoad) {
                                    firstLoad = false;
                                    adapter = new FansAdapter(mJSONArray, FansListActivity.this);
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.appendItems(mJSONArray);
                                    adapter.notifyDataSetChanged();
                                }
                                loading = false;
                            }
                        });
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    loading = false;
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
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Only the session user's own list triggers a refresh of the account screen, through the
        // static AccountFragment.instance.
        if (getIntent().getStringExtra("user_id") == null) {
            AccountFragment.instance.loadUserInfo();

        }
    }
}
