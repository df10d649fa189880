package com.zentetix.miacore.products;

import android.app.Activity;
import android.widget.AdapterView;

import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.Lists;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The shop's sections in the settings, the app's start, and the rows a list or grid shows. */
final class ProductsTestSupport {
    static final String CART_BUTTON = "{\"text\":\"Cart\",\"color\":\"#ffffff\",\"font_name\":\"FontAwesome\",\"controller_class\":\"MIACartActivity\"}";

    /** The e-commerce sections' arguments: the detail's rating row styles and the rating screens. */
    static final String ECOM_ARGS = "{\"legacy_args\":{\"detail_context\":{\"rating_widget_styles\":{\"ratingDescriptionLabel\":{}},"
            + "\"rating_container_id\":\"cc_about\",\"rating_listings_container_id\":\"cc_about\"}}}";
    static final String EMPTY_CART = "{\"components\": [{\"name\": \"MIANoDataViewComponent\", \"uid\": \"empty_cart\", \"args\": "
            + "{\"no_data_message\": \"Your cart is empty\", \"style\": {\"message_color\": \"#222222\", \"message_font_size\": \"16\"}}}], "
            + "\"junctions\": [], \"styles\": [], \"layout_params\": {\"fixed_content\": \"1\"}}";

    private ProductsTestSupport() {
    }

    /** Adds the products, e-commerce and cart sections, with the cart integration on. */
    static void shopSettings() throws Exception {
        StubServerListener.ensureStarted();
        JSONObject settings = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null));
        JSONArray controllers = settings.getJSONArray("controllers");
        String[][] rows = {{"ProductsListActivity", "products_1"}, {"ProductsGridViewActivity", "products_grid_1"},
                {"EComProductsListActivity", "ecom_1"}, {"EComProductsGridViewActivity", "ecom_grid_1"}, {"MIACartActivity", "cart_1"}};
        for (String[] r : rows) {
            controllers.put(new JSONObject().put("android_controller", r[0]).put("instance_id", r[1]).put("title_key", "app_std_products_view_title")
                    .put("controller_args", r[0].startsWith("ECom") ? ECOM_ARGS : "{}").put("main_category", "Shop").put("has_login", "NO")
                    .put("has_internal_login", "NO").put("has_distance", "NO"));
        }
        controllers.put(new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", "cc_empty_cart").put("title_key", "app_std_products_view_title")
                .put("controller_args", EMPTY_CART).put("main_category", "Shop").put("has_login", "NO").put("has_internal_login", "NO").put("has_distance", "NO"));
        JSONObject shop = new JSONObject().put("app_std_cart_integration_enable", "YES").put("cart_button_style_json", CART_BUTTON)
                .put("app_std_add_selected_color_cart_option", "YES").put("app_std_cart_checkout_button_bgcolor", "#1e5aa8")
                .put("app_std_cart_empty_order_instance_id", "cc_empty_cart");
        StubServerListener.call("POST", "/__stub/patch?name=settings", new JSONObject().put("controllers", controllers).put("settings", shop).toString());
    }

    /** Starts the app from its splash (MIABundle binds the cart service), with the network up. */
    static void start() throws Exception {
        shopSettings();
        AppDriver.startFromSplash(null);
        AppDriver.network(true);
        AppDriver.idle(100);
    }

    /** The section's screen, built as the navigation builds it. */
    static Activity openSection(String instanceId) throws Exception {
        return AppDriver.open(NavigationFactory.getInstance().getIntentByInstance(RuntimeEnvironment.getApplication(), instanceId));
    }

    /** Taps the row with that field value. */
    static void tap(AdapterView<?> view, String field, String value) {
        int position = Lists.column(view, field).indexOf(value);
        int offset = view instanceof android.widget.ListView ? ((android.widget.ListView) view).getHeaderViewsCount() : 0;
        view.performItemClick(view.getChildAt(position), position + offset, Lists.rows(view).getItemId(position));
    }

    /** Taps the entry of a list of plain texts (a popup's choices). */
    static void tapText(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) list.performItemClick(list.getChildAt(i), i, i);
    }

    /** Idles until the screen shows the text (or gives up after a while). */
    static boolean waitForText(Activity activity, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (AppDriver.visibleText(activity).contains(text)) return true;
            AppDriver.idle(100);
        }
        return false;
    }
}
