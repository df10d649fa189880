/*
 * Lays out a list as a grid and sizes each span by looking its position up in the data model's
 * "data" array: header, load-more footer and section rows fill every span, and other rows take
 * one. Scrolling can be switched off in both directions without changing the orientation.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The grid of a list component. Header, footer (load-more) and section rows of the data model
 * take a whole line; other rows one cell.
 */
public class MIARecyclerViewLayoutManager extends GridLayoutManager {

    private JSONObject dataModel;
    private boolean canScroll = true;

    public MIARecyclerViewLayoutManager(Context context, JSONObject dataModel, int spanCount, int orientation, boolean reverseLayout) {
        // A span count of 0 or less becomes 1, so a missing column setting still gives a valid
        // grid.
        super(context, Math.max(1, spanCount), orientation, reverseLayout);
        this.dataModel = dataModel;
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isFullLine(position) ? getSpanCount() : 1;
            }
        });
    }

    public void setDataModel(JSONObject dataModel) {
        // Positions are matched against this model's data array, so it has to hold the same rows
        // in the same order as the adapter.
        this.dataModel = dataModel;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean canScrollVertically() {
        return super.canScrollVertically() && canScroll;
    }

    @Override
    public boolean canScrollHorizontally() {
        return super.canScrollHorizontally() && canScroll;
    }

    private boolean isFullLine(int position) {
        JSONArray data = dataModel != null ? dataModel.optJSONArray("data") : null;
        JSONObject row = data != null ? data.optJSONObject(position) : null;
        if (row == null) return false;
        String id = row.optString("uniqueid");
        // 456123 is the header component's unique_id; the from values match in any letter case.
        return id.equals("456123") || id.equals("321654") || id.equals("120130")
                || row.optString("from").equalsIgnoreCase("header")
                || row.optString("from").equalsIgnoreCase("footer")
                || row.optString("from").equalsIgnoreCase("section");
    }
}
