/*
 * Builds an attendances screen from JSON and tests it by typing into a field, pressing its button
 * and polling until the answer shows in a field or on the server. openScreen wires event, ticket,
 * registrar, ticket-sync and error components to three text boxes through junctions. press acts on
 * the screen and waitFor observes it. The inherited @After reset runs after each test. The third
 * test builds its own screen without a registrar, to check that the loading components begin and
 * end without hanging.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Attendances. Three text buttons drive the events, tickets and registrar components; results and
 * decoded errors come back into the fields, and the ticket sync clears the registration field once synced.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendancesJobTest extends ComponentSetTestSupport {

    /**
     * The uid is the name that junctions use as sender or receiver, and args is stored as given.
     */
    private static JSONObject component(String name, String uid, JSONObject args) throws Exception {
        return new JSONObject().put("name", name).put("uid", uid).put("args", args);
    }

    /** Opens the attendances screen; fields: events, tickets (type an event id), attendance (type a ticket id). */
    private static List<EditText> openScreen() throws Exception {
        // The events button triggers ev's r_get, and ev's s_result fills the events field. The
        // tickets button is wired twice, in this order: the field emits its text into tk's
        // r_event_id, then tk's r_get runs. tk's s_err goes to err's r_decode, whose s_not_found
        // writes into the tickets field. The attend text goes to reg's r_register_attendance, and
        // sync's s_idle sets the attend field's text.
        JSONObject description = description(new JSONArray()
                        .put(component("attendance_registrar", "reg", new JSONObject()))
                        .put(component("attendance_ticket_sync", "sync", new JSONObject()))
                        .put(component("attendance_events", "ev", new JSONObject()))
                        .put(component("attendance_tickets", "tk", new JSONObject()))
                        .put(component("attendance_error", "err", new JSONObject()))
                        .put(textBox("events")).put(textBox("tickets")).put(textBox("attend")))
                .put("junctions", new JSONArray()
                        .put(junction("events", "button_press", "ev", "r_get"))
                        .put(junction("ev", "s_result", "events", "textfield_setText"))
                        .put(junction("tickets", "button_press", "tickets", "textfield_emitText"))
                        .put(junction("tickets", "textfield_value", "tk", "r_event_id"))
                        .put(junction("tickets", "button_press", "tk", "r_get"))
                        .put(junction("tk", "s_result", "tickets", "textfield_setText"))
                        .put(junction("tk", "s_err", "err", "r_decode"))
                        .put(junction("err", "s_not_found", "tickets", "textfield_setText"))
                        .put(junction("attend", "button_press", "attend", "textfield_emitText"))
                        .put(junction("attend", "textfield_value", "reg", "r_register_attendance"))
                        .put(junction("sync", "s_idle", "attend", "textfield_setText")));
        AppDriver.addSections(section("cc_attend", "Attendances", description));
        // The tests index the result as 0 events, 1 tickets and 2 attend, relying on the layout
        // order following the order the text boxes were added.
        return textFields(AppDriver.openSection("cc_attend"), 3);
    }

    /** The screen's text fields, once all count of them show. */
    private static List<EditText> textFields(Activity screen, int count) throws Exception {
        // Polls up to 50 times with 100 ms of idling each, about 5 s. The list is rebuilt from
        // scratch every round so that no view is counted twice. Only EditTexts tagged "textfield"
        // are kept.
        List<EditText> fields = new ArrayList<>();
        for (int i = 0; i < 50 && fields.size() < count; i++) {
            AppDriver.idle(100);
            fields.clear();
            views(screen.getWindow().getDecorView(), EditText.class, fields);
            fields.removeIf(field -> !"textfield".equals(field.getTag()));
        }
        // Requires an exact match: fewer means the screen never finished building, and more means
        // extra text fields appeared.
        assertEquals(count, fields.size());
        return fields;
    }

    /**
     * The text is set before the click so that an emitText junction fired by the click sends it.
     * The button is looked up in the field's parent, so the field and its button must share that
     * parent.
     */
    private static void press(EditText field, String text) {
        field.setText(text);
        ((View) field.getParent()).findViewWithTag("button").performClick();
    }

    /**
     * Checks up to 100 times with 100 ms between checks, about 10 s, then asserts one last call so
     * that a timeout fails with a message naming what was awaited.
     */
    private static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) AppDriver.idle(100);
        assertTrue("timed out waiting for " + what, condition.call());
    }

    private static String registeredTickets() throws Exception {
        // Returns the "attendance" array as JSON text, which the tests search for "ticket":"tk..."
        // entries.
        return new JSONObject(StubServerListener.call("GET", "/v3/attendance", null)).getJSONArray("attendance").toString();
    }

    /**
     * Walks all three flows on one screen in sequence, then patches the server data and checks
     * that a later load sees the change.
     */
    @Test
    public void eventsAndTicketsAreListedAnAttendanceIsRegisteredAndSyncedAndAMissingEventIsShownAsAnError() throws Exception {
        List<EditText> fields = openScreen();
        EditText events = fields.get(0), tickets = fields.get(1), attend = fields.get(2);

        // Empty text is enough here, because the events button only triggers r_get and the field's
        // content is sent nowhere.
        press(events, "");
        waitFor(() -> events.getText().toString().contains("Spring market"), "the events");
        assertTrue(events.getText().toString().contains("Jazz night"));

        // ev100 is emitted as tk's event id before the load, so the listed tickets are those of
        // that event.
        press(tickets, "ev100");
        waitFor(() -> tickets.getText().toString().contains("Marco Bianchi"), "the tickets of ev100");
        assertFalse(tickets.getText().toString().contains("B7"));

        press(attend, "tk101");
        // The assertion message prints the whole server list if tk101 is missing from it.
        waitFor(() -> attend.getText().length() == 0, "the registration to be synced");
        assertTrue(registeredTickets(), registeredTickets().contains("\"ticket\":\"tk101\""));

        // An unknown event id makes tk signal s_err. err decodes it, and its s_not_found text,
        // holding the code and the error domain, replaces the tickets field.
        press(tickets, "ev999");
        waitFor(() -> tickets.getText().toString().contains("995"), "the not-found error");
        assertTrue(tickets.getText().toString().contains("kMIAAttendancesServiceErrorDomain"));

        // an event added to the data after the start is found
        StubServerListener.call("POST", "/__stub/patch?name=services", new JSONObject()
                .put("events", new JSONArray().put(new JSONObject().put("id", "ev400").put("title", "Harvest fair")))
                .put("tickets", new JSONArray().put(new JSONObject().put("id", "tk401").put("event_id", "ev400").put("holder", "Luca Verdi"))).toString());
        // ev400 exists only in the data patched in after the screen opened, so finding it shows
        // that this press fetched the tickets again.
        press(tickets, "ev400");
        waitFor(() -> tickets.getText().toString().contains("Luca Verdi"), "the tickets of ev400");
    }

    /**
     * Checks that a registration made offline stays pending, and that a second registration made
     * online brings both to the server.
     */
    @Test
    public void aRegistrationMadeOfflineWaitsAndIsSentWithTheNextOne() throws Exception {
        List<EditText> fields = openScreen();
        EditText attend = fields.get(2);
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        press(attend, "tk101");
        // After three seconds the field still holds tk101, which means sync has not signalled
        // s_idle while offline.
        AppDriver.idle(3000);
        assertEquals("tk101", attend.getText().toString());

        StubServerListener.call("POST", "/__stub/offline?on=false", null);
        press(attend, "tk102");
        waitFor(() -> attend.getText().length() == 0, "both registrations to be synced");
        // Both tickets must be on the server, though only tk102 was typed after going back online.
        assertTrue(registeredTickets().contains("\"ticket\":\"tk101\"") && registeredTickets().contains("\"ticket\":\"tk102\""));
    }

    @Test
    public void aScreenWithTheTicketSyncAndNoRegistrarOpensAndWorks() throws Exception {
        // first's button copies its text into second and starts both loads. ev and tk hide second
        // when a load will begin and show it when the load did end, so second stays hidden if
        // either load begins and never ends.
        JSONObject description = description(new JSONArray()
                        .put(component("attendance_ticket_sync", "sync", new JSONObject()))
                        .put(component("attendance_events", "ev", new JSONObject()))
                        .put(component("attendance_tickets", "tk", new JSONObject()))
                        .put(textBox("first")).put(textBox("second")))
                .put("junctions", new JSONArray()
                        .put(junction("first", "button_press", "first", "textfield_emitText"))
                        .put(junction("first", "textfield_value", "second", "textfield_setText"))
                        .put(junction("first", "button_press", "ev", "r_get"))
                        .put(junction("first", "button_press", "tk", "r_get"))
                        .put(junction("ev", "s_will_begin", "second", "r_hide"))
                        .put(junction("ev", "s_did_end", "second", "r_show"))
                        .put(junction("tk", "s_will_begin", "second", "r_hide"))
                        .put(junction("tk", "s_did_end", "second", "r_show")));
        AppDriver.addSections(section("cc_sync", "Sync", description));
        List<EditText> fields = textFields(AppDriver.openSection("cc_sync"), 2);
        press(fields.get(0), "tk101");
        // Waiting for the copied text gives the loads started by the same press time to begin and
        // end before visibility is checked.
        waitFor(() -> fields.get(1).getText().toString().equals("tk101"), "the text passed on");
        // the events and tickets, with no service to ask, begin no load that would never end
        assertTrue(fields.get(1).isShown());
    }
}
