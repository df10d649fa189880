/*
 * Opens vouchers from the wallet built by VouchersTestSupport.openWallet, taps their rows and
 * checks what their detail screens show and start, against the stub server reset after each test.
 * Detail screens fill in only after a load, so each test polls until a known text field is
 * non-empty, at most 50 rounds of 100 ms. Files written by the gift detail are read back from disk
 * to check they are real PDFs.
 */
package com.zentetix.miacore.vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.GiftDetailActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A voucher's detail with the QR code of its vcode and sharing; a gift voucher's PDF opened and sent by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class VoucherDetailJobsTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Reads a TextView's text; the id must belong to a TextView in that activity, otherwise the
     * cast throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void voucherDetailShowsTheQrCodeOfItsVcodeAndShares() throws Exception {
        Activity wallet = VouchersTestSupport.openWallet();
        Intent row = VouchersTestSupport.tap(wallet, VouchersTestSupport.rows(wallet, "VC1001"), 0);
        FragmentActivity detail = (FragmentActivity) AppDriver.open(row);
        // The title is empty until the detail's load returns, so the assertions wait for it.
        for (int i = 0; i < 50 && text(detail, R.id.tvItemTitle).isEmpty(); i++) AppDriver.idle(100);

        assertEquals("Spa day for two", text(detail, R.id.tvItemTitle));
        assertEquals("V1001", text(detail, R.id.tvItemUniqueid));
        assertTrue(text(detail, R.id.tvPrice), text(detail, R.id.tvPrice).contains("49.00"));
        // The detail loaded its voucher by vcode through getuservouchers.
        assertTrue(VouchersTestSupport.requests("getuservouchers").stream().anyMatch(u -> u.contains("vcode=VC1001")));
        // The QR code is drawn from the vcode as a bitmap, so a BitmapDrawable shows it was made.
        assertTrue(((ImageView) detail.findViewById(R.id.vcodeQR)).getDrawable() instanceof BitmapDrawable);

        detail.findViewById(R.id.btnMsgShare).performClick();
        AppDriver.idle(300);
        // Share adds a fragment tagged ShareFragment once the main looper has run.
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("ShareFragment"));
    }

    @Test
    public void giftDetailOpensItsPdfAndSendsItByMail() throws Exception {
        Activity wallet = VouchersTestSupport.openWallet();
        ((ViewPager) wallet.findViewById(R.id.pager)).setCurrentItem(1);
        Intent row = VouchersTestSupport.tap(wallet, VouchersTestSupport.rows(wallet, "VC1005"), 0);
        assertEquals(GiftDetailActivity.class.getName(), row.getComponent().getClassName());
        Activity gift = AppDriver.open(row);
        for (int i = 0; i < 50 && text(gift, R.id.doneeName).isEmpty(); i++) AppDriver.idle(100);
        assertEquals("Wine tasting", text(gift, R.id.title));
        assertTrue(text(gift, R.id.doneeName), text(gift, R.id.doneeName).contains("Marco Bianchi"));
        assertEquals("Happy birthday, Marco!", text(gift, R.id.message));

        // the user has allowed the app to store files
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        gift.findViewById(R.id.downloadPdf).performClick();
        // The download starts a chooser; the intent it wraps in EXTRA_INTENT is the one that views
        // the saved file.
        Intent view = ((Intent) AppDriver.waitForStartedActivity(gift).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        // A real PDF was written: its bytes begin with the %PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").startsWith("%PDF"));

        gift.findViewById(R.id.sendViaMail).performClick();
        Intent mail = ((Intent) shadowOf(gift).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail carries the same file as a file URI attachment.
        assertEquals(Uri.fromFile(pdf), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aVoucherSharedOnFacebookIsPostedUnderItsTitle() throws Exception {
        Activity wallet = VouchersTestSupport.openWallet();
        Activity detail = AppDriver.open(VouchersTestSupport.tap(wallet, VouchersTestSupport.rows(wallet, "VC1001"), 0));
        for (int i = 0; i < 50 && text(detail, R.id.tvItemTitle).isEmpty(); i++) AppDriver.idle(100);
        detail.findViewById(R.id.btnFacebook).performClick();
        JSONArray posts = null;
        // posts stays null until the share has been posted, so the accounts store is read up to 50
        // times.
        for (int i = 0; i < 50 && posts == null; i++) {
            AppDriver.idle(100);
            posts = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=accounts", "{}")).optJSONArray("posts");
        }
        // The first post carries the voucher's title as its name.
        assertEquals("Spa day for two", posts.getJSONObject(0).optString("name"));
    }
}
