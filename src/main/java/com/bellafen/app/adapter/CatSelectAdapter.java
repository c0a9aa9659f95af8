/*
 * Lists categories from a JSONArray as rows with an icon, title, subtitle and colour, and lets the
 * user pick one. Each row reads id, icon_slug, title, subtitle and color from the array element at
 * its position. A tap returns the choice to the owning VideoCatSelectActivity through its result
 * and closes it. getItemCount follows the array's length, so the array passed in must not be null.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.R;
import com.bellafen.app.activity.VideoCatSelectActivity;
import com.bellafen.app.components.RoundBackground;
import com.bellafen.app.components.RoundView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

public class CatSelectAdapter extends RecyclerView.Adapter {
    private Context context;
    private JSONArray items;
    private JSONArray placeholderItems = new JSONArray();
    private VideoCatSelectActivity activity;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CatViewHolder) holder, position);
    }

    /**
     * The activity serves both as the Context for image loading and as the screen that receives
     * the chosen result.
     */
    public CatSelectAdapter(JSONArray jsonArray, VideoCatSelectActivity activity) {
        this.context = activity;
        this.items = jsonArray;
        this.activity = activity;
    }


    /**
     * Every view type inflates the same row layout, since viewType is not consulted.
     */
    public CatViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_follow, parent, false);
        CatViewHolder vh = new CatViewHolder(v);
        return vh;
    }


    public void bindItem(CatViewHolder holder, int position) {
        try {
            // If any of the five keys is missing, the JSONException is logged and the row keeps
            // whatever the holder last showed.
            final String id = items.getJSONObject(position).getString("id");
            String url = items.getJSONObject(position).getString("icon_slug");
            final String name = items.getJSONObject(position).getString("title");
            String en_name = items.getJSONObject(position).getString("subtitle");
            String color = items.getJSONObject(position).getString("color");

            holder.icon.setImageUrl(url, AppComponent.getInstance(context).getImageLoader());
            holder.title.setText(name);
            holder.subtitle.setText(en_name);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as an empty value. In that case both colour views keep their previous background and
            // the click handler is still set.
            try {
                holder.colorBlock.setBackgroundColor(Color.parseColor(color));
                holder.colorBackground.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {

            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity's own launching Intent is reused, so any extras it already
                    // carries go back to the caller along with id and cat_name.
                    Intent i = activity.getIntent();
                    i.putExtra("id", id);
                    i.putExtra("cat_name", name);
                    // Callers must match result code 233; it is not RESULT_OK.
                    activity.setResult(233, i);
                    activity.finish();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return items.length();
    }


    /**
     * Looks up the row's views once per inflated row. checkIcon is found here but bindItem never
     * sets it.
     */
    public class CatViewHolder extends RecyclerView.ViewHolder implements Observer {
        public NetworkImageView icon;
        public TextView title;
        public TextView subtitle;
        public RoundView colorBlock;
        public RoundBackground colorBackground;
        public ImageView checkIcon;


        public CatViewHolder(View itemView) {
            super(itemView);
            icon = (NetworkImageView) itemView.findViewById(R.id.niv_cat_ico);
            title = (TextView) itemView.findViewById(R.id.tv_name);
            subtitle = (TextView) itemView.findViewById(R.id.tv_en_name);
            colorBlock = (RoundView) itemView.findViewById(R.id.roundview);
            checkIcon = (ImageView) itemView.findViewById(R.id.iv_select_check);
            colorBackground = (RoundBackground) itemView.findViewById(R.id.round_background);
        }

        @Override
        public void update(Observable observable, Object data) {

        }
    }


}
