/*
 * Shows a list of news rows that an inner task fetches from a REST endpoint, falling back to rows
 * in the local database when there is no connection. A first-page load, a pull-to-refresh, a
 * location change and the retry link each cancel any running task and start a new one. Scrolling
 * to the bottom starts another task on nextDataUrl, and its rows are appended. Whether results
 * replace the list or are appended is decided on the UI thread from the shared genericLoad and
 * ptrTriggered fields. A category popup filters stored rows locally and pushes them through the
 * same result path.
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

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public class NewsListActivity extends ZenteTixListActivity {

    /**
     * Null means the next result builds a fresh adapter; full loads and pull-to-refresh drop it,
     * while paged results are added to it.
     */
    private NewsArrayAdapter mNewsArrayAdapter; 

    /**
     * Task for first-page loads. It is cancelled before any replacement is started, and again in
     * onDestroy.
     */
    private NewsRestAsyncTask newsTask;
    /**
     * Task for next-page loads started from the scroll listener, on the URL held in nextDataUrl.
     */
    private NewsRestAsyncTask loadMoreTask;
    /**
     * Taken from the "location_id" intent extra, empty when absent. It is added to the request
     * only for single-location apps, and it scopes the category popup queries.
     */
    private String location_id = "";
    /**
     * Cleared on pull-to-refresh and on "all categories", and set from the first row of a category
     * filtered in the popup.
     */
    private String current_category_id = "";
    private ChangeLocationView changeLocation;
    /**
     * Stays null until downloadLocations has received a response stream, and from then on blocks
     * any further location download.
     */
    private LocationFilterItem locationFilter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves an empty id, which setupRequest treats as "no location
        // parameter".
        location_id = Utils.getBundleValue(getIntent(), "location_id") != null ? Utils.getBundleValue(getIntent(), "location_id").toString() : "";
        onCreateContentView();
    }

    /**
     * Restarts loading from the first page. When online it resets the flags so the result replaces
     * the list. When offline it only clears haveNet, so the task takes its database branch.
     */
    protected void onViewRestart() {

        if (haveNetConnection()) {
            haveNet = true;
            genericLoad = true;
            ptrTriggered = false;
            mOnlineDataSet.clear();
        } else {
            haveNet = false;
        }

        // Cancelling matters because the online result callback returns early for a cancelled
        // task, so a late response cannot overwrite the new load.
        if (newsTask != null)
            newsTask.cancel(true);
        if (loadMoreTask != null)
            loadMoreTask.cancel(true);

        if (offlineBody != null)
            offlineBody.setVisibility(View.GONE);

        showProgressDialog();

        Logger.onChannel(Channel.DEBUG, "# NewsListActivity LOADING");

        // setupRequest reads the current location, category and intent state, so it must run after
        // those are set and before run.
        newsTask = new NewsRestAsyncTask(categoryName, genericLoad);

        String url = newsTask.setupRequest();

        Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);

        newsTask.run(url);

    }

    @Override
    public void onCreateContentView() {
        
        // The header and its location selector are optional. The selector is shown only when
        // app_std_is_multilocation_app equals "YES" ignoring case, and picking a location reloads
        // from the first page.
        if (tableHeader != null) {
            changeLocation = (ChangeLocationView) tableHeader.findViewById(R.id.changePlace);
            if (IPConstants.getKeySafely("app_std_is_multilocation_app") != null)
                if (IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("YES") == 0)
                    changeLocation.setVisibility(View.VISIBLE);
            changeLocation.setmAppPreference(mAppPreference);
            changeLocation.setmDatabaseHelper(mDatabaseHelper);
            changeLocation.setParentActivity(this);
            changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {
                @Override
                public void onLocationChanged(Cursor result) {
                    onViewRestart();
                }
            });
            
        }
        
        if (getIntent() == null) Logger.onChannel(Channel.DEBUG, "newslist parent intent null");
        
        if (getIntent() != null) {
            getIntent().hasExtra("section_uniqueid");
        }
        
        try {

            // Must be set before any adapter is built, since both online and offline adapters are
            // created with this row layout.
            row = getRowLayout();

            // The custom background is loaded only when the image manager reports that the image
            // exists.
            if (new ImageManager(mContext).haveImage("app_custom_news_bg"))
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);

            if (wantGPS) {
                if (mappa != null) {
                    mappa.setVisibility(View.VISIBLE);
                    mappa.setOnClickListener(mapListener);
                }
            }

            // The category picker opens the popup, and it is offered only when the screen is not
            // already categorised.
            if (spinner != null && !isCategorised) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(changeCategoryListener);
            }

            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewRestart();
                }
            });

            setTableHeaderTitle("news");

            // Pull-to-refresh reloads the list from the first page
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                    // resetParams below sets genericLoad to false, so the refreshed result
                    // replaces the list only because ptrTriggered is true. ptrTriggered also
                    // suppresses startActivityByPush after the load.
                    current_category_id = "";
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    ptrTriggered = true;
                    // Also drops the adapter when online and empties nextDataUrl, so paging stays
                    // off until the new first page is parsed.
                    resetParams();

                    if (newsTask != null)
                        newsTask.cancel(true);
                    
                    if(loadMoreTask != null)
                        loadMoreTask.cancel(true);

                    newsTask = new NewsRestAsyncTask(categoryName, genericLoad);

                    String url = newsTask.setupRequest();

                    Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);

                    newsTask.run(url);

                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // The row id is narrowed to an int to look up the unique id. A failed
                        // lookup is only printed, so the tap does nothing.
                        showDetail(getUniqueId(NumberUtils.safeLongToInt(id)));
                    } catch (ItemNotFoundException e) {
                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // Load the next page when the list is scrolled to the bottom
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Kept so that onScroll pages only during a user scroll and not on layout
                    // passes, which report the idle state.
                    mCurrentScrollState = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {

                    // the whole list fits on screen: no footer needed
                    if (visible == total) {
                        tableFooter.setVisibility(View.GONE);
                    }
                    // what is the bottom item that is visible
                    int lastVisibleItem = first + 1 + visible;

                    // is the bottom item visible & not loading more?
                    if (lastVisibleItem > total && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {

                        // A false genericLoad makes onPrePostExecute append the new rows instead
                        // of replacing the list.
                        genericLoad = false;

                        try {

                            haveNet = haveNetConnection();

                            if (loadMore) {

                                try {

                                    Calendar cldr = Calendar.getInstance(getApplication().getResources()
                                            .getConfiguration().locale);
                                    tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cldr.getTime()));

                                    // "EOF" in any case, or an empty URL, means there is no
                                    // further page. The footer is still shown below even when no
                                    // request starts.
                                    if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {

                                        isDataLoading = true;
                                        if (loadMoreTask != null)
                                            loadMoreTask.cancel(true);

                                        loadMoreTask = new NewsRestAsyncTask(categoryName, genericLoad);

                                        loadMoreTask.run(nextDataUrl);

                                    }

                                    setFooterVisible(true);

                                } catch (RejectedExecutionException ree) {

                                    setFooterVisible(false);

                                } catch (Exception ee) {

                                    setFooterVisible(false);
                                }
                            }
                        } catch (IllegalStateException ex) {

                            ex.printStackTrace();
                            tableFooter.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The first load forces genericLoad to true so its result replaces the list, and
            // cancels any earlier tasks.
            genericLoad = true;
            ptrTriggered = false;

            if (newsTask != null)
                newsTask.cancel(true);
            if (loadMoreTask != null)
                loadMoreTask.cancel(true);
            
            haveNet = haveNetConnection();

            // genericLoad was just set, so only a running load sends this to the offline view. The
            // list stays hidden until the result callback makes it visible.
            if (genericLoad && !isDataLoading) {
                mListView.setVisibility(View.GONE);

                newsTask = new NewsRestAsyncTask(categoryName, genericLoad);

                String url = newsTask.setupRequest();

                Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : " + url);

                newsTask.run(url);

            } else {

                offlineListView();

            }

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        }
    }
    
    

    /**
     * Opens the detail screen for a row, resolving three argument strings in order. Each is first
     * read from this activity's intent. If controller_args is present, it is parsed as a JSON map
     * whose context_args and legacy_args entries replace the intent values. Any value still null
     * is read from stored preferences. Non-null values are copied into the new intent and saved
     * back to preferences for later screens. A null or empty id does nothing.
     */
    private void showDetail(String uniqueId) {
        if (StringUtils.isNotEmpty(uniqueId)) {
            Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
            i.putExtra("uniqueid", uniqueId);
            i.putExtra("adMap", adMap);
            i.putExtra("isChild", true);
            Object controllerArgs = null;
            Object contextArgs = null;
            Object legacyArgs = null;
            try {

                controllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                contextArgs = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                legacyArgs = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");

                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "
                        + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : "
                        + (contextArgs != null ? contextArgs.toString() : "<null>"));
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "
                        + (legacyArgs != null ? legacyArgs.toString() : "<null>"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (controllerArgs != null) {
                    JSONParser parser = JSONParser.getInstance();
                    LinkedTreeMap jsonHash1 = null;
                    try {
                        // If parsing fails, jsonHash1 stays null and both lookups below throw and
                        // are caught, so the intent values are kept.
                        jsonHash1 = (LinkedTreeMap) parser.parse(controllerArgs.toString(), LinkedTreeMap.class);
                    } catch (Exception ee) {
                        ee.printStackTrace();

                    }

                    try {
                        // After a successful parse, a key missing from the map yields null and
                        // replaces the intent value. The preference fallback below then fills it
                        // in.
                        contextArgs = jsonHash1.get("context_args");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    try {
                        legacyArgs = jsonHash1.get("legacy_args");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "
                        + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : "
                        + (contextArgs != null ? contextArgs.toString() : "<null>"));
                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "
                        + (legacyArgs != null ? legacyArgs.toString() : "<null>"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (controllerArgs == null)
                controllerArgs = AppPreference.getInstance(this).getString("controller_args");
            if (contextArgs == null)
                contextArgs = AppPreference.getInstance(this).getString("context_args");
            if (legacyArgs == null)
                legacyArgs = AppPreference.getInstance(this).getString("legacy_args");

            // Saving back means a later screen opened without these extras reuses the last values
            // passed here.
            if (controllerArgs != null) {
                Logger.onChannel(Channel.DEBUG,
                        "# BASEAPPACTIVITY : PASSING IN controller_args : " + controllerArgs.toString());
                Utils.copyBundleValue("controller_args", controllerArgs.toString(), i);
                AppPreference.getInstance(this).putString("controller_args", controllerArgs.toString());
            }
            if (contextArgs != null) {
                Logger.onChannel(Channel.DEBUG,
                        "# BASEAPPACTIVITY : PASSING IN context_args : " + contextArgs.toString());
                Utils.copyBundleValue("context_args", contextArgs.toString(), i);
                AppPreference.getInstance(this).putString("context_args", contextArgs.toString());
            }
            if (legacyArgs != null) {
                Logger.onChannel(Channel.DEBUG,
                        "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacyArgs.toString());
                Utils.copyBundleValue("legacy_args", legacyArgs.toString(), i);
                AppPreference.getInstance(this).putString("legacy_args", legacyArgs.toString());
            }
            startActivity(i);
            // The ad manager is called after the detail screen starts, only when the third ad flag
            // is set and a manager exists.
            if (adBools[2] && mManager != null)
                mManager.requestAdAndShow(2000L);
        }
    }

    /**
     * Loads one page and reports its rows through onPrePostExecute, which decides between replace
     * and append from the activity's fields at the moment it runs on the UI thread.
     */
    private class NewsRestAsyncTask extends AsyncTask {

        /**
         * Shadows the activity's categoryName, so the one-tier branch of setupRequest reads and
         * may blank only this task's copy.
         */
        private String categoryName;
        NewsRestAsyncTask(String categoryName, boolean genericLoad) {
            super(getActivity(), false);
            this.categoryName = categoryName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown here and hidden in onPostExecute once doInBackground returns.
            showProgressDialog();

        }

        @Override
        protected Void doInBackground(String... url) {

            // Only the first URL is used.
            Log("URL CALLED: " + url[0]);

            // Runs at the start of every task, but fetches only while no location filter has been
            // stored yet.
            downloadLocations();
            
            // haveNet was set on the activity before the task started. It picks between the
            // network and the database branch.
            if (haveNet) {

                // The parsed rows are handed to the UI thread, where a cancelled task drops them.
                // They are then stored in app_news from this thread, and the rows in mDeleteSet
                // are removed.
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), url[0], offlineBody, loadingDialog));

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (isCancelled()) return;
                        onPrePostExecute(mDataSet);

                    }
                });

                try {

                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_news", "NO");

                    mDatabaseHelper.deleteData(mDeleteSet, "app_news");

                } catch (Exception se) {

                    se.printStackTrace();

                } catch (Error e) {

                }

            } else {

                // Offline branch: stored news rows are shown if any exist; otherwise the offline
                // view is shown on the UI thread.
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = Utils
                        .parseDataFromCursor(mDatabaseHelper.getNews());

                if (mDataSet != null && mDataSet.size() != 0) {

                    // Called from the background thread here; onPrePostExecute posts its own view
                    // work to the UI thread.
                    onPrePostExecute(mDataSet);

                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            offlineListView();
                        }
                    });

                }
            }

            return null;
        }

        // Fetches the location filters once and hands them to the location selector
        private void downloadLocations() {
            if(locationFilter == null) {
                String locationUrl = UrlsFactory.getNewsLocationUrl(getResources().getString(R.string.user_id));
                InputStream data = new HTTPConnection().doGet(locationUrl).getInputStream();
                if(data != null) {
                    Gson g = new Gson();
                    InputStreamReader reader = new InputStreamReader(data);
                    LocationFilterItem filters = new LocationFilterItem(new LocationFilterItem.Filter[0]);
                    try {
                        LocationFilterItem parsed = g.fromJson(reader, LocationFilterItem.class);
                        if (parsed != null)
                            filters = parsed;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JsonIOException e) {
                        e.printStackTrace();
                    }
                    // Stored before closing, so the filters count as loaded even if closing fails.
                    locationFilter = filters;
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        data.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    changeLocation.setFilters(filters);
                }
            }
        }

        /**
         * Rows are posted to the UI thread independently, so this only ends the progress dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgressDialog();

        }

        /**
         * Callers include the background thread, the UI thread and the category popup. All view
         * work is posted with runOnUiThread, but isDataLoading is cleared when this method
         * returns. For a background caller, that can come before the posted work has run.
         */
        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            try {
                // A null result skips the list update but still runs the completion block below,
                // which shows "nodata" unless the list is forced visible or earlier rows remain.
                if (result != null) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // A pull-to-refresh or a full load drops the old adapter, so the
                            // result replaces the list. Otherwise rows are appended, the last
                            // page too (its parse has already turned loadMore off).
                            if (ptrTriggered || genericLoad)
                                if (mNewsArrayAdapter != null) {
                                    mNewsArrayAdapter.clear();
                                    mNewsArrayAdapter = null;
                                }

                            // A fresh adapter takes the result list as its data; an existing one
                            // gets each row appended.
                            if (mNewsArrayAdapter == null) {
                                mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
                                mListView.setAdapter(mNewsArrayAdapter);
                            } else {
                                for(ConcurrentHashMap<String, String> el : result) {
                                    mNewsArrayAdapter.add(el);
                                }
                            }

                            // Only full loads hide the offline panel, because a paged load cannot
                            // have left it showing.
                            if (genericLoad)
                                offlineBody.setVisibility(View.GONE);

                            mNewsArrayAdapter.notifyDataSetChanged();

                            // Without more pages the footer is hidden, and a full load also
                            // scrolls back to the first row.
                            if (!loadMore) {

                                setFooterVisible(false);
                                if (genericLoad)
                                    mListView.setSelection(0);
                            }

                        }
                    });
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Always stops the pull-to-refresh animation, whatever the result.
                        mPullRefreshListView.onRefreshComplete();
                        try {
                            // The footer is detached only when hidden and no more pages exist. Any
                            // exception from the removal is ignored.
                            if (tableFooter.getVisibility() == View.GONE && !loadMore)
                                mListView.removeFooterView(tableFooter);

                        } catch (Exception npe) {

                        }
                        
                        // Multi-location apps always show the list, even when empty. Otherwise the
                        // list is shown when this result has rows, or when a paged load leaves
                        // earlier rows in the adapter.
                        String is_multi = IPConstants.getKeySafely("app_std_is_multilocation_app");
                        if (is_multi != null && is_multi.compareToIgnoreCase("yes") == 0) {
                            mListView.setVisibility(View.VISIBLE);
                        } else if ((result != null && result.size() > 0) || (!genericLoad && mNewsArrayAdapter != null && mNewsArrayAdapter.getCount() > 0)) {
                            mListView.setVisibility(View.VISIBLE);
                        } else {

                            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

                        }

                        // Pull-to-refresh loads skip passing the detail controller class to
                        // startActivityByPush.
                        if (!ptrTriggered)
                            startActivityByPush(Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                isDataLoading = false;
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            }

            isDataLoading = false;
        }

		/**
		 * Builds the first-page URL. Coordinates stay 0 unless the intent's has_distance is "yes",
		 * giving "&lat=0.0&lng=0.0". Multi-location apps add the stored default_location_id; other
		 * apps add location_id only when it is non-empty. Then one query is added: category_id, or
		 * childrens_of when break_tree is "yes" with a parent_id, or the one-tier category name.
		 * An encoding failure falls back to the bare getnews URL.
		 */
		@Override
		public String setupRequest() {

			String url = "";

			try {
                
                
                double latitude = 0d;
                double longitude = 0d;

                if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
                        && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                }

                String position = "&lat=" + URLEncoder.encode("" + latitude, "UTF-8") + "&lng="
                        + URLEncoder.encode("" + longitude, "UTF-8");

                String is_multi = IPConstants.getKeySafely("app_std_is_multilocation_app");
                if (is_multi != null && is_multi.compareToIgnoreCase("YES") == 0) {
                    position += "&location_id=" + AppPreference.getInstance(mContext).getString("default_location_id");
                } else {
                    if(location_id.length() > 0)
                        position += "&location_id=" + location_id;
                }
                
                if (!isOneTier) {

                    if (Utils.isNotEmpty(category_id)) {

                        String encodedCategoryId = URLEncoder.encode(category_id, "UTF-8");
                        url = getBaseUrl("getnews") + "&category_id=" + encodedCategoryId + position;

                    } else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes")
                            && Utils.isNotEmpty(parent_id)) {

                        String encodedParentId = "";
                        try {
                            encodedParentId = URLEncoder.encode(parent_id, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        url = getBaseUrl("getnews") + "&childrens_of=" + encodedParentId + position;

                    } else {

                        url = getBaseUrl("getnews") + position;
                    }
                } else {
                    // The localized "all categories" label means no filter, so an empty category
                    // is sent. A name like "Sport & Culture" is sent as "Sport+%26+Culture".
                    if(categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                        categoryName = "";
                    }
                    String additionalTierPars = position + "&category=" + URLEncoder.encode(categoryName, "UTF-8");
                    url = getBaseUrl("getnews") + additionalTierPars;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                url = getBaseUrl("getnews");
            }

			return url;
		}

    }

    /**
     * Turns off full loading and paging. When online with a live adapter, it clears and drops the
     * adapter so the next result builds a new one; otherwise it just refreshes haveNet. The empty
     * nextDataUrl and cleared data set keep stale pages from being requested or reused.
     */
    @Override
    public void resetParams() {

        genericLoad = false;
        loadMore = false;

        if (mNewsArrayAdapter != null && haveNetConnection()) {

            haveNet = true;
            mNewsArrayAdapter.clear();
            mNewsArrayAdapter = null;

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
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {

    }

    /**
     * Shows stored rows without a request. It reads the intent's category when the intent has a
     * "category" extra and category_id is non-empty, otherwise all filtered news. A null cursor
     * ends in "nodata" through the catch. An empty cursor shows "nodata" when a connection exists
     * and "nonet" otherwise.
     */
    @Override
    public void offlineListView() {

        haveNet = false;

        Cursor mCursor = null;

        try {

            if (getIntent() != null && getIntent().hasExtra("category") && Utils.isNotEmpty(category_id)) {

                mCursor = mDatabaseHelper.getNewsByCategory(category_id);

            } else {

                mCursor = mDatabaseHelper.getFilteredNews("");
            }

            if (mCursor.getCount() > 0) {

                offlineBody.setVisibility(View.GONE);

                // The cursor is converted twice: once into mOfflineDataSet and once more for the
                // adapter's own rows.
                mOfflineDataSet = converter(mCursor);

                mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), row, converter(mCursor), wantGPS, haveNet, gps);

                mListView.setAdapter(mNewsArrayAdapter);

                if (tableFooter.getVisibility() == View.GONE && !loadMore)
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception npe) {
                        npe.printStackTrace();
                    }

                mListView.setVisibility(View.VISIBLE);

                // The offline toast appears only when the user pulled to refresh.
                if (ptrTriggered) {
                    showOfflineToast();
                }

            } else {
                if (haveNetConnection()) {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

        }

        // Runs on every path, followed by hiding the dialog and ending the refresh animation.
        Utils.manageCursor(mCursor);

        hideProgressDialog();

        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public int getRowLayout() {
        return (R.layout.news_list_row);
    }
    
    /**
     * Opens the category popup for this activity.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showPopup(NewsListActivity.this);           
        }
    };

    /**
     * Cancelling here makes any late online result skip its list update after the screen is gone.
     */
    @Override
    protected void onDestroy() {

        if(changeLocation != null) {
            changeLocation.setVisibility(View.GONE);
        }
        
        if (newsTask != null)
            newsTask.cancel(true);
        if(loadMoreTask != null) 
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
    
    /**
     * Lists categories for the current location. When the popup is dismissed with a choice, it
     * filters stored rows by location and category name, where "all categories" becomes an empty
     * name and an empty id. A non-empty match replaces the list and is written back to the
     * database. An empty choice or no match changes nothing.
     */
    private void showPopup(NewsListActivity activity) {
        if (activity != null) {
            try {
                Cursor categories = mDatabaseHelper.getNewsCategoriesByLocationId(location_id);
                window = new CategoryPopup(activity, categories);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {            
                @Override
                public void onDismiss() {
                    if (window != null) {
                        try {
                            Cursor result = null;
                            String selectedCategoryName = window.getCategory();
                            if (Utils.isNotEmpty(selectedCategoryName)) {
                                if (selectedCategoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                                    current_category_id = "";
                                    selectedCategoryName = "";
                                }

                                Logger.onChannel(Channel.DEBUG, "# CATEGORY NAME : " + selectedCategoryName);
                                result = mDatabaseHelper.getNewsByLocationIdAndCategoryName(location_id, selectedCategoryName);
                                Logger.onChannel(Channel.DEBUG, "# FOUND " + result.getCount() + " ELEMENTS.");
                                
                                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = converter(result);

                                if (mDataSet != null && mDataSet.size() > 0) {
                                    // A clone keeps mOnlineDataSet apart from the list handed to
                                    // the adapter below.
                                    mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) mDataSet.clone();
                                    String cat_id = mDataSet.get(0).get("category_id");
                                    current_category_id = cat_id;
                                    // This task is never run. It only feeds the locally filtered
                                    // rows through onPrePostExecute, which reads the activity's
                                    // genericLoad and ptrTriggered fields, so genericLoad is set
                                    // to make the filtered rows replace the list.
                                    genericLoad = true;
                                    newsTask = new NewsRestAsyncTask(cat_id, true);
                                    newsTask.onPrePostExecute(mDataSet);
                                    // The filtered rows are stored again in app_news, and the rows
                                    // in mDeleteSet are removed.
                                    mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_news", "no");
                                    mDatabaseHelper.deleteData(mDeleteSet, "app_news");

                                }
                                Utils.manageCursor(result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The category cursor is handed to Utils.manageCursor right after the popup is built
            // from it.
            Utils.manageCursor(categories);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
