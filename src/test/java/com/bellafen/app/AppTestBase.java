package com.bellafen.app;

import android.os.Looper;

import com.bellafen.app.util.PrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in on a free port of this machine for each test, points the app at it,
 * and lets Robolectric's MediaPlayer play any data source, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps one class loader across tests, so the app's singletons would still
        // hold the previous test's Application and preferences.
        for (Class<?> c : new Class<?>[]{PrefsManager.class, AppComponent.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BoApplication.playbackActive = true;
        server = ApiServer.start(0);
        System.setProperty("bellafen.server", server.baseUrl());
        System.setProperty("qiniu.upload.url", server.baseUrl() + "upload");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's callbacks arrive from okhttp's threads; Volley delays its image replies on the main looper). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }

    /** The screen's fragment of that class (each tab's list lives in its own fragment). */
    protected static <T> T page(android.app.Activity activity, Class<T> type) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Lets pending network replies land for a while, for checks that something did not happen. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A plain HTTP call to the server stand-in, outside the app, for setting up and checking state. */
    protected JSONObject api(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null)
            c.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return new JSONObject(s.hasNext() ? s.next() : "{}");
    }

    /** Registers a user through the API as the app's register screens do; returns {token, user_id}. */
    protected String[] newUser(String phone, String nickname, String password) throws Exception {
        api("GET", "user/sms/?mobile=" + phone, null, null);
        JSONObject reg = api("POST", "user/register/", null,
                new JSONObject().put("mobile", phone).put("sms_code", server.smsCode(phone)).toString());
        String id = reg.getJSONObject("content").getString("user_id");
        JSONObject done = api("POST", "user/register/" + id + "/complete/", reg.getJSONObject("content").getString("token"),
                new JSONObject().put("nick_name", nickname).put("icon_img", "").put("password", password).toString());
        return new String[]{done.getJSONObject("content").getString("token"), id};
    }
}
