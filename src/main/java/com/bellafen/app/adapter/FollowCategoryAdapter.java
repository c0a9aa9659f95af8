/*
 * Shows categories from JSON items holding id, icon_slug, title, subtitle and color, and lets the
 * user toggle each one. The chosen set lives in the adapter's own selected array of {"id": ...}
 * objects, not in the items. bindItem rebuilds each row's checked look from that array, so a
 * recycled holder shows the right state, and clicks change both the overlay and selected.
 * selectIds seeds selected, and rows already on screen reflect it only when bound again;
 * getSelected hands the array to the caller.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.R;
import com.bellafen.app.components.RoundBackground;
import com.bellafen.app.components.RoundView;
import com.bellafen.app.util.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowCategoryAdapter extends RecyclerView.Adapter {
    private Context context;
    private JSONArray items;
    /**
     * One {"id": "<id>"} object per chosen category, ids kept as strings; it starts empty, so
     * nothing is checked until selectIds or a click adds entries.
     */
    private JSONArray selected = new JSONArray();


    public FollowCategoryAdapter(JSONArray jsonArray, Context context) {
        this.context = context;
        this.items = jsonArray;

    }

    public CategoryHolder createHolder(ViewGroup parent, int viewType) {
        // The view is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        final View view = LayoutInflater.from(parent.getContext())
                       .inflate(R.layout.item_follow, parent, false);
        final CategoryHolder holder = new CategoryHolder(view);
        return holder;
    }

    public void bindItem(final CategoryHolder holder, final int position) {
        // All five fields are read before any view is touched. A missing key throws JSONException,
        // which the outer catch only prints, so the row keeps everything the holder showed before
        // and gets no new click listener.
        try {
            final String id = items.getJSONObject(position).getString("id");
            String url = items.getJSONObject(position).getString("icon_slug");
            String name = items.getJSONObject(position).getString("title");
            String en_name = items.getJSONObject(position).getString("subtitle");
            String color = items.getJSONObject(position).getString("color");

            holder.coverImage.setImageUrl(url, AppComponent.getInstance(context).getImageLoader());
            holder.titleText.setText(name);
            holder.subtitleText.setText(en_name);
            // Color.parseColor throws IllegalArgumentException for text it cannot parse; catching
            // it here lets the click handler and checked state below still be set, with both
            // backgrounds left as they were.
            try {
                holder.colorView.setBackgroundColor(Color.parseColor(color));
                holder.colorBackground.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException ignored) {

            }
            // Whether a click selects or deselects is decided from the overlay's current
            // visibility, not from selected; the visibility step at the end of bindItem keeps the
            // two in step.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("dsdssd", ""+position);
                    if (holder.colorBackground.getVisibility() == View.GONE) {
                        holder.colorBackground.setVisibility(View.VISIBLE);
                        holder.checkIcon.setVisibility(View.VISIBLE);

                        // Example: clicking an unchecked row with id "12" shows the overlay and
                        // check icon and appends {"id":"12"} to selected.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("id", "" + id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        selected.put(jsonObject);

                    } else {
                        holder.colorBackground.setVisibility(View.GONE);
                        holder.checkIcon.setVisibility(View.GONE);
                        // drop this item's entry, wherever it sits in the selection
                        for (int i = selected.length() - 1; i >= 0; i--) {
                            JSONObject entry = selected.optJSONObject(i);
                            if (entry != null && id.equals(entry.optString("id"))) {
                                selected.remove(i);
                                break;
                            }
                        }
                    }

                }
            });

            // Collects the selected ids so this row's id can be tested against them. Example:
            // selected [{"id":"3"},{"id":"12"}] gives ["3","12"], so a row with id "12" is drawn
            // checked and one with id "5" unchecked. Both branches set visibility, so a reused
            // holder never keeps the previous row's look.
            List<String> listSelect = new ArrayList<>();

            for (int i = 0; i < selected.length(); i++) {
                listSelect.add(selected.getJSONObject(i).getString("id"));
            }

            Log.i("idid", "" + id);
            if (UserSession.listContains(listSelect, id)) {
                holder.colorBackground.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.VISIBLE);
                Log.i("id", listSelect + "--" + id);
            } else {
                holder.colorBackground.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(View.GONE);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getSelected() {
        // The live array is returned, not a copy, so later clicks keep changing what the caller
        // holds.
        return selected;
    }

    /**
     * Adds an entry for each item whose id UserSession.listContains finds in list, in item order.
     * Nothing is cleared first, so an id already in selected gets a second entry, while the
     * deselect loop removes one entry per click. A failing getJSONObject or getString is thrown to
     * the caller, and entries added for earlier items stay.
     */
    public void selectIds(List<String> list) throws JSONException {
        for (int i = 0; i < items.length(); i++) {

            String id = items.getJSONObject(i).getString("id");

            if (UserSession.listContains(list, id)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", "" + id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                selected.put(jsonObject);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder as a CategoryHolder, so the cast holds.
        bindItem((CategoryHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }


    /**
     * Looks up the row's six views once per inflated row so bindItem can reach them as fields.
     */
    public class CategoryHolder extends RecyclerView.ViewHolder implements Observer {
        public NetworkImageView coverImage;
        public TextView titleText;
        public TextView subtitleText;
        public RoundView colorView;
        public ImageView checkIcon;
        public RoundBackground colorBackground;


        public CategoryHolder(View itemView) {
            super(itemView);
            coverImage = (NetworkImageView) itemView.findViewById(R.id.niv_cat_ico);
            titleText = (TextView) itemView.findViewById(R.id.tv_name);
            subtitleText = (TextView) itemView.findViewById(R.id.tv_en_name);
            colorView = (RoundView) itemView.findViewById(R.id.roundview);
            checkIcon = (ImageView) itemView.findViewById(R.id.iv_select_check);
            colorBackground = (RoundBackground) itemView.findViewById(R.id.round_background);

        }


        @Override
        public void update(Observable observable, Object data) {

        }
    }
}
