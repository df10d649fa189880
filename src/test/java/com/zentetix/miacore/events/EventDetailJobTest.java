/*
 * The test opens the first row of the events_1 section and waits for the detail screen to fill. It
 * then presses each action button and checks what it did: a calendar insert, a favourite row, a
 * share fragment, a maps intent and a form intent. Calendar is a ContentProvider registered for
 * the calendar authority, so the detail's inserts and queries land in a static list the test can
 * read.
 */
package com.zentetix.miacore.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.FormViewActivity;
import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** An event's detail from its row: fields, pictures, calendar, favourites, share, directions, form, comments. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailJobTest {

    /** The device's calendar: it keeps the events inserted into it. */
    public static class Calendar extends ContentProvider {
        /**
         * Static so the test can read what the app inserted through the resolver; it outlives a
         * single test and is cleared in reset.
         */
        static final List<ContentValues> EVENTS = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues e : EVENTS) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = e.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            EVENTS.add(values);
            // The returned uri ends with the new count, so the first insert yields a uri ending in
            // /1.
            return Uri.withAppendedPath(uri, String.valueOf(EVENTS.size()));
        }

        /**
         * These return null or 0, so deletes and updates change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
        Calendar.EVENTS.clear();
    }

    /**
     * Waits for ten rows and clicks the first data row, just past the headers. It then opens the
     * activity that click started and polls up to ten seconds for the name to be set.
     */
    static FragmentActivity openFirstEvent() throws Exception {
        android.app.Activity events = AppDriver.openSection("events_1");
        ListView list = EventsTestSupport.list(events);
        Lists.waitForRows(list, 10);
        list.performItemClick(list.getChildAt(0), list.getHeaderViewsCount(), 0);
        FragmentActivity detail = (FragmentActivity) AppDriver.open(shadowOf(events).getNextStartedActivity());
        for (int i = 0; i < 100 && ((TextView) detail.findViewById(R.id.name)).getText().length() == 0; i++) AppDriver.idle(100);
        return detail;
    }

    static View button(FragmentActivity detail, int container) {
        // Each action button is the first child of its container view.
        return ((ViewGroup) detail.findViewById(container)).getChildAt(0);
    }

    @Test
    public void detailShowsTheEventAndItsButtonsAct() throws Exception {
        // The provider must be registered before the detail opens; com.android.calendar is the
        // authority behind the CalendarContract URIs.
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        FragmentActivity detail = openFirstEvent();
        assertEquals("Spring Jazz Night", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("Concerts At City Centre", ((TextView) detail.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.comments).getVisibility());

        // calendar: inserted once, then found by its title and day
        button(detail, R.id.add_calendar_button).performClick();
        AppDriver.idle(200);
        assertEquals(1, Calendar.EVENTS.size());
        assertEquals("Spring Jazz Night", Calendar.EVENTS.get(0).getAsString(CalendarContract.Events.TITLE));
        button(detail, R.id.add_calendar_button).performClick();
        AppDriver.idle(200);
        assertEquals(1, Calendar.EVENTS.size());

        button(detail, R.id.add_favorites_button).performClick();
        // The favourite is found in SQLite under the event's id ev_1 and the events component.
        assertTrue(SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).isFavoriteExist("ev_1", "events"));

        button(detail, R.id.share_button).performClick();
        // Idling lets the share fragment be added under the tag ShareFragment.
        AppDriver.idle(300);
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("ShareFragment"));

        button(detail, R.id.route_button).performClick();
        // getNextStartedActivity takes the oldest launch not yet read, so the earlier buttons must
        // have started none for this to be the route intent.
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?daddr=45.4642,9.1900", directions.getDataString());

        button(detail, R.id.form_page_button).performClick();
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("booking_basic", form.getStringExtra("request_type"));
    }
}
