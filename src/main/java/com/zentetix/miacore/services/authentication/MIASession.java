package com.zentetix.miacore.services.authentication;

import android.content.Context;

import com.zentetix.miacore.core.UserData;

/**
 * The user session: a view on the user store (UserData, preferences "usr_dta") that the login
 * screens write. Values are read live, so a login is seen at once.
 */
public class MIASession {

    private final Context context;

    public MIASession(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean hasToken() {
        return getToken().length() > 0;
    }

    /**
     * The session token, "" when logged out.
     */
    public String getToken() {
        return optString(UserData.KEY_TOKEN);
    }

    /**
     * A stored user value (name, surname, image_url, email, ...), "" when absent.
     */
    public String optString(String key) {
        String value = UserData.getInstance(context).getUserData(key);
        return value == null ? "" : value;
    }
}
