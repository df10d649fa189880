/*
 * Shows a pull-to-refresh grid of products. Pages come from a REST endpoint, and when there is no
 * connection the grid falls back to rows cached in the local database. onCreateContentView wires
 * up retry, pull-down, item clicks and scroll paging, then starts the first load. Each load is a
 * ProductsRestAsyncTask: setupRequest builds the URL, the task fetches and parses it in the
 * background, and onPrePostExecute rebuilds or appends to the adapter on the UI thread before the
 * rows are written to the database. The superclass flags genericLoad, ptrTriggered, loadMore,
 * isDataLoading and haveNet decide which kind of load runs. Starting a new task always cancels the
 * earlier one held in the same field.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ProductsGridViewActivity extends ZenteTixListActivity {

	private PullToRefreshGridView mPullRefreshGridView;
	private ProductsGridViewAdapter mProductsGridViewAdapter;
	private View mView;
	private GridView mGridView;

	/**
	 * Comes from the "location_id" intent extra and is "" when the extra is absent. When non-empty
	 * it takes priority in setupRequest and scopes the offline queries and the category popup.
	 */
	private String location_id = "";
	/**
	 * Set when a category is picked in the popup. While it is non-empty, onScroll does nothing, so
	 * paging is off. Pull-down and "all categories" clear it.
	 */
	private String current_category_id = "";

	/**
	 * Loads the first page for the initial load, retry, pull-down and popup. The reference is kept
	 * so the next load and onDestroy can cancel it.
	 */
	private ProductsRestAsyncTask productsTask;
	/**
	 * Loads the next page from nextDataUrl while scrolling. It is held apart from productsTask so
	 * each can be cancelled on its own.
	 */
	private ProductsRestAsyncTask loadMoreTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getBundleValue is called twice. A null result gives "", and the setupRequest and offline
		// branches rely on that.
		location_id = Utils.getBundleValue(getIntent(), "location_id")!=null? Utils.getBundleValue(getIntent(), "location_id").toString():"";
		setContentView(R.layout.products_grid_view, R.id.grid_view_container);
		mView = findViewById(R.id.grid_view_container);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			// This layout id is passed to every adapter built later, both online and offline.
			row = getRowLayout();
			if(IPConstants.app_settings.containsKey("app_custom_product_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
			}
			// When GPS is wanted the map button is hidden, but it still gets its listener.
			if(wantGPS) {
				if(mappa!=null) {
					mappa.setVisibility(View.GONE);
					mappa.setOnClickListener(mapListener);
				}
			}

			if(spinner!=null) {
				spinner.setOnClickListener(changeCategoryListener);
			}
			// Retry acts only when a connection is found. It cancels the current first-page task
			// and starts a generic load, which replaces the adapter. With no connection it only
			// records haveNet as false.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0) {
					try {
						haveNet = haveNetConnection();
						if(haveNet) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;
							if(offlineBody!=null) {
								offlineBody.setVisibility(View.GONE);
							}
							if(loadingDialog!=null) {
								showProgressDialog();
							}
							if(productsTask!=null) {
								productsTask.cancel(true);
							}
							productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
							String url = productsTask.setupRequest();
							Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : "+url);
							productsTask.run(url);
						}
						else {
							haveNet = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			mGridView = mPullRefreshGridView.getRefreshableView();
			mGridView.setPadding(8, 8, 5, 8);
			mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

				@SuppressWarnings("unchecked")
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					// Clearing the popup filter turns paging back on. The request itself still
					// uses the superclass category_id.
					current_category_id = "";
					String label = DateUtils.formatDateTime(getApplicationContext(), 
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					// resetParams sets genericLoad to false, so this task is built with
					// generic=false. ptrTriggered being true still makes onPrePostExecute replace
					// the adapter instead of appending to it.
					resetParams();
					if(productsTask!=null) {
						productsTask.cancel(true);
					}
					if(loadMoreTask!=null) {
						loadMoreTask.cancel(true);
					}
					productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
					String url = productsTask.setupRequest();
					Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : "+url);
					productsTask.run(url);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {}
			});

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// The row id is narrowed to int and mapped to a unique id. An empty key
						// opens nothing.
						String key = getUniqueId(NumberUtils.safeLongToInt(id));
						if(StringUtils.isNotEmpty(key)) {
							final Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("productdetailviewcontroller"));
							i.putExtra("uniqueid", key);
							i.putExtra("adMap", adMap);
							i.putExtra("isChild", true);

							startActivity(i);

							// An ad is requested after the detail screen starts, only when the
							// third adBools entry is set and a manager exists.
							if(adBools[2] && mManager!=null) {
								mManager.requestAdAndShow(2000);
							}
						}
					}
					catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			if(IPConstants.app_settings.containsKey("product_gridview_has_header") && IPConstants.getKeySafely("product_gridview_has_header").equalsIgnoreCase("yes")) {
				setTableHeaderTitle("products");
			}

			// The footer holds a spinning progress image. It is shown while a next page loads and
			// hidden when paging stops or fails.
			final LinearLayout cord = (LinearLayout)findViewById(R.id.footer);
			mRotateAnimation = CustomProgressBar.getAnimation();
			tableFooter = (LinearLayout)getLayoutInflater().inflate(R.layout.gridview_footer, null);
			mPBarImageView = (ImageView)tableFooter.findViewById(R.id.pBar_image);
			tableFooter.setGravity(Gravity.CENTER);
			cord.addView(tableFooter);
			mPBarImageView.startAnimation(mRotateAnimation);

			mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Paging is disabled while a category filter is active
					if(current_category_id.length()>0) {}
					else {
						try {
							// If every item already fits on screen, there is nothing to page, so
							// the footer is hidden.
							if(visibleItemCount==totalItemCount) {
								tableFooter.setVisibility(View.GONE);
							}
							// This fires once the last item is visible. Example: first=10,
							// visible=6, total=16 gives 17>16, so it fires; with first=9 it gives
							// 16, which does not. Requiring a non-idle scroll state, set in
							// onScrollStateChanged, keeps layout passes from triggering it.
							// isDataLoading stops a second page from starting.
							if(((firstVisibleItem+1+visibleItemCount) > totalItemCount) && (!isDataLoading) && (mCurrentScrollState != SCROLL_STATE_IDLE)) {
								genericLoad = false;
								try {
									if(loadMore && haveNetConnection()) {
										haveNet = true;
										try {
											// An empty nextDataUrl or "EOF" means there are no
											// more pages. isDataLoading is set before the task
											// starts and is cleared in onPrePostExecute or in the
											// task's exception handler.
											if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
												isDataLoading = true;
												if(loadMoreTask!=null) {
													loadMoreTask.cancel(true);
												}
												loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
												loadMoreTask.run(nextDataUrl);
											}
											tableFooter.setVisibility(View.VISIBLE);
										} catch (RejectedExecutionException e) {
											tableFooter.setVisibility(View.GONE);
										}catch (Exception e) {
											tableFooter.setVisibility(View.GONE);
										}
									}
									else {
										haveNet = false;
										tableFooter.setVisibility(View.GONE);
									}
								} catch (IllegalStateException e) {
									e.printStackTrace();
									tableFooter.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});

			// Initial load: earlier tasks are cancelled. haveNet is the superclass value; if it is
			// false or a load is already running, cached rows are shown instead.
			genericLoad = true;
			ptrTriggered = false;
			if(productsTask!=null) {
				productsTask.cancel(true);
			}
			if(loadMoreTask!=null) {
				loadMoreTask.cancel(true);
			}
			if(haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The grid stays hidden until onPrePostExecute decides whether to show it or the
				// "nodata" view.
				mGridView.setVisibility(View.GONE);
				productsTask = new ProductsRestAsyncTask(category_id, genericLoad);
				String url = productsTask.setupRequest();
				Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : "+url);
				productsTask.run(url);
			}
			else {
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		}
	}

	@Override
	public void setVariablesForDataSets() {
	}

	/**
	 * Prepares for a full reload. loadMore is false until a response sets it again, and clearing
	 * nextDataUrl restarts paging from the new first page. The adapter is dropped only when
	 * connected.
	 */
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if(mProductsGridViewAdapter!=null && haveNetConnection()) {
			haveNet = true;
			mProductsGridViewAdapter.clear();
			mProductsGridViewAdapter = null;
		}
		else {
			haveNet = haveNetConnection();
		}
		removePushExtras();
		nextDataUrl = "";
	}

	/**
	 * Picks one of four cached queries, depending on whether location_id and category_id are
	 * non-empty. converter runs twice, so mOfflineDataSet and the adapter each get their own list.
	 * The progress dialog and the refresh indicator are always ended, even after an exception.
	 */
	public void offlineListView() {
		Cursor c = null;
		haveNet = false;
		try {
			if(Utils.isNotEmpty(location_id)) {
				if(Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredProducts(category_id, location_id);
				}
				else {
					c = mDatabaseHelper.getFilteredProducts("", location_id);
				}
			}
			else {
				if(Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredProducts(category_id);
				}
				else {
					c = mDatabaseHelper.getFilteredProducts("");
				}
			}
			// With no cached rows, the error view is "nodata" if a connection exists and "nonet"
			// if not.
			if(c.getCount()>0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
				mGridView.setAdapter(mProductsGridViewAdapter);
				mGridView.setVisibility(View.VISIBLE);
				// The offline toast appears only when the user pulled to refresh.
				if(ptrTriggered) {
					showOfflineToast();
				}
			}
			else {
				if(haveNetConnection()) {
					handleExceptions(mView, offlineBody, loadingDialog, "nodata");
				}
				else {
					handleExceptions(mView, offlineBody, loadingDialog, "nonet");
				}
			}
			Utils.manageCursor(c);
			setCategoryIconVisibility();
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		}
		hideProgressDialog();
		mPullRefreshGridView.onRefreshComplete();
	}

	public int getRowLayout() {
		return R.layout.product_grid_item;
	}

	/**
	 * Captures category_id and generic when built. generic=true replaces the adapter and resets
	 * the scroll position; false appends the rows to the current adapter.
	 */
	private class ProductsRestAsyncTask extends AsyncTask {

		private String category_id;
		private final boolean generic;

		ProductsRestAsyncTask(final String category_id, final boolean generic) {
			super(getActivity(), false);
			this.category_id = category_id;
			this.generic = generic;
		}

		/**
		 * The parsed rows are posted to the UI thread before the database writes, so the grid
		 * doesn't wait on storage. deleteData removes the rows listed in mDeleteSet. On any
		 * exception isDataLoading is cleared so scrolling can retry, and "nonet" is shown.
		 */
		protected Void doInBackground (String... url) {
			Log("URL CALLED: "+url[0]);
			try {
				if(haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = 
							parseJSON(queryRESTurl(getActivity(), url[0], offlineBody, loadingDialog));
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Checked on the UI thread so a task cancelled after its fetch, for
							// example by a newer pull-down, cannot overwrite the grid.
							if (isCancelled()) return;
							onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");
					mDatabaseHelper.deleteData(mDeleteSet, "app_products");
				}else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							offlineListView();
						}
					});
				}

			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				handleExceptions(mView, offlineBody, loadingDialog, "nonet");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setCategoryIconVisibility();
		}

		@SuppressWarnings("unchecked")
		@Override public void onPrePostExecute (final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			try {
				if(mDataSet!=null) {
					// Replace or append. Initial load or retry (generic) builds a new adapter. A
					// scroll page (generic false, ptrTriggered false) adds each row. A pull-down
					// (ptrTriggered true) replaces the adapter.
					if((ptrTriggered || generic) && mProductsGridViewAdapter!=null) {
						mProductsGridViewAdapter.clear();
						mProductsGridViewAdapter = null;
					}
					if(mProductsGridViewAdapter==null) {
						mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, mDataSet, wantGPS, haveNet, gps);
						mGridView.setAdapter(mProductsGridViewAdapter);
					}
					else {
						if(!generic) {
							for(ConcurrentHashMap<String, String> item : mDataSet) {
								mProductsGridViewAdapter.add(item);
							}
						}
					}
					if(generic) {
						offlineBody.setVisibility(View.GONE);
					}
					// Once no more pages are expected, the footer is hidden, and a generic load
					// jumps back to the top.
					if(!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if(generic) {
							mGridView.setSelection(0);
						}
					}
				}
				mPullRefreshGridView.onRefreshComplete();
				hideProgressDialog();
				// A null data set skips the adapter work but still makes the grid visible. Only an
				// empty grid shows "nodata".
				if(mDataSet!=null && mProductsGridViewAdapter.getCount()==0) {
					mGridView.setVisibility(View.GONE);
					handleExceptions(mView, offlineBody, loadingDialog, "nodata");
				}
				else {
					mGridView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			// Cleared on every path, including after an exception, so paging is never left
			// blocked.
			isDataLoading = false;
		}

		/**
		 * Priority order: location_id, then category_id, then the children of parent_id when
		 * break_tree is "yes", then an unfiltered list. lat and lng stay 0 unless the intent has
		 * has_distance="yes". Example: location_id "7" with no distance gives
		 * base+"&lat=0.0&lng=0.0&location_id=7". If encoding fails before url is set, it returns
		 * "".
		 */
		@Override public String setupRequest () {
			String parentsCategories = "";
			String url = "";
			double latitude = 0, longitude = 0;
			try {
				if(getIntent().hasExtra("has_distance") && Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) 
						&& getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					latitude = gps.getLatitude();
					longitude = gps.getLongitude();
				}
				if(location_id.length()>0) {
					url = getBaseUrl("getproducts") + "&lat=" + latitude + "&lng=" + longitude + "&location_id=" + URLEncoder.encode(location_id, "UTF-8");
				}
				else if(Utils.isNotEmpty(category_id)) {
					String encodedCategoryId = URLEncoder.encode(category_id, "UTF-8");
					url = getBaseUrl("getproducts") + "&category_id=" + encodedCategoryId + "&lat=" + latitude + "&lng=" + longitude;
				}
				else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
					try {
						// If encoding fails, parentsCategories stays "" and childrens_of is sent
						// empty.
						parentsCategories = URLEncoder.encode(parent_id, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					url = getBaseUrl("getproducts") + "&childrens_of="+parentsCategories + "&lat=" + latitude + "&lng=" + longitude;
				}
				else {
					url = getBaseUrl("getproducts") + "&lat=" + latitude + "&lng=" + longitude;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return url;
		}
	} // End of ProductsRestAsyncTask

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
	}

	/**
	 * Opens the category popup from the spinner.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			showPopup(ProductsGridViewActivity.this);
		}
	};

	/**
	 * Cancelling both tasks makes their posted UI callbacks see isCancelled and skip touching the
	 * grid.
	 */
	@Override
	protected void onDestroy() {
		if(productsTask!=null) {
			productsTask.cancel(true);
		}
		if(loadMoreTask!=null) {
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

	/**
	 * On dismiss, the chosen name is looked up in the database for this location; "all categories"
	 * becomes the empty name. If rows are found, the first row's category_id becomes
	 * current_category_id, which turns paging off. Both tasks are cancelled, and a generic task is
	 * used only to call onPrePostExecute directly with the cached rows, with no network call. If
	 * nothing is found, the grid is left unchanged.
	 */
	private void showPopup(final ProductsGridViewActivity activity) {
		if(activity!=null) {
			try {
				Cursor c = mDatabaseHelper.getProductsCategoriesByLocationId(location_id);
				window = new CategoryPopup(activity, c);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {
						if(window!=null) {
							try {
								String name = window.getCategory();
								if(Utils.isNotEmpty(name)) {
									if(name.equalsIgnoreCase(getString(R.string.all_categories))) {
										current_category_id = "";
										name = "";
									}
									Logger.onChannel(Channel.DEBUG, "# CATEGORY NAME : "+name);
									Cursor parent = mDatabaseHelper.getProductsByLocationIdAndCategoryName(location_id, name);
									Logger.onChannel(Channel.DEBUG, "# FOUND "+parent.getCount()+" ELEMENTS.");
									@SuppressWarnings({ "unchecked" })
									final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = converter(parent);
									if(mDataSet!=null && mDataSet.size()>0) {
										mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) mDataSet.clone();
										String categoryId = mDataSet.get(0).get("category_id");
										current_category_id = categoryId;
										if(productsTask!=null) {
											productsTask.cancel(true);
										}
										if(loadMoreTask!=null) {
											loadMoreTask.cancel(true);
										}
										productsTask = new ProductsRestAsyncTask(categoryId, true);
										productsTask.onPrePostExecute(mDataSet);
										mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_products", "no");
										mDatabaseHelper.deleteData(mDeleteSet, "app_products");
										setCategoryIconVisibility();
									}
									Utils.manageCursor(parent);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				// The popup was given this cursor at construction, and it is handed to
				// manageCursor right after the popup is built.
				Utils.manageCursor(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The category spinner is shown only when the location has more than one category and
	 * isCategorised is false. Nothing here ever hides it again.
	 */
	private void setCategoryIconVisibility() {
		if(mDatabaseHelper!=null) {
			Cursor t = mDatabaseHelper.getProductsCategoriesByLocationId(location_id);
			if(t!=null && t.getCount()>1) {
				if(spinner!=null && !isCategorised) {
					spinner.setVisibility(View.VISIBLE);
				}
			}
			Utils.manageCursor(t);
		}
	}
}
