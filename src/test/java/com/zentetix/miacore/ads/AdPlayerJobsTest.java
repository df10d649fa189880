/*
 * Exercises the ad player the way a host app drives it. Each test builds an AdHost, or for the
 * preroll at start opens SmartClipActivity from the splash, points ad slots at the test ad
 * server's VAST URLs and starts them. It then drives the media player or the VPAID JavaScript
 * bridge by hand. Results are read from three records: the host callbacks in AdHost.told, the
 * tracking events in AdHost.tracked, and the per-ad ping counts the server reports through
 * awaitPings. reset runs after each test so counts from one test never reach the next, and once
 * and playVideo are shared with AdPlayerRulesTest.
 */
package com.zentetix.miacore.ads;

import static com.zentetix.miacore.ads.AdHost.ADS;
import static com.zentetix.miacore.ads.AdHost.advance;
import static com.zentetix.miacore.ads.AdHost.awaitPings;
import static com.zentetix.miacore.ads.AdHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.view.OIScloseButtonView;
import com.peltevel.android.view.OISdisplayAdView;
import com.peltevel.android.view.OISlinearAdView;
import com.peltevel.android.view.OISoverlayAdView;
import com.peltevel.android.view.OISvpaidAdView;
import com.peltevel.android.view.OISwebView;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.SmartClipActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** The ad player's jobs, driven as a host app drives it, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdPlayerJobsTest {

    @After
    public void reset() throws Exception {
        // The server keeps its request log and ping counts between tests, and awaitPings waits for
        // exact equality, so leftovers from an earlier test would make the next one time out.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Builds an expected ping map in the server's "ad/event" key form with each count at 1:
     * once("linear", "start", "complete") gives linear/start=1 and linear/complete=1.
     */
    static Map<String, Integer> once(String ad, String... events) {
        Map<String, Integer> m = new TreeMap<>();
        for (String e : events) m.put(ad + "/" + e, 1);
        return m;
    }

    /** Waits for the video the player started, then plays it to its end as the media player would. */
    static void playVideo(OISlinearAdView video, String url) throws Exception {
        ShadowVideoView media = shadowOf(video);
        // The player sets the video path only after the VAST answer arrives, so the test polls for
        // it before checking the media URL.
        waitFor("the ad video", () -> media.getVideoPath() != null);
        assertEquals(url, media.getVideoPath());
        assertTrue(video.isShown());
        // The shadow video never plays by itself, so the test gives it a 20 s duration and fires
        // onPrepared as the media player would.
        media.setDuration(20000);
        media.getOnPreparedListener().onPrepared(null);
        // For a 20 s video the quartiles fall at 5, 10 and 15 s. The seeks to 5.5, 10.5 and 15.5 s
        // each pass one mark, and the 300 ms advance lets the player's clock read the new position
        // and send that quartile.
        for (int position : new int[] {5500, 10500, 15500}) {
            video.seekTo(position);
            advance(300);
        }
        // Firing completion is what sends the complete tracker and ends the ad.
        media.getOnCompletionListener().onCompletion(null);
    }

    @Test
    public void prerollAtAppStartPlaysTrackersReachTheServerThenTheAppGoesOn() throws Exception {
        // Turns on the ad at app start and points it at the linear VAST answer, so the splash
        // hands over to the clip player.
        StubServerListener.call("POST", "/__stub/patch?name=settings",
                "{\"settings\":{\"app_std_smart_clip_adv\":\"YES\",\"app_std_smart_clip_adv_url\":\"" + ADS + "vast?ad=linear\"}}");
        Intent clip = AppDriver.startFromSplash(null);
        assertEquals(SmartClipActivity.class.getName(), clip.getComponent().getClassName());
        Activity player = AppDriver.open(clip);

        // There is no AdHost here, so the video view is found by searching the player activity's
        // whole decor view.
        OISlinearAdView video = AdHost.find(player.getWindow().getDecorView(), OISlinearAdView.class, false);
        playVideo(video, "http://ads.example/ads/media/spring-sale.mp4");
        View area = ((ViewGroup) video.getParent()).getChildAt(0);   // the ad's area: the background behind the video
        DisplayMetrics screen = player.getResources().getDisplayMetrics();
        // The ad's background area is laid out to the screen's full pixel width and height.
        assertEquals(Arrays.asList(screen.widthPixels, screen.heightPixels), Arrays.asList(area.getLayoutParams().width, area.getLayoutParams().height));

        awaitPings(once("linear", "creativeView", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"));
        assertFalse("the ad is gone", video.isShown());
        // After the ad the player starts the navigation activity returned by NavigationHelper and
        // finishes itself.
        Intent next = AppDriver.waitForStartedActivity(player);
        assertEquals(NavigationHelper.getNavActivity().getName(), next.getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void wrapperChainTrackersAddUpAndBrokenWrapperEndsSlotWithError() throws Exception {
        AdHost host = new AdHost();
        // hops=2 puts two wrapper answers in front of the linear ad. Each wrapper's own trackers
        // fire as the ad plays, and they cover only impression, start, midpoint and complete.
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=wrapper&hops=2&to=linear"});
        OISinstreamController ads = host.instream();
        ads.start();

        playVideo(host.find(OISlinearAdView.class), "http://ads.example/ads/media/spring-sale.mp4");

        Map<String, Integer> expected = once("linear", "creativeView", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
        expected.putAll(once("wrapper2", "impression", "start", "midpoint", "complete"));
        expected.putAll(once("wrapper1", "impression", "start", "midpoint", "complete"));
        awaitPings(expected);
        // The host's tracking listener hears each inline event once and in order, with no extra
        // entries for the wrapper pings.
        assertEquals(Arrays.asList("creativeView", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"), host.tracked);
        assertEquals(Arrays.asList("willShowAd", "proceedStart"), host.told);

        StubServerListener.call("POST", "/__stub/reset", null);
        host.told.clear();
        // The same controller is reused. The server counts, told and the preroll list are all
        // cleared so that the second start is judged on its own.
        host.ois.getConfig().clearPrerolls();
        // to=refused ends the chain without an ad, so each wrapper sends its error tracker, the
        // host hears didFailLoad then proceedStart, and no video is shown.
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=wrapper&hops=2&to=refused"});
        ads.start();

        waitFor("the slot to end", () -> host.told.contains("proceedStart"));
        Map<String, Integer> errors = once("wrapper2", "error");
        errors.putAll(once("wrapper1", "error"));
        awaitPings(errors);
        assertEquals(Arrays.asList("didFailLoad", "proceedStart"), host.told);
        assertNull(host.shown(OISlinearAdView.class));
    }

    @Test
    public void overlayShowsAndClosesClickThroughAsksThenOpensTheSite() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().setOverlay(new String[] {ADS + "vast?ad=overlay"});
        OISinstreamController ads = host.instream();
        ads.start();   // no prerolls: the content starts, the overlay follows after its delay
        assertEquals(Arrays.asList("proceedStart"), host.told);
        // getOverlayDelay is in seconds, so it is multiplied by 1000 for the looper's
        // milliseconds.
        advance(host.ois.getConfig().getOverlayDelay() * 1000L);
        waitFor("the overlay", () -> host.shown(OISoverlayAdView.class) != null);
        // The regular expression keeps only the src attribute value from the HTML loaded into the
        // overlay.
        assertEquals("http://ads.example/ads/media/newsletter-banner.png",
                shadowOf(host.find(OISoverlayAdView.class)).getLastLoadDataWithBaseURL().data.replaceAll(".*src=\"([^\"]*)\".*", "$1"));
        awaitPings(once("overlay", "start"));

        waitFor("its close button", () -> host.shown(OIScloseButtonView.class) != null);
        host.shown(OIScloseButtonView.class).performClick();
        // Closing removes the overlay view from the holder rather than only hiding it, since find
        // looks at every view, shown or not.
        assertNull("closed", host.find(OISoverlayAdView.class));

        // The overlay is configured again and the controller restarted to bring up a second
        // overlay on the same host.
        host.ois.getConfig().setOverlay(new String[] {ADS + "vast?ad=overlay"});
        ads.start();
        advance(host.ois.getConfig().getOverlayDelay() * 1000L);
        waitFor("the overlay again", () -> host.shown(OISoverlayAdView.class) != null);
        awaitPings(Map.of("overlay/start", 2));   // its ping reaches the server in this test, not in the next one
        // An ACTION_UP at 10,10 on the overlay counts as a click-through.
        host.find(OISoverlayAdView.class).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("Open website?", shadowOf(ask).getMessage().toString());
        // The player asks first, and no site view exists while the question is open.
        assertNull("nothing opens before the answer", host.find(OISwebView.class));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the player 100 ms of looper time to build the site view after the answer.
        advance(100);

        // The site view holds a WebView, which is found inside it to read the URL it loaded.
        WebView site = AdHost.find(host.shown(OISwebView.class), WebView.class, false);
        assertEquals("http://ads.example/ads/landing?ad=overlay", shadowOf(site).getLastLoadedUrl());
        assertNull("the overlay closes", host.find(OISoverlayAdView.class));
        // Opening the site tells the host to pause its content, so pauseContent is the last entry
        // in told.
        assertEquals("pauseContent", host.told.get(host.told.size() - 1));
    }

    @Test
    public void vpaidBridgeEventsFireTheirTrackers() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=vpaid"});
        host.instream().start();

        waitFor("the VPAID view", () -> host.find(OISvpaidAdView.class) != null);
        ShadowWebView page = shadowOf(host.find(OISvpaidAdView.class));
        String html = page.getLastLoadDataWithBaseURL().data;
        // The loaded page pulls in the creative's script and calls SCvpaid once the page has
        // loaded.
        assertTrue(html, html.contains("src='http://ads.example/ads/media/quiz-vpaid.js'") && html.contains("onLoad='SCvpaid()'"));
        // The test calls the JavaScript interface registered under this name directly, as the
        // creative's script would.
        OISvpaidInterface bridge = (OISvpaidInterface) page.getJavascriptInterface("OISvpaidInterface");

        bridge.onAdLoaded();
        advance(10);
        // After onAdLoaded and 10 ms of looper time the player asks the creative to start through
        // a javascript: URL.
        assertEquals("javascript:SCvpaidInstance.startAd();", page.getLastLoadedUrl());
        bridge.onStartAd();
        bridge.onAdImpression();
        bridge.onAdVideoStart();
        bridge.onAdVideoFirstQuartile();
        bridge.onAdVideoMidpoint();
        bridge.onAdUserAcceptInvitation();
        bridge.onAdVideoThirdQuartile();
        bridge.onAdVideoComplete();
        // onStopAd ends the ad, and the slot then closes with proceedStart.
        bridge.onStopAd();
        advance(10);

        // Each bridge call is counted once at the server, and acceptInvitation has its own
        // tracker.
        awaitPings(once("vpaid", "creativeView", "impression", "start", "firstQuartile", "midpoint", "acceptInvitation", "thirdQuartile", "complete"));
        assertEquals(Arrays.asList("willShowAd", "proceedStart"), host.told);
    }

    @Test
    public void mraidCalendarEventOpensAtTheAdsTimes() throws Exception {
        AdHost host = new AdHost();
        host.ois.getConfig().addPreroll(new String[] {ADS + "vast?ad=vpaid"});
        host.instream().start();
        waitFor("the VPAID view", () -> host.find(OISvpaidAdView.class) != null);
        OISvpaidInterface bridge = (OISvpaidInterface) shadowOf(host.find(OISvpaidAdView.class)).getJavascriptInterface("OISvpaidInterface");

        // A date-only start is still accepted, and the event title is the URL-decoded summary.
        bridge.onAdInteraction("MRAID_CALENDAR?summary=Spring%20sale&start=2030-05-01");
        assertEquals("Spring sale", shadowOf(host.activity).getNextStartedActivity().getStringExtra("title"));
        bridge.onAdInteraction("MRAID_CALENDAR?summary=Spring%20sale&start=2030-05-01T10%3A30%3A00%2B02%3A00&end=2030-05-01T12%3A00%3A00%2B02%3A00");
        Intent event = shadowOf(host.activity).getNextStartedActivity();
        // Offset times are turned into UTC epoch milliseconds: 10:30 at +02:00 becomes 08:30Z, and
        // 12:00 at +02:00 becomes 10:00Z.
        assertEquals(Instant.parse("2030-05-01T08:30:00Z").toEpochMilli(), event.getLongExtra("beginTime", 0));
        assertEquals(Instant.parse("2030-05-01T10:00:00Z").toEpochMilli(), event.getLongExtra("endTime", 0));
    }

    @Test
    public void displayAdFromNonXmlBody() throws Exception {
        AdHost host = new AdHost();
        // The display URL answers with a body that is not XML, and the player shows it as HTML.
        host.ois.display(host).load(ADS + "display");

        waitFor("the display ad", () -> host.find(OISdisplayAdView.class) != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(host.find(OISdisplayAdView.class)).getLastLoadDataWithBaseURL();
        // The base URL is the ad server's path, so relative references in the page resolve against
        // it.
        assertEquals(ADS, page.baseUrl);
        assertTrue(page.data, page.data.contains("<p>Spring sale: 20% off everything this week")
                && page.data.contains("<img src=\"http://ads.example/ads/media/display-banner.png\""));
        // A display ad tells the host only willShowAd, with no proceedStart because there is no
        // content slot.
        assertEquals(Arrays.asList("willShowAd"), host.told);

        OISdisplayAdView view = host.find(OISdisplayAdView.class);
        // The WebView client claims the link (true) and starts an ACTION_VIEW intent for it
        // instead of loading it inside the ad.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://ads.example/ads/landing?ad=display"));
        Intent site = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("a followed link opens in the browser", Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://ads.example/ads/landing?ad=display", site.getDataString());
        assertTrue("the ad stays", view.isShown());
    }
}
