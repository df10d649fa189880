/*
 * Shows a list of events fetched page by page from a REST endpoint, and falls back to rows stored
 * in the local database when there is no network. onCreate reads location_id and calls
 * onCreateContentView, which wires the retry, pull-to-refresh, row-tap, scroll and category-popup
 * listeners and then starts the first load or shows the offline list. EventsRestAsyncTask builds
 * the request URL in setupRequest, fetches and parses in doInBackground, hands the rows to
 * onPrePostExecute on the UI thread and writes them to the "app_events" table. The shared flags
 * genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet decide whether results replace
 * the adapter or are added to it. Only the tasks currently held in eventAsyncTask or loadMoreTask
 * may update the list.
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

/**
 * The Events List View
 *
 * <code>EventsListActivity</code> displays Events, allows filtering.
 *
 */
public final class EventsListActivity extends ZenteTixListActivity {

	/* GLOBAL VARIABLES/DATA DECLARATIONS */
	private String current_category_id = "";
	/**
	 * eventAsyncTask serves first loads, retries, pull-to-refresh and category changes, and
	 * loadMoreTask serves page loads. Each is cancelled before it is replaced, and a task that
	 * neither field holds any more has its results dropped before they reach the list.
	 */
	private EventsRestAsyncTask eventAsyncTask, loadMoreTask;
	private EventsArrayAdapter mEventsArrayAdapter;
	private String request_type = null;

	/**
	 * Empty when the intent carries no "location_id". It is read by setupRequest, the offline
	 * queries and the category popup query.
	 */
	private String location_id = "";

	/* GENERIC METHODS */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils.getBundleValue is called twice, once to test for null and once to read the value.
		// This runs before onCreateContentView because the first request URL and the offline query
		// both read location_id.
		location_id = (Utils.getBundleValue(getIntent(), "location_id") != null) ? Utils
				.getBundleValue(getIntent(), "location_id").toString() : "";

		// FIRE UP CREATION OF VIEW CONTENT
		onCreateContentView();

		hideProgressDialog();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreateContentView() {
		try {

			// row is the layout id that every EventsArrayAdapter built in this class receives.
			row = getRowLayout();

			// The custom background is loaded only when app_settings holds the key, so apps
			// without it keep the default background.
			if (IPConstants.app_settings.containsKey("app_custom_events_bg")) {
				this.bgContainer.loadImage(
						IPConstants.getKeySafely("app_custom_events_bg"), true,
						null);
			}
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry rechecks the network and sets up a first load (genericLoad true,
					// ptrTriggered false), so onPrePostExecute rebuilds the adapter and scrolls
					// back to the top.
					haveNet = haveNetConnection();

					genericLoad = true;
					ptrTriggered = false;
					if (offlineBody != null)
						offlineBody.setVisibility(View.GONE);
					showProgressDialog();
					if (eventAsyncTask != null)
						eventAsyncTask.cancel(true);
					eventAsyncTask = new EventsRestAsyncTask(categoryName,
							genericLoad);
					// setupRequest returns an empty string if URL encoding fails, and that empty
					// URL is still passed to run.
					String get_url = eventAsyncTask.setupRequest();
					Logger.onChannel(Channel.DEBUG,
							"# CALLING EVENTS WITH URL : " + get_url);
					eventAsyncTask.run(get_url);
				}
			});

			this.setTableHeaderTitle("events");

			// ================================= PULL TO REFRESH L I S T E N E R
			// ================================
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Pull-to-refresh clears the chosen category and sets ptrTriggered
							// before resetParams. resetParams turns genericLoad off, but the
							// results still rebuild the adapter because ptrTriggered is true.
							current_category_id = "";

							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							ptrTriggered = true;
							resetParams();

							if (eventAsyncTask != null)
								eventAsyncTask.cancel(true);
							eventAsyncTask = new EventsRestAsyncTask(
									categoryName, genericLoad);
							String getUrl = eventAsyncTask.setupRequest();
							Logger.onChannel(Channel.DEBUG,
									"# CALLING EVENTS WITH URL : " + getUrl);
							eventAsyncTask.run(getUrl);
						}
					});
			// ============================================ L I S T V I E W
			// L I S T E N E R
			// ===================================================
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// The row id is narrowed to an int and mapped to a unique id. When that id
						// is empty the tap does nothing.
						String uid = getUniqueId(NumberUtils
								.safeLongToInt(id));

						// GET DATA METHOD FOR EACH ROW,
						// AND PASS DATA DOWN TO NEW ACTIVITY CLASS
						// UNIQUE ID = FOREIGN KEY
						Intent to_detail = null;
						if (StringUtils.isNotEmpty(uid)) {
							// The detail screen's class is looked up by name through the
							// Controller factory instead of being referenced directly.
							to_detail = new Intent(
									EventsListActivity.this,
									Factory.of(Controller.class)
											.getControllerClass(
													"EventDetailViewController"));

							
							to_detail.putExtra("uniqueid", uid);
							
							to_detail.putExtra("adMap", adMap);

							to_detail.putExtra("isChild", true);

							// Each of the three values is found in order: this activity's intent
							// extras first, then the JSON inside controller_args, then the copies
							// saved in AppPreference. Every value found is passed to the detail
							// intent and saved again, so a later screen can fall back on it.
							Object controller_args = null;
							Object context_args = null;
							Object legacy_args = null;

							try {
								controller_args = Utils
										.getBundleValue(getActivity()
												.getIntent(), "controller_args");
								context_args = Utils.getBundleValue(
										getActivity().getIntent(),
										"context_args");
								legacy_args = Utils.getBundleValue(getActivity()
										.getIntent(), "legacy_args");
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "
												+ ((controller_args != null) ? controller_args
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 1 IN context_args : "
												+ ((context_args != null) ? context_args
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "
												+ ((legacy_args != null) ? legacy_args
														.toString() : "<null>"));
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								if (controller_args != null) {
									// If the JSON parse fails, parsedArgs stays null and the two
									// get calls below throw and are caught, so the values read
									// from the intent are kept. If the parse succeeds, a missing
									// key overwrites the earlier value with null. For example,
									// {"context_args":"x"} gives context_args "x" and makes
									// legacy_args null, so legacy_args then falls back to
									// AppPreference.
									LinkedTreeMap<String, Object> parsedArgs = null;
									try {
										parsedArgs = (LinkedTreeMap<String, Object>) JSONParser
												.getInstance()
												.parse((controller_args
														.toString()),
														LinkedTreeMap.class);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										context_args = parsedArgs
												.get("context_args");
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										legacy_args = parsedArgs
												.get("legacy_args");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "
												+ ((controller_args != null) ? controller_args
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 2 IN context_args : "
												+ ((context_args != null) ? context_args
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "
												+ ((legacy_args != null) ? legacy_args
														.toString() : "<null>"));
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Values still null after the intent and the JSON are taken from the
							// last values saved in AppPreference.
							if (controller_args == null)
								controller_args = AppPreference
										.getInstance(
												EventsListActivity.this)
										.getString("controller_args");

							if (context_args == null)
								context_args = AppPreference.getInstance(
										EventsListActivity.this).getString(
										"context_args");

							if (legacy_args == null)
								legacy_args = AppPreference.getInstance(
										EventsListActivity.this).getString(
										"legacy_args");

							// Each value is written into the detail intent as a string and also
							// saved to AppPreference for later screens.
							if (controller_args != null) {
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : PASSING IN controller_args : "
												+ controller_args.toString());
								Utils.copyBundleValue("controller_args",
										controller_args.toString(), to_detail);
								AppPreference.getInstance(
										EventsListActivity.this).putString(
										"controller_args",
										controller_args.toString());
							}

							if (context_args != null) {
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : PASSING IN context_args : "
												+ context_args.toString());
								Utils.copyBundleValue("context_args",
										context_args.toString(), to_detail);
								AppPreference.getInstance(
										EventsListActivity.this).putString(
										"context_args",
										context_args.toString());
							}

							if (legacy_args != null) {
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : PASSING IN legacy_args : "
												+ legacy_args.toString());
								Utils.copyBundleValue("legacy_args",
										legacy_args.toString(), to_detail);
								AppPreference.getInstance(
										EventsListActivity.this).putString(
										"legacy_args",
										legacy_args.toString());
							}

							startActivity(to_detail);

							// The ad request runs only after a detail screen has started, and only
							// when the third ad flag is set and an ad manager exists.
							if (adBools[2]) {
								// request ad
								if (mManager != null)
									mManager.requestAdAndShow(2000L);
							}
						}

					} catch (ItemNotFoundException e) {
						// DON'T WANT TO BREAK THE UI FOR SUCH MINOR REASONS...
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// ====================================================
			// LISTVIEW ON SCROLL LISTENER
			// ====================================================
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// When every row fits on screen there is nothing further to scroll to, so the
					// footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// This fires once the visible window reaches the last row. For example, with
					// 20 rows and 8 visible, a first visible item of 12 gives 12+1+8=21>20 and
					// fires, while 11 gives 20 and does not. It also needs no load in progress and
					// a scroll state other than idle.
					if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount) {
						if (!isDataLoading) {
							if (mCurrentScrollState != SCROLL_STATE_IDLE) {

								// genericLoad false makes onPrePostExecute add the page's rows to
								// the existing adapter instead of rebuilding it.
								genericLoad = false;
								try {
									if (loadMore && haveNetConnection()) {
										haveNet = true;

										try {
											final Calendar calendar = Calendar
													.getInstance(getApplicationContext()
															.getResources()
															.getConfiguration().locale);
											tvFooterDate
													.setText(TimeDateUtils
															.formatWithLocale2(calendar
																	.getTime()));
											// An empty nextDataUrl or "EOF" means no further page.
											// isDataLoading stays true until onPrePostExecute
											// clears it, which blocks duplicate page requests
											// while scrolling continues.
											if (Utils.isNotEmpty(nextDataUrl)
													&& !nextDataUrl
															.equalsIgnoreCase("EOF")) {
												isDataLoading = true;

												// if load more task is
												// running, kill it off
												if (loadMoreTask != null)
													loadMoreTask.cancel(true);
												loadMoreTask = new EventsRestAsyncTask(
														categoryName,
														genericLoad);
												loadMoreTask.run(nextDataUrl);
											}

											// The footer is shown with the current date even when
											// no request was started.
											tableFooter.setVisibility(View.VISIBLE);
										} catch (RejectedExecutionException r) {
											// If the task cannot be scheduled, the footer is
											// hidden so no loading row stays on screen.
											tableFooter
													.setVisibility(View.GONE);
										} catch (Exception e) {
											tableFooter
													.setVisibility(View.GONE);
										}
									} else {
										haveNet = false;
										tableFooter.setVisibility(View.GONE);
									}
								} catch (IllegalStateException i) {
									i.printStackTrace();
									tableFooter.setVisibility(View.GONE);
								}
							}
						}
					}

				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// The last scroll state is stored so onScroll can skip page loads while the
					// list is idle.
					mCurrentScrollState = scrollState;
				}
			});

			// ADD LISTENER FOR POPUP MENU
			if ((spinner != null && !isCategorised)) {
				// The category popup button is shown only for lists that are not already
				// categorised.
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// Both tasks are cancelled before the first load. Because genericLoad is set just
			// before the check, the choice between online and offline depends only on haveNet and
			// isDataLoading.
			genericLoad = true;
			ptrTriggered = false;
			if (eventAsyncTask != null)
				eventAsyncTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until onPrePostExecute makes it visible once results
				// arrive.
				this.mListView.setVisibility(View.GONE);
				eventAsyncTask = new EventsRestAsyncTask(categoryName,
						genericLoad);
				String getUrl = eventAsyncTask.setupRequest();
				Logger.onChannel(Channel.DEBUG,
						"# CALLING EVENTS WITH URL : " + getUrl);
				eventAsyncTask.run(getUrl);
			} else {
				offlineListView();
			}

		} catch (NumberFormatException n) {
			n.printStackTrace();
		} catch (Resources.NotFoundException r) {
			r.printStackTrace();
		} catch (Exception qhe) {
			qhe.printStackTrace();
		}
	}

	/* METHOD DEFINITION */

	@Override
	public void resetParams() {
		// loadMore is cleared so the next results replace the list rather than append. The adapter
		// is emptied only when online, so offline the old rows stay on screen. nextDataUrl is
		// cleared so no page load runs until a new next URL is set, and the rows taps read are dropped.
		genericLoad = false;
		loadMore = false;
		if (this.mEventsArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			mEventsArrayAdapter.clear();
			mEventsArrayAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}

		removePushExtras();
		nextDataUrl = "";
		mOnlineDataSet.clear();
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public void offlineListView() {

		Cursor events = null;
		try {
			haveNet = false;
			// location_id is read again from the intent here, not through the bundle helper used
			// in onCreate.
			location_id = getIntent().getStringExtra("location_id");
			// One of four queries is chosen. Location and category are used when both are present,
			// location alone when there is no usable category, category alone when there is no
			// location, and otherwise an empty filter.
			if (Utils.isNotEmpty(location_id)) {
				if (getIntent().hasExtra("category")
						&& Utils.isNotEmpty(category_id))
					events = this.mDatabaseHelper.getFilteredEvents(
							category_id, location_id);
				else
					events = this.mDatabaseHelper.getFilteredEvents("",
							location_id);
			} else {
				if (getIntent().hasExtra("category")
						&& Utils.isNotEmpty(category_id))
					events = this.mDatabaseHelper.getFilteredEvents(category_id);
				else
					events = this.mDatabaseHelper.getFilteredEvents("");
			}

			// The cursor is converted twice, once for mOfflineDataSet and once for the adapter's
			// rows.
			if (events.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				this.mOfflineDataSet = converter(events);
				this.mEventsArrayAdapter = new EventsArrayAdapter(
						getActivity(), row, converter(events),
						wantGPS, haveNet, gps, "");
				mListView.setAdapter(mEventsArrayAdapter);
				// The footer is removed only when it is hidden and no further pages are expected.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only when a pull-to-refresh led here.
				if (ptrTriggered)
					showOfflineToast();
			} else {
				// With no stored rows, the empty view says "nodata" if the network is up and
				// "nonet" if it is not.
				if (haveNetConnection()) {
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nodata");
				} else {
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nonet");
				}
			}
		} catch (Exception e) {
			// Any failure while querying or building the list shows the "nodata" view.
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			e.printStackTrace();
		}
		// These three steps run on both success and failure, so the cursor is handed back, the
		// dialog closes and the refresh spinner stops.
		Utils.manageCursor(events);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@SuppressWarnings("unused")
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	@Override
	public int getRowLayout() {
		return R.layout.events_list_row2;
	}

	/* TASK CLASS */
	// base async task
	private class EventsRestAsyncTask extends AsyncTask {

		/**
		 * This field shadows the activity's categoryName, and setupRequest may blank it for the
		 * "all categories" choice.
		 */
		String categoryName = "";

		/**
		 * main constructor
		 * 
		 * @param categoryName
		 * @param genericLoad2 not used
		 */
		EventsRestAsyncTask(final String categoryName, @SuppressWarnings("unused") final boolean genericLoad2) {
			super(EventsListActivity.this.getActivity(), false);
			this.categoryName = categoryName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog opens as soon as the task begins; onPostExecute and
			// onPrePostExecute both close it.
			showProgressDialog();
		}

		@SuppressWarnings({ "unused" })
		@Override
		protected Void doInBackground(final String... parm) {

			// parm[0] is the full request URL built by setupRequest or taken from nextDataUrl.
			Log("URL CALLED: " + parm[0]);
			try {
				// haveNet is read here on the background thread, as last set by the UI thread.
				if (haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
							getActivity(), parm[0], offlineBody, loadingDialog));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A task that eventAsyncTask or loadMoreTask no longer holds, for
							// example after a refresh replaced it, drops its results here instead
							// of touching the list.
							if (EventsRestAsyncTask.this != eventAsyncTask
									&& EventsRestAsyncTask.this != loadMoreTask)
								return;
							onPrePostExecute(mDataSet);
						}
					});
					
					// The database writes run on the background thread while the posted list
					// update waits for the UI thread. Rows in mDeleteSet are removed from
					// "app_events" after the upsert.
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events",
							"NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_events");
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					// With no network, the background step only reveals the offline panel and
					// loads nothing.
					offlineBody.setVisibility(View.VISIBLE);
						}
					});
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The dialog is closed here as well as in onPrePostExecute, so it closes even when
			// onPrePostExecute is skipped.
			hideProgressDialog();

		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results) {
			// ENUMERATE THE COLLECTION OF DATA
			try {

				// refresh the array adapter
				if (results != null) {

					// A pull-to-refresh or a first load rebuilds the adapter from scratch, and a
					// page load adds to it, the last page too (its parse has already turned
					// loadMore off).
					if ((ptrTriggered || genericLoad)
							&& mEventsArrayAdapter != null) {
						mEventsArrayAdapter.clear();
						mEventsArrayAdapter = null;
					}
					// The adapter is null on a first load, after resetParams, or after the rebuild
					// above, and a new one is built then. Otherwise each row of a page is added in
					// order.
					if (mEventsArrayAdapter == null) {
						mEventsArrayAdapter = new EventsArrayAdapter(
								getActivity(), row, results, wantGPS, haveNet,
								gps, "");
						mListView.setAdapter(mEventsArrayAdapter);
					} else {
						for (ConcurrentHashMap<String, String> mMap : results) {
							mEventsArrayAdapter.add(mMap);
						}
					}

					if (genericLoad)
						offlineBody.setVisibility(View.GONE);

					// Once the last page has arrived the footer is hidden, and a first load also
					// jumps to the top row.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad)
							mListView.setSelection(0);
					}
				}
				mPullRefreshListView.onRefreshComplete();
				hideProgressDialog();

				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}

				// An empty or missing result shows the "nodata" view even after the adapter has
				// been set, unless a page load leaves earlier rows in the list.
				if ((results == null || results.size() == 0)
						&& (genericLoad || mEventsArrayAdapter == null || mEventsArrayAdapter.getCount() == 0)) {
					// For example, a first load returning 0 rows shows "nodata", while a page load
					// returning 0 rows after 20 were shown keeps the 20 rows visible.
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
			}
			// isDataLoading is cleared on both the normal and the exception path, which lets the
			// scroll listener ask for the next page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			String requestURL;
			try {
				// The coordinates stay 0.0 unless the intent's "has_distance" extra equals "yes",
				// ignoring case. Then lat and lng come from gps.
				double lng = 0.0;
				double lat = 0.0;

				if (getIntent().hasExtra("has_distance")
						&& Utils.isNotEmpty(getIntent().getStringExtra(
								"has_distance"))
						&& getIntent().getStringExtra("has_distance")
								.equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}

				// The query tail is built first and the base URL is put in front later. With no
				// GPS the tail is "&lat=0.0&lng=0.0".
				requestURL = "&lat="+URLEncoder.encode("" + lat, "UTF-8") + "&lng=" + URLEncoder.encode("" + lng, "UTF-8");

				String multilocationapp = IPConstants.getKeySafely("app_std_is_multilocation_app");
				// In a multi-location app, the saved "default_location_id" preference is used
				// instead of this screen's location_id.
				if (multilocationapp != null
						&& multilocationapp.compareToIgnoreCase("YES") == 0) { // multilocationapp
					requestURL = requestURL
							+ "&location_id="
							+ AppPreference.getInstance(mContext).getString(
									"default_location_id");
				} else if (location_id != null && location_id.length() > 0) {
					requestURL = requestURL + "&location_id=" + location_id;
				}

				// For example, with category_id "12" and no coordinates the result is
				// getBaseUrl("getevents") + "&category_id=12&lat=0.0&lng=0.0". Without a category,
				// "&childrens_of=" is used only when break_tree is "yes" and parent_id is set.
				if (!isOneTier) {
					if (Utils.isNotEmpty(category_id)) {
						String encoded_category_id = URLEncoder.encode(category_id, "UTF-8");
						requestURL = getBaseUrl("getevents") + "&category_id="
								+ encoded_category_id + requestURL;
					} else {
						if (Utils.isNotEmpty(break_tree)
								&& break_tree.equalsIgnoreCase("yes")
								&& Utils.isNotEmpty(parent_id)) {
							String highest_level_category = "";
							try {
								// If encoding the parent id fails, the request still goes out with
								// an empty childrens_of value.
								highest_level_category = URLEncoder.encode(
										parent_id, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
							requestURL = getBaseUrl("getevents")
									+ "&childrens_of=" + highest_level_category
									+ requestURL;
						} else {
							requestURL = getBaseUrl("getevents") + requestURL;
						}
					}
				} else {
					// don't encode a category name!
					if (categoryName
							.equalsIgnoreCase(getString(R.string.all_categories)))
						categoryName = "";
					requestURL = requestURL + "&category=" + categoryName;
					requestURL = getBaseUrl("getevents") + requestURL;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// The encoding failure is caught only here, so the caller receives an empty URL.
				requestURL = ""; // we had an error, so we can't provide a URL
									// to the server
			}
			return requestURL;
		}

	}

	/** LISTENERS **/
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tapping the category button opens the popup built from the local category table.
			EventsListActivity.this.showPopup(EventsListActivity.this);
		}

	};

	/**
	 * shows the category options to user
	 * 
	 * @param activity
	 */
	private void showPopup(final EventsListActivity activity) {
		// A null activity returns before any database query or popup window is created.
		if (activity == null)
			return; // ensure the activity exists, all others constraints are
					// irrelevant if this fails
		try {
			// The popup is filled from the categories stored for this screen's location_id, and
			// the cursor is handed to Utils.manageCursor right after the popup is built.
			final Cursor c = this.mDatabaseHelper
					.getEventsCategoriesByLocationId(location_id);
			window = new CategoryPopup(activity, c);
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onDismiss() {
					// On dismiss, an empty category name skips the reload. The "all categories"
					// choice clears current_category_id and queries with an empty name.
					String selected_category = "";
					if (window != null) {
						try {
							String category_name = window.getCategory();
							if (Utils.isNotEmpty(category_name)) {
								// SPECIAL CASE : ALL
								// CATEGORIES
								if (category_name
										.equalsIgnoreCase(getString(R.string.all_categories)))
									EventsListActivity.this.current_category_id = "";
								else
									selected_category = category_name;

								Logger.onChannel(Channel.DEBUG,
										"# CATEGORY NAME : " + selected_category);
								// The new category's rows come from the local database, not from
								// the server.
								final Cursor cursor = EventsListActivity.this.mDatabaseHelper
										.getEventsByLocationIdAndCategoryName(
												EventsListActivity.this.location_id,
												selected_category);
								Logger.onChannel(
										Channel.DEBUG,
										"# FOUND " + cursor.getCount()
												+ " ELEMENTS.");

								// NOW PULL THE DATA FOR THE CATEGORY_NAME
								// SELECTED FROM THE POPUP
								final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = converter(cursor);
								if (data != null && data.size() > 0) {
									// mOnlineDataSet receives a clone, so the later database write
									// uses a list separate from the one passed to the adapter.
									EventsListActivity.this.mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) data
											.clone();
									// The category id is taken from the first matching row,
									// because the popup reports only a name.
									String category_id = data.get(0).get(
											"category_id");
									EventsListActivity.this.current_category_id = category_id;

									// This task is never run. It only feeds the locally stored
									// rows to onPrePostExecute, which rebuilds the list from them.
									genericLoad = true;
									loadMore = false;
									// Replacing eventAsyncTask here also makes the results of any
									// older load still held only by the previous task be dropped
									// by the check in doInBackground.
									eventAsyncTask = new EventsRestAsyncTask(
											category_id, true);
									eventAsyncTask.onPrePostExecute(data);

									// The displayed rows are written back to "app_events", and
									// rows in mDeleteSet are removed.
									EventsListActivity.this.mDatabaseHelper
											.createOrUpdate(
													EventsListActivity.this.mOnlineDataSet,
													null, "app_events", "no");
									EventsListActivity.this.mDatabaseHelper
											.deleteData(
													EventsListActivity.this.mDeleteSet,
													"app_events");
								}
								// This cursor is handed back only when a category name was chosen,
								// since the query runs only in that case.
								Utils.manageCursor(cursor);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			});
			Utils.manageCursor(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled before the base teardown, so neither starts a list update after
		// the activity is gone.
		if (eventAsyncTask != null)
			eventAsyncTask.cancel(true);
		if (loadMoreTask != null)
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

}
