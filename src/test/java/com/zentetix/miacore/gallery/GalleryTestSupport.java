/*
 * Helpers shared by the gallery tests. addSections reads the stub's settings, appends controller
 * rows that row builds, and patches the controllers list back. connectWifi fills in the network
 * type names that Robolectric leaves null. It does this for the application and for every activity
 * created later. get fetches a stub path as a JSON object.
 */
package com.zentetix.miacore.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Adds sections (controller rows) to the stand-in's settings, as the backend would list them. */
final class GalleryTestSupport {
    private GalleryTestSupport() {
    }

    static void addSections(JSONObject... rows) throws Exception {
        // The server must be running before the settings can be read or patched.
        StubServerListener.ensureStarted();
        JSONObject settings = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null));
        JSONArray controllers = settings.getJSONArray("controllers");
        for (JSONObject row : rows) {
            // Each row is changed in place, and these four flags overwrite any the caller set.
            // Calling this twice appends the rows again, which gives duplicate sections.
            row.put("main_category", "Info").put("has_login", "NO").put("has_internal_login", "NO").put("has_distance", "NO");
            controllers.put(row);
        }
        // The whole controllers array is sent back, existing entries included.
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("controllers", controllers).toString());
    }

    static JSONObject row(String controller, String instanceId, String title) throws Exception {
        // title_key is fixed to "app_name". Callers replace the empty controller_args by putting
        // their own.
        return new JSONObject().put("android_controller", controller).put("instance_id", instanceId)
                .put("title_key", "app_name").put("title", title).put("controller_args", "{}");
    }

    /**
     * Gives the connectivity service's networks their type names (Robolectric leaves them null,
     * and the app's connectivity check reads them), for the app and every activity created later
     * (each context has its own connectivity manager).
     */
    static void connectWifi() {
        Application app = RuntimeEnvironment.getApplication();
        // Names the application's networks now. The callback below covers activities created
        // later, before their onCreate runs.
        nameNetworks(app);
        // Each call registers one more callback that stays for the application's lifetime. Repeats
        // do no harm because nameNetworks only fills names that are still null.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                nameNetworks(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void nameNetworks(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            // Only missing names are set. A Wi-Fi network gets "WIFI" and any other type gets
            // "MOBILE", written into the private mTypeName field by reflection.
            if (info.getTypeName() == null)
                ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** A GET on the stand-in as JSON. */
    static JSONObject get(String path) throws Exception {
        // Throws JSONException when the body is not a JSON object.
        return new JSONObject(StubServerListener.call("GET", path, null));
    }
}
