/*
 * Tests search under Robolectric. A query fills the video, user and tag lists, and a user row
 * toggles following. The query is offered from history on the next search screen, and a tag opens
 * its own video list. publishDancing adds two authors whose titles and tags differ, so each search
 * has a result that must show and one that must not. AccountTest and SocialTest provide the
 * helpers that post, sign in and read rows and texts from the lists.
 */
package com.bellafen.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bellafen.app.activity.SearchActivity;
import com.bellafen.app.activity.TabSearchActivity;
import com.bellafen.app.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.bellafen.app.AccountTest.publish;
import static com.bellafen.app.AccountTest.shows;
import static com.bellafen.app.AccountTest.texts;
import static com.bellafen.app.SocialTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

    /**
     * Each author posts one video whose title carries a hashtag, and only the first matches the
     * dancing searches.
     */
    private void publishDancing() throws Exception {
        publish(this, newUser("13800000002", "舞蹈达人", "secret2")[0], "一起跳舞 #夏日舞蹈");
        publish(this, newUser("13800000003", "小厨", "secret3")[0], "做饭 #美食");
    }

    /**
     * Counts the follow list of user[1], read with that user's own token user[0].
     */
    private int follows(String[] user) throws Exception {
        return api("GET", "relation/" + user[1] + "/followlist/", user[0], null).getJSONObject("content").getJSONArray("list").length();
    }

    @Test
    public void searchFillsTheThreeTabsAndIsOfferedFromHistoryNextTime() throws Exception {
        publishDancing();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView videos = (RecyclerView) activity.findViewById(R.id.recycler_view);
        RecyclerView users = (RecyclerView) activity.findViewById(R.id.follow_list);
        RecyclerView tags = (RecyclerView) activity.findViewById(R.id.tab_list);

        // an empty query searches nothing and is not remembered
        ((EditText) activity.findViewById(R.id.et_search)).setText("  ");
        activity.findViewById(R.id.btn_search).performClick();
        settle();
        // A blank query leaves the user list without an adapter and stores nothing in the history.
        assertNull(users.getAdapter());
        assertEquals("", UserSession.getHistory());

        ((EditText) activity.findViewById(R.id.et_search)).setText("舞蹈");
        activity.findViewById(R.id.btn_search).performClick();
        waitFor(shows(videos, "一起跳舞"));
        waitFor(shows(users, "舞蹈达人"));
        waitFor(shows(tags, "#夏日舞蹈|1 个视频"));
        assertTrue(!texts(videos).contains("做饭") && !texts(users).contains("小厨"));
        // signed in, a user row follows; rebound, as after scrolling away and back, its next tap unfollows
        String[] me = newUser("13800000001", "小明", "secret1");
        // Signing in after the results loaded; the follow button on an already shown row then acts
        // for this user.
        AccountTest.logIn(me);
        row(users, "舞蹈达人").findViewById(R.id.iv_btn_follow).performClick();
        waitFor(() -> follows(me) == 1);
        // The count dropping to zero after a rebind shows the row kept its followed state.
        SocialTest.rebindAndTap(users, "舞蹈达人");
        waitFor(() -> follows(me) == 0);

        // A new search screen shows the stored query as its first suggestion, and tapping it runs
        // that search again.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView suggestions = (ListView) again.findViewById(R.id.lv_suggestions);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals("舞蹈", suggestions.getAdapter().getItem(0));
        suggestions.performItemClick(null, 0, 0);
        waitFor(shows(again.findViewById(R.id.tab_list), "#夏日舞蹈"));
    }

    @Test
    public void tagRowOpensTheTagsVideoList() throws Exception {
        publishDancing();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // a new word before the last one's reply: only the new word's results show
        ((EditText) search.findViewById(R.id.et_search)).setText("美食");
        // The second word is searched before the first one's reply; settle lets any late reply
        // land, so the check can show that it did not replace the new results.
        search.findViewById(R.id.btn_search).performClick();
        ((EditText) search.findViewById(R.id.et_search)).setText("夏日");
        search.findViewById(R.id.btn_search).performClick();
        ListView tags = (ListView) search.findViewById(R.id.tab_list);
        waitFor(shows(tags, "#夏日舞蹈"));
        settle();
        assertTrue(!texts(tags).contains("美食") && !texts(search.findViewById(R.id.recycler_view)).contains("做饭"));
        // Tapping a tag row starts the tag screen, titled with the tag and listing only that tag's
        // videos.
        row(tags, "#夏日舞蹈").performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(TabSearchActivity.class.getName(), next.getComponent().getClassName());

        TabSearchActivity activity = Robolectric.buildActivity(TabSearchActivity.class, next).setup().get();
        assertEquals("#夏日舞蹈", activity.getActionBar().getTitle());
        waitFor(shows(activity.findViewById(R.id.recycler_view), "一起跳舞"));
        assertTrue(!texts(activity.findViewById(R.id.recycler_view)).contains("做饭"));

        // offline, the list says the network is unreachable
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built again with no network, the tag screen reports the failure as a toast.
        Robolectric.buildActivity(TabSearchActivity.class, next).setup();
        settle();
        assertEquals(search.getString(R.string.msg_network_unreachable), ShadowToast.getTextOfLatestToast());
    }
}
