/*
 * Sends one-off server actions through the BoApplication OkHttp call builders and handles each
 * reply in an asynchronous callback on an OkHttp thread. That is why UI work goes through a
 * Handler or Toaster.showMessage. Replies are JSON carrying a boolean "state" and, for repost and
 * its undo, a "desc" that is shown when the state is false. Network failures are ignored except in
 * logout, which clears the local session either way.
 */
package com.bellafen.app.util;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.SaveCallback;
import com.bellafen.app.BoApplication;
import com.bellafen.app.activity.BoActivity;
import com.bellafen.app.adapter.CatAdapter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActions {
    /**
     *  Get category list json object
     */
    public static void loadCategories(final RecyclerView mRecyclerView,
                                      final CatAdapter adapter,final Context mContext,
                                      final Handler mHandler){
        // The one-element array lets the anonymous callback swap in a new adapter; the caller's
        // own adapter reference is not changed.
        final CatAdapter[] mAdapter = {adapter};
        Call call = BoApplication.newGetCall(ApiUrls.categoriesUrl());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {

            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                try{
                    // The response body can be read only once, so this string is the only copy
                    // used for parsing.
                    JSONObject obj=new JSONObject(httpResponse.body().string());
                    Log.i("obj", "" + obj);
                    // A reply without "state" throws JSONException, which is caught, so the list
                    // and the cache are left unchanged.
                    boolean status = obj.getBoolean("state");
                    if(status){
                        final JSONArray catList = obj.getJSONObject("content").getJSONArray("items");
                        mAdapter[0] = new CatAdapter(catList,mContext);
                        // The RecyclerView is touched only through mHandler because this callback
                        // runs off that view's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                mRecyclerView.setAdapter(mAdapter[0]);
                            }
                        });
                        // The array's JSON text is cached right after posting, without waiting for
                        // the adapter to be set.
                        UserSession.saveCategoryListJson("" + catList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
    }

    /**
     * Upvote post
     */
    public static void upvotePost(String videoID) throws JSONException {
        // The request body is an empty JSON object; the post id travels only in the URL.
        String url = ApiUrls.upvoteUrl(videoID);
        JSONObject json=new JSONObject();
        Call call =BoApplication.newPostCall(url,json.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {

            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {

                try {
                    JSONObject obj=new JSONObject(httpResponse.body().string());
                    boolean status = obj.getBoolean("state");
                    // The state is read but nothing acts on it, and no message reaches the user.
                    Log.i("obj", "" + obj);
                } catch (JSONException e) {
                }
            }});
    }

    /**
     * Record play count
     */
    public static void recordPlay(String videoID){
        String url = ApiUrls.playUrl(videoID);
        Log.i("PlayCountAPIurl", url);
        JSONObject json=new JSONObject();
        Call call =BoApplication.newPostCall(url,json.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {

            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                Log.i("PlayCountAPI", "" + httpResponse.body().string());
            }});
    }

    /**
     * Repost video
     */
    public static void repostVideo(String videoID){
        String url = ApiUrls.repostUrl(videoID);
        Log.i("url", url);
        JSONObject json=new JSONObject();
        Call call=BoApplication.newPostCall(url,json.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {

            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {

                try {
                    JSONObject obj=new JSONObject(httpResponse.body().string());
                    Log.i("obj", "" + obj);
                    boolean status = obj.getBoolean("state");
                    if(status){
                        // Success shows a fixed message, otherwise the server's "desc" text is
                        // shown.
                        Toaster.showMessage("转发成功");
                    }else{
                        Toaster.showMessage(obj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
    }

    /**
     * Remove repost
     */
    public static void cancelRepost(String videoID){
        String url=ApiUrls.derepostUrl(videoID);
        JSONObject json=new JSONObject();
        Log.i("url", url);
        Call call=BoApplication.newPostCall(url,json.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {

                try {
                    JSONObject obj = new JSONObject(httpResponse.body().string());
                    boolean status = obj.getBoolean("state");
                    if (status) {
                        Toaster.showMessage("已取消转发");
                    } else {
                        Toaster.showMessage(obj.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
    }

    /**
     * Clear session
     *
     */
    public static  void logout(){
        // The logout is sent as a PUT with an empty body, addressed by the current user id from
        // UserSession.
        String url=ApiUrls.logoutUrl(UserSession.getUserId());
        Call call =BoApplication.newPutCall(url,"");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                // Even when the request fails, the stored token, id, avatar and nickname are
                // overwritten with empty strings and the installation's "available" field is set
                // to 0.
                UserSession.saveToken("");
                UserSession.saveUserId("");
                UserSession.saveAvatarUrl("");
                UserSession.saveNickname("");
                AVInstallation.getCurrentInstallation().put("available", 0);
                AVInstallation.getCurrentInstallation().saveInBackground();
                BoActivity.getInstance().selectHomeTab();
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {

                // This first save runs before "available" is changed; the field is set to 0 and
                // saved again only inside its done callback.
                AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        AVInstallation.getCurrentInstallation().put("available", 0);
                        AVInstallation.getCurrentInstallation().saveInBackground();
                    }
                });
                // The session is cleared whatever the HTTP status, before the body is parsed.
                UserSession.saveToken("");
                UserSession.saveUserId("");
                UserSession.saveAvatarUrl("");
                UserSession.saveNickname("");
                Toaster.showMessage("已登出");
                BoActivity.getInstance().selectHomeTab();
                try {
                    JSONObject obj = new JSONObject(httpResponse.body().string());
                    Log.i("obj", "" + obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }});
    }
}
