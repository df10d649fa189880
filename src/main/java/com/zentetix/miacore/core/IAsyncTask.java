package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A task loading a list from a REST URL: it builds the URL, reads the body and hands the parsed
 * rows to the screen.
 */
public interface IAsyncTask {

    String queryRESTurl(Activity act, String url, View eView, ProgressDialog pBar);

    String setupRequest();

    void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet);
}
