/*
 * Shows the detail of one product and fills it with data from another component. Once all
 * components are ready, it sends a dataRequested message to its target. When a dataChanged reply
 * arrives, the first data row is merged over the extras of the host activity's intent, and the
 * other rows are kept unchanged. Row 0 is then bound into the inflated view through
 * MIADataProvider. The view field set in onCreateView is what onMessageReceived binds into, so a
 * reply must come after the view is created.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIALoyaltyDetailProductComponent extends MIABaseComponent {

    public MIALoyaltyDetailProductComponent() {
    }

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in a field because the later dataChanged handler binds into this view.
        this.view = inflater.inflate(R.layout.miadetailproductview, container, false);
        styleComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported only once the view exists, so incoming data always has a view to
        // bind into.
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String callerId, Object message) {
        //prepare temp data
        MessageModel data;
        if (message instanceof MessageModel) {
            data = (MessageModel) message;
        } else {
            data = new MessageModel();
        }
        if (data.getTrigger_event().equalsIgnoreCase("dataChanged")) {
            JSONObject model = (JSONObject) data.getMessage();
            JSONArray rows = new JSONArray();
            boolean canMeasure = true;
            String pcm = data.getExtra_info().toString();
            if (pcm != null && !pcm.equalsIgnoreCase("null")) {
                canMeasure = Boolean.valueOf(data.getExtra_info().toString());
            }
            try {
                // The intent extras are the base, and each key of the first row overwrites the
                // extra of the same name. For example, extras {id:5, title:"A"} and row
                // {title:"B"} give {id:5, title:"B"}.
                JSONObject dataItem = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getActivity().getIntent()));
                JSONObject mainObject = model.optJSONArray("data").optJSONObject(0);
                Iterator<String> iter = mainObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = mainObject.opt(key);
                    dataItem.put(key, value);
                }
                // If anything in this block throws, no merged first row is added, so the old
                // second row ends up at index 0 and is the one bound.
                rows.put(dataItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Starts at 1 because row 0 was already merged above; the remaining rows are copied in
            // their order.
            for (int i = 1; i < model.optJSONArray("data").length(); i++) {
                rows.put(model.optJSONArray("data").optJSONObject(i));
            }
            try {
                // Replaces the data array inside the same model object, so the provider below sees
                // the merged rows.
                model.put("data", rows);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Binds position 0 of the rebuilt data with the model's own "bindings" array.
            new MIADataProvider(getActivity(), model, model.optJSONArray("bindings"), getComponent(), getRules(), false).bindViewHolder(view, 0);
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        // Asks the target component for data with a dataRequested message that carries the string
        // "false".
        MessageModel model = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), model);
    }


}
