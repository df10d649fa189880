package com.zentetix.miacore.core;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List adapter for news rows: "title", "subtitle", the "date" and "category" labels, "image" and
 * "distance".
 */
public final class NewsArrayAdapter extends ContentArrayAdapter {

	public NewsArrayAdapter(Context ctx, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			boolean wantGPS, boolean haveNet, GPSTracker gps) {
		super(ctx, rowLayout, dataSet, wantGPS, haveNet, gps, "title", "subtitle", true);
	}
}
