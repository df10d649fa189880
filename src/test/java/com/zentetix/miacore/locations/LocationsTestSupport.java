package com.zentetix.miacore.locations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sections from the settings, the device's network and position, and the rows a list shows. */
final class LocationsTestSupport {
    private LocationsTestSupport() {
    }

    /** Starts the app, then opens the section of that instance as the navigation builds it. */
    static Activity openSection(String instanceId) throws Exception {
        AppDriver.startFromSplash(null);
        network(true);
        return AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), instanceId));
    }

    /** Adds a controller row of that activity to the stand-in's settings. */
    static void addSection(String controller, String instanceId, String hasDistance) throws Exception {
        StubServerListener.ensureStarted();
        JSONObject settings = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null));
        JSONArray controllers = settings.getJSONArray("controllers");
        controllers.put(new JSONObject().put("android_controller", controller).put("instance_id", instanceId)
                .put("title_key", "app_name").put("controller_args", "{}").put("main_category", "Places")
                .put("has_login", "NO").put("has_internal_login", "NO").put("has_distance", hasDistance));
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("controllers", controllers).toString());
    }

    /** The device's last known position. */
    static void position(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A connected Wi-Fi network, or none. */
    static void network(boolean on) {
        AppDriver.network(on);
    }

    static ListView list(Activity activity, int ptrId) {
        return ((PullToRefreshListView) activity.findViewById(ptrId)).getRefreshableView();
    }

    static ListView list(Activity activity) {
        return list(activity, R.id.pull_refresh_list);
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
        for (int i = 0; rows != null && i < rows.getCount(); i++) out.add(((Map<String, String>) rows.getItem(i)).get(field));
        return out;
    }

    /** Taps the row of the list's own adapter at that index. */
    static void tapRow(ListView list, int index) {
        list.performItemClick(null, list.getHeaderViewsCount() + index, rows(list).getItemId(index));
    }

    /** The requests the stand-in received whose line contains that text. */
    static List<String> requests(String containing) throws Exception {
        JSONArray all = new JSONArray(StubServerListener.call("GET", "/__stub/requests", null));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (all.getString(i).contains(containing)) out.add(all.getString(i));
        return out;
    }
}
