package com.zentetix.miacore.components.context;

import android.content.Intent;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context of a container: the values "$mia.context." expressions read. Segues hand it on as
 * the JSON string extra "components_context"; a section row carries it as "controller_context".
 */
public class ContextManager {

    private final JSONObject context;

    public ContextManager() {
        this.context = new JSONObject();
    }

    public ContextManager(JSONObject initial) {
        this();
        addAll(initial);
    }

    /**
     * The live context, never null.
     */
    public JSONObject get() {
        return context;
    }

    /**
     * Copies every entry of values in, replacing entries with the same key. Null is ignored.
     */
    public void addAll(JSONObject values) {
        if (values == null) return;
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            add(key, values.opt(key));
        }
    }

    public void add(String key, Object value) {
        if (key == null) return;
        try {
            context.put(key, value);
        } catch (JSONException e) {
            Logger.onChannel(Channel.DEBUG, "ContextManager: cannot add " + key + ": " + e.getMessage());
        }
    }

    /**
     * The context an intent carries: "controller_context" then "components_context" (written by
     * segues), each a JSON object string. Never null.
     */
    public static ContextManager getFromIntent(Intent intent) {
        ContextManager contextManager = new ContextManager();
        if (intent == null || intent.getExtras() == null) return contextManager;
        contextManager.addAll(parse(intent.getExtras().get("controller_context")));
        contextManager.addAll(parse(intent.getExtras().get("components_context")));
        return contextManager;
    }

    /**
     * Gives the container the context of its activity's intent.
     */
    public static void load(MIABaseContainer container) {
        if (container == null) return;
        Intent intent = container.getActivity() != null ? container.getActivity().getIntent() : null;
        container.setContextManager(getFromIntent(intent));
    }

    private static JSONObject parse(Object value) {
        if (value == null) return null;
        if (value instanceof JSONObject) return (JSONObject) value;
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
