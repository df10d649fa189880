/*
 * Drives the Facebook button on the login screen that the splash opens after
 * Accounts.settings(true), with the stub server told which Facebook profile is signed in, and
 * checks where each profile leads: straight to AppTabBarActivity, to FacebookRegistrationActivity,
 * to an error dialog, or to a message that the e-mail is already registered. Each test patches the
 * stub server's "accounts" data first, then builds the login, presses the button and waits for the
 * next started activity or dialog. Assertions read the session, AppPreference and the recorded
 * request list.
 */
package com.zentetix.miacore.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Facebook sign-in and Facebook registration on the TCPOS login, as the stand-in's signed-in Facebook profile. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest extends AccountsTestBase {

    /**
     * Must run before the button is pressed, because the press acts on whichever profile the stub
     * server holds as signed in at that moment; the last test calls it again between two presses
     * on the same screen.
     */
    private static void signInToFacebookAs(String profileId) throws Exception {
        StubServerListener.call("POST", "/__stub/patch?name=accounts", "{\"facebook\":{\"signed_in\":\"" + profileId + "\"}}");
    }

    /**
     * The controller is returned rather than the activity so that a test can pause and resume the
     * login later and make it act on state stored while another screen was open.
     */
    private static ActivityController<Activity> loginScreen() throws Exception {
        Accounts.settings(true);
        return Accounts.build(AppDriver.startFromSplash(null));
    }

    /**
     * The button is found by its visible label, so the lookup follows the text of
     * lg_connect_facebook, not a view id.
     */
    private static void pressFacebook(Activity login) throws Exception {
        Accounts.click(Accounts.viewWithText(login, login.getString(R.string.lg_connect_facebook)));
    }

    @Test
    public void aFacebookUserSignsInAndTheStoredNavigationOpens() throws Exception {
        // The test expects this profile to be known already, so the press leads straight to the
        // tab bar and no registration form appears.
        signInToFacebookAs("10002");
        Activity login = loginScreen().get();

        pressFacebook(login);
        Intent next = AppDriver.waitForStartedActivity(login);

        assertEquals(AppTabBarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("marco.bianchi@example.com", SessionProvider.sessionManager(login).get("email"));
        assertTrue(AppPreference.getInstance(login).getBoolean("fb_login"));
        // Both the existence check and the Facebook login call must appear in the recorded
        // requests; the whole list is the assertion message, so a failure shows what was actually
        // sent.
        String sent = Accounts.requests();
        assertTrue(sent, sent.contains("POST https://api.service.example/auth/userexists.php") && sent.contains("POST https://api.service.example/auth/dofblogin.php"));
    }

    @Test
    public void aNewFacebookProfileRegistersWithAPasswordAndTheLoginGoesOn() throws Exception {
        // The test expects this profile to be new, so the press opens the registration form
        // instead of the tab bar.
        signInToFacebookAs("10003");
        ActivityController<Activity> loginController = loginScreen();
        Activity login = loginController.get();

        pressFacebook(login);
        Intent registration = AppDriver.waitForStartedActivity(login);
        assertEquals(FacebookRegistrationActivity.class.getName(), registration.getComponent().getClassName());
        Activity form = AppDriver.open(registration);
        // The pause lets the form fill in the profile's e-mail before its visible text is read.
        AppDriver.idle(1500);
        assertTrue(AppDriver.visibleText(form).toString(), AppDriver.visibleText(form).contains("giulia.verdi@example.com"));

        Accounts.type(form, R.id.etPwd, "Verdi-77");
        Accounts.type(form, R.id.etConfirmPwd, "Verdi-77");
        Accounts.click(form.findViewById(R.id.btnSubmit));
        AppDriver.idle(1500);
        // A successful submit only finishes the form; the login screen does not move on until it
        // is resumed.
        assertTrue(form.isFinishing());

        // back on the login, the result kept in the object store goes on to the stored navigation
        loginController.pause().resume();
        Intent next = AppDriver.waitForStartedActivity(login);
        assertEquals(AppTabBarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("giulia.verdi@example.com", SessionProvider.sessionManager(login).get("email"));
    }

    /**
     * The patch replaces the profile list with one whose first name has an accented letter, so the
     * assertion fails if that letter is altered anywhere between the profile and the stored
     * session.
     */
    @Test
    public void aFacebookProfileWithAnAccentedNameRegistersUnderThatName() throws Exception {
        StubServerListener.call("POST", "/__stub/patch?name=accounts", "{\"facebook\":{\"signed_in\":\"10003\",\"profiles\":[{\"id\":\"10003\","
                + "\"name\":\"Niccolò Verdi\",\"first_name\":\"Niccolò\",\"last_name\":\"Verdi\",\"email\":\"giulia.verdi@example.com\"}]}}");
        Activity login = loginScreen().get();
        pressFacebook(login);
        Activity form = AppDriver.open(AppDriver.waitForStartedActivity(login));
        AppDriver.idle(1500);

        Accounts.type(form, R.id.etPwd, "Verdi-77");
        Accounts.type(form, R.id.etConfirmPwd, "Verdi-77");
        Accounts.click(form.findViewById(R.id.btnSubmit));
        AppDriver.idle(1500);
        // The session's "name" must hold the first name alone, not the full name "Niccolò Verdi".
        assertEquals("Niccolò", SessionProvider.sessionManager(login).get("name"));
    }

    @Test
    public void aFacebookProfileThatCannotBeReadEndsTheWaitWithAnError() throws Exception {
        // The test expects this profile's data to be unreadable, so the press ends in the generic
        // unknown-error dialog.
        signInToFacebookAs("10099");
        Activity login = loginScreen().get();

        pressFacebook(login);

        assertEquals(login.getString(R.string.unknown_error_message), Accounts.dialogText());
        // The flow must stop before the existence check is sent.
        assertFalse(Accounts.requests().contains("userexists"));
    }

    @Test
    public void aProfileWhoseEmailIsRegisteredWithoutFacebookIsToldSoAndTheFormChecksThePasswords() throws Exception {
        // This profile's e-mail already has an account without Facebook; the message appears and
        // the login screen stays open for another try.
        signInToFacebookAs("10004");
        Activity login = loginScreen().get();
        pressFacebook(login);
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains(login.getString(R.string.user_existed_message)));
        assertFalse(login.isFinishing());

        // Switching the signed-in profile on the same screen shows that a second press acts on the
        // new profile.
        signInToFacebookAs("10003");
        pressFacebook(login);
        Activity form = AppDriver.open(AppDriver.waitForStartedActivity(login));
        Accounts.type(form, R.id.etPwd, "Verdi-77");
        // The two passwords differ in their last character.
        Accounts.type(form, R.id.etConfirmPwd, "Verdi-78");
        Accounts.click(form.findViewById(R.id.btnSubmit));
        // The id names a container whose first child is the EditText that carries the error, so
        // the lookup reaches into it.
        EditText confirm = (EditText) ((ViewGroup) form.findViewById(R.id.etConfirmPwd)).getChildAt(0);
        assertEquals(form.getString(R.string.lg_input_pwd_not_match), String.valueOf(confirm.getError()));
        // The mismatch must be caught in the form, before any registration request is sent.
        assertFalse(Accounts.requests().contains("doregister"));
    }
}
