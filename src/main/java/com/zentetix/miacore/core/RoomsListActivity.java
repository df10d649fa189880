/*
 * Shows the rooms free at one property for the stay passed in by the starting Intent, and hands a
 * chosen room on to the card form. onCreate reads the stay details and calls onCreateContentView,
 * which wires the header, pull-to-refresh, scroll paging and retry, then starts an inner task that
 * POSTs the query, parses the JSON "data" into row maps and passes them to onPrePostExecute on the
 * UI thread. The flags genericLoad, ptrTriggered, loadMore and isDataLoading, shared with the base
 * list activity, decide whether a page replaces the list or is appended, and when another load may
 * start. Each full load or refresh cancels both running tasks before starting a new one. A
 * reservation opens the card form for a result and closes this screen when that form returns 200.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fills the inherited list from a RoomsListArrayAdapter and receives reservation clicks back from
 * that adapter through onReservationClick.
 */
public class RoomsListActivity extends ZenteTixListActivity implements RoomsListArrayAdapter.OnReservationClickListener {
    /**
     * Starts empty but is overwritten in onCreate with the "hotel_name" extra, which is then
     * forwarded unchanged to the card form.
     */
    private String hotel_name = "";
    private String city;
    private String newtwork;

    private ChangeLocationView changeLocation;
    private LocationFilterItem locationFilter;
    private RoomsListArrayAdapter mRoomsListArrayAdapter;
    /**
     * Both task references are kept so that any in-flight request can be cancelled before a new
     * one starts or when the activity is destroyed.
     */
    private RoomsListRestAsyncTask roomsTask;
    private RoomsListRestAsyncTask loadMoreTask;
    /**
     * Holds only the data set of the most recently completed task, since onPrePostExecute replaces
     * it rather than adding to it; the category popup rebuilds the list from it.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList();

    private String checkin_date;
    private String checkout_date;
    private String pax;
    private String property_id;

    /**
     * One instance performs one room-availability request; doInBackground does the network and
     * JSON work and hands the rows to onPrePostExecute on the UI thread.
     */
    private class RoomsListRestAsyncTask extends AsyncTask {
        /**
         * Starts as an empty list, so if the request or parsing fails the UI step still receives a
         * non-null, empty data set and shows the no-data state.
         */
        private CopyOnWriteArrayList< ConcurrentHashMap< String, String > > mDataSet = new CopyOnWriteArrayList();
        private String categoryName = "";

        RoomsListRestAsyncTask(final String category, final boolean firstLoad) {
            super(RoomsListActivity.this.getActivity(), false);
            categoryName = category;
        }

        /**
         * The returned string is only the argument to run; doInBackground builds its POST body
         * from the activity's fields and does not read params.
         */
        public String setupRequest() {
            return "";
        }


        protected Void doInBackground(String... params) {
            HTTPConnection httpConnection = new HTTPConnection();

            // The query combines the device position, the app user id, the session token, the
            // current locale's language and the stay details read in onCreate.
            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
            nameValuePairList.add(new BasicNameValuePair("method", "getAvailableRoomByProperty"));
            nameValuePairList.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
            nameValuePairList.add(new BasicNameValuePair("lng", gps.getLongitudeString()));
            nameValuePairList.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
            nameValuePairList.add(new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken()));
            nameValuePairList.add(new BasicNameValuePair("lang", LocaleUtils.getInstance().getLocale(mContext).getLanguage()));
            nameValuePairList.add(new BasicNameValuePair("property_id", property_id));
            nameValuePairList.add(new BasicNameValuePair("checkin_date", checkin_date));
            nameValuePairList.add(new BasicNameValuePair("checkout_date", checkout_date));
            nameValuePairList.add(new BasicNameValuePair("pax", pax));
            HTTPResponse httpResponse = httpConnection.doPost(UrlsFactory.getRoomBaseUrl(), nameValuePairList);
            InputStream is = httpResponse.getInputStream();
            String json = "";
            // A failed read is only logged, leaving json as an empty string; the parse below then
            // fails inside its own try and mDataSet stays empty.
            try {
                json = Utils.inputStreamToString(is);
            }catch(Exception e){
                e.printStackTrace();
            }
            try {
                HashMap<String,Object> roomHashMap= new Gson().fromJson(json,HashMap.class);
                // The server may send "data" either as one object or as an array of objects; only
                // one of these two checks can match, and each converts its shape into the row
                // list.
                if(roomHashMap.get("data") instanceof LinkedTreeMap<?,?>) {
                    LinkedTreeMap<String, Object> data = (LinkedTreeMap<String, Object>)roomHashMap.get("data");
                    mDataSet = Utils.hashmapToCOWAL(Utils.parseLinkedTreeMapToHashMap(data));
                }
                if(roomHashMap.get("data") instanceof ArrayList<?>) {
                    ArrayList<LinkedTreeMap> data = (ArrayList< LinkedTreeMap>)roomHashMap.get("data");
                    // Copies the Gson array elements into a plain array so the same
                    // Utils.hashmapToCOWAL conversion used for the single-object case can be
                    // applied.
                    LinkedTreeMap[] list = new LinkedTreeMap[data.size()];
                    for(int i = 0; i< data.size(); i++){
                        list[i] = data.get(i);
                    }
                    mDataSet = Utils.hashmapToCOWAL(list);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    // A task cancelled by a refresh, restart or onDestroy still finishes its
                    // request, but this check drops its rows so they never reach the list.
                    if (isCancelled()) return;
                    onPrePostExecute(mDataSet);

                }
            });
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        private void downloadLocations() {
            if (locationFilter == null) {
                String url = UrlsFactory.getNewsLocationUrl(getResources().getString(R.string.user_id));
                HTTPResponse httpResponse = new HTTPConnection().doGet(url);
                InputStream ins = httpResponse.getInputStream();
                if (ins != null) {
                    Gson gson = new Gson();
                    InputStreamReader isReader = new InputStreamReader(ins);
                    LocationFilterItem lfi = new LocationFilterItem(new LocationFilterItem.Filter[0]);
                    try {
                        gson.fromJson(isReader, LocationFilterItem.class);
                    } catch (JsonSyntaxException jse) {
                        jse.printStackTrace();
                    } catch (JsonIOException jioe) {
                        jioe.printStackTrace();
                    }
                    locationFilter = lfi;
                    try {
                        isReader.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    try {
                        ins.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    changeLocation.setFilters(locationFilter);
                }
            }
        }

        /**
         * Runs on the UI thread. It either rebuilds the adapter or appends to it, then settles the
         * footer, the refresh indicator, the progress dialog and the empty state. isDataLoading is
         * cleared at the end so the scroll listener may start the next page.
         */
        public void onPrePostExecute(CopyOnWriteArrayList< ConcurrentHashMap< String, String > > currentDataSet) {
            try {
                if (currentDataSet != null) {
                    result  = currentDataSet;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A pull-to-refresh or a full load throws the old adapter away, so the
                            // block below builds a new one from this page alone. Otherwise the
                            // rows are added to the existing adapter, the last page's too.
                            if (ptrTriggered || genericLoad) {
                                // The adapter is cleared and nulled so that the check below
                                // creates a fresh one bound to this data set alone.
                                if (mRoomsListArrayAdapter != null) {
                                    mRoomsListArrayAdapter.clear();
                                    mRoomsListArrayAdapter = null;
                                }
                            }
                            if (mRoomsListArrayAdapter == null) {
                                mRoomsListArrayAdapter = new RoomsListArrayAdapter(getActivity(), RoomsListActivity.this, row, currentDataSet, wantGPS, haveNet, gps);
                                mListView.setAdapter(mRoomsListArrayAdapter);
                            } else {
                                // Append path: with an existing adapter and no refresh or full
                                // load, each row of this page is added after the rows already
                                // shown.
                                for (ConcurrentHashMap data: currentDataSet) {
                                    mRoomsListArrayAdapter.add(data);
                                }
                            }
                            if (genericLoad) {
                                offlineBody.setVisibility(View.GONE);
                            }
                            mRoomsListArrayAdapter.notifyDataSetChanged();
                            // When no further page is expected the paging footer is hidden, and a
                            // full load also scrolls back to the first row.
                            if (!loadMore) {
                                setFooterVisible(false);
                                if (genericLoad) {
                                    mListView.setSelection(0);
                                }
                            }
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        mPullRefreshListView.onRefreshComplete();
                        hideProgressDialog();
                        try {
                            // The footer is taken out of the list only when it is already hidden
                            // and no more pages are expected; a failure here is ignored so the
                            // rest of the cleanup still runs.
                            if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                                mListView.removeFooterView(tableFooter);
                            }
                        } catch (Exception e) {
                        }
                        String isMultiLocation = IPConstants.getKeySafely("app_std_is_multilocation_app");
                        // In a multi-location app the list stays visible even when empty, so the
                        // location picker in its header can still be reached; otherwise an empty
                        // result shows the "nodata" state.
                        if ((isMultiLocation != null) && (isMultiLocation.compareToIgnoreCase("yes") == 0)) {
                            mListView.setVisibility(View.VISIBLE);
                        } else {
                            // For example, a response whose parse failed gives an empty list here,
                            // so size 0 leads to handleExceptions with "nodata".
                            if ((currentDataSet != null) && (currentDataSet.size() > 0)) {
                                mListView.setVisibility(View.VISIBLE);
                            } else {
                                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // isDataLoading is cleared here as well as after the try, so an error in this
                // method never blocks later paging.
                isDataLoading = false;
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            }
            isDataLoading = false;
        }
    }

    /**
     * Reads the stay details from the Intent extras, so it needs extras present; getExtras()
     * returning null would throw before the content view is built.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own setup.
        skipTraditionalHeader = true;
        super.onCreate(savedInstanceState);
        city = getIntent().getExtras().getString("city");
        newtwork = getIntent().getExtras().getString("network");
        checkin_date = getIntent().getExtras().getString("checkin_date");
        checkout_date = getIntent().getExtras().getString("checkout_data");
        pax = getIntent().getExtras().getString("pax");
        property_id = getIntent().getExtras().getString("property_id");
        hotel_name = getIntent().getExtras().getString("hotel_name");
        onCreateContentView();
    }

    /**
     * Replaces the table header's contents with one title bar and adds it to the list as a
     * non-selectable header. It runs last in onCreateContentView, after the first load has
     * started.
     */
    private void setHeaderTitle() {
        TextView hotel_name_tv = new TextView(mContext);
        hotel_name_tv.setId(43423);
        hotel_name_tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Padding is given in dp and converted to pixels for the current screen: 10dp on the left,
        // 5dp top and bottom, none on the right; at a density of 2.0, 10dp becomes 20px.
        hotel_name_tv.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getApplication().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getApplication().getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getApplication().getResources().getDisplayMetrics()));
        hotel_name_tv.setTextColor(Color.WHITE);
        hotel_name_tv.setBackgroundColor(ColorParser.parseColor("#ba0d20"));
        // The bar shows the fixed "available rooms" string resource, not the hotel name from the
        // Intent.
        hotel_name_tv.setText(R.string.book_room_available_rooms);
        hotel_name_tv.setTextSize(22.0f);

        // A fresh header layout is inflated and emptied, so any earlier header views, including
        // the location picker found in onCreateContentView, are not part of this new header.
        tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);
        tableHeader.removeAllViews();
        tableHeader.addView(hotel_name_tv);
        tableHeader.setVisibility(View.VISIBLE);
        mListView.addHeaderView(tableHeader, null, false);

    }

    /**
     * Without a network, genericLoad and ptrTriggered keep their earlier values, and the new task
     * still starts. Both tasks are cancelled here, so no older page joins the new list.
     */
    protected void onViewRestart() {
        // With a connection, the next page is treated as a full load, so onPrePostExecute discards
        // the old adapter instead of appending to it.
        if (haveNetConnection()) {
            haveNet = true;
            genericLoad = true;
            ptrTriggered = false;
        } else {
            haveNet = false;
        }
        if (roomsTask != null) {
            roomsTask.cancel(true);
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }
        if (offlineBody != null) {
            offlineBody.setVisibility(View.GONE);
        }
        if (loadingDialog != null) {
            showProgressDialog();
        }

        // The new task starts whether or not a connection exists; without one, its request fails
        // and the empty data set leads to the no-data state.
        roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
        roomsTask.run(roomsTask.setupRequest());
    }

    /**
     * Wires header, listeners and pull-to-refresh, then starts the first load. Any exception in
     * the main block shows the "nodata" state, but setHeaderTitle still runs afterwards.
     */
    public void onCreateContentView() {
        if (tableHeader != null) {
            changeLocation = ((ChangeLocationView) tableHeader.findViewById(R.id.changePlace));

            // The picker is shown only when the app setting reads "YES" in any letter case;
            // picking a location restarts the load through onViewRestart.
            if ((IPConstants.getKeySafely("app_std_is_multilocation_app") != null) && (IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("YES") == 0)) {
                changeLocation.setVisibility(View.VISIBLE);
            }

            changeLocation.setmAppPreference(mAppPreference);
            changeLocation.setmDatabaseHelper(mDatabaseHelper);
            changeLocation.setParentActivity(this);
            changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {
                public void onLocationChanged(Cursor cursor) {
                    onViewRestart();
                }
            });
        }
        if ((getIntent() != null) && (getIntent().hasExtra("section_uniqueid"))) {
        }
        try {
            // row is the layout resource later passed to every RoomsListArrayAdapter created here.
            row = getRowLayout();
            if (IPConstants.app_settings.containsKey("app_custom_news_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
            }
            if (wantGPS) {
                if (mappa != null) {
                    mappa.setVisibility(View.VISIBLE);
                    mappa.setOnClickListener(mapListener);
                }
            }
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(changeCategoryListener);
            }
            tvRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onViewRestart();
                }
            });
            // With the header setting on, the header gets a themed background and a title;
            // otherwise the header view is removed from the list, and failures in either branch
            // are ignored.
            if ((IPConstants.app_settings.containsKey("app_has_header")) && (IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes"))) {
                try {
                    if ((IPConstants.app_settings.containsKey("app_has_custom_header")) && (IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes"))) {
                        tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "news");
                    } else {
                        tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {

                    // Categorised screens show the component name, either upper-cased or with
                    // first letters capitalised, while others use the configured title setting in
                    // the same two forms.
                    if (isCategorised) {
                        if ((IPConstants.app_settings.containsKey("app_std_title_header_uppercase")) && (IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))) {
                            tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
                        } else {
                            tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
                        }
                    } else {
                        if ((IPConstants.app_settings.containsKey("app_std_title_header_uppercase")) && (IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))) {
                            tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title").toUpperCase(Locale.getDefault()));
                        } else {
                            tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title"));
                        }
                    }
                } catch (Exception e) {
                }

            } else {
                try {
                    mListView.removeHeaderView(tableHeader);
                } catch (Exception e) {
                }
            }
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener < ListView > () {
                // A pull-to-refresh stamps the current time in the refresh label, sets
                // ptrTriggered so the next result replaces the list, resets paging and then
                // cancels both tasks before starting a new request.
                public void onRefresh(PullToRefreshBase<ListView> abslistDispath) {
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    abslistDispath.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    ptrTriggered = true;
                    resetParams();
                    if (roomsTask != null) {
                        roomsTask.cancel(true);
                    }
                    if (loadMoreTask != null) {
                        loadMoreTask.cancel(true);
                    }
                    roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
                    roomsTask.run(roomsTask.setupRequest());
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
                }
            });

            offlineBody.setBackgroundColor(Color.WHITE);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // When every item fits on screen there is nothing to page, so the footer is
                    // hidden.
                    if (visibleItemCount == totalItemCount) {
                        tableFooter.setVisibility(View.GONE);
                    }
                    // True once the last item is on screen: with 12 items, first=6 and visible=6
                    // give 6+1+6=13>12, true, while first=5 gives 12>12, false.
                    boolean lastRowVisible = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
                    // Paging starts only while the user scrolls or flings, never when idle, and
                    // never while another load is running, so one scroll gesture cannot start
                    // overlapping requests.
                    if ((!lastRowVisible) || (isDataLoading) || (mCurrentScrollState == SCROLL_STATE_IDLE)) {
                        return;
                    }
                    // Clearing genericLoad makes the coming result append to the list instead of
                    // replacing it.
                    genericLoad = false;
                    try {
                        haveNet = haveNetConnection();
                        if (loadMore) {
                            try {
                                //RICARICA
                                Calendar mCalendar = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
                                tvFooterDate.setText(TimeDateUtils.formatWithLocale2(mCalendar.getTime()));
                                // A further page is requested only when nextDataUrl is non-empty
                                // and is not the "EOF" marker; isDataLoading is set before the
                                // task starts so later scroll events return early.
                                if((Utils.isNotEmpty(nextDataUrl)) && (!nextDataUrl.equalsIgnoreCase("EOF"))) {
                                    isDataLoading = true;
                                    if(loadMoreTask != null){
                                        loadMoreTask.cancel(true);
                                    }
                                    loadMoreTask = new RoomsListRestAsyncTask(category_id, genericLoad);
                                    loadMoreTask.run(nextDataUrl);
                                }
                                setFooterVisible(true);
                            } catch (RejectedExecutionException rejectedExecutionException) {
                                setFooterVisible(false);
                            } catch (Exception exception) {
                                setFooterVisible(false);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        tableFooter.setVisibility(View.GONE);
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Kept so onScroll can tell a user-driven scroll from a layout pass with the
                    // list idle.
                    mCurrentScrollState = scrollState;
                }
            });

            // The first load is always a full load: any earlier tasks are cancelled, the list is
            // hidden until results arrive, and the offline path is used only when a load is
            // already marked as running.
            genericLoad = true;
            ptrTriggered = false;
            if (roomsTask != null) {
                roomsTask.cancel(true);
            }
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
            haveNet = haveNetConnection();
            if ((genericLoad) && (!isDataLoading)) {
                mListView.setVisibility(View.GONE);
                roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
                roomsTask.run(roomsTask.setupRequest());
            } else {
                offlineListView();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
        setHeaderTitle();
    }

    /**
     * Prepares a pull-to-refresh: paging is switched off, nextDataUrl is emptied, and the old
     * adapter is dropped only when one exists and the network is up; haveNet is set true only in
     * that case.
     */
    public void resetParams() {
        genericLoad = false;
        loadMore = false;
        if ((mRoomsListArrayAdapter != null) && (haveNetConnection())) {
            haveNet = true;
            mRoomsListArrayAdapter.clear();
            mRoomsListArrayAdapter = null;
        } else {
            haveNet = false;
        }
        removePushExtras();

        nextDataUrl = "";
    }

    /**
     * Offline fallback. The cursor here has zero rows, so the count check fails and the user sees
     * "nodata" when a connection exists or "nonet" when it does not; the cursor, dialog and
     * refresh indicator are then released.
     */
    public void offlineListView() {
        haveNet = false;
        Cursor cursor = null;
        try {
            // Room availability is live and never stored, so there are no rows to show offline.
            cursor = new MatrixCursor(new String[] {"uniqueid"});
            if (cursor.getCount() > 0) {
                offlineBody.setVisibility(View.GONE);
                mOfflineDataSet = converter(cursor);
                mRoomsListArrayAdapter = new RoomsListArrayAdapter(getActivity(), this, row, converter(cursor), wantGPS, haveNet, gps);
                mListView.setAdapter(mRoomsListArrayAdapter);
                if ((tableFooter.getVisibility() == View.GONE) && (!loadMore)) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mListView.setVisibility(View.VISIBLE);
                if (ptrTriggered) {
                    showOfflineToast();
                }
            } else if (haveNetConnection()) {
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            } else {
                handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
        Utils.manageCursor(cursor);
        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Returns the row layout each RoomsListArrayAdapter inflates for its items.
     */
    public int getRowLayout() {
        return R.layout.rooms_list_row;
    }

    /**
     * Both tasks are cancelled before the base class tears down, so a request still running cannot
     * add rows to this activity's list after it is destroyed.
     */
    protected void onDestroy() {
        if (changeLocation != null) {
            changeLocation.setVisibility(View.GONE);
        }
        if (roomsTask != null) {
            roomsTask.cancel(true);
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }

        super.onDestroy();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens the category popup when the header spinner is tapped.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
        public void onClick(View view) {
            RoomsListActivity.this.showPopup(RoomsListActivity.this);
        }
    };

    /**
     * Shows a category popup fed by an empty cursor. On dismiss, any non-empty choice rebuilds the
     * adapter from the last loaded result; "all categories" is turned into an empty string, and
     * the choice itself does not filter the rows shown.
     */
    private void showPopup(RoomsListActivity typedOptionsList) {
        if (typedOptionsList != null) {
            try {
                // Rooms carry no categories: the popup offers "all categories", which shows the
                // rooms loaded.
                Cursor typedListCursor = new MatrixCursor(new String[] {"category"});
                this.window = new CategoryPopup(typedOptionsList, typedListCursor);
                this.window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        if (window != null) {
                            try {
                                String category = window.getCategory();
                                if (Utils.isNotEmpty(category)) {
                                    if (category.equalsIgnoreCase(getString(R.string.all_categories))) {
                                        category = "";
                                    }
                                    Cursor typeCursor = null;
                                    // result may hold only the latest page, so a rebuild here
                                    // shows that page's rows, not every row appended by paging.
                                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredData = result;
                                    if (filteredData != null) {
                                        mOnlineDataSet = filteredData;
                                    }
                                    mRoomsListArrayAdapter = new RoomsListArrayAdapter(getActivity(), RoomsListActivity.this, row, mOnlineDataSet, wantGPS, haveNet, gps);
                                    mListView.setAdapter(mRoomsListArrayAdapter);
                                    Utils.manageCursor(typeCursor);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Utils.manageCursor(typedListCursor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setVariablesForDataSets() {

    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> currentDataSet) {

    }

    @Override
    public void onReservationClick(Map<String, String> currentData) {
        Intent in = new Intent(mContext, CreditCardFormActivity.class);
        String room_id = currentData.get("room_id");
        String pricesString = currentData.get("prices");

        // The "prices" field arrives as a JSON text inside the row map, so it is parsed again here
        // to get the price for one currency.
        HashMap<String, String> hm = new Gson().fromJson(pricesString, HashMap.class);
        String price = hm.get("EUR");
        in.putExtra("room_id", room_id);
        in.putExtra("property_id", property_id);
        in.putExtra("checkin_date", checkin_date);
        in.putExtra("checkout_date", checkout_date);
        in.putExtra("price", price);
        in.putExtra("pax", pax);
        in.putExtra("hotel_name", hotel_name);
        in.putExtra("room_name", currentData.get("title"));

        startActivityForResult(in, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200) {
            if (resultCode == 200) {
                setResult(resultCode);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
