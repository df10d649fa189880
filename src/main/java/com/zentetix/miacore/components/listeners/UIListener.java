package com.zentetix.miacore.components.listeners;

/**
 * First-draw events of a component's root view.
 */
public interface UIListener {

    void onFirstTimeVisible();

    void onFirstTimeGone();
}
