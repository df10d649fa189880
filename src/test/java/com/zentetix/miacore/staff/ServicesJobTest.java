/*
 * Exercises the services section on Robolectric: the paged list, a service's detail screen with
 * its form and photo buttons, and a photo upload once logged in. Each screen is opened from the
 * intent the previous one started, and asynchronous work is awaited by polling with
 * AppDriver.idle. Uploads are checked in the services data the stub server stores, and the server
 * is reset after each test.
 */
package com.zentetix.miacore.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ServiceDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The services list, a service's detail, its request form and a photo upload when logged in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void serviceDetailOpensItsFormAndUploadsAPhotoWhenLoggedIn() throws Exception {
        Activity services = StaffTestSupport.openSection("ServicesListActivity", "services_1");
        ListView list = StaffTestSupport.list(services);
        // The first page holds 10 rows; scrolling to the end loads the next page, which adds one
        // more.
        assertEquals(10, Lists.waitForRows(list, 10));
        Lists.scrollToEnd(list);
        assertEquals(11, Lists.waitForRows(list, 11));

        // Tapping the first row, at the header offset and with its item id, starts that service's
        // detail screen.
        list.performItemClick(list.getChildAt(0), list.getHeaderViewsCount(), Lists.rows(list).getItemId(0));
        Intent detailIntent = shadowOf(services).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        Activity detail = AppDriver.open(detailIntent);
        // The detail fills in after a server reply, so this polls for up to about five seconds
        // until the service name appears.
        for (int i = 0; i < 50 && !AppDriver.visibleText(detail).contains("Massage"); i++) AppDriver.idle(100);
        assertTrue(AppDriver.visibleText(detail).toString(), AppDriver.visibleText(detail).contains("Massage"));

        // one button per server form; it opens the form screen for this service
        ViewGroup forms = (ViewGroup) detail.findViewById(R.id.form_page_button);
        // form_page_button gets one child for each form the server lists for the service, and this
        // service has one.
        assertEquals(1, forms.getChildCount());
        forms.getChildAt(0).performClick();
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertNotNull(form);
        // The request_type extra tells the form screen which kind of request it sends.
        assertEquals("service_request", form.getStringExtra("request_type"));

        // logged in, the photo picked is uploaded to the service; the rebuilt screen keeps one form button
        StaffTestSupport.login("anna.rossi@example.com", "Secret-42");
        ViewGroup photo = (ViewGroup) detail.findViewById(R.id.take_photo_button);
        photo.getChildAt(0).performClick();
        // The photo button starts a chooser for a result, and the picked image is simulated by
        // answering with a file Uri.
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        File image = File.createTempFile("photo", ".jpg");
        // A small temporary .jpg file is written so the chooser's answer points at a file that
        // exists.
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        JSONArray uploaded = new JSONArray();
        // Polls the stored services data up to 50 times until the first service has an uploaded
        // image.
        for (int i = 0; i < 50 && uploaded.length() == 0; i++) {
            AppDriver.idle(100);
            uploaded = StaffTestSupport.data().getJSONArray("services").getJSONObject(0).getJSONArray("ugc_images");
        }
        assertEquals(1, uploaded.length());
        assertEquals("Anna Rossi", uploaded.getJSONObject(0).getString("username"));
        // This idle lets the screen rebuild after the upload before the check that form buttons
        // were not added a second time.
        AppDriver.idle(1500);
        assertEquals(1, forms.getChildCount());
    }

    @Test
    public void aPageLoadKeepsTheListWhereTheUserScrolled() throws Exception {
        ListView list = StaffTestSupport.list(StaffTestSupport.openSection("ServicesListActivity", "services_1"));
        assertEquals(10, Lists.waitForRows(list, 10));
        // setSelection(6) moves the first visible row past the top, giving a scroll position the
        // page load must keep.
        list.setSelection(6);
        AppDriver.idle(100);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        Lists.scrollToEnd(list);
        assertEquals(11, Lists.waitForRows(list, 11));
        AppDriver.idle(100);
        // Loading the next page must leave the first visible row where it was, not jump the list.
        assertEquals(first, list.getFirstVisiblePosition());
    }

    @Test
    public void theRebuiltDetailShowsTheAddressOnceAfterAPhotoUpload() throws Exception {
        AppDriver.startFromSplash(null);
        AppDriver.network(true);
        // The detail is opened directly with the service's uniqueid extra, after the app has
        // started from its splash screen.
        Activity detail = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ServiceDetailActivity.class).putExtra("uniqueid", "sv_1"));
        TextView address = (TextView) detail.findViewById(R.id.address);
        for (int i = 0; i < 50 && address.getText().length() == 0; i++) AppDriver.idle(100);
        // The address is the street and the city joined by " , ".
        assertEquals("Via Roma 1 , Milano", address.getText().toString());

        StaffTestSupport.login("anna.rossi@example.com", "Secret-42");
        ((ViewGroup) detail.findViewById(R.id.take_photo_button)).getChildAt(0).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        File image = File.createTempFile("photo", ".jpg");
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A second getservices.php request shows the detail reloading after the upload, and the
        // following idle lets the rebuilt screen settle.
        for (int i = 0; i < 50 && StubServerListener.requests("getservices.php").size() < 2; i++) AppDriver.idle(100);
        AppDriver.idle(1500);
        // After the rebuild the address must read the same, not repeated.
        assertEquals("Via Roma 1 , Milano", address.getText().toString());
    }
}
