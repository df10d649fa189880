/*
 * Drives a class's detail screen from the app's start. openTodaysClass logs in, taps today's day
 * button, waits for the schedule page's list, taps the row whose uniqueid matches and opens the
 * detail that tap starts. Tests first patch the stub server's bookings data, moving a class to
 * today or adding a trainer, and use a second member's token to change counts outside the app.
 * They then check the detail's booked, available and queue numbers and the action button's label
 * after each step. The static helpers are reused by ConfirmBookingJobTest.
 */
package com.zentetix.miacore.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SectionListItem;
import com.zentetix.miacore.testsupport.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A class's detail: join the queue when it is full, leave it, then check in once booked; the counts follow the stand-in's. */
@RunWith(RobolectricTestRunner.class)
public class ClassDetailJobTest {

    @After
    public void reset() throws Exception {
        Bookings.reset();
    }

    /** From the app's start: today's schedule, then the class's row. */
    static Activity openTodaysClass(String classId) throws Exception {
        Activity days = Bookings.days(true);
        ((ViewGroup) days.findViewById(R.id.detail_container_day_selection)).findViewById(0).performClick();
        FragmentActivity schedule = (FragmentActivity) AppDriver.open(Bookings.started(days));
        ListView list = null;
        // The list is looked up again on each pass because the schedule page's view may not exist
        // yet; the loop ends once the adapter has a row.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            AppDriver.idle(100);
            list = Bookings.list(ScheduleJobTest.page(schedule).getView());
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only SectionListItem rows carry the uniqueid map; any other item is skipped.
            if (item instanceof SectionListItem && classId.equals(((SectionListItem) item).map.get("uniqueid"))) Bookings.tap(list, i);
        }
        return detail(Bookings.started(schedule));
    }

    static Activity detail(Intent intent) throws Exception {
        Activity detail = AppDriver.open(intent);
        // Waits until the action button shows, which means the detail has received its data.
        for (int i = 0; i < 100 && !((TextView) detail.findViewById(R.id.booking_action_btn)).isShown(); i++) AppDriver.idle(100);
        return detail;
    }

    static String number(Activity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    static TextView action(Activity detail) {
        return detail.findViewById(R.id.booking_action_btn);
    }

    static void answerDialog(int button) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idles 1.5 s so the button's handler and any request it sends finish before the next
        // step.
        AppDriver.idle(1500);
    }

    @Test
    public void aClassWithTwoTrainersShowsBoth() throws Exception {
        Bookings.classToday("cls_yoga_mon");
        // The response to an empty patch carries the current bookings data, including the class
        // just moved to today; it is edited here and posted back.
        JSONArray classes = new JSONObject(Bookings.body("POST", "/__stub/patch?name=bookings", "{}")).getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            if (classes.getJSONObject(i).getString("uniqueid").equals("cls_yoga_mon")) {
                classes.getJSONObject(i).getJSONArray("trainers").put(new JSONObject().put("staffid", "st_2").put("name", "Paolo Verdi"));
            }
        }
        Bookings.body("POST", "/__stub/patch?name=bookings", new JSONObject().put("classes", classes).toString());
        Activity detail = openTodaysClass("cls_yoga_mon");
        // Each trainer is shown as a bulleted line.
        assertTrue(AppDriver.visibleText(detail).toString(), AppDriver.visibleText(detail).containsAll(List.of("• Marta Bianchi", "• Paolo Verdi")));
    }

    @Test
    public void queueLeaveAndCheckInFollowTheStandInsCounts() throws Exception {
        Bookings.classToday("cls_spin_mon");
        String marco = Bookings.tokenOf("marco.bianchi@example.com", "Faceb00k!");
        // Booking first fills the class, so Anna's detail opens with booked 1, available 0 and the
        // queue action.
        Bookings.act(marco, "bookitem", "cls_spin_mon");                      // the only place is taken

        Activity detail = openTodaysClass("cls_spin_mon");
        assertTrue(AppDriver.visibleText(detail).toString(), AppDriver.visibleText(detail).containsAll(List.of("spinning", "18:00 - 18:45", "Bike Room", "• Paolo Verdi")));
        assertEquals("1", number(detail, R.id.booked_number));
        assertEquals("0", number(detail, R.id.available_number));
        assertEquals("Join the queue", action(detail).getText().toString());

        // join: the confirm screen enqueues, its OK reopens the detail
        action(detail).performClick();
        Activity confirm = AppDriver.open(Bookings.started(detail));
        for (int i = 0; i < 100 && !action(confirm).isShown(); i++) AppDriver.idle(100);
        assertEquals("Confirm queue place", action(confirm).getText().toString());
        action(confirm).performClick();
        AppDriver.idle(1500);
        assertTrue(Bookings.dialogMessages().toString(), Bookings.dialogMessages().contains("You are in the queue."));
        // The negative button closes the dialog, and the confirm screen then starts the detail
        // again; that intent is picked up from the confirm activity.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        detail = detail(Bookings.started(confirm));
        assertEquals("1", number(detail, R.id.queue_number));
        assertEquals("Leave the queue", action(detail).getText().toString());

        // leave the queue after confirming: the stand-in's queue empties and the detail follows
        action(detail).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Polls up to 5 s for the label to switch back once the leave request returns.
        for (int i = 0; i < 50 && !"Join the queue".equals(action(detail).getText().toString()); i++) AppDriver.idle(100);
        assertEquals("Join the queue", action(detail).getText().toString());
        assertEquals("0", number(detail, R.id.queue_number));

        // Anna queues again; Marco cancels, so her queue place becomes his booking: she can check in
        action(detail).performClick();
        confirm = AppDriver.open(Bookings.started(detail));
        for (int i = 0; i < 100 && !action(confirm).isShown(); i++) AppDriver.idle(100);
        action(confirm).performClick();
        AppDriver.idle(1500);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // Marco cancels after Anna queued; the server turns her queue place into the booking, so
        // the reopened detail shows Check in with booked still 1.
        Bookings.act(marco, "canceluserreservation", "cls_spin_mon");
        detail = detail(Bookings.started(confirm));
        assertEquals("Check in", action(detail).getText().toString());
        assertEquals("1", number(detail, R.id.booked_number));
        action(detail).performClick();
        AppDriver.idle(1500);
        assertTrue(Bookings.dialogMessages().toString(), Bookings.dialogMessages().contains("You are checked in"));
        // Once checked in, the action button is removed from the layout.
        assertEquals(View.GONE, action(detail).getVisibility());
        // Shows the actions went through the booking provider endpoint of the stub server.
        assertTrue(Bookings.body("GET", "/__stub/requests", null).contains("bookingprovider.php"));
    }
}
