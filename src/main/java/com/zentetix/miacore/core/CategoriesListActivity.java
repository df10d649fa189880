/*
 * Shows a component's category list, fetched page by page from the "getcategories" REST endpoint
 * and cached in the local database, with the database used instead whenever there is no network or
 * a response cannot be parsed. Each CategoryRestAsyncTask requests one level: parseJSON runs off
 * the UI thread and sets the paging state (nextDataUrl, loadMore). onPrePostExecute then either
 * rebuilds the adapter or appends the new page to it. Tapping a category with children loads its
 * level and pushes a breadcrumb tab, while a leaf or tree-breaking category opens the component's
 * target activity. Tapping a breadcrumb tab reloads that level. The tasks, listeners and tab code
 * share the flags genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet, plus mParentId,
 * which each task's constructor overwrites.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesListActivity extends ZenteTixListActivity {
	protected Cursor cursor;
	/**
	 * Set true when the first loaded row carries both "childrens" and "break_category_tree". It
	 * decides tap handling, tab bar visibility and header removal, and nothing here sets it back
	 * to false.
	 */
	private boolean	isMulticategory;
	/**
	 * Set on the first row tap; from then on setTopTabBar stops resetting the tab bar to the lone
	 * Home tab.
	 */
	private boolean	isListItemClicked;
	/**
	 * Sent as the "hasicon" query parameter: "1" when the app setting says yes, otherwise "0".
	 */
	private String	hasIcon					= "0";
	protected String				hasDetails				= "";
	private CategoryArrayAdapter	categoryArrayAdapter;
	private CategoryRestAsyncTask	categoryTask, loadMoreTask;
	protected boolean				isHeaderTitleUpperCase;
	/**
	 * Parent id of the most recently constructed task; pull to refresh and load more request this
	 * level again.
	 */
	private String					mParentId				= "0";
	protected String				classPathName			= "";
	/**
	 * Breadcrumb entries (name and uniqueid) for the levels drilled into below Home. manageTabs
	 * appends to it, refreshTabs truncates it and tapping Home replaces it with an empty list.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>>	mTabDataSet	= new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Tab views returned by the last drill-down; getParentName reads a tab's name from here by the
	 * current tab index.
	 */
	private List<SingleTabView>		currentTabs				= new ArrayList<SingleTabView>();
	/**
	 * When true, multi-level lists get an extra first row that opens every item of the current
	 * level.
	 */
	private boolean					hasSeeAllRow			= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Builds the listeners and starts the first root-level load right after the base activity
		// is set up.
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			// The component extra picks the request parameter, the background image key and the
			// activity opened on leaf taps.
			component = getIntent().getStringExtra("component");
			hasDetails = getIntent().getStringExtra("hasDetailViewActivity");
			row = getRowLayout();
			
			// The setting counts only when present, non-empty and equal to "yes" in any case;
			// anything else leaves the see-all row off.
			if ( IPConstants.app_settings.containsKey("has_see_all_row") ){
				String hasSeeAll = IPConstants.getKeySafely("has_see_all_row");
				if ( Utils.isNotEmpty(hasSeeAll) ){
					if ( hasSeeAll.equalsIgnoreCase("yes") ){
						hasSeeAllRow = true;
					}
				}
			}
			
			if (IPConstants.app_settings.containsKey("app_std_category_level_has_icon")) {
				String hasImageValue = IPConstants.getKeySafely("app_std_category_level_has_icon");
				if ( Utils.isNotEmpty(hasImageValue) ){
					if (hasImageValue.equalsIgnoreCase("yes")) {
						hasIcon = "1";
					}
				}
			}
			if ( mappa != null ){
				mappa.setVisibility(View.INVISIBLE);
			}
			
			
			
			// Background key example: component "news" reads "app_custom_news_bg", while any
			// component containing "products" shares "app_custom_products_bg". No image is loaded
			// when the key is absent from the settings.
			if (!Utils.isEmpty(component)) {
				String backgroundImageKey = "";
				if (component.contains("products")) {
					backgroundImageKey = "app_custom_products_bg";
				} else {
					backgroundImageKey = "app_custom_" + component + "_bg";
				}
				if (IPConstants.app_settings.containsKey(backgroundImageKey)) {
					bgContainer.loadImage(IPConstants.getKeySafely(backgroundImageKey), true, null);
				}
			}
			
			// Retry always restarts at the root level "0" and cancels any running task first, so
			// only the new response fills the list. Without network it only records haveNet as
			// false.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (haveNetConnection()) {
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;
						if (offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						if (loadingDialog != null)
							showProgressDialog();
						if (categoryTask != null) {
							categoryTask.cancel(true);
						}
						categoryTask = new CategoryRestAsyncTask("0", genericLoad);
						categoryTask.run(categoryTask.setupRequest());
					} else {
						haveNet = false;
					}
				}
			});

			// Only single-level lists keep a header title; multi-level lists remove the header
			// once they are detected.
			if (!isMulticategory) {
				setTableHeaderTitle(component);
			}
			
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Marks the load as user-triggered, so an offline fallback shows a toast and
					// an empty result shows "nodata". resetParams runs before the task is built
					// because, offline, it blanks mParentId and the task then loads
					// offlineListView("").
					ptrTriggered = true;
					resetParams();
					if (categoryTask != null) {
						categoryTask.cancel(true);
					}
					categoryTask = new CategoryRestAsyncTask(mParentId, genericLoad);
					categoryTask.run(categoryTask.setupRequest());
				}
			});
			mPullRefreshListView.setBackgroundColor(Color.TRANSPARENT);
			
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						isListItemClicked = true;
						if (haveNetConnection()) {
							if (isMulticategory) {
								int removeExtraPosition = 0;
								if ( hasSeeAllRow ){
									removeExtraPosition = 1; //have see all row. getting the correct position
								}

								// addSeeAllMap puts the see-all entry first, so with it the row id
								// is one ahead of the category's index. Subtracting
								// removeExtraPosition realigns it, and positions below it
								// are handled by the see-all branch.
								if ( position >= removeExtraPosition ){
									// With the see-all offset removed, the id indexes the category
									// data. A row whose name, uniqueid, parent_id, childrens or
									// break_category_tree is empty does nothing when tapped.
									ConcurrentHashMap<String, String> map = getRowMap(NumberUtils.safeLongToInt(id) - removeExtraPosition);
	
									Boolean breakTree = false, isLastChild = false;
	
									String isBreakCategoryTree = map.get("break_category_tree");
									String childrens = map.get("childrens");
									String category = map.get("name");
									String parentId = map.get("parent_id");
									String uniqueId = map.get("uniqueid");
	
									if ( ((!Utils.isEmpty(isBreakCategoryTree)) && (!Utils.isEmpty(childrens)) && (!Utils.isEmpty(category))) && ((!Utils.isEmpty(parentId)) && (!Utils.isEmpty(uniqueId))) ){
										
										// break_category_tree "1" opens the target activity with
										// parent_id and break_tree "yes". Otherwise childrens "0"
										// marks a leaf, which opens with category_id and category.
										// Any other case drills down.
										if ( isBreakCategoryTree.equals("1") ) {
											breakTree = true;
											isLastChild = true;
										} 
										
										if ( childrens.equals("0") ){
											isLastChild = true;
										}
										
										
										// Drilling down pushes a breadcrumb tab, cancels both
										// tasks so a stale page cannot land in the new level, then
										// loads the tapped category's children with genericLoad
										// true so the adapter is rebuilt.
										if ( !isLastChild ) {
											ConcurrentHashMap<String, String> datMap = new ConcurrentHashMap<String, String>();
											datMap.put("name", category);
											datMap.put("uniqueid", uniqueId);
											
											currentTabs = manageTabs(datMap, parentId, "");
	
											if (categoryTask != null) {
												categoryTask.cancel(true);
											}
	
											if (loadMoreTask != null) {
												loadMoreTask.cancel(true);
											}
	
											genericLoad = true;
	
											categoryTask = new CategoryRestAsyncTask(uniqueId, genericLoad);
	
											categoryTask.run(categoryTask.setupRequest());
	
										} else {									
											Intent i = new Intent(CategoriesListActivity.this, Utils.getActivityByComponent(component));
											if ( breakTree ) {
												i.putExtra("break_tree", "yes");
												i.putExtra("parent_id", parentId);
											} else {
												i.putExtra("category_id", uniqueId);
												i.putExtra("category", category);
											}
											// The current extras, minus fromTabBar and
											// tutorial_key, are copied after the per-case extras,
											// so a key also present in them overwrites those
											// values. leaf_name and isChild are put afterwards and
											// always win.
											Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											i.putExtras(bundle);
	
											i.putExtra("leaf_name", category);
											i.putExtra("isChild", true);
	
											startActivity(i);
										}//else ends										
									}//if ends									
									
								}else{
									// the "see all" row opens the whole current level
									if ( hasSeeAllRow ){
										try {
											
											// parentIdString starts empty, so the derivation
											// always runs. Tab index 0 maps to root "0", and a
											// higher index takes parent_id from the first loaded
											// row; for example, if the shown rows have parent_id
											// "12", the target opens with parent_id "12". A
											// negative index leaves it empty.
											int index = getCurrentTabIndex();
											Log("Index: "+ index);
											
											String parentIdString = "";
											
											if ( Utils.isEmpty(parentIdString) ){
												
												if ( index > 0 ){
													parentIdString = getParentId(0);
												}else if ( index == 0 ){
													parentIdString = "0";
												}
												
											}		
											String parentName = getParentName(parentIdString);
											
											Log("Parent Id: "+parentIdString+" Index: "+ index +" Tab Name: "+parentName);
											
											Intent i = new Intent(CategoriesListActivity.this, Utils.getActivityByComponent(component));											
											i.putExtra("break_tree", "yes");
											i.putExtra("leaf_name", parentName);
											i.putExtra("parent_id", parentIdString);
											i.putExtra("component", component);
											
											Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											i.putExtras(bundle);
	
											startActivity(i);
											
										} catch (ItemNotFoundException e) {
											e.printStackTrace();
										}
									}//if ends
								}

							} else {
								// Single-level lists pass only the category name plus
								// category_type true to the target activity.
								if (Utils.isNotEmpty(component)) {
									String category = getRowMap(NumberUtils.safeLongToInt(id)).get("name");
									Intent i = new Intent(CategoriesListActivity.this, Utils.getActivityByComponent(component));
									i.putExtra("category", category);
									Bundle bundle = getIntent().getExtras();
									bundle.remove("fromTabBar");
									bundle.remove("tutorial_key");
									i.putExtras(bundle);

									i.putExtra("category_type", true);

									startActivity(i);
								}
							}
						} else {
							if (isMulticategory) {
								if ( position >= 0 ){
									// No see-all offset is subtracted here, because
									// offlineListView builds its adapter without addSeeAllMap.
									ConcurrentHashMap<String, String> map = getRowMap(NumberUtils.safeLongToInt(id));
	
									Boolean breakTree = false, isLastChild = false;
	
									String isBreakCategoryTree = map.get("break_category_tree");
									String childrens = map.get("childrens");
									String category = map.get("name");
									String parentId = map.get("parent_id");
									String uniqueId = map.get("uniqueid");
	
									// Unlike the online branch, an empty name is allowed and
									// break_category_tree is checked before childrens; the leaf
									// intent also lacks the category and isChild extras.
									if ( (!Utils.isEmpty(isBreakCategoryTree)) && (!Utils.isEmpty(childrens)) && (!Utils.isEmpty(parentId)) && (!Utils.isEmpty(uniqueId)) ){
										if (isBreakCategoryTree.equals("1")) {
											breakTree = true;// break tree
											isLastChild = true;
										} else {
											if (childrens.equals("0")) {
												isLastChild = true;
											}
										}
	
										if ( !isLastChild ) {
	
											 ConcurrentHashMap<String, String> datMap = new ConcurrentHashMap<String, String>();
											 datMap.put("name", category);
											 datMap.put("uniqueid", uniqueId);
											 currentTabs = manageTabs(datMap, parentId, "");
	
											 if (categoryTask != null) {
											 categoryTask.cancel(true);
											 }
	
											 if (loadMoreTask != null) {
											 loadMoreTask.cancel(true);
											 }
											
											 genericLoad = true;
											
											 categoryTask = new CategoryRestAsyncTask(uniqueId, genericLoad);
											 categoryTask.run(categoryTask.setupRequest());
										 } else {
											 Intent i = new Intent(CategoriesListActivity.this,
											 Utils.getActivityByComponent(component));
											
											 if (breakTree) {
												 i.putExtra("break_tree", "yes");
												 i.putExtra("parent_id", parentId);
											 } else {
												 i.putExtra("category_id", uniqueId);
											 }
											
											 Bundle bundle = getIntent().getExtras();
											 bundle.remove("fromTabBar");
											 bundle.remove("tutorial_key");
											 i.putExtras(bundle);
	
											 i.putExtra("leaf_name", category);
											
											 startActivity(i);
										 }	
										
									}
									
								}
							} else {
								// Offline single-level taps do not navigate; they only show the
								// offline toast.
								showOfflineToast3();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Loading more only happens while this state is not idle, so layout passes
					// alone never fetch a page.
					mCurrentScrollState = scrollState;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
					// When every row fits on screen there is nothing to page into, so the footer
					// is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// Fires when the last visible row is the last row: with total 20, first 12 and
					// visible 8, 12+1+8=21>20 triggers, while first 11 gives 20 and does not.
					// isDataLoading stops a second page request until the current one finishes.
					if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount && !isDataLoading) {
						if (mCurrentScrollState != SCROLL_STATE_IDLE) {
							// genericLoad false makes onPrePostExecute append this page instead of
							// rebuilding the adapter.
							genericLoad = false;
							try {
								if (loadMore && haveNetConnection()) {
									haveNet = true;
									try {											
										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
										// "EOF" is the marker parseJSON writes when there is no
										// further page.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;
											if (loadMoreTask != null) {
												loadMoreTask.cancel(true);
											}
											// The load-more task fetches nextDataUrl as given
											// rather than building a request from setupRequest;
											// passing mParentId keeps that field unchanged.
											loadMoreTask = new CategoryRestAsyncTask(mParentId, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}
										tableFooter.setVisibility(View.VISIBLE);
									} catch (RejectedExecutionException ex) {

										tableFooter.setVisibility(View.GONE);
									} catch (Exception ex) {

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

			});
			// First load: cancel leftovers and request the root level "0", or read it from the
			// database when offline or a load is already in progress.
			genericLoad = true;
			ptrTriggered = false;
			if (categoryTask != null) {
				categoryTask.cancel(true);
			}
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			
			categoryTask = new CategoryRestAsyncTask("0", genericLoad);
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until the task's result makes it visible.
				mListView.setVisibility(View.GONE);
				categoryTask.run(categoryTask.setupRequest());
			} else {
				offlineListView("0");
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			hideProgressDialog();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			hideProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
		}
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray) {
	}

	/**
	 * Resets the paging state and drops the adapter when online, so that the
	 * list is reloaded from scratch (used by pull to refresh).
	 */
	@Override
	public void resetParams() {
		// Clearing loadMore and nextDataUrl stops scroll paging until the next parsed response
		// sets them again.
		genericLoad = loadMore = false;
		if (haveNetConnection()) {
			haveNet = true;
			if (null != categoryArrayAdapter) {
				categoryArrayAdapter.clear();
				categoryArrayAdapter = null;
			}
		} else {
			// With no network, the blank parent id makes the refresh task fall back
			// to offlineListView(""). That call then derives the parent from the current tab.
			mParentId = "";
			haveNet = false;
		}
		nextDataUrl = "";
	}

	/**
	 * This method has been called to populate the list row from db cursor for
	 * if no internet connection has been found
	 * 
	 * @param parentIdString
	 */
	public void offlineListView(String parentIdString) {
		try {			
			
			// Shows or hides the breadcrumb bar, depending on whether the list is known to be
			// multi-level.
			setTopTabBar();
			int index = getCurrentTabIndex();
			Log("Index: " + index);

			// An empty parent id is derived from the current tab: index 0 gives "0" and a higher
			// index takes the first loaded row's parent_id. A negative index leaves it empty, and
			// the database query below is then skipped.
			if (Utils.isEmpty(parentIdString)) {

				if (index > 0) {
					parentIdString = getParentId(0);
				} else if (index == 0) {
					parentIdString = "0";
				}

			}

			String parentName = getParentName(parentIdString);
			Log("Parent Id offlineListView: " + parentIdString + " Index: " + index + " Tab Name: " + parentName);

			haveNet = false;

			if (!Utils.isEmpty(component) && Utils.isNotEmpty(parentIdString)) {
				// Reads the cached rows of this component under the given parent from the local
				// database.
				Cursor rootCursor = mDatabaseHelper.getRootCategoris(component, parentIdString);

				if (rootCursor.getCount() > 0) {
					offlineBody.setVisibility(View.GONE);

					mOfflineDataSet = converter(rootCursor);

					if (mOfflineDataSet != null && mOfflineDataSet.size() > 0) {
						ConcurrentHashMap<String, String> map = mOfflineDataSet.get(0);
						// Offline detection needs a non-empty break_category_tree value, while
						// parseJSON only checks that the keys exist.
						if (map.containsKey("childrens") && map.containsKey("break_category_tree")) {

							String breakcategoryTree = map.get("break_category_tree");
							if (Utils.isNotEmpty(breakcategoryTree)) {
								isMulticategory = true;
							}
						}
					}

					// The offline adapter never gets the see-all row; the offline tap branch
					// relies on this when it uses ids unshifted.
					categoryArrayAdapter = new CategoryArrayAdapter(getActivity(), row, mOfflineDataSet);

					mListView.setAdapter(categoryArrayAdapter);

					// The footer is detached when it is hidden and no page is pending; a failed
					// removal is ignored.
					if (tableFooter.getVisibility() == View.GONE && !loadMore) {

						try {
							mListView.removeFooterView(tableFooter);
						} catch (Exception e) {
							;
						}
					}

					if (isMulticategory) {
						if (tableHeader != null) {
							if (mListView.getHeaderViewsCount() > 0) {
								try {
									mListView.removeHeaderView(tableHeader);
								} catch (Exception e) {
									;
								}
							}
						}
					}
					mListView.setVisibility(View.VISIBLE);

					// The offline toast appears only when pull to refresh led here, not on first
					// entry.
					if (ptrTriggered) {
						showOfflineToast3();
					}

				} else {
					// An empty cache shows "nodata" if the network is back, otherwise "nonet".
					if (haveNetConnection())
						handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
					else
						handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
				}

				// The cursor is released whether or not it had rows.
				Utils.manageCursor(rootCursor);
			}
		} catch (ItemNotFoundException e) {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			e.printStackTrace();
		}
		// The dialog and the refresh indicator are stopped on every path, including the not-found
		// path.
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void offlineListView() {
		// The empty parent id makes the overload derive the level from the current tab.
		offlineListView("");
	}

	/**
	 * Each instance requests one category level; doInBackground gets the request URL as its first
	 * parameter.
	 */
	private class CategoryRestAsyncTask extends AsyncTask {

		String	parentId;

		/**
		 * Every task overwrites mParentId, including the load-more task, which passes mParentId. Pull to
		 * refresh reloads whichever level the last constructed task named.
		 */
		CategoryRestAsyncTask(String parentId, boolean genericLoad) {
			super(CategoriesListActivity.this.getActivity(), false);
			this.parentId = parentId;
			mParentId = parentId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Every request, page loads included, hides the list and shows progress until
			// onPrePostExecute finishes.
			mListView.setVisibility(View.GONE);
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... params) {
			Log("URL CALLED: " + params[0]);
			if (haveNet) {
				// Parsing runs on the background thread. The result goes into the shared
				// mOnlineDataSet, which getParentId and getTabDataByUniqueID later read.
				mOnlineDataSet = parseJSON(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A task cancelled after parsing, for example by a newer tap, does not
						// touch the list, so an older level cannot overwrite the new one.
						if (isCancelled()) return;
						onPrePostExecute(mOnlineDataSet);
					}
				});
				// The cache is updated after the UI work is posted: returned rows are upserted
				// into app_categories and the ids listed under "deleted" are removed.
				mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_categories", "YES");
				mDatabaseHelper.deleteData(mDeleteSet, "app_categories");
				
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Without network, the task shows its own level from the database instead.
						offlineListView(parentId);
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
			try {
				setTopTabBar();
				if (dataSet != null) {

					// A fresh level or a pull to refresh drops the adapter so the rows are
					// rebuilt; a load-more page keeps it and is appended.
					if (ptrTriggered || genericLoad) {
						if (null != categoryArrayAdapter) {
							categoryArrayAdapter.clear();
							categoryArrayAdapter = null;
						}
					}

					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminatedData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					
					//check and add see all row settings, and refresh data	
					eliminatedData = (categoryArrayAdapter == null) ? addSeeAllMap(dataSet) : dataSet; 
				
					if (categoryArrayAdapter == null) {
					
						categoryArrayAdapter = new CategoryArrayAdapter(getActivity(), row, eliminatedData);
						mListView.setAdapter(categoryArrayAdapter);
					} else {
						
						Iterator iter = eliminatedData.iterator();
						while (iter.hasNext()) {
							categoryArrayAdapter.add((ConcurrentHashMap<String, String>) iter.next());
						}
					}

					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}

					// Multi-level lists use the breadcrumb bar instead of the header title, so the
					// header is detached.
					if (isMulticategory) {
						if (tableHeader != null) {
							if (mListView.getHeaderViewsCount() > 0) {
								mListView.removeHeaderView(tableHeader);
							}
						}
					}
					// With no further page the footer is hidden, and a fresh level scrolls back to
					// the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad)
							mListView.setSelection(0);
					}

				} else {
					// A null data set means parsing failed, so the cached level is shown instead.
					offlineListView(parentId);
				}

				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();

				if (tableFooter.getVisibility() == View.GONE && !loadMore) {

					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						;
					}
				}

				// A page load that brings nothing keeps the rows already shown.
				if (((dataSet == null) || (dataSet.size() == 0)) && (genericLoad || ptrTriggered))
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				else
					mListView.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
				hideProgressDialog();
				// isDataLoading is cleared on both the error and the normal path, so the scroll
				// listener can request the next page.
				isDataLoading = false;
			}

			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			// Example: component "news", parent "12" and icons on give the base URL plus
			// "&component=news&parent_id=12&hasicon=1&client=android".
			return getBaseUrl("getcategories") + "&component=" + component + "&parent_id=" + parentId + "&hasicon=" + hasIcon + "&client=android";
		}

	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator rootIterator = jsonObject.keys();
			String key;
			// Resetting this first means a response without "next" leaves it empty, which the
			// paging check below turns into "EOF".
			nextDataUrl = "";
			while (rootIterator.hasNext()) {
				key = (String) rootIterator.next();
				if (key.equalsIgnoreCase("data")) {
					JSONArray jsonDataArray = jsonObject.getJSONArray("data");
					for (int arrIndex = 0; arrIndex < jsonDataArray.length(); arrIndex++) {
						JSONObject dataSubObject = jsonDataArray.getJSONObject(arrIndex);
						Iterator valIterator = dataSubObject.keys();
						ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
						String keyName;
						while (valIterator.hasNext()) {
							keyName = (String) valIterator.next();
							// Icons are skipped in this pass and filled in by the second parse
							// below.
							if ( keyName.equalsIgnoreCase("icon") ){
							}else{
								map.put(keyName, dataSubObject.optString(keyName));
							}
							// The check runs after each key of the first object, so
							// isMulticategory turns true once both keys have been read.
							if (arrIndex == 0) {
								// the first object tells whether this view is single or multi category
								if (map.containsKey("childrens") && map.containsKey("break_category_tree")) {
									isMulticategory = true;
								}
							}
						}

						dataSet.add(map);
					}
				}

				if (key.equals("adv_settings")) {
					JSONObject adObject = jsonObject.getJSONObject("adv_settings");
					Iterator adIterator = adObject.keys();
					String keyName;
					while (adIterator.hasNext()) {
						keyName = (String) adIterator.next();
						String value = adObject.optString(keyName);
						// Empty advertising values are stored as "" before setAd applies the map.
						if (Utils.isEmpty(value)) {
							adMap.put(keyName, "");
						} else {
							adMap.put(keyName, value);
						}
					}
					setAd();
				} else if (key.equalsIgnoreCase("next")) {
					nextDataUrl = jsonObject.optString("next");
				} else if (!loadMore && key.equalsIgnoreCase("deleted")) {
					if (mDeleteSet != null)
						mDeleteSet.clear();
					JSONArray jsonDataArray = jsonObject.getJSONArray("deleted");
					for (int arrayIndex = 0; arrayIndex < jsonDataArray.length(); arrayIndex++) {
						String uniqueId = jsonDataArray.optString(arrayIndex);
						mDeleteSet.add(uniqueId);
					}
				}
			}
			// Paging continues only when more than 9 rows came back together with a real next URL.
			// For example, 10 rows plus a next URL set loadMore, while 9 rows force nextDataUrl to
			// "EOF" and stop scroll loading.
			sizeLimit = dataSet.size();
			if ((sizeLimit > 9) && (Utils.isNotEmpty(nextDataUrl)) && (!nextDataUrl.equalsIgnoreCase("EOF"))) {
				// have next data
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

			// re-parse with the unicode escape prefixes stripped to read the icon values
			jsonObject = new JSONObject(json.replace("\\u", ""));
			rootIterator = jsonObject.keys();
			while (rootIterator.hasNext()) {
				key = (String) rootIterator.next();

				if (key.equalsIgnoreCase("data")) {
					JSONArray jsonDataArray = jsonObject.getJSONArray(key);
					for (int arrIndex = 0; arrIndex < jsonDataArray.length(); arrIndex++) {
						JSONObject dataSubObject = jsonDataArray.getJSONObject(arrIndex);
						Iterator valIterator = dataSubObject.keys();
						String keyName;
						// Icons are matched to the first-pass maps by array position, so both
						// parses must list the data objects in the same order.
						if (dataSet.size() > 0) {
							ConcurrentHashMap<String, String> map = dataSet.get(arrIndex);
							while (valIterator.hasNext()) {
								keyName = (String) valIterator.next();
								if (keyName.equalsIgnoreCase("icon")) {
									map.put(keyName, dataSubObject.optString(keyName));
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any parse error returns null, which makes onPrePostExecute fall back to the
			// database.
			dataSet = null;
		}
		return dataSet;
	}

	@Override
	protected void onDestroy() {
		
		// Cancelling both tasks makes their posted UI runnables return early after the activity is
		// gone.
		if (categoryTask != null) {
			categoryTask.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public int getRowLayout() {
		return R.layout.category_list_row;
	}

	@Override
	public float getDensity() {
		return getActivity().getResources().getDisplayMetrics().density;
	}

	/**
	 * Until a row has been tapped, each load resets the multi-level tab bar to only Home.
	 */
	private void setTopTabBar() {
		if (isMulticategory) {
			tabIndicatorLayout.setVisibility(View.VISIBLE);
			if (!isListItemClicked) {
				setOnlyHomeTab();
			}
		} else {
			tabIndicatorLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Adds the see-all row only when the list is multi-level and the setting is on: a new list
	 * with the see-all entry first, followed by every loaded row. If building the list fails,
	 * whatever was built so far is returned.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> addSeeAllMap(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		
		if ( (isMulticategory) && (hasSeeAllRow) ){
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();	
			
			try {
				//adding see all row for catergory
				ConcurrentHashMap<String, String> datMap = new ConcurrentHashMap<String, String>();
				datMap.put("name", getString(R.string.all_categories) );
				datMap.put("icon", IPConstants.getKeySafely("category_see_all_row_icon_char") );
				datMap.put("color", IPConstants.getKeySafely("category_see_all_row_icon_color") );		
				
				newDataSet.add(datMap);
				
				for ( ConcurrentHashMap<String, String> map : dataSet ){
					newDataSet.add(map);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return newDataSet;
		}else{
			return dataSet;
		}
		
	}
	
	// ########################################################** TABS
	// RELATED**########################################################
	
	public String getParentName(String parentId){
		// An empty parent id or an empty tab list gives "". Tab index 0 or below names the
		// component, with any "products" component reported as "products", and a higher index
		// takes that breadcrumb tab's name.
		if ( (Utils.isNotEmpty(parentId)) && (currentTabs.size() > 0) ){
			int index = getCurrentTabIndex();
			if ( index > 0 ){
				SingleTabView tabView = currentTabs.get(index);
				return tabView.getTabName();
			
			}else{
				return (component.contains("products"))? "products": component;
			}
			
		}else{
			return "";
		}
		
	}
	
	private int getCurrentTabIndex(){
		// Shifts the tab widget's current index down by one; callers test the result for 0 and for
		// values above it.
		return dynamicTab.getCurrentTabIndex()-1;
	}
	
	/**
	 * Searches the online set when it has rows and the offline set otherwise; the last entry whose
	 * uniqueid matches, ignoring case, is returned. No match gives an empty map.
	 */
	public ConcurrentHashMap<String, String> getTabDataByUniqueID(String uniqueId) throws ItemNotFoundException{
		ConcurrentHashMap<String, String> mapData = new ConcurrentHashMap<String, String>();
		try {
		
			if( ((mOfflineDataSet == null || mOfflineDataSet.size() == 0))  && ((mOnlineDataSet == null || mOnlineDataSet.size() == 0)) ){
				throw new ItemNotFoundException();
			}

			if ( mOnlineDataSet != null && mOnlineDataSet.size() > 0 ){
				for (ConcurrentHashMap<String, String> map : mOnlineDataSet){
					if ( map.get("uniqueid").equalsIgnoreCase(uniqueId) ){
						mapData = map;
					}
				}
			}else{
				for (ConcurrentHashMap<String, String> map : mOfflineDataSet){
					if ( map.get("uniqueid").equalsIgnoreCase(uniqueId) ){
						mapData = map;
					}
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapData;
	}
	
	/**
	 * Returns parent_id of the row at the given position, preferring online data.
	 * ItemNotFoundException is rethrown when both sets are empty, while other errors, such as an
	 * out-of-range index, leave the map empty and return null.
	 */
	private String getParentId(int index) throws ItemNotFoundException{
		ConcurrentHashMap<String, String> mapData = new ConcurrentHashMap<String, String>();
		try {
		
			if( ((mOfflineDataSet == null || mOfflineDataSet.size() == 0))  && ((mOnlineDataSet == null || mOnlineDataSet.size() == 0)) ){
				throw new ItemNotFoundException();
			}

			if ( mOnlineDataSet != null && mOnlineDataSet.size() > 0 ){
				mapData = mOnlineDataSet.get(index);
			}else{
				mapData = mOfflineDataSet.get(index);
			}
		
		} catch (ItemNotFoundException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapData.get("parent_id");
	}
	
	
	/**
	 * A root-level entry (pid "0") produces Home plus that entry, unless fromSelectedTab is
	 * non-empty, which shows Home alone and records nothing. Deeper entries produce Home, the
	 * recorded breadcrumbs deduplicated by name, and then the new entry. Example: tapping root
	 * "Food" and then its child "Pizza" builds Home, Food, Pizza. The last tab is always selected
	 * and the indicator moves to it.
	 */
	private List<SingleTabView> manageTabs(ConcurrentHashMap<String, String> map, String pid,String fromSelectedTab){
		List<SingleTabView> currentTabs_ = new ArrayList<SingleTabView>();
		List<Object> tabs = new ArrayList<Object>();
		
		
		try {
			
			if ( pid.equalsIgnoreCase("0")){		
				if ( Utils.isNotEmpty(fromSelectedTab) ){
					tabs.add(getHomeTab());
				}else{
					tabs.add(getHomeTab());
					tabs.add(map);
					mTabDataSet.add(map);	
				}		

			}else{
				
				tabs.add(getHomeTab());
				
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> set = 
						ManipulateDataSets.eliminateDuplicates(mTabDataSet, "name");
				
				Log("TABBAR: "+mTabDataSet.toString());
				Log("TABBAR: "+set.toString());
				
				for (ConcurrentHashMap<String, String> mapData :set){
					tabs.add(mapData);
				}
				 
				tabs.add(map);
				mTabDataSet.add(map);
			}
			
			currentTabs_ = dynamicTab.addTabs(tabs);
			int size = currentTabs_.size();
			
			if ( size > 0 ){
				for ( int index = 0; index < size; index++ ) {
					SingleTabView tabView = currentTabs_.get(index);
					tabView.setOnClickListener(tabClickListener);
					
					if ( index == size-1 ) {
						
						TabIndicatorView tabIndicatorView = (TabIndicatorView)dynamicTab.findViewById(R.id.tivIndictor);
						tabIndicatorView.setTabByIndex(index);
						tabView.setSelected(true);
						
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentTabs_;
	}
	
	
	/**
	 * Keeps only the first size recorded breadcrumbs and rebuilds the bar from them with Home
	 * first; for example, size 2 turns Food, Pizza, Veg into Home, Food, Pizza.
	 */
	private List<SingleTabView> refreshTabs(int size){
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDesiredTabDataSet 
					= new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		
		mDesiredTabDataSet.addAll(mTabDataSet);
		
		mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();		
		mTabDataSet.addAll(eliminateTabs(mDesiredTabDataSet, size));			
		
		List<SingleTabView> currentTabs_ = new ArrayList<SingleTabView>();
		List<Object> tabs = new ArrayList<Object>();
		
		try {
			
				tabs.add(getHomeTab());
				
				for (ConcurrentHashMap<String, String> mapData :mTabDataSet){
					tabs.add(mapData);
				}
				
			
			currentTabs_ = dynamicTab.addTabs(tabs);
			int tsize = currentTabs_.size();
			
			if ( tsize > 0 ){
				for ( int index = 0; index < tsize; index++ ) {
					SingleTabView tabView = currentTabs_.get(index);
					tabView.setOnClickListener(tabClickListener);
					
					if ( index == tsize-1 ) {
						
						TabIndicatorView tabIndicatorView = (TabIndicatorView)dynamicTab.findViewById(R.id.tivIndictor);
						tabIndicatorView.setTabByIndex(index);
						tabView.setSelected(true);
						
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentTabs_;
	}
	
	/**
	 * Copies the first size entries in order; size must not exceed the number of entries.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateTabs(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> set, int size){
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTRunningSet = 
					new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
			for ( int index = 0; index < size;index++ ){
				mTRunningSet.add(set.get(index));
			}
		return mTRunningSet;
	}
	
    /**
     * The click listener treats the "Home" id, compared ignoring case, as the root tab.
     */
    private ConcurrentHashMap<String, String> getHomeTab(){
    	ConcurrentHashMap<String, String> map  = new ConcurrentHashMap<String, String>(); 
		map.put("name", "Home");
		map.put("uniqueid", "Home");
		return map;
    }
    
    /**
     * The non-empty third argument makes manageTabs show only Home without recording a breadcrumb.
     */
    private void setOnlyHomeTab(){
    	ConcurrentHashMap<String, String> homeTabDataMap = getHomeTab();
		manageTabs(homeTabDataMap, "0","home");
    }
	  
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				SingleTabView atv = (SingleTabView) view;
				// The view tag holds the tab's position as a string; a value that is not a number
				// ends in the catch below.
				int currentSelectedItemIndex = Integer.valueOf((String) atv.getTag());

				String catId = ((String) atv.getTag(R.id.id));
				ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();

				// Home (or a tab with no id) clears every breadcrumb and reloads the root. Any
				// other tab truncates the breadcrumbs to its position and reloads that category's
				// level as a fresh list.
				if (Utils.isEmpty(catId) || catId.equalsIgnoreCase("home")) {
					setOnlyHomeTab();
					mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
					
					genericLoad = true;
					categoryTask = new CategoryRestAsyncTask("0", genericLoad);
					categoryTask.run(categoryTask.setupRequest());
				
				}else{
					refreshTabs(currentSelectedItemIndex);
					genericLoad = true;
					categoryTask = new CategoryRestAsyncTask(catId, genericLoad);
					categoryTask.run(categoryTask.setupRequest());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};
}
