/*
 * Shows courses as a list grouped into sections by location, loaded from a REST endpoint or,
 * failing that, from the local SQLite course table. Setup, retry and pull-to-refresh all replace
 * the single LoadCoursesTask held in coursesTask and start it on the "getcourses" URL. The task
 * parses the response, hands it to populateListView on the UI thread and writes it to the
 * database; it falls back to offlineListView when there is no network or nothing parsed.
 * populateListView rebuilds mCourseNamesArray, the grouped row order that getUniqueId reads when a
 * row is tapped. The inherited flags haveNet, genericLoad, ptrTriggered and isDataLoading carry
 * the load state between these paths.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public final class CoursesGroupedListActivity extends ZenteTixListActivity implements ISectionedList{

	/**
	 * Grouped course rows in display order, rebuilt on every populateListView call and read by
	 * getUniqueId for taps.
	 */
	private CopyOnWriteArrayList<SectionListItem> mCourseNamesArray;
	/**
	 * The only task whose results may reach the list; replacing or nulling it makes older tasks'
	 * UI callbacks do nothing.
	 */
	private LoadCoursesTask coursesTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extra is read only when present: a present but null or blank value becomes "YES",
		// and an absent extra leaves hasDetails as inherited.
		if(getIntent().hasExtra("hasDetailViewActivity")){
			hasDetails = getIntent().getStringExtra("hasDetailViewActivity");
			if(hasDetails == null || hasDetails.trim().equals("")){
				hasDetails = "YES";
			}
		}
		
		gps = new GPSTracker(getActivity());
		onCreateContentView();
	}

	/**
	 * Wires the retry, pull-to-refresh and row-click listeners, then starts the first load. Any
	 * exception is printed and swallowed, so a failure can leave the screen partly set up.
	 */
	@Override
	public void onCreateContentView() {
		try {

			if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_booking_activities_bg"), true,null);
			}

			if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
				bgContainer.loadImage(
						IPConstants.app_settings.get("app_custom_booking_activities_bg"), true, null);
			}

			final Button changeLocation = (Button) headerContainer.findViewById(R.id.btn_change_location);
			changeLocation.setVisibility(View.GONE);

			// -- retry button -- //
			tvRetry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Retry does nothing but record the missing network. With a connection it
					// cancels any running task before starting a fresh full load.
					if (haveNetConnection()) {
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;
						if(offlineBody != null){
							offlineBody.setVisibility(View.GONE);
						}
						// set the progress dialog
						if(loadingDialog != null){
							showProgressDialog();
						}
						
						if (coursesTask != null) {
							coursesTask.cancel(true);
						}
						coursesTask = new LoadCoursesTask(genericLoad);
						coursesTask.run(coursesTask.setupRequest());
					}else{
						haveNet = false;
					}
				}
			});


			// set the header title
			setTableHeaderTitle("activities");

			// set the onRefreshListener for PullToRefreshListView
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// displays when last updated
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// ptrTriggered is set before resetParams, which clears genericLoad. A refresh
					// therefore never hides offlineBody in populateListView, and only a refresh
					// shows the offline toast.
					ptrTriggered = true;
					resetParams();
					haveNet = haveNetConnection();
					if (coursesTask != null) {
						coursesTask.cancel(true);
					}
					coursesTask = new LoadCoursesTask(genericLoad);
					coursesTask.run(coursesTask.setupRequest());
				}
			});

			// set onItemClickListener for the ListView(mListView)
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The row id, not the raw position, is turned into an index into
						// mCourseNamesArray. Rows without a uniqueid open nothing.
						final int rightPosition = NumberUtils.safeLongToInt(id);
						String uniqueid = getUniqueId(rightPosition);
						if (StringUtils.isNotEmpty(uniqueid)) {
							final Intent detailViewActivity = new Intent(CoursesGroupedListActivity.this, 
									Factory.of(Controller.class).getControllerClass("CourseDetailViewController"));
							detailViewActivity.putExtra("uniqueid", uniqueid);
							detailViewActivity.putExtra("full_detail", false);
							detailViewActivity.putExtra("fromGropView", "yes");
							detailViewActivity.putExtra("adMap", adMap);
							detailViewActivity.putExtra("isChild", true);
							startActivity(detailViewActivity);
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000L);
							}
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			genericLoad = true;
			// set ptrTriggered to false since this initial load is not triggered by PTR
			ptrTriggered = false;
			// check for async task
			if (coursesTask != null) {
				coursesTask.cancel(true);
			}

			// genericLoad was just set to true, so this reduces to going offline when there is no
			// network or a load is already marked in progress.
			if (!haveNet || !genericLoad || isDataLoading) {
				offlineListView();
			}else{
				// set have network connection to true
				haveNet = true;
				// hide the list view(mListView)
				mListView.setVisibility(View.GONE);
				// set the progress dialog
				showProgressDialog();
				
				coursesTask = new LoadCoursesTask(genericLoad);
				coursesTask.run(coursesTask.setupRequest());
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background loader for the course list. The boolean passed in is not stored.
	 */
	private class LoadCoursesTask extends AsyncTask {

		LoadCoursesTask(boolean generic) {
			
			super(getActivity(), false);
			
		}

		/**
		 * Runs off the UI thread and reads haveNet as it stands at that moment. UI work is posted
		 * with runOnUiThread, while the database writes stay on this thread. A null parse result
		 * is handled the same way as having no network.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			// log the url called
			Log("URL CALLED: " + urls[0]);
			// flag to determine if we have to load offline data
			boolean callOffline = false;
			if (haveNet) {
				// query the url and parse the response
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCourseDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody,loadingDialog));
				// do stuff before calling onPostExecute
				if (mCourseDataSet != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A task cancelled by retry, refresh or onDestroy no longer matches
							// coursesTask, so its data is not shown. Its database writes below
							// still run.
							if (coursesTask == LoadCoursesTask.this) {
								onPrePostExecute(mCourseDataSet);
							}
						}
					});
					// insert the data into the local SQLite Database
					mDatabaseHelper.createOrUpdate(mCourseDataSet, null, "app_courses", "NO");
					// delete the removed entries
					mDatabaseHelper.deleteData(mDeleteSet, "app_courses");
				} else {
					callOffline = true;
				}

			}

			// call the offline version from the local SQLite database, if flag
			// callOffline is set to true
			if (!haveNet || callOffline) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						offlineListView();
					}
				});

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		/**
		 * Runs on the UI thread. If populateListView throws, the refresh spinner and progress
		 * dialog are not closed here, but isDataLoading is cleared on both paths.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			try {
				// populate the data to the list view
				populateListView(mDataSet);
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();
				
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}

			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getcourses");
		}

	}

	@Override
	public void setVariablesForDataSets() {

	}

	/**
	 * Clears the full-load and paging state before a pull-to-refresh.
	 */
	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		nextDataUrl = "";
		// reset the push notification params
		removePushExtras();

	}

	/**
	 * Forces haveNet to false, then fills the list from the database. With no stored rows it shows
	 * "nodata" if a connection exists and "nonet" otherwise. The dialog, the cursor and the
	 * refresh spinner are dealt with on every branch.
	 */
	@Override
	public void offlineListView() {
		// load the courses from the local database
		haveNet = false;
		Cursor mCursor = mDatabaseHelper.getAllCourses();

		if (mCursor.getCount() > 0) {
			offlineBody.setVisibility(View.GONE);
			
			mOfflineDataSet = converter(mCursor);

			if (mOfflineDataSet != null) {
				populateListView(mOfflineDataSet);
			}
			if (ptrTriggered) {
				showOfflineToast();
			}

		} else {
			if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
		}
		// hide the progress dialog
		hideProgressDialog();
		Utils.manageCursor(mCursor);
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.courses_list_row;
	}
	
	@Override
	public int getHeaderRowLayout() {
		return R.layout.section_view;
	}
	/**
	 * Builds one section header. For "left" and "center" the icon sits at the parent's left with
	 * the title to its right. For any other non-empty value the icon sits at the right with the
	 * title to its left. A null or empty gravity gets only vertical centering and the 5-pixel side
	 * margins.
	 */
	@Override
	public View getSectionHeaderView(String gravity) {
		// Inflated without a parent; the layout params are set explicitly below.
		View mSection = mLayoutInflater.inflate(getHeaderRowLayout(), null);
		RelativeLayout.LayoutParams lp1;
		RelativeLayout.LayoutParams lp;
		lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		try {
			final ImageView headerLogo = (ImageView) mSection.findViewById(R.id.section_icon);
			final TextView headerTileView = (TextView) mSection.findViewById(R.id.section_title);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
	    	final ImageView headerLogo = (ImageView) mSection.findViewById(R.id.section_icon);
			final TextView headerTileView = (TextView) mSection.findViewById(R.id.section_title);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp1.setMargins(5, 0, 5, 0);
			if (StringUtils.isNotEmpty(gravity)) {
			if(gravity.equals("left")){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
			}else if(gravity.equals("center")){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
			}else{
			lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
			}
			}
			headerLogo.setLayoutParams(lp1);
			headerTileView.setLayoutParams(lp);
		}

		return mSection;
	}

	/**
	 * Builds the grouped adapter and updates mCourseNamesArray as a side effect, so a later tap
	 * looks up rows in this new order. A null or empty data set falls through to the "nodata"
	 * handling. An empty set still replaces the adapter first.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {

		if (mDataSet != null) {
			// Defaults to "right" unless the app setting holds a non-empty value.
			String gravity = "right";
			
			if(IPConstants.app_settings.containsKey("app_std_courses_section_header_gravity")){
				String getGravity = IPConstants.app_settings.get("app_std_courses_section_header_gravity");
				if(!Utils.isEmpty(getGravity)){
					gravity = getGravity;
				}
			}
			final CourseListGroupedViewAdapter mCourseListViewAdapter = new CourseListGroupedViewAdapter(mContext, getRowLayout(),
					mCourseNamesArray = getSectionHeaderListData(mDataSet, "location_name"), hasDetails);

			final SectionedListAdapter mSectionAdapter = new SectionedListAdapter(mLayoutInflater,
					"course",gravity, mCourseListViewAdapter);

			if (genericLoad) {
				offlineBody.setVisibility(View.GONE);
			}
			mListView.setAdapter(mSectionAdapter);

			if (tableFooter != null) {
				try {
					// Any exception from removing a footer that is not attached is ignored.
					mListView.removeFooterView(tableFooter);
				} catch (Exception e) {
				}
			}
			if (mDataSet != null && mDataSet.size() != 0) {
				mListView.setVisibility(View.VISIBLE);
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			}
		} else {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	/** The course of a row: rows follow the grouped list, not the downloaded order. */
	@Override
	public String getUniqueId(int position) throws ItemNotFoundException {
		// No list built yet, or an index outside it, is reported as ItemNotFoundException rather
		// than an index error.
		if (mCourseNamesArray == null || position < 0 || position >= mCourseNamesArray.size()) {
			throw new ItemNotFoundException();
		}
		return mCourseNamesArray.get(position).map.get("uniqueid");
	}

	/**
	 * Groups rows by location_id and labels each group with the row's value under index. A later
	 * row with the same location_id overwrites the earlier label. Example: rows A(loc1, North),
	 * B(loc2, East), C(loc1, North) give the map {loc1=North, loc2=East}. If the map returned by
	 * sortMap iterates loc2 first, the result is B under East, then A and C under North. Each pass
	 * scans every row, so the cost is locations times rows, and rows keep their downloaded order
	 * within a group.
	 */
	private CopyOnWriteArrayList<SectionListItem> getSectionHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet, String index) {
		final CopyOnWriteArrayList<SectionListItem> list = new CopyOnWriteArrayList<SectionListItem>();
		Map<String, String> map = new HashMap<String, String>();
		for (final ConcurrentHashMap<String, String> mCMap : mDataSet) {
			map.put(mCMap.get("location_id"), mCMap.get(index));
		}
		map = ManipulateDataSets.sortMap(map, "byValue");
		for (final Map.Entry<String, String> mHashMap : map.entrySet()) {
			final String location_id = mHashMap.getKey();
			final String location_name = mHashMap.getValue();
			for (final Map<String, String> mCourseHashmap : mDataSet) {
				final String mIndex = mCourseHashmap.get("location_id");
				if (mIndex.equals(location_id)) {
					// Each item carries the name, image and id, under its location name.
					final Map<String, String> itemData = new HashMap<String, String>();
					itemData.put("name", mCourseHashmap.get("name"));
					itemData.put("image", mCourseHashmap.get("image"));
					itemData.put("uniqueid", mCourseHashmap.get("uniqueid"));
					SectionListItem item = new SectionListItem(itemData, location_name);

					list.add(item);
				}
			}
		}

		return list;
	}

	/**
	 * Cancels and nulls the task so no posted callback from it updates a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (coursesTask != null) {
			coursesTask.cancel(true);
			coursesTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
