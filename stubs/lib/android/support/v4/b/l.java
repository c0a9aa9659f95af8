// Stand-in for android.support.v4.app.Fragment (obfuscated as l): a framework Fragment whose lifecycle calls the obfuscated hooks the app overrides.
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        l();
    }

    @Override
    public void onPause() {
        super.onPause();
        m();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        p();
    }

    /** onResume hook (the app also calls it directly). */
    public void l() {
    }

    /** onPause hook (the app also calls it directly). */
    public void m() {
    }

    /** onDestroyView hook. */
    public void p() {
    }

    /** setArguments. */
    public void b(Bundle args) {
        setArguments(args);
    }

    /** getArguments. */
    public Bundle b() {
        return getArguments();
    }

    /** getContext. */
    public Context c() {
        return getContext();
    }

    /** getActivity. */
    public Activity d() {
        return getActivity();
    }

    /** getResources. */
    public Resources e() {
        return getResources();
    }

    /** getFragmentManager, or null when not added. */
    public q f() {
        android.app.FragmentManager fm = getFragmentManager();
        return fm == null ? null : new q(fm, getActivity());
    }

    /** isAdded. */
    public boolean h() {
        return isAdded();
    }

    /** getString. */
    public String a(int resId) {
        return getString(resId);
    }
}
