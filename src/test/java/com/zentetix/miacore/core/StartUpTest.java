/*
 * Each test starts the app from its splash activity through AppDriver.startFromSplash, which
 * returns the intent the splash launched, then checks that intent and opens it where needed. The
 * backend's state is changed with POST calls to its /__stub endpoints and reset after each test,
 * so a patch or the offline switch cannot carry over into the next test.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Start-up: from AppSplashActivity to the first screen, as the settings from the stand-in backend decide. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void resetBackend() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void startOpensTheNavigationWithTheSectionTitlesThenStartsAgainFromStoredSettingsOffline() throws Exception {
        Intent first = AppDriver.startFromSplash(null);
        assertEquals(AppTabBarActivity.class.getName(), first.getComponent().getClassName());
        List<String> text = AppDriver.visibleText(AppDriver.open(first));
        assertTrue(text.toString(), text.containsAll(List.of("News", "Places", "About us")));

        // a new process finds no settings in memory; the backend cannot be reached
        IPConstants.app_settings = null;
        // With the settings in memory cleared and the backend offline, the tab bar can only be
        // reached through the settings the first start stored on the device.
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        Intent again = AppDriver.startFromSplash(null);
        assertEquals(AppTabBarActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(AppDriver.visibleText(AppDriver.open(again)).contains("News"));
    }

    @Test
    public void loginAtStartOpensTheLoginAndStoresTheNavigationForAfterLogin() throws Exception {
        // Setting app_std_require_login_at_startup to yes makes the splash route to a login screen
        // instead of the navigation.
        StubServerListener.call("POST", "/__stub/patch?name=settings", "{\"settings\":{\"app_std_require_login_at_startup\":\"yes\"}}");
        Intent login = AppDriver.startFromSplash(null);
        assertTrue(login.getComponent().getClassName(), login.getComponent().getClassName().contains("Login"));
        // The navigation class is kept in the ObjectStore for use after login, and a new
        // ObjectStore on the same application reads it back.
        ObjectStore store = new ObjectStore(RuntimeEnvironment.getApplication());
        assertEquals(AppTabBarActivity.class.getName(), store.get("storedNavigationClassForPostLogin", String.class));
    }

    @Test
    public void startFromAPushOpensTheNavigationThenThePushedSection() throws Exception {
        // The push payload names the component with c and the item with id; the splash passes it
        // on and marks the navigation intent with isPushOpened.
        Bundle push = new Bundle();
        push.putString("c", "news");
        push.putString("id", "n2");
        Intent first = AppDriver.startFromSplash(new Intent().putExtras(push));
        assertEquals(AppTabBarActivity.class.getName(), first.getComponent().getClassName());
        // String.valueOf compares the extra whatever type it was stored as.
        assertEquals("YES", String.valueOf(first.getExtras().get("isPushOpened")));

        Activity navigation = AppDriver.open(first);
        // Once open, the navigation itself starts the pushed item's activity;
        // waitForStartedActivity returns that intent.
        Intent pushed = AppDriver.waitForStartedActivity(navigation);
        assertNotNull(pushed);
        assertEquals(NewsListActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("n2", String.valueOf(pushed.getExtras().get("id")));
    }
}
