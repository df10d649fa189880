package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: utility components wired by junctions: a text box's text goes through string_conversion and back. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static JSONObject junction(String sender, String signal, String receiver, String receptor) throws Exception {
        return new JSONObject().put("sender", sender).put("signal", signal).put("receiver", receiver).put("receptor", receptor);
    }

    @Test
    public void theButtonCapitalizesTheTypedTextThroughStringConversion() throws Exception {
        JSONObject description = new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1"))
                .put("components", new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                        .put(new JSONObject().put("name", "string_conversion").put("uid", "conv")
                                .put("args", new JSONObject().put("conversion_type", "capitalized"))))
                .put("junctions", new JSONArray()
                        .put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "conv", "convert"))
                        .put(junction("conv", "value", "box", "textfield_setText")));
        AppDriver.addSections(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", "cc_utils")
                .put("title", "Utilities").put("title_key", "app_name").put("controller_args", description.toString()));
        Activity screen = AppDriver.openSection("cc_utils");
        for (int i = 0; i < 50 && screen.getWindow().getDecorView().findViewWithTag("button") == null; i++) AppDriver.idle(100);
        EditText field = screen.getWindow().getDecorView().findViewWithTag("textfield");
        field.setText("hello world");
        screen.getWindow().getDecorView().findViewWithTag("button").performClick();
        AppDriver.idle(300);
        assertEquals("Hello world", field.getText().toString());
    }
}
