/*
 * Exercises sign-up and password reset under Robolectric against the test server. It covers a full
 * registration with an SMS code, details, avatar and a category, then a reset through SMS
 * verification. It also covers the local checks on phone and code before any request, and screens
 * destroyed while a reply is still pending. Each step is a fragment inside LoginActivity or
 * ForgetPasswordActivity, looked up by tag with fragmentView after the action that swaps it in.
 * SMS codes are read from the server object rather than a phone. leaveBeforeReply holds the
 * server's lock across a step and the screen's destruction, and records any uncaught exception to
 * assert that none happened.
 */
package com.bellafen.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.bellafen.app.activity.ForgetPasswordActivity;
import com.bellafen.app.activity.LoginActivity;
import com.bellafen.app.components.TimeTextView;
import com.bellafen.app.fragments.FollowTypeFragment;
import com.bellafen.app.util.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.URL;

import static com.bellafen.app.LoginTest.fragmentView;
import static com.bellafen.app.LoginTest.text;
import static com.bellafen.app.LoginTest.toastAfterClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppTestBase {
    @Test
    public void registerWithSmsCodeDetailsAndCategories() throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_register).performClick();
        // Tapping register swaps in the fragment tagged REGISTER, whose view the following steps
        // fill.
        View register = fragmentView(activity, "REGISTER");
        ((EditText) register.findViewById(R.id.etv_phone)).setText("13800000002");
        final TimeTextView timer = (TimeTextView) register.findViewById(R.id.tv_time);
        timer.performClick();
        // The test waits until the timer counts, then expects the success toast and a label of
        // digits followed by s, such as 12s.
        waitFor(timer::isCounting);
        assertEquals(text(R.string.sms_send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(timer.getText().toString().matches("\\d+s"));
        String code = server.smsCode("13800000002");
        // While counting, a second tap is not handled (performClick returns false), and the server
        // still holds the very same code object, so no new SMS went out.
        assertFalse(timer.performClick());
        settle();
        assertSame(code, server.smsCode("13800000002"));

        ((EditText) register.findViewById(R.id.etv_code)).setText(code);
        register.findViewById(R.id.btn_register).performClick();
        // A correct code moves on to the details fragment tagged REGDETAIL.
        View detail = fragmentView(activity, "REGDETAIL");
        ((EditText) detail.findViewById(R.id.etv_nickname)).setText("小红");
        EditText password = (EditText) detail.findViewById(R.id.etv_password);
        password.setText("12345");
        // Five characters is below the password minimum and is refused locally with the too-short
        // message.
        assertEquals(text(R.string.msg_password_2_short), toastAfterClick(detail.findViewById(R.id.btn_save)));
        password.setText("secret2");
        // The picked photo must yield a file path on the activity before saving, and
        // assertSquare800 checks that file's image.
        ProfileTest.pickPhoto(activity, detail.findViewById(R.id.iv_avatar));
        waitFor(() -> activity.getFilePath() != null);
        ProfileTest.assertSquare800(new FileInputStream(activity.getFilePath()));
        // With the upload URL property pointing at a path named nowhere, saving shows the avatar
        // failure toast. Pointing it at the server's upload path lets the second save go through.
        System.setProperty("qiniu.upload.url", server.baseUrl() + "nowhere");
        detail.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "头像上传失败".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("qiniu.upload.url", server.baseUrl() + "upload");
        detail.findViewById(R.id.btn_save).performClick();

        // A successful save swaps in the category fragment. Its list loads asynchronously, so the
        // test waits for row 1 before choosing it.
        View types = fragmentView(activity, "SECECTTYPE");
        final RecyclerView list = (RecyclerView) types.findViewById(R.id.cat_list);
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        types.findViewById(R.id.btn_save).performClick();
        // Saving the chosen category finishes the activity, which ends registration.
        waitFor(activity::isFinishing);

        // The profile read back with the saved session must carry the nickname, the uploaded
        // avatar as an 800-square image and only the second category.
        JSONObject me = api("GET", "user/" + UserSession.getUserId() + "/", UserSession.getToken(), null).getJSONObject("content");
        assertEquals("小红", me.getString("nick_name"));
        ProfileTest.assertSquare800(new URL(me.getString("icon_img")).openStream());
        String second = api("GET", "categories", null, null).getJSONObject("content").getJSONArray("items").getJSONObject(1).getString("id");
        assertEquals(1, me.getJSONArray("categories").length());
        assertEquals(second, me.getJSONArray("categories").getJSONObject(0).getString("id"));
    }

    @Test
    public void forgottenPasswordIsResetThroughSmsVerification() throws Exception {
        // The account starts with a known old password so the reset can be checked by logging in
        // both ways at the end.
        newUser("13800000003", "老王", "oldpass1");
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        View verify = fragmentView(activity, "FOUND_PASSWORD_ONE");
        ((EditText) verify.findViewById(R.id.etv_phone)).setText("13800000003");
        final TimeTextView timer = (TimeTextView) verify.findViewById(R.id.tv_time);
        timer.performClick();
        waitFor(timer::isCounting);
        ((EditText) verify.findViewById(R.id.etv_code)).setText(server.smsCode("13800000003"));
        verify.findViewById(R.id.btn_submit).performClick();

        // Submitting a valid code swaps in the fragment tagged RESET.
        View reset = fragmentView(activity, "RESET");
        ((EditText) reset.findViewById(R.id.etv_password)).setText("newpass1");
        EditText confirm = (EditText) reset.findViewById(R.id.etv_password_confirm);
        confirm.setText("newpass2");
        // Mismatched passwords are refused locally, and the screen stays for a corrected entry.
        assertEquals("两次输入密码不一致", toastAfterClick(reset.findViewById(R.id.btn_submit)));
        confirm.setText("newpass1");
        reset.findViewById(R.id.btn_submit).performClick();
        waitFor(activity::isFinishing);
        assertEquals(text(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());

        // login posts the credentials to user/auth/ and reads state, so the new password must work
        // and the old one must not.
        assertTrue(login("13800000003", "newpass1"));
        assertFalse(login("13800000003", "oldpass1"));
    }

    /** Both SMS screens check an 11-character phone and a 4-character code before asking the server, and show its refusals. */
    @Test
    public void smsScreensCheckPhoneAndCodeAndShowServerRefusals() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        View register = fragmentView(login, "REGISTER");
        // checkInputs covers the local refusals first; ask then sends a well-formed phone with a
        // wrong code, and the server's refusal text must appear.
        checkInputs(register, R.id.btn_register);
        ask(register, R.id.btn_register, "13800000005", "1234", "验证码错误");
        newUser("13800000004", "小李", "secret4");
        // Once the number is registered, even asking for a code on the register screen is refused.
        ask(register, R.id.tv_time, "13800000004", "", "该手机号已注册");

        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        View verify = fragmentView(forgot, "FOUND_PASSWORD_ONE");
        checkInputs(verify, R.id.btn_submit);
        // The reset screen only sends codes to known numbers, so the unused number is refused at
        // the SMS step.
        ask(verify, R.id.tv_time, "13800000005", "", "该手机号未注册");
    }

    /** Each registration and reset screen left while the server still holds its reply takes the late reply without a crash. */
    @Test
    public void screensLeftBeforeTheReplyTakeItQuietly() throws Exception {
        String[] user = newUser("13800000006", "小张", "secret6");
        // The session is saved so that the category list and its save run as this user.
        UserSession.saveToken(user[0]);
        UserSession.saveUserId(user[1]);
        final ActivityController<LoginActivity> listing = Robolectric.buildActivity(LoginActivity.class).setup();
        // First case: the category list request is still pending when the screen is destroyed.
        leaveBeforeReply(listing, () -> showTypes(listing.get()));
        ActivityController<LoginActivity> saving = Robolectric.buildActivity(LoginActivity.class).setup();
        showTypes(saving.get());
        final View types = fragmentView(saving.get(), "SECECTTYPE");
        waitFor(() -> ((RecyclerView) types.findViewById(R.id.cat_list)).getChildCount() > 1);
        // Second case: the list has loaded, and the category save is the pending request.
        leaveBeforeReply(saving, () -> types.findViewById(R.id.btn_save).performClick());

        ActivityController<LoginActivity> registering = Robolectric.buildActivity(LoginActivity.class).setup();
        registering.get().findViewById(R.id.btn_register).performClick();
        final View register = fragmentView(registering.get(), "REGISTER");
        // A code is requested through the API directly, so registration can be submitted without
        // the screen's timer.
        api("GET", "user/sms/?mobile=13800000007", null, null);
        ((EditText) register.findViewById(R.id.etv_phone)).setText("13800000007");
        ((EditText) register.findViewById(R.id.etv_code)).setText(server.smsCode("13800000007"));
        // Third case: the registration submit.
        leaveBeforeReply(registering, () -> register.findViewById(R.id.btn_register).performClick());

        ActivityController<ForgetPasswordActivity> asking = Robolectric.buildActivity(ForgetPasswordActivity.class).setup();
        final View verify = fragmentView(asking.get(), "FOUND_PASSWORD_ONE");
        ((EditText) verify.findViewById(R.id.etv_phone)).setText("13800000006");
        // Fourth case: the reset screen's SMS request.
        leaveBeforeReply(asking, () -> verify.findViewById(R.id.tv_time).performClick());
        ActivityController<ForgetPasswordActivity> resetting = Robolectric.buildActivity(ForgetPasswordActivity.class).setup();
        View verify2 = fragmentView(resetting.get(), "FOUND_PASSWORD_ONE");
        ((EditText) verify2.findViewById(R.id.etv_phone)).setText("13800000006");
        ((EditText) verify2.findViewById(R.id.etv_code)).setText(server.smsCode("13800000006"));
        // The code check here runs normally, so the fifth case can reach the reset fragment and
        // leave during its submit.
        verify2.findViewById(R.id.btn_submit).performClick();
        final View reset = fragmentView(resetting.get(), "RESET");
        ((EditText) reset.findViewById(R.id.etv_password)).setText("newpass6");
        ((EditText) reset.findViewById(R.id.etv_password_confirm)).setText("newpass6");
        leaveBeforeReply(resetting, () -> reset.findViewById(R.id.btn_submit).performClick());
    }

    private static void showTypes(LoginActivity activity) {
        // commitNow places the fragment at once, so callers can look up its view right after this
        // returns.
        activity.getFragmentManager().beginTransaction().replace(R.id.content, new FollowTypeFragment(), "SECECTTYPE").commitNow();
    }

    /** Runs the step while the server is held, closes the screen, then lets the reply land on okhttp's thread. */
    private void leaveBeforeReply(ActivityController<?> screen, Runnable step) throws Exception {
        // A one-element array lets the handler lambda store the exception, since a lambda can only
        // capture effectively final locals.
        final Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception from another thread, such as a late callback reaching the
        // destroyed screen, is recorded instead of lost; finally restores the old handler even if
        // a step throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The step must return without waiting for its reply, because the lock stays held
            // until the screen is destroyed; settle after the block lets the reply land.
            synchronized (server) {
                step.run();
                screen.pause().stop().destroy();
            }
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        // The check comes after the handler is restored, so a failure here never leaves the
        // recording handler installed.
        assertNull(crash[0]);
    }

    private void checkInputs(View screen, int submit) throws Exception {
        EditText phone = (EditText) screen.findViewById(R.id.etv_phone);
        // Ten digits, one short of eleven, so both the code button and the submit button must show
        // the phone error.
        phone.setText("1380000000");
        assertEquals(text(R.string.msg_phone_err), toastAfterClick(screen.findViewById(R.id.tv_time)));
        // Resetting clears the first toast, so the second check reads a toast made by the submit
        // tap.
        ShadowToast.reset();
        assertEquals(text(R.string.msg_phone_err), toastAfterClick(screen.findViewById(submit)));
        settle();
        // No code exists for the short number, which shows neither tap reached the server.
        assertNull(server.smsCode("1380000000"));
        phone.setText("13800000005");
        ((EditText) screen.findViewById(R.id.etv_code)).setText("123");
        // With the phone now valid, a three-character code fails the four-character check with the
        // format error.
        assertEquals(text(R.string.format_err), toastAfterClick(screen.findViewById(submit)));
    }

    private void ask(View screen, int button, String phone, String code, final String refusal) throws Exception {
        ((EditText) screen.findViewById(R.id.etv_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.etv_code)).setText(code);
        screen.findViewById(button).performClick();
        // waitFor polls until the server's refusal appears as the latest toast.
        waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
    }

    private boolean login(String phone, String password) throws Exception {
        return api("POST", "user/auth/", null, new JSONObject().put("username", phone).put("password", password).toString())
                .getBoolean("state");
    }
}
