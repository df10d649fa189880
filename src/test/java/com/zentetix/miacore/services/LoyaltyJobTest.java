/*
 * Starts the app twice from the splash with a logged-in user and reads the points total that the
 * stub server keeps for that user. It then makes a share call through LoyaltyManager and checks
 * both the server total and the value kept in the ObjectStore.
 */
package com.zentetix.miacore.services;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;
import com.zentetix.miacore.utils.LoyaltyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The first screen counts the logged-in user's daily access (once a day); a share is counted too. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyJobTest {
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static long points() throws Exception {
        JSONObject row = Services.data().getJSONObject("loyalty").optJSONObject("u1001");
        // With no row yet there are no points, read as 0.
        return row == null ? 0 : row.getLong("points");
    }

    @Test
    public void aDailyAccessIsCountedOnceADayAndAShareAddsItsPoints() throws Exception {
        android.content.Intent first = AppDriver.startFromSplash(null);
        Services.logIn();
        Activity home = AppDriver.open(first);
        Services.waitFor(() -> points() == 10, "the daily access points " + home.getClass().getSimpleName());

        // A second start on the same day must not add points, and the idle gives any late call
        // time to land before the total is checked.
        first = AppDriver.startFromSplash(null);
        Services.logIn();
        AppDriver.open(first);
        AppDriver.idle(1500);
        assertEquals(10, points());

        HashMap<String, String> share = new HashMap<>();
        share.put("channel", "facebook");
        share.put("content_type", "news");
        share.put("content_id", "n1");
        // The facebook share adds 5 points, taking the total from 10 to 15.
        LoyaltyManager.loyaltyCall(home, share, LoyaltyManager.CallType.SHARE_FACEBOOK);
        Services.waitFor(() -> points() == 15, "the share points");
        // The new total must also be stored locally under loyalty.points, as a string.
        Services.waitFor(() -> "15".equals(new ObjectStore(home).get("loyalty.points", String.class)), "the loyalty center kept");
    }
}
