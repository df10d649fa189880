/*
 * A popup list of locations whose rows sit at the same index as the given maps. A tap reads
 * "uniqueid" from the map at the tapped index, saves it and dismisses. show places the popup at
 * the centre of the activity's window.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The club/location chooser: lists the locations (rows with "uniqueid" and "name"); picking one
 * stores it as AppPreference "default_location_id" and closes the popup, whose dismiss listener
 * then reloads for the new location.
 */
public class ChangeLocationPopup extends PopupWindow {

	private final Activity activity;

	public ChangeLocationPopup(final Activity activity, final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations) {
		super(activity);
		this.activity = activity;
		// Names are kept in the same order as locations, so a list position indexes both; a null
		// list gives an empty popup.
		ArrayList<String> names = new ArrayList<String>();
		if (locations != null) {
			for (ConcurrentHashMap<String, String> location : locations) {
				String name = location.get("name");
				names.add(name != null ? name : "");
			}
		}
		ListView list = new ListView(activity);
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String locationId = locations.get(position).get("uniqueid");
				// A row with no "uniqueid" leaves the saved location as it was but still closes
				// the popup.
				if (locationId != null) {
					AppPreference.getInstance(activity).putString("default_location_id", locationId);
				}
				dismiss();
			}
		});
		setContentView(list);
		// 80% of the screen width, e.g. 864 px on a 1080 px screen.
		setWidth(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.8f));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so the list takes input; touches outside also close the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void show() {
		View anchor = activity.getWindow().getDecorView();
		// Showing needs the decor view attached to a window; without a token the call does
		// nothing.
		if (anchor.getWindowToken() != null) {
			showAtLocation(anchor, Gravity.CENTER, 0, 0);
		}
	}
}
