package com.zentetix.miacore.components.listeners;

import com.zentetix.miacore.components.base.MIABaseComponent;

/**
 * Told when a component's root view changes visibility.
 */
public interface ComponentsVisibilityListener {

    void onComponentVisibilityChanged(MIABaseComponent updater);
}
