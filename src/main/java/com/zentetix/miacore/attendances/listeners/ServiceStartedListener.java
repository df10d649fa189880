/*
 * Tells startService's caller whether binding gave back the service.
 */
package com.zentetix.miacore.attendances.listeners;

public interface ServiceStartedListener {

    void onStartSuccess();

    void onStartError();
}
