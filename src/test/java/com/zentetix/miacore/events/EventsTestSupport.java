package com.zentetix.miacore.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Sections from the settings, the device's network, and the rows a list shows. */
final class EventsTestSupport {
    private EventsTestSupport() {
    }

    /** Starts the app, then opens the section of that instance as the navigation builds it. */
    static Activity openSection(String instanceId) throws Exception {
        AppDriver.startFromSplash(null);
        network(true);
        return AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), instanceId));
    }

    /** Adds controller rows to the stand-in's settings. */
    static void addSections(JSONObject... rows) throws Exception {
        StubServerListener.ensureStarted();
        JSONObject settings = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null));
        JSONArray controllers = settings.getJSONArray("controllers");
        for (JSONObject row : rows) {
            row.put("title_key", "app_name").put("controller_args", "{}").put("main_category", "Info")
                    .put("has_login", "NO").put("has_internal_login", "NO").put("has_distance", "NO");
            controllers.put(row);
        }
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("controllers", controllers).toString());
    }

    /** A connected Wi-Fi network, or none (Wi-Fi and mobile both disconnected). */
    static void network(boolean on) {
        AppDriver.network(on);
    }

    static ListView list(Activity activity) {
        return list(activity.getWindow().getDecorView());
    }

    static ListView list(android.view.View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The rows of the list's own adapter (headers and footers left out). */
    static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    static int count(ListView list) {
        ListAdapter rows = rows(list);
        return rows == null ? 0 : rows.getCount();
    }

    /** Idles until the list holds that many rows (or gives up after a while). */
    static int waitForRows(ListView list, int expected) throws Exception {
        for (int i = 0; i < 100 && count(list) != expected; i++) AppDriver.idle(100);
        return count(list);
    }

    /** The value of a field of each row. */
    @SuppressWarnings("unchecked")
    static List<String> column(ListView list, String field) {
        List<String> out = new ArrayList<>();
        ListAdapter rows = rows(list);
        for (int i = 0; rows != null && i < rows.getCount(); i++) out.add(((java.util.Map<String, String>) rows.getItem(i)).get(field));
        return out;
    }

    /** Scrolls to the end as the user does (a touch scroll reaching the last row). */
    static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int total = list.getAdapter().getCount();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        listener.onScroll(list, total - 5, 5, total);
    }

    /** The stand-in's data file, and a replacement of one of its keys. */
    static JSONObject data() throws Exception {
        return new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=events", "{}"));
    }

    static void patch(String key, Object value) throws Exception {
        StubServerListener.call("POST", "/__stub/patch?name=events", new JSONObject().put(key, value).toString());
    }

    /** The request paths the stand-in received that contain the text. */
    static List<String> requests(String containing) throws Exception {
        JSONArray all = new JSONArray(StubServerListener.call("GET", "/__stub/requests", null));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (all.getString(i).contains(containing)) out.add(all.getString(i));
        return out;
    }

    static Intent next(Activity from) throws Exception {
        return AppDriver.waitForStartedActivity(from);
    }
}
