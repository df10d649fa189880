/*
 * Shows the signed-in user's vouchers for one status in a pull-to-refresh list. Pages come from a
 * REST endpoint, and the list falls back to the local SQLite copy when there is no connection or a
 * load fails. onCreateView styles the list from IPConstants settings, wires the refresh, retry,
 * scroll and click listeners, then starts the first load. Each load goes through executThread,
 * which builds a VoucherRestAsyncTask whose setupRequest picks a first-page or next-page URL; its
 * background step parses the reply with parseJSON, saves it, and hands rows to onPrePostExecute on
 * the UI thread, or calls offlineListView. The shared flags genericLoad, ptrTriggered, loadMore,
 * isDataLoading and nextDataUrl decide whether rows replace or extend the adapter and whether
 * scrolling may fetch another page.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Much of the state used here, such as mActivity, haveNet, genericLoad, loadMore, nextDataUrl,
 * tableFooter and offlineBody, is inherited; listeners set it on the UI thread while
 * doInBackground reads haveNet from the task.
 */
public class VoucherListFragment extends GenericFragment implements IList {
	private TextView mPBarTextView;
	/**
	 * Row layout resource from getRowLayout, passed to every adapter built in this class.
	 */
	private int row;
	private GPSTracker gps;
	private boolean wantGPS;
	/**
	 * Most recently started load; each executThread call replaces it, and refresh, retry and
	 * onDestroy cancel it.
	 */
	private VoucherRestAsyncTask voucherTask;
	private VoucherRestAsyncTask loadMoreTask;
	private ListView mListView;
	private VouchersArrayAdapter vouchersArrayAdapter;
	/**
	 * Status filter used in both the request URL and the database query; stays "0" without
	 * arguments, otherwise holds the int from newInstance as text, so 2 becomes "2".
	 */
	private String buy_status = "0";
	private TextView tvFooterDate;
	private boolean isLoginStarted;
	protected Bundle mSaveInstance;
	private int myPosition;
	/**
	 * Filled from the session only while still empty; requests read the token through
	 * getSessionToken instead.
	 */
	private String tokenId;
	

	public VoucherListFragment() {
		super();
	}

	/**
	 * The int stored under "status" is read back in onCreateView as the voucher status filter,
	 * whatever the parameter is called.
	 */
	public static VoucherListFragment newInstance(int imgId) {
		final VoucherListFragment f = new VoucherListFragment();
		final Bundle args = new Bundle();
		args.putInt("status", imgId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	

	
	@Override
	public void onResume() {
		// Each resume with a non-empty session token starts a fresh load; with no token nothing is
		// requested here.
		if (getSessionToken().length() > 0) {
		  executThread(false);
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("FragmentVoucherListFragment");
	}

	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = inflater.getContext();
		hideProgressDialog();

		View quoteOfTheDayView = inflater.inflate(R.layout.events_view_layout2,
				container, false);
		
		
		
		//-- Setting the header visibility to gone.
		try {
			// This try spans nearly all setup: a NumberFormatException, such as a non-numeric row
			// space setting, skips every remaining step in it, but adLayout is still looked up and
			// the view is returned.
			LinearLayout headerLayout= (LinearLayout) quoteOfTheDayView
			.findViewById(R.id.events_header_container);
			headerLayout.setVisibility(View.GONE);
			//Getting the token from the session.
			if(MIAAuthenticationService.getInstance().session.hasToken() && Utils.isEmpty(tokenId))
				tokenId = MIAAuthenticationService.getInstance().session.getToken();
			//Getting the chosen status from the bundle.
			Bundle bundle = this.getArguments();
			if(bundle != null){
				// Turned into a string because it is concatenated into the request URL and passed
				// to getVouchers.
				buy_status = bundle.getInt("status")+"";
			}
		/* Define the database helper */
		mDatabaseHelper = SQLiteHelper.getInstance(mContext);

		row = getRowLayout();

		if (haveNetConnection()) {
			haveNet = true;
		} else {
			haveNet = false;
		}
		// The tracker is always built because the adapters take it; a location check runs only
		// when wantGPS is true.
		gps = new GPSTracker(mActivity);
		if (wantGPS == true) {
			gps.canGetLocation();
		}
		
	
		final MemCacheableImageView backgroundImageView = (MemCacheableImageView) quoteOfTheDayView
						.findViewById(R.id.background_container);
		ImageManager mImageManager = new ImageManager(mContext);

		backgroundImageView.setImageBitmap(mImageManager.getImageF("main_bg"));
		backgroundImageView.setScaleType(SCALE_CENTER_CROP);
		// Find the View and assign it to a variable
		mPullRefreshListView = (PullToRefreshListView) quoteOfTheDayView
				.findViewById(R.id.pull_refresh_list);
		// Bind the listener
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(
						mContext.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// genericLoad makes setupRequest build the first-page URL and, with ptrTriggered,
				// makes onPrePostExecute drop the old adapter; isDataLoading is set before the
				// call so the scroll listener cannot page meanwhile.
				genericLoad = true;
				
				// A cancelled task still finishes its request, but its posted UI update returns
				// early through isCancelled.
				if (voucherTask != null) {
					voucherTask.cancel(true);
					voucherTask = null;
				}

				hideProgressDialog();

				/* Check the network connection */
				if (haveNetConnection()) {
					haveNet = true;
				} else {
					haveNet = false;
				}
				removePushExtras();
				ptrTriggered = true;
				isDataLoading = true;
				executThread(false);

			}
		});

		// Get the ListView
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setHeaderDividersEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		registerForContextMenu(mListView);

		// Row spacing defaults to 1 and is used as the divider height; a value that does not parse
		// as an int ends setup through the outer catch.
		int space = 1;
		if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
			space = Integer.parseInt(IPConstants
					.getKeySafely("app_std_table_row_space"));
		}

		// The divider is transparent when the setting is missing or "clear"; otherwise its value
		// is parsed as a color.
		if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
			if (IPConstants.getKeySafely("app_std_table_row_separator_color")
					.equalsIgnoreCase("clear")) {
				ColorDrawable divcolor = new ColorDrawable(
						Color.TRANSPARENT);
				mListView.setDivider(divcolor);
			} else {

				ColorDrawable divcolor = new ColorDrawable(
						ColorParser
								.parseColor(IPConstants.app_settings
										.get("app_std_table_row_separator_color")));
				mListView.setDivider(divcolor);
			}
		} else {
			ColorDrawable divcolor = new ColorDrawable(
					Color.TRANSPARENT);
			mListView.setDivider(divcolor);
		}

		mListView.setDividerHeight(space);
		// With spacing above 1, the list is also scrolled by that many pixels.
		if (space > 1) {
			mListView.scrollBy(0, space);
		}

		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Keeps the list above the ad container so the two never overlap.
		layout_params.addRule(RelativeLayout.ABOVE, com.zentetix.miacore.R.id.adsdkContent);
		// "yes" for full width removes margins and padding; any other value gives 10 pixel margins
		// and a small inner padding.
		if (IPConstants.getKeySafely("app_std_table_full_width")
				.equalsIgnoreCase("yes")) {
			layout_params.setMargins(0, 0, 0, 0);
			mListView.setPadding(0, 0, 0, 0);
		} else {
			layout_params.setMargins(10, 10, 10, 10);
			mListView.setPadding(1, 1, 1, 5);
		}

		mPullRefreshListView.setLayoutParams(layout_params);

		if (!(IPConstants.getKeySafely("app_std_table_full_width")
				.equalsIgnoreCase("yes"))) {
			// Outside full-width mode the list gets a shaped background: border and fill each fall
			// back to fully transparent when set to "clear", and a border radius that fails to
			// parse stays 0.
			int color_dark_gray = 0X00000000;
			if (!IPConstants.getKeySafely("app_std_box_border_color")
					.equalsIgnoreCase("clear")) {
				color_dark_gray = ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_box_border_color"));

			}

			int color_default_list = 0X00000000;
			if (!IPConstants.getKeySafely("app_std_bg_table_color")
					.equalsIgnoreCase("clear")) {
				color_default_list = ColorParser.parseColor(IPConstants
						.getKeySafely("app_std_bg_table_color"));
			}

			float borderradius = 0;
			try {
				borderradius = Float.parseFloat(IPConstants
						.getKeySafely("app_std_border_radius"));
			} catch (Exception e) {

			}

			// A border width of 2 and the "round_top" shape are passed to CustomGradientDrawable
			// together with the colors above.
			int borderlineusable = 2;
			GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(
					borderradius, color_default_list, color_dark_gray,
					borderlineusable, "round_top");
			mListView.setBackgroundDrawable(gd);
		} else {
			mListView.setBackgroundColor(Color.TRANSPARENT);
		}
		// The error view stays hidden until handleExceptions or a load failure shows it.
		offlineBody = (ErrorView) quoteOfTheDayView.findViewById(R.id.eView);
		offlineBody.setVisibility(View.GONE);
		final Button btnRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);

		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View thisView) {
				try {

					// Retry acts only when a connection exists; clearing ptrTriggered means a
					// later offline fallback shows no offline toast, and genericLoad true makes
					// the load start from the first page.
					if (haveNetConnection()) {
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;
						if (offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						if (loadingDialog != null) {

							showProgressDialog();
						}
						if (voucherTask != null)
							voucherTask.cancel(true);
						// Passes genericLoad, which is true at this point.
						executThread(genericLoad);
					} else {
						haveNet = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		Animation anim = CustomProgressBar.getAnimation();

		LayoutInflater inflaterFooter = inflater;
		// Footer with a spinning progress image and an optional date label, shown while a next
		// page loads.
		tableFooter = (LinearLayout) inflaterFooter.inflate(
				R.layout.cc_table_footer, null);
		tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, mContext);
		ImageView mBar = (ImageView) tableFooter.findViewById(R.id.pBar_image);
		Float scalingFactor;
		scalingFactor = CustomProgressBar.getPBarScalingFactor("footer");
		mBar.setBackgroundDrawable(BitmapLoader.getScaledImageDrawable(
				R.drawable.default_ptr_rotate,
				scalingFactor.floatValue(), mContext));
		mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text);

		if (mPBarTextView != null){
			mPBarTextView = CustomProgressBar.setCustomPBarFooterText(
					mPBarTextView, mContext);
		}
		tvFooterDate = (TextView) tableFooter
				.findViewById(R.id.tvUpdateDate);
		// Without the setting the date label is hidden; with "yes" it is styled; any other value
		// leaves it as inflated.
		if (IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")){

			if (IPConstants
					.getKeySafely("app_std_progressbar_date_visibility").equals(
							"yes")) {
				tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate, mContext);
			}
		}
		else
		{
			tvFooterDate.setVisibility(View.GONE);
		}

		tableFooter.setGravity(Gravity.CENTER);

		// Added as not selectable, so the item click listener does not treat it as a row.
		mListView.addFooterView(tableFooter, null, false);
		if (anim != null)
			mBar.startAnimation(anim);

		mListView.setSelector(com.zentetix.miacore.R.drawable.list_selector);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {


			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// When every item fits on screen there is nothing more to scroll to, so the footer
				// is hidden.
				if (visibleItemCount == totalItemCount) {
					tableFooter.setVisibility(View.INVISIBLE);

				}

				// Fires near the end of the list only while the user is scrolling, since state 0
				// is the idle state; e.g. first 5, visible 6, total 11 gives 12 > 11.
				// totalItemCount includes the footer.
				if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount
						&& !isDataLoading && mCurrentScrollState != 0) {

					genericLoad = false;
					try {
						// Paging needs loadMore from the last parse and a live connection;
						// otherwise the footer is hidden.
						if (loadMore == true && haveNetConnection()) {
							haveNet = true;
							try {

								Calendar c = Calendar.getInstance(getActivity()
										.getResources().getConfiguration().locale);

								tvFooterDate
										.setText(TimeDateUtils.formatWithLocale2(c
												.getTime()));
								// genericLoad was just cleared, so setupRequest returns
								// nextDataUrl; "EOF" marks that the last page has already arrived.
								if (Utils.isNotEmpty(nextDataUrl)
										&& !nextDataUrl.equalsIgnoreCase("EOF")) {
									isDataLoading = true;
									if (loadMoreTask != null)
										loadMoreTask.cancel(true);
									executThread(false);

								}
								tableFooter.setVisibility(View.VISIBLE);

							} catch (RejectedExecutionException e) {
								tableFooter.setVisibility(View.INVISIBLE);

							} catch (Exception e) {
								tableFooter.setVisibility(View.INVISIBLE);
							}
						} else {
							haveNet = false;
							tableFooter.setVisibility(View.INVISIBLE);

						}

					} catch (IllegalStateException ie) {
						ie.printStackTrace();
						tableFooter.setVisibility(View.INVISIBLE);
					}

				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCurrentScrollState = scrollState;
			}

		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("static-access")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				/* Get the selected row's hashmap */
				int index = NumberUtils.safeLongToInt(id);
				try {
					Intent newRoute = null;
					ConcurrentHashMap<String, String> map = getRowMap(index);
					if (map!=null && map.size()>0 && map.containsKey("status") && map.containsKey("vcode")){
						String thisStatus = map.get("status");
						// Status "3" opens the gift detail screen; every other status opens the
						// voucher detail screen.
						if(thisStatus.compareToIgnoreCase("3")==0){
							newRoute = new Intent(mContext,
									GiftDetailActivity.class);
						}else{
							newRoute = new Intent(mContext,
									VoucherDetailActivity.class);
						}
						newRoute.putExtra("status", thisStatus);
						newRoute.putExtra("vcode", map.get("vcode"));
						// Ad settings from the last parsed reply travel with the intent.
						newRoute.putExtra("adMap", adMap);
						Utils.copyBundleValue("isChild",true, newRoute);


						startActivity(newRoute);
						// The third ad flag from getAdBooleans triggers an ad request with 2000L
						// once the detail screen starts.
						if(adBools[2]== true){
							if(mManager!=null)
								mManager.requestAdAndShow(2000L);
						}
					}
					
				} catch (ItemNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
		// The list stays hidden until a load or the offline cache makes rows visible.
		mListView.setVisibility(View.GONE);
		if (haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			/* If data is not already loading, execute the thread */
			if (genericLoad && !isDataLoading) {
				/*
				 * If the task is already running, then cancel the task so that
				 * we can start a new thread
				 */
				if (voucherTask != null) {
					voucherTask.cancel(true);
					voucherTask = null;
				}
				// Set before starting so the scroll listener cannot begin a second load at the
				// same time.
				isDataLoading = true;
				executThread(false);
			}

		} else {

			haveNet = false;
			// With no connection at creation, cached rows from the database are shown instead.
			offlineListView();

		}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// Looked up outside the try so the ad container is found even when setup failed part way.
		adLayout = (RelativeLayout) quoteOfTheDayView.findViewById(R.id.adsdkContent);
		return quoteOfTheDayView;
	}

	/**
	 * Reads the current session token on every call, so a login or logout takes effect on the next
	 * load.
	 */
	private String getSessionToken()  {
		return MIAAuthenticationService.getInstance().session.getToken() ;
	}
	
	/**
	 * Posts to the UI thread because it is also called from the task's background step; does
	 * nothing when the fragment has no activity.
	 */
	void handleErrorInFragment(final String msgKey) {
		if (mActivity!= null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleExceptions(mListView, offlineBody, loadingDialog, msgKey);
				}
			});
		}

	}

	/**
	 * Executes a new thread to retrieve data for this fragment.
	 */
	private void executThread(boolean dialogueBool) {
		// With a non-empty token, starts a new task on the URL its setupRequest returns; otherwise
		// reports "notloggedin" through the error view.
		if (getSessionToken().length() > 0) {
			voucherTask = new VoucherRestAsyncTask(dialogueBool);
			voucherTask.run(voucherTask.setupRequest());
		} else {
			handleErrorInFragment("notloggedin");
		}
	}

	/**
	 * Left empty: rows reach the list through onPrePostExecute and offlineListView.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}


	/**
	 * Drops the adapter only when a connection exists, and clears nextDataUrl so the next request
	 * starts from the first page.
	 */
	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if (vouchersArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			vouchersArrayAdapter.clear();
			vouchersArrayAdapter = null;
		} else {
			haveNet = false;
		}
		removePushExtras();
		nextDataUrl = "";

	}

	@Override
	public void offlineListView() {

		haveNet = false;
		try {
			// Reads cached vouchers for the same status filter used online; zero rows hide the
			// list and report "nodata".
			Cursor outerCursor = mDatabaseHelper.getVouchers(buy_status);
			if (outerCursor.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(outerCursor);
				vouchersArrayAdapter = new VouchersArrayAdapter(
						getActivity(), row, mOfflineDataSet, wantGPS,
						haveNet, gps);
				mListView.setAdapter(vouchersArrayAdapter);
				// When paging has stopped and the footer is gone, it is removed; the empty catch
				// ignores a failed removal.
				if (tableFooter.getVisibility() == View.GONE
						&& loadMore == false)
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {

					}

				mListView.setVisibility(View.VISIBLE);

				// The offline toast appears only for loads started by pull-to-refresh.
				if (ptrTriggered) {
					showOfflineToast();
				}
			} else {
				mListView.setVisibility(View.GONE);
				handleErrorInFragment("nodata");
			}
			Utils.manageCursor(outerCursor);
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
			// Any failure while reading the cache is reported as "nonet".
			handleErrorInFragment("nonet");
		}
		// Runs on every path so the dialog and the refresh spinner never stay up after a fallback.
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();

	}

	/**
	 * One load: setupRequest chooses the URL, doInBackground fetches, parses and stores it, and
	 * onPrePostExecute applies the rows on the UI thread.
	 */
	private class VoucherRestAsyncTask extends AsyncTask {

		// True when this task fetches the next page from nextDataUrl.
		private boolean pageRequest;

		private VoucherRestAsyncTask(final boolean dialogueBool)
		{
			super(VoucherListFragment.this.getActivity(), false);
			
		}
		
		@Override
		public String setupRequest(){
			// A next-page request needs a non-generic load, loadMore from the previous parse and a
			// next URL that is neither empty nor "EOF".
			pageRequest = !genericLoad && loadMore && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF");
			if (pageRequest) {
				Logger.onChannel(Channel.DEBUG, "# url : " + nextDataUrl.replaceAll("token=[^&]*", "token=***"));
				return nextDataUrl;
			}
			String sessionToken = getSessionToken();
			// First-page URL; e.g. status "2" gives the "getuservouchers" base followed by
			// "&token=" plus the token and "&status=2".
			String url = getBaseUrl("getuservouchers") + "&"+ "token=" + sessionToken +"&status="+buy_status;
			// The session token is masked in the log output
			Logger.onChannel(Channel.DEBUG, "# url : " + url.replaceAll("token=[^&]*", "token=***"));
			return url;
		}

		@Override
		protected Void doInBackground(String... url) {
			boolean errorPresent = false;
			// The replace masks everything after "token=" up to the next "&", so
			// "…&token=abc&status=2" logs as "…&token=***&status=2".
			VoucherListFragment.this.Log("URL CALLED: " + String.valueOf(url[0]).replaceAll("token=[^&]*", "token=***"));
			if (haveNet) {

				try {

					// parseJSON also updates paging state and ad settings, and returns null after
					// reporting "nodata" when the reply cannot be parsed.
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(VoucherListFragment.this.getActivity(), url[0], offlineBody, loadingDialog));
					if (mActivity != null) {
						if( mDataSet != null){
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A task cancelled by refresh or retry must not overwrite the
									// list with stale rows.
									if (isCancelled()) return;
									onPrePostExecute(mDataSet);

								}
							});
						}
					}

					// Parsed rows are written to the "app_user_vouchers" table, which
					// offlineListView reads back through getVouchers.
					mDatabaseHelper.createOrUpdate(mDataSet, null,
							"app_user_vouchers", "NO");

				} catch (Exception e) {
					errorPresent = true;
					e.printStackTrace();

				}

			}
			// No connection or any failure above falls back to the cached rows on the UI thread.
			if (!haveNet || (errorPresent)) {
				try {
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								offlineListView();

							}
						});
					}
				} catch (Exception e) {

					e.printStackTrace();
					handleErrorInFragment("nodata");
				}

			}
			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog raised here is hidden in onPostExecute and again at the end of
			// onPrePostExecute.
			VoucherListFragment.this.showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			VoucherListFragment.this.hideProgressDialog();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
			try {
				if (dataSet != null) {

					// A pull-to-refresh or generic load replaces the adapter. Rows are appended
					// only when neither flag is set and loadMore is true or this task fetched the
					// next page, which may be the last.
					if ((ptrTriggered || genericLoad)
							&& vouchersArrayAdapter != null) {
						vouchersArrayAdapter.clear();
						vouchersArrayAdapter = null;
					}

					// A fresh adapter is created with GPS use off; appending happens only when an
					// adapter already exists and paging applies.
					if (vouchersArrayAdapter == null) {
						vouchersArrayAdapter = new VouchersArrayAdapter(VoucherListFragment.this.getActivity(),
								row, dataSet, false, haveNet, gps);
						mListView.setAdapter(vouchersArrayAdapter);

					} else if (vouchersArrayAdapter != null && (loadMore == true || pageRequest)) {

						Iterator<ConcurrentHashMap<String, String>> mIterator = dataSet
								.iterator();
						ConcurrentHashMap<String, String> voucher;
						while (mIterator.hasNext()) {
							voucher = mIterator.next();
							vouchersArrayAdapter.add(voucher);
						}

					}

					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);

					}

					// Without further pages the footer is hidden, and a generic load jumps back to
					// the first row.
					if (loadMore == false) {
						tableFooter.setVisibility(View.GONE);

						if (genericLoad) {

							mListView.setSelection(0);
						}

					}

				} else {
					VoucherListFragment.this.offlineListView();
				}
				VoucherListFragment.this.hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();
				// Once paging has ended the footer is removed, so its space disappears from the
				// list.
				if (tableFooter.getVisibility() == View.GONE
						&& loadMore == false)
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {

					}
				// An empty page reports "nodata"; any rows make the list visible.
				if (dataSet == null || dataSet.size() == 0) {
					handleErrorInFragment("nodata");
				}

				else {
					mListView.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {

				e.printStackTrace();
				handleErrorInFragment("nodata");
			}
			// Reset on every path, including failures, so scrolling can trigger the next page
			// again.
			isDataLoading = false;
		}
	}

	@Override
	public int getRowLayout() {

		// Row layout that every VouchersArrayAdapter in this class inflates.
		return R.layout.vouchers_list_row;
	}
	

	@Override
	public int getDeviceHeight() {
		// Fixed at 0; nothing in this class reads it.
		return 0;
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			String section) {
		// This list has no sections, so no sectioned data is built.
		return null;
	}

	@Override
	public void onDestroy() {
		// Cancels any running loads so their UI updates return early after the fragment is
		// destroyed.
		if (voucherTask != null) {
			voucherTask.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String data) {

		// Flattens each item of the "data" array into one string map. Keys of a "price" object's
		// inner "data" and of a "product" object join the item's top-level keys, with the
		// product's "uniqueid" renamed "product_uniqueid"; when keys clash, the one visited last
		// wins. "adv_settings" fills adMap, "next" sets the next page URL, and "deleted" ids go to
		// mDeleteSet only if the previous parse left loadMore false.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataList = null;
		JSONObject json = null;
		JSONArray jsonArray = null;
		Iterator<?> keys;
		JSONObject currentJSONObject;
		JSONObject childData = null;
		JSONObject currentData = null;
		String key;

		dataList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			json = new JSONObject(data);
			keys = json.keys();
			// Reset before reading keys so a reply without "next" ends paging.
			nextDataUrl = "";
			while (keys.hasNext()) {
				key = (String) keys.next();

				if (key.equals("data")) {

					if (json.get("data") instanceof JSONArray) {
						jsonArray = json.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							currentData = jsonArray.getJSONObject(i);
							Iterator<?> childKeys = currentData.keys();
							ConcurrentHashMap<String, String> voucher  = new ConcurrentHashMap<String,String>();
							while(childKeys.hasNext())
							{
								String childKey = (String) childKeys.next();
								// Only an object value is expanded; a "price" or "product" that is
								// not an object is dropped from the row.
								if (childKey.equalsIgnoreCase("price")){
									if(currentData.get("price") instanceof JSONObject)
									{
										currentJSONObject = currentData.getJSONObject("price");
										Iterator<?> priceKeys = currentJSONObject.keys();
										while(priceKeys.hasNext())
										{
											String priceKey = (String) priceKeys.next();
											if (priceKey.equalsIgnoreCase("data")){
												childData = currentJSONObject.getJSONObject("data");
												Iterator<?> dataKeys = childData.keys();
												while(dataKeys.hasNext())
												{
													String dataKey = (String) dataKeys.next();
													voucher.put(dataKey, childData.optString(dataKey));
												}

											}

										}
									}
								} else if (childKey.equalsIgnoreCase("product")){
									if(currentData.get("product") instanceof JSONObject)
									{
										currentJSONObject = currentData.getJSONObject("product");
										Iterator<?> productKeys = currentJSONObject.keys();
										while(productKeys.hasNext())
										{
											String productKey = (String) productKeys.next();
											if (productKey.equalsIgnoreCase("uniqueid")){
												voucher.put("product_uniqueid", currentJSONObject.optString(productKey));
											}
											else {
												voucher.put(productKey, currentJSONObject.optString(productKey));
											}
										}
									}
								}
								else
									voucher.put(childKey, currentData.optString(childKey));
							}
							dataList.add(voucher);
						}


					} else {
						// A "data" value that is not an array only logs and yields no rows.
						Log("JSON ERROR");

					}
				}
				if (key.equals("adv_settings")) {
					currentJSONObject = json.getJSONObject("adv_settings");
					Iterator<?> childKeys = currentJSONObject.keys();
					while (childKeys.hasNext()) {
						key = (String) childKeys.next();
						String rawValue = currentJSONObject.optString(key);
						if (Utils.isEmpty(rawValue)) {
							// optString gives "" for empty or missing values, so adMap always
							// holds a string for each listed key.
							adMap.put(key, "");
						} else {
							adMap.put(key, rawValue);
						}

					}

				} else if (key.equals("next")) {
					nextDataUrl = json.get("next").toString();
				} else if(!loadMore && key.equals("deleted")){
					jsonArray = json.getJSONArray("deleted");
					for (int i = 0; i < jsonArray.length(); i++) {
						mDeleteSet.add(jsonArray.optString(i));
					}
				}
			}
			// Ten or more rows plus a usable next URL keep paging on; e.g. 8 rows with a next URL
			// set loadMore false and nextDataUrl to "EOF".
			sizeLimit = dataList.size();
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";

			}
			// Every parsed page is also added to mOnlineDataSet, so it grows across pages.
			mOnlineDataSet.addAll(dataList);
			adBools = getAdBooleans(adMap);
		} catch (Exception e) {
			e.printStackTrace();
			handleErrorInFragment("nodata");
			return null;
		}

		return dataList;
	}

	@Override
	public void Log(String input) {
		Logger.onChannel(Channel.DEBUG, input);
	}
	
	/**
	 * Builds a login intent that clears activities above it, copies "Id" and "isInternalLink" only
	 * when the current intent has both, and passes data under UserData.KEY_TOKEN.
	 */
	private void startLoginViewActivity(Activity a, String data) {

	       	Intent loginView = NavigationFactory.getInstance().getLoginIntent(getActivity()) ;
			loginView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent ai = getActivity().getIntent();
			if (ai.hasExtra("Id") && ai.hasExtra("isInternalLink")) {                   
			    loginView.putExtra("Id", getActivity().getIntent().getStringExtra("Id"));
			    loginView.putExtra("isInternalLink", getActivity().getIntent().getBooleanExtra("isInternalLink", false));
			}
			loginView.putExtra("root_activity", "VouchersViewPagerActivity");
			loginView.putExtra("fromParent", "YES");
			loginView.putExtra("isChild",true);
			loginView.putExtra(UserData.KEY_TOKEN, data);
			startActivity(loginView);
	}

	@Override
	public void startActivityByPush(Class c) {
	}

	/**
	 * Position stored by the caller through setMyPosition; this class never reads or changes it
	 * itself.
	 */
	public int getMyPosition() {
		return myPosition;
	}

	public void setMyPosition(int myPosition) {
		this.myPosition = myPosition;
	}	
}
