/*
 * Drives a home screen for one selected location, showing its name, address and city, a CDN header
 * image, a strip of location thumbnails, and short news and events lists. A load is a chain of
 * three tasks. The locations task stores the rows and settles default_location, then starts the
 * news task, whose onPostExecute starts the events task, whose onPostExecute builds the gallery
 * and reveals the scroll view. Without a connection, the same views are filled from the database
 * helper's cached tables through offlineListView. Choosing another location in the popup logs the
 * session out, refreshes other live screens and reruns the chain. The fields default_location,
 * haveNet, isDataLoading and mLocationDataSet are shared by all of these steps.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshScrollView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LocationsHomeActivity.
 */
public final class LocationsHomeActivity extends ZenteTixListActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed. Other code can reach the live screen through getLocationsHomeActivity, which may
     * return null.
     */
    private static LocationsHomeActivity locationHomeActivity;

    protected Button logout;

    /** The load header image. */
    private DownloadLocationImageTask loadHeaderImage;

    /**
     * Set to true before every locations load. The locations task reads it to decide whether to
     * hide the offline body and whether to suppress the offline toast.
     */
    private boolean genericLoadStatus = false;

    /** The m location data set. */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mLocationDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    /** The m events array adapter. */
    private EventsArrayAdapter mEventsArrayAdapter;

    /**
     * Replaced on every news load, by the news task or by offlineNewsListView.
     */
    private NewsArrayAdapter mNewsArrayAdapter;

    /** The m list view events. */
    private ListView mListViewEvent, mListViewNews;

    /** The locations task. */
    private LocationsRestAsyncTask locationsTask;
    /** The events task. */
    private EventsRestAsyncTask eventAsyncTask;

    /**
     * Started only by the locations task, after the location rows are handled. Cancelled before a
     * new one is created.
     */
    private NewsRestAsyncTask newsTask;

    /** The default_location. */
    private String default_location, token;

    /**
     * Stays hidden while a load runs. It is made visible only in the events task's onPostExecute,
     * which ends the chain.
     */
    private PullToRefreshScrollView mPullRefreshScrollView;

    /** Opens the detail of the location stored in the clicked view's tag. */
    private View.OnClickListener detailListener = new View.OnClickListener() {
        // The tag under R.id.uniqueid is set on gallery thumbnails by setLocationGallery and on
        // the header by setMainTableHeaderTitle. A view with an empty tag does nothing, and any
        // failure while starting the detail screen is only printed.
        @Override
        public void onClick(final View v) {
            if (v != null) {
                try {
                    final String uniqueid = (String) v.getTag(R.id.uniqueid);
                    if (Utils.isNotEmpty(uniqueid)) {
                        final Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
                        intent.putExtra("uniqueid", uniqueid);
                        // Forwards the ad settings gathered by parseJSONs from the news response.
                        // The same map goes to the news and event detail screens.
                        intent.putExtra("adMap", adMap);
                        Utils.copyBundleValue("isChild", true, intent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /** The change club listener. */
    private View.OnClickListener changeClubListener = new View.OnClickListener() {
        // Opens the popup only when no load is in progress, no popup is already open, and more
        // than one location row is stored. The popup field is reset to null on dismiss, so a
        // second tap while it is open does nothing.
        @Override
        public void onClick(final View v) {
            if (!isDataLoading && popup == null && getActivity() != null
                    && mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                showPopup(LocationsHomeActivity.this);
            }
        }
    };

    /** The popup. */
    private ChangeLocationPopup popup;

    /** The request_type. */
    private String request_type = "future_events";

    /**
     * When true, the location comes from the "Id" extra and its details are read only from the
     * stored rows by displayLocationDetail. No locations fetch is started, and the change-location
     * controls are not wired.
     */
    private boolean isInternalLink;

    /**
     * Filled with the selected location's name, address and city by displayLocationDetail, by the
     * locations task, by the popup's dismiss listener and by onFakeRestart.
     */
    private TextView tvTitle, tvSubtitle, tvCity;

    /**
     * Assigned only when the screen is not an internal link, so every later use checks it for
     * null. It is hidden when fewer than two locations exist.
     */
    private LinearLayout changeClubLayout;

    private AwesomeTextView cityIcon;

    private ImageView headerBackground;

    private LinearLayout mainTableHeader;

    /**
     * tvHolder is the "choose a location" prompt and locationDetailLayout is the selected
     * location's box. setLocationGallery shows one and hides the other.
     */
    private LinearLayout tvHolder, locationDetailLayout;

    /**
     * Kept so that a new logout, or onDestroy, can cancel a request still running.
     */
    private LogoutTask taskLogout;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first, because the fields used below (preferences, loading
        // dialog, database helper) come from it.
        super.onCreate(savedInstanceState);
        locationHomeActivity = this;
        // The second argument gives the base class the id of the pull-to-refresh container, which
        // is then looked up again here as the screen's scroll area.
        setContentView(R.layout.location_home_layout2, R.id.lne_main_scroll_container);
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.lne_main_scroll_container);

        // For internal links the preference value is replaced by the "Id" extra, but the stored
        // preference itself is left unchanged.
        default_location = mAppPreference.getString("default_location_id");
        isInternalLink = getIntent().getBooleanExtra("isInternalLink", false);

        if (isInternalLink) {
            default_location = getIntent().getStringExtra("Id");
        }

        // The extra takes priority, and the session token is used only when the extra is empty and
        // the session holds one.
        token = getIntent().getStringExtra(UserData.KEY_TOKEN);
        if (Utils.isEmpty(token)) {
            if (MIAAuthenticationService.getInstance().session.hasToken()) {
                token = MIAAuthenticationService.getInstance().session.getToken();
            }
        }

        // The tracker is handed to both list adapters, and the news request reads coordinates from
        // it when the "has_distance" extra is "yes".
        gps = new GPSTracker(getActivity());
        Utils.hideSoftKeyboard(getActivity());
        if (loadingDialog != null) {
            showProgressDialog();
        }

        // Builds the views and starts the first load, so everything above must already be set,
        // especially default_location and isInternalLink.
        onCreateContentView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContentView() {
        // Only NumberFormatException and Resources.NotFoundException are caught. A setting that
        // does not parse as a number stops the rest of the setup at that point, including the
        // initial load at the end.
        try {
            // Pull-to-refresh restarts the whole chain from the locations task. With no connection
            // it falls back to the cached tables instead.
            mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public void onRefresh(final PullToRefreshBase<ScrollView> refreshView) {
                    if (haveNetConnection()) {
                        // The label combines abbreviated date and time, and is shown by the
                        // refresh header as the last update.
                        final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        // Update the LastUpdatedLabel
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        haveNet = true;
                        // ptrTriggered tells the base class that this load came from a pull
                        // gesture. onFakeRestart sets it back to false.
                        ptrTriggered = true;
                        genericLoadStatus = true;
                        // Do work to refresh the list here.
                        if (locationsTask != null) {
                            // Cancels any running locations task first, so two chains started from
                            // here cannot write to the same views.
                            locationsTask.cancel(true);
                        }

                        // Hides the content until the new chain reaches the events task's
                        // onPostExecute, which shows it again.
                        mPullRefreshScrollView.setVisibility(View.GONE);
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }
                        // While this flag is true, changeClubListener refuses to open the popup.
                        // The locations and events tasks set it back to false.
                        isDataLoading = true;

                        locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                        locationsTask.run(locationsTask.setupRequest());
                    } else {
                        haveNet = false;
                        offlineListView();
                    }
                }
            });

            // mScrollView is the plain ScrollView inside the pull-to-refresh wrapper. The side
            // padding below is applied to it.
            mScrollView = mPullRefreshScrollView.getRefreshableView();

            // The content starts hidden and appears only after the first load finishes, online or
            // cached.
            mPullRefreshScrollView.setVisibility(View.GONE);

            if (loadingDialog != null) {
                showProgressDialog();
            }

            if (mappa != null) {
                mappa.setVisibility(View.GONE);
            }
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }

            if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
                // The background image is loaded only when the app settings define one. The
                // center-crop scale type is applied either way.
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
            }
            bgContainer.setScaleType(SCALE_CENTER_CROP);

            LinearLayout layout = (LinearLayout) findViewById(R.id.table_header_layout);
            // The header built here is added to a container that is hidden a few lines below. The
            // visible header image is the separate headerImageBackground view, which the field is
            // reassigned to and which setMainTableHeaderTitle fills later.
            mainTableHeader = (LinearLayout) getMainTableHeaderView(component);
            layout.addView(mainTableHeader);

            // An empty image URL makes setMainTableHeaderTitle apply only the configured header
            // background, or hide the header. The real image is set later by setLocationGallery
            // for the default location.
            setMainTableHeaderTitle(mainTableHeader, "locations_home", "");

            headerBackground = (ImageView) mainTableHeader.findViewById(R.id.backgroundImage);
            headerBackground.setVisibility(View.GONE);

            headerBackground = (ImageView) findViewById(R.id.headerImageBackground);
            headerBackground.setVisibility(View.VISIBLE);

            layout.setVisibility(View.GONE);

            // Retry repeats the initial load. An internal link only re-reads the stored row, while
            // other screens restart the locations chain.
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (haveNetConnection()) {
                        haveNet = true;
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }

                        genericLoadStatus = true;

                        if (isInternalLink) {
                            displayLocationDetail();
                        } else {
                            if (locationsTask != null) {
                                locationsTask.cancel(true);
                            }

                            isDataLoading = true;

                            locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                            locationsTask.run(locationsTask.setupRequest());
                        }

                    } else {
                        haveNet = false;
                        offlineListView();
                    }

                }
            });

            // Parsed without a containsKey check, so a non-integer value is caught below as a
            // NumberFormatException and ends the setup.
            int cornerRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_location_home_border_radius"));
            // These are the text sizes, in sp, used when the settings give none: 16 for the title,
            // 14 for the subtitle and 9 for the city label.
            float titleFontSize = 16;
            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                titleFontSize = Float.parseFloat(IPConstants.getKeySafely("app_std_title_box_size"));
            }
            float subTitleFontSize = 14;
            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
                subTitleFontSize = Float.parseFloat(IPConstants.getKeySafely("app_std_subtitle_box_size"));
            }
            float addressFontSize = 9;
            if (IPConstants.app_settings.containsKey("app_std_label_box_size")) {
                addressFontSize = Float.parseFloat(IPConstants.getKeySafely("app_std_label_box_size"));
            }
            int marginLeft = 10;
            int marginRight = 10;
            // A "yes" value removes the 10-pixel side padding of the scroll content. The 20-pixel
            // bottom padding stays.
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                marginLeft = 0;
                marginRight = 0;
            }

            // Puts the scroll area between the header container and the ad container in the
            // RelativeLayout, so ads never cover the lists.
            RelativeLayout.LayoutParams contentLayout = (RelativeLayout.LayoutParams) mPullRefreshScrollView.getLayoutParams();

            mScrollView.setPadding(marginLeft, 0, marginRight, 20);

            contentLayout.addRule(RelativeLayout.BELOW, R.id.header_container);
            contentLayout.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

            mPullRefreshScrollView.setLayoutParams(contentLayout);

            LinearLayout locationInfo = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.location_info);

            locationDetailLayout = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.display_location_detail);

            int locationDetailBgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_info_location_home_view_bg"));
            int locationDetailPressedBgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_info_location_home_view_bg_pressed"));

            int changeClubTitle;
            // The value "clear" means a transparent colour. Any other value goes through
            // ColorParser.
            if (IPConstants.getKeySafely("app_std_location_home_choose_location_title_color").equalsIgnoreCase("clear")) {
                changeClubTitle = Color.TRANSPARENT;
            } else {
                changeClubTitle = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_home_choose_location_title_color"));
            }
            int changeClubSubTitle;
            if (IPConstants.getKeySafely("app_std_location_home_choose_location_subtitle_color").equalsIgnoreCase("clear")) {
                changeClubSubTitle = Color.TRANSPARENT;
            } else {
                changeClubSubTitle = ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_home_choose_location_subtitle_color"));
            }

            // Both states share the same corner radius, with no stroke width. Only the fill colour
            // differs between normal and pressed.
            GradientDrawable normal = CustomGradientDrawable.getShapedDrawable(cornerRadius, locationDetailBgColor, Color.GRAY, 0, null);
            GradientDrawable pressed = CustomGradientDrawable.getShapedDrawable(cornerRadius, locationDetailPressedBgColor, Color.GRAY, 0, null);

            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed state has to be added before the empty state set, because a
            // StateListDrawable uses the first matching entry and the empty set matches every
            // state.
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed }, pressed);
            stateListDrawable.addState(new int[] {}, normal);
            locationDetailLayout.setBackgroundDrawable(stateListDrawable);
            locationDetailLayout.setPadding(10, 10, 0, 10);
            // The info box gets the same normal drawable without a pressed state, so it never
            // changes colour on touch.
            locationInfo.setBackgroundDrawable(normal);

            tvTitle = (TextView) findViewById(R.id.tvPlaceName);
            tvTitle.setTextSize(titleFontSize);
            tvTitle.setTextColor(changeClubTitle);

            tvSubtitle = (TextView) findViewById(R.id.tvAddress);
            tvSubtitle.setTextSize(subTitleFontSize);
            tvSubtitle.setTextColor(changeClubSubTitle);

            cityIcon = (AwesomeTextView) findViewById(R.id.tvIconPlace);
            cityIcon.setIconColor(changeClubSubTitle);

            tvCity = (TextView) findViewById(R.id.tvCityName);
            tvCity.setTextSize(addressFontSize);
            tvCity.setTextColor(changeClubSubTitle);

            // Font settings name files under assets/fonts. The subtitle font is applied to both
            // the address and the city.
            if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_table_font_android"));
                tvTitle.setTypeface(font);
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
                tvSubtitle.setTypeface(font);
                tvCity.setTypeface(font);
            }

            // The change-location controls exist only for non-internal screens. The bar, the
            // marker icon, the label and the whole row all open the same popup.
            if (!isInternalLink) {

                changeClubLayout = (LinearLayout) findViewById(R.id.changePlace);

                View bar = findViewById(R.id.bar);
                bar.setBackgroundColor(changeClubTitle);

                AwesomeTextView signIcon = (AwesomeTextView) findViewById(R.id.tvIconMarker);
                signIcon.setIconByKey("icon_marker_location");
                signIcon.setIconColor(changeClubTitle);
                signIcon.setIconSize(16);

                signIcon.setOnClickListener(changeClubListener);

                TextView tvChange = (TextView) findViewById(R.id.tvChangeClub);
                // Builds the two-line label from two string resources, joined by a newline.
                tvChange.setText(getString(R.string.choose) + "\n" + getString(R.string.club));
                tvChange.setTextSize(subTitleFontSize);
                tvChange.setTextColor(changeClubTitle);
                tvChange.setOnClickListener(changeClubListener);

                GradientDrawable pressedBackground = CustomGradientDrawable.getShapedDrawable(cornerRadius, locationDetailPressedBgColor, Color.GRAY, 0, null);

                StateListDrawable bck = new StateListDrawable();
                bck.addState(new int[] {android.R.attr.state_pressed }, pressedBackground);
                // The row is transparent at rest and takes the pressed colour only while it is
                // touched.
                bck.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));

                changeClubLayout.setBackgroundDrawable(bck);
                changeClubLayout.setOnClickListener(changeClubListener);
            }

            tvHolder = (LinearLayout) findViewById(R.id.tvHolder);

            // The prompt box has a 16-pixel corner radius, a white fill and a 1-pixel grey border.
            tvHolder.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(16, Color.WHITE, Color.GRAY, 1, null));

            TextView tvSelectLocation = (TextView) findViewById(R.id.tvSelectLocation);
            tvSelectLocation.setVisibility(View.VISIBLE);

            // The resource holds HTML markup, which Html.fromHtml turns into styled text.
            tvSelectLocation.setText(Html.fromHtml(getString(R.string.choose_location_location_home)));

            tvSelectLocation.setTypeface(webFont);
            tvSelectLocation.setTextColor(locationDetailBgColor);

            // The prompt can take focus and responds to clicks with the same popup as the
            // change-location row.
            tvHolder.setFocusable(true);
            tvHolder.setFocusableInTouchMode(true);
            tvHolder.setOnClickListener(changeClubListener);

            mListViewNews = (ListView) findViewById(R.id.newsList);

            // The parent of the list will not intercept the touch events for that list
            mListViewNews.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Asks the enclosing scroll view not to intercept touches that start on the
                    // news list, so the list can handle its own gestures. The listener returns
                    // false so the list still processes the event.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // Returns the same ListView with a header view added. The header must be in place
            // before setListHeaderTitle looks up R.id.tableHeader inside the list.
            mListViewNews = setListViewAppearance(mListViewNews, "news");

            setListHeaderTitle(mListViewNews, "news");

            mListViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    try {
                        // Only rows whose view carries a non-empty R.id.uniqueid tag open a detail
                        // screen. Header rows do nothing.
                        final String uniqueid = (String) view.getTag(R.id.uniqueid);
                        if (StringUtils.isNotEmpty(uniqueid)) {
                            final Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
                            intent.putExtra("uniqueid", uniqueid);
                            intent.putExtra("adMap", adMap);
                            intent.putExtra("from", "locations_home");
                            intent.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);

                            // The third flag of adBools comes from getAdBooleans over the news ad
                            // settings. When it is set and an ad manager exists, an ad is
                            // requested along with the detail screen, with the argument 2000.
                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mListViewEvent = (ListView) findViewById(R.id.eventList);

            mListViewEvent = setListViewAppearance(mListViewEvent, "events");
            setListHeaderTitle(mListViewEvent, "events");

            // Mirrors the news click handling, but opens the event detail controller and passes no
            // "from" extra.
            mListViewEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    try {
                        final String uniqueid = (String) view.getTag(R.id.uniqueid);
                        if (StringUtils.isNotEmpty(uniqueid)) {
                            final Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
                            intent.putExtra("uniqueid", uniqueid);
                            intent.putExtra("adMap", adMap);
                            intent.putExtra("isChild", true);
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);

                            if (adBools[2] && mManager != null) {
                                mManager.requestAdAndShow(2000);
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mListViewNews.setOnTouchListener(new ListView.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return false;
                }
            });
            mListViewEvent.setOnTouchListener(new ListView.OnTouchListener() {

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return false;
                }
            });

            // Internal links only show the stored row. Every other case marks the load as generic
            // and starts the locations chain.
            if (isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;

                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }

                isDataLoading = true;

                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }

            // The optional background colour is applied to the whole pull-to-refresh container,
            // not to the inner scroll view.
            if (IPConstants.app_settings.containsKey("app_std_home_sample_bg_color")) {
                mPullRefreshScrollView.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_home_sample_bg_color")));
            }

        } catch (final NumberFormatException e) {
            e.printStackTrace();
        } catch (final Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show popup.
     *
     * @param activity the activity
     */
    private void showPopup(final LocationsHomeActivity activity) {
        // Each step below is wrapped in a single try, so a failure while building or showing the
        // popup is printed and the popup field may keep the half-built instance.
        if (activity != null) {
            try {
                final Cursor c = mDatabaseHelper.getLocations();
                // The converter reads the cursor into rows before Utils.manageCursor releases it,
                // so the popup never holds the live cursor.
                popup = new ChangeLocationPopup(activity, converter(c));
                Utils.manageCursor(c);
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // On dismiss, the stored rows are scanned for the location whose id
                        // matches the "default_location_id" preference, compared
                        // case-insensitively. The preference is re-read on each pass.
                        final Cursor cursor = mDatabaseHelper.getLocations();

                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            default_location = mAppPreference.getString("default_location_id");
                            if (cursor.getString(cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                                tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
                                tvSubtitle.setText(Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address"))));
                                tvCity.setText(cursor.getString(cursor.getColumnIndex("city")));

                                // The logout, and the refresh of other screens, runs only when a
                                // stored row matches the saved id. The loop stops at the first
                                // match.
                                new Logout().onLogout();
                                break;
                            }
                            cursor.moveToNext();
                        }
                        Utils.manageCursor(cursor);

                        // After the labels update, the screen reloads from the network when it
                        // can, or else from the cache. For internal links, it only re-reads the
                        // stored row.
                        if (haveNetConnection()) {
                            if (isInternalLink) {
                                displayLocationDetail();
                            } else {
                                genericLoadStatus = true;

                                if (locationsTask != null) {
                                    locationsTask.cancel(true);
                                }

                                mPullRefreshScrollView.setVisibility(View.GONE);
                                if (loadingDialog != null) {
                                    showProgressDialog();
                                }
                                isDataLoading = true;

                                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                                locationsTask.run(locationsTask.setupRequest());
                            }
                        } else {
                            offlineListView();
                        }
                        // Clearing the field lets changeClubListener open the popup again.
                        popup = null;
                    }
                });
                popup.show();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the location gallery.
     *
     * @param locations the locations
     */
    private void setLocationGallery(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations) {
        // Rebuilds the "find location" header and one thumbnail per location from scratch. Both
        // containers are emptied first, so repeated calls from the events task or the offline path
        // do not stack views.
        View target = null;
        final LinearLayout header_layout = (LinearLayout) findViewById(R.id.header_layout);

        if (header_layout.getChildCount() > 0) {
            header_layout.removeAllViews();
        }

        target = getListHeaderView("");

        header_layout.addView(target);

        setListHeaderTitle(header_layout, "find_location");

        // The hex string gives the grey border shared by the normal and pressed thumbnail
        // backgrounds.
        final int borderColor = ColorParser.parseColor("cccccc");
        final GradientDrawable normal = CustomGradientDrawable.getShapedDrawable(5, Color.WHITE, borderColor, 1, null);

        final GradientDrawable pressed = CustomGradientDrawable.getShapedDrawable(5, Color.LTGRAY, borderColor, 1, null);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.gallery_thumbs);

        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }

        final LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int imgSize = locations.size();

        for (int i = 0; i < imgSize; i++) {
            final ConcurrentHashMap<String, String> data = locations.get(i);

            final LocationImageView thumbnail = new LocationImageView(mContext);

            String imageUrl = data.get("image");

            // The default location's raw image name goes to setMainTableHeaderTitle, which builds
            // its own wider CDN URL. The id is compared case-insensitively.
            if (data.get("uniqueid").equalsIgnoreCase(default_location)) {
                setMainTableHeaderTitle(mainTableHeader, "locations_home", imageUrl);
            }

            // The thumbnail URL is base_cdn, then the user_id resource, then "/70x70c/", then the
            // image name. For example, image "a.jpg" becomes base_cdn + user_id + "/70x70c/a.jpg".
            imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/70x70c/" + imageUrl;

            Logger.onChannel(Channel.DEBUG, "# IMAGE URL 1 : " + imageUrl);
            thumbnail.loadImage(imageUrl, true, null, true);
            thumbnail.setLocationName(data.get("name"));

            // This tag is what detailListener reads to open the tapped location's detail screen.
            thumbnail.setTag(R.id.uniqueid, data.get("uniqueid"));
            thumbnail.setOnClickListener(detailListener);

            layout.addView(thumbnail);

            final StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[] {android.R.attr.state_pressed }, pressed);
            stateDrawable.addState(new int[] {}, normal);

            thumbnail.setBackgroundDrawable(stateDrawable);

            // The first thumbnail gets 15 pixels of left margin, the last gets 10 pixels of right
            // margin, and inner gaps are 5 pixels on each side. With a single location the
            // first-item branch wins.
            if (i == 0) {
                thumbnailParams.setMargins(15, 0, 5, 0);
            } else if (i == imgSize - 1) {
                thumbnailParams.setMargins(5, 0, 10, 0);
            } else {
                thumbnailParams.setMargins(5, 0, 5, 0);
            }

            thumbnail.setLayoutParams(thumbnailParams);
        }

        // This check runs only while the prompt is showing. Once any row is flagged "1" or a
        // default id is already set, the prompt is replaced by the location box. Otherwise the
        // prompt stays visible.
        if (tvHolder.getVisibility() == View.VISIBLE) {
            for (final ConcurrentHashMap<String, String> data : locations) {

                if (data.get("default_location").equals("1") || Utils.isNotEmpty(default_location)) {
                    tvHolder.setVisibility(View.GONE);
                    locationDetailLayout.setVisibility(View.VISIBLE);

                    break;
                } else {
                    tvHolder.setVisibility(View.VISIBLE);
                    locationDetailLayout.setVisibility(View.GONE);
                }
            }
        }

        // Fewer than two locations leaves nothing to switch to, so the change-location row is
        // hidden.
        if (imgSize < 2 && changeClubLayout != null) {
            changeClubLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Display location detail.
     */
    private void displayLocationDetail() {
        // Every stored row is scanned without stopping early, and the labels are filled from each
        // row whose id equals default_location exactly, so this comparison is case-sensitive.
        final Cursor cursor = mDatabaseHelper.getLocations();

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                if (cursor.getString(cursor.getColumnIndex("uniqueid")).equals(default_location)) {
                    tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
                    tvSubtitle.setText(Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address"))));
                    final String cityName = cursor.getString(cursor.getColumnIndex("city"));
                    // An empty city hides both the icon and the label but keeps their space, since
                    // INVISIBLE still takes part in layout.
                    if (StringUtils.isNotEmpty(cityName)) {
                        cityIcon.setIconByKey("icon_marker_location");
                        tvCity.setText(WordUtils.capitalize(cityName));
                        cityIcon.setVisibility(View.VISIBLE);
                        tvCity.setVisibility(View.VISIBLE);
                    } else {
                        cityIcon.setVisibility(View.INVISIBLE);
                        tvCity.setVisibility(View.INVISIBLE);
                    }
                }
                cursor.moveToNext();
            }
        } else {
            // The offline toast for the default location appears only when no location rows are
            // stored at all.
            showOfflineToastForDefaultLocation();
        }

        Utils.manageCursor(cursor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Activity getActivity() {
        // Returns the parent TabGroupActivity when the intent's "fromParent" extra is "yes",
        // case-insensitively. Otherwise it returns the base class's activity field. Intents,
        // adapters and tasks on this screen use this result as their context.
        Activity act = null;
        if (getIntent() != null && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {
            act = (TabGroupActivity) getParent();
        } else {
            act = activity;
        }
        return act;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Parses a feed response into a list of rows.
     *
     * @param json the json
     * @param type the type
     * @return the copy on write array list
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSONs(final String json, final String type) {
        // Builds one map per element of the "data" array, storing each field as a string through
        // optString. Events keep at most the first two elements, news only the first, and
        // locations all of them.
        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {
            final JSONObject reader = new JSONObject(json);

            final Iterator<String> iter = reader.keys();
            // The next-page URL is cleared on every parse, and nothing here sets it again.
            nextDataUrl = "";
            while (iter.hasNext()) {
                final String key = iter.next();
                if (key.equals("data")) {
                    final JSONArray jArray = reader.getJSONArray(key);
                    for (int i = 0; i < jArray.length(); i++) {

                        final JSONObject obj = jArray.getJSONObject(i);
                        final Iterator<String> jIterator = obj.keys();
                        final ConcurrentHashMap<String, String> hash = new ConcurrentHashMap<String, String>();
                        while (jIterator.hasNext()) {
                            final String hashKey = jIterator.next();
                            hash.put(hashKey, obj.optString(hashKey));

                        }
                        mDataSet.add(hash);

                        // Only the first two events and the first news item are kept
                        if (type.equalsIgnoreCase("events") && i == 1) {
                            break;
                        } else if (type.equalsIgnoreCase("news") && i == 0) {
                            break;
                        }
                    }

                } else if (key.equals("adv_settings") && type.equalsIgnoreCase("news")) {

                    final JSONObject adv = reader.getJSONObject(key);
                    final Iterator<String> advs = adv.keys();

                    while (advs.hasNext()) {
                        final String hashKeys = advs.next();
                        final String variables = adv.optString(hashKeys);
                        if (Utils.isEmpty(variables)) {
                            adMap.put(hashKeys, "");
                        } else {
                            adMap.put(hashKeys, variables);
                        }
                    }
                    setAd();
                }
            }

            // The ad flags are recomputed after the whole response has been read. The detail click
            // handlers use them through adBools[2].
            if (type.equalsIgnoreCase("news")) {
                adBools = getAdBooleans(adMap);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            return null;
        }
        return mDataSet;
    }

    /**
     * Fills the news list from cached rows for default_location. Rows are copied into a new list
     * before they reach the adapter.
     */
    private void offlineNewsListView() {
        haveNet = false;
        Cursor cursor = null;
        try {
            // Both offline list methods query by default_location, so an empty id reads the cached
            // rows stored for that empty value.
            cursor = mDatabaseHelper.getLocationHomeNews(default_location);
            Log("DEF LOCATION: " + default_location + " DATA COUNT: " + cursor.getCount());
            if (cursor.getCount() > 0) {

                offlineBody.setVisibility(View.GONE);

                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> c = converter(cursor);
                if (c != null && c.size() > 0) {
                    for (final ConcurrentHashMap<String, String> data : c) {
                        mDataSet.add(data);
                    }
                }

                if (mDataSet.size() > 0) {
                    // The adapter receives haveNet, which is false here, so it is built in offline
                    // mode.
                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), R.layout.news_list_row, mDataSet, false, haveNet, gps);
                    mListViewNews.setAdapter(mNewsArrayAdapter);

                    setListViewHeight(mListViewNews, mNewsArrayAdapter);
                    mListViewNews.setVisibility(View.GONE);
                } else {
                    mListViewNews.setVisibility(View.GONE);
                }
            } else {
                mListViewNews.setVisibility(View.GONE);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        Utils.manageCursor(cursor);
    }

    /**
     * Offline event list view. This method is called if there are no internet connection.
     */
    private void offlineEventListView() {
        // Fills the events list from cached rows for default_location, then ends the loading state
        // even when the query fails or returns nothing.
        Cursor cursor = null;

        try {
            haveNet = false;
            cursor = mDatabaseHelper.getLocationHomeEvents(default_location);
            Log("DEF LOCATION: " + default_location + " DATA COUNT: " + cursor.getCount());

            if (cursor.getCount() > 0) {

                offlineBody.setVisibility(View.GONE);

                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> c = converter(cursor);
                if (c != null && c.size() > 0) {
                    for (final ConcurrentHashMap<String, String> data : c) {
                        mDataSet.add(data);
                    }
                }
                if (mDataSet.size() > 0) {
                    // The events adapter gets haveNet, which is false here, the GPS tracker and an
                    // empty final argument, matching the online events path.
                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), R.layout.events_list_row2, mDataSet, false, haveNet, gps, "");

                    mListViewEvent.setAdapter(mEventsArrayAdapter);
                    // The list is resized to fit all of its rows before it is shown, because it
                    // sits inside a scroll view.
                    setListViewHeight(mListViewEvent, mEventsArrayAdapter);
                    mListViewEvent.setVisibility(View.VISIBLE);
                } else {
                    mListViewEvent.setVisibility(View.GONE);

                    if (mListViewNews.getVisibility() == View.GONE && mListViewEvent.getVisibility() == View.GONE) {
                    }
                }
            } else {

                mListViewEvent.setVisibility(View.GONE);
                if (mListViewNews.getVisibility() == View.GONE && mListViewEvent.getVisibility() == View.GONE) {
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }

        Utils.manageCursor(cursor);
        // Hides the progress dialog and completes any pull-to-refresh. The scroll view itself is
        // not made visible here.
        hideProgressDialog();
        mPullRefreshScrollView.onRefreshComplete();

    }

    @Override
    public void offlineListView() {

        offlineNewsListView();
        offlineEventListView();

        final Cursor c = mDatabaseHelper.getLocations();
        if (c.getCount() > 0) {
            c.moveToFirst();
            setLocationGallery(converter(c));
        }

        Utils.manageCursor(c);

    }

    /*
     * Without an image the header gets the configured table header background (or is hidden);
     * with an image the header is loaded from the CDN and becomes a link to the location detail.
     */
    private void setMainTableHeaderTitle(final LinearLayout target, final String fromActivity, String imageUrl) {
        // With no image, the header gets the configured table header background, or is hidden and
        // removed from mListView when "app_has_header" is not "yes". With an image, the header
        // loads from the CDN and becomes a link to the location detail.
        if (target != null) {

            if (Utils.isEmpty(imageUrl)) {
                if (Utils.isNotEmpty(fromActivity)) {

                    if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {

                        if (IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("YES")) {
                            CustomTableHeader.setBackGroundOfTableHeader(getActivity(), target, fromActivity);
                        } else {
                            CustomTableHeader.setBackGroundOfTableHeader(getActivity(), target, null);
                        }
                    } else {
                        target.setVisibility(View.GONE);
                        try {
                            // Remove it as a header view from the list.
                            mListView.removeHeaderView(target);
                        } catch (final Exception e) {
                        }
                    }
                }
            } else {

                // The "e7e7e7" grey fills the header and its progress bar while the image
                // downloads.
                int color = ColorParser.parseColor("e7e7e7");
                target.setBackgroundColor(color);

                final LinearLayout progressBar = (LinearLayout) mPullRefreshScrollView.findViewById(R.id.id_progressBar);
                progressBar.setBackgroundColor(color);
                progressBar.setVisibility(View.VISIBLE);

                // The header stays hidden until the download task, which is given the progress
                // bar, finishes with it.
                target.setVisibility(View.GONE);

                widthDevice = getResources().getDisplayMetrics().widthPixels;

                // The URL size uses the screen width in pixels. For example, a width of 1080 and
                // image "a.jpg" gives base_cdn + user_id + "/1080x180c/a.jpg".
                imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x180c/" + imageUrl;
                Logger.onChannel(Channel.DEBUG, "# IMAGE URL 2 : " + imageUrl);

                target.setTag(imageUrl);
                // The URL is also tagged on the base class's header view.
                header.setTag(imageUrl);

                // Any previous download is cancelled first, so an older image cannot replace a
                // newer one.
                if (loadHeaderImage != null) {
                    loadHeaderImage.cancel(true);
                }

                loadHeaderImage = new DownloadLocationImageTask(widthDevice, getActivity(), progressBar);

                loadHeaderImage.execute(target);

                // Glide loads the same URL into the full-width background image view that
                // onCreateContentView made visible.
                Glide.with(this).load(imageUrl).into(headerBackground);

                // Tags the header with default_location, so detailListener opens the current
                // location when the header is tapped.
                target.setTag(R.id.uniqueid, default_location);

                // Set the header to have a click listener.
                target.setClickable(true);
                target.setOnClickListener(detailListener);
            }
        }
    }

    /**
     * Gets the main table header view.
     *
     * @param from the from
     * @return the main table header view
     */
    private View getMainTableHeaderView(final String from) {
        // Builds the main header row with a configurable left padding, colour, font and size. The
        // two layout params are identical, so the tablet check always gives MATCH_PARENT by
        // WRAP_CONTENT.
        int gutter = 0;

        if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin_location_home")) {
            // A non-integer value throws NumberFormatException to the caller. In
            // onCreateContentView, that exception is caught and ends the setup.
            gutter = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin_location_home"));
        }

        final LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);

        final MarqueeTextView tableTitleHeader = (MarqueeTextView) v.findViewById(R.id.table_title_header);

        LinearLayout.LayoutParams portrait, landscape;

        portrait = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        landscape = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!Utils.isTablet(getActivity())) {
            tableTitleHeader.setLayoutParams(portrait);
        } else {
            tableTitleHeader.setLayoutParams(landscape);
        }

        int headerTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_main_header_color_location_home"));

        tableTitleHeader.setTextColor(headerTitleColor);

        if (IPConstants.app_settings.containsKey("app_std_title_main_header_font_android_location_home")) {
            final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_main_header_font_android_location_home"));
            tableTitleHeader.setTypeface(font);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_main_header_size_location_home")) {
            // Float.valueOf accepts decimal sizes such as "18.5", which are applied in sp.
            tableTitleHeader.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_main_header_size_location_home")));
        }

        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The gutter is a left padding in pixels, with 5 pixels above and below.
        v.setPadding(gutter, 5, 0, 5);

        return v;
    }

    /**
     * Sets the list header title.
     *
     * @param target the target
     * @param from   the from
     */
    private void setListHeaderTitle(final View target, final String from) {

        // The target must contain a view with id tableHeader, or the next lines throw. An empty
        // "from" leaves the header unchanged.
        if (Utils.isNotEmpty(from)) {

            final LinearLayout tableHeader = (LinearLayout) target.findViewById(R.id.tableHeader);
            final ViewGroup.LayoutParams headerLayoutParams = tableHeader.getLayoutParams();
            if (headerLayoutParams != null) {
                // The height is 40dp converted to pixels. For example, at density 2.0 it is 80
                // pixels. Existing params are reused, and new AbsListView params are created only
                // when the header has none yet.
                headerLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                tableHeader.setLayoutParams(headerLayoutParams);
            } else {

                final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                tableHeader.setLayoutParams(layoutParams);
            }

            int backgroundcolor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_bg_color_location_home"));
            tableHeader.setBackgroundColor(backgroundcolor);

            final MarqueeTextView tableTitleHeader = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);

            if (from.equalsIgnoreCase("news")) {
                // The text is upper-cased in the default locale.
                tableTitleHeader.setText(getString(R.string.last_news).toUpperCase());
            } else
                if (from.equalsIgnoreCase("events")) {
                    tableTitleHeader.setText(getString(R.string.news).toUpperCase());
                } else
                    if (from.equalsIgnoreCase("find_location")) {
                        tableTitleHeader.setText(getString(R.string.find_location).toUpperCase());
                    }
        }
    }

    /**
     * Gets the list header view.
     *
     * @param from the from
     * @return the list header view
     */
    private View getListHeaderView(final String from) {

        // Builds a list header row, a 40dp bar with a title, used for the news and events lists
        // and for the gallery.
        int gutter = 0;

        if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin_location_home")) {
            gutter = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin_location_home"));
        }

        final LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);

        final MarqueeTextView tableTitleHeader = (MarqueeTextView) v.findViewById(R.id.table_title_header);

        String alignmentSetting = "";

        if (!Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment"))
                && IPConstants.getKeySafely("app_std_title_header_alignment") == null) {

            alignmentSetting = "";
        } else {

            alignmentSetting = IPConstants.getKeySafely("app_std_title_header_alignment");
        }

        tableTitleHeader.setPadding(gutter, 5, 0, 5);

        // Left or blank alignment adds 13 pixels to the left padding. For example, a gutter
        // setting of 10 gives 23.
        if (alignmentSetting.trim().equalsIgnoreCase("left") || (alignmentSetting.trim().equalsIgnoreCase(""))) {
            gutter += 13;
            tableTitleHeader.setPadding(gutter, 5, 0, 5);
        }

        LinearLayout.LayoutParams layoutPortrait, layoutLandscape;

        layoutPortrait = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutLandscape = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!Utils.isTablet(getActivity())) {
            tableTitleHeader.setLayoutParams(layoutPortrait);
        } else {
            tableTitleHeader.setLayoutParams(layoutLandscape);
        }

        // The helper may rearrange the row for the configured alignment. Its result, not the
        // inflated view, is what gets returned and sized.
        final LinearLayout aligned = CustomTableHeader.alignLocationHomeTableHeader(v, tableTitleHeader);

        int headerTitleColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color_location_home"));

        tableTitleHeader.setTextColor(headerTitleColor);

        if (IPConstants.app_settings.containsKey("app_std_title_header_font_android_location_home")) {
            final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.getKeySafely("app_std_title_header_font_android_location_home"));
            tableTitleHeader.setTypeface(font);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_header_size_location_home")) {
            tableTitleHeader.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size_location_home")));
        }

        final ViewGroup.LayoutParams layoutParams = aligned.getLayoutParams();
        // The 40dp height is applied only when the aligned view already has layout params.
        // Otherwise the caller's container decides its height.
        if (layoutParams != null) {
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            aligned.setLayoutParams(layoutParams);
        }

        return aligned;
    }

    /**
     * Returns the same list after styling it, or null when the target is null. The header is added
     * as not selectable, so taps on it are not reported as item clicks.
     */
    private ListView setListViewAppearance(final ListView target, final String fromActivity) {
        ListView listView = null;
        if (target != null) {
            try {
                listView = target;
                listView.setHeaderDividersEnabled(false);

                // Registers the list for the activity's context menu on long press.
                registerForContextMenu(listView);

                final View mListHeader = this.getListHeaderView(fromActivity);

                listView.addHeaderView(mListHeader, null, false);
                listView.setDividerHeight(0);
                listView.setScrollingCacheEnabled(false);
                listView.setCacheColorHint(Color.TRANSPARENT);
                listView.setSelector(R.drawable.list_selector);

                // Unless "app_std_table_full_width_location_home" is "yes", the list gets a box
                // with only its top corners rounded and a 2-pixel stroke. Otherwise it gets a
                // transparent background.
                if (!IPConstants.getKeySafely("app_std_table_full_width_location_home").equalsIgnoreCase("yes")) {

                    int strokeColor = Color.TRANSPARENT;
                    // Both colours default to transparent, and only a value other than "clear" is
                    // parsed.
                    if (!IPConstants.getKeySafely("app_std_box_border_color_location_home").equalsIgnoreCase("clear")) {
                        strokeColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color_location_home"));
                    }

                    int color = Color.TRANSPARENT;
                    if (!IPConstants.getKeySafely("app_std_bg_table_color_location_home").equalsIgnoreCase("clear")) {
                        color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color_location_home"));
                    }

                    String borderRadiusString = IPConstants.getKeySafely("app_std_border_radius");
                    float borderRadius = 0;
                    // A radius that does not parse leaves square corners, at 0, instead of
                    // aborting the styling.
                    try {
                        borderRadius = Float.parseFloat(borderRadiusString);
                    } catch (final Exception e) {
                    }
                    listView.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius, color, strokeColor, 2, "round_top"));
                    listView.setFadingEdgeLength(0);
                } else {
                    int shadowColor = Color.TRANSPARENT;
                    listView.setBackgroundColor(shadowColor);
                }
                listView.setFadingEdgeLength(0);
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return listView;
    }

    /**
     * Reloads the selected location and its data.
     */
    public void onFakeRestart() {

        // Rereads the saved location and reloads this screen without recreating it. The Logout
        // helper in this class calls the same-named method on other screens.
        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }

        // This sets the base class's genericLoad flag, which both list tasks read to hide the
        // offline body, while ptrTriggered marks the load as not coming from a pull gesture.
        genericLoad = true;
        ptrTriggered = false;
        if (offlineBody != null) {
            offlineBody.setVisibility(View.GONE);
        }
        if (loadingDialog != null) {
            showProgressDialog();
        }

        final Cursor cursor = mDatabaseHelper.getLocations();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            default_location = mAppPreference.getString("default_location_id");
            // Rows are compared with the saved id case-insensitively, and every match updates the
            // labels, since the loop does not stop early.
            if (cursor.getString(cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
                tvSubtitle.setText(Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address"))));
                tvCity.setText(cursor.getString(cursor.getColumnIndex("city")));
            }
            cursor.moveToNext();
        }

        Utils.manageCursor(cursor);

        // Uses the haveNet value just set at the top of this method, so the network check happens
        // once per restart.
        if (haveNet) {

            if (isInternalLink) {
                displayLocationDetail();
            } else {
                genericLoadStatus = true;

                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }

                mPullRefreshScrollView.setVisibility(View.GONE);
                if (loadingDialog != null) {
                    showProgressDialog();
                }

                isDataLoading = true;

                locationsTask = new LocationsRestAsyncTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }
        } else {
            offlineListView();
        }
    }

    /**
     * @return the last created instance
     */
    public static LocationsHomeActivity getLocationsHomeActivity() {
        // Returns null before the first onCreate and after that instance is destroyed, so callers
        // must check.
        return locationHomeActivity;
    }

    @Override
    protected void onDestroy() {
        // Cancels each task that might still be running, so no late callback touches this
        // destroyed screen.
        if (locationsTask != null) {
            locationsTask.cancel(true);
        }
        if (eventAsyncTask != null) {
            eventAsyncTask.cancel(true);
        }
        if (newsTask != null) {
            newsTask.cancel(true);
        }

        if (loadHeaderImage != null) {
            loadHeaderImage.cancel(true);
        }
        if (taskLogout != null) {
            taskLogout.cancel(true);
        }
        // A newer instance may already have replaced the static reference, and in that case it is
        // left in place.
        if (locationHomeActivity == this) {
            locationHomeActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Execute inforyou logout.
     */
    private void executeInforyouLogout() {
        Logger.onChannel(Channel.DEBUG, "# EXECUTING INFORYOU LOGOUT.");
        // Offline, no request is sent and the Wi-Fi alert is shown instead. Online, any earlier
        // logout task is cancelled before a new one starts.
        if (haveNetConnection()) {

            if (taskLogout != null) {
                taskLogout.cancel(true);
            }

            taskLogout = new LogoutTask(mContext, true);
            taskLogout.run("https://api.vendor-backend.example/auth/doin4ulogout.php?");
        } else {
            showAlertBoxForWIFI();
        }
    }

    /**
     * Blanks the stored credentials and then removes them, together with the other session keys,
     * through resetSession.
     */
    private void logoutFromInforYou() {
        if (mAppPreference != null) {
            mAppPreference.putString("inforu_username", "");
            mAppPreference.putString("inforu_passwrod", "");
            resetSession();
        }
    }

    private void resetSession() {
        if (mAppPreference != null) {
            // Removes five preference keys and logs whether each removal succeeded. Nothing else
            // depends on these results.
            final boolean tokenremoved = mAppPreference.removeString("auth_success");
            final boolean usernameremoved = mAppPreference.removeString("inforu_username");
            final boolean passwordremoved = mAppPreference.removeString("inforu_passwrod");
            final boolean loginstatusremoved = mAppPreference.removeString("in4u_login_status");
            final boolean customeridremoved = mAppPreference.removeString("customerid");

            Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenremoved);
            Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameremoved);
            Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordremoved);
            Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginstatusremoved);
            Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customeridremoved);
        }
    }

    /**
     * Fills the layout with one row view per adapter item.
     *
     * @param layout  the layout
     * @param adapter the adapter
     */
    private void addViewsToLayout(final LinearLayout layout, final CustomArrayAdapter adapter) {
        // Does nothing for a null layout or adapter, or for an empty data set. Otherwise it clears
        // the layout and adds one row per item.
        if (layout != null && adapter != null && adapter.getmDataSet() != null && adapter.getmDataSet().size() != 0) {
            layout.removeAllViews();
            for (int i = 0; i < adapter.getmDataSet().size(); i++) {
                // Each row is inflated fresh from events_list_row2 and filled by the adapter's
                // getView, so the adapter's view recycling is not used here.
                final View row = adapter.getView(i, LayoutInflater.from(this).inflate(R.layout.events_list_row2, layout, false), layout);
                assignClickEventToView(row);
                layout.addView(row);
            }
        }
    }

    /**
     * Opens the news detail of the row's tag when the view is clicked.
     *
     * @param target the target
     */
    private void assignClickEventToView(final View target) {
        // A null view is ignored. The click opens the news detail for the view's R.id.uniqueid
        // tag, and may show an ad the same way the news list does.
        if (target == null) {
            return;
        }
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final String uniqueid = (String) v.getTag(R.id.uniqueid);
                    if (StringUtils.isNotEmpty(uniqueid)) {
                        final Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
                        intent.putExtra("uniqueid", uniqueid);
                        intent.putExtra("adMap", adMap);
                        intent.putExtra("from", "locations_home");
                        intent.putExtra("isChild", true);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(LocationsHomeActivity.this, intent);

                        if (adBools[2] && mManager != null) {
                            mManager.requestAdAndShow(2000);
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sizes the list to show all its rows (70dp each) plus the 40dp header.
     *
     * @param listView the list view
     * @param adapter  the adapter
     */
    private void setListViewHeight(final ListView listView, final CustomArrayAdapter adapter) {
        // A ListView inside a ScrollView does not measure its full height, so it is sized
        // explicitly. Each row counts as 70dp and the header as 40dp, each truncated to whole
        // pixels. For example, at density 2.0 with two rows: 140 × 2 + 80 = 360 pixels.
        if (listView == null || adapter == null || adapter.getmDataSet() == null) {
            return;
        }
        final int rowsHeight = (int) (getResources().getDisplayMetrics().density * 70.0F) * adapter.getmDataSet().size();
        final int headerHeight = (int) (getResources().getDisplayMetrics().density * 40.0F);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowsHeight + headerHeight));
    }

    /**
     * These base-class hooks are empty here because loading goes through the three tasks below,
     * not through the base class's list population.
     */
    @Override
    public int getRowLayout() {
        return 0;
    }

    @Override
    public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
    }

    @Override
    public void resetParams() {
    }

    @Override
    public void setVariablesForDataSets() {
    }

    /**
     * The Class LogoutTask.
     */

    private class LogoutTask extends AsyncTask {

        /**
         * Instantiates a new logout task.
         *
         * @param context the context
         */
        public LogoutTask(final Context context, final boolean holdRequest) {
            // Passes the context and true to the base task. The holdRequest argument is not
            // forwarded.
            super(context, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mContext != null) {
                // Shows a progress dialog with the login title and the "sending data" text while
                // the request runs.
                showProgressDialogWithArgs(LocationsHomeActivity.this.getResources().getString(R.string.inforyou_login),
                        LocationsHomeActivity.this.getResources().getString(R.string.data_sending_text));
            }
        }

        @Override
        protected Void doInBackground(final String... params) {

            // queryRESTurl fetches only api.builder.example URLs: the logout is posted with the In4You session token
            HashMap<String, String> session = new HashMap<>();
            // The post body carries the stored "auth_success" token and the app id from the
            // user_id resource. The response is logged and then parsed.
            session.put("token", mAppPreference.getString("auth_success"));
            session.put("appid", getResources().getString(R.string.user_id));
            final String json = queryRESTurlPost(activity, params[0], session, offlineBody, loadingDialog);
            Logger.onChannel(Channel.DEBUG, "# LOGOUT RESPONSE : " + json);

            parseJson(json);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
        }

        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
        }

        @Override
        public String setupRequest() {
            return getBaseUrl("authin4u");
        }

        /**
         * Parses the logout response and clears the stored session on success.
         */
        private void parseJson(final String json) {
            // Reads the numeric "code" field and clears the stored session only when it equals
            // 200. A response that is not a JSON object is printed and leaves the session
            // unchanged.
            try {
                final JSONObject reader = new JSONObject(json);
                int code = 0;
                final Iterator<String> iter = reader.keys();

                while (iter.hasNext()) {
                    final String key = iter.next();

                    if (key.equalsIgnoreCase("code")) {
                        code = reader.optInt(key);
                    } else
                        if (key.equalsIgnoreCase("message")) {
                            reader.optString(key);
                        }
                }
                Logger.onChannel(Channel.DEBUG, "# CODE: " + code);
                if (code == 200) {
                    logoutFromInforYou();
                }

            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class EventsRestAsyncTask extends AsyncTask {

        /**
         * The base task gets getActivity() and false. The forceLoading argument is not used.
         */
        protected EventsRestAsyncTask(boolean forceLoading) {
            super(getActivity(), false);
        }

        @Override
        protected Void doInBackground(final String... params) {
            // Runs online only after a fresh connection check. Otherwise it posts the
            // cached-events path to the UI thread.
            Log("URL CALLED: " + params[0]);
            try {
                if (haveNetConnection()) {
                    // parseJSONs already keeps at most two events, and the UI step copies those
                    // into mEvents before giving them to onPrePostExecute.
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog), "events");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mEvents = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                            if (mDataSet != null && mDataSet.size() > 0) {

                                mListViewEvent.setVisibility(View.VISIBLE);

                                mEvents.add(mDataSet.get(0));
                                if (mDataSet.size() > 1) {
                                    mEvents.add(mDataSet.get(1));
                                }
                                onPrePostExecute(mEvents);
                            } else {
                                mListViewEvent.setVisibility(View.GONE);
                            }
                        }
                    });
                    // The database writes run on the worker thread after the UI update has been
                    // posted, so the view and the stored rows are updated independently.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "no");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_events");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offlineEventListView();
                        }
                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            // Any failure while binding is printed, and isDataLoading is cleared in every case, so
            // the popup can open again.
            try {
                if (result != null) {
                    mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), R.layout.events_list_row2, result, false, haveNet, gps, "");

                    // The offline body is hidden only for a generic load, which is the base
                    // class's genericLoad flag.
                    if (genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    mListViewEvent.setAdapter(mEventsArrayAdapter);

                    setListViewHeight(mListViewEvent, mEventsArrayAdapter);
                }

                mListViewEvent.setVisibility(View.VISIBLE);

            } catch (final Exception e) {
                e.printStackTrace();
            }
            isDataLoading = false;
        }

        @Override
        protected void onPostExecute(final Void ex) {
            super.onPostExecute(ex);

            // This is the end of the load chain. The gallery is built from the fetched locations
            // when online, or from the stored rows otherwise. Then the content is shown, the
            // refresh completes and the dialog closes.
            if (haveNet) {
                setLocationGallery(mLocationDataSet);

            } else {

                final Cursor c = mDatabaseHelper.getLocations();
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    setLocationGallery(converter(c));
                }
                Utils.manageCursor(c);
            }
            mPullRefreshScrollView.setVisibility(View.VISIBLE);
            mPullRefreshScrollView.onRefreshComplete();
            hideProgressDialog();

        }

        @Override
        public String setupRequest() {

            // The localized form, used only with a default location, adds today's date and
            // location_id. Every form carries request_type and the current hour.
            final String hasLocalizedData = IPConstants.getKeySafely("app_std_home_sample_events_data_localized");

            final Date dateNow = new Date();
            // HH is the 24-hour clock: 14:05 is sent as 14:05.
            final SimpleDateFormat ft = new SimpleDateFormat("HH:mm", Locale.getDefault());

            if (Utils.isNotEmpty(default_location)) {

                if (Utils.isNotEmpty(hasLocalizedData) && hasLocalizedData.equalsIgnoreCase("yes")) {

                    return getBaseUrl("getevents") + "&date=" + TimeDateUtils.getDateToday() + "&request_type=" + request_type + "&location_id=" + default_location
                            + "&hour=" + ft.format(dateNow);
                } else {
                    return getBaseUrl("getevents") + "&request_type=" + request_type + "&hour=" + ft.format(dateNow);
                }
            } else {

                return getBaseUrl("getevents") + "&request_type=" + request_type + "&hour=" + ft.format(dateNow);
            }
        }
    }

    private class NewsRestAsyncTask extends AsyncTask {

        protected NewsRestAsyncTask(boolean forceLoading) {
            super(getActivity(), false);
        }

        @Override
        protected Void doInBackground(String... params) {
            Log("URL CALLED: " + params[0]);

            // Uses the cached haveNet field, not a fresh connection check, when choosing between
            // network and cache.
            if (haveNet) {
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog), "news");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mNews = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

                        if (mDataSet != null && mDataSet.size() > 0) {

                            mListViewNews.setVisibility(View.GONE);

                            // Only the first news item is passed on, which matches the single item
                            // parseJSONs keeps for news.
                            mNews.add(mDataSet.get(0));
                            onPrePostExecute(mNews);
                        } else {
                            mListViewNews.setVisibility(View.GONE);
                        }
                    }
                });
                mDatabaseHelper.createOrUpdate(mDataSet, null, "app_news ", "no");
                mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        offlineNewsListView();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void ex) {
            // Starts the events task whether or not news loaded, so the chain always reaches the
            // events step and its final onPostExecute.
            super.onPostExecute(ex);
            if (eventAsyncTask != null) {
                eventAsyncTask.cancel(true);
            }
            eventAsyncTask = new EventsRestAsyncTask(genericLoad);
            eventAsyncTask.run(eventAsyncTask.setupRequest());
        }

        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            try {
                if (result != null) {

                    mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), R.layout.news_list_row, result, false, haveNet, gps);

                    if (genericLoad) {
                        offlineBody.setVisibility(View.GONE);
                    }

                    mListViewNews.setAdapter(mNewsArrayAdapter);

                    setListViewHeight(mListViewNews, mNewsArrayAdapter);
                }

                mListViewNews.setVisibility(View.GONE);

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String setupRequest() {

            // Only with a default location and localized news does the URL include coordinates,
            // location_id and the hour. Otherwise the plain news URL is returned.
            final String hasLocalizedData = IPConstants.getKeySafely("app_std_home_sample_news_data_localized");

            final Date dateNow = new Date();
            final SimpleDateFormat ft = new SimpleDateFormat("HH:mm", Locale.getDefault());

            String url;

            double latitude = 0;
            double longitude = 0;

            if (Utils.isNotEmpty(default_location)) {
                if (Utils.isNotEmpty(hasLocalizedData) && hasLocalizedData.equalsIgnoreCase("yes")) {
                    try {

                        // Coordinates are read from the tracker only when the "has_distance" extra
                        // is "yes". Otherwise they stay 0 and are sent as "0.0".
                        if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
                            latitude = gps.getLatitude();
                            longitude = gps.getLongitude();
                        }

                        url = getBaseUrl("getnews") + "&lat=" + URLEncoder.encode("" + latitude, "UTF-8") + "&lng=" + URLEncoder.encode("" + longitude, "UTF-8") + "&location_id="
                                + default_location;

                        return url + "&hour=" + ft.format(dateNow);

                    } catch (final UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            return getBaseUrl("getnews");
        }
    }

    /**
     * The Class LocationsRestAsyncTask.
     */
    private class LocationsRestAsyncTask extends AsyncTask {

        /**
         * Instantiates a new locations rest async task.
         *
         * @param forceLoad the force load
         */
        protected LocationsRestAsyncTask(final boolean forceLoad) {
            // The base task gets getActivity() and false, and the forceLoad argument is not used.
            // setupRequest supplies the locations URL.
            super(getActivity(), false);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(final String... params) {
            Log("URL CALLED: " + params[0]);
            try {
                // A fresh connection check decides between fetching and showing the no-network
                // state. The database is written only after a fetch, even when the parse returned
                // null.
                if (haveNetConnection()) {
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSONs(queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog),
                            "locations_home");

                    // A failed parse (null) or an empty list keeps the previous locations, and
                    // the chain still continues with the news and events tasks.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A task cancelled before its UI step runs skips the whole chain, so a
                            // newer load does not compete with it.
                            if (isCancelled()) return;
                            onPrePostExecute(mDataSet);
                        }
                    });
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "no");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
                        }
                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
                handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> s) {
            // Stores the rows first, then settles default_location. Next it updates the
            // change-location control and starts the news task. Finally it clears isDataLoading.
            onPrePreExecute(s);
            try {
                // With no saved location, every stored row flagged "1" is written to the
                // preference and shown. The loop does not stop early, so the last flagged row
                // wins.
                if (Utils.isEmpty(default_location)) {

                    final Cursor cursor = mDatabaseHelper.getLocations();
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        if (cursor.getString(cursor.getColumnIndex("default_location")).equals("1")) {
                            mAppPreference.putString("default_location_id", cursor.getString(cursor.getColumnIndex("uniqueid")));
                            default_location = cursor.getString(cursor.getColumnIndex("uniqueid"));

                            final String name = cursor.getString(cursor.getColumnIndex("name"));
                            final String address = Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address")));
                            final String cityName = cursor.getString(cursor.getColumnIndex("city"));

                            tvTitle.setText(name);
                            tvSubtitle.setText(address);
                            if (StringUtils.isNotEmpty(cityName)) {
                                cityIcon.setIconByKey("icon_marker_location");
                                tvCity.setText(WordUtils.capitalize(cityName));
                                cityIcon.setVisibility(View.VISIBLE);
                                tvCity.setVisibility(View.VISIBLE);
                            } else {
                                cityIcon.setVisibility(View.INVISIBLE);
                                tvCity.setVisibility(View.INVISIBLE);
                            }

                        }
                        cursor.moveToNext();
                    }

                    // The offline toast needs a failed fetch, no network, a load not marked
                    // generic, and at least one stored row.
                    if (s == null && !haveNet && !genericLoadStatus) {
                        if (cursor.getCount() > 0) {
                            showOfflineToast();
                        }
                    }

                    if (genericLoadStatus && haveNet) {
                        offlineBody.setVisibility(View.GONE);
                    }

                    cursor.close();
                } else {
                    displayLocationDetail();
                }

                // More than one stored location row makes the change-location row visible.
                // Otherwise it is hidden.
                if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                    if (changeClubLayout != null) {
                        changeClubLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (changeClubLayout != null) {
                        changeClubLayout.setVisibility(View.GONE);
                    }
                }

                // A last fresh check warns when no default location could be chosen and there is
                // neither a result nor a connection.
                if (Utils.isEmpty(default_location) && (s == null) && !haveNetConnection()) {
                    showOfflineToastForDefaultLocation();
                }

                if (newsTask != null) {
                    newsTask.cancel(true);
                }

                // Any earlier news task is cancelled, and a new one starts the second step of the
                // chain.
                newsTask = new NewsRestAsyncTask(genericLoad);
                newsTask.run(newsTask.setupRequest());

            } catch (final Exception e) {
                e.printStackTrace();

                handleExceptions(mPullRefreshScrollView, offlineBody, loadingDialog, "nonet");

            }
            isDataLoading = false;
        }

        /**
         * Stores the loaded locations.
         *
         * @param s the s
         */
        private void onPrePreExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> s) {
            // Replaces the held locations only with a non-empty result. A null or empty result
            // leaves the previous rows for the gallery.
            if (s != null && s.size() > 0) {
                try {
                    mLocationDataSet.clear();
                    mLocationDataSet.addAll(s);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String setupRequest() {

            return getBaseUrl("getlocations");

        }
    }

    /**
     * A single callback, implemented by Logout, that popup dismissal invokes when a different
     * location has been saved.
     */
    private interface LogoutListener {
        void onLogout();
    }

    /**
     * Logs out of the current session and refreshes the screens that depend on the selected location.
     */
    private class Logout implements LogoutListener {

        /**
         * Sends the logout request, asks the live courses-list and booking-day screens, when
         * present, to reload for the new location, and regenerates the shop cart with null
         * arguments.
         */
        @Override
        public void onLogout() {
            executeInforyouLogout();
            if (CoursesListActivity.getCoursesListActivity() != null) {
                CoursesListActivity.getCoursesListActivity().onFakeRestart();
            }
            if (BookingDaySelectionActivity.getBookingDaySelectionActivity() != null) {
                BookingDaySelectionActivity.getBookingDaySelectionActivity().onFakeRestart();
            }
            MIAShopAPICall.regenerateCurrentCart(null, null);
        }
    }
}
