package com.zentetix.miacore.mcommerce.interfaces;

/**
 * Told the number of items in the cart when it changes.
 */
public interface OnCartUpdated {
    void onCartItemsCountChanged(int itemsCount);
}
