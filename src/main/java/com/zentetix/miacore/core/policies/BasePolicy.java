package com.zentetix.miacore.core.policies;

import org.json.JSONArray;

/**
 * Where a data source keeps its answers for when the network fails, and which fields a text
 * search ("q") filters on when the rows are read back.
 */
public abstract class BasePolicy {

    protected final JSONArray filtersOnFields;
    protected final boolean applyFiltering;

    protected BasePolicy(boolean applyFiltering, JSONArray filtersOnFields) {
        this.applyFiltering = applyFiltering;
        this.filtersOnFields = filtersOnFields != null ? filtersOnFields : new JSONArray();
    }

    public JSONArray getFiltersOnFields() {
        return filtersOnFields;
    }

    public boolean isFilteringActive() {
        return applyFiltering;
    }

    public abstract void write(byte[] data, String url);

    public abstract void read(String url, BasePolicyCallbacks.Reader reader);
}
