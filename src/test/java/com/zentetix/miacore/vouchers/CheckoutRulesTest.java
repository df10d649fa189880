/*
 * Drives the voucher checkout screens under Robolectric against the stub server reached through
 * StubServerListener. Each test reads or patches that server's stores with POST /__stub/patch and
 * searches the request paths it received with VouchersTestSupport.requests. Screens are opened
 * with AppDriver. Robolectric does not hand an activity's result to its caller, so the tests pass
 * results back with receiveResult themselves. Most waits are polls of AppDriver.idle(100) capped
 * at 50 rounds, about five seconds of simulated time, and the server is reset after every test so
 * the voucher counts asserted here start from the same data.
 */
package com.zentetix.miacore.vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.GiftFormActivity;
import com.zentetix.miacore.core.VoucherDetailActivity;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Rules the checkout rests on: a paid payment is confirmed into a voucher, Back on the gift form sends no gift, the bar's own claim, signed-out guards. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRulesTest {

    @After
    public void reset() throws Exception {
        // Without this reset, the stores patched or filled by one test and its recorded requests
        // would be seen by the next test.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void aPaidPaymentIsConfirmedIntoItsVoucherAndBackOnTheGiftFormSendsNoGift() throws Exception {
        // The product carries gift_card, yet the payment created later must have no gift_card
        // field because the gift form is left with Back.
        JSONObject ticket = CheckoutJobsTest.product("vp_ticket", "Jazz night ticket", "25.00", "paypal_web").put("gift_card", "1");
        Activity pay = CheckoutJobsTest.checkout(CheckoutJobsTest.eventWith(new JSONObject().put("data", new JSONArray().put(ticket))));

        pay.findViewById(R.id.giftWrapper).performClick();
        Intent formIntent = shadowOf(pay).getNextStartedActivity();
        Activity form = AppDriver.open(formIntent);
        ((TextView) form.findViewById(R.id.reciverName)).setText("Leo Verdi");
        // The form is left with Back instead of being confirmed, so the name typed above must be
        // dropped and the checkout's receiver field stays empty.
        form.onBackPressed();
        // Robolectric records the form's result but delivers it nowhere; receiveResult calls the
        // checkout's onActivityResult with it, as the system would.
        shadowOf(pay).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("", ((TextView) pay.findViewById(R.id.reciver)).getText().toString());

        pay.findViewById(R.id.pay_with_card).performClick();
        // The card payment starts the provider's screen, whose redirect extra ends in
        // payment=<id>.
        Intent provider = AppDriver.waitForStartedActivity(pay);
        // The greedy pattern drops everything up to the last payment=, so a redirect such as
        // ...?payment=p42 yields p42.
        String paymentId = provider.getStringExtra("redirect").replaceAll(".*payment=", "");
        // An empty patch serves here as a read of the vouchers store, whose payments object is
        // keyed by payment id.
        JSONObject payment = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=vouchers", "{}")).getJSONObject("payments").getJSONObject(paymentId);
        assertTrue(payment.toString(), !payment.has("gift_card"));

        // Marks the payment paid on the server before the provider page returns, so the
        // confirmation that follows finds it paid.
        StubServerListener.call("POST", "/__stub/voucherpay?payment=" + paymentId, null);
        Activity web = AppDriver.open(provider);
        WebView webView = (WebView) web.findViewById(R.id.web_view);
        // Feeds the return URL to the screen's WebViewClient as if the provider had redirected
        // there, with the same payment id in its query.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://api.voucher-cart.example/return.php?paymentId=" + paymentId);
        shadowOf(pay).receiveResult(provider, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Intent voucher = AppDriver.waitForStartedActivity(pay);
        // Confirming opens the voucher detail with the new vcode, and u1001 then owns six
        // vouchers, one more than the five the claim test below finds when no voucher is made.
        assertEquals(VoucherDetailActivity.class.getName(), voucher.getComponent().getClassName());
        assertEquals("VC7007", voucher.getStringExtra("vcode"));
        assertEquals(6, VouchersTestSupport.vouchersOf("u1001"));
    }

    @Test
    public void aClaimChosenOnTheDetailItselfIsSentToTheCart() throws Exception {
        Activity detail = CheckoutJobsTest.eventWith(new JSONObject().put("data", new JSONArray()
                .put(CheckoutJobsTest.product("vp_coffee", "Free coffee", "0.00", "free_claim"))).put("settings", new JSONObject().put("bar_style", "redem_item")));
        // the payment way the user chose before signing in is taken up when the detail shows again
        AppPreference prefs = AppPreference.getInstance(detail);
        prefs.putString("paysystem", "free_claim");
        prefs.putBoolean("loginview", true);
        // onResume is protected, so it is invoked by reflection to run the detail's resume logic
        // again with the preferences just written; this does not move the activity through its
        // lifecycle.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(detail, "onResume");
        List<String> claims = VouchersTestSupport.requests("task=freeclaim");
        // Polls up to 50 times 100 ms until the free-claim request reaches the server.
        for (int i = 0; i < 50 && claims.isEmpty(); i++) {
            AppDriver.idle(100);
            claims = VouchersTestSupport.requests("task=freeclaim");
        }
        // sent to the cart with the detail's own id, which the stand-in sells nothing under: no voucher
        assertEquals(claims.toString(), 1, claims.size());
        assertTrue(claims.get(0), claims.get(0).contains("/v2/ecommerce/cart.php?userid=") && claims.get(0).contains("&productid=ev_1&"));
        // After another half second the detail has started no screen and the user's count stays at
        // five.
        AppDriver.idle(500);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(5, VouchersTestSupport.vouchersOf("u1001"));
    }

    @Test
    public void signedOutTheWalletAsksForLoginAndTheCheckoutCloses() throws Exception {
        // Sections and settings are set up and the app started from the splash, then the session
        // is ended before the wallet opens.
        VouchersTestSupport.setUp();
        AppDriver.startFromSplash(null);
        MIAAuthenticationService.getInstance().logout();
        Activity wallet = AppDriver.openSection("vouchers_1");
        AppDriver.idle(1500);
        // With no session the wallet never asks the server for the user's vouchers, even after 1.5
        // s.
        assertTrue(VouchersTestSupport.requests("getuservouchers").isEmpty());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.zentetix.miacore.core.VoucherPaymentDetailActivity.class)
                .putExtra("itemMap", new java.util.HashMap<>(java.util.Map.of("title", "Free coffee", "uniqueid", "vp_coffee"))).putExtra("task", "freeclaim");
        // Precondition: the logout left no token, so the checkout below opens signed out.
        assertTrue(!MIAAuthenticationService.getInstance().session.hasToken());
        Activity pay = AppDriver.open(intent);
        // The checkout finishes itself while opening, and the wallet behind it has started
        // nothing.
        assertTrue(pay.isFinishing());
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    @Test
    public void payingOnlineChosenOnTheDetailEndsItsProgressDialog() throws Exception {
        Activity detail = CheckoutJobsTest.eventWith(new JSONObject().put("data", new JSONArray()
                .put(CheckoutJobsTest.product("vp_ticket", "Jazz night ticket", "25.00", "paypal_web"))));
        AppPreference prefs = AppPreference.getInstance(detail);
        prefs.putString("paysystem", "paypal_web");
        prefs.putBoolean("loginview", true);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(detail, "onResume");
        // the cart sells nothing under the detail's own id: it answers an error, and the spinner goes away
        String error = "404: Unknown product ev_1";
        // Waits up to five seconds for the cart's error to become the dialog shown.
        for (int i = 0; i < 50 && !error.equals(CheckoutJobsTest.shownDialog()); i++) AppDriver.idle(100);
        assertEquals(error, CheckoutJobsTest.shownDialog());
        AppDriver.idle(200);
        // Every dialog shown during the test is checked, so a progress dialog still on screen
        // after the error fails the test.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void aCheckoutOpenedWithoutATaskShowsItsItem() throws Exception {
        VouchersTestSupport.setUp();
        AppDriver.startFromSplash(null);
        // Network is on and the user signed in so the checkout opens normally; only the task extra
        // is left out of the intent.
        AppDriver.network(true);
        VouchersTestSupport.signIn();
        // the purchasables chooser passes the product's payment methods as the task: none when it lists none
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.zentetix.miacore.core.VoucherPaymentDetailActivity.class)
                .putExtra("itemMap", new java.util.HashMap<>(java.util.Map.of("title", "Jazz night ticket", "uniqueid", "vp_ticket", "price", "25.00")));
        Activity pay = AppDriver.open(intent);
        // Title and price come straight from itemMap even without a task.
        assertEquals("Jazz night ticket", ((TextView) pay.findViewById(R.id.title)).getText().toString());
        assertEquals("25.00", ((TextView) pay.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void aFreeClaimOfAnUnpricedItemOpensTheVoucherItMade() throws Exception {
        Activity detail = CheckoutJobsTest.eventWith(new JSONObject().put("data", new JSONArray()
                .put(CheckoutJobsTest.product("vp_coffee", "Free coffee", null, "free_claim"))).put("settings", new JSONObject().put("bar_style", "redem_item")));
        // the stand-in gives a voucher away under the detail's own id
        JSONArray products = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=vouchers", "{}")).getJSONArray("products")
                .put(CheckoutJobsTest.product("ev_1", "Jazz night", null, "free_claim"));
        StubServerListener.call("POST", "/__stub/patch?name=vouchers", new JSONObject().put("products", products).toString());
        AppPreference prefs = AppPreference.getInstance(detail);
        prefs.putString("paysystem", "free_claim");
        prefs.putBoolean("loginview", true);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(detail, "onResume");
        // The claim under ev_1 now yields a voucher, and the detail opens its screen with vcode
        // VC7007.
        Intent voucher = AppDriver.waitForStartedActivity(detail);
        assertEquals(VoucherDetailActivity.class.getName(), voucher.getComponent().getClassName());
        assertEquals("VC7007", voucher.getStringExtra("vcode"));
    }
}
