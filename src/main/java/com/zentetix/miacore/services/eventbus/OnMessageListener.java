package com.zentetix.miacore.services.eventbus;

/**
 * Receives what is published on a subscribed event bus channel.
 */
public interface OnMessageListener {

    void onMessage(Object payload);
}
