package com.zentetix.miacore.core;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;

import java.util.ArrayList;

/**
 * The category filter of the lists: a popup listing "all categories" and the names in column 0
 * of the cursor. It shows itself; once a name is picked it closes, and its dismiss listener
 * reads the pick with getCategory() (null when closed without a pick).
 */
public class CategoryPopup extends PopupWindow {

	private String category;

	public CategoryPopup(Activity activity, Cursor cursor) {
		super(activity);
		final ArrayList<String> names = new ArrayList<String>();
		names.add(activity.getString(R.string.all_categories));
		if (cursor != null) {
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String name = cursor.getString(0);
					if (name != null && name.length() > 0 && !names.contains(name)) {
						names.add(name);
					}
				}
			} finally {
				cursor.close();
			}
		}
		ListView list = new ListView(activity);
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				category = names.get(position);
				dismiss();
			}
		});
		setContentView(list);
		int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		final View anchor = activity.getWindow().getDecorView();
		anchor.post(new Runnable() {
			@Override
			public void run() {
				if (anchor.getWindowToken() != null) {
					showAtLocation(anchor, Gravity.CENTER, 0, 0);
				}
			}
		});
	}

	public String getCategory() {
		return category;
	}
}
