/*
 * Drives the account tab against the local API server. One user publishes a post, reposts and
 * favours another user's posts, and picks a category; the second user publishes and follows the
 * first. The test checks that a logged-out tap goes to login, then the profile counts and all
 * three lists. It then checks that pulls are refused after a server-side logout, and that the
 * avatar opens the profile editor. The static helpers build this state through plain API calls and
 * read the screen by collecting TextView texts.
 */
package com.bellafen.app;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.LoginActivity;
import com.bellafen.app.activity.UserInfoModActivity;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.fragments.AccountFragment;
import com.bellafen.app.fragments.FavoriteVideoFragment;
import com.bellafen.app.fragments.ForwardListFragment;
import com.bellafen.app.fragments.VideoListFragment;
import com.bellafen.app.util.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {
    /**
     * Category id sent with every post published here and chosen as the user's one category in the
     * profile update.
     */
    static final String CAT = "57551c1ebba7983e45a8753d";

    /** Publishes a post through the API (a stored file stands for the uploaded video); returns its id. */
    static String publish(AppTestBase t, String token, String title) throws Exception {
        JSONObject body = new JSONObject().put("video_slug", "seed/avatar.png").put("title", title).put("category", CAT);
        // The reply's content object carries the new post's id, which the test then uses in
        // posts/<id>/repost and posts/<id>/fav.
        return t.api("POST", "records", token, body.toString()).getJSONObject("content").getString("id");
    }

    static void follow(AppTestBase t, String[] who, String whomId) throws Exception {
        // who is a {token, user_id} pair from newUser: the request goes under who's id with who's
        // token and names whomId as the followed user.
        t.api("POST", "relation/" + who[1] + "/follow/", who[0], "{\"followed\":\"" + whomId + "\"}");
    }

    /** Logs a registered user in the way the login screen stores it. */
    static void logIn(String[] user) {
        // Both values come from the pair newUser returns, token at index 0 and user id at index 1.
        UserSession.saveToken(user[0]);
        UserSession.saveUserId(user[1]);
    }

    /** All texts shown under a view, each followed by '|'. */
    static String texts(View v) {
        // Recursion stops at a TextView, and a ViewGroup adds its children's texts in child order.
        // A row holding texts A and B gives "A|B|"; a view with no texts gives an empty string.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Wrapped in a Callable so that waitFor re-reads the view tree after each looper pass instead
     * of checking a snapshot.
     */
    static Callable<Boolean> shows(final View v, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return texts(v).contains(text);
            }
        };
    }

    /** A finger pulls the view down from near its top and lets go. */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 40 and 200, and lifts at 200, each event 20 ms after the last and
        // at the view's horizontal centre: a 190-pixel drag that starts near the top.
        int[] ys = {10, 40, 200, 200};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, v.getWidth() / 2f, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void tapTab(BoActivity activity, int tab) {
        ((BottomNavigationBar) activity.findViewById(R.id.bottomLayout)).getChildAt(tab).findViewById(R.id.ripple).performClick();
        // Idling the main looper runs what the click posted, such as the fragment switch, before
        // the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownAccountTabShowsProfileCountsAndTheThreeLists() throws Exception {
        String[] me = newUser("13800000001", "小明", "secret1");
        String[] red = newUser("13800000002", "小红", "secret2");
        publish(this, me[0], "我的第一个视频");
        String reposted = publish(this, red[0], "被转发的视频");
        String faved = publish(this, red[0], "被收藏的视频");
        api("POST", "posts/" + reposted + "/repost", me[0], "{}");
        api("POST", "posts/" + faved + "/fav", me[0], "{}");
        follow(this, red, me[1]);
        api("POST", "user/" + me[1] + "/update_profile/category/", me[0], "{\"categories\":[{\"id\":\"" + CAT + "\"}]}");

        // logged out, the tab opens the login screen and the selection stays on home
        BoActivity activity = Robolectric.buildActivity(BoActivity.class).setup().get();
        tapTab(activity, 4);
        // The next started activity shows whether the tap was redirected; the selected index must
        // stay 0.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ((BottomNavigationBar) activity.findViewById(R.id.bottomLayout)).getSelected());

        logIn(me);
        tapTab(activity, 4);
        View account = AccountFragment.instance.getView();
        waitFor(shows(account.findViewById(R.id.tv_nickname), "小明"));
        // Fans 1 comes from the second user's follow, follows 0 because this user follows nobody,
        // and follow type 1 matches the single category set in the profile update.
        assertEquals("1", text(account, R.id.tv_fans_count));
        assertEquals("0", text(account, R.id.tv_follow_count));
        assertEquals("1", text(account, R.id.tv_follow_type));
        waitFor(shows(VideoListFragment.recyclerView, "我的第一个视频"));
        waitFor(shows(ForwardListFragment.recyclerView, "被转发的视频"));
        waitFor(shows(FavoriteVideoFragment.recyclerView, "被收藏的视频"));

        // signed out elsewhere, a pull on each list is refused, and its spinner stops
        api("GET", "user/logout/" + me[0] + "/", me[0], null);
        for (RecyclerView list : new RecyclerView[]{VideoListFragment.recyclerView, ForwardListFragment.recyclerView, FavoriteVideoFragment.recyclerView}) {
            // The pull goes to each list's parent layout, because that layout, not the list,
            // watches for the refresh gesture.
            SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
            pull(layout);
            // The spinner running right after the pull shows the gesture started a refresh; settle
            // then lets the refused reply arrive, after which the spinner must have stopped.
            assertTrue(layout.isRefreshing());
            settle();
            assertFalse(layout.isRefreshing());
        }

        account.findViewById(R.id.iv_avatar).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoModActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("小明", next.getStringExtra("nickname"));
        // The avatar URL must lie under the server's media path, which shows the editor receives
        // the stored avatar rather than an empty value.
        assertTrue(next.getStringExtra("header_url").startsWith(server.baseUrl() + "media/"));
    }
}
