/*
 * Shows the hotels available for the city, network, dates and guest count passed in the launching
 * Intent, loaded from the room service into a pull-to-refresh list. onCreate reads those extras,
 * then onCreateContentView builds the title header, wires the refresh, scroll and click listeners
 * and starts the first HotelListRestAsyncTask. A location change or a retry tap goes through
 * onViewRestart, and a pull goes through resetParams; each cancels any running tasks before
 * starting a new one. The task posts a form, turns the JSON "data" member into a list of string
 * maps and hands it to onPrePostExecute on the UI thread, which stores it in result and rebinds
 * the adapter. Tapping a hotel opens RoomsListActivity with the same search values.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HotelListActivity extends ZenteTixListActivity implements RoomsListArrayAdapter.OnReservationClickListener {
	
	private HotelListArrayAdapter adapter;
    private String city;
    private String checkin_date;
    private String checkout_date;
    private String pax;
    private String property_id;
    /**
     * Task for the first load, location reloads and pull refreshes. It is cancelled before it is
     * replaced, so a stale run sees isCancelled and does not deliver its data.
     */
    private HotelListRestAsyncTask roomsTask;
    /**
     * Task for paging loads started from the scroll listener. It is cancelled and replaced in the
     * same way as roomsTask.
     */
    private HotelListRestAsyncTask loadMoreTask;
    private ChangeLocationView changeLocation;
    private LocationFilterItem locationFilter;
    /**
     * The "" default is overwritten in onCreate by the "network" extra, which can be null if the
     * extra is absent.
     */
    private String network = "";
    private String newtwork;
    /**
     * Latest hotel list. Each completed task replaces it as a whole rather than appending to it,
     * and the item click handler indexes into it by row position.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    private View.OnClickListener changeCategoryListener = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			showPopup(HotelListActivity.this);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag already holds while the base class runs its own
		// setup.
		skipTraditionalHeader = true;
		super.onCreate(savedInstanceState);
		// The launching Intent must carry extras. Without any, getExtras returns null and the next
		// line throws.
		Bundle extras = getIntent().getExtras();
		city = extras.getString("city");
		network = extras.getString("network");
		checkin_date = extras.getString("checkin_date");
		checkout_date = extras.getString("checkout_date");
		pax = extras.getString("pax");

		// Runs after the fields are set because the request built in doInBackground reads city,
		// network, dates and pax.
		onCreateContentView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Full reload after a location change or a retry tap. It refreshes the network flags, cancels
	 * both tasks, hides the offline view, shows the progress dialog if one exists, and starts a
	 * new task.
	 */
	protected void onViewRestart() {

		// When there is no connection only haveNet changes; genericLoad and ptrTriggered keep
		// their previous values and the task still starts.
		if(haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			ptrTriggered = false;
		} else {
			haveNet = false;
		}
		
		if(roomsTask != null) {
			roomsTask.cancel(true);
		}
		if(loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		
		if(offlineBody != null) {
			offlineBody.setVisibility(View.GONE);
		}
		if (loadingDialog != null) {
			showProgressDialog();
		}
		
		roomsTask = new HotelListRestAsyncTask(category_id, genericLoad);
		// setupRequest returns "", and doInBackground does not read its params, so the request
		// always goes to the room base URL.
		roomsTask.run(roomsTask.setupRequest());
	}
	
	/**
	 * Left empty; the list is filled in onPrePostExecute instead.
	 */
	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
			
	}
	
	@Override
    public void onCreateContentView() {

		// setHeaderTitle, called below, replaces tableHeader with a newly inflated header, so this
		// block works on whatever header existed before this call.
		if(tableHeader!=null){
			changeLocation = (ChangeLocationView) tableHeader.findViewById(R.id.changePlace);
			// The location picker is shown only when the app setting equals "yes", ignoring case.
			if(IPConstants.getKeySafely("app_std_is_multilocation_app") != null && IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("yes")==0) {
				changeLocation.setVisibility(View.VISIBLE);
			}
			changeLocation.setmAppPreference(mAppPreference);
			changeLocation.setmDatabaseHelper(mDatabaseHelper);
			changeLocation.setParentActivity(this);
			changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {
	
				@Override
				public void onLocationChanged(Cursor location) {
					onViewRestart();
				}
	
			});
		}
		setHeaderTitle();
	
		// Both the pull-to-refresh wrapper and the list inside it are stretched to full height.
		android.view.ViewGroup.LayoutParams layout = mPullRefreshListView.getLayoutParams();
		layout.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		mPullRefreshListView.setLayoutParams(layout);
		
		ListView listView = mPullRefreshListView.getRefreshableView();
		android.view.ViewGroup.LayoutParams lparams = listView.getLayoutParams();
		lparams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		listView.setLayoutParams(lparams);
		
		listView.setBackgroundColor(Color.WHITE);
		
		if (getIntent() != null && getIntent().hasExtra("section_uniqueid")) {
		}
		
		try {	

			row = getRowLayout();
			
			if (IPConstants.app_settings.containsKey("app_custom_news_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
			
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}
			
	    	if (spinner != null) {
	    		spinner.setVisibility(View.VISIBLE);
	    		spinner.setOnClickListener(changeCategoryListener);
	    	}

			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewRestart();
				}
			});
			
			offlineBody.setBackgroundColor(Color.WHITE);
			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// ptrTriggered makes onPrePostExecute drop the old adapter. resetParams also
					// sets genericLoad to false, so a refresh neither hides the offline view nor
					// scrolls back to the top.
					ptrTriggered = true;
					resetParams();
					if(roomsTask != null) {
						roomsTask.cancel(true);
					}
					
					if(loadMoreTask != null) {
						loadMoreTask.cancel(true);
					}
					
					roomsTask = new HotelListRestAsyncTask(category_id, genericLoad);
					roomsTask.run(roomsTask.setupRequest());

				}
			});
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With the single title header, tapping position 3 reads result.get(2). Any
					// failure, such as an index past the end of result, is swallowed and the tap
					// does nothing.
					try {
						// the list's header rows come before the first hotel
						ConcurrentHashMap<String, String> current = result.get(position - mListView.getHeaderViewsCount());
						String property_id = current.get("property_id");
						Intent nextPage = new Intent(HotelListActivity.this, RoomsListActivity.class);
						nextPage.putExtra("city", city);
						nextPage.putExtra("network", network);
						nextPage.putExtra("checkin_date", checkin_date);
						nextPage.putExtra("checkout_data", checkout_date);
						nextPage.putExtra("pax", pax);
						nextPage.putExtra("property_id", property_id);
						nextPage.putExtra("hotel_name", current.get("title"));
						nextPage.putExtra("isChild", true);

						// Request code 200 is the one onActivityResult checks.
						startActivityForResult(nextPage, 200);
					} catch (Exception e) {
					}
				}
			});
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// When every row fits on screen there is nothing more to scroll to, so the
					// footer is hidden.
					if(visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
				
					// True once the last row is on screen. For example, with first 10, visible 5
					// and total 15, 10+1+5=16 exceeds 15 and the check fires; with a total of 17
					// it does not.
					if(firstVisibleItem + 1 + visibleItemCount > totalItemCount) {
						// Skips this while a load is running or the list is idle; 0 is
						// AbsListView.SCROLL_STATE_IDLE.
						if(!isDataLoading && mCurrentScrollState != 0){
							// Marks this as a paging load, so onPrePostExecute keeps the existing
							// adapter.
							genericLoad = false;
							try {
								haveNet = haveNetConnection();
								if(loadMore) {
									try {
										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
										
										// Fetches only when a next URL exists and is not the "EOF"
										// marker.
										if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
											// Blocks further triggers until onPrePostExecute
											// clears the flag.
											isDataLoading = true;
											
											if(loadMoreTask != null) {
												loadMoreTask.cancel(true);
											}
											
											loadMoreTask = new HotelListRestAsyncTask(category_id, genericLoad);											
											// doInBackground ignores nextDataUrl, so this posts
											// the same form as the first load.
											loadMoreTask.run(nextDataUrl);
										} 
										// The footer is shown whenever loadMore holds, even when
										// no page was requested.
										setFooterVisible(true);
									} catch (RejectedExecutionException e){
										setFooterVisible(false);
									}  catch (Exception e) {
										setFooterVisible(false);
									}
								}
							} catch (final IllegalStateException e) {
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
								return;
							}
							
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Stored for the idle check in onScroll.
					mCurrentScrollState = scrollState;
				}
			});
			
			genericLoad = true;
			ptrTriggered = false;
			
			if(roomsTask != null) {
				roomsTask.cancel(true);
			}
			if(loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}

			haveNet = haveNetConnection();
			// The list stays hidden until onPrePostExecute makes it visible. If a load is already
			// marked as running, the offline view is shown instead.
			if(genericLoad && !isDataLoading){
				mListView.setVisibility(View.GONE);	
					
				roomsTask = new HotelListRestAsyncTask(category_id, genericLoad);
				roomsTask.run(roomsTask.setupRequest());			
			}else{
				offlineListView();			
			}
		} catch(final NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (final Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (final Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			
		}
    }

	/**
	 * Builds the white-on-red title bar, inflates a fresh header to hold it, and adds that header
	 * to the list.
	 */
	private void setHeaderTitle() {
		TextView headerTitle = new TextView(mContext);
		headerTitle.setId(43423);
		headerTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The padding is 10dp left, 5dp top, 0 right and 5dp bottom converted to pixels. At a
		// density of 2.0 that is 20, 10, 0 and 10.
		headerTitle.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getApplication().getResources().getDisplayMetrics()), 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getApplication().getResources().getDisplayMetrics()), 0, 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getApplication().getResources().getDisplayMetrics()));
		headerTitle.setTextColor(Color.WHITE);
		headerTitle.setBackgroundColor(ColorParser.parseColor("#ba0d20"));
		headerTitle.setText(R.string.book_room_available_hotels);
		headerTitle.setTextSize(22);
		tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header,
				null, false);
		tableHeader.removeAllViews();
		tableHeader.addView(headerTitle);
		tableHeader.setVisibility(View.VISIBLE);
		
		// Added as non-selectable, so taps on it never reach the item click handler. This header
		// is the one whose count that handler subtracts from the position.
		mListView.addHeaderView(tableHeader, null, false);
		mListView.setDivider(new ColorDrawable(ColorParser.parseColor("#9a9a9a")));
		// The divider is 1dp converted to pixels.
		mListView.setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getApplication().getResources().getDisplayMetrics()));
		
	}
	
	/**
	 * Fetches available properties in the background and delivers the parsed rows through
	 * onPrePostExecute on the UI thread.
	 */
	private class HotelListRestAsyncTask extends AsyncTask {
    	
		/**
		 * Starts empty, so a failed fetch or parse delivers an empty list rather than null.
		 */
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();


		HotelListRestAsyncTask(final String categoryId, final boolean generic){
			super(getActivity(), false);
		}

		@Override
		protected Void doInBackground(String... params) {
			HTTPConnection client = new HTTPConnection();

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Form fields: the method name, GPS position, user id, session token, and the search
			// values taken from the activity.
			nameValuePairs.add(new BasicNameValuePair("method", "getAvailableProperties"));
			nameValuePairs.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
			nameValuePairs.add(new BasicNameValuePair("lng", gps.getLongitudeString()));
			nameValuePairs.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
			nameValuePairs.add(new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken()));
			nameValuePairs.add(new BasicNameValuePair("city", city));
			nameValuePairs.add(new BasicNameValuePair("network", network));
			nameValuePairs.add(new BasicNameValuePair("checkin_date", checkin_date));
			nameValuePairs.add(new BasicNameValuePair("checkout_date", checkout_date));
			nameValuePairs.add(new BasicNameValuePair("pax", pax));
			InputStream content = null;
			content = client.doPost(UrlsFactory.getRoomBaseUrl(),nameValuePairs).getInputStream();
			String contents;
			try {
				// A read failure leaves contents empty; the parse below then fails and its catch
				// leaves mDataSet empty.
				contents = Utils.inputStreamToString(content);
			} catch (Exception e) {
				e.printStackTrace();
				contents = "";
			}

			try {
				
				Gson gson = new Gson();
				HashMap<String, Object> mapList = gson.fromJson(contents, HashMap.class);
						
				// If "data" is a JSON object, Gson gives a LinkedTreeMap; it is flattened into
				// string pairs and converted to the list.
				if(mapList.get("data") instanceof LinkedTreeMap) {
					LinkedTreeMap data = (LinkedTreeMap) mapList.get("data");
					HashMap<String, String> hm = Utils.parseLinkedTreeMapToHashMap(data);
					
					mDataSet = Utils.hashmapToCOWAL(hm);
				}	
				
				// If "data" is a JSON array, each element is cast to LinkedTreeMap. An element
				// that is not an object throws, and the catch leaves mDataSet empty.
				if(mapList.get("data") instanceof ArrayList){
					ArrayList<?> dataList = (ArrayList<?>) mapList.get("data");
					
					LinkedTreeMap[] templates = new LinkedTreeMap[dataList.size()];
					
					for(int i=0;i<dataList.size();i++) {
						templates[i] = (LinkedTreeMap)dataList.get(i);
					}
					
					mDataSet = Utils.hashmapToCOWAL(templates);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Delivery happens here rather than in onPostExecute. The cancellation check runs on
			// the UI thread just before delivery, so a task replaced by a newer load cannot
			// overwrite its results.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isCancelled()) return;
					onPrePostExecute(mDataSet);
				}
			});

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result){
			try {
				if (result != null) {

					HotelListActivity.this.result = result;
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A refresh or a first load always gets a new adapter over the new
							// result; a paging load keeps the existing one.
							if((ptrTriggered || genericLoad) && adapter != null){
								adapter = null;
							}	
							if(adapter == null) {
								
								adapter = new HotelListArrayAdapter(HotelListActivity.this, R.layout.hotel_list_row, result);
							}
							
							if(genericLoad) {
								offlineBody.setVisibility(View.GONE);
							}
								
							mListView.setAdapter(adapter);								
							adapter.notifyDataSetChanged();
								
							// Without more pages the footer is hidden, and a first load scrolls
							// back to the top.
							if(!loadMore){
								setFooterVisible(false);
								if(genericLoad) {
									mListView.setSelection(0);
								}
							}
						}
					});
				} 
			
				// Runs for every delivery, null included: it ends the pull animation and hides the
				// dialog.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mPullRefreshListView.onRefreshComplete();
						hideProgressDialog();
						try {
							// The footer is removed once it is hidden and no paging remains.
							if(tableFooter.getVisibility() == View.GONE && !loadMore){
								mListView.removeFooterView(tableFooter);
							}
						} catch(Exception e) {
							
						}
						String is_multi = IPConstants.getKeySafely("app_std_is_multilocation_app");
						// In multi-location apps the list stays visible even with no hotels;
						// otherwise a null or empty result shows the "nodata" state.
						if(is_multi != null && is_multi.compareToIgnoreCase("yes")==0) {
							mListView.setVisibility(View.VISIBLE);
						} else if(result ==null || result.size()<=0) {
								handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
						} else {
							mListView.setVisibility(View.VISIBLE);
						}
						}
					});
				} catch(Exception e) {
					e.printStackTrace();
					
					isDataLoading = false;
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
					
				} 
				
			// Cleared on both the normal and the exception path, so the scroll listener can
			// trigger again.
			isDataLoading = false;
		}
		
		@Override
		public String setupRequest(){
	
			return "";
		}
	}
	
	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if(adapter != null && haveNetConnection()){
			haveNet = true;
			adapter = null;
		} else
			haveNet = false;
		

		removePushExtras();
		
		nextDataUrl = "";
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void offlineListView(){
		Cursor news = null;
		haveNet = false;
		try{
			// Hotel availability is live and never stored, so there are no rows to show offline.
			news = new MatrixCursor(new String[] {"uniqueid"});
			
			if(news.getCount() > 0){
				offlineBody.setVisibility(View.GONE);				
				
				mOfflineDataSet = converter(news);
				
				adapter = new HotelListArrayAdapter(this, R.layout.hotel_list_row, new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>());
				
				mListView.setAdapter(adapter);
				
				if(tableFooter.getVisibility() == View.GONE && !loadMore){
					try {
						mListView.removeFooterView(tableFooter);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				mListView.setVisibility(View.VISIBLE);
				
				if(ptrTriggered)
					showOfflineToast();
			}
			else{
			    if(haveNetConnection()){ //server didn't send data 			    	
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			    }else{ //no network was found
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			    }
			    
			}
		} catch(Exception e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		// On every path the cursor is handed to manageCursor, the dialog is hidden and the pull
		// animation ends.
		Utils.manageCursor(news);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.hotel_list_row;
	}
	
	@Override
	protected void onDestroy() {
		if(changeLocation != null) {
			changeLocation.setVisibility(View.GONE);
		}
		if(roomsTask != null) {
			roomsTask.cancel(true);
		}
		if(loadMoreTask != null) {
			loadMoreTask.cancel(true);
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

	@SuppressWarnings("deprecation")
	private void showPopup(final HotelListActivity a) {
		if(a!=null){
			try{
				// Hotels carry no categories: the popup offers "all categories", which shows the
				// hotels loaded.
				Cursor category = new MatrixCursor(new String[] {"category"});
				window = new CategoryPopup(a, category);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						if(HotelListActivity.this.window != null){
							try {
								String cat_name = HotelListActivity.this.window.getCategory(); 
								if(Utils.isNotEmpty(cat_name)){
									cat_name = ((cat_name).equalsIgnoreCase(getString(R.string.all_categories)))?"":cat_name;
									Cursor onlineDB = null;
									
									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempArray = result;
									
									// mOnlineDataSet is updated only when result is not null.
									if(tempArray != null)
										mOnlineDataSet = tempArray;
									
									adapter = new HotelListArrayAdapter(HotelListActivity.this, R.layout.hotel_list_row, result);
									
									mListView.setAdapter(adapter);
									Utils.manageCursor(onlineDB);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				Utils.manageCursor(category);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setVariablesForDataSets() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When RoomsListActivity, started with request code 200, returns result code 200, this
		// screen finishes too. Any other result leaves it open.
		if (requestCode == 200 && resultCode == 200) {
			finish();	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onReservationClick(Map<String, String> row) {
		
	}
	
}
