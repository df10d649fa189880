/*
 * Callbacks a container sends when its own or a child container's components become ready.
 */
package com.zentetix.miacore.components.listeners;

import com.zentetix.miacore.components.base.MIABaseContainer;

/**
 * Readiness events of a container.
 */
public interface ControllerListener {

    void onComponentsReady();

    void onChildComponentsReady(MIABaseContainer container);

    boolean isChildController();
}
