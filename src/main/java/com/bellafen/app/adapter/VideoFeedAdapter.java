/*
 * Feeds a video list whose first row is a header placeholder and whose other rows show the JSON
 * objects in items, shifted by one. Adapter position p shows items[p - 1], so getItemCount adds
 * one for the header. d(position) maps a position to its item, and getItemId derives a stable id
 * from that item. appendItems grows items in place. deleteVideo sends a delete request for one
 * video and, only on a successful reply, removes it on the main thread.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.videofeed.VideoFeedViewHolder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import im.ene.lab.toro.f;
import im.ene.lab.toro.l;
import im.ene.lab.toro.widget.ToroVideoView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedAdapter extends f {
    /**
     * Carries each deletion from the network callback thread to the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    private JSONArray items;

    public VideoFeedAdapter(JSONArray jsonArray, Context context) {

        items = jsonArray;
        this.context = context;
        // With stable ids, getItemId must return the same id for the same item across updates.
        setHasStableIds(true);
    }

    /**
     * Position 0, the header, and any index with no JSONObject both give an empty JSONObject
     * rather than null. Example: position 3 returns items[2].
     */
    @Override
    protected Object d(int position) {
        if (position > 0) {
            {
                try {
                    return items.getJSONObject(position - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return new JSONObject();
    }

    /**
     * View type 2 gives the header placeholder and type 1 a video row; any other type returns
     * null, but getItemViewType only produces these two.
     */
    public f.a_2 createHolder(ViewGroup parent, int viewType) {
        l holder = null;
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_header_placeholder, parent, false);

            holder = new HeaderHolder(view);
        } else if (viewType == 1) {
            View itemView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_item_video, parent, false);

            VideoFeedViewHolder viewHolder = new VideoFeedViewHolder(itemView);

            holder = viewHolder;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 2 : 1;
    }

    /**
     * The item's hashCode, widened to long, serves as the stable id required by
     * setHasStableIds(true). The header at position 0 always has id 0.
     */
    @Override
    public long getItemId(int position) {
        final Object item = d(position);
        return item != null && position > 0 ? item.hashCode() : 0L;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return items.length() + 1;
    }

    /**
     * Appends each element of jsonArray to items in order without notifying the adapter, so
     * callers must refresh the views. An exception stops the loop quietly, and elements already
     * appended stay.
     */
    public void appendItems(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.put(jsonArray.get(i));
            }
        } catch (Exception e) {
        }
    }

    /**
     * position indexes items directly, one below the adapter position: position 2 removes
     * items[2], shown at adapter row 3. The id is read before the request, so a bad position
     * throws JSONException to the caller. The POST body is an empty JSON object, and onFailure
     * leaves the list unchanged.
     */
    public void deleteVideo(final int position) throws JSONException {
        JSONObject request = new JSONObject();
        String url = ApiUrls.postUrl(items.getJSONObject(position).getString("id"));
        Call call = BoApplication.newPostCall(url, request.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A refused delete shows the server's desc and keeps the item.
                try {
                    // A reply that isn't JSON, or that lacks state, is logged and returns here, so
                    // the item stays.
                    JSONObject result = new JSONObject(response.body().string());
                    Log.i("sds", "" + result);
                    if (!result.getBoolean("state")) {
                        Toaster.showMessage(result.getString("desc"));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // This callback runs off the main thread, so the item is removed on the main
                // looper together with the view update, at its adapter position after the header.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        items.remove(position);
                        c(position + 1);
                    }
                });
                // The success toast runs on the callback thread right after posting, so it may
                // appear before the removal has run.
                Toaster.showMessage("视频删除成功");
            }
        });
    }

    /**
     * Holder for the placeholder row at position 0. a looks up R.id.video in the placeholder
     * layout, z returns null, and b ignores its data.
     */
    public class HeaderHolder extends l {

        public HeaderHolder(View itemView) {
            super(itemView);

        }

        @Override
        protected ToroVideoView a(View itemView) {
            return (ToroVideoView) itemView.findViewById(R.id.video);
        }

        @Override
        public String z() {
            return null;
        }

        @Override
        public void b(Object data) {
        }


    }
}
