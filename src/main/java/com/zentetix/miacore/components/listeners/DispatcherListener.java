package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Sends messages to the components of a container.
 */
public interface DispatcherListener {

    Object dispatchMessage(String uid, Object data, String... options);

    Object dispatchMessageToAllTargeting(String targetUid, Object data, String... options);

    Object dispatchMessageToAllChilds(JSONObject component, Object data, String... options);
}
