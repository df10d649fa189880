package com.zentetix.miacore.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries out an action on screen according to its args: a controller_class posts a local
 * notification opening that controller, a target_url opens the page, an alert title or body shows
 * the action dialog. Returns whether something was shown.
 */
public class UIDataManager {

    public interface OnUIDataManagerListener {
        void onError(int errCode, String errMessage);
    }

    private final Context context;

    public UIDataManager(Context context) {
        this.context = context;
    }

    public boolean dispatchAction(HashMap<String, Object> action) {
        if (action == null || !(action.get("args") instanceof Map)) {
            return false;
        }
        Map<?, ?> args = (Map<?, ?>) action.get("args");
        if (args.get("controller_class") != null) {
            return LocalNotificationManager.showNotification(action);
        }
        if (args.get("target_url") != null) {
            return UIService.launchExternalUrlFromService(action);
        }
        if (args.get("alert_title") != null || args.get("alert_body") != null) {
            return UIService.showActionDialog(text(args.get("alert_title")), text(args.get("alert_body")), text(args.get("value")),
                    text(args.get("animation_tmpl")), text(args.get("ui_tmpl")), null);
        }
        return false;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
