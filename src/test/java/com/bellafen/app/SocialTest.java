/*
 * Robolectric tests for the social screens (another user's profile, the follow button, the fans
 * and follow lists, and notifications), run against a test server that api() calls. Each test
 * seeds users, posts, follows and reposts with direct API calls, logs in where it needs to, then
 * builds the activity. It then polls with waitFor until a list, a toast or the server's state
 * matches. The static helpers build profile intents, find a shown row by its text, make the
 * polling conditions, and mimic scrolling or rebinding so the tests can tap row buttons. The user
 * arrays hold the token at index 0 and the user id at index 1, as every api and profile call uses
 * them.
 */
package com.bellafen.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.FansListActivity;
import com.bellafen.app.activity.FollowListActivity;
import com.bellafen.app.activity.UserActivity;
import com.bellafen.app.activity.VideoActivity;
import com.bellafen.app.fragments.UserRepostListFragment;
import com.bellafen.app.fragments.UserVideoListFragment;
import com.like.LikeButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.bellafen.app.AccountTest.follow;
import static com.bellafen.app.AccountTest.logIn;
import static com.bellafen.app.AccountTest.publish;
import static com.bellafen.app.AccountTest.shows;
import static com.bellafen.app.AccountTest.tapTab;
import static com.bellafen.app.AccountTest.text;
import static com.bellafen.app.AccountTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialTest extends AppTestBase {

    /**
     * The intent carries only the user_id and user_name extras and names no component;
     * Robolectric.buildActivity supplies the class.
     */
    static Intent profile(String id, String name) {
        return new Intent().putExtra("user_id", id).putExtra("user_name", name);
    }

    /** The shown row (a list child) whose texts contain the text, or null. */
    static View row(ListView list, String text) {
        // Only attached children are searched, so a row scrolled off screen is not found; the
        // first match wins.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /**
     * The condition is false while no adapter is set and true only at an exact count, so waitFor
     * keeps polling until loading has settled on n rows.
     */
    static Callable<Boolean> count(final RecyclerView list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == n;
            }
        };
    }

    /**
     * Only the latest toast is compared; while no toast has been shown, getTextOfLatestToast gives
     * null and equals returns false.
     */
    static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** Scrolls to the last row, as a user does, until the list holds n rows, and shows the last of them. */
    static void scrollToEndUntil(ListView list, int n) throws Exception {
        // Selecting the last row reaches the end of the list, as a user scrolling down does, which
        // asks for the next page; idle runs the work posted to the main thread.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(count((RecyclerView) list, n));
        // Selecting row n - 1 lays out the newly loaded last row so that row() and shows() can
        // find it among the attached children.
        list.setSelection(n - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the server, with user a's token, whether a follows bId, and compares followed_or_not
     * with expected; a mismatch keeps waitFor polling.
     */
    private Callable<Boolean> follows(final String[] a, final String bId, final boolean expected) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return expected == api("GET", "relation/viewprofile/" + bId + "/", a[0], null)
                        .getJSONObject("content").getBoolean("followed_or_not");
            }
        };
    }

    @Test
    public void otherUsersProfileShowsCountsAndPagesItsPostsAndReposts() throws Exception {
        String[] me = newUser("13800000001", "小明", "secret1");
        String[] red = newUser("13800000002", "小红", "secret2");
        // Eleven of each, one more than a ten-row page, so the eleventh video and repost only
        // appear after loading the next page.
        for (int i = 1; i <= 11; i++) {
            publish(this, red[0], "小红的视频" + i);
            api("POST", "posts/" + publish(this, me[0], "被转发" + i) + "/repost", red[0], "{}");
        }
        // Because me is red's only follower, red's header should show one fan, zero follows and a
        // liked follow icon.
        follow(this, me, red[1]);
        logIn(me);

        UserActivity activity = Robolectric.buildActivity(UserActivity.class, profile(red[1], "小红")).setup().get();
        View header = activity.findViewById(R.id.header);
        waitFor(shows(header.findViewById(R.id.tv_nickname), "小红"));
        assertEquals("1", text(header, R.id.tv_fans_count));
        assertEquals("0", text(header, R.id.tv_follow_count));
        assertTrue(((LikeButton) header.findViewById(R.id.iv_follow_ico)).isLiked());

        // newest first, ten a page after the header row; reaching the end loads the eleventh
        RecyclerView videos = page(activity, UserVideoListFragment.class).recyclerView, reposts = page(activity, UserRepostListFragment.class).recyclerView;
        // Worked count: the header row plus the first page of ten videos gives 11; after scrolling
        // to the end the list holds 12.
        waitFor(count(videos, 11));
        assertTrue(texts(videos).contains("小红的视频11"));
        // a second profile opened on top leaves this one's lists its own
        UserActivity own = Robolectric.buildActivity(UserActivity.class, profile(me[1], "小明")).setup().get();
        scrollToEndUntil(videos, 12);
        waitFor(count(reposts, 11));
        scrollToEndUntil(reposts, 12);
        // Lists run newest first, so 被转发1 is the oldest repost and sits only on the second page;
        // the title text ends with a space.
        waitFor(shows(reposts, "被转发1 "));

        // Opening one's own profile titles it with the 自己 suffix and hides the follow icon.
        assertEquals("小明(自己)", own.getActionBar().getTitle());
        assertEquals(View.GONE, own.findViewById(R.id.iv_follow_ico).getVisibility());
    }

    @Test
    public void followButtonAsksALoggedOutUserToLogInAndFollowsAndUnfollows() throws Exception {
        String[] me = newUser("13800000001", "小明", "secret1");
        String[] red = newUser("13800000002", "小红", "secret2");

        UserActivity activity = Robolectric.buildActivity(UserActivity.class, profile(red[1], "小红")).setup().get();
        View header = activity.findViewById(R.id.header);
        waitFor(shows(header.findViewById(R.id.tv_nickname), "小红"));
        // While logged out, the tap shows a dialog asking the user to log in instead of following.
        header.findViewById(R.id.iv_follow_ico).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.go_to_login), shadowOf(dialog).getMessage().toString());

        logIn(me);
        // The activity is built again after logIn so that it starts with the session.
        activity = Robolectric.buildActivity(UserActivity.class, profile(red[1], "小红")).setup().get();
        header = activity.findViewById(R.id.header);
        LikeButton button = (LikeButton) header.findViewById(R.id.iv_follow_ico);
        waitFor(shows(header.findViewById(R.id.tv_nickname), "小红"));
        assertFalse(button.isLiked());
        button.performClick();
        // The button shows the follow at once; the server catches up later, so the check polls.
        assertTrue(button.isLiked());
        waitFor(follows(me, red[1], true));
        button.performClick();
        waitFor(follows(me, red[1], false));
    }

    @Test
    public void fansListPagesByNextAndItsRowButtonFollowsBack() throws Exception {
        String[] me = newUser("13800000001", "小明", "secret1");
        String firstFan = null;
        for (int i = 0; i < 11; i++) {
            // The phone numbers run from 13900000010 to 13900000020. Fan 0 follows first, so it is
            // the oldest and lands in the eleventh row.
            String[] fan = newUser("139000000" + (10 + i), "粉丝" + i, "secret" + i);
            follow(this, fan, me[1]);
            if (i == 0)
                firstFan = fan[1];
        }
        logIn(me);

        FansListActivity activity = Robolectric.buildActivity(FansListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fans_list);
        // The first page holds ten rows, from 粉丝10 (newest) down to 粉丝1.
        waitFor(count(list, 10));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_empty).getVisibility());
        assertTrue(texts(list).contains("粉丝10"));
        scrollToEndUntil(list, 11);
        waitFor(shows(list, "粉丝0"));
        // Follows fan 0 back from its row; success shows the follow_done toast.
        row(list, "粉丝0").findViewById(R.id.iv_btn_follow).performClick();
        waitFor(toast(activity.getString(R.string.follow_done)));
        waitFor(follows(me, firstFan, true));
        // rebound, as after scrolling away and back, the row still shows the follow: a tap unfollows
        rebindAndTap(list, "粉丝0");
        waitFor(follows(me, firstFan, false));

        // a fan's follow list shows whom it follows, and a row opens that profile
        FollowListActivity followList = Robolectric.buildActivity(FollowListActivity.class, profile(firstFan, "粉丝0")).setup().get();
        RecyclerView followed = (RecyclerView) followList.findViewById(R.id.follow_list);
        waitFor(shows(followed, "小明"));
        row(followed, "小明").performClick();
        // The row tap only records the started intent, which is checked for the target activity
        // and the user id.
        Intent next = shadowOf(followList).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(me[1], next.getStringExtra("user_id"));
    }

    /**
     * invalidateViews rebinds every visible row and idle lets the layout run. The row is then
     * found again, because a rebind may hand a view to another position.
     */
    static void rebindAndTap(ListView list, String text) {
        list.invalidateViews();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, text).findViewById(R.id.iv_btn_follow).performClick();
    }

    /** Unfollowing the top row, then scrolling so its row view shows another user, leaves that user followed. */
    @Test
    public void followListRowsKeepTheirOwnStateWhenRowsAreReused() throws Exception {
        String[] me = newUser("13800000001", "小明", "secret1");
        // Ten followed users fit on a single page.
        for (int i = 0; i < 10; i++)
            follow(this, me, newUser("139000000" + (10 + i), "关注" + i, "secret" + i)[1]);
        logIn(me);
        FollowListActivity activity = Robolectric.buildActivity(FollowListActivity.class, profile(me[1], "小明")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.follow_list);
        waitFor(count((RecyclerView) list, 10));
        // Tapping the top row's button unfollows that user, which shows the follow_cancel toast.
        list.getChildAt(0).findViewById(R.id.iv_btn_follow).performClick();
        waitFor(toast(activity.getString(R.string.follow_cancel)));
        // Scrolling by one list height makes reused row views show other users.
        list.scrollListBy(list.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // Every row now visible is still followed, so each tap should unfollow one more user.
        for (int i = 0; i < list.getChildCount(); i++)
            list.getChildAt(i).findViewById(R.id.iv_btn_follow).performClick();
        // Worked count: nine follows remain after the first unfollow; with four rows visible, four
        // more taps leave five on the server.
        waitFor(() -> api("GET", "relation/" + me[1] + "/followlist/", me[0], null).getJSONObject("content")
                .getJSONArray("list").length() == 9 - list.getChildCount());
    }

    @Test
    public void notificationsShowEachEventAndOpenThePost() throws Exception {
        String[] me = newUser("13800000001", "小明", "secret1");
        String[] red = newUser("13800000002", "小红", "secret2");
        // Three events on me's post (red's follow, comment and upvote) give the three notification
        // rows.
        String post = publish(this, me[0], "小明的视频");
        follow(this, red, me[1]);
        api("POST", "posts/" + post + "/comments", red[0], "{\"content\":\"好看\"}");
        api("POST", "posts/" + post + "/upvote", red[0], "{}");
        logIn(me);

        BoActivity activity = Robolectric.buildActivity(BoActivity.class).setup().get();
        // The notifications are the tab at index 3.
        tapTab(activity, 3);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.notification_list);
        waitFor(count(list, 3));
        // Rows are found by the event text, and each should also name the user who acted.
        assertTrue(texts(row(list, activity.getString(R.string.follow_you))).contains("小红"));
        assertTrue(texts(row(list, activity.getString(R.string.up_you))).contains("小红"));
        row(list, activity.getString(R.string.follow_you)).findViewById(R.id.iv_btn_follow).performClick();
        waitFor(follows(me, red[1], true));
        rebindAndTap(list, activity.getString(R.string.follow_you));
        waitFor(follows(me, red[1], false));
        // Tapping the comment event opens the video page with the post id and its JSON, including
        // the title.
        row(list, activity.getString(R.string.comment_you)).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(post, next.getStringExtra("videoID"));
        assertEquals("小明的视频", new JSONObject(next.getStringExtra("videoData")).getString("title"));
    }
}
