/*
 * Covers the limits and failure paths the ad jobs depend on, using the same AdHost and shared
 * helpers: empty answers, per-slot caps, wrapper depth, midroll timing, click-through dialogs, the
 * icon menu and VPAID errors. Each test sets up one slot, drives the video or bridge by hand, and
 * checks the host callbacks, the video state, the server's ping counts and its request log. reset
 * clears the server after each test so that exact ping comparisons hold.
 */
package com.zentetix.miacore.ads;

import static com.zentetix.miacore.ads.AdHost.ADS;
import static com.zentetix.miacore.ads.AdHost.advance;
import static com.zentetix.miacore.ads.AdHost.awaitPings;
import static com.zentetix.miacore.ads.AdHost.waitFor;
import static com.zentetix.miacore.ads.AdPlayerJobsTest.once;
import static com.zentetix.miacore.ads.AdPlayerJobsTest.playVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.view.OISlinearAdView;
import com.peltevel.android.view.OISlinearIconView;
import com.peltevel.android.view.OISvpaidAdView;
import com.peltevel.android.view.OISwebView;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** The rules and error paths the ad jobs rest on: failed answers, slot caps, the wrapper limit, midrolls, click-throughs, the icon menu, VPAID errors. */
@RunWith(RobolectricTestRunner.class)
public class AdPlayerRulesTest {

    @After
    public void reset() throws Exception {
        // Clears the server's request log and ping counts, which awaitPings and the request checks
        // compare exactly.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void answerThatIsNoAdIsSkippedAndTheSlotCapEndsTheSlot() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=none", ADS + "vast?ad=linear", ADS + "vast?ad=vpaid"});
        // The empty first answer yields didFailLoad and does not use up the cap of 1, so the
        // linear ad still plays and the third URL is never fetched.
        host.ois.getConfig().setMaxPrerollAds(1);
        host.instream().start();

        playVideo(host.find(OISlinearAdView.class), "http://ads.example/ads/media/spring-sale.mp4");
        waitFor("the slot to end", () -> host.told.contains("proceedStart"));
        assertEquals(Arrays.asList("didFailLoad", "willShowAd", "proceedStart"), host.told);
        // The server's request log comes back as one string, so a plain contains check is enough.
        String requests = StubServerListener.call("GET", "/__stub/requests", null);
        assertFalse("the capped third ad is not asked for", requests.contains("ad=vpaid"));
    }

    @Test
    public void eachPrerollOfASlotSendsItsImpressionAndCountsTowardsTheCap() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=linear", ADS + "vast?ad=menu", ADS + "vast?ad=vpaid"});
        // With a cap of 2 the linear and menu ads both play, each sending its own impression, and
        // the third URL is never requested.
        host.ois.getConfig().setMaxPrerollAds(2);
        host.instream().start();

        OISlinearAdView video = host.find(OISlinearAdView.class);
        playVideo(video, "http://ads.example/ads/media/spring-sale.mp4");
        video.seekTo(0);   // the next video starts at 0 (Robolectric's video view keeps the old position)
        // Each ad tells the host willShowAd, so a second entry in told marks the second ad
        // starting.
        waitFor("the second ad", () -> host.told.size() == 2);
        // The second ad plays in the same video view as the first.
        playVideo(video, "http://ads.example/ads/media/spring-sale.mp4");
        waitFor("the slot to end", () -> host.told.contains("proceedStart"));
        Map<String, Integer> expected = once("linear", "creativeView", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
        expected.putAll(once("menu", "creativeView", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"));
        awaitPings(expected);
        assertFalse("the capped third ad is not asked for", StubServerListener.call("GET", "/__stub/requests", null).contains("ad=vpaid"));
    }

    @Test
    public void midrollAtItsSecondPausesTheContentOnceThenResumesIt() throws Exception {
        AdHost host = new AdHost();
        // The midroll is set at 50 percent of the content's duration.
        host.ois.getConfig().addMidrollAt(new String[] {ADS + "vast?ad=linear"}, 50);
        OISinstreamController ads = host.instream();
        ads.start();
        ads.setContentDuration(200000);
        ads.setContentPosition(99000);
        // 99 s of 200 s is still short of the halfway point, so no ad video has been set yet.
        assertNull("not yet", shadowOf(host.find(OISlinearAdView.class)).getVideoPath());

        ads.setContentPosition(100000);   // half of 200 s
        playVideo(host.find(OISlinearAdView.class), "http://ads.example/ads/media/spring-sale.mp4");
        // Moving the content past the midroll point after the ad ends leads to resumeContent.
        ads.setContentPosition(100400);
        awaitPings(once("linear", "creativeView", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"));
        // proceedStart comes first because there is no preroll, and the content is paused and
        // resumed exactly once.
        assertEquals(Arrays.asList("proceedStart", "willShowAd", "pauseContent", "resumeContent"), host.told);
    }

    @Test
    public void wrapperChainLongerThanTenSendsTheErrorTrackersAndPlaysNothing() throws Exception {
        AdHost host = new AdHost();
        // Eleven hops is more than ten, so the chain is abandoned, each of the eleven wrappers
        // sends its error tracker, and the inline linear ad is never requested.
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=wrapper&hops=11&to=linear"});
        host.instream().start();

        waitFor("the slot to end", () -> host.told.contains("proceedStart"));
        Map<String, Integer> errors = new TreeMap<>();
        for (int hop = 1; hop <= 11; hop++) errors.putAll(once("wrapper" + hop, "error"));
        awaitPings(errors);
        assertNull(shadowOf(host.find(OISlinearAdView.class)).getVideoPath());
        assertFalse(StubServerListener.call("GET", "/__stub/requests", null).contains("ad=linear"));
    }

    @Test
    public void linearClickThroughPausesAsksAndOpensOnlyWhenAccepted() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=linear"});
        host.instream().start();
        OISlinearAdView video = host.find(OISlinearAdView.class);
        ShadowVideoView media = shadowOf(video);
        waitFor("the ad video", () -> media.getVideoPath() != null);
        media.getOnPreparedListener().onPrepared(null);
        // onPrepared starts playback, and the seek places the ad at 3 s before the touches.
        video.seekTo(3000);

        // A touch on the video pauses it and opens the question dialog.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse("paused while asking", video.isPlaying());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(10);
        // Declining resumes the ad and opens no site.
        assertTrue("declined: the ad goes on", video.isPlaying());
        assertNull(host.find(OISwebView.class));

        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens the landing page after 100 ms of looper time, and the ad stays paused
        // behind it.
        advance(100);
        OISwebView site = host.shown(OISwebView.class);
        assertEquals("http://ads.example/ads/landing?ad=linear", shadowOf(AdHost.find(site, WebView.class, false)).getLastLoadedUrl());
        assertFalse(video.isPlaying());
        site.close();
        assertTrue("closing the site resumes the ad", video.isPlaying());

        Map<String, Integer> expected = once("linear", "creativeView", "impression", "start", "click");
        // pause and resume each reach the server twice, once around the declined question and once
        // around the accepted one, while click is counted once.
        expected.put("linear/pause", 2);
        expected.put("linear/resume", 2);
        awaitPings(expected);
    }

    @Test
    public void iconMenuFromTheInlineExtensionShowsAndItsIconOpensTheSite() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=menu"});
        host.instream().start();
        OISlinearAdView video = host.find(OISlinearAdView.class);
        waitFor("the ad video", () -> shadowOf(video).getVideoPath() != null);
        // The icon from the ad's inline extension shows only once the video has been prepared.
        shadowOf(video).getOnPreparedListener().onPrepared(null);

        OISlinearIconView icon = host.shown(OISlinearIconView.class);
        assertNotNull("the icon menu shows", icon);
        assertTrue(shadowOf(icon).getLastLoadDataWithBaseURL().data.contains("src=\"http://ads.example/ads/media/share-icon.png\""));
        // Touching the icon opens its own landing URL, which carries icon=share, and pauses the
        // ad, sending pause and iconClick.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        OISwebView site = host.shown(OISwebView.class);
        assertEquals("http://ads.example/ads/landing?ad=menu&icon=share", shadowOf(AdHost.find(site, WebView.class, false)).getLastLoadedUrl());
        assertFalse("the ad waits", video.isPlaying());
        awaitPings(once("menu", "creativeView", "impression", "start", "pause", "iconClick"));
    }

    @Test
    public void vpaidErrorSendsTheErrorTrackerAndEndsTheAd() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=vpaid"});
        host.instream().start();
        waitFor("the VPAID view", () -> host.find(OISvpaidAdView.class) != null);
        OISvpaidInterface bridge = (OISvpaidInterface) shadowOf(host.find(OISvpaidAdView.class)).getJavascriptInterface("OISvpaidInterface");

        bridge.onAdImpression();
        // The error is reported once the looper has run for 10 ms, and the later onAdVideoComplete
        // adds nothing, since the exact expected counts hold only impression and error.
        bridge.onAdError("creative failed");
        advance(10);
        bridge.onAdVideoComplete();

        awaitPings(once("vpaid", "impression", "error"));
        assertEquals(Arrays.asList("willShowAd", "proceedStart"), host.told);
        // The ad ends, the host hears proceedStart, and the VPAID view is no longer shown.
        assertNull(host.shown(OISvpaidAdView.class));
    }
}
