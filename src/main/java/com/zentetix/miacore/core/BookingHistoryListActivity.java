/*
 * Shows the user's bookings as a pull-to-refresh list, loads further pages as the user scrolls,
 * and lets the user cancel a booked or queued entry. Lifecycle and retry paths either check the
 * InForYou session first (AuthInForYouTask, which may start a silent LoginAuthTask) or go straight
 * to onCreateContentView, which wires the list and starts LoadHistoryTask. LoadHistoryTask fetches
 * JSON on a worker thread, parseJSON turns it into row maps and paging state (nextDataUrl,
 * loadMore), and onPrePostExecute builds or extends the adapter on the UI thread. A confirmed
 * cancel posts through BookingRelatedTask and reloads the first page on success. The shared flags
 * genericLoad, ptrTriggered, isDataLoading and haveNet decide whether a result replaces or extends
 * the list and when a new load may start.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingHistoryListActivity extends ZenteTixListActivity {

	/**
	 * Set to true when a delete icon is tapped; cleared by the No button of the cancel dialog and
	 * when BookingRelatedTask finishes.
	 */
	protected boolean isButtonClicked;
	/**
	 * True after the edit button is pressed and false after the clear button; the value is handed
	 * to the adapter so rows can redraw in or out of edit mode.
	 */
	private boolean isEditBtnClicked;
	/**
	 * Argument for toggleBtns that shows the edit button and hides the clear button; any other
	 * string does the opposite.
	 */
	private static final String EDIT = "edit";
	/**
	 * First-page and refresh load; loadMoreTask below holds the next-page load. Keeping two
	 * references lets each be cancelled on its own, and onDestroy cancels both.
	 */
	private LoadHistoryTask task;
	private LoadHistoryTask loadMoreTask;
	private BookingRelatedTask mBookingRelatedTask;
	private BookingHistoryArrayAdapter mAdapter;
	private Button eidtRows;
	private Button clearRows;
	/**
	 * Starts empty; setupRequest turns an empty value into null before building a request.
	 */
	private String tokenId = "";
	private LoginAuthTask authTask;
	/**
	 * Written by BookingRelatedTask on its worker thread and then read inside the Runnable that
	 * task posts to the UI thread.
	 */
	private ConcurrentHashMap<String, String> responseMap;
	private AlertView inForYouAlertView;
	private AuthInForYouTask taskAuthInforYou;
	private LinearLayout alertViewContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate() "
				+ this.getClass().getSimpleName());
		// The token passed in the intent wins when it is present and not empty.
		if (getIntent().hasExtra(UserData.KEY_TOKEN)) {
			if (Utils.isNotEmpty(getIntent().getStringExtra(
					UserData.KEY_TOKEN))) {
				tokenId = getIntent().getStringExtra(UserData.KEY_TOKEN);
			}
		}
		// Falls back to the session token only when the intent carried no usable token, so an
		// intent token is never overwritten here.
		if (Utils.isEmpty(getIntent().getStringExtra(UserData.KEY_TOKEN))
				&& MIAAuthenticationService.getInstance().session.hasToken()) {
			tokenId = MIAAuthenticationService.getInstance().session.getToken();
		}
		
		alertViewContainer = (LinearLayout) findViewById(R.id.alerViewContainer);

		// The banner is added hidden; updateAlertView later decides whether it shows. Any failure
		// here leaves inForYouAlertView either null or not attached, and updateAlertView skips a
		// null banner.
		try {
			inForYouAlertView = new AlertView(mContext);
			inForYouAlertView.setId(R.id.id);
			inForYouAlertView.setVisibility(View.GONE);
			alertViewContainer.addView(inForYouAlertView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both views are hidden before reloading so stale rows or an old offline message are not
		// shown while the new load or session check runs.
		if (offlineBody != null)
			offlineBody.setVisibility(View.GONE);
		if (mListView != null)
			mListView.setVisibility(View.GONE);
		// With an InForYou login the session is checked first, and AuthInForYouTask calls
		// onCreateContentView once it has a result; otherwise the content is built directly.
		if (hasInForYouLogin()) {
			executeSessionChecking();
		} else {
			onCreateContentView();
		}
		updateAlertView();
	}

	@Override
	public void onCreateContentView() {
		try {

			// row is the layout resource later passed to BookingHistoryArrayAdapter when the list
			// is built.
			row = getRowLayout();

			if ((IPConstants.app_settings).containsKey("app_custom_news_bg")) {
				bgContainer.loadImage(IPConstants
						.getKeySafely("app_custom_news_bg"), true, null);
			}

			eidtRows = (Button) findViewById(R.id.eidtRows);
			eidtRows.setVisibility(View.VISIBLE);
			// MULTIPLY blends the configured navbar colour into the button's existing background,
			// keeping its shape and shading.
			eidtRows.getBackground().setColorFilter(
					ColorParser.parseColor(IPConstants
							.getKeySafely("app_navbar_color")),
					PorterDuff.Mode.MULTIPLY);

			clearRows = (Button) findViewById(R.id.clearRows);
			// Only one of the edit and clear buttons is visible at a time; the list starts in
			// normal mode, so clear is hidden.
			clearRows.setVisibility(View.GONE);

			clearRows.getBackground().setColorFilter(
					ColorParser.parseColor(IPConstants
							.getKeySafely("app_navbar_color")),
					PorterDuff.Mode.MULTIPLY);

			eidtRows.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The adapter is told to redraw only when rows are on screen; the buttons
					// switch only when the adapter holds at least one item, so an empty list stays
					// in normal mode.
					isEditBtnClicked = true;
					if (mListView != null && mListView.getChildCount() > 0) {
						if (mAdapter != null) {
							mAdapter.setEditBtnClicked(isEditBtnClicked);
							mAdapter.notifyDataSetChanged();
						}
					}
					if (mAdapter != null) {
						if (mAdapter.getCount() != 0) {
							toggleBtns("");
						}
					}
				}
			});

			clearRows.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaves edit mode: the adapter redraws without edit controls and the edit
					// button comes back.
					isEditBtnClicked = false;
					if (mListView != null && mListView.getChildCount() > 0) {
						if (mAdapter != null) {
							mAdapter.setEditBtnClicked(isEditBtnClicked);
							mAdapter.notifyDataSetChanged();
						}
					}
					toggleBtns(EDIT);
				}
			});

			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry repeats the onResume path when the device is online; when offline it
					// only records haveNet as false and leaves the offline body showing.
					toggleBtns(EDIT);
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
					}
					if (haveNetConnection()) {
						haveNet = true;
						if (offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						// genericLoad true marks the next load as a first-page load, so
						// onPrePostExecute replaces the adapter rather than appending.
						genericLoad = true;
						ptrTriggered = false;
						if (hasInForYouLogin()) {
							executeSessionChecking();
						} else {
							onCreateContentView();
						}
						updateAlertView();
					} else {
						haveNet = false;
					}
				}
			});

			setTableHeaderTitle("scheduler");

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// resetParams sets genericLoad to false but also empties nextDataUrl,
							// so setupRequest still falls through to the first-page URL;
							// ptrTriggered then makes onPrePostExecute replace the adapter instead
							// of appending.
							ptrTriggered = true;
							resetParams();
							toggleBtns(EDIT);
							// Do work to refresh the list here.
							if (task != null) {
								task.cancel(true);
							}
							task = new LoadHistoryTask(genericLoad);
							task.run(task.setupRequest());
						}
					});

			registerForContextMenu(mListView);

			// One detector is shared by the long-click and click listeners; swipeDetected reports
			// on the touch that led to the current callback.
			final SwipeDetector swipeDetector = new SwipeDetector();
			mListView.setOnTouchListener(swipeDetector);
			mListView.setSelector(R.drawable.list_selector);
			mListView.setLongClickable(true);
			mListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> arg0,
								View view, int position, long arg3) {
							// Each row view carries its delete icon, its status and its booking id
							// as tags; here the id is read from the delete icon's tag.
							ImageView deleteIcon = (ImageView) view
									.getTag(R.id.id);
							String taskName = (String) view
									.getTag(R.id.task_name);
							String task = "";
							// Status maps to the server task: booked becomes
							// canceluserreservation, enqueued becomes canceluserfromqueue; any
							// other status leaves task empty and the long press does nothing.
							if (!TextUtils.isEmpty(taskName)) {
								if (taskName.equalsIgnoreCase("booked")) {
									task = "canceluserreservation";
								} else if (taskName.equalsIgnoreCase("enqueued")) {
									task = "canceluserfromqueue";
								}
							}
							String tag = (String) deleteIcon
									.getTag(R.id.uniqueid);
							if (!TextUtils.isEmpty(tag)
									&& !TextUtils.isEmpty(task)) {
								if (swipeDetector.swipeDetected()) {
									deleteIcon.setVisibility(View.VISIBLE);
									if (!TextUtils.isEmpty(task)) {
										onCancelAlert(
												R.string.text_cancel_alert_title1,
												R.string.text_cancel_alert_message1,
												task, tag, deleteIcon);
									}
								} else {
									// Besides showing the confirm dialog, this branch stores the
									// id and task on the icon so a later tap on the icon reaches
									// cancelListener with them.
									deleteIcon.setTag(tag);
									deleteIcon.setVisibility(View.VISIBLE);
									deleteIcon.setTag(R.id.task_name, task);
									deleteIcon.setOnClickListener(cancelListener);
									if (!TextUtils.isEmpty(task)) {
										onCancelAlert(
												R.string.text_cancel_alert_title1,
												R.string.text_cancel_alert_message1,
												task, tag, deleteIcon);
									}

								}
							}
							return true;
						}
					});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					ImageView deleteIcon = (ImageView) view
							.getTag(R.id.id);
					String taskName = (String) view
							.getTag(R.id.task_name);
					String task = "";
					if (!TextUtils.isEmpty(taskName)) {
						if (taskName.equalsIgnoreCase("booked")) {
							task = "canceluserreservation";
						} else if (taskName.equalsIgnoreCase("enqueued")) {
							task = "canceluserfromqueue";
						}
					}
					// Unlike the long-click path, the booking id is read from the row view itself
					// rather than from its delete icon.
					String tag = (String) view.getTag(R.id.uniqueid);
					JSONObject cacheObj = convertMapToJSONObject(mListView
							.getAdapter().getItem(position));
					Log("ID: " + tag);
					Log("TASK NAME: " + task);
					// Both values must be non-empty, so a row whose status is neither booked nor
					// enqueued ignores taps entirely and never opens the detail screen.
					if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(task)) {
						if (swipeDetector.swipeDetected()) {
							deleteIcon.setVisibility(View.VISIBLE);
							onCancelAlert(R.string.text_cancel_alert_title1,
									R.string.text_cancel_alert_message1, task,
									tag, deleteIcon);
						} else {
							// A visible icon means the row is already in delete mode, so the tap
							// only arms the icon; otherwise the tap opens the booking detail.
							if (deleteIcon.getVisibility() == View.VISIBLE) {
								deleteIcon.setTag(tag);
								deleteIcon.setTag(R.id.task_name, task);
								deleteIcon.setOnClickListener(cancelListener);
							} else {
								if (!deleteIcon.isFocused()) {
									startBookingDetailViewActivity(cacheObj);
								}
							}
						}
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView lw,
						final int firstVisibleItem,
						final int visibleItemCount, final int totalItemCount) {

					// When every row fits on screen there is nothing more to scroll to, so the
					// footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// Fires when the bottom row is on screen: with first 12, visible 8 and total
					// 20 the test is 21 > 20 and a page load may start; with first 11 it is 20 >
					// 20, which is false.
					if (((firstVisibleItem + 1) + visibleItemCount) > totalItemCount) {

						// Skips while a load is running and while the list is idle (state 0), so
						// layout passes that call onScroll without user scrolling start no load.
						if (isDataLoading)
							return;
						if (mCurrentScrollState == 0)
							return;

						// genericLoad false makes setupRequest return nextDataUrl and makes
						// onPrePostExecute append the new rows to the adapter.
						genericLoad = false;
						try {
							if (loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar c = Calendar
											.getInstance(BookingHistoryListActivity.this
													.getApplication()
													.getResources()
													.getConfiguration().locale);
									tvFooterDate
											.setText(TimeDateUtils
													.formatWithLocale2(c
															.getTime()));

									// EOF is the value parseJSON stores once paging has ended; an
									// empty or EOF value starts no task.
									if (Utils.isNotEmpty(nextDataUrl)
											&& !nextDataUrl
													.equalsIgnoreCase("EOF")) {
										// Raised before the task starts so later scroll callbacks
										// return early; it is lowered in onPrePostExecute or in
										// the empty-result and offline Runnables of
										// LoadHistoryTask.
										isDataLoading = true;
										if (loadMoreTask != null)
											loadMoreTask.cancel(true);
										loadMoreTask = new LoadHistoryTask(
												genericLoad);
										loadMoreTask.run(loadMoreTask
												.setupRequest());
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
						} catch (IllegalStateException e) {
							e.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}

					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Remembered for onScroll, which refuses to page while the state is idle.
					mCurrentScrollState = scrollState;
				}

			});

			genericLoad = true;
			ptrTriggered = false;

			// haveNet comes from earlier connectivity checks; when it is false, or a page load is
			// still running, the offline view is shown instead of starting a load.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				if (loadMoreTask != null)
					loadMoreTask.cancel(true);
				executeBookingHistoryLoadTask();
			} else {
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {

	}

	@Override
	public void resetParams() {
		// Clears paging state so the next load starts from the first page with a fresh adapter.
		genericLoad = false;
		loadMore = false;

		// The adapter is only dropped when online, so going offline keeps the rows already shown.
		if (mAdapter != null && haveNetConnection()) {
			haveNet = true;
			mAdapter.clear();
			mAdapter = null;
		} else {
			haveNet = false;
		}
		removePushExtras();
		// An empty nextDataUrl makes setupRequest build the first-page URL instead of returning a
		// next-page link.
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		// Chooses the message by live connectivity: nodata when the device is online but nothing
		// came back, nonet when it is offline.
		hideProgressDialog();
		haveNet = false;
		mListView.setVisibility(View.GONE);
		if (haveNetConnection()) {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} else {
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
		}
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.booking_history_list_row;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String jsonBody) {
		// Runs on LoadHistoryTask's worker thread; the returned list holds one string map per
		// booking, and the same rows are also appended to mOnlineDataSet.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eventsListData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jsonObj = null;
			jsonObj = new JSONObject(jsonBody);
			Iterator<String> keys = jsonObj.keys();
			String key;
			ConcurrentHashMap<String, String> eventsMap;
			// Reset before reading so a response with no next key ends paging below.
			nextDataUrl = "";
			while (keys.hasNext()) {
				key = keys.next();
				// An error object is turned into a dialog on the UI thread, since this method runs
				// on a worker thread; a JSON null error is skipped.
				if (key.equalsIgnoreCase("error")) {
					if (jsonObj.isNull(key)) {
						continue;
					}
					JSONObject jsonOBJError = jsonObj.getJSONObject(key);
					final String errorCode = jsonOBJError.optString("code");
					final String errorMessage = jsonOBJError.optString("message");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateAlertView();
							onErrorAlert(errorCode, errorMessage);
						}
					});

				} else if (key.equalsIgnoreCase("data")) {
					// Each element is flattened with optString, so numbers and booleans become
					// their text and nested objects or arrays become their JSON text.
					JSONArray dataArr = jsonObj.getJSONArray(key);
					for (int i = 0; i < dataArr.length(); i++) {
						JSONObject event = dataArr.getJSONObject(i);
						Iterator<String> keys1 = event.keys();
						eventsMap = new ConcurrentHashMap<String, String>();
						String key1;
						while (keys1.hasNext()) {
							key1 = keys1.next();
							eventsMap.put(key1, event.optString(key1));
						}
						eventsListData.add(eventsMap);
					}
				} else if (key.equalsIgnoreCase("next")) {
					nextDataUrl = jsonObj.optString(key);
				} else if (!loadMore && key.equalsIgnoreCase("deleted")) {

					if (mDeleteSet != null) {
						mDeleteSet.clear();
					}
					JSONArray deletedArr = jsonObj.getJSONArray(key);
					for (int i = 0; i < deletedArr.length(); i++) {
						String deletedId = deletedArr.optString(i);
						mDeleteSet.add(deletedId);
					}
				}
			}
			// Paging continues only with at least 10 rows and a usable next link: 10 rows and a
			// next link give loadMore true; 9 rows, or no next link, give loadMore false and
			// nextDataUrl EOF.
			sizeLimit = eventsListData.size();
			if (sizeLimit > 9
					&& Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}
			// UPDATE THE MASTER LIST.
			mOnlineDataSet.addAll(eventsListData);
			return eventsListData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null on any parse failure; LoadHistoryTask treats null the same as an empty result.
		return null;
	}

	private JSONObject convertMapToJSONObject(Object mapResponse) {
		// Items handed out by the adapter are the ConcurrentHashMap rows built in parseJSON; any
		// other type fails this cast.
		Map<String, String> map = ((ConcurrentHashMap<String, String>) mapResponse);
		JSONObject jsonObject = new JSONObject();
		for (String s : map.keySet()) {
			try {
				jsonObject.put(s, map.get(s));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}
	
	/**
	 * Parses a yyyy-MM-dd string with the default locale and time zone and returns Calendar's
	 * DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday, or 0 when parsing fails.
	 */
	private int getWeekDayFromDateString(String date) {
		int weekday = 0;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date dt = format.parse(date);
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			weekday = c.get(Calendar.DAY_OF_WEEK);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return weekday;
	}

	/**
	 * Opens the detail screen for one row. The id comes from uniqid, else uniqueid; a row missing
	 * both, or missing date, throws and is caught, so nothing opens. A Monday date gives weekday
	 * 2, the weekday name at index 2 of DateFormatSymbols, selectedDay 1 and dayPosition 2.
	 */
	private void startBookingDetailViewActivity(JSONObject obj) {
		Intent iBookingDetailActivity;
		String uniqueId = "";
		int weekday = 0;
		String capitalizedDayOfWeek = "";
		try {
			if (obj.has("uniqid")) {
				uniqueId = obj.get("uniqid").toString();
			} else {
				uniqueId = obj.get("uniqueid").toString();
			}
			weekday = getWeekDayFromDateString(obj.get("date").toString());
			String[] days = new DateFormatSymbols(Locale.getDefault())
					.getWeekdays();
			String dayOfWeek = days[weekday];
			capitalizedDayOfWeek = Utils.capitalizeFirstLetter(dayOfWeek);
			if (Utils.isNotEmpty(uniqueId)) {
				iBookingDetailActivity = new Intent(mContext,
						BookingDetailActivity.class);
				iBookingDetailActivity.putExtra("uniqueid", uniqueId);
				iBookingDetailActivity.putExtra("full_detail", true);
				iBookingDetailActivity.putExtra("dayOfWeek",
						capitalizedDayOfWeek);
				iBookingDetailActivity.putExtra("selectedDay", "" + (weekday - 1));
				iBookingDetailActivity.putExtra("defaultLocation", mAppPreference
						.getString("default_location_id"));
				iBookingDetailActivity.putExtra("dayPosition",
						Integer.toString(weekday));
				iBookingDetailActivity.putExtra("isChild", true);
				NavigationFactory
						.getInstance()
						.startActivityAfterPermissionRequests(this, iBookingDetailActivity);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a dialog only when both the code and the message are non-empty; its positive button
	 * opens the login screen.
	 */
	protected void onErrorAlert(String error_code, String error_message) {
		try {
			if (!TextUtils.isEmpty(error_code)
					&& !TextUtils.isEmpty(error_message)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.error_code) + " "
						+ error_code);
				builder.setMessage(error_message);
				builder.setIcon(R.drawable.icon_alert);
				builder.setPositiveButton(R.string.login_btn_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startInforYouLoginActivity();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the first page after a successful cancel, and only when haveNet is true.
	 */
	private void onRefreshContentView(String courseUniqueId) {
		if (haveNet) {
			toggleBtns(EDIT);
			genericLoad = true;
			ptrTriggered = false;
			executeBookingHistoryLoadTask();
		}
	}

	/**
	 * Cancels any running first-page task before replacing it, so only the latest request's result
	 * reaches the list.
	 */
	private void executeBookingHistoryLoadTask() {
		if (task != null) {
			task.cancel(true);
		}
		task = new LoadHistoryTask(genericLoad);
		task.run(task.setupRequest());
	}

	/**
	 * Fetches one page of bookings. doInBackground parses the response and posts UI work itself,
	 * so onPrePostExecute is reached through runOnUiThread rather than through onPostExecute.
	 */
	private class LoadHistoryTask extends AsyncTask {

		public LoadHistoryTask(boolean genericLoad) {
			super(getActivity(), false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog shown here is hidden by onPrePostExecute or by offlineListView.
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(final String... url) {
			// Connectivity is checked again on the worker thread because it can change after the
			// task was started.
			Log("URL CALLED: " + url[0]);
			if (haveNetConnection()) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
						getActivity(), url[0], offlineBody, loadingDialog));
				// Only a non-empty result goes to onPrePostExecute; that Runnable checks
				// isCancelled first, so a replaced task does not overwrite the list.
				if (mDataSet != null && mDataSet.size() > 0) {
					runOnUiThread(new Runnable() {

						public void run() {
							if (isCancelled()) return;
							onPrePostExecute(mDataSet);
						}

					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// An empty or unparsable result still lowers isDataLoading and ends
							// the pull-to-refresh spinner; a missing InForYou token gets its own
							// not-logged-in message.
							isDataLoading = false;
							mPullRefreshListView.onRefreshComplete();
							if ((hasInForYouLogin())&& !isAuthenticatedInForYouLogin()) {
								handleExceptions(mListView, offlineBody,
										loadingDialog, "not_loggedin_icon");
							} else {
								handleExceptions(mListView, offlineBody,
										loadingDialog, "nodata");
							}
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {

					public void run() {
						// Offline at request time: isDataLoading is lowered so a later scroll or
						// retry can start a new load.
						isDataLoading = false;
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

		@Override
		public String setupRequest() {
			// An empty token becomes null, and StringBuilder appends a null String as the text
			// null.
			if (TextUtils.isEmpty(tokenId)) {
				tokenId = null;
			}
			// Reads the activity's genericLoad field: a non-generic load with a live next link
			// reuses the server's URL as given.
			if (!genericLoad && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				return nextDataUrl;
			}
			// The first-page URL carries today's date and either the InForYou token or the user
			// token, depending on which login the app uses.
			if(hasInForYouLogin()){
				StringBuilder baseUrl = new StringBuilder();
			String currentDate = TimeDateUtils.getDateToday();
			baseUrl.append(getBaseUrl("getuserbookings")).append("&date=")
					.append(currentDate).append("&in4u_token=").append(getIn4UToken(mContext));

			return baseUrl.toString();
			}else{
				StringBuilder baseUrl = new StringBuilder();
				String currentDate = TimeDateUtils.getDateToday();
				baseUrl.append(getBaseUrl("getuserbookings")).append("&date=")
						.append(currentDate).append("&token=").append(tokenId);

				return baseUrl.toString();
			}
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			hideProgressDialog();
			try {
				if (mDataSet != null && mDataSet.size() > 0) {
					// A first-page load or pull-to-refresh discards the old adapter and builds a
					// new one from these rows; a page load appends to the existing adapter, so 10
					// shown rows plus 10 new ones give 20.
					if ((ptrTriggered || genericLoad) && mAdapter != null) {
						mAdapter.clear();
						mAdapter = null;
					}
					if (mAdapter == null) {
						mAdapter = new BookingHistoryArrayAdapter(getActivity(), row,
								mDataSet);
						mListView.setAdapter(mAdapter);
					} else {
						if (!genericLoad && !ptrTriggered) {
							for (ConcurrentHashMap<String, String> data : mDataSet) {
								mAdapter.add(data);
							}
						}
					}

					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}

					// When no further page exists the footer is hidden, and a first-page load
					// scrolls back to the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) {
							mListView.setSelection(0);
						}

					}
				} else {
					if ((hasInForYouLogin())&& !isAuthenticatedInForYouLogin()) {
						handleExceptions(mListView, offlineBody,
								loadingDialog, "not_loggedin_icon");
					} else {
						handleExceptions(mListView, offlineBody,
								loadingDialog, "nodata");
					}
				}

				mPullRefreshListView.onRefreshComplete();

				// Once paging has ended and the footer is hidden it is detached from the list;
				// failures are ignored when it is not attached.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {

					}
				}

				if (mDataSet != null && mDataSet.size() != 0)
					mListView.setVisibility(View.VISIBLE);
				else{
					if ((hasInForYouLogin())&& !isAuthenticatedInForYouLogin()) {
						handleExceptions(mListView, offlineBody,
								loadingDialog, "not_loggedin_icon");
					} else {
						handleExceptions(mListView, offlineBody,
								loadingDialog, "nodata");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Lowered after all UI work, even when an exception was caught, so scrolling can start
			// the next load.
			isDataLoading = false;
		}
	}

	/**
	 * Fires when a row's delete icon is tapped; the icon's plain tag holds the booking id and its
	 * task_name tag holds the server task, both stored by the item listeners.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view != null) {
				isButtonClicked = true;
				String tag = (String) view.getTag();
				String taskName = (String) view.getTag(R.id.task_name);
				Log("ID: " + tag + " TASK: " + taskName);
				if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(taskName)) {
					onCancelAlert(R.string.text_cancel_alert_title1,
							R.string.text_cancel_alert_message1, taskName, tag,
							(ImageView) view);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the user to confirm a cancel; the clear button is shown while the dialog is open. Yes
	 * sends the request, while No restores the edit button and hides the row's delete icon.
	 */
	private void onCancelAlert(int title, int message, final String task,
			final String id, final ImageView view) {
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(task) && view != null) {
			toggleBtns("");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id2) {
							executeBookingRelatedTask(id, task);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isButtonClicked = false;
							toggleBtns(EDIT);
							view.setVisibility(View.GONE);
							dialog.cancel();
						}
					});
			builder.show();
		}
	}

	private void executeBookingRelatedTask(final String courseUniqueId,
			final String task) {
		// this.task is needed because the parameter named task hides the field; any running
		// history load is cancelled so it cannot redraw the list while the booking changes.
		if (!TextUtils.isEmpty(courseUniqueId) && !TextUtils.isEmpty(task)) {
			try {
				if (this.task != null) {
					this.task.cancel(true);
				}
				if (mBookingRelatedTask != null) {
					mBookingRelatedTask.cancel(true);
				}
				mBookingRelatedTask = new BookingRelatedTask(courseUniqueId,
						task, true);
				mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Information-only dialog with a single cancel button, used when the server rejects a cancel
	 * request.
	 */
	private void onCancelAlert(int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Sends one cancel request for a booking and reacts to the server's answer; dialogFlag and the
	 * data-sending text are passed to the base class.
	 */
	private class BookingRelatedTask extends AsyncTask {

		private String courseUniqueId;
		private String task;

		BookingRelatedTask(String courseUniqueId, String task,
				boolean dialogFlag) {
			super(getActivity(), dialogFlag, R.string.data_sending_text);
			this.courseUniqueId = courseUniqueId;
			this.task = task;
		}

		@Override
		protected Void doInBackground(String... url) {
			// Form fields: the app's user id from resources, the server task, the booking id, and
			// exactly one of in4u_token or token.
			HashMap<String, String> payload = new HashMap<String, String>(4);
			payload.put("userid",
					BookingHistoryListActivity.this.getResources().getString(
							R.string.user_id));
			payload.put("task", task);
			payload.put("booking_id", courseUniqueId);
			if(hasInForYouLogin()){
				payload.put("in4u_token", getIn4UToken(mContext));
			}else{
				payload.put("token", tokenId);
			}
			if (haveNetConnection()) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> responseList = parseResponseJSON(queryRESTurlPost(
						getActivity(), url[0], payload, offlineBody,
						loadingDialog));
				// Reset per request; the UI Runnable is posted only when a parsed response exists,
				// and any error key in it shows the failure dialog instead of reloading.
				responseMap = new ConcurrentHashMap<String, String>();
				if (responseList != null && responseList.size() > 0) {
					responseMap = responseList.get(0);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (responseMap != null
									&& !responseMap.containsKey("error")) {
								onRefreshContentView(courseUniqueId);
							} else {
								onCancelAlert(R.string.text_cancel_alert_title3,
										R.string.text_cancel_alert_message3);
							}
						}
					});
				}
			}
			// Called on the worker thread after every attempt, including offline or failed ones,
			// so isButtonClicked always returns to false.
			onPrePostExecute(null);
			return null;
		}

		@Override
		public String setupRequest() {
			// Both cancel tasks post to the same bookingprovider URL; the task field picks the
			// action.
			return getBaseUrl("bookingprovider");
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			isButtonClicked = false;
		}
	}

	/**
	 * Flattens a response into one map inside a one-item list, or returns null when the body is
	 * not valid JSON. Keys match case-sensitively here, unlike parseJSON.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(
			String jsonBody) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> responceData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jsonObj = null;
			jsonObj = new JSONObject(jsonBody);
			Iterator<String> keys = jsonObj.keys();
			String key;
			ConcurrentHashMap<String, String> responseMap = new ConcurrentHashMap<String, String>();

			while (keys.hasNext()) {
				key = keys.next();
				if (key.equals("error")) {
					if (jsonObj.isNull(key)) {
						continue;
					}
					JSONObject jsonOBJError = jsonObj.getJSONObject(key);
					// The whole error object is kept under error and its fields are also copied
					// in: an error with code 5 and message x yields the keys error, code and
					// message.
					responseMap.put(key, jsonOBJError.toString());
					String key1;
					Iterator<String> keys1 = jsonOBJError.keys();
					while (keys1.hasNext()) {
						key1 = keys1.next();
						responseMap.put(key1, jsonOBJError.get(key1).toString()
								.trim());
					}
				} else if (key.equals("data")) {
					// Fields of a data object are merged into the same map; a JSON null data value
					// adds nothing.
					if (!jsonObj.isNull(key)) {
						JSONObject jsonOBJError = jsonObj.getJSONObject(key);
						String key1;
						Iterator<String> keys1 = jsonOBJError.keys();
						while (keys1.hasNext()) {
							key1 = keys1.next();
							responseMap.put(key1, jsonOBJError.get(key1)
									.toString());
						}
					}
				}
			}
			responceData.add(responseMap);
			return responceData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void toggleBtns(String btnType) {
		// Does nothing until onCreateContentView has found both buttons; btnType must not be null.
		if (clearRows != null && eidtRows != null) {
			if (btnType.equalsIgnoreCase(EDIT)) {
				clearRows.setVisibility(View.GONE);
				eidtRows.setVisibility(View.VISIBLE);
			} else {
				clearRows.setVisibility(View.VISIBLE);
				eidtRows.setVisibility(View.GONE);
			}
		}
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
	protected void onDestroy() {
		// All five tasks are cancelled before the activity is torn down so none of them posts work
		// to a destroyed screen.
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		if (task != null) {
			task.cancel(true);
		}
		if (taskAuthInforYou != null) {
			taskAuthInforYou.cancel(true);
		}
		if (authTask != null) {
			authTask.cancel(true);
		}

		if (mBookingRelatedTask != null) {
			mBookingRelatedTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Without a context nothing runs; offline it shows the no-network message instead of checking
	 * the session.
	 */
	private void executeSessionChecking() {
		if (mContext == null) {
			return;
		}
		if (haveNetConnection()) {
			if (taskAuthInforYou != null) {
				taskAuthInforYou.cancel(true);
			}

			taskAuthInforYou = new AuthInForYouTask(mContext, false);
			taskAuthInforYou.run(taskAuthInforYou.setupRequest());
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nonet");

				}
			});
		}

	}

	/**
	 * Checks the InForYou session: code 404 leads to a silent re-login or a session reset, and a
	 * token reply is stored and rebuilds the list.
	 */
	private class AuthInForYouTask extends AsyncTask {

		public AuthInForYouTask(Context context, boolean loadingStatus) {
			super(context, loadingStatus);
		}

		@Override
		protected Void doInBackground(String... url) {
			 Log("URL CALLED: " + url[0]);
			String json = "";
			// The request runs against the static BaseAppActivity.activity rather than this
			// activity; parseJson then runs on the same worker thread.
			json = queryRESTurl(BaseAppActivity.activity, url[0], offlineBody, loadingDialog);
			parseJson(json);
			return null;
		}

		@Override
		public String setupRequest() {
			String authVerificationUrl = getBaseUrl("authin4u");
			return authVerificationUrl;
		}

		private void parseJson(String json) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(json);
				Iterator<String> keys = jsonObj.keys();
				String key;
				while (keys.hasNext()) {
					key = keys.next();
					if (key.equalsIgnoreCase("code")) {
						int code = jsonObj.optInt(key);
						// Without stored credentials the session is cleared and the list is
						// rebuilt on the UI thread; with both values present a silent login is
						// attempted.
						if (code == 404) {
							String username = mAppPreference
									.getString("inforu_username");
							String password = mAppPreference
									.getString("inforu_passwrod");
							Log("USERNAME: " + username);
							if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
								resetSession();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										onCreateContentView();
									}
								});
							} else {
								executeSilentLogin(username, password);
							}
						}
					} else if (key.equalsIgnoreCase("message")) {

					} else if (key.equalsIgnoreCase("token")) {
						// A non-empty token is stored as auth_success and the content is built on
						// the UI thread; an empty token changes nothing.
						String token = jsonObj.optString(key);
						if (Utils.isNotEmpty(token)) {
							mAppPreference.putString("auth_success", token);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									onCreateContentView();
								}
							});
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
		}
	}

	/**
	 * Removes the five stored login keys and logs whether each removal reported success; without a
	 * preference store nothing happens.
	 */
	private void resetSession() {
		if (mAppPreference != null) {
			boolean removeAuth_success = mAppPreference
					.removeString("auth_success");
			boolean iRemoved = mAppPreference.removeString("inforu_username");
			boolean pRemoved = mAppPreference.removeString("inforu_passwrod");
			boolean lRemoved = mAppPreference.removeString("in4u_login_status");
			boolean cRemoved = mAppPreference.removeString("customerid");
			Logger.onChannel(Channel.DEBUG, "# tokenremoved = "
					+ removeAuth_success);
			Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + iRemoved);
			Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + pRemoved);
			Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = "
					+ lRemoved);
			Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + cRemoved);
		}
	}

	private void executeSilentLogin(String username, String password) {
		// Both credentials are required; the form sends them as usr and pwd together with the app
		// id from resources.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			return;
		}
		HashMap<String, String> inforuData = new HashMap<String, String>();
		inforuData.put("usr", username);
		inforuData.put("pwd", password);
		inforuData
				.put("appid", getResources().getString(R.string.user_id));
		final String url = "https://api.vendor.example/auth/doin4ulogin.php?";

		try {
			if (haveNetConnection()) {
				if (authTask != null) {
					authTask.cancel(true);
				}
				authTask = new LoginAuthTask(inforuData);
				// THREAD_POOL_EXECUTOR lets this login run in parallel with other platform
				// AsyncTasks instead of waiting in the serial queue.
				authTask.executeOnExecutor(
						android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						handleExceptions(mListView, offlineBody, loadingDialog,
								"nonet");

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the token whenever the form data is non-empty; the username and password are stored
	 * only when both usr and pwd are present.
	 */
	private void saveInforUCredentials(String token,
			HashMap<String, String> inforuData) {
		if (inforuData != null && inforuData.size() > 0) {
			mAppPreference.putString("auth_success", token);
			if (inforuData.containsKey("usr") && inforuData.containsKey("pwd")) {
				mAppPreference.putString("inforu_username",
						inforuData.get("usr"));
				mAppPreference.putString("inforu_passwrod",
						inforuData.get("pwd"));
			}
		}
	}

	/**
	 * Posts the login form and parses the reply on the UI thread; mData is kept so a successful
	 * reply can save the same credentials.
	 */
	private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {
		private final HashMap<String, String> mData;

		public LoginAuthTask(HashMap<String, String> mData) {
			this.mData = mData;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(params[0]);
			String result = "";

			try {
				if (mData != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> entry : mData.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(entry
								.getKey(), entry.getValue()));
					}
					// The form is URL-encoded as UTF-8; an unknown host is caught separately and
					// leaves result empty.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					// Execute HTTP Post Request
					HttpResponse response;
					try {
						response = httpclient.execute(httppost);
						result = EntityUtils.toString(response.getEntity(), "UTF-8");
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down in finally, so each call releases its client
				// whether the request succeeds or fails.
				httpclient.getConnectionManager().shutdown();
			}
			// An empty result stands for every failure; onPostExecute then shows the offline view.
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			hideProgressDialog();
			JSONObject jsonObj = null;
			if (Utils.isNotEmpty(result)) {
				try {
					jsonObj = new JSONObject(result);
					Iterator<String> keys = jsonObj.keys();
					String key;
					while (keys.hasNext()) {
						key = keys.next();
						if (key.equalsIgnoreCase("code")) {
							int code = jsonObj.optInt(key);
							// Code 104 clears the stored session; the list is not rebuilt on this
							// path.
							if (code == 104) {
								resetSession();
							}
						} else if (key.equalsIgnoreCase("message")) {
						} else if (key.equalsIgnoreCase("token")) {
							String token = jsonObj.optString(key);
							if (Utils.isNotEmpty(token)) {
								// Credentials are saved before the content is rebuilt so the new
								// load can read the fresh token.
								saveInforUCredentials(token, mData);
								onCreateContentView();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				offlineListView();
			}
			// Runs after every reply so the banner reflects the token state just saved or cleared.
			updateAlertView();
		}
	}

	/**
	 * Shows the login banner when the app uses an InForYou login but no token is stored; otherwise
	 * the banner is hidden. A null banner is skipped.
	 */
	private void updateAlertView() {

		if (inForYouAlertView != null) {
			if ((hasInForYouLogin())&& !isAuthenticatedInForYouLogin()) {
				inForYouAlertView.setVisibility(View.VISIBLE);
				inForYouAlertView
						.setAlertMessage(getString(R.string.skip_login_message));
				inForYouAlertView.setButton("inforyou_login",
						R.string.login_btn_text);
				inForYouAlertView.findViewById(R.id.btn).setClickable(true);
				inForYouAlertView.findViewById(R.id.btn).setOnClickListener(
						loginListener);
				inForYouAlertView.setOnClickListener(loginListener);
				inForYouAlertView.hideIcon();
				// Along with the banner, the list area shows the not-logged-in message.
				handleExceptions(mListView, offlineBody, loadingDialog,
				"notloggedin_in4u");
			} else {
				inForYouAlertView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when getIn4UToken returns a non-empty value.
	 */
	private boolean isAuthenticatedInForYouLogin() {
		String token = getIn4UToken(mContext);
		boolean isAuthenticated = false;
		if (Utils.isNotEmpty(token)) {
			isAuthenticated = true;
		}
		return isAuthenticated;
	}

	private void startInforYouLoginActivity() {
		if(mContext!=null){
		Intent loginIntent = new Intent(mContext,new LoginRouter().getLoginClass());
		// All extras of the current intent are copied into the login intent before the
		// login-specific flags are added.
		loginIntent.putExtras(getIntent());
		loginIntent.putExtra("needOnlyToken", true);
		loginIntent.putExtra("isChild", true);
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, loginIntent);
		}
	}

	/**
	 * The tasks use this as their context and as the activity passed to the request helpers.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Shared by the banner and its button; exceptions are printed and not passed on.
	 */
	private View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (v != null && mContext != null && getIntent()!=null) {
					startInforYouLoginActivity();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
