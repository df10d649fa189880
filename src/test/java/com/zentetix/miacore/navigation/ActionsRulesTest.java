/*
 * Tests the rules that decide whether ActionDataManager.executeAction posts anything: the app_id
 * in app_policy, the repeat rule, the last-run time kept by SettingsManager, and whether a screen
 * is visible. They also test the ActionsDateUtils interval checks directly. notice builds each
 * action's JSON and uses the static posts counter, so every notice gets its own inner id.
 */
package com.zentetix.miacore.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zentetix.miacore.core.ActionDataManager;
import com.zentetix.miacore.core.ActionsDateUtils;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules actions rest on: the app policy, the repeat rule and the time of the last run. */
@RunWith(RobolectricTestRunner.class)
public class ActionsRulesTest {
    /**
     * Millisecond durations, used to move a last-run time into the past.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    @After
    public void resetBackend() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Only ever incremented and never reset, so inner ids stay distinct across every test in the
     * class.
     */
    private static int posts;

    /** An action posting a notice; each call's notice has its own id, so a second post shows as a second notice. */
    private static String notice(String id, String appId, String repeat) {
        // Worked example: with posts at 2, notice("x3", "app1001", rule) gives args.action_id
        // "n3". A null appId leaves out app_policy entirely.
        return "{\"action_id\":\"" + id + "\",\"args\":{\"controller_class\":\"news\",\"action_id\":\"n" + (++posts) + "\",\"alert_title\":\"T\",\"alert_body\":\"B\"}"
                + (appId == null ? "" : ",\"app_policy\":{\"app_rule\":{\"app_id\":\"" + appId + "\"}}")
                + ",\"schedule\":{\"repeat_rule\":" + repeat + "}}";
    }

    @Test
    public void actionRunsOnlyForThisAppAndNotAgainBeforeItsRepeatIntervalAndRecordsItsRunInMilliseconds() throws Exception {
        Activity news = Navigation.openSection("news_1");
        // Both a foreign app_id (app2002) and no app_policy at all post nothing, and a last-run
        // time of 0 shows that no run was recorded.
        ActionDataManager.executeAction(news, ActionsJobTest.action(notice("x1", "app2002", "{\"type\":\"d\",\"value\":\"1\"}")));
        ActionDataManager.executeAction(news, ActionsJobTest.action(notice("x2", null, "{\"type\":\"d\",\"value\":\"1\"}")));
        assertEquals(0, ActionsJobTest.notifications().size());
        assertEquals(0, SettingsManager.getInstance().getActionLastExecute("x1"));

        // The recorded run must fall between before and now, which a value in seconds would not.
        long before = System.currentTimeMillis();
        ActionDataManager.executeAction(news, ActionsJobTest.action(notice("x3", "app1001", "{\"type\":\"d\",\"value\":\"1\"}")));
        assertEquals(1, ActionsJobTest.notifications().size());
        long last = SettingsManager.getInstance().getActionLastExecute("x3");
        assertTrue(last + " vs " + before, last >= before && last <= System.currentTimeMillis());

        // The same action id x3 run again within its one-day interval adds no notification.
        ActionDataManager.executeAction(news, ActionsJobTest.action(notice("x3", "app1001", "{\"type\":\"d\",\"value\":\"1\"}")));
        assertEquals(1, ActionsJobTest.notifications().size());

        // with no screen shown nothing is posted, and the action stays due
        UIService.setVisibleActivity(null);
        ActionDataManager.executeAction(news, ActionsJobTest.action(notice("x4", "app1001", "{\"type\":\"d\",\"value\":\"1\"}")));
        assertEquals(1, ActionsJobTest.notifications().size());
        assertEquals(0, SettingsManager.getInstance().getActionLastExecute("x4"));
    }

    @Test
    public void repeatRangesPassOnlyOnceTheirIntervalHasGone() {
        long now = System.currentTimeMillis();
        // A last run of 0 counts as never run, so the action is due at once.
        assertTrue(ActionsDateUtils.canExecuteDayly(0, "1"));
        assertFalse(ActionsDateUtils.canExecuteDayly(now, "1"));
        assertTrue(ActionsDateUtils.canExecuteDayly(now - 2 * DAY, "1"));
        assertFalse(ActionsDateUtils.canExecuteWeekly(now, "1"));
        // Weekly with value 2 means 14 days, so a last run 15 days ago passes.
        assertTrue(ActionsDateUtils.canExecuteWeekly(now - 15 * DAY, "2"));
        assertFalse(ActionsDateUtils.canExecuteMonthly(now, "1"));
        assertTrue(ActionsDateUtils.canExecuteMonthly(now - 40 * DAY, "1"));
        assertFalse(ActionsDateUtils.canExecuteInHourRange(now, "2"));
        // Three hours and a minute is past a two-hour range, while a run right now is not.
        assertTrue(ActionsDateUtils.canExecuteInHourRange(now - 3 * HOUR - MINUTE, "2"));
        assertFalse(ActionsDateUtils.canExecuteInMinutesRange(now, "10"));
        assertTrue(ActionsDateUtils.canExecuteInMinutesRange(now - 25 * MINUTE, "20"));
        assertFalse(ActionsDateUtils.canExecuteInSecondsRange(now, "30"));
        // Three minutes have passed against a 30-second range.
        assertTrue(ActionsDateUtils.canExecuteInSecondsRange(now - 3 * MINUTE, "30"));
    }

    @Test
    public void repeatIntervalsLongerThanTheNextUnitAreNotCutShort() {
        long now = System.currentTimeMillis();
        // 300 seconds is five minutes, so a run two minutes ago must still block. The interval is
        // not cut down to whole minutes.
        assertFalse(ActionsDateUtils.canExecuteInSecondsRange(now - 2 * MINUTE, "300"));
        // 180 minutes is three hours and 72 hours is three days, so runs two hours and two days
        // ago stay blocked.
        assertFalse(ActionsDateUtils.canExecuteInMinutesRange(now - 2 * HOUR, "180"));
        assertFalse(ActionsDateUtils.canExecuteInHourRange(now - 2 * DAY, "72"));
    }
}
