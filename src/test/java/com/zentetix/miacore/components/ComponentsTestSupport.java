/*
 * Shared helpers for the component tests. Builders make the section rows and JSON descriptions the
 * app reads, and readers inspect screens and the stub server. The builders return plain org.json
 * objects, so tests can still edit them before passing them to AppDriver.addSections. The view
 * readers walk the view tree depth-first and count only shown views. waitFor polls any condition
 * with idle time between checks, so background work and posted UI updates can finish.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

/** Server-described container sections and their parts, and what the tests read from the screens and the stand-in. */
final class ComponentsTestSupport {
    /**
     * Items endpoint of the stub server, used as a data source's end_point.
     */
    static final String ITEMS = "http://api.builder.example/components/items.php";

    private ComponentsTestSupport() {
    }

    /** A container section row: controller ComponentContainer, its description as controller_args. */
    static JSONObject section(String instanceId, String title, JSONObject description) throws Exception {
        // The description is stored as a JSON string in controller_args, not as a nested object,
        // and the login and distance flags are all NO.
        return new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", instanceId)
                .put("title_key", "app_name").put("title", title).put("controller_args", description.toString())
                .put("main_category", "Info").put("has_login", "NO").put("has_internal_login", "NO").put("has_distance", "NO");
    }

    /** {"name", "uid", "args"} plus target_uid when given. */
    static JSONObject component(String name, String uid, String targetUid, JSONObject args) throws Exception {
        JSONObject c = new JSONObject().put("name", name).put("uid", uid).put("args", args != null ? args : new JSONObject());
        if (targetUid != null) c.put("target_uid", targetUid);
        return c;
    }

    /**
     * A junction connects a sender's signal to a receptor on a receiver, each component named by
     * uid.
     */
    static JSONObject junction(String sender, String signal, String receiver, String receptor) throws Exception {
        return new JSONObject().put("sender", sender).put("signal", signal).put("receiver", receiver).put("receptor", receptor);
    }

    static JSONObject description(JSONArray components, JSONArray junctions) throws Exception {
        // Missing junctions become an empty array, and fixed_content is always set to 1.
        return new JSONObject().put("components", components).put("junctions", junctions != null ? junctions : new JSONArray())
                .put("layout_params", new JSONObject().put("fixed_content", "1"));
    }

    static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        // Checks up to 150 times with 100 ms of idle between, about 15 seconds, then fails naming
        // what was awaited; a condition already true returns before any idle.
        for (int i = 0; i < 150; i++) {
            if (condition.call()) return;
            AppDriver.idle(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, parent before children, returning the first shown match or null; isShown
        // also requires every ancestor to be visible.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static RecyclerView list(Activity activity) {
        return find(activity.getWindow().getDecorView(), RecyclerView.class);
    }

    static boolean shows(Activity activity, String text) {
        List<String> shown = AppDriver.visibleText(activity);
        // Substring match over the visible texts, so "Blue" would also match "Blue sky".
        for (String s : shown) if (s.contains(text)) return true;
        return false;
    }

    /** The requests the stand-in received whose path contains part. */
    static JSONArray requests(String part) throws Exception {
        // The stub server returns its whole request log as a JSON array of request lines; the
        // plain substring filter here can also match the method, as with "PUT ".
        JSONArray all = new JSONArray(StubServerListener.call("GET", "/__stub/requests", null));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getString(i).contains(part)) out.put(all.getString(i));
        return out;
    }

    static <T extends View> java.util.ArrayList<T> allOf(View root, Class<T> type) {
        java.util.ArrayList<T> out = new java.util.ArrayList<>();
        // Collects every shown view of the type, in depth-first order.
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(allOf(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static android.widget.TextView findText(View root, String text) {
        for (android.widget.TextView view : allOf(root, android.widget.TextView.class)) {
            // Exact text match; the first in tree order wins.
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }
}
