/*
 * Keeps the caller's list of room maps, not a copy, and shows it as list rows. add and clear
 * change that list and then call notifyDataSetChanged so the view redraws. getView fills an
 * inflated or recycled row from the map at that position. Its reserve button passes that same map
 * to the listener.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentetix.miacore.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of a hotel's available rooms: "title", the rooms left ("available") and the price in EUR
 * (from the "prices" JSON), with a reserve button that hands the row to the listener.
 */
public class RoomsListArrayAdapter extends BaseAdapter {

	public interface OnReservationClickListener {
		void onReservationClick(Map<String, String> row);
	}

	private final Activity mActivity;
	private final LayoutInflater mInflater;
	private final OnReservationClickListener mListener;
	private final int mRowLayout;
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;

	public RoomsListArrayAdapter(Activity activity, OnReservationClickListener listener, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean wantGPS, boolean haveNet, GPSTracker gps) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mListener = listener;
		mRowLayout = rowLayout;
		mDataSet = dataSet;
	}

	public void add(ConcurrentHashMap<String, String> row) {
		mDataSet.add(row);
		notifyDataSetChanged();
	}

	public void clear() {
		mDataSet.clear();
		notifyDataSetChanged();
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
		// The id is the position, so after add or clear the same id can point to a different room.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view still holds the old row's text and click listener, so every field is set
		// again below.
		View v = convertView != null ? convertView : mInflater.inflate(mRowLayout, parent, false);
		final Map<String, String> row = mDataSet.get(position);
		((TextView) v.findViewById(R.id.roomName)).setText(row.get("title"));
		String left = row.get("available");
		((TextView) v.findViewById(R.id.left_rooms)).setText(left != null ? left : "");
		String price = "";
		try {
			// Gson reads JSON numbers in an untyped map as Double, so {"EUR":120} shows "120.0 €".
			// A null "prices" gives a null map and an empty price. Malformed JSON throws, is
			// caught, and also leaves the price empty.
			HashMap<?, ?> prices = new Gson().fromJson(row.get("prices"), HashMap.class);
			if (prices != null && prices.get("EUR") != null) price = prices.get("EUR") + " \u20ac";
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) v.findViewById(R.id.price)).setText(price);
		// The listener is replaced on each bind, so a recycled button reports the room it now
		// shows.
		v.findViewById(R.id.reserver_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) mListener.onReservationClick(row);
			}
		});
		return v;
	}
}
