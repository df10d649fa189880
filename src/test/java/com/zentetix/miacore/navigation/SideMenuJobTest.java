/*
 * Tests the side-menu navigation. openMenu patches navigation_t to menu with split categories,
 * then passes each test's extra settings to Navigation.start. The root SlidingNavigationActivity
 * starts the first section itself, NewsListActivity, whose drawer is opened without animation and
 * checked for category headings above their rows. choose taps a row, closes the drawer and returns
 * the intent that starts. Across the tests, these helpers cover the login button, the expanded
 * login button setting, a saved menu position and a sidemenu_db_conf layout with a top label,
 * share buttons and a last cell.
 */
package com.zentetix.miacore.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.core.NewsListActivity;
import com.zentetix.miacore.core.SlidingNavigationActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The side menu, categorized, expanded and shareable, lists the sections by category; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuJobTest {

    @After
    public void resetBackend() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** Starts the menu navigation, opens the first section it shows and its drawer. */
    private static Activity openMenu(String... settings) throws Exception {
        // Patched before start, so each test's own settings are applied after these menu keys.
        Navigation.patch("navigation_t", "menu", "app_std_sidemenu_has_split_category", "YES");
        Activity root = Navigation.start(settings);
        assertTrue(root instanceof SlidingNavigationActivity);
        // The root shows no section itself; the test follows the intent it starts to reach the
        // screen that holds the drawer.
        Activity section = AppDriver.open(AppDriver.waitForStartedActivity(root));
        assertTrue(section instanceof NewsListActivity);
        Navigation.drain(section);
        ((DrawerLayout) section.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        AppDriver.idle(300);
        List<String> menu = AppDriver.visibleText(section);
        assertTrue(menu.toString(), menu.containsAll(List.of("INFO", "PLACES", "News", "Events", "Places", "About us")));
        // Each category heading must sit above its rows: INFO above Events and PLACES above
        // Places.
        assertTrue(menu.toString(), menu.indexOf("INFO") < menu.indexOf("Events") && menu.indexOf("PLACES") < menu.indexOf("Places"));
        return section;
    }

    /** Taps a menu row, lets the drawer finish closing as a finished animation would, returns what starts. */
    private static Intent choose(Activity section, String label) throws Exception {
        Navigation.tap(section, label);
        ((DrawerLayout) section.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
        return AppDriver.waitForStartedActivity(section);
    }

    @Test
    public void categorizedMenuOpensTheChosenSectionAndItsLoginRowTheLogin() throws Exception {
        Activity section = openMenu();
        assertEquals(LocationsListActivity.class.getName(), Navigation.className(choose(section, "Places")));

        ((DrawerLayout) section.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The login button is clicked directly rather than found by text, and the screen it starts
        // is checked only for "Login" in its class name.
        section.findViewById(R.id.login_button).performClick();
        String login = Navigation.className(AppDriver.waitForStartedActivity(section));
        assertTrue(login, login.contains("Login"));
    }

    @Test
    public void expandedMenuOpensTheChosenSection() throws Exception {
        Activity section = openMenu("app_std_sidemenu_expand_login_button", "YES");
        assertEquals(LocationsListActivity.class.getName(), Navigation.className(choose(section, "Places")));
    }

    @Test
    public void categorizedAndExpandedMenusBuildWithAPositionSavedWhenThereWereMoreSections() throws Exception {
        // A saved position of 9 is set before each build, and the menu must still build and open
        // Places.
        AppPreference.getInstance(RuntimeEnvironment.getApplication()).putInt("menu_last_pos", 9);
        assertEquals(LocationsListActivity.class.getName(), Navigation.className(choose(openMenu(), "Places")));
        // Set again so the expanded layout starts from the same saved value as the categorized
        // one.
        AppPreference.getInstance(RuntimeEnvironment.getApplication()).putInt("menu_last_pos", 9);
        assertEquals(LocationsListActivity.class.getName(), Navigation.className(choose(openMenu("app_std_sidemenu_expand_login_button", "YES"), "Places")));
    }

    @Test
    public void shareableMenuOpensTheChosenSectionItsShareLinkAndItsLastCell() throws Exception {
        // topLabel supplies the "Menu" text checked below, shareBox holds one button labelled f09a
        // with its urlLink, and lastCell adds a row titled "About the app" for section cc_about.
        Activity section = openMenu("sidemenu_db_conf", "{\"topBox\":{\"bg_color\":\"#1e5aa8\"},"
                + "\"topLabel\":{\"label_text\":\"Menu\",\"label_bg_color\":\"#1e5aa8\",\"label_font\":{\"family\":\"HelveticaNeue-Bold\",\"size\":\"18\",\"color\":\"#ffffff\"}},"
                + "\"shareBox\":{\"bg_color\":\"#ffffff\",\"button_bg_color\":\"#1e5aa8\",\"button_text_color\":\"#ffffff\",\"buttons\":[{\"text\":\"f09a\",\"urlLink\":\"https://social.example/norrania\"}]},"
                + "\"lastCell\":{\"cell_title\":\"About the app\",\"cc_instance_id\":\"cc_about\"}}");
        assertTrue(AppDriver.visibleText(section).contains("Menu"));
        assertEquals(LocationsListActivity.class.getName(), Navigation.className(choose(section, "Places")));

        ((DrawerLayout) section.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // Tapping the share button must open its urlLink as an ACTION_VIEW intent.
        Navigation.tap(section, "f09a");
        Intent share = AppDriver.waitForStartedActivity(section);
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("https://social.example/norrania", share.getDataString());

        Intent last = choose(section, "About the app");
        // The last cell opens the section named by its cc_instance_id, which the started intent
        // carries as instance_id.
        assertEquals("cc_about", String.valueOf(last.getExtras().get("instance_id")));
    }

    @Test
    public void shareableMenuWithoutAShareBoxStillOpensItsLastCell() throws Exception {
        // Without topBox or shareBox, the last cell must still build and open cc_about.
        Activity section = openMenu("sidemenu_db_conf", "{\"topLabel\":{\"label_text\":\"Menu\",\"label_bg_color\":\"#1e5aa8\",\"label_font\":{\"family\":\"HelveticaNeue-Bold\",\"size\":\"18\",\"color\":\"#ffffff\"}},"
                + "\"lastCell\":{\"cell_title\":\"About the app\",\"cc_instance_id\":\"cc_about\"}}");
        assertEquals("cc_about", String.valueOf(choose(section, "About the app").getExtras().get("instance_id")));
    }
}
