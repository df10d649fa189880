package com.zentetix.miacore.components.actions;

import android.app.Activity;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

/**
 * Runs an action by its "class": "server_call" (or ServerCallAction), "form_send"
 * (FormSendAction) or "show_controller" (FormShowControllerAction), case ignored.
 */
public class MIAActionsManager {

    private static final String PKG = "com.zentetix.miacore.components.actions.";

    private static final String[][] ACTIONS = {
            {"server_call", "ServerCallAction"},
            {"form_send", "FormSendAction"},
            {"show_controller", "FormShowControllerAction"},
    };

    public static void executeAction(Activity activity, JSONObject action, BaseAction.OnActionListener onActionListener, DispatcherListener listener) {
        String className = action != null ? action.optString("class") : "";
        BaseAction baseAction = null;
        for (String[] entry : ACTIONS) {
            if (!className.equalsIgnoreCase(entry[0]) && !className.equalsIgnoreCase(entry[1])) continue;
            try {
                baseAction = (BaseAction) Class.forName(PKG + entry[1])
                        .getConstructor(JSONObject.class, Activity.class, BaseAction.OnActionListener.class, DispatcherListener.class)
                        .newInstance(action, activity, onActionListener, listener);
            } catch (Exception | LinkageError e) {
                Logger.onChannel(Channel.DEBUG, "# MIAActionsManager: cannot create " + entry[1] + ": " + e);
            }
        }
        if (baseAction == null) {
            Logger.onChannel(Channel.DEBUG, "# MIAActionsManager: no action for class \"" + className + "\"");
            if (onActionListener != null) onActionListener.onActionFail("unknown action class: " + className);
            return;
        }
        baseAction.execute();
    }
}
