/*
 * Robolectric tests of the login screen and of the record tab for a logged-out user, run against
 * AppTestBase's test server. The login test fills the login fragment's fields and waits on toasts
 * and on the activity finishing. It then checks the stored session and that the server accepts the
 * saved token. The static helpers read string resources, wait for a tagged fragment's view, find a
 * view by its text and read the toast a tap produces; ProfileTest imports them.
 */
package com.bellafen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.ForgetPasswordActivity;
import com.bellafen.app.activity.LoginActivity;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {
    @Test
    public void loginSavesTheSessionAndFinishes() throws Exception {
        String[] user = newUser("13800000001", "小明", "secret1");
        // recreate() rebuilds the activity; the content container must still hold one child
        // afterwards.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
        // The activity's btn_login reveals the fragment tagged LOGIN, whose own btn_login is a
        // different view, found under that fragment's view.
        activity.findViewById(R.id.btn_login).performClick();
        View login = fragmentView(activity, "LOGIN");
        EditText password = (EditText) login.findViewById(R.id.etv_password);
        ((EditText) login.findViewById(R.id.etv_phone)).setText("13800000001");

        // With a phone number but no password, the tap is rejected with the password-null toast.
        assertEquals(text(R.string.msg_password_null), toastAfterClick(login.findViewById(R.id.btn_login)));
        password.setText("wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password needs a server reply, so the toast is awaited by polling, and the
        // screen must stay open.
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        password.setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // On success the activity finishes and the session holds the user id and nickname; the
        // user endpoint then accepts the stored token and reports state true.
        waitFor(activity::isFinishing);
        assertEquals(user[1], UserSession.getUserId());
        assertEquals("小明", UserSession.getNickname());
        assertTrue(api("GET", "user/" + user[1] + "/", UserSession.getToken(), null).getBoolean("state"));

        // "忘记密码？" on the same screen leads to the reset flow.
        withText(login, "忘记密码？").performClick();
        assertEquals(ForgetPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutRecordTabAsksToLogInAndOpensLogin() throws Exception {
        BoActivity activity = Robolectric.buildActivity(BoActivity.class).setup().get();
        BottomNavigationBar tabs = (BottomNavigationBar) activity.findViewById(R.id.bottomLayout);
        // Tab 2 while logged out shows an AlertDialog carrying the go_to_login message.
        tabs.getChildAt(2).findViewById(R.id.ripple).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.go_to_login), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the positive button posted, so the started intent
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Taps the view and returns the toast then shown (some toasts are posted to the main looper). */
    static String toastAfterClick(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The view of the fragment shown under this tag, once its transaction has run. */
    static View fragmentView(final Activity activity, final String tag) throws Exception {
        // Fragment transactions do not run at once, so polling waits until the fragment exists, is
        // resumed and has a view; the lookup after the wait then cannot return null.
        waitFor(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() && f.getView() != null;
        });
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The first view under root showing this text (for views the layouts give no id). */
    static View withText(View root, String text) {
        // Depth-first in child order, matching the whole text exactly; the first match wins, and
        // null means no view under root shows that text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
