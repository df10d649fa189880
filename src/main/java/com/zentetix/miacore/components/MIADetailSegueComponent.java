package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Opens the detail of a row ("detail_segue"): args.instance_id (a section of the settings) or
 * args.detail_controller (a controller key), with the row's fields as extras and as the
 * components_context of the screen opened. Answers getIntent (extra: the row) with that Intent;
 * dispatch_segue / dataSourceSelectedData (message: the row) open it.
 */
@Signals({
        @Signal({"detail_segue.performed", "onPerformed"})
})
public class MIADetailSegueComponent extends MIABaseComponent {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    /**
     * @return the detail screen's Intent for a row, or null when args name no screen.
     */
    private Intent getIntent(JSONObject row) {
        JSONObject args = getComponent().optJSONObject("args");
        if (args == null || getContext() == null) return null;
        Intent intent = null;
        String instanceId = args.optString("instance_id");
        if (instanceId.length() > 0) {
            intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);
        } else {
            Class<?> controller = Factory.of(Controller.class).getControllerClass(args.optString("detail_controller"));
            if (controller != null) intent = new Intent(getContext(), controller);
        }
        if (intent == null) {
            Logger.onChannel(Channel.DEBUG, "# detail_segue: no screen for " + args);
            return null;
        }
        if (row != null) {
            HashMap<String, Object> values = JSONUtils.JSONObjectToHashMap(row);
            // a section keeps its own description: the list's row carries the list screen's controller_args
            if (instanceId.length() > 0) values.remove("controller_args");
            Utils.copyBundleValues(values, intent);
            ContextManager context = ContextManager.getFromIntent(intent);
            context.addAll(row);
            intent.putExtra("components_context", context.get().toString());
        }
        intent.putExtra("isChild", true);
        return intent;
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        if (!(data instanceof MessageModel)) return null;
        MessageModel message = (MessageModel) data;
        String event = message.getTrigger_event();
        if ("getIntent".equalsIgnoreCase(event)) {
            return getIntent(message.getExtra_info() instanceof JSONObject ? (JSONObject) message.getExtra_info() : null);
        }
        if ("dispatch_segue".equalsIgnoreCase(event) || "dataSourceSelectedData".equalsIgnoreCase(event)) {
            JSONObject row = message.getMessage() instanceof JSONObject ? (JSONObject) message.getMessage() : null;
            Intent intent = getIntent(row);
            if (intent == null) return false;
            fireSignal("onPerformed", row);
            NavigationFactory.getInstance().startFragmentAfterPermissionRequests(this, intent);
            return true;
        }
        return null;
    }
}
