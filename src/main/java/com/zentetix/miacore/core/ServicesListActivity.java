/*
 * Shows a list of services fetched page by page from a REST endpoint, and falls back to rows
 * cached in the local database when there is no network. onCreate either forwards straight to the
 * detail screen when launch arguments carry a uniqueid, or calls onCreateContentView, which wires
 * the retry, pull-to-refresh, tap and scroll listeners and starts the first ServicesRestTask. Each
 * task builds its URL in setupRequest, fetches and parses in doInBackground, hands the rows to
 * onPrePostExecute on the UI thread and then writes them to the database. The shared flags
 * genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet decide whether a result replaces
 * or extends the adapter and whether further pages are requested.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class ServicesListActivity extends ZenteTixListActivity {

	// ***** INSTANCE VARIABLES ***** //
	private ServicesArrayAdapter servicesArrayAdapter = null;
	/**
	 * Task for the first page, a retry or a pull-to-refresh; it is cancelled and replaced each
	 * time one of these starts.
	 */
	private ServicesRestTask servicesTask = null;
	/**
	 * Task for the next page while scrolling, held apart from servicesTask so each can be
	 * cancelled on its own.
	 */
	private ServicesRestTask loadMoreTask = null;

	// ***** LIFECYCLE ***** //
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Any failure in this block, such as a missing controller_args or uniqueid key making
		// toString throw, lands in the catch and builds the normal list screen instead.
		try {
			// Jump straight to the detail screen when controller args carry a uniqueid
			HashMap bundleData = Utils.getBundleValues(this);
			HashMap controller_args = (HashMap) JSONParser.getInstance().parse(bundleData.get("controller_args").toString(), HashMap.class);
			String uniqueid = controller_args.get("uniqueid").toString();
			
			Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));
			intent.putExtra("uniqueid", uniqueid);
			intent.putExtra("adMap", adMap);
			intent.putExtra("isChild", true);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);

			// An ad is requested through mManager only when the third adBools flag is set and a
			// manager exists.
			if (adBools[2] && (mManager!=null))
			{
				mManager.requestAdAndShow(2000L);
			}

			// The list screen is closed so that going back from the detail screen does not return
			// to an empty list.
			finish();
		} catch(Exception e) {
			// The GPS tracker must exist before onCreateContentView, because setupRequest reads
			// coordinates from it and the adapters receive it.
			gps = new GPSTracker(this);
			onCreateContentView();
			hideProgressDialog();
		}
	}


	@Override
	public void onCreateContentView() {
		// The row layout must be resolved before any adapter is created, since both the online and
		// offline adapters take row.
		setTableHeaderTitle("services");

		try 
		{
			row = this.getRowLayout();

			// Custom background
			if(IPConstants.app_settings.containsKey("app_custom_services_bg")){
				this.bgContainer.loadImage(IPConstants.getKeySafely("app_custom_services_bg"), true, null);
			}

			if(wantGPS)
			{
				if(mappa!=null)
				{
					mappa.setVisibility(View.VISIBLE);
					mappa.setOnClickListener(mapListener);
				}			
			}

			// Set up the spinner (hidden until data shows more than one category)
			if (spinner != null) {
				// Starts hidden; onPrePostExecute shows it only when the fetched rows span more
				// than one category_id.
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			//Enable back button if categorized
			if(isCategorised)
			{
				if((mBackButton!=null)){
					mBackButton.setVisibility(View.VISIBLE);
					mBackButton.setOnClickListener(backListener);
				}
			}

			tvRetry.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					try
					{
						// The flags are reset as for an initial load, so the task's result
						// replaces the list rather than being appended.
						if (haveNetConnection()) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;

							if(offlineBody!=null){
								offlineBody.setVisibility(View.GONE);
							}

							if(loadingDialog!=null){
								showProgressDialog();
							}

							if(servicesTask!=null){
								servicesTask.cancel(true);
							}

							servicesTask = new ServicesRestTask(categoryName,genericLoad);
							servicesTask.run(servicesTask.setupRequest());

						} else {
							haveNet = false;
						}			
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}

			});

			// resetParams sets genericLoad to false, but ptrTriggered being true still makes
			// onPrePostExecute replace the adapter instead of appending.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					try
					{
						String label = DateUtils.formatDateTime(ServicesListActivity.this.getApplicationContext(),System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						ptrTriggered = true;
						resetParams();

						if(servicesTask!=null){
							servicesTask.cancel(true);
						}
						servicesTask = new ServicesRestTask(categoryName,genericLoad);
						servicesTask.run(servicesTask.setupRequest());
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try
					{
						// The row id is narrowed to an int before the uniqueid is looked up; rows
						// with no uniqueid are ignored.
						String uniqueid = ServicesListActivity.this.getUniqueId(NumberUtils.safeLongToInt(id));
						if(StringUtils.isNotEmpty(uniqueid)){
							Intent intent = new Intent(getActivity(),Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));
							intent.putExtra("uniqueid", uniqueid);
							intent.putExtra("adMap",adMap);
							intent.putExtra("isChild", true);

							NavigationFactory.getInstance().startActivityAfterPermissionRequests(ServicesListActivity.this, intent);

							if(adBools[2] && (mManager!=null))
							{
								mManager.requestAdAndShow(2000L);
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
				{

					try
					{
						// When every row fits on screen there is no further page to reveal, so the
						// loading footer is hidden.
						if(visibleItemCount==totalItemCount){
							tableFooter.setVisibility(View.GONE);
						}

						// This fires once the last row is visible: with firstVisibleItem 10,
						// visibleItemCount 5 and totalItemCount 15, 10 + 1 + 5 = 16 > 15 loads
						// more, while firstVisibleItem 9 gives 15, which does not. isDataLoading
						// stops a second request while one is in flight.
						if((firstVisibleItem + 1 + visibleItemCount ) > totalItemCount && !isDataLoading) 
						{

							// Scroll callbacks also arrive while the list is at rest, for example
							// after an adapter change, so a page is fetched only during an actual
							// scroll.
							if(mCurrentScrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
								return ;
							}	

							// Clearing genericLoad makes onPrePostExecute append the next page to
							// the existing adapter.
							genericLoad = false;
							try
							{

								if(loadMore && haveNetConnection()){
									haveNet = true;

									try
									{
										Calendar c = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(c.getTime()));

										// An empty nextDataUrl or the EOF marker means there is no
										// further page, so no task is started, although the footer
										// is still shown.
										if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
											isDataLoading = true;

											if(loadMoreTask!=null){
												loadMoreTask.cancel(true);
											}

											// The next-page URL is passed to run as it is, without
											// setupRequest, so it must already carry all query
											// parameters.
											loadMoreTask = new ServicesRestTask(categoryName,genericLoad);
											try{
												// If the executor rejects the task, isDataLoading is
												// cleared so a later scroll can try again.
												loadMoreTask.run(nextDataUrl);
											} catch (RejectedExecutionException e) { isDataLoading = false; }
										}

										tableFooter.setVisibility(View.VISIBLE);
									} catch (RejectedExecutionException e) { 
										tableFooter.setVisibility(View.GONE);
									} catch (Exception e) {
										tableFooter.setVisibility(View.GONE);
									}			

								} else {
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}

							} catch (IllegalStateException e){
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);

							}


						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}

			});

			// Before the first request a fresh load is marked, and any earlier tasks are
			// cancelled; loadMoreTask is cancelled here only when servicesTask also exists.
			genericLoad = true;
			ptrTriggered = false;
			if (servicesTask != null){
				servicesTask.cancel(true);
				if (loadMoreTask != null) {
					loadMoreTask.cancel(true);
				}
			}

			// When the network is up and nothing is loading, the list is hidden until
			// onPrePostExecute shows it; otherwise cached rows are shown.
			if(haveNet && genericLoad && !isDataLoading){
				haveNet = true;

				mListView.setVisibility(View.GONE);
				servicesTask = new ServicesRestTask(categoryName,genericLoad);
				servicesTask.run(servicesTask.setupRequest());

			} else {
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog,"nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog,"nodata");
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog,"nodata");
		}
	}

	@Override
	public void resetParams() {
		//Set global variables
		genericLoad = false;
		loadMore = false; //Reset this to off so we don't get call to load more unnecessarily
		// The adapter is dropped only while online, so cached rows stay visible if the refresh
		// cannot reach the server.
		if((servicesArrayAdapter!=null) && haveNetConnection()){	
			haveNet = true;
			servicesArrayAdapter.clear();
			servicesArrayAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}

		removePushExtras();
		// With nextDataUrl empty, the scroll listener will not fetch another page until it is set
		// again.
		nextDataUrl = "";
		// the rows taps read are dropped with the adapter
		mOnlineDataSet.clear();
	}

	@Override
	public void offlineListView() {
		// Marking the screen offline makes the adapter built below, and later tasks, treat the
		// data as cached.
		haveNet = false;

		Cursor c = null;
		try {
			c  = mDatabaseHelper.getServices();

			// Cached rows are shown when there are any; otherwise the empty state says "nodata" if
			// the device is online and "nonet" if it is not.
			if(c.getCount() > 0){
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				servicesArrayAdapter = new ServicesArrayAdapter(getActivity(),row,mOfflineDataSet,wantGPS,haveNet,gps);
				mListView.setAdapter(servicesArrayAdapter);
				servicesArrayAdapter.notifyDataSetChanged();

				// The footer is removed only when it is hidden and no further page is expected; a
				// failed removal is ignored.
				if(tableFooter.getVisibility()==View.GONE && !loadMore){
					try{
						mListView.removeFooterView(tableFooter);
					} catch(Exception e){

					}

				}

				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only for a pull-to-refresh, not for the initial load.
				if(ptrTriggered){
					showOfflineToast();
				}

			} else {
				if(haveNetConnection()){
					handleExceptions(mListView, offlineBody,loadingDialog,"nodata");
				} else {			
					handleExceptions(mListView, offlineBody,loadingDialog,"nonet");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			handleExceptions(mListView, offlineBody,loadingDialog,"nonet");
		}

		// The cursor is handled here, after the try, so it is also released when reading it
		// throws.
		Utils.manageCursor(c);	
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();

	}	

	/**
	 * AsyncTask for getting service data from server (with caching and offline
	 * functionality)
	 * 
	 */
	private class ServicesRestTask extends AsyncTask {

		/**
		 * Shadows the activity's categoryName, so clearing it in setupRequest leaves the
		 * activity's value unchanged.
		 */
		String categoryName;

		// ***** CONSTRUCTOR ***** //
		ServicesRestTask(String catName,boolean appendToDataSet) {
			super(ServicesListActivity.this.getActivity(), false);
			categoryName = catName;		
		}

		@Override
		public String setupRequest(){

			try{
				// Coordinates stay 0.0 unless the has_distance extra is "yes", giving for example
				// "&lat=0.0&lng=0.0".
				double lat = 0.0;
				double lng = 0.0;				

				if(Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")){
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}

				String urlParams = "&lat="+lat+"&lng="+lng;

				if(Utils.hasBundleValue(getIntent(), "location_id")&&Utils.getBundleValue(getIntent(), "location_id")!=null) {
					urlParams+="&location_id=" + Utils.getBundleValue(getIntent(), "location_id").toString();
				}


				// The session token is appended only when the authentication session holds one.
				if(MIAAuthenticationService.getInstance().session.hasToken())
					urlParams+=("&token="+ MIAAuthenticationService.getInstance().session.getToken());

				// Not one tier: filter by category id or parent id
				if (!isOneTier) {

					// CATEGORISED CHILD LOCATION
					if(Utils.isNotEmpty(category_id)){
						String encoded_category_id = URLEncoder.encode(category_id, "UTF-8");
						String url = this.getBaseUrl("getservices")+ "&category_id="+encoded_category_id;
						url+=urlParams;
						return url;
					} else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)){
						String encoded_category_id = "";
						try
						{
							encoded_category_id = URLEncoder.encode(parent_id, "UTF-8");

						} catch (Exception e) {e.printStackTrace();		}
						String url = this.getBaseUrl("getservices")+ "&childrens_of="+encoded_category_id;
						url+=urlParams;
						return url;
					} else {
						String url = this.getBaseUrl("getservices");
						url+=urlParams;
						return url;
					}

				} else {
					// The localized "all categories" label is sent as an empty category so the
					// server does not filter by it.
					if(categoryName.equalsIgnoreCase(getString(R.string.all_categories))){
						categoryName = "";
					}

					urlParams+="&category="+URLEncoder.encode(categoryName, "UTF-8");
					String url = this.getBaseUrl("getservices");
					url+=urlParams;
					return url;

				}

			} catch (Exception e){
				e.printStackTrace();
				// A failure while building the URL yields the literal "EMPTY" as the request URL
				// instead of throwing.
				return "EMPTY";
			}

		}

		// ***** INHERITED METHODS ***** //
		@Override
		protected Void doInBackground(String... params) {

			// Keep the session token out of the log
			ServicesListActivity.this.Log("URL CALLED: " + String.valueOf(params[0]).replaceAll("token=[^&]*", "token=***"));

			try {
				// PERFORM THE REQUEST (IF WE HAVE NET)
				if (ServicesListActivity.this.haveNet) {
					// The response is parsed here on the background thread; only the adapter work
					// is posted to the UI thread.
					final CopyOnWriteArrayList mDataSet = ServicesListActivity.this.parseJSON(queryRESTurl(ServicesListActivity.this.getActivity(), params[0], offlineBody, loadingDialog));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A task cancelled after the fetch, for example by a newer refresh or
							// onDestroy, does not touch the list.
							if (isCancelled()) return;
							onPrePostExecute(mDataSet);
						}
					});				

					// The database is updated after the UI update has been posted, so displaying
					// the rows does not wait for the write, and rows listed in mDeleteSet are
					// removed from the cache.
					mDatabaseHelper.createOrUpdate(mDataSet,null,"app_services","NO");
					mDatabaseHelper.deleteData(mDeleteSet,"app_services");


				} else {
					// Without a network no request is made; the cached rows are shown on the UI
					// thread.
					ServicesListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offlineListView();
						}
					});	
				}
			} catch (Exception e){
				e.printStackTrace();
				handleExceptions(mListView, offlineBody,loadingDialog,"nonet");					
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter can be null here, for example after resetParams, so it is checked first.
			if (servicesArrayAdapter != null) {
				servicesArrayAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			try {
				if (mDataSet != null) {
					ConcurrentHashMap<String, String> dataMap;	
					Logger.onChannel(Channel.DEBUG, "# PRINTING OUT SERVICES LIST ACTIVITY DATA.");
					for(int i = 0; i<mDataSet.size(); i++){
						dataMap = mDataSet.get(i);
						HashMapUtils.printStringMap(dataMap);
					}

					// PREPARE THE SPINNER
					if (spinner != null) {
						spinner.setVisibility(View.GONE);

						// Distinct non-null category_id values are counted: rows with 4, 4 and 7
						// give [4, 7], two entries, so the spinner is shown.
						ArrayList<String> items = new ArrayList<String>();
						for (ConcurrentHashMap<String, String> item : mDataSet) {
							if (item.containsKey("category_id")) {
								if (item.get("category_id") != null) {
									if (!items.contains(item.get("category_id"))) {
										items.add(item.get("category_id"));
									}
								}
							}
						}

						if (items.size() > 1)
							spinner.setVisibility(View.VISIBLE);
						else
							spinner.setVisibility(View.GONE);
					}	
					// check errorcode
					for (int i = 0; i < mDataSet.size(); i++) {

						dataMap = mDataSet.get(i);

						if (dataMap.containsKey("code") && dataMap.containsKey("message")) {

							// Any row carrying code 702 with a message switches the screen to the
							// disabled-user state and stops processing this result.
							if (dataMap.get("code").compareToIgnoreCase("702") == 0) {								
								handleExceptions(mListView, offlineBody,loadingDialog,"disableduser");
								return;
							}

						}
					}						
					// An initial load or pull-to-refresh replaces the list; otherwise rows are
					// appended to the existing adapter, the last page's too.
					if(ptrTriggered || genericLoad){
						if(servicesArrayAdapter!=null){
							servicesArrayAdapter.clear();
							servicesArrayAdapter = null;
						}			

					}				
					//Set up the list view and adapter
					if(servicesArrayAdapter==null){
						servicesArrayAdapter = new ServicesArrayAdapter(ServicesListActivity.this.getActivity(),row,mDataSet, wantGPS, haveNet,gps);
						mListView.setAdapter(servicesArrayAdapter);
					} else {
						for(ConcurrentHashMap<String,String> item : mDataSet){
							servicesArrayAdapter.add(item);
						}
					}

					// Only a fresh load hides the offline panel; appending a page leaves the
					// current layout as it is.
					if(genericLoad){
						offlineBody.setVisibility(View.GONE);				
					} 					

					// Hide the footer when there is nothing more to load
					if(!loadMore){
						tableFooter.setVisibility(View.GONE);
						// On a fresh load with no further pages, the list jumps back to its first
						// row.
						if (genericLoad) {
							mListView.setSelection(0);
						}
					} 

				} else {
					offlineListView();
				}
				//cancel progress dialog if necessary
				hideProgressDialog();

				//disable refreshing
				mPullRefreshListView.onRefreshComplete();

				if(tableFooter.getVisibility()==View.GONE && !loadMore){

					try{
						mListView.removeFooterView(tableFooter);
					} catch(Exception e){

					}			
				}

				// The list is shown if this result has rows, or, when appending, if the adapter
				// still holds rows from earlier pages; otherwise the "nodata" state is shown.
				if((mDataSet!=null && mDataSet.size() > 0) || (!genericLoad && servicesArrayAdapter!=null && servicesArrayAdapter.getCount() > 0)){
					mListView.setVisibility(View.VISIBLE);
				} else {
					handleExceptions(mListView,offlineBody,loadingDialog,"nodata");
				}	

				// A pending push is acted on after a normal load, but not after a pull-to-refresh.
				if(!ptrTriggered){
					startActivityByPush(Factory.of(Controller.class).getControllerClass("ServiceDetailViewController"));				
				}

			} catch (Exception e){
				e.printStackTrace();
				isDataLoading=false;
				handleExceptions(mListView, offlineBody,loadingDialog,"nonet");	
			}

			// Cleared on success and on failure, so the scroll listener can request the next page.
			isDataLoading=false;		
		}

	}

	// ***** INHERITED METHODS ***** //
	@Override
	protected void onDestroy() {
		// Both tasks are cancelled, so their posted UI work returns early once isCancelled is
		// true.
		if(servicesTask!=null){
			servicesTask.cancel(true);
		}	

		if(loadMoreTask!=null){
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

	@Override
	public int getRowLayout(){
		// The same row layout is used for online and offline adapters.
		return R.layout.services_list_row2;
	}

	@Override
	public float getDensity() {
		// Density is read from the activity's display metrics.
		return this.getActivity().getResources().getDisplayMetrics().density;
	}

	/**
	 * Click listener for if category is changed
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Opens the category popup; the list is filtered only when the popup is dismissed.
			showPopup(ServicesListActivity.this);
		}
	};

	/**
	 * Shows the category popup and filters the list by the chosen category on dismiss
	 */
	private void showPopup(final ServicesListActivity activity) {

		if(activity!=null){
			try{
				// Categories are read from the local database, so the popup shows only categories
				// already cached.
				Cursor c  = mDatabaseHelper.getServicesCategory();

				window = new CategoryPopup(activity,c);			
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {		
						if (window != null) {

							try
							{
								String category = window.getCategory();
								if(Utils.isNotEmpty(category)){

									// Choosing the "all categories" label filters by an empty
									// name.
									if (category.equalsIgnoreCase(ServicesListActivity.this.getString(R.string.all_categories))) {
										category = "";
									}

									Cursor c  = mDatabaseHelper.getServicesFilteredByCategoryName(category);

									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTempSet = converter(c);
									// mOnlineDataSet is replaced only when the converter returns
									// rows; otherwise the new adapter reuses the previous set.
									if(mTempSet!=null){
										mOnlineDataSet = mTempSet;
									}
									servicesArrayAdapter = new ServicesArrayAdapter(
											getActivity(), row, mOnlineDataSet,
											ServicesListActivity.this.wantGPS,
											ServicesListActivity.this.haveNet,
											ServicesListActivity.this.gps);
									mListView.setAdapter(servicesArrayAdapter);

									Utils.manageCursor(c);
								}
							} catch (Exception e){
								e.printStackTrace();
							}

						}
					}
				});			

				// This releases the category cursor right after the popup is built; the filter
				// cursor above is released separately inside the dismiss listener.
				Utils.manageCursor(c);

			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * Left empty: rows reach the list through onPrePostExecute and offlineListView.
	 */
	@Override
	public void setVariablesForDataSets() {
		
	}

	/**
	 * Left empty for the same reason; adapters are built directly in onPrePostExecute,
	 * offlineListView and showPopup.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
		
	}

}
