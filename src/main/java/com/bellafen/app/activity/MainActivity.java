/*
 * Main screen: a three-page ViewPager with icon tabs, plus the user's avatar, which opens a status
 * popup when tapped. Selecting a page calls Toro.rest(false) on the first page and Toro.rest(true)
 * when leaving it. showStatusPopup() builds the popup anew on each tap from UserSession and the
 * mute preference, and caches the mute state in isMuted. popupSortOnClick() then acts on the
 * tapped row using that cached state and dismisses the popup, so it relies on showStatusPopup()
 * having run first.
 */
package com.bellafen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ab;
import android.support.v7.a.d_2;
import android.support.v7.widget.r;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.fragments.DemoFragment;
import com.bellafen.app.fragments.ExplorerFragment;
import com.bellafen.app.fragments.PullToRefreshListFragment;
import com.bellafen.app.util.PrefKeys;
import com.bellafen.app.util.PrefsManager;
import com.bellafen.app.util.UserSession;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.a.a.c_2;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.lab.toro.Toro;

public class MainActivity extends d_2 {

    /**
     * Holds the most recently created MainActivity, set in onCreate.
     */
    private static MainActivity instance;
    private CircleImageView avatarView;
    private r popupWindow;
    private ImageLoader imageLoader;
    private ImageLoader.ImageListener avatarListener;
    /**
     * True while on page 0 or before the first page change; it limits Toro.rest(true) to one call
     * each time the user leaves page 0.
     */
    boolean canAutoPlay = true;
    /**
     * Mute state as read when the popup last opened; it decides whether the mute row mutes or
     * unmutes.
     */
    private boolean isMuted = false;
    Handler handler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        g().c();
        avatarView = (CircleImageView) findViewById(R.id.view);
        imageLoader = AppComponent.getInstance(this).getImageLoader();

        // Volley's listener shows default_avatar while loading and also when the load fails.
        avatarListener = ImageLoader.getImageListener(avatarView, R.mipmap.default_avatar, R.mipmap.default_avatar);
        imageLoader.get(UserSession.getAvatarUrl(), avatarListener);


        c_2 pages = new c_2(this);
        // The order of adds sets the tab positions: home 0, explore 1, notifications 2. Both the
        // icon switch and the Toro check on position 0 depend on this order.
        pages.add(com.ogaclejapan.smarttablayout.a.a.a_2.a("home", PullToRefreshListFragment.class));
        pages.add(com.ogaclejapan.smarttablayout.a.a.a_2.a("explore", ExplorerFragment.class));
        pages.add(com.ogaclejapan.smarttablayout.a.a.a_2.a("notifications", DemoFragment.class));
        com.ogaclejapan.smarttablayout.a.a.b_2 adapter = new com.ogaclejapan.smarttablayout.a.a.b_2(f(), pages);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // A limit of 4 is more than the two neighbours any of the three pages can have, so every
        // page stays created while swiping.
        viewPager.setOffscreenPageLimit(4);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i("00",""+position);
                // Leaving page 0 calls Toro.rest(true) only once, tracked by canAutoPlay. Returning to
                // page 0 calls Toro.rest(false) and re-arms it.
                if(position==0){
                    Toro.rest(false);
                    canAutoPlay = true;
                }else{
                    if(canAutoPlay){
                        Toro.rest(true);
                        canAutoPlay = false;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        final LayoutInflater inflater = LayoutInflater.from(viewPagerTab.getContext());
        final Resources res = getResources();

        viewPagerTab.setCustomTabView(new SmartTabLayout.g() {
            @Override
            public View a(ViewGroup container, int position, ab adapter) {
                ImageView icon = (ImageView) inflater.inflate(R.layout.tab_icon, container, false);
                // Only positions 0 to 2 have icons, so a fourth page needs a case here or creating
                // its tab throws.
                switch (position) {
                    case 0:
                        icon.setImageDrawable(res.getDrawable(R.mipmap.tab_home));
                        break;
                    case 1:
                        icon.setImageDrawable(res.getDrawable(R.mipmap.tab_explore));
                        break;
                    case 2:
                        icon.setImageDrawable(res.getDrawable(R.mipmap.tab_notifications));
                        break;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return icon;
            }

        });

        viewPagerTab.setViewPager(viewPager);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showStatusPopup();
            }
        });
    }

    private void showStatusPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.status_popup_layout, null);

        TextView tvUsername = (TextView) layout.findViewById(R.id.tv_username);
        TextView tvMute = (TextView) layout.findViewById(R.id.tv_mute);
        ImageView ivNoLogin = (ImageView) layout.findViewById(R.id.iv_no_login);
        CircleImageView ivItemAvator = (CircleImageView) layout.findViewById(R.id.iv_item_avator);


        popupWindow = new r(this, null, R.attr.popupMenuStyle);
        popupWindow.setContentView(layout);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Negative offsets move the popup left and up from the avatar. For example, a 40px avatar
        // at density 2.0 gives OFFSET_X = -40 - 284 = -324 and OFFSET_Y = -40 - 20 = -60.
        final int OFFSET_X = -avatarView.getWidth()-(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,142, BoApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics()) ;
        final int OFFSET_Y = -avatarView.getHeight() -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, BoApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics());

        // A logged-in user sees the nickname and the avatar image; otherwise the login label and
        // the not-logged-in image are shown.
        if (UserSession.isLoggedIn()) {
            tvUsername.setText(UserSession.getNickname());
            ivItemAvator.setVisibility(View.VISIBLE);
        } else {
            tvUsername.setText("登录");
            ivNoLogin.setVisibility(View.VISIBLE);
        }
        // Read again on every opening, so a change made elsewhere shows on the next tap.
        isMuted = PrefsManager.getInstance().getBoolean(PrefKeys.MUTE_KEY, false);
        if (isMuted) {
            tvMute.setText("取消静音");
        } else {
            tvMute.setText("静音");
        }

        // The avatar loads into the popup even when logged out, but that image is made visible
        // only for a logged-in user.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(ivItemAvator, R.mipmap.default_avatar, R.mipmap.default_avatar);
        imageLoader.get(UserSession.getAvatarUrl(), listener);


        popupWindow.showAsDropDown(avatarView, OFFSET_X, OFFSET_Y);
    }

    /**
     * Click handler for the popup rows, chosen by view id. It dismisses popupWindow in every case,
     * so it must only run while a popup built by showStatusPopup() exists. A logged-out tap on the
     * login row opens LoginActivity with request code 500, and the mute row picks unmute or mute
     * from isMuted.
     */
    public void popupSortOnClick(View view) {
        if (view.getId() == R.id.ll_login) {
            if (UserSession.isLoggedIn()) {
                Intent mIntent = new Intent(this,PersonalActivity.class);
                this.startActivity(mIntent);
            }else{
                Intent mIntent = new Intent(this,LoginActivity.class);
                this.startActivityForResult(mIntent,500);
            }
        } else if (view.getId() == R.id.ll_mute) {
            if (isMuted) {
                 BoApplication.unmute();
            } else {
               BoApplication.mute();

            }
        } else if (view.getId() == R.id.ll_setting) {
            Intent mIntent = new Intent(this,SettingActivity.class);
            this.startActivity(mIntent);
        }
        popupWindow.dismiss();
    }


}
