package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.services.authentication.MIAAuthenticationService;

/**
 * Used by the login screens once they have stored the user's data (UserData): makes the session
 * known to the authentication service and its listeners.
 */
public class MIAUserSessionManager {

    private static MIAUserSessionManager instance;

    private MIAUserSessionManager() {
    }

    public static MIAUserSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new MIAUserSessionManager();
        }
        return instance;
    }

    public void login() {
        MIAAuthenticationService.getInstance().onSessionStored();
    }
}
