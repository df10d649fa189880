package com.zentetix.miacore.api.providers;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;

/**
 * Persistent storage for API data, kept in the ObjectStore under "api." keys.
 */
public class StorageProvider {

    private final ObjectStore store;

    public StorageProvider(Context context) {
        this.store = new ObjectStore(context);
    }

    public void put(String key, String value) {
        store.store("api." + key, value);
    }

    public String get(String key) {
        return store.get("api." + key, String.class);
    }

    public void remove(String key) {
        store.remove("api." + key);
    }
}
