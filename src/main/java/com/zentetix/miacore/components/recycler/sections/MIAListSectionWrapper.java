package com.zentetix.miacore.components.recycler.sections;

import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts a data model to a list: with multi-sections on, a section row
 * ({"from":"section","binder_name":"section","title":...}) is put before each run of rows
 * sharing a "section" value. Otherwise the model is returned as it is.
 */
public class MIAListSectionWrapper {

    private final MIARecyclerViewConfiguration configuration;

    public MIAListSectionWrapper(MIARecyclerViewConfiguration configuration) {
        this.configuration = configuration;
    }

    public JSONObject getAdaptedData(JSONObject model) throws JSONException {
        if (model == null || configuration == null || !configuration.isMultiSectionsEnabled()) return model;
        JSONArray data = model.optJSONArray("data");
        if (data == null) return model;
        JSONArray adapted = new JSONArray();
        String current = null;
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            if (row != null && row.has("section") && !row.optString("section").equals(current)) {
                current = row.optString("section");
                JSONObject section = new JSONObject();
                section.put("from", "section");
                section.put("binder_name", "section");
                section.put("title", current);
                section.put(configuration.getComparisonKey(), "section_" + i);
                adapted.put(section);
            }
            adapted.put(data.opt(i));
        }
        model.put("data", adapted);
        return model;
    }
}
