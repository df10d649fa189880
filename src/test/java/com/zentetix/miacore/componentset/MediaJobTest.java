package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: media: an image list decoded from JSON fills the gallery pager, whose counter follows the page; the mail app. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static JSONObject junction(String sender, String signal, String receiver, String receptor) throws Exception {
        return new JSONObject().put("sender", sender).put("signal", signal).put("receiver", receiver).put("receptor", receptor);
    }

    @Test
    public void aDecodedImageListFillsTheGalleryAndTheCounterFollowsThePage() throws Exception {
        JSONObject description = new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1"))
                .put("components", new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                        .put(new JSONObject().put("name", "json_decoder").put("uid", "dec"))
                        .put(new JSONObject().put("name", "image_gallery").put("uid", "gal")
                                .put("args", new JSONObject().put("images_list_type", "url").put("enable_images_zoom", "true")
                                        .put("layout_params", new JSONObject().put("height", "300")))))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "dec", "r_decode"))
                        .put(junction("dec", "s_array", "gal", "r_images_list")));
        AppDriver.addSections(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", "cc_gallery")
                .put("title", "Gallery").put("title_key", "app_name").put("controller_args", description.toString()));
        Activity screen = AppDriver.openSection("cc_gallery");
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && (root.findViewWithTag("button") == null || root.findViewById(R.id.view_pager) == null); i++) AppDriver.idle(100);
        ((EditText) root.findViewWithTag("textfield")).setText("[\"http://cdn.example/a.jpg\",\"http://cdn.example/b.jpg\",\"http://cdn.example/c.jpg\"]");
        root.findViewWithTag("button").performClick();
        AppDriver.idle(300);
        ViewPager pager = root.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(AppDriver.visibleText(screen).contains("1/3"));
        pager.setCurrentItem(2, false);
        AppDriver.idle(200);
        assertTrue(AppDriver.visibleText(screen).contains("3/3"));
    }

    @Test
    public void theMailAppOpensAMailToTheRecipientItWasGiven() throws Exception {
        JSONObject description = new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1"))
                .put("components", new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                        .put(new JSONObject().put("name", "mail_app").put("uid", "mail")))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "mail", "r_recipient"))
                        .put(junction("box", "button_press", "mail", "r_open")));
        AppDriver.addSections(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", "cc_mail")
                .put("title", "Mail").put("title_key", "app_name").put("controller_args", description.toString()));
        Activity screen = AppDriver.openSection("cc_mail");
        View root = screen.getWindow().getDecorView();
        for (int i = 0; i < 50 && root.findViewWithTag("button") == null; i++) AppDriver.idle(100);
        ((EditText) root.findViewWithTag("textfield")).setText("info@example.org");
        root.findViewWithTag("button").performClick();
        Intent mail = AppDriver.waitForStartedActivity(screen);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());
    }
}
