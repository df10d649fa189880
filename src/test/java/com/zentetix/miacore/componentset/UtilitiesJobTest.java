/*
 * Each test writes a screen as JSON: a list of components, each with a name, a uid and optional
 * args, plus junctions that link a source uid's signal to a target uid's receptor. The description
 * is registered as a section through AppDriver and opened as an activity. The test then drives it
 * by typing into views, clicking them, publishing on the event bus or calling a receptor directly.
 * AppDriver.idle lets queued main-thread work run, so each action is followed by idling before its
 * effect is asserted. Most screens start with the text box "box", whose button press and emitted
 * text feed the other components.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.services.eventbus.MIAEventBusService;
import com.zentetix.miacore.testsupport.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites toggled from a list and listed; utility components wired by junctions: string conversion, timer, progress bar, and the rest on one screen. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesJobTest extends ComponentSetTestSupport {

    /** Opens a container of a text box "box" and the given components, once the box is shown. */
    private static View screen(String instanceId, JSONObject component, JSONArray junctions) throws Exception {
        // Gives the decor view, so a test can search the whole window by tag for the single added
        // component and the box.
        return open(instanceId, new JSONArray().put(component), junctions).getWindow().getDecorView();
    }

    /**
     * Returns the activity rather than its window, so a caller can reach the container and look
     * components up by uid.
     */
    private static Activity open(String instanceId, JSONArray components, JSONArray junctions) throws Exception {
        // The box goes in first, ahead of the caller's components, so every screen built here has
        // it and junctions may name "box" as source or target.
        JSONArray all = new JSONArray().put(textBox("box"));
        for (int i = 0; i < components.length(); i++) all.put(components.get(i));
        // description() builds the base screen JSON from the components, and the junctions are put
        // beside them on that same object.
        JSONObject description = description(all).put("junctions", junctions);
        // The section must be registered under instanceId before openSection can find it; each
        // test uses its own id.
        AppDriver.addSections(section(instanceId, "Utilities", description));
        Activity screen = AppDriver.openSection(instanceId);
        // Polls up to 50 times at 100 ms, about five seconds, until the box's button is in the
        // window; if it never shows, the loop gives up and returns the screen as it is.
        for (int i = 0; i < 50 && screen.getWindow().getDecorView().findViewWithTag("button") == null; i++) AppDriver.idle(100);
        return screen;
    }

    /**
     * One press drives two steps: the box emits its current text, and the converter, set to
     * capitalized, turns "hello world" into "Hello world" and writes it back into the same box.
     * Only the first letter of the whole string is raised, so "world" stays lower case.
     */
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
        // 300 ms of idling lets the chain emit, convert and set the text before the assert.
        AppDriver.idle(300);
        assertEquals("Hello world", field.getText().toString());
    }

    @Test
    public void squidResolvesTypedExpressionsAndLeavesAnAbsentContextKeyWithoutASignal() throws Exception {
        // squid takes the typed text as an expression through mutate_data and sends the resolved
        // string to the second text box "out".
        Activity screen = open("cc_squid", new JSONArray().put(textBox("out")).put(new JSONObject().put("name", "squid").put("uid", "sq")),
                new JSONArray().put(junction("box", "button_press", "box", "textfield_emitText"))
                        .put(junction("box", "textfield_value", "sq", "mutate_data"))
                        .put(junction("sq", "value_string", "out", "textfield_setText")));
        EditText box = view(screen, "box").findViewWithTag("textfield");
        EditText out = view(screen, "out").findViewWithTag("textfield");
        // The app-settings path resolves to "android", which the first press writes into out.
        box.setText("$mia.app_settings.platform");
        view(screen, "box").findViewWithTag("button").performClick();
        AppDriver.idle(200);
        assertEquals("android", out.getText().toString());
        box.setText("$mia.context.voucher_code");   // no such key in the screen's context
        view(screen, "box").findViewWithTag("button").performClick();
        AppDriver.idle(200);
        // out still reads "android" from the first press: an unresolved key sends no value_string
        // signal, so textfield_setText is never called, whereas a signal with any value, empty
        // included, would have replaced the text.
        assertEquals("android", out.getText().toString());
    }

    @Test
    public void theTimerSignalsOnTheMainThreadAndPlayPauseGoesOnFromThePausedValue() throws Exception {
        // The timer counts from 0 to 9 with interval 1, the button toggles play and pause through
        // r_play_pause, and each s_value is written into the box, where a value of 1 shows as
        // "1.0".
        View root = screen("cc_timer", new JSONObject().put("name", "timer").put("uid", "t")
                        .put("args", new JSONObject().put("initial_value", "0").put("final_value", "9").put("interval", "1")),
                new JSONArray().put(junction("box", "button_press", "t", "r_play_pause"))
                        .put(junction("t", "s_value", "box", "textfield_setText")));
        EditText field = root.findViewWithTag("textfield");
        View button = root.findViewWithTag("button");
        button.performClick();   // play: the first tick comes at once, on the Timer's thread
        // Thread.sleep blocks the test thread without running the main looper, so a tick handed to
        // the main thread waits; the still-empty field shows that the timer's thread did not set
        // the text itself.
        Thread.sleep(300);
        assertEquals("", field.getText().toString());   // the view was not touched off the main thread
        // Now the looper runs in 20 ms steps, up to 150 times (about three seconds), until the
        // value 1.0 shows.
        for (int i = 0; i < 150 && !field.getText().toString().equals("1.0"); i++) AppDriver.idle(20);
        button.performClick();   // pause
        // 1300 ms of idling while paused gives the timer time for further ticks; the value must
        // still be 1.0.
        AppDriver.idle(1300);
        assertEquals("1.0", field.getText().toString());
        button.performClick();   // play again: the next value, not the start
        AppDriver.idle(100);
        // Within 100 ms the next tick arrives with 2.0, so resuming goes on from the paused count
        // rather than starting again at 0.
        assertEquals("2.0", field.getText().toString());
    }

    @Test
    public void theProgressBarTakesItsMinimumCompletesAndResets() throws Exception {
        // One button press fans out to three receptors: the emitted "20" goes to r_min, r_complete
        // fills the bar and r_reset follows, while s_completed writes its value into the box.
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
        SeekBar bar = first(root, SeekBar.class);
        assertEquals("true", field.getText().toString());   // completed fired when the bar was filled
        // After the reset, the progress sits on the minimum taken from the box, 20, rather than at
        // zero.
        assertEquals(20, bar.getMin());
        assertEquals(20, bar.getProgress());
    }

    private static MIABaseContainer container(Activity screen) {
        // The screen's MIABaseContainer is the fragment in R.id.fragmentContainer; both casts
        // throw ClassCastException if the activity or the fragment is of another type.
        return (MIABaseContainer) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The view of the component of that uid on the screen's container. */
    private static View view(Activity screen, String uid) {
        return container(screen).getComponentById(uid).getView();
    }

    /**
     * Collects, depth-first and in child order, the text of every shown TextView, EditTexts
     * included since they extend TextView; that order is what lets a test compare list rows as a
     * list.
     */
    private static void texts(View view, List<String> out) {
        // isShown skips views that are hidden themselves or sit under a hidden ancestor, so
        // collapsed rows add nothing.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        // The loop condition checks instanceof ViewGroup, so a leaf view runs zero iterations
        // without a separate guard.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /** Taps the row of the list showing that title, then OK on the alert it brings. */
    private static String tapRowAndConfirm(Activity screen, String title) throws Exception {
        // Starts from a cell label inside the items list, so at least one row must be bound;
        // findViewWithTag returns null otherwise.
        View headline = view(screen, "items").findViewWithTag("headlineLabel");
        while (!(headline.getParent() instanceof RecyclerView)) headline = (View) headline.getParent();
        RecyclerView list = (RecyclerView) headline.getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row whose texts contain the title is clicked; only rows currently laid out are
            // children, so the title must be on screen.
            if (texts(list.getChildAt(i)).contains(title)) list.getChildAt(i).performClick();
        }
        AppDriver.idle(200);
        // The latest alert dialog is taken to be the one this tap opened.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // The neutral button is the OK named in the javadoc; idling afterwards lets the favourites
        // change reach the faves list before the caller reads it.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle(300);
        return message;
    }

    @Test
    public void aTappedRowIsToggledInTheFavouritesWhichAreListedAndKept() throws Exception {
        // One binding set serves both lists: a MIASimpleCell whose headlineLabel shows the row's
        // title field.
        JSONArray bindings = new JSONArray().put(new JSONObject().put("name", "row").put("template", "MIASimpleCell")
                .put("descriptor", new JSONArray().put(new JSONObject().put("field", "title").put("target", "headlineLabel").put("type", "string"))));
        JSONObject description = description(new JSONArray()
                        .put(new JSONObject().put("name", "list_view").put("uid", "faves").put("args", new JSONObject().put("bindings", bindings)
                                .put("layout_params", new JSONObject().put("height", "150"))))
                        .put(new JSONObject().put("name", "data_source").put("uid", "ds").put("args", new JSONObject().put("api", new JSONObject()
                                .put("method", "GET").put("end_point", "http://api.builder.example/components/items.php"))))
                        .put(new JSONObject().put("name", "wrapped_list").put("uid", "items").put("args", new JSONObject().put("bindings", bindings)))
                        .put(new JSONObject().put("name", "favorites").put("uid", "fav").put("args", new JSONObject().put("storage_path", "places")
                                .put("uniqueness_field", "uniqueid").put("list_component_id", "faves")
                                .put("fave_saved_message", "Saved to favourites").put("fave_removed_message", "Removed from favourites"))))
                .put("junctions", new JSONArray().put(junction("ds", "data_source.did_reload", "items", "r_data"))
                        .put(junction("items", "s_item", "fav", "fav.action_from_content"))
                        .put(junction("fav", "s_updated", "fav", "update_list"))
                        .put(junction("fav", "fav.faves", "faves", "r_set_items")));
        AppDriver.addSections(section("cc_faves", "Favourites", description));
        Activity screen = AppDriver.openSection("cc_faves");
        // Waits up to ten seconds for the loaded rows to include "Blue Note Club", the second
        // title tapped below.
        for (int i = 0; i < 100 && !texts(view(screen, "items")).contains("Blue Note Club"); i++) AppDriver.idle(100);
        // The favourites start empty, so every later row in faves comes from the taps below.
        assertTrue(texts(view(screen, "faves")).isEmpty());

        assertEquals("Saved to favourites", tapRowAndConfirm(screen, "Alpine Cafe"));
        assertEquals("Saved to favourites", tapRowAndConfirm(screen, "Blue Note Club"));
        // texts keeps view order, so this also checks that Alpine Cafe, saved first, is the first
        // row.
        assertEquals(Arrays.asList("Alpine Cafe", "Blue Note Club"), texts(view(screen, "faves")));
        // A second tap on a saved row removes it, and the alert shows the removed message.
        assertEquals("Removed from favourites", tapRowAndConfirm(screen, "Alpine Cafe"));
        assertEquals(Arrays.asList("Blue Note Club"), texts(view(screen, "faves")));

        // kept on the device: the screen opened again lists what is left
        Activity again = AppDriver.openSection("cc_faves");
        // A fresh activity for the same section has no list in memory, so the row it shows must
        // come from stored favourites; polls up to five seconds.
        for (int i = 0; i < 50 && texts(view(again, "faves")).isEmpty(); i++) AppDriver.idle(100);
        assertEquals(Arrays.asList("Blue Note Club"), texts(view(again, "faves")));
    }

    @Test
    public void aReplyIsDecodedCheckedRatedAndBranchedAndTheBusAndCalendarFeedTheSameScreen() throws Exception {
        JSONArray components = new JSONArray()
                .put(textBox("out"))
                .put(new JSONObject().put("name", "rating_control").put("uid", "rating").put("args", new JSONObject().put("count", "5")
                        .put("full_glyph", "*").put("half_glyph", "+").put("empty_glyph", "-").put("layout_params", new JSONObject().put("height", "40"))))
                .put(new JSONObject().put("name", "json_decoder").put("uid", "json"))
                .put(new JSONObject().put("name", "http_code").put("uid", "http").put("args", new JSONObject()))   // the code under "code"
                .put(new JSONObject().put("name", "haptic_feedback").put("uid", "haptic"))
                .put(new JSONObject().put("name", "dictionary_manager").put("uid", "dm"))
                .put(new JSONObject().put("name", "string_manager").put("uid", "pick").put("args", new JSONObject().put("string", "rating")))
                .put(new JSONObject().put("name", "brightness").put("uid", "light"))
                .put(new JSONObject().put("name", "if").put("uid", "high").put("args", new JSONObject().put("condition", "gequal").put("rhs", "3")))
                .put(new JSONObject().put("name", "is_null").put("uid", "nul"))
                .put(new JSONObject().put("name", "switch").put("uid", "answer").put("args", new JSONObject().put("cases", new JSONArray().put("yes").put("no"))))
                .put(new JSONObject().put("name", "string_validator").put("uid", "text"))
                .put(new JSONObject().put("name", "event_bus_subscriber").put("uid", "bus").put("args", new JSONObject().put("event_name", "utils.news")))
                .put(new JSONObject().put("name", "event_bus_subscriber").put("uid", "alerts").put("args", new JSONObject().put("event_name", "utils.alerts")))
                .put(new JSONObject().put("name", "event_store").put("uid", "cal"))
                .put(new JSONObject().put("name", "dictionary").put("uid", "report").put("args", new JSONObject().put("keys", new JSONArray()
                        .put("rating").put("brightness").put("high").put("low").put("answer").put("saved").put("duplicate").put("alert"))));
        // The pick component emits the key "rating", which dm looks up in the decoded dictionary,
        // so s_object carries the rating value to both the rating control and the report.
        JSONArray junctions = new JSONArray()
                .put(junction("box", "button_press", "box", "textfield_emitText"))
                .put(junction("box", "textfield_value", "json", "r_decode"))
                // a reply object: its rating shown, the screen brightness from it, the if's branch; a 404 vibrates
                .put(junction("json", "s_dictionary", "dm", "r_set_dictionary"))
                .put(junction("json", "s_dictionary", "pick", "r_get_value"))
                .put(junction("pick", "s_value_string", "dm", "r_get_object"))
                .put(junction("dm", "s_object", "rating", "r_rating"))
                .put(junction("dm", "s_object", "report", "r_rating"))
                .put(junction("rating", "s_rating_changed", "light", "r_set_brightness"))
                .put(junction("rating", "s_rating_changed", "high", "if.lhs"))
                .put(junction("rating", "s_rating_changed", "high", "if.eval"))
                .put(junction("high", "if.then", "report", "r_high"))
                .put(junction("high", "if.else", "report", "r_low"))
                .put(junction("light", "s_brightness_changed", "report", "r_brightness"))
                .put(junction("json", "s_dictionary", "http", "payload"))
                .put(junction("http", "not_found", "haptic", "perform_error_feedback"))
                // not JSON: a non-null text goes to the switch
                .put(junction("json", "s_error", "nul", "set_validate"))
                .put(junction("nul", "not_null", "answer", "eval"))
                .put(junction("answer", "yes", "report", "r_answer"))
                // the bus: a published text is checked to be a string, then decoded as typed text is
                .put(junction("bus", "s_payload", "text", "string_validator.set_and_validate"))
                .put(junction("text", "string_validator.is_string", "json", "r_decode"))
                .put(junction("cal", "s_saved", "report", "r_saved"))
                .put(junction("cal", "s_error", "report", "r_duplicate"))
                .put(junction("box", "button_press", "report", "r_emit"))
                .put(junction("bus", "s_payload", "report", "r_emit"))
                .put(junction("alerts", "s_payload", "report", "r_alert"))
                .put(junction("alerts", "s_payload", "report", "r_emit"))
                .put(junction("cal", "s_saved", "report", "r_emit"))
                .put(junction("cal", "s_error", "report", "r_emit"))
                .put(junction("report", "s_out", "out", "textfield_setText"));
        // The application gives access to the shadowed vibrator and content resolver used below.
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = open("cc_utils_all", components, junctions);
        EditText box = view(screen, "box").findViewWithTag("textfield");
        EditText out = view(screen, "out").findViewWithTag("textfield");

        // Trace for this reply: rating 4 shows four full glyphs and one empty glyph of five.
        // Brightness is asked for 4. The if compares 4 gequal 3 and takes then, so high is true
        // and low is never set. Code 404 makes http signal not_found, and the haptic error
        // feedback runs.
        box.setText("{\"code\":404,\"rating\":4}");
        view(screen, "box").findViewWithTag("button").performClick();
        AppDriver.idle(200);
        assertEquals(Arrays.asList("*", "*", "*", "*", "-"), texts(view(screen, "rating").findViewWithTag("rating")));
        // Window brightness only spans 0 to 1, so a requested 4 ends at 1.
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0.001f);   // 4 clamped
        // The error feedback asks the shadowed system vibrator for a 500 ms vibration.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        JSONObject report = new JSONObject(out.getText().toString());
        assertEquals(4, report.getInt("rating"));
        assertTrue(report.getBoolean("high"));
        assertFalse(report.has("low"));

        // "yes" is not JSON, so json signals s_error; is_null finds the value non-null, and the
        // switch matches its case yes and sets answer.
        box.setText("yes");
        view(screen, "box").findViewWithTag("button").performClick();
        AppDriver.idle(200);
        assertEquals("yes", new JSONObject(out.getText().toString()).getString("answer"));

        // The news subscriber passes the text to the string validator, which accepts it as a
        // string, and it is then decoded as typed text is. Rating 0.5 shows one half glyph and
        // four empty ones and sets brightness to 0.5. Since 0.5 gequal 3 fails, low is set. Code
        // 200 does not vibrate.
        MIAEventBusService.getInstance().publish("utils.news", "{\"code\":200,\"rating\":0.5}");
        AppDriver.idle(200);
        assertEquals(Arrays.asList("+", "-", "-", "-", "-"), texts(view(screen, "rating").findViewWithTag("rating")));
        assertEquals(0.5f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        report = new JSONObject(out.getText().toString());
        assertTrue(report.getBoolean("low"));
        assertEquals(0.5, report.getDouble("brightness"), 0.001);
        MIAEventBusService.getInstance().publish("utils.alerts", "doors open");   // the screen's second subscriber hears its channel too
        AppDriver.idle(200);
        assertEquals("doors open", new JSONObject(out.getText().toString()).getString("alert"));

        // the calendar: an event on the same day with the same title is not added twice
        long start = 1767261600000L;
        // The shadowed resolver answers queries on the Events URI with this cursor: one existing
        // Concert starting at start and lasting 3600000 ms, one hour.
        RoboCursor calendar = new RoboCursor();
        calendar.setColumnNames(Arrays.asList("calendar_id", "title", "description", "dtstart", "dtend", "eventLocation"));
        calendar.setResults(new Object[][] {{"1", "Concert", "", String.valueOf(start), String.valueOf(start + 3600000L), ""}});
        shadowOf(app.getContentResolver()).setCursor(CalendarContract.Events.CONTENT_URI, calendar);
        // Concert matches the existing row on title and day and is refused, sending s_error into
        // duplicate; Workshop is new, so it is inserted and sends s_saved.
        for (String title : new String[] {"Concert", "Workshop"}) {
            ContentValues event = new ContentValues();
            event.put("title", title);
            event.put("dtstart", start);
            event.put("dtend", start + 3600000L);
            // Calls the r_save_event receptor directly with the ContentValues, since no view is
            // wired to it.
            container(screen).getComponentById("cal").getReceptorExplById("r_save_event").getImpl().call(event);
            AppDriver.idle(100);
        }
        report = new JSONObject(out.getText().toString());
        assertTrue(report.getBoolean("duplicate"));
        assertTrue(report.getBoolean("saved"));
        // getInsertStatements records each insert made through the shadowed resolver, so exactly
        // one means the duplicate never reached it.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals("Workshop", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("title"));
    }
}
