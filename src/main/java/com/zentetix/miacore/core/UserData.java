/*
 * Keeps user profile values as strings in one private SharedPreferences file shared through a
 * lazily created singleton. Values come in one key at a time through save or as a map through
 * saveUserData, which also derives extra keys, and they are read back one at a time or as a whole
 * map. deleteUserData wipes the file, including keys written by other code.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class UserData {


    public static String REG_WITH_FB = "registered_with_facebook";
    public static String KEY_USER_COMPLETE_NAME = "complete_name";
    public static String KEY_USER_SURNAME = "surname";
    public static String KEY_USER_FIRST_NAME = "name";
    public static String KEY_USER_NICK_NAME = "nickname";
    public static String KEY_PROFILE = "profile";
    public static String KEY_USERNAME = "username";
    public static String KEY_IMAGE_URL = "image_url";
    public static String KEY_BDATE = "bdate";
    public static String KEY_CITY = "city";
    public static String KEY_FB_TOKEN = "fb_token";
    public static String KEY_EMAIL = "email";
    public static String KEY_PHONE = "phone";
    public static String KEY_MOBILE = "mobile";
    public static String KEY_CCODE = "ccode";
    public static String KEY_GENDER = "gender";
    public static String KEY_SEX = "sex";
    public static String KEY_TOKEN = "token";
    public static String KEY_UNIQUEID = "uniqid";
    public static UserData instance;
    private static String USER_DATA = "usr_dta";
    private SharedPreferences pref = null;
    private Context context;

    /**
     * Only getInstance calls this, and it passes the application context, so the singleton never
     * holds an activity.
     */
    private UserData(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
    }

    /**
     * Removing then putting in one editor has the same result as a plain put; apply updates memory
     * at once and writes to disk in the background.
     */
    public void save(String key, String value) {
        SharedPreferences.Editor edit = pref.edit();
        if (pref.contains(key))
            edit.remove(key);
        edit.putString(key, value);
        if (key.equalsIgnoreCase("image_url")) {
            Logger.onChannel(Channel.DEBUG, "# SETTING USER IMAGE WITH VALUE : " + value);
        }

        edit.apply();

    }

    public void saveUserData(HashMap<String, String> map) {
        if (map == null || map.size() == 0)
            return;
        // Mutates the caller's map: name "X" and surname "Y" add complete_name "X Y", which is
        // stored with the other entries.
        if (map.containsKey(KEY_USER_FIRST_NAME) && map.containsKey(KEY_USER_SURNAME))
            map.put(KEY_USER_COMPLETE_NAME, map.get(KEY_USER_FIRST_NAME) + " " + map.get(KEY_USER_SURNAME));
        SharedPreferences.Editor edit = pref.edit();
        for (Map.Entry<String, String> entri : map.entrySet()) {
            if (pref.contains(entri.getKey()))
                edit.remove(entri.getKey());
            edit.putString(entri.getKey(), entri.getValue());
            // the external id is also stored as membership id
            if(entri.getKey().equalsIgnoreCase("external_sw_id"))
                    edit.putString("membership_id", entri.getValue());

            if (entri.getKey().equalsIgnoreCase("image_url")) {
                Logger.onChannel(Channel.DEBUG, "# SETTING USER IMAGE WITH VALUE : " + entri.getValue());
            }
        }

        edit.apply();
    }

    public HashMap<String, String> getAllUserData() {
        return (HashMap<String, String>) pref.getAll();
    }

    public String getUserData(String what) {
        if (pref == null)
            return null;
        // Returns an empty string, not null, for a key that was never stored.
        return pref.getString(what, "");
    }

    public void deleteUserData() {

        Logger.onChannel(Channel.DEBUG, "# DELETING ALL USER DATA");
        pref.edit().clear().apply();

    }

    /**
     * The first call's context decides the preferences file; later calls ignore their argument and
     * return the same instance.
     */
    public static UserData getInstance(Context context) {
        if (instance == null) {
            instance = new UserData(context.getApplicationContext());
        }
        return instance;
    }
}
