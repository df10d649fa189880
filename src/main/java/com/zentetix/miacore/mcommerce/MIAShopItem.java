package com.zentetix.miacore.mcommerce;

import org.json.JSONObject;

/**
 * One line of a cart: the line JSON as the cart API sends it (uniqueid, productid, title, qty,
 * size, price, image).
 */
public class MIAShopItem {

    private final JSONObject item;

    public MIAShopItem(JSONObject item) {
        this.item = item != null ? item : new JSONObject();
    }

    /**
     * The line JSON itself; changes to it are kept.
     */
    public JSONObject getItem() {
        return item;
    }
}
