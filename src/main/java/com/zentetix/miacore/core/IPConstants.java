package com.zentetix.miacore.core;

import java.util.HashMap;

/**
 * The loaded application settings, filled by SettingsTaskLoader: app_settings is null until the
 * first load, ibeacons_settings holds one map per beacon region (null when the settings name no
 * beacons).
 */
public class IPConstants {

    public static HashMap<String, String> app_settings = null;

    public static HashMap[] ibeacons_settings = null;

    /**
     * The setting's value, or "" when settings are not loaded or the key is absent; never null.
     */
    public static String getKeySafely(String key) {
        if (app_settings == null || key == null) {
            return "";
        }
        String value = app_settings.get(key);
        return value == null ? "" : value;
    }

    public static boolean hasKeySafely(String key) {
        return app_settings != null && key != null && app_settings.containsKey(key);
    }
}
