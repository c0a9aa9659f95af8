/*
 * Robolectric tests for the explore side of the app against the local API server. They cover the
 * second tab's category list and banner pager, a category's post list, the hot list a banner
 * opens, and an activity's detail screen with its rules and join flow. Posts are seeded through
 * API calls with helpers shared with HomeFeedTest, and each test waits for the replies to show on
 * the main looper. touch sends a synthetic finger gesture to a view and returns whatever activity
 * that started. One test swaps the app's HTTP client to delay chosen replies and restores it
 * afterwards.
 */
package com.bellafen.app;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bellafen.app.activity.ActivitiesActivity;
import com.bellafen.app.activity.ActivitiesInfoActivity;
import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.CatVideoListActivity;
import com.bellafen.app.activity.FFmpegRecorderActivity;
import com.bellafen.app.activity.HotActivity;
import com.bellafen.app.fragments.ItemListFragment;
import com.bellafen.app.fragments.TaggedItemListFragment;
import com.bellafen.app.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.OkHttpClient;

import static com.bellafen.app.HomeFeedTest.FUNNY;
import static com.bellafen.app.HomeFeedTest.HOT;
import static com.bellafen.app.HomeFeedTest.count;
import static com.bellafen.app.HomeFeedTest.publish;
import static com.bellafen.app.HomeFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExploreTest extends AppTestBase {
    /**
     * Banner ids: tapping the first banner passes WEEKLY to the hot list, tapping the second
     * passes DANCE to the activity screen, and the activity test publishes under DANCE.
     */
    static final String WEEKLY = "5756a2c0bba7983e45a87601", DANCE = "5756a2c0bba7983e45a87602";

    /** The seed's categories and banners show; a row opens its category list; the banner advances by itself and a tap opens the page it shows. */
    @Test
    public void categoriesAndBannersOpenTheirScreens() throws Exception {
        BoActivity a = HomeFeedTest.home(0);
        HomeFeedTest.tab(a, 1).performClick();
        settle();
        final RecyclerView cats = (RecyclerView) a.findViewById(R.id.cat_list);
        final ViewPager banner = (ViewPager) a.findViewById(R.id.pager);
        // Adapter items and laid-out rows must both reach 6, because getChildAt below needs real
        // row views; the banner must also have at least two pages built.
        waitFor(() -> count(cats) == 6 && cats.getChildCount() == 6 && banner.getVisibility() == View.VISIBLE
                && banner.getChildCount() >= 2);
        assertEquals("热门", text(cats.getChildAt(0), R.id.tv_name));
        assertEquals("Funny", text(cats.getChildAt(1), R.id.tv_en_name));
        // The fetched categories are also stored in UserSession as JSON, checked here by a
        // category name that these rows do not show.
        assertTrue(UserSession.getCategoryListJson().contains("萌宠"));

        cats.getChildAt(1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CatVideoListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("搞笑", next.getStringExtra("cat_name"));
        // The row passes its Chinese name as cat_name and its id as id; the English name shown on
        // the row is not part of the intent.
        assertEquals(FUNNY, next.getStringExtra("id"));

        // the banner advances a page every 5 s of looper time, and after a swipe goes on from the page swiped to
        int page = banner.getCurrentItem();
        // Five seconds of looper time fire the banner's delayed step exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(page + 1, banner.getCurrentItem());
        // A tap at the centre of the page now shown, page+1, opens HotActivity with that banner's
        // id and tag.
        next = touch(a, banner, 0.5f, 0.5f);
        assertEquals(HotActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WEEKLY, next.getStringExtra("id"));
        assertEquals("本周热门", next.getStringExtra("tag"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(page + 2, banner.getCurrentItem());
        // Down at 0.2 of the width, through 0.3, lifted at 0.8: the finger drags right, which
        // moves the pager back one page, from page+2 to page+1.
        touch(a, banner, 0.2f, 0.3f, 0.8f);
        assertEquals(page + 1, banner.getCurrentItem());
        // 4900 ms after the swipe the page is unchanged, and 100 ms later it steps. This shows the
        // 5 s wait restarted at the swipe rather than keeping the earlier schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(page + 1, banner.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(page + 2, banner.getCurrentItem());
        // page+2 shows the second banner, whose tap opens ActivitiesActivity.
        next = touch(a, banner, 0.5f, 0.5f);
        assertEquals(ActivitiesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(DANCE, next.getStringExtra("id"));
        assertEquals("夏日舞蹈", next.getStringExtra("tag"));
    }

    /** Leaving before the banners arrive: their reply is dropped, with no crash. */
    @Test
    public void bannerReplyAfterLeavingIsDropped() throws Exception {
        ActivityController<BoActivity> c = Robolectric.buildActivity(BoActivity.class).setup();
        HomeFeedTest.tab(c.get(), 1).performClick();
        // Running the pending transactions attaches the explore fragment now, so its banner
        // request goes out before the activity is destroyed. settle then delivers the reply to a
        // screen that is gone, and the test passes if nothing throws.
        c.get().getFragmentManager().executePendingTransactions();
        c.destroy();
        settle();
    }

    /** A finger down, moved through and lifted at these fractions of the view's width, at half its height; returns the activity it started, if any. */
    static Intent touch(BoActivity a, View v, float... xs) {
        // All events share the down time t and are 20 ms apart at half the view's height. The
        // first is DOWN, the last UP and any between MOVE, so 0.5f, 0.5f is a tap at the centre.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xs[i] * v.getWidth(), v.getHeight() / 2f, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // Idling runs the click or page change the gesture posted; getNextStartedActivity returns
        // null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** A category's list shows that category's posts only, newest first; offline it says so. */
    @Test
    public void categoryListShowsItsPosts() throws Exception {
        String[] alice = newUser("13800000001", "Alice", "secret1");
        publish(this, alice[0], "搞笑一", FUNNY, null);
        publish(this, alice[0], "热门一", HOT, null);
        publish(this, alice[0], "搞笑二", FUNNY, null);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CatVideoListActivity.class)
                .putExtra("cat_name", "搞笑").putExtra("id", FUNNY);
        CatVideoListActivity c = Robolectric.buildActivity(CatVideoListActivity.class, i).setup().get();
        final RecyclerView list = (RecyclerView) c.findViewById(R.id.recycler_view);
        // Two of the three posts are in FUNNY, so the list must settle at two rows without the HOT
        // post.
        waitFor(() -> count(list) == 2 && list.getChildCount() > 0);
        // Newest first, so 搞笑二 leads; titles are compared with the trailing space the row shows.
        assertEquals("搞笑二 ", text(list.getChildAt(0), R.id.tv_title));
        assertEquals("搞笑", c.getActionBar().getTitle());

        // A second screen built after going offline must report the failure as a toast, read after
        // settle lets the failed call land.
        HomeFeedTest.offline();
        Robolectric.buildActivity(CatVideoListActivity.class, i).setup();
        settle();
        assertEquals(c.getString(R.string.msg_network_unreachable), ShadowToast.getTextOfLatestToast());
    }

    /** A pull to refresh while the next page loads shows the first page alone, even when the older page answers first. */
    @Test
    public void refreshDuringLoadMoreShowsTheFirstPage() throws Exception {
        String[] alice = newUser("13800000001", "Alice", "secret1");
        // Eleven posts: the first page holds ten, 搞笑10 down to 搞笑1, which leaves 搞笑0 for the next
        // page.
        for (int n = 0; n < 11; n++)
            publish(this, alice[0], "搞笑" + n, FUNNY, null);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CatVideoListActivity.class)
                .putExtra("cat_name", "搞笑").putExtra("id", FUNNY);
        CatVideoListActivity c = Robolectric.buildActivity(CatVideoListActivity.class, i).setup().get();
        final RecyclerView list = (RecyclerView) c.findViewById(R.id.recycler_view);
        waitFor(() -> count(list) == 10 && list.getChildCount() > 0);
        // from now on the next page answers after 300 ms, the first page after 800 ms
        Field f = BoApplication.class.getDeclaredField("client");
        f.setAccessible(true);
        OkHttpClient client = (OkHttpClient) f.get(null);
        f.set(null, client.newBuilder().addInterceptor(chain -> {
            try {
                // URLs with before= are next-page loads and wait 300 ms; all others, here the
                // refresh's first page, wait 800 ms. The older page therefore answers 500 ms
                // before the refresh.
                Thread.sleep(chain.request().url().toString().contains("before=") ? 300 : 800);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            // Scrolling to the tenth row starts the next-page load, and refresh is called while
            // that load is still in flight.
            list.scrollToPosition(9);
            shadowOf(Looper.getMainLooper()).idle();
            c.refresh();
            // 1500 ms covers both delays; settle then hands the replies queued from okhttp's
            // threads to the main looper.
            Thread.sleep(1500);
            settle();
        } finally {
            // Restored in finally, so a failure inside the block does not leave the delaying
            // client in place for later tests.
            f.set(null, client);
        }
        // Exactly ten rows with 搞笑10 on top is the first page alone; the next page that answered
        // earlier was not kept alongside it.
        assertEquals(10, count(list));
        assertEquals("搞笑10 ", text(HomeFeedTest.row(list, 0), R.id.tv_title));
    }

    /** The hot list shows the banner's tag in its header above the hot category's posts. */
    @Test
    public void hotListShowsTagHeaderAndHotPosts() throws Exception {
        String[] alice = newUser("13800000001", "Alice", "secret1");
        publish(this, alice[0], "热门一", HOT, null);
        publish(this, alice[0], "搞笑一", FUNNY, null);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HotActivity.class)
                .putExtra("id", WEEKLY).putExtra("title", "本周热门").putExtra("tag", "本周热门")
                .putExtra("cover", server.baseUrl() + "media/seed/" + WEEKLY + ".jpg");
        final HotActivity h = Robolectric.buildActivity(HotActivity.class, i).setup().get();
        final RecyclerView list = (RecyclerView) h.findViewById(R.id.recycler);
        // Two items: the header, and at position 1 the one HOT post; the FUNNY post stays out.
        waitFor(() -> count(list) == 2 && list.getChildCount() == 2);
        assertEquals("本周热门", ((TextView) h.findViewById(R.id.tv_tab)).getText().toString());
        assertEquals("热门一 ", text(list.getChildAt(1), R.id.tv_title));
    }

    /** The activity's detail and both tabs load; deploy opens the rules; joining asks to log in, then offers the recorder. */
    @Test
    public void activityDetailTabsRulesAndJoin() throws Exception {
        String[] alice = HomeFeedTest.login(this, "13800000001", "Alice");
        publish(this, alice[0], "跳起来 #夏日舞蹈", FUNNY, DANCE);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitiesActivity.class)
                .putExtra("id", DANCE).putExtra("title", "夏日舞蹈挑战").putExtra("tag", "夏日舞蹈")
                .putExtra("cover", server.baseUrl() + "media/seed/" + DANCE + ".jpg");
        final ActivitiesActivity act;
        synchronized (server) { // rules tapped before the details arrive open empty
            // The first deploy tap and the rules screen built from the intent it started both run
            // inside this block, before waitFor idles the looper for any reply.
            act = Robolectric.buildActivity(ActivitiesActivity.class, i).setup().get();
            act.doDeploy(null);
            Robolectric.buildActivity(ActivitiesInfoActivity.class, shadowOf(act).getNextStartedActivity()).setup();
        }
        // A people count of 1 matches the single post seeded under DANCE; each of the two tab
        // lists must reach 2 items.
        waitFor(() -> text(act.getWindow().getDecorView(), R.id.tv_people_num).equals("1")
                && count(page(act, ItemListFragment.class).recyclerView) == 2 && count(page(act, TaggedItemListFragment.class).recyclerView) == 2);
        assertTrue(text(act.getWindow().getDecorView(), R.id.tv_content).contains("拍一段舞蹈视频"));

        // With the details loaded, a second deploy passes their rules text to the info screen,
        // which now shows it.
        act.doDeploy(null);
        Intent info = shadowOf(act).getNextStartedActivity();
        ActivitiesInfoActivity rules = Robolectric.buildActivity(ActivitiesInfoActivity.class, info).setup().get();
        assertTrue(((TextView) rules.findViewById(R.id.tv_content)).getText().toString().contains("拍一段舞蹈视频"));

        // An empty token counts as logged out, so join shows the go-to-login alert instead of the
        // recorder choice.
        UserSession.saveToken("");
        act.btnClick(null);
        assertEquals(act.getString(R.string.go_to_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        UserSession.saveToken(alice[0]);
        act.btnClick(null);
        // In the join dialog, tv_take leads to the recorder, which receives the activity's id.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take).performClick();
        Intent rec = shadowOf(act).getNextStartedActivity();
        assertEquals(FFmpegRecorderActivity.class.getName(), rec.getComponent().getClassName());
        assertEquals(DANCE, rec.getStringExtra("id"));
    }
}
