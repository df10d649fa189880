/*
 * Shows a product list that is filled page by page from a REST endpoint, cached in the local
 * database, and rebuilt from that cache when there is no network. Each load goes through a
 * ProductsRestAsyncTask: the first page uses the URL from setupRequest and later pages use
 * nextDataUrl. The results are drawn in onPrePostExecute and then written to the database. The
 * inherited flags genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet are shared state:
 * the UI listeners set them and the task reads them when its result arrives, so they must be set
 * before a task is started. Picking a category in the popup replaces the list with filtered
 * database rows, and tapping a row opens the product detail screen.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class EComProductsListActivity extends ZenteTixListActivity
{	
	/**
	 * When null, the next result builds a new adapter; when set, a result either appends to it or
	 * replaces it, depending on the load flags.
	 */
	private ProductsArrayAdapter mProductsArrayAdapter;
	/**
	 * Task for a full load: the first page, a retry or a pull-to-refresh. Any running instance is
	 * cancelled before it is replaced.
	 */
	private ProductsRestAsyncTask productsTask;
	/**
	 * Task for the following pages requested by scrolling, kept apart so that a refresh can cancel
	 * both loads.
	 */
	private ProductsRestAsyncTask loadMoreTask;
	
	/**
	 * Attached only to the category spinner, and only when the screen is not already categorised.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			showPopup(EComProductsListActivity.this);
		}
		
	};
	
	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Wires the listeners and starts the first load, or falls back to the offline list.
		onCreateContentView();
		
		hideProgressDialog();
	}
	
	/**
	 * Every exception raised while wiring or starting the load ends in the "nodata" state with the
	 * progress dialog hidden.
	 */
	@Override public void onCreateContentView()
	{
		try
		{			
			// Every adapter built in this class uses this layout.
			row = getRowLayout();
			
			//---------- custom background -----------
			if (IPConstants.app_settings.containsKey("app_custom_product_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
			
			//---------- map button -----------
			if (wantGPS && mappa != null)
			{
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}		
			
			//---------- categories spinner -----------
			if (spinner != null && !isCategorised)
			{
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			
			//---------- one level up button -----------
			if (isCategorised && mBackButton != null)
			{
				mBackButton.setVisibility(View.VISIBLE);
				mBackButton.setOnClickListener(backListener);
			}
			
			// A retry does nothing except clear haveNet while there is still no connection. With a
			// connection it sets genericLoad so the result replaces the current list.
			tvRetry.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					try
					{
						if (haveNetConnection())
	    				{									
							haveNet = true;
		    				genericLoad = true;
		        			ptrTriggered = false;						
							
		        			if (offlineBody != null)
		        				offlineBody.setVisibility(View.GONE);
		
							if (loadingDialog != null)
								showProgressDialog();
							
		        			if (productsTask != null)
		        				productsTask.cancel(true);
		        			
		        			// The task copies category_id now, so a later change to the field does
		        			// not affect this request.
		        			productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
							productsTask.run(productsTask.setupRequest());
	    				}
						else
						{
							haveNet = false;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
				}
			});
			
			setTableHeaderTitle("products");
			
			// On refresh, ptrTriggered makes the result replace the adapter. Both tasks are
			// cancelled so that a late page cannot be appended to the refreshed list.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
			{
	    		@Override
	    		public void onRefresh(PullToRefreshBase<ListView> refreshView)
	    		{
	    			String label = DateUtils.formatDateTime(
	                    getApplicationContext(),
	                    System.currentTimeMillis(),
	                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    			
	    			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	    			
	    			ptrTriggered = true;
	    			// Sets genericLoad and loadMore to false and empties nextDataUrl, so scrolling
	    			// cannot fetch an old next page while the refresh is running.
	    			resetParams();
	    			
	    			if (productsTask != null)
	    				productsTask.cancel(true);	  
	    			if (loadMoreTask != null)
	    				loadMoreTask.cancel(true);
	    			
	    			productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					productsTask.run(productsTask.setupRequest());
	    		}	    		
	    	}); 
	    	
	    	// Resolves the tapped row to a unique id and opens the detail controller, passing
	    	// along the controller, context and legacy args.
	    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	    		{
	    			try
					{
						String uid = getUniqueId(NumberUtils.safeLongToInt(id));
	        			
	        			if (StringUtils.isNotEmpty(uid))
	        			{
	        				Intent intent = new Intent(EComProductsListActivity.this, Factory.of(Controller.class).getControllerClass("ProductDetailAdvancedViewController"));
	        				intent.putExtra("uniqueid", uid);
	        				intent.putExtra("adMap", adMap);
	        				intent.putExtra("isChild", true);
	        				
	        				Object controllerArgs = null;
	        				Object contextArgs = null;
	        				Object legacyArgs = null;
	        				
	        				try
	        				{
	        					//We have to copy all extras
		        				controllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
		        				contextArgs = Utils.getBundleValue(getActivity().getIntent(), "context_args");
		        				legacyArgs = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
		        				
		        				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));
	        				}
	        				catch (Exception e)
	        				{
								e.printStackTrace();
							}
	        				
	        				// When controller_args parses as a JSON map, its context_args and
	        				// legacy_args entries replace the values read from the intent. A key
	        				// that is missing yields null and so falls through to the stored
	        				// preference.
	        				try
	    					{
		        				if (controllerArgs != null)
		        				{
		        					LinkedTreeMap bodyMap = null;
							        	
		        					try
		        					{
		        						bodyMap = (LinkedTreeMap) JSONParser.getInstance().parse(controllerArgs.toString(), LinkedTreeMap.class); 
							        	
		        					}
		        					catch (Exception e)
		        					{
										e.printStackTrace();
		        					}
		        					
		        					if (bodyMap != null)
		        					{
		        						try
		        						{
		        							contextArgs = bodyMap.get("context_args");
		        						}
		        						catch (Exception e)
		        						{
											e.printStackTrace();
										}
		        						
		        						try
		        						{
		        							legacyArgs = bodyMap.get("legacy_args");
		        						}
		        						catch (Exception e)
		        						{
											e.printStackTrace();
										}
		        					}
		        				}
		        				
		        				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>")); 
	    					}
	        				catch (Exception e)
	        				{
								e.printStackTrace();
							}	
	        				
	        				//get from last
	        				if (controllerArgs == null)
	        					controllerArgs = AppPreference.getInstance(EComProductsListActivity.this).getString("controller_args");
	        				
	        				// Any arg that is still null is taken from the value saved by an
	        				// earlier tap, which may come from another launch of the screen.
	        				if (contextArgs == null)
	        					contextArgs = AppPreference.getInstance(EComProductsListActivity.this).getString("context_args");
	        				
	        				if (legacyArgs == null)
	        					legacyArgs = AppPreference.getInstance(EComProductsListActivity.this).getString("legacy_args");
	        				
	        				// Each arg that is present is put on the intent and also saved, so a
	        				// later tap can reuse it when the launching intent does not carry it.
	        				if (controllerArgs != null)
	        				{
	        					Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controllerArgs.toString());
								Utils.copyBundleValue("controller_args", controllerArgs.toString(), intent);
	        					AppPreference.getInstance(EComProductsListActivity.this).putString("controller_args", controllerArgs.toString());
	        				}
	        				
	        				if (contextArgs != null)
	        				{
	        					Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + contextArgs.toString());
								Utils.copyBundleValue("context_args", contextArgs.toString(), intent);
	        					AppPreference.getInstance(EComProductsListActivity.this).putString("context_args", contextArgs.toString());
	        				}
	        				
	        				if (legacyArgs != null)
	        				{
	        					Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacyArgs.toString());
								Utils.copyBundleValue("legacy_args", legacyArgs.toString(), intent);
	        					AppPreference.getInstance(EComProductsListActivity.this).putString("legacy_args", legacyArgs.toString());
	        				}
	        					
	        				startActivity(intent);
	        				
	        				// An ad is requested only after the detail screen has been started,
	        				// and only when that ad flag is on and a manager exists.
	        				if (adBools[2] && mManager != null)
	    					{
	    						mManager.requestAdAndShow(2000L);
	    					}
	        			}
					} 
	    			catch (ItemNotFoundException e)
					{					
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
	    		}	
	    	});
	        
			//---------- logic for more entries  -----------		
	    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() 
			{
				@Override 
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{		
					try
                    {
                        // When every row fits on screen there is nothing to scroll to, so the
                        // footer is hidden.
                        if (visibleItemCount == totalItemCount)
                        {
                            tableFooter.setVisibility(View.GONE);
                        }

						// This is true once the last row is visible. For example, with first=10,
						// visible=8 and total=18, 10+1+8=19 is greater than 18, so it fires; with
						// first=9, 18 is not greater than 18, so it does not. The idle check keeps
						// layout passes while the list is at rest from starting a load.
						if (firstVisibleItem + 1 + visibleItemCount > totalItemCount && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE)
						{
							genericLoad = false;

							try
							{
								if (loadMore && haveNetConnection())
								{
									haveNet = true;

									try
									{
										Calendar calendar = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(calendar.getTime()));

										// An empty nextDataUrl or "EOF" means there are no more
										// pages. In that case no task starts, but the footer is
										// still shown below.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
										{
											// This blocks further scroll triggers until
											// onPrePostExecute clears the flag.
											isDataLoading = true;

											if (EComProductsListActivity.this.loadMoreTask != null)
												EComProductsListActivity.this.loadMoreTask.cancel(true);
											EComProductsListActivity.this.loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
											// Later pages use the server-provided next URL as is,
											// not setupRequest.
											EComProductsListActivity.this.loadMoreTask.run(nextDataUrl);
										}

										tableFooter.setVisibility(View.VISIBLE);
									}
									catch (RejectedExecutionException e)
									{
										tableFooter.setVisibility(View.GONE);
									}
									catch (Exception e)
									{
										tableFooter.setVisibility(View.GONE);
									}
								}
								else
								{
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}
							}
							catch (IllegalStateException e)
							{
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
						}
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
				}
				
				@Override public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// Stored for the non-idle check in onScroll.
					mCurrentScrollState = scrollState;				
				}
				
			});
	    	
			//---------- initial settings  -----------
			genericLoad = true;	
			// genericLoad makes the first result replace any adapter and scroll to the top.
			ptrTriggered = false;
			
			if (productsTask != null)
				productsTask.cancel(true);	 
			
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);
			
			// The task is always created, but it runs only when haveNet is set and no load is in
			// progress; otherwise the list is built from the database. The list stays hidden until
			// the result decides whether to show it.
			productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
			
			//if the net connection is OFF, populate the listview with offline stuff
			if (haveNet && genericLoad && !isDataLoading)
			{
				haveNet = true;
				mListView.setVisibility(View.GONE);
				productsTask.run(productsTask.setupRequest());
			}
			else
			{
				offlineListView();
			}	
		} 
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		catch (Exception e) 
		{	
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}	
	}

	/**
	 * genericLoad and loadMore are both set to false here. The adapter is dropped only while
	 * online, so offline rows stay on screen when no fetch can replace them.
	 */
	@Override public void resetParams()
	{
		genericLoad = false;
		loadMore = false;
		
		if (mProductsArrayAdapter != null && haveNetConnection())
        {
        	haveNet = true;
        	
        	mProductsArrayAdapter.clear();
        	mProductsArrayAdapter = null;
        }
        else
        {
        	haveNet = haveNetConnection();
        }
		

    	removePushExtras();
    	nextDataUrl = StringUtils.EMPTY;
	}

	/**
	 * Builds the list from cached database rows, filtered by category_id or unfiltered when it is
	 * empty. mOfflineDataSet and the adapter each receive their own converter result from the same
	 * cursor.
	 */
	@Override public void offlineListView()
	{	
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data;
		haveNet = false;
		
		try
        {	
			Cursor c = null;
			
			if (Utils.isNotEmpty(category_id))			
				c = mDatabaseHelper.getFilteredProductsExt(category_id);		
			else
				c = mDatabaseHelper.getFilteredProductsExt(StringUtils.EMPTY);
			
        	// With no cached rows, the error state is "nodata" when a connection exists and
        	// "nonet" when it does not. Any exception, including one from a null cursor, ends in
        	// "nodata".
        	if (c.getCount() > 0)
        	{
				offlineBody.setVisibility(View.GONE);
				
				data = converter(c);
				mOfflineDataSet = data;
				
				mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
				
				mListView.setAdapter(mProductsArrayAdapter);				
				
				// A hidden footer with no more pages to load is removed from the list entirely.
				if (tableFooter.getVisibility() == View.GONE && !loadMore)
                {
					try
		            {
						mListView.removeFooterView(tableFooter);
		            }
		            catch (Exception e)
		            {
		                e.printStackTrace();
		            }
                }
				
	            mListView.setVisibility(View.VISIBLE);
	            
	            // The toast appears only when a pull-to-refresh ended up here instead of loading
	            // fresh data.
	            if (ptrTriggered)
					showOfflineToast();
        	}	
        	else
        	{        		
        		if (haveNetConnection())
    		    {
        			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
    		    }
        		else
        		{
        			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
        		}
        	}
        	
        	// The cursor is handed to manageCursor only after both conversions have read it.
        	Utils.manageCursor(c);       	
        	setCategoryIconVisibility();
        }
        catch(Exception e)
        {
        	handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        	e.printStackTrace();
        }
		
		// Reached on every path, so the dialog and the refresh animation always stop.
		hideProgressDialog();		
     	mPullRefreshListView.onRefreshComplete();	
	}	

	@Override public void setVariablesForDataSets() {}
	
	@Override public int getRowLayout()
	{
		return R.layout.products_list_row2;
	}
	
	/**
	 * Cancelling both tasks before teardown makes their pending UI runnables skip the update
	 * through the isCancelled check.
	 */
	@Override protected void onDestroy()
	{
        if (productsTask != null)
        	productsTask.cancel(true);
        if (loadMoreTask != null)
        	loadMoreTask.cancel(true);
    	
		super.onDestroy();
	}
	
	/**
	 * Left empty because results are drawn in onPrePostExecute instead.
	 */
	@Override public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
	{
	}	
	
	@Override protected void onStop()
	{
		super.onStop();
	}		
	
	@Override protected void onStart()
	{
		super.onStart();
	}	

	/**
	 * Fetches one page on a background thread, hands it to the UI thread, then stores it in the
	 * database.
	 */
	private class ProductsRestAsyncTask extends AsyncTask 
	{
		String category_id;
		
		ProductsRestAsyncTask(String category_id, boolean genericLoad) 
		{
			super(EComProductsListActivity.this.getActivity(), false);
			
			this.category_id = category_id;
		}
		
		/**
		 * Online, the UI update is posted before the database write, so the list does not wait for
		 * storage. Offline, it only posts offlineListView. Any failure is reported as "nonet".
		 */
		@Override protected Void doInBackground(String... urls) 
		{
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;
			
			Log("URL CALLED: " + urls[0]);
			
			try
			{
				if (haveNet)
				{
					mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));

					runOnUiThread(new Runnable() 
					{ 
						@Override public void run() 
						{	
							// A task cancelled after fetching does not touch the list, although it
							// still reaches the database write below.
							if (isCancelled()) return;
							onPrePostExecute(mDataSet); 
						} 
					}); 
					
					// Stores the page in the "app_products" table, then deletes the rows in
					// mDeleteSet.
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");	
					mDatabaseHelper.deleteData(mDeleteSet, "app_products");
				}
				else
				{
					runOnUiThread(new Runnable() 
					{ 
						@Override public void run() 
						{ 
							offlineListView(); 
						} 
					}); 
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();					
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
			
			return null;
		}	
		
		@Override protected void onPostExecute(Void result)
		{		
			super.onPostExecute(result);
			// Runs after the database write, so categories from the new page are counted.
			setCategoryIconVisibility();
	    }
		
		/**
		 * Reads the activity's ptrTriggered, genericLoad and loadMore when the result arrives, not
		 * when the task was created. On refresh or full load the old adapter is dropped and
		 * replaced. Otherwise the items are appended, the last page too (its parse has already turned
		 * loadMore off).
		 */
		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
		{
			try
			{
				if (dataSet != null)
	    		{						
					if ((ptrTriggered || genericLoad) && mProductsArrayAdapter != null)
	    			{	
						mProductsArrayAdapter.clear(); 
						mProductsArrayAdapter = null;
	    			}
					
					if (mProductsArrayAdapter == null)
					{
						mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, dataSet, wantGPS, haveNet, gps);						
						mListView.setAdapter(mProductsArrayAdapter);
					}
					else
					{
						for (ConcurrentHashMap<String, String> item : dataSet)
	        			{
	        				mProductsArrayAdapter.add(item);
	        			}
					}
					
					if (genericLoad)
					{
						offlineBody.setVisibility(View.GONE);
					}
					
					// Without more pages the footer is hidden. A full load also jumps back to the
					// first row, while an appended last page keeps the scroll position.
					if (!loadMore)
					{
						tableFooter.setVisibility(View.GONE);
						
						if (genericLoad)
							mListView.setSelection(0);
					}
		       	}					
				
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();
				
				// The footer is removed in the same way as in offlineListView.
				if (tableFooter.getVisibility() == View.GONE && !loadMore)
	            {
					try
		            {
						mListView.removeFooterView(tableFooter);
					}
		            catch (Exception e)
					{
		            }
	            }	

				// A null or empty result with no earlier rows left hides the list and shows the
				// "nodata" state instead of an empty list.
				if ((dataSet != null && dataSet.size() != 0) || (!genericLoad && mProductsArrayAdapter != null && mProductsArrayAdapter.getCount() != 0))
				{
					mListView.setVisibility(View.VISIBLE);
				}
				else
				{			
					mListView.setVisibility(View.GONE);
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}
	       	}
			catch (Exception e)
			{
				e.printStackTrace();
				
				// The flag is cleared on both the error path and the normal path, so scrolling can
				// request a page again.
				isDataLoading = false;
				return;
			}
			
			isDataLoading = false;
		}
		
		/**
		 * Builds the first-page URL. category_id takes priority, then the children of parent_id
		 * when break_tree is "yes", then all products. lat and lng stay 0 unless the intent's
		 * has_distance is "yes", so a category "a b" gives "&category_id=a+b&lat=0.0&lng=0.0". An
		 * empty string is returned if encoding fails.
		 */
		@Override
		public String setupRequest()
		{
			try
			{
				double lat = 0;
				double lng = 0; 
				
				if (getIntent().hasExtra("has_distance") && Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes"))
				{
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				
				if (Utils.isNotEmpty(category_id))
				{
					String enc_cat_id = URLEncoder.encode(category_id, "UTF-8");
	
					return getBaseUrl("getproductsext") +"&category_id="+ enc_cat_id +"&lat="+ lat +"&lng="+ lng;
				}
				
				if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id))
				{
					String enc_cat_id = URLEncoder.encode(parent_id, "UTF-8");
	
					return getBaseUrl("getproductsext") +"&childrens_of="+ enc_cat_id +"&lat="+ lat +"&lng="+ lng;
				}
				
				return getBaseUrl("getproductsext") +"&lat="+ lat +"&lng="+ lng;
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			return StringUtils.EMPTY;
		}
	}
	
	/**
	 * Opens a popup listing the categories under "0". When the popup is dismissed with a category
	 * picked, the list is rebuilt from database rows for it, and the "all categories" label maps
	 * to an empty filter, which loads every row.
	 */
	private void showPopup(EComProductsListActivity activity)
	{
		if (activity != null)
		{
			try
			{
				Cursor c = mDatabaseHelper.getProductsExtCategory("0");
				window = new CategoryPopup(activity, c);
				window.setOnDismissListener(new PopupWindow.OnDismissListener()
				{

					@Override
					public void onDismiss()
					{
						if (window != null)
						{
							try
							{
								if (Utils.isNotEmpty(window.getCategory()))
								{
									String picked = window.getCategory();
									// The filter works on database rows only, so no network
									// request is made.
									Cursor c = mDatabaseHelper.getFilteredProductsExt(picked.equalsIgnoreCase(getString(R.string.all_categories)) ? StringUtils.EMPTY : picked);
									// Taps read the shown rows: the filtered ones replace the loaded pages.
									mOnlineDataSet.clear();
									mOfflineDataSet = converter(c);

									// The new adapter replaces the field, so a later paged result
									// appends to the filtered rows unless a full load or refresh
									// resets it.
									mProductsArrayAdapter = new ProductsArrayAdapter(EComProductsListActivity.this.getActivity(), row, converter(c), wantGPS, haveNet, gps);

									mListView.setAdapter(mProductsArrayAdapter);

									Utils.manageCursor(c);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});	
				
				// The popup's cursor is handed to manageCursor right after the popup is built.
				Utils.manageCursor(c);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the spinner when the database holds more than one category row, but never hides it.
	 */
	private void setCategoryIconVisibility()
	{
		if (mDatabaseHelper != null)
		{		
			Cursor c = mDatabaseHelper.getProductsExtCategory(StringUtils.EMPTY);
			Log("COUNT: " + c.getCount());
			if (c != null && c.getCount() > 1 && !isCategorised && spinner != null)
				spinner.setVisibility(View.VISIBLE);
			
			Utils.manageCursor(c);
		}
	}		
}
