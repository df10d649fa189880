/*
 * Opens the grouped courses section, waits for five list rows and checks location headers
 * interleaved with their courses. Tapping the swimming course must start CourseDetailActivity with
 * its uniqueid extra, and the detail's expandable list then holds one group per weekday the course
 * meets.
 */
package com.zentetix.miacore.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.testsupport.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Courses grouped under their location's name, and a course's detail with its weekly schedule. */
@RunWith(RobolectricTestRunner.class)
public class CoursesJobTest {

    @After
    public void reset() throws Exception {
        Bookings.reset();
    }

    @Test
    public void coursesGroupByLocationAndOpenTheirWeeklySchedule() throws Exception {
        Activity courses = Bookings.openSection("CoursesGroupedListActivity");
        ListView list = Bookings.list(courses.getWindow().getDecorView());
        // Five rows: two location headers and three courses, on top of any list header views.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 5); i++) AppDriver.idle(100);
        List<List<String>> rows = Bookings.rows(list);
        int first = list.getHeaderViewsCount();
        // Each row yields its visible texts; subList drops the list's header views so only data
        // rows are compared.
        assertEquals(rows.toString(), List.of(List.of("City Centre"), List.of("Judo Kids"), List.of("Tennis"), List.of("Harbour"), List.of("Swimming School")),
                rows.subList(first, rows.size()));

        // first + 4 is the fifth data row, Swimming School.
        Bookings.tap(list, first + 4);
        Intent open = Bookings.started(courses);
        assertEquals("com.zentetix.miacore.core.CourseDetailActivity", open.getComponent().getClassName());
        assertEquals("crs_swim", open.getStringExtra("uniqueid"));
        Activity detail = AppDriver.open(open);
        Bookings.waitForText(detail, "swimming school");
        ExpandableListView week = detail.findViewById(R.id.daysExpandableListView);
        for (int i = 0; i < 50 && (week.getExpandableListAdapter() == null); i++) AppDriver.idle(100);
        // Two groups, Tuesday then Thursday, in that order.
        assertEquals(2, week.getExpandableListAdapter().getGroupCount());
        assertEquals("Tuesday", week.getExpandableListAdapter().getGroup(0));
        assertEquals("Thursday", week.getExpandableListAdapter().getGroup(1));
        // The detail's request carries the course id as uniqid.
        assertTrue(Bookings.body("GET", "/__stub/requests", null).contains("uniqid=crs_swim"));
    }
}
