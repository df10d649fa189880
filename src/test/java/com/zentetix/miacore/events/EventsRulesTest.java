/*
 * Checks the rules shared by the events and news screens. A one-tier section requests only its
 * named category, and the filter popup narrows the rows shown. With the network off, the detail
 * and the news list fall back to stored data. A retry on the pager does not add tabs, and an
 * unreachable backend shows the error view over an empty list. Sections are added through
 * EventsTestSupport before opening, and several tests build the intent from NavigationFactory for
 * a section id; the @After reset clears the backend changes each test leaves.
 */
package com.zentetix.miacore.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the events and news screens rest on: category filters, stored rows offline, retries, an unreachable backend. */
@RunWith(RobolectricTestRunner.class)
public class EventsRulesTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void aOneTierSectionAsksForItsCategoryByNameAndTheFilterPopupNarrowsStoredRows() throws Exception {
        // category_type "true" together with the category name makes this section ask for Theatre
        // only.
        EventsTestSupport.addSections(new JSONObject().put("android_controller", "EventsListActivity").put("instance_id", "events_theatre")
                .put("category", "Theatre").put("category_type", "true"));
        Activity theatre = AppDriver.openSection("events_theatre");
        ListView list = EventsTestSupport.list(theatre);
        assertEquals(4, Lists.waitForRows(list, 4));
        assertEquals(Set.of("Theatre"), new HashSet<>(Lists.column(list, "category")));
        // endsWith pins the category name as the last query parameter of the first request.
        assertTrue(StubServerListener.requests("getevents.php").get(0).endsWith("&category=Theatre"));

        // A second section, the full list events_1, is opened in the same test to check the filter
        // popup.
        Activity all = AppDriver.open(com.zentetix.miacore.core.NavigationFactory.getInstance()
                .getIntentByInstance(RuntimeEnvironment.getApplication(), "events_1"));
        ListView rows = EventsTestSupport.list(all);
        Lists.waitForRows(rows, 10);
        all.findViewById(R.id.tvspinner_filter).performClick();
        AppDriver.idle(200);
        ListView names = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Item 2 in the popup is Sports; the click below passes 2 as both position and id.
        assertEquals("Sports", names.getAdapter().getItem(2));
        names.performItemClick(null, 2, 2);
        // Waits while the count is still the unfiltered 10, for up to 5 s.
        for (int i = 0; i < 50 && Lists.count(rows) == 10; i++) AppDriver.idle(100);
        assertEquals(Set.of("Sports"), new HashSet<>(Lists.column(rows, "category")));
        assertTrue(Lists.column(rows, "title").containsAll(List.of("Harbour Regatta", "Marathon of the Lakes", "Chess Open")));
    }

    @Test
    public void offlineTheDetailShowsTheStoredEventAndTheNewsListItsStoredRows() throws Exception {
        Activity events = AppDriver.openSection("events_1");
        ListView list = EventsTestSupport.list(events);
        Lists.waitForRows(list, 10);
        // Clicks the second data row; the intent it starts is kept and reopened offline later.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
        Intent detail = shadowOf(events).getNextStartedActivity();
        Intent news = com.zentetix.miacore.core.NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "news_1");
        // Opening news once while online stores its rows for the offline check below.
        Lists.waitForRows(EventsTestSupport.list(AppDriver.open(news)), 10);

        AppDriver.network(false);
        // Reopening the saved detail intent offline shows the event stored during the earlier list
        // load.
        Activity stored = AppDriver.open(detail);
        AppDriver.idle(300);
        assertEquals("Open Air Classics", ((TextView) stored.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, stored.findViewById(R.id.sync).getVisibility());
        assertEquals("Up to date", ((TextView) stored.findViewById(R.id.tvSync)).getText().toString());

        ListView storedNews = EventsTestSupport.list(AppDriver.open(news));
        // The wait aims at 12 but at least 10 passes, since only the first news page was loaded
        // online.
        assertTrue(Lists.waitForRows(storedNews, 12) >= 10);
        assertTrue(Lists.column(storedNews, "title").contains("New tram line opens"));
    }

    @Test
    public void aRetryOfThePagerKeepsOneTabPerSetting() throws Exception {
        EventsTestSupport.addSections(new JSONObject().put("android_controller", "EventsViewPagerActivity").put("instance_id", "events_tabs"));
        Activity pager = AppDriver.openSection("events_tabs");
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        for (int i = 0; i < 100 && pages.getAdapter() == null; i++) AppDriver.idle(100);
        // The retry button sits inside the error view eView.
        pager.findViewById(R.id.eView).findViewById(R.id.tvButtonRetry).performClick();
        // Waits until two getevents.php requests end with an empty request_type: the first load
        // and the one the retry sends.
        for (int i = 0; i < 30 && StubServerListener.requests("getevents.php").stream().filter(u -> u.endsWith("request_type=")).count() < 2; i++) {
            AppDriver.idle(100);
        }
        AppDriver.idle(500);
        // Still three pages after the retry, one per tab setting.
        assertEquals(3, pages.getAdapter().getCount());
    }

    @Test
    public void anUnreachableBackendShowsTheErrorViewInsteadOfTheList() throws Exception {
        AppDriver.startFromSplash(null);
        AppDriver.network(true);
        // The network is reported as up while the backend is switched to unreachable, so the
        // failure comes from the request itself.
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        Activity events = AppDriver.open(com.zentetix.miacore.core.NavigationFactory.getInstance()
                .getIntentByInstance(RuntimeEnvironment.getApplication(), "events_1"));
        // A fixed 1.5 s wait instead of polling, long enough for the failed load to swap in the
        // error view.
        AppDriver.idle(1500);
        assertEquals(View.VISIBLE, events.findViewById(R.id.eView).getVisibility());
        // The list stays empty behind the error view.
        assertEquals(0, Lists.count(EventsTestSupport.list(events)));
    }
}
