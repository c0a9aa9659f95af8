/*
 * Lists the users the signed-in user follows, from a JSON array whose items hold a "followed"
 * object with id, icon_img and nick_name, and lets each row be unfollowed or followed again.
 * onBindViewHolder fills name and avatar, reads the item's "following" flag, shows the matching
 * icon, and attaches a button listener and a row listener. The button flips icon and flag, sends
 * unfollow or follow, and stores the flag in the item so scrolling away and back keeps the state.
 * Tapping the row opens UserActivity for that user.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.bellafen.app.activity.UserActivity;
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

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowHolder> {

    /**
     * The array passed in is stored as is, so the "following" values written on taps land in the
     * caller's array too.
     */
    private JSONArray items;
    private Context context;

    public FollowAdapter(JSONArray items, Context context) {
        this.context = context;
        this.items = items;
    }

    @Override
    public FollowHolder onCreateViewHolder(ViewGroup parent, int i) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow_and_fans, parent, false);
        return new FollowHolder(item);
    }

    @Override
    public void onBindViewHolder(final FollowHolder holder, final int position) {
        try {
            // Three reads run before any view is set, and a missing key throws JSONException so
            // the recycled row keeps its earlier icon, text and listeners. The "following" read
            // can't throw, because optBoolean falls back to its default.
            final String id = items.getJSONObject(position).getJSONObject("followed").getString("id");
            String head_url = items.getJSONObject(position).getJSONObject("followed").getString("icon_img");
            final String name = items.getJSONObject(position).getJSONObject("followed").getString("nick_name");
            // The list's items carry no follow state, so a row counts as followed until its
            // button writes "following" into the item.
            holder.following = items.getJSONObject(position).optBoolean("following", true);
            if(holder.following){
                holder.followButton.setImageResource(R.mipmap.btn_fans_following);
            }else {
                holder.followButton.setImageResource(R.mipmap.btn_fans_follow);
            }
            holder.nameText.setText(name);
            holder.avatar.loadImage(head_url, AppComponent.getInstance(context).getImageLoader());
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trace: on a fresh row (following true) a tap sets the follow icon, sends
                    // unfollow(id), sets following to false and gives the item "following": false.
                    // The next tap sends follow(id) and stores true. The change shows before any
                    // response and stays whatever the server answers.
                    if(holder.following){
                        holder.followButton.setImageResource(R.mipmap.btn_fans_follow);
                        unfollow(id);
                        holder.following = false;
                    }else {
                        holder.followButton.setImageResource(R.mipmap.btn_fans_following);
                        follow(id);
                        holder.following = true;
                    }
                    try {
                        // position is the one captured when this listener was set during the bind.
                        items.getJSONObject(position).put("following", holder.following);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, UserActivity.class);
                            // UserActivity gets the followed user's id as user_id and nick_name as
                            // user_name.
                            intent.putExtra("user_id", id);
                            intent.putExtra("user_name", name);
                            context.startActivity(intent);
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public class FollowHolder extends RecyclerView.ViewHolder implements Observer {

        public NetworkCircleImageview avatar;
        public TextView nameText;
        public ImageView followButton;
        /**
         * Starts true to match the bind default, and onBindViewHolder sets it again for each item.
         */
        public boolean following = true;

        public FollowHolder(View itemView) {
            super(itemView);
            avatar = (NetworkCircleImageview) itemView.findViewById(R.id.iv_avatar);
            nameText = (TextView)itemView.findViewById(R.id.tv_name);
            followButton = (ImageView) itemView.findViewById(R.id.iv_btn_follow);

        }

        @Override
        public void update(Observable observable, Object o) {

        }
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


    /**
     * POSTs a body such as {"followed":"42"} to the follow URL built from the signed-in user's id.
     * The reply is parsed as JSON: "state" true shows follow_done, false shows the server's
     * "desc", and a reply missing those fields only prints the exception.
     */
    public void follow(String id){
        String url = ApiUrls.followUrl(UserSession.getUserId());
        JSONObject params = new JSONObject();
        try {
            params.put("followed", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call call = BoApplication.newPostCall(url, params.toString());
        call.enqueue(
                new Callback() {
                    // Network failures end here with the network-error toast.
                    @Override
                    public void onFailure(Call httpCall, IOException e) {
                        Toaster.showMessage(context.getString(R.string.msg_network_unreachable));
                    }
                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                        JSONObject result = null;
                        try {
                            result = new JSONObject(httpResponse.body().string());
                            Log.i("allow", ""+result);
                            boolean state = result.getBoolean("state");
                            if(state){
                                Toaster.showMessage(context.getString(R.string.follow_done));
                            }else {
                                Toaster.showMessage(result.getString("desc"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

    }

    /**
     * Sends the same {"followed": id} body as follow, but as a DELETE to the unfollow URL. A true
     * "state" shows follow_cancel, otherwise the server's "desc".
     */
    public void unfollow(String id){
        String deleteUrl = ApiUrls.unfollowUrl(UserSession.getUserId());
        Log.i("deleteUrl", deleteUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("followed", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call call = BoApplication.newDeleteCall(deleteUrl, params.toString());

        call.enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call httpCall, IOException e) {
                        Toaster.showMessage(context.getString(R.string.msg_network_unreachable));
                    }
                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                        JSONObject result = null;
                        try {
                            result = new JSONObject(httpResponse.body().string());
                            Log.i("allow", ""+result);
                            boolean state = result.getBoolean("state");
                            if(state){
                                Toaster.showMessage(context.getString(R.string.follow_cancel));
                            }else {
                                Toaster.showMessage(result.getString("desc"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

}
