package com.zentetix.miacore.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.EventsListActivity;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 2: the dashboard, flat, paged and grouped, shows a tile per section; a tap opens the section. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardJobTest {

    @After
    public void resetBackend() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static Activity dashboard(String layout) throws Exception {
        Activity board = Navigation.start("navigation_t", "dashboard", "navigation_t_ctr", layout);
        assertTrue(board instanceof DashBoardActivity);
        Navigation.drain(board);
        return board;
    }

    @Test
    public void flatGridShowsTheSectionsAndATapOpensOne() throws Exception {
        Activity board = dashboard("");
        assertTrue(AppDriver.visibleText(board).containsAll(List.of("News", "Events", "Places", "About us", "Website")));
        // a tile's icon shows on the dashboard's background: their pictures differ in colour
        ImageView background = board.findViewById(R.id.background_container);
        ImageView icon = ((View) Navigation.text(board.getWindow().getDecorView(), "News").getParent()).findViewById(R.id.ivToolIcon);
        assertNotEquals(((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0), ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));
        Navigation.tap(board, "Places");
        assertEquals(LocationsListActivity.class.getName(), Navigation.className(AppDriver.waitForStartedActivity(board)));
    }

    @Test
    public void pagedDashboardShowsTheSectionsAndATapOpensOne() throws Exception {
        Activity board = dashboard("paginated");
        assertTrue(AppDriver.visibleText(board).containsAll(List.of("News", "Events", "Places")));
        Navigation.tap(board, "Events");
        assertEquals(EventsListActivity.class.getName(), Navigation.className(AppDriver.waitForStartedActivity(board)));
    }

    @Test
    public void groupedDashboardShowsTheSectionsUnderTheirCategoriesAndATapOpensOne() throws Exception {
        Activity board = dashboard("grouped");
        List<String> text = AppDriver.visibleText(board);
        assertTrue(text.toString(), text.containsAll(List.of("Info", "News", "Events", "Places", "About us")));
        assertTrue(text.toString(), text.indexOf("Info") < text.indexOf("News"));
        Navigation.tap(board, "Events");
        assertEquals(EventsListActivity.class.getName(), Navigation.className(AppDriver.waitForStartedActivity(board)));
    }
}
