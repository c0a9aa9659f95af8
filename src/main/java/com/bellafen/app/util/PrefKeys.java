/*
 * Holds the SharedPreferences file name and the entry keys used with PrefsManager. Each key joins
 * a label to this class's canonical name so that the keys stay distinct. These strings are what is
 * stored on the device, so renaming any of them loses access to values saved under the old key.
 */
package com.bellafen.app.util;

public class PrefKeys {
    private final static String keyPrefix = PrefKeys.class.getCanonicalName();
    public final static String PREFS_NAME = keyPrefix;
    public final static String FIRST_START_KEY =  "FIRST_START." + keyPrefix;
    public final static String MUTE_KEY =  "MUTE." + keyPrefix;
    public final static String USER_TOKEN_KEY ="USER_TOKEN." + keyPrefix;
    public final static String USER_ID_KEY ="USER_ID." + keyPrefix;
    public final static String USER_NAME_KEY="USER_NAME." + keyPrefix;
    public final static String HEAD_URL_KEY="HEAD_URL." + keyPrefix;
    public final static String SEARCH_HISTORY_KEY="SEARCH_HISTORY." + keyPrefix;
    public final static String RECEIVE_STATE_KEY="RECEIVE_STATE." + keyPrefix;
    public final static String DISTURB_STATE_KEY="DISTURB_STATE." + keyPrefix;
    public final static String AUTO_PLAY_KEY = "AUTO_PLAY." + keyPrefix;
    /**
     * From this key on, the label has no dot before the suffix, so this key is
     * FOLLOW_TYPEcom.bellafen.app.util.PrefKeys.
     */
    public final static String FOLLOW_TYPE_KEY = "FOLLOW_TYPE" + keyPrefix;
    public final static String HOME_LIST_JSON_KEY = "HOME_LIST_JSON" + keyPrefix;
    public final static String CAT_LIST_JSON_KEY = "CAT_LIST_JSON" + keyPrefix;
    public final static String USER_BASE_INFO_KEY = "USER_BASE_INFO" + keyPrefix;
}
