package com.zentetix.miacore.core;

/**
 * Whether the app uses the In4You booking login, that is, has an In4YouLoginActivity section or
 * its Edilab variant (EdilabLoginActivity, same login call).
 */
public class InforYouLoginHelper {

    public static boolean hasInForYouLogin() {
        return SettingsManager.getInstance() != null
                && (SettingsManager.getInstance().getControllerByName("In4YouLoginActivity") != null
                || SettingsManager.getInstance().getControllerByName("EdilabLoginActivity") != null);
    }
}
