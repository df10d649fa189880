/*
 * A row of a pin icon and the current location's name that opens a location popup when tapped. The
 * preference, database helper, parent activity and listener are given by setters and may be null.
 * setFilters turns the filter object into "uniqueid"/"name" rows, replaces the shared locations
 * list and posts showCurrent to the UI thread. onClick compares the saved location id before and
 * after the popup closes and calls the listener only when it changed.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The location selector above a multi-location list: shows the chosen location
 * (AppPreference "default_location_id") and, when tapped, a ChangeLocationPopup of the
 * locations given by setFilters. A new choice is reported to the OnChangeLocationListener
 * (with the locations table as cursor).
 */
public class ChangeLocationView extends LinearLayout implements View.OnClickListener {

	public interface OnChangeLocationListener {
		void onLocationChanged(Cursor result);
	}

	private final AwesomeTextView icon;
	private final TextView label;
	private AppPreference mAppPreference;
	private SQLiteHelper mDatabaseHelper;
	private Activity parentActivity;
	private OnChangeLocationListener listener;
	/**
	 * Written by setFilters, which may run off the UI thread, and read on the UI thread; the
	 * copy-on-write list lets each iteration see a stable snapshot.
	 */
	private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	public ChangeLocationView(Context context) {
		this(context, null);
	}

	public ChangeLocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 8 dp in pixels, e.g. 16 px at density 2.0.
		int pad = Math.round(8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		icon = new AwesomeTextView(context);
		icon.setIcon("f041");
		icon.setIconSize(16);
		icon.setPadding(0, 0, pad, 0);
		addView(icon);
		label = new TextView(context);
		// Zero width with weight 1 lets the label take all space left after the icon.
		addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		setOnClickListener(this);
	}

	public void setmAppPreference(AppPreference appPreference) {
		mAppPreference = appPreference;
	}

	public void setmDatabaseHelper(SQLiteHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
	}

	public void setParentActivity(Activity activity) {
		parentActivity = activity;
	}

	public void setOnChangeLocationListener(OnChangeLocationListener l) {
		listener = l;
	}

	/** The locations to choose from ({"data":[{"location_id","name"}]}); may be called off the UI thread. */
	public void setFilters(LocationFilterItem filters) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (filters != null) {
			// Reads the filters through a Gson tree. Each element of "data" must be a JSON object
			// or getAsJsonObject throws; missing fields become "".
			JsonElement data = new Gson().toJsonTree(filters).getAsJsonObject().get("data");
			if (data != null && data.isJsonArray()) {
				JsonArray array = data.getAsJsonArray();
				for (JsonElement element : array) {
					JsonObject filter = element.getAsJsonObject();
					ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
					row.put("uniqueid", filter.has("location_id") ? filter.get("location_id").getAsString() : "");
					row.put("name", filter.has("name") ? filter.get("name").getAsString() : "");
					rows.add(row);
				}
			}
		}
		// Clear and addAll are two steps, so a reader between them may briefly see an empty list.
		locations.clear();
		locations.addAll(rows);
		// The label is a view, so it is updated on the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				showCurrent();
			}
		});
	}

	private String currentId() {
		// Without a preference there is no id, so showCurrent falls back to the first location.
		return mAppPreference == null ? null : mAppPreference.getString("default_location_id");
	}

	private void showCurrent() {
		String current = currentId();
		for (ConcurrentHashMap<String, String> row : locations) {
			// Every row has a non-null "uniqueid" from setFilters, so this never calls equals on
			// null; a null current id matches nothing.
			if (row.get("uniqueid").equals(current)) {
				label.setText(row.get("name"));
				return;
			}
		}
		// With no match the first location's name shows; with no locations the label keeps its
		// text.
		if (!locations.isEmpty()) {
			label.setText(locations.get(0).get("name"));
		}
	}

	@Override
	public void onClick(View v) {
		// A snapshot, so the popup's positions still match its rows if setFilters replaces the
		// list while it is open.
		final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> shown = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>(locations);
		// Opens nothing without an activity to anchor the popup or with nothing to choose.
		if (parentActivity == null || shown.isEmpty()) {
			return;
		}
		final String before = currentId();
		ChangeLocationPopup popup = new ChangeLocationPopup(parentActivity, shown);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				String after = currentId();
				showCurrent();
				// Picking the same location or closing without a pick refreshes the label but does
				// not call the listener. A missing database helper passes a null cursor.
				if (after != null && !after.equals(before) && listener != null) {
					listener.onLocationChanged(mDatabaseHelper != null ? mDatabaseHelper.getLocations() : null);
				}
			}
		});
		popup.show();
	}
}
