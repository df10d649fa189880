/*
 * Opens the voucher wallet for the signed-in user and checks its pager of status tabs, its valid
 * list, and how that list's adapter reuses row views. Two tests add a third valid voucher, VC1009,
 * to the server's store before the wallet opens. They then call the adapter's getView directly,
 * passing a row from another position as convertView, as a scrolling ListView would. The server is
 * reset after each test, so the added voucher does not remain.
 */
package com.zentetix.miacore.vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.VoucherDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The voucher wallet: a tab per status, the signed-in user's rows from the stand-in, a row opens its voucher. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void tabsByStatusRowsOfTheUserAndARowOpensItsVoucher() throws Exception {
        Activity wallet = VouchersTestSupport.openWallet();
        ViewPager pager = (ViewPager) wallet.findViewById(R.id.pager);
        // Four pages, titled in this order; other tests rely on page 1 being the gifted one.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Valid", "Gifted", "Redeemed", "Expired"), Arrays.asList(pager.getAdapter().getPageTitle(0).toString(),
                pager.getAdapter().getPageTitle(1).toString(), pager.getAdapter().getPageTitle(2).toString(), pager.getAdapter().getPageTitle(3).toString()));

        ListView valid = VouchersTestSupport.rows(wallet, "VC1001");
        assertEquals(Arrays.asList("VC1001", "VC1002"), VouchersTestSupport.column(valid, "vcode"));
        // The valid list was loaded with status=0 and the session's token.
        assertTrue(VouchersTestSupport.requests("getuservouchers").stream().anyMatch(u -> u.contains("status=0") && u.contains("token=")));

        // Data position 1 is VC1002; tap adds any header rows to reach the view position.
        Intent detail = VouchersTestSupport.tap(wallet, valid, 1);
        assertEquals(VoucherDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("VC1002", detail.getStringExtra("vcode"));
        // The detail is told the voucher's status, 0 for the valid tab.
        assertEquals("0", detail.getStringExtra("status"));
    }

    @Test
    public void aRowReusedFromAVoucherWithoutValueShowsTheAmountOfItsOwn() throws Exception {
        ListView valid = walletWithAFreeCoffee("");

        // the list hands the free coffee's row over to the spa day as it scrolls
        ListAdapter rows = valid.getAdapter();
        // Position 2 is the valueless free coffee; its view, reused as convertView for position 0,
        // must show the spa day's amount again.
        View row = rows.getView(0, rows.getView(2, null, valid), valid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.subtitle).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.subtitle)).getText().toString().contains("49.00"));
    }

    @Test
    public void aRowReusedFromAVoucherWithAPictureShowsNoneForAVoucherWithout() throws Exception {
        ListView valid = walletWithAFreeCoffee("2.50");

        // the spa day's row shows its picture, then the list hands that row over to the free coffee as it scrolls
        ListAdapter rows = valid.getAdapter();
        View row = rows.getView(0, null, valid);
        ImageView picture = (ImageView) row.findViewById(R.id.smallpic);
        // The picture loads asynchronously, so this waits up to ten seconds.
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) AppDriver.idle(100);
        assertNotNull(picture.getDrawable());
        // The adapter reuses the view it was given, so the same ImageView now belongs to the free
        // coffee.
        assertSame(row, rows.getView(2, row, valid));
        AppDriver.idle(500);
        // After half a second the picture is gone: nothing from the spa day is left on the row of
        // a voucher with no picture.
        assertNull(picture.getDrawable());
    }

    /** The wallet's valid list after a third voucher, a free coffee with no picture and the given value, is added. */
    private static ListView walletWithAFreeCoffee(String value) throws Exception {
        // Reads the vouchers store and appends VC1009 for u1001 with status 0, the status the
        // valid list requests.
        JSONArray vouchers = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=vouchers", "{}")).getJSONArray("vouchers")
                .put(new JSONObject().put("owner", "u1001").put("status", "0").put("vcode", "VC1009").put("uniqueid", "v1009").put("title", "Free coffee")
                        .put("value", value).put("currency", "USD").put("expiration_date", "2027-12-31 12:00:00"));
        // Written back before the wallet opens, so its first load includes the free coffee.
        StubServerListener.call("POST", "/__stub/patch?name=vouchers", new JSONObject().put("vouchers", vouchers).toString());
        ListView valid = VouchersTestSupport.rows(VouchersTestSupport.openWallet(), "VC1009");
        // Rows keep the store's order, with the new voucher last at position 2.
        assertEquals(Arrays.asList("VC1001", "VC1002", "VC1009"), VouchersTestSupport.column(valid, "vcode"));
        return valid;
    }
}
