/*
 * Shows a placeholder page whose title is the number the smarttablayout helper a_2.b returns for
 * b(). The title is set once the inflated view exists.
 */
package com.bellafen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellafen.app.R;

public class DemoFragment extends android.support.v4.b.l {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_demo,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int position = com.ogaclejapan.smarttablayout.a.a.a_2.b(b());
        TextView textView = (TextView) view.findViewById(R.id.item_title);
        textView.setText(String.valueOf(position));
    }

}
