/*
 * Checks that the package's launch intent, as the package manager resolves it, names BoActivity.
 * Started with that intent, the activity must show five bottom tabs with the first selected and
 * the home feed's pull-to-refresh view inside its container.
 */
package com.bellafen.app;

import android.content.Intent;
import android.view.ViewGroup;

import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.components.BottomNavigationBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LauncherTest extends AppTestBase {
    @Test
    public void launcherShowsHomeFeedAndFiveTabs() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bellafen.app");
        assertEquals(BoActivity.class.getName(), launch.getComponent().getClassName());

        BoActivity activity = Robolectric.buildActivity(BoActivity.class, launch).setup().get();
        BottomNavigationBar tabs = (BottomNavigationBar) activity.findViewById(R.id.bottomLayout);
        // Five children, one per tab; index 0 being selected makes the home feed the starting tab.
        assertEquals(5, tabs.getChildCount());
        assertEquals(0, tabs.getSelected());
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        assertNotNull(container.findViewById(R.id.pull_to_refresh));
    }
}
