/*
 * Shows points of interest as a map above a scrollable list, loading them page by page from a
 * remote endpoint and falling back to the local database when there is no connection or the
 * response cannot be used. onCreate reads the device position and calls onCreateContentView, which
 * wires the retry, pull-to-refresh, item-click and paging listeners, builds the zoom and
 * layout-switch buttons and starts a POITask. Each POITask fetches a URL, parseJSON turns the
 * response into row maps and updates the shared paging state (nextDataUrl, loadMore, mDeleteSet,
 * adMap), and onPrePostExecute hands the rows to the list adapter and to populateMapView.
 * populateMapView fills markersList with the current-position marker first and then one slot per
 * row, so a tapped marker maps back to its row by index minus one. Switching between map-only,
 * list-only and split layouts runs through button tags read by upDownLIstener, setScreenMovement
 * and listMapExpantion.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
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
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity reads many fields it does not declare, such as googleMap, mListView, tableFooter,
 * the online and offline data sets and the flags genericLoad, loadMore, ptrTriggered, haveNet,
 * isDataLoading and nextDataUrl. Listeners and POITask callbacks change them on the UI thread,
 * while parseJSON also writes the paging fields from within doInBackground.
 */
public final class LocationsPOIsListActivity extends ZenteTixListActivity implements IPoi {
    /**
     * Marker for the current position. onMapReady adds it and removes it from the map at once, but
     * it stays as the first entry of markersList, and zoomListener still calls showInfoWindow on
     * it.
     */
    private Marker curMarker;
    /**
     * mapHolder and listHolder split mapListHolder by the weights set in listMapExpantion;
     * zoomBtnsHolder holds the five distance buttons and controlBtnsHolder holds the two
     * layout-switch buttons.
     */
    private LinearLayout zoomBtnsHolder, listHolder, mapHolder, controlBtnsHolder, mapListHolder;
    /**
     * Slide animations loaded once by loadAnims and started on listHolder by setScreenMovement; an
     * animation stays null if its resource cannot be found.
     */
    private Animation halfToTop, topToBottom, bottomToTop, bottomToHalf, topToHalf;
    /**
     * Zoom-button backgrounds built by loadDrawables: the rounded-left pair is for the first
     * button, the rounded-right pair for the fifth, and the plain pair for the three between. Each
     * button keeps its pressed drawable in its R.id.id tag.
     */
    private GradientDrawable gdDefault, gdPressed, gdDefaultRoundedLeft, gdPressedRoundedLeft,
            gdDefaultRoundedRight, gdPressedRoundedRight;
    /**
     * task runs full loads (first load, retry, pull-to-refresh) and loadMoreTask runs next-page
     * loads. Keeping them apart lets each be cancelled before its replacement starts, and
     * doInBackground compares itself with loadMoreTask to choose the page-load branch.
     */
    private POITask task, loadMoreTask;
    /**
     * Box around every row marker with non-zero coordinates plus the current position. It is null
     * when no point qualified, and setMapScreen then leaves the camera where it is.
     */
    private LatLngBounds bounds;
    /**
     * Built once from gps in onCreateContentView; zoomToMyLocation centres the map on it and
     * curMarker is placed on it.
     */
    private LatLng curLatLng;
    /**
     * Last framing built by setMapScreen or by the locate button; animateTo replays it when the
     * span button is pressed or the map is long-clicked.
     */
    private CameraUpdate cameraUpdate;
    /**
     * zoomBtnClicked keeps a pressed zoom button highlighted through setMapScreen; isHalfScreenMap
     * records the last framing; firstTimeAnimating makes the first camera move last 1 ms instead
     * of 2000 ms; exception switches onCreateContentView to the nodata state.
     */
    private boolean zoomBtnClicked, isHalfScreenMap, firstTimeAnimating, exception;
    private AwesomeTextView btnLeft, btnRight;
    private View mapView;
    /**
     * Result of the Google Play services availability check. It is set only while googleMap is
     * still null, so it is checked once per map creation and reused afterwards.
     */
    private int osStatus;
    private View.OnClickListener changeCategoryListener;

    private String curAddress, lati, lngi;
    private ReverseGeoCoder reverseGeoCoder;
    private SupportMapFragment mapFragment;
    /**
     * Unique id of the row whose info window getInfoContents filled most recently.
     * onInfoWindowClick sends this value to the detail screen, so the click relies on the window's
     * contents having been drawn for the same marker.
     */
    private String uniqueID = "";
    /**
     * Marker whose info window bindInfoMarkerView last filled; the image listener shows that
     * window again once the thumbnail has loaded.
     */
    private Marker marker;
    private TextView tvTitle, tvSubtitle, disclosure;
    private MIAImageView imgSmallpic;
    /**
     * Row positions whose info-window thumbnail has already loaded, created on first use; it keeps
     * the re-show in bindInfoMarkerView from repeating for the same row.
     */
    private ArrayList<Integer> loaded;
    /**
     * Entry 0 is curMarker and entry n+1 belongs to row n, holding null when that row had no
     * usable coordinates, so a marker's index minus one is its row position. clearMap empties it
     * together with the map.
     */
    private ArrayList<Marker> markersList = new ArrayList<Marker>();
    private LocationsPOIArrayAdapter poiadapter;
    /**
     * Either "half_screen" or "full_screen" as last passed to setMapScreen; the locate button
     * picks its framing from this value.
     */
    private String lastMapScreen = "half_screen";

    /**
     * The position is read before the content is built, because onCreateContentView takes the
     * current coordinates and the reverse geocoder request from gps; firstTimeAnimating is set
     * first so the initial camera move is almost instant.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstTimeAnimating = true;
        gps = new GPSTracker(this);
        lati = gps.getLatitudeString();
        lngi = gps.getLongitudeString();
        onCreateContentView();
    }

    /**
     * The whole screen is built inside one try block: a NumberFormatException, a missing resource
     * or any other exception sets exception, and the code after the block then shows the nodata
     * state instead of just hiding the progress dialog. The locate-me button is wired after the
     * block, so it is set up even when content creation failed.
     */
    @Override
    public void onCreateContentView() {
        try {
            row = getRowLayout();
            loadAnims();
            loadDrawables();

            // gps is created again only if it is null here; onCreate sets it just before calling
            // this method.
            if(gps == null) {
                gps = new GPSTracker(getActivity());
            }

            currentLat = gps.getLatitude();
            currentLng = gps.getLongitude();
            curLatLng = new LatLng(currentLat, currentLng);
            // The reverse geocoder is created only for a non-zero position with a network
            // connection; curMarkerSettings later reads the current address from it. When this
            // block is skipped, haveNet keeps its earlier value, and the first-load check further
            // down reads that value.
            if(currentLat != 0 && currentLat != 0) {
                String geoCode = "http://maps.googleapis.com/maps/api/geocode/json?&sensor=true&latlng="+currentLat+","+currentLng;
                if(haveNetConnection()) {
                    haveNet = true;
                    reverseGeoCoder = new ReverseGeoCoder(geoCode);
                } else {
                    haveNet = false;
                }
            }

            // An optional background image for the locations screen is loaded only when the
            // setting key exists.
            if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true,
                        null);
            }

            if (mappa != null)
                mappa.setVisibility(View.GONE);

            // The header shrink/span button gets its icon, colour, size and shrinkListener, yet is
            // set GONE here, as is the mappa view above.
            final AwesomeTextView awesomeTextView = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
            if (awesomeTextView != null) {
                awesomeTextView.setVisibility(View.GONE);
                awesomeTextView.setIconByKey("icon_shrink");
                awesomeTextView.setIconColorByKey("app_navbar_icons_color", true);
                awesomeTextView.setIconSize(22);
                awesomeTextView.setOnClickListener(shrinkListener);
            }

            // Category filtering through the popup is offered only when the screen is not already
            // categorised; otherwise the spinner is hidden.
            changeCategoryListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopup(LocationsPOIsListActivity.this);
                }
            };

            if (spinner != null && !isCategorised) {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(changeCategoryListener);
            } else if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }

            // Retry behaves like a fresh first load: genericLoad true makes onPrePostExecute
            // replace the adapter and scroll to the top, retryBtnClicked keeps the list header in
            // place, and the map is cleared so populateMapView redraws markers from an empty
            // markersList.
            tvRetry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        genericLoad = true;
                        ptrTriggered = false;
                        retryBtnClicked = true;
                        if(haveNetConnection()) {
                            haveNet = true;
                        } else {
                            haveNet = false;
                        }

                        clearMap();

                        if (offlineBody != null)
                            offlineBody.setVisibility(View.GONE);

                        if (loadingDialog != null) {
                            showProgressDialog();
                        }

                        // A running full-load task is cancelled before its replacement starts; its
                        // posted UI runnable checks isCancelled and drops the stale result.
                        if(task != null) {
                            task.cancel(true);
                        }
                        task = new POITask(category_id, genericLoad);
                        task.run(task.setupRequest());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The table header gets the "locations" title only when app_poi_has_header is "yes",
            // in any letter case.
            if (IPConstants.app_settings.containsKey("app_poi_has_header")
                    && IPConstants.getKeySafely("app_poi_has_header").equalsIgnoreCase(
                    "yes"))
                setTableHeaderTitle("locations");

            // Pull-to-refresh stamps the current date and time on the refresh header, then
            // resetParams drops the adapter, the markers and the paging URL before a full reload.
            // resetParams sets genericLoad to false, so the new task's rows replace the list
            // through the ptrTriggered branch in onPrePostExecute.
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                    String label = DateUtils.formatDateTime(getApplicationContext(),
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);

                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    ptrTriggered = true;
                    resetParams();

                    if(task != null) {
                        task.cancel(true);
                    }
                    task = new POITask(category_id, genericLoad);
                    task.run(task.setupRequest());
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position,
                                        long id) {
                    try {
                        // The adapter row id is narrowed to an int and looked up with getUniqueId;
                        // an empty id opens nothing, and an ItemNotFoundException from the lookup
                        // is caught at the end.
                        final String mUniqueId = getUniqueId(NumberUtils.safeLongToInt(id));
                        if (StringUtils.isNotEmpty(mUniqueId)) {
                            Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("POIDetailViewController"));
                            i.putExtra("uniqueid", mUniqueId);
                            i.putExtra("adMap", adMap);
                            i.putExtra("isChild", true);
                            Object controllerArgs = null;
                            Object contextArgs = null;
                            Object legacyArgs = null;

                            // Arguments for the detail screen are gathered in three passes: first
                            // from this activity's intent extras, then, when controller_args
                            // exists, from its parsed JSON, whose nested context_args and
                            // legacy_args replace the first values, and finally any value still
                            // null is taken from the copy kept in AppPreference.
                            try {
                                controllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                                contextArgs = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                                legacyArgs = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // For example, controller_args of {"context_args":{"k":"v"}} replaces
                            // contextArgs with that nested map, while json.get returns null for
                            // the missing legacy_args key, so legacyArgs becomes null and the
                            // AppPreference fallback below supplies it.
                            try {
                                if(controllerArgs != null) {
                                    final LinkedTreeMap json = (LinkedTreeMap)JSONParser.getInstance().parse(controllerArgs.toString(), LinkedTreeMap.class);
                                    try {
                                        contextArgs = json.get("context_args");
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        legacyArgs = json.get("legacy_args");
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            if(controllerArgs == null) {
                                controllerArgs = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("controller_args");
                            }
                            if(contextArgs == null) {
                                contextArgs = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("context_args");
                            }
                            if(legacyArgs == null) {
                                legacyArgs = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("legacy_args");
                            }

                            // Each value found is copied into the intent and written back to
                            // AppPreference, so a later screen opened without these extras still
                            // gets the last values.
                            if(controllerArgs != null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controllerArgs.toString());
                                Utils.copyBundleValue("controller_args", controllerArgs.toString(), i);
                                AppPreference.getInstance(LocationsPOIsListActivity.this).putString("controller_args", controllerArgs.toString());
                            }
                            if(contextArgs != null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + contextArgs.toString());
                                Utils.copyBundleValue("context_args", contextArgs.toString(), i);
                                AppPreference.getInstance(LocationsPOIsListActivity.this).putString("context_args", contextArgs.toString());
                            }
                            if(legacyArgs != null) {
                                Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacyArgs.toString());
                                Utils.copyBundleValue("legacy_args", legacyArgs.toString(), i);
                                AppPreference.getInstance(LocationsPOIsListActivity.this).putString("legacy_args", legacyArgs.toString());
                            }

                            // The interstitial is requested only after the detail activity is
                            // started, and only when the third flag from getAdBooleans is set and
                            // setAd has created mManager.
                            startActivity(i);
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000L);
                            }
                        }
                    } catch (ItemNotFoundException ife) {
                        ife.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Loads the next page when the user scrolls to the end of the list.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // When every row fits on screen there is nothing more to scroll to, so the
                    // loading footer is hidden.
                    if (visible == total)
                        tableFooter.setVisibility(View.GONE);
                    // Paging fires once the last row is on screen: with first 12, visible 8 and
                    // total 20, 12+1+8 = 21 > 20. isDataLoading blocks a second request while one
                    // runs, and mCurrentScrollState must be non-zero, that is not idle, so scroll
                    // callbacks made while the list only lays out start nothing.
                    if ((first + 1 + visible) > total && !isDataLoading
                            && mCurrentScrollState != 0) {
                        genericLoad = false;
                        try {
                            // loadMore is true only when parseJSON found more than nine rows and a
                            // next URL in the last response; otherwise, or without a connection,
                            // the footer is hidden.
                            if (loadMore && haveNetConnection()) {
                                haveNet = true;
                                try {

                                    final Calendar cal = Calendar
                                            .getInstance(getApplication().getResources().getConfiguration().locale);
                                    tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal
                                            .getTime()));
                                    // nextDataUrl holds the next page URL from the last response,
                                    // or "EOF" once parseJSON found no more pages. The footer is
                                    // made visible whether or not a request was started here.
                                    if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                        isDataLoading = true;
                                        if(loadMoreTask != null) {
                                            loadMoreTask.cancel(true);
                                        }
                                        loadMoreTask = new POITask(category_id, genericLoad);
                                        loadMoreTask.run(nextDataUrl);
                                    }

                                    tableFooter.setVisibility(View.VISIBLE);
                                } catch (RejectedExecutionException ree) {
                                    tableFooter.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    tableFooter.setVisibility(View.GONE);
                                }
                            } else {
                                haveNet = false;
                                tableFooter.setVisibility(View.GONE);
                            }
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                            tableFooter.setVisibility(View.GONE);
                        }
                    }
                }

                // The latest scroll state is kept for the idle check in onScroll.
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    mCurrentScrollState = scrollState;
                }
            });

            // poi_layout is inflated into mapHolder here, before any task can run populateMapView,
            // which looks up the map fragment and fragmentHolder views.
            mapListHolder = (LinearLayout) findViewById(R.id.mvlvContainer);
            mapListHolder.setVisibility(View.VISIBLE);
            mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
            listHolder = (LinearLayout) findViewById(R.id.listHolder);
            View poiView = mLayoutInflater.inflate(R.layout.poi_layout, null, false);
            mapHolder.addView(poiView);

            zoomBtnsHolder = (LinearLayout) findViewById(R.id.zoomBtnsHolder);
            // setControlLayout has to run before listMapExpantion, because every state there sets
            // icons and tags on btnLeft and btnRight; setZoomButtons relies on loadDrawables above
            // for the button backgrounds.
            setControlLayout();
            setZoomButtons();
            // first_load hides both halves until the map is ready; onMapReady then switches the
            // layout to map_loaded.
            listMapExpantion("first_load");

            // The first load always starts as a generic load with both tasks cancelled first.
            // Without a network, or while a page is still loading, the rows come from the local
            // database instead.
            genericLoad = true;
            ptrTriggered = false;
            if(task != null) {
                task.cancel(true);
            }
            if(loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                mListView.setVisibility(View.GONE);
                task = new POITask(category_id, genericLoad);
                task.run(task.setupRequest());
            } else {
                offlineListView();
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            exception = true;
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
            exception = true;
        } catch (Exception e) {
            e.printStackTrace();
            exception = true;
        }

        // Only a clean build hides the progress dialog here; after a caught exception the nodata
        // state is shown over the list.
        if (exception) {
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
        } else {
            hideProgressDialog();
        }

        // The locate-me button frames all markers again, using the same layout rules as
        // setMapScreen.
        AwesomeTextView btn_locate_me = (AwesomeTextView) findViewById(R.id.tvbtn_center_map);
        if (btn_locate_me != null) {
            btn_locate_me.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            btn_locate_me.setVisibility(View.VISIBLE);
            btn_locate_me.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Half-screen mode fits the bounds into a third of the device width and
                        // height with 20 px padding; otherwise into the full size less 56 dp, e.g.
                        // density 2 on 1080x1920 gives 1080-112 = 968 by 1920-112 = 1808. With no
                        // map yet the call throws and is caught below.
                        final float scale = LocationsPOIsListActivity.this.getResources().getDisplayMetrics().density;
                        final float padding48 = 56 * scale;

                        if (lastMapScreen.equalsIgnoreCase("half_screen")) {
                            isHalfScreenMap = true;
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                                    widthDevice / 3,
                                    heightDevice / 3, 20);
                            googleMap.animateCamera(cameraUpdate, firstTimeAnimating ? 1 : 2000, null);
                        } else {
                            isHalfScreenMap = false;
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                                    widthDevice - (int) padding48,
                                    heightDevice - (int) padding48, 20);
                            googleMap.animateCamera(cameraUpdate, firstTimeAnimating ? 1 : 2000, null);
                        }
                        // After any framing, later camera moves use the 2000 ms duration.
                        firstTimeAnimating = false;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Replays the last framing over 1500 ms. zoomBtnClicked is cleared first so
     * resetAllZoomButtons actually restores every zoom button's default background.
     */
    private void animateTo() {
        if (googleMap != null && cameraUpdate != null) {
            zoomBtnClicked = false;
            resetAllZoomButtons();
            googleMap.animateCamera(cameraUpdate, 1500, null);
        }
    }

    /**
     * shrinkListener and spanListener swap each other on the same header button: shrink zooms to
     * the current position at level 18 and changes the icon to span; span replays the saved
     * framing through animateTo and changes the icon back.
     */
    private View.OnClickListener shrinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v != null) {
                zoomToMyLocation(18);
                final AwesomeTextView awesomeTextView = (AwesomeTextView) v;
                awesomeTextView.setIconByKey("icon_span");
                awesomeTextView.setOnClickListener(spanListener);
            }
        }
    };

    private View.OnClickListener spanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                animateTo();
                final AwesomeTextView awesomeTextView = (AwesomeTextView) v;
                awesomeTextView.setIconByKey("icon_shrink");
                awesomeTextView.setOnClickListener(shrinkListener);
            }
        }
    };

    /**
     * Back stops GPS updates and still reaches the default handling; Home stops them and returns
     * true, consuming the key. GPS is stopped only when wantGPS is set, and failures while
     * stopping are ignored. Other keys go straight to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (wantGPS) {
                try {
                    gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
                } catch (Exception e) {

                }
            }
        }

        if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
            if (wantGPS) {
                try {
                    gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
                } catch (Exception e) {

                }
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Prepares a pull-to-refresh reload. The adapter is dropped only when online, so the listed
     * rows remain when there is no network; markers are cleared, push extras removed, and
     * nextDataUrl emptied so no old page URL is reused. genericLoad and loadMore both start false.
     */
    @Override
    public void resetParams() {
        genericLoad = false;
        loadMore = false;
        if (poiadapter != null && haveNetConnection()) {
            haveNet = true;
            poiadapter.clear();
            poiadapter = null;
        } else {
            haveNet = haveNetConnection();
        }

        clearMap();
        removePushExtras();
        nextDataUrl = "";
    }

    /**
     * Returns the parent TabGroupActivity when the intent's fromParent extra equals "yes" in any
     * case, otherwise the activity field; intents, adapters and the map pin use this value as
     * their context.
     */
    @Override
    public Activity getActivity() {
        if (getIntent() != null && getIntent().hasExtra("fromParent")
                && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes"))
            return (TabGroupActivity) getParent();
        else
            return activity;
    }

    /**
     * Shows rows from the local database. A one-tier screen with a category name filters by name,
     * with the "all categories" label turned into an empty name; otherwise a category id filters
     * by id; otherwise every stored POI is read.
     */
    @Override
    public void offlineListView() {
        haveNet = false;
        Cursor mCursor = null;

        if (isOneTier && Utils.isNotEmpty(categoryName)) {
            if (categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
                categoryName = "";
            mCursor = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);
        } else if (Utils.isNotEmpty(category_id)) {
            mCursor = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
        } else {
            mCursor = mDatabaseHelper.getPOIs();
        }

        // With rows, they become the offline data set, the online set is emptied, and both map and
        // list are rebuilt from them. With none, the nodata state is shown while a connection
        // exists and the nonet state otherwise.
        if (mCursor.getCount() > 0) {
            offlineBody.setVisibility(View.GONE);
            mOfflineDataSet = converter(mCursor);
            mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
            populateMapView(mOfflineDataSet, "first_load");
            poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet,
                    wantGPS, haveNet, gps);
            mListView.setAdapter(poiadapter);

            // The footer is taken off the list when it is hidden and no further page is expected;
            // removal failures are ignored.
            if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                try {
                    mListView.removeFooterView(tableFooter);
                } catch (Exception e) {

                }

            }

            // The list header is removed only for a plain first load; a pull-to-refresh or retry
            // keeps it. removeListHeader itself acts only when app_poi_has_header is "no".
            if (!ptrTriggered && !loadMore && !retryBtnClicked)
                removeListHeader();

            mapListHolder.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);

            // A pull-to-refresh that ended in local data shows a toast after the list is visible.
            if (ptrTriggered)
                showOfflineToast3();
        } else {
            if (haveNetConnection())
                handleExceptions(mapListHolder, offlineBody, loadingDialog, "nodata");
            else
                handleExceptions(mapListHolder, offlineBody, loadingDialog, "nonet");
        }

        // The cursor is handed to Utils.manageCursor in both branches, then the dialog is hidden
        // and the pull-to-refresh indicator is ended even when no rows were found.
        Utils.manageCursor(mCursor);

        hideProgressDialog();
        mPullRefreshListView.onRefreshComplete();

    }

    @Override
    public int getRowLayout() {
        return R.layout.locations_list_row;
    }

    @Override
    public void setVariablesForDataSets() {
    }

    /**
     * Both tasks are cancelled before the activity is torn down, so their posted UI runnables see
     * isCancelled and return.
     */
    @Override
    protected void onDestroy() {
        if(task != null) {
            task.cancel(true);
        }
        if(loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }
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

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataArray) {

    }

    /**
     * Runs one request: setupRequest builds the first-page URL, run fetches it, doInBackground
     * parses the response and posts the UI update, and onPrePostExecute fills the list and the
     * map. Next-page loads skip setupRequest and are given nextDataUrl directly.
     */
    private class POITask extends AsyncTask {
        /**
         * Shadows the activity field, so a task keeps the category id it was created with;
         * setupRequest reads this copy.
         */
        private String category_id;

        POITask(final String category_id, final boolean genericLoad) {
            super(LocationsPOIsListActivity.this.getActivity(), false);
            this.category_id = category_id;
        }

        /**
         * Without a connection the database rows are shown instead. With one, parseJSON returns
         * null when parsing fails, after posting the nonet state itself, and the UI branch below
         * then falls back to the database or, for a page load, keeps the current rows.
         */
        protected Void doInBackground(String... url) {
            Log("URL CALLED: " + url[0]);
            try {
                if(haveNetConnection()) {
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), url[0], offlineBody, loadingDialog));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A task that was cancelled, usually because a newer one replaced it,
                            // posts nothing.
                            if (isCancelled()) return;
                            // A null or empty result from parseJSON falls back to the local
                            // database instead of clearing the list, except for a page load,
                            // which keeps the rows already listed.
                            if (mDataSet != null && mDataSet.size() > 0) {
                                onPrePostExecute(mDataSet);
                            } else if (POITask.this == loadMoreTask) {
                                isDataLoading = false;
                                tableFooter.setVisibility(View.GONE);
                                offlineBody.setVisibility(View.GONE);
                                mapListHolder.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.VISIBLE);
                            } else {
                                offlineListView(); // in caso di eccezioni
                            }
                        }
                    });

                    // The database is written after the UI runnable has only been posted, so the
                    // list can be drawn before these writes finish; uniqueids listed under
                    // "deleted" by parseJSON are removed in the same pass.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_points_of_interest", "NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_points_of_interest");
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            offlineListView();
                        }
                    });
                }
            } catch(Exception e) {
                // After a failure a page-load task clears isDataLoading so the next scroll can try
                // again; a full load leaves the flag as it was.
                e.printStackTrace();
                if (this == loadMoreTask)
                    isDataLoading = false;
            }
            return null;
        }

        /**
         * Every request shows the progress dialog before it starts, and onPostExecute hides it
         * when the background work returns.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            hideProgressDialog();
        }

        /**
         * Places a parsed page in the list and on the map and updates the footer, header and
         * visibility state, clearing isDataLoading at the end.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataArray) {
            try {
                if (mDataArray != null && mDataArray.size() > 0) {
                    // The offline set is emptied because these rows came from the network.
                    mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                    populateMapView(mDataArray, "first_load");

                    // A full load or pull-to-refresh replaces the adapter; a page load appends to
                    // the current one, e.g. 10 listed rows plus a page of 10 gives 20 rows.
                    if ((ptrTriggered || genericLoad) && poiadapter != null) {
                        poiadapter.clear();
                        poiadapter = null;
                    }

                    if (poiadapter == null) {
                        poiadapter = new LocationsPOIArrayAdapter(getActivity(), row,
                                mDataArray, wantGPS, haveNet, gps);
                        mListView.setAdapter(poiadapter);
                    } else {
                        for (final ConcurrentHashMap<String, String> entry : mDataArray) {
                            poiadapter.add(entry);
                        }
                    }

                    // On the last page the footer is hidden, and a generic load also scrolls back
                    // to the first row.
                    if (!loadMore) {
                        tableFooter.setVisibility(View.GONE);
                        if (genericLoad)
                            mListView.setSelection(0);
                    }
                }

                mPullRefreshListView.onRefreshComplete();

                // The hidden footer is taken off the list once no further page is expected;
                // removal failures are ignored.
                if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
                    try {
                        mListView.removeFooterView(tableFooter);
                    } catch (Exception e) {

                    }

                }

                // The header is kept for pull-to-refresh, paging and retry, the same rule as in
                // offlineListView.
                if (!ptrTriggered && !loadMore && !retryBtnClicked)
                    removeListHeader();

                mapListHolder.setVisibility(View.VISIBLE);
                // An empty page with no earlier rows left ends in the "nodata" state rather than an
                // empty visible list.
                if ((mDataArray == null || mDataArray.size() == 0) && (genericLoad || poiadapter == null || poiadapter.getCount() == 0)) {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared in every outcome, including a caught exception, so paging can fire again.
            isDataLoading = false;
        }

        /**
         * Builds the first-page URL from getBaseUrl("getpoi") plus encoded filters. Example with
         * category_id "7" and distance on at 45.1, 9.2: base + "&category_id=7&lat=45.1&lng=9.2".
         * On a one-tier screen the distance comes first: "&lat=45.1&lng=9.2&category=Name".
         */
        @Override
        public String setupRequest() {
            try {
                String addDistance = "";
                // Distance parameters are added only when the intent's has_distance extra is
                // "yes"; without a known location getGPS returns zeros and "0.0" is sent for both.
                if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))
                        && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {

                    final double[] gps = getGPS();

                    addDistance = "&lat=" + URLEncoder.encode("" + gps[0], "UTF-8") + "&lng="
                            + URLEncoder.encode("" + gps[1], "UTF-8");
                }

                // Two-tier screens filter by category id, or by parent id when break_tree is
                // "yes"; with neither, no filter is added. One-tier screens filter by category
                // name.
                if (!isOneTier) {

                    if (Utils.isNotEmpty(category_id)) {
                        final String mCategoryId =

                                URLEncoder.encode(category_id, "UTF-8");

                        addDistance = "&category_id=" + mCategoryId + addDistance;

                        return getBaseUrl("getpoi") + addDistance;
                    } else if (Utils.isNotEmpty(break_tree)
                            && break_tree.equalsIgnoreCase("yes")
                            && Utils.isNotEmpty(parent_id)) {
                        // A parent id that cannot be encoded is sent as an empty childrens_of
                        // value.
                        String mParent;
                        try {
                            mParent = URLEncoder.encode(parent_id, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            mParent = "";
                            e.printStackTrace();
                        }

                        addDistance = "&childrens_of=" + mParent + addDistance;
                        return getBaseUrl("getpoi") + addDistance;
                    } else {
                        return getBaseUrl("getpoi") + addDistance;
                    }
                } else {

                    // The "all categories" label clears the activity's categoryName itself, so
                    // later database queries also read every category.
                    if (categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
                        categoryName = "";

                    addDistance = addDistance + "&category=" + URLEncoder.encode(categoryName, "UTF-8");
                    return getBaseUrl("getpoi") + addDistance;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Returned when UTF-8 encoding throws.
            return "EMPTY";
        }

    }

    /**
     * Draws one marker per row and frames the map around them. Markers, bounds and listeners are
     * built inside onMapReady, which receives dataArray and callType through the final variables
     * it captures.
     */
    private void populateMapView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray, String callType) {
        final RelativeLayout iframe = (RelativeLayout) findViewById(R.id.fragmentHolder);
        // Any value other than 2 from Utils.getVersionFromPackageManager hides the map, the list
        // and their container and shows the nodata state without drawing markers.
        if (Utils.getVersionFromPackageManager(mContext) != 2) {
            if (loadingDialog != null) {
                hideProgressDialog();
            }
            iframe.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mapListHolder.setVisibility(View.GONE);
            handleExceptions(offlineBody, loadingDialog, "nodata");
        } else {
            // A null or empty row set draws nothing, so markers already on the map stay.
            if (dataArray != null && dataArray.size() > 0) {
                try {
                    // callType "first_load" applies the map UI settings and, at the end of
                    // onMapReady, switches the layout to map_loaded; "filtered_load" from the
                    // category popup skips both.
                    final boolean firstLoad = callType.equalsIgnoreCase("first_load");
                    // The Play services status and the map fragment view are looked up only while
                    // no map exists; once googleMap is set they are reused.
                    if (googleMap == null) {
                        osStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                        // Initialise the MapView
                        mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.mapFragment));
                        mapView = mapFragment.getView();
                    }
                    // Any status other than SUCCESS hides the map view and shows the Play services
                    // error dialog with request code 10.
                    if (osStatus == ConnectionResult.SUCCESS) {
                        try {
                            // Markers, bounds and listeners are set up only inside onMapReady.
                            // That callback is requested while googleMap is still null, and is
                            // run again on the ready map once clearMap has emptied markersList.
                                final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googlemap) {
                                        googleMap = googlemap;
                                        if (mapView != null && googleMap != null) {
                                            // Only the first load sets gestures and controls: the
                                            // library's my-location button and zoom controls are
                                            // turned off, while rotate and zoom gestures and the
                                            // compass stay on.
                                            if (firstLoad) {
                                                UiSettings uiSettings = googleMap.getUiSettings();
                                                uiSettings.setMyLocationButtonEnabled(false);
                                                uiSettings.setRotateGesturesEnabled(true);
                                                uiSettings.setCompassEnabled(true);
                                                uiSettings.setZoomGesturesEnabled(true);
                                                uiSettings.setZoomControlsEnabled(false);
                                            }
                                            mapView.setVisibility(View.VISIBLE);
                                            // The map pin is scaled to 0.75 and tinted with the
                                            // primary colour; colored is the base each row's
                                            // colour is applied to below.
                                            final float markerScaleFactor = 0.75f;
                                            final BitmapDrawable bd = BitmapLoader.getScaledImageDrawable(R.drawable.map_pin,
                                                    markerScaleFactor, getActivity());
                                            Bitmap colored = BitmapUtils.bitmapDrawableToBitmap(bd);
                                            colored = BitmapUtils.colorBitmap(colored, getResources().getColor(R.color.zentetix_color_primary));

                                            // Turns on the map's own my-location layer.
                                            googleMap.setMyLocationEnabled(true);

                                            BitmapDrawable bitmapDrawable = BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, markerScaleFactor, getActivity());
                                            Bitmap radioBitmap = BitmapUtils.bitmapDrawableToBitmap(bd);
                                            radioBitmap = BitmapUtils.colorBitmap(radioBitmap, getResources().getColor(R.color.zentetix_color_primary));
                                            final BitmapDescriptor bitmapFactory = BitmapDescriptorFactory
                                                    .fromBitmap(radioBitmap);
                                            // curMarker uses the tinted pin at curLatLng and is
                                            // added so that it takes the first slot of
                                            // markersList, then it is removed from the map at
                                            // once. Only its list slot remains, which keeps row
                                            // markers at index row+1. It is made draggable only
                                            // when offline.
                                            MarkerOptions opt = new MarkerOptions();
                                            opt.position(curLatLng).icon(bitmapFactory);
                                            curMarker = googleMap.addMarker(opt);
                                            markersList.add(curMarker);
                                            if (!haveNet)
                                                curMarker.setDraggable(true);
                                            curMarker.remove();
                                            googleMap
                                                    .setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                                        @Override
                                                        public void onMyLocationChange(Location location) {

                                                        }
                                                    });
                                            // icon, prevColor and prevIcon carry the last marker
                                            // image over to the next row, so rows that share a
                                            // colour and icon reuse one descriptor.
                                            BitmapDescriptor icon = null;
                                            Bitmap mBitmap = colored;
                                            String prevColor = null;
                                            String prevIcon = null;
                                            // Collects every placed marker position, and the
                                            // current position below, for the camera bounds.
                                            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            for (final ConcurrentHashMap<String, String> entry : dataArray) {
                                                try {
                                                    final String color = entry.get("color");
                                                    // The marker bitmap is coloured again only when the
                                                    // colour or icon differs from the previous row's.
                                                    // Consecutive rows with the same colour and icon
                                                    // share one BitmapDescriptor.
                                                    if (!color.equalsIgnoreCase(prevColor)
                                                            || !StringUtils.equals(entry.get("icon"), prevIcon)) {
                                                        mBitmap = colorifyBitmap(colored, new
                                                                        int[]{ColorParser.parseColor(color), ColorParser.parseColor(color)},
                                                                entry.get("icon"),
                                                                true);
                                                        icon = BitmapDescriptorFactory.fromBitmap(mBitmap);
                                                        prevColor = color;
                                                        prevIcon = entry.get("icon");
                                                    }
                                                    // A coordinate that is missing or fails to parse
                                                    // stays 0. Rows with either coordinate exactly 0 get
                                                    // no marker (a null entry keeps the positions) and
                                                    // are left out of the bounds.
                                                    double latiTude = 0, longiTude = 0;
                                                    try {
                                                        latiTude = Double.valueOf(entry.get("lat"));
                                                    } catch (Exception e) {

                                                    }
                                                    try {
                                                        longiTude = Double.valueOf(entry.get("lng"));
                                                    } catch (Exception e) {

                                                    }
                                                    if (latiTude != 0 && longiTude != 0) {
                                                        LatLng iconPosition = new LatLng(latiTude, longiTude);
                                                        markersList.add(googleMap
                                                                .addMarker(new MarkerOptions().position(
                                                                        iconPosition).icon(icon)));
                                                        builder.include(iconPosition);
                                                    } else {
                                                        markersList.add(null);
                                                    }
                                                } catch (NumberFormatException nfe) {
                                                    nfe.printStackTrace();
                                                }
                                            }

                                            // The current position joins the bounds only when both
                                            // coordinates are non-zero.
                                            if (curLatLng.latitude != 0 && curLatLng.longitude != 0)
                                                builder.include(curLatLng);

                                            // LatLngBounds.Builder.build throws
                                            // IllegalStateException when no point was included;
                                            // bounds then becomes null and setMapScreen skips the
                                            // camera move.
                                            try {
                                                bounds = builder.build();
                                            } catch (IllegalStateException ise) {
                                                ise.printStackTrace();
                                                bounds = null;
                                            }

                                            // A first load always frames for half screen; a
                                            // filtered reload keeps the full-screen framing unless
                                            // the map was last in half-screen mode.
                                            if (!firstLoad && !isHalfScreenMap)
                                                setMapScreen("full_screen");
                                            else
                                                setMapScreen("half_screen");

                                            // A long click on the map brings back the last saved
                                            // framing.
                                            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                                                @Override
                                                public void onMapLongClick(LatLng point) {
                                                    animateTo();
                                                }
                                            });

                                            // getInfoWindow returns null, so the map keeps its
                                            // default window frame and asks getInfoContents for
                                            // the inner view.
                                            googleMap
                                                    .setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                                        @Override
                                                        public View getInfoContents(Marker marker) {
                                                            View v = null;
                                                            if (marker != null) {
                                                                String mMarker = marker.getId();
                                                                // The id "m0" is handled as the current-position
                                                                // marker; v is still null here, and
                                                                // curMarkerSettings builds a view only from a
                                                                // non-null one.
                                                                if (mMarker.equalsIgnoreCase("m0")) {
                                                                    return curMarkerSettings(v);
                                                                } else {
                                                                    try {
                                                                        // Row markers get a map_annotation view, and the
                                                                        // marker is looked up in markersList by id to find
                                                                        // its row.
                                                                        v = mLayoutInflater.inflate(R.layout.map_annotation,
                                                                                null);
                                                                        if (Utils.isNotEmpty(mMarker)
                                                                                && mMarker.length() > 1) {
                                                                            mMarker = mMarker.substring(1);

                                                                            // index of the matching marker, or of the last one if none matches
                                                                            int index = -1;
                                                                            for (int i = 0; i < markersList.size(); i++) {
                                                                                index = i;
                                                                                if (markersList.get(i) != null && markersList.get(i).getId()
                                                                                        .equals(marker.getId())) {
                                                                                    break;
                                                                                }
                                                                            }
                                                                            // Index 0 is curMarker; any other index minus one is
                                                                            // the row. With markersList [curMarker, A, null, B],
                                                                            // tapping B gives index 3 and row 2, and the null
                                                                            // slot keeps B aligned with its row.
                                                                            if (index == 0) {
                                                                                return curMarkerSettings(v);
                                                                            }
                                                                            int pos = index - 1;
                                                                            if (pos < 0) {
                                                                                return null;
                                                                            }

                                                                            // getRowMap reads the row at pos from the same
                                                                            // dataArray the markers came from. uniqueID is
                                                                            // stored for the click handler even if the view is
                                                                            // not filled; filling needs the title, subtitle and
                                                                            // image views and non-null name, address and image
                                                                            // values.
                                                                            ConcurrentHashMap<String, String> map = getRowMap(dataArray, pos);

                                                                            if (map.size() > 0) {

                                                                                final String address = map
                                                                                        .get("address");
                                                                                final String title = map
                                                                                        .get("name");
                                                                                final String imageUrl = map
                                                                                        .get("image");
                                                                                uniqueID = map
                                                                                        .get("uniqueid");

                                                                                tvTitle = (TextView) v
                                                                                        .findViewById(R.id.title);
                                                                                tvSubtitle = (TextView) v
                                                                                        .findViewById(R.id.subtitle);
                                                                                imgSmallpic = (MIAImageView) v
                                                                                        .findViewById(R.id.image);
                                                                                disclosure = (TextView) v
                                                                                        .findViewById(R.id.disclosure);

                                                                                if (tvTitle != null && tvSubtitle != null
                                                                                        && imgSmallpic != null
                                                                                        && address != null
                                                                                        && title != null
                                                                                        && imageUrl != null) {
                                                                                    bindInfoMarkerView(marker, pos,
                                                                                            title, address, imageUrl);
                                                                                }

                                                                            }
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    } catch (Throwable er) {
                                                                        throw er;
                                                                    }
                                                                }
                                                            }
                                                            return v;
                                                        }

                                                        @Override
                                                        public View getInfoWindow(Marker marker) {
                                                            return null;
                                                        }
                                                    });

                                            // Tapping an info window opens the detail screen for
                                            // the marker's row.
                                            googleMap
                                                    .setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                                        @Override
                                                        public void onInfoWindowClick(Marker marker) {
                                                            try {
                                                                String mMarker = marker.getId();
                                                                // Clicks on the "m0" window, or on a marker found at
                                                                // index 0, open nothing.
                                                                if (!mMarker.equalsIgnoreCase("m0")) {
                                                                    mMarker = mMarker.substring(1);

                                                                    // index of the matching marker, or of the last one if none matches
                                                                    int index = -1;
                                                                    for (int i = 0; i < markersList.size(); i++) {
                                                                        index = i;
                                                                        if (markersList.get(i) != null && markersList.get(i).getId()
                                                                                .equals(marker.getId())) {
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (index - 1 < 0) {
                                                                        return;
                                                                    }

                                                                    // The uniqueid sent is the uniqueID field stored
                                                                    // when getInfoContents last ran, not a value looked
                                                                    // up from this marker's index.
                                                                    Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("POIDetailViewController"));
                                                                    i.putExtra("uniqueid", uniqueID);
                                                                    i.putExtra("adMap", adMap);
                                                                    i.putExtra("isChild", true);
                                                                    Object controllerArgs = null;
                                                                    Object contextArgs = null;
                                                                    Object legacyArgs = null;

                                                                    // Arguments are gathered in the same three passes as
                                                                    // the list item click and saved back to
                                                                    // AppPreference the same way.
                                                                    try {
                                                                        controllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                                                                        contextArgs = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                                                                        legacyArgs = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    try {
                                                                        if (controllerArgs != null) {
                                                                            final LinkedTreeMap json = (LinkedTreeMap) JSONParser.getInstance().parse(controllerArgs.toString(), LinkedTreeMap.class);
                                                                            try {
                                                                                contextArgs = json.get("context_args");
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            try {
                                                                                legacyArgs = json.get("legacy_args");
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    try {
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    if (controllerArgs == null) {
                                                                        controllerArgs = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("controller_args");
                                                                    }
                                                                    if (contextArgs == null) {
                                                                        contextArgs = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("context_args");
                                                                    }
                                                                    if (legacyArgs == null) {
                                                                        legacyArgs = AppPreference.getInstance(LocationsPOIsListActivity.this).getString("legacy_args");
                                                                    }

                                                                    if (controllerArgs != null) {
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : " + controllerArgs.toString());
                                                                        Utils.copyBundleValue("controller_args", controllerArgs.toString(), i);
                                                                        AppPreference.getInstance(LocationsPOIsListActivity.this).putString("controller_args", controllerArgs.toString());
                                                                    }
                                                                    if (contextArgs != null) {
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + contextArgs.toString());
                                                                        Utils.copyBundleValue("context_args", contextArgs.toString(), i);
                                                                        AppPreference.getInstance(LocationsPOIsListActivity.this).putString("context_args", contextArgs.toString());
                                                                    }
                                                                    if (legacyArgs != null) {
                                                                        Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacyArgs.toString());
                                                                        Utils.copyBundleValue("legacy_args", legacyArgs.toString(), i);
                                                                        AppPreference.getInstance(LocationsPOIsListActivity.this).putString("legacy_args", legacyArgs.toString());
                                                                    }

                                                                    // Unlike the list item click, no interstitial is
                                                                    // requested after this start.
                                                                    startActivity(i);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                        }
                                        // Only a first load moves the layout to map_loaded, which
                                        // hides the progress dialog and shows the holders and
                                        // control buttons.
                                        if (firstLoad)
                                            listMapExpantion("map_loaded");
                                    }
                                };
                            // The callback is queued on the fragment while no map exists. With a
                            // map, it runs at once only when markersList is empty, so a page load
                            // arriving while markers are shown adds rows to the list but not to
                            // the map.
                            if(googleMap == null) {
                                mapFragment.getMapAsync(mapReadyCallback);
                            } else if (markersList.isEmpty()) {
                                mapReadyCallback.onMapReady(googleMap);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When the status is not SUCCESS, the map view is hidden whether or not
                        // the error dialog can be shown.
                        try {
                            if (mapView != null)
                                mapView.setVisibility(View.GONE);
                            GooglePlayServicesUtil.getErrorDialog(osStatus, this, 10)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mapView != null)
                                mapView.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mapView != null)
                        mapView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the info-window view fields set by getInfoContents with the row's title, address,
     * thumbnail and disclosure glyph, and remembers the marker so the window can be shown again
     * once the image loads.
     */
    public void bindInfoMarkerView(final Marker marker, final int id, final String title,
                                   final String address, String imageUrl) {
        this.marker = marker;
        // Titles are uppercased when app_std_title_table_uppercase is "yes"; otherwise an empty
        // title leaves the view's text as inflated.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants
                .getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
            if (title != null)
                tvTitle.setText(title.toUpperCase());
        } else
        if (Utils.isNotEmpty(title))
            tvTitle.setText(title);

        // An empty address hides the subtitle instead of showing a blank line; a present one has
        // its word starts capitalised.
        if (Utils.isNotEmpty(address))
            tvSubtitle.setText(Utils.capitalizeFirstLetters(address));
        else
            tvSubtitle.setVisibility(View.GONE);

        // The thumbnail is requested through a CDN URL sized by Utils.getImageThumbnailSize, with
        // the same fixed width and height and a placeholder while it loads.
        final int[] imgSize = Utils.getImageThumbnailSize(getContext());

        final String image_url = UrlsFactory.getCdnUrl(imageUrl, imgSize[0], imgSize[1]);
        final MIAImageView.Options options = MIAImageView.Options.getInstance();
        options.fixedWidth = imgSize[0];
        options.fixedHeight = imgSize[1];
        options.placeholder = R.drawable.placeholder_img;
        // A map info window shows a rendered snapshot of its contents, so the window is shown
        // again once the image arrives. Showing it runs getInfoContents and this method again, and
        // the loaded list lets each row trigger this only once, so the reload does not repeat.
        imgSmallpic.setImageListener(new MIAImageView.ImageListener() {
            @Override
            public void onImageLoaded(final MIAImageView view) {
                if (loaded == null)
                    loaded = new ArrayList<Integer>();

                if (!loaded.contains(id)) {
                    loaded.add(id);
                    LocationsPOIsListActivity.this.marker.showInfoWindow();
                }
            }
        });

        imgSmallpic.loadImage(image_url, "", options);

        // The disclosure gets the webFont character for the code "f054" through getUnicodeValue,
        // in black at 14 sp.
        disclosure.setTypeface(FontManager.getInstance(getContext()).getFont("webFont"));
        disclosure.setTextColor(Color.BLACK);
        disclosure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        disclosure.setText(getUnicodeValue("f054"));
    }

    /**
     * Returns an empty string when the character lookup or the HTML conversion throws.
     */
    private String getUnicodeValue(String input) {
        String output = "";
        try {
            output = Html.fromHtml(Utils.getIconCharacter(input)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Turns one response into row maps and updates the shared paging, deletion and ad state. On
     * any failure it posts the nonet state to the UI thread and returns null, which POITask treats
     * like an empty result.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String stringUrl) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataArray = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {
            final String jString = stringUrl.replace("\\uf", "f");
            final JSONObject jObject = new JSONObject(jString);

            final Iterator<?> iterator = jObject.keys();
            // Emptied first, so a response without a "next" key ends paging below.
            nextDataUrl = "";
            while (iterator.hasNext()) {
                String iterator_name = (String) iterator.next();
                // Record array
                if (iterator_name.equalsIgnoreCase("data")) {
                    // Each record becomes a flat map of string values. Keys inside category_info
                    // are merged into the same map, e.g.
                    // {"name":"A","category_info":{"color":"#f00","icon":"x"}} gives name, color
                    // and icon entries, which populateMapView reads for the marker colour and
                    // icon.
                    final JSONArray dataArray_jArray = jObject
                            .getJSONArray(iterator_name);
                    // data items for each record
                    for (int j = 0; j < dataArray_jArray.length(); j++) {

                        final JSONObject name_jsonobject_inside_table_array = dataArray_jArray
                                .getJSONObject(j);

                        final Iterator<?> sub_iterator = name_jsonobject_inside_table_array
                                .keys();
                        final ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                        while (sub_iterator.hasNext()) {

                            String subIterator_name = (String) sub_iterator.next();

                            if (subIterator_name.equals("category_info")) {
                                JSONObject subItem = name_jsonobject_inside_table_array
                                        .getJSONObject("category_info");
                                Iterator<?> sub = subItem.keys();
                                while (sub.hasNext()) {
                                    String key = (String) sub.next();
                                    String value = subItem.optString(key);
                                    map.put(key, value);
                                }

                            } else {
                                String value = name_jsonobject_inside_table_array
                                        .optString(subIterator_name);
                                map.put(subIterator_name, value);
                            }

                        }
                        // Records keep response order, which is the order list rows and marker
                        // slots follow.
                        dataArray.add(map);
                    }

                } else if (iterator_name.equalsIgnoreCase("adv_settings")) {
                    // Ad settings are copied into adMap with empty values stored as empty strings,
                    // then setAd builds the ad manager on the UI thread.
                    final JSONObject csmap = jObject.getJSONObject(iterator_name);
                    final Iterator<?> csit = csmap.keys();
                    while (csit.hasNext()) {
                        final String cstr = (String) csit.next();
                        final String ctxt = csmap.optString(cstr);
                        if (Utils.isEmpty(ctxt)) {
                            adMap.put(cstr, "");
                        } else {
                            adMap.put(cstr, ctxt);
                        }
                    }

                    setAd();
                } else if (iterator_name.equalsIgnoreCase("next")) {
                    // The next page URL is stored as given; it may be the literal "EOF", which the
                    // checks below and in onScroll treat as the end.
                    nextDataUrl = jObject.get(iterator_name).toString();
                } else if (!loadMore && iterator_name.equalsIgnoreCase("deleted")) {

                    // Deletions are read only while loadMore is false, and at this point loadMore
                    // still holds the value from the previous response, since it is recomputed
                    // after the loop. So the first response, a reload after resetParams, and any
                    // response after a last page fill mDeleteSet.
                    if (mDeleteSet != null)
                        mDeleteSet.clear();

                    final JSONArray deletedArray = jObject.getJSONArray(iterator_name);
                    for (int x = 0; x < deletedArray.length(); x++) {
                        mDeleteSet.add(deletedArray.optString(x));
                    }
                }

            }
            // Paging continues only for a full page: 10 rows with a next URL set loadMore to true;
            // 9 rows, or no usable next URL, set loadMore to false and nextDataUrl to "EOF", even
            // if the response named a next URL.
            sizeLimit = dataArray.size();
            if (sizeLimit > 9 && StringUtils.isNotEmpty(nextDataUrl)
                    && !nextDataUrl.equalsIgnoreCase("EOF")) {
                loadMore = true;
                ptrTriggered = false;
            } else {
                loadMore = false;
                nextDataUrl = "EOF";
            }

            adBools = getAdBooleans(adMap);

            // mOnlineDataSet accumulates across pages; offlineListView and the category popup
            // start it again empty.
            mOnlineDataSet.addAll(dataArray);

        } catch (Exception e) {
            e.printStackTrace();
            // The failure state is posted to the UI thread because this method runs from
            // doInBackground.
            runOnUiThread(new Runnable() {
                public void run() {
                    mapListHolder.setVisibility(View.GONE);
                    handleExceptions(offlineBody, loadingDialog, "nonet");
                }
            });
            dataArray = null;
        }
        return dataArray;

    }

    // setting the markers with bitmap
    private Bitmap colorifyBitmap(Bitmap bitmap, int[] color, String icon, boolean text) {
        // Applies the colour pair to the pin and, when text is true, draws the icon code on it.
        Bitmap mBitmap = BitmapUtil.colorifyBitmap(bitmap, color);
        if (text)
            mBitmap = drawTextToBitmap(mBitmap, icon);
        return mBitmap;
    }

    /**
     * Draws the glyph for text in white on a mutable copy, so the passed bitmap is left unchanged.
     */
    public Bitmap drawTextToBitmap(Bitmap prevBitmap, String text) {

        Bitmap.Config bitmapConfig = prevBitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        prevBitmap = prevBitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(prevBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize(22);
        paint.setTypeface(webFont);

        // draw text to the Canvas center
        int x = (prevBitmap.getWidth() - 22) / 2;
        // The glyph is placed near the centre for a 22 px text size: a 60x80 bitmap gives x =
        // (60-22)/2 = 19 and baseline y = (80+2)/2 = 41.
        int y = (prevBitmap.getHeight() + 2) / 2;

        // An empty text leaves the copy as it is, so the marker shows only the coloured pin.
        if (Utils.isNotEmpty(text)) {
            canvas.drawText(Html.fromHtml(Utils.getIconCharacter(text)).toString(), x, y,
                    paint);
        }

        return prevBitmap;
    }

    /**
     * Applies the target layout state together with its slide animation; an empty state does
     * nothing. An unknown move applies the state without animating.
     */
    private void setScreenMovement(final String state, final String move) {

        if (Utils.isEmpty(state)) {
            return;
        }

        if (move.equalsIgnoreCase("bottom_to_top")) {
            listMapExpantion(state);
            listHolder.startAnimation(bottomToTop);
        } else if (move.equalsIgnoreCase("top_to_bottom")) {
            listHolder.startAnimation(topToBottom);
            // Sliding down to the full map waits 450 ms before changing the layout, so the
            // animation plays on the list first; the Timer thread posts the change to the UI
            // thread and then cancels itself.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            listMapExpantion(state);
                        }
                    });
                    timer.cancel();
                }
            }, 450L);
        } else if (move.equalsIgnoreCase("bottom_to_half")) {
            listHolder.startAnimation(bottomToHalf);
            listMapExpantion(state);
        } else if (move.equalsIgnoreCase("top_to_half")) {
            listHolder.startAnimation(topToHalf);
            listMapExpantion(state);
        } else if (move.equalsIgnoreCase("half_to_top")) {
            listHolder.startAnimation(halfToTop);
            listMapExpantion(state);
        } else {
            listMapExpantion(state);
        }
    }

    /**
     * Each control button carries its target state as its plain tag and its animation name under
     * R.id.id; listMapExpantion rewrites both after every change.
     */
    View.OnClickListener upDownLIstener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (listHolder != null) {
                    zoomBtnClicked = false;
                    listHolder.clearAnimation();
                    final String id = (String) v.getTag();
                    final String move = (String) v.getTag(R.id.id);
                    setScreenMovement(id, move);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Zooms around the current position by the distance on the pressed button, expanding a
     * half-screen map to full screen first, and highlights that button.
     */
    private View.OnClickListener zoomListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (googleMap != null && zoomBtnsHolder != null) {

                    if (curMarker != null)
                        curMarker.showInfoWindow();

                    // zoomBtnClicked keeps the highlight through the setMapScreen call that
                    // setScreenMovement triggers for full_map.
                    zoomBtnClicked = true;
                    if (isHalfScreenMap)
                        setScreenMovement("full_map", "top_to_half");

                    // The plain tag is the button's distance in km, which getZoom turns into a
                    // zoom level, e.g. 5 gives 12.6.
                    final int zoom = (Integer) v.getTag();

                    if (zoom >= 1 && zoom <= 25) {
                        final float current_zoom = getZoom(zoom);
                        zoomToMyLocation(current_zoom);

                        // Button ids are position plus one, so the pressed one gets its pressed
                        // drawable from R.id.id and the rest get their defaults.
                        for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
                            if (v.getId() != i + 1) {
                                resetZoomButtonBg(i);
                            } else {
                                v.setBackgroundDrawable((GradientDrawable) v.getTag(R.id.id));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Maps button positions 0 to 4 to 1, 2, 5, 10 and 25 km; any other position gives 0.
     */
    private int getKm(int i) {
        int km = 0;
        switch (i) {
            case 4:
                km = 25;
                break;
            case 3:
                km = 10;
                break;
            case 2:
                km = 5;
                break;
            case 1:
                km = 2;
                break;
            case 0:
                km = 1;
                break;
        }
        return km;
    }

    /**
     * Maps km to a zoom level: 25 to 9.8, 10 to 11.2, 5 to 12.6, 2 to 13.5; 1 km and any other
     * value fall to 14.79.
     */
    private float getZoom(int km) {
        float current_zoom = 14.79f;
        switch (km) {
            case 25:
                current_zoom = 9.8f;
                break;
            case 10:
                current_zoom = 11.2f;
                break;
            case 5:
                current_zoom = 12.6f;
                break;
            case 2:
                current_zoom = 13.5f;
                break;
        }
        return current_zoom;
    }

    /**
     * Builds five equal-weight distance buttons, each tagged with its km value and its pressed
     * drawable; the ends get rounded backgrounds.
     */
    private void setZoomButtons() {
        try {
            if (zoomBtnsHolder != null) {
                // Width 0 with weight 1 gives every button the same share of the row.
                LinearLayout.LayoutParams zoom_layout = new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1);
                Typeface tf = null;
                if (IPConstants.app_settings
                        .containsKey("app_std_booking_texts_font_bold"))
                    tf = Typeface
                            .createFromAsset(
                                    getAssets(),
                                    "fonts/"
                                            + IPConstants
                                            .getKeySafely("app_std_booking_texts_font_bold"));
                for (int i = 0; i < 5; i++) {
                    final Button zoom_level = new Button(getActivity());
                    zoom_level.setId(i + 1);
                    zoom_level.setSingleLine();
                    final int km = getKm(i);
                    zoom_level.setTag(km);
                    zoom_level.setText(new String(km + " Km"));
                    zoom_level.setTextColor(Color.WHITE);
                    zoom_level.setTextSize(13);
                    zoom_level.setTypeface(tf);
                    zoom_level.setPadding(0, 5, 0, 5);
                    zoom_level.setGravity(Gravity.CENTER);
                    zoom_level.setSoundEffectsEnabled(false);
                    zoom_level.setLayoutParams(zoom_layout);
                    zoom_level.setOnClickListener(zoomListener);

                    if (i == 0) {
                        zoom_level.setBackgroundDrawable(gdDefaultRoundedLeft);
                        zoom_level.setTag(R.id.id, gdPressedRoundedLeft);
                    } else if (i == 4) {
                        zoom_level.setBackgroundDrawable(gdDefaultRoundedRight);
                        zoom_level.setTag(R.id.id, gdPressedRoundedRight);
                    } else {
                        zoom_level.setBackgroundDrawable(gdDefault);
                        zoom_level.setTag(R.id.id, gdPressed);
                    }

                    zoomBtnsHolder.addView(zoom_level);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres on the current position at once, then animates only the zoom over 1500 ms.
     */
    private void zoomToMyLocation(float current_zoom) {
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(current_zoom), 1500, null);
        }
    }

    /**
     * Resets every button only while none is marked pressed and all five buttons exist.
     */
    private void resetAllZoomButtons() {
        if (zoomBtnsHolder != null && !zoomBtnClicked && zoomBtnsHolder.getChildCount() == 5) {
            for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
                resetZoomButtonBg(i);
            }
        }
    }

    /**
     * Restores the default background for position i, rounded at the ends; positions outside 0 to
     * 4 are ignored.
     */
    private void resetZoomButtonBg(int i) {
        try {
            if (zoomBtnsHolder != null && i > -1 && i < 5) {
                final View view = zoomBtnsHolder.getChildAt(i);
                if (view != null) {
                    if (i == 0) {
                        view.setBackgroundDrawable(gdDefaultRoundedLeft);
                    } else if (i == 4) {
                        view.setBackgroundDrawable(gdDefaultRoundedRight);
                    } else {
                        view.setBackgroundDrawable(gdDefault);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing animation resource stops loading at that point, so the remaining animations stay
     * null.
     */
    private void loadAnims() {
        try {
            topToBottom = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slow_slide_top_to_bottom);
            bottomToTop = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slow_slide_bottom_to_top);
            bottomToHalf = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slow_slide_bottom_to_half);
            topToHalf = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slow_slide_top_to_half);
            halfToTop = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slow_slide_half_to_top);
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Builds the default and pressed zoom backgrounds from three colour settings; pressed
     * drawables use the pressed colour for both fill and border.
     */
    private void loadDrawables() {

        try {

            final int default_bg = ColorParser.parseColor(IPConstants
                    .getKeySafely("poi_zoom_button_default_color"));
            final int pressed_bg = ColorParser.parseColor(IPConstants
                    .getKeySafely("poi_zoom_button_pressed_color"));
            final int color = ColorParser.parseColor(IPConstants
                    .getKeySafely("poi_zoom_button_boarder_color"));

            gdDefault = CustomGradientDrawable.getShapedDrawable(0, default_bg,
                    color, 1, null);
            gdPressed = CustomGradientDrawable.getShapedDrawable(0, pressed_bg,
                    pressed_bg, 1, null);

            // Corner radius 15 is used only on the outer side of the two end buttons.
            final int corners = 15;
            gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(
                    corners, default_bg, color, 1, "round_left");
            gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(
                    corners, pressed_bg, pressed_bg, 1, "round_left");
            gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(
                    corners, default_bg, color, 1, "round_right");
            gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(
                    corners, pressed_bg, pressed_bg, 1, "round_right");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a horizontal bar with the left and right layout-switch buttons to upperListLayout; both
     * buttons share upDownLIstener and differ only by the tags listMapExpantion sets.
     */
    private void setControlLayout() {
        try {
            if (listHolder != null) {
                final LinearLayout.LayoutParams mLayout = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                controlBtnsHolder = new LinearLayout(getActivity());
                controlBtnsHolder.setId(R.id.controlBtnsHolder);
                controlBtnsHolder.setLayoutParams(mLayout);
                controlBtnsHolder.setOrientation(LinearLayout.HORIZONTAL);
                controlBtnsHolder.setVisibility(View.VISIBLE);
                // weightSum 2 with weight 1 per button gives each half of the bar.
                controlBtnsHolder.setWeightSum(2.0f);
                controlBtnsHolder
                        .setBackgroundColor(ColorParser.parseColor("333"));
                if (mRootLayout != null) {
                    final LinearLayout upperList = (LinearLayout) mRootLayout
                            .findViewById(R.id.upperListLayout);
                    upperList.setVisibility(View.VISIBLE);
                    upperList.addView(controlBtnsHolder);
                }
                final LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(
                        0, LayoutParams.WRAP_CONTENT, 1);
                btnLayout.gravity = Gravity.CENTER;
                for (int i = 0; i < 2; i++) {
                    AwesomeTextView iv = new AwesomeTextView(getActivity());
                    if (i == 0) {
                        iv.setId(R.id.btnLeft);
                        btnLeft = iv;
                    } else if (i == 1) {
                        iv.setId(R.id.btnRight);
                        btnRight = iv;
                    }
                    iv.setIconColorWithBgState(Color.WHITE, true);
                    iv.setIconSize(22);
                    iv.setGravity(Gravity.CENTER);
                    iv.setLayoutParams(btnLayout);
                    iv.setOnClickListener(upDownLIstener);
                    controlBtnsHolder.addView(iv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets map and list weights, visibilities and the control buttons' icons and tags for a layout
     * state. Each button's plain tag names the state it leads to, and its R.id.id tag names the
     * animation setScreenMovement plays.
     */
    private void listMapExpantion(String state) {
        final LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.5f);
        final LinearLayout.LayoutParams listLayout = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.5f);
        // full_map gives the map 0.92 and the list holder 0.08 and hides the list itself; the
        // buttons then lead to both (bottom_to_half) and full_list (bottom_to_top).
        if (state.equalsIgnoreCase("full_map")) {
            mapLayout.weight = 0.92f;
            mapHolder.setLayoutParams(mapLayout);
            mapHolder.setVisibility(View.VISIBLE);
            setMapScreen("full_screen");

            listLayout.weight = 0.08f;
            listHolder.setLayoutParams(listLayout);
            listHolder.setVisibility(View.VISIBLE);

            mPullRefreshListView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);

            btnLeft.setIconByKey("icon_up");
            btnRight.setIconByKey("icon_fullup");
            btnLeft.setTag("both");
            btnRight.setTag("full_list");
            btnLeft.setTag(R.id.id, "bottom_to_half");
            btnRight.setTag(R.id.id, "bottom_to_top");
        } else if (state.equalsIgnoreCase("full_list")) {
            // full_list hides the map completely and gives the list all the weight; the buttons
            // lead back to both and to full_map.
            mapLayout.weight = 0;
            mapHolder.setLayoutParams(mapLayout);
            mapHolder.setVisibility(View.GONE);

            listLayout.weight = 1.0f;
            listHolder.setLayoutParams(listLayout);
            listHolder.setVisibility(View.VISIBLE);

            mPullRefreshListView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);

            btnLeft.setIconByKey("icon_down");
            btnRight.setIconByKey("icon_fulldown");
            btnLeft.setTag("both");
            btnRight.setTag("full_map");
            btnLeft.setTag(R.id.id, "top_to_half");
            btnRight.setTag(R.id.id, "top_to_bottom");
        } else if (state.equalsIgnoreCase("both")) {
            // both splits 0.45 map to 0.55 list and frames the map for half screen; the buttons
            // lead to full_list and full_map.
            mapLayout.weight = 0.45f;
            mapHolder.setLayoutParams(mapLayout);
            mapHolder.setVisibility(View.VISIBLE);
            setMapScreen("half_screen");

            listLayout.weight = 0.55f;
            listHolder.setLayoutParams(listLayout);
            listHolder.setVisibility(View.VISIBLE);

            mPullRefreshListView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);

            btnLeft.setIconByKey("icon_up");
            btnRight.setIconByKey("icon_down");
            btnLeft.setTag("full_list");
            btnRight.setTag("full_map");
            btnLeft.setTag(R.id.id, "half_to_top");
            btnRight.setTag(R.id.id, "top_to_half");
        } else if (state.equalsIgnoreCase("first_load")) {
            // first_load hides both halves and sets the button icons directly from their codes;
            // the tags match those of the both state.
            mapLayout.weight = 0.5f;
            mapHolder.setLayoutParams(mapLayout);
            mapHolder.setVisibility(View.GONE);

            listLayout.weight = 0.5f;
            listHolder.setLayoutParams(listLayout);
            listHolder.setVisibility(View.GONE);

            mPullRefreshListView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);

            btnLeft.setIcon("f106");
            btnRight.setIcon("f107");
            btnLeft.setTag("full_list");
            btnRight.setTag("full_map");
            btnLeft.setTag(R.id.id, "half_to_top");
            btnRight.setTag(R.id.id, "top_to_half");
        } else if (state.equalsIgnoreCase("map_loaded")) {
            // map_loaded only changes visibility and leaves the weights from first_load in place,
            // keeping mListView hidden until a task or offlineListView shows it.
            hideProgressDialog();

            mapHolder.setVisibility(View.VISIBLE);
            listHolder.setVisibility(View.VISIBLE);

            mPullRefreshListView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);

            controlBtnsHolder.setVisibility(View.VISIBLE);

            listHolder.setAnimationCacheEnabled(true);
        }
    }

    /**
     * Frames the bounds for the given screen mode; an empty state falls back to full_screen.
     */
    private void setMapScreen(String state) {

        // Recorded before any check, so the locate button follows the latest mode even when no map
        // or bounds exist yet.
        lastMapScreen = state;

        if (Utils.isNotEmpty(state)) {
            // Without a map or bounds the camera is not moved.
            if (googleMap != null && bounds != null) {

                if (!zoomBtnClicked)
                    resetAllZoomButtons();

                final float scale = LocationsPOIsListActivity.this.getResources().getDisplayMetrics().density;
                final float padding48 = 56 * scale;

                if (lastMapScreen.equalsIgnoreCase("half_screen")) {
                    isHalfScreenMap = true;
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                            widthDevice / 3,
                            heightDevice / 3, 20);
                    googleMap.animateCamera(cameraUpdate, firstTimeAnimating ? 1 : 2000, null);
                } else {
                    isHalfScreenMap = false;
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                            widthDevice - (int) padding48,
                            heightDevice - (int) padding48, 20);
                    googleMap.animateCamera(cameraUpdate, firstTimeAnimating ? 1 : 2000, null);
                }

                // Every later framing uses the 2000 ms duration.
                firstTimeAnimating = false;
            }
        } else
            setMapScreen("full_screen");
    }

    /**
     * Posted to the UI thread because parseJSON calls it from within doInBackground; the ad layout
     * is hidden and an AdManager is built from the ad server URL and interstitial id in adMap.
     */
    @Override
    public void setAd() {
        runOnUiThread(new Runnable() {

            public void run() {
                try {
                    adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
                    if (adLayout != null) {
                        adLayout.setVisibility(View.GONE);
                        // An IllegalArgumentException while building the manager, or a missing ad
                        // layout, hides the ad.
                        mManager = new AdManager(getActivity(),
                                adMap.get("adv_srv_url"),
                                adMap.get("interstitial_pub_id"), true);
                    } else
                        hideAd();

                } catch (IllegalArgumentException e) {
                    hideAd();
                }
            }
        });
    }

    /**
     * Removes the list header only when app_poi_has_header is "no", then scrolls up by the
     * configured row space when it is above 1 px; a setting that does not parse as an integer is
     * caught and nothing scrolls.
     */
    private void removeListHeader() {
        if (IPConstants.app_settings.containsKey("app_poi_has_header")
                && IPConstants.getKeySafely("app_poi_has_header").equalsIgnoreCase(
                "no")) {

            try {
                int topEdge = 1;

                if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
                    topEdge = Integer.parseInt(IPConstants
                            .getKeySafely("app_std_table_row_space"));
                }

                try {
                    if (tableHeader != null && mListView != null && mListView.getHeaderViewsCount() > 0)
                        mListView.removeHeaderView(tableHeader);
                } catch (Exception e) {
                    e.printStackTrace();

                }

                if (topEdge > 1)
                    mListView.scrollBy(0, -topEdge);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the category popup built from the stored categories; when it closes with a selection,
     * the list and map are rebuilt from the local database for that category.
     */
    private void showPopup(final LocationsPOIsListActivity activity) {
        if (activity != null) {

            try {
                final Cursor iCursor = mDatabaseHelper.getPOIsCategory();
                window = new CategoryPopup(activity, iCursor);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (window != null) {
                            try {
                                // The "all categories" label is turned into an empty name; the
                                // local data replace the list, the online set is emptied, and the
                                // map is cleared first so populateMapView redraws all markers.
                                final String categoryName = window.getCategory();
                                if (Utils.isNotEmpty(categoryName)) {

                                    String category = categoryName;
                                    if (categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
                                        category = "";

                                    final Cursor mCursor = mDatabaseHelper.getPOIsFilteredByCategoryName(category);
                                    mOfflineDataSet = converter(mCursor);
                                    mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                                    clearMap();
                                    populateMapView(mOfflineDataSet, "filtered_load");
                                    poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet,
                                            wantGPS, haveNet, gps);

                                    mListView.setAdapter(poiadapter);

                                    Utils.manageCursor(mCursor);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // iCursor goes to Utils.manageCursor as soon as the popup is built, before any
                // selection is made.
                Utils.manageCursor(iCursor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the current-location info view from the reverse-geocoded address and the title style
     * settings. A null view, a zero latitude or an empty address returns the given view unchanged.
     */
    private View curMarkerSettings(View view) {

        if (view != null) {

            if (currentLat != 0 && currentLat != 0) {
                try {

                    // The address comes from the ReverseGeoCoder created in onCreateContentView;
                    // any exception here is caught and the given view is returned.
                    curAddress = reverseGeoCoder.getAddress();

                    if (Utils.isNotEmpty(curAddress)) {

                        view = mLayoutInflater.inflate(R.layout.info_current_location, null);

                        TextView adress = (TextView) view.findViewById(R.id.ivAddress);
                        adress.setVisibility(View.VISIBLE);

                        TextView title = (TextView) view.findViewById(R.id.currentPlaceTitle);
                        title.setVisibility(View.GONE);

                        TextView subAdress = (TextView) view.findViewById(R.id.currentLocaionAddress);
                        subAdress.setText(curAddress);
                        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                            final float textSize = Float.valueOf(IPConstants
                                    .getKeySafely("app_std_title_table_size"));
                            subAdress.setTextSize(textSize);
                        }

                        if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                            String mTextColor = IPConstants
                                    .getKeySafely("app_std_title_table_color");
                            subAdress.setTextColor(ColorParser.parseColor(mTextColor));
                        }

                        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                            final Typeface font = Typeface.createFromAsset(getAssets(),
                                    "fonts/"
                                            + IPConstants
                                            .getKeySafely("app_std_title_table_font_android"));
                            subAdress.setTypeface(font);
                        }

                        TextView disclosure_icon = (TextView) view.findViewById(R.id.disclosure_icon);
                        disclosure_icon.setVisibility(View.GONE);
                        if (webFont != null) {
                            adress.setTypeface(webFont);
                            adress.setTextColor(Color.GRAY);
                            adress.setTextSize(20);
                            adress.setText(Html.fromHtml(Utils.getIconCharacter("f041")));

                            if (disclosure_icon.getVisibility() == View.VISIBLE) {
                                disclosure_icon.setTypeface(webFont);
                                disclosure_icon.setTextColor(Color.GRAY);
                                disclosure_icon.setTextSize(20);
                                disclosure_icon.setText(Html.fromHtml(Utils.getIconCharacter("f138")));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return view;
    }

    /**
     * markersList is emptied together with the map, so marker indexes restart at curMarker and
     * populateMapView may draw again.
     */
    private void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
            markersList.clear();
        }
    }

    /**
     * Returns the last known position from the enabled providers as {latitude, longitude};
     * setupRequest uses it for the distance parameters.
     */
    @Override
    public double[] getGPS() {

        final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        final List<String> providers = lm.getProviders(true);

        /*
         * Loop over the array backwards, and if you get a location,
         * then break out the loop
         */
        Location loc = null;
        for (int i = providers.size() - 1; i >= 0; i--) {
            loc = lm.getLastKnownLocation(providers.get(i));
            if (loc != null)
                break;
        }

        // Stays {0, 0} when no provider has a last known location.
        final double[] gps = new double[2];

        if (loc != null) {
            gps[0] = loc.getLatitude();
            gps[1] = loc.getLongitude();
        }

        return gps;
    }

}
