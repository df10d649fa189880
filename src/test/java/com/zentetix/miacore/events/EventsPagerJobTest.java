/*
 * Checks the events pager screen: with the default tab settings it shows three titled pages, each
 * loading getevents.php with its own request type, and with every tab set inactive it shows a
 * single list that appends a page on scroll. pageTitles finds the EventsListFragment for a page
 * position among the activity's fragments and reads the titles its list shows. It returns an empty
 * list while that page has no view, and the polling loops treat that as "not loaded yet". Each
 * test adds the events_tabs section first; the @After reset clears it and any settings patch.
 */
package com.zentetix.miacore.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.EventsListFragment;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The events pager: one tab per active tab setting, each page listing the events of its request type. */
@RunWith(RobolectricTestRunner.class)
public class EventsPagerJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** The titles of the events each loaded page shows, by page position. */
    static List<String> pageTitles(FragmentActivity pager, int position) {
        // Pages are matched on the "position" argument each fragment carries, and fragments
        // without a view yet are skipped.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventsListFragment && f.getArguments().getInt("position") == position && f.getView() != null) {
                return Lists.column(EventsTestSupport.list(f.getView()), "title");
            }
        }
        // An empty result means no matching page is loaded; callers poll until it is non-empty or
        // the wait runs out.
        return new ArrayList<>();
    }

    @Test
    public void tabsComeFromTheTabSettingsAndEachPageLoadsItsRequestType() throws Exception {
        EventsTestSupport.addSections(new JSONObject().put("android_controller", "EventsViewPagerActivity").put("instance_id", "events_tabs"));
        FragmentActivity pager = (FragmentActivity) AppDriver.openSection("events_tabs");
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        // The adapter is set only after the tab settings arrive, so the test polls up to 10 s for
        // it.
        for (int i = 0; i < 100 && pages.getAdapter() == null; i++) AppDriver.idle(100);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("Now on", pages.getAdapter().getPageTitle(0));
        assertEquals("Coming up", pages.getAdapter().getPageTitle(1));
        assertEquals("Past", pages.getAdapter().getPageTitle(2));
        assertEquals(View.VISIBLE, pager.findViewById(R.id.indicator).getVisibility());

        for (int i = 0; i < 100 && pageTitles(pager, 0).isEmpty(); i++) AppDriver.idle(100);
        // The first tab's request type yields a single event from the backend data.
        assertEquals(List.of("City Museum: Permanent Collection"), pageTitles(pager, 0));

        // Switching to page 2 makes the pager create and load that page's fragment.
        pages.setCurrentItem(2);
        for (int i = 0; i < 100 && pageTitles(pager, 2).isEmpty(); i++) AppDriver.idle(100);
        assertEquals(4, pageTitles(pager, 2).size());
        assertTrue(pageTitles(pager, 2).contains("Harbour Regatta"));
        // Confirms that page 2's rows came from a request carrying request_type=past.
        assertTrue(StubServerListener.requests("getevents.php").stream().anyMatch(u -> u.contains("request_type=past")));
    }

    @Test
    public void withoutActiveTabsTheSingleListAppendsTheNextPage() throws Exception {
        JSONObject settings = EventsTestSupport.data().getJSONObject("events_settings");
        JSONArray tabs = settings.getJSONArray("tab_settings");
        // Setting every tab's active flag to "0" is what turns the pager into one list.
        for (int i = 0; i < tabs.length(); i++) tabs.getJSONObject(i).put("active", "0");
        EventsTestSupport.patch("events_settings", settings);
        EventsTestSupport.addSections(new JSONObject().put("android_controller", "EventsViewPagerActivity").put("instance_id", "events_tabs"));
        FragmentActivity pager = (FragmentActivity) AppDriver.openSection("events_tabs");
        // Polls until exactly 10 rows show, a full first page.
        for (int i = 0; i < 100 && pageTitles(pager, 0).size() != 10; i++) AppDriver.idle(100);
        assertEquals(10, pageTitles(pager, 0).size());

        // The shown rows may still be the pager's own; a scroll while the list's reload runs loads nothing, so scroll again.
        for (int i = 0; i < 100 && pageTitles(pager, 0).size() == 10; i++) {
            for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
                // Scrolls every list fragment that has a view, since the test does not track which
                // one is showing.
                if (f instanceof EventsListFragment && f.getView() != null) Lists.scrollToEnd(EventsTestSupport.list(f.getView()));
            }
            AppDriver.idle(100);
        }
        // 10 rows from page 1 plus 3 from page 2.
        assertEquals(13, pageTitles(pager, 0).size());
        assertTrue(pageTitles(pager, 0).containsAll(List.of("Spring Jazz Night", "Cycling Grand Tour")));
    }
}
