/*
 * Checks the staff section: the list loads ten rows, scrolling to the end adds a last page of two,
 * and tapping a row opens that member's detail with name, role and contact buttons. Each screen is
 * built from the intent the previous one started, and the stub server is reset after the test.
 */
package com.zentetix.miacore.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.StaffDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The staff list of a section, its pages, and a staff member's detail with contacts. */
@RunWith(RobolectricTestRunner.class)
public class StaffJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void listPagesToTheLastPageAndOpensAStaffMembersDetail() throws Exception {
        Activity staff = StaffTestSupport.openSection("StaffsListActivity", "staff_1");
        ListView list = StaffTestSupport.list(staff);
        assertEquals(10, Lists.waitForRows(list, 10));
        assertTrue(AppDriver.visibleText(staff).toString(), AppDriver.visibleText(staff).contains("Anna Rossi"));

        // the second (last) page of two rows is shown too
        Lists.scrollToEnd(list);
        // Ten rows plus two make 12; the row at index 10 is the first of the second page.
        assertEquals(12, Lists.waitForRows(list, 12));
        assertEquals("Laura Fontana", Lists.column(list, "name").get(10));

        // The second row is tapped, its position offset by the header views, and its uniqueid
        // reaches the detail as an extra.
        list.performItemClick(list.getChildAt(1), list.getHeaderViewsCount() + 1, Lists.rows(list).getItemId(1));
        Intent detail = shadowOf(staff).getNextStartedActivity();
        assertEquals(StaffDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("st_2", detail.getStringExtra("uniqueid"));

        Activity member = AppDriver.open(detail);
        // The detail fills in after a server reply, so this polls for up to about five seconds
        // until the member's name shows.
        for (int i = 0; i < 50 && !AppDriver.visibleText(member).contains("Marco Bianchi"); i++) AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(member).toString(), AppDriver.visibleText(member).contains("Marco Bianchi"));
        assertTrue(AppDriver.visibleText(member).contains("Yoga Teacher"));
        // Contact buttons are added to contacts_button from the member's data, and at least one
        // must be present.
        assertTrue(((ViewGroup) member.findViewById(R.id.contacts_button)).getChildCount() > 0);
    }
}
