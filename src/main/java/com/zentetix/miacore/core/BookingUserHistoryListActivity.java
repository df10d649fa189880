/*
 * Shows the signed-in user's booking history as a pull-to-refresh list. When the session has a
 * token, an AsyncTask fetches a JSON log over HTTP on a pool thread and parses it with parseJSON
 * into a list of string maps. It then returns to the UI thread and shows the rows by building a
 * fresh adapter. A failed or empty result switches to the offline view instead. Without a token,
 * either the alternate login screen or the standard login screen is started. The row list, the
 * token and the isRunningThread flag are shared between the UI thread and the background task.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

public class BookingUserHistoryListActivity extends ZenteTixListActivity {
	
	/**
	 * Rebuilt around each non-empty download result, so the instance created in
	 * onCreateContentView only ever shows the initial empty list.
	 */
	private BookingUserHistorySimpleAdapter mAdapter;
	/**
	 * Cleared on every resume and refilled from the session inside the background task; the login
	 * intents forward whatever value it holds when they are built, which is empty if no fetch has
	 * run since the last resume.
	 */
	private String token = "";
	/**
	 * Set in onPreExecute and cleared in onPostExecute; executeThread only honours it while the
	 * list already holds rows.
	 */
	private boolean isRunningThread = false;
	
	/**
	 * Both a pull refresh and the background task set this to null, so every reader must allow for
	 * null as well as for an empty list.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate() "+this.getClass().getSimpleName());
		onCreateContentView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		token = "";
		// Fetches only when there are no rows yet, so coming back to the screen keeps the list
		// already shown; a list nulled by a refresh counts as empty here.
		if(mDataSet == null || (mDataSet != null && mDataSet.size() == 0)){
			// With no token nothing is fetched; onCreateContentView has already opened the login
			// screen in that case.
			if(MIAAuthenticationService.getInstance().session.hasToken()){
				executeThread(true);
			}
		}
	}

	@Override
	public void onCreateContentView() {
		super.onCreateContentView();
		// Table
		// Set the title defined for the table
		final String BOOKING_LOG = "scheduler";
		setTableHeaderTitle(BOOKING_LOG);
		// The adapter wraps the current row list, which is still empty, so the list starts with no
		// rows.
		mAdapter=new BookingUserHistorySimpleAdapter(mContext, mDataSet, mLayoutInflater);
		this.tvRetry.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				
				// A retry always shows the progress dialog, unlike a pull refresh.
				executeThread(true);
			}
		});
		
		boolean hasToken = MIAAuthenticationService.getInstance().session.hasToken();
		// create pull list
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView){
		    	// Nulling the list first makes executeThread's early-return guard fail, so a pull
		    	// always starts a new download even while one is running.
		    	mDataSet=null;
		        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
		                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        // Update the LastUpdatedLabel
		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		        // Do work to refresh the list here.
		        executeThread(false);
		    }
		});
		
		SwipeDetector swipeDetector = new SwipeDetector();
		mListView.setOnTouchListener(swipeDetector);
		mListView.setSelector(R.drawable.list_selector);
		mListView.setLongClickable(true);
		mListView.setAdapter(mAdapter);
		tableFooter.setVisibility(View.INVISIBLE);
		setListRowDivider();
		setTableHeaderTitle(IPConstants.getKeySafely("app_std_booking_list_view_title"));
		// With a token only the pull spinner is stopped and the empty list redrawn, because the
		// fetch itself starts from onResume; without a token the login screen opens at once.
		if (hasToken) {
			mPullRefreshListView.onRefreshComplete();
			mAdapter.notifyDataSetChanged();
		} else {
			// The alternate login is used only when hasInForYouLogin is true and no "auth_success"
			// preference is stored; every other case uses the standard login.
			if (hasInForYouLogin() && TextUtils.isEmpty(mAppPreference.getString("auth_success"))) {
				startInforYouLoginViewActivity();
			} else {
				startLoginViewActivity();
			}
		}
	}
	
	/**
	 * Starts one background download, or opens login when the session has no token. The early
	 * return applies only when rows are already shown and a task is running, so with an empty or
	 * null list a new task starts regardless of the flag.
	 */
	private void executeThread(boolean showDialog) {
		if (mDataSet != null && mDataSet.size() > 0 && isRunningThread) {
			return;
		}
		if (MIAAuthenticationService.getInstance().session.hasToken()) {
			BookingUserHistory bookinguserhistory = new BookingUserHistory();
			bookinguserhistory.setShowDialog(showDialog);
			// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
			// queueing it on the serial default executor.
			bookinguserhistory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			if (hasInForYouLogin() && TextUtils.isEmpty(mAppPreference.getString("auth_success"))) {
				startInforYouLoginViewActivity();
			} else {
				startLoginViewActivity();
			}
		}
	}

	/**
	 * ASYNC CLASS RAN IN ANOTHER THREAD AND GATHERING DATA
	 * 
	 */
	public class BookingUserHistory extends AsyncTask<Void, Void, Void> implements IAsyncTask {
		
		/**
		 * Only decides whether onPreExecute opens the progress dialog; executeThread sets it from
		 * its argument before the task starts.
		 */
		private boolean showDialog = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRunningThread = true;
			// onPreExecute already runs on the UI thread, so runOnUiThread runs this block
			// immediately.
			runOnUiThread(new Runnable() {
				public void run() {
					offlineBody.setVisibility(View.GONE);
					if (showDialog) {
						showProgressDialog();
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// offlineListView sets haveNet to false, so after an offline result later tasks return
			// here without sending a request while it stays false.
			if (!haveNet) {
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgressDialog();
						mPullRefreshListView.onRefreshComplete();
					}
				});
				return null;
			}
			try {
				mDataSet = null;
				// Reading the token at request time uses the current session token and also stores
				// it for any login intent built afterwards.
				token = MIAAuthenticationService.getInstance().session.getToken();
				String mURLPrefix = "https://api.bookings.example/v2/getsimplebookinglog.php?userid="
						+ getResources().getString(R.string.user_id);
				String mURLString = mURLPrefix + "&token=" + token;
				// the token is masked so it does not end up in the log
				Logger.onChannel(Channel.DEBUG, "# URL : " + mURLPrefix + "&token=***");
				URL mURL = new URL(mURLString);
				// Opening the stream performs the request; a network or HTTP failure throws and
				// ends up in the catch below.
				InputStream in = mURL.openConnection().getInputStream();
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data;
				// The inner finally closes the stream whether reading or parsing fails.
				try {
					String jsonData = IOUtils.toString(in);
					data = parseJSON(jsonData);
				} finally {
					in.close();
				}
				mDataSet = data;
				Logger.onChannel(Channel.DEBUG, "# URL DATA SIZE : " + ((data != null) ? data.size() : 0));
				// Rows are shown only if parsing gave at least one row and the session still has a
				// token; a null or empty result, or a lost session, goes to the offline view.
				if (data != null && mAdapter != null && data.size() > 0
						&& MIAAuthenticationService.getInstance().session.hasToken()) {
					runOnUiThread(new Runnable() {
						public void run() {
							hideProgressDialog();
							offlineBody.setVisibility(View.GONE);
							mDataSet = data;
							// A new adapter is needed because the old one still references the
							// list object it was built with, not the one just parsed.
							mAdapter = new BookingUserHistorySimpleAdapter(mContext, data,mLayoutInflater);
							mListView.setAdapter(mAdapter);
							mPullRefreshListView.onRefreshComplete();
			                mAdapter.notifyDataSetChanged();
			                mListView.setVisibility(View.VISIBLE);
							mPullRefreshListView.setVisibility(View.VISIBLE);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							offlineListView();
						}
					});
				}
			} catch (Exception e) {
				// Network and parse errors are printed, and the empty view is shown.
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						offlineListView();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground returns, which allows executeThread to
			// start another task even when rows are shown.
			isRunningThread = false;
			super.onPostExecute(result);
		}
		

		public boolean isShowDialog() {
			return showDialog;
		}
		
		public void setShowDialog(boolean showDialog) {
			this.showDialog = showDialog;
		}

		@Override
		public String queryRESTurl(Activity act, String stub, View v, ProgressDialog uiUpdate) {
			// NOT USED
			return null;
		}

		@Override
		public String setupRequest() {
			// NOT USED
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
			// NOT USED
		}
	}

	@Override
	public void resetParams() {
		// NOT USED
	}

	@Override
	public void offlineListView() {
		// Also makes any later task return early in doInBackground.
		haveNet = false;
		mListView.setVisibility(View.GONE);
		offlineBody.setVisibility(View.VISIBLE);
		// The live connectivity check picks the message: "nodata" when connected, "nonet"
		// otherwise.
		if(haveNetConnection()) {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}else{
			handleExceptions(mListView, offlineBody, loadingDialog, "nonet");	
		}
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
        // Notifies whichever adapter is attached, which may still hold rows from an earlier
        // download.
        mAdapter.notifyDataSetChanged();
	}

	@Override
	public void setVariablesForDataSets() {
		// NOT USED
	}

	@Override
	public int getRowLayout() {
		return R.layout.booking_user_history_list_row;
	}
	
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arg0) {
		// NOT USED
	}
	
	//Entorn de login
	private void startInforYouLoginViewActivity() {
		// Targets the class that LoginRouter returns and asks for a token only; it passes the
		// "image" entry of detailMap and the current token value.
		LoginRouter router = new LoginRouter();
		Intent intentLogin = new Intent(mContext, router.getLoginClass());
		intentLogin.putExtra("fromBookingDetail", false);
		intentLogin.putExtra("needOnlyToken", true);
		intentLogin.putExtra("image", detailMap.get("image"));
		// When menu navigation is on and this screen is not inside a child container, the extras
		// mark the login as a top-level screen that closes the previous activity on back.
		if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(this)) {
			Utils.copyBundleValue("isNotChild", "YES", intentLogin);
			Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intentLogin);
		}
		intentLogin.putExtra(UserData.KEY_TOKEN, token);
		startActivity(intentLogin);
	}
	
	//FUNCTION START THE LOGIN ACTIVITY
	private void startLoginViewActivity() {
		Intent intentLogin = null;
		intentLogin = NavigationFactory.getInstance().getLoginIntent(BookingUserHistoryListActivity.this);
		// If the factory returns no intent, nothing is started and the user stays on this screen.
		if (intentLogin != null) {

		// Link extras are forwarded only when both "Id" and "isInternalLink" are present on the
		// intent that opened this screen.
		if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
			intentLogin.putExtra("Id", getIntent().getStringExtra("Id"));
			intentLogin.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
		}


		if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(this)) {
			Utils.copyBundleValue("isNotChild", "YES", intentLogin);
			Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intentLogin);
			// In the same top-level case, this activity is also registered with UIService as the
			// one under login.
			UIService.setActivityUnderLogin(BookingUserHistoryListActivity.this);
		}
		intentLogin.putExtra("root_activity", "BookingUserHistoryListActivity");
		intentLogin.putExtra("fromParent", "NO");
		intentLogin.putExtra("image", detailMap.get("image"));
		intentLogin.putExtra(UserData.KEY_TOKEN, token);
		startActivity(intentLogin);
		}
	}
	
}
