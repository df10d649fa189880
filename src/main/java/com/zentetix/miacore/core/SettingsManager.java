package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access to the loaded settings and controller rows. The rows are kept in memory as loaded by
 * SettingsTaskLoader (getAllControllers, getControllerByName/ByInstance); the FromDB variants
 * read the stored copy.
 */
public class SettingsManager {

    private static SettingsManager instance;

    private final Context context;
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;

    private SettingsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the shared instance once; later calls keep it.
     */
    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    void setControllers(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers) {
        this.controllers = controllers;
    }

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllers() {
        if (controllers == null) {
            controllers = getAllControllersFromDB();
        }
        return controllers;
    }

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllersFromDB() {
        return SQLiteHelper.getInstance(context).getControllers();
    }

    /**
     * The first row whose android_controller matches (ignoring case), or null.
     */
    public ConcurrentHashMap<String, String> getControllerByName(String name) {
        for (ConcurrentHashMap<String, String> row : getAllControllers()) {
            if (name != null && name.equalsIgnoreCase(row.get("android_controller"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The stored row of that instance_id, else the first stored row of that android_controller.
     */
    public ConcurrentHashMap<String, String> getControllerByNameFromDB(String name) {
        ConcurrentHashMap<String, String> row = SQLiteHelper.getInstance(context).getControllerByInstanceId(name);
        return row.isEmpty() ? SQLiteHelper.getInstance(context).getControllerByName(name) : row;
    }

    public ConcurrentHashMap<String, String> getControllerByInstance(String instanceId) {
        for (ConcurrentHashMap<String, String> row : getAllControllers()) {
            if (instanceId != null && instanceId.equals(row.get("instance_id"))) {
                return row;
            }
        }
        return null;
    }

    public HashMap[] getBeaconsSettings() {
        return IPConstants.ibeacons_settings;
    }

    /**
     * Records when an action last ran (epoch milliseconds), kept across restarts.
     */
    public void setActionLastExecute(String actionId, long time) {
        new ObjectStore(context).store("action_last_execute_" + actionId, time);
    }

    /**
     * When the action last ran (epoch milliseconds), 0 when it never ran.
     */
    public long getActionLastExecute(String actionId) {
        Long time = new ObjectStore(context).get("action_last_execute_" + actionId, Long.class);
        return time == null ? 0 : time;
    }

    /**
     * A field of the section row named controller (android_controller), null when absent.
     */
    public String getControllerParam(String controller, String param) {
        ConcurrentHashMap<String, String> row = getControllerByName(controller);
        return row == null ? null : row.get(param);
    }

    /**
     * Whether comments are posted with the user's position (off at first).
     */
    public boolean is_comment_location_active() {
        return AppPreference.getInstance(context).getBoolean("comment_location_active");
    }

    public void set_comment_location_active(boolean active) {
        AppPreference.getInstance(context).putBoolean("comment_location_active", active);
    }

    /**
     * True until the user has switched the comment position off once.
     */
    public boolean is_comment_location_first_time() {
        return !AppPreference.getInstance(context).getBoolean("comment_location_hint_done");
    }

    public void set_comment_location_first_time(boolean firstTime) {
        AppPreference.getInstance(context).putBoolean("comment_location_hint_done", !firstTime);
    }

    public String get(String key) {
        return IPConstants.getKeySafely(key);
    }

    public boolean containsKey(String key) {
        return IPConstants.hasKeySafely(key);
    }
}
