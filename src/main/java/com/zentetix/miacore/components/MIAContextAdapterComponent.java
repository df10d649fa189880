/*
 * Wraps each value reaching "adapt" in a JSON object under the key configured in the component's
 * args, then emits that object. A new object is started after every emit.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors(
        @Receptor({"adapt", "adaptContext"})
)
@Signals(
        @Signal({"emit", "onEmit"})
)
public class MIAContextAdapterComponent extends MIABaseComponent {

    private JSONObject dictionary;
    private String key;

    @Override
    public boolean hasUI() {
        return false;
    }


    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        dictionary = new JSONObject();
        try {
            key = getComponent().optJSONObject("args").optString("key");
        } catch (Exception e) {
            key = null;
        }
        componentIsReady();
    }

    private void adaptContext(Object o) {
        // When the key is missing or empty nothing is added, yet an empty object is still emitted.
        // Example: key "user" and data "x" emit {"user":"x"}.
        if (key != null && key.length() > 0 && dictionary.opt(key) == null) {
            try {
                dictionary.put(key, o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (dictionary != null) {
            fireSignal("onEmit", dictionary);
            // Replacing rather than clearing the object means the one already emitted is not
            // changed afterwards, and the next call starts empty.
            dictionary = new JSONObject();
        }
    }
}
