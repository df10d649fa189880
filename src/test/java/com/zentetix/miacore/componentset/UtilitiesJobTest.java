package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: utility components wired by junctions: a text box's text goes through string_conversion and back; the timer; the progress bar. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static JSONObject junction(String sender, String signal, String receiver, String receptor) throws Exception {
        return new JSONObject().put("sender", sender).put("signal", signal).put("receiver", receiver).put("receptor", receptor);
    }

    /** Opens a container of a text box "box" and the given components, once the box is shown. */
    private static View screen(String instanceId, JSONObject component, JSONArray junctions) throws Exception {
        JSONObject description = new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1"))
                .put("components", new JSONArray()
                        .put(new JSONObject().put("name", "text_button").put("uid", "box")
                                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50"))))
                        .put(component))
                .put("junctions", junctions);
        AppDriver.addSections(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", instanceId)
                .put("title", "Utilities").put("title_key", "app_name").put("controller_args", description.toString()));
        Activity screen = AppDriver.openSection(instanceId);
        for (int i = 0; i < 50 && screen.getWindow().getDecorView().findViewWithTag("button") == null; i++) AppDriver.idle(100);
        return screen.getWindow().getDecorView();
    }

    @Test
    public void theButtonCapitalizesTheTypedTextThroughStringConversion() throws Exception {
        View root = screen("cc_utils", new JSONObject().put("name", "string_conversion").put("uid", "conv")
                        .put("args", new JSONObject().put("conversion_type", "capitalized")),
                new JSONArray().put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "conv", "convert"))
                        .put(junction("conv", "value", "box", "textfield_setText")));
        EditText field = root.findViewWithTag("textfield");
        field.setText("hello world");
        root.findViewWithTag("button").performClick();
        AppDriver.idle(300);
        assertEquals("Hello world", field.getText().toString());
    }

    @Test
    public void theTimerSignalsOnTheMainThreadAndPlayPauseGoesOnFromThePausedValue() throws Exception {
        View root = screen("cc_timer", new JSONObject().put("name", "timer").put("uid", "t")
                        .put("args", new JSONObject().put("initial_value", "0").put("final_value", "9").put("interval", "1")),
                new JSONArray().put(junction("box", "button_press", "t", "r_play_pause"))
                        .put(junction("t", "s_value", "box", "textfield_setText")));
        EditText field = root.findViewWithTag("textfield");
        View button = root.findViewWithTag("button");
        button.performClick();   // play: the first tick comes at once, on the Timer's thread
        Thread.sleep(300);
        assertEquals("", field.getText().toString());   // the view was not touched off the main thread
        for (int i = 0; i < 150 && !field.getText().toString().equals("1.0"); i++) AppDriver.idle(20);
        button.performClick();   // pause
        AppDriver.idle(1300);
        assertEquals("1.0", field.getText().toString());
        button.performClick();   // play again: the next value, not the start
        AppDriver.idle(100);
        assertEquals("2.0", field.getText().toString());
    }

    @Test
    public void theProgressBarTakesItsMinimumCompletesAndResets() throws Exception {
        View root = screen("cc_progress", new JSONObject().put("name", "progress_bar").put("uid", "bar")
                        .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "20"))),
                new JSONArray().put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "bar", "r_min"))
                        .put(junction("box", "button_press", "bar", "r_complete"))
                        .put(junction("bar", "s_completed", "box", "textfield_setText"))
                        .put(junction("box", "button_press", "bar", "r_reset")));
        EditText field = root.findViewWithTag("textfield");
        field.setText("20");
        root.findViewWithTag("button").performClick();
        AppDriver.idle(300);
        SeekBar bar = seekBar(root);
        assertEquals("true", field.getText().toString());   // completed fired when the bar was filled
        assertEquals(20, bar.getMin());
        assertEquals(20, bar.getProgress());
    }

    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
