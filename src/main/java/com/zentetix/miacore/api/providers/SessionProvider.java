package com.zentetix.miacore.api.providers;

import android.content.Context;

import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.InstallationUtils;

/**
 * The session the API calls run in: this run's id and the user's token ("" when logged out).
 */
public class SessionProvider {

    public SessionProvider(Context context) {
    }

    public String getSessionId() {
        return InstallationUtils.getSessionId();
    }

    public String getToken() {
        return MIAAuthenticationService.getInstance().session.getToken();
    }
}
