/*
 * Shows the signed-in user's profile header above three swipeable tabs of video lists, and keeps
 * the header and video playback in step with the tabs. onCreateView fills the header at once from
 * the profile cached in UserSession. loadUserInfo then refreshes both the cache and the header
 * from the network, applying the update on the main thread. Scroll events from the shown tab's
 * list move the header up to a fixed limit, and page swipes tell the incoming tab how much header
 * remains so its list lines up. Page selection and the overridden l and m pass the shown tab's
 * static recyclerView to Toro.register or Toro.unregister.
 */
package com.bellafen.app.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.UserInfoModActivity;
import com.bellafen.app.adapter.TabPagerAdapter;
import com.bellafen.app.components.NetworkCircleImageview;
import com.bellafen.app.components.ScrollTabHolder;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.UserSession;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import b.a.a.a_2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import im.ene.lab.toro.Toro;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends android.support.v4.b.l
        implements ViewPager.OnPageChangeListener, ScrollTabHolder {

    private int pageIndex = 0;
    private TabPagerAdapter tabAdapter;
    /**
     * Static and set by the constructor, so it points to the most recently constructed
     * AccountFragment.
     */
    public static AccountFragment instance;
    private TextView nicknameView;
    private TextView fansCountView;
    private TextView followCountView;
    private TextView followTypeView;
    private NetworkCircleImageview avatarView;
    private ImageView headerBgView;
    /**
     * Static, so it is shared by all instances and outlives any one view. l, m and the page
     * callbacks read it.
     */
    private static ViewPager viewPager;
    private View header; // 顶部栏

    private int minHeaderHeight;
    private int headerHeight; // 图片高度
    private int maxHeaderOffset; //最大的header偏移量

    private String nickname;
    private String avatarUrl;

    /**
     * Positive header offset used only on the pre-honeycomb path, where scrollTo takes the place
     * of translation. It is reset to 0 each time the view is created.
     */
    private int headerScroll; // On pre-honeycomb

    /**
     * True below API level 11. On those versions the header is moved with scrollTo instead of
     * setTranslationY.
     */
    public static final boolean isPreHoneycomb = Integer.valueOf(Build.VERSION.SDK_INT) < 11;

    /**
     * Bound to the main looper, so the OkHttp callback, which runs on a background thread, can
     * update the header views through it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public AccountFragment() {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        minHeaderHeight = e().getDimensionPixelSize(R.dimen.min_header_height);
        headerHeight = e().getDimensionPixelSize(R.dimen.header_height);
        // The lowest translation the header may take. With minHeaderHeight 120, a list scrolled 50
        // px moves the header to -50, and one scrolled 400 px stops it at -120.
        maxHeaderOffset = -minHeaderHeight;

        View view = inflater.inflate(R.layout.fragment_account,
                container, false);
        header = view.findViewById(R.id.header);
        nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
        fansCountView = (TextView) view.findViewById(R.id.tv_fans_count);
        followCountView = (TextView) view.findViewById(R.id.tv_follow_count);
        followTypeView = (TextView) view.findViewById(R.id.tv_follow_type);
        avatarView = (NetworkCircleImageview) view.findViewById(R.id.iv_avatar);
        headerBgView = (ImageView) view.findViewById(R.id.header_bg);
        headerScroll = 0;
        // This call only enqueues the request. Its UI update is posted to the main thread, so it
        // runs after this method has filled the header from the cache below, and it overwrites
        // those values.
        loadUserInfo();
        SmartTabLayout smartTabLayout = (SmartTabLayout) view.findViewById(R.id.smart_tab);
        // Tab order fixes the page positions: 0 is VideoListFragment, 1 is ForwardListFragment and
        // 2 is FavoriteVideoFragment. onPageSelected, l and m all rely on this order.
        tabAdapter = new TabPagerAdapter(f(),
                com.ogaclejapan.smarttablayout.a.a.c_2.a(c())
                        .a("已发布", VideoListFragment.class)
                        .a("转发", ForwardListFragment.class)
                        .a("收藏", FavoriteVideoFragment.class)
                        .a());
        tabAdapter.setListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every tab's page alive while any other tab is
        // shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(this);
        smartTabLayout.setViewPager(viewPager);

        // Each of the three tab labels gets a third of the screen width, truncated to an int. On a
        // 1080 px screen that is (int)(1080*0.33) = 356 px.
        for(int i=0;i<3;i++) {
            TextView myText = (TextView) smartTabLayout.a(i).findViewById(R.id.custom_text);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) myText.getLayoutParams();
            params.width = (int)(BoApplication.getScreenWidth()*0.33);
            myText.setLayoutParams(params);
        }

        // nickname and avatarUrl hold whatever the cache or the latest response set. Both are null
        // if neither has supplied them yet.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(d(), UserInfoModActivity.class);
                i.putExtra("nickname", nickname);
                i.putExtra("header_url", avatarUrl);
                d().startActivity(i);
            }
        });

        try {
            // The last profile saved by loadUserInfo is stored as the user's base info. Any
            // JSON error here leaves the header fields empty.
            JSONObject mBaseInfo = new JSONObject(UserSession.getUserBaseInfo());
            nickname = mBaseInfo.getString("nick_name");
            avatarUrl = mBaseInfo.getString("icon_img");
            nicknameView.setText(nickname);
            fansCountView.setText(mBaseInfo.getString("fans_count"));
            followCountView.setText(mBaseInfo.getString("follow_count"));
            // The avatar URL is loaded twice: once into the round avatar, and once through
            // createImageListener into the header background.
            avatarView.loadImage(avatarUrl, AppComponent.getInstance(c()).getImageLoader());
            final ImageLoader.ImageListener listener = createImageListener(headerBgView);
            final ImageLoader mImageLoader = AppComponent.getInstance(headerBgView.getContext()).getImageLoader();
            mImageLoader.get(avatarUrl, listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void m(){
        // Only the list of the tab currently shown is passed to Toro.unregister. Nothing happens
        // before the pager and the first tab's list exist.
        if(viewPager!=null && VideoListFragment.recyclerView!=null) {
            if (viewPager.getCurrentItem() == 0) {
                Toro.unregister(VideoListFragment.recyclerView);
            } else if (viewPager.getCurrentItem() == 1) {
                Toro.unregister(ForwardListFragment.recyclerView);
            } else if (viewPager.getCurrentItem() == 2) {
                Toro.unregister(FavoriteVideoFragment.recyclerView);
            }
        }
        super.m();
    }

    @Override
    public void l(){
        // Same tab selection as above, but passed to Toro.register.
        if(viewPager!=null && VideoListFragment.recyclerView!=null) {
            if (viewPager.getCurrentItem() == 0) {
                Toro.register(VideoListFragment.recyclerView);
            } else if (viewPager.getCurrentItem() == 1) {
                Toro.register(ForwardListFragment.recyclerView);
            } else if (viewPager.getCurrentItem() == 2) {
                Toro.register(FavoriteVideoFragment.recyclerView);
            }
        }
        super.l();
    }

    /**
     * This fragment only drives the header, so it ignores requests to align itself.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

    }



    @Override
    public void onScroll(RecyclerView view,
                         LinearLayoutManager linearLayoutManager,int firstVisibleItem, int visibleItemCount,
                         int totalItemCount, int pagePosition) {

        // Lists in tabs that are not shown also report scrolling, but only the shown tab may move
        // the header.
        if (viewPager.getCurrentItem() == pagePosition) {
            int scrollY = computeScrollY(view, linearLayoutManager);
            if (isPreHoneycomb) {
                // Both branches clamp to the same range. headerScroll is the positive form, from 0
                // to minHeaderHeight, used by scrollTo. The other branch uses the negative form as
                // a translation.
                headerScroll = -Math.max(-scrollY, maxHeaderOffset);
                header.scrollTo(0, headerScroll);
                header.postInvalidate();
            } else {
                header.setTranslationY(Math.max(-scrollY, maxHeaderOffset));

            }
        }
    }

    /**
     * Estimates the list's scroll distance as if every row had the first visible child's height,
     * and adds headerHeight once the first row is off screen. With position 3 from l(), rows 200
     * px tall, the child's top at -50 and headerHeight 300, the result is 50 + 600 + 300 = 950.
     */
    public int computeScrollY(RecyclerView view,
                              LinearLayoutManager linearLayoutManager) {
        View firstChild = view.getChildAt(0);
        int scrollY = 0; // 距离顶部滑动的距离
        if (firstChild != null) {
            int firstVisibleItem = linearLayoutManager.l(); // 第一个可见的item的position
            int itemTop = firstChild.getTop(); // 顶部 item 距离 顶部距离 ；
            scrollY = -itemTop + firstChild.getHeight() * firstVisibleItem + (firstVisibleItem >= 1 ? headerHeight : 0);
        }
        return scrollY;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // positionOffsetPixels is 0 when the pager rests on a page, so the adjustment happens only
        // mid-swipe.
        if (positionOffsetPixels > 0) {
            int currentItem = viewPager.getCurrentItem();

            android.support.v4.h.j<ScrollTabHolder> scrollTabHolders = tabAdapter.getFragments();
            ScrollTabHolder currentHolder;

            // During a swipe, position is the left of the two visible pages. If it is before the
            // current item, the user is moving back to it; otherwise the page coming in is
            // position + 1. From current item 1, dragging toward 0 gives holder 0, and dragging
            // toward 2 gives position 1 and so holder 2.
            if (position < currentItem) {
                currentHolder = scrollTabHolders.e(position);
            } else {
                currentHolder = scrollTabHolders.e(position + 1);
            }

            if (isPreHoneycomb) {
                // The incoming list is told how much header is still visible. For a 600 px header
                // raised by 200 px, both paths give 400.
                currentHolder.adjustScroll(header.getHeight() - headerScroll);
                header.postInvalidate();
            } else {
                try
                {
                    // A NullPointerException here is caught and dropped, which leaves that page
                    // unadjusted.
                    currentHolder.adjustScroll(
                            (int) (header.getHeight() + header.getTranslationY()));
                } catch (NullPointerException e) {
                }
            }
        }

    }

    @Override
    public void onPageSelected(int position) {
        // After any of the three branches playbackActive is true. So the next selection always
        // starts with Toro.rest(true), and then Toro.register is applied to the selected tab's list
        // and Toro.unregister to the other two.
        if (position == 0) {
            if(BoApplication.playbackActive){
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }
            Toro.register(VideoListFragment.recyclerView);
            Toro.unregister(ForwardListFragment.recyclerView);
            Toro.unregister(FavoriteVideoFragment.recyclerView);
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }else if(position == 1) {
            if(BoApplication.playbackActive){
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }
            Toro.unregister(VideoListFragment.recyclerView);
            Toro.register(ForwardListFragment.recyclerView);
            Toro.unregister(FavoriteVideoFragment.recyclerView);
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }else if(position == 2) {
            if(BoApplication.playbackActive){
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }
            Toro.unregister(VideoListFragment.recyclerView);
            Toro.unregister(ForwardListFragment.recyclerView);
            Toro.register(FavoriteVideoFragment.recyclerView);
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }

        // After the playback switch, the selected tab gets the visible header height, as in
        // onPageScrolled, so its list starts aligned with the header.
        android.support.v4.h.j<ScrollTabHolder> scrollTabHolders = tabAdapter.getFragments();
        ScrollTabHolder currentHolder = scrollTabHolders.e(position);

        if (isPreHoneycomb) {
            currentHolder.adjustScroll(header.getHeight() - headerScroll);
            header.postInvalidate();
        } else {
            try
            {
                currentHolder.adjustScroll((int)(header.getHeight()+header.getTranslationY()));
                header.postInvalidate();
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }



    /**
     * Fetches the profile. On success, the content JSON is saved as the user's base info,
     * which is the cache read when the view is created.
     */
    public void loadUserInfo(){
        // Uses the stored user id. The response handler runs on an OkHttp thread, so all view
        // updates are posted through mainHandler.
        String url = ApiUrls.userUrl(UserSession.getUserId());
        Call call = BoApplication.newGetCall(url);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("account", ""+obj);
                    boolean state = obj.getBoolean("state");
                    if(state){
                        final JSONObject content = obj.getJSONObject("content");
                        // The cache is written before the UI post, so it is refreshed even when
                        // the header views are no longer shown.
                        UserSession.saveUserBaseInfo(""+content);
                        try {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        nickname = content.getString("nick_name");
                                        avatarUrl = content.getString("icon_img");
                                        nicknameView.setText(nickname);
                                        fansCountView.setText(content.getString("fans_count"));
                                        followCountView.setText(content.getString("follow_count"));
                                        avatarView.loadImage(avatarUrl, AppComponent.getInstance(c()).getImageLoader());
                                        final ImageLoader.ImageListener listener = createImageListener(headerBgView);
                                        final ImageLoader mImageLoader = AppComponent.getInstance(headerBgView.getContext()).getImageLoader();
                                        mImageLoader.get(avatarUrl, listener);
                                        // Only the network response sets the category count; the
                                        // cached path in onCreateView leaves this view untouched.
                                        followTypeView.setText(""+content.getJSONArray("categories").length());
                                        // The three flags are stored in UserSession. A missing key
                                        // anywhere in this block throws JSONException and skips
                                        // every later line, while the lines before it stay
                                        // applied.
                                        UserSession.setAutoPlay(content.getBoolean("notice_flag"));
                                        UserSession.setDoNotDisturb(content.getBoolean("dnd_flag"));
                                        UserSession.setPushEnabled(content.getBoolean("auto_play_wifi_only"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (NullPointerException exception){
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure nothing changes: the header keeps the cached values and the cache stays
            // as it was.
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * Returns a Volley listener that puts the loaded bitmap into view, passes the view through the
     * a_2 chain with white at alpha 192, and makes it visible. Errors are ignored, so the view
     * keeps whatever it already showed.
     */
    public ImageLoader.ImageListener createImageListener(final ImageView view) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                // Volley can call onResponse with no bitmap before the image has loaded. This
                // check waits for the call that carries one.
                if (response.getBitmap() != null){
                    view.setImageBitmap(response.getBitmap());
                    try {
                        a_2.a(c()).a(100).b(2)
                                .c(Color.argb(192, 255, 255, 255))
                                .a(view).a(view);
                        view.setVisibility(View.VISIBLE);
                    } catch (NullPointerException exception){
                    }
                }
            }
        };
    }
}
