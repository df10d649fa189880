/*
 * Adds two lookups to BaseTransformer for subclasses that shape a cell from its data. Each reads
 * the record for a position from the data provider and returns one object nested under its
 * "attributeset" object.
 */
package com.zentetix.miacore.components.transformers;

import com.zentetix.miacore.components.MIADataProvider;

import org.json.JSONObject;

public abstract class BaseCellTransformer extends BaseTransformer {

    /**
     * Returns attributeset.options for the record at position. JSONObject.opt yields null for a
     * missing key, so a record without either key gives null rather than throwing.
     */
    public JSONObject getCellOptions(MIADataProvider provider, int position) {
        JSONObject dataObj = provider.getDataByPosition(position);
        if (dataObj.opt("attributeset") != null) {
            JSONObject attributeSet = (JSONObject) dataObj.opt("attributeset");
            if (attributeSet.opt("options") != null) {
                return (JSONObject) attributeSet.opt("options");
            }
        }
        return null;
    }

    /**
     * Same walk as getCellOptions but for the "layout_params" key, with null when absent.
     */
    public JSONObject getCellLayoutParams(MIADataProvider provider, int position) {
        JSONObject dataObj = provider.getDataByPosition(position);
        if (dataObj.opt("attributeset") != null) {
            JSONObject attributeSet = (JSONObject) dataObj.opt("attributeset");
            if (attributeSet.opt("layout_params") != null) {
                return (JSONObject) attributeSet.opt("layout_params");
            }
        }
        return null;
    }

}
