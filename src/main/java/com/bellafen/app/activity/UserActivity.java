/*
 * Shows one user's profile: a header with name, counts, avatar and a blurred copy of the avatar,
 * above two tabs of lists. onCreate sends the profile request, and its callback fills the header
 * on the main thread and wires the follow button. That button calls followUser or unfollowUser and
 * flips the followed flag before the answer comes back; revertFollow restores the flag when a
 * request fails. onScroll, a ScrollTabHolder call that receives a list, its layout manager and a
 * page position, moves the header up by at most minHeaderHeight. Page swipes pass the header's
 * visible height to the incoming tab through adjustScroll, and onPageSelected moves Toro playback
 * to the selected tab's list.
 */
package com.bellafen.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.h.j;
import android.support.v4.view.ViewPager;
import android.support.v7.a.d_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.adapter.TabPagerAdapter;
import com.bellafen.app.components.NetworkCircleImageview;
import com.bellafen.app.components.ScrollTabHolder;
import com.bellafen.app.fragments.UserRepostListFragment;
import com.bellafen.app.fragments.UserVideoListFragment;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.PrefKeys;
import com.bellafen.app.util.PrefsManager;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;
import com.like.LikeButton;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.a.a.c_2;

import im.ene.lab.toro.Toro;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends d_2 implements ViewPager.OnPageChangeListener, ScrollTabHolder {

    // translation is not available before Honeycomb, so the header is scrolled instead
    public static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    private TextView nicknameView;
    private TextView fansCountView;
    private TextView followCountView;
    private NetworkCircleImageview avatarView;
    private ImageView headerBgView;

    private String avatarUrl;
    public String userId;
    private View headerView;
    private ViewPager viewPager;
    private int minHeaderHeight;
    private int headerHeight;
    /**
     * Upper bound on how far the header moves up: the negative of minHeaderHeight, e.g. -150 for a
     * 150 px minimum.
     */
    private int minHeaderTranslation;
    /**
     * Header offset used only before Honeycomb; it is kept positive for scrollTo and read back
     * when a page swipe lines up the next tab.
     */
    private int headerScrollY;
    private TabPagerAdapter tabAdapter;
    private LikeButton followButton;
    /**
     * Whether the signed-in user follows this profile; it is set from the profile response and
     * flipped on each tap before the server answers.
     */
    private boolean followed = false;
    /**
     * Refreshed from the mute preference each time the options menu is prepared.
     */
    private boolean muted = false;
    private int totalCount = 0;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        g().a(0.0F);
        g().a(true);
        g().a(getIntent().getStringExtra("user_name"));
        // The user_id extra decides which profile is requested and whether this page belongs to
        // the signed-in user.
        userId = getIntent().getStringExtra("user_id");
        // Header sizes come from dimension resources in pixels. minHeaderHeight bounds the header
        // translation, while headerHeight is added to the scroll estimate in computeScrollY.
        minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        minHeaderTranslation = -minHeaderHeight;
        headerView = findViewById(R.id.header);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        fansCountView = (TextView) findViewById(R.id.tv_fans_count);
        followCountView = (TextView) findViewById(R.id.tv_follow_count);
        avatarView = (NetworkCircleImageview) findViewById(R.id.iv_avatar);
        headerBgView = (ImageView) findViewById(R.id.header_bg);
        followButton = (LikeButton) findViewById(R.id.iv_follow_ico);
        headerScrollY = 0;
        // On the signed-in user's own profile the name gets a suffix and the follow button is
        // hidden, so the user cannot tap follow on their own page.
        if (userId.equals(UserSession.getUserId())) {
            g().a(getIntent().getStringExtra("user_name") + "(自己)");
            followButton.setVisibility(View.GONE);
        }
        String url = ApiUrls.viewProfileUrl(userId);
        Log.i("obj", "" + url);
        final Call call = BoApplication.newGetCall(url);
        // The callback runs on an OkHttp thread. It parses the body and sets followed there, then
        // posts every view change to mainHandler. A failed request or a state of false leaves the
        // header as it was laid out.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject obj1;
                try {
                    obj1 = new JSONObject(response.body().string());
                    boolean state = obj1.getBoolean("state");
                    if (state) {
                        Log.i("obj", "" + obj1);
                        obj1.getJSONObject("content").getJSONObject("profile").getJSONArray("categories");
                        followed = obj1.getJSONObject("content").getBoolean("followed_or_not");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    nicknameView.setText(obj1.getJSONObject("content").getJSONObject("profile").getString("nick_name"));
                                    avatarUrl = obj1.getJSONObject("content").getJSONObject("profile").getString("icon_img");

                                    fansCountView.setText(obj1.getJSONObject("content").getJSONObject("profile").getString("fans_count"));
                                    followCountView.setText(obj1.getJSONObject("content").getJSONObject("profile").getString("follow_count"));
                                    avatarView.loadImage(obj1.getJSONObject("content").getJSONObject("profile").getString("icon_img"),
                                            AppComponent.getInstance(UserActivity.this).getImageLoader());
                                    // The same icon_img URL is loaded a second time into the
                                    // header background, where createImageListener blurs it.
                                    ImageLoader.ImageListener listener = createImageListener(headerBgView);
                                    ImageLoader mImageLoader = AppComponent.getInstance(headerBgView.getContext()).getImageLoader();

                                    mImageLoader.get(avatarUrl, listener);

                                    // The button starts in the state the server reported.
                                    followButton.setLiked(followed);
                                    followButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (UserSession.isLoggedIn()) {
                                                // The tap reaches the button's own onClick only
                                                // after the login check, so a signed-out tap opens
                                                // the login dialog without changing the button.
                                                followButton.onClick(v);

                                                // The request goes out based on the current state,
                                                // and the flag flips at once without waiting for the
                                                // server. A rejected response shows its desc message,
                                                // and it or a network failure flips the flag back.
                                                if (followed) {
                                                    Log.i("isfollow1", "" + followed);
                                                    unfollowUser(userId);
                                                    followed = !followed;
                                                } else {
                                                    Log.i("isfollow2", "" + followed);
                                                    followUser(userId);
                                                    followed = !followed;
                                                }
                                            } else {
                                                UserSession.showLoginDialog(UserActivity.this);
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        SmartTabLayout smartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab);
        // The tab order fixes the fragment indexes: 0 is UserVideoListFragment and 1 is
        // UserRepostListFragment, which is what the casts in onPageSelected depend on.
        tabAdapter = new TabPagerAdapter(f(),
                c_2.a(this)
                        .a("已发布", UserVideoListFragment.class)
                        .a("转发", UserRepostListFragment.class)
                        .a());
        tabAdapter.setListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With two pages, a limit of 2 keeps both tab fragments alive, so the recyclerView fields
        // used in onPageSelected stay in use.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(this);
        smartTabLayout.setViewPager(viewPager);
        // One pass per tab; each tab text is set to half the screen width, e.g. 540 px on a 1080
        // px screen, so the two tabs split the row evenly.
        for (int i = 0; i < 2; i++) {

            TextView mTextView = (TextView) smartTabLayout.a(i).findViewById(R.id.custom_text);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
            params.width = (int) (BoApplication.getScreenWidth() * 0.5);
            mTextView.setLayoutParams(params);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user, menu);
        return true;
    }

    /**
     * Every branch still falls through to super, so the return value always comes from the
     * superclass, even after finish for home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item.getItemId() == R.id.action_mute) {
            BoApplication.mute();
        } else if (item.getItemId() == R.id.action_unmute) {
            BoApplication.unmute();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows only the action that changes the current state: when the saved mute flag is true,
     * unmute is visible and mute is hidden, and the reverse otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        muted = PrefsManager.getInstance().getBoolean(PrefKeys.MUTE_KEY, false);
        if (muted) {
            menu.findItem(R.id.action_mute).setVisible(false);
            menu.findItem(R.id.action_unmute).setVisible(true);
        } else {
            menu.findItem(R.id.action_mute).setVisible(true);
            menu.findItem(R.id.action_unmute).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The activity has no list of its own to move, so this ScrollTabHolder call does nothing here.
     */
    @Override
    public void adjustScroll(int scrollHeight) {
    }

    /**
     * Only the tab on screen moves the header, so scrolls reported for an offscreen tab are
     * ignored. The translation is max(-scrollY, minHeaderTranslation): with a 150 px minimum,
     * scrollY 100 gives -100, while scrollY 400 stops at -150.
     */
    @Override
    public void onScroll(RecyclerView view, LinearLayoutManager linearLayoutManager, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        if (viewPager.getCurrentItem() == pagePosition) {
            int scrollY = computeScrollY(view, linearLayoutManager);

            if (PRE_HONEYCOMB) {
                // scrollTo takes a positive offset, so the clamped value is negated, e.g. -150
                // becomes 150.
                headerScrollY = -Math.max(-scrollY, minHeaderTranslation);
                headerView.scrollTo(0, headerScrollY);
                headerView.postInvalidate();
            } else {
                headerView.setTranslationY(Math.max(-scrollY, minHeaderTranslation));
            }
        }
    }

    /**
     * Estimates how far the list has scrolled from its first attached child alone. It adds the
     * part of that child above the top, that child's height times firstVisiblePosition, and the
     * header height once the first row has left the view. For example, top -40, height 200,
     * position 2 and header 300 give 40 + 400 + 300 = 740. The result is exact only when the rows
     * share the first child's height, and an empty list gives 0.
     */
    public int computeScrollY(RecyclerView view, LinearLayoutManager linearLayoutManager) {
        int scrollY = 0;
        View c = view.getChildAt(0);
        if (c != null) {
            int firstVisiblePosition = linearLayoutManager.l();
            int top = c.getTop();

            int headerHeight = 0;
            if (firstVisiblePosition >= 1) {
                headerHeight = this.headerHeight;
            }

            scrollY = -top + c.getHeight() * firstVisiblePosition + headerHeight;
        }

        return scrollY;
    }

    /**
     * Runs while a swipe is under way, when the offset is above zero. The incoming page is at
     * position when dragging back to an index below the current item, and at position + 1
     * otherwise. That page gets the header's visible height so its list lines up before it shows:
     * the header height plus its zero or negative translation, e.g. 400 + -150 = 250.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffsetPixels > 0) {
            int currentItem = viewPager.getCurrentItem();

            j<ScrollTabHolder> scrollTabHolders = tabAdapter.getFragments();
            ScrollTabHolder currentHolder;

            if (position < currentItem) {
                currentHolder = scrollTabHolders.e(position);
            } else {
                currentHolder = scrollTabHolders.e(position + 1);
            }

            if (PRE_HONEYCOMB) {
                // Before Honeycomb the header is moved by scrolling, so its visible height is its
                // height minus headerScrollY.
                currentHolder.adjustScroll(headerView.getHeight() - headerScrollY);
                headerView.postInvalidate();
            } else {
                try {
                    currentHolder.adjustScroll((int) (headerView.getHeight() + headerView.getTranslationY()));
                } catch (NullPointerException e) {
                }
            }
        }
    }

    /**
     * Lines the selected tab up with the header the same way as a swipe does, then moves video
     * playback to that tab's list.
     */
    @Override
    public void onPageSelected(int position) {
        j<ScrollTabHolder> scrollTabHolders = tabAdapter.getFragments();
        ScrollTabHolder currentHolder = scrollTabHolders.e(position);
        if (PRE_HONEYCOMB) {
            currentHolder.adjustScroll(headerView.getHeight() - headerScrollY);
            headerView.postInvalidate();
        } else {
            try {
                currentHolder.adjustScroll((int) (headerView.getHeight() + headerView.getTranslationY()));
            } catch (NullPointerException e) {
            }
        }

        if (position == 0) {

            // Playback is rested before the lists swap. Then the selected tab's list is
            // registered, the other is unregistered, and playback resumes, with playbackActive
            // tracking that state for the next switch.
            if (BoApplication.playbackActive) {
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }
            Toro.register(((UserVideoListFragment) tabAdapter.getFragments().e(0)).recyclerView);
            Toro.unregister(((UserRepostListFragment) tabAdapter.getFragments().e(1)).recyclerView);
            Toro.rest(false);
            BoApplication.playbackActive = true;
        } else if (position == 1) {

            if (BoApplication.playbackActive) {
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }

            Toro.unregister(((UserVideoListFragment) tabAdapter.getFragments().e(0)).recyclerView);
            Toro.register(((UserRepostListFragment) tabAdapter.getFragments().e(1)).recyclerView);
            Toro.rest(false);
            BoApplication.playbackActive = true;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Sends {"followed": id} to a URL built from the signed-in user's id. A response with state
     * false shows its desc, and it or a network failure puts the button back to not followed.
     */
    public void followUser(String id) {
        String url = ApiUrls.followUrl(UserSession.getUserId());
        Log.i("userid", "" + UserSession.getUserId());
        Log.i("followed", id);
        Log.i("url", url);
        JSONObject request = new JSONObject();
        try {
            request.put("followed", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call call = BoApplication.newPostCall(url, request.toString());

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Toaster.showMessage(getString(R.string.msg_network_unreachable));
                revertFollow(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject obj1;
                try {
                    obj1 = new JSONObject(response.body().string());
                    Log.i("allow", "" + obj1);
                    boolean state = obj1.getBoolean("state");
                    if (!state) {
                        Toaster.showMessage(obj1.getString("desc"));
                        revertFollow(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same body and response handling as followUser, sent as a delete call; a failure puts the
     * button back to followed.
     */
    public void unfollowUser(String id) {
        String url = ApiUrls.unfollowUrl(UserSession.getUserId());
        Log.i("deleteUrl", url);
        JSONObject request = new JSONObject();
        try {
            request.put("followed", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call call = BoApplication.newDeleteCall(url, request.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Toaster.showMessage(getString(R.string.msg_network_unreachable));
                revertFollow(true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject obj1;
                try {
                    obj1 = new JSONObject(response.body().string());
                    Log.i("allow", "" + obj1);
                    boolean state = obj1.getBoolean("state");
                    if (!state) {
                        Toaster.showMessage(obj1.getString("desc"));
                        revertFollow(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Puts the follow flag and button back to the state before a failed request.
     */
    private void revertFollow(final boolean wasFollowed) {
        // Network callbacks run on OkHttp threads, so the flag and the button change through
        // mainHandler. This keeps them in step with the click handler, which reads followed on the
        // main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                followed = wasFollowed;
                followButton.setLiked(wasFollowed);
            }
        });
    }

    /**
     * Handles the header background. A bitmap is shown, blurred in place and then made visible,
     * while a null bitmap shows the default avatar. Volley's ImageLoader can call onResponse first
     * with a null bitmap while the image is still loading, so the default appears until the real
     * image arrives. Load errors leave the view as it is.
     */
    public ImageLoader.ImageListener createImageListener(final ImageView view) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                final ImageView imageView = view;
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                    try {
                        // blur the loaded image in place
                        b.a.a.a_2.a(view.getContext()).a(100).b(2).c(Color.argb(192, 255, 255, 255)).a(view).a(view);
                        view.setVisibility(View.VISIBLE);
                    } catch (NullPointerException e) {
                    }
                } else {
                    imageView.setImageResource(R.mipmap.default_avatar);
                }
            }
        };
    }

    /**
     * Opens the follow list for this profile, passing on the same user_id extra the activity was
     * started with.
     */
    public void GoToFowllowActivity(View v) {
        Intent i = new Intent(this, FollowListActivity.class);
        i.putExtra("user_id", userId);
        startActivity(i);
    }

    /**
     * Opens the fans list for this profile, again passing on the user_id extra.
     */
    public void GoToFansActivity(View v) {
        Intent i = new Intent(this, FansListActivity.class);
        i.putExtra("user_id", userId);
        startActivity(i);
    }

}
