package com.zentetix.miacore.core;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List adapter for staff rows: the person's "name", "role", the "category" label, "image" and
 * "distance".
 */
public final class StaffsArrayAdapter extends ContentArrayAdapter {

	public StaffsArrayAdapter(Context ctx, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			boolean wantGPS, boolean haveNet, GPSTracker gps) {
		super(ctx, rowLayout, dataSet, wantGPS, haveNet, gps, "name", "role", false);
	}
}
