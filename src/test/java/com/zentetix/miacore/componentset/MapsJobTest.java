/*
 * Tests map components on screens described in JSON. The first test lays out three things: a
 * simple map with one fixed location, a map view filled from a data source whose pins open a
 * detail section, and a place view whose tap is written into a text box. Pins are read from each
 * map's private positions list. The maps-app tests inspect the ACTION_VIEW intent started by a
 * button. They run once with a simulated GPS fix and once with both location permissions denied,
 * answering each permission request by hand. The last test checks that the location status
 * component asks for fine location and signals only after the answer.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;

import com.zentetix.miacore.testsupport.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Maps: pins from a data source's rows (and a pin's detail), the single pin, the place view's tap; the maps app component opens the map directions from the device's last known place; the location status dialog. */
@RunWith(RobolectricTestRunner.class)
public class MapsJobTest extends ComponentSetTestSupport {

    private static String pins(MIAMapView map) {
        StringBuilder out = new StringBuilder();
        for (MIAMapViewItem pin : ReflectionHelpers.<ArrayList<MIAMapViewItem>>getField(map, "positions")) {
            assertNotNull(pin.getMarkerIcon());
            out.append(pin.getList_position()).append('@').append(pin.getPosition().latitude).append(',').append(pin.getPosition().longitude)
                    .append(pin.getText() == null ? "" : ":" + pin.getText()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void theSourceRowsBecomePinsThatOpenTheirDetailAndThePlaceViewSendsItsTap() throws Exception {
        JSONObject description = description(new JSONArray()
                        .put(new JSONObject().put("name", "simple_map").put("uid", "one").put("args", new JSONObject()
                                .put("location", new JSONObject().put("latitude", 45.5).put("longitude", 9.25).put("annotation", "Office"))
                                .put("layout_params", new JSONObject().put("height", "100"))))
                        .put(new JSONObject().put("name", "data_source").put("uid", "ds").put("args", new JSONObject().put("api", new JSONObject()
                                .put("method", "GET").put("end_point", "https://api.appbuilder.example/getpoi.php")
                                .put("args", new JSONObject().put("category_id", "pcat_culture")))))
                        .put(new JSONObject().put("name", "map_view").put("uid", "map").put("args", new JSONObject()
                                .put("data_source_id", "ds").put("detail_segue_id", "detail").put("layout_params", new JSONObject().put("height", "150"))))
                        .put(new JSONObject().put("name", "detail_segue").put("uid", "detail").put("args", new JSONObject().put("instance_id", "cc_poi")))
                        .put(new JSONObject().put("name", "place_location_view").put("uid", "place")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "100"))))
                        .put(textBox("box")))
                .put("junctions", new JSONArray().put(junction("place", "s_location_tapped", "box", "textfield_setText")));
        AppDriver.addSections(section("cc_pins", "Pins", description),
                section("cc_poi", "Place"));
        Activity screen = AppDriver.openSection("cc_pins");
        View root = screen.getWindow().getDecorView();
        List<MIAMapView> maps = new ArrayList<>();
        // Waits up to 50 rounds of 100 ms, rebuilding the list each time. It stops once two maps
        // exist, the second map's positions is no longer null, and the text box is there.
        for (int i = 0; i < 50; i++) {
            maps.clear();
            views(root, MIAMapView.class, maps);
            if (maps.size() == 2 && ReflectionHelpers.getField(maps.get(1), "positions") != null && root.findViewWithTag("textfield") != null) break;
            AppDriver.idle(100);
        }
        // In layout order the first map is the simple map. Its pin has list position -1.
        assertEquals("-1@45.5,9.25:Office", pins(maps.get(0)));   // a pin of no row
        // the culture places of the stand-in, in its order: the museum and the castle
        MIAMapView map = maps.get(1);
        // The second map's pins get positions 0 and 1 in the order the server returned the rows,
        // with no text.
        assertEquals("0@45.4641,9.1919 1@45.4705,9.1795", pins(map));
        // getMarkerIntent(1) builds the detail intent for the second pin. It targets the detail
        // segue's section cc_poi and carries the row's name, plus the row's uniqueid as JSON in
        // components_context.
        Intent detail = map.getOnLoadMarkerView().getMarkerIntent(1);
        assertEquals("cc_poi", detail.getStringExtra("instance_id"));
        assertEquals("Old Castle", detail.getStringExtra("name"));
        assertEquals("poi_castle", new JSONObject(detail.getStringExtra("components_context")).getString("uniqueid"));

        // Clicking the place view fires s_location_tapped, and the junction writes its JSON into
        // the text box. No location was simulated in this test, and the expected lat there is 0.0,
        // next to a top-level lng key.
        root.findViewById(R.id.clickable_layout).performClick();
        AppDriver.idle(100);
        JSONObject tapped = new JSONObject(((EditText) root.findViewWithTag("textfield")).getText().toString());
        assertEquals(0.0, tapped.getJSONObject("geolocation").getDouble("lat"), 0);
        assertTrue(tapped.has("lng"));
    }

    /** A screen whose text box's button opens the maps app. */
    private static Activity openMapsAppScreen() throws Exception {
        // The button is wired to the maps app component's r_open, and the description gives no
        // location.
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "maps_app").put("uid", "maps")))
                .put("junctions", new JSONArray().put(junction("box", "button_press", "maps", "r_open")));
        AppDriver.addSections(section("cc_maps", "Maps", description));
        Activity screen = AppDriver.openSection("cc_maps");
        return screen;
    }

    @Test
    public void theMapsAppOpensDirectionsFromTheLastKnownPlace() throws Exception {
        Activity screen = openMapsAppScreen();
        // Enables the GPS provider and simulates a fix at 45.5, 9.25 before the click.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(9.25);
        shadowOf(locations).simulateLocation(here);
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewWithTag("button") == null; i++) AppDriver.idle(100);
        root.findViewWithTag("button").performClick();
        Intent maps = AppDriver.waitForStartedActivity(screen);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The fix appears as saddr=latitude,longitude after "maps?&", with no destination.
        assertEquals("http://maps.google.com/maps?&saddr=45.5,9.25", maps.getDataString());
    }

    @Test
    public void theMapsAppOpensDirectionsWithNoStartWhenLocationIsDenied() throws Exception {
        Activity screen = openMapsAppScreen();
        // Both location permissions are denied before the click, so the component has to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewWithTag("button") == null; i++) AppDriver.idle(100);
        root.findViewWithTag("button").performClick();
        for (int asked = 0; asked < 2; asked++) {   // the fine, then the coarse location
            AppDriver.idle(200);
            ShadowActivity.PermissionsRequest dialog = shadowOf(screen).getLastRequestedPermission();
            // Each request is answered as denied, passing its own request code and permissions
            // straight to onRequestPermissionsResult.
            screen.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        }
        // The maps app is still opened after both denials.
        Intent maps = AppDriver.waitForStartedActivity(screen);
        assertEquals("http://maps.google.com/maps?", maps.getDataString());   // no start at 0,0
    }

    /**
     * The status component must ask for fine location first and leave the text box empty until it
     * has an answer. Once permission is granted, it must signal authorization_changed with "true".
     */
    @Test
    public void askingTheLocationStatusShowsThePermissionDialogAndSignalsTheAnswer() throws Exception {
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "location_services").put("uid", "loc")))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "loc", "ask_always_status"))
                        .put(junction("loc", "authorization_changed", "box", "textfield_setText")));
        AppDriver.addSections(section("cc_location", "Location", description));
        Activity screen = AppDriver.openSection("cc_location");
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        device.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewWithTag("button") == null; i++) AppDriver.idle(100);
        root.findViewWithTag("button").performClick();
        AppDriver.idle(200);
        ShadowActivity.PermissionsRequest dialog = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, dialog.requestedPermissions[0]);
        EditText field = root.findViewWithTag("textfield");
        assertEquals("", field.getText().toString());   // nothing signalled before the answer
        // The permissions are granted on the application before the result is delivered, so any
        // check of the current permission state made in the callback also finds them granted.
        device.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppDriver.idle(200);
        assertEquals("true", field.getText().toString());
    }
}
