/*
 * Robolectric tests that patch the stub server's "ads" answer with an adv_settings object, start
 * the app from the splash, open the news_1 section over Wi-Fi and then check the ad container of
 * the list screen. openNewsList does this shared setup and waits for a known headline, so every
 * assertion runs against a loaded list. reset clears the stub server's patches after each test so
 * settings don't leak into the next one.
 */
package com.zentetix.miacore.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.sdk.banner.AdView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A list screen whose answer carries adv_settings shows the banner of the ad library stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {

    @After
    public void reset() throws Exception {
        // Runs after each test; without it the patched adv_settings would stay on the stub server
        // for the following tests.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static Activity openNewsList(String advSettings) throws Exception {
        // The argument is spliced raw into the JSON body, so it must itself be a JSON object
        // literal such as "{}".
        StubServerListener.call("POST", "/__stub/patch?name=ads", "{\"adv_settings\":" + advSettings + "}");
        AppDriver.startFromSplash(null);
        // Network is set after the splash start but before the section opens, since the list
        // checks connectivity before asking the backend.
        wifi();
        Intent section = NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "news_1");
        Activity list = AppDriver.open(section);
        // Polls up to 100 times with 100 ms idles, about 10 seconds of looper time, and stops as
        // soon as the headline shows.
        for (int i = 0; i < 100 && !AppDriver.visibleText(list).contains("New tram line opens"); i++) AppDriver.idle(100);
        // The failure message is the visible text, so a failing run shows what the screen did
        // display.
        assertTrue(AppDriver.visibleText(list).toString(), AppDriver.visibleText(list).contains("New tram line opens"));
        return list;
    }

    /** A connected Wi-Fi network (and no mobile one), as the list screens check before they ask the backend. */
    private static void wifi() {
        AppDriver.network(true);
    }

    @Test
    public void listWithAdvSettingsShowsItsBanner() throws Exception {
        Activity list = openNewsList("{\"adv_srv_url\":\"http://ads.example/ads/banner\",\"banner_pub_id\":\"pub-news-1\",\"interstitial_pub_id\":\"\"}");

        ViewGroup adArea = (ViewGroup) list.findViewById(R.id.adsdkContent);
        assertEquals(View.VISIBLE, adArea.getVisibility());
        // Exactly one child: the banner view is the only thing placed in the container.
        assertEquals(1, adArea.getChildCount());
        assertTrue(adArea.getChildAt(0) instanceof AdView);
        assertTrue(AppDriver.visibleText(list).contains("Advertisement"));
    }

    @Test
    public void adAreaStaysHiddenWithoutAdsOrWithABannerTheLibraryRefuses() throws Exception {
        Activity plain = openNewsList("{}");
        assertFalse(plain.findViewById(R.id.adsdkContent).isShown());

        // A server URL with an empty banner_pub_id is expected to leave the area hidden, just as
        // having no settings at all does.
        Activity refused = openNewsList("{\"adv_srv_url\":\"http://ads.example/ads/banner\",\"banner_pub_id\":\"\"}");
        assertFalse(refused.findViewById(R.id.adsdkContent).isShown());
        assertFalse(AppDriver.visibleText(refused).contains("Advertisement"));
    }
}
