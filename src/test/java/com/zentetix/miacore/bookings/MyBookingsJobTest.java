/*
 * Drives the booking-history screen end to end against the stub server. Each test logs a member in
 * through the app and seeds bookings and queue places for that member and for a second account
 * with Bookings.act. It then opens the history section and reads its list rows. A cancel needs
 * these steps in order: edit mode, a row click, the row's delete icon and a positive dialog
 * answer. The server's own booking list is then read back to show what remained.
 */
package com.zentetix.miacore.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.testsupport.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** My bookings from today, and a cancel in edit mode that the list and the stand-in follow. */
@RunWith(RobolectricTestRunner.class)
public class MyBookingsJobTest {

    @After
    public void reset() throws Exception {
        Bookings.reset();
    }

    @Test
    public void myBookingsListAndCancelInEditMode() throws Exception {
        AppDriver.startFromSplash(null);
        Bookings.login(Bookings.ANNA, Bookings.ANNA_PWD);
        // The token is read after the on-screen login, so the seeded actions below act as the same
        // member the screen shows.
        String anna = MIAAuthenticationService.getInstance().session.getToken();
        // The second account takes the spinning place first, so the member's own request on that
        // class can only become a queue place.
        Bookings.act(Bookings.tokenOf("marco.bianchi@example.com", "Faceb00k!"), "bookitem", "cls_spin_mon");
        Bookings.act(anna, "bookitem", "cls_yoga_mon");
        Bookings.act(anna, "enqueueitem", "cls_spin_mon");

        Activity mine = Bookings.openSection("BookingHistoryListActivity");
        ListView list = Bookings.list(mine.getWindow().getDecorView());
        // Polls up to 100 times at 100 ms, about ten seconds, until the adapter exists and holds
        // both rows; on timeout the loop just ends and the assertions below fail.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) AppDriver.idle(100);
        List<List<String>> rows = Bookings.rows(list);
        // Rows are expected in this order: the confirmed yoga booking first, then the queued
        // spinning place.
        assertTrue(rows.toString(), rows.get(0).containsAll(List.of("Yoga Flow", "09:00 - 10:00  room a", "Booked")));
        assertTrue(rows.toString(), rows.get(1).containsAll(List.of("Spinning", "In queue")));

        // edit mode shows the delete icons; a row then its icon asks, and yes cancels the queue place
        mine.findViewById(R.id.eidtRows).performClick();
        // The row view is built from the adapter after edit mode is on, so it carries the
        // edit-mode layout with the delete icon.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
        // The row is selected before its delete icon is clicked, the order the screen needs.
        list.performItemClick(row, 1, 1);
        row.findViewById(R.id.delete).performClick();
        ClassDetailJobTest.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits up to about five seconds for the list to drop to one row once the cancel is
        // accepted.
        for (int i = 0; i < 50 && list.getAdapter().getCount() > 1; i++) AppDriver.idle(100);
        assertEquals(1, list.getAdapter().getCount());
        // Checks the server side too: the yoga booking is still there and the spinning queue place
        // is gone.
        String left = Bookings.body("GET", "/v2/getuserbookings.php?token=" + anna, null);
        assertTrue(left, left.contains("cls_yoga_mon") && !left.contains("cls_spin_mon"));
    }

    @Test
    public void aCancelTheStandInRefusesShowsTheFailureAndKeepsTheBooking() throws Exception {
        AppDriver.startFromSplash(null);
        Bookings.login(Bookings.ANNA, Bookings.ANNA_PWD);
        String anna = MIAAuthenticationService.getInstance().session.getToken();
        String marco = Bookings.tokenOf("marco.bianchi@example.com", "Faceb00k!");
        Bookings.act(marco, "bookitem", "cls_spin_mon");
        Bookings.act(anna, "enqueueitem", "cls_spin_mon");

        Activity mine = Bookings.openSection("BookingHistoryListActivity");
        ListView list = Bookings.list(mine.getWindow().getDecorView());
        // Waits about ten seconds for the single queued row to load.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 1); i++) AppDriver.idle(100);
        assertTrue(Bookings.rows(list).toString(), Bookings.rows(list).get(0).contains("In queue"));

        // meanwhile Marco cancels and Anna gets his place, so leaving the queue is refused
        Bookings.act(marco, "canceluserreservation", "cls_spin_mon");
        mine.findViewById(R.id.eidtRows).performClick();
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        row.findViewById(R.id.delete).performClick();
        ClassDetailJobTest.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // A refused cancel is expected to surface as this dialog text rather than as a change in
        // the list.
        assertTrue(Bookings.dialogMessages().toString(), Bookings.dialogMessages().contains("The booking could not be cancelled."));
        String left = Bookings.body("GET", "/v2/getuserbookings.php?token=" + anna, null);
        // The spinning class must still be among the member's bookings after the refusal.
        assertTrue(left, left.contains("cls_spin_mon"));
    }
}
