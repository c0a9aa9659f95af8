/*
 * Lists comments from a JSON array. A long-press dialog lets the user delete their own comment or
 * pick a report option on someone else's. onBindViewHolder reads the author's id, portrait and
 * nickname and the comment's id, content and creation time, fills the row, and attaches a
 * long-click listener that captures the row's position and ids. Choosing delete removes the item
 * from the shared array, calls deleteComment to send the request, and refreshes the list through
 * the hosting activity. appendItems grows the same array for later pages.
 */
package com.bellafen.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellafen.app.AppComponent;
import com.bellafen.app.BoApplication;
import com.bellafen.app.R;
import com.bellafen.app.activity.VideoActivity;
import com.bellafen.app.components.NetworkCircleImageview;
import com.bellafen.app.util.ApiUrls;
import com.bellafen.app.util.TimeFormatter;
import com.bellafen.app.util.Toaster;
import com.bellafen.app.util.UserSession;

import c.a.a.a_2;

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

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {

    /**
     * The array passed in is stored as is, so removals and appends here change the caller's array
     * too.
     */
    private JSONArray items;
    private Context context;


    public CommentAdapter(JSONArray items, Context context) {
        this.context = context;
        this.items = items;
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int i) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new CommentHolder(item);
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, final int position) {
        try {
            // All six reads happen before any view is set. A missing key, such as author.nickname,
            // throws JSONException, and the recycled row keeps its earlier text, avatar and
            // long-click listener.
            final String user_id = items.getJSONObject(position).getJSONObject("author").getString("id");
            final String comment_id = items.getJSONObject(position).getString("id");
            String head_url = items.getJSONObject(position).getJSONObject("author").getString("portrait");
            String name = items.getJSONObject(position).getJSONObject("author").getString("nickname");
            String content = items.getJSONObject(position).getString("content");
            String dateString = items.getJSONObject(position).getString("created_at");

            holder.nameText.setText(name);
            holder.contentText.setText(content);
            holder.avatar.loadImage(head_url, AppComponent.getInstance(context).getImageLoader());

            // Each bind replaces the listener, so the captured user_id, comment_id and position
            // belong to the current item.
            holder.itemLayout.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            final a_2 mMaterialDialog = new a_2(context);

                            LinearLayout llySelect = new LinearLayout(context);
                            llySelect.setOrientation(LinearLayout.VERTICAL);

                            // Own comments can be deleted, others can only be reported.
                            if(user_id.equals(UserSession.getUserId())){
                                final TextView tvDel = new TextView(context);
                                tvDel.setPadding(40, 60, 20, 20);
                                tvDel.setTextSize(18);
                                tvDel.setText(R.string.delete);
                                llySelect.addView(tvDel);
                                tvDel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The row leaves the array at once, before the server
                                        // answers; the response only decides which toast appears.
                                        items.remove(position);
                                        // The refresh below needs context to be a VideoActivity,
                                        // or the cast throws ClassCastException. It reaches this
                                        // list only while that activity's itemAdapter field is
                                        // this adapter.
                                        deleteComment(comment_id);
                                        ((VideoActivity) context).itemAdapter.notifyDataSetChanged();
                                        mMaterialDialog.b();
                                    }
                                });
                            }else {
                                // The report option only closes the dialog and sends no request.
                                final TextView tvReport = new TextView(context);
                                tvReport.setPadding(40, 60, 20, 20);
                                tvReport.setTextSize(18);
                                tvReport.setText(R.string.tip_off);
                                llySelect.addView(tvReport);
                                tvReport.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.b();
                                    }
                                });
                            }

                            mMaterialDialog.a(llySelect);
                            mMaterialDialog.a(true);
                            mMaterialDialog.a(position+"");
                            mMaterialDialog.a();
                            return false;
                        }
                    }
            );
            // Set last: a ParseException here leaves only the time text from the row's earlier
            // binding.
            holder.timeText.setText(TimeFormatter.formatTimeAgo(dateString));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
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

    public class CommentHolder extends RecyclerView.ViewHolder implements Observer {

        public NetworkCircleImageview avatar;
        public TextView nameText;
        public TextView contentText;
        public TextView timeText;
        public RelativeLayout itemLayout;

        public CommentHolder(final View itemView) {
            super(itemView);
            avatar = (NetworkCircleImageview) itemView.findViewById(R.id.iv_avatar);
            nameText = (TextView)itemView.findViewById(R.id.tv_name);
            contentText = (TextView)itemView.findViewById(R.id.tv_content);
            timeText = (TextView)itemView.findViewById(R.id.tv_time);
            itemLayout = (RelativeLayout)itemView.findViewById(R.id.rly_item);
        }

        @Override
        public void update(Observable observable, Object o) {

        }
    }

    /**
     * Sends a DELETE with an empty JSON object, "{}", as the body. A failed call shows the
     * network-error toast.
     */
    private void deleteComment(String comment_id){
        String deleteUrl = ApiUrls.commentUrl(comment_id);
        JSONObject params = new JSONObject();

        Call call = BoApplication.newDeleteCall(deleteUrl, params.toString());

        call.enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call httpCall, IOException e) {
                        // A network failure shows only the toast, and the comment is already gone
                        // from the local list.
                        Toaster.showMessage(context.getString(R.string.msg_network_unreachable));
                    }
                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {

                        try {
                            // The body is read once as a string. With "state" true the success
                            // text is shown, otherwise the server's "desc". A body that is not a
                            // JSON object, or lacks the field it needs, only prints the exception
                            // and shows no toast.
                            JSONObject result = new JSONObject(httpResponse.body().string());
                            Log.i("sds", "" + result);
                            if (result.getBoolean("state")) {
                                Toaster.showMessage("删除成功");
                            } else {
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
