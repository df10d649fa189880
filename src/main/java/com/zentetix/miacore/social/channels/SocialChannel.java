package com.zentetix.miacore.social.channels;

/**
 * A social network account the app signs in to: login, logout, the signed-in user's data.
 */
public interface SocialChannel {

    void login(OnResponseListener listener);

    void logout(OnResponseListener listener);

    boolean sessionIsActive();

    void getUserData(OnResponseListener listener);
}
