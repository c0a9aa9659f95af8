/*
 * Lists hashtags from JSON items holding tag and count. Each row shows the tag with a leading #
 * and the count as a grouped number plus a fixed suffix. Tapping a row opens TabSearchActivity
 * with the bare tag in the key extra; appendItems adds more items to the same array.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellafen.app.R;
import com.bellafen.app.activity.TabSearchActivity;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

public class TabSearchAdapter extends RecyclerView.Adapter {
    private Context context;
    private JSONArray items;


    public TabSearchAdapter(JSONArray jsonArray, Context context) {
        this.context = context;
        this.items = jsonArray;

    }

    public TabSearchHolder createHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                       .inflate(R.layout.item_tab, parent, false);
        final TabSearchHolder holder = new TabSearchHolder(view);
        return holder;
    }

    public void bindItem(final TabSearchHolder holder, final int position) {
        // A missing tag, or a count that is missing or not numeric, throws JSONException before
        // any view is set, so the row keeps its previous text and click listener.
        try {
            final String tag = items.getJSONObject(position).getString("tag");
            final int num = items.getJSONObject(position).getInt("count");
            holder.tagName.setText(String.format("#%s",tag));
            // %,d inserts the default locale's grouping separator; for example 12345 becomes
            // 12,345 in an English locale.
            holder.tagCount.setText(String.format("%,d 个视频", num));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TabSearchActivity.class);
                    // The extra carries the tag without the # that the row displays.
                    intent.putExtra("key",tag);
                    context.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TabSearchHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Copies each element onto items, the array given to the constructor. Any exception silently
     * stops the copy, and the RecyclerView is not notified here.
     */
    public void appendItems(JSONArray jsonArray){
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.put(jsonArray.get(i));
            }
        } catch (Exception ignored) {}

    }

    public class TabSearchHolder extends RecyclerView.ViewHolder implements Observer{
        public TextView tagName;
        public TextView tagCount;


        public TabSearchHolder(View itemView) {
            super(itemView);
            tagName = (TextView) itemView.findViewById(R.id.tv_tab_name);
            tagCount = (TextView) itemView.findViewById(R.id.tv_tab_num);


        }


        @Override
        public void update(Observable observable, Object data) {

        }
    }
}
