package com.zentetix.miacore.components.listeners;

/**
 * A plain callback.
 */
public interface BasicListener {

    void callback();
}
