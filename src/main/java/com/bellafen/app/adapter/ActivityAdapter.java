/*
 * Feeds a video list whose first row is a header, backed by a JSON array of item objects.
 * getItemViewType marks position 0 as type 2 and every other position as type 1.
 * onCreateViewHolder turns those types into the header holder or a feed holder. d maps an adapter
 * position to the array index one lower. getItemCount adds one row for the header, and appendItems
 * grows the same array in place.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellafen.app.R;

import im.ene.lab.toro.f;
import im.ene.lab.toro.l;
import im.ene.lab.toro.widget.ToroVideoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bellafen.app.videofeed.VideoFeedViewHolder;

public class ActivityAdapter extends f {

    Handler mainHandler = new Handler(Looper.getMainLooper());

    private JSONArray items;
    private Context context;

    public ActivityAdapter(JSONArray items, Context context) {
        this.items = items;
        this.context = context;
        // Stable ids come from getItemId, which gives 0 for the header and the item object's
        // hashCode for every other row.
        setHasStableIds(true);
    }

    // Position 0 is the header, so list items start at position 1.
    @Override
    protected Object d(int i) {
        // Position 0 or any negative i gets a new empty object. So does an index the array can't
        // turn into an object, such as i = 5 with four items, which asks for index 4 and throws
        // JSONException.
        if (i > 0) {
            try {
                return items.getJSONObject(i-1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }


    @Override
    public f.a_2 onCreateViewHolder(ViewGroup viewGroup, int type) {

        l vh = null;
        // A type other than 1 or 2 leaves vh null, but getItemViewType only yields those two.
        if (type == 2) {
            View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_header_activities, viewGroup, false);
            vh =new VideoHolder(item);
        }else if (type == 1){
            View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_item_video, viewGroup, false);
            vh = new VideoFeedViewHolder(item);
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return position==0 ? 2 : 1;
    }

    @Override
    public long getItemId(int position) {
        final Object item = d(position);
        return item != null && position > 0 ? item.hashCode() : 0;
    }

    @Override
    public int getItemCount() {
        // An empty array still gives one row, the header.
        return items.length()+1;
    }

    /**
     * Each element is put at the end of the array given to the constructor, so the caller's array
     * grows as well. An exception stops the loop and keeps the elements already added. No notify
     * call is made here.
     */
    public void appendItems(JSONArray newItems) {
        try {
            for (int i=0; i<newItems.length(); i++) {
                items.put(newItems.get(i));
            }
        } catch (Exception e) {

        }

    }


    public class VideoHolder extends l {

        public VideoHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected ToroVideoView a(View itemView) {
            // The header layout's view with id video, cast to ToroVideoView.
            return (ToroVideoView) itemView.findViewById(R.id.video);
        }


        @Override
        public String z() {
            return null;
        }

        @Override
        public void b(Object item) {

        }

    }
}
