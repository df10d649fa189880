package com.zentetix.miacore.vouchers;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.UserInfo;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The voucher wallet section and its settings, the signed-in user, and the steps the tests take. */
final class VouchersTestSupport {

    private VouchersTestSupport() {
    }

    /** The wallet as a section (with the gifted tab), and the voucher screens' settings. */
    static void setUp() throws Exception {
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("settings", new JSONObject()
                .put("app_has_gifted_vouchers", "YES").put("purchaged_item_rounded_image_size", "80")
                .put("app_std_voucher_detail_title_font_size", "16").put("app_std_voucher_detail_price_font_size", "14")
                .put("app_std_voucher_detail_value_code_title_font_size", "18")).toString());
        AppDriver.addSections(new JSONObject().put("android_controller", "VouchersViewPagerActivity").put("instance_id", "vouchers_1")
                .put("title_key", "vouchers_title").put("main_category", "Shop"));
    }

    /** Anna signs in as the login screen does. */
    static void signIn() throws Exception {
        MIAAuthenticationService.getInstance().login(new UserInfo.Builder().setAppId(RuntimeEnvironment.getApplication().getString(R.string.user_id))
                .setLogin(Md5Encoder.encode("anna.rossi@example.com")).setPassword(Md5Encoder.encode("Secret-42")).build());
        for (int i = 0; i < 50 && !MIAAuthenticationService.getInstance().session.hasToken(); i++) AppDriver.idle(100);
    }

    /** The app started, Anna signed in, the wallet opened from its section. */
    static Activity openWallet() throws Exception {
        setUp();
        AppDriver.startFromSplash(null);
        AppDriver.network(true);
        signIn();
        return AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), "vouchers_1"));
    }

    /** The list of the wallet's pages that shows the voucher of that vcode, once it has loaded. */
    static ListView rows(Activity wallet, String vcode) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<ListView> lists = new ArrayList<>();
            lists(wallet.findViewById(R.id.pager), lists);
            for (ListView list : lists) if (column(list, "vcode").contains(vcode)) return list;
            AppDriver.idle(100);
        }
        throw new AssertionError("no list shows " + vcode);
    }

    private static void lists(android.view.View v, List<ListView> out) {
        if (v instanceof ListView) out.add((ListView) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) lists(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    /** A field of each row of the list. */
    static List<String> column(ListView list, String field) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object row = a.getItem(i);
            if (row instanceof java.util.Map) out.add(String.valueOf(((java.util.Map<?, ?>) row).get(field)));
        }
        return out;
    }

    /** Taps the row at a data position and returns the screen it starts. */
    static Intent tap(Activity from, ListView list, int row) throws Exception {
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        return AppDriver.waitForStartedActivity(from);
    }

    /** The stand-in's vouchers of a user. */
    static int vouchersOf(String owner) throws Exception {
        JSONArray all = new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=vouchers", "{}")).getJSONArray("vouchers");
        int n = 0;
        for (int i = 0; i < all.length(); i++) if (owner.equals(all.getJSONObject(i).optString("owner"))) n++;
        return n;
    }

    /** The request paths the stand-in received that contain the text. */
    static List<String> requests(String containing) throws Exception {
        JSONArray all = new JSONArray(StubServerListener.call("GET", "/__stub/requests", null));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (all.getString(i).contains(containing)) out.add(all.getString(i));
        return out;
    }
}
