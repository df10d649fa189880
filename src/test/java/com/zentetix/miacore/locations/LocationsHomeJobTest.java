/*
 * Checks the locations home screen: the default location's details, its news and future events,
 * and the gallery thumbnails. It then picks another location from the popup list and checks that
 * the home reloads for it. Each test adds a LocationsHomeActivity section with id home_1 before
 * opening it. waitForPlace treats a matching place name together with a visible main scroll
 * container as the end of a load. The second test empties the locations to show that news still
 * loads and the content still appears.
 */
package com.zentetix.miacore.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** The locations home: the default location, its news and upcoming events, the thumbnails; another location reloads them. */
@RunWith(RobolectricTestRunner.class)
public class LocationsHomeJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** Idles until the home shows that location's name and, its load ended, the content it hid while loading. */
    static void waitForPlace(Activity home, String name) throws Exception {
        // Polls at most 150 times with 100 ms idles, about 15 seconds. Both conditions are needed,
        // since the name can be set before the hidden content is shown again.
        for (int i = 0; i < 150 && !(((TextView) home.findViewById(R.id.tvPlaceName)).getText().toString().equals(name)
                && home.findViewById(R.id.lne_main_scroll_container).isShown()); i++) AppDriver.idle(100);
        // The final 500 ms lets lists filled after the container appears, such as news and events,
        // finish before their text is read.
        AppDriver.idle(500);
    }

    @Test
    public void homeShowsTheDefaultLocationWithItsNewsAndEventsAndReloadsForAnother() throws Exception {
        // The section is added to the settings with has_distance NO before the app opens it.
        LocationsTestSupport.addSection("LocationsHomeActivity", "home_1", "NO");
        StubServerListener.call("POST", "/__stub/patch?name=settings", "{\"settings\":{"
                + "\"app_std_home_sample_news_data_localized\":\"yes\",\"app_std_home_sample_events_data_localized\":\"yes\"}}");
        Activity home = AppDriver.openSection("home_1");
        waitForPlace(home, "City Centre");
        List<String> text = AppDriver.visibleText(home);
        assertTrue(text.toString(), text.containsAll(List.of("Via Roma 1", "Norrania", "Harbour", "North Park", "Winter Choir")));
        assertFalse(text.toString(), text.contains("Spring Jazz Night"));   // upcoming events only
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.gallery_thumbs)).getChildCount());
        // Exactly one news request is expected; a second one would mean a duplicate load.
        assertEquals(1, StubServerListener.requests("getnews.php").size());
        assertTrue(StubServerListener.requests("getnews.php").get(0).contains("location_id=loc_centre"));
        assertTrue(StubServerListener.requests("getevents.php").get(0).contains("request_type=future_events&location_id=loc_centre"));
        ListView news = home.findViewById(R.id.newsList);
        // News rows are maps, and the first one carries the location id the news was filtered by.
        assertEquals("loc_centre", ((Map<?, ?>) Lists.rows(news).getItem(0)).get("location_id"));

        // another location: it becomes the default, the cart is regenerated for it and the home reloads
        home.findViewById(R.id.tvHolder).performClick();
        // Lets the popup of locations open before it is read.
        AppDriver.idle(300);
        // The popup is read by reflection from the activity's private field popup, and its content
        // view is the list of locations.
        PopupWindow popup = ReflectionHelpers.getField(home, "popup");
        ListView places = (ListView) popup.getContentView();
        for (int i = 0; i < places.getCount(); i++) {
            // Items are matched by their string form containing Harbour and clicked with the
            // position also used as the id.
            if (String.valueOf(places.getItemAtPosition(i)).contains("Harbour")) places.performItemClick(null, i, i);
        }
        waitForPlace(home, "Harbour");
        // The chosen location is stored in the app preferences as the new default.
        assertEquals("loc_harbour", AppPreference.getInstance(home).getString("default_location_id"));
        List<String> changed = AppDriver.visibleText(home);
        // "Try again" showing would mean the reload failed.
        assertTrue(changed.toString(), changed.contains("Molo Vecchio 3") && !changed.contains("Try again"));
        assertEquals(1, StubServerListener.requests("doin4ulogout.php").size());   // the logout made on a change
        // The logout goes as a POST to the other backend's base URL, not to the app's own API.
        assertTrue(StubServerListener.requests("doin4ulogout.php").get(0).startsWith("POST https://api.vendor-backend.example/"));
        // The events are requested again: the second request is now for loc_harbour.
        assertTrue(StubServerListener.requests("getevents.php").get(1).contains("location_id=loc_harbour"));
    }

    @Test
    public void homeWithNoLocationsStillLoadsItsNewsAndShowsItsContent() throws Exception {
        LocationsTestSupport.addSection("LocationsHomeActivity", "home_1", "NO");
        // Patches the locations to an empty array.
        StubServerListener.call("POST", "/__stub/patch?name=locations", "{\"locations\":[]}");
        Activity home = AppDriver.openSection("home_1");
        // Only the scroll container is awaited here, because there is no place name to match.
        for (int i = 0; i < 150 && !home.findViewById(R.id.lne_main_scroll_container).isShown(); i++) AppDriver.idle(100);
        assertTrue(home.findViewById(R.id.lne_main_scroll_container).isShown());
        assertEquals(1, StubServerListener.requests("getnews.php").size());
    }
}
