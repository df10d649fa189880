package com.zentetix.miacore.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as an app embeds the ad player: a RelativeLayout over its video holds the ads,
 * OIS drives them, and the host hears through its ResponseListener what to do with its content.
 * Here it writes down what it was told, plus the tracking events, and waits for the ad server.
 */
final class AdHost implements OISinstreamController.ResponseListener, OISdisplayAdController.ResponseListener {
    static final String ADS = "http://ads.example/ads/";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final RelativeLayout holder = new RelativeLayout(activity);
    final OIS ois;
    final List<String> told = new CopyOnWriteArrayList<>();
    final List<String> tracked = new CopyOnWriteArrayList<>();

    AdHost() throws Exception {
        StubServerListener.ensureStarted();
        activity.setContentView(holder);
        ois = new OIS(activity, holder);
        ois.setTrackingListener(tracked::add);
    }

    /** The instream ads over a 640x360 video. */
    OISinstreamController instream() {
        OISinstreamController ads = ois.instream(this);
        ads.setDimensions(640, 360);
        return ads;
    }

    @Override public void updateProgress(int duration, int position, int bufferPercent) { }
    @Override public void pauseContent(boolean pause) { told.add(pause ? "pauseContent" : "resumeContent"); }
    @Override public void midrollIsActive(boolean active) { }
    @Override public int[] updateDimensions(int width, int height) { return null; }
    @Override public boolean handleClickThru(String url) { return false; }
    @Override public void hideControls() { }
    @Override public void showControls() { }
    @Override public void linearPreparedToPlay() { told.add("linearPreparedToPlay"); }
    @Override public void willShowAd() { told.add("willShowAd"); }
    @Override public void didFailLoad() { told.add("didFailLoad"); }
    @Override public void proceedStart() { told.add("proceedStart"); }
    @Override public void proceedEnd() { told.add("proceedEnd"); }

    /** The first view of this type in the holder, null if none. */
    <T extends View> T find(Class<T> type) {
        return find(holder, type, false);
    }

    /** The first shown view of this type in the holder, null if none. */
    <T extends View> T shown(Class<T> type) {
        return find(holder, type, true);
    }

    static <T extends View> T find(View view, Class<T> type, boolean shownOnly) {
        if (type.isInstance(view) && (!shownOnly || view.isShown())) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, shownOnly);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper (and lets the ad server answer) until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the player's clock run on by ms. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Tracker pings the ad server counted, "ad/event" to count. */
    static Map<String, Integer> pings() {
        try {
            JSONObject o = new JSONObject(StubServerListener.call("GET", "/__stub/ads", null));
            Map<String, Integer> out = new TreeMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                out.put(key, o.getInt(key));
            }
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the ad server counted exactly these pings. */
    static void awaitPings(Map<String, Integer> expected) throws InterruptedException {
        try {
            waitFor("pings", () -> pings().equals(new TreeMap<>(expected)));
        } catch (AssertionError e) {
            throw new AssertionError("expected pings " + new TreeMap<>(expected) + " but the ad server counted " + pings());
        }
    }
}
