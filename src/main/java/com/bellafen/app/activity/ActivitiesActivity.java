/*
 * Shows one event's detail page under a collapsible header. It reads title, id, tag and cover from
 * the launching Intent, then fetches the description and join count in the background and posts
 * them to the views on the main thread. Below the header, two tabbed list fragments share that one
 * header: onScroll moves it up by the visible list's scroll, clamped at maxHeaderHeight. On each
 * swipe or page selection, the incoming fragment gets the header's visible height through
 * adjustScroll so the two lists stay aligned. onPageSelected also moves Toro video registration to
 * the selected page's RecyclerView and keeps the global BoApplication.playbackActive flag in step.
 */
package com.bellafen.app.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.h.j;
import android.support.v4.view.ViewPager;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.TabPagerAdapter;
import com.bellafen.app.components.ScrollTabHolder;
import com.bellafen.app.fragments.ItemListFragment;
import com.bellafen.app.fragments.TaggedItemListFragment;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesActivity extends d_2 implements ViewPager.OnPageChangeListener, ScrollTabHolder,
        ObservableScrollViewCallbacks {
    private static ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private View toolbar;
    public String tag;
    private String title,id;
    private String cover;
    /**
     * Written on the OkHttp callback thread and read on the main thread, by the posted Runnable
     * and by doDeploy.
     */
    private String content = "";
    private TextView toolbarTitle,contentText,closeText,peopleNumText;
    private NetworkImageView coverImage;
    /**
     * Carries UI updates from the network callback, which does not run on the main thread, to the
     * main looper.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Selects how the header moves: scrollTo with a tracked offset below API 11, setTranslationY
     * from Honeycomb on.
     */
    public static final boolean isPreHoneycomb =
            Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.HONEYCOMB;

    private View header;
    /**
     * 434dp in pixels; the header never moves further up than this, and minScrollY is its
     * negation.
     */
    private int maxHeaderHeight;
    /**
     * 530dp in pixels; getScrollY counts this as the height of row 0 once that row has scrolled
     * off screen.
     */
    private int headerHeight;
    private int minScrollY;
    /**
     * Used only below Honeycomb; holds the positive scrollTo offset of the header because there is
     * no translation to read back.
     */
    private int currentTranslation;
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);

        // With no Intent, title, id, tag and cover stay null and everything below still runs with
        // those nulls.
        if (getIntent() != null) {
            title = getIntent().getStringExtra("title");
            id = getIntent().getStringExtra("id");
            tag = getIntent().getStringExtra("tag");
            cover = getIntent().getStringExtra("cover");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        g().a(title);
        g().a(0.0f);
        g().a(true);
        coverImage = (NetworkImageView)findViewById(R.id.niv_cover);
        coverImage.setImageUrl(cover, AppComponent.getInstance(this).getImageLoader());
        contentText = (TextView)findViewById(R.id.tv_content);
        closeText = (TextView)findViewById(R.id.tv_close);
        peopleNumText = (TextView)findViewById(R.id.tv_people_num);
        // The toolbar's first TextView child is taken as its title so onScrollChanged can fade it;
        // toolbarTitle must be non-null by the setAlpha call further down.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);

            if (view instanceof TextView) {
                toolbarTitle = (TextView) view;
                break;
            }
        }
        String url = ApiUrls.activityUrl(id);
        Call call = BoApplication.newGetCall(url);
        Log.i("Url",url);
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so views are
        // touched only through mainHandler.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException error) {
                Toaster.showMessage(getString(R.string.msg_network_unreachable));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // Expects content.items.desc and content.items.join_count. A missing key
                    // throws JSONException, which shows the network toast and skips the view
                    // update; content may already hold desc if only join_count was missing.
                    JSONObject obj = new JSONObject(response.body().string());
                    content = obj.getJSONObject("content").getJSONObject("items").getString("desc");
                    final String joinCount = obj.getJSONObject("content").getJSONObject("items").getString("join_count");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            contentText.setText(Html.fromHtml(content));
                            peopleNumText.setText(joinCount);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toaster.showMessage(getString(R.string.msg_network_unreachable));
                }
            }
        });

        maxHeaderHeight =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 434, getResources().getDisplayMetrics());
        headerHeight =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 530, getResources().getDisplayMetrics());
        // The header's translation stays within minScrollY to 0.
        minScrollY = -maxHeaderHeight;
        this.toolbar = findViewById(R.id.toolbar);
        // The toolbar starts fully transparent; onScrollChanged raises its alpha as the list
        // scrolls.
        this.toolbar.setBackgroundColor(
                ScrollUtils.getColorWithAlpha(0, getResources().getColor(R.color.colorPrimary)));
        toolbarTitle.setAlpha(0.0f);
        SmartTabLayout smartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab);
        // Page 0 is ItemListFragment and page 1 is TaggedItemListFragment. onPageSelected casts
        // the stored fragments by these positions, so the order here must not change.
        pagerAdapter =
                new TabPagerAdapter(f(), com.ogaclejapan.smarttablayout.a.a.c_2.a(this)
                        .a("热门", ItemListFragment.class)
                        .a("最新", TaggedItemListFragment.class)
                        .a());

        // Hands this activity to the adapter as the ScrollTabHolder listener. onScroll takes a
        // page position, which lets it ignore lists that are not on screen.
        pagerAdapter.setListener(this);

        header = findViewById(R.id.header);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 2 with only two pages keeps both fragments alive, so onPageSelected can reach
        // the page that is not shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        smartTabLayout.setViewPager(viewPager);
        // Each tab is made half the screen width so the two tabs split the strip evenly; the count
        // 2 must match the tabs added above.
        for(int i = 0;i<2;i++){
            TextView a = (TextView)smartTabLayout.a(i).findViewById(R.id.custom_text);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)a.getLayoutParams();
            params.width = (int)(BoApplication.getScreenWidth()*0.5);
            a.setLayoutParams(params);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * While a swipe is in progress (i2, the pixel offset, is above 0), the page coming into view
     * gets the header's visible height so its list lines up with the header. i is the leftmost
     * visible page. If i is left of the current item, the user is moving back to page i; otherwise
     * the user is moving forward to i+1. Example: current 1 and i 0 select holder 0; current 0 and
     * i 0 select holder 1.
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {
        if (i2 > 0) {
            int current = viewPager.getCurrentItem();
            j<ScrollTabHolder> scrollTabHolders = pagerAdapter.getFragments();
            ScrollTabHolder currentHolder;
            if (i < current) {
                currentHolder = scrollTabHolders.e(i);
            } else {
                currentHolder = scrollTabHolders.e(i+1);
            }
            if (isPreHoneycomb) {
                // below Honeycomb the header is moved with scrollTo, so use the tracked offset
                currentHolder.adjustScroll(header.getHeight() - currentTranslation);
                header.postInvalidate();
            } else {
                try {
                    // Visible header height is the full height plus its negative translation: a
                    // 1000px header translated by -300 gives 700.
                    currentHolder.adjustScroll((int) (header.getHeight() + header.getTranslationY()));
                }catch(NullPointerException e){

                }
            }
        }
    }
    /**
     * Stops playback if the flag says it is active, then registers the selected page's
     * RecyclerView with Toro and unregisters the other one. It calls Toro.rest(false) and marks
     * playback active. Finally, as in onPageScrolled, it aligns the selected list with the header.
     * Any page index other than 0 or 1 skips the Toro switch.
     */
    @Override
    public void onPageSelected(int i) {

        if (i==0){
            if(BoApplication.playbackActive) {
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }
            Toro.register(((ItemListFragment) pagerAdapter.getFragments().e(0)).recyclerView);
            Toro.unregister(((TaggedItemListFragment) pagerAdapter.getFragments().e(1)).recyclerView);
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }else if(i==1){
            if (BoApplication.playbackActive) {
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }
            Toro.unregister(((ItemListFragment) pagerAdapter.getFragments().e(0)).recyclerView);
            Toro.register(((TaggedItemListFragment) pagerAdapter.getFragments().e(1)).recyclerView);
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }
        j<ScrollTabHolder> scrollTabHolders = pagerAdapter.getFragments();
        ScrollTabHolder currentHolder = scrollTabHolders.e(i);
        if (isPreHoneycomb) {
            currentHolder.adjustScroll(header.getHeight() - currentTranslation);
            header.postInvalidate();
        } else {
            try {
                // Any NullPointerException from this call is swallowed, so page selection still
                // completes.
                currentHolder.adjustScroll((int) (header.getHeight() + header.getTranslationY()));
                header.postInvalidate();
            }catch(NullPointerException e){

            }
        }
    }
    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    /**
     * Only the page on screen moves the header. Its translation is -scrollY, floored at
     * minScrollY. Example at 3x density: maxHeaderHeight is 1302px; scrollY 500 gives -500, and
     * scrollY 2000 gives -1302, so the header stops there.
     */
    @Override
    public void onScroll(RecyclerView view, LinearLayoutManager linearLayoutManager, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        if (viewPager.getCurrentItem() == pagePosition) {
            int scrollY = getScrollY(view, linearLayoutManager);

            if (isPreHoneycomb) {
                // below Honeycomb the header is scrolled instead of translated, so keep the offset
                currentTranslation = - Math.max(-scrollY, minScrollY);
                header.scrollTo(0,currentTranslation);
                header.postInvalidate();
            } else {
                header.setTranslationY(Math.max(-scrollY, minScrollY));
            }
        }
    }

    /**
     * Estimates total scroll assuming every row is as tall as the first visible child, and adds
     * headerHeight once past the first row. For example, firstVisiblePosition 3, height 200px
     * and top -50 give 50 + 600 + headerHeight. An empty list returns 0.
     */
    public int getScrollY(RecyclerView view, LinearLayoutManager linearLayoutManager) {
        View c = view.getChildAt(0);
        int scrollY = 0;

        if (c != null) {
            int firstVisiblePosition = linearLayoutManager.l();
            scrollY = -c.getTop() + firstVisiblePosition * c.getHeight() + (firstVisiblePosition >= 1 ? headerHeight : 0);
        }
        return scrollY;
    }

    /**
     * Alpha is scrollY divided by 180dp, capped at 1. Example at density 2, where 180dp is 360px:
     * scrollY 180 gives 0.5, and any scrollY from 360 up gives 1. The toolbar background and the
     * title fade together.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int baseColor = getResources().getColor(R.color.colorPrimary);
        float alpha = Math.min(1, (float) scrollY / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
        toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));
        toolbarTitle.setAlpha(alpha);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * content is empty until the network response has been parsed.
     */
    public void doDeploy(View v){
        // Passes the description already fetched here, so the info screen shows it without a
        // request of its own.
        Intent i = new Intent(ActivitiesActivity.this, ActivitiesInfoActivity.class);
        i.putExtra("title", title);
        i.putExtra("cover", cover);
        i.putExtra("content",content);
        startActivity(i);
    }
    /**
     * A logged-out user gets the login dialog instead. For a logged-in user, a custom dialog is
     * built: its take button starts FFmpegRecorderActivity with this event's id, and its cancel
     * button only dismisses it.
     */
    public void btnClick(View v){
        if(UserSession.isLoggedIn()) {
            final c.a.a.a_2 mMaterialDialog = new c.a.a.a_2(this);
            View view = getLayoutInflater().inflate(R.layout.dialog, null);
            TextView tvCancel = (TextView)view.findViewById(R.id.tv_cancel);
            TextView tvTake = (TextView)view.findViewById(R.id.tv_take);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMaterialDialog.b();
                }
            });
            tvTake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ActivitiesActivity.this, FFmpegRecorderActivity.class);
                    i.putExtra("id",id);
                    startActivity(i);
                    mMaterialDialog.b();
                }
            });

            mMaterialDialog.a(view);
            mMaterialDialog.a(true);
            mMaterialDialog.a();
        }else {
            UserSession.showLoginDialog(this);
        }
    }
}
