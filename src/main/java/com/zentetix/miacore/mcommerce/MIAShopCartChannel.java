/*
 * Each public method builds its params with cartParams, which names the task and adds the session
 * id of the cart passed in or else of the held one, then hands them to call. call packs endpoint,
 * HTTP method and params into one args object for a fresh MIAShopAPICall, and wraps the caller's
 * block so that a cart-shaped answer first rebuilds the held cart. cartBlockCallback and
 * dataBlockCallback adapt the answer to ShopCartBlock and ShopDataBlock using the held cart.
 * linkCart stores the user token on the cart id, which checkoutCart then sends.
 */
package com.zentetix.miacore.mcommerce;

import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart of one store key, kept in step with the cart API: every call goes to
 * /v2/ecommerce/cart.php with a "task" (create, get, add, update, remove, checkout, cancel,
 * link) and the cart's session_id, and the cart answered replaces the one held.
 */
public class MIAShopCartChannel {

    private static final String ENDPOINT = "/v2/ecommerce/cart.php";

    private final String storeKey;
    /**
     * Volatile, so a cart swapped in by an answer callback is seen by getCart and the adapters on
     * any thread.
     */
    private volatile MIAShopCart cart;

    public MIAShopCartChannel(String storeKey) {
        this.storeKey = storeKey;
    }

    public String getStoreKey() {
        return storeKey;
    }

    public MIAShopCart getCart() {
        return cart;
    }

    /**
     * Creates the cart, or loads the one of json's session_id. json holds the call's params and
     * optionally its "method" (POST by default).
     */
    public void loadCart(final ShopCartBlock block, JSONObject json) {
        JSONObject params = new JSONObject();
        String method = "POST";
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A "method" entry picks the HTTP verb and is not sent; every other entry is
                // copied as a param.
                if (key.equals("method")) method = json.optString(key);
                else put(params, key, json.opt(key));
            }
        }
        // Put after the loop, so a "task" in json is overwritten:
        // {"session_id":"s1","method":"GET"} sends GET with {session_id:"s1", task:"create"}.
        put(params, "task", "create");
        call(method, params, cartBlockCallback(block));
    }

    public void updateCart(MIAShopCart cart, final ShopCartBlock block) {
        // With no cart the block is told of failure at once and nothing is sent, whereas the item
        // methods fall back to the held cart.
        if (cart == null) {
            if (block != null) block.onCallback(null, null, false);
            return;
        }
        call("GET", cartParams("get", cart), cartBlockCallback(block));
    }

    public void addItem(JSONObject product, int quantity, MIAShopCart cart, ShopDataBlock block) {
        addItem(product, quantity, null, cart, block);
    }

    public void addItem(final JSONObject product, int quantity, JSONObject variations, MIAShopCart cart, final ShopDataBlock block) {
        JSONObject params = cartParams("add", cart);
        put(params, "productid", product != null ? product.optString("uniqueid") : "");
        put(params, "qty", quantity);
        if (variations != null) put(params, "variations", variations.toString());
        call("POST", params, dataBlockCallback(product != null ? product.optString("uniqueid") : null, block));
    }

    public void removeItemFromId(String itemKey, MIAShopCart cart, ShopDataBlock block) {
        JSONObject params = cartParams("remove", cart);
        put(params, "itemid", itemKey);
        call("POST", params, dataBlockCallback(itemKey, block));
    }

    public void updateItemWithId(String itemKey, int quantity, MIAShopCart cart, ShopDataBlock block) {
        JSONObject params = cartParams("update", cart);
        put(params, "itemid", itemKey);
        put(params, "qty", quantity);
        call("POST", params, dataBlockCallback(itemKey, block));
    }

    /**
     * The block gets the whole answer, whose "redirect" is the payment page.
     */
    public void checkoutCart(MIAShopCart cart, final ShopAPICallEndBlock block) {
        JSONObject params = cartParams("checkout", cart);
        if (cart != null && cart.getCartId().getUserToken() != null)
            put(params, "token", cart.getCartId().getUserToken());
        call("POST", params, block);
    }

    public void cancelCart(MIAShopCart cart, final ShopAPICallEndBlock block) {
        call("POST", cartParams("cancel", cart), block);
    }

    public void linkCart(MIAShopCart cart, String userToken, final ShopAPICallEndBlock block) {
        // Set on the cart id before the call, so a later checkoutCart with this cart sends the
        // token whatever the link answer was.
        if (cart != null) cart.getCartId().setUserToken(userToken);
        JSONObject params = cartParams("link", cart);
        put(params, "token", userToken);
        call("POST", params, block);
    }

    private JSONObject cartParams(String task, MIAShopCart cart) {
        JSONObject params = new JSONObject();
        put(params, "task", task);
        // The given cart wins over the held one; when neither has a session id, the key is left
        // out.
        MIAShopCart current = cart != null ? cart : this.cart;
        if (current != null && current.getCartId().getSessionID() != null)
            put(params, "session_id", current.getCartId().getSessionID());
        return params;
    }

    private ShopAPICallEndBlock cartBlockCallback(final ShopCartBlock block) {
        return new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object response, JSONObject fullResponse, boolean success) {
                // Reads the field when the answer arrives, so the block gets the cart the wrapper
                // in call may just have rebuilt, not the cart the caller passed.
                if (block != null) block.onCallback(cart, response, success);
            }
        };
    }

    private ShopAPICallEndBlock dataBlockCallback(final String itemKey, final ShopDataBlock block) {
        return new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object response, JSONObject fullResponse, boolean success) {
                if (block != null)
                    block.onCallback(response, success, cart != null ? cart.readItemWithId(itemKey) : null, cart);
            }
        };
    }

    /**
     * Runs the call; an answer holding a cart replaces the one held before the block runs.
     */
    private void call(String method, JSONObject params, final ShopAPICallEndBlock block) {
        JSONObject args = new JSONObject();
        put(args, "endpoint", ENDPOINT);
        put(args, "method", method);
        put(args, "params", params);
        final ShopAPICallEndBlock onSuccess = new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object response, JSONObject fullResponse, boolean success) {
                // An answer counts as a cart when it has "items" or "session_id"; the previous
                // cart's id object goes to the new cart, or null when none is held.
                if (fullResponse != null && (fullResponse.has("items") || fullResponse.has("session_id")))
                    cart = new MIAShopCart(fullResponse, cart != null ? cart.getCartId() : null);
                if (block != null) block.onCallback(response, fullResponse, success);
            }
        };
        // The wrapper and the unwrapped block are passed separately, so the held cart is rebuilt
        // only on the paths where the wrapper is the one invoked.
        new MIAShopAPICall().performApiCallWithArgs(args, onSuccess, block);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // org.json removes the key for a null value, so a null itemKey or userToken is not
            // sent; a value it rejects, such as NaN, raises JSONException, which is swallowed and
            // leaves that key out.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
