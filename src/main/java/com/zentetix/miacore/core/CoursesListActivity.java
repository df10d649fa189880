/*
 * Lists the courses of one location. listUrl builds the getcourses request for that location.
 * onRows either stores and shows the returned rows or, when rows is null, falls back to the stored
 * courses of the location. Tapping a row resolves the course detail controller through Factory and
 * opens it with the row's uniqueid and this location. A static field exposes the live instance.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The courses of one location (extra location_id, from the location's "courses" link); offline,
 * the stored courses of that location. A row opens the course detail.
 */
public final class CoursesListActivity extends RemoteListActivity {
    /**
     * Set in onCreate. onDestroy clears it only while it still points at this instance, so
     * destroying an older instance does not clear a newer one.
     */
    private static CoursesListActivity coursesListActivity;
    private String locationId;

    public static CoursesListActivity getCoursesListActivity() {
        return coursesListActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coursesListActivity = this;
        locationId = getIntent().getStringExtra("location_id");
        setTableHeaderTitle("activities");
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The list id is the adapter's item id, which CustomArrayAdapter sets to the
                    // row position. A row without a uniqueid opens nothing.
                    String uniqueid = getUniqueId(NumberUtils.safeLongToInt(id));
                    if (Utils.isNotEmpty(uniqueid)) {
                        Intent detail = new Intent(CoursesListActivity.this, Factory.of(Controller.class).getControllerClass("CourseDetailViewController"));
                        detail.putExtra("uniqueid", uniqueid);
                        detail.putExtra("defaultLocation", locationId);
                        detail.putExtra("full_detail", false);
                        detail.putExtra("isChild", true);
                        startActivity(detail);
                    }
                } catch (ItemNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // locationId is read before this call, since listUrl and offlineListView both use it.
        onCreateContentView();
    }

    /** Loads the list again (after a logout elsewhere). */
    public void onFakeRestart() {
        onCreateContentView();
    }

    @Override
    protected void onRows(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
        if (rows == null) {
            offlineListView();
        } else {
            // Rows are stored locally before they are shown, so offlineListView can list them
            // later.
            mDatabaseHelper.createOrUpdate(rows, null, QueryFactory.TABLE_NAME_COURSES, "NO");
            populateListView(rows);
        }
    }

    @Override
    protected String listUrl(AsyncTask task) {
        return task.getBaseUrl("getcourses") + "&location_id=" + locationId;
    }

    @Override
    public void offlineListView() {
        mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        for (ConcurrentHashMap<String, String> row : converter(mDatabaseHelper.getAllCourses())) {
            // Without a location id, every stored course is kept. Otherwise only courses whose
            // location_id matches are kept.
            if (Utils.isEmpty(locationId) || locationId.equals(row.get("location_id"))) {
                mOfflineDataSet.add(row);
            }
        }
        populateListView(mOfflineDataSet);
        hideProgressDialog();
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
        // An empty list shows the message view: "nodata" when online, "nonet" when offline.
        if (rows.isEmpty()) {
            handleExceptions(mListView, offlineBody, loadingDialog, haveNetConnection() ? "nodata" : "nonet");
            return;
        }
        CopyOnWriteArrayList<SectionListItem> items = new CopyOnWriteArrayList<SectionListItem>();
        for (ConcurrentHashMap<String, String> row : rows) {
            // Rows are wrapped as SectionListItems because CourseListGroupedViewAdapter reads each
            // row from the item's map.
            items.add(new SectionListItem(row, ""));
        }
        offlineBody.setVisibility(View.GONE);
        // "YES" keeps the disclosure arrow on every row.
        mListView.setAdapter(new CourseListGroupedViewAdapter(mContext, getRowLayout(), items, "YES"));
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getRowLayout() {
        return R.layout.courses_list_row;
    }

    @Override
    protected void onDestroy() {
        if (coursesListActivity == this) {
            coursesListActivity = null;
        }
        super.onDestroy();
    }
}
