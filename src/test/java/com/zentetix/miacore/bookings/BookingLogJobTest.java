/*
 * Tests the booking history screen, opened as a section through the Bookings helpers. With a
 * logged-in user it waits for three request rows and checks their order, texts and distinct status
 * colours. Without a session it expects a login screen to be started and no log request to reach
 * the stub server. Bookings.reset runs after each test and clears stub state and the session.
 */
package com.zentetix.miacore.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.zentetix.miacore.testsupport.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The booking log with each request's status; without a session the screen asks for a login. */
@RunWith(RobolectricTestRunner.class)
public class BookingLogJobTest {

    @After
    public void reset() throws Exception {
        Bookings.reset();
    }

    @Test
    public void theLogListsTheUsersRequestsNewestFirstWithTheirStatus() throws Exception {
        AppDriver.startFromSplash(null);
        // Login comes after startFromSplash and before the section opens, so the log screen finds
        // a token and loads instead of redirecting.
        Bookings.login(Bookings.ANNA, Bookings.ANNA_PWD);
        Activity log = Bookings.openSection("BookingUserHistoryListActivity");
        ListView list = Bookings.list(log.getWindow().getDecorView());
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 3); i++) AppDriver.idle(100);
        List<List<String>> rows = Bookings.rows(list);
        // The adapter count includes header and footer views, so both are subtracted to leave the
        // three data rows.
        assertEquals(rows.toString(), 3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Rows from Bookings.rows include headers, so data row 0 sits at getHeaderViewsCount();
        // the newest request comes first and the oldest is at +2.
        assertTrue(rows.toString(), rows.get(list.getHeaderViewsCount()).containsAll(List.of("05", "boxing", "City Centre", "20:00")));
        assertTrue(rows.toString(), rows.get(list.getHeaderViewsCount() + 2).containsAll(List.of("01", "yoga flow")));
        // the status icons differ: pending, confirmed, rejected
        java.util.Set<Integer> colors = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            int at = list.getHeaderViewsCount() + i;
            // Each row view is built fresh from the adapter; three distinct text colours of the
            // status field stand for the three statuses.
            colors.add(((android.widget.TextView) list.getAdapter().getView(at, null, list).findViewById(com.zentetix.miacore.R.id.status)).getCurrentTextColor());
        }
        assertEquals(3, colors.size());
    }

    @Test
    public void withoutASessionTheLogOpensTheLogin() throws Exception {
        Activity log = Bookings.openSection("BookingUserHistoryListActivity");
        String login = Bookings.started(log).getComponent().getClassName();
        assertTrue(login, login.contains("Login"));
        // Counts occurrences of the path in the stub's request log; zero means the screen never
        // asked the server.
        assertEquals(0, Bookings.requests("getsimplebookinglog"));
    }

    @Test
    public void withoutASessionAndALoginOverrideNamingNoSectionTheLogOpensNothing() throws Exception {
        // The login override names an instance id with no matching section, so nothing can be
        // started.
        Bookings.body("POST", "/__stub/patch?name=settings", "{\"settings\":{\"app_std_override_legacy_login_instance_id\":\"no_such_login\"}}");
        Activity log = Bookings.openSection("BookingUserHistoryListActivity");
        assertNull(shadowOf(log).getNextStartedActivity());
    }
}
