/*
 * Lists users from JSON items carrying id, portrait, nickname and following, each with a button
 * that follows or unfollows that user. A click flips the row's icon and holder flag, starts the
 * matching request, and writes the new flag back into the item, so later binds of that position
 * read the changed value. followUser and unfollowUser both send {"followed": id} under a URL built
 * from the signed-in user's id, and report the server's answer only as a toast. appendItems adds
 * more users to the same array.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.components.NetworkCircleImageview;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFansAdapter extends RecyclerView.Adapter {
    private Context context;
    private JSONArray items;


    public FollowFansAdapter(JSONArray jsonArray, Context context) {
        this.context = context;
        this.items = jsonArray;

    }

    public FollowFansHolder createHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                       .inflate(R.layout.item_follow_and_fans, parent, false);
        final FollowFansHolder holder = new FollowFansHolder(view);
        return holder;
    }

    public void bindItem(final FollowFansHolder holder, final int position) {
        // All four fields are read before the name and avatar are set; a missing one throws
        // JSONException, which is only printed, and the row gets no click listener.
        try {
            final String id = items.getJSONObject(position).getString("id");
            String head_url = items.getJSONObject(position).getString("portrait");
            String name = items.getJSONObject(position).getString("nickname");

            // The flag is read from the item on every bind, so a recycled holder takes the new
            // row's state and the icon matches it.
            holder.following = items.getJSONObject(position).getBoolean("following");
            if (holder.following) {
                holder.followButton.setImageResource(R.mipmap.btn_fans_following);
            } else {
                holder.followButton.setImageResource(R.mipmap.btn_fans_follow);
            }


            holder.nameText.setText(name);
            holder.avatar.loadImage(head_url, AppComponent.getInstance(context).getImageLoader());
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The icon, flag and item flip at once, before and regardless of the server
                    // reply, so a rebind shows the new value.
                    if (holder.following) {
                        holder.followButton.setImageResource(R.mipmap.btn_fans_follow);
                        unfollowUser(""+id);
                        holder.following = false;
                    } else {
                        holder.followButton.setImageResource(R.mipmap.btn_fans_following);
                        followUser(""+id);
                        holder.following = true;
                    }
                    // Writing back keeps the toggle across scrolling, because bindItem reads
                    // following from this item again. Example: an item with following true,
                    // clicked once, calls unfollowUser and stores false, so the next bind shows
                    // btn_fans_follow.
                    try {
                        items.getJSONObject(position).put("following", holder.following);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
        bindItem((FollowFansHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Copies each element of jsonArray onto the end of items, the array given to the constructor,
     * so that array grows too. Example: 10 items plus 5 gives getItemCount() 15. Any exception
     * silently stops the copy, keeping elements already added. The RecyclerView is not notified
     * here, so the caller must signal the change before new rows appear.
     */
    public void appendItems(JSONArray jsonArray){
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.put(jsonArray.get(i));
            }
        } catch (Exception ignored) {}

    }



    /**
     * following mirrors the flag of the item this holder currently shows; it starts false and each
     * bind overwrites it.
     */
    public class FollowFansHolder extends RecyclerView.ViewHolder implements Observer {
        public NetworkCircleImageview avatar;
        public TextView nameText;
        public ImageView followButton;
        public boolean following =false;


        public FollowFansHolder(View itemView) {
            super(itemView);
            avatar = (NetworkCircleImageview) itemView.findViewById(R.id.iv_avatar);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            followButton = (ImageView) itemView.findViewById(R.id.iv_btn_follow);
        }


        @Override
        public void update(Observable observable, Object data) {

        }
    }

    public void followUser(String id) {

        // The URL is built from the signed-in user's id; the target user travels in the body as
        // followed. enqueue returns at once and runs the request asynchronously, so the click
        // handler never waits on it.
        String url = ApiUrls.followUrl(UserSession.getUserId());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("followed", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call call = BoApplication.newPostCall(url, jsonObject.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                // A transport failure only shows the network message; the icon and item flag stay
                // as the click set them.
                Toaster.showMessage(context.getString(R.string.msg_network_unreachable));
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                try {
                    // The body must be JSON with a boolean state: true shows follow_done, false
                    // shows the server's desc text. A body that is not JSON or lacks those keys
                    // ends in the printed JSONException, with no message shown.
                    JSONObject result = new JSONObject(httpResponse.body().string());
                    Log.i("allow", "" + result);
                    boolean state = result.getBoolean("state");
                    if (state) {
                        Toaster.showMessage(context.getString(R.string.follow_done));
                    } else {
                        Toaster.showMessage(result.getString("desc"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void unfollowUser(String id) {

        // Same URL rule as followUser, sent through newDeleteCall with the same body shape.
        String url = ApiUrls.unfollowUrl(UserSession.getUserId());
        Log.i("deleteUrl", url);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("followed", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call call = BoApplication.newDeleteCall(url, jsonObject.toString());
        // Handling matches followUser, except that success shows follow_cancel.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                Toaster.showMessage(context.getString(R.string.msg_network_unreachable));
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                try {
                    JSONObject result = new JSONObject(httpResponse.body().string());
                    Log.i("allow", "" + result);
                    boolean state = result.getBoolean("state");
                    if (state) {
                        Toaster.showMessage(context.getString(R.string.follow_cancel));
                    } else {
                        Toaster.showMessage(result.getString("desc"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
