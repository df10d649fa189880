/*
 * Shows points of interest both as a pull-to-refresh list and as coloured markers on a Google map,
 * with five distance buttons that zoom around the user's position. onCreate builds the layout and
 * calls onCreateContentView, which reads a GPS fix, wires the listeners and starts a POITask. The
 * task fetches the server response in the background and parseJSON turns it into rows, paging
 * state (nextDataUrl, loadMore) and ad settings; onPrePostExecute then fills the adapter and the
 * map on the UI thread, and the rows are written to the local database. A missing connection or an
 * empty result falls back to offlineListView, which reads the same kind of rows from the database.
 * Shared flags such as genericLoad, ptrTriggered, loadMore and isDataLoading are set by the
 * listeners and read by the task to decide whether a result replaces the list or is appended to
 * it.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationsPOIsListActivityNew extends ZenteTixListActivity implements IPoi {

	/**
	 * Holds the five distance buttons built by setZoomButtons; their view ids run from 1 to 5 in
	 * child order, which zoomListener relies on.
	 */
	private LinearLayout zoomBtnsHolder;	
	/**
	 * Main load task; each start cancels the previous one before replacing it.
	 */
	private POITask task;
	/**
	 * Task for the next page, started by the scroll listener with nextDataUrl.
	 */
	private POITask loadMoreTask;
	/**
	 * A null adapter makes the next result create a fresh adapter instead of appending to the
	 * current one.
	 */
	private LocationsPOIArrayAdapter poiadapter;
	/** true if exception, false if no exception */
	private boolean exception;
	/**
	 * Created only when a nonzero latitude was read and a connection exists; curMarkerSettings
	 * reads the address from it.
	 */
	private ReverseGeoCoder reverseGeoCoder;
	private TextView tvTitle;
	private TextView tvSubtitle;
	private ImageView imgSmallpic;
	/** this is used to view the id of the clicked place */
	private String uniqueID = "";
	private SupportMapFragment mapFragment;

	private View mapView;
	/**
	 * True after a distance button was pressed; while true resetAllZoomButtons leaves the
	 * highlighted button alone.
	 */
	private boolean zoomBtnClicked;
	private String curAddress;
	/**
	 * Starts from the GPS fix and is replaced by the map's own location when the map has one;
	 * zoomToMyLocation centres on it.
	 */
	private LatLng curLatLng;
	private AwesomeTextView tvbtn_zoominout;
	/**
	 * Index 0 holds the current-position marker and index k holds the marker of data row k-1, with
	 * null for a row whose coordinates did not parse, so list positions stay aligned with the
	 * rows.
	 */
	private ArrayList<Marker> markersList = new ArrayList<Marker>();
	private Marker curMarker;
	/**
	 * Fit-all camera computed in populateMapView; animateTo replays cameraUpdate.
	 */
	private LatLngBounds bounds;
	private CameraUpdate cameraUpdate;
	/**
	 * Play services result, queried only while no map is loaded; otherwise the earlier result is
	 * reused.
	 */
	private int osStatus = 0;
	/**
	 * Built by loadDrawables; the rounded-left and rounded-right pairs go to the first and last
	 * button, and each pressed variant is stored on its button under tag R.id.id.
	 */
	private GradientDrawable gdDefault, gdPressed, gdDefaultRoundedLeft, gdPressedRoundedLeft,
			gdDefaultRoundedRight, gdPressedRoundedRight;
	
	/**
	 * Zooms to level 18 on the current position, then swaps the icon and listener to spanListener,
	 * so one button toggles between the two views.
	 */
	private View.OnClickListener shrinkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v != null) {

				zoomToMyLocation(18f);

				AwesomeTextView i = (AwesomeTextView) v;
				i.setIconByKey("icon_span");
				i.setOnClickListener(spanListener);

			}

		}

	};	
	/**
	 * Replays the fit-all camera and swaps back to shrinkListener.
	 */
	private View.OnClickListener spanListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v != null) {

				animateTo();

				AwesomeTextView i = (AwesomeTextView) v;
				i.setIconByKey("icon_shrink");
				i.setOnClickListener(shrinkListener);

			}
		}

	};
	
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopup(LocationsPOIsListActivityNew.this);

		}

	};
	/**
	 * Handles a distance button: zooms to the matching level and highlights only that button.
	 */
	private View.OnClickListener zoomListener = new View.OnClickListener() {

		@Override
		public void onClick(View item) {
			
			try {
				
				if (googleMap != null && zoomBtnsHolder != null) {

					if (curMarker != null) {
						curMarker.showInfoWindow();
					}

					zoomBtnClicked = true;

					// The tag holds the kilometre value set by setZoomButtons (1, 2, 5, 10 or 25),
					// so all five pass the range check; a tag that is not an Integer throws and is
					// caught below.
					final int tag = (Integer) item.getTag();

					if (tag >= 1 && tag <= 25) {
												
						// For example, the 10 Km button gives tag 10 and getZoom returns 11.2.
						float zoom = getZoom(tag);

						zoomToMyLocation(zoom);

						// Child i has id i+1, so the clicked button gets its pressed drawable from
						// tag R.id.id while every other child goes back to its default background.
						for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
							if (item.getId() != i + 1) {
								resetZoomButtonBg(i);
							} else {
								GradientDrawable pressed = (GradientDrawable) item.getTag(R.id.id);
								item.setBackgroundDrawable(pressed);
							}
						}

					}
				}
			} catch (Exception zoomex) {
				
				zoomex.printStackTrace();
				
			}

		}

	};


	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle bundle) {
		
		ptrId = -1;

		super.onCreate(bundle);

		// Inflating the drawer layout holding the map and the list
		detailView = setContentView(R.layout.poi_drawer_layout, R.id.poi_drawer_layout);
		// Inflating list view to populate on the map's list view container
		inflateListView();

		// setting the main header view of each controller
		setMainNavigationBar(R.id.poi_header_container);

		// Setting the PullToRefreshListView referenced layout view
		setPtrView(R.id.ptr_listview);

		// setting up the list and it's view, calling data, setting listeners, offline mode and adapters
		onCreateContentView();

		hideProgressDialog();
	}
	
	/**
	 * In this method, the list view layout will be inflated and it'll populate into the map's list view container 
	 */
	protected void inflateListView() {

		// With a null parent the inflated root gets no layout params, so they are set explicitly
		// before adding it to the container.
		View inflatedView = mLayoutInflater.inflate(R.layout.ptr_listview_layout, null);
		inflatedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout llListContainer = (LinearLayout) findViewById(R.id.lvMenuContainer);
		llListContainer.addView(inflatedView);
		llListContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Sets up the header, the list, the listeners and the zoom buttons, then starts loading the POIs
	 * from the server or shows the offline data.
	 */
	@Override
	public void onCreateContentView() {

		try {

			// Row layout passed to every adapter created later.
			row = getRowLayout();

			// loading custom icons and drawables
			loadDrawables();

			// The tracker is created once and reused across reloads.
			if (gps == null) {

				gps = new GPSTracker(getActivity());

			}

			currentLat = gps.getLatitude();
			currentLng = gps.getLongitude();

			curLatLng = new LatLng(currentLat, currentLng);

			// Reverse geocoding starts only with a nonzero latitude and a connection;
			// curMarkerSettings checks the same latitude condition before reading the address.
			if (currentLat != 0 && currentLat != 0) {

				String reverseGeodirectURL = "http://maps.googleapis.com/maps/api/geocode/json?&sensor=true&latlng=" + currentLat
						+ "," + currentLng;

				if (haveNetConnection()) {

					haveNet = true;

					// getting the current address in string format based on the longitude and latitude of the application user.
					reverseGeoCoder = new ReverseGeoCoder(reverseGeodirectURL);

				} else {

					haveNet = false;

				}

			}

			// checking the map background if there is
			if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {

				final String mapBg = IPConstants.getKeySafely("app_custom_locations_bg");
				bgContainer.loadImage(mapBg, true, null);

			}

			if (mappa != null) {
				mappa.setVisibility(View.GONE);
			}

			// setting the zoomout view from the main header
			tvbtn_zoominout = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);

			// The zoom toggle starts hidden with the shrink icon and shrinkListener attached.
			if (tvbtn_zoominout != null) {

				tvbtn_zoominout.setVisibility(View.GONE);
				tvbtn_zoominout.setIconByKey("icon_shrink");
				tvbtn_zoominout.setIconColorByKey("app_navbar_icons_color", true);
				tvbtn_zoominout.setIconSize(22);
				tvbtn_zoominout.setOnClickListener(shrinkListener);

			}

			// setting the category spinner
			if (spinner != null) {

				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);

			}

			// setting the retry(if no access/connection) button listener
			tvRetry.setOnClickListener(new View.OnClickListener() {

				// Retry reloads as a first load: genericLoad makes the result replace the list,
				// and clearMap drops the map so markers are rebuilt.
				public void onClick(View v) {

					try {
						genericLoad = true;
						ptrTriggered = false;
						retryBtnClicked = true;

						if (haveNetConnection()) {

							haveNet = true;

						} else {

							haveNet = false;

						}

						clearMap();

						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}

						if (loadingDialog != null) {
							showProgressDialog();
						}

						if (task != null) {
							task.cancel(true);
						}

						task = new POITask(category_id, genericLoad);
						task.run(task.setupRequest());

					} catch (Exception retryex) {

						retryex.printStackTrace();

					}

				}

			});

			// setting the loading layout header name /cat_name
			setTableHeaderTitle("locations");

			// setting the refresh handler
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					// Timestamp shown in the pull header as the last update time.
					final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					// Drops the adapter, the map and the paging state before the refreshed load
					// starts.
					resetParams();

					if (task != null) {
						task.cancel(true);
					}

					task = new POITask(category_id, genericLoad);
					task.run(task.setupRequest());

				}

			});

			// setting the item click listener
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Opens the detail screen for the tapped row; an empty id does nothing, and an ad
				// is requested after 2000 ms when adBools[2] is set.
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

					try {

						final int safelyConverted = NumberUtils.safeLongToInt(id);
						String itemId = getUniqueId(safelyConverted);

						if (StringUtils.isNotEmpty(itemId)) {

							final Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("POIDetailViewController"));
							
							intent.putExtra("uniqueid", itemId);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);

							startActivity(intent);
							if (adBools[2]) {
								if (mManager != null) {
									mManager.requestAdAndShow(2000L);
								}
							}

						}

					} catch (ItemNotFoundException items) {
						
						items.printStackTrace();

					} catch (Exception itemsex) {
						
						itemsex.printStackTrace();

					}

				}

			});

			// setting the scroll listener of the list view
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				// Hides the footer when every row fits on screen, and starts the next page once
				// the last item is visible.
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					if (visibleItemCount == totalItemCount) {

						tableFooter.setVisibility(View.GONE);

					}

					// For example, with 12 items, first 6 and 6 visible, 6+1+6 = 13 > 12, so the
					// last item is on screen; isDataLoading blocks a second trigger while a page
					// is loading.
					if (((firstVisibleItem + 1) + visibleItemCount) > totalItemCount && !isDataLoading) {

						// Only a user scroll triggers paging, not onScroll calls made while the
						// list is idle.
						if (mCurrentScrollState != SCROLL_STATE_IDLE) {

							genericLoad = false;

							try {

								if (loadMore && haveNetConnection()) {

									haveNet = true;

									try {

										final Calendar mCal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										final Date mCurDate = mCal.getTime();
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(mCurDate));

										// parseJSON stores "EOF" when no further page exists.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {

											// Cleared again by onPrePostExecute or by the
											// empty-result path of the task.
											isDataLoading = true;

											if (loadMoreTask != null) {
												loadMoreTask.cancel(true);
											}

											// genericLoad is false here, so onPrePostExecute
											// appends this page to the existing adapter.
											loadMoreTask = new POITask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);

										}

										tableFooter.setVisibility(View.VISIBLE);

									} catch (RejectedExecutionException e) {
										tableFooter.setVisibility(View.GONE);
									} catch (Exception loadMoreEx) {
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

				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// Kept for onScroll, which ignores calls made in the idle state.
					mCurrentScrollState = scrollState;

				}

			});

			// setting around zoom buttons (custom buttons)
			zoomBtnsHolder = (LinearLayout) findViewById(R.id.zoomBtnsHolder);
			setZoomButtons();

			genericLoad = true;
			ptrTriggered = false;

			// Any task left from an earlier start is cancelled before the first load.
			if (task != null) {
				task.cancel(true);
			}

			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}

			// haveNet is refreshed above only when a nonzero latitude was read; otherwise its
			// earlier value decides between the online load and the offline list.
			if (haveNet && genericLoad && !isDataLoading) {
				
				haveNet = true;
				mListView.setVisibility(View.VISIBLE);
				task = new POITask(category_id, genericLoad);
				task.run(task.setupRequest());
				
			} else {
				
				offlineListView();
				
			}

		} catch (NumberFormatException nfe) {

			nfe.printStackTrace();
			exception = true;

		} catch (Resources.NotFoundException nf) {

			nf.printStackTrace();
			exception = true;

		} catch (Exception e) {
			e.printStackTrace();
			exception = true;
		}
		// Any exception caught above ends in the "nodata" state instead of hiding the dialog.
		if (exception) {
			handleExceptions(offlineBody, loadingDialog, "nodata");
		} else {
			hideProgressDialog();
		}

	}

	/**
	 * Clears zoomBtnClicked first so resetAllZoomButtons resets the buttons; does nothing until
	 * populateMapView has computed cameraUpdate.
	 */
	private void animateTo() {

		if (googleMap != null && cameraUpdate != null) {

			zoomBtnClicked = false;
			resetAllZoomButtons();
			googleMap.animateCamera(cameraUpdate, 1500, null);

		}

	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back stops GPS and still falls through to super; Home stops GPS and consumes the event
		// by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (wantGPS) {

				gps.setCanGetLocation(false);
				gps.stopUsingGPS();

			}

		}

		if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {

			if (wantGPS) {

				gps.setCanGetLocation(false);
				gps.stopUsingGPS();

			}

			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	/** {@inheritDoc} */
	@Override
	public void resetParams() {

		// Resets the paging flags so the next result is treated as a new list.
		genericLoad = false;

		loadMore = false;

		// The adapter is dropped only while online; offline, the shown list stays until the task's
		// offline path replaces it.
		if (poiadapter != null && haveNetConnection()) {

			haveNet = true;
			poiadapter.clear();
			poiadapter = null;

		} else {

			haveNet = haveNetConnection();

		}

		clearMap();

		removePushExtras();

		// An empty nextDataUrl makes paging start over from the first page.
		nextDataUrl = "";

	}

	/*
	 * This method will initialize the activity context. Since we are calling other controllers from inside a tab, then we need to get the activity
	 * context of the enclosing tab.
	 */
	@Override
	public Activity getActivity() {

		// With extra "fromParent" equal to "yes" the enclosing parent activity is returned, so
		// intents and adapters use the tab's context.
		if (getIntent() != null && getIntent().hasExtra("fromParent")
				&& getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {

			return (TabGroupActivity) (getParent());

		} else {

			return activity;

		}

	}

	@Override
	public void offlineListView() {

		// Picks the database query: by category name for a one-tier setup, where the "all
		// categories" label means an empty name, else by category id, else all POIs.
		haveNet = false;
		Cursor offlineCursor;

		if (isOneTier && Utils.isNotEmpty(categoryName)) {

			if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
				categoryName = "";
			}
			offlineCursor = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);

		} else if (Utils.isNotEmpty(category_id)) {
			offlineCursor = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
		} else {
			offlineCursor = mDatabaseHelper.getPOIs();
		}

		// With rows the map and list are rebuilt from the database; without rows the error state
		// is "nodata" when online and "nonet" otherwise.
		if (offlineCursor.getCount() > 0) {

			offlineBody.setVisibility(View.GONE);

			mOfflineDataSet = converter(offlineCursor);
			// The online set is emptied so offline rows are not mixed with earlier server rows.
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

			populateMapView(mOfflineDataSet);
			
			poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
			mListView.setAdapter(poiadapter);

			// The footer is removed only when it is hidden and no further page is expected.
			if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {

				try {

					mListView.removeFooterView(tableFooter);

				} catch (Exception e) {
				}

			}

			// The header is removed only on a plain first load, not after pull-to-refresh, paging
			// or retry.
			if (!ptrTriggered && !loadMore && !retryBtnClicked) {

				removeListHeader();

			}

			mListView.setVisibility(View.VISIBLE);

			if (ptrTriggered) {
				showOfflineToast3();
			}

		} else {

			if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}

		}
		// The cursor is passed to Utils.manageCursor only after converter has read it.
		Utils.manageCursor(offlineCursor);
		hideProgressDialog();
		// Ends the pull-to-refresh indicator in both the rows and no-rows branches.
		mPullRefreshListView.onRefreshComplete();

	}

	@Override
	public int getRowLayout() {

		return R.layout.locations_list_row;
	}

	@Override
	protected void onDestroy() {

		// Both tasks are cancelled so their posted UI work sees isCancelled and stops.
		if (task != null) {
			task.cancel(true);
		}

		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}

		super.onDestroy();

	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {

		super.onStop();

	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {

		super.onStart();

	}

	/**
	 * Runs one request on the project's AsyncTask; the category id is captured at construction,
	 * while the genericLoad argument is not stored, so onPrePostExecute reads the activity's
	 * current flags.
	 */
	private class POITask extends AsyncTask {
		private String category_id;

		POITask(final String category_id, final boolean genericLoad) {
			super(LocationsPOIsListActivityNew.this.getActivity(), false);
			this.category_id = category_id;
		}

		/**
		 * Loads the POIs from the server and stores them in the local database.
		 */
		@Override
		protected Void doInBackground(final String... url) {

			Log("URL CALLED: " + url[0]);

			try {

				if (haveNetConnection()) {
					// The request and the parsing run on the background thread, so parseJSON also
					// updates nextDataUrl, loadMore and adMap from this thread.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(),
							url[0], offlineBody, loadingDialog));
					Log("DATA SIZE: " + (mDataSet != null ? mDataSet.size() : 0));
					// UI work is posted to the main thread; a task cancelled in the meantime drops
					// its result.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (isCancelled()) return;
							if (mDataSet != null && mDataSet.size() > 0) {

								onPrePostExecute(mDataSet);

							} else {

								// A null or empty parse shows the database rows instead and
								// releases the paging lock.
								offlineListView();
								isDataLoading = false;
							}
						}

					});
					// The database writes run after the UI update is posted, still on the
					// background thread; deletions use the ids parseJSON collected into
					// mDeleteSet.
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_points_of_interest", "no");
					mDatabaseHelper.deleteData(mDeleteSet, "app_points_of_interest");
				} else {

					// Without a connection only the database rows are shown.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							offlineListView();
						}

					});

				}

			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}

		/**
		 * Updates the map and the list with the loaded data set.
		 */
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

			try {

				if (dataSet != null) {

					offlineBody.setVisibility(View.GONE);
					// The offline set is emptied because the list now shows server rows.
					mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					populateMapView(dataSet);

					if (ptrTriggered || genericLoad) {

						if (poiadapter != null) {
							poiadapter.clear();
							poiadapter = null;

						}

					}

					if (poiadapter == null) {

						poiadapter = new LocationsPOIArrayAdapter(mContext, row, dataSet, wantGPS, haveNet, gps);
						mListView.setAdapter(poiadapter);

					} else {

						if (!genericLoad && !ptrTriggered) {

							for (ConcurrentHashMap<String, String> items : dataSet) {
								poiadapter.add(items);
							}

						}

					}

				}

				if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {

					try {

						mListView.removeFooterView(tableFooter);

					} catch (Exception e) {
					}

				}

				if (!ptrTriggered && !loadMore && !retryBtnClicked) {

					removeListHeader();

				}

				// The list is shown when this page has rows or an appended adapter still has rows;
				// otherwise the "nodata" state is shown.
				if ((dataSet != null && dataSet.size() != 0) || (!genericLoad && poiadapter != null && poiadapter.getCount() != 0)) {
					
					mPullRefreshListView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);

				} else {
					
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

				}

			} catch (Exception e) {
				
				e.printStackTrace();
				
			} 

			// Runs even after an exception, so the refresh indicator stops and paging is unlocked.
			mPullRefreshListView.onRefreshComplete();
			isDataLoading = false;
		}

		/**
		 * preparing the url for background task
		 */
		@Override
		public String setupRequest() {

			try {

				double ulat = 0.0;
				double ulng = 0.0;

				if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))) {

					if (getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {

						ulat = gps.getLatitude();
						ulng = gps.getLongitude();

					}

				}

				// Every Java platform must support UTF-8, so the encoding branch that returns the
				// bare URL is not reached with this charset.
				String latLng = "&lat=" + URLEncoder.encode(ulat + "", "UTF-8") + "&lng=" + URLEncoder.encode(ulng + "", "UTF-8");

				if (!isOneTier) {

					if (Utils.isNotEmpty(category_id)) {

						final String encodedCategoryId = URLEncoder.encode(category_id, "UTF-8");
						return getBaseUrl("getpoi") + "&category_id=" + encodedCategoryId + latLng;

					} else {

						if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes")
								&& Utils.isNotEmpty(parent_id)) {

							String childrens_of = "";

							try {

								childrens_of = URLEncoder.encode(parent_id, "UTF-8");

							} catch (UnsupportedEncodingException e) {
								
								e.printStackTrace();
								
							}

							return getBaseUrl("getpoi") + "&childrens_of=" + childrens_of + latLng;

						} else {

							return getBaseUrl("getpoi") + latLng;

						}

					}

				} else {

					latLng = latLng + "&category=" + URLEncoder.encode(categoryName, "UTF-8");

				}
				return getBaseUrl("getpoi") + latLng;

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();

			}

			return getBaseUrl("getpoi");

		}

	}

	/**
	 * Adds a marker per row and fits the camera, but only when Utils.getVersionFromPackageManager
	 * returns 2; otherwise the map frame is hidden and "nodata" is shown. Empty data changes
	 * nothing, and while googleMap is already set no callback is registered, so callers that need
	 * new markers call clearMap first.
	 */
	private void populateMapView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mapData) {
		final RelativeLayout frame = (RelativeLayout) findViewById(R.id.fragmentHolder);

		if (Utils.getVersionFromPackageManager(mContext) == 2) {

			if (mapData != null && mapData.size() > 0) {

				try {

					if (googleMap == null) {

						// Play services are checked only while no map is loaded; a loaded map
						// reuses the earlier status.
						osStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

						mapFragment = ((SupportMapFragment) getSupportFragmentManager()
								.findFragmentById(R.id.mapFragment));

						mapView = mapFragment.getView();

					}

					if (osStatus == ConnectionResult.SUCCESS) {

						try {

							// The map callback, and with it every marker, is registered only while
							// googleMap is null; clearMap sets it back to null, so a reload adds the
							// markers again.
							if (googleMap == null) {

								// The map arrives asynchronously, so markers, camera and listeners
								// are all set up inside this callback.
								mapFragment.getMapAsync(new OnMapReadyCallback() {

									@Override
									public void onMapReady(GoogleMap loadedMap) {

										googleMap = loadedMap;

										if (mapView != null && googleMap != null) {

											final UiSettings settings = googleMap.getUiSettings();
											settings.setMyLocationButtonEnabled(false);
											settings.setRotateGesturesEnabled(true);
											settings.setCompassEnabled(true);
											settings.setZoomGesturesEnabled(true);
											settings.setZoomControlsEnabled(false);
											mapView.setVisibility(View.VISIBLE);

											// The app icon scaled to 0.7 is the base bitmap that
											// every row pin is tinted from.
											Bitmap pinBitmap = BitmapLoader.getScaledImageDrawable(
													(BitmapDrawable) ImageUtils.getAppIcon(mContext), 0.7f,
													getActivity()).getBitmap();

											// getMyLocation can still be null right after enabling
											// the layer, in which case the GPS-derived curLatLng
											// is kept.
											googleMap.setMyLocationEnabled(true);

											Location location = googleMap.getMyLocation();

											if (location != null) {

												curLatLng = new LatLng(location.getLatitude(), location
														.getLongitude());
											}

											BitmapDrawable bd = BitmapLoader
													.getScaledImageDrawable(R.drawable.map_pin, 0.7f, getActivity());
											BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bd.getBitmap());

											// The current-position marker is added to the list and
											// then removed from the map; it stays at index 0, so
											// row markers start at index 1.
											curMarker = googleMap.addMarker(new MarkerOptions().position(curLatLng)
													.icon(icon));
											markersList.add(curMarker);

											if (!haveNet) {

												curMarker.setDraggable(true);

											}

											curMarker.remove();

											googleMap
													.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
														@Override
														public void onMyLocationChange(Location arg0) {
														}
													});

											// A null oldColor makes the first row always build its
											// icon.
											String oldColor = null;
											String oldIcon = null;
											BitmapDescriptor poiIcon = null;
											LatLngBounds.Builder builder = new LatLngBounds.Builder();

											for (ConcurrentHashMap<String, String> map : mapData) {

												try {

													String color = map.get("color");

													// The pin is recoloured only when the colour or icon
													// differs from the previous row, so consecutive rows of
													// one colour and icon share the same icon.
													if (!color.equalsIgnoreCase(oldColor) || !StringUtils.equals(map.get("icon"), oldIcon)) {

														// if category changes,
														// the
														// color also
														poiIcon = BitmapDescriptorFactory.fromBitmap(colorifyBitmap(pinBitmap, new int[] {
																ColorParser.parseColor(color),
																ColorParser.parseColor(color) }, map.get("icon"), true));

														oldColor = color;
														oldIcon = map.get("icon");

													}

													// A row whose lat or lng does not parse gets no
													// marker (a null entry keeps the positions) and is
													// left out of the bounds.
													LatLng position = new LatLng(Double.valueOf(map.get("lat")),
															Double.valueOf(map.get("lng")));
													Marker marker = googleMap.addMarker(new MarkerOptions()
															.position(position).icon(poiIcon));
													markersList.add(marker);
													builder.include(position);

												} catch (NumberFormatException nfe) {
													nfe.printStackTrace();
													markersList.add(null);
												}

											}

											// The current position joins the bounds only when both
											// coordinates are nonzero.
											if ((curLatLng.latitude != 0) && (curLatLng.longitude != 0)) {
												builder.include(curLatLng);
											}
											try {
												bounds = builder.build();

												// For example, on a 1080 x 1920 device the bounds
												// are fitted into a 1000 x 1770 box with 25 pixels
												// of padding.
												cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, widthDevice - 80,
														heightDevice - 150, 25);

												// Takes 3000 ms; the same cameraUpdate is replayed
												// by animateTo.
												googleMap.animateCamera(cameraUpdate, 3000, null);
											} catch (IllegalStateException ise) {
												// no row had coordinates and there is no location fix
												ise.printStackTrace();
											}

											// A long press on the map returns to the fit-all view.
											googleMap
													.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

														@Override
														public void onMapLongClick(LatLng arg0) {

															animateTo();

														}
													});

											/* Info view when marker is clicked */
											googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

												@Override
												public View getInfoContents(Marker marker) {
													if (marker != null) {
														final String markerID = marker.getId();
														View infoView = null;
														try {
															if (!markerID.equalsIgnoreCase("m0")) {

																infoView = mLayoutInflater.inflate(
																		R.layout.info_window_layout, null);
																int mPosition = -1;
																if (Utils.isNotEmpty(markerID)) {

																	if (markerID.length() > 1) {

																		markerID.substring(1);
																		// without a matching id the last compared position is kept
																		for (int k = 0; k < markersList.size(); k++) {
																			mPosition = k;
																			Marker listedMarker = markersList.get(k);
																			if (listedMarker != null && listedMarker.getId().equals(marker.getId())) {
																				break;
																			}
																		}
																		if (mPosition == 0) {
																			// The current-position marker gets the address
																			// layout when one is available.
																			return curMarkerSettings(infoView);
																		} else {
																			mPosition = mPosition - 1;
																			if (mPosition >= 0) {
																				ConcurrentHashMap<String, String> map = getRowMap(
																						mapData, mPosition);
																				if (map.size() > 0) {
																					final String address = map
																							.get("address");

																					final String title = map
																							.get("name");
																					final String img_path_and_name = map
																							.get("image");
																					// Recorded here for the info-window click listener.
																					uniqueID = map.get("uniqueid");

																					tvTitle = (TextView) infoView
																							.findViewById(R.id.name);
																					tvSubtitle = (TextView) infoView
																							.findViewById(R.id.subtitle);
																					imgSmallpic = (ImageView) infoView
																							.findViewById(R.id.smallpic);
																					// Without all three views and all three values the
																					// inflated layout is returned unfilled.
																					if (tvTitle != null
																							&& tvSubtitle != null
																							&& imgSmallpic != null
																							&& address != null
																							&& title != null
																							&& img_path_and_name != null) {
																						bindInfoMarkerView(title,
																								address,
																								img_path_and_name,
																								imgSmallpic);
																					}
																				}
																			} else {
																				return null;
																			}
																		}
																	}
																}
															} else {
																// The id "m0" is treated as the current position;
																// curMarkerSettings returns null for a null view, so
																// the map falls back to its default contents.
																return curMarkerSettings(null);
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
														return infoView;
													} else {
														return null;
													}
												}

												@Override
												public View getInfoWindow(Marker marker) {

													// Null keeps the map's default window frame around
													// getInfoContents.
													return null;
												}

											});

											googleMap
													.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

														@Override
														public void onInfoWindowClick(Marker marker) {
															try {
																String markerID = marker.getId();

																if (!markerID.equalsIgnoreCase("m0")) {
																	markerID.substring(1);

																	int mPosition = -1;

																	// without a matching id the last compared position is kept
																	for (int k = 0; k < markersList.size(); k++) {
																		mPosition = k;
																		Marker listedMarker = markersList.get(k);
																		if (listedMarker != null && listedMarker.getId().equals(marker.getId())) {
																			break;
																		}
																	}
																	mPosition = mPosition - 1;
																	if (mPosition >= 0) {
																		try {
																			Intent intent = new Intent(
																					LocationsPOIsListActivityNew.this,
																					Factory.of(Controller.class)
																							.getControllerClass(
																									"POIDetailViewController"));
																			intent.putExtra("uniqueid",
																					uniqueID);
																			if (uniqueID != null) {
																				startActivity(intent);
																			}
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																		return;
																	}
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});

										}

									}

								});
							}

						} catch (Exception e) {

							e.printStackTrace();

						}

					} else {

						try {
							if (mapView != null) {
								mapView.setVisibility(View.GONE);
							}
							// Shows the Play services error dialog for the stored status with
							// request code 10.
							GooglePlayServicesUtil.getErrorDialog(osStatus, this, 10).show();
						
						} catch (Exception gmse) {
						
							gmse.printStackTrace();
							
							if (mapView != null) {
								mapView.setVisibility(View.GONE);
							}

						}

					}

				} catch (Exception e) {
					
					e.printStackTrace();
					
					if (mapView != null) {
						
						mapView.setVisibility(View.GONE);
						
					}

				}
			}
		} else {

			if (loadingDialog != null) {
				hideProgressDialog();
			}

			frame.setVisibility(View.GONE);
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

		}

	}

	/**
	 * Fills the info window views held in tvTitle, tvSubtitle and imgSmallpic, which must be set
	 * before this call. The image URL is base_cdn, the user id, a size and the image path; for
	 * example, width 50, height 50 and density 2.0 give size "100x100c".
	 */
	public void bindInfoMarkerView(final String name, final String address,
			final String img_path_and_name, ImageView image) {

		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
				&& IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {

			if (name != null) {
				tvTitle.setText(name.toUpperCase());
			}

		} else {

			if (Utils.isNotEmpty(name)) {
				tvTitle.setText(name);
			}

		}

		if (Utils.isNotEmpty(address)) {

			tvSubtitle.setText(Utils.capitalizeFirstLetters(address));

		} else {
			tvSubtitle.setVisibility(View.GONE);
		}

		if (Utils.isNotEmpty(img_path_and_name) && haveNet) {

			String size;

			try {

				// A missing or non-numeric width or height setting throws NumberFormatException,
				// which falls back to "60x60".
				size = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings
						.get("app_std_table_row_image_width")) * density)) + "x"
						+ String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings
						.get("app_std_table_row_image_height")) * density)) + "c";

			} catch (NumberFormatException e) {
				
				e.printStackTrace();
				size = "60x60";
				
			}

			String imgUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/"
					+ size + "/" + img_path_and_name;

			if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {

				image.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings
						.get("app_std_img_border_color")));

			} else {
				
				image.setBackgroundColor(Color.TRANSPARENT);
				
			}

			try {

				// The image is set before returning because the map draws an info window once as
				// an image, so changes made later would not show.
				final Bitmap picBitmap = ImageUtils.fetchImage(imgUrl);

				if (picBitmap != null) {
					
					image.setImageBitmap(picBitmap);
					
				}

			} catch (IllegalStateException e) {				
				e.printStackTrace();
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}

		} else {
			
			image.setBackgroundColor(Color.TRANSPARENT);
			
		}

	}

	@Override
	public void setVariablesForDataSets() {
	}

	/**
	 * The argument is the response body, not a URL. Keys under "data" become rows, with
	 * "category_info" fields flattened into the row; "adv_settings" fills adMap and sets up the
	 * ad; "next" is the next page URL; and "deleted" ids are collected only while loadMore is
	 * still false from the previous page.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String url) {

		final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try {

			final JSONObject jso = new JSONObject(url.replace("\\uf", "f"));

			final Iterator<String> iterator = jso.keys();

			nextDataUrl = "";

			while (iterator.hasNext()) {

				final String jsoChild = iterator.next();

				if (jsoChild.equalsIgnoreCase("data")) {

					final JSONArray jsar = jso.getJSONArray(jsoChild);

					for (int i = 0; i < jsar.length(); i++) {						
						final JSONObject jChild = jsar.getJSONObject(i);

						final Iterator<String> iterator2 = jChild.keys();
						final ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();

						while (iterator2.hasNext()) {

							final String jChildChild = iterator2.next();
							if (jChildChild.equalsIgnoreCase("category_info")) {

								final JSONObject categoryObject = jChild.getJSONObject(jChildChild);
								final Iterator<String> iterator3 = categoryObject.keys();

								while (iterator3.hasNext()) {

									final String jChildChildChild = iterator3.next();

									// Category fields go into the same map as the row fields, so a
									// shared key keeps whichever value was written last.
									item.put(jChildChildChild, categoryObject.optString(jChildChildChild));

								}

							} else {

								final String value = jChild.optString(jChildChild);

								item.put(jChildChild, value);
							}
						}

						mDataSet.add(item);

					}

				} else if (jsoChild.equalsIgnoreCase("adv_settings")) {

					final JSONObject jChild = jso.getJSONObject(jsoChild);
					final Iterator<String> iterator2 = jChild.keys();

					while (iterator2.hasNext()) {

						final String jChildChild = iterator2.next();
						String value = jChild.optString(jChildChild);
		
						if (Utils.isEmpty(value)) {
							
							value = "";
							adMap.put(jChildChild, value);
							
						} else {
							adMap.put(jChildChild, value);
						}

					}

					setAd();

				} else if (jsoChild.equalsIgnoreCase("next")) {

					nextDataUrl = jso.get(jsoChild).toString();

				} else {

					if (!loadMore) {

						if (jsoChild.equalsIgnoreCase("deleted")) {

							if(mDeleteSet != null) {
								mDeleteSet.clear();
							}

							final JSONArray itemIds = jso.getJSONArray(jsoChild);

							for (int i = 0; i < itemIds.length(); i++) {

								mDeleteSet.add(itemIds.optString(i));

							}
						}
					}
				}
			}

			// setting the limit of page to fetch data

			sizeLimit = mDataSet.size();

			// Paging continues only with more than nine rows and a real next URL: 10 rows with a
			// next URL set loadMore, while 9 rows end paging with "EOF" even when a next URL was
			// sent.
			if (sizeLimit > 9 && (StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))) {

				loadMore = true;
				ptrTriggered = false;
			} else {

				loadMore = false;
				nextDataUrl = "EOF";

			}

			adBools = getAdBooleans(adMap);
			// Each parsed page is added to the running online set.
			mOnlineDataSet.addAll(mDataSet);

			return mDataSet;

		} catch (Exception jsone) {
			
			jsone.printStackTrace();
			
			// Returning null sends doInBackground to the offline list.
			handleExceptions(offlineBody, loadingDialog, "nonet");
			
			return null;
		}

	}

	/**
	 * Tints the pin with the given colours and, when hasLabel is set, draws the icon character on
	 * the result.
	 */
	private Bitmap colorifyBitmap(final Bitmap sourceBitmap, final int[] color, final String iconKey, boolean hasLabel) {

		final Bitmap bitmap = BitmapUtil.colorifyBitmap(sourceBitmap, color);

		if (hasLabel) {

			return drawTextToBitmap(bitmap, iconKey);

		} else {

			return bitmap;

		}
	}

	/**
	 * Draws the icon character in white 22-pixel text near the centre of a mutable copy. For
	 * example, a 60 x 80 pin gives x = 19 and a text baseline at y = 41.
	 */
	public Bitmap drawTextToBitmap(Bitmap bitmap, String iconKey) {

		Bitmap.Config bitmapConfig = bitmap.getConfig();

		if (bitmapConfig == null) {

			bitmapConfig = Bitmap.Config.ARGB_8888;

		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);

		final Canvas canvas = new Canvas(bitmap);
		// new antialised Paint
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// text color - white
		paint.setColor(Color.WHITE);
		// text size in pixels
		paint.setTextSize(22);

		paint.setTypeface(webFont);

		// draw the icon character near the bitmap center
		int x = (bitmap.getWidth() - 22) / 2;
		int y = (bitmap.getHeight() + 2) / 2;

		if (Utils.isNotEmpty(iconKey)) {

			canvas.drawText(Html.fromHtml(Utils.getIconCharacter(iconKey)).toString(), x, y, paint);

		}

		return bitmap;
	}

	/**
	 * Creates five equal-weight buttons labelled with getKm values, with ids 1 to 5 and the
	 * kilometre value as the tag; one layout params object is shared by all of them.
	 */
	private void setZoomButtons() {
		try {

			if (zoomBtnsHolder != null) {

				final int length = 5;
				final int weight = 1;
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);

				Typeface tf = null;

				if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
					// Without this setting tf stays null and the buttons use the default typeface.
					tf = Typeface.createFromAsset(getAssets(), "fonts/"
							+ IPConstants.app_settings.get("app_std_booking_texts_font_bold"));
				}

				for (int i = 0; i < length; i++) {

					final Button btn = new Button(getActivity());
					btn.setId((i + 1));
					btn.setSingleLine();

					final int zoom = getKm(i);

					btn.setTag(zoom);
					btn.setText(new String(zoom + " Km"));

					btn.setTextColor(Color.WHITE);
					btn.setTextSize(13);
					btn.setTypeface(tf);
					btn.setPadding(0, 5, 0, 5);
					btn.setGravity(Gravity.CENTER);
					btn.setSoundEffectsEnabled(false);
					btn.setLayoutParams(lp);
					btn.setOnClickListener(zoomListener);

					if (i == 0) {

						btn.setBackgroundDrawable(gdDefaultRoundedLeft);

						// making the selected pressed color
						btn.setTag(R.id.id, gdPressedRoundedLeft);

					} else if (i == 4) {

						btn.setBackgroundDrawable(gdDefaultRoundedRight);

						// making the selected pressed color
						btn.setTag(R.id.id, gdPressedRoundedRight);

					} else {

						btn.setBackgroundDrawable(gdDefault);

						// making the selected pressed color
						btn.setTag(R.id.id, gdPressed);

					}

					zoomBtnsHolder.addView(btn);
				}

			}

		} catch (Exception zoomBtnsEx) {
			
			zoomBtnsEx.printStackTrace();
			
		}
	}	

	/**
	 * Centres on curLatLng at once, then animates the zoom over 1500 ms.
	 */
	private void zoomToMyLocation(float zoom) {

		if (googleMap != null) {

			googleMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 1500, null);

		}

	}

	/**
	 * Resets only when all five buttons exist and no distance button is currently selected.
	 */
	private void resetAllZoomButtons() {

		if (zoomBtnsHolder != null && !zoomBtnClicked && zoomBtnsHolder.getChildCount() == 5) {

			for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {

				resetZoomButtonBg(i);

			}
		}

	}

	/**
	 * The first and last buttons keep their rounded shapes and the middle ones get the square
	 * default.
	 */
	private void resetZoomButtonBg(final int buttonIndex) {

		try {

			if (zoomBtnsHolder != null && (buttonIndex > -1 && buttonIndex < 5)) {

				View v = zoomBtnsHolder.getChildAt(buttonIndex);

				if (v != null) {

					if (buttonIndex == 0) {

						v.setBackgroundDrawable(gdDefaultRoundedLeft);

					} else if (buttonIndex == 4) {

						v.setBackgroundDrawable(gdDefaultRoundedRight);

					} else {

						v.setBackgroundDrawable(gdDefault);

					}

				}

			}

		} catch (Exception e) {
		
			e.printStackTrace();
		
		}

	}

	/**
	 * Builds the default and pressed backgrounds from three colour settings with a corner radius
	 * of 15; if a colour fails to parse, the drawables not yet built stay null.
	 */
	private void loadDrawables() {

		try {

			// getting customized icon for drawables

			int defaultColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_default_color"));
			int pressedColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_pressed_color"));
			int borderColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_boarder_color"));

			gdDefault = CustomGradientDrawable.getShapedDrawable(0, defaultColor, borderColor, 1, null);
			gdPressed = CustomGradientDrawable.getShapedDrawable(0, pressedColor, pressedColor, 1, null);

			float radius = 15;

			gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, defaultColor, borderColor, 1,
					"round_left");
			gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, pressedColor, pressedColor, 1,
					"round_left");

			gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, defaultColor, borderColor, 1,
					"round_right");
			gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, pressedColor, pressedColor, 1,
					"round_right");

		} catch (Exception zoomex) {

			zoomex.printStackTrace();

		}
	}
	

	
	/**
	 * Runs only when app_poi_has_header is "no"; a row spacing above 1 also scrolls the list up by
	 * that many pixels.
	 */
	private void removeListHeader() {

		// removing header from the list view if it's not needed
		if (IPConstants.app_settings.containsKey("app_poi_has_header")
				&& IPConstants.getKeySafely("app_poi_has_header").equalsIgnoreCase("no")) {

			try {

				int padding = 1;

				if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {

					padding = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_space"));

				}

				if (tableHeader != null) {

					mListView.removeHeaderView(tableHeader);

				}

				if (padding > 1) {
					mListView.scrollBy(0, -padding);
				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

	}
	
	/**
	 * Opens the category chooser over the database categories. On dismiss the chosen category
	 * filters the local database, with the "all categories" label meaning no filter, and the map
	 * and list are rebuilt from those rows.
	 */
	private void showPopup(final LocationsPOIsListActivityNew activity) {

		if (activity != null) {
			try {

				final Cursor cursor = mDatabaseHelper.getPOIsCategory();

				window = new CategoryPopup(activity, cursor);

				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						if (window != null) {

							try {

								Cursor offlineCursor = null;
								String categoryName = window.getCategory();

								if (Utils.isNotEmpty(categoryName)) {

									if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
										categoryName = "";
									}
									offlineCursor = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);
									mOfflineDataSet = converter(offlineCursor);
									mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

									clearMap();
									populateMapView(mOfflineDataSet);
									poiadapter = new LocationsPOIArrayAdapter(activity.getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(poiadapter);
									Utils.manageCursor(offlineCursor);

								}

							} catch (Exception e) {

								e.printStackTrace();

							}
						}

					}
				});

				Utils.manageCursor(cursor);

			} catch (Exception e) {

				e.printStackTrace();

			}
		}

	}
	
	/**
	 * Returns the given view unchanged unless it is non-null, the latitude is nonzero and the
	 * geocoder has a non-empty address; then it inflates the current-location layout and styles
	 * the address from the title settings.
	 */
	private View curMarkerSettings(View infoView) {

		if (infoView != null && currentLat != 0 && currentLat != 0) {

			try {

				curAddress = reverseGeoCoder.getAddress();

				if (Utils.isNotEmpty(curAddress)) {

					infoView = mLayoutInflater.inflate(R.layout.info_current_location, null);

					TextView ivAddress = (TextView) infoView.findViewById(R.id.ivAddress);
					ivAddress.setVisibility(View.VISIBLE);

					TextView currentPlaceTitle = (TextView) infoView.findViewById(R.id.currentPlaceTitle);
					currentPlaceTitle.setVisibility(View.GONE);

					TextView currentLocaionAddress = (TextView) infoView.findViewById(R.id.currentLocaionAddress);

					currentLocaionAddress.setText(curAddress);

					if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
						float size = Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size"))
								.floatValue();
						currentLocaionAddress.setTextSize(size);
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
						currentLocaionAddress.setTextColor(ColorParser.parseColor(IPConstants.app_settings
								.get("app_std_title_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
						Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/"
								+ IPConstants.app_settings.get("app_std_title_table_font_android"));
						currentLocaionAddress.setTypeface(tf);
					}

					TextView disclosureIcon = (TextView) infoView.findViewById(R.id.disclosure_icon);

					disclosureIcon.setVisibility(View.GONE);

					if (webFont != null) {
						ivAddress.setTypeface(webFont);
						ivAddress.setTextColor(Color.GRAY);
						ivAddress.setTextSize(20);
						ivAddress.setText(Html.fromHtml(Utils.getIconCharacter("f041")));

						if (disclosureIcon.getVisibility() == View.VISIBLE) {

							disclosureIcon.setTypeface(webFont);
							disclosureIcon.setTextColor(Color.GRAY);
							disclosureIcon.setTextSize(20);
							disclosureIcon.setText(Html.fromHtml(Utils.getIconCharacter("f138")));

						}
					}

				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		return infoView;

	}	
	

	/**
	 * Setting googleMap to null makes the next populateMapView register a fresh callback and
	 * rebuild all markers; with no map loaded nothing is cleared.
	 */
	private void clearMap() {
		if (googleMap != null) {
			googleMap.clear();
			markersList.clear();
			googleMap = null;
		}
	}
	
	/**
	 * Posted to the UI thread because parseJSON calls it from the background task; the banner
	 * stays hidden while the ad manager is created from adMap.
	 */
	@Override
	public void setAd() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// setting the banner add_container
					adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
					
					if (adLayout != null) {
						adLayout.setVisibility(View.GONE);
						mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true);
					} else {
						hideAd();
					}
				} catch (IllegalArgumentException iae) {
					hideAd();
				}
			}
		});

	}
	
	/**
	 * Maps button index 0 to 4 onto 1, 2, 5, 10 and 25 km; any other index gives 0.
	 */
	private int getKm(final int i) {

		int km = 0;

		switch (i) {
		case 0:
			km = 1;
			break;
		case 1:
			km = 2;
			break;
		case 2:
			km = 5;
			break;
		case 3:
			km = 10;
			break;
		case 4:
			km = 25;
			break;

		default:
			break;
		}

		return km;

	}

	/**
	 * Maps a kilometre value to a map zoom level; unknown values get 14.79, the same as 1 km.
	 */
	private float getZoom(final int tag) {

		float zoom = 0;

		switch (tag) {
		case 1:
			zoom = 14.79f;
			break;
		case 2:
			zoom = 13.5f;
			break;
		case 5:
			zoom = 12.6f;
			break;
		case 10:
			zoom = 11.2f;
			break;
		case 25:
			zoom = 9.8f;
			break;

		default:
			zoom = 14.79f;
			break;
		}

		return zoom;

	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

}
