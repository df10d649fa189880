/*
 * Shows a list of locations fetched from a REST endpoint, with the local app_locations table as
 * the fallback when offline, plus pull-to-refresh, paging on scroll, a category popup and a button
 * that shows the same rows on a map. onCreate either forwards straight to the location detail
 * screen when its controller arguments carry a location_id, or calls onCreateContentView, which
 * wires the listeners and starts the first LocationsLoadTask. Each task builds its URL in
 * setupRequest, parses the response in doInBackground, hands the rows to onPrePostExecute on the
 * UI thread and writes them to the database. The flags genericLoad, ptrTriggered, loadMore and
 * isDataLoading, shared by the listeners and the tasks, decide whether a result replaces the
 * adapter or is appended to it, and whether another page may start. The rows shown are also copied
 * into ds_data and kept in ObjectStore so the map screen can draw them.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Apart from the adapter, the two tasks and ds_data, every view, flag and data set used here is
 * inherited, so the superclass must have set them up before onCreateContentView runs.
 */
public final class LocationsListActivity extends ZenteTixListActivity {

    // Variabili
    private LocationsPOIArrayAdapter    locationsArrayAdapter   ;

    /**
     * Runs the first load, a retry and a pull-to-refresh; each of those cancels the previous
     * locationsTask before creating a new one.
     */
    private LocationsLoadTask           locationsTask           ;
    /**
     * Runs page loads from nextDataUrl. doInBackground compares the running task with this field
     * to tell a page load from a full load, so it must be assigned before run is called.
     */
    private LocationsLoadTask           loadMoreTask            ;

    /**
     * Copies of the shown rows followed by one marker map holding class = LocationsListActivity;
     * rebuilt by onPrePostExecute and storeDsData, saved in ObjectStore and passed to the map
     * screen. It stays null until one of them runs.
     */
    private ArrayList<HashMap<String, Object>> ds_data = null;
    /**
     * Left empty: rows reach the list through LocationsLoadTask and offlineListView rather than
     * through these hooks.
     */
    @Override
    public void setVariablesForDataSets() { }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) { }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Con un location_id negli argomenti apro direttamente il dettaglio,
        // altrimenti (eccezione) costruisco la lista
        try {
            // params.get returns null when controller_args is absent, and args.get returns null
            // when location_id is absent, so toString throws in either case and control goes to
            // the catch that builds the list.
            HashMap<String, Object> params = com.zentetix.miacore.utils.Utils.getBundleValues(this);
            String controller_args = params.get("controller_args").toString();

            HashMap<String, String> args = (HashMap<String, String>) JSONParser.getInstance().parse(controller_args, HashMap.class);

            String uniqueId;

            uniqueId = args.get("location_id").toString();

            // The detail controller is resolved by name through the Controller factory and
            // receives the id as uniqueid, plus adMap and isChild, the same extras a row tap
            // sends.
            Intent mIntent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
            mIntent.putExtra("uniqueid", uniqueId);
            mIntent.putExtra("adMap", adMap);
            mIntent.putExtra("isChild",true);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsListActivity.this, mIntent);

            // When adBools[2] is set and an ad manager exists, an interstitial is requested as the
            // detail opens, the same as for a row tap.
            if (adBools[2] && mManager != null) {
                mManager.requestAdAndShow(2000);
            }
            // Without finish this activity would stay behind the detail screen with no list built,
            // since onCreateContentView is never reached on this path.
            finish();
            return;
        } catch (Exception e) {
            // The tracker is created before the content view because the adapters built afterwards
            // are handed gps.
            gps = new GPSTracker(LocationsListActivity.this);
            onCreateContentView();
            hideProgressDialog();
        }
    }

    /**
     * Every setup step shares one try, so an exception in any of them skips everything after it,
     * including the first load; the permission request below still runs.
     */
    public void onCreateContentView() {

        try {
            // row is the layout id passed to every LocationsPOIArrayAdapter built later.
            row = getRowLayout();

            // A custom background is loaded only when the app settings define
            // app_custom_locations_bg.
            if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
                bgContainer.loadImage(IPConstants.app_settings.get("app_custom_locations_bg"), true, null);
            }

            // Pulsante mappa: apre la mappa con la lista già caricata
            if (wantGPS && mappa != null) {
                mappa.setVisibility(View.VISIBLE);
                mappa.setOnClickListener(mapListener);
            } else if (mappa != null) {
                mappa.setVisibility(View.GONE);
            }

            // The category spinner starts hidden; onPrePostExecute shows it only when a result
            // holds more than one distinct category_id.
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
                spinner.setOnClickListener(changeCategoryListener);
            }

            // The back button is shown only in categorised mode; otherwise it keeps whatever
            // visibility the layout gives it.
            if (isCategorised && mBackButton != null) {
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.setOnClickListener(backListener);
            }

            // OnClickListener sul pulsante Retry
            tvRetry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Retry is a full load: genericLoad true makes onPrePostExecute replace
                        // the adapter and select the first row, and ptrTriggered false keeps
                        // offlineListView from showing its toast.
                        genericLoad = true;
                        ptrTriggered = false;
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }

                        if (loadingDialog != null) {
                            showProgressDialog();
                        }

                        // haveNet is refreshed so the adapter built for the result is told whether
                        // the device was online.
                        if (haveNetConnection()) {
                            haveNet = true;
                        } else {
                            haveNet = false;
                        }

                        if (locationsTask != null) {
                            locationsTask.cancel(true);
                        }

                        locationsTask = new LocationsLoadTask(category_id, genericLoad);
                        try {
                            // setupRequest builds the URL from the intent extras and the current
                            // position; a RejectedExecutionException from run is caught on its own
                            // and only prints a trace.
                            locationsTask.run(locationsTask.setupRequest());
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            setTableHeaderTitle("locations");

            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                    // The last-updated label shows the refresh moment as abbreviated date and time
                    // in the device format.
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // ptrTriggered must be set before resetParams and the new task:
                    // onPrePostExecute then replaces the adapter even though resetParams turns
                    // genericLoad off, and offlineListView shows its toast only on this path.
                    ptrTriggered = true;

                    resetParams();

                    if (locationsTask != null) {
                        locationsTask.cancel(true);
                    }

                    // genericLoad is false at this point because resetParams cleared it, so the
                    // result skips the map-button and scroll-to-top handling of a first load.
                    locationsTask = new LocationsLoadTask(category_id, genericLoad);
                    try {
                        locationsTask.run(locationsTask.setupRequest());
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                    }
                }
            });

            // OnItemClickListener su elemento lista
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        String uniqueId;

                        // The row id is narrowed to int and resolved to the location's uniqueid;
                        // an empty id opens nothing, and ItemNotFoundException only prints a
                        // trace.
                        uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));

                        if (StringUtils.isNotEmpty(uniqueId)) {

                            Intent mIntent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                            mIntent.putExtra("uniqueid", uniqueId);
                            mIntent.putExtra("adMap", adMap);
                            mIntent.putExtra("isChild",true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsListActivity.this, mIntent);

                            // Richiedo l'interstitial all'attivazione dell'activity dettaglio
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }
                        }
                    } catch (ItemNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The scroll state is kept so onScroll starts a page only while the user is
                    // scrolling, not on callbacks that arrive while the list is idle.
                    mCurrentScrollState = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // All rows fit on screen, so there is nothing more to reveal and the footer is
                    // hidden.
                    if (visibleItemCount == totalItemCount) {
                        tableFooter.setVisibility(View.GONE);
                    }

                    // Fires when the last row is visible: with 20 rows and 8 visible, first index
                    // 12 gives 12 + 1 + 8 = 21 > 20 and may load, while first index 11 gives 20
                    // and does not; isDataLoading blocks a second page while one runs.
                    if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount && !isDataLoading) {

                        if (mCurrentScrollState != SCROLL_STATE_IDLE) {

                            // A page load: both flags false make onPrePostExecute append to the
                            // existing adapter instead of replacing it.
                            genericLoad = false;
                            ptrTriggered = false;

                            try {
                                if (loadMore && haveNetConnection()) {

                                    haveNet = true;

                                    try {
                                        // The footer shows the current date and time, formatted
                                        // with the app's configured locale.
                                        Calendar mCal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
                                        String mCurrentDateTime = TimeDateUtils.formatWithLocale2(mCal.getTime());
                                        tvFooterDate.setText(mCurrentDateTime);

                                        // An empty nextDataUrl, or the marker EOF in any case,
                                        // means there is no further page to request.
                                        if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {

                                            // isDataLoading is raised before the task starts so
                                            // later scroll callbacks cannot start another page; it
                                            // is cleared in onPrePostExecute or in
                                            // doInBackground's empty-page and failure runnables.
                                            isDataLoading = true;

                                            if (loadMoreTask != null) {
                                                loadMoreTask.cancel(true);
                                            }

                                            loadMoreTask = new LocationsLoadTask(category_id, genericLoad);
                                            try {
                                                // The page URL is used as it is, without
                                                // setupRequest, so it carries whatever filter and
                                                // coordinates the previous response put into it.
                                                loadMoreTask.run(nextDataUrl);
                                            } catch (RejectedExecutionException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        tableFooter.setVisibility(View.VISIBLE);
                                    } catch (RejectedExecutionException e) {
                                        e.printStackTrace();
                                        tableFooter.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        tableFooter.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Without a connection, or when loadMore says no further pages
                                    // exist, no request is made and the footer is hidden.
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

            genericLoad = true;

            ptrTriggered = false;

            // Cancelling both tasks first means no earlier task's success runnable can reach
            // onPrePostExecute after the flags have been reset.
            if (locationsTask != null) {
                locationsTask.cancel(true);
            }
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }

            // Manipolo la lista in base all'esito della ricerca rete, in caso positivo
            // si inizia la connessione
            if (haveNet && genericLoad && !isDataLoading) {

                haveNet = true;

                // The list stays hidden until onPrePostExecute or the nodata handling decides what
                // to show.
                mListView.setVisibility(View.GONE);
                locationsTask = new LocationsLoadTask(category_id, genericLoad);
                try {
                    locationsTask.run(locationsTask.setupRequest());
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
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

        try {
            // Asks for the location permission group once the list is set up; any exception from
            // the request is only printed, so the list stays usable without it.
            PermissionManager.getInstance().buildRequest(activity, new String[]{Manifest.permission_group.LOCATION}, new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> rGroups, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                    if (granted.size() > 0 || granted.size() == denied.size())
                        return;
                    rGroups.contains(Manifest.permission_group.LOCATION);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Inside a tab group (extra fromParent equal to YES, in any case) the parent TabGroupActivity
     * is the context for intents and adapters; otherwise the inherited activity field is returned.
     */
    public Activity getActivity() {

        if (getIntent() != null && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("YES")) {
            return (TabGroupActivity) getParent();
        } else {
            return activity;
        }
    }

    public void offlineListView() {

        // The adapter built below is told it is offline, whatever the connection state.
        haveNet        = false;

        Cursor mDataSet = null;
        // One-tier mode filters by category name, otherwise by category_id, otherwise every stored
        // location is read; the all-categories label is turned into an empty name before the name
        // query.
        if (isOneTier && Utils.isNotEmpty(categoryName)) {
            if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                categoryName = "";
            }
            mDataSet  = mDatabaseHelper.getLocationsFilteredByCategoryName(categoryName);
        } else if (Utils.isNotEmpty(category_id)) {
            mDataSet  = mDatabaseHelper.getLocationsFilteredByCategoryId(category_id);
        } else {
            mDataSet  = mDatabaseHelper.getLocations();
        }

        if (mDataSet.getCount() > 0) {

            offlineBody.setVisibility(View.GONE);
            // Converted rows are kept in mOfflineDataSet and given to a new adapter; a previously
            // set adapter is simply replaced.
            mOfflineDataSet = converter(mDataSet);
            locationsArrayAdapter = new LocationsPOIArrayAdapter(
                    getActivity(),
                    row,
                    mOfflineDataSet,
                    wantGPS,
                    haveNet,
                    gps);
            locationsArrayAdapter.setActivity(this);

            mListView.setAdapter(locationsArrayAdapter);
            // The footer is removed only when it is hidden and no further pages exist; a failure
            // to remove it is ignored.
            if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                try {
                    mListView.removeFooterView(tableFooter);
                } catch (Exception e) {
                }
            }
            mListView.setVisibility(View.VISIBLE);

            // The offline toast appears only when a pull-to-refresh led here, not on the first
            // load or a retry.
            if (ptrTriggered) {
                showOfflineToast();
            }

        } else {
            // With no stored rows, a live connection check chooses the message: online with an
            // empty table gives nodata, no connection gives nonet.
            if (haveNetConnection()) {
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            } else {
                handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
            }
        }

        // These run whether or not rows were found: the dialog is hidden, the cursor goes to
        // manageCursor and the pull-to-refresh indicator is stopped.
        hideProgressDialog();
        Utils.manageCursor(mDataSet);
        mPullRefreshListView.onRefreshComplete();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops GPS updates and then falls through to super so the key still closes the
        // screen; a repeat count of 0 makes a held key act once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (wantGPS) {
                try {
                    gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Home also stops GPS but is consumed by returning true, so super never sees it.
        if ((keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
            if (wantGPS) {
                try {
                    gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        // Both tasks are cancelled before super so a success runnable still queued sees
        // isCancelled and returns without touching the views.
        if (locationsTask != null) {
            locationsTask.cancel(true);
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }

        super.onDestroy();
    }

    public void resetParams() {

        // Prepares a full reload: genericLoad and loadMore off, and nextDataUrl emptied below so
        // the scroll listener starts no page until it is set again.
        genericLoad = false;
        loadMore = false;

        // The adapter is cleared and dropped only when online, so an offline refresh keeps the
        // rows on screen; offline only marks haveNet false.
        if (locationsArrayAdapter != null && haveNetConnection()) {
            haveNet = true;

            locationsArrayAdapter.clear();
            locationsArrayAdapter = null;
        } else {
            haveNet = false;
        }
        // Quando cambio categoria, potrei essere scrollato in basso
        // quindi riporto la listView in cima.
        if (rowSpace > 1) {
            mListView.scrollBy(0, rowSpace);
            // rowSpace is zeroed after use so the scroll is applied once per reset.
            rowSpace = 0;
        }

        removePushExtras();

        nextDataUrl = "";
    }

    /**
     * Category filtering here is local: the chosen name is looked up in the database and no
     * request is sent.
     */
    private void showPopup(final LocationsListActivity activity) {

        if (activity != null) {

            try {
                final Cursor rows = DBHelperExtended.getLocationsCategory(mDatabaseHelper);

                window = new CategoryPopup (activity, rows);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        if (null != window) {
                            String category;
                            try {
                                // Dismissing without a choice gives an empty category, and the
                                // list is then left as it was.
                                category = window.getCategory();

                                if (Utils.isNotEmpty(category)) {
                                    if (category.equalsIgnoreCase(getString(R.string.all_categories))) {
                                        category = "";
                                    }

                                    Cursor mDataSet  = mDatabaseHelper.getLocationsFilteredByCategoryName(category);

                                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mNewDataset = converter(mDataSet);
                                    // A null conversion keeps the previous mOnlineDataSet, which
                                    // then fills the new adapter.
                                    if (mNewDataset != null) {
                                        mOnlineDataSet  = mNewDataset;
                                    }

                                    // The adapter gets its own copy of mOnlineDataSet, so later
                                    // changes to one list do not show in the other.
                                    locationsArrayAdapter = new LocationsPOIArrayAdapter(
                                            getActivity(),
                                            row,
                                            new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>(mOnlineDataSet),
                                            wantGPS,
                                            haveNet,
                                            gps);

                                    locationsArrayAdapter.setActivity(LocationsListActivity.this);
                                    mListView.setAdapter(locationsArrayAdapter);
                                    // ds_data is rebuilt from the filtered adapter so the map
                                    // shows the same subset as the list.
                                    storeDsData();

                                    Utils.manageCursor(mDataSet);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });

                Utils.manageCursor(rows);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private View.OnClickListener mapListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The map needs a connection; offline only a toast is shown and no screen opens.
            if (haveNetConnection()) {
                haveNet = true;

                try {
                    // The tracker is created on demand when it does not exist yet.
                    if (gps == null) {
                        gps = new GPSTracker(getActivity());
                    }
                    Intent mapIntent = new Intent(getActivity(), LocationsOnMapActivity.class);
                    // The current position goes as CurLat and CurLng, and the rows travel as
                    // ds_data together with the table name app_locations.
                    mapIntent.putExtra("CurLat",gps.getLatitude());
                    mapIntent.putExtra("CurLng",gps.getLongitude());
                    mapIntent.putExtra("table", "app_locations");

                    // ds_data is whatever onPrePostExecute or storeDsData last built, so the map
                    // matches the list only once one of them has run.
                    Utils.copyBundleValue("ds_data", ds_data, mapIntent);
                    // The category extra this screen received is forwarded unchanged to the map.
                    if (getIntent().hasExtra("category")) {
                        mapIntent.putExtra("category",getIntent().getStringExtra("category"));
                    }
                    Utils.copyBundleValue("isChild", true, mapIntent);


                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsListActivity.this, mapIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                haveNet = false;
                showOfflineToast3();
            }
        }
    };

    // Listener sul click dello spinner in alto per cambiare categoria
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showPopup(LocationsListActivity.this);
        }
    };

    /*********************************************************************************************************************************************************
     * ASYNCTASK - INIZIO
     *********************************************************************************************************************************************************/
    private class LocationsLoadTask extends AsyncTask {

        /**
         * Parsed rows of the last response, assigned on the UI thread so onPostExecute can log
         * their count.
         */
        private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result  ;
        /**
         * Category id given at construction; setupRequest reads the category from the intent
         * extras instead.
         */
        private String  category_id;

        LocationsLoadTask(final String category_id, final boolean genericLoad) {

            super(LocationsListActivity.this.getActivity(), false);
            this.category_id  = category_id;
        }

        /**
         * Returns the full request URL, or the literal EMPTY when UTF-8 encoding throws.
         */
        @Override
        public String setupRequest() {

            try {
                String category;
                String params;
                double[] latlng = null;

                // Index 0 is used as latitude and index 1 as longitude.
                latlng = getGPS();

                // With a position of 45.46, 9.19 this gives &lat=45.46&lng=9.19, which is appended
                // last or first depending on the branch.
                String coordinates = "&lat="+     // Latitudine
                        URLEncoder.encode(latlng[0] + "", "UTF-8")
                        +
                        "&lng="    // Longitudine
                        +
                        URLEncoder.encode(latlng[1] + "", "UTF-8");

                boolean isOneTierCategorised = false;
                // One-tier needs category_type plus at least one of category, category_id or
                // parent_id: category with category_type is one-tier, category_id alone is not.
                isOneTierCategorised = (getIntent().hasExtra("category") || getIntent().hasExtra("category_id") || getIntent().hasExtra("parent_id")) && getIntent().hasExtra("category_type");

                // Parametro per filtrare i contenuti in base alla categoria selezionata
                String category_id = "";
                // This local variable hides the task's field, so the filter always comes from the
                // current intent.
                if (getIntent().hasExtra("category_id")) {
                    category_id = getIntent().getStringExtra("category_id");
                }

                if (getIntent().hasExtra("category")) {
                    category = getIntent().getStringExtra("category");
                } else {
                    category = "";
                }

                String break_tree = "";
                if (getIntent().hasExtra("break_tree")) {
                    break_tree = getIntent().getStringExtra("break_tree");
                }

                String parent_id  = "";
                if (getIntent().hasExtra("parent_id")) {
                    parent_id = getIntent().getStringExtra("parent_id");
                }

                // Precedence outside one-tier mode: category_id first, then childrens_of when
                // break_tree is yes in any case and parent_id is present, else coordinates only;
                // for example category_id 12 yields the getlocations base plus
                // &category_id=12&lat=…&lng=….
                if (isOneTierCategorised == false) {

                    if (Utils.isNotEmpty(category_id)) {
                        params = "&category_id=" + URLEncoder.encode(category_id, "UTF-8") + coordinates;

                        return getBaseUrl("getlocations") + params;
                    } else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
                        // If encoding fails, the parent id is sent empty rather than aborting the
                        // request.
                        String encodedParentId = "";
                        try {
                            encodedParentId = URLEncoder.encode(parent_id, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return getBaseUrl("getlocations")  + "&childrens_of="  + encodedParentId + coordinates;
                    } else {

                        params = coordinates;
                        return getBaseUrl("getlocations") + params;
                    }
                } else {

                    // In one-tier mode the coordinates come first and the category follows, sent
                    // empty when it equals the all-categories label.
                    params = coordinates;
                    params +=
                            "&category="              +
                                    URLEncoder.encode(
                                            category.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category, "UTF-8"
                                    );

                    return getBaseUrl("getlocations") + params;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "EMPTY";
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            showProgressDialog();
        }

        @Override
        protected Void doInBackground(String... url) {

            // Only the first URL argument is used.
            Logger.onChannel(Channel.DEBUG, "#################### LocationsListActivity : URL CALLED: " + url[0]);

            try {
                // The connection is checked again on the background thread; if it dropped since
                // the task started, the local list is shown.
                if ( haveNetConnection() )  {

                    // queryRESTurl also receives offlineBody and loadingDialog, and parseJSON
                    // turns its response into row maps.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = LocationsListActivity.this.parseJSON(
                            queryRESTurl(LocationsListActivity.this.getActivity(), url[0], offlineBody, loadingDialog));

                    runOnUiThread(new Runnable(){

                        @Override
                        public void run() {

                            // result is stored before the cancel check, so even a cancelled task
                            // logs its count.
                            result = mDataSet;

                            if (isCancelled()) return;
                            // A failed or empty page keeps the rows already listed
                            if ((mDataSet == null || mDataSet.isEmpty()) && LocationsLoadTask.this == loadMoreTask) {
                                isDataLoading = false;
                                tableFooter.setVisibility(View.GONE);
                                offlineBody.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                                return;
                            }
                            onPrePostExecute(mDataSet);
                        }
                    });

                    // The database write runs here right after posting the runnable, without
                    // checking isCancelled, so rows of a cancelled task are still saved.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "NO");

                    // Rimozione dati dal db locale
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
                } else {
                    runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            // Gestisco offline
                            offlineListView();
                        }
                    });
                }
            } catch (Exception e) {

                e.printStackTrace();
                // On any failure paging is unlocked; a page load just hides the footer and keeps
                // the rows shown, and a full load falls back to the stored rows.
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        isDataLoading = false;
                        if (LocationsLoadTask.this == loadMoreTask) {
                            tableFooter.setVisibility(View.GONE);
                            offlineBody.setVisibility(View.GONE);
                        } else {
                            offlineListView();
                        }
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {

            // This only logs and hides the dialog; all list updates happen in onPrePostExecute.
            super.onPostExecute(nothing);

            if (result != null) {
                Logger.onChannel(Channel.DEBUG, "#################### LocationsListActivity : FINITO : " + result.size());
            }
            hideProgressDialog();
        }

        // Operazioni post esecuzione thread (per async task)
        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

            // Persistenza dati tramite ObjectStore
            ObjectStore store = new ObjectStore(LocationsListActivity.this);

            // ds_data here holds only this response's rows, each copied into a plain map, plus the
            // class marker last: 20 rows give 21 entries.
            if (result != null) {
                ds_data = new ArrayList<HashMap<String, Object>>();
                for (ConcurrentHashMap<String, String> mData : result) {

                    HashMap<String, Object> mObject = new HashMap<String, Object>();

                    Iterator<Map.Entry<String, String>> entryIterator = mData.entrySet().iterator();
                    while (entryIterator.hasNext()) {

                        Map.Entry<String, String> mEntry = entryIterator.next();
                        mObject.put(mEntry.getKey(), mEntry.getValue());
                    }

                    ds_data.add(mObject);
                }
                HashMap<String, Object> className = new HashMap<String, Object>();
                className.put("class", "LocationsListActivity");

                ds_data.add(className);

                store.store("ds_data", ds_data);
            }

            try {
                if (result != null) {
                    // Distinct non-null category_id values are counted: rows with ids 3, 3 and 7
                    // give two, so the spinner is shown; a single id keeps it hidden.
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);

                        ArrayList<String> lstIds = new ArrayList<String>();
                        for (ConcurrentHashMap<String, String> aResult : result) {
                            if (aResult.containsKey("category_id")) {
                                if (aResult.get("category_id") != null && (!lstIds.contains(aResult.get("category_id")))) {
                                    lstIds.add(aResult.get("category_id"));
                                }
                            }
                        }

                        spinner.setVisibility(lstIds.size() > 1 ? View.VISIBLE : View.GONE);
                    }

                    // A refresh or a first load replaces the adapter. The rows of every page load,
                    // the final one included, are appended to the adapter that has been kept.
                    if ((ptrTriggered || genericLoad) && locationsArrayAdapter != null) {
                        locationsArrayAdapter.clear();
                        locationsArrayAdapter = null;
                    }

                    // A page load, with both flags false and the adapter kept, takes the else
                    // branch and appends each row in order.
                    if (locationsArrayAdapter == null) {
                        locationsArrayAdapter = new LocationsPOIArrayAdapter(
                                getActivity(),
                                row,
                                result,
                                wantGPS,
                                haveNet,
                                gps);
                        mListView.setAdapter(locationsArrayAdapter);
                    } else {
                        // Load more: accodo i nuovi dati all'adapter
                        for (ConcurrentHashMap<String, String> data : result) {
                            locationsArrayAdapter.add(data);
                        }
                    }

                    // Only a full load hides the offline view and resets the map button, using the
                    // same wantGPS rule as onCreateContentView.
                    if (genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                        // Visualizzazione pulsante mappa
                        if (mappa != null && wantGPS) {
                            mappa.setVisibility(View.VISIBLE);
                        } else if (mappa != null) {
                            mappa.setVisibility(View.GONE);
                        }
                    }
                    // The activity is set again on every result because the adapter may have just
                    // been recreated.
                    locationsArrayAdapter.setActivity(LocationsListActivity.this);
                    // a row tap looks its uniqueid up in a copy of the shown rows (parseJSON adds
                    // each page to mOnlineDataSet, never to the adapter's own list)
                    mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>(locationsArrayAdapter.getmDataSet());

                    // Se non c'è bisogno di caricare ulteriori dati rendo invisibile il footer
                    if (!loadMore) {

                        // With no further pages the footer is hidden; a full load also selects the
                        // first row so the list starts at the top.
                        tableFooter.setVisibility(View.GONE);
                        if (genericLoad) {
                            mListView.setSelection(0);
                        }
                    }
                }

                // These steps run even when result is null.
                hideProgressDialog();
                mPullRefreshListView.onRefreshComplete();

                if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A null or empty first load shows the "nodata" view instead of the list.
                if (result == null || result.size() == 0) {
                    // A page load rarely reaches this with an empty page, since doInBackground
                    // returns early for the current loadMoreTask.
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // isDataLoading is cleared on both the failure and the normal path so scroll
                // paging can resume.
                e.printStackTrace();

                // Semaforo
                isDataLoading = false;
            }

            // Semaforo
            isDataLoading = false;
        }
    }
    // Fine AsyncTask

    @Override
    public int getRowLayout() {

        // Layout id for each list row, passed to the adapters as row.
        return R.layout.locations_list_row;
    }


    @Override
    protected void onResume() {

        // Rebuilding ds_data on every resume keeps ObjectStore in step with the rows shown when
        // this screen comes back to the front.
        super.onResume();

        storeDsData();
    }

    /**
     * ds_data is rebuilt from the rows currently in the adapter, so the map sees appended pages
     * and category filtering. As in onPrePostExecute, the class marker ends it.
     */
    private void storeDsData() {

        // Without an adapter nothing is rebuilt or stored, so the previous ds_data and stored
        // value stay as they were.
        if (locationsArrayAdapter != null) {

            ds_data = new ArrayList<HashMap<String, Object>>();
            for (ConcurrentHashMap<String, String> mData : locationsArrayAdapter.getmDataSet()){

                HashMap<String, Object> mObject = new HashMap<String, Object>();

                Iterator<Map.Entry<String, String>> entryIterator = mData.entrySet().iterator();
                while (entryIterator.hasNext()) {

                    Map.Entry<String, String> mEntry = entryIterator.next();
                    mObject.put(mEntry.getKey(), mEntry.getValue());
                }

                ds_data.add(mObject);
            }
            HashMap<String, Object> className = new HashMap<String, Object>();
            className.put("class", "LocationsListActivity");
            ds_data.add(className);

            ObjectStore store = new ObjectStore(LocationsListActivity.this);
            // Persistenza dati tramite ObjectStore
            store.store("ds_data", ds_data);
        }
    }

}
