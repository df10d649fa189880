/*
 * Tests two code components on screens built from JSON. In the first test, typed text goes to a
 * code_creator that makes a 200 by 200 QR image for an image view. The image's pixels are then
 * decoded with ZXing to prove the text survives the round trip. In the other tests, the button
 * opens the code reader, and scan hands back a result as if a code had been read. That result is
 * shown in the text box and performed, either as a JSON action or as a URL whose fetched answer is
 * an action. The last test reads the server's request log to check that a signed-in user's token
 * goes only with URLs of the app's backend host.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zentetix.miacore.core.QRCodeReaderActivity;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Codes: scanned text reaches the screen and runs as an action (JSON, or a URL whose answer is one); typed text becomes a QR image. */
@RunWith(RobolectricTestRunner.class)
public class CodesJobTest extends ComponentSetTestSupport {

    @Test
    public void theTypedTextBecomesAReadableQrCode() throws Exception {
        // The button is wired twice, in this order: first the field emits its text into gen's
        // set_text, then gen's create runs, so the image is built from the text typed before the
        // click.
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "code_creator").put("uid", "gen")
                                .put("args", new JSONObject().put("type", "QRCODE").put("image_size", "{200,200}")))
                        .put(new JSONObject().put("name", "image_view").put("uid", "img")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "200")))))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "gen", "set_text"))
                        .put(junction("box", "button_press", "gen", "create"))
                        .put(junction("gen", "image", "img", "r_image")));
        AppDriver.addSections(section("cc_codes", "Codes", description));
        Activity screen = AppDriver.openSection("cc_codes");
        View root = screen.getWindow().getDecorView();
        // Waits up to 50 rounds of 100 ms until both the button and the image view exist, since
        // they may not be there right after opening.
        for (int i = 0; i < 50 && (root.findViewWithTag("button") == null || root.findViewWithTag("imageView") == null); i++) AppDriver.idle(100);
        ((EditText) root.findViewWithTag("textfield")).setText("VCODE-12345");
        root.findViewWithTag("button").performClick();
        AppDriver.idle(300);
        ImageView image = root.findViewWithTag("imageView");
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Copies the pixels row by row, with a stride equal to the width, so that
        // RGBLuminanceSource can rebuild the image. HybridBinarizer turns it black and white, and
        // QRCodeReader decodes it, throwing if it finds no QR code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("VCODE-12345", read);
    }

    /** The scanner screen is started for a result; the result is handed back as the device would after a scan. */
    private static void scan(Activity screen, String text) throws Exception {
        // waitForStartedActivity returns the intent started from this screen. receiveResult hands
        // that intent's result back to the screen as RESULT_OK, with the text under SCAN_RESULT.
        screen.getWindow().getDecorView().findViewWithTag("button").performClick();
        Intent scanner = AppDriver.waitForStartedActivity(screen);
        assertEquals(QRCodeReaderActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /** A screen whose button scans a code; the code is shown in its text box and performed. Sections A and B to open. */
    private static Activity openScanScreen() throws Exception {
        // The reader's result goes to two receivers: the text box shows it and scanner performs
        // it.
        JSONObject description = description(new JSONArray()
                        .put(textBox("box"))
                        .put(new JSONObject().put("name", "code_reader").put("uid", "reader"))
                        .put(new JSONObject().put("name", "code_scanner").put("uid", "scanner")))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "reader", "codeReader.show"))
                        .put(junction("reader", "codeReader.result", "box", "textfield_setText"))
                        .put(junction("reader", "codeReader.result", "scanner", "perform")));
        // Sections cc_scan_a and cc_scan_b carry no description. They are there so that
        // show_controller actions have sections to name.
        AppDriver.addSections(section("cc_scan", "Scan", description),
                section("cc_scan_a", "A"),
                section("cc_scan_b", "B"));
        Activity screen = AppDriver.openSection("cc_scan");
        for (int i = 0; i < 50 && screen.getWindow().getDecorView().findViewWithTag("button") == null; i++) AppDriver.idle(100);
        return screen;
    }

    @Test
    public void aScannedCodeIsShownAndItsActionOrTheActionItsUrlAnswersRuns() throws Exception {
        Activity screen = openScanScreen();

        // Performing this JSON action must start an activity whose instance_id extra is cc_scan_a.
        String action = "{\"class\":\"show_controller\",\"args\":{\"instance_id\":\"cc_scan_a\"}}";
        scan(screen, action);
        assertEquals(action, ((EditText) screen.getWindow().getDecorView().findViewWithTag("textfield")).getText().toString());
        assertEquals("cc_scan_a", AppDriver.waitForStartedActivity(screen).getStringExtra("instance_id"));

        // This time the code is a URL. Its answer is performed, and the test expects the then
        // argument to lead to cc_scan_b.
        scan(screen, "http://api.builder.example/components/action.php?task=check_in&then=cc_scan_b");
        assertEquals("cc_scan_b", AppDriver.waitForStartedActivity(screen).getStringExtra("instance_id"));
    }

    @Test
    public void aSignedInUsersTokenGoesOnlyWithAScannedUrlOfTheAppsBackend() throws Exception {
        Activity screen = openScanScreen();
        // Stores a sign-in token, so that the scanner has a token it could attach.
        UserData.getInstance(screen).save(UserData.KEY_TOKEN, "tok-anna");

        // a code of another server: its URL is fetched and its action runs, without the user's token
        scan(screen, "https://content.example/components/action.php?task=visit&then=cc_scan_a");
        assertEquals("cc_scan_a", AppDriver.waitForStartedActivity(screen).getStringExtra("instance_id"));
        scan(screen, "http://api.builder.example/components/action.php?task=check_in&then=cc_scan_b");
        assertEquals("cc_scan_b", AppDriver.waitForStartedActivity(screen).getStringExtra("instance_id"));
        // Exactly two calls to action.php are expected, logged as method then URL, in scan order.
        List<String> calls = StubServerListener.requests("/components/action.php");
        assertEquals(calls.toString(), 2, calls.size());
        // The call to the other host must carry no token=, while the call to api.builder.example
        // must carry token=tok-anna.
        assertTrue(calls.get(0), calls.get(0).startsWith("GET https://content.example/") && !calls.get(0).contains("token="));
        assertTrue(calls.get(1), calls.get(1).startsWith("GET http://api.builder.example/") && calls.get(1).contains("token=tok-anna"));
    }
}
