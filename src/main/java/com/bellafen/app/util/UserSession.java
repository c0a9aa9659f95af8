/*
 * Wraps PrefsManager reads and writes for the user's token, profile fields, cached list JSON,
 * search history and on/off settings, each under a PrefKeys constant. The string getters return
 * the empty string when nothing is stored, and login state is judged only by whether a non-empty
 * token exists. Search history is kept as a single string holding a JSON array of {"name": ...}
 * objects, which addToHistory parses, rewrites and saves back. showLoginDialog checks isLoggedIn
 * before prompting and hands the positive choice to LoginGate.
 */
package com.bellafen.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.bellafen.app.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    // Returns true only on the first call, then clears the flag.
    public static boolean consumeFirstStart() {
        // The default of true makes a never-written key count as a first start; after false is
        // stored, every later call takes the false branch.
        if (PrefsManager.getInstance().getBoolean(PrefKeys.FIRST_START_KEY, true)) {
            PrefsManager.getInstance().putBoolean(PrefKeys.FIRST_START_KEY, false, true);
            return true;
        }
        return false;
    }


    public static boolean isLoggedIn() {
        // An empty stored token, or no token at all, reads as logged out.
        return PrefsManager.getInstance().getString(PrefKeys.USER_TOKEN_KEY, "").length() > 0;
    }

    public static void saveToken(String token) {
        PrefsManager.getInstance().putString(PrefKeys.USER_TOKEN_KEY, token, true);
    }

    public static void saveHomeListJson(String json) {
        PrefsManager.getInstance().putString(PrefKeys.HOME_LIST_JSON_KEY, json, true);
    }

    public static void saveCategoryListJson(String json) {
        PrefsManager.getInstance().putString(PrefKeys.CAT_LIST_JSON_KEY, json, true);
    }

    public static void saveHistory(String history) {
        PrefsManager.getInstance().putString(PrefKeys.SEARCH_HISTORY_KEY, history, true);
    }

    public static void saveUserId(String userId) {
        PrefsManager.getInstance().putString(PrefKeys.USER_ID_KEY, userId, true);
    }

    public static void saveNickname(String nickname) {
        PrefsManager.getInstance().putString(PrefKeys.USER_NAME_KEY, nickname, true);
    }

    public static void saveAvatarUrl(String url) {
        PrefsManager.getInstance().putString(PrefKeys.HEAD_URL_KEY, url, true);
    }

    public static String getToken() {
        // Reads the key twice: a non-empty value is returned, otherwise the empty string. The
        // other string getters below follow the same pattern, so callers get "" rather than a
        // missing value.
        if (PrefsManager.getInstance().getString(PrefKeys.USER_TOKEN_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.USER_TOKEN_KEY, "");
        }
        return "";
    }

    public static String getHomeListJson() {
        if (PrefsManager.getInstance().getString(PrefKeys.HOME_LIST_JSON_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.HOME_LIST_JSON_KEY, "");
        }
        return "";
    }

    public static String getCategoryListJson() {
        if (PrefsManager.getInstance().getString(PrefKeys.CAT_LIST_JSON_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.CAT_LIST_JSON_KEY, "");
        }
        return "";
    }

    public static String getHistory() {
        if (PrefsManager.getInstance().getString(PrefKeys.SEARCH_HISTORY_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.SEARCH_HISTORY_KEY, "");
        }
        return "";
    }

    public static String getUserId() {
        if (PrefsManager.getInstance().getString(PrefKeys.USER_ID_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.USER_ID_KEY, "");
        }
        return "";
    }

    public static String getNickname() {
        if (PrefsManager.getInstance().getString(PrefKeys.USER_NAME_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.USER_NAME_KEY, "");
        }
        return "";
    }

    public static String getAvatarUrl() {
        if (PrefsManager.getInstance().getString(PrefKeys.HEAD_URL_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.HEAD_URL_KEY, "");
        }
        return "";
    }

    /**
     * Delegates to List.contains, which compares with equals.
     */
    public static boolean listContains(List<String> arr, String targetValue) {
        return arr.contains(targetValue);
    }

    /**
     * Moves an existing entry to the end or appends a new one. For example, with stored
     * [{"name":"a"},{"name":"b"}] and key "a" on API 19 or later, index 0 is removed and "a" is
     * re-added, which saves [{"name":"b"},{"name":"a"}].
     */
    public static void addToHistory(String key) throws JSONException {
        JSONArray jsonArrayHis = new JSONArray();
        // With no stored history the search starts from an empty array; stored text that isn't
        // valid JSON makes the constructor throw JSONException out to the caller.
        if(UserSession.getHistory().length() > 0)
            jsonArrayHis = new JSONArray(UserSession.getHistory());
        for(int i = 0;i<jsonArrayHis.length();i++){
            Log.i("name"+i,jsonArrayHis.getJSONObject(i).getString("name"));
            if(jsonArrayHis.getJSONObject(i).getString("name").equals(key)){
                Log.i("return","return");
                // JSONArray.remove exists only from API 19, so older devices return here and the
                // history stays unchanged rather than gaining a duplicate.
                if(Build.VERSION.SDK_INT<19)
                    return;
                jsonArrayHis.remove(i);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name",key);
        // New entries go last, so the newest search sits at the end of the array.
        jsonArrayHis.put(jsonObject);
        Log.i("data1",""+jsonArrayHis);
        // Concatenating with "" stores JSONArray's compact toString text, the same form the
        // constructor parses back.
        UserSession.saveHistory(""+jsonArrayHis);
        Log.i("data",UserSession.getHistory());
    }
    public static int getHistoryCount(){
        JSONArray jsonArrayHis = new JSONArray();
        if(UserSession.getHistory().length() > 0) {
            // Unlike addToHistory, a parse failure here is caught and the count falls back to 0
            // from the empty array.
            try {
                jsonArrayHis = new JSONArray(UserSession.getHistory());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArrayHis.length();
    }

    /**
     * 自动播放
     */
    public static void setAutoPlay(Boolean value){
        PrefsManager.getInstance().putBoolean(PrefKeys.AUTO_PLAY_KEY, value,true);
    }

    /**
     * 免打扰
     */
    public static void setDoNotDisturb(Boolean value){
        PrefsManager.getInstance().putBoolean(PrefKeys.DISTURB_STATE_KEY, value,true);
    }

    /**
     * 推送设置
     */
    public static void setPushEnabled(Boolean value){
        PrefsManager.getInstance().putBoolean(PrefKeys.RECEIVE_STATE_KEY, value,true);

    }


    /**
     * 获取是否自动播放
     */
    public static boolean isAutoPlay(){
        // Auto-play reads as off until a value has been saved.
        return PrefsManager.getInstance().getBoolean(PrefKeys.AUTO_PLAY_KEY, false);
    }

    /**
     * 获取是否处于“免打扰”状态
     */
    public static boolean isDoNotDisturb(){
        return PrefsManager.getInstance().getBoolean(PrefKeys.DISTURB_STATE_KEY,false);
    }

    /**
     * 获取是否处于推送状态
     */
    public static boolean isPushEnabled(){
        // Push defaults to true, so it counts as enabled until the user turns it off.
        return PrefsManager.getInstance().getBoolean(PrefKeys.RECEIVE_STATE_KEY,true);
    }

    /**
     * 保存关注的类别
     */
    public static void saveFollowTypes(String followTypes){
        PrefsManager.getInstance().putString(PrefKeys.FOLLOW_TYPE_KEY, followTypes, true);
    }

    /**
     * 保存用户基本信息
     */
    public static void saveUserBaseInfo(String userBaseInfo){
        PrefsManager.getInstance().putString(PrefKeys.USER_BASE_INFO_KEY, userBaseInfo, true);
    }

    /**
     * 获取关注的类别
     */
    public static String getFollowTypes(){
        if (PrefsManager.getInstance().getString(PrefKeys.FOLLOW_TYPE_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.FOLLOW_TYPE_KEY, "");
        }
        return "";
    }

    /**
     * 获取用户基本信息
     */
    public static String getUserBaseInfo(){
        if (PrefsManager.getInstance().getString(PrefKeys.USER_BASE_INFO_KEY, "").length() > 0) {
            return PrefsManager.getInstance().getString(PrefKeys.USER_BASE_INFO_KEY, "");
        }
        return "";
    }

    /**
     * Does nothing when a token is already stored; otherwise it asks the user whether to log in
     * now or later.
     */
    public static void showLoginDialog(final Activity activity) {
        if (!UserSession.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.go_to_login);
            builder.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Goes through LoginGate, so an offline tap shows the network-error toast
                    // instead of opening the login screen.
                    LoginGate.startLoginActivity(activity);
                }
            });
            builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Dismisses the dialog without changing any session state.
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }
}
