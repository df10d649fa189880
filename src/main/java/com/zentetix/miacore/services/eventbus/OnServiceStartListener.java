/*
 * Callback reporting whether the event bus service started or failed.
 */
package com.zentetix.miacore.services.eventbus;

public interface OnServiceStartListener {

    void onSuccess();

    void onError();
}
