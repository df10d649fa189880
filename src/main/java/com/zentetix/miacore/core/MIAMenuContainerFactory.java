package com.zentetix.miacore.core;

import android.app.Activity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Picks the side menu variant: the shareable menu when the setting sidemenu_db_conf describes a
 * share box or a last cell, the expanded one when app_std_sidemenu_expand_login_button is YES, the
 * categorized one otherwise.
 */
public class MIAMenuContainerFactory {

    static MIABaseMenuSlidingContainer getContent(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers,
                                                 Activity activity, MIABaseMenuSlidingContainer.OnMenuListener listener, int position) {
        JSONObject conf;
        try {
            conf = new JSONObject(IPConstants.getKeySafely("sidemenu_db_conf"));
        } catch (Exception e) {
            conf = new JSONObject();
        }
        if (conf.has("shareBox") || conf.has("lastCell")) {
            return new MIAMenuShareableContainer(controllers, listener, activity, position);
        }
        if (IPConstants.getKeySafely("app_std_sidemenu_expand_login_button").equalsIgnoreCase("YES")) {
            return new MIAMenuExpandedContainer(controllers, listener, activity, position);
        }
        return new MIAMenuCategorizedContainer(controllers, listener, activity, position);
    }
}
