/*
 * Drives the app's tab-bar root through Robolectric against the stub backend. One section is
 * marked login-gated and a news section is added before Navigation.start builds the bar. The test
 * checks the bottom navigator's menu, taps a plain tab and reads the TabHost's current content
 * intent, then taps the gated tab and expects a login screen to start while the shown tab stays
 * put.
 */
package com.zentetix.miacore.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.TabHost;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tab bar shows one tab per section; a tap shows its section; a login-gated tab opens the login first. */
@RunWith(RobolectricTestRunner.class)
public class TabBarJobTest {

    @After
    public void resetBackend() throws Exception {
        // Posts the stub's reset after each test so the next one starts from the stub's initial
        // data.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void oneTabPerSectionATapShowsItsSectionAndALoginGatedTabOpensTheLogin() throws Exception {
        Navigation.patchSection("events_1", "has_login", "YES");
        AppDriver.addSections(new JSONObject().put("android_controller", "NewsListActivity").put("instance_id", "news_6")
                .put("title_key", "tutorial_title").put("icon_key", "ico_news").put("selected_icon_key", "ico_news_sel"));
        Activity bar = Navigation.start();
        assertTrue(bar instanceof AppTabBarActivity);
        BottomNavigationView navigator = bar.findViewById(R.id.navigator);
        Menu tabs = navigator.getMenu();
        // Five menu items, with the added news section among them; index 2 must be the places tab
        // for the rest of the test.
        assertEquals(5, tabs.size());
        assertEquals("Places", tabs.getItem(2).getTitle().toString());

        navigator.setSelectedItemId(tabs.getItem(2).getItemId());
        AppDriver.idle(200);
        TabHost host = bar.findViewById(android.R.id.tabhost);
        // The TabHost index follows the navigator: tab 2 is shown, and its spec's content intent
        // names LocationsListActivity.
        assertEquals(2, host.getCurrentTab());
        assertEquals(LocationsListActivity.class.getName(),
                shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());

        Navigation.drain(bar);
        navigator.setSelectedItemId(tabs.getItem(1).getItemId());
        String started = Navigation.className(AppDriver.waitForStartedActivity(bar));
        assertTrue(started, started.contains("Login"));
        // The gated tab starts the login instead of switching content, so the TabHost still shows
        // tab 2.
        assertEquals(2, host.getCurrentTab());
    }
}
