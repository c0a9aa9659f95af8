/*
 * Builds the absolute URLs the app calls on its server, with one static method per endpoint. Each
 * method asks apiBase (or siteBase, for shareUrl) for the root on every call, then appends a path
 * constant. It either fills the constant's %s with an id through String.format or appends a raw
 * value. The root comes from the bellafen.server system property when it is set, otherwise from
 * the useDomain choice between a host name and a numeric host, so setting the property at runtime
 * redirects every later call. Search methods URL-encode their query as UTF-8, while phone numbers
 * and ids are inserted unencoded.
 */
package com.bellafen.app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiUrls{
    // Base
    private static boolean useDomain = true;

    /**
     * The property value is used as is and "api/" is appended straight to it, so the value must
     * end with a slash; without one the host and "api/" run together with no separator.
     */
    private static String apiBase(){
        if (System.getProperty("bellafen.server") != null) return System.getProperty("bellafen.server") + "api/";
        return useDomain ? "http://api.videoapp.example/api/" :"http://203.0.113.10/api/";
    }

    /**
     * Reads the same property and the same flag as apiBase but leaves off "api/", giving the root
     * of the website pages rather than of the API.
     */
    private static String siteBase(){
        if (System.getProperty("bellafen.server") != null) return System.getProperty("bellafen.server");
        return useDomain ? "http://api.videoapp.example/" : "http://203.0.113.10/";
    }

    // User Module
    private static String smsPath = "user/sms/?mobile=";
    private static String forgetPasswordSmsPath = "user/forgetpassword/send_sms/?mobile=";
    private static String registerPath = "user/register/";
    private static String registerCompletePath = "user/register/%s/complete/ ";
    private static String qiniuTokenPath = "qiniu/token";
    private static String authPath = "user/auth/";
    private static String userPath = "user/%s/";
    private static String updateFlagPath = "user/%s/update_profile/flag/";
    private static String logoutPath = "user/logout/%s/";
    private static String updateBasicPath = "user/%s/update_profile/basic/";
    private static String updateCategoryPath = "user/%s/update_profile/category/";
    private static String changePasswordPath = "user/%s/changepassword/";
    private static String forgetPasswordVerifyPath = "user/forgetpassword/verification/";
    private static String resetPasswordPath = "user/forgetpassword/%s/resetpassword/ ";

    // Public Module
    private static String categoriesPath = "categories";
    private static String newsfeedPath = "newsfeed";
    private static String recordsPath = "records";
    private static String upvotePath = "posts/%s/upvote";
    private static String downvotePath = "posts/%s/downvote";
    private static String playPath = "posts/%s/play";
    private static String commentsPath = "posts/%s/comments";
    private static String commentPath = "comments/%s";
    private static String favPath = "posts/%s/fav";
    private static String unfavPath = "posts/%s/unfav";
    private static String repostPath = "posts/%s/repost";
    private static String derepostPath = "posts/%s/derepost";
    private static String inboxPath = "inbox";
    private static String repostsPath = "reposts";
    private static String favsPath = "favs";
    private static String categoryPostsPath = "categories/%s/posts";
    /**
     * The search constants end in "q=" and are completed only by the search methods below, which
     * encode the key before appending it.
     */
    private static String searchPostsPath = "search/posts?q=";
    private static String searchProfilesPath = "search/profiles?q=";
    private static String searchTagsPath = "search/tags?q=";
    private static String searchTagsCountPath ="search/tagswithcounts?q=";
    private static String followerListPath = "relation/%s/followerlist/";
    private static String followListPath = "relation/%s/followlist/";
    private static String followPath = "relation/%s/follow/";
    private static String unfollowPath = "relation/%s/unfollow/ ";
    private static String viewProfilePath = "relation/viewprofile/%s/";
    /**
     * Here the id goes into the query string rather than the path, so the result is the records
     * path followed by "?user=" and the id.
     */
    private static String userRecordsPath = "records?user=%s";
    private static String userRepostsPath = "reposts?user=%s";
    private static String postPath = "posts/%s";
    private static String inboxStatusPath = "inbox/%s/status";
    private static String activitiesPath = "activities";
    private static String activityPath = "activities/";
    private static String hottestPostsPath = "search/hottestposts?q=";
    private static String newestPostsPath = "search/newestposts?q=";

    // WebSite
    private static String sharePath = "post/";

    /**
     * User Module
     */
    public static String smsUrl(String phoneNum) {
        // The phone number is appended without encoding, so it must contain only characters that
        // are legal in a query string.
        return apiBase()+smsPath + phoneNum;
    }

    public static String registerUrl(){
        return apiBase()+registerPath;
    }

    public static String registerCompleteUrl(String user_id){
        // String.format turns a null id into the text "null" inside the path, and the same happens
        // in every %s-based method here.
        return apiBase()+String.format(registerCompletePath,user_id);
    }

    public static String qiniuTokenUrl(){
        return apiBase()+qiniuTokenPath;
    }

    public static String authUrl(){
        return apiBase()+authPath;
    }

    public static String userUrl(String id){
        return apiBase()+String.format(userPath,id);
    }

    public static String updateFlagUrl(String id){
        return apiBase()+String.format(updateFlagPath,id);
    }

    public static String updateBasicUrl(String id){
        return apiBase()+String.format(updateBasicPath,id);
    }

    public static String logoutUrl(String id){
        return apiBase()+String.format(logoutPath,id);
    }

    /**
     * Public Module
     */

    public static String categoriesUrl(){
        return apiBase()+categoriesPath;
    }

    public static String newsfeedUrl(){
        return apiBase()+newsfeedPath;
    }

    public static String updateCategoryUrl(String id){
        return apiBase()+String.format(updateCategoryPath,id);
    }

    public static String recordsUrl(){
        return apiBase()+recordsPath;
    }

    public static String upvoteUrl(String id){
        return apiBase()+String.format(upvotePath,id);
    }

    public static String playUrl(String id){
        return apiBase()+String.format(playPath,id);
    }

    public static String changePasswordUrl(String id){
        return  apiBase()+String.format(changePasswordPath,id);
    }

    public static String forgetPasswordSmsUrl(String phoneNum){
        return apiBase()+forgetPasswordSmsPath + phoneNum;
    }

    public static String forgetPasswordVerifyUrl(){
        return apiBase()+forgetPasswordVerifyPath;
    }

    public static String resetPasswordUrl(String id){
        return apiBase()+String.format(resetPasswordPath,id);
    }

    public static String commentsUrl(String id){
        return apiBase()+String.format(commentsPath,id);
    }

    public static String commentUrl(String id){
        return apiBase()+String.format(commentPath,id);
    }

    public static String favUrl(String id){
        return apiBase()+String.format(favPath,id);
    }

    public static String unfavUrl(String id){
        return apiBase()+String.format(unfavPath,id);
    }

    public static String repostUrl(String id){
        return apiBase()+String.format(repostPath,id);
    }

    public static String derepostUrl(String id){
        return apiBase()+String.format(derepostPath,id);
    }

    public static String inboxUrl(){
        return apiBase()+inboxPath;
    }

    public static String repostsUrl(){
        return apiBase()+repostsPath;
    }

    public static String favsUrl(){
        return apiBase()+favsPath;
    }

    public static String categoryPostsUrl(String id){
        return apiBase()+String.format(categoryPostsPath,id);
    }

    /**
     * The key is encoded before it is appended, for example "funny cats" becomes "funny+cats". If
     * encoding throws, the empty initial value is returned, so callers get an empty string rather
     * than an exception; the other search methods repeat this pattern.
     */
    public static String searchPostsUrl(String key) {
        String url = "";
        try {
            url = apiBase()+searchPostsPath + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    public static String searchProfilesUrl(String key) {
        String url = "";
        try {
            url = apiBase()+searchProfilesPath + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String searchTagsUrl(String key) {
        String url = "";
        try {
            url = apiBase()+searchTagsPath + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String searchTagsCountUrl(String key) {
        String url = "";
        try {
            url = apiBase()+searchTagsCountPath + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String followerListUrl(String id){
        return apiBase()+String.format(followerListPath,id);
    }

    public static String followListUrl(String id){
        return apiBase()+String.format(followListPath,id);
    }

    public static String followUrl(String id){
        return apiBase()+String.format(followPath,id);
    }

    public static String unfollowUrl(String id){
        return apiBase()+String.format(unfollowPath,id);
    }

    public static String viewProfileUrl(String id){
        return apiBase()+String.format(viewProfilePath,id);
    }

    public static String userRecordsUrl(String id){
        return apiBase()+String.format(userRecordsPath,id);
    }

    public static String userRepostsUrl(String id){
        return apiBase()+String.format(userRepostsPath,id);
    }

    public static String postUrl(String id){
        return apiBase()+String.format(postPath,id);
    }

    public static String inboxStatusUrl(String id){
        return apiBase()+String.format(inboxStatusPath,id);
    }

    public static String activitiesUrl(){
        return apiBase()+activitiesPath;
    }

    public static String activityUrl(String id){
        // Appends the id directly after "activities/" instead of formatting it, which gives the
        // same shape as the format-based methods.
        return apiBase()+activityPath+id;
    }

    public static String hottestPostsUrl(String key) {
        String url = "";
        try {
            url = apiBase()+hottestPostsPath + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    public static String newestPostsUrl(String key) {
        String url = "";
        try {
            url = apiBase()+newestPostsPath + URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Website URL
     */

    public static String shareUrl(String id){
        // Uses siteBase, so the result points at a website post page meant for sharing rather than
        // at an API endpoint.
        return siteBase()+sharePath+id;
    }
}
