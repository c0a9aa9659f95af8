/*
 * Hosts the main screen: five pages held in a list, a bottom tab bar that picks which page fills
 * the container, and a toolbar menu for mute and settings. Tab taps, selectHomeTab and
 * selectAccountTab follow the same order of steps. Each returns early if the tab is already
 * selected and stops playback if BoApplication.playbackActive is set. Each then hands the old and
 * new page to switchFragment and records currentTab. The notification and account tabs need a
 * logged-in user, and the middle tab opens the recorder without switching pages.
 */
package com.bellafen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.b.l;
import android.support.v4.b.w;
import android.support.v7.a.d_2;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.fragments.AccountFragment;
import com.bellafen.app.fragments.ExplorerFragment;
import com.bellafen.app.fragments.NotificationFragment;
import com.bellafen.app.fragments.PullToRefreshListFragment;
import com.bellafen.app.util.PrefKeys;
import com.bellafen.app.util.PrefsManager;
import com.bellafen.app.util.UserSession;
import com.umeng.analytics.MobclickAgent;

import im.ene.lab.toro.Toro;

import java.util.ArrayList;

public class BoActivity extends d_2 {
    private BottomNavigationBar tabBar;

    /**
     * The page currently in the container; switchFragment compares its target against this and
     * does nothing when they match.
     */
    private l currentFragment;
    /**
     * Indices follow the order of the addTab calls in initTabs. Index 2 is never switched to,
     * since its tab starts an activity instead, but it keeps the other indices aligned with the
     * tab positions.
     */
    private ArrayList<l> fragments = new ArrayList<>();
    /**
     * Index into fragments of the page on screen; it only ever takes the values 0, 1, 3 and 4.
     */
    private int currentTab = 0;
    /**
     * Read again from preferences each time the menu is prepared.
     */
    private boolean muted = false;
    private ImageView bellafenIcon;
    /**
     * Set in onCreate and returned by getInstance, so it is null until the first onCreate has run.
     */
    private static BoActivity instance;

    /**
     * Lets selectHomeTab run its steps on the main thread whatever thread calls it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True for the two seconds after a first back press; a second press inside that window exits.
     */
    boolean exitPending;
    /**
     * Built with the no-argument constructor, so it handles messages on the thread that creates
     * the activity. Its only message, sent by handleBackPress, clears exitPending.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            exitPending = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bo);

        instance = this;

        // The positions given here are the tab positions used by every fragments.get call below.
        fragments.add(new PullToRefreshListFragment());
        fragments.add(new ExplorerFragment());
        fragments.add(new l());
        fragments.add(new NotificationFragment());
        fragments.add(new AccountFragment());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        g().a(0.0F);

        // The home page goes into the container before initTabs. currentFragment is set to it so
        // that the first switchFragment call starts from it.
        f()
                .a()
                .b(R.id.container, fragments.get(0))
                .b();

        currentFragment = fragments.get(0);
        initTabs();

        bellafenIcon = (ImageView) findViewById(R.id.iv_bellafen);
        bellafenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast relies on index 0 holding the PullToRefreshListFragment added above.
                if (fragments.get(0) != null)
                    ((PullToRefreshListFragment) fragments.get(0)).recyclerView.b(0);
            }
        });
    }


    /**
     * Adds tabs 0 to 4 in order. Each listener compares tabBar.getSelected() with its own index to
     * ignore a tap on the tab already shown, except the middle one, which never calls setSelected.
     */
    public void initTabs() {
        tabBar = (BottomNavigationBar) findViewById(R.id.bottomLayout);

        tabBar.addTab(R.mipmap.ic_tab_home, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabBar.getSelected() == 0)
                    return;

                tabBar.setSelected(0);
                // Playback is stopped first. It is restarted only after the account entry (index
                // 4) gets m() and the home entry gets l(); the account tab does the same with the
                // two indices swapped.
                if (BoApplication.playbackActive) {
                    Toro.rest(true);
                    BoApplication.playbackActive = false;
                }
                fragments.get(4).m();
                fragments.get(0).l();
                Toro.rest(false);
                BoApplication.playbackActive = true;

                switchFragment(fragments.get(currentTab), fragments.get(0));
                currentTab = 0;
            }
        });
        tabBar.addTab(R.mipmap.ic_tab_explore, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabBar.getSelected() == 1)
                    return;
                tabBar.setSelected(1);
                // Explore only stops playback and never turns it back on.
                if (BoApplication.playbackActive) {
                    Toro.rest(true);
                    BoApplication.playbackActive = false;
                }
                switchFragment(fragments.get(currentTab), fragments.get(1));
                currentTab = 1;
            }
        });
        tabBar.addTab(R.mipmap.ic_tab_new, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps here only start an activity; currentTab and the bar's selection stay as
                // they were.
                if (UserSession.isLoggedIn()) {
                    Intent i = new Intent(BoActivity.this, FFmpegRecorderActivity.class);
                    startActivity(i);
                } else {
                    UserSession.showLoginDialog(BoActivity.this);
                }
            }
        });
        tabBar.addTab(R.mipmap.ic_tab_notifications, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabBar.getSelected() == 3)
                    return;
                tabBar.setSelected(3);
                // The selection is set before the login check, so the logged-out branch puts it
                // back to currentTab. For example, from home (0) a logged-out tap ends with tab 0
                // selected and LoginActivity started with request code 500.
                if (UserSession.isLoggedIn()) {
                    if (BoApplication.playbackActive) {
                        Toro.rest(true);
                        BoApplication.playbackActive = false;
                    }
                    switchFragment(fragments.get(currentTab), fragments.get(3));
                    currentTab = 3;
                } else {
                    Intent mIntent = new Intent(BoActivity.this, LoginActivity.class);
                    BoActivity.this.startActivityForResult(mIntent, 500);
                    tabBar.setSelected(currentTab);
                }
            }
        });

        tabBar.addTab(R.mipmap.ic_tab_account, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabBar.getSelected() == 4)
                    return;
                tabBar.setSelected(4);

                // Same login gate and request code 500 as the notifications tab.
                if (UserSession.isLoggedIn()) {
                    if (BoApplication.playbackActive) {
                        Toro.rest(true);
                        BoApplication.playbackActive = false;
                    }
                    fragments.get(0).m();
                    fragments.get(4).l();
                    Toro.rest(false);
                    // After a tab switch, playbackActive is true for home and account, and false
                    // for explore and notifications.
                    BoApplication.playbackActive = true;
                    switchFragment(fragments.get(currentTab), fragments.get(4));
                    currentTab = 4;
                } else {
                    Intent mIntent = new Intent(BoActivity.this, LoginActivity.class);
                    BoActivity.this.startActivityForResult(mIntent, 500);
                    tabBar.setSelected(currentTab);
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Mute and unmute hide the tapped item at once. invalidateOptionsMenu below then makes
        // onPrepareOptionsMenu read MUTE_KEY again and choose which of the two is visible.
        if (item.getItemId() == R.id.action_mute) {
            item.setVisible(false);
            BoApplication.mute();
        } else if (item.getItemId() == R.id.action_unmute) {
            item.setVisible(false);
            BoApplication.unmute();
        } else if (item.getItemId() == R.id.action_settings) {
            Intent i = new Intent(this, SettingActivity.class);
            startActivity(i);
        }
        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // With no stored value the default false applies, so the mute item is shown and unmute
        // hidden.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and not passed to super, so the default back behaviour never runs
        // for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void switchFragment(l from, l to) {
        // currentFragment is updated before the transaction is committed. The target's h() result
        // picks the first-time branch or the later one.
        if (currentFragment != to) {
            currentFragment = to;
            w transaction = f().a();

            if (!to.h()) { // 先判断是否被add过
                transaction.b(from).a(R.id.container, to).a(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.b(from).c(to).a(); // 隐藏当前的fragment，显示下一个
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session here and ends it in onPause, following the activity
        // lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The unused View parameter gives these methods the shape of a click handler that receives the
     * clicked view.
     */
    public void GoToSearchActivity(View view) {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    public void GoToFansActivity(View view) {
        Intent intent = new Intent(this, FansListActivity.class);
        startActivity(intent);
    }

    public void GoToFowllowActivity(View view) {
        Intent intent = new Intent(this, FollowListActivity.class);
        startActivity(intent);
    }

    public void GoToFowllowTypeActivity(View view) {
        Intent intent = new Intent(this, FollowTypeActivity.class);
        startActivity(intent);
    }

    /**
     * Returns null until onCreate has run, and afterwards the most recently created instance.
     */
    public static BoActivity getInstance() {
        return instance;
    }

    public void selectHomeTab() {
        // Posted to mainHandler, so a caller on any thread gets the home tab listener's steps run
        // on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tabBar.getSelected() == 0)
                    return;

                tabBar.setSelected(0);
                if (BoApplication.playbackActive) {
                    Toro.rest(true);
                    BoApplication.playbackActive = false;
                }
                fragments.get(4).m();
                fragments.get(0).l();
                Toro.rest(false);
                BoApplication.playbackActive = true;

                switchFragment(fragments.get(currentTab), fragments.get(0));
                currentTab = 0;
            }
        });
    }

    public void selectAccountTab() {
        // Unlike selectHomeTab, this runs on the caller's thread, so the caller must already be on
        // the main thread. Any exception is caught and dropped.
        try {
            if (tabBar.getSelected() == 4)
                return;
            tabBar.setSelected(4);
            if (BoApplication.playbackActive) {
                Toro.rest(true);
                BoApplication.playbackActive = false;
            }
            fragments.get(0).m();
            fragments.get(4).l();
            Toro.rest(false);
            BoApplication.playbackActive = true;
            switchFragment(fragments.get(currentTab), fragments.get(4));
            currentTab = 4;
        } catch (Exception e) {
        }
    }

    public void handleBackPress() {

        // First press: set the flag, show the toast, and schedule the message that clears the flag
        // after 2000 ms.
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(getApplicationContext(), "再按一次离开Booofu :(", Toast.LENGTH_SHORT).show();
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {


            // Second press inside the window: bring up the home screen, then end the whole process
            // with exit code 0.
            Intent intent = new Intent(Intent.ACTION_MAIN); // 系统的主界面
            intent.addCategory(Intent.CATEGORY_HOME);
            onPause();
            startActivity(intent);
            System.exit(0);
        }

    }


}
