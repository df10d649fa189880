/*
 * Builds a component screen with an accept-rules checkbox and two confirm buttons bound to it, and
 * checks what reaches the stub server. One button runs a server_call and the other a form_send. In
 * actionsScreen, component 0 is the checkbox, 1 the check-in button and 2 the note button, and one
 * test edits the note button in place before registering the section. Buttons are found by label,
 * and an action runs only once the checkbox is ticked. The stub server's request log and stored
 * components data confirm the calls and the saved note.
 */
package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Confirm buttons run server-described actions once the rules are accepted: a server call whose answer opens a section, a form send. */
@RunWith(RobolectricTestRunner.class)
public class ActionsJobTest {
    /**
     * Base address of the stub component endpoints; action.php and note.php are appended to it.
     */
    static final String API = "http://api.builder.example/components/";

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    private static JSONObject style(String uid) throws Exception {
        // Gives the button with this uid a confirmButton background colour in the screen's styles.
        return new JSONObject().put("id", uid).put("rules", new JSONObject().put("confirmButton", new JSONObject().put("background-color", "#1e5aa8")));
    }

    static JSONObject actionsScreen() throws Exception {
        // A GET server call whose query carries task=visit and then=cc_about; its answer is
        // expected to open the cc_about section.
        JSONObject visit = new JSONObject().put("class", "server_call").put("args", new JSONObject().put("api", API + "action.php")
                .put("args", new JSONObject().put("method", "GET").put("mq_params", new JSONObject().put("task", "visit").put("then", "cc_about"))));
        // body_params is a JSON string that goes out as the request body, while mq_params becomes
        // the query string.
        JSONObject note = new JSONObject().put("class", "form_send").put("body_params", "{\"text\":\"hello\"}")
                .put("args", new JSONObject().put("api", API + "note.php").put("mq_params", new JSONObject().put("user", "ann")));
        // Both buttons name rules as their target uid, which ties them to the checkbox.
        JSONObject description = description(new JSONArray()
                .put(component("accept_rules", "rules", null, null))
                .put(component("confirm_button", "visit", "rules", new JSONObject().put("title_button", "Check in").put("action", visit)
                        .put("layout_params", new JSONObject().put("height", "60"))))
                .put(component("confirm_button", "note", "rules", new JSONObject().put("title_button", "Save note").put("action", note)
                        .put("layout_params", new JSONObject().put("height", "60")))), null);
        return description.put("styles", new JSONArray().put(new JSONObject().put("items", new JSONArray().put(style("visit")).put(style("note")))));
    }

    @Test
    public void aFormSendValueWithSpacesAndAnAmpersandReachesTheServerWhole() throws Exception {
        JSONObject description = actionsScreen();
        // Index 2 is the Save note button; its user query value is replaced with one holding
        // spaces and an ampersand.
        description.getJSONArray("components").getJSONObject(2).getJSONObject("args").getJSONObject("action")
                .getJSONObject("args").getJSONObject("mq_params").put("user", "Ann & Lee");
        AppDriver.addSections(section("cc_actions", "Actions", description));
        Activity screen = AppDriver.openSection("cc_actions");
        waitFor(() -> findText(screen.getWindow().getDecorView(), "Save note") != null, "the buttons");
        find(screen.getWindow().getDecorView(), CheckBox.class).performClick();
        button(screen, "Save note").performClick();
        // The form send appears in the request log as a PUT, and exactly one must arrive.
        waitFor(() -> requests("PUT ").length() == 1, "the note");
        // An empty patch returns the components data unchanged, so this polls until the server has
        // stored a note.
        waitFor(() -> new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=components", "{}")).toString().contains("\"notes\":[{"), "the note kept");
        JSONObject kept = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=components", "{}")).getJSONArray("notes").getJSONObject(0);
        // The whole value must be stored, which shows the space and the & were encoded rather than
        // splitting the parameter.
        assertEquals("Ann & Lee", kept.getString("user"));
    }

    private static View button(Activity screen, String label) {
        // The label is a TextView inside the button, so parents are climbed until one has a click
        // listener.
        View view = findText(screen.getWindow().getDecorView(), label);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    @Test
    public void actionsRunOnlyAfterTheRulesAreAcceptedAndAServerAnswerOpensTheNextSection() throws Exception {
        AppDriver.addSections(section("cc_actions", "Actions", actionsScreen()));
        Activity screen = AppDriver.openSection("cc_actions");
        waitFor(() -> findText(screen.getWindow().getDecorView(), "Save note") != null, "the buttons");

        // Clicked before the checkbox is ticked: a dialog is expected, and no action.php request
        // may go out.
        button(screen, "Check in").performClick();
        AppDriver.idle(200);
        assertTrue(((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();
        assertEquals(0, requests("action.php").length());

        find(screen.getWindow().getDecorView(), CheckBox.class).performClick();
        button(screen, "Check in").performClick();
        // Waits for the activity started by the server's answer.
        Intent next = AppDriver.waitForStartedActivity(screen);
        assertEquals(ComponentContainer.class.getName(), next.getComponent().getClassName());
        assertEquals("cc_about", next.getStringExtra("instance_id"));
        assertEquals("YES", next.getStringExtra("visible")); // opened by the answer's show_controller action
        assertTrue(requests("action.php").getString(0), requests("action.php").getString(0).contains("task=visit"));

        button(screen, "Save note").performClick();
        waitFor(() -> requests("PUT ").length() == 1, "the note");
        // The query carries the mq_params plus a ccode parameter added by the app.
        assertTrue(requests("PUT ").getString(0), requests("PUT ").getString(0).contains("note.php?user=ann&ccode="));
        // the body_params went as the request body; the stand-in lists a request before its route keeps the note
        waitFor(() -> new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=components", "{}")).toString().contains("\"notes\":[{"), "the note kept");
        JSONObject kept = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=components", "{}")).getJSONArray("notes").getJSONObject(0);
        // The body arrives exactly as the JSON string given in body_params.
        assertEquals("{\"text\":\"hello\"}", kept.getString("body"));
    }
}
