/*
 * Shows a list of staff rows loaded from a REST endpoint, and falls back to rows cached in a local
 * database when there is no connection or a first load fails. onCreateContentView wires the retry
 * button, pull-to-refresh, row taps and scroll paging, then starts the first StaffsRestAsyncTask.
 * Each task fetches and parses on a background thread, hands the rows to onPrePostExecute on the
 * UI thread, and then writes them to the "app_staff" table. Flags shared between the listeners and
 * the tasks (genericLoad, ptrTriggered, loadMore, isDataLoading, haveNet) decide whether a
 * response replaces the adapter or is appended to it.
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

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps two task fields so that each kind of request cancels only its own earlier run. A refresh
 * or retry replaces staffsTask, and scroll paging replaces loadMoreTask.
 */
public final class StaffsListActivity extends ZenteTixListActivity {
	
	// local vars
	private StaffsArrayAdapter staffArrayAdapter;
	/**
	 * Used for the first load, the retry button and pull-to-refresh. It is cancelled before it is
	 * replaced and again in onDestroy.
	 */
	private StaffsRestAsyncTask staffsTask;
	/**
	 * Used for next-page requests built from nextDataUrl. The failure path in doInBackground
	 * compares a task against this field to tell a page load from a full load.
	 */
	private StaffsRestAsyncTask loadMoreTask;
	
	/**
	 * Opens the category popup. It is attached to the spinner only when isCategorised is false.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	showPopup(StaffsListActivity.this);
        }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// layout inflation
		onCreateContentView();
		
	}
	
	@Override
	public void onCreateContentView() {
		
		// Any exception thrown while wiring the views or starting the first load ends in the
		// "nodata" state through handleExceptions.
		try {
			
			row = getRowLayout();
										
			// background
			if(IPConstants.app_settings.containsKey("app_custom_staff_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"),true,null);
			
			// map & gps
			if(wantGPS) {
				// The map button appears only when wantGPS is set and the view exists in the
				// layout.
				if(mappa != null) {
					mappa.setVisibility(View.VISIBLE);
					mappa.setOnClickListener(mapListener);
				}
			}
			
			// show spinner and set the listener
			if(spinner != null) {
				if(!isCategorised) {
					spinner.setVisibility(View.VISIBLE);
					spinner.setOnClickListener(changeCategoryListener);
				}
			}
			
			// retry button 
			tvRetry.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					try {
						// Without a connection the retry only records haveNet as false, and the
						// offline body stays on screen.
						if(haveNetConnection()) {
							
							
					        haveNet = true;
				            // genericLoad marks a full reload. onPrePostExecute then drops the old
				            // adapter, hides the offline body and scrolls back to the top.
				            genericLoad = true;
				            ptrTriggered = false;
				            if(offlineBody != null) offlineBody.setVisibility(View.GONE);
				            if(loadingDialog != null)  showProgressDialog();
				             
				            // run the task
				            if(staffsTask != null)
				            	staffsTask.cancel(true);
				            // setupRequest builds the URL from the current categoryName and the
				            // intent extras. If building it throws, the task is run with "EMPTY".
				            staffsTask = new StaffsRestAsyncTask(categoryName, genericLoad);
				            staffsTask.run(staffsTask.setupRequest());
						}
						else {
					        haveNet = false;
						}
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			});
			
	        setTableHeaderTitle("staffs");
			
	        // pull to refresh
	        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                    try {

                        // The last-updated label shows the abbreviated date and time at which this
                        // refresh started.
                        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);

                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                        // Reset Flow Control Vars...
                        ptrTriggered = true;
                        // Runs before the task is built, so the task receives genericLoad as
                        // false, and nextDataUrl and the online rows are already cleared when the
                        // response arrives.
                        resetParams();

                        // run the task
                        if (staffsTask != null)
                            staffsTask.cancel(true);
                        staffsTask = new StaffsRestAsyncTask(categoryName, genericLoad);
                        staffsTask.run(staffsTask.setupRequest());

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
	        
	        
			// list row click
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					
					try {
						
						// The row id is narrowed to an int and mapped to a unique id. An empty
						// result opens nothing, and a missing row surfaces as
						// ItemNotFoundException, which is caught below.
						String uid = getUniqueId(NumberUtils.safeLongToInt(id));
						if(StringUtils.isNotEmpty(uid)) {
							
							// The detail screen class is looked up by name through the controller
							// factory.
							Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
							intent.putExtra("uniqueid", uid);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							
							// EXTRAS
							
							Object controllerArgs = null; 
							Object contextArgs = null; 
							Object legacyArgs = null; 
							
							// Reads the three argument strings from the intent that launched this
							// screen. Failures are only printed, and the value stays null.
							try {
								
								// we read and cache the params passed into the intent, to allow activity restore
								controllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
								contextArgs    = Utils.getBundleValue(getActivity().getIntent(), "context_args");
								legacyArgs	   = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
						    	
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// decode controller_args to read the nested context and legacy args
							try {
								
								// controller_args is parsed as a JSON map, and its nested
								// context_args and legacy_args replace the values read from the
								// intent. If parsing fails the map is null, each get throws, and
								// the earlier values are kept.
								if(controllerArgs != null) {
									
									LinkedTreeMap BundleAsanyList;
									try {
										BundleAsanyList = (LinkedTreeMap)JSONParser.getInstance().parse(controllerArgs.toString(), LinkedTreeMap.class);
									} catch(Exception e) {
										e.printStackTrace();
										BundleAsanyList = null;
									}
									
									try {
										contextArgs = BundleAsanyList.get("context_args");
									} catch(Exception e) { e.printStackTrace(); }
									
									try {
										legacyArgs = BundleAsanyList.get("legacy_args");
									} catch(Exception e) { e.printStackTrace(); }
								}
								
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));	
							
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// A value that is still null falls back to the one saved in
							// preferences by an earlier tap, so the arguments are still passed on
							// when this screen was opened without them.
							if(controllerArgs == null)
								controllerArgs = AppPreference.getInstance(StaffsListActivity.this).getString("controller_args");
							
							if(contextArgs == null)
								contextArgs = AppPreference.getInstance(StaffsListActivity.this).getString("context_args");
							
							if(legacyArgs == null)
								legacyArgs = AppPreference.getInstance(StaffsListActivity.this).getString("legacy_args");
							
							// Each non-null value is copied into the outgoing intent as a string
							// and saved back to preferences for the next fallback.
							if(controllerArgs != null) {
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controllerArgs.toString());
								Utils.copyBundleValue("controller_args", controllerArgs.toString(), intent);
								AppPreference.getInstance(StaffsListActivity.this).putString("controller_args", controllerArgs.toString());
							}
							
							if(contextArgs != null) {
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + contextArgs.toString());
								Utils.copyBundleValue("context_args", contextArgs.toString(), intent);
								AppPreference.getInstance(StaffsListActivity.this).putString("context_args", contextArgs.toString());
							}
							
							if(legacyArgs != null) {
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacyArgs.toString());
								Utils.copyBundleValue("legacy_args", legacyArgs.toString(), intent);
								AppPreference.getInstance(StaffsListActivity.this).putString("legacy_args", legacyArgs.toString());
							}
							
							startActivity(intent);
							
							// Index 2 of adBools decides whether an ad is requested after the
							// detail screen starts.
							if(adBools[2] && mManager != null)
								mManager.requestAdAndShow(2000);
						}
						
					}
					catch (ItemNotFoundException e) { e.printStackTrace(); }
					catch (Exception e1) { e1.printStackTrace(); }
					
				}
	        });
			
			// scroll listener
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
					// When every row fits on screen there is nothing to page, so the footer is
					// hidden.
					if(visibleItemCount == totalItemCount)
						tableFooter.setVisibility(View.GONE);
					
					// Fires once the last row is visible. For example, with 20 rows, first visible
					// 10 and 10 visible, 10+1+10=21 > 20. With first visible 9 it gives 20, which
					// is not greater than 20. isDataLoading blocks a second request while one is
					// pending.
					if (firstVisibleItem + 1 + visibleItemCount > totalItemCount && !isDataLoading) {
						
						// State 0 is idle, so paging starts only while the user is scrolling or
						// flinging, not on onScroll calls made while the list lays itself out.
						if(mCurrentScrollState != 0) {
							
							// genericLoad false makes onPrePostExecute append the page to the
							// existing adapter instead of replacing it.
							genericLoad = false;
							
							
							try {
								
								if(loadMore && haveNetConnection()) {
									
									haveNet = true;
									
									try {
										
										// set the date to footer
										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
										
										// An empty nextDataUrl or the marker "EOF" means there is
										// no further page, so no task starts.
										if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
			
											// Set before the task starts so that later onScroll
											// calls skip paging. It is cleared by onPrePostExecute
											// or by the page-failure branch of doInBackground.
											isDataLoading = true;
											
											if(loadMoreTask != null)
												loadMoreTask.cancel(true);
											loadMoreTask = new StaffsRestAsyncTask(categoryName, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}
										tableFooter.setVisibility(View.VISIBLE);
										
									} catch (RejectedExecutionException ex) {
										tableFooter.setVisibility(View.GONE);
									} catch (Exception e) {
										tableFooter.setVisibility(View.GONE);
									}
									
								} else {
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}
								
							} catch (IllegalStateException e) {
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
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
		    
			// HERE WE GO
			genericLoad = true;
            ptrTriggered = false;
            
            // cancels all running Tasks, if we are here
            if(staffsTask != null)
            	staffsTask.cancel(true);
            if(loadMoreTask != null)
            	loadMoreTask.cancel(true);
		        	
	        // we do some status logic to determine if we should perform the call 
	        if(haveNetConnection() && genericLoad && !isDataLoading) {
	        	
		        haveNet = true;
		        // The list stays hidden until onPrePostExecute has rows to show.
		        mListView.setVisibility(View.GONE);
		            	
		        // run the task
		        staffsTask = new StaffsRestAsyncTask(categoryName, genericLoad);
		        staffsTask.run(staffsTask.setupRequest());
	        }
	        else offlineListView();
		}
		catch (NumberFormatException nf) { nf.printStackTrace(); handleExceptions(mListView, offlineBody, loadingDialog, "nodata"); }
		catch (Resources.NotFoundException nfe) { nfe.printStackTrace(); handleExceptions(mListView, offlineBody, loadingDialog, "nodata"); }
		catch (Exception e) { e.printStackTrace(); handleExceptions(mListView, offlineBody, loadingDialog, "nodata"); }
		
	}
	
    // utility
	public void resetParams() {
		   
        // reset flow control vars
        genericLoad = false;
        // Scroll paging stays off until loadMore is set true again outside this method.
        loadMore = false;
        
        // drop the adapter, if any
        if(staffArrayAdapter != null && haveNetConnection()) {
        	
        	// The adapter is dropped only when a connection exists. Offline, the shown rows stay
        	// and only haveNet is updated.
        	haveNet = true;
        	
        	staffArrayAdapter.clear();
        	staffArrayAdapter = null;
        }
        else
        	haveNet = haveNetConnection();

		// remove PUSH EXTRAS, because we are not getting here from a push....
		removePushExtras();
        
        // Cleared so a later scroll cannot page from a URL left over from before the refresh, and
        // the rows taps read are dropped.
        nextDataUrl = "";
        mOnlineDataSet.clear();
	}
	
	@Override
	public void setVariablesForDataSets() { }
	
	// TASKS
	@SuppressWarnings("unchecked")
	private class StaffsRestAsyncTask extends AsyncTask {
		
		/**
		 * Kept per task because one-tier setupRequest may blank it when it matches the "all
		 * categories" label.
		 */
		String categoryName;
		
		StaffsRestAsyncTask(final String category, final boolean genericLoad) {
			
			// build the controller
			super(StaffsListActivity.this.getActivity(), false);
			this.categoryName = category;
			
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			
			// Marks a failed fetch, parse or database write, so that the fallback below runs as if
			// the network were missing.
			boolean onException = false;
			
			// get the data
			Log("URL CALLED: " + urls[0]);
			// haveNet is read when the task runs, not when it was built.
			if(haveNet) {
				
				try {

					// The parsed rows are posted to the UI thread and, without waiting, written to
					// "app_staff", after which the rows in mDeleteSet are deleted. The isCancelled
					// check skips only the UI update. A cancelled task still writes to the
					// database.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
					
					// update the UI
					runOnUiThread(new Runnable() { public void run() { if (!isCancelled()) onPrePostExecute(mDataSet); } });
					
					// insert data on db
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_staff", "NO");
					
					// clean up old data
					mDatabaseHelper.deleteData(mDeleteSet, "app_staff");
	
				}
                catch (Exception e) { e.printStackTrace(); onException = true; }		
			}
			
			// Any failure of a first load or refresh falls back to the cached rows, the same as
			// having no network. A failed page request keeps the rows already shown.
			if((!haveNet || onException)) {
				
                try {
                	runOnUiThread(new Runnable() { public void run() {
                		if (isCancelled()) return;
                		// A task that was replaced was cancelled first and returns above, so this
                		// identity check separates a live page load from a live full load.
                		if (StaffsRestAsyncTask.this == loadMoreTask) { isDataLoading = false; tableFooter.setVisibility(View.GONE); }
                		else offlineListView();
                	} });
                }
				catch (Exception e) { 
					e.printStackTrace();
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}
			}
			
			// The result carries nothing. All UI work is posted from inside doInBackground.
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
		}
    	
		/**
		 * Runs on the UI thread with the parsed rows and decides between replacing the adapter and
		 * appending to it.
		 */
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet)  {
    		
    		try {
	    		
                 // A null parse result is handled like a failed load and shows cached rows.
                 if(mDataSet != null)
                 {
                	// cleanup of the OLD adapter
                    if((ptrTriggered || genericLoad) && staffArrayAdapter != null) {
                     	staffArrayAdapter.clear();
                     	staffArrayAdapter = null;
                    }
                    	
                    // we got some data, let's render it
                    if(staffArrayAdapter == null) {
                         	
                        // first creation of the adapter
                        staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, mDataSet, wantGPS, haveNet, gps);
                        mListView.setAdapter(staffArrayAdapter);
                    }
                    else {
                     	
                     	// we are loading more, let's add to the existing adapter (the last page too:
                     	// its parse has already turned loadMore off)
                        for (ConcurrentHashMap<String, String> dataEntry : mDataSet) {
    	                    staffArrayAdapter.add(dataEntry);
                        }
                    }
                     
                    // Only a full load hides the offline body, because a page load cannot have
                    // shown it.
                    if(genericLoad) offlineBody.setVisibility(View.GONE);
                    
                    // hide the footer
                    if(!loadMore) {
                    	
                    	tableFooter.setVisibility(View.GONE);
                     	// Only a full load scrolls back to the first row, so paging keeps the
                     	// reading position.
                     	if(genericLoad) mListView.setSelection(0); //scroll to the top
                    }
                }
                else
                	offlineListView();
                	
                // The progress dialog and the pull indicator are stopped whether or not rows
                // arrived.
                hideProgressDialog();
                
                mPullRefreshListView.onRefreshComplete();

                // hide the footer
                // avoid concurrency when deleting footer
                if(tableFooter.getVisibility() == View.GONE && !loadMore)
                	try {
                		// The footer is removed once it is hidden and no pages remain. The
                		// exception is ignored for a footer that is not attached.
                		mListView.removeFooterView(tableFooter);
                	} catch(Exception e) {}
	             
                // An empty response with no earlier rows left keeps the list hidden and shows the
                // "nodata" state.
                if((mDataSet != null && mDataSet.size() > 0) || (!genericLoad && staffArrayAdapter != null && staffArrayAdapter.getCount() > 0))
                	mListView.setVisibility(View.VISIBLE);
                else
                	handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
    		}
			catch (Exception e) { e.printStackTrace(); isDataLoading = false; }
			
			// Cleared on every path, including after the catch, so that onScroll can page again.
			isDataLoading = false;
    		
    	}
    	
    	/**
    	 * Builds the request URL. For example, without has_distance the coordinates are 0 and the
    	 * suffix is "&lat=0.0&lng=0.0". In two-tier mode with category_id "7" the result is
    	 * getBaseUrl("getstaff") + "&category_id=7&lat=0.0&lng=0.0".
    	 */
    	public String setupRequest() {
    		
    		try {
    			
           		double latitude = 0;
           		double longitude = 0;
           		
           		// first let's check if we need to use location coordinates
           		if(Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
           			latitude = gps.getLatitude();
                   	longitude = gps.getLongitude();
           		}

                   // get the url done
           		String latlongCoords = "&lat=" + latitude + "&lng=" + longitude;
           		           		
           		// check if the user wants to see only the staffs of a location
           		if(Utils.hasBundleValue(getIntent(), "location_id")) {
           			
           			// passing the location id, we will show only staff of this location
           			Object original = Utils.getBundleValue(getIntent(),	"location_id");
           			// The location id is appended through toString without URL encoding.
           			if(original != null) {
               			latlongCoords = latlongCoords + "&location_id=" + original.toString();
           			}
           		}   
           		
           		// check accordingly to the one tier, two tier behavior
               	if(!isOneTier) {

               		// In two-tier mode category_id wins. Next comes break_tree "yes" with a
               		// parent_id, which sends childrens_of, and otherwise only the coordinates are
               		// sent.
               		if(Utils.isNotEmpty(category_id)) {
               			String ci = URLEncoder.encode(category_id, "UTF-8");
               			return getBaseUrl("getstaff") + "&category_id=" + ci + latlongCoords;
                    } 
               		else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
                    	// If encoding fails, pi stays empty and the request is still built with an
                    	// empty childrens_of.
                    	String pi = "";
                    	try {
                    		pi = URLEncoder.encode(parent_id, "UTF-8");
                    	}
                    	catch(Exception e) { 	e.printStackTrace(); }
                    	return getBaseUrl("getstaff") + "&childrens_of=" + pi + latlongCoords;
                    }
                    else
                    	return getBaseUrl("getstaff") + latlongCoords;
               	}
               	else {
               		
               		// Changes the field in place, so the "all categories" label is sent as an
               		// empty category on this call and on any later call.
               		if(categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
    	        		categoryName = "";  
               		latlongCoords = latlongCoords + "&category=" + URLEncoder.encode(categoryName, "UTF-8");
               		return getBaseUrl("getstaff") + latlongCoords;
               	}
    		}
    		catch(Exception e) { e.printStackTrace(); }
    		
    		// Returned when any step above throws. The caller passes it to run as the URL.
    		return "EMPTY";
    	}
    		
    }

    /**
     * Shows cached rows. It sets haveNet false first so that the adapter is built in offline mode.
     */
    public void offlineListView()  {
    		
    		// we are offline or want to read data from local database
    		haveNet = false;
    		Cursor cursor = mDatabaseHelper.getStaff();
    		
    		try {
    			
    			// With an empty cache the error state depends on the connection: "nodata" when
    			// online and "nonet" when offline.
    			if(cursor.getCount() > 0) {
    				
    				offlineBody.setVisibility(View.GONE);
    					
    				// get the hashmap
    				mOfflineDataSet = converter(cursor);
    				
    				// pass it to the adapter
    				staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet,gps);
    				
    				// This adapter replaces any adapter set earlier, including one from a partial
    				// online load.
    				mListView.setAdapter(staffArrayAdapter);
    				// hide the footer
    				// avoid concurrency when deleting footer
    				if(tableFooter.getVisibility() == View.GONE && !loadMore) {
    					// The exception is ignored when the footer was already removed.
    					try {mListView.removeFooterView(tableFooter); } catch(Exception e) {}
    				}
    					
    				if(mListView.getVisibility() != View.VISIBLE) mListView.setVisibility(View.VISIBLE);
    				
    				// The toast appears only when a pull-to-refresh fell back to cached rows.
    				if(ptrTriggered) showOfflineToast();
    			}
    			else {
    					
    				if(haveNetConnection()) 
    					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
    				else 
    					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
    			}
    		}
    		catch(Exception e) { 
    			// Any failure while reading the cache shows the "nonet" state.
    			e.printStackTrace();
    			hideProgressDialog();
    			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
    		}
    			
    		// The cursor is handed back and the dialog and pull indicator are stopped on every
    		// path, including an empty or failed read.
    		Utils.manageCursor(cursor);
    		hideProgressDialog();
    		
    		mPullRefreshListView.onRefreshComplete();
    		
    }

    
    // UTILITY
	public int getRowLayout() { return R.layout.staffs_list_row; }
	public float getDensity() { return getActivity().getResources().getDisplayMetrics().density; }
	
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) { }
	
	/**
	 * Cancelling both tasks makes their pending UI updates return early through the isCancelled
	 * checks.
	 */
	@Override
	protected void onDestroy() {
		
		// cancels all running Tasks, if we are here
        if(staffsTask != null)
        	staffsTask.cancel(true);
        if(loadMoreTask != null)
        	loadMoreTask.cancel(true);
		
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
    
    // CATEGORY POPUP
	private void showPopup(StaffsListActivity act) {

		// Only the dismiss listener filters the list. Building the popup changes nothing.
		if(act != null) {
		    
			// first retrieve popup menu data from the database
			try {
				
				// The popup is built from the cached category rows, and the cursor is handed to
				// manageCursor once the popup is set up.
				Cursor cursor = mDatabaseHelper.getStaffsCategory();
				
				// instantiate the custom window
				window = new CategoryPopup(act, cursor);
				
				// setting up the on dismiss callback
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						
						// An empty selection leaves the current list unchanged.
						if(window != null) {
							
							try {
							
								String catString = window.getCategory();
								if(Utils.isNotEmpty(catString)) {
									
									// The "all categories" label becomes an empty filter for the
									// database query.
									if(catString.equalsIgnoreCase(getString(R.string.all_categories))) catString = "";
									Cursor c = mDatabaseHelper.getFilteredStaffs(catString);
									// A category change filters only the cached database rows. No
									// network request is made.
									// Taps read the filtered rows.
									mOnlineDataSet = converter(c);
									// The adapter is rebuilt over the filtered rows with the
									// current haveNet, and paging state is left as it was.
									staffArrayAdapter =  new StaffsArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(staffArrayAdapter);
									Utils.manageCursor(c);
								}
							} catch(Exception e) { e.printStackTrace(); }
						}
					}
				});
				
				Utils.manageCursor(cursor);
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}
}
