/*
 * Checks, with the app started from its splash, that debug lines written through Logger are held
 * back and then sent in a single storelog upload. The stub server keeps that upload, and
 * Services.data exposes it.
 */
package com.zentetix.miacore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Beacon log lines are pooled and uploaded together once the pool passes its size (128 bytes). */
@RunWith(RobolectricTestRunner.class)
public class BeaconLogJobTest {
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void linesWaitInThePoolUntilItPassesItsSizeThenGoUpInOneUpload() throws Exception {
        AppDriver.startFromSplash(null);
        String line = "BCN didMonitorRegion() [REGION_ENTERING] : {region=hall, major=1}";   // 65 bytes with its newline
        Logger.onChannel(Channel.DEBUG, line + " #1");
        AppDriver.idle(1000);
        // One line with its suffix comes to about 68 bytes, under the 128-byte limit, so nothing
        // has been uploaded after the idle.
        assertEquals(0, Services.data().getJSONArray("storelog").length());

        // The second line brings the pool to about 136 bytes, past 128, which sends both lines in
        // a single upload.
        Logger.onChannel(Channel.DEBUG, line + " #2");
        Services.waitFor(() -> Services.data().getJSONArray("storelog").length() == 1, "the upload");
        JSONObject upload = Services.data().getJSONArray("storelog").getJSONObject(0);
        assertEquals("ibeacon", upload.getString("scope"));
        assertEquals("app1001", upload.getString("userid"));
        assertTrue(upload.getString("timestamp").matches("\\d{10}"));
        JSONArray lines = upload.getJSONArray("lines");
        // The two lines are checked as the last two and in order, so earlier lines in the same
        // upload do not fail the test.
        assertEquals(line + " #1", lines.getString(lines.length() - 2));
        assertEquals(line + " #2", lines.getString(lines.length() - 1));
    }
}
