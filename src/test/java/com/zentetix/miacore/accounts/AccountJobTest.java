/*
 * Drives the account flow end to end against the stub server. It sets up an account screen and a
 * login-gated news section, signs in through the splash and login screens, and opens the account
 * screen. It checks that the profile is shown and the gated section is open. It then presses
 * logout and checks that the login screen is started, the stored and in-memory tokens are cleared,
 * the saved full name is emptied, and the gated section needs a login again.
 */
package com.zentetix.miacore.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UIServiceBaseActivity;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The account section shows the signed-in profile; logout ends the session and the login is asked again. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends AccountsTestBase {

    @Test
    public void theProfileShowsAndLogoutClearsTheSessionAndAsksForTheLoginAgain() throws Exception {
        // false keeps the legacy login screen. The news row overrides has_login to YES, since rows
        // default to NO, so it counts as gated.
        Accounts.settings(false, Accounts.row("AccountActivity", "account"), Accounts.row("NewsListActivity", "members_news").put("has_login", "YES"));
        // Login is required at start by default, so the splash leads to the login screen.
        Activity login = AppDriver.open(AppDriver.startFromSplash(null));
        Accounts.type(login, R.id.edit_text_email, Accounts.ANNA);
        Accounts.type(login, R.id.edit_text_password, Accounts.ANNA_PWD);
        login.findViewById(R.id.button_login).performClick();
        Activity navigation = AppDriver.open(AppDriver.waitForStartedActivity(login));

        Activity account = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(navigation, "account"));
        Intent gated = NavigationFactory.getInstance().getIntentByInstance(navigation, "members_news");
        // Signed in, the gated section must not ask for a login. The same intent is checked again
        // after logout, so any change comes only from the session.
        assertFalse(UIServiceBaseActivity.getUIService().isLoginNeeded(gated));
        List<String> shown = AppDriver.visibleText(account);
        // The visible texts go into the failure message so a failure shows what was on screen;
        // both the full name and the e-mail must appear.
        assertTrue(shown.toString(), shown.contains("Anna Rossi") && shown.contains(Accounts.ANNA));

        account.findViewById(R.id.logout_btn).performClick();
        Intent again = AppDriver.waitForStartedActivity(account);

        assertEquals(LoginViewActivity.class.getName(), again.getComponent().getClassName());
        // The stored login token and the in-memory session token are checked separately.
        assertFalse(SessionProvider.haveLoginToken(account));
        assertFalse(MIAAuthenticationService.getInstance().session.hasToken());
        assertEquals("", AppPreference.getInstance(account).getString("full_name"));
        assertFalse(account.findViewById(R.id.hideable_layout).isShown());
        // a section that needs a login asks for it again
        assertTrue(UIServiceBaseActivity.getUIService().isLoginNeeded(gated));
    }
}
