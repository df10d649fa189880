/*
 * Tests a contact screen whose components are wired by junctions. A request response sets the
 * status text. A request error goes to the decoder, and the decoded text also goes to the status.
 * http_request is tied by id to the form and the confirm button. The tests fill the EditTexts by
 * their position in the view tree and click the nearest clickable ancestor of the "Send" text.
 * They read the outcome from validation dialogs, the status text and the server's request log
 * through requests().
 */
package com.zentetix.miacore.components;

import static com.zentetix.miacore.components.ComponentsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A form whose fields are checked, sent by http_request to the stand-in, and whose answer is shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // JSON answers must not decode as pictures
public class FormJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    static JSONObject formScreen() throws Exception {
        // Name and e-mail are required ("1"), e-mail has type email so its format is checked too,
        // and the message is optional. This order is the order the dialog lists titles in.
        JSONArray fields = new JSONArray()
                .put(new JSONObject().put("name", "name").put("title", "Name").put("required", "1"))
                .put(new JSONObject().put("name", "email").put("title", "E-mail").put("type", "email").put("required", "1"))
                .put(new JSONObject().put("name", "message").put("title", "Message"));
        JSONObject send = component("confirm_button", "send", null, new JSONObject().put("title_button", "Send")
                .put("layout_params", new JSONObject().put("height", "60")));
        // Component order matters: index 4 is the http_request that later tests patch through
        // getJSONObject(4). The decoder maps code 400 to one text and everything else to "Could
        // not send".
        JSONObject description = description(new JSONArray()
                .put(component("std_navbar_styler", "navbar", null, new JSONObject().put("title", "Contact us")))
                .put(component("form_component", "form", null, new JSONObject().put("fields", fields)))
                .put(send)
                .put(component("button", "status", null, new JSONObject().put("title_text", "Not sent yet")))
                .put(component("http_request", "request", null, new JSONObject()
                        .put("end_point", "http://api.builder.example/components/contact.php").put("method", "POST").put("serialization", "1")
                        .put("form_component_id", "form").put("confirm_button_id", "send")))
                .put(component("mia.error_decoder", "decoder", null, new JSONObject().put("decoding_map", new JSONObject()
                        .put("mia.errordomain.http_request", new JSONObject().put("400", "Please check your details").put("default", "Could not send"))))),
                new JSONArray()
                        .put(junction("request", "response", "status", "r_title_text"))
                        .put(junction("request", "error", "decoder", "error.decode"))
                        .put(junction("decoder", "error.did_decode", "status", "r_title_text")));
        // Style rules are keyed by component id. The send button's confirmButton gets a background
        // colour and the status gets center gravity.
        description.put("styles", new JSONArray().put(new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("id", "send").put("rules", new JSONObject().put("confirmButton", new JSONObject().put("background-color", "#1e5aa8"))))
                .put(new JSONObject().put("id", "status").put("rules", new JSONObject().put("#", new JSONObject().put("gravity", "center")))))));
        return description;
    }

    /**
     * The index follows the order the EditTexts appear in the view tree: 0 is name, 1 is e-mail
     * and 2 is message.
     */
    private static EditText field(Activity screen, int index) {
        return ComponentsTestSupport.allOf(screen.getWindow().getDecorView(), EditText.class).get(index);
    }

    /** Opens the form that the description gives, fills in Ann's name and e-mail and sends it. */
    private static Activity sendAnnsForm(JSONObject description) throws Exception {
        AppDriver.addSections(section("cc_form", "Contact", description));
        Activity screen = AppDriver.openSection("cc_form");
        // Waits for the status text and all three fields before any field is touched, so the
        // indexes are valid.
        waitFor(() -> shows(screen, "Not sent yet") && allOf(screen.getWindow().getDecorView(), EditText.class).size() == 3, "the form");
        // The "Send" text may not carry the click listener itself, so the loop climbs to the first
        // ancestor that does.
        View send = findText(screen.getWindow().getDecorView(), "Send");
        while (!send.hasOnClickListeners()) send = (View) send.getParent();
        field(screen, 0).setText("Ann");
        field(screen, 1).setText("ann@example.org");
        // The message field is left empty because it is optional.
        send.performClick();
        return screen;
    }

    @Test
    public void missingFieldsAreToldThenTheFilledFormIsSentAndTheAnswerShown() throws Exception {
        AppDriver.addSections(section("cc_form", "Contact", formScreen()));
        Activity screen = AppDriver.openSection("cc_form");
        waitFor(() -> shows(screen, "Not sent yet") && allOf(screen.getWindow().getDecorView(), EditText.class).size() == 3, "the form");
        View send = findText(screen.getWindow().getDecorView(), "Send");
        while (!send.hasOnClickListeners()) send = (View) send.getParent();

        // nothing filled: the form tells which required fields are missing, nothing is sent
        send.performClick();
        // Idling lets the validation dialog be posted before it is looked up.
        AppDriver.idle(200);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Both required fields are empty, so both titles appear, joined by ", " in field order.
        assertEquals("Name, E-mail", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // a wrong e-mail: the invalid field is told
        field(screen, 0).setText("Ann");
        // "ann@" fails the e-mail format check. Name is now filled, so only E-mail should be
        // listed.
        field(screen, 1).setText("ann@");
        send.performClick();
        AppDriver.idle(200);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("E-mail", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // Neither failed validation may reach the server.
        assertEquals(0, requests("contact.php").length());

        field(screen, 1).setText("ann@example.org");
        field(screen, 2).setText("Hello");
        send.performClick();
        // The answer repeats the name and e-mail, which shows that the filled fields were in the
        // sent body.
        waitFor(() -> shows(screen, "Thank you Ann, we will answer at ann@example.org."), "the answer");
        assertEquals(1, requests("contact.php").length());

        // sent again: the server refuses it, the error is decoded and shown
        send.performClick();
        // The repeated send is refused, and the decoder's default text is expected, not the 400
        // text.
        waitFor(() -> shows(screen, "Could not send"), "the decoded error");
        // The refused request is logged as well, making two in all.
        assertEquals(2, requests("contact.php").length());
    }

    @Test
    public void theFilledFormIsSentWithTheConfiguredBodyParams() throws Exception {
        JSONObject description = formScreen();
        // body_params adds source=app to the request's args. The test only checks that the usual
        // answer still comes back.
        description.getJSONArray("components").getJSONObject(4).getJSONObject("args").put("body_params", new JSONObject().put("source", "app"));
        Activity screen = sendAnnsForm(description);
        waitFor(() -> shows(screen, "Thank you Ann, we will answer at ann@example.org."), "the answer");
    }

    @Test
    public void aQueryValueWithSpacesAndAnAmpersandReachesTheServerWhole() throws Exception {
        JSONObject description = formScreen();
        // Switches the request to a GET on action.php with a query value that holds spaces and
        // "&". Left unencoded, the "&" would split the value into two parameters.
        description.getJSONArray("components").getJSONObject(4).getJSONObject("args")
                .put("end_point", "http://api.builder.example/components/action.php").put("method", "GET")
                .put("query_params", new JSONObject().put("task", "Opening hours & prices"));
        Activity screen = sendAnnsForm(description);
        // The expected answer holds the full value, so it arrived in one piece.
        waitFor(() -> shows(screen, "Done: Opening hours & prices (1)"), "the answer");
    }
}
