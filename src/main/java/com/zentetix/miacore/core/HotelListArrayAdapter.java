/*
 * Feeds a list view with one row per hotel map, filling in the hotel name and a combined address
 * line, and reuses recycled row views. The list is kept as passed, so the count and rows follow
 * its current contents.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the hotels found by a room search: the hotel's "title" and where it is ("address",
 * "city").
 */
public class HotelListArrayAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final int mRowLayout;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;

	public HotelListArrayAdapter(Activity activity, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		mInflater = LayoutInflater.from(activity);
		mRowLayout = rowLayout;
		mDataSet = dataSet;
	}

	@Override
	public int getCount() {
		return mDataSet.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled instead of being inflated again.
		View v = convertView != null ? convertView : mInflater.inflate(mRowLayout, parent, false);
		Map<String, String> row = mDataSet.get(position);
		((TextView) v.findViewById(R.id.hotelName)).setText(row.get("title"));
		String address = row.get("address") != null ? row.get("address") : "";
		// Adds a comma only when both parts exist: "Main St" with "Rome" gives "Main St, Rome", a
		// city alone gives "Rome", and neither gives an empty line.
		if (row.get("city") != null) address = address.length() > 0 ? address + ", " + row.get("city") : row.get("city");
		((TextView) v.findViewById(R.id.address)).setText(address);
		return v;
	}
}
