package com.zentetix.miacore.objectstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.miacore.core.JSONParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistent key/object store: each value is kept as its Gson (JSONParser) encoding in a private
 * SharedPreferences file, so it survives restarts and reads back as the class asked for
 * (store(k, 3) then get(k, Integer.class) gives 3).
 */
public class ObjectStore {

    private static final String STORE_NAME = "mia_object_store";

    private final SharedPreferences pref;

    public ObjectStore(Context context) {
        pref = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public void store(String key, Object value) {
        pref.edit().putString(key, JSONParser.getInstance().encode(value)).commit();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        return (T) JSONParser.getInstance().parse(pref.getString(key, null), type);
    }

    public void storeMap(String key, Map map) {
        store(key, map);
    }

    /**
     * Maps come back as a HashMap; nested objects are Gson maps and numbers are Doubles.
     */
    public Map getMap(String key, Class keyType, Class valueType) {
        return (HashMap) JSONParser.getInstance().parse(pref.getString(key, null), HashMap.class);
    }

    public boolean contains(String key) {
        return pref.contains(key);
    }

    public void remove(String key) {
        pref.edit().remove(key).commit();
    }
}
