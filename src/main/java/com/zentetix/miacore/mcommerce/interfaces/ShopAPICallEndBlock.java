package com.zentetix.miacore.mcommerce.interfaces;

import org.json.JSONObject;

/**
 * Called when a shop API call ends.
 */
public interface ShopAPICallEndBlock {
    void onCallback(Object response, JSONObject fullResponse, boolean success);
}
