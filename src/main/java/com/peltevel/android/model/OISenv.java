/*
 * Reads device and app facts through Android system services, using one Context held in a static
 * field that the constructor sets; until an instance is built, every getter except os, osVersion
 * and customDeviceId gives "". The getters that reach a service wrap the call in try/catch, so a
 * missing permission, a missing service or a null context all end in "". geoLat and geoLong each
 * look up the newest fix on their own, so a fix that arrives between the two calls can make them
 * disagree. The custom device id is kept apart from the context and may be set at any time.
 */
package com.peltevel.android.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and app facts for the URL macros and the User-Agent of OIShttp. Every value is a String,
 * "" when the device does not tell it (missing permission, no service).
 */
public class OISenv {

    /**
     * Shared by all instances, so the latest constructor call replaces it for every static getter.
     */
    private static Context context;
    /**
     * Never null, because setCustomDeviceId turns null into "".
     */
    private static String customDeviceId = "";

    public OISenv(Context context) {
        // Prefers the application context when there is one, so the field does not keep a
        // short-lived context such as an Activity alive.
        OISenv.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setCustomDeviceId(String id) {
        customDeviceId = id != null ? id : "";
    }

    public static String os() {
        return "Android";
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    public static String screenRes() {
        if (context == null) {
            return "";
        }
        // Current display metrics, giving for example "1080x1920".
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String carrier() {
        try {
            // A null context or a missing service throws NullPointerException, which the catch
            // turns into "".
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager.getNetworkOperatorName();
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String connectionType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as "offline". Any
            // connected type other than Wi-Fi is reported as "mobile".
            if (info == null || !info.isConnected()) {
                return "offline";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            return "";
        }
    }

    public static String orientation() {
        if (context == null) {
            return "";
        }
        // Only landscape is tested for; every other orientation value gives "portrait".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static String appName() {
        if (context == null) {
            return "";
        }
        ApplicationInfo info = context.getApplicationInfo();
        // With no ApplicationInfo the label is null, and the package name is returned instead.
        CharSequence label = info != null ? context.getPackageManager().getApplicationLabel(info) : null;
        return label != null ? label.toString() : context.getPackageName();
    }

    public static String geoLat() {
        Location location = lastLocation();
        return location != null ? String.valueOf(location.getLatitude()) : "";
    }

    public static String geoLong() {
        Location location = lastLocation();
        return location != null ? String.valueOf(location.getLongitude()) : "";
    }

    @SuppressLint("MissingPermission")
    private static Location lastLocation() {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists only the enabled providers. Among their last known fixes,
            // the one with the largest getTime wins: a gps fix at 1000 ms beats a network fix at
            // 900 ms. Without location permission the call throws, and the method gives null.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    public static String androidId() {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @SuppressWarnings("deprecation")
    public static String imei() {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without phone-state permission this throws, and the catch gives "".
            String id = manager.getDeviceId();
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public static String macId() {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A null manager or connection info throws here and ends in "".
            String mac = manager.getConnectionInfo().getMacAddress();
            return mac != null ? mac : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String customDeviceId() {
        return customDeviceId;
    }
}
