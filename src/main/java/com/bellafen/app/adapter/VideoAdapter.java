/*
 * Backs a video feed with a JSON array, one row per object and no header row. d returns the object
 * at a position, getItemId derives ids from it, and every row uses the same item layout and
 * VideoFeedViewHolder.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellafen.app.R;

import im.ene.lab.toro.f;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bellafen.app.videofeed.VideoFeedViewHolder;

public class VideoAdapter extends f {

    private JSONArray items;
    private Context context;

    public VideoAdapter(JSONArray items, Context context) {
        this.items = items;
        this.context = context;
        setHasStableIds(true);
    }

    @Override
    protected Object d(int i) {
        // An index outside the array, such as 3 with three items, throws JSONException and yields
        // a new empty object.
        try{
            return items.getJSONObject(i);
        }catch (JSONException e){
            e.printStackTrace();
            return new JSONObject();
        }
    }

    @Override
    public f.a_2 onCreateViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_item_video, viewGroup, false);
        return new VideoFeedViewHolder(item);
    }



    @Override
    public long getItemId(int position) {
        final Object item = d(position);
        // Ids are the item object's hashCode, so they depend on what d returns for that position.
        return item != null ? item.hashCode() : 0;
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Adds newItems' elements to the end of items in order, without notifying the list. An
     * exception stops the loop and keeps the elements already added.
     */
    public void appendItems(JSONArray newItems) {
        try {
            for (int i=0; i<newItems.length(); i++) {
                items.put(newItems.get(i));
            }
        } catch (Exception e) {

        }

    }
}
