/*
 * Checks the POI list screen, which holds a map half and a list half. Each test that opens the
 * list first adds a LocationsPOIsListActivity section, sets the last known position and reports
 * OpenGL ES 2 support through openGlEs2. The first test walks the rows, the geocoding request, the
 * zoom buttons, the arrows that switch the halves, and a row's detail with its links. The second
 * checks paging after a failed page. The third rebuilds a POI detail and checks that no link
 * button is added twice.
 */
package com.zentetix.miacore.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.POIDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The POI list with its map and list halves and zoom buttons; a row opens the POI's detail with its links. */
@RunWith(RobolectricTestRunner.class)
public class PoiJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** A device whose GPU runs OpenGL ES 2, which the map needs. */
    static void openGlEs2() {
        ConfigurationInfo gl = new ConfigurationInfo();
        // ConfigurationInfo keeps the major version in the upper 16 bits and the minor version in
        // the lower 16, so 0x20000 reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        // Set on the shadow activity manager, which reports it as the device configuration.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        // Every child is cast to TextView, so a child of another type throws ClassCastException.
        for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i)).getText().toString());
        return out;
    }

    @Test
    public void listAndMapHalvesZoomButtonsAndARowOpeningThePoiWithItsLinks() throws Exception {
        LocationsTestSupport.addSection("LocationsPOIsListActivity", "poi_1", "yes");
        LocationsTestSupport.position(45.4645, 9.1902);
        openGlEs2();
        Activity pois = AppDriver.openSection("poi_1");
        ListView list = LocationsTestSupport.list(pois);
        // The stub data has four POIs, all on one page.
        assertEquals(4, Lists.waitForRows(list, 4));
        assertEquals(List.of("City Museum", "Covered Market", "Old Castle", "Lighthouse"), Lists.column(list, "name"));
        // with a position fix, its address is asked of the geocoding server (the pin's bubble shows it)
        assertTrue(StubServerListener.requests("geocode/json").get(0).contains("latlng=45.4645,9.1902"));
        // category_info is flattened into the row: its colour paints the pin
        assertEquals("#1565C0", Lists.column(list, "color").get(0));

        // the map half holds the map and five zoom buttons; the halves wait for the map, the arrows switch them
        assertEquals(List.of("1 Km", "2 Km", "5 Km", "10 Km", "25 Km"), texts(pois.findViewById(R.id.zoomBtnsHolder)));
        View mapHalf = pois.findViewById(R.id.mapHolder), listHalf = pois.findViewById(R.id.listHolder);
        // Until the map is ready, the list half stays hidden.
        assertEquals(View.GONE, listHalf.getVisibility());
        // The first tap on the left arrow hides the map half and gives the list half the whole
        // weight of 1.
        pois.findViewById(R.id.btnLeft).performClick();
        AppDriver.idle(300);
        assertEquals(View.GONE, mapHalf.getVisibility());
        assertEquals(1.0f, ((LinearLayout.LayoutParams) listHalf.getLayoutParams()).weight, 0);
        // The list rows now show their distances, for example City Museum at 0.14 Km.
        assertTrue(AppDriver.visibleText(pois).containsAll(List.of("City Museum", "0.14 Km")));
        // A second tap shows both halves again. The map gets weight 0.45, compared within 0.001
        // because of float rounding.
        pois.findViewById(R.id.btnLeft).performClick();
        AppDriver.idle(300);
        assertEquals(View.VISIBLE, mapHalf.getVisibility());
        assertEquals(0.45f, ((LinearLayout.LayoutParams) mapHalf.getLayoutParams()).weight, 0.001);
        assertEquals(View.VISIBLE, listHalf.getVisibility());

        LocationsTestSupport.tapRow(list, 0);
        Intent detailIntent = AppDriver.waitForStartedActivity(pois);
        assertEquals(POIDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        // The row's id reaches the detail as the uniqueid extra.
        assertEquals("poi_museum", detailIntent.getStringExtra("uniqueid"));
        Activity detail = AppDriver.open(detailIntent);
        for (int i = 0; i < 100 && ((TextView) detail.findViewById(R.id.name)).getText().length() == 0; i++) AppDriver.idle(100);
        assertEquals("City Museum", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        // Index 1 is the second getpoi.php request, the detail's own; index 0 is the list's.
        assertTrue(StubServerListener.requests("getpoi.php").get(1).contains("uniqid=poi_museum"));

        // its links: the tickets page, directions from the device's position
        ((ViewGroup) detail.findViewById(R.id.add_to_favorites_button)).getChildAt(1).performClick();
        // The second child of the favourites container is the tickets link. It opens inside the
        // app with the address as the url extra.
        Intent tickets = shadowOf(detail).getNextStartedActivity();
        assertEquals("https://content.example/poi/museum-tickets.html", tickets.getStringExtra("url"));
        ((ViewGroup) detail.findViewById(R.id.route_button)).getChildAt(0).performClick();
        // Directions open a maps URL with the POI's coordinates as daddr and the device's position
        // as saddr.
        assertEquals("http://maps.google.com/maps?daddr=45.4641,9.1919&saddr=45.4645,9.1902",
                shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedPageKeepsTheRowsAndTheLastPageIsAdded() throws Exception {
        LocationsTestSupport.addSection("LocationsPOIsListActivity", "poi_1", "yes");
        // 8 far POIs plus the 4 existing ones make 12 rows. That is a first page of 10 and a last
        // page of Far 7 and Far 8.
        LocationsTestSupport.farPois(8);
        LocationsTestSupport.position(45.4645, 9.1902);
        openGlEs2();
        Activity pois = AppDriver.openSection("poi_1");
        // Uses the helper's default last-page names, Far 7 and Far 8.
        LocationsTestSupport.failedPageThenLastPage(LocationsTestSupport.list(pois));
    }

    @Test
    public void theDetailBuiltAgainShowsEachLinkOnce() throws Exception {
        // Opening the locations section first starts the app with its settings, before the detail
        // is opened directly.
        AppDriver.openSection("locations_1");
        POIDetailActivity detail = (POIDetailActivity) AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), POIDetailActivity.class)
                .putExtra("uniqueid", "poi_museum"));
        for (int i = 0; i < 100 && ((TextView) detail.findViewById(R.id.name)).getText().length() == 0; i++) AppDriver.idle(100);
        // as after a photo upload, which loads the POI again
        detail.onCreateContentView();
        // Expected: three contact buttons, two buttons in the favourites container (favourite and
        // tickets) and one route button. A rebuild that appended instead of replacing would double
        // these counts.
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.contacts_button)).getChildCount());
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.add_to_favorites_button)).getChildCount());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.route_button)).getChildCount());
    }
}
