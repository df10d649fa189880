/*
 * Starts the app with navigation_t set to dashboard and navigation_t_ctr set to a layout: flat
 * (""), paginated or grouped. It first adds a second EventsListActivity section, events_2, so one
 * class has two instances. Each test checks the visible tile text, then taps tiles. Tapping Tour
 * must start EventsListActivity with instance_id events_2, which shows that the two sections of
 * one class are told apart by that extra and not by class. The flat test also compares each tile
 * icon's first pixel with the background's first pixel.
 */
package com.zentetix.miacore.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.EventsListActivity;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The dashboard, flat, paged and grouped, shows a tile per section; a tap opens that section, also the second of one class. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardJobTest {

    @After
    public void resetBackend() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** The dashboard of that layout, with a second events section "Tour" (events_2). */
    private static Activity dashboard(String layout) throws Exception {
        // main_category Info places Tour under the Info heading in the grouped layout, and the
        // tests expect its title_key to show as "Tour".
        AppDriver.addSections(new JSONObject().put("android_controller", "EventsListActivity").put("instance_id", "events_2")
                .put("title_key", "tutorial_title").put("icon_key", "ico_events").put("main_category", "Info"));
        // Settings go in as key and value pairs: navigation_t becomes dashboard and
        // navigation_t_ctr becomes the layout.
        Activity board = Navigation.start("navigation_t", "dashboard", "navigation_t_ctr", layout);
        assertTrue(board instanceof DashBoardActivity);
        // Drains the starts made during launch so that a tap's intent is the next one seen.
        Navigation.drain(board);
        return board;
    }

    private static void assertOpensSecondEvents(Activity board) throws Exception {
        Intent opened = AppDriver.waitForStartedActivity(board);
        assertEquals(EventsListActivity.class.getName(), Navigation.className(opened));
        assertEquals("events_2", opened.getStringExtra("instance_id"));
    }

    /** How far apart in RGB (0 to 441) the first pixels of two image views' pictures lie. */
    private static double colourDistance(ImageView a, ImageView b) {
        // Casting to BitmapDrawable requires both views to hold a bitmap, and only pixel (0, 0) is
        // compared.
        int p = ((BitmapDrawable) a.getDrawable()).getBitmap().getPixel(0, 0), q = ((BitmapDrawable) b.getDrawable()).getBitmap().getPixel(0, 0);
        // Euclidean distance over red, green and blue. For example, pure red against black gives
        // 255, and black against white gives about 441.7.
        return Math.sqrt(Math.pow(Color.red(p) - Color.red(q), 2) + Math.pow(Color.green(p) - Color.green(q), 2) + Math.pow(Color.blue(p) - Color.blue(q), 2));
    }

    @Test
    public void flatGridShowsTheSectionsAndATapOpensOne() throws Exception {
        Activity board = dashboard("");
        // Six tiles: the five base sections plus the added Tour.
        List<String> tiles = List.of("News", "Events", "Places", "About us", "Website", "Tour");
        assertTrue(AppDriver.visibleText(board).containsAll(tiles));
        // each tile's icon (its icon_key) shows on the dashboard's background: their colours lie visibly apart
        ImageView background = board.findViewById(R.id.background_container);
        for (String tile : tiles) {
            ImageView icon = ((View) Navigation.text(board.getWindow().getDecorView(), tile).getParent()).findViewById(R.id.ivToolIcon);
            // A distance above 100 counts as visibly apart; an icon drawn in the background's
            // colour would fail here.
            assertTrue(tile, colourDistance(background, icon) > 100);
        }
        Navigation.tap(board, "Places");
        assertEquals(LocationsListActivity.class.getName(), Navigation.className(AppDriver.waitForStartedActivity(board)));
        Navigation.tap(board, "Tour");
        assertOpensSecondEvents(board);
    }

    @Test
    public void pagedDashboardShowsTheSectionsAndATapOpensOne() throws Exception {
        Activity board = dashboard("paginated");
        assertTrue(AppDriver.visibleText(board).containsAll(List.of("News", "Events", "Places", "Tour")));
        Navigation.tap(board, "Tour");
        assertOpensSecondEvents(board);
    }

    @Test
    public void groupedDashboardShowsTheSectionsUnderTheirCategoriesAndATapOpensOne() throws Exception {
        Activity board = dashboard("grouped");
        List<String> text = AppDriver.visibleText(board);
        assertTrue(text.toString(), text.containsAll(List.of("Info", "News", "Events", "Places", "About us")));
        // The category heading must come before the first section listed under it.
        assertTrue(text.toString(), text.indexOf("Info") < text.indexOf("News"));
        Navigation.tap(board, "Tour");
        assertOpensSecondEvents(board);
    }

    @Test
    public void groupedDashboardShowsASectionThatHasNoCategory() throws Exception {
        // This section has no main_category, yet the grouped layout must still list it and let it
        // be tapped.
        AppDriver.addSections(new JSONObject().put("android_controller", "EventsListActivity").put("instance_id", "events_2")
                .put("title_key", "tutorial_title").put("icon_key", "ico_events"));
        Activity board = Navigation.start("navigation_t", "dashboard", "navigation_t_ctr", "grouped");
        Navigation.drain(board);
        List<String> text = AppDriver.visibleText(board);
        assertTrue(text.toString(), text.containsAll(List.of("Info", "News", "Tour")));
        Navigation.tap(board, "Tour");
        assertOpensSecondEvents(board);
    }
}
