package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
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

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** Job 3: maps: the maps app component opens the map directions from the device's last known place; the location status dialog. */
@RunWith(RobolectricTestRunner.class)
public class MapsJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void theMapsAppOpensDirectionsFromTheLastKnownPlace() throws Exception {
        JSONObject description = new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1"))
                .put("components", new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                        .put(new JSONObject().put("name", "maps_app").put("uid", "maps")))
                .put("junctions", new JSONArray().put(new JSONObject().put("sender", "box").put("signal", "button_press")
                        .put("receiver", "maps").put("receptor", "r_open")));
        AppDriver.addSections(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", "cc_maps")
                .put("title", "Maps").put("title_key", "app_name").put("controller_args", description.toString()));
        Activity screen = AppDriver.openSection("cc_maps");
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
        assertEquals("http://maps.google.com/maps?&saddr=45.5,9.25", maps.getDataString());
    }

    @Test
    public void askingTheLocationStatusShowsThePermissionDialogAndSignalsTheAnswer() throws Exception {
        JSONObject description = new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1"))
                .put("components", new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                        .put(new JSONObject().put("name", "location_services").put("uid", "loc")))
                .put("junctions", new JSONArray()
                        .put(new JSONObject().put("sender", "box").put("signal", "button_press").put("receiver", "loc").put("receptor", "ask_always_status"))
                        .put(new JSONObject().put("sender", "loc").put("signal", "authorization_changed").put("receiver", "box").put("receptor", "textfield_setText")));
        AppDriver.addSections(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", "cc_location")
                .put("title", "Location").put("title_key", "app_name").put("controller_args", description.toString()));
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
        device.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppDriver.idle(200);
        assertEquals("true", field.getText().toString());
    }
}
