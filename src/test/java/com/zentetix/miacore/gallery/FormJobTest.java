/*
 * Robolectric tests for a contact-form section. Each test adds a FormViewActivity row with a
 * request type, section and item id. The form's fields and submit button appear only after the
 * form has loaded, so the tests poll for the button first. They then collect the visible
 * ElevationEditText fields in view order and drive them. The after-step resets the stub and logs
 * out any session a test opened.
 */
package com.zentetix.miacore.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ElevationEditText;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.UserInfo;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** A contact form section: the stand-in's fields, required ones checked, sent, the answer shown. */
@RunWith(RobolectricTestRunner.class)
public class FormJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
        // getInstance is only called when the service is running, and logout only when a token
        // exists.
        if (MIAAuthenticationService.isRunning() && MIAAuthenticationService.getInstance().session.hasToken()) {
            MIAAuthenticationService.getInstance().logout();
        }
    }

    @Test
    public void requiredFieldsCheckedThenSentAndAnswerShown() throws Exception {
        GalleryTestSupport.addSections(GalleryTestSupport.row("FormViewActivity", "form_1", "Contact us")
                .put("request_type", "contact").put("request_section", "info").put("request_item_id", "0"));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        Activity form = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "form_1"));
        // Waits up to about ten seconds for the submit button, which exists only once the form has
        // been built.
        for (int i = 0; i < 100 && form.findViewById(R.id.dynamic_button) == null; i++) AppDriver.idle(100);
        List<ElevationEditText> fields = new ArrayList<>();
        collect(form.findViewById(R.id.form_body_container), fields);
        // Tree order gives name, e-mail and message, which the steps below fill by index.
        assertEquals(3, fields.size());

        fields.get(0).setText("Ann");
        form.findViewById(R.id.dynamic_button).performClick();
        AppDriver.idle(300);
        // With only the name filled in, the required-field error shows and the stub's request log
        // has no sendform call.
        assertEquals(View.VISIBLE, form.findViewById(R.id.error_message1).getVisibility());
        assertFalse(StubServerListener.call("GET", "/__stub/requests", null).contains("sendform"));

        fields.get(1).setText("ann@example.com");
        fields.get(2).setText("Is the terrace open in June?");
        form.findViewById(R.id.dynamic_button).performClick();
        AlertDialog answer = AppDriver.answerDialog();
        // The answer greets the sender by the name typed in the first field.
        assertEquals("Thank you Ann, your request has been sent.",
                ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        // Closing the answer with the negative button finishes the form.
        answer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aLoggedInUsersFormIsAskedForOverHttps() throws Exception {
        GalleryTestSupport.addSections(GalleryTestSupport.row("FormViewActivity", "form_1", "Contact us")
                .put("request_type", "contact").put("request_section", "info").put("request_item_id", "0"));
        AppDriver.startFromSplash(null);
        GalleryTestSupport.connectWifi();
        // The login and password are sent as MD5 hex digests; the app id comes from a string
        // resource.
        UserInfo info = new UserInfo.Builder().setAppId(RuntimeEnvironment.getApplication().getString(R.string.user_id))
                .setLogin(md5("anna.rossi@example.com")).setPassword(md5("Secret-42")).build();
        MIAAuthenticationService.getInstance().login(info);
        // Login completes in the background; this polls up to about ten seconds for the session
        // token.
        for (int i = 0; i < 100 && !MIAAuthenticationService.getInstance().session.hasToken(); i++) AppDriver.idle(100);
        String token = MIAAuthenticationService.getInstance().session.getToken();

        Activity form = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "form_1"));
        for (int i = 0; i < 100 && form.findViewById(R.id.dynamic_button) == null; i++) AppDriver.idle(100);
        List<String> sent = StubServerListener.requests("/getform.php?");
        assertEquals(sent.toString(), 1, sent.size());
        // The form is fetched exactly once, over https, with the session token as the last query
        // parameter.
        assertTrue(sent.get(0), sent.get(0).startsWith("GET https://api.forms.example/getform.php?") && sent.get(0).endsWith("&token=" + token));
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads to 32 hex digits, so a digest whose
        // first byte is 0x0a still starts with "0a".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    private static void collect(View view, List<ElevationEditText> out) {
        // Depth-first in child order. Only the field's own visibility is checked, so a visible
        // field inside a hidden parent would still be collected.
        if (view instanceof ElevationEditText && view.getVisibility() == View.VISIBLE) out.add((ElevationEditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
