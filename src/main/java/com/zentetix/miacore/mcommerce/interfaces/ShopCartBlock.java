package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;

/**
 * Called with a cart once it is created, loaded or refreshed.
 */
public interface ShopCartBlock {
    void onCallback(MIAShopCart cart, Object payload, boolean success);
}
