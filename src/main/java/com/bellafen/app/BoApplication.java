package com.bellafen.app;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.bellafen.app.components.JavaCookieJar;
import com.bellafen.app.util.PrefKeys;
import com.bellafen.app.util.PrefsManager;
import com.bellafen.app.util.UserSession;

import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The Application: app-wide context and sizes, the mute setting, the shared playback flag and
 * the HTTP call factories. Every call sends the session token (or the one given) as
 * "Authorization: Token <token>" when it is not empty.
 */
public class BoApplication extends Application {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static BoApplication instance;
    private static OkHttpClient client;
    private static com.c.a.g proxy;

    /**
     * Toro playback flag shared by every screen that registers lists with Toro: true while Toro
     * plays (not rested), as after the home tab's handler, the screen the app starts on.
     */
    public static boolean playbackActive = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        client = new OkHttpClient.Builder()
                .cookieJar(new JavaCookieJar(new CookieManager(null, CookiePolicy.ACCEPT_ALL)))
                .build();
        // The stored mute setting holds from the start.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.MUTE_KEY, false)) {
            setMuted(true);
        }
    }

    public static BoApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static int getScreenWidth() {
        return instance.getResources().getDisplayMetrics().widthPixels;
    }

    /** Videos are square, as wide as the screen. */
    public static int getVideoHeight() {
        return getScreenWidth();
    }

    public static synchronized com.c.a.g getProxy() {
        if (proxy == null) {
            proxy = new com.c.a.g();
        }
        return proxy;
    }

    public static void mute() {
        PrefsManager.getInstance().putBoolean(PrefKeys.MUTE_KEY, true, true);
        setMuted(true);
    }

    public static void unmute() {
        PrefsManager.getInstance().putBoolean(PrefKeys.MUTE_KEY, false, true);
        setMuted(false);
    }

    /** Every MediaPlayer the app plays uses the music stream. */
    private static void setMuted(boolean muted) {
        AudioManager audio = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public static Call newGetCall(String url) {
        return newAuthorizedGetCall(UserSession.getToken(), url);
    }

    /** GET with an explicit token. */
    public static Call newAuthorizedGetCall(String token, String url) {
        return call(new Request.Builder().url(url).get(), token);
    }

    public static Call newPostCall(String url, String json) {
        return newAuthorizedJsonCall(UserSession.getToken(), url, json);
    }

    /** POST of a JSON body with an explicit token. */
    public static Call newAuthorizedJsonCall(String token, String url, String json) {
        return call(new Request.Builder().url(url).post(RequestBody.create(JSON, json)), token);
    }

    public static Call newPutCall(String url, String body) {
        return call(new Request.Builder().url(url).put(RequestBody.create(JSON, body)), UserSession.getToken());
    }

    public static Call newDeleteCall(String url, String json) {
        return call(new Request.Builder().url(url).delete(RequestBody.create(JSON, json)), UserSession.getToken());
    }

    private static Call call(Request.Builder request, String token) {
        if (token != null && token.length() > 0) {
            request.header("Authorization", "Token " + token);
        }
        return client.newCall(request.build());
    }
}
