/*
 * Drives the beacon service directly with the region and ranging callbacks a beacon library
 * delivers, against a settings region with one entry action and two beacons. Each test patches the
 * settings on the stub and turns on the Bluetooth LE feature before starting from the splash. The
 * rssi of each ranged beacon, taken against its tx power, sets its proximity, and the proximity
 * picks which action runs. Results are read from posted notifications, started intents, the latest
 * dialog and the loyalty data on the stub.
 */
package com.zentetix.miacore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zentetix.miacore.beacons.MIABeaconService;
import com.zentetix.miacore.core.AchievementDialog;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The beacons of the settings. Entering a region posts its notification; a beacon at its
 * configured proximity opens its section over the visible screen, or notifies when that screen is
 * itself a child, and a tap opens that section; an achievement action counts the points with
 * loyalty and shows the award.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsJobTest {
    /**
     * The same value is used in the settings, the Region and every Beacon, so they all name one
     * region.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Builds one action entry; the key is proximity for beacon actions and type for region
     * actions.
     */
    private static JSONObject action(String id, String key, String value, JSONObject args) throws Exception {
        return new JSONObject().put("action_id", id).put(key, value).put("args", args);
    }

    /**
     * Region hall, major 1: entering it runs a1. Minor 7, Desk, opens news_1 when near and shows
     * an achievement when immediate. Minor 8, Stage, opens cc_about when near.
     */
    private static JSONObject region() throws Exception {
        JSONObject desk = new JSONObject().put("minor", 7).put("fancy_name", "Desk").put("actions", new JSONArray()
                .put(action("b2", "proximity", "near", new JSONObject().put("controller_instance_id", "news_1")
                        .put("alert_title", "News desk").put("alert_body", "Today's news").put("controller_args", new JSONObject())))
                .put(action("c3", "proximity", "immediate", new JSONObject().put("controller_class", "AchievementDialog")
                        .put("controller_args", new JSONObject().put("ui_tmpl", "award_box_view").put("action", new JSONObject().put("name", "beacon_desk")
                                .put("args", new JSONObject().put("value", 20).put("message", "You found the desk")))))));
        JSONObject stage = new JSONObject().put("minor", 8).put("fancy_name", "Stage").put("actions", new JSONArray()
                .put(action("d4", "proximity", "near", new JSONObject().put("controller_instance_id", "cc_about")
                        .put("alert_title", "On stage").put("alert_body", "See tonight's events").put("controller_args", new JSONObject()))));
        return new JSONObject().put("regionIdentifier", "hall").put("proximityUUID", UUID).put("major", 1)
                .put("actions", new JSONArray().put(action("a1", "type", "region_entering",
                        new JSONObject().put("alert_title", "Welcome").put("alert_body", "You are in the hall"))))
                .put("beacons", new JSONArray().put(desk).put(stage));
    }

    private static Beacon beacon(int minor, int rssi) {
        // Id2 is the major and Id3 the minor, so beacon(7, ...) is Desk. With tx power -59, an
        // rssi of -59 reads as about one metre, and a stronger rssi reads as closer.
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor)).setTxPower(-59).setRssi(rssi).build();
    }

    /** The points the stand-in counted for the user on that loyalty channel. */
    private static long points(String channel) throws Exception {
        // Sums the history entries for that channel instead of reading the total, so points on
        // other channels are left out.
        JSONObject row = Services.data().getJSONObject("loyalty").optJSONObject("u1001");
        long sum = 0;
        for (int i = 0; row != null && i < row.getJSONArray("history").length(); i++) {
            JSONObject h = row.getJSONArray("history").getJSONObject(i);
            if (channel.equals(h.getString("channel"))) sum += h.getLong("points");
        }
        return sum;
    }

    /**
     * Finds a posted notification by its title; it returns null when none matches.
     */
    private static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /**
     * Collects every TextView text under the view, depth first, so the dialog can be searched
     * without its layout ids.
     */
    private static List<String> texts(android.view.View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof android.widget.TextView) out.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void regionsAndBeaconsInRangeNotifyOpenSectionsAndAwardPoints() throws Exception {
        StubServerListener.ensureStarted();
        // The beacon settings are patched before the start so that the app reads them.
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("beacons", new JSONArray().put(region())).toString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent first = AppDriver.startFromSplash(null);
        // The points are looked up under u1001, so a user is logged in before the home screen
        // opens.
        Services.logIn();
        Activity home = AppDriver.open(first);
        MIABeaconService beacons = MIABeaconService.getInstance();
        assertNotNull(beacons);
        Region hall = new Region("hall", Identifier.parse(UUID), Identifier.fromInt(1), null);

        beacons.didEnterRegion(hall);
        AppDriver.idle(200);
        assertEquals("You are in the hall", String.valueOf(notification("Welcome").extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Clears earlier started intents, so the next one seen is the one the beacon starts.
        shadowOf(home).clearNextStartedActivities();
        beacons.didRangeBeaconsInRegion(List.of(beacon(7, -59)), hall);   // about 1 m: near
        Intent news = AppDriver.waitForStartedActivity(home);
        assertEquals("news_1", news.getStringExtra("instance_id"));
        // The near action of Desk opens news_1 over the home screen, marked as a child.
        assertTrue(news.getExtras().containsKey("isChild"));

        Activity child = AppDriver.open(news);
        // With the child screen visible, a near beacon must post a notification instead of opening
        // another screen.
        assertEquals(child, UIService.getVisibleActivity());
        beacons.didRangeBeaconsInRegion(List.of(beacon(8, -59)), hall);
        AppDriver.idle(200);
        assertNotNull(notification("On stage"));

        // An rssi 19 dB stronger than the tx power puts Desk closer than near, so the immediate
        // achievement runs instead of the news section.
        beacons.didRangeBeaconsInRegion(List.of(beacon(7, -40)), hall);   // a few cm: immediate
        // Both the points and the dialog are waited for, because neither is checked until it shows
        // up.
        Services.waitFor(() -> points("beacon_desk") == 20, "the achievement points");
        Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AchievementDialog && ShadowDialog.getLatestDialog().isShowing(), "the award");
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        // The dialog text must carry the configured message and the 20 points.
        assertTrue(shown, shown.contains("You found the desk") && shown.contains("20"));

        // a tap on the child's notification opens the app from the splash, and the navigation opens that instance
        Intent tabs = AppDriver.startFromSplash(shadowOf(notification("On stage").contentIntent).getSavedIntent());
        // The saved intent of the notification starts from the splash, and opening what the splash
        // starts must in turn start cc_about.
        assertEquals("cc_about", AppDriver.waitForStartedActivity(AppDriver.open(tabs)).getStringExtra("instance_id"));
    }

    @Test
    public void aBeaconUnderAMetreAwayRunsItsNearAction() throws Exception {
        StubServerListener.ensureStarted();
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("beacons", new JSONArray().put(region())).toString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Activity home = AppDriver.open(AppDriver.startFromSplash(null));
        Region hall = new Region("hall", Identifier.parse(UUID), Identifier.fromInt(1), null);
        MIABeaconService.getInstance().didEnterRegion(hall);
        AppDriver.idle(200);

        shadowOf(home).clearNextStartedActivities();
        // Only 2 dB above the reference reading, this still falls in near and must run b2, not the
        // immediate c3.
        MIABeaconService.getInstance().didRangeBeaconsInRegion(List.of(beacon(7, -57)), hall);   // about 0.7 m: near
        assertEquals("news_1", AppDriver.waitForStartedActivity(home).getStringExtra("instance_id"));
    }
}
