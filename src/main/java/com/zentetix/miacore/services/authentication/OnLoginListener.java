package com.zentetix.miacore.services.authentication;

/**
 * Outcome of MIAAuthenticationService.login: the user data map, or the error answer.
 */
public interface OnLoginListener {

    void onLoggedIn(Object data);

    void onError(Object error);
}
