/*
 * Robolectric tests that drive the product sections end to end against the local stub server. Each
 * test seeds the shop sections and starts the app through ProductsTestSupport.start, opens a
 * section by its instance id and waits for rows. It then checks the list or grid contents, the
 * intents that taps start, and the request log the stub keeps. The stub's state would carry over
 * from test to test, so the reset after each test clears it. The category tests depend on the
 * order in which the stub serves the catalogue.
 */
package com.zentetix.miacore.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.CategoryPopup;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Rules the product screens rest on: the stored rows offline, prices in the device's currency, the cart panel only for buyable products. */
@RunWith(RobolectricTestRunner.class)
public class ProductsRulesTest {

    /**
     * Runs after every test, passing or failing, so patched settings and recorded requests do not
     * leak into the next test's checks and request counts.
     */
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * The pull-to-refresh wrapper holds the real ListView. The lookup is redone on each call
     * because each opened activity has its own view tree.
     */
    static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    @Test
    public void offlineTheListAndAViewedDetailComeFromTheStoredRows() throws Exception {
        ProductsTestSupport.start();
        Activity products = ProductsTestSupport.openSection("products_1");
        assertEquals(10, Lists.waitForRows(list(products), 10));
        List<String> loaded = Lists.column(list(products), "title");
        ProductsTestSupport.tap(list(products), "title", "Leather Backpack");
        Intent detail = AppDriver.waitForStartedActivity(products);
        assertTrue(ProductsTestSupport.waitForText(AppDriver.open(detail), "Leather Backpack"));
        // Counts the product requests after the online pass, so the last assertion can show that
        // the offline screens made none.
        int requests = StubServerListener.requests("getproducts.php").size();

        // With the network off, the reopened section and detail can only be filled from what the
        // first pass stored.
        AppDriver.network(false);
        Activity offline = ProductsTestSupport.openSection("products_1");
        // Polls for at most 50 idle steps and does not fail by itself if fewer than 10 rows
        // arrive; the containsAll check below is the real assertion.
        for (int i = 0; i < 50 && Lists.count(list(offline)) < 10; i++) AppDriver.idle(100);
        assertTrue(Lists.column(list(offline), "title").containsAll(loaded));
        // A copy of the online detail intent, so the same extras open the same product a second
        // time.
        Activity stored = AppDriver.open(new Intent(detail));
        assertTrue(ProductsTestSupport.waitForText(stored, "Leather Backpack"));
        // Equal counts show that neither the offline list nor the offline detail called
        // getproducts.php.
        assertEquals(requests, StubServerListener.requests("getproducts.php").size());
    }

    @Test
    public void onlyPricesInTheDeviceCurrencyShowAndOnlyBuyableProductsGetTheCartPanel() throws Exception {
        ProductsTestSupport.start();
        Activity shop = ProductsTestSupport.openSection("ecom_1");
        assertEquals(4, Lists.waitForRows(list(shop), 4));
        // The first product has a price the device currency can show, so its price comes out
        // formatted, while the fourth has none and its price field is null.
        assertEquals("$40.00", Lists.column(list(shop), "price").get(0));
        assertEquals(null, Lists.column(list(shop), "price").get(3));   // the gift card is priced in EUR only

        Activity giftCard = CartPanelJobTest.openDetail("Gift Card");
        AppDriver.idle(500);
        // A product with no usable price gets no cart panel child and a hidden cart button; the
        // idle above gives the screen time to add them if it would.
        assertEquals(0, ((ViewGroup) giftCard.findViewById(R.id.custom_cart_panel_container_detail)).getChildCount());
        assertEquals(View.GONE, giftCard.findViewById(R.id.cart_navbar_button_container).getVisibility());

        Activity mug = CartPanelJobTest.openDetail("Enamel Mug");
        // The badge text 0 confirms that the cart button is shown for a buyable product before
        // anything has been added.
        assertTrue(CartPanelJobTest.waitForBadge(mug, "0"));
        assertTrue(CartPanelJobTest.waitFor(mug, R.id.stock_label_val, "1"));   // the panel has the product's options
        assertEquals(1, ((ViewGroup) mug.findViewById(R.id.custom_cart_panel_container_detail)).getChildCount());
        assertEquals(View.GONE, mug.findViewById(R.id.size_container).getVisibility());   // no sizes: any quantity
        // Three plus taps from the starting 1 must give 4, so no limit below 4 applies.
        for (int i = 0; i < 3; i++) mug.findViewById(R.id.stock_label_plus).performClick();
        assertEquals("4", CartPanelJobTest.text(mug, R.id.stock_label_val));
    }

    /** Picks a category in the screen's category popup. */
    static void pickCategory(Activity screen, String category) throws Exception {
        // Opening the filter builds the popup, and the idle lets it show before its field is read.
        screen.findViewById(R.id.tvspinner_filter).performClick();
        AppDriver.idle(200);
        // The popup is read from the activity's private field named window, so renaming that field
        // breaks this helper.
        CategoryPopup popup = ReflectionHelpers.getField(screen, "window");
        ProductsTestSupport.tapText((ListView) popup.getContentView(), category);
        AppDriver.idle(200);
    }

    @Test
    public void theShopListAndGridFilterByThePickedCategoryAndTapsOpenTheShownProduct() throws Exception {
        ProductsTestSupport.start();
        Activity shop = ProductsTestSupport.openSection("ecom_1");
        assertEquals(4, Lists.waitForRows(list(shop), 4));
        // Home keeps two of the four shop products, in the order that the title column is compared
        // in below.
        pickCategory(shop, "Home");
        assertEquals(List.of("Enamel Mug", "Gift Card"), Lists.column(list(shop), "title"));
        ProductsTestSupport.tap(list(shop), "title", "Gift Card");
        // The tap must open the product shown at that filtered position, ec_4, and not the product
        // that sat there before filtering.
        assertEquals("ec_4", AppDriver.waitForStartedActivity(shop).getStringExtra("uniqueid"));

        // The grid section is checked the same way, with another category and another product.
        Activity grid = ProductsTestSupport.openSection("ecom_grid_1");
        GridView cells = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        assertEquals(4, Lists.waitForRows(cells, 4));
        pickCategory(grid, "Clothing");
        assertEquals(List.of("Norrania Hoodie", "Norrania Hoodie Black"), Lists.column(cells, "title"));
        ProductsTestSupport.tap(cells, "title", "Norrania Hoodie Black");
        assertEquals("ec_2", AppDriver.waitForStartedActivity(grid).getStringExtra("uniqueid"));
    }

    @Test
    public void theGridPickedCategoryAfterAPageLoadReplacesTheCells() throws Exception {
        ProductsTestSupport.start();
        Activity grid = ProductsTestSupport.openSection("products_grid_1");
        GridView cells = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        assertEquals(10, Lists.waitForRows(cells, 10));
        // Scrolling to the end loads a second page, which grows 10 cells to 12.
        Lists.scrollToEnd(cells);
        assertEquals(12, Lists.waitForRows(cells, 12));
        // Picking after the page load must replace all 12 cells with the three from that category,
        // without appending to them or keeping the second page.
        pickCategory(grid, "Hats");
        assertEquals(List.of("Wool Beanie", "Straw Hat", "Bucket Hat"), Lists.column(cells, "title"));
    }
}
