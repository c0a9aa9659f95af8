/*
 * Shows categories from a JSON array, one row per object, and opens CatVideoListActivity for the
 * tapped row. onBindViewHolder fills each row's icon, title, subtitle and color dot from the
 * object's fields. The holder sets its click listener once, when it is created, and reads the
 * item's "title" and "id" at click time rather than at bind time.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.R;
import com.bellafen.app.activity.CatVideoListActivity;
import com.bellafen.app.components.RoundView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

public class CatAdapter extends RecyclerView.Adapter<CatAdapter.CatHolder> {

    /**
     * The array passed in is stored as is, so the adapter always shows the caller's current array.
     */
    private JSONArray items;
    private Context context;

    public CatAdapter(JSONArray items, Context context) {
        this.context = context;
        this.items = items;
    }

    @Override
    public CatHolder onCreateViewHolder(ViewGroup parent, int i) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cat, parent, false);
        return new CatHolder(item);
    }

    @Override
    public void onBindViewHolder(CatHolder holder, int position) {
        try {
            // All four keys are read before any view is set. A missing key throws JSONException,
            // and the recycled row keeps every value from its earlier binding.
            String url = items.getJSONObject(position).getString("icon_slug");
            String name = items.getJSONObject(position).getString("title");
            String en_name = items.getJSONObject(position).getString("subtitle");
            String color = items.getJSONObject(position).getString("color");

            // The icon_slug string is handed to the shared image loader as the image URL.
            holder.catIcon.setImageUrl(url, AppComponent.getInstance(context).getImageLoader());
            holder.nameText.setText(name);
            holder.enNameText.setText(en_name);
            try {
                // A color string like "#FF8800" parses. An unknown string throws
                // IllegalArgumentException, which is dropped, so the dot keeps its last
                // background.
                holder.colorView.setBackgroundColor(Color.parseColor(color));
            }catch (IllegalArgumentException e){
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public class CatHolder extends RecyclerView.ViewHolder implements Observer {

        public NetworkImageView catIcon;
        public TextView nameText;
        public TextView enNameText;
        public RoundView colorView;

        public CatHolder(View itemView) {
            super(itemView);
            catIcon = (NetworkImageView) itemView.findViewById(R.id.niv_cat_ico);
            nameText = (TextView)itemView.findViewById(R.id.tv_name);
            enNameText = (TextView)itemView.findViewById(R.id.tv_en_name);
            colorView = (RoundView)itemView.findViewById(R.id.roundview);

            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If the title read throws, neither extra is set; if only the id read
                            // throws, just cat_name is set. The activity starts in both cases.
                            Intent intent = new Intent(context, CatVideoListActivity.class);
                            try {
                                intent.putExtra("cat_name", items.getJSONObject(d()).getString("title"));
                                intent.putExtra("id", items.getJSONObject(d()).getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            context.startActivity(intent);
                        }
                    }
            );

        }

        @Override
        public void update(Observable observable, Object o) {

        }
    }

}
