/*
 * Runs checkout from a filled cart in two states. Signed out, the checkout button must start a
 * login screen and send no checkout task to the stub. After a direct sign-in through
 * MIAAuthenticationService, it must start the web view with a payment URL. The test then feeds the
 * cart an unpaid result, as the web view would return it. It checks that nothing further starts,
 * that the cart channel remains and that the stub's payment page still reports the order unpaid.
 */
package com.zentetix.miacore.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.ZenteTixWebViewActivity;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.UserInfo;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checkout asks a signed-out user to sign in; signed in, it opens the payment page, and an unpaid order is not completed. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest {

    @After
    public void reset() throws Exception {
        // Posts the stub's reset after the test so the next one starts from its initial backend
        // data.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void signedOutAsksForLoginSignedInOpensThePaymentPageAndUnpaidIsNotCompleted() throws Exception {
        Activity cart = CartJobTest.openCart(CartJobTest.fillCart());
        assertTrue(CartJobTest.waitForTotal(cart, "4 / EUR 148.00"));

        cart.findViewById(R.id.checkout_button).performClick();
        Intent login = AppDriver.waitForStartedActivity(cart);
        assertTrue(login.getComponent().getClassName(), login.getComponent().getClassName().contains("Login"));
        // While signed out, no request containing task=checkout reached the stub.
        assertTrue(StubServerListener.requests("task=checkout").isEmpty());

        // the user signs in as the login screen does
        MIAAuthenticationService.getInstance().login(new UserInfo.Builder().setAppId(RuntimeEnvironment.getApplication().getString(R.string.user_id))
                .setLogin(Md5Encoder.encode("anna.rossi@example.com")).setPassword(Md5Encoder.encode("Secret-42")).build());
        // The login completes later, so the session's token is polled for up to 50 idle steps
        // before checkout is tried again.
        for (int i = 0; i < 50 && !MIAAuthenticationService.getInstance().session.hasToken(); i++) AppDriver.idle(100);
        assertTrue(MIAAuthenticationService.getInstance().session.hasToken());

        cart.findViewById(R.id.checkout_button).performClick();
        Intent payment = AppDriver.waitForStartedActivity(cart);
        assertEquals(ZenteTixWebViewActivity.class.getName(), payment.getComponent().getClassName());
        String url = String.valueOf(payment.getExtras().get("url"));
        assertTrue(url, url.startsWith("https://payments.example/payments/pay.php?session_id="));
        // Only the path from /payments/ onward is requested from the stub, which answers with the
        // order's payment state.
        String page = StubServerListener.call("GET", url.substring(url.indexOf("/payments/")), null);
        assertTrue(page, page.contains("awaiting_payment, not paid"));

        // the payment page comes back without a successful payment: no completion, the order stays open
        shadowOf(cart).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra("data", "js-call:{\"status\":\"unpaid\"}"));
        AppDriver.idle(300);
        assertNull(shadowOf(cart).getNextStartedActivity());
        assertTrue(MIAShopCartService.getService().getChannelWithId("testChannel") != null);
        assertTrue(StubServerListener.call("GET", url.substring(url.indexOf("/payments/")), null).contains("not paid"));
    }
}
