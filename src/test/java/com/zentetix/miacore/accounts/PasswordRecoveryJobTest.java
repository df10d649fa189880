/*
 * Tests the recovery screen opened from the TCPOS login's "recover password" label. A valid, known
 * address is sent to recoverpwd.php and a confirmation dialog finishes the screen with RESULT_OK;
 * an address that fails the local check gets a field error and is never sent; an address the
 * backend does not know shows the server's message inline while the screen stays open.
 */
package com.zentetix.miacore.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.PasswordRecoverActivity;
import com.zentetix.miacore.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password recovery from the TCPOS login's recovery section. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryJobTest extends AccountsTestBase {

    /**
     * Accounts.settings(true) gives the TCPOS login; the recovery link is found by its label, and
     * the started class is checked before the screen is opened.
     */
    private static Activity recoveryScreen() throws Exception {
        Accounts.settings(true);
        Activity login = AppDriver.open(AppDriver.startFromSplash(null));
        Accounts.viewWithText(login, login.getString(R.string.recover_password)).performClick();
        Intent recovery = AppDriver.waitForStartedActivity(login);
        assertEquals(PasswordRecoverActivity.class.getName(), recovery.getComponent().getClassName());
        return AppDriver.open(recovery);
    }

    @Test
    public void theRequestReachesTheBackendAndItsConfirmationShows() throws Exception {
        Activity recovery = recoveryScreen();
        Accounts.type(recovery, R.id.etAccount, Accounts.ANNA);
        Accounts.click(recovery.findViewById(R.id.btnSubmit));

        // The request must reach the backend before the confirmation text is checked.
        assertTrue(Accounts.requests().contains("/auth/recoverpwd.php"));
        assertEquals(recovery.getString(R.string.recovery_text_success), Accounts.dialogText());
        // The screen finishes with RESULT_OK only after the dialog's button is pressed.
        Accounts.pressDialogButton();
        assertTrue(recovery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recovery).getResultCode());
    }

    @Test
    public void anUnknownAddressShowsTheBackendsRefusalAndAnInvalidOneIsNotSent() throws Exception {
        Activity recovery = recoveryScreen();
        Accounts.type(recovery, R.id.etAccount, "nobody");
        Accounts.click(recovery.findViewById(R.id.btnSubmit));
        // The error sits on the EditText inside the etAccount container, not on the container.
        EditText field = (EditText) ((ViewGroup) recovery.findViewById(R.id.etAccount)).getChildAt(0);
        assertEquals(recovery.getString(R.string.recovery_text_not_valid), String.valueOf(field.getError()));
        // An address without a domain never reaches the backend.
        assertFalse(Accounts.requests().contains("recoverpwd"));

        Accounts.type(recovery, R.id.etAccount, "nobody@example.com");
        Accounts.click(recovery.findViewById(R.id.btnSubmit));
        TextView message = recovery.findViewById(R.id.error_message);
        // The server's refusal, which names the address, is shown in the error_message view
        // instead of a dialog.
        assertEquals("No account uses nobody@example.com", message.getText().toString());
        assertTrue(message.isShown());
        assertFalse(recovery.isFinishing());
    }
}
