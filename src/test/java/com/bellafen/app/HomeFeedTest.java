/*
 * Robolectric tests for the launcher activity's home feed, its bottom tabs, the main pager screen,
 * and the cursor paging of both the feed and the own-posts list, all run against the test server
 * that AppTestBase exposes. The static helpers create data through that server's API and upload
 * endpoint. They then start the activity and poll with waitFor until the list shows the expected
 * rows. Local state is shared across calls: UserSession storage decides which user the app runs
 * as, and requests() swaps the static client field of BoApplication, so it has to be called before
 * the activity to be observed is started.
 */
package com.bellafen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.LoginActivity;
import com.bellafen.app.activity.MainActivity;
import com.bellafen.app.activity.SettingActivity;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.fragments.LayoutPaneFragment;
import com.bellafen.app.fragments.VideoListFragment;
import com.bellafen.app.phoenix.PullToRefreshView;
import com.bellafen.app.util.PrefKeys;
import com.bellafen.app.util.PrefsManager;
import com.bellafen.app.util.UserSession;

import com.google.common.util.concurrent.MoreExecutors;

import im.ene.lab.toro.widget.ToroVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFeedTest extends AppTestBase {
    /**
     * Category ids that publish sends as the category field; the tests only need two distinct
     * values.
     */
    static final String HOT = "57551c1ebba7983e45a8753d", FUNNY = "57551c1ebba7983e45a8753e";

    // ---- helpers shared by the feed, explore and video tests ----

    /** Registers a user and stores the session as the login screen does; returns {token, user_id}. */
    static String[] login(AppTestBase t, String phone, String nick) throws Exception {
        // Saving the token, user id and nickname into UserSession gives the app the same local
        // session the login screen leaves, so screens started afterwards run as this user; newUser
        // alone only creates the account on the server.
        String[] u = t.newUser(phone, nick, "secret1");
        UserSession.saveToken(u[0]);
        UserSession.saveUserId(u[1]);
        UserSession.saveNickname(nick);
        return u;
    }

    /** Publishes a post as the preview screen does: the file goes to the Qiniu stand-in, then POST records. Returns its id. */
    static String publish(AppTestBase t, String token, String title, String cat, String activity) throws Exception {
        // The upload token is fetched with the user's API token and becomes the first form field
        // of the upload.
        String up = t.api("GET", "qiniu/token", token, null).getJSONObject("content").getString("token");
        // Key and boundary both come from System.nanoTime, so two publishes in one test never
        // reuse a file key, e.g. v81234567890.mp4 and then one with a larger number.
        String key = "v" + System.nanoTime() + ".mp4", b = "b" + System.nanoTime();
        StringBuilder s = new StringBuilder();
        // Each of the three fields, in the order token, key, file, becomes one part: the boundary
        // line, a Content-Disposition header naming the field, a blank line, the value, then CRLF.
        for (String[] f : new String[][]{{"token", up}, {"key", key}, {"file", "\0\0\0\30ftypmp42 video"}})
            s.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
                    .append("\"\r\n\r\n").append(f[1]).append("\r\n");
        // The closing delimiter, the boundary followed by two dashes, marks the end of the last
        // part; without it the body has no terminator.
        s.append("--").append(b).append("--\r\n");
        // A plain HttpURLConnection is used instead of the app's OkHttp client, so the URL list
        // from requests() never contains the upload.
        HttpURLConnection c = (HttpURLConnection) new URL(t.server.baseUrl() + "upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        // ISO-8859-1 turns each char of the body into exactly one byte, so the control characters
        // in the file value are sent unchanged.
        c.getOutputStream().write(s.toString().getBytes("ISO-8859-1"));
        // Reading the response code sends the request; requiring 200 makes sure the file exists
        // before a record names it.
        assertEquals(200, c.getResponseCode());
        // The record refers to the uploaded file by the same key, passed as video_slug.
        JSONObject post = new JSONObject().put("video_slug", key).put("title", title).put("category", cat);
        if (activity != null)
            post.put("activity_id", activity);
        // The new post's id is read from content.id of the records response; callers use it to
        // match feed items and paging cursors.
        return t.api("POST", "records", token, post.toString()).getJSONObject("content").getString("id");
    }

    /** The URLs the app requests from now on (an interceptor on the app's own HTTP client). */
    static List<String> requests() throws Exception {
        // Synchronized because the interceptor adds URLs from OkHttp's dispatcher threads while
        // the test thread reads the list.
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        // The static field is read and replaced by reflection; newBuilder keeps the existing
        // client's configuration and only adds the interceptor, so only calls made after this swap
        // are recorded.
        Field f = BoApplication.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(null, ((OkHttpClient) f.get(null)).newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                // The full URL, query included, is recorded so tests can match exact cursor
                // requests such as api/newsfeed?before=<id>.
                urls.add(chain.request().url().toString());
                return chain.proceed(chain.request());
            }
        }).build());
        return urls;
    }

    /** Starts the launcher screen and waits until the home list holds that many cards. */
    static BoActivity home(final int cards) throws Exception {
        BoActivity a = Robolectric.buildActivity(BoActivity.class).setup().get();
        final RecyclerView list = feed(a);
        // count is -1 until an adapter is set, so home(0) still waits for the adapter to exist.
        // For cards above zero, the extra child check requires a laid-out card, letting callers
        // use getChildAt(0) straight away.
        waitFor(() -> count(list) == cards && (cards == 0 || list.getChildCount() > 0));
        return a;
    }

    /** The rows the list's adapter holds, or -1 while it has none. */
    static int count(RecyclerView list) {
        // Returning -1 lets callers tell a list that has not loaded yet from one that loaded zero
        // rows.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    static RecyclerView feed(Activity a) {
        // The lookup is scoped to the pull_to_refresh view, so it returns the recycler_view inside
        // it and not another view with that id elsewhere in the window.
        return (RecyclerView) a.findViewById(R.id.pull_to_refresh).findViewById(R.id.recycler_view);
    }

    /** The row shown for that adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        settle();
        // settle runs first so the layout reflects the scroll. Children are indexed from the first
        // visible row, so the child is position minus first visible position: position 10 with row
        // 8 first visible is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View tab(BoActivity a, int i) {
        // The click target is the ripple view inside the i-th bar child. In these tests index 1
        // shows the explore view, 2 asks to log in when logged out, 3 and 4 open login when logged
        // out, and 4 opens the account screens when logged in.
        return ((BottomNavigationBar) a.findViewById(R.id.bottomLayout)).getChildAt(i).findViewById(R.id.ripple);
    }

    /** The device loses its network. */
    static void offline() {
        // Only the connectivity report changes: ConnectivityManager then has no active network,
        // while HTTP calls to the test server are not blocked, so any change in behaviour comes
        // from the app reading that report.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    static JSONObject serverPost(AppTestBase t, String id) throws Exception {
        // The newsfeed is fetched without a token; items are searched by id, and null is returned
        // when the post is not among them.
        JSONArray items = t.api("GET", "newsfeed", null, null).getJSONObject("content").getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("id").equals(id))
                return items.getJSONObject(i);
        return null;
    }

    // ---- bottom tabs ----

    @Test
    public void exploreTabSwitchesAndLoggedOutTabsOpenLogin() throws Exception {
        // The post's author is created without saving a session, so the app stays logged out while
        // the feed still has one card.
        publish(this, newUser("13800000001", "Alice", "secret1")[0], "播放中", HOT, null);
        BoActivity a = home(1);
        BottomNavigationBar bar = (BottomNavigationBar) a.findViewById(R.id.bottomLayout);
        // from home, the logged-out tabs open login and leave the home video playing
        final ToroVideoView video = (ToroVideoView) feed(a).getChildAt(0).findViewById(R.id.video);
        // Waits until the first card's video is active, so autoplay has started before any tab is
        // tapped.
        waitFor(video::isActive);
        // getNextStartedActivity consumes the intent it returns, so each of tabs 3 and 4 is
        // checked for its own LoginActivity start, and the home video stays active through both.
        for (int i : new int[]{3, 4}) {
            tab(a, i).performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(video.isActive());
        }
        // Tab 1 selects explore: the bar reports index 1, the explorer view shows and the feed is
        // hidden.
        tab(a, 1).performClick();
        settle();
        assertEquals(1, bar.getSelected());
        assertTrue(a.findViewById(R.id.sv_explorer).isShown());
        assertFalse(a.findViewById(R.id.pull_to_refresh).isShown());

        // From explore, the logged-out tabs still open login and the selection stays on 1, so
        // explore remains shown.
        for (int i : new int[]{3, 4}) {
            tab(a, i).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, bar.getSelected());
        }
        assertTrue(a.findViewById(R.id.sv_explorer).isShown());
        // Returning to tab 0 makes the home video active again.
        tab(a, 0).performClick();
        waitFor(video::isActive);
    }

    // ---- MainActivity and LayoutPaneFragment ----

    @Test
    public void mainActivityPagerAndAvatarPopup() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().b());
        // Tapping R.id.view opens a popup menu; while logged out it shows the login label and the
        // mute label checked below.
        a.findViewById(R.id.view).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View menu = popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals("登录", text(menu, R.id.tv_username));
        assertEquals("静音", text(menu, R.id.tv_mute));

        // The login row starts LoginActivity and dismisses the popup.
        menu.findViewById(R.id.ll_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(popup.isShowing());

        // Each tap builds a fresh popup, so the latest one is fetched again; after the mute row
        // stores MUTE_KEY as true, the next popup shows the other mute label.
        a.findViewById(R.id.view).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_mute).performClick();
        assertTrue(PrefsManager.getInstance().getBoolean(PrefKeys.MUTE_KEY, false));
        a.findViewById(R.id.view).performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("取消静音", text(menu, R.id.tv_mute));
        // The settings row starts SettingActivity.
        menu.findViewById(R.id.ll_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        LayoutPaneFragment pane = LayoutPaneFragment.newInstance(R.layout.fragment_demo);
        // commitNow runs the transaction synchronously, so the fragment's view exists for the
        // assertion right after.
        a.getFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
        assertNotNull(pane.getView().findViewById(R.id.item_title));
    }

    // ---- home feed ----

    @Test
    public void publishedPostsShowAsCardsAndAreCached() throws Exception {
        String[] alice = newUser("13800000001", "Alice", "secret1");
        publish(this, alice[0], "第一条", HOT, null);
        publish(this, alice[0], "第二条 #夏天", FUNNY, null);
        // Newest first: the second post is card 0. Its shown title carries one trailing space
        // after the published text, as the cached title in cachedFeedShowsWithoutNetwork does too,
        // and every counter of a new post is zero.
        BoActivity a = home(2);
        View card = feed(a).getChildAt(0);
        assertEquals("第二条 #夏天 ", text(card, R.id.tv_title));
        assertEquals("Alice", text(card, R.id.tv_nickname));
        assertEquals("0次播放", text(card, R.id.tv_play_count));
        assertEquals("0", text(card, R.id.atv_vote_num));
        assertEquals("0", text(card, R.id.tv_video_function_commit));
        // The loaded feed is written to UserSession's home list cache, which holds the older post
        // as well.
        assertTrue(UserSession.getHomeListJson().contains("第一条"));
    }

    @Test
    public void cachedFeedShowsWithoutNetwork() throws Exception {
        String[] alice = newUser("13800000001", "Alice", "secret1");
        publish(this, alice[0], "缓存的视频", HOT, null);
        // The cache is filled from the server while only the first post exists; the second publish
        // leaves the server with two posts and the cache with one.
        UserSession.saveHomeListJson(api("GET", "newsfeed", null, null).getJSONObject("content").getJSONArray("items").toString());
        publish(this, alice[0], "新视频", HOT, null);
        offline();
        // Offline, the launcher shows the single cached card, and after settle the count is still
        // 1 even though the server holds two posts.
        BoActivity a = home(1);
        settle();
        assertEquals(1, count(feed(a)));
        assertEquals("缓存的视频 ", text(feed(a).getChildAt(0), R.id.tv_title));
    }

    @Test
    public void expiredTokenLogsOutWithReloginToast() throws Exception {
        // A token the server does not know, plus a user id, so the app starts as logged in and its
        // first call is refused.
        UserSession.saveToken("expired");
        UserSession.saveUserId("someone");
        // A cached feed, and the app's calls answered on the thread that sends them: the 401 lands
        // before the main looper runs the cache display that was queued before the request.
        UserSession.saveHomeListJson("[]");
        Field f = BoApplication.class.getDeclaredField("client");
        f.setAccessible(true);
        // A dispatcher over a direct executor runs each enqueued call on the thread that enqueues
        // it, the ordering the comment above relies on.
        f.set(null, ((OkHttpClient) f.get(null)).newBuilder()
                .dispatcher(new Dispatcher(MoreExecutors.newDirectExecutorService())).build());
        BoActivity a = Robolectric.buildActivity(BoActivity.class).setup().get();
        // Waits until the session is cleared and the latest toast is the logout text; the relogin
        // toast must also have been shown, and the stored user id is left empty.
        waitFor(() -> !UserSession.isLoggedIn() && "已登出".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.pls_relogin)));
        assertEquals("", UserSession.getUserId());
        settle();
        // After the refused load, the pull-to-refresh indicator is not left spinning.
        assertFalse(((PullToRefreshView) a.findViewById(R.id.pull_to_refresh)).isRefreshing());
    }

    @Test
    public void autoplayRecordsOnePlay() throws Exception {
        String[] alice = newUser("13800000001", "Alice", "secret1");
        final String id = publish(this, alice[0], "自动播放", HOT, null);
        home(1);
        // Autoplay of the single card must raise the server's play_counts to 1; the check after
        // settle shows that further playback does not record a second play.
        waitFor(() -> serverPost(this, id).getInt("play_counts") == 1);
        settle();
        assertEquals(1, serverPost(this, id).getInt("play_counts"));
    }

    // ---- paging cursors: the next page asks before the last item's id; an empty page ends paging only in the account lists ----

    @Test
    public void pagingCursors() throws Exception {
        // login saves the session, so tab 4 later opens Alice's own list rather than login.
        String[] alice = login(this, "13800000001", "Alice");
        List<String> ids = new ArrayList<String>();
        // ids[0] is the oldest post and ids[10] the newest.
        for (int i = 0; i < 11; i++)
            ids.add(publish(this, alice[0], "视频" + i, HOT, null));
        // a followed user reposts the oldest post: the feed lists it once, at the top, as the repost
        String[] carol = newUser("13800000003", "Carol", "secret1");
        AccountTest.follow(this, alice, carol[1]);
        api("POST", "posts/" + ids.get(0) + "/repost", carol[0], "{}");
        // Called before the launcher starts, so every feed request the launcher makes is recorded.
        List<String> urls = requests();
        // The first page has 10 cards: the repost of ids[0] on top, then ids[10] down to ids[2].
        // Its last item is ids[2], so scrolling to row 9 asks before=ids[2]. That page adds only
        // ids[1], since ids[0] already shows as the repost, giving 11 rows; the next cursor,
        // ids[1], adds nothing.
        final BoActivity a = home(10);
        final RecyclerView list = feed(a);
        assertEquals("由 Carol 转发", text(row(list, 0), R.id.tv_repost_info));
        list.scrollToPosition(9);
        waitFor(() -> count(list) == 11);
        assertTrue(urls.contains(server.baseUrl() + "api/newsfeed?before=" + ids.get(2)));
        list.scrollToPosition(10);
        settle();
        assertTrue(urls.contains(server.baseUrl() + "api/newsfeed?before=" + ids.get(1)));
        assertEquals(11, count(list));
        // Scrolling away and back keeps 11 rows, so a repeated page adds no duplicate rows.
        list.scrollToPosition(0);
        settle();
        list.scrollToPosition(10);
        settle();
        assertEquals(11, count(list));
        // Tapping the iv_bellafen view scrolls the feed back to its first row.
        a.findViewById(R.id.iv_bellafen).performClick();
        settle();
        assertEquals(0, list.getFirstVisiblePosition());

        // the own "已发布" list: 11 posts and an empty third page, after which scrolling asks nothing more
        tab(a, 4).performClick();
        // VideoListFragment exposes its list through a static field, read here once the own list
        // has 11 rows.
        waitFor(() -> count(VideoListFragment.recyclerView) == 11);
        final RecyclerView own = VideoListFragment.recyclerView;
        own.scrollToPosition(10);
        // Scrolling near the end loads one more row, 12 in all.
        waitFor(() -> count(own) == 12);
        // Scrolling to the last row asks before the oldest post, ids[0], and that page comes back
        // empty.
        own.scrollToPosition(11);
        settle();
        String last = server.baseUrl() + "api/records?before=" + ids.get(0);
        assertEquals(1, Collections.frequency(urls, last));
        own.scrollToPosition(0);
        settle();
        own.scrollToPosition(11);
        settle();
        // After the empty page, scrolling back to the top and to the end again must not send that
        // request a second time.
        assertEquals(1, Collections.frequency(urls, last));
    }
}
