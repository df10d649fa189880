/*
 * Checks that a product row's cell button opens the cart panel only for a buyable product. A data
 * source feeds a list view, and its rows and the cart component share one binding. A server
 * setting turns cart integration on, and the test then polls until both product rows are laid out.
 * It clicks the non-buyable row first and expects no cart fragment. It then clicks the buyable row
 * and checks the panel's views and the requests the server recorded.
 */
package com.zentetix.miacore.componentset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The cart component: a buyable row's cell button opens the cart panel with that product; another row does not. */
@RunWith(RobolectricTestRunner.class)
public class CartJobTest extends ComponentSetTestSupport {

    /**
     * Keeps, in recorded order, every request string the server logged that contains part; an
     * empty array means no match.
     */
    private static JSONArray requests(String part) throws Exception {
        JSONArray all = new JSONArray(StubServerListener.call("GET", "/__stub/requests", null)), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getString(i).contains(part)) out.put(all.getString(i));
        return out;
    }

    /** The cell button of the shown row whose title is that text. */
    private static View buttonOf(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            TextView label = cell.findViewWithTag("label0");
            if (label != null && title.contentEquals(label.getText())) return cell.findViewWithTag("button0");
        }
        return null;
    }

    @Test
    public void aBuyableRowsButtonOpensTheCartPanelWithItsProduct() throws Exception {
        // The list and the cart get the same binding, so title, subtitle and the USD price land in
        // label0, label1 and priceLabel both in the rows and in the panel.
        JSONObject binding = new JSONObject().put("name", "product").put("template", "MIAProductCollectionCartCellTmpl0").put("descriptor", new JSONArray()
                .put(new JSONObject().put("field", "title").put("target", "label0"))
                .put(new JSONObject().put("field", "subtitle").put("target", "label1"))
                .put(new JSONObject().put("field", "prices.USD").put("target", "priceLabel")));
        JSONObject description = description(new JSONArray()
                        .put(new JSONObject().put("name", "data_source").put("uid", "ds").put("args", new JSONObject().put("api", new JSONObject()
                                .put("method", "GET").put("end_point", "https://api.storefront.example/v2/getproductsext.php")
                                .put("args", new JSONObject().put("category_id", "cat_home")))))
                        .put(new JSONObject().put("name", "list_view").put("uid", "list").put("target_uid", "ds")
                                .put("args", new JSONObject().put("bindings", new JSONArray().put(binding))
                                        .put("layout_params", new JSONObject().put("weight", "1").put("height", "0"))))
                        .put(new JSONObject().put("name", "product_cart").put("uid", "cart").put("target_uid", "list")
                                .put("args", new JSONObject().put("bindings", new JSONArray().put(binding)))));
        AppDriver.addSections(section("cc_cart", "Shop", description));
        // The setting is patched in before the screen opens, so it is already on when the cart
        // component starts.
        StubServerListener.call("POST", "/__stub/patch?name=settings", "{\"settings\":{\"app_std_cart_integration_enable\":\"YES\"}}");

        Activity screen = AppDriver.openSection("cc_cart");
        View root = screen.getWindow().getDecorView();
        RecyclerView list = null;
        // The RecyclerView is looked up again each round because it may not exist yet. The loop
        // stops once both titled rows have buttons, or after 100 rounds of 100 ms.
        for (int i = 0; i < 100 && (list == null || buttonOf(list, "Gift Card") == null || buttonOf(list, "Enamel Mug") == null); i++) {
            AppDriver.idle(100);
            list = first(root, RecyclerView.class);
        }
        assertNotNull("the product rows", buttonOf(list, "Enamel Mug"));
        CartPanel panel = ((NFCBaseActivity) screen).getCartPanel();

        // the gift card is not buyable: its button leaves the panel shut
        buttonOf(list, "Gift Card").performClick();
        AppDriver.idle(300);
        // A null fragment means the panel never began loading a product for the gift card.
        assertNull(panel.getCartFragment());

        // the mug is: the panel loads the product and slides in
        buttonOf(list, "Enamel Mug").performClick();
        // Besides AppDriver's idle, the main looper's clock is moved on 100 ms a round so that
        // posted delayed work can run. The loop ends when the fragment has a view and the panel
        // reports that it is open.
        for (int i = 0; i < 100 && (panel.getCartFragment() == null || panel.getCartFragment().getView() == null || !panel.isOpened()); i++) {
            AppDriver.idle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(panel.isOpened());
        // Product requests without the list's category argument were not made by the list, so a
        // difference of one means the panel loaded the mug once. For example, 3 product requests
        // of which 2 carry category_id=cat_home give 1.
        assertEquals(1, requests("getproductsext.php?").length() - requests("category_id=cat_home").length());
        assertTrue(requests("uniqid=ec_3").length() == 1);
        View cart = screen.findViewById(R.id.custom_cart_panel_container);
        assertTrue(cart.isShown());
        assertEquals("Enamel Mug", ((TextView) cart.findViewWithTag("label0")).getText().toString());
        // The price comes from the prices.USD field through the shared binding. The stock label
        // must read 1, and the size container must stay hidden for this product.
        assertEquals("12.50", ((TextView) cart.findViewWithTag("priceLabel")).getText().toString());
        assertEquals("1", ((TextView) cart.findViewById(R.id.stock_label_val)).getText().toString());
        assertFalse(cart.findViewById(R.id.size_container).isShown());
    }
}
