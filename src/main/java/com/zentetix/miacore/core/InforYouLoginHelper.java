package com.zentetix.miacore.core;

/**
 * Whether the app uses the In4You login, that is, has an In4YouLoginActivity section.
 */
public class InforYouLoginHelper {

    public static boolean hasInForYouLogin() {
        return SettingsManager.getInstance() != null
                && SettingsManager.getInstance().getControllerByName("In4YouLoginActivity") != null;
    }
}
