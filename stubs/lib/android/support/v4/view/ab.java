// Stand-in for android.support.v4.view.PagerAdapter (obfuscated as ab): the pages of the ViewPager stand-in.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class ab {
    /** getCount. */
    public abstract int b();

    /** isViewFromObject. */
    public abstract boolean a(View view, Object object);

    /** instantiateItem: adds the page to the container and returns its key object. */
    public Object a(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem not implemented");
    }

    /** destroyItem. */
    public void a(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem not implemented");
    }

    /** Called after a batch of instantiate/destroy calls (a fragment adapter commits here). */
    public void finishUpdate(ViewGroup container) {
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
