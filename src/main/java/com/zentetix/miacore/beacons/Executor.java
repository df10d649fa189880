/*
 * Wraps one Action for an execution and reads its args map again on every getter call. The string
 * getters turn a value into text; the map getters parse JSON text through JSONParser or copy
 * another map into a LinkedTreeMap. It also gives the execution a context and an ObjectStore.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.Map;

/**
 * What an execution needs from one due action: its context and its args. Missing strings read
 * as "" and missing maps as empty ones; controller_args / controller_context may also be JSON
 * text.
 */
public class Executor {

    private final Context context;
    private final ObjectStore objectStore;
    private final Action action;

    public Executor(Context context, Action action) {
        this.context = context;
        // Each Executor builds its own ObjectStore, even for executions that never use it.
        this.objectStore = new ObjectStore(context);
        this.action = action;
    }

    public Context getContext() {
        return context;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    /**
     * Taken from the Action itself, not from its args.
     */
    public String getAction_id() {
        return action.getActionId();
    }

    public String getAlert_title() {
        return string("alert_title");
    }

    public String getAlert_body() {
        return string("alert_body");
    }

    public String getController_class() {
        return string("controller_class");
    }

    public String getController_instance_id() {
        return string("controller_instance_id");
    }

    public LinkedTreeMap<String, Object> getController_args() {
        return map("controller_args");
    }

    public LinkedTreeMap<String, Object> getController_context() {
        return map("controller_context");
    }

    private String string(String key) {
        Object value = action.getArgs().get(key);
        // Any non-null value goes through toString. For example, a Gson Double of 3 reads as
        // "3.0".
        return value != null ? value.toString() : "";
    }

    private LinkedTreeMap<String, Object> map(String key) {
        Object value = action.getArgs().get(key);
        // Only text that starts with "{" after trimming is parsed. For example, "{\"a\":1}"
        // becomes a map with key a.
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            value = JSONParser.getInstance().parse((String) value, LinkedTreeMap.class);
        }
        if (value instanceof LinkedTreeMap) {
            // A LinkedTreeMap is returned as the same object, so changes to it reach the action's
            // args.
            return (LinkedTreeMap<String, Object>) value;
        }
        LinkedTreeMap<String, Object> result = new LinkedTreeMap<>();
        // Any other Map is copied into a new LinkedTreeMap; a list, number or other text gives an
        // empty map.
        if (value instanceof Map) {
            result.putAll((Map<String, Object>) value);
        }
        return result;
    }
}
