package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: codes: the code creator turns typed text into a QR image shown by an image view. */
@RunWith(RobolectricTestRunner.class)
public class CodesJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static JSONObject junction(String sender, String signal, String receiver, String receptor) throws Exception {
        return new JSONObject().put("sender", sender).put("signal", signal).put("receiver", receiver).put("receptor", receptor);
    }

    @Test
    public void theTypedTextBecomesAReadableQrCode() throws Exception {
        JSONObject description = new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1"))
                .put("components", new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                        .put(new JSONObject().put("name", "code_creator").put("uid", "gen")
                                .put("args", new JSONObject().put("type", "QRCODE").put("image_size", "{200,200}")))
                        .put(new JSONObject().put("name", "image_view").put("uid", "img")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "200")))))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "gen", "set_text"))
                        .put(junction("box", "button_press", "gen", "create"))
                        .put(junction("gen", "image", "img", "r_image")));
        AppDriver.addSections(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", "cc_codes")
                .put("title", "Codes").put("title_key", "app_name").put("controller_args", description.toString()));
        Activity screen = AppDriver.openSection("cc_codes");
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && (root.findViewWithTag("button") == null || root.findViewWithTag("imageView") == null); i++) AppDriver.idle(100);
        ((EditText) root.findViewWithTag("textfield")).setText("VCODE-12345");
        root.findViewWithTag("button").performClick();
        AppDriver.idle(300);
        ImageView image = root.findViewWithTag("imageView");
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("VCODE-12345", read);
    }
}
