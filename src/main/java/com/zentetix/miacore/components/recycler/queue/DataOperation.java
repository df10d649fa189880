package com.zentetix.miacore.components.recycler.queue;

import org.json.JSONObject;

/**
 * A change to a list's data: onWork computes it off the UI thread, onComplete applies it on the
 * UI thread.
 */
public interface DataOperation {

    JSONObject onWork();

    void onComplete(JSONObject result);
}
