/*
 * Base fragment for list screens that turns server JSON or SQLite cursor rows into lists of string
 * maps and keeps them in the online and offline data sets. parseJSON also gathers ad settings into
 * adMap, deleted ids into mDeleteSet and the next-page URL, and decides through loadMore whether
 * another page may be requested. Row lookups read the online set when it has rows and the offline
 * set otherwise. The rest consists of shared alert, snackbar, progress and error-view helpers;
 * onCreateView, setContentView, parseDetailJSON and getDeviceWidth return only null or 0 here.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GenericFragment extends Fragment implements IAppView, IList,
		IErrorView {

	protected ErrorView offlineBody;

	protected Button tvRetry;

	protected RelativeLayout adLayout;

	protected AdView mAdView;

	protected HashMap<String, String> adMap = new HashMap<String, String>();

	protected AdManager mManager;

	/**
	 * Ad flags in the order getAdBooleans returns them: server URL present, banner id present,
	 * interstitial id present.
	 */
	protected Boolean[] adBools = { false, false, false };

	public SQLiteHelper mDatabaseHelper;

	public ListView mListView;

	public PullToRefreshListView mPullRefreshListView;

	public LayoutInflater mLayoutInflater;

	public ProgressDialog loadingDialog;

	/**
	 * Next-page URL from the last "next" key; it keeps its old value when a response has no
	 * "next", and "EOF" marks the last page.
	 */
	public String nextDataUrl;

	public Intent intent;

	/**
	 * Row count of the most recent page parsed by parseJSON, not the running total.
	 */
	public int sizeLimit;

	public boolean genericLoad;

	/**
	 * True only when the last page had at least 10 rows and a usable next URL; parseJSON also
	 * reads it to decide whether to collect "deleted" ids.
	 */
	public boolean loadMore;

	public boolean ptrTriggered;

	public boolean isDataLoading;

	public boolean haveNet;

	public LinearLayout tableFooter;

	public Activity mActivity;

	public Context mContext;

	public int mCurrentScrollState;

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	/**
	 * Rows from each successful parseJSON call are appended here, so it grows across pages.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	/**
	 * Ids gathered from the "deleted" array of first-page responses, that is while loadMore is
	 * false.
	 */
	public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();

	public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();

	public TextView footerDate;

	public Activity getFragmentActivity() {

		return mActivity;
	}

	public GenericFragment() {

		nextDataUrl = "";

		genericLoad = false;

		loadMore = false;

		ptrTriggered = false;

		isDataLoading = false;

		haveNet = false;
	}

	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Returning null gives the fragment no view.
		return null;
	}

	public abstract void offlineListView();

	public View setContentView(int el, int ml) {

		return null;
	}

	public void onCreateContentView() {

	}

	public void showAlertDialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getFragmentActivity());

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(R.string.std_error_title);
		alertDialog.setMessage(R.string.std_error_connection_message);
		alertDialog.setPositiveButton(R.string.ok, null);
		// Creating Dialog Box
		AlertDialog mAlertDialog = alertDialog.create();
		// Showing Alert Message
		mAlertDialog.show();
	}

	public void showAlertBoxForWIFI() {

	}

	public void showAlertDialog2() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getFragmentActivity());

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(R.string.std_error_title2);
		alertDialog.setMessage(R.string.std_error_connection_message2);
		alertDialog.setPositiveButton(R.string.ok, null);
		// Creating Dialog Box
		AlertDialog mAlertDialog = alertDialog.create();
		// Showing Alert Message
		mAlertDialog.show();
	}

	public void showOfflineToast() {

		UXUtils.showSimpleSnackBar(getFragmentActivity(),
				getFragmentActivity().getResources().getString(R.string.std_error_connection_message_toast));

	}

	public void showOfflineToast3() {

		UXUtils.showSimpleSnackBar(getFragmentActivity(),
				getFragmentActivity().getResources().getString(R.string.std_error_connection_message3_toast));

	}

	public boolean haveNetConnection() {

		return Utils.haveNetConnection(mContext);
	}

	public int getDeviceWidth() {

		// Always 0 here; scaleLogo takes all its sizes from this value.
		return 0;
	}

	/**
	 * Builds one map per cursor row, keyed by column name, with every value read as a string; an
	 * empty cursor yields an empty list.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(
			Cursor cursor) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		// The cursor is moved by this method, so its position afterwards is past the last row.
		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {

			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();

			// the first column is skipped
			for (int i = 0; i < cursor.getColumnCount(); i++) {

				// Column 0 is left out; with columns _id, name and uniqueid each map holds only
				// name and uniqueid.
				if (i != 0) {

					String columnName = cursor.getColumnName(i);

					String columnValue = cursor.getString(i);

					map.put(columnName, columnValue);
				}
			}

			dataSet.add(map);

			cursor.moveToNext();
		}

		return dataSet;
	}

	/**
	 * Returns the "data" rows of one response, or null if any parse step throws; fields set before
	 * the exception, such as adMap, keep their changes.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String jsonString) {

		JSONObject jsonObj = null;

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try {

			jsonObj = new JSONObject(jsonString);

			Iterator<?> keys = jsonObj.keys();

			while (keys.hasNext()) {

				String key = (String) keys.next();

				if (key.equals("data")) {

					// Each element becomes a map of its keys to optString values, so numbers and
					// booleans arrive as strings.
					JSONArray elements = jsonObj.getJSONArray("data");

					for (int e = 0; e < elements.length(); e++) {

						JSONObject jsonElement = elements.getJSONObject(e);

						Iterator<?> keyIter = jsonElement.keys();

						ConcurrentHashMap<String, String> nextElement = new ConcurrentHashMap<String, String>();

						while (keyIter.hasNext()) {

							String keyName = (String) keyIter.next();

							String keyValue = jsonElement.optString(keyName);

							nextElement.put(keyName, keyValue);
						}

						jsonDataSet.add(nextElement);
					}

				} else if (key.equals("adv_settings")) {

					JSONObject adElements = jsonObj
							.getJSONObject("adv_settings");

					Iterator<?> keyIter = adElements.keys();

					while (keyIter.hasNext()) {

						String keyName = (String) keyIter.next();

						String keyValue = adElements.optString(keyName);

						// Empty setting values are stored as "" so every key seen is still present
						// in adMap.
						if (Utils.isEmpty(keyValue)) {

							adMap.put(keyName, "");

						} else
							adMap.put(keyName, keyValue);
					}

				} else if (key.equals("next")) {

					nextDataUrl = jsonObj.get("next").toString();
				} else if (!loadMore && key.equals("deleted")) {

					// The loadMore test on this branch uses the value left by the previous call,
					// because loadMore is only recomputed after the key loop; a first page or a
					// last page therefore feeds mDeleteSet.
					JSONArray deletedPins = jsonObj.getJSONArray("deleted");

					for (int e = 0; e < deletedPins.length(); e++) {

						String deletedPin = deletedPins.optString(e);

						mDeleteSet.add(deletedPin);
					}
				}
			}

			sizeLimit = jsonDataSet.size();
			// Example: 10 rows with a next URL set loadMore true and clear ptrTriggered; 9 rows,
			// an empty next or "EOF" set it false.
			if (sizeLimit > 9) {
				if (Utils.isNotEmpty(nextDataUrl)) {
					if (!nextDataUrl.equalsIgnoreCase("EOF")) {
						loadMore = true;
						ptrTriggered = false;
					} else
						loadMore = false;
				} else
					loadMore = false;
			} else{
				loadMore = false;
			}

			// Rows are appended only after the whole response parsed, so a failing response adds
			// nothing to mOnlineDataSet.
			for (ConcurrentHashMap<String, String> s : jsonDataSet) {

				this.mOnlineDataSet.add(s);
			}

		} catch (Exception e) {

			e.printStackTrace();

			return null;
		}

		return jsonDataSet;
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(
			String jsonString) {

		return null;
	}

	/**
	 * Sizes the logo to the device width divided by 2.15 and scales the height by the same factor
	 * to keep the aspect ratio.
	 */
	public void scaleLogo(ImageView logo, Drawable logoDrawable) {

		int drawableWidth = logoDrawable.getMinimumWidth();

		// Example: width 1080 gives 502.33; a 200 by 100 drawable gets factor 2.51, height 251 and
		// width 502.
		final float drawableSize = (float) (getDeviceWidth() / 2.15);

		final float rescaleFactor = drawableSize / drawableWidth;

		int drawableHeight = logoDrawable.getMinimumHeight();

		drawableHeight = Math.round(drawableHeight * rescaleFactor);

		// The logo must sit in a RelativeLayout, or this cast throws ClassCastException.
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo
				.getLayoutParams();

		params.height = drawableHeight;

		params.width = (int) Math.round((getDeviceWidth() / 2.15));

		// Passing 0 switches the vertical-centering rule off for the logo.
		params.addRule(RelativeLayout.CENTER_VERTICAL, 0);

		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		logo.setLayoutParams(params);

		logo.setImageDrawable(logoDrawable);
	}

	/**
	 * With fewer than two entries, a missing server or banner key, or an empty server URL, all
	 * three flags stay false.
	 */
	public Boolean[] getAdBooleans(HashMap<String, String> adData) {

		Boolean[] adBooleans = { false, false, false };

		if (adData == null || adData.size() < 2) {

			return adBooleans;

		} else {

			if (adData.containsKey("adv_srv_url")
					&& adData.containsKey("banner_pub_id")) {

				if (Utils.isNotEmpty(adData.get("adv_srv_url"))) {

					adBooleans[0] = true;

					// Example: a non-empty adv_srv_url with an empty banner_pub_id and no
					// interstitial key gives true, false, false.
					if (Utils.isNotEmpty(adData.get("banner_pub_id"))) {

						adBooleans[1] = true;

					} else
						adBooleans[1] = false;

					if (adData.containsKey("interstitial_pub_id")) {

						if (Utils
								.isNotEmpty(adData.get("interstitial_pub_id"))) {

							adBooleans[2] = true;

						} else
							adBooleans[2] = false;
					} else
						adBooleans[2] = false;

				} else
					return adBooleans;

			} else
				return adBooleans;
		}

		return adBooleans;
	}

	/**
	 * Clears the "ctrl" and "section_uniqueid" extras from the stored intent so they are not
	 * handled again; a null intent is skipped.
	 */
	public void removePushExtras() {

		if (intent != null) {

			if (intent.hasExtra("ctrl"))

				intent.removeExtra("ctrl");

			if (intent.hasExtra("section_uniqueid"))

				intent.removeExtra("section_uniqueid");
		}
	}

	public void showProgressDialog() {
		// Delegates only when the host is a BaseAppActivity that is not finishing; otherwise
		// nothing is shown.
		if (getActivity() instanceof BaseAppActivity
				&& !getActivity().isFinishing()) {
			((BaseAppActivity) getActivity()).showProgressDialog();
		}

	}

	public void hideProgressDialog() {
		if (getActivity() instanceof BaseAppActivity
				&& !getActivity().isFinishing()) {
			((BaseAppActivity) getActivity()).hideProgressDialog();
		}

	}

	/**
	 * Returns the "uniqueid" value of the row at pos, or "" when both sets are empty or pos is out
	 * of range, because the exception is caught here.
	 */
	public String getUniqueId(int pos) throws ItemNotFoundException {

		ConcurrentHashMap<String, String> selection = new ConcurrentHashMap<String, String>();

		try {

			if (mOfflineDataSet == null || mOfflineDataSet.size() == 0)

				if (mOnlineDataSet == null || mOnlineDataSet.size() == 0)

					throw new ItemNotFoundException();

			// A non-empty online set always wins, so offline rows are read only while no online
			// rows exist.
			if (mOnlineDataSet == null || mOnlineDataSet.size() == 0)

				selection = mOfflineDataSet.get(pos);

			else
				selection = mOnlineDataSet.get(pos);

			return selection.get("uniqueid");

		} catch (Exception exc) {

			exc.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns the row at pos, or a new empty map when dataSet is null, empty or pos is out of
	 * range.
	 */
	public ConcurrentHashMap<String, String> getRowMap(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			int pos) throws ItemNotFoundException {

		ConcurrentHashMap<String, String> selection = new ConcurrentHashMap<String, String>();

		try {

			if (dataSet == null || dataSet.size() == 0)

				throw new ItemNotFoundException();

			selection = dataSet.get(pos);

			return selection;

		} catch (Exception exc) {

			exc.printStackTrace();
		}

		return selection;
	}

	/**
	 * Same choice of set as getUniqueId, but it returns the whole row, or a new empty map on
	 * failure.
	 */
	public ConcurrentHashMap<String, String> getRowMap(int pos)
			throws ItemNotFoundException {

		ConcurrentHashMap<String, String> selection = new ConcurrentHashMap<String, String>();

		try {

			if (mOfflineDataSet == null || mOfflineDataSet.size() == 0)

				if (mOnlineDataSet == null || mOnlineDataSet.size() == 0)

					throw new ItemNotFoundException();

			if (mOnlineDataSet == null || mOnlineDataSet.size() == 0)

				selection = mOfflineDataSet.get(pos);

			else
				selection = mOnlineDataSet.get(pos);

			return selection;

		} catch (Exception exc) {

			exc.printStackTrace();
		}

		return selection;
	}

	public void handleExceptions(View body, ProgressDialog progressDialog,
			String exceptionType) {

		if (body != null) {

			if (body instanceof ErrorView) {

				ErrorView errorView = (ErrorView) body;

				// Only "noevents", "nodata" and "nonet" change the image, in any letter case;
				// other types leave it as it was, and a null type throws here.
				if (exceptionType.equalsIgnoreCase("noevents"))

					errorView.setSymbolicImage("noevents");

				if (exceptionType.equalsIgnoreCase("nodata"))

					errorView.setSymbolicImage("nodata");

				if (exceptionType.equalsIgnoreCase("nonet"))

					errorView.setSymbolicImage("nonet");
			}

			body.setVisibility(View.VISIBLE);
		}

		if (progressDialog != null)

			progressDialog.dismiss();
	}

	public void handleExceptions(View body, View fragmentBody,
			ProgressDialog progressDialog, String exceptionType) {

		if (fragmentBody != null) {

			if (fragmentBody instanceof ErrorView) {

				ErrorView errorView = (ErrorView) fragmentBody;

				// Unlike the three-argument form, the type is passed through unchecked.
				errorView.setSymbolicImage(exceptionType);
			}

			fragmentBody.setVisibility(View.VISIBLE);

			// The content body is hidden only when an error body exists to replace it.
			if (body != null)

				body.setVisibility(View.GONE);
		}

		if (progressDialog != null)

			progressDialog.dismiss();
	}

	private Runnable showRunnable = new Runnable() {

		@Override
		public void run() {

			// One dialog is built on first use and reused; it can't be dismissed by back or an
			// outside touch.
			if (loadingDialog == null) {

				loadingDialog = new ProgressDialog(getActivity());

				String pleaseWait = getActivity().getString(R.string.loading);

				loadingDialog.setMessage(pleaseWait);

				loadingDialog.setCancelable(false);

				loadingDialog.setCanceledOnTouchOutside(false);
			}

			loadingDialog.show();
		}
	};

	private Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {

			// Does nothing when showRunnable never ran, since no dialog exists yet.
			if (loadingDialog == null)

				return;

			loadingDialog.dismiss();
		}
	};
}
