package com.zentetix.miacore.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.LocationsOnMapActivity;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The locations on a map from the list's map button: a pin per row shown, also after the category filter; a pin's bubble opens the location's detail, on every visit. */
@RunWith(RobolectricTestRunner.class)
public class LocationsOnMapJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** Taps the list's map button and opens the map it starts. */
    static MIAMapView openMap(Activity places) throws Exception {
        View mapButton = ReflectionHelpers.getField(places, "mappa");
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        Intent intent = AppDriver.waitForStartedActivity(places);
        assertEquals(LocationsOnMapActivity.class.getName(), intent.getComponent().getClassName());
        return AppDriver.open(intent).findViewById(R.id.mia_map_view);
    }

    /** The rows' names of the pins, through the bubble each pin opens. */
    static List<String> bubbles(MIAMapView map) {
        List<String> names = new ArrayList<>();
        ArrayList<MIAMapViewItem> pins = ReflectionHelpers.getField(map, "positions");
        for (MIAMapViewItem pin : pins) {
            Intent detail = map.getOnLoadMarkerView().getMarkerIntent(pin.getList_position());
            assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
            names.add(detail.getStringExtra("name") + "/" + detail.getStringExtra("uniqueid"));
        }
        return names;
    }

    @Test
    public void pinsComeFromTheRowsAndTheirBubblesOpenTheDetailOnEveryVisit() throws Exception {
        LocationsTestSupport.addSection("LocationsListActivity", "locations_near", "yes");
        LocationsTestSupport.position(45.4650, 9.1905);
        Activity places = AppDriver.openSection("locations_near");
        Lists.waitForRows(LocationsTestSupport.list(places), 3);

        MIAMapView map = openMap(places);
        List<String> expected = List.of("City Centre/loc_centre", "North Park/loc_park", "Harbour/loc_harbour");
        assertEquals(expected, bubbles(map));
        assertNotNull(ReflectionHelpers.getField(map, "onMapListener"));

        // back on the list (it stores its rows again), the map once more
        ReflectionHelpers.callInstanceMethod(places, "onResume");
        assertEquals(expected, bubbles(openMap(places)));

        // after the category filter, the pins of the filtered rows alone
        Lists.pickCategory(places, "Outdoor");
        assertEquals(List.of("North Park/loc_park"), bubbles(openMap(places)));
    }
}
