/*
 * Tests the booking logins reached from the account screen's In4You box, for apps whose
 * "booking_login" row names In4YouLoginActivity or EdilabLoginActivity. account() configures the
 * app, opens the navigation from the splash and builds the account screen; openBookingLogin()
 * presses the box's button and opens the login it starts. Tests then type credentials and check
 * the token and customer id kept in AppPreference, the requests sent, and on the account screen
 * the logout that clears the token. A login class missing from the build makes the test skipped
 * rather than failed.
 */
package com.zentetix.miacore.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.LoginRouter;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;
import com.zentetix.miacore.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The In4You and Edilab booking logins from the account's In4You box, and the In4You logout. */
@RunWith(RobolectricTestRunner.class)
public class In4YouEdilabJobsTest extends AccountsTestBase {
    /**
     * Package prefix joined to a simple class name, both for the reflective lookup and for
     * comparing started component names.
     */
    private static final String CORE = "com.zentetix.miacore.core.";

    /** The account section of an app with the given booking login; its In4You box's button pressed. */
    private static ActivityController<Activity> account(String loginController) throws Exception {
        // Class.forName only checks that the class exists; assumeTrue(false) turns its absence
        // into a skipped test instead of a failure.
        try {
            Class.forName(CORE + loginController);
        } catch (ClassNotFoundException e) {
            assumeTrue(loginController + " is not in the build yet", false);
        }
        // The two rows put the given controller under "booking_login" and AccountActivity under
        // "account"; the account screen is then reached through that "account" key.
        Accounts.settings(false, "no", Accounts.row(loginController, "booking_login"), Accounts.row("AccountActivity", "account"));
        Activity navigation = AppDriver.open(AppDriver.startFromSplash(null));
        // A controller is returned so tests can pause and resume the account screen and make it
        // show what the login stored.
        return Accounts.build(NavigationFactory.getInstance().getIntentByInstance(navigation, "account"));
    }

    private static Activity openBookingLogin(Activity account, String loginController) throws Exception {
        account.findViewById(R.id.inforyou_access_btn).performClick();
        Intent intent = AppDriver.waitForStartedActivity(account);
        assertEquals(CORE + loginController, intent.getComponent().getClassName());
        // getBooleanExtra falls back to false, so an intent without the needOnlyToken extra fails
        // this check.
        assertTrue(intent.getBooleanExtra("needOnlyToken", false));
        return AppDriver.open(intent);
    }

    @Test
    public void in4YouLoginFromTheAccountThenTheLogoutIsSentWithItsToken() throws Exception {
        ActivityController<Activity> accountController = account("In4YouLoginActivity");
        Activity account = accountController.get();
        Activity login = openBookingLogin(account, "In4YouLoginActivity");

        Accounts.type(login, R.id.etAccount, "Luca.Ferri@example.com");
        Accounts.type(login, R.id.etPwd, "Club2024");
        Accounts.click(login.findViewById(R.id.btnLogin));
        // A successful login finishes the login screen at once; no next activity is expected.
        assertTrue(login.isFinishing());
        String token = AppPreference.getInstance(login).getString("auth_success");
        // The token is the assertion message, so a failure shows the value actually stored.
        assertTrue(token, token.startsWith("in4u-"));
        assertEquals("C-5001", AppPreference.getInstance(login).getString("customerid"));
        assertTrue(Accounts.requests(), Accounts.requests().contains("POST https://api.example/auth/doin4ulogin.php"));

        accountController.pause().resume();
        AppDriver.idle(1500);
        assertEquals("luca.ferri@example.com", ((TextView) account.findViewById(R.id.inforyou_user_name)).getText().toString());

        // Pressing the same button while signed in sends the logout instead of opening the login.
        Accounts.click(account.findViewById(R.id.inforyou_access_btn));
        assertTrue(Accounts.requests().contains("doin4ulogout.php"));
        // The logout leaves an empty token, not a missing one, and the box's label returns to the
        // inforyou_login text.
        assertEquals("", AppPreference.getInstance(account).getString("auth_success"));
        assertEquals(account.getString(R.string.inforyou_login), ((TextView) account.findViewById(R.id.inforyou_user_name)).getText().toString());
        // the backend's session has ended
        assertTrue(StubServerListener.call("GET", "/v2/authin4u.php?token=" + token, null).contains("404"));
    }

    @Test
    public void aRefusedIn4YouLogoutShowsTheServersMessage() throws Exception {
        ActivityController<Activity> accountController = account("In4YouLoginActivity");
        Activity account = accountController.get();
        // Writing the username, password and a token straight into AppPreference makes the box
        // show a signed-in user without a login; the stub server has no session for "in4u-ended",
        // so the logout is refused.
        AppPreference prefs = AppPreference.getInstance(account);
        prefs.putString("inforu_username", "luca.ferri@example.com");
        prefs.putString("inforu_passwrod", "Club2024");
        prefs.putString("auth_success", "in4u-ended");
        accountController.pause().resume();
        AppDriver.idle(1500);

        Accounts.click(account.findViewById(R.id.inforyou_access_btn));
        // The dialog shows the server's refusal text word for word.
        assertEquals("No In4You session for this token", Accounts.dialogText());
    }

    @Test
    public void in4YouRefusalsShowTheServersCodeAndALoginFromTheBookingDaysOpensTheBookingPager() throws Exception {
        Activity account = account("In4YouLoginActivity").get();
        Activity login = openBookingLogin(account, "In4YouLoginActivity");

        // An empty account field is caught on the field itself, as an error on the EditText inside
        // the container, before anything is sent.
        Accounts.type(login, R.id.etAccount, "");
        Accounts.click(login.findViewById(R.id.btnLogin));
        EditText user = (EditText) ((ViewGroup) login.findViewById(R.id.etAccount)).getChildAt(0);
        assertEquals(login.getString(R.string.lg_input_email_empty), String.valueOf(user.getError()));

        Accounts.type(login, R.id.etAccount, "luca.ferri@example.com");
        Accounts.type(login, R.id.etPwd, "wrong");
        Accounts.click(login.findViewById(R.id.btnLogin));
        // A wrong password shows the server's text in a dialog and also shows the error_message
        // view, and the screen stays open.
        assertEquals("Wrong username or password", Accounts.dialogText());
        assertTrue(login.findViewById(R.id.error_message).isShown());
        assertFalse(login.isFinishing());

        // the booking days screen's login: fromBookingView is copied as a String
        Intent fromDays = new Intent(account, new LoginRouter().getLoginClass());
        // The login class comes from LoginRouter rather than a fixed name, and the extras are put
        // the way the booking days screen puts them.
        Utils.copyBundleValue("default_location", "loc-1", fromDays);
        Utils.copyBundleValue("fromBookingView", true, fromDays);
        Utils.copyBundleValue("isChild", true, fromDays);
        Activity dayLogin = AppDriver.open(fromDays);
        Accounts.type(dayLogin, R.id.etAccount, "luca.ferri@example.com");
        Accounts.type(dayLogin, R.id.etPwd, "Club2024");
        dayLogin.findViewById(R.id.btnLogin).performClick();
        // With fromBookingView set, a successful login starts BookingViewPagerActivity instead of
        // only finishing.
        assertEquals(CORE + "BookingViewPagerActivity", AppDriver.waitForStartedActivity(dayLogin).getComponent().getClassName());
    }

    @Test
    public void edilabLoginNeedsTheBirthDateAndLocationTheMemberHas() throws Exception {
        Activity account = account("EdilabLoginActivity").get();
        Activity login = openBookingLogin(account, "EdilabLoginActivity");
        // The pause lets the Edilab login finish loading before the fields are typed into.
        AppDriver.idle(1500);

        Accounts.type(login, R.id.etAccount, "luca.ferri@example.com");
        Accounts.type(login, R.id.etPwd, "Club2024");
        ((EditText) login.findViewById(R.id.etBirthDate)).setText("9-4-1986 ");
        Accounts.click(login.findViewById(R.id.btnLogin));
        // Only the birth date is wrong here; the test expects the refusal message to name that
        // field.
        assertTrue(Accounts.dialogText(), Accounts.dialogText().contains("Wrong date of birth"));
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.etBirthDate)).setText("9-4-1985 ");
        // Only the year changes and the trailing space stays, so the space alone is not what made
        // the first attempt fail.
        Accounts.click(login.findViewById(R.id.btnLogin));
        assertTrue(login.isFinishing());
        // Edilab keeps the same "in4u-" token and username keys as In4You, but its login request
        // goes to a different host.
        assertTrue(AppPreference.getInstance(login).getString("auth_success").startsWith("in4u-"));
        assertEquals("luca.ferri@example.com", AppPreference.getInstance(login).getString("inforu_username"));
        assertTrue(Accounts.requests(), Accounts.requests().contains("POST https://api.vendor.example/auth/doin4ulogin.php"));
    }
}
