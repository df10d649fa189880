package com.zentetix.miacore.components.listeners;

/**
 * What the dispatcher and the container ask of every component.
 */
public interface ComponentListener {

    /**
     * A message sent by the dispatcher; the returned object is the component's reply.
     */
    Object onMessageReceived(String uid, String name, Object data);

    String onNameRequested();

    String onUidRequested();

    String onParentUidRequested();

    String onTargetUidRequested();

    void onFetchChildComponents();

    void onSetParentComponentUID(String uid);
}
