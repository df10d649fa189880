/*
 * Wraps a single CartFragment in a host activity. The first load adds a new fragment into a
 * container view, and each later load passes new data to that same fragment. Open or closed state
 * is read from the fragment, and having no fragment counts as closed.
 */
package com.zentetix.miacore.mcommerce;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;

import org.json.JSONObject;

public class CartPanel
{
    private FragmentActivity fragmentActivity;
    private CartFragment     cartFragment;

    public CartPanel(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    public void load(JSONObject data, JSONObject override, Object context, boolean performArchivePreProcessing, int... res)
    {
        if (cartFragment == null) {
            // The first value in res, when given, replaces the default container id. It and
            // performArchivePreProcessing only matter on this first load.
            int viewId = R.id.custom_cart_panel_container;
            if (res != null && res.length > 0) {
                viewId = res[0];
            }
            View container = fragmentActivity.findViewById(viewId);
            container.bringToFront();

            cartFragment = CartFragment.newInstance(data, override, context, performArchivePreProcessing);
            fragmentActivity.getSupportFragmentManager().beginTransaction().add(viewId, cartFragment, "CartFragment").commit();
        }
        else {
            cartFragment.load(data, override, context);
        }
    }

    /**
     * Does nothing when the panel is already closed or was never loaded.
     */
    public void close()
    {
        if (!isClosed()) {
            if (cartFragment != null) {
                cartFragment.close();
            }
        }
    }

    public CartFragment getCartFragment() {
        return cartFragment;
    }

    public boolean isOpened() {
        return cartFragment != null && cartFragment.isOpened();
    }

    public boolean isClosed() {
        return cartFragment == null || cartFragment.isClosed();
    }
}
