/*
 * Inflates whatever layout resource id newInstance was given: the id is stored under "layoutid" in
 * a Bundle handed to b(args), and onCreateView reads it back through b(), getting -1 when the key
 * is absent.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutPaneFragment extends android.support.v4.b.l {
    public static LayoutPaneFragment newInstance(int layoutId) {
        LayoutPaneFragment pane = new LayoutPaneFragment();
        Bundle args = new Bundle();
        args.putInt("layoutid", layoutId);
        pane.b(args);
        return pane;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(b().getInt("layoutid", -1), container, false);
        return rootView;
    }
}
