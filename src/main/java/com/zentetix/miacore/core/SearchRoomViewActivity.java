/*
 * Builds the city list once from the location table, then narrows a list of suggestions on each
 * edit of the search field. A tap on a suggestion, or an editor action with non-blank text, both
 * end in done, which hands the city back to the caller.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;

/**
 * The room search's city field: the user types a city (the cities of the app's stored locations
 * are offered as they match) and picks one or confirms the text; the screen finishes with result
 * code 100 and the city under "title".
 */
public class SearchRoomViewActivity extends ZenteTixActivity {

	/**
	 * Master list of distinct, non-empty cities in cursor order. The adapter holds its own copy,
	 * so clearing the adapter while filtering never empties this list.
	 */
	private final ArrayList<String> cities = new ArrayList<String>();
	private ArrayAdapter<String> suggestions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.searchroomlayout, R.id.inner_search_view_container);
		hideProgressDialog();
		Cursor cursor = null;
		try {
			cursor = mDatabaseHelper.getLocations();
			int column = cursor.getColumnIndex("city");
			// Starting at moveToFirst handles an empty cursor, since isAfterLast is then true at
			// once. A missing city column (index -1) skips the loop entirely.
			for (cursor.moveToFirst(); column >= 0 && !cursor.isAfterLast(); cursor.moveToNext()) {
				String city = cursor.getString(column);
				// Keeps only the first occurrence, matched case-sensitively; e.g. rows Rome,
				// Milan, Rome give [Rome, Milan].
				if (Utils.isNotEmpty(city) && !cities.contains(city)) cities.add(city);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sits outside the try so the cursor reaches Utils.manageCursor even when reading it
		// threw.
		Utils.manageCursor(cursor);

		final EditText search = (EditText) findViewById(R.id.search);
		ListView list = (ListView) findViewById(R.id.list);
		// A copy is needed because suggestions.clear() in afterTextChanged would otherwise clear
		// cities too.
		suggestions = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(cities));
		list.setAdapter(suggestions);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				done(suggestions.getItem(position));
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				suggestions.clear();
				for (String city : cities) {
					// Case-insensitive substring match on the trimmed query. An empty query
					// matches every city and restores the full list; e.g. "mi " matches Milan.
					if (city.toLowerCase().contains(s.toString().trim().toLowerCase())) suggestions.add(city);
				}
			}
		});
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for blank text leaves the action to default handling, so no
				// result is sent.
				if (v.getText().toString().trim().length() == 0) return false;
				done(v.getText().toString().trim());
				return true;
			}
		});
	}

	private void done(String city) {
		// The result is set before finish so it reaches the caller.
		setResult(100, new Intent().putExtra("title", city));
		finish();
	}
}
