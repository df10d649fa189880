package com.zentetix.miacore.components.recycler.sections;

import org.json.JSONObject;

/**
 * Carries a list component's description to its adapter.
 */
public class MIAListDataExtractor {

    private final JSONObject component;

    public MIAListDataExtractor(JSONObject component) {
        this.component = component;
    }

    public JSONObject getComponent() {
        return component;
    }
}
