package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopItem;

/**
 * Called when a cart line is added, changed or removed. On failure payload is the server's
 * answer (its "error" holds a "message").
 */
public interface ShopDataBlock {
    void onCallback(Object payload, boolean success, MIAShopItem item, MIAShopCart cart);
}
