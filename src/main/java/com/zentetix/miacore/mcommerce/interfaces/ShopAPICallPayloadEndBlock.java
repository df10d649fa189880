package com.zentetix.miacore.mcommerce.interfaces;

import org.json.JSONObject;

/**
 * Receives the decoded parts of a shop API call's args.
 */
public interface ShopAPICallPayloadEndBlock {
    void onCallback(JSONObject params, String endpoint, String method);
}
