/*
 * The test drives the categories list section level by level. A tap on a parent reloads the same
 * list in place and adds a breadcrumb tab, a tap on the see-all row or on a leaf starts a new
 * activity, and a tap on the first tab returns to the top level. The helpers read the shown
 * breadcrumb tabs and tap list rows by data index.
 */
package com.zentetix.miacore.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.EventsViewPagerActivity;
import com.zentetix.miacore.core.SingleTabView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The category browser: levels with breadcrumb tabs, the see-all row, a leaf opening its events. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesJobTest {

    @After
    public void reset() throws Exception {
        // Undoes the settings patch made by the test.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Collects shown SingleTabViews under a view, depth-first in child order, so the first entry
     * is the first breadcrumb in layout order.
     */
    static List<SingleTabView> tabs(View view) {
        List<SingleTabView> out = new ArrayList<>();
        if (view instanceof SingleTabView && view.isShown()) out.add((SingleTabView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(tabs(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static List<String> tabNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (SingleTabView tab : tabs(activity.findViewById(R.id.tabs_container))) names.add(tab.getTabName());
        return names;
    }

    static Intent tap(Activity activity, ListView list, int index) throws Exception {
        // The position is shifted by the header count, so index counts data rows only.
        list.performItemClick(null, list.getHeaderViewsCount() + index, index);
        // Returns null when the tap started no activity. Reading an intent removes it from the
        // shadow's queue, so each tap sees only its own launch.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void levelsWithBreadcrumbsSeeAllAndALeafOpeningItsEvents() throws Exception {
        // has_see_all_row set to yes adds the "All categories" row at index 0 of each level.
        StubServerListener.call("POST", "/__stub/patch?name=settings", "{\"settings\":{\"has_see_all_row\":\"yes\"}}");
        EventsTestSupport.addSections(new JSONObject().put("android_controller", "CategoriesListActivity")
                .put("instance_id", "cat_events").put("component", "events"));
        Activity browser = AppDriver.openSection("cat_events");
        ListView list = EventsTestSupport.list(browser);
        assertEquals(3, Lists.waitForRows(list, 3));
        assertEquals(List.of("All categories", "Shows", "Sports"), Lists.column(list, "name"));
        assertEquals(List.of("Home"), tabNames(browser));

        // Tapping Shows, a parent, starts nothing, and the list reloads with its children.
        assertEquals(null, tap(browser, list, 1));
        for (int i = 0; i < 50 && !Lists.column(list, "name").contains("Concerts"); i++) AppDriver.idle(100);
        assertEquals(List.of("All categories", "Concerts", "Theatre"), Lists.column(list, "name"));
        assertEquals(List.of("Home", "Shows"), tabNames(browser));

        // The see-all row leaves the tree and asks for the events under the current parent,
        // grp_shows.
        Intent seeAll = tap(browser, list, 0);
        assertEquals("yes", seeAll.getStringExtra("break_tree"));
        assertEquals("grp_shows", seeAll.getStringExtra("parent_id"));
        FragmentActivity shows = (FragmentActivity) AppDriver.open(seeAll);
        // Polls page 1 of the opened pager for up to ten seconds until titles appear.
        for (int i = 0; i < 100 && EventsPagerJobTest.pageTitles(shows, 1).isEmpty(); i++) AppDriver.idle(100);
        assertEquals(5, EventsPagerJobTest.pageTitles(shows, 1).size());
        assertTrue(!EventsPagerJobTest.pageTitles(shows, 1).contains("Chess Open"));

        // Concerts, at index 1, is a leaf, so the tap opens the events pager with its category id
        // and name.
        Intent leaf = tap(browser, list, 1);
        assertEquals(EventsViewPagerActivity.class.getName(), leaf.getComponent().getClassName());
        assertEquals("cat_music", leaf.getStringExtra("category_id"));
        assertEquals("Concerts", leaf.getStringExtra("leaf_name"));
        FragmentActivity events = (FragmentActivity) AppDriver.open(leaf);
        List<String> coming = new ArrayList<>();
        for (int i = 0; i < 100 && coming.isEmpty(); i++) {
            AppDriver.idle(100);
            coming = EventsPagerJobTest.pageTitles(events, 1);
        }
        assertEquals(List.of("Winter Choir", "Rock on the Pier", "Opera Gala"), coming);

        // The first breadcrumb returns to the top level; polling stops once Sports, listed only
        // there, shows again.
        tabs(browser.findViewById(R.id.tabs_container)).get(0).performClick();
        for (int i = 0; i < 50 && !Lists.column(list, "name").contains("Sports"); i++) AppDriver.idle(100);
        assertEquals(List.of("Home"), tabNames(browser));
        assertTrue(Lists.column(list, "name").contains("Shows"));
    }
}
