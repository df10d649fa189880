package com.zentetix.miacore.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.NavigationFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Drives the app as the host does: the launcher activity, permission answers, the screens it starts. */
public final class AppDriver {
    private static final long TIMEOUT_MS = 30000;
    /** Screens opened so far: a new start finds them closed, as after the process of an earlier start ended. */
    private static final List<Activity> OPENED = new ArrayList<>();

    private AppDriver() {
    }

    /** A new process: the singletons that held the last start's stores and session start again. */
    public static void freshProcess() throws Exception {
        String[][] singletons = {{"com.zentetix.miacore.core.UserData", "instance"}, {"com.zentetix.miacore.core.AppPreference", "instance"},
                {"com.zentetix.miacore.services.authentication.MIAAuthenticationService", "instance"},
                {"com.zentetix.miacore.core.MIAUserSessionManager", "instance"}, {"com.sromku.simple.fb.SimpleFacebook", "instance"},
                {"com.zentetix.miacore.core.SQLiteHelper", "instance"}, {"com.zentetix.miacore.attendances.MIAAttendancesService", "instance"},
                {"com.zentetix.miacore.services.eventbus.MIAEventBusService", "instance"}};
        for (String[] singleton : singletons) {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        com.zentetix.miacore.core.IPConstants.app_settings = null;
        ReflectionHelpers.setStaticField(com.zentetix.miacore.api.MIAApiService.class, "bound", false);
        com.zentetix.miacore.core.ActivitiesHolder.iPops.clear();
        network(true);
    }

    /** Grants the manifest's permissions, as the device would (HostApplication registered the bound services' binders). */
    public static Application prepare() throws Exception {
        StubServerListener.ensureStarted();
        for (Activity activity : OPENED) {
            try {
                activity.finish();
                // its window goes too, so a late answer to an earlier test's screen lays out nothing in this one
                activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
            } catch (RuntimeException ignored) {
                // a screen of an earlier test's environment
            }
        }
        OPENED.clear();
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.requestedPermissions != null) shadowApp.grantPermissions(info.requestedPermissions);
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};   // an installed package is signed
        return app;
    }

    /** Starts AppSplashActivity with the given intent extras and returns the intent of the first screen it opens. */
    public static Intent startFromSplash(Intent extras) throws Exception {
        Application app = prepare();
        Intent intent = new Intent(app, AppSplashActivity.class);
        if (extras != null) intent.putExtras(extras);
        ActivityController<AppSplashActivity> splash = Robolectric.buildActivity(AppSplashActivity.class, intent).setup();
        OPENED.add(splash.get());
        return waitForStartedActivity(splash.get());
    }

    /** Idles the main looper, letting background threads finish, until an activity is started. */
    public static Intent waitForStartedActivity(Activity from) throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next == null) next = shadowApp.getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen was started within " + TIMEOUT_MS + " ms");
    }

    /** Builds, shows and returns the activity an intent names; the screens started before it are taken as seen. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        OPENED.add(activity);
        idle(500);
        return activity;
    }

    /** Starts the app, then opens the section of that controller instance as the navigation builds it. */
    public static Activity openSection(String instanceId) throws Exception {
        startFromSplash(null);
        network(true);
        return open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), instanceId));
    }

    /** Adds controller rows (string fields; title_key names a setting) to the stand-in's settings. */
    public static void addSections(JSONObject... rows) throws Exception {
        StubServerListener.ensureStarted();
        JSONObject settings = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null));
        JSONArray controllers = settings.getJSONArray("controllers");
        for (JSONObject row : rows) {
            for (String key : new String[] {"has_login", "has_internal_login", "has_distance"}) {
                if (!row.has(key)) row.put(key, "NO");
            }
            if (!row.has("controller_args")) row.put("controller_args", "{}");
            controllers.put(row);
        }
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("controllers", controllers).toString());
    }

    /** A connected Wi-Fi network, or none (Wi-Fi and mobile both disconnected), as the device reports it. */
    public static void network(boolean on) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", on);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        if (on) connectivity.addNetwork(ShadowNetwork.newInstance(1), wifi);
        connectivity.setActiveNetworkInfo(on ? wifi : null);
    }

    private static NetworkInfo networkInfo(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Idles the main looper for a while, so that background work can post back. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until an answer shows (an alert dialog other than the loading one, a ProgressDialog) and returns it, else null. */
    public static AlertDialog answerDialog() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()) return (AlertDialog) latest;
            idle(100);
        }
        return null;
    }

    /** The text of every shown TextView of the activity's window, in layout order. */
    public static List<String> visibleText(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
