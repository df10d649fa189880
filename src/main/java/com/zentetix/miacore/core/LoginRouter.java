package com.zentetix.miacore.core;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

/**
 * The login screen's class: the component container when an instance overrides the legacy login
 * (app_std_override_legacy_login_instance_id), the LoginViewController otherwise.
 */
public class LoginRouter {

    public Class<?> getLoginClass() {
        if (!IPConstants.getKeySafely("app_std_override_legacy_login_instance_id").isEmpty()) {
            return ComponentContainer.class;
        }
        return Factory.of(Controller.class).getControllerClass("LoginViewController");
    }
}
