/*
 * Robolectric tests of the account screens: editing nickname and avatar, choosing followed
 * categories, logging out from settings, the about and privacy pages, and the mute menu. Each
 * logged-in test registers a user and stores its session. It then starts the launcher or the
 * target activity, drives it through its views, and checks both the screen and the server's user
 * record fetched with me. pickPhoto feeds a screen a 400x300 PNG through a registered content Uri
 * and an answered pick intent, and assertSquare800 checks that what was saved or uploaded is 800
 * pixels on each side.
 */
package com.bellafen.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.bellafen.app.activity.AboutUsActivity;
import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.FollowTypeActivity;
import com.bellafen.app.activity.PrivacyActivity;
import com.bellafen.app.activity.SettingActivity;
import com.bellafen.app.activity.UserInfoModActivity;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.fragments.AccountFragment;
import com.bellafen.app.util.PrefKeys;
import com.bellafen.app.util.PrefsManager;
import com.bellafen.app.util.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static com.bellafen.app.LoginTest.text;
import static com.bellafen.app.LoginTest.toastAfterClick;
import static com.bellafen.app.LoginTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {
    /** The gallery photo is cropped to an 800x800 square, previewed, uploaded and saved with the new nickname. */
    @Test
    public void editProfileSavesNicknameAndCroppedAvatar() throws Exception {
        // logIn stores the session, so the account tab opens the profile instead of login.
        String[] user = logIn("13800000011", "旧名字");
        BoActivity home = accountTab();
        // AccountFragment keeps its instance in a static field; its view is held on to after the
        // edit screen closes, so the nickname update can be seen.
        View account = AccountFragment.instance.getView();
        account.findViewById(R.id.iv_avatar).performClick();
        // The edit screen is built from the intent the avatar tap started, so any extras it
        // carries reach the screen.
        final UserInfoModActivity edit = Robolectric.buildActivity(UserInfoModActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText nickname = (EditText) edit.findViewById(R.id.etv_nickname);
        assertEquals("旧名字", nickname.getText().toString());
        // The save control has no id in the layout, so it is found by its text.
        View save = withText(edit.getWindow().getDecorView(), "保存");
        nickname.setText("");
        // An empty nickname is rejected with the nickname error toast.
        assertEquals(text(R.string.msg_nickname_err), toastAfterClick(save));

        pickPhoto(edit, edit.findViewById(R.id.iv_avatar));
        waitFor(() -> edit.getAvatarPath() != null);
        // The 400x300 gallery photo must be saved locally as an 800x800 file.
        assertSquare800(new FileInputStream(edit.getAvatarPath()));

        nickname.setText("新名字");
        save.performClick();
        waitFor(edit::isFinishing);
        // Save finishes the screen and then shows the done toast.
        waitFor(() -> text(R.string.mod_done).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject me = me(user);
        assertEquals("新名字", me.getString("nick_name"));
        // The server keeps the new nickname, and the avatar URL it returns serves an 800x800
        // image.
        assertSquare800(new URL(me.getString("icon_img")).openStream());
        final TextView shown = (TextView) account.findViewById(R.id.tv_nickname);
        // The account tab, still alive behind the edit screen, shows the new nickname once it
        // refreshes.
        waitFor(() -> shown.getText().toString().equals("新名字"));
    }

    /** A refused nickname, a failed avatar upload or a missing upload token is said, and the screen stays. */
    @Test
    public void failedSavesSayWhyAndKeepTheScreen() throws Exception {
        String[] user = logIn("13800000015", "旧名字");
        // All three screens start from the same intent, with the test server's base URL as
        // header_url, and are saved by calling doSave(null) directly.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserInfoModActivity.class).putExtra("header_url", server.baseUrl());
        UserInfoModActivity edit = Robolectric.buildActivity(UserInfoModActivity.class, open).setup().get();
        ((EditText) edit.findViewById(R.id.etv_nickname)).setText("新");
        // A one-character nickname is refused; the toast is awaited by polling, and the screen
        // does not finish.
        edit.doSave(null);
        waitFor(() -> text(R.string.msg_nickname_err).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        final UserInfoModActivity upload = Robolectric.buildActivity(UserInfoModActivity.class, open).setup().get();
        pickPhoto(upload, upload.findViewById(R.id.iv_avatar));
        waitFor(() -> upload.getAvatarPath() != null);
        settle();
        // Pointing the upload URL property at an unserved path on the test server makes the avatar
        // upload fail once save runs.
        System.setProperty("qiniu.upload.url", server.baseUrl() + "nowhere");
        ((EditText) upload.findViewById(R.id.etv_nickname)).setText("新名字");
        upload.doSave(null);
        waitFor(() -> text(R.string.msg_network_unreachable).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(upload.isFinishing());
        // The failed upload leaves the server's nickname unchanged, so the nickname is not saved
        // on its own.
        assertEquals("旧名字", me(user).getString("nick_name"));

        // started offline, the screen has no upload token: nothing is uploaded
        HomeFeedTest.offline();
        // This screen is created after the network is reported lost, so it has no upload token to
        // use.
        final UserInfoModActivity offline = Robolectric.buildActivity(UserInfoModActivity.class, open).setup().get();
        pickPhoto(offline, offline.findViewById(R.id.iv_avatar));
        waitFor(() -> offline.getAvatarPath() != null);
        ((EditText) offline.findViewById(R.id.etv_nickname)).setText("新名字");
        // Clearing the recorded toasts first stops the identical toast from the earlier failure
        // from satisfying the check.
        ShadowToast.reset();
        offline.doSave(null);
        // No polling here: the toast must be shown during doSave itself, and no progress dialog
        // may be opened.
        assertEquals(text(R.string.msg_network_unreachable), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void followTypeSavesChosenCategoriesAndPreselectsThem() throws Exception {
        String[] user = logIn("13800000014", "阿美");
        BoActivity home = accountTab();
        final TextView count = (TextView) AccountFragment.instance.getView().findViewById(R.id.tv_follow_type);
        count.performClick();
        FollowTypeActivity types = Robolectric.buildActivity(FollowTypeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = categories(types);
        // Rows 0 and 2 are tapped to choose the first and third categories.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        types.findViewById(R.id.btn_save).performClick();
        waitFor(types::isFinishing);

        JSONArray all = api("GET", "categories", null, null).getJSONObject("content").getJSONArray("items");
        JSONArray chosen = me(user).getJSONArray("categories");
        assertEquals(2, chosen.length());
        // The saved categories match the first and third ids of the public list, in that order,
        // and the account tab's count becomes 2.
        assertEquals(all.getJSONObject(0).getString("id"), chosen.getJSONObject(0).getString("id"));
        assertEquals(all.getJSONObject(2).getString("id"), chosen.getJSONObject(1).getString("id"));
        waitFor(() -> count.getText().toString().equals("2"));

        // A fresh screen started without an intent pre-checks rows 0 and 2 and leaves row 1
        // unchecked.
        list = categories(Robolectric.buildActivity(FollowTypeActivity.class).setup().get());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_select_check).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_select_check).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.iv_select_check).getVisibility());
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        String[] user = logIn("13800000012", "小周");
        BoActivity home = Robolectric.buildActivity(BoActivity.class).setup().get();
        // The options menu item action_settings starts SettingActivity, which is then built from
        // that intent.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.tv_logout).performClick();
        // Logout shows the logged-out toast, finishes settings and clears the session; the server
        // then refuses the old token.
        waitFor(() -> "已登出".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());
        assertFalse(UserSession.isLoggedIn());
        assertFalse(api("GET", "user/" + user[1] + "/", user[0], null).getBoolean("state"));

        SettingActivity loggedOut = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no session, the logout row is hidden.
        assertEquals(View.GONE, loggedOut.findViewById(R.id.tv_logout).getVisibility());
    }

    @Test
    public void settingsLeadToAboutUsAndPrivacyPage() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_about_us).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        // The statement_b text on the about screen has no id and is found by its text; tapping it
        // starts PrivacyActivity.
        withText(about.getWindow().getDecorView(), text(R.string.statement_b)).performClick();
        next = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        WebView page = (WebView) privacy.findViewById(R.id.wv_privacy);
        String url = shadowOf(page).getLastLoadedUrl();
        // The web view loads the service-condition path under the bellafen.server system property.
        assertEquals(System.getProperty("bellafen.server") + "link/service_condition/", url);
        HttpURLConnection served = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, served.getResponseCode());
        // The page the server returns contains the statement_b text with the 《 and 》 marks
        // removed.
        assertTrue(new Scanner(served.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains(text(R.string.statement_b).replaceAll("[《》]", "")));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.progress).getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // The progress view shows until the web view client is told the page finished, and is then
        // hidden.
        assertEquals(View.GONE, privacy.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void muteIsStoredAndTheMenuThenOffersUnmute() throws Exception {
        BoActivity home = Robolectric.buildActivity(BoActivity.class).setup().get();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // With nothing stored, the toolbar offers mute and hides unmute.
        assertTrue(menu.findItem(R.id.action_mute).isVisible());
        assertFalse(menu.findItem(R.id.action_unmute).isVisible());

        menu.performIdentifierAction(R.id.action_mute, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Muting stores MUTE_KEY as true and swaps the visible items; reading with default false
        // means only a stored true passes.
        assertTrue(PrefsManager.getInstance().getBoolean(PrefKeys.MUTE_KEY, false));
        assertFalse(menu.findItem(R.id.action_mute).isVisible());
        assertTrue(menu.findItem(R.id.action_unmute).isVisible());

        menu.performIdentifierAction(R.id.action_unmute, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Unmuting stores false; reading with default true means the assertion fails unless false
        // was actually written.
        assertFalse(PrefsManager.getInstance().getBoolean(PrefKeys.MUTE_KEY, true));
        assertTrue(menu.findItem(R.id.action_mute).isVisible());
    }

    /** Registers a user through the API and stores the session as the login screen does. */
    private String[] logIn(String phone, String nickname) throws Exception {
        String[] user = newUser(phone, nickname, "secret1");
        UserSession.saveToken(user[0]);
        UserSession.saveUserId(user[1]);
        UserSession.saveNickname(nickname);
        return user;
    }

    private JSONObject me(String[] user) throws Exception {
        return api("GET", "user/" + user[1] + "/", user[0], null).getJSONObject("content");
    }

    /** The launcher with its account tab open and the profile loaded. */
    private BoActivity accountTab() throws Exception {
        BoActivity home = Robolectric.buildActivity(BoActivity.class).setup().get();
        BottomNavigationBar tabs = (BottomNavigationBar) home.findViewById(R.id.bottomLayout);
        tabs.getChildAt(4).findViewById(R.id.ripple).performClick();
        // Waits until the account fragment has a view whose nickname text is not empty, so the
        // profile is shown.
        waitFor(() -> AccountFragment.instance.getView() != null && ((TextView) AccountFragment.instance.getView()
                .findViewById(R.id.tv_nickname)).getText().length() > 0);
        return home;
    }

    private static RecyclerView categories(Activity activity) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.cat_list);
        // More than two rows must be laid out, since the tests tap and inspect rows 0 to 2.
        waitFor(() -> list.getChildCount() > 2);
        return list;
    }

    /** Taps the avatar, chooses the gallery, and lets the gallery answer with a content Uri to a 400x300 photo. */
    static void pickPhoto(Activity activity, View avatar) {
        // A solid red 400x300 bitmap compressed to PNG; the Uri is only the key for which the
        // shadow content resolver returns these bytes.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, photo);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo.toByteArray()));
        avatar.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The avatar tap opens a dialog whose pick option starts an ACTION_PICK request for a
        // result.
        withText(dialog.getWindow().getDecorView(), text(R.string.pick)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result is delivered at once as RESULT_OK, with the registered Uri as its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The picture is the 1:1 crop at 800x800. */
    static void assertSquare800(InputStream image) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding bounds only reads the image size without allocating pixels; the stream is
        // closed before the dimensions are checked.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(image, null, bounds);
        image.close();
        assertEquals(800, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
    }
}
