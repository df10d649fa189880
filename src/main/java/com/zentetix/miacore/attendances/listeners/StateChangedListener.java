/*
 * Receives each new state when the attendances service's state changes.
 */
package com.zentetix.miacore.attendances.listeners;

import com.zentetix.miacore.attendances.data.ServiceInfo;

public interface StateChangedListener {

    void onChanged(ServiceInfo.State state);
}
