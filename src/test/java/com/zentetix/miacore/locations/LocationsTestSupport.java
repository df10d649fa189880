package com.zentetix.miacore.locations;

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

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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
