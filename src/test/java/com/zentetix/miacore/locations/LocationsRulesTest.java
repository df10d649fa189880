/*
 * Checks cases the location screens depend on. The list is rebuilt offline from rows stored by an
 * earlier online load. The map is opened for the events table. A POI detail is started with only a
 * JSON context argument. The drawer variant of the POI list is loaded and paged. Each test first
 * opens locations_1 or a section it adds to the settings. The POI list tests set a position and an
 * OpenGL ES 2 configuration before opening, as PoiJobTest does.
 */
package com.zentetix.miacore.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.LocationsOnMapActivity;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;
import com.zentetix.miacore.core.POIDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Rules the location screens rest on: stored rows offline, the map of another table's rows, a POI opened by its context, the drawer POI list. */
@RunWith(RobolectricTestRunner.class)
public class LocationsRulesTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void offlineTheListShowsTheStoredRowsAndARowStillOpensItsDetail() throws Exception {
        // The online load stores the rows that the offline screen reads back.
        Activity places = AppDriver.openSection("locations_1");
        Lists.waitForRows(LocationsTestSupport.list(places), 3);

        AppDriver.network(false);
        // A new activity is built from a copy of the same intent, so it loads from scratch with
        // the network off.
        Activity offline = AppDriver.open(new Intent(places.getIntent()));
        ListView stored = LocationsTestSupport.list(offline);
        assertEquals(3, Lists.waitForRows(stored, 3));
        // The stored rows come back in this order: centre, harbour, park.
        assertEquals(List.of("loc_centre", "loc_harbour", "loc_park"), Lists.column(stored, "uniqueid"));
        // In that order, index 1 is Harbour.
        LocationsTestSupport.tapRow(stored, 1);
        assertEquals("loc_harbour", AppDriver.waitForStartedActivity(offline).getStringExtra("uniqueid"));
    }

    @Test
    public void theEventsMapShowsTheStoredEventsOfItsCategoryNotTheRowsAListLeftBehind() throws Exception {
        Activity places = AppDriver.openSection("locations_1");   // stores its rows for its own map
        Lists.waitForRows(LocationsTestSupport.list(places), 3);
        // The events screen is opened through the navigation factory's intent for events_1.
        Activity events = AppDriver.open(com.zentetix.miacore.core.NavigationFactory.getInstance()
                .getIntentByInstance(RuntimeEnvironment.getApplication(), "events_1"));
        // Waits for its first page of ten events.
        Lists.waitForRows(LocationsTestSupport.list(events), 10);

        // the intent the events screens' map button sends
        Intent intent = new Intent(events, LocationsOnMapActivity.class).putExtra("CurLat", 0d).putExtra("CurLng", 0d)
                .putExtra("table", "app_events").putExtra("category", "Concerts");
        // The map reads the stored app_events rows of the Concerts category, not the location rows
        // stored earlier.
        MIAMapView map = AppDriver.open(intent).findViewById(R.id.mia_map_view);
        ArrayList<MIAMapViewItem> pins = ReflectionHelpers.getField(map, "positions");
        assertEquals(4, pins.size());   // ev_1, ev_2, ev_6, ev_9 of the first page
        // An events pin's bubble gives no detail intent, unlike a location pin.
        assertNull(map.getOnLoadMarkerView().getMarkerIntent(pins.get(0).getList_position()));
    }

    @Test
    public void aPoiDetailOpenedWithOnlyItsContextLoadsThatPoi() throws Exception {
        AppDriver.openSection("locations_1");
        // There is no uniqueid extra: the only id is inside the JSON in context_args.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIDetailActivity.class)
                .putExtra("context_args", "{\"uniqueid\":\"poi_castle\"}");
        Activity detail = AppDriver.open(intent);
        // Polls at most 100 times with 100 ms idles until the POI's name is filled.
        for (int i = 0; i < 100 && ((TextView) detail.findViewById(R.id.name)).getText().length() == 0; i++) AppDriver.idle(100);
        assertEquals("Old Castle", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void theDrawerVariantOfThePoiListOpensWithItsRows() throws Exception {
        // Adds a section for the newer POI list activity, with distance on.
        LocationsTestSupport.addSection("LocationsPOIsListActivityNew", "poi_drawer", "yes");
        LocationsTestSupport.position(45.4645, 9.1902);
        // The POI screens need an OpenGL ES 2 device configuration for their map.
        PoiJobTest.openGlEs2();
        Activity pois = AppDriver.openSection("poi_drawer");
        // This variant's list sits in the ptr_listview view, not in pull_refresh_list.
        ListView list = LocationsTestSupport.list(pois, R.id.ptr_listview);
        assertEquals(4, Lists.waitForRows(list, 4));
        assertEquals(List.of("City Museum", "Covered Market", "Old Castle", "Lighthouse"), Lists.column(list, "name"));
    }

    @Test
    public void theDrawerPoiListKeepsItsRowsAfterAFailedPageAndAddsTheLastPage() throws Exception {
        LocationsTestSupport.addSection("LocationsPOIsListActivityNew", "poi_drawer", "yes");
        // 8 far POIs plus the 4 existing ones make 12 rows. That is a first page of 10 and a last
        // page of Far 7 and Far 8, the helper's default names.
        LocationsTestSupport.farPois(8);
        LocationsTestSupport.position(45.4645, 9.1902);
        PoiJobTest.openGlEs2();
        Activity pois = AppDriver.openSection("poi_drawer");
        LocationsTestSupport.failedPageThenLastPage(LocationsTestSupport.list(pois, R.id.ptr_listview));
    }
}
