// Stand-in for com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter (obfuscated as a.a.b_2): a fragment pager adapter over the items of a c_2.
package com.ogaclejapan.smarttablayout.a.a;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.w;
import android.support.v4.view.ab;
import android.view.View;
import android.view.ViewGroup;

public class b_2 extends ab {

    private final q manager;
    private final c_2 pages;
    private w transaction;

    public b_2(q manager, c_2 pages) {
        this.manager = manager;
        this.pages = pages;
    }

    /** getItem: makes the fragment of the page at this position. */
    public l a(int position) {
        return pages.get(position).instantiate(position);
    }

    /** getCount */
    @Override
    public int b() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }

    /** instantiateItem: re-attaches the page's fragment if the manager still has it, otherwise makes it with a(position) and adds it. */
    @Override
    public Object a(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = manager.a();
        }
        String tag = "android:switcher:" + container.getId() + ":" + position;
        l fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = a(position);
            transaction.a(container.getId(), fragment, tag);
        }
        return fragment;
    }

    /** destroyItem: detaches the page's fragment (the manager keeps it). */
    @Override
    public void a(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = manager.a();
        }
        transaction.detach((l) object);
    }

    @Override
    public boolean a(View view, Object object) {
        return ((l) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.b();
            transaction = null;
            manager.executePendingTransactions();
        }
    }
}
