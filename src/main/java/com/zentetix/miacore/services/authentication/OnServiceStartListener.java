/*
 * Callback for the authentication service start; startService calls onSuccess.
 */
package com.zentetix.miacore.services.authentication;

public interface OnServiceStartListener {

    void onSuccess();

    void onError();
}
