package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small typed preferences of the app (flags, last positions, user choices) in one private
 * SharedPreferences file. getString gives "" and getInt 0 for a missing key (callers append the
 * value to URLs and trim it, e.g. the device token of the login calls).
 */
public class AppPreference {

    private static final String PREF_NAME = "app_preferences";
    private static AppPreference instance;

    private final SharedPreferences pref;

    private AppPreference(Context context) {
        pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static AppPreference getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreference(context);
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return pref.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return pref.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        pref.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    public boolean putString(String key, String value) {
        return pref.edit().putString(key, value).commit();
    }

    public boolean removeString(String key) {
        return pref.edit().remove(key).commit();
    }
}
