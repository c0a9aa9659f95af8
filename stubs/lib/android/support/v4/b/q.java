// Stand-in for android.support.v4.app.FragmentManager (obfuscated as q): hands on to the framework FragmentManager.
package android.support.v4.b;

import android.app.FragmentManager;
import android.content.Context;

public class q {
    private final FragmentManager manager;
    private final Context context;

    public q(FragmentManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    /** beginTransaction. */
    public w a() {
        return new w(manager.beginTransaction(), context);
    }

    /** popBackStack. */
    public void c() {
        manager.popBackStack();
    }

    public l findFragmentByTag(String tag) {
        // A found fragment that is not an l throws ClassCastException here, unlike the library.
        return (l) manager.findFragmentByTag(tag);
    }

    public boolean executePendingTransactions() {
        return manager.executePendingTransactions();
    }
}
