/*
 * Builds a read-only cart from a cart answer given as a JSONObject or a Gson-style Map, first
 * converting maps and lists into JSON. The constructor resolves the session id from the answer or
 * from the previous CartId and carries over the previous user token. It then wraps each object
 * line as an item and works out the count. After construction, the readers only look up those
 * stored lines.
 */
package com.zentetix.miacore.mcommerce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cart as the cart API answers it:
 * {"session_id", "cart_id"?, "currency", "total", "count", "items":[line, ...]}.
 */
public class MIAShopCart {

    /**
     * Identifies a cart: its session on the server and the user it is linked to.
     */
    public static class CartId {
        /**
         * Null when neither the answer nor the previous id supplied one.
         */
        private String sessionID;
        private String userToken;

        public CartId(String sessionID) {
            this.sessionID = sessionID;
        }

        public String getSessionID() {
            return sessionID;
        }

        public String getUserToken() {
            return userToken;
        }

        public void setUserToken(String userToken) {
            this.userToken = userToken;
        }
    }

    private final CartId cartId;
    private final String currency;
    private final double total;
    private final int count;
    private final List<MIAShopItem> items = new ArrayList<>();

    public MIAShopCart(JSONObject json, CartId previousId) {
        JSONObject cart = toJSONObject(json);
        if (cart == null) cart = new JSONObject();
        // A null fallback makes a missing key give null rather than an empty string. The order
        // tried is session_id, then the text after the first ':' of cart_id ("u7:s42" gives "s42",
        // "a:b:c" gives "b:c"), then the previous id.
        String sessionId = cart.optString("session_id", null);
        // "cart_id" is "<user>:<session>".
        if ((sessionId == null || sessionId.length() == 0) && cart.optString("cart_id").contains(":"))
            sessionId = cart.optString("cart_id").substring(cart.optString("cart_id").indexOf(':') + 1);
        if ((sessionId == null || sessionId.length() == 0) && previousId != null)
            sessionId = previousId.getSessionID();
        cartId = new CartId(sessionId);
        // The user token comes only from previousId; without one it stays null.
        if (previousId != null) cartId.setUserToken(previousId.getUserToken());
        currency = cart.optString("currency");
        JSONArray lines = toJSONArray(cart.opt("items"));
        int quantity = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = toJSONObject(lines.opt(i));
                // Lines that are not objects, such as numbers or nulls, are skipped and add
                // nothing to the count.
                if (line == null) continue;
                items.add(new MIAShopItem(line));
                // A line without "qty" counts as 1, and fractions are truncated toward zero, so
                // 2.7 adds 2.
                quantity += (int) line.optDouble("qty", 1);
            }
        }
        // A "count" in the answer wins over the summed quantities; a non-numeric one falls back to
        // that sum.
        count = cart.has("count") ? (int) cart.optDouble("count", quantity) : quantity;
        // A missing or non-numeric total reads as 0.
        total = cart.optDouble("total", 0);
    }

    public CartId getCartId() {
        return cartId;
    }

    public String getCurrency() {
        return currency;
    }

    public double getTotal() {
        return total;
    }

    /**
     * The number of items: the sum of the lines' quantities.
     */
    public int getCount() {
        return count;
    }

    public List<MIAShopItem> getItems() {
        return items;
    }

    public MIAShopItem readItemAtIndex(int index) {
        // An out-of-range index gives null instead of throwing.
        if (index < 0 || index >= items.size()) return null;
        return items.get(index);
    }

    /**
     * The line with that uniqueid, or null.
     */
    public MIAShopItem readItemWithId(String uniqueId) {
        if (uniqueId == null) return null;
        for (MIAShopItem item : items) {
            // Returns the first line whose "uniqueid", or failing that whose "productid", matches
            // while ignoring case.
            if (uniqueId.equalsIgnoreCase(item.getItem().optString("uniqueid"))
                    || uniqueId.equalsIgnoreCase(item.getItem().optString("productid")))
                return item;
        }
        return null;
    }

    // Answers parsed with Gson hold maps and lists where JSON objects and arrays are expected.
    @SuppressWarnings("unchecked")
    static JSONObject toJSONObject(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            // Keys become strings through String.valueOf, and nested maps and collections convert
            // recursively. An entry that put refuses, such as a NaN number, is dropped.
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                try {
                    Object v = entry.getValue();
                    if (v instanceof Map) v = toJSONObject(v);
                    else if (v instanceof Collection) v = toJSONArray(v);
                    json.put(String.valueOf(entry.getKey()), v);
                } catch (JSONException ignored) {
                }
            }
            return json;
        }
        // Any other type, including null, gives null.
        return null;
    }

    static JSONArray toJSONArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object v : (Collection<?>) value) {
                if (v instanceof Map) v = toJSONObject(v);
                else if (v instanceof Collection) v = toJSONArray(v);
                // Nested values convert the same way; other elements go in unchanged.
                array.put(v);
            }
            return array;
        }
        return null;
    }
}
