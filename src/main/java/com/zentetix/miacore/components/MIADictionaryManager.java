/*
 * Holds one JSON object and answers receptor calls that read, replace, merge or prune it, firing
 * results on its signals. The initial object, a fixed key used by setObject and a flag that turns
 * on squid resolution are read from args in onCreate. getDictionary and getObject start from
 * JSONUtils.copyJSONObject of the stored object, while getKeys and getObjects build new arrays
 * from the live object. Write receptors change the stored object, and a JSONObject given to
 * setDictionary, or to addObjects while nothing is stored, becomes the stored object itself.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({ "r_get_objects", "getObjects"}),
        @Receptor({ "r_get_keys", "getKeys"}),
        @Receptor({ "r_get_dictionary", "getDictionary"}),
        @Receptor({ "r_get_count", "getCount"}),
        @Receptor({ "r_get_object", "getObject"}),
        @Receptor({ "r_set_dictionary", "setDictionary"}),
        @Receptor({ "r_set_object", "setObject"}),
        @Receptor({ "r_add_objects", "addObjects"}),
        @Receptor({ "r_remove_all_objects", "removeAllObjects"}),
        @Receptor({ "r_remove_object", "removeObject"})
})
@Signals({
        @Signal({ "s_dictionary", "onDictionary"}),
        @Signal({ "s_all_keys", "onAllKeys"}),
        @Signal({ "s_all_objects", "onAllObjects"}),
        @Signal({ "s_count", "onCount"}),
        @Signal({ "s_object", "onObject"})
})
public class MIADictionaryManager extends MIABaseComponent {

    private JSONObject dictionary;
    private String key;
    // When true, setDictionary replaces every value with its squid-resolved string.
    private boolean squid;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        setRetainInstance(true);

        try {
            // The null fallback leaves key null when args has no "key", and setObject then does
            // nothing.
            key = getComponent().optJSONObject("args").optString("key", null);
        } catch ( Exception e ) { key = null; }

        try {
            // A missing flag or a missing args object both leave squid false.
            squid = getComponent().optJSONObject("args").optBoolean("enable_squid");
        } catch ( Exception e ) { squid = false; }

        try {
            dictionary = getComponent().optJSONObject("args").optJSONObject("dictionary");
        } catch ( Exception e ) {
            dictionary = null;
        }

        componentIsReady();
    }

    // When the value's text is a squid reference, MIASquid resolves it. If resolution yields null,
    // an empty string, the text "null" or another squid, the value's own string is used instead. A
    // null value gives null.
    private String resolveSquid(Object data) {
        String ret = data == null ? null : data.toString();
        if ( MIASquid.isSquid(ret) )
            ret = MIASquid.get(getContext(), ret);
        else
            ret = data == null ? null : data.toString();

        // fall back to the raw value when the squid could not be resolved
        if ( ret == null || MIASquid.isSquid(ret) || ret.equalsIgnoreCase("null") || ret.length() == 0 )
            ret = data == null ? null : data.toString();

        return ret;
    }

    private void getObjects(Object data) {
        // Nothing is fired while no dictionary is stored, unlike getCount and getDictionary, which
        // fire even then.
        if ( dictionary != null ) {
            JSONArray objects = new JSONArray();

            for ( Iterator<String> iterator = dictionary.keys(); iterator.hasNext(); ) {
                objects.put(dictionary.opt(iterator.next()));
            }

            fireSignal("onAllObjects", objects);
        }
    }

    private void getKeys(Object data) {
        if ( dictionary != null ) {
            JSONArray keys = new JSONArray();

            for ( Iterator<String> iterator = dictionary.keys(); iterator.hasNext(); ) {
                keys.put(iterator.next());
            }

            fireSignal("onAllKeys", keys);
        }
    }

    private void getDictionary(Object data) {
        fireSignal("onDictionary", JSONUtils.copyJSONObject(dictionary));
    }

    private void getCount(Object data) {
        // An unset dictionary reports a count of 0.
        fireSignal("onCount", dictionary == null ? 0 : dictionary.length());
    }

    private void getObject(Object data) {
        if ( dictionary != null && data != null ) {
            JSONObject dictionary = JSONUtils.copyJSONObject(this.dictionary);
            // Walks a dot-separated path such as "user.address.city": "user" and "address" are
            // descended into, and "city" is read from the last level. A path with no dots reads a
            // top-level key.
            StringTokenizer st = new StringTokenizer(data.toString(), ".");

            // Stops one token early so the last token is always the leaf key. If an intermediate
            // key is missing, the loop stops with no value: "a.x.c" with no "x" fires nothing.
            while ( st.countTokens() > 1 ) {
                String token = st.nextToken();
                if ( dictionary != null && dictionary.has(token) ) {
                    Object obj = dictionary.opt(token);
                    // Nested levels may be JSONObjects or Gson LinkedTreeMaps, which are
                    // converted. Any other value is parsed from its text, and text that fails to
                    // parse becomes an empty object, so the leaf lookup then finds nothing.
                    if ( obj instanceof JSONObject ) {
                        dictionary = (JSONObject) obj;
                    } else if ( obj instanceof LinkedTreeMap ) {
                        dictionary = JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) obj);
                    } else {
                        try {
                            dictionary = new JSONObject(obj.toString());
                        } catch (JSONException e) {
                            dictionary = new JSONObject();
                        }
                    }
                } else {
                    dictionary = null;
                    break;
                }
            }

            // An empty path string yields no tokens, so nothing is fired.
            if ( !st.hasMoreTokens() )
                return;

            String token = st.nextToken();
            Object element = dictionary == null ? null : dictionary.opt(token);

            if ( element == null )
                return;

            fireSignal("onObject", element);
        }
    }

    private void setDictionary(Object data) {
        // Input that is not a JSONObject is ignored.
        if ( data != null && data instanceof JSONObject ) {
            this.dictionary = (JSONObject) data;

            // With squid on, a new object with the same keys replaces the stored one, and every
            // value becomes a string; a nested object, for example, is stored as its JSON text.
            if ( squid ) {
                JSONObject dictionary = new JSONObject();

                for ( Iterator<String> iterator = this.dictionary.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    Object value = this.dictionary.opt(key);
                    String newValue = resolveSquid(value);

                    try {
                        dictionary.put(key, newValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                this.dictionary = dictionary;
            }
        }
    }

    private void deserialize(Object data) {
        data.toString();
    }

    // Writes data under the fixed key from args, but only when that key is configured and a
    // dictionary already exists.
    private void setObject(Object data) {
        if ( key != null && data != null && dictionary != null ) {
            try {
                dictionary.put(key, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Merges the incoming entries and overwrites keys that already exist, so {a:1,b:2} merged with
    // {b:3} gives {a:1,b:3}. When nothing is stored yet, the incoming object is adopted as is.
    private void addObjects(Object value) {
        if ( value != null && value instanceof JSONObject ) {
            JSONObject dictionary = (JSONObject) value;

            if ( this.dictionary == null ) {
                this.dictionary = dictionary;
            } else {
                for ( Iterator<String> iterator = dictionary.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    Object value2 = dictionary.opt(key);
                    try {
                        this.dictionary.put(key, value2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void removeAllObjects(Object data) {
        // Replaces the dictionary with an empty object rather than null, so later setObject and
        // removeObject calls still have an object to work on and getCount reports 0.
        this.dictionary = new JSONObject();
    }

    private void removeObject(Object data) {
        if ( data != null && dictionary != null ) {
            // The data's string form is used as a top-level key; dotted paths are not followed
            // here.
            String key = data.toString();
            dictionary.remove(key);
        }
    }

    @Override
    public Object onMessageReceived(String src, String message, Object data) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

}
