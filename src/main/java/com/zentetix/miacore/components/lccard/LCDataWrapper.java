package com.zentetix.miacore.components.lccard;

import android.content.Context;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The stamp cards kept on the device, oldest first, stored as one JSON array in the ObjectStore.
 * A card is {card_id, unlocked_items:[{unlock_date:"0"|millis, cell_identifier}], redeemed:"0"
 * collecting | "1" full, ready to redeem | "2" redeemed, saved_date, used_date}.
 */
public class LCDataWrapper {

    private static final String STORE_KEY = "lc_cards";

    private final ObjectStore store;
    private JSONArray cards;

    public LCDataWrapper(Context context) {
        store = new ObjectStore(context);
        cards = new JSONArray();
        try {
            String saved = store.get(STORE_KEY, String.class);
            if (saved != null) {
                cards = new JSONArray(saved);
            }
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# LCDataWrapper unreadable cards: " + e.getMessage());
        }
    }

    /** A card is uncompleted until it has been redeemed. */
    private static boolean isUncompleted(JSONObject card) {
        return card != null && !"2".equals(card.optString("redeemed"));
    }

    public boolean hasUncompletedCards() {
        return getUncompleteCard() != null;
    }

    /** The oldest card not yet redeemed, or null. */
    public JSONObject getUncompleteCard() {
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (isUncompleted(card)) {
                return card;
            }
        }
        return null;
    }

    /** A new empty card of count stamps; custom_cells entries ({tag: 1-based stamp, cell_identifier}) replace the cell of their stamp. */
    public JSONObject initializeNewCard(int count, String cellIdentifier, JSONArray customCells) {
        JSONObject card = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONObject item = new JSONObject();
                item.put("unlock_date", "0");
                item.put("cell_identifier", cellIdentifier);
                items.put(item);
            }
            if (customCells != null) {
                for (int i = 0; i < customCells.length(); i++) {
                    JSONObject custom = customCells.optJSONObject(i);
                    if (custom == null) continue;
                    try {
                        int index = (int) Float.parseFloat(custom.optString("tag")) - 1;
                        if (index >= 0 && index < count && custom.optString("cell_identifier").length() > 0) {
                            items.optJSONObject(index).put("cell_identifier", custom.optString("cell_identifier"));
                        }
                    } catch (NumberFormatException e) {
                        Logger.onChannel(Channel.DEBUG, "# LCDataWrapper bad custom cell tag: " + custom);
                    }
                }
            }
            card.put("card_id", UUID.randomUUID().toString());
            card.put("unlocked_items", items);
            card.put("redeemed", "0");
            card.put("saved_date", "0");
            card.put("used_date", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return card;
    }

    /** Replaces the stored card with the same card_id, or adds the card (given an id) as the newest. */
    public void setCard(JSONObject card) {
        if (card == null) return;
        String id = card.optString("card_id");
        if (id.length() == 0) {
            try {
                card.put("card_id", UUID.randomUUID().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            for (int i = 0; i < cards.length(); i++) {
                JSONObject stored = cards.optJSONObject(i);
                if (stored != null && id.equals(stored.optString("card_id"))) {
                    try {
                        cards.put(i, card);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
        cards.put(card);
    }

    public void storeCards() {
        store.store(STORE_KEY, cards.toString());
    }
}
