/*
 * Checks app helpers under Robolectric: relative time labels, search history and suggestions, the
 * cookie jar, bottom bar selection, the first-start flag and the login dialog while offline. Each
 * test stands alone and uses the app's classes directly rather than through a screen, except the
 * bar and dialog tests, which need an activity. ago turns an offset from now into a timestamp in
 * the server's format, so the formatter's unit boundaries can be probed from the current clock.
 */
package com.bellafen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.components.BottomNavigationBar;
import com.bellafen.app.components.BottomNavigationItem;
import com.bellafen.app.components.JavaCookieJar;
import com.bellafen.app.util.SearchSuggestion;
import com.bellafen.app.util.SuggestionProvider;
import com.bellafen.app.util.TimeFormatter;
import com.bellafen.app.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTestBase {

    /** What TimeFormatter shows for a server time (UTC, whole seconds) that lies the given millis in the past. */
    private static String ago(long millis) throws Exception {
        // No zone or fraction in the pattern, and GMT, so the formatter reads back the same
        // instant cut to whole seconds.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        server.setTimeZone(TimeZone.getTimeZone("GMT"));
        return TimeFormatter.formatTimeAgo(server.format(new Date(System.currentTimeMillis() - millis)));
    }

    @Test
    public void relativeTimeUsesEachSuffixUpToItsBoundary() throws Exception {
        // the server sends whole seconds, so each upper bound is checked 2 s below it
        long s = 1000, m = 60 * s, h = 60 * m, d = 24 * h;
        assertEquals("刚刚", ago(58 * s));
        // Exact boundaries such as one minute only grow older during the run, and dropping
        // milliseconds makes them older too, so they land in the next unit.
        assertEquals("1分钟前", ago(m));
        assertEquals("59分钟前", ago(h - 2 * s));
        assertEquals("1小时前", ago(h));
        assertEquals("23小时前", ago(d - 2 * s));
        assertEquals("1天前", ago(d));
        assertEquals("6天前", ago(7 * d - 2 * s));
        assertEquals("1周前", ago(7 * d));
        assertEquals("2周前", ago(21 * d - 2 * s));
        // from three weeks on, the local month and day
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() - 21 * d)), ago(21 * d));
    }

    /**
     * Maps each suggestion through a(), keeping order, so the lists can be compared with
     * assertEquals.
     */
    private static List<String> names(List<SearchSuggestion> suggestions) {
        List<String> out = new ArrayList<String>();
        for (SearchSuggestion s : suggestions)
            out.add(s.a());
        return out;
    }

    @Test
    public void searchHistoryKeepsEachQueryOnceAndSuggestsNewestFirst() throws Exception {
        final Context c = RuntimeEnvironment.getApplication();
        // History starts empty, so asking for getHistoryCount entries returns none.
        assertTrue(SuggestionProvider.getRecentSuggestions(c, UserSession.getHistoryCount()).isEmpty());
        UserSession.addToHistory("cat");
        UserSession.addToHistory("dog");
        // Re-adding cat keeps two entries and makes cat the newest, as the next assertions show.
        UserSession.addToHistory("cat");
        assertEquals(2, UserSession.getHistoryCount());
        // as many as the history holds, as the search screen asks; a lower limit gives the newest
        assertEquals(Arrays.asList("cat", "dog"), names(SuggestionProvider.getRecentSuggestions(c, UserSession.getHistoryCount())));
        assertEquals(Arrays.asList("cat"), names(SuggestionProvider.getRecentSuggestions(c, 1)));

        // typed text matches the start of an entry, whatever its case
        final List<String> found = new ArrayList<String>();
        // The filter answers through the listener, so the test waits until it has been called with
        // results.
        SuggestionProvider.filterSuggestions(c, "DO", new SuggestionProvider.SuggestionListener() {
            public void onResults(List<SearchSuggestion> results) {
                found.addAll(names(results));
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !found.isEmpty();
            }
        });
        assertEquals(Arrays.asList("dog"), found);
    }

    @Test
    public void cookieJarSendsASavedCookieBackToTheSameHostOnly() {
        // as BoApplication joins it to its okhttp client
        JavaCookieJar jar = new JavaCookieJar(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        HttpUrl auth = HttpUrl.get(server.baseUrl() + "api/user/auth/");
        // Both cookies come from one response for the server's host with path /.
        jar.saveFromResponse(auth, Arrays.asList(Cookie.parse(auth, "sessionid=abc123; Path=/"), Cookie.parse(auth, "lang=zh; Path=/")));

        // Another path on the same host gets both back, each with the host as its domain.
        List<Cookie> sent = jar.loadForRequest(HttpUrl.get(server.baseUrl() + "api/newsfeed"));
        List<String> pairs = new ArrayList<String>();
        for (Cookie cookie : sent) {
            pairs.add(cookie.name() + "=" + cookie.value());
            assertEquals("127.0.0.1", cookie.domain());
        }
        assertTrue(pairs.containsAll(Arrays.asList("sessionid=abc123", "lang=zh")));
        assertEquals(2, pairs.size());
        // A different host gets none.
        assertTrue(jar.loadForRequest(HttpUrl.get("http://api.other.example/api/newsfeed")).isEmpty());
    }

    @Test
    public void bottomBarSelectsExactlyTheChosenTabAndLeavesTheMiddleOne() {
        BoActivity activity = Robolectric.buildActivity(BoActivity.class).setup().get();
        BottomNavigationBar bar = (BottomNavigationBar) activity.findViewById(R.id.bottomLayout);
        BottomNavigationItem middle = (BottomNavigationItem) bar.getChildAt(2);
        // Index 3 is a side tab and index 2 the middle one. For each, getSelected reports the
        // choice, and a side tab is selected with alpha 1 only when chosen, 0.3 otherwise. The
        // middle item is never marked selected and keeps alpha 1.
        for (int chosen : new int[]{3, 2}) {
            bar.setSelected(chosen);
            assertEquals(chosen, bar.getSelected());
            for (int i : new int[]{0, 1, 3, 4}) {
                BottomNavigationItem tab = (BottomNavigationItem) bar.getChildAt(i);
                assertEquals(i == chosen, tab.isSelected());
                assertEquals(i == chosen ? 1f : 0.3f, tab.icon.getAlpha(), 0f);
            }
            assertEquals(false, middle.isSelected());
            assertEquals(1f, middle.icon.getAlpha(), 0f);
        }
    }

    private static void tapGoInLoginDialog(Activity activity) {
        UserSession.showLoginDialog(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted, so its effects are done before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartFlagIsTakenOnce() {
        // The first call returns true and spends the flag, so every later call returns false.
        assertTrue(UserSession.consumeFirstStart());
        assertFalse(UserSession.consumeFirstStart());
    }

    @Test
    public void loginDialogReportsTheNetworkWhenOffline() {
        // Online, "go" opens LoginActivity (LoginTest); offline it only reports the network.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapGoInLoginDialog(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_network_unreachable), ShadowToast.getTextOfLatestToast());
    }
}
