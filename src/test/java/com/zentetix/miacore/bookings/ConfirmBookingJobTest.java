/*
 * Tests the confirm screen reached from a class's detail. confirmScreen moves the class to today,
 * opens its detail through ClassDetailJobTest, checks the Book now label, follows the started
 * BookNowActivityNew intent and waits for that screen's action button. The tests then confirm and
 * read the alert dialog, check the password sent for a member set up by
 * ScheduleJobTest.in4YouMember, or fill the class from another account before confirming so the
 * refusal message shows.
 */
package com.zentetix.miacore.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zentetix.miacore.R;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The confirm screen books the place and says so; a class filled meanwhile is refused with its message. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmBookingJobTest {

    @After
    public void reset() throws Exception {
        Bookings.reset();
    }

    static Activity confirmScreen(String classId) throws Exception {
        Bookings.classToday(classId);
        Activity detail = ClassDetailJobTest.openTodaysClass(classId);
        assertEquals("Book now", ClassDetailJobTest.action(detail).getText().toString());
        ClassDetailJobTest.action(detail).performClick();
        Intent intent = Bookings.started(detail);
        // The detail's button must start exactly this activity class; the check fails fast if it
        // opens anything else.
        assertEquals("com.zentetix.miacore.core.BookNowActivityNew", intent.getComponent().getClassName());
        Activity confirm = AppDriver.open(intent);
        for (int i = 0; i < 100 && !ClassDetailJobTest.action(confirm).isShown(); i++) AppDriver.idle(100);
        return confirm;
    }

    @Test
    public void confirmingBooksThePlaceAndReopensTheClass() throws Exception {
        Activity confirm = confirmScreen("cls_yoga_mon");
        // The visible text holds the upper-cased class title, location, time, room and the
        // available count of 2.
        assertTrue(AppDriver.visibleText(confirm).toString(), AppDriver.visibleText(confirm).containsAll(java.util.List.of("YOGA FLOW", "City Centre", "09:00 - 10:00", "Room A", "2", "available")));
        assertEquals("Confirm booking", ClassDetailJobTest.action(confirm).getText().toString());
        ClassDetailJobTest.action(confirm).performClick();
        AppDriver.idle(1500);
        assertTrue(Bookings.dialogMessages().toString(), Bookings.dialogMessages().contains("Your place is booked."));
        ClassDetailJobTest.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        Activity detail = ClassDetailJobTest.detail(Bookings.started(confirm));
        assertEquals("Check in", ClassDetailJobTest.action(detail).getText().toString());
        assertEquals("1", ClassDetailJobTest.number(detail, R.id.booked_number));
        // After Anna's booking the two places split into booked 1 and available 1.
        assertEquals("1", ClassDetailJobTest.number(detail, R.id.available_number));
    }

    @Test
    public void anIn4YouMembersConfirmScreenSendsTheStoredPasswordAsItIs() throws Exception {
        ScheduleJobTest.in4YouMember("Sole & Mare 24");
        Activity confirm = confirmScreen("cls_yoga_mon");
        assertEquals("Confirm booking", ClassDetailJobTest.action(confirm).getText().toString());
        List<String> sent = StubServerListener.requests("uniqid=cls_yoga_mon&in4u_token=");
        // Both the detail and the confirm screen send the class request with the in4u token, so
        // exactly two requests match.
        assertEquals(sent.toString(), 2, sent.size());   // the class's detail, then the confirm screen
        // The pwd parameter, as read by sentParam, must equal the stored text unchanged, spaces
        // and ampersand included.
        for (String request : sent) assertEquals(request, "Sole & Mare 24", ScheduleJobTest.sentParam(request, "pwd"));
    }

    @Test
    public void aClassFilledMeanwhileIsRefusedAsFull() throws Exception {
        Activity confirm = confirmScreen("cls_spin_mon");
        // Another member takes the only place after the confirm screen has loaded, so the app's
        // confirm request meets a full class.
        Bookings.act(Bookings.tokenOf("marco.bianchi@example.com", "Faceb00k!"), "bookitem", "cls_spin_mon");
        ClassDetailJobTest.action(confirm).performClick();
        AppDriver.idle(1500);
        assertTrue(Bookings.dialogMessages().toString(), Bookings.dialogMessages().contains("There are no places left."));
    }
}
