/*
 * Copies maps between Gson's LinkedTreeMap, HashMap and other map types, and logs map contents one
 * entry per line on the debug channel. Each converter treats a null input as empty and returns a
 * new empty map rather than null. The copies are shallow, so nested values are the same objects as
 * in the source.
 */
package com.zentetix.miacore.utils;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between the map types in use (Gson's LinkedTreeMap, HashMap) and debug printing.
 */
public class HashMapUtils {

    /**
     * A null map logs nothing; each entry is written as "# key = value".
     */
    public static void printObjectMap(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# " + entry.getKey() + " = " + entry.getValue());
        }
    }

    public static void printStringMap(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# " + entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * Keys of any type are turned into strings with String.valueOf, so a null key becomes "null".
     * Two keys with equal string forms collapse into one entry, and the one iterated later wins.
     */
    public static HashMap<String, Object> linkedTreeMapToHashMap(LinkedTreeMap map) {
        HashMap<String, Object> result = new HashMap<>();
        if (map != null) {
            for (Object key : map.keySet()) {
                result.put(String.valueOf(key), map.get(key));
            }
        }
        return result;
    }

    /**
     * Accepts any map whose keys are strings, concurrent or not, and copies its entries into a new
     * HashMap.
     */
    public static HashMap<String, Object> concurrentHashMapToHashMap(Map<String, ?> map) {
        HashMap<String, Object> result = new HashMap<>();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    /**
     * Delegates to the general copy; the string values are kept but typed as Object.
     */
    public static HashMap<String, Object> concurrentHashMapToHashMap_StringValued(Map<String, String> map) {
        return concurrentHashMapToHashMap(map);
    }

    public static void printObjectHashMap(Map<String, Object> map) {
        printObjectMap(map);
    }

    /**
     * LinkedTreeMap keeps insertion order, which here is the HashMap's iteration order.
     */
    public static LinkedTreeMap<String, Object> hashMapToLinkedTreeMap(HashMap<String, Object> map) {
        LinkedTreeMap<String, Object> result = new LinkedTreeMap<>();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }
}
