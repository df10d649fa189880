/*
 * Drives the events list of section events_1 against the StubServerListener backend: the first
 * page and the second page loaded by a scroll, the category filter, a pull-to-refresh after the
 * backend data is patched, the detail intent of a tapped row, and the rows kept for offline use.
 * The steps run in order on shared state, and each later step relies on rows loaded and stored by
 * the earlier ones. The @After hook resets the backend, so the patch to the events key does not
 * reach other tests.
 */
package com.zentetix.miacore.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.EventDetailActivity;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The events list of a section: pages, the category filter, pull to refresh, the stored rows offline, a row's detail. */
@RunWith(RobolectricTestRunner.class)
public class EventsListJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void listPagesRefreshesShowsStoredRowsOfflineAndOpensTheDetail() throws Exception {
        Activity events = AppDriver.openSection("events_1");
        ListView list = EventsTestSupport.list(events);
        // The first page is expected to hold 10 rows; the scroll below adds 3 more from page 2.
        assertEquals(10, Lists.waitForRows(list, 10));
        assertTrue(AppDriver.visibleText(events).toString(), AppDriver.visibleText(events).contains("Spring Jazz Night"));

        Lists.scrollToEnd(list);
        assertEquals(13, Lists.waitForRows(list, 13));
        // Index 1 is the second getevents.php request, the one the scroll to the end sent.
        assertTrue(StubServerListener.requests("getevents.php").get(1).contains("page=2"));

        // after a page load the category filter shows that category's stored rows alone; a tap opens the row tapped
        Lists.pickCategory(events, "Theatre");
        assertEquals(List.of("The Tempest", "City Museum: Permanent Collection", "Comedy Evening", "Puppet Theatre for Kids"), Lists.column(list, "title"));
        // The position is the header count plus 1, which is the second data row, so the intent's
        // uniqueid must be that row's, ev_5.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, Lists.rows(list).getItemId(1));
        assertEquals("ev_5", shadowOf(events).getNextStartedActivity().getStringExtra("uniqueid"));

        // the backend has a new event: a pull reloads the first page
        JSONArray all = EventsTestSupport.data().getJSONArray("events");
        // Copies the first event and changes only its id and title, so the new row has every other
        // field of a real one; put(0, ...) overwrites index 0 of the array.
        all.put(0, new JSONObject(all.getJSONObject(0).toString()).put("uniqueid", "ev_99").put("title", "Late Addition"));
        EventsTestSupport.patch("events", all);
        ((PullToRefreshListView) events.findViewById(R.id.pull_refresh_list)).setRefreshing();
        Lists.waitForRows(list, 10);
        // The reload after setRefreshing runs asynchronously and the old rows may still fill the
        // list, so this polls up to 200 × 100 ms for the new title.
        for (int i = 0; i < 200 && !Lists.column(list, "title").contains("Late Addition"); i++) AppDriver.idle(100);
        assertEquals("Late Addition", Lists.column(list, "title").get(0));

        // With no offset past the headers, this position is the first data row, the new ev_99.
        list.performItemClick(list.getChildAt(0), list.getHeaderViewsCount(), Lists.rows(list).getItemId(0));
        Intent detail = shadowOf(events).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("ev_99", detail.getStringExtra("uniqueid"));

        // offline the list shows the rows stored by the loads
        AppDriver.network(false);
        // A new activity from the same intent, started with the network off, can fill only from
        // stored rows.
        Activity offline = AppDriver.open(new Intent(events.getIntent()));
        ListView stored = EventsTestSupport.list(offline);
        // At least 13 rows are needed because both pages were loaded; the wait allows 14 because
        // the refresh may have stored ev_99 beside the earlier rows.
        assertTrue(Lists.waitForRows(stored, 14) >= 13);
        assertTrue(Lists.column(stored, "title").contains("Cycling Grand Tour"));
    }
}
