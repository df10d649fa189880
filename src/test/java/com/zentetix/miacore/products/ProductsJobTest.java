/*
 * Checks the plain products section in list and grid form, along with its detail screen. The
 * list's first page shows ten rows, and scrolling to the end loads a second page with two more.
 * The category popup, reached through the activity's window field, narrows the list to one
 * category. Taps on rows start ProductDetailActivity with the row's product id. A second test
 * opens a detail with the network off and waits for its loading dialog to close.
 */
package com.zentetix.miacore.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.CategoryPopup;
import com.zentetix.miacore.core.ProductDetailActivity;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The products list and grid, with paging and the category filter; a product's detail. */
@RunWith(RobolectricTestRunner.class)
public class ProductsJobTest {

    @After
    public void reset() throws Exception {
        // Posts the stub's reset after each test so the next one starts from its initial data.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void listPagesFiltersByCategoryAndOpensTheDetailThenTheGridPagesAndOpensIt() throws Exception {
        ProductsTestSupport.start();
        Activity products = ProductsTestSupport.openSection("products_1");
        ListView list = ((PullToRefreshListView) products.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        assertEquals(10, Lists.waitForRows(list, 10));
        assertTrue(ProductsTestSupport.waitForText(products, "Canvas Tote"));
        assertTrue(AppDriver.visibleText(products).toString(), AppDriver.visibleText(products).contains("$19.90"));

        Lists.scrollToEnd(list);
        assertEquals(12, Lists.waitForRows(list, 12));
        // The second getproducts.php request asks for page 2, the page that took the list from 10
        // to 12 rows.
        assertTrue(StubServerListener.requests("getproducts.php").get(1).contains("page=2"));

        // the category filter lists the stored categories; a pick shows that category's products
        products.findViewById(R.id.tvspinner_filter).performClick();
        AppDriver.idle(200);
        // The popup is read from the activity's private field window through reflection; its
        // content view is the list of stored categories.
        CategoryPopup popup = ReflectionHelpers.getField(products, "window");
        ListView choices = (ListView) popup.getContentView();
        ProductsTestSupport.tapText(choices, "Shoes");
        AppDriver.idle(200);
        // After the Shoes pick, the list holds only that category's five products.
        assertEquals(List.of("City Sneaker", "Trail Runner", "Suede Loafer", "Rain Boot", "Sandal Classic"), Lists.column(list, "title"));

        ProductsTestSupport.tap(list, "title", "Rain Boot");
        Intent detail = AppDriver.waitForStartedActivity(products);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("pr_9", detail.getStringExtra("uniqueid"));
        Activity screen = AppDriver.open(detail);
        assertTrue(ProductsTestSupport.waitForText(screen, "Rain Boot"));
        // The detail shows its category name as well as the title.
        assertTrue(AppDriver.visibleText(screen).contains("Shoes"));

        Activity grid = ProductsTestSupport.openSection("products_grid_1");
        GridView cells = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        assertEquals(10, Lists.waitForRows(cells, 10));
        Lists.scrollToEnd(cells);
        assertEquals(12, Lists.waitForRows(cells, 12));
        ProductsTestSupport.tap(cells, "title", "Sandal Classic");
        Intent fromGrid = AppDriver.waitForStartedActivity(grid);
        assertEquals(ProductDetailActivity.class.getName(), fromGrid.getComponent().getClassName());
        assertEquals("pr_12", fromGrid.getStringExtra("uniqueid"));
    }

    @Test
    public void offlineAProductNeverViewedEndsTheLoadingInsteadOfSpinning() throws Exception {
        ProductsTestSupport.start();
        AppDriver.network(false);
        // The detail is opened straight from an intent for pr_3, a product not opened earlier in
        // this test, while the network is off.
        Activity screen = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("uniqueid", "pr_3"));
        Dialog loading = ReflectionHelpers.getField(screen, "loadingDialog");
        // Polls up to 50 idle steps for loadingDialog, read through reflection, to be dismissed.
        for (int i = 0; i < 50 && loading.isShowing(); i++) AppDriver.idle(100);
        assertFalse(loading.isShowing());
    }
}
