/*
 * Drives the app's two registration paths end to end under Robolectric: the legacy login's form,
 * which the server builds, and the form reached through the login that Accounts.settings(true)
 * selects. Each test starts from the splash screen and opens the login. It follows the intent the
 * login started to the registration activity, fills the form and presses its button. It then
 * checks the dialog text, whether the form finishes and which requests reached the test server.
 * The success tests go on to sign in on the login that stayed open and read the session values.
 * Each fill helper relies on the field layout that its matching open helper produced.
 */
package com.zentetix.miacore.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.RegistrationViewActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Registration on the server form (legacy login) and on the TCPOS form, from the login required at start. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest extends AccountsTestBase {

    /** The legacy login's registration screen, with its form loaded. */
    private Activity[] openServerForm() throws Exception {
        // Set before the splash starts so that the login which opens is the one with
        // button_register; openTcposForm passes true to get the other login.
        Accounts.settings(false);
        Activity login = AppDriver.open(AppDriver.startFromSplash(null));
        login.findViewById(R.id.button_register).performClick();
        // waitForStartedActivity gives back the intent the login started, not a running screen, so
        // the intent is checked to target RegistrationViewActivity before AppDriver.open builds
        // the activity.
        Intent form = AppDriver.waitForStartedActivity(login);
        assertEquals(RegistrationViewActivity.class.getName(), form.getComponent().getClassName());
        Activity registration = AppDriver.open(form);
        // The fields with numeric ids that fillServerForm writes into are built from the server's
        // form answer, so the looper is idled for two seconds to let that request complete before
        // anything looks them up.
        AppDriver.idle(2000);
        // Both screens are returned because the success test signs in on the login that waited
        // behind the form.
        return new Activity[] {login, registration};
    }

    /**
     * Ids 1 to 4 are the fields built from the server's list in its order: name, surname, e-mail
     * and password, as the patched form in serverFormWithAListAndNoTermsFieldRegisters lays out.
     * The confirmation and terms views have fixed resource ids. Passing terms false leaves the box
     * unchecked, and the validation test relies on that.
     */
    private static void fillServerForm(Activity form, String email, String pwd, String confirm, boolean terms) {
        ((EditText) form.findViewById(1)).setText("Giulia");
        ((EditText) form.findViewById(2)).setText("Verdi");
        ((EditText) form.findViewById(3)).setText(email);
        ((EditText) form.findViewById(4)).setText(pwd);
        ((EditText) form.findViewById(R.id.confirm_password)).setText(confirm);
        ((CheckBox) form.findViewById(R.id.dynamic_terms_checkbox)).setChecked(terms);
    }

    @Test
    public void serverFormRegistersANewUserWhoThenSignsInOnTheLoginThatWaited() throws Exception {
        Activity[] screens = openServerForm();
        Activity login = screens[0], form = screens[1];
        // The login is not finished when the form opens, which is what lets the same login screen
        // be used for the sign-in after registration.
        assertFalse(login.isFinishing());

        fillServerForm(form, "giulia.verdi@example.com", "Verdi-77", "Verdi-77", true);
        Accounts.click(form.findViewById(R.id.dynamic_button));
        // The dialog text is also passed as the assertion message, so a failure shows what the
        // server actually answered.
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains("Welcome Giulia, your account is ready."));
        Accounts.pressDialogButton();
        // Pressing the welcome dialog's button closes the registration screen and leaves the login
        // on top.
        assertTrue(form.isFinishing());

        Accounts.type(login, R.id.edit_text_email, "giulia.verdi@example.com");
        Accounts.type(login, R.id.edit_text_password, "Verdi-77");
        login.findViewById(R.id.button_login).performClick();
        // Reaching AppTabBarActivity shows that the credentials just registered are accepted. The
        // complete_name in the session joins the name and surname typed into fields 1 and 2 with a
        // space.
        assertEquals(AppTabBarActivity.class.getName(), AppDriver.waitForStartedActivity(login).getComponent().getClassName());
        assertEquals("Giulia Verdi", SessionProvider.sessionManager(login).get("complete_name"));
    }

    @Test
    public void serverFormIsAskedForOverHttpsWithTheStoredFacebookToken() throws Exception {
        // The token is stored before openServerForm runs, because the form request made while the
        // form opens reads it.
        AppPreference.getInstance(RuntimeEnvironment.getApplication()).putString("fb_access_token", "EAAB-fb-token-1");
        openServerForm();
        // Only logged requests carrying request_type=system_register are kept, and exactly one
        // means the form was asked for once.
        List<String> sent = StubServerListener.requests("request_type=system_register");
        assertEquals(sent.toString(), 1, sent.size());
        // The token must sit between two & separators, so it is a middle query parameter of the
        // HTTPS form request and not the first or last one.
        assertTrue(sent.get(0), sent.get(0).startsWith("GET https://api.formservice.example/getform.php?")
                && sent.get(0).contains("&fb_access_token=EAAB-fb-token-1&"));
    }

    @Test
    public void serverFormChecksThePasswordsAndTheTermsAndShowsTheServersRefusal() throws Exception {
        Activity form = openServerForm()[1];

        // A confirmation that differs by one character is caught on the form itself:
        // password_not_matched appears in the visible text rather than in a dialog.
        fillServerForm(form, "giulia.verdi@example.com", "Verdi-77", "Verdi-78", true);
        Accounts.click(form.findViewById(R.id.dynamic_button));
        assertTrue(AppDriver.visibleText(form).contains(form.getString(R.string.password_not_matched)));

        // With the terms unchecked blank_field_error is shown. The later check that no
        // registerform request was logged shows that neither local failure reached the server.
        fillServerForm(form, "giulia.verdi@example.com", "Verdi-77", "Verdi-77", false);
        Accounts.click(form.findViewById(R.id.dynamic_button));
        assertTrue(AppDriver.visibleText(form).contains(form.getString(R.string.blank_field_error)));
        assertFalse(Accounts.requests().contains("registerform"));

        // Accounts.ANNA is an address the server already holds, so its refusal text arrives in a
        // dialog and the form stays open for another try.
        fillServerForm(form, Accounts.ANNA, "Verdi-77", "Verdi-77", true);
        Accounts.click(form.findViewById(R.id.dynamic_button));
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains("An account with " + Accounts.ANNA + " already exists"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void serverFormWithAListAndNoTermsFieldRegisters() throws Exception {
        // Patches the accounts fixture so the form has four required text fields and an optional
        // list whose single option has spaces around its label. The form has no terms checkbox, so
        // the terms rule cannot block this registration.
        StubServerListener.call("POST", "/__stub/patch?name=accounts", "{\"registration_form\":{\"fields\":["
                + "{\"control_type\":\"textfield\",\"name\":\"name\",\"required\":\"1\"},{\"control_type\":\"textfield\",\"name\":\"surname\",\"required\":\"1\"},"
                + "{\"control_type\":\"email\",\"name\":\"usr\",\"required\":\"1\"},{\"control_type\":\"password\",\"name\":\"pwd\",\"required\":\"1\"},"
                + "{\"control_type\":\"list\",\"name\":\"city\",\"datasource\":[{\"option\":\" Milano \",\"value\":\"mi\"}]}]}}");
        // The patch is made before the form opens, so openServerForm loads this layout instead of
        // the default one.
        Activity form = openServerForm()[1];

        ((EditText) form.findViewById(1)).setText("Giulia");
        ((EditText) form.findViewById(2)).setText("Verdi");
        ((EditText) form.findViewById(3)).setText("giulia.verdi@example.com");
        ((EditText) form.findViewById(4)).setText("Verdi-77");
        ((EditText) form.findViewById(R.id.confirm_password)).setText("Verdi-77");
        // No terms box is set because this layout has none, and the welcome dialog still follows.
        Accounts.click(form.findViewById(R.id.dynamic_button));

        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains("Welcome Giulia, your account is ready."));
    }

    /** The TCPOS login and its registration screen. */
    private Activity[] openTcposForm() throws Exception {
        // true selects the login whose registration entry is found by its visible text rather than
        // by button_register.
        Accounts.settings(true);
        Activity login = AppDriver.open(AppDriver.startFromSplash(null));
        Accounts.viewWithText(login, login.getString(R.string.registration)).performClick();
        Intent form = AppDriver.waitForStartedActivity(login);
        assertEquals(RegistrationViewActivityNew.class.getName(), form.getComponent().getClassName());
        // Unlike openServerForm there is no idle step here, because fillTcposForm finds its fields
        // by position straight away.
        return new Activity[] {login, AppDriver.open(form)};
    }

    /**
     * Fields are filled by position, so the first seven EditTexts must be, in order, name,
     * surname, e-mail, birth date, phone, password and confirmation. A layout that reorders them
     * fills the wrong fields without any error.
     */
    private static void fillTcposForm(Activity form, String email, String pwd, String confirm, boolean terms) throws Exception {
        List<EditText> fields = Accounts.editTexts(form);
        String[] values = {"Giulia", "Verdi", email, "07/02/1993", "+39 340 1112223", pwd, confirm};
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        // gender: the chooser's second choice
        android.widget.TextView gender = Accounts.viewWithTextAnyWay(form, form.getString(R.string.form_text_sex_select));
        // The gender selector is looked up through viewWithTextAnyWay and the step is skipped when
        // that returns null.
        if (gender != null) {
            ((android.view.View) gender.getParent()).performClick();
            Dialog chooser = ShadowDialog.getLatestDialog();
            ListView choices = ((android.app.AlertDialog) chooser).getListView();
            choices.performItemClick(null, 1, 1);
            AppDriver.idle(200);
        }
        // The first checkbox on the screen is treated as the terms box.
        List<CheckBox> boxes = Accounts.checkBoxes(form);
        boxes.get(0).setChecked(terms);
    }

    @Test
    public void tcposFormRegistersTheUserAndTheLoginSignsInWithTheReturnedCredentials() throws Exception {
        Activity[] screens = openTcposForm();
        Activity login = screens[0], form = screens[1];

        fillTcposForm(form, "giulia.verdi@example.com", "Verdi-77", "Verdi-77", true);
        Accounts.click(Accounts.viewWithText(form, form.getString(R.string.lg_btn_register)));
        // An exact match against registration_ok, unlike the contains checks used for the error
        // texts.
        assertEquals(form.getString(R.string.registration_ok), Accounts.dialogText());
        Accounts.pressDialogButton();
        assertTrue(form.isFinishing());
        // RESULT_OK and the result intent are what the login receives once the form has finished.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String sent = Accounts.requests();
        assertTrue(sent, sent.contains("/auth/doregister.php"));

        // The test hands the form's result intent back to the login as the answer to the request
        // the login started, after which the login signs in with the credentials that intent
        // carries.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Intent next = AppDriver.waitForStartedActivity(login);
        assertEquals(AppTabBarActivity.class.getName(), next.getComponent().getClassName());
        // The session e-mail matches the one typed into the form, so the returned credentials are
        // the ones that were registered.
        assertEquals("giulia.verdi@example.com", SessionProvider.sessionManager(login).get("email"));
    }

    @Test
    public void tcposFormShowsTheFailureWhenTheServerCannotBeReached() throws Exception {
        Activity form = openTcposForm()[1];
        fillTcposForm(form, "giulia.verdi@example.com", "Verdi-77", "Verdi-77", true);

        // The server is switched offline only after the form is filled, so only the register
        // request meets the outage.
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        Accounts.click(Accounts.viewWithText(form, form.getString(R.string.lg_btn_register)));

        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains(form.getString(R.string.registration_failed)));
        // On a failed request the form stays open so the user can retry.
        assertFalse(form.isFinishing());
    }

    @Test
    public void tcposFormChecksThePasswordsAndTheTermsAndMapsAnExistingUser() throws Exception {
        Activity form = openTcposForm()[1];

        fillTcposForm(form, "giulia.verdi@example.com", "Verdi-77", "Verdi-78", true);
        Accounts.click(Accounts.viewWithText(form, form.getString(R.string.lg_btn_register)));
        // A differing confirmation is reported in a dialog with registration_text_error_passwords,
        // not inline as on the legacy form.
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains(form.getString(R.string.registration_text_error_passwords)));

        fillTcposForm(form, "giulia.verdi@example.com", "Verdi-77", "Verdi-77", false);
        Accounts.click(Accounts.viewWithText(form, form.getString(R.string.lg_btn_register)));
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains(form.getString(R.string.form_text_terms)));
        // Neither the password check nor the terms check sent a doregister request to the server.
        assertFalse(Accounts.requests().contains("doregister"));

        // an e-mail already registered: the server's 504 has its own text
        fillTcposForm(form, Accounts.ANNA, "Verdi-77", "Verdi-77", true);
        Accounts.click(Accounts.viewWithText(form, form.getString(R.string.lg_btn_register)));
        // The refusal for an existing address is mapped to registration_text_error_504 rather than
        // to the generic failure text.
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains(form.getString(R.string.registration_text_error_504)));
        assertFalse(form.isFinishing());
    }
}
