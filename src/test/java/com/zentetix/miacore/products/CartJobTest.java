/*
 * Exercises the cart screen with real cart contents built through the product detail. fillCart
 * puts two S and two M hoodies at 37.00 each into the cart, and openCart taps the navbar cart
 * button and opens the started MIACartActivity. The helpers line, tapInLine and total read or tap
 * rows of the cart's recycler and its totals bar. waitForTotal polls because the totals update
 * only after each change has gone through the backend. One test covers quantities, edit-mode
 * removal and the empty cart; the other covers a removal made while the backend is offline.
 */
package com.zentetix.miacore.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.mcommerce.controller.MIACartActivity;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The cart screen: its lines, quantities changed, lines removed, the totals; the empty cart. */
@RunWith(RobolectricTestRunner.class)
public class CartJobTest {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /** Adds two S and two M hoodies from the detail's panel. */
    static EComProductDetailActivity fillCart() throws Exception {
        ProductsTestSupport.start();
        EComProductDetailActivity detail = CartPanelJobTest.openDetail("Norrania Hoodie");
        // S is the size the panel shows first; one plus raises the quantity from one to two, so
        // the badge reads 2.
        assertTrue(CartPanelJobTest.waitFor(detail, R.id.size_label_val, "S"));
        detail.findViewById(R.id.stock_label_plus).performClick();
        detail.findViewById(R.id.add_to_cart_button).performClick();
        assertTrue(CartPanelJobTest.waitForBadge(detail, "2"));
        // Index 1 of the sizes list gives the M line seen in the cart; after another plus and add,
        // the badge counts all four items.
        CartPanelJobTest.choose(detail, R.id.size_container, "sizes", 1);
        detail.findViewById(R.id.stock_label_plus).performClick();
        detail.findViewById(R.id.add_to_cart_button).performClick();
        assertTrue(CartPanelJobTest.waitForBadge(detail, "4"));
        return detail;
    }

    /** The cart screen, opened with the navigation bar's cart button. */
    static Activity openCart(Activity detail) throws Exception {
        detail.findViewById(R.id.cart_navbar_button_container).performClick();
        Intent intent = AppDriver.waitForStartedActivity(detail);
        assertEquals(MIACartActivity.class.getName(), intent.getComponent().getClassName());
        return AppDriver.open(intent);
    }

    static List<String> line(Activity cart, int index) {
        // Rows are read by child position in the recycler, so an index matches a line only while
        // that line is laid out.
        View row = ((ViewGroup) cart.findViewById(R.id.recycler)).getChildAt(index);
        List<String> out = new ArrayList<>();
        // Collects title, size, price and count in that order, which is the order the assertions'
        // lists use.
        for (int id : new int[]{R.id.title, R.id.size_value, R.id.price_value, R.id.count}) out.add(((TextView) row.findViewById(id)).getText().toString());
        return out;
    }

    static void tapInLine(Activity cart, int index, int id) throws Exception {
        ((ViewGroup) cart.findViewById(R.id.recycler)).getChildAt(index).findViewById(id).performClick();
    }

    static String total(Activity cart) {
        return ((TextView) cart.findViewById(R.id.products_count_val)).getText() + " / " + ((TextView) cart.findViewById(R.id.grand_total_val)).getText();
    }

    static boolean waitForTotal(Activity cart, String expected) throws Exception {
        // Polls up to 100 idle steps of 100 and returns whether the text finally matches, so the
        // caller's assertion can show the last total.
        for (int i = 0; i < 100 && !expected.equals(total(cart)); i++) AppDriver.idle(100);
        return expected.equals(total(cart));
    }

    @Test
    public void linesQuantitiesRemovalsAndTotalsThenTheEmptyCart() throws Exception {
        Activity cart = openCart(fillCart());
        // Four items at 37.00 give EUR 148.00.
        assertTrue(total(cart), waitForTotal(cart, "4 / EUR 148.00"));
        assertEquals(List.of("Norrania Hoodie", "S", "37.00 EUR", "2"), line(cart, 0));
        assertEquals(List.of("Norrania Hoodie", "M", "37.00 EUR", "2"), line(cart, 1));

        // Raising M from 2 to 3 makes 5 items, and 5 x 37.00 = 185.00; lowering S from 2 to 1
        // brings the cart back to 4 items and 148.00.
        tapInLine(cart, 1, R.id.increment);
        assertTrue(total(cart), waitForTotal(cart, "5 / EUR 185.00"));
        assertEquals("3", line(cart, 1).get(3));
        tapInLine(cart, 0, R.id.decrement);
        assertTrue(total(cart), waitForTotal(cart, "4 / EUR 148.00"));
        tapInLine(cart, 0, R.id.decrement);   // never below one
        AppDriver.idle(500);
        assertEquals("1", line(cart, 0).get(3));

        // edit mode: each line gets its remove button
        cart.findViewById(R.id.auxiliary).performClick();
        AppDriver.idle(200);
        tapInLine(cart, 0, R.id.removeUpside);
        // Removing the single S leaves only M with 3: 3 x 37.00 = 111.00, and the M line moves up
        // to row 0.
        assertTrue(total(cart), waitForTotal(cart, "3 / EUR 111.00"));
        assertEquals(List.of("Norrania Hoodie", "M", "37.00 EUR", "3"), line(cart, 0));
        tapInLine(cart, 0, R.id.removeUpside);
        assertTrue(total(cart), waitForTotal(cart, "0 / EUR 0.00"));
        // the empty cart shows the configured empty-cart screen in place of the list and the checkout bar
        for (int i = 0; i < 50 && ((FragmentActivity) cart).getSupportFragmentManager().findFragmentByTag("cc_empty_cart") == null; i++) AppDriver.idle(100);
        assertTrue(((FragmentActivity) cart).getSupportFragmentManager().findFragmentByTag("cc_empty_cart") != null);
        assertTrue(cart.findViewById(R.id.no_data_container).isShown());
        assertEquals(View.GONE, cart.findViewById(R.id.checkout_container).getVisibility());
    }

    @Test
    public void aLineRemovedWhileTheBackendIsUnreachableLeavesTheListAndTheOtherLineStillChanges() throws Exception {
        Activity cart = openCart(fillCart());
        assertTrue(total(cart), waitForTotal(cart, "4 / EUR 148.00"));
        cart.findViewById(R.id.auxiliary).performClick();
        AppDriver.idle(200);
        StubServerListener.call("POST", "/__stub/offline?on=true", null);
        tapInLine(cart, 0, R.id.removeUpside);
        AppDriver.idle(1000);
        StubServerListener.call("POST", "/__stub/offline?on=false", null);
        // The removed S line leaves the list even though the backend could not be reached.
        assertEquals(1, ((ViewGroup) cart.findViewById(R.id.recycler)).getChildCount());
        assertEquals(List.of("Norrania Hoodie", "M", "37.00 EUR", "2"), line(cart, 0));

        cart.findViewById(R.id.auxiliary).performClick();
        AppDriver.idle(200);
        tapInLine(cart, 0, R.id.increment);
        // The second auxiliary click leaves edit mode; 185.00 is five items, the two S the backend
        // still holds plus M raised to 3.
        assertTrue(total(cart), waitForTotal(cart, "5 / EUR 185.00"));
    }
}
