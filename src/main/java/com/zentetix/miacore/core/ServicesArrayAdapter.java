package com.zentetix.miacore.core;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List adapter for service rows: "title", "subtitle", the "category" label, "image" and "distance".
 */
public final class ServicesArrayAdapter extends ContentArrayAdapter {

	public ServicesArrayAdapter(Context ctx, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			boolean wantGPS, boolean haveNet, GPSTracker gps) {
		super(ctx, rowLayout, dataSet, wantGPS, haveNet, gps, "title", "subtitle", false);
	}
}
