/*
 * Builds a JSON object from values that arrive on per-key receptors and emits it on request. At
 * runtime, one receptor named "r_" plus each key listed in args.keys is appended. Each of these
 * stores its incoming data under its key and creates the object on first use. A call on "r_emit"
 * fires the current object on "out", which is still null if no key receptor has run yet.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors(
        @Receptor({ "r_emit", "onEmit" })
)
@Signals(
        @Signal({ "s_out", "out" })
)
public class MIADictionary extends MIABaseComponent {

    private JSONArray keys;
    private JSONObject dictionary;

    @Override
    public void makeJunctionableAtRuntime(Object target) {
        super.makeJunctionableAtRuntime(target);

        // storeKeys always leaves keys non-null, so the loop below has an array to read; with no
        // args.keys, no key receptors are added.
        storeKeys();

        for ( int i = 0; i < keys.length(); i++ ) {
            final String key = keys.optString(i);
            // Each receptor is appended at the end of the list. For keys ["a","b"] this adds "r_a"
            // and "r_b", and a value sent to "r_a" is stored as dictionary.a, replacing any
            // earlier value.
            runtimeReceptors.add(runtimeReceptors.size(), new Receptor.Runtime("r_" + key, "r_" + key, onUidRequested(), new Receptor.Runtime.Impl() {
                @Override
                public void call(Object data) {
                    if ( dictionary == null )
                        dictionary = new JSONObject();
                    try {
                        dictionary.put(key, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }

    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        storeKeys();

        setRetainInstance(true);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();

    }



    private void storeKeys() {
        try {
            keys = getComponent().optJSONObject("args").optJSONArray("keys");
            if ( keys == null )
                keys = new JSONArray();
        } catch ( Exception e ) {
            // Any failure, such as a missing args object, falls back to an empty key list.
            keys = new JSONArray();
        }
    }

    private void onEmit(Object data) {
        fireSignal("out", dictionary);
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
