/*
 * Robolectric tests of how actions run: an NDEF tag delivered to the open news screen through
 * onNewIntent, and a call to ActionDataManager.executeAction that posts a local notification. Each
 * test opens a section in a fresh process and drains the screens it has already started, so the
 * next started intent can only come from the action. The helpers action and notifications are
 * package-visible and reused by ActionsRulesTest. The first parses action JSON into a map with
 * Gson, and the second reads every notification posted to the application's NotificationManager
 * through its Robolectric shadow.
 */
package com.zentetix.miacore.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ActionDataManager;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.core.NewsListActivity;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** An NFC tag's action runs on the open screen; an action due now posts a local notification that opens the splash. */
@RunWith(RobolectricTestRunner.class)
public class ActionsJobTest {

    @After
    public void resetBackend() throws Exception {
        // Runs after every test so that settings patched through StubServerListener do not leak
        // into the next test.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void nfcTextRecordRunsItsActionOnTheOpenScreen() throws Exception {
        Activity news = Navigation.openSection("news_1");
        // Without this drain, waitForStartedActivity could return a screen the news section
        // started while loading instead of the one the tag starts.
        Navigation.drain(news);
        // The action names only a target_url; the test expects it to open as an ACTION_VIEW intent
        // whose data is that URL.
        String action = "{\"action_id\":\"nfc1\",\"args\":{\"target_url\":\"https://www.example.org/promo\"}}";
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", action))});
        ((NFCBaseActivity) news).onNewIntent(tag);
        Intent opened = AppDriver.waitForStartedActivity(news);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.org/promo", opened.getDataString());
    }

    @Test
    public void nfcTagWithoutATextRecordIsIgnoredAndLaterTagsStillRun() throws Exception {
        Activity news = Navigation.openSection("news_1");
        Navigation.drain(news);
        ((NFCBaseActivity) news).onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createUri("https://www.example.org/poster"))}));
        // Gives the URI-only tag time to be handled before checking that it started nothing.
        AppDriver.idle(200);
        assertEquals(null, shadowOf(news).getNextStartedActivity());
        // A second tag after the ignored one shows that ignoring a tag leaves later tags working.
        String action = "{\"action_id\":\"nfc2\",\"args\":{\"target_url\":\"https://www.example.org/next\"}}";
        ((NFCBaseActivity) news).onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", action))}));
        assertEquals("https://www.example.org/next", AppDriver.waitForStartedActivity(news).getDataString());
    }

    @Test
    public void nfcPlainTextTagIsIgnoredAndATextActionFollowedByAnotherRecordRunsOnce() throws Exception {
        Activity news = Navigation.openSection("news_1");
        Navigation.drain(news);
        ((NFCBaseActivity) news).onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "Welcome to the museum"))}));
        // The earlier tag held plain text that is not action JSON. This message holds the action
        // as a text record followed by a URI record.
        String action = "{\"action_id\":\"nfc3\",\"args\":{\"target_url\":\"https://www.example.org/once\"}}";
        ((NFCBaseActivity) news).onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", action), NdefRecord.createUri("https://www.example.org/poster"))}));
        assertEquals("https://www.example.org/once", AppDriver.waitForStartedActivity(news).getDataString());
        // After a further idle, no second start shows that the extra record did not run the action
        // again.
        AppDriver.idle(200);
        assertEquals(null, shadowOf(news).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> action(String json) {
        // Gson fills an untyped map, so JSON numbers come back as Double. For example, 9 becomes
        // 9.0, which the numeric-id test depends on.
        return new Gson().fromJson(json, HashMap.class);
    }

    static List<Notification> notifications() {
        // Reads through the application rather than a given activity, so it sees notifications
        // posted from any screen in the test.
        return shadowOf((NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void actionDueNowPostsANotificationOnTheAppChannelThatOpensTheSplashWithTheSection() throws Exception {
        Activity news = Navigation.openSection("news_1");
        Lists.waitForRows(((PullToRefreshListView) news.findViewById(R.id.pull_refresh_list)).getRefreshableView(), 10);   // its load has ended before the new start below
        // args.action_id n2 is the id the news screen later opens with. The daily repeat rule and
        // app_id app1001 let this first run pass the rules that ActionsRulesTest checks.
        ActionDataManager.executeAction(news, action("{\"action_id\":\"a7\",\"args\":{\"controller_class\":\"news\",\"action_id\":\"n2\","
                + "\"alert_title\":\"Hot news\",\"alert_body\":\"Read it now\"},"
                + "\"schedule\":{\"repeat_rule\":{\"type\":\"d\",\"value\":\"1\"}},\"app_policy\":{\"app_rule\":{\"app_id\":\"app1001\"}}}"));
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The channel id must also be registered on the manager, otherwise the notification could
        // not show on current Android versions.
        assertEquals("norrania__channel", notification.getChannelId());
        NotificationManager manager = (NotificationManager) news.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(manager.getNotificationChannel("norrania__channel") != null);
        assertEquals("Hot news", notification.extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent unwraps the PendingIntent, so the test can replay what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppSplashActivity.class.getName(), tap.getComponent().getClassName());
        // Only the extras are carried into a blank intent, so the splash has to route from the
        // extras alone: first to AppTabBarActivity, which then pushes the news screen.
        Intent navigation = AppDriver.startFromSplash(new Intent().putExtras(tap.getExtras()));
        assertEquals(AppTabBarActivity.class.getName(), navigation.getComponent().getClassName());
        Intent pushed = AppDriver.waitForStartedActivity(AppDriver.open(navigation));
        assertEquals(NewsListActivity.class.getName(), pushed.getComponent().getClassName());
        // String.valueOf accepts the id extra whatever type it was stored as.
        assertEquals("n2", String.valueOf(pushed.getExtras().get("id")));
    }

    @Test
    public void actionWhoseIdIsANumberStillPostsItsNotification() throws Exception {
        Activity news = Navigation.openSection("news_1");
        Navigation.drain(news);
        // The inner action_id is the number 9, which Gson reads as a Double, not a String.
        ActionDataManager.executeAction(news, action("{\"action_id\":\"a9\",\"args\":{\"controller_class\":\"news\",\"action_id\":9,"
                + "\"alert_title\":\"Hot news\",\"alert_body\":\"Read it now\"},\"app_policy\":{\"app_rule\":{\"app_id\":\"app1001\"}}}"));
        assertEquals(1, notifications().size());
        assertEquals("Hot news", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
