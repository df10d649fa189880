package com.zentetix.miacore.core;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

/**
 * The booking login's screen, for the callers that ask for it when the app has the In4You login
 * (InforYouLoginHelper): the Edilab variant when the app has an EdilabLoginActivity section,
 * In4YouLoginActivity when it has that section; otherwise the app's login screen (the component
 * container when an instance overrides the legacy login, the LoginViewController otherwise).
 */
public class LoginRouter {

    public Class<?> getLoginClass() {
        SettingsManager settings = SettingsManager.getInstance();
        for (String name : new String[] {"EdilabLoginActivity", "In4YouLoginActivity"}) {
            if (settings != null && settings.getControllerByName(name) != null) {
                return Factory.of(Controller.class).getControllerClass(name);
            }
        }
        if (!IPConstants.getKeySafely("app_std_override_legacy_login_instance_id").isEmpty()) {
            return ComponentContainer.class;
        }
        return Factory.of(Controller.class).getControllerClass("LoginViewController");
    }
}
