/*
 * Converts between org.json values and Java maps and lists in both directions. It recurses, so
 * nested maps become JSONObjects and collections become JSONArrays, and the reverse on the way
 * back; JSONObject.NULL and Java null are swapped at each step. It also builds changed copies of
 * arrays, with one element removed or one inserted, and deep copies made by reparsing the text
 * form. Null inputs give empty results instead of exceptions.
 */
package com.zentetix.miacore.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between org.json values and maps/lists (Gson maps included), nested values too.
 */
public class JSONUtils {

    /**
     * Each value goes through toJSONValue, so nested maps and collections are converted as well. A
     * put that throws JSONException is printed and skipped, and the other keys are still added.
     */
    public static JSONObject HashMapToJSONObject(Map<String, Object> map) {
        JSONObject object = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                try {
                    object.put(entry.getKey(), toJSONValue(entry.getValue()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return object;
    }

    /**
     * Takes a raw Map so a Gson LinkedTreeMap passes straight through; its keys must be strings,
     * because they are read as String inside HashMapToJSONObject.
     */
    public static JSONObject LinkedTreeMapToJSONObject(Map map) {
        return HashMapToJSONObject(map);
    }

    /**
     * Values go through fromJSONValue: nested objects become HashMaps, arrays become ArrayLists
     * and JSONObject.NULL becomes null.
     */
    public static HashMap<String, Object> JSONObjectToHashMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJSONValue(object.opt(key)));
            }
        }
        return map;
    }

    public static JSONArray ArrayListToJSONArray(Collection list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Object item : list) {
                array.put(toJSONValue(item));
            }
        }
        return array;
    }

    /**
     * A copy of the array without the element at index.
     */
    public static JSONArray removeFromJSONArray(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        if (array != null) {
            // An index outside 0..length-1 removes nothing and gives a plain copy. For example,
            // index 1 of [a,b,c] gives [a,c]. Elements are shared, not copied.
            for (int i = 0; i < array.length(); i++) {
                if (i != index) {
                    result.put(array.opt(i));
                }
            }
        }
        return result;
    }

    /**
     * A deep copy of the array.
     */
    public static JSONArray copyJSONArray(JSONArray array) {
        try {
            // Reparsing the text form builds new nested objects. If parsing fails, an empty array
            // is returned and the contents are lost.
            return array == null ? new JSONArray() : new JSONArray(array.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * A deep copy of the object.
     */
    public static JSONObject copyJSONObject(JSONObject object) {
        try {
            // Same reparse approach as copyJSONArray; a parse failure gives an empty object.
            return object == null ? new JSONObject() : new JSONObject(object.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A copy of the array with item inserted at index.
     */
    public static JSONArray insertIntoJSONArrayAt(int index, JSONArray array, Object item) {
        JSONArray result = new JSONArray();
        int length = array == null ? 0 : array.length();
        // The loop runs one step past the end so that an index equal to length appends. For
        // example, index 1 in [a,b] gives [a,x,b] and index 2 gives [a,b,x]. A negative index or
        // one beyond length never matches, so item is left out.
        for (int i = 0; i <= length; i++) {
            if (i == index) {
                result.put(item);
            }
            if (i < length) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    /**
     * The array's objects; other elements are left out.
     */
    public static ArrayList<JSONObject> JSONArrayToArrayList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.opt(i) instanceof JSONObject) {
                    list.add((JSONObject) array.opt(i));
                }
            }
        }
        return list;
    }

    /**
     * Maps and collections are converted recursively; other values pass through unchanged. Null
     * becomes JSONObject.NULL so the key is kept, because put with a null value removes the key.
     */
    private static Object toJSONValue(Object value) {
        if (value instanceof Map) {
            return HashMapToJSONObject((Map<String, Object>) value);
        }
        if (value instanceof Collection) {
            return ArrayListToJSONArray((Collection) value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static Object fromJSONValue(Object value) {
        if (value instanceof JSONObject) {
            return JSONObjectToHashMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJSONValue(((JSONArray) value).opt(i)));
            }
            return list;
        }
        // Mirrors toJSONValue, so a round trip returns null where the map held null.
        return value == JSONObject.NULL ? null : value;
    }
}
