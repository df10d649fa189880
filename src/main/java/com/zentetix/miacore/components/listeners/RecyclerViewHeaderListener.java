package com.zentetix.miacore.components.listeners;

import org.json.JSONObject;

/**
 * Gives the header row a list inserts at index 0.
 */
public interface RecyclerViewHeaderListener {

    JSONObject onRecyclerViewHeaderTargetRequested();
}
