/*
 * Drives the video flow through real activities under Robolectric, each screen built from the
 * Intent the previous one started so that extras such as the clip path pass along as they do in
 * the app. The first test goes from the home tab bar to the recorder, the preview and the category
 * picker. It then checks through the server's API that the post exists, with the written bytes as
 * its video. The second test checks the preview's failure toasts and its play button across a stop
 * and resume, and that destroying the screen ends its MediaPlayer. The helpers fill and player
 * serve the second test, and player reads a private field by reflection.
 */
package com.bellafen.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.FFmpegPreviewActivity;
import com.bellafen.app.activity.FFmpegRecorderActivity;
import com.bellafen.app.activity.VideoCatSelectActivity;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.util.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import static com.bellafen.app.LoginTest.toastAfterClick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTestBase {
    @Test
    public void recordedVideoIsPublishedWithTitleAndCategory() throws Exception {
        // newUser gives back the token at index 0 and the user id at index 1, as the two saves
        // below use them; the author check at the end proves the post is made as this user.
        String[] user = newUser("13800000021", "拍客", "secret1");
        UserSession.saveToken(user[0]);
        UserSession.saveUserId(user[1]);
        BoActivity home = Robolectric.buildActivity(BoActivity.class).setup().get();
        ((BottomNavigationBar) home.findViewById(R.id.bottomLayout)).getChildAt(2).findViewById(R.id.ripple).performClick();
        // Tapping the ripple view inside child 2 of the bottom bar, its middle item, must start
        // the recorder rather than switch a tab.
        Intent record = shadowOf(home).getNextStartedActivity();
        assertEquals(FFmpegRecorderActivity.class.getName(), record.getComponent().getClassName());

        // The permissions are granted before the recorder is built, so its setup already finds
        // camera and audio access held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        FFmpegRecorderActivity recorder = Robolectric.buildActivity(FFmpegRecorderActivity.class, record).setup().get();
        Button button = (Button) recorder.findViewById(R.id.btn_record);
        // The first tap starts recording and relabels the button; the second tap stops it and
        // starts the preview.
        button.performClick();
        assertEquals("停止", button.getText().toString());
        button.performClick();
        Intent preview = shadowOf(recorder).getNextStartedActivity();
        assertEquals(FFmpegPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Robolectric's MediaRecorder writes no file: the test writes the clip the encoder would have.
        byte[] clip = new byte[40000];
        // A fixed fill lets the downloaded video at the end be compared byte for byte with this
        // same array.
        Arrays.fill(clip, (byte) 7);
        // The recorder hands its output path to the preview as the string extra "path", and the
        // clip is written there before the preview is built.
        FileOutputStream out = new FileOutputStream(preview.getStringExtra("path"));
        out.write(clip);
        out.close();

        final FFmpegPreviewActivity publish = Robolectric.buildActivity(FFmpegPreviewActivity.class, preview).setup().get();
        View send = publish.findViewById(R.id.btn_sent);
        // With neither title nor category set, sending only shows this prompt and the screen
        // stays.
        assertEquals("请完善视频信息", toastAfterClick(send));
        ((EditText) publish.findViewById(R.id.etv_message)).setText("第一条视频");
        TextView category = (TextView) publish.findViewById(R.id.textView);
        ((View) category.getParent()).performClick();
        // The category label's parent row takes the tap, which opens the picker for a result
        // rather than as a plain start.
        ShadowActivity.IntentForResult select = shadowOf(publish).getNextStartedActivityForResult();
        VideoCatSelectActivity cats = Robolectric.buildActivity(VideoCatSelectActivity.class, select.intent).setup().get();
        final RecyclerView list = (RecyclerView) cats.findViewById(R.id.cat_list);
        // The picker's list fills from the server asynchronously; at least two children are needed
        // because row 1 is chosen.
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        assertTrue(cats.isFinishing());
        // The picker finishes with result code 233, and that result is handed to the preview by
        // hand through receiveResult, since the two activities were built separately.
        assertEquals(233, shadowOf(cats).getResultCode());
        shadowOf(publish).receiveResult(select.intent, 233, shadowOf(cats).getResultIntent());
        // Row 1 of the list is expected to be item 1 of the categories endpoint, so the preview's
        // label must now show that category's title.
        JSONObject chosen = api("GET", "categories", null, null).getJSONObject("content").getJSONArray("items").getJSONObject(1);
        assertEquals(chosen.getString("title"), category.getText().toString());

        send.performClick();
        // Finishing and the success toast are awaited separately, so neither check depends on
        // which one happens first.
        waitFor(publish::isFinishing);
        waitFor(() -> "视频发布成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The chosen category's post list holds exactly the new post, with the typed title, the
        // signed-in author and a video_slug URL serving the written clip.
        JSONArray feed = api("GET", "categories/" + chosen.getString("id") + "/posts", null, null).getJSONObject("content").getJSONArray("items");
        assertEquals(1, feed.length());
        assertEquals("第一条视频", feed.getJSONObject(0).getString("title"));
        assertEquals(user[1], feed.getJSONObject(0).getJSONObject("author").getString("id"));
        assertArrayEquals(clip, read(new URL(feed.getJSONObject(0).getString("video_slug")).openStream()));
    }

    /** The preview says why a post is not published, shows its play button after a stop, and releases its player. */
    @Test
    public void previewReportsFailuresResumesAfterStopAndReleasesPlayer() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        new FileOutputStream(clip).write(new byte[4000]);
        // The clip reaches the preview through the same "path" extra the recorder sets.
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), FFmpegPreviewActivity.class).putExtra("path", clip.getPath());
        // an expired session gets no upload token: the screen says so, and sending reports the failed upload
        UserSession.saveToken("expired");
        // The preview asks for an upload token as it starts, so the expired token already fails
        // here, before anything is sent.
        FFmpegPreviewActivity publish = Robolectric.buildActivity(FFmpegPreviewActivity.class, preview).setup().get();
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        fill(publish, "第一条视频");
        publish.findViewById(R.id.btn_sent).performClick();
        // A send without an upload token is reported with the network message, and the screen
        // stays open for another try.
        waitFor(() -> publish.getString(R.string.msg_network_unreachable).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(publish.isFinishing());

        // a title of blanks is refused by the server: its reason is shown and the screen stays
        UserSession.saveToken(newUser("13800000022", "拍客", "secret1")[0]);
        // The controller is kept so the test can drive this screen's lifecycle through pause,
        // stop, resume and destroy later.
        ActivityController<FFmpegPreviewActivity> c = Robolectric.buildActivity(FFmpegPreviewActivity.class, preview).setup();
        FFmpegPreviewActivity again = c.get();
        // settle lets the start-up token request complete with the new user's valid token before
        // the form is filled.
        settle();
        fill(again, "   ");
        again.findViewById(R.id.btn_sent).performClick();
        waitFor(() -> "请填写标题".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());

        // playing, then stopped: the play button is back and resumes
        again.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        // The surface callback is invoked by the test itself with a 1x1 texture so playback can be
        // set up. The play button then starts playing, and stopping the activity must show the
        // button again.
        View play = again.findViewById(R.id.previre_play);
        play.performClick();
        c.pause().stop();
        assertEquals(View.VISIBLE, play.getVisibility());
        c.start().resume();
        play.performClick();
        // After resuming, tapping play and then the video view itself leaves the play button
        // showing.
        again.findViewById(R.id.preview_video).performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        // Destroying the screen must release its player, which ShadowMediaPlayer reports as
        // State.END.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(again)).getState());
    }

    /** Types the title and picks the first category as the category screen answers. */
    private static void fill(FFmpegPreviewActivity publish, String title) {
        ((EditText) publish.findViewById(R.id.etv_message)).setText(title);
        // A null view is passed because the handler is called directly. The picker intent it
        // starts is answered with code 233 and the HOT category's id and name, without building
        // the picker.
        publish.goToCatVideoCatSelect(null);
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, 233,
                new Intent().putExtra("id", HomeFeedTest.HOT).putExtra("cat_name", "热门"));
    }

    /** The activity's own MediaPlayer. */
    static MediaPlayer player(Object activity) throws Exception {
        // getDeclaredField searches only the runtime class itself, so mediaPlayer must be declared
        // there, not inherited.
        Field f = activity.getClass().getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(activity);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8192-byte chunks into memory until the stream ends, then closes it and returns
        // the whole body.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
