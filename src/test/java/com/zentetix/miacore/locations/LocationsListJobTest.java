/*
 * Checks the locations list screen: its first load with the device's position, distance labels and
 * category filter, then paging as the list is scrolled to its end, then a failed page that leaves
 * the loaded rows in place. Each test sets the position before the section opens, so the first
 * request already carries it. Rows are read through their adapter columns and tapped by adapter
 * index. A tap is checked by the class and uniqueid extra of the detail intent it starts.
 */
package com.zentetix.miacore.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The locations list: rows nearest first with their distance, the category filter, a row opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class LocationsListJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void rowsShowTheirDistanceTheCategoryFilterNarrowsThemAndARowOpensItsDetail() throws Exception {
        // Sets the last known GPS position before opening, so the first getlocations.php request
        // carries lat and lng.
        LocationsTestSupport.position(45.4650, 9.1905);
        Activity places = AppDriver.openSection("locations_1");
        ListView list = LocationsTestSupport.list(places);
        assertEquals(3, Lists.waitForRows(list, 3));
        // the device's position goes to the backend, which puts the nearest first
        assertTrue(StubServerListener.requests("getlocations.php").get(0).contains("lat=45.465&lng=9.1905"));
        assertEquals(List.of("City Centre", "North Park", "Harbour"), Lists.column(list, "name"));
        // Lets the row views be laid out before their text is read.
        AppDriver.idle(300);
        List<String> text = AppDriver.visibleText(places);
        // Distances show two decimals and a "Km" suffix.
        assertTrue(text.toString(), text.contains("0.10 Km") && text.contains("119.36 Km") && text.contains("Via Roma 1"));

        // two categories: the filter shows; picking one narrows the stored rows
        View spinner = ReflectionHelpers.getField(places, "spinner");
        // The spinner is read from the activity's private field; it is visible because the rows
        // have two categories.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Lists.pickCategory(places, "Outdoor");
        assertEquals(List.of("North Park"), Lists.column(LocationsTestSupport.list(places), "name"));

        LocationsTestSupport.tapRow(LocationsTestSupport.list(places), 0);
        Intent detail = AppDriver.waitForStartedActivity(places);
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row's id reaches the detail as the uniqueid extra.
        assertEquals("loc_park", detail.getStringExtra("uniqueid"));
    }

    @Test
    public void scrollingToTheEndTwiceListsEachLocationOnceAndARowOfTheLastPageOpensIt() throws Exception {
        // 22 far copies plus the 3 locations make 25 rows. With pages of 10, the counts go 10, 20,
        // then 25 after the shorter third page.
        LocationsTestSupport.farLocations(22);
        LocationsTestSupport.position(45.4650, 9.1905);
        Activity places = AppDriver.openSection("locations_1");
        ListView list = LocationsTestSupport.list(places);
        assertEquals(10, Lists.waitForRows(list, 10));
        Lists.scrollToEnd(list);
        assertEquals(20, Lists.waitForRows(list, 20));
        Lists.scrollToEnd(list);
        assertEquals(25, Lists.waitForRows(list, 25));
        List<String> names = Lists.column(list, "name");
        // The far copies follow the three originals, and each name appears once across the pages.
        assertEquals(List.of("City Centre", "North Park", "Harbour", "Far 1"), names.subList(0, 4));
        assertEquals(List.of("Far 21", "Far 22"), names.subList(23, 25));

        // Row 24 is the last one, Far 22, taken from the third page.
        LocationsTestSupport.tapRow(list, 24);
        assertEquals("loc_far_22", AppDriver.waitForStartedActivity(places).getStringExtra("uniqueid"));
    }

    @Test
    public void aFailedPageKeepsTheRowsShownAndTheLastPageIsAddedOnceTheServerAnswers() throws Exception {
        // 9 far copies make 12 rows: a first page of 10 and a last page holding Far 8 and Far 9.
        LocationsTestSupport.farLocations(9);
        LocationsTestSupport.position(45.4650, 9.1905);
        Activity places = AppDriver.openSection("locations_1");
        // The helper makes the second page fail by switching the stub server offline, then scrolls
        // again once it is back online.
        LocationsTestSupport.failedPageThenLastPage(LocationsTestSupport.list(places), "Far 8", "Far 9");
        // no error view is left over the rows
        assertEquals(View.VISIBLE, LocationsTestSupport.list(places).getVisibility());
        // offlineBody is the activity's private error view; GONE means no error view covers the
        // rows.
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(places, "offlineBody")).getVisibility());
    }
}
