package com.zentetix.miacore.components.listeners;

import android.view.View;

import org.json.JSONObject;

/**
 * What a list offers to its load-more child.
 */
public interface LoadMoreListener {

    View onLoadMoreTargetRequested();

    void onLoadMore();

    boolean hasReachedBottom();

    /**
     * @param model the model to evaluate, or null for the list's current one.
     */
    boolean needsLoadMore(JSONObject model);
}
