package com.zentetix.miacore.components.listeners;

import android.view.View;

import org.json.JSONObject;

/**
 * Marks a bound cell as checked or not for its row.
 */
public interface SelectionListener {

    void setItemChecked(View cell, JSONObject row);
}
