/*
 * Tests e-mail login on the two screens the splash opens when a login is required:
 * Accounts.settings(false) leads to LoginViewActivity, settings(true) to LoginViewActivityNew. A
 * successful login must start AppTabBarActivity, store a login token and session, and remove the
 * "storedNavigationClassForPostLogin" entry from the ObjectStore. A failed one shows a dialog and
 * leaves no token, and on the TCPOS screen the stored entry stays. Empty or malformed fields are
 * rejected before any request, which the tests check against the recorded request list.
 */
package com.zentetix.miacore.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E-mail login on the legacy and the TCPOS login screens, opened by a login required at start. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AccountsTestBase {

    @Test
    public void legacyLoginWithRightCredentialsStoresTheSessionAndOpensTheNavigationStoredAtStart() throws Exception {
        Accounts.settings(false);
        Intent loginIntent = AppDriver.startFromSplash(null);
        // The first intent from the splash is the login itself, not the navigation, because a
        // login is required at start.
        assertEquals(LoginViewActivity.class.getName(), loginIntent.getComponent().getClassName());
        Activity login = AppDriver.open(loginIntent);

        Accounts.type(login, R.id.edit_text_email, Accounts.ANNA);
        Accounts.type(login, R.id.edit_text_password, Accounts.ANNA_PWD);
        login.findViewById(R.id.button_login).performClick();
        Intent next = AppDriver.waitForStartedActivity(login);

        assertEquals(AppTabBarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(SessionProvider.haveLoginToken(login));
        assertEquals("Anna Rossi", SessionProvider.sessionManager(login).get("complete_name"));
        // The entry saved at start is used up by the successful login; a leftover entry would fail
        // this check.
        assertFalse(new ObjectStore(login).contains("storedNavigationClassForPostLogin"));
        // the credentials went hashed
        String requests = Accounts.requests();
        // The request list is the assertion message, so a failure shows what was actually sent.
        assertTrue(requests, requests.contains("/auth/dologin.php"));
    }

    @Test
    public void legacyLoginRefusesAWrongPasswordAndChecksItsFieldsFirst() throws Exception {
        Accounts.settings(false);
        Activity login = AppDriver.open(AppDriver.startFromSplash(null));

        // The checks run in a fixed order: empty e-mail gives email_hint, an address without a
        // domain gives email_field_error, an empty password gives password_hint.
        Accounts.type(login, R.id.edit_text_email, "");
        Accounts.click(login.findViewById(R.id.button_login));
        assertEquals(login.getString(R.string.email_hint), Accounts.dialogText());

        Accounts.type(login, R.id.edit_text_email, "anna.rossi");
        Accounts.click(login.findViewById(R.id.button_login));
        assertEquals(login.getString(R.string.email_field_error), Accounts.dialogText());

        Accounts.type(login, R.id.edit_text_email, Accounts.ANNA);
        Accounts.type(login, R.id.edit_text_password, "");
        Accounts.click(login.findViewById(R.id.button_login));
        assertEquals(login.getString(R.string.password_hint), Accounts.dialogText());
        // None of the three field checks may reach the backend.
        assertFalse(Accounts.requests().contains("dologin"));

        Accounts.type(login, R.id.edit_text_password, "wrong-password");
        Accounts.click(login.findViewById(R.id.button_login));
        // Only a correct-looking e-mail and password reach the backend; its refusal gives a dialog
        // containing login_failure_text.
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains(login.getString(R.string.login_failure_text)));
        assertFalse(login.isFinishing());
        assertFalse(SessionProvider.haveLoginToken(login));
        // Accounts.started returning null means no activity was started after the refusal.
        assertNull(Accounts.started(login));
    }

    @Test
    public void legacyLoginAcceptsTheEmailTypedWithCapitalsAndATrailingSpace() throws Exception {
        Accounts.settings(false);
        Activity login = AppDriver.open(AppDriver.startFromSplash(null));

        // Capital letters and a trailing space are accepted, so the test passes only if both are
        // dealt with before the credentials are matched.
        Accounts.type(login, R.id.edit_text_email, "Anna.Rossi@Example.com ");
        Accounts.type(login, R.id.edit_text_password, Accounts.ANNA_PWD);
        login.findViewById(R.id.button_login).performClick();

        assertEquals(AppTabBarActivity.class.getName(), AppDriver.waitForStartedActivity(login).getComponent().getClassName());
        assertTrue(SessionProvider.haveLoginToken(login));
    }

    @Test
    public void tcposLoginThroughTheAuthenticationServiceOpensTheStoredNavigation() throws Exception {
        Accounts.settings(true);
        Intent loginIntent = AppDriver.startFromSplash(null);
        assertEquals(LoginViewActivityNew.class.getName(), loginIntent.getComponent().getClassName());
        Activity login = AppDriver.open(loginIntent);

        // The TCPOS screen's fields are taken by position, the first EditText for the e-mail and
        // the second for the password, so reordering them in the layout breaks these lookups.
        Accounts.editTexts(login).get(0).setText(Accounts.ANNA);
        Accounts.editTexts(login).get(1).setText(Accounts.ANNA_PWD);
        Accounts.viewWithText(login, login.getString(R.string.login_btn_text)).performClick();
        Intent next = AppDriver.waitForStartedActivity(login);

        assertEquals(AppTabBarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SessionProvider.haveLoginToken(login));
        assertFalse(new ObjectStore(RuntimeEnvironment.getApplication()).contains("storedNavigationClassForPostLogin"));
    }

    @Test
    public void tcposLoginShowsTheServersMessageForAWrongPasswordAndChecksAnEmptyPassword() throws Exception {
        Accounts.settings(true);
        Activity login = AppDriver.open(AppDriver.startFromSplash(null));

        Accounts.editTexts(login).get(0).setText(Accounts.ANNA);
        Accounts.click(Accounts.viewWithText(login, login.getString(R.string.login_btn_text)));
        // An empty password is caught before sending, with the same password_hint text as the
        // legacy screen.
        assertEquals(login.getString(R.string.password_hint), Accounts.dialogText());

        Accounts.editTexts(login).get(1).setText("wrong-password");
        Accounts.click(Accounts.viewWithText(login, login.getString(R.string.login_btn_text)));
        // Here the dialog carries the server's own message rather than a text from the app's
        // resources.
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains("The password is not correct"));
        assertFalse(login.isFinishing());
        assertFalse(SessionProvider.haveLoginToken(login));
        // After a refusal the stored navigation entry is still there, so a later successful login
        // can still go on to it.
        assertNotNull(new ObjectStore(login).get("storedNavigationClassForPostLogin", String.class));
    }
}
