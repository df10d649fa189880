/*
 * Tells a push's caller whether its own registration reached the server.
 */
package com.zentetix.miacore.attendances.listeners;

public interface RegistrationPushListener {

    void onPushedCorrectly();

    void onPushedWithError();
}
