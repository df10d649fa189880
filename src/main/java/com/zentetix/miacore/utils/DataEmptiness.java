/*
 * Decides whether a value counts as empty by checking its runtime type in turn. Null and the JSON
 * null marker are empty. Text, maps, collections, JSON objects and JSON arrays are empty when they
 * hold nothing, and any other value is never empty.
 */
package com.zentetix.miacore.utils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether a value holds nothing: null, an empty text, map, collection, JSON object or array.
 */
public class DataEmptiness {

    public static boolean isEmpty(Object value) {
        // JSONObject.NULL is a separate sentinel object, not Java null, so it needs its own
        // comparison.
        if (value == null || value == JSONObject.NULL) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Map) {
            return ((Map) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() == 0;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        // Numbers, booleans and other objects count as present, so 0 or false is not empty.
        return false;
    }
}
