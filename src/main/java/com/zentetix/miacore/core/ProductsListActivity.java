/*
 * Shows a paged list of products fetched from a REST endpoint, and falls back to rows stored in
 * the local database when there is no connection. The first load, the retry button,
 * pull-to-refresh and scrolling near the end each start a ProductsRestAsyncTask. Its background
 * step parses the response, posts the rows to onPrePostExecute on the UI thread, then writes them
 * to the products table. Shared fields steer each result: ptrTriggered or genericLoad make it
 * replace the rows, otherwise it appends; isDataLoading holds back a second load-more, and
 * nextDataUrl carries the next page's URL. A category popup refilters the rows from the database.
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

public final class ProductsListActivity extends ZenteTixListActivity
{
	/**
	 * Fetches the first page (initial load, retry, refresh), while loadMoreTask fetches later
	 * pages; each is cancelled before it is replaced and again in onDestroy.
	 */
	private ProductsRestAsyncTask productsTask;
	private ProductsRestAsyncTask loadMoreTask;
	/**
	 * Filled from the "location_id" intent extra in offlineListView and in setupRequest.
	 */
	private String location_id 				= StringUtils.EMPTY;
	private ProductsArrayAdapter mProductsArrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try
		{
			// Set before any adapter is built, because every ProductsArrayAdapter here is created
			// with this row layout.
			row = getRowLayout();

			if(IPConstants.app_settings.containsKey("app_custom_product_bg"))
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);

			if(wantGPS && mappa!=null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}

			if(spinner!=null) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// Retry acts only when a connection exists and restarts a first-page load; cancelling
			// the old task first keeps its result from reaching the list, since the posted
			// runnable checks isCancelled.
			tvRetry.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					try
					{
						if(haveNetConnection()) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;
							if(offlineBody!=null)
								offlineBody.setVisibility(View.GONE);
							if(loadingDialog!=null)
								showProgressDialog();
							if(productsTask!=null)
								productsTask.cancel(true);
							productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
							productsTask.run(productsTask.setupRequest());
						} else
							haveNet = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			setTableHeaderTitle("products");

			// The label shows the current date and time in abbreviated form. resetParams runs
			// before the new task so it starts from page one, and both tasks are cancelled so an
			// older page cannot land after the refresh.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					resetParams();
					if(productsTask!=null)
						productsTask.cancel(true);
					if(loadMoreTask!=null)
						loadMoreTask.cancel(true);
					productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					productsTask.run(productsTask.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try
					{
						// The row id is narrowed to int to look up the product key; a missing item
						// throws ItemNotFoundException, which is caught below and opens nothing.
						String uniqueid = getUniqueId(NumberUtils.safeLongToInt(id));
						if(StringUtils.isNotEmpty(uniqueid)) {
							Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("ProductDetailViewController"));
							intent.putExtra("uniqueid", uniqueid);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							startActivity(intent);
							// The third ad flag decides whether an ad is requested after the
							// detail screen is started.
							if(adBools[2] && mManager!=null)
								mManager.requestAdAndShow(2000L);
						}
					}
					catch (ItemNotFoundException e) {	
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() 
			{	        

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					try
					{
						// When every row fits on screen there is nothing left to scroll to, so the
						// loading footer is hidden.
						if(visibleItemCount == totalItemCount){
							tableFooter.setVisibility(View.GONE);
						}

						// Fires once the last row is visible, e.g. first 12, visible 8, total 20
						// gives 12+1+8 = 21 > 20. It needs a scroll state other than idle and no
						// load already running.
						if(firstVisibleItem+1+visibleItemCount > totalItemCount && !isDataLoading && mCurrentScrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							// Marks the coming result as a page to append rather than a
							// replacement.
							genericLoad = false;							
							try
							{
								if(loadMore && haveNetConnection()) {
									haveNet = true;

									try
									{
										Calendar calendar = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(calendar.getTime()));
										// An empty URL or "EOF" means there are no more pages, so
										// no task starts, though the footer is still shown with
										// the current date.
										if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											// Set before the task starts and cleared in
											// onPrePostExecute, so repeated onScroll calls during
											// one fling start only one request.
											isDataLoading = true;
											if(loadMoreTask!=null)
												loadMoreTask.cancel(true);
											loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);
										} 
										tableFooter.setVisibility(View.VISIBLE);
									}
									catch (RejectedExecutionException e) {
										tableFooter.setVisibility(View.GONE);
									}
									catch (Exception e) {
										tableFooter.setVisibility(View.GONE);
									}
								} else {
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}						
							}
							catch (IllegalStateException e) {
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
						}
					} catch (Exception e) {	
						e.printStackTrace();
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Kept so that onScroll calls made while the list is idle, such as after a
					// layout pass, do not trigger a load-more.
					mCurrentScrollState = scrollState;	
				}
			});

			// Initial load: a replacing first page, with any leftover tasks cancelled.
			genericLoad = true;
			ptrTriggered = false;
			if(productsTask != null)
				productsTask.cancel(true);
			if(loadMoreTask != null)
				loadMoreTask.cancel(true);

			// With a connection and no load running, the list stays hidden until the first page
			// arrives; otherwise stored rows are shown.
			if(haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
				productsTask.run(productsTask.setupRequest());
			} else
				offlineListView();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}

	}

	@Override
	public void setVariablesForDataSets() 
	{
	}

	@Override
	public void resetParams() 
	{
		// Clears paging state so the next request starts from the first page. The adapter is
		// dropped only when a connection exists, so offline rows stay on screen otherwise; the rows
		// taps read are dropped.
		genericLoad = false;
		loadMore = false;
		if(mProductsArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			mProductsArrayAdapter.clear();
			mProductsArrayAdapter = null;
		} else
			haveNet = haveNetConnection();
		removePushExtras();
		nextDataUrl = StringUtils.EMPTY;
		mOnlineDataSet.clear();
	}

	/**
	 * Opens the category popup from the spinner.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopup(ProductsListActivity.this);
		}
	};

	@Override
	public void offlineListView() 
	{
		// Cleared first, so adapters built here are created in offline mode.
		haveNet = false;
		try
		{
			Cursor cursor;
			// Picks one of four queries by whether a location and a category are set; an empty
			// category string means no category filter.
			location_id = getIntent().getStringExtra("location_id");
			if(Utils.isNotEmpty(location_id)) {
				if(Utils.isNotEmpty(category_id))
					cursor = mDatabaseHelper.getFilteredProducts(category_id, location_id);
				else
					cursor = mDatabaseHelper.getFilteredProducts(StringUtils.EMPTY, location_id);
			} else {
				if(Utils.isNotEmpty(category_id))
					cursor = mDatabaseHelper.getFilteredProducts(category_id);
				else
					cursor = mDatabaseHelper.getFilteredProducts(StringUtils.EMPTY);
			}

			if(cursor.getCount()>0) {
				offlineBody.setVisibility(View.GONE);
				// converter runs twice on the same cursor, once for mOfflineDataSet and once for
				// the adapter's rows.
				mOfflineDataSet = converter(cursor);
				mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(cursor), wantGPS, haveNet, gps);
				mListView.setAdapter(mProductsArrayAdapter);
				// The footer is removed only when it is already hidden and no further page is
				// expected.
				if(tableFooter.getVisibility() == View.GONE && !loadMore)
					try { mListView.removeFooterView(tableFooter); } catch (Exception ignore) {}
				mListView.setVisibility(View.VISIBLE);
				// The offline notice appears only when the user pulled to refresh.
				if(ptrTriggered)
					showOfflineToast();
			} else {
				// No stored rows: "nodata" if a connection exists, else "nonet".
				if(haveNetConnection())
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				else
					handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
			Utils.manageCursor(cursor);
			setCategoryIconVisibility();
		}
		catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		// Runs after both success and failure, so neither the dialog nor the pull indicator is
		// left spinning.
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) 
	{
	}

	@Override
	public int getRowLayout() 
	{
		return R.layout.products_list_row2;
	}

	@Override
	protected void onDestroy() {
		if(productsTask != null)
			productsTask.cancel(true);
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

	/**
	 * Builds the popup from every stored category. On dismiss the chosen name refilters products
	 * from the database, and the localized "all categories" entry maps to an empty filter; a
	 * dismiss with no choice leaves the list unchanged.
	 */
	private void showPopup(ProductsListActivity activity) {
		try {
			if (activity != null) {
				Cursor mCursor = mDatabaseHelper.getProductsCategory(StringUtils.EMPTY);
				window = new CategoryPopup(activity, mCursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						try {
							if(window!= null) {
								String type = window.getCategory();
								if(Utils.isNotEmpty(type)) {
									String category;
									if(type.equalsIgnoreCase(getString(R.string.all_categories)))
										category = StringUtils.EMPTY;
									else 
										category = type;
									Cursor mFilteredData = mDatabaseHelper.getFilteredProducts(category);
									// Taps read the shown rows: the filtered ones replace the loaded pages.
									mOnlineDataSet.clear();
									mOfflineDataSet = converter(mFilteredData);
									mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, converter(mFilteredData), wantGPS, haveNet, gps);
									mListView.setAdapter(mProductsArrayAdapter);
									Utils.manageCursor(mFilteredData);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}});
				Utils.manageCursor(mCursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps its own copy of category_id, taken at construction, so the URL from setupRequest uses
	 * the category in force when the task was created.
	 */
	private class ProductsRestAsyncTask extends AsyncTask 
	{
		private String category_id;
		
		ProductsRestAsyncTask(String category_id, boolean genericLoad) {
			super(ProductsListActivity.this.getActivity(), false);
			this.category_id = category_id;
		}
		
		@Override
		protected Void doInBackground(String... url) {
			// Only the first URL argument is used.
			Log("URL CALLED: "+url[0]);
			try
			{
				if(haveNet) {
					// Parsing runs on the background thread. The rows then go to the UI thread,
					// and the database write and the mDeleteSet deletions continue here,
					// independent of that UI update.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), url[0], offlineBody, loadingDialog));	
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A cancelled task never touches the list.
							if (isCancelled()) return;
							onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");
					mDatabaseHelper.deleteData(mDeleteSet, "app_products");
				} else
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offlineListView();
						}
					});
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in fetching or parsing shows the "nonet" view.
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void itemsList) {
			super.onPostExecute(itemsList);
			// Runs after the background step and shows the category spinner if enough categories
			// are now stored.
			setCategoryIconVisibility();
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) 
		{
			try
			{
				if(mDataSet != null) {
					// A refresh or first load replaces the rows. A load-more appends to the
					// existing adapter, the last page too (its parse has already turned loadMore off).
					if((ptrTriggered || genericLoad) && mProductsArrayAdapter!=null) {
						mProductsArrayAdapter.clear();
						mProductsArrayAdapter = null;
					}
					if(mProductsArrayAdapter==null) {
						mProductsArrayAdapter = new ProductsArrayAdapter(getActivity(), row, mDataSet, wantGPS, haveNet, gps);
						mListView.setAdapter(mProductsArrayAdapter);
					} else
						for(ConcurrentHashMap<String, String> mDataChild : mDataSet)
							mProductsArrayAdapter.add(mDataChild);
					// Only a first load clears the offline view; a refresh or a page append leaves
					// it as it is.
					if(genericLoad) 
						offlineBody.setVisibility(View.GONE);
					if(!loadMore) {
						tableFooter.setVisibility(View.GONE);
						// A first load also scrolls back to the top.
						if(genericLoad)
							mListView.setSelection(0);
					}
				}
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();
				if(tableFooter.getVisibility() == View.GONE && !loadMore)
					try { mListView.removeFooterView(tableFooter); } catch (Exception ignore) {}			
				// An empty result with no earlier rows left shows the "nodata" view; a null result
				// leaves the list visible.
				if(mDataSet != null && mProductsArrayAdapter.getCount()==0) {
					mListView.setVisibility(View.GONE);
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				} else
					mListView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			// Cleared on both the normal and the failing path, so scrolling can start the next
			// page again.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() 
		{
			// Coordinates stay 0.0 unless the "has_distance" extra is "yes", in any letter case.
			double current_latitude = 0.0;
			double current_longitude = 0.0;
			try
			{
				if(getIntent().hasExtra("has_distance") && Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) 
						&& getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					current_latitude = gps.getLatitude();
					current_longitude = gps.getLongitude();
				}

				// URL choice in order: an internal link with its location, then a category, then
				// the children of parent_id when break_tree is "yes", else all products. E.g.
				// category "Food & Drink" yields "&category_id=Food+%26+Drink&lat=0.0&lng=0.0".
				if(Boolean.valueOf(getIntent().getBooleanExtra("isInternalLink", false))) {
					location_id = getIntent().getStringExtra("location_id");
					return getBaseUrl("getproducts")+"&lat="+current_latitude+"&lng="+current_longitude+"&location_id="+location_id;
				} else if(Utils.isNotEmpty(category_id)) {
					String category_key = URLEncoder.encode(category_id, "UTF-8");
					return getBaseUrl("getproducts")+"&category_id="+category_key+"&lat="+current_latitude+"&lng="+current_longitude;
				} else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
					String parent = StringUtils.EMPTY;
					try 
					{
						parent = URLEncoder.encode(parent_id, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return getBaseUrl("getproducts")+"&childrens_of="+parent+"&lat="+current_latitude+"&lng="+current_longitude;
				} else
					return getBaseUrl("getproducts")+"&lat="+current_latitude+"&lng="+current_longitude;
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reached only when UTF-8 encoding throws, giving an empty URL.
			return StringUtils.EMPTY;
		}

	}
	
	/**
	 * Shows the spinner only when more than one category row is stored; this method never hides
	 * it.
	 */
	private void setCategoryIconVisibility() {
		if(mDatabaseHelper!=null) {
			Cursor mCursor = mDatabaseHelper.getProductsCategory(StringUtils.EMPTY);
			if(mCursor != null && mCursor.getCount()>1 && spinner != null) 
				spinner.setVisibility(View.VISIBLE);
			Utils.manageCursor(mCursor);
		}
	}
}
