/*
 * Wraps one SharedPreferences file, named by PrefKeys.PREFS_NAME, behind a lazily created shared
 * instance that keeps a single long-lived editor. The put methods stage values in that editor and
 * commit only on request. The get methods read straight from the preferences and fall back to the
 * caller's default whenever no application context was available at creation.
 */
package com.bellafen.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellafen.app.BoApplication;

public class PrefsManager {
    private static PrefsManager instance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsManager(){
        if (BoApplication.getAppContext() != null) {
            prefs = BoApplication.getAppContext().getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    /**
     * The instance is created on the first call and then reused. If the application context was
     * null at that moment, the cached instance has no prefs for the rest of the process: every put
     * returns false and every get returns its default.
     */
    public static PrefsManager getInstance(){
        if(instance != null){
            return instance;
        }else{
            instance = new PrefsManager();
            return instance;
        }
    }

    /**
     * Stages the value in the shared editor. When immediately is false nothing is written until a
     * later commit on the same editor, which then writes every staged change, and reads keep
     * returning the old value until then. The method returns false only when there is no editor or
     * when commit fails.
     */
    public boolean putString(String entry, String value, boolean immediately){
        if( editor == null)
            return false;

        editor.putString(entry.toString(), value);
        return ( immediately ) ? editor.commit(): true;
    }

    public boolean putBoolean(String entry, boolean value, boolean immediately){
        if( editor == null)
            return false;

        editor.putBoolean(entry.toString(), value);
        return ( immediately ) ? editor.commit(): true;
    }

    public boolean putBoolean(String entry, boolean value){
        return putBoolean(entry, value, false);
    }

    /**
     * A stored value of another type makes SharedPreferences throw ClassCastException; the
     * exception is caught, so the default is returned.
     */
    public String getString(String entry, String defaultValue){
        if( editor != null){
            try{
                defaultValue = prefs.getString(entry.toString(), defaultValue);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return defaultValue;
    }

    public boolean getBoolean(String entry, boolean defaultValue){
        if( editor != null){
            try{
                defaultValue = prefs.getBoolean(entry.toString(), defaultValue);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return defaultValue;
    }
}
