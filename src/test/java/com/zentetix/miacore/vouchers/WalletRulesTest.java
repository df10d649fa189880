/*
 * Checks the wallet's tab bar when the indicator_as_bread_crumb setting is on: the bar is visible
 * and holds one SingleTabView per status page. The selected tab follows the pager's current page
 * once the main looper has run.
 */
package com.zentetix.miacore.vouchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SingleTabView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rules of the wallet: the tab bar has a tab per status and follows the pages. */
@RunWith(RobolectricTestRunner.class)
public class WalletRulesTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Collects SingleTabViews depth first, so they come in layout order, which the test takes as
     * page order.
     */
    static void tabs(View v, List<SingleTabView> out) {
        if (v instanceof SingleTabView) out.add((SingleTabView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tabs(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void theTabBarShowsOneTabPerStatusAndOnlyThePageShownIsSelected() throws Exception {
        // Written before openWallet so the wallet reads the setting when it builds its tab bar.
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("settings", new JSONObject().put("indicator_as_bread_crumb", "yes")).toString());
        Activity wallet = VouchersTestSupport.openWallet();
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.vtabs_container).getVisibility());
        List<SingleTabView> tabs = new ArrayList<>();
        tabs(wallet.findViewById(R.id.vtabs_container), tabs);
        assertEquals(4, tabs.size());

        ViewPager pager = (ViewPager) wallet.findViewById(R.id.pager);
        // The pager is moved in code and the looper idled so the tab bar can catch up before each
        // check.
        pager.setCurrentItem(3);
        AppDriver.idle(200);
        assertTrue(tabs.get(3).isSelected());
        pager.setCurrentItem(0);
        AppDriver.idle(200);
        assertTrue(tabs.get(0).isSelected());
        // Going back to page 0 must also clear the earlier selection of tab 3 and leave tabs 1 and
        // 2 unselected.
        for (int i = 1; i < 4; i++) assertFalse("tab " + i, tabs.get(i).isSelected());
    }
}
