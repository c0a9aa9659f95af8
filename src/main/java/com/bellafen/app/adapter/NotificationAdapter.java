/*
 * Shows notification rows from JSON items that each carry an author (id, portrait, nickname), a
 * msg_type, a created_at time and a following flag, plus a post for types other than follow. A
 * follow notification shows a button that follows or unfollows the author, while any other type
 * shows the post's preview image and opens VideoActivity on click. Tapping the avatar, or a follow
 * row, opens the author's profile, or the account tab when the author is the signed-in user.
 * getEventText turns msg_type into the row's caption.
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

import com.android.volley.toolbox.NetworkImageView;
import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.activity.UserActivity;
import com.bellafen.app.activity.VideoActivity;
import com.bellafen.app.components.NetworkCircleImageview;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.TimeFormatter;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter {
    private Context context;
    private JSONArray items;
    private android.support.v4.b.l fragment;


    public NotificationAdapter(JSONArray jsonArray, Context context, android.support.v4.b.l fragment) {
        this.context = context;
        this.items = jsonArray;
        this.fragment = fragment;
    }

    public NotificationHolder createHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                       .inflate(R.layout.item_notification, parent, false);
        final NotificationHolder holder = new NotificationHolder(view);
        return holder;
    }

    public void bindItem(final NotificationHolder holder, final int position) {
        // Every field is read before any view changes, so a missing key throws JSONException and
        // leaves the row as the holder last showed it. formatTimeAgo can throw ParseException,
        // which ends the bind right after the name is set.
        try {
            final String Userid = items.getJSONObject(position).getJSONObject("author").getString("id");
            String head_url = items.getJSONObject(position).getJSONObject("author").getString("portrait");
            final String name = items.getJSONObject(position).getJSONObject("author").getString("nickname");
            // msg_type picks both the caption and the row layout below. The following flag read
            // next must be present on every item, whatever its type, or the bind stops there.
            final String event = items.getJSONObject(position).getString("msg_type");
            String date = items.getJSONObject(position).getString("created_at");
            // Read again on every bind so a reused holder never keeps the previous row's follow
            // state. Follow clicks write the new value back to the item in items.
            holder.following = items.getJSONObject(position).getBoolean("following");


            holder.nameText.setText(name);
            holder.dateText.setText(TimeFormatter.formatTimeAgo(date));
            holder.eventText.setText(getEventText(event));
            holder.avatar.loadImage(head_url, AppComponent.getInstance(context).getImageLoader());

            // This listener only flips the icon and flag, with no request. For follow rows it is
            // replaced below; for other rows the button is set GONE, so it gets no clicks.
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.following) {
                        holder.followButton.setImageResource(R.mipmap.btn_fans_follow);
                        holder.following = false;
                    } else {
                        holder.followButton.setImageResource(R.mipmap.btn_fans_following);
                        holder.following = true;
                    }
                }
            });


            // Opens the author's profile through UserActivity with user_id and user_name, except
            // that the signed-in user's own avatar switches BoActivity to its account tab instead.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.getUserId().equals(Userid)) {
                        BoActivity.getInstance().selectAccountTab();
                    } else {
                        Intent i = new Intent(context, UserActivity.class);
                        i.putExtra("user_id", Userid);
                        i.putExtra("user_name", name);
                        context.startActivity(i);
                    }
                }
            });
            // Follow notifications open the author the same way the avatar does; every other type
            // opens the post in VideoActivity.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (event.equals("follow")) {
                        if (UserSession.getUserId().equals(Userid)) {
                            BoActivity.getInstance().selectAccountTab();
                        } else {
                            Intent i = new Intent(context, UserActivity.class);
                            i.putExtra("user_id", Userid);
                            i.putExtra("user_name", name);
                            context.startActivity(i);
                        }
                    } else {

                        // Both extras default to the empty string, so if the item has no post the
                        // activity still starts with empty videoID and videoData. videoData
                        // carries the whole post as JSON text.
                        String videoID = "";
                        String videoData = "";
                        try {
                            videoID = items.getJSONObject(position).getJSONObject("post").getString("id");
                            videoData = items.getJSONObject(position).getJSONObject("post").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent i = new Intent(context, VideoActivity.class);
                        i.putExtra("videoID", videoID);
                        i.putExtra("videoData", videoData);
                        context.startActivity(i);
                    }
                }
            });
            // Each branch sets the visibility of both views, so a holder reused from the other
            // type never shows a stale button or cover.
            if (event.equals("follow")) {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.coverImage.setVisibility(View.GONE);

                // The icon is set from the flag read at bind time, since the listeners only change
                // it on click.
                if (holder.following) {
                    holder.followButton.setImageResource(R.mipmap.btn_fans_following);
                } else {
                    holder.followButton.setImageResource(R.mipmap.btn_fans_follow);
                }

                // Replaces the listener set above. Order: icon, request, flag, then the flag
                // written back into the item so the next bind of this position shows it. Example:
                // with following false, one click calls followUser with the author id and stores
                // true.
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.following) {
                            holder.followButton.setImageResource(R.mipmap.btn_fans_follow);
                            unfollowUser(Userid);
                            holder.following = false;
                        } else {
                            holder.followButton.setImageResource(R.mipmap.btn_fans_following);
                            followUser(Userid);
                            holder.following = true;
                        }
                        try {
                            items.getJSONObject(position).put("following", holder.following);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                // Non-follow items must carry post.preview_slug; a missing post throws here, and
                // the cover is neither shown nor loaded.
                String cover_url = items.getJSONObject(position).getJSONObject("post").getString("preview_slug");
                holder.coverImage.setVisibility(View.VISIBLE);
                holder.followButton.setVisibility(View.GONE);
                holder.coverImage.setImageUrl(cover_url, AppComponent.getInstance(context).getImageLoader());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NotificationHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Elements are appended to the array given to the constructor; any exception silently stops
     * the copy, and no notify call is made here.
     */
    public void appendItems(JSONArray jsonArray){
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                items.put(jsonArray.get(i));
            }
        } catch (Exception ignored) {}

    }


    /**
     * Maps each known msg_type to its string resource by exact, case-sensitive match. Example:
     * "repost" gives R.string.repost_you, while an unknown or differently cased type such as
     * "Follow" gives an empty caption.
     */
    private String getEventText(String event) {
        if (event.equals("follow")) {
            return context.getString(R.string.follow_you);
        }

        else if (event.equals("comment")) {
            return context.getString(R.string.comment_you);
        }

        else if (event.equals("upvote")) {
            return context.getString(R.string.up_you);
        }

        else if (event.equals("downvote")) {
            return context.getString(R.string.down_you);
        }

        else if (event.equals("fav")) {
            return context.getString(R.string.fav_you);
        }
        else if (event.equals("repost")) {
            return context.getString(R.string.repost_you);
        }
        else {
            return "";
        }
    }


    /**
     * following mirrors the current row's item flag and is set on every bind.
     */
    public class NotificationHolder extends RecyclerView.ViewHolder implements Observer {
        public NetworkCircleImageview avatar;
        public TextView nameText;
        public TextView eventText;
        public TextView dateText;
        public ImageView followButton;
        public NetworkImageView coverImage;
        public boolean following;


        public NotificationHolder(View itemView) {
            super(itemView);
            avatar = (NetworkCircleImageview) itemView.findViewById(R.id.iv_avatar);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            followButton = (ImageView) itemView.findViewById(R.id.iv_btn_follow);
            coverImage = (NetworkImageView) itemView.findViewById(R.id.iv_video_cover);
            eventText = (TextView) itemView.findViewById(R.id.tv_event);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);

        }


        @Override
        public void update(Observable observable, Object data) {

        }
    }

    public void followUser(String id) {

        // As in the fans list: the URL comes from the signed-in user's id, the author goes in the
        // body as followed, and the enqueued request reports only through toasts.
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
                Toaster.showMessage(context.getString(R.string.msg_network_unreachable));
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                try {
                    // state true shows follow_done and false shows desc; a non-JSON body or a
                    // missing key is only printed, and no message appears.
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

        // Differs from followUser only in the URL helper, the DELETE call and the follow_cancel
        // success message.
        String url = ApiUrls.unfollowUrl(UserSession.getUserId());
        Log.i("deleteUrl", url);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("followed", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent through newDeleteCall with the same body shape that followUser posts.
        Call call = BoApplication.newDeleteCall(url, jsonObject.toString());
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
