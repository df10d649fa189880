/*
 * Acts as a list's header with no view of its own. In onCreate it builds a one-row data model from
 * its args and wraps it in its own MIADataProvider; once all components are ready, it sends that
 * provider to its parent list. The same header row is also produced on demand through its
 * RecyclerViewHeaderListener, and the component answers a "buildRecyclerViewHeader" message with a
 * reply that carries itself.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.RecyclerViewHeaderListener;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header row of its parent list (list_header): a row with uniqueid 456123 put first, bound
 * through args.bindings and args.data (the row's fields). Like the load-more footer it has no
 * view of its own.
 */
public class MIARecyclerViewHeaderComponent extends MIABaseComponent {

    /**
     * The layout manager gives a row with this uniqueid a whole line.
     */
    public static final String unique_id = "456123";

    private MIADataProvider dataProvider;

    private final RecyclerViewHeaderListener recyclerViewHeaderListener = new RecyclerViewHeaderListener() {
        @Override
        public JSONObject onRecyclerViewHeaderTargetRequested() {
            // The row is built afresh on each request, so later changes to args.data show up.
            return headerRow();
        }
    };

    public RecyclerViewHeaderListener getRecyclerViewHeaderListener() {
        return recyclerViewHeaderListener;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject args = getComponent() != null ? getComponent().optJSONObject("args") : null;
        JSONArray bindings = args != null ? args.optJSONArray("bindings") : null;
        JSONObject model = new JSONObject();
        try {
            model.put("data", new JSONArray().put(headerRow()));
            model.put("bindings", bindings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataProvider = new MIADataProvider(getActivity(), model, bindings, getComponent(), getRules(), true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        MessageModel messageModel = new MessageModel();
        messageModel.setTrigger_event("listHeaderDataProvider");
        messageModel.setExtra_info(dataProvider);
        // The parent, found through onParentUidRequested, receives the provider under
        // "listHeaderDataProvider"; onCreate must have run first, since dataProvider is null until
        // then.
        getDispatcher().dispatchMessage(onParentUidRequested(), messageModel, "FORCE_ARRIVAL");
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        if (data instanceof MessageModel && "buildRecyclerViewHeader".equalsIgnoreCase(((MessageModel) data).getTrigger_event())) {
            MessageModel reply = new MessageModel();
            reply.setExtra_info(this);
            return reply;
        }
        return null;
    }

    private JSONObject headerRow() {
        JSONObject args = getComponent() != null ? getComponent().optJSONObject("args") : null;
        JSONObject fields = args != null ? args.optJSONObject("data") : null;
        JSONObject row = new JSONObject();
        try {
            if (fields != null) {
                JSONArray names = fields.names();
                // Fields are copied first so that the fixed uniqueid and from values below
                // overwrite any fields with the same names; e.g. data
                // {"uniqueid":"7","title":"Hi"} yields
                // {"uniqueid":"456123","title":"Hi","from":"header"}.
                for (int i = 0; names != null && i < names.length(); i++) row.put(names.getString(i), fields.opt(names.getString(i)));
            }
            row.put("uniqueid", unique_id);
            row.put("from", "header");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;
    }
}
