/*
 * Shows the explorer screen: a category list and a banner pager. The category list is filled at
 * once from the cached JSON in UserSession and refreshed through VideoActions.loadCategories. The
 * banners are loaded from the activities URL, and both network loads run only when NetworkUtil
 * reports a connection. Banners loop without end: the adapter reports Integer.MAX_VALUE pages and
 * maps each position onto the banner list by modulo, while BannerHandler advances one page every 5
 * seconds. The page listener feeds the handler: selections record the page, dragging stops the
 * timer and settling restarts it.
 */
package com.bellafen.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ab;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.ActivitiesActivity;
import com.bellafen.app.activity.HotActivity;
import com.bellafen.app.adapter.CatAdapter;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.NetworkUtil;
import com.bellafen.app.util.UserSession;
import com.bellafen.app.util.VideoActions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExplorerFragment extends android.support.v4.b.l {
    private RecyclerView recyclerView;
    private RecyclerView.h layoutManager;
    private CatAdapter categoryAdapter;
    private ViewPager bannerPager;

    /**
     * Main-thread handler. It is used to post the banner setup from the OkHttp thread, and it is
     * passed to VideoActions.loadCategories.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private ScrollView scrollView;
    private BannerHandler bannerHandler = new BannerHandler();
    /**
     * Held for BannerHandler, which reaches the pager and its own instance through it.
     */
    private ExplorerFragment self = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explorer,
                container, false);

        scrollView = (ScrollView) view.findViewById(R.id.sv_explorer);
        bannerPager = (ViewPager) view.findViewById(R.id.pager);
        recyclerView = (RecyclerView) view.findViewById(R.id.cat_list);
        layoutManager = new LinearLayoutManager(d());
        recyclerView.setLayoutManager(layoutManager);
        try {
            // Cached categories are stored as the category list JSON. On a parse error
            // categoryAdapter stays null, and that null goes to both the list and loadCategories.
            categoryAdapter= new CatAdapter(new JSONArray(UserSession.getCategoryListJson()), d());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cached adapter is attached first, so categories show before any network response, or
        // without one.
        recyclerView.setAdapter(categoryAdapter);
        if(NetworkUtil.isNetworkAvailable()) {
            VideoActions.loadCategories(recyclerView, categoryAdapter, c(), handler);
            loadBanners();
        }
        return view;
    }

    private void loadBanners(){
        Call call = BoApplication.newGetCall(ApiUrls.activitiesUrl());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("obj", "" + obj);
                    boolean status = obj.getBoolean("state");
                    if (status) {
                        final JSONArray banners = obj.getJSONObject("content").getJSONArray("items");
                        // An empty banner list is skipped, because the adapter takes the position
                        // modulo the list length, which would divide by zero.
                        if(banners.length()>0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The response can arrive after c() has started returning
                                    // null. In that case the pager is left unset.
                                    if (c() == null) return;
                                    bannerPager.setAdapter(new BannerPagerAdapter(c(), banners));
                                    bannerPager.setVisibility(View.VISIBLE);
                                    bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageSelected(int arg0) {
                                            // Message 4 carries the selected index in arg1, so
                                            // BannerHandler continues auto-advance from the page
                                            // now shown.
                                            bannerHandler.sendMessage(Message.obtain(bannerHandler, 4, arg0, 0));
                                        }

                                        @Override
                                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int arg0) {
                                            switch (arg0) {
                                                case 0: // idle
                                                    // Going idle schedules the next advance in 5 s.
                                                    // Dragging sends message 2, and because every
                                                    // message first removes any pending advance, that
                                                    // stops the timer until the pager is idle again.
                                                    bannerHandler.sendEmptyMessageDelayed(1, 5000);
                                                    break;
                                                case 1: // dragging
                                                    bannerHandler.sendEmptyMessage(2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                    // start in the middle so the banner can scroll both ways
                                    bannerPager.setCurrentItem(1073741823);
                                    // 1073741823 is Integer.MAX_VALUE / 2 rounded down, the middle
                                    // of the count the adapter reports. Message 3 then schedules
                                    // the first advance 5 s later. BannerHandler's currentPage
                                    // follows this index only through message 4 from
                                    // onPageSelected.
                                    bannerHandler.sendEmptyMessage(3);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    /**
     * The pager sees Integer.MAX_VALUE pages from b(), and a(ViewGroup, int) turns each position
     * into a banner index.
     */
    class BannerPagerAdapter extends ab {

        Context context;
        LayoutInflater inflater;
        JSONArray items = new JSONArray();

        public BannerPagerAdapter(Context context, JSONArray banners) {
            this.context = context;
            inflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = banners;
        }

        @Override
        public int b() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean a(View view, Object object) {
            // Pages are compared by identity with the view a(ViewGroup, int) returned. This cast
            // and the one in removal require the root of pager_item to be a LinearLayout.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object a(ViewGroup container, int position) {
            // With 5 banners, the starting position 1073741823 gives index 3, since 5 × 214748364
            // = 1073741820. Java's % keeps the dividend's sign, so the next line moves a negative
            // remainder into range.
            int index = position % items.length();
            if(index < 0) index += items.length();

            View itemView = inflater.inflate(R.layout.pager_item, container,
                    false);
            NetworkImageView imageView = (NetworkImageView) itemView.findViewById(R.id.niv_page_item);

            try {
                // Each field is read separately. A missing key throws JSONException after the
                // earlier steps have run, so a page can show its image but have no click action.
                final String cover = items.getJSONObject(index).getString("preview_img");
                imageView.setImageUrl(cover, AppComponent.getInstance(context).getImageLoader());

                final int act_type = items.getJSONObject(index).getInt("act_type");
                final String title = items.getJSONObject(index).getString("title");
                final String id = items.getJSONObject(index).getString("id");
                final String tag = items.getJSONObject(index).getString("tag");

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // act_type 0 opens HotActivity and 1 opens ActivitiesActivity, each with
                        // the same id, title, cover and tag extras. Any other value does nothing
                        // on click.
                        switch (act_type) {
                            case 0:
                                Intent i0 = new Intent(ExplorerFragment.this.c(), HotActivity.class);
                                i0.putExtra("id", id);
                                i0.putExtra("title", title);
                                i0.putExtra("cover", cover);
                                i0.putExtra("tag", tag);
                                ExplorerFragment.this.d().startActivity(i0);
                                break;

                            case 1:
                                Intent i1 = new Intent(ExplorerFragment.this.c(), ActivitiesActivity.class);
                                i1.putExtra("id", id);
                                i1.putExtra("title", title);
                                i1.putExtra("tag", tag);
                                i1.putExtra("cover", cover);
                                ExplorerFragment.this.d().startActivity(i1);
                                break;

                            default:
                                break;
                        }


                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The page is added to the container whether or not its JSON parsed.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Runs the banner timer by message code: 1 advances a page and re-arms itself, 2 only clears
     * the pending advance, 3 arms the first advance, and 4 records the page shown.
     */
    public class BannerHandler extends Handler {

        private int currentPage = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (self != null) {
                //移除bannerHandler中what值为1的消息
                if (self.bannerHandler.hasMessages(1)) {
                    self.bannerHandler.removeMessages(1);
                }
                // Because the pending advance was just removed, at most one message 1 is ever
                // queued, and message 2 needs no code of its own.
                switch (msg.what) {
                    //设置当前页数
                    case 4:
                        currentPage = msg.arg1;
                        break;
                    //切换到下一页
                    case 1:
                        // From the middle page 1073741823, the next advance goes to 1073741824,
                        // which with 5 banners shows index 4.
                        currentPage ++;
                        //通过viewpager设置当前页
                        self.bannerPager.setCurrentItem(currentPage);
                        //发出下个消息
                        self.bannerHandler.sendEmptyMessageDelayed(1, 5000);
                        break;
                    //关闭定时器
                    case 2:
                        break;
                    //开启定时器
                    case 3:
                        self.bannerHandler.sendEmptyMessageDelayed(1, 5000);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
