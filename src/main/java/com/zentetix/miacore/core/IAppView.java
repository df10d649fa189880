/*
 * Declares what a screen offers its callers. setContentView takes a root id and a scroll id and
 * returns the built View. The three readers, converter for a Cursor and parseJSON and
 * parseDetailJSON for strings, all yield rows as a CopyOnWriteArrayList of
 * ConcurrentHashMap<String, String>.
 */
package com.zentetix.miacore.core;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen that builds its content view and reads its data (server JSON or stored rows).
 */
public interface IAppView {

    ImageView.ScaleType SCALE_CENTER_CROP = ImageView.ScaleType.CENTER_CROP;

    View setContentView(int rootId, int rootScrollId);

    void onCreateContentView();

    void Log(String msg);

    int getDeviceWidth();

    int getDeviceHeight();

    boolean haveNetConnection();

    /**
     * Stored rows come back in the same row type as the JSON parsers, so one list of rows can be
     * fed from either source.
     */
    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor);

    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonData);

    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String detailJsonData);
}
