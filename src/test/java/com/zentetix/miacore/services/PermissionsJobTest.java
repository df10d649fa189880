/*
 * Checks PermissionManager and Utils.callPhone against Robolectric's permission prompts. The
 * answer helper plays the system's part: it takes each started request-permissions intent, records
 * the permission it asks for and sends back a grant or a denial, until no prompt is left. The test
 * denies two permissions for the application. It then checks what a location group request
 * reports, and that the call intent starts only after CALL_PHONE is granted.
 */
package com.zentetix.miacore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;
import com.zentetix.miacore.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A permission group is asked one permission at a time; the answers reach the callback; a call needs CALL_PHONE. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsJobTest {
    /**
     * Asked for after CALL_PHONE on each call attempt; the test answers them but never grants
     * them, and the call goes out without them.
     */
    private static final List<String> NOT_DECLARED = List.of(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP, Manifest.permission.PROCESS_OUTGOING_CALLS);

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Answers each prompt, one permission each, granting those named, as the system does (the
     * result comes back through the activity result, which also ends the prompt); returns the
     * permissions asked in order.
     */
    private static List<String> answer(Activity screen, List<String> grant) throws Exception {
        List<String> asked = new ArrayList<>();
        // Peeks first, so an intent that is not a prompt, such as the call itself, stays in the
        // queue for the caller to read.
        for (Intent prompt; (prompt = shadowOf(screen).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.getAction()); ) {
            shadowOf(screen).getNextStartedActivity();
            String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // Each prompt must ask for exactly one permission.
            assertEquals(1, names.length);
            asked.add(names[0]);
            int[] results = {grant.contains(names[0]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
            // Sending the answer back as an activity result delivers it and ends the prompt, so
            // the next prompt can start.
            shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            AppDriver.idle(100);
        }
        return asked;
    }

    /**
     * Asks to place the call, then presses the positive button of the dialog to confirm it.
     */
    private static void confirmCall(Activity screen, String phone) throws Exception {
        Utils.callPhone(screen, phone);
        AppDriver.idle(200);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(200);
    }

    @Test
    public void groupsAreAskedOneByOneAndACallGoesOutOnlyWithCallPhoneGranted() throws Exception {
        Activity home = AppDriver.open(AppDriver.startFromSplash(null));
        // Only coarse location is denied in the location group, so fine location is already held
        // and only coarse is prompted.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION);

        List<Permission> granted = new ArrayList<>(), denied = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        PermissionManager.getInstance().buildRequest(home, new String[] {Manifest.permission_group.LOCATION},
                (g, yes, no) -> { groups.addAll(g); granted.addAll(yes); denied.addAll(no); });
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION), answer(home, List.of()));
        // Fine location counts as granted without a prompt, and coarse ends up denied by the
        // answer.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), names(granted));
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION), names(denied));
        assertEquals(List.of(), groups);   // a group with a denied permission is not reported as granted

        // Drops the leftover intents, so the prompts from the call are read from an empty queue.
        shadowOf(home).clearNextStartedActivities();
        confirmCall(home, "+39021234567");
        List<String> asked = new ArrayList<>(List.of(Manifest.permission.CALL_PHONE));
        asked.addAll(NOT_DECLARED);
        // With CALL_PHONE denied, it is prompted first, followed by the other call permissions.
        assertEquals(asked, answer(home, List.of()));
        // No ACTION_CALL intent starts when CALL_PHONE is refused.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Once the application holds CALL_PHONE, it is no longer prompted and only the other
        // permissions are asked.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        confirmCall(home, "+39021234567");
        assertEquals(NOT_DECLARED, answer(home, List.of()));
        // The call intent is still queued after the prompts, because answer takes only
        // request-permissions intents.
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+39021234567", call.getDataString());
    }

    /**
     * Reduces Permission objects to their names so they can be compared with the expected lists.
     */
    private static List<String> names(List<Permission> permissions) {
        List<String> out = new ArrayList<>();
        for (Permission p : permissions) out.add(p.name);
        return out;
    }
}
