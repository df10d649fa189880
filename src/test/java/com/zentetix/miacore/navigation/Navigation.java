package com.zentetix.miacore.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the app with patched settings and taps what the navigation screens show. */
final class Navigation {
    private Navigation() {
    }

    /** Patches the stand-in's settings map (key, value pairs), then starts the app and opens its first screen. */
    static Activity start(String... settings) throws Exception {
        patch(settings);
        newProcess();
        return AppDriver.open(AppDriver.startFromSplash(null));
    }

    /** AppDriver.openSection in a new process. */
    static Activity openSection(String instanceId) throws Exception {
        newProcess();
        return AppDriver.openSection(instanceId);
    }

    /** Drops the sections NavigationFactory keeps in static fields, as a new process of the app starts without them. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(NavigationFactory.class, "app_intents", new ArrayList<Intent>());
        ReflectionHelpers.setStaticField(NavigationFactory.class, "controllers", new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>());
    }

    static void patch(String... settings) throws Exception {
        StubServerListener.ensureStarted();
        JSONObject map = new JSONObject();
        for (int i = 0; i < settings.length; i += 2) map.put(settings[i], settings[i + 1]);
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("settings", map).toString());
    }

    /** Sets fields (key, value pairs) on the stand-in's controller row of that instance. */
    static void patchSection(String instanceId, String... fields) throws Exception {
        StubServerListener.ensureStarted();
        JSONArray rows = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null)).getJSONArray("controllers");
        for (int i = 0; i < rows.length(); i++) {
            if (!instanceId.equals(rows.getJSONObject(i).optString("instance_id"))) continue;
            for (int f = 0; f < fields.length; f += 2) rows.getJSONObject(i).put(fields[f], fields[f + 1]);
        }
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("controllers", rows).toString());
    }

    /** The shown TextView with exactly that text. */
    static TextView text(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing that text as a finger would: the item of its list or grid, or its nearest clickable ancestor. */
    static void tap(Activity activity, String label) throws Exception {
        View view = text(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("nothing shows " + label + ": " + AppDriver.visibleText(activity));
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                AppDriver.idle(300);
                return;
            }
            if (view.hasOnClickListeners()) break;
            view = parent;
        }
        view.performClick();
        AppDriver.idle(300);
    }

    /** Forgets the screens started so far. */
    static void drain(Activity activity) throws InterruptedException {
        AppDriver.idle(300);
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    static String className(Intent intent) {
        return intent.getComponent() == null ? String.valueOf(intent.getAction()) : intent.getComponent().getClassName();
    }
}
