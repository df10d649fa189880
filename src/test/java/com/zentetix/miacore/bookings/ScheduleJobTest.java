/*
 * Checks the booking schedule: choosing a club and a day, the day's classes under hour headers, a
 * pause rule's alert, and a silent login from stored credentials. openMonday is the shared path
 * into the schedule; it asserts the day picker and the pager intent before opening the pager and
 * waiting for the first class title. page picks the pager fragment that is actually in front.
 * in4YouMember sets a member's password in the stub server's account data, logs in through the
 * stub endpoint and stores the results in a fresh process's preferences. sentParam reads a decoded
 * query parameter from a recorded request line.
 */
package com.zentetix.miacore.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/** Pick the club and a day; the day's schedule shows the classes by hour with their badges. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {

    @After
    public void reset() throws Exception {
        Bookings.reset();
    }

    /** Opens the booking days, taps Monday and shows its schedule page. */
    static FragmentActivity openMonday() throws Exception {
        Activity days = Bookings.days(false);
        // Waiting for the club name makes sure the day list has loaded before a day is tapped.
        List<String> shown = Bookings.waitForText(days, "City Centre");
        assertTrue(shown.toString(), shown.containsAll(List.of("City Centre", "Via Roma 1", "Today", "Tomorrow")));
        ViewGroup buttons = days.findViewById(R.id.detail_container_day_selection);
        // Bookings.dayIndex(1) serves both as the view id of the tapped day button and as the
        // selectedDay value the pager must receive.
        buttons.findViewById(Bookings.dayIndex(1)).performClick();
        Intent pager = Bookings.started(days);
        assertEquals("com.zentetix.miacore.core.BookingViewPagerActivity", pager.getComponent().getClassName());
        assertEquals(Bookings.dayIndex(1), pager.getIntExtra("selectedDay", -1));
        // The pager must carry a full week of seven day strings.
        assertEquals(7, pager.getStringArrayListExtra("days").size());
        FragmentActivity schedule = (FragmentActivity) AppDriver.open(pager);
        Bookings.waitForText(schedule, "Yoga Flow");
        return schedule;
    }

    /** An In4You member as its login leaves one: the In4You login section, the credentials and session stored. */
    static void in4YouMember(String password) throws Exception {
        // Registers a section with the club login activity as its controller, the section a member
        // of that club would have.
        AppDriver.addSections(new JSONObject().put("android_controller", "In4YouLoginActivity").put("instance_id", "b_in4you")
                .put("title_key", "app_name").put("main_category", "Club"));
        // Posting an empty patch returns the current accounts data unchanged, so this reads the
        // member list before the first entry's password is edited.
        JSONArray members = new JSONObject(Bookings.body("POST", "/__stub/patch?name=accounts", "{}")).getJSONArray("in4you");
        members.getJSONObject(0).put("password", password);
        // Only the in4you array is sent back, now holding the new password, so the login below
        // succeeds with it.
        Bookings.body("POST", "/__stub/patch?name=accounts", new JSONObject().put("in4you", members).toString());
        String user = members.getJSONObject(0).getString("username");
        // Both values are URL-encoded, so a password with reserved characters such as & or +
        // arrives intact.
        String token = new JSONObject(Bookings.body("POST", "/auth/doin4ulogin.php?usr=" + URLEncoder.encode(user, "UTF-8")
                + "&pwd=" + URLEncoder.encode(password, "UTF-8"), null)).getString("token");
        AppDriver.freshProcess();   // the preferences of this test's application, not of the last one
        AppPreference prefs = AppPreference.getInstance(RuntimeEnvironment.getApplication());
        // Username, password and token go under the preference keys the app reads, so a later
        // screen can log in again without the form.
        prefs.putString("inforu_username", user);
        prefs.putString("inforu_passwrod", password);
        prefs.putString("auth_success", token);
    }

    /** The value of a query parameter of a request line, as the stand-in decodes it. */
    static String sentParam(String request, String name) throws Exception {
        // Splits everything after the first ? on &; for "GET /x?a=1&b=x%20y" and name b this
        // returns "x y". With no ?, indexOf gives -1 and the whole line is scanned. Returns null
        // when the name is absent.
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }

    /** The shown page's fragment. */
    static Fragment page(FragmentActivity schedule) {
        for (Fragment f : schedule.getSupportFragmentManager().getFragments()) {
            // A pager keeps neighbouring pages alive, so the fragment must be visible, have the
            // user-visible hint and have its view on screen to count as the page in front.
            if (f.isVisible() && f.getUserVisibleHint() && f.getView() != null && f.getView().isShown()) return f;
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void mondaysClassesShowByHourWithTheirBadges() throws Exception {
        FragmentActivity schedule = openMonday();
        android.widget.ListView list = Bookings.list(page(schedule).getView());
        // hour headers in order, each followed by its classes with hours, room and badge
        assertEquals(List.of(List.of("07:00"), List.of("Open Gym", "07:00  -  22:00", "Free"),
                List.of("09:00"), List.of("Yoga Flow", "09:00  -  10:00", "Room A", "places", "2", "available"),
                List.of("18:00"), List.of("Spinning", "18:00  -  18:45", "Bike Room", "places", "1", "available"),
                List.of("Pilates", "18:00  -  19:00", "Room B", "Closed"),
                List.of("20:00"), List.of("Boxing", "20:00  -  21:00", "Ring", "Opens", "5 Jan", "08:00:00")),
                Bookings.rows(list));
        // a row opens the class detail for that day
        int row = -1;
        // Finds the adapter position of the spinning class by its uniqueid; items of other types,
        // such as headers, are skipped, and row stays -1 if nothing matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.zentetix.miacore.core.SectionListItem
                    && "cls_spin_mon".equals(((com.zentetix.miacore.core.SectionListItem) item).map.get("uniqueid"))) row = i;
        }
        Bookings.tap(list, row);
        Intent detail = Bookings.started(schedule);
        assertEquals("com.zentetix.miacore.core.BookingDetailActivity", detail.getComponent().getClassName());
        assertEquals("cls_spin_mon", detail.getStringExtra("uniqueid"));
        // selectedDay travels here as a string, while the pager received it as an int.
        assertEquals("1", detail.getStringExtra("selectedDay"));
        assertEquals("loc_centre", detail.getStringExtra("defaultLocation"));
    }

    @Test
    public void aPauseRuleShowsItsAlertAndGreysThePlaces() throws Exception {
        // The header setting is switched on before the pause rule is added; the alert is then
        // expected as the first list row.
        Bookings.body("POST", "/__stub/patch?name=settings", "{\"settings\":{\"app_has_header\":\"yes\"}}");
        // A pause from 00:00 to 23:59 covers whatever time the test runs, so bookings are paused
        // throughout.
        Bookings.body("POST", "/__stub/patch?name=bookings", "{\"rules\":{\"pause\":{\"start_time\":\"00:00\",\"stop_time\":\"23:59\"}}}");
        FragmentActivity schedule = openMonday();
        android.widget.ListView list = Bookings.list(page(schedule).getView());
        List<List<String>> rows = Bookings.rows(list);
        assertTrue(rows.toString(), rows.get(0).contains("Bookings are paused from 00:00 to 23:59."));
        // Every row whose status reads available must be drawn grey; rows with no status view,
        // such as headers, are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView status = row.findViewById(R.id.status);
            if (status != null && "available".equals(status.getText().toString())) {
                assertEquals(android.graphics.Color.GRAY, status.getCurrentTextColor());
            }
        }
    }

    @Test
    public void anIn4YouMembersSilentLoginOnTheBookingDaysGoesOverHttps() throws Exception {
        in4YouMember("Club2024");
        // the stored In4You session has ended, so the booking days log in again with the stored credentials
        Bookings.body("POST", "/auth/doin4ulogout.php?token="
                + AppPreference.getInstance(RuntimeEnvironment.getApplication()).getString("auth_success"), null);
        Bookings.days(false);
        // Polls about ten seconds for the login request the days screen sends without any user
        // action.
        List<String> sent = StubServerListener.requests("api.app-vendor.example/auth/doin4ulogin.php");
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            AppDriver.idle(100);
            sent = StubServerListener.requests("api.app-vendor.example/auth/doin4ulogin.php");
        }
        assertFalse(sent.isEmpty());
        // Every recorded login request must be a POST to the https address.
        for (String request : sent) assertTrue(request, request.startsWith("POST https://api.app-vendor.example/auth/doin4ulogin.php"));
    }
}
