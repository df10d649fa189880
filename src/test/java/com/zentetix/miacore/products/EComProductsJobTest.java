/*
 * Walks the e-commerce catalogue from its list and grid into a product's detail and on to
 * favourites. First, a favourites section limited to the ecommerce_product and products types is
 * added. The test then checks in turn the list's four titles, the detail's prices, rating and
 * location, the location link's backend request, and the grid's detail intent. The star on the
 * still-open detail saves the product, and the favourites tabs show it only under the e-commerce
 * tab. A second test checks the pixel size of the rating symbols on an xhdpi screen.
 */
package com.zentetix.miacore.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The e-commerce list and grid; a product's detail with its price, rating, location link and favourite. */
@RunWith(RobolectricTestRunner.class)
public class EComProductsJobTest {

    @After
    public void reset() throws Exception {
        // Posts the stub's reset after each test so the next one starts from its initial data.
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void listAndGridOpenTheDetailWithPriceRatingLocationLinkAndFavourite() throws Exception {
        // legacy_args is nested as a JSON string inside controller_args, which is itself a string,
        // so both levels are serialised with toString.
        AppDriver.addSections(new JSONObject().put("android_controller", "FavoritesListsTabActivity").put("instance_id", "fav_1").put("title_key", "app_name")
                .put("controller_args", new JSONObject().put("legacy_args", new JSONObject().put("active_sections", "ecommerce_product,products").toString()).toString()));
        ProductsTestSupport.start();
        Activity shop = ProductsTestSupport.openSection("ecom_1");
        ListView list = ((PullToRefreshListView) shop.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        assertEquals(4, Lists.waitForRows(list, 4));
        assertEquals(List.of("Norrania Hoodie", "Norrania Hoodie Black", "Enamel Mug", "Gift Card"), Lists.column(list, "title"));
        // The first products request must go to the API host the app is configured with.
        assertTrue(StubServerListener.requests("getproductsext.php").get(0).contains("api.builder.example"));

        ProductsTestSupport.tap(list, "title", "Norrania Hoodie");
        Intent open = AppDriver.waitForStartedActivity(shop);
        assertEquals(EComProductDetailActivity.class.getName(), open.getComponent().getClassName());
        // The tapped row's product id, ec_1, and the rating styles in legacy_args travel in the
        // detail intent.
        assertEquals("ec_1", open.getStringExtra("uniqueid"));
        assertTrue(String.valueOf(open.getExtras().get("legacy_args")).contains("rating_widget_styles"));

        Activity detail = AppDriver.open(open);
        assertTrue(ProductsTestSupport.waitForText(detail, "Norrania Hoodie"));
        List<String> text = AppDriver.visibleText(detail);
        // 40.00 is the price after the 20% discount on 50.00.
        assertTrue(text.toString(), text.containsAll(List.of("40.00 $", "50.00 $", "-20%")));
        assertTrue(text.toString(), text.contains("Rating 4.5/4"));
        assertTrue(text.toString(), text.contains("City Centre"));

        // the location link asks the backend for the product's location
        ((ViewGroup) detail.findViewById(R.id.internal_links_button)).getChildAt(0).performClick();
        // The request is made after the click returns, so the stub's log is polled up to 50 times
        // before its query is checked.
        for (int i = 0; i < 50 && StubServerListener.requests("getlocations.php").isEmpty(); i++) AppDriver.idle(100);
        assertTrue(StubServerListener.requests("getlocations.php").get(0).contains("uniqid=loc_centre"));

        Activity grid = ProductsTestSupport.openSection("ecom_grid_1");
        GridView cells = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
        assertEquals(4, Lists.waitForRows(cells, 4));
        ProductsTestSupport.tap(cells, "title", "Enamel Mug");
        Intent fromGrid = AppDriver.waitForStartedActivity(grid);
        assertEquals(EComProductDetailActivity.class.getName(), fromGrid.getComponent().getClassName());
        assertEquals("ec_3", fromGrid.getStringExtra("uniqueid"));

        // the detail's star saves the product among the e-commerce favourites alone; its row opens this detail again
        ((ViewGroup) detail.findViewById(R.id.add_favorites_button)).getChildAt(0).performClick();
        // Tabs are reached by tag: tab6 holds the e-commerce favourites and tab7 the plain
        // products' favourites, each opened from its content intent.
        TabHost tabs = ProductsTestSupport.openSection("fav_1").findViewById(android.R.id.tabhost);
        ListView saved = AppDriver.open(shadowOf(shadowOf(tabs).getSpecByTag("tab6")).getContentAsIntent()).findViewById(R.id.favorites_list_view);
        assertEquals(List.of("Norrania Hoodie"), Lists.column(saved, "title"));
        Activity products = AppDriver.open(shadowOf(shadowOf(tabs).getSpecByTag("tab7")).getContentAsIntent());
        // The products tab hides its list, because the star saved the product only among the
        // e-commerce favourites.
        assertEquals(View.GONE, products.findViewById(R.id.favorites_list_view).getVisibility());
        saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, 0);
        // The started intent is taken from the application's shadow queue and must reopen the same
        // product, ec_1.
        Intent fromFavourites = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EComProductDetailActivity.class.getName(), fromFavourites.getComponent().getClassName());
        assertEquals("ec_1", fromFavourites.getStringExtra("uniqueid"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theDetailsRatingSymbolsAreTwentyDpOnADenseScreen() throws Exception {
        ProductsTestSupport.start();
        Activity shop = ProductsTestSupport.openSection("ecom_1");
        ListView list = ((PullToRefreshListView) shop.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        assertEquals(4, Lists.waitForRows(list, 4));
        ProductsTestSupport.tap(list, "title", "Norrania Hoodie");
        Activity detail = AppDriver.open(AppDriver.waitForStartedActivity(shop));
        assertTrue(ProductsTestSupport.waitForText(detail, "Rating 4.5/4"));
        View symbol = ((ViewGroup) detail.getWindow().getDecorView().findViewWithTag("ratingControl")).getChildAt(0);
        // At the xhdpi density of 2, 20 dp is 40 pixels, the expected width of the first rating
        // symbol.
        assertEquals(40, symbol.getLayoutParams().width);
    }
}
