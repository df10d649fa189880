package com.zentetix.miacore.locations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Sections from the settings, the device's position, and the list a screen shows. */
final class LocationsTestSupport {
    private LocationsTestSupport() {
    }

    /** Adds a controller row of that activity to the stand-in's settings. */
    static void addSection(String controller, String instanceId, String hasDistance) throws Exception {
        AppDriver.addSections(new JSONObject().put("android_controller", controller).put("instance_id", instanceId)
                .put("title_key", "app_name").put("controller_args", "{}").put("main_category", "Places")
                .put("has_login", "NO").put("has_internal_login", "NO").put("has_distance", hasDistance));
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

    /** Adds n copies of the farthest POI, "Far 1" to "Far n", to the stand-in's POIs, so that a POI list has two pages. */
    static void farPois(int n) throws Exception {
        JSONArray pois = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=locations", "{}")).getJSONArray("pois");
        JSONObject far = pois.getJSONObject(pois.length() - 1);
        for (int i = 1; i <= n; i++) pois.put(new JSONObject(far.toString()).put("uniqueid", "poi_far_" + i).put("name", "Far " + i));
        StubServerListener.call("POST", "/__stub/patch?name=locations", new JSONObject().put("pois", pois).toString());
    }

    /** Adds n copies of the farthest location (Harbour), "Far 1" to "Far n", to the stand-in's locations, after the others. */
    static void farLocations(int n) throws Exception {
        JSONArray locations = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=locations", "{}")).getJSONArray("locations");
        JSONObject far = locations.getJSONObject(1);
        for (int i = 1; i <= n; i++) locations.put(new JSONObject(far.toString()).put("uniqueid", "loc_far_" + i).put("name", "Far " + i));
        StubServerListener.call("POST", "/__stub/patch?name=locations", new JSONObject().put("locations", locations).toString());
    }

    /** The second page fails (the backend unreachable): the first page's rows stay; a scroll once it answers again adds the last page. */
    static void failedPageThenLastPage(ListView list) throws Exception {
        failedPageThenLastPage(list, "Far 7", "Far 8");
    }

    /** As above, the last page's two rows being those named. */
    static void failedPageThenLastPage(ListView list, String... lastPage) throws Exception {
        assertEquals(10, Lists.waitForRows(list, 10));
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        Lists.scrollToEnd(list);
        AppDriver.idle(1500);
        assertEquals(10, Lists.count(list));
        StubServerListener.call("POST", "/__stub/offline?on=false", null);
        Lists.scrollToEnd(list);
        assertEquals(12, Lists.waitForRows(list, 12));
        assertEquals(List.of(lastPage), Lists.column(list, "name").subList(10, 12));
    }

    static ListView list(Activity activity, int ptrId) {
        return ((PullToRefreshListView) activity.findViewById(ptrId)).getRefreshableView();
    }

    static ListView list(Activity activity) {
        return list(activity, R.id.pull_refresh_list);
    }

    /** Taps the row of the list's own adapter at that index. */
    static void tapRow(ListView list, int index) {
        list.performItemClick(null, list.getHeaderViewsCount() + index, Lists.rows(list).getItemId(index));
    }
}
