package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Gives the footer (load-more) row a list appends.
 */
public interface LoadMoreInsertedListener {

    JSONObject notifyBottomViewInserted();
}
