package com.zentetix.miacore.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.mcommerce.controller.MIACartChoiceListActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding to the cart from the detail's panel: colour, size, a quantity within stock; the badge follows the cart. */
@RunWith(RobolectricTestRunner.class)
public class CartPanelJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** The e-commerce detail of a product, opened from the shop's list. */
    static EComProductDetailActivity openDetail(String title) throws Exception {
        Activity shop = ProductsTestSupport.openSection("ecom_1");
        ListView list = ((PullToRefreshListView) shop.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        Lists.waitForRows(list, 4);
        ProductsTestSupport.tap(list, "title", title);
        EComProductDetailActivity detail = (EComProductDetailActivity) AppDriver.open(AppDriver.waitForStartedActivity(shop));
        ProductsTestSupport.waitForText(detail, title);
        return detail;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The cart badge's number on the navigation bar. */
    static String badge(Activity detail) {
        return ((TextView) ((ViewGroup) detail.findViewById(R.id.cart_navbar_button_container)).getChildAt(1)).getText().toString();
    }

    static boolean waitFor(Activity activity, int id, String value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(text(activity, id)); i++) AppDriver.idle(100);
        return value.equals(text(activity, id));
    }

    static boolean waitForBadge(Activity detail, String value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(badge(detail)); i++) AppDriver.idle(100);
        return value.equals(badge(detail));
    }

    /** Picks a choice in the choice list the row opens, then comes back to the detail. */
    static void choose(EComProductDetailActivity detail, int row, String type, int index) throws Exception {
        detail.findViewById(row).performClick();
        Intent intent = AppDriver.waitForStartedActivity(detail);
        assertEquals(MIACartChoiceListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, String.valueOf(intent.getExtras().get("type")));
        Activity choices = AppDriver.open(intent);
        ViewGroup recycler = choices.findViewById(R.id.recycler);
        for (int i = 0; i < 50 && recycler.getChildCount() <= index; i++) AppDriver.idle(100);
        recycler.getChildAt(index).performClick();
        assertTrue(choices.isFinishing());
        detail.onResume();
        AppDriver.idle(300);
    }

    @Test
    public void colourSizeAndQuantityWithinStockGoToTheCartAndTheBadgeFollows() throws Exception {
        ProductsTestSupport.start();
        EComProductDetailActivity detail = openDetail("Norrania Hoodie");
        assertTrue(waitFor(detail, R.id.size_label_val, "S"));
        assertTrue(waitForBadge(detail, "0"));

        // the black colour is another product: the detail and its panel reload for it
        choose(detail, R.id.color_container, "colors", 1);
        assertTrue(ProductsTestSupport.waitForText(detail, "Norrania Hoodie Black"));
        assertTrue(waitFor(detail, R.id.size_label_val, "M"));

        // size L: one left in stock, the quantity cannot go past it
        choose(detail, R.id.size_container, "sizes", 1);
        assertEquals("L", text(detail, R.id.size_label_val));
        detail.findViewById(R.id.stock_label_plus).performClick();
        detail.findViewById(R.id.stock_label_plus).performClick();
        assertEquals("1", text(detail, R.id.stock_label_val));
        detail.findViewById(R.id.add_to_cart_button).performClick();
        assertTrue(waitForBadge(detail, "1"));

        // size M: three in stock
        choose(detail, R.id.size_container, "sizes", 0);
        for (int i = 0; i < 4; i++) detail.findViewById(R.id.stock_label_plus).performClick();
        assertEquals("3", text(detail, R.id.stock_label_val));
        detail.findViewById(R.id.stock_label_minus).performClick();
        detail.findViewById(R.id.add_to_cart_button).performClick();
        assertTrue(waitForBadge(detail, "3"));

        // a second L is more than the stock: the backend refuses it and the panel tells why
        choose(detail, R.id.size_container, "sizes", 1);
        detail.findViewById(R.id.add_to_cart_button).performClick();
        assertEquals("Only 1 left in stock", String.valueOf(shadowOf(AppDriver.answerDialog()).getMessage()));
        AppDriver.idle(500);
        assertEquals("3", badge(detail));
        assertTrue(StubServerListener.requests("cart.php").size() >= 4);
    }
}
