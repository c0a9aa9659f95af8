// Stand-in for android.support.v7.app.ActionBar (unnamed by the app, here a): hands on to the framework action bar of the activity, if it has one.
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

public class a {
    private final Activity activity;

    a(Activity activity) {
        this.activity = activity;
    }

    /** setElevation. */
    public void a(float elevation) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setElevation(elevation);
        }
    }

    /** setDisplayHomeAsUpEnabled. */
    public void a(boolean showHomeAsUp) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    /** setTitle. */
    public void a(CharSequence title) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    /** setTitle(@StringRes). */
    public void a(int resId) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        }
    }

    /** show. */
    public void b() {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.show();
        }
    }

    /** hide. */
    public void c() {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }
}
