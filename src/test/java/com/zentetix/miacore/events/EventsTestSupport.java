package com.zentetix.miacore.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;

/** Sections from the settings, the list a screen shows, and the stand-in's events data. */
final class EventsTestSupport {
    private EventsTestSupport() {
    }

    /** Adds controller rows to the stand-in's settings. */
    static void addSections(JSONObject... rows) throws Exception {
        for (JSONObject row : rows) {
            row.put("title_key", "app_name").put("controller_args", "{}").put("main_category", "Info")
                    .put("has_login", "NO").put("has_internal_login", "NO").put("has_distance", "NO");
        }
        AppDriver.addSections(rows);
    }

    static ListView list(Activity activity) {
        return list(activity.getWindow().getDecorView());
    }

    static ListView list(android.view.View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The stand-in's data file, and a replacement of one of its keys. */
    static JSONObject data() throws Exception {
        return new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=events", "{}"));
    }

    static void patch(String key, Object value) throws Exception {
        StubServerListener.call("POST", "/__stub/patch?name=events", new JSONObject().put(key, value).toString());
    }
}
