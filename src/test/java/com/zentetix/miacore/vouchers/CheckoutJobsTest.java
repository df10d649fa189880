/*
 * Drives the buy button of an event's detail through the running app under Robolectric against the
 * stub server, then follows each activity it starts and checks the screens, the intents' extras,
 * the request lines the stub recorded and the stub's stored data. Each test first has eventWith
 * patch the stub's events so the first event carries the given products, start the app, sign in
 * and open that event's detail. checkout and choose then lead from the buy button to the payment
 * screen. The gift form and the payment web view hand their results back by hand. All shared state
 * lives in the stub server, which reset clears after every test.
 */
package com.zentetix.miacore.vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.GiftFormActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.PayPalWebView;
import com.zentetix.miacore.core.PurchageablesListActivity;
import com.zentetix.miacore.core.VoucherDetailActivity;
import com.zentetix.miacore.core.VoucherPaymentDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** The buy bar of an event's detail: free claim, reservation, online payment (unpaid), the gift form and terms, the purchasables chooser. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

    /**
     * Runs after every test, so the events patched by eventWith, the recorded requests and any
     * vouchers made do not carry into the next test; the counts asserted later (one reserve
     * request, seven or five vouchers) rely on this.
     */
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * The id fills both uniqueid and product_id, and payment_methods holds exactly one method; a
     * null price leaves out the prices object entirely, which is how the chooser test makes its
     * "Unpriced pass".
     */
    static JSONObject product(String id, String title, String price, String method) throws Exception {
        JSONObject p = new JSONObject().put("uniqueid", id).put("product_id", id).put("title", title)
                .put("payment_methods", new JSONArray().put(method));
        if (price != null) p.put("prices", new JSONObject().put("USD", price));
        return p;
    }

    /** The app started, Anna signed in, the first event's detail (its products as given) opened from the events section. */
    static Activity eventWith(JSONObject products) throws Exception {
        // An empty patch changes nothing, and its answer is read as the current events document;
        // the first event's products are then replaced and the whole events array is posted back.
        JSONObject events = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=events", "{}"));
        events.getJSONArray("events").getJSONObject(0).put("products", products);
        StubServerListener.call("POST", "/__stub/patch?name=events", new JSONObject().put("events", events.getJSONArray("events")).toString());
        VouchersTestSupport.setUp();
        // Taken before the app starts, so the wait below can look for exactly two new detail
        // loads: the detail's own and the one from the rating task it starts on resume.
        int detailLoads = VouchersTestSupport.requests("uniqid=").size();
        AppDriver.startFromSplash(null);
        AppDriver.network(true);
        VouchersTestSupport.signIn();
        Activity list = AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "events_1"));
        ListView rows = ((com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Waits up to about 10 s (100 × 100 ms) for at least three adapter rows; the adapter here
        // is the ListView's own, so any header rows are counted too.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getCount() < 3); i++) AppDriver.idle(100);
        // Passing the header count as the position taps the first data row below any headers, i.e.
        // the first event.
        rows.performItemClick(rows.getChildAt(0), rows.getHeaderViewsCount(), 0);
        Activity detail = AppDriver.open(AppDriver.waitForStartedActivity(list));
        // The buy button is added once the detail has loaded, so findViewById can return null
        // until then.
        for (int i = 0; i < 100 && detail.findViewById(R.id.buyItBtn) == null; i++) AppDriver.idle(100);
        // the rating task that the detail starts on resume parses the same answer again into the products the bar reads
        for (int i = 0; i < 100 && VouchersTestSupport.requests("uniqid=").size() < detailLoads + 2; i++) AppDriver.idle(100);
        // Extra settle time so the bar is rebuilt from the second parse before the caller reads
        // it.
        AppDriver.idle(1000);
        return detail;
    }

    /**
     * Depth-first search through the view tree; returns the first ListView found, visiting
     * children in index order, or null when the tree holds none.
     */
    static ListView firstList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = firstList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Taps the bar's button and opens the checkout it starts. */
    static Activity checkout(Activity detail) throws Exception {
        detail.findViewById(R.id.buyItBtn).performClick();
        Intent intent = AppDriver.waitForStartedActivity(detail);
        // Only for bars that go straight to the payment screen; a bar that opens the chooser first
        // (reservation, several products) fails this assertion.
        assertEquals(VoucherPaymentDetailActivity.class.getName(), intent.getComponent().getClassName());
        return AppDriver.open(intent);
    }

    /** The chooser's row of that product, once reloaded from the detail's address, tapped: the checkout it starts. */
    static Intent choose(Activity chooser, String productId) throws Exception {
        ListView list = ((com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView) chooser.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Polls for up to about 5 s; rows that lack payment_methods are skipped, so a tap only
        // lands on rows from the chooser's own reload of the detail's address.
        for (int n = 0; n < 50; n++) {
            AppDriver.idle(100);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof java.util.Map && productId.equals(((java.util.Map<?, ?>) item).get("uniqueid"))
                        && ((java.util.Map<?, ?>) item).containsKey("payment_methods")) {   // the chooser's own reload
                    // The index i serves as both position and id with no header offset, since i
                    // already counts rows of the ListView's own adapter.
                    list.performItemClick(list.getChildAt(i), i, i);
                    return shadowOf(chooser).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("no row " + productId);
    }

    static String shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert dialog was created or the latest one is dismissed, so callers
        // can poll until a message shows.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void freeClaimAndReservationEachEndOnTheVoucherTheyMade() throws Exception {
        // A zero-priced free_claim product with the redem_item bar style goes straight to the
        // payment screen, which shows "FREE" instead of a price.
        Activity detail = eventWith(new JSONObject().put("data", new JSONArray().put(product("vp_coffee", "Free coffee", "0.00", "free_claim")))
                .put("settings", new JSONObject().put("bar_style", "redem_item")));
        Activity claim = checkout(detail);
        assertEquals("FREE", ((TextView) claim.findViewById(R.id.price)).getText().toString());
        claim.findViewById(R.id.pay_with_card).performClick();
        Intent voucher = AppDriver.waitForStartedActivity(claim);
        assertEquals(VoucherDetailActivity.class.getName(), voucher.getComponent().getClassName());
        assertEquals("VC7007", voucher.getStringExtra("vcode"));
        assertEquals("Free coffee", ((HashMap<?, ?>) voucher.getSerializableExtra("itemMap")).get("title"));
        AppDriver.idle(300);
        // After 300 ms of idling no second activity has been started, so the voucher screen is
        // opened only once.
        assertNull(shadowOf(claim).getNextStartedActivity());   // opened once
        Activity shown = AppDriver.open(voucher);
        assertEquals("Free coffee", VoucherDetailJobsTest.text(shown, R.id.tvItemTitle));
        assertEquals("V7007", VoucherDetailJobsTest.text(shown, R.id.tvItemUniqueid));

        // the reservation bar goes through the chooser of the detail's products
        detail = eventWith(new JSONObject().put("data", new JSONArray().put(product("vp_table", "Table for the jazz night", "20.00", "reservation"))));
        // A reservation product gives the bar the label "Reserve", and the tap opens the chooser
        // instead of the payment screen.
        assertEquals("Reserve", ((TextView) detail.findViewById(R.id.buyItBtn)).getText().toString());
        detail.findViewById(R.id.buyItBtn).performClick();
        Intent reserveIntent = choose(AppDriver.open(AppDriver.waitForStartedActivity(detail)), "vp_table");
        assertEquals("reservation", reserveIntent.getStringExtra("task"));
        Activity reserve = AppDriver.open(reserveIntent);
        assertEquals("Reserve", ((TextView) reserve.findViewById(R.id.pay_with_card)).getText().toString());
        reserve.findViewById(R.id.pay_with_card).performClick();
        voucher = AppDriver.waitForStartedActivity(reserve);
        assertEquals(VoucherDetailActivity.class.getName(), voucher.getComponent().getClassName());
        assertEquals("VC7008", voucher.getStringExtra("vcode"));
        assertTrue(VouchersTestSupport.requests("task=reserve&productid=vp_table").size() == 1);
        // Seven vouchers for the user, against five in the unpaid-payment test where none is made:
        // one each for the claim and the reservation.
        assertEquals(7, VouchersTestSupport.vouchersOf("u1001"));
    }

    @Test
    public void payOnlineNeedsTheTermsCarriesTheGiftAndAnUnpaidPaymentMakesNoVoucher() throws Exception {
        // terms makes the payment screen require its rules checkbox, and gift_card "1" turns on
        // the gift wrapper that opens the gift form.
        JSONObject ticket = product("vp_ticket", "Jazz night ticket", "25.00", "paypal_web").put("terms", "https://content.example/terms.html").put("gift_card", "1");
        Activity pay = checkout(eventWith(new JSONObject().put("data", new JSONArray().put(ticket))));
        assertEquals("Jazz night ticket", ((TextView) pay.findViewById(R.id.title)).getText().toString());

        // the terms box is required
        pay.findViewById(R.id.pay_with_card).performClick();
        AppDriver.idle(200);
        // With the box unchecked the tap only shows the accept_rules dialog; the next assertion
        // checks that no directbuy request went out.
        assertEquals(pay.getString(R.string.accept_rules), shownDialog());
        assertTrue(VouchersTestSupport.requests("task=directbuy").isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((CheckBox) pay.findViewById(R.id.toggle_rules)).setChecked(true);

        // the gift form: filled and sent on; Back would keep nothing
        pay.findViewById(R.id.giftWrapper).performClick();
        // The gift form is started directly by the click, so it is already queued and no wait is
        // needed.
        Intent formIntent = shadowOf(pay).getNextStartedActivity();
        assertEquals(GiftFormActivity.class.getName(), formIntent.getComponent().getClassName());
        Activity form = AppDriver.open(formIntent);
        assertEquals("Anna Rossi", ((EditText) form.findViewById(R.id.senderName)).getText().toString().trim());
        ((EditText) form.findViewById(R.id.reciverName)).setText("Leo Verdi");
        ((EditText) form.findViewById(R.id.reciverEmail)).setText("leo.verdi@example.com");
        ((EditText) form.findViewById(R.id.message)).setText("Enjoy the night");
        form.findViewById(R.id.next).performClick();
        assertTrue(form.isFinishing());
        // Robolectric does not pass a finished activity's result back to its caller, so the form's
        // result code and intent are delivered to the payment screen here.
        shadowOf(pay).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Leo Verdi", ((TextView) pay.findViewById(R.id.reciver)).getText().toString());

        pay.findViewById(R.id.pay_with_card).performClick();
        Intent provider = AppDriver.waitForStartedActivity(pay);
        assertEquals(PayPalWebView.class.getName(), provider.getComponent().getClassName());
        String page = provider.getStringExtra("redirect");
        assertTrue(page, page.startsWith("https://payments.example/vouchers/pay.php?payment=PAY-"));
        // 8 is the length of "payment=", so paymentId is whatever follows it in the provider page
        // address.
        String paymentId = page.substring(page.indexOf("payment=") + 8);
        // Fetching the provider page's path from the stub shows the payment still unpaid before
        // the return.
        assertTrue(StubServerListener.call("GET", page.substring(page.indexOf("/vouchers/")), null).contains("not paid"));

        // the provider sends the user back: the checkout confirms, the stand-in answers unpaid, no voucher
        Activity web = AppDriver.open(provider);
        WebView webView = (WebView) web.findViewById(R.id.web_view);
        // Plays the provider sending the user back: the web view client sees the return address
        // with the payment id and a payer id and finishes the web screen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://api.voucher-cart.example/v2/ecommerce/return.php?paymentId=" + paymentId + "&PayerID=P1");
        assertTrue(web.isFinishing());
        shadowOf(pay).receiveResult(provider, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Waits up to about 5 s for the confirm request's answer to surface as a dialog.
        for (int i = 0; i < 50 && shownDialog() == null; i++) AppDriver.idle(100);
        assertEquals("The payment was not completed", shownDialog());
        assertEquals(1, VouchersTestSupport.requests("task=confirmdirectbuy&productid=vp_ticket").size());
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(5, VouchersTestSupport.vouchersOf("u1001"));
        // The empty patch reads back the vouchers data, where the payment record keeps the gift's
        // recipient and e-mail even though no voucher was made.
        JSONObject payment = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=vouchers", "{}")).getJSONObject("payments").getJSONObject(paymentId);
        assertEquals("Leo Verdi", payment.getJSONObject("gift_card").getString("to"));
        assertEquals("leo.verdi@example.com", payment.getJSONObject("gift_card").getJSONObject("delivery").getString("mailRecipient"));
    }

    @Test
    public void aGiftSavedAsQrCodeReopensAsQrCodeAndGoesOnWithoutAnEmail() throws Exception {
        JSONObject ticket = product("vp_ticket", "Jazz night ticket", "25.00", "paypal_web").put("gift_card", "1");
        Activity pay = checkout(eventWith(new JSONObject().put("data", new JSONArray().put(ticket))));
        pay.findViewById(R.id.giftWrapper).performClick();
        Intent formIntent = shadowOf(pay).getNextStartedActivity();
        Activity form = AppDriver.open(formIntent);
        ((EditText) form.findViewById(R.id.reciverName)).setText("Leo Verdi");
        // Saving the gift before Next stores the delivery choice that the reopened form must show
        // again.
        form.findViewById(R.id.save_gift).performClick();
        form.findViewById(R.id.next).performClick();
        shadowOf(pay).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        // reopened to change the message: still the QR code delivery, no e-mail asked
        pay.findViewById(R.id.giftWrapper).performClick();
        formIntent = shadowOf(pay).getNextStartedActivity();
        form = AppDriver.open(formIntent);
        // On reopening, the recipient e-mail field stays hidden, and Next still finishes the form
        // without one.
        assertEquals(android.view.View.GONE, form.findViewById(R.id.reciverEmail).getVisibility());
        ((EditText) form.findViewById(R.id.message)).setText("Enjoy the night");
        form.findViewById(R.id.next).performClick();
        assertTrue(form.isFinishing());
        // The delivery mode returned on the second pass has the same value the saved gift carries.
        assertEquals("1", shadowOf(form).getResultIntent().getStringExtra("delivery_mode"));
    }

    @Test
    public void purchasablesChooserListsThePricedProductsEachOpeningTheCheckoutWithItsTask() throws Exception {
        // Two priced products and one without prices; the start_price setting makes the detail
        // show the starts_form text, checked just below.
        Activity detail = eventWith(new JSONObject().put("data", new JSONArray().put(product("vp_ticket", "Jazz night ticket", "25.00", "paypal_web"))
                .put(product("vp_vip", "Jazz night VIP ticket", "60.00", "paypal_web")).put(product("vp_free", "Unpriced pass", null, "paypal_web")))
                .put("settings", new JSONObject().put("start_price", "25.00")));
        assertTrue(AppDriver.visibleText(detail).toString(), AppDriver.visibleText(detail).contains(detail.getString(R.string.starts_form)));
        detail.findViewById(R.id.buyItBtn).performClick();
        Intent chooserIntent = AppDriver.waitForStartedActivity(detail);
        assertEquals(PurchageablesListActivity.class.getName(), chooserIntent.getComponent().getClassName());
        Activity chooser = AppDriver.open(chooserIntent);
        Intent pay = choose(chooser, "vp_vip");
        // The product with no prices is left out of the chooser, while the priced ones are listed.
        assertFalse(AppDriver.visibleText(chooser).contains("Unpriced pass"));
        assertTrue(AppDriver.visibleText(chooser).toString(), AppDriver.visibleText(chooser).contains("Jazz night VIP ticket"));
        assertEquals(VoucherPaymentDetailActivity.class.getName(), pay.getComponent().getClassName());
        // The paypal_web payment method reaches the payment screen as the task "paypalweb".
        assertEquals("paypalweb", pay.getStringExtra("task"));
        assertEquals("vp_vip", ((HashMap<?, ?>) pay.getSerializableExtra("itemMap")).get("uniqueid"));
    }
}
