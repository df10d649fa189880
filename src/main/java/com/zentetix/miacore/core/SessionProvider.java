package com.zentetix.miacore.core;

import android.content.Context;

import java.util.HashMap;

/**
 * Reads the stored user session (UserData, preferences "usr_dta") for the login screens.
 */
public class SessionProvider {

    public static boolean haveLoginToken(Context context) {
        return getSessionToken(context).length() > 0;
    }

    /**
     * The stored token, "" when there is none.
     */
    public static String getSessionToken(Context context) {
        String token = UserData.getInstance(context).getUserData(UserData.KEY_TOKEN);
        return token == null ? "" : token;
    }

    /**
     * All stored user values.
     */
    public static HashMap<String, String> sessionManager(Context context) {
        return UserData.getInstance(context).getAllUserData();
    }
}
