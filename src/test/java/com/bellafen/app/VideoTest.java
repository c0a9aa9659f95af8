package com.bellafen.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.UserActivity;
import com.bellafen.app.activity.VideoActivity;
import com.bellafen.app.adapter.VideoFeedAdapter;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.components.WeChatShareHelper;
import com.bellafen.app.fragments.VideoListFragment;
import com.bellafen.app.util.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.bellafen.app.HomeFeedTest.HOT;
import static com.bellafen.app.HomeFeedTest.count;
import static com.bellafen.app.HomeFeedTest.feed;
import static com.bellafen.app.HomeFeedTest.publish;
import static com.bellafen.app.HomeFeedTest.serverPost;
import static com.bellafen.app.HomeFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTestBase {
    String[] alice, bob;
    String postId;

    /** Alice publishes a post; Bob, logged in, follows her and opens the home feed showing its card. */
    BoActivity bobSeesAlicesPost() throws Exception {
        alice = newUser("13800000001", "Alice", "secret1");
        postId = publish(this, alice[0], "海边 #夏天", HOT, null);
        bob = HomeFeedTest.login(this, "13800000002", "Bob");
        api("POST", "relation/" + bob[1] + "/follow/", bob[0], "{\"followed\":\"" + alice[1] + "\"}");
        final List<String> urls = HomeFeedTest.requests();
        BoActivity a = HomeFeedTest.home(1);
        // The only card is also the last row, so the list asks for the next page at once; its (empty) reply
        // rebinds the card from the post's JSON, which taps never update: let it land before tapping.
        waitFor(() -> urls.contains(server.baseUrl() + "api/newsfeed?before=" + postId));
        settle();
        return a;
    }

    /** Opens the video page from the card's comment area as the app does. */
    VideoActivity openVideo(BoActivity a) throws Exception {
        feed(a).getChildAt(0).findViewById(R.id.ll_video_bottom_function_commit).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(postId, i.getStringExtra("videoID"));
        final VideoActivity v = Robolectric.buildActivity(VideoActivity.class, i).setup().get();
        waitFor(() -> v.findViewById(R.id.tv_hint).getVisibility() == View.GONE && v.itemAdapter != null);
        return v;
    }

    /** The first comment's row, below the video header. */
    static View comment(VideoActivity v) throws Exception {
        return HomeFeedTest.row((RecyclerView) v.findViewById(R.id.recycler), 1);
    }

    JSONArray comments() throws Exception {
        return api("GET", "posts/" + postId + "/comments", null, null).getJSONObject("content").getJSONArray("items");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The video page opens from the card's comment area, shows the comment list and the post's header. */
    @Test
    public void videoPageShowsCommentsAndHeader() throws Exception {
        BoActivity a = bobSeesAlicesPost();
        api("POST", "posts/" + postId + "/comments", alice[0], "{\"content\":\"第一\"}");
        VideoActivity v = openVideo(a);
        waitFor(() -> v.itemAdapter.getItemCount() == 1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.comment_refresh_list).getVisibility());
        assertEquals("Alice", ((TextView) v.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("海边 #夏天 ", ((TextView) v.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("第一", text(comment(v), R.id.tv_content));
    }

    /** A comment is sent, the server holds it, the list reloads, the input clears; empty text sends nothing. */
    @Test
    public void postComment() throws Exception {
        final VideoActivity v = openVideo(bobSeesAlicesPost());
        v.findViewById(R.id.iv_sent).performClick();
        settle();
        assertEquals(0, comments().length());
        assertNull(toast());

        final TextView input = (TextView) v.findViewById(R.id.etv_comment);
        input.setText("真好看");
        v.findViewById(R.id.iv_sent).performClick();
        waitFor(() -> v.itemAdapter.getItemCount() == 1 && input.getText().length() == 0);
        assertEquals("真好看", comments().getJSONObject(0).getString("content"));
        assertEquals(v.getString(R.string.comment_done), toast());
    }

    /** A long press on one's own comment offers delete, which removes it from the list and the server. */
    @Test
    public void deleteOwnComment() throws Exception {
        BoActivity a = bobSeesAlicesPost();
        api("POST", "posts/" + postId + "/comments", bob[0], "{\"content\":\"删我\"}");
        final VideoActivity v = openVideo(a);
        waitFor(() -> v.itemAdapter.getItemCount() == 1);
        comment(v).findViewById(R.id.rly_item).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView del = (TextView) findText(d.getWindow().getDecorView(), v.getString(R.string.delete));
        del.performClick();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(0, comments().length());
        assertEquals(0, v.itemAdapter.getItemCount());
    }

    /** The card's vote button adds one on screen and on the server; logged out it asks to log in. */
    @Test
    public void upvoteFromCard() throws Exception {
        BoActivity a = bobSeesAlicesPost();
        View card = feed(a).getChildAt(0);
        card.findViewById(R.id.rly_btn).performClick();
        assertEquals("1", text(card, R.id.atv_vote_num));
        waitFor(() -> serverPost(this, postId).getInt("upvote_counts") == 1);

        UserSession.saveToken("");
        card.findViewById(R.id.rly_btn).performClick();
        assertEquals(a.getString(R.string.go_to_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The card's fav row favourites, then unfavourites, on screen and on the server. */
    @Test
    public void favThenUnfav() throws Exception {
        BoActivity a = bobSeesAlicesPost();
        View card = feed(a).getChildAt(0);
        card.findViewById(R.id.ll_video_bottom_function_fav).performClick();
        assertEquals("1", text(card, R.id.tv_video_function_fav));
        waitFor(() -> serverPost(this, postId).getInt("fav_counts") == 1);
        card.findViewById(R.id.ll_video_bottom_function_fav).performClick();
        assertEquals("0", text(card, R.id.tv_video_function_fav));
        waitFor(() -> serverPost(this, postId).getInt("fav_counts") == 0);
    }

    /** The share sheet says WeChat is missing; repost makes the server hold the repost. */
    @Test
    public void shareSheetAndRepost() throws Exception {
        BoActivity a = bobSeesAlicesPost();
        final View card = feed(a).getChildAt(0);
        waitFor(() -> ((ImageView) card.findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        card.findViewById(R.id.ll_video_bottom_function_repost).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ly_wechat).performClick();
        assertEquals("您还未安装微信客户端", toast());
        assertFalse(sheet.isShowing());

        card.findViewById(R.id.ll_video_bottom_function_repost).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_repost).performClick();
        waitFor(() -> "转发成功".equals(toast()));
        assertEquals(1, serverPost(this, postId).getInt("repost_counts"));
        assertEquals(postId, api("GET", "reposts", bob[0], null).getJSONObject("content").getJSONArray("items")
                .getJSONObject(0).getString("id"));

        // Shown again, one helper's sheet holds only the newest panel.
        WeChatShareHelper again = new WeChatShareHelper(a);
        again.showShareDialog(false, postId, "", null);
        again.showShareDialog(true, postId, "", null);
        again.showDialog();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_repost_cancel).getVisibility());
    }

    /** Offline, the cached card's thumbnail never loads, and share still opens the sheet. */
    @Test
    public void shareBeforeTheThumbnailLoads() throws Exception {
        publish(this, newUser("13800000001", "Alice", "secret1")[0], "海边", HOT, null);
        HomeFeedTest.login(this, "13800000002", "Bob");
        UserSession.saveHomeListJson(api("GET", "newsfeed", null, null).getJSONObject("content").getJSONArray("items").toString());
        server.stop();
        HomeFeedTest.offline();
        feed(HomeFeedTest.home(1)).getChildAt(0).findViewById(R.id.ll_video_bottom_function_repost).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_wechat).performClick();
        assertEquals("您还未安装微信客户端", toast());
    }

    /** Repost when the cover failed to load opens the sheet; a video playing when the page stops can be resumed; leaving releases the player. */
    @Test
    public void repostBeforeCoverResumeAfterStopAndRelease() throws Exception {
        BoActivity a = bobSeesAlicesPost();
        feed(a).getChildAt(0).findViewById(R.id.ll_video_bottom_function_commit).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        i.putExtra("videoData", new JSONObject(i.getStringExtra("videoData")).put("preview_slug", server.baseUrl() + "media/gone.jpg").toString());
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, i).setup();
        final VideoActivity v = c.get();
        waitFor(() -> v.itemAdapter != null);
        settle();
        v.findViewById(R.id.ll_video_bottom_function_repost).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_repost).performClick();
        waitFor(() -> "转发成功".equals(toast()));

        v.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        final View state = v.findViewById(R.id.iv_state);
        waitFor(() -> state.hasOnClickListeners());
        state.performClick();
        assertEquals(View.INVISIBLE, state.getVisibility());
        c.pause().stop();
        assertEquals(View.VISIBLE, state.getVisibility());
        c.start().resume();
        state.performClick();
        assertTrue(RecordTest.player(v).isPlaying());
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(RecordTest.player(v)).getState());
    }

    /** Another author's avatar opens their profile; one's own avatar selects the account tab. */
    @Test
    public void avatarOpensProfileOrAccountTab() throws Exception {
        alice = newUser("13800000001", "Alice", "secret1");
        postId = publish(this, alice[0], "她的", HOT, null);
        bob = HomeFeedTest.login(this, "13800000002", "Bob");
        api("POST", "relation/" + bob[1] + "/follow/", bob[0], "{\"followed\":\"" + alice[1] + "\"}");
        publish(this, bob[0], "我的", HOT, null);
        final BoActivity a = HomeFeedTest.home(2);
        HomeFeedTest.row(feed(a), 1).findViewById(R.id.iv_avator).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(alice[1], i.getStringExtra("user_id"));
        HomeFeedTest.row(feed(a), 0).findViewById(R.id.iv_avator).performClick();
        assertEquals(4, ((BottomNavigationBar) a.findViewById(R.id.bottomLayout)).getSelected());
    }

    /** A long press on an own video in the account tab deletes that video from the server and the list. */
    @Test
    public void deleteOwnVideo() throws Exception {
        bob = HomeFeedTest.login(this, "13800000002", "Bob");
        String old = publish(this, bob[0], "旧的", HOT, null);
        String kept = publish(this, bob[0], "新的", HOT, null);
        BoActivity a = HomeFeedTest.home(2);
        HomeFeedTest.tab(a, 4).performClick();
        waitFor(() -> count(VideoListFragment.recyclerView) == 3);
        RecyclerView list = VideoListFragment.recyclerView;
        longPress(list, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(VideoListFragment.recyclerView) == 2 && "视频删除成功".equals(toast()));
        JSONArray left = api("GET", "records", bob[0], null).getJSONObject("content").getJSONArray("items");
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getString("id"));
        assertEquals("新的 ", text(HomeFeedTest.row(list, 1), R.id.tv_title));

        // a video already deleted elsewhere stays listed, with the server's reason
        api("POST", "posts/" + kept, bob[0], "{}");
        longPress(list, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "视频不存在".equals(toast()));
        settle();
        assertEquals(2, count(list));
    }

    /** Deleting item n notifies the removal at adapter position n + 1, below the header. */
    @Test
    public void deleteVideoNotifiesTheRowBelowTheHeader() throws Exception {
        bob = HomeFeedTest.login(this, "13800000002", "Bob");
        JSONArray items = new JSONArray().put(new JSONObject().put("id", publish(this, bob[0], "旧的", HOT, null)));
        final List<Integer> removed = new ArrayList<Integer>();
        new VideoFeedAdapter(items, RuntimeEnvironment.getApplication()) {
            @Override
            public void c(int position) {
                removed.add(position);
            }
        }.deleteVideo(0);
        waitFor(() -> removed.size() == 1);
        assertEquals(Integer.valueOf(1), removed.get(0));
        assertEquals(0, items.length());
    }

    /** Presses and holds on the row at that position, as a finger does. */
    static void longPress(RecyclerView list, int position) throws Exception {
        View row = HomeFeedTest.row(list, position);
        float x = row.getWidth() / 2f, y = row.getTop() + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    static View findText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), s);
                if (f != null)
                    return f;
            }
        return null;
    }
}
