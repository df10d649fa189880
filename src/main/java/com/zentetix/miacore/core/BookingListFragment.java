/*
 * Shows one weekday's bookable activities for a location in a pull-to-refresh list. Data comes
 * from a planner REST endpoint when the device is online and from the local SQLite store
 * otherwise. onCreateView reads the arguments, styles the list from IPConstants.app_settings and
 * starts a BookingRestAsyncTask. That task builds the URL in setupRequest, parses the response in
 * parseBookingJSON, merges each row's activity and booking maps, posts the result to the UI thread
 * and writes the activity rows back to the database. populateListView turns rows into hour-keyed
 * SectionListItem entries behind a SectionedListAdapter, and offlineListView shares that path.
 * Flags such as haveNet, isDataLoading and haveData, plus systemRulesData and the current task,
 * are written from both the background task and UI callbacks.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the bookable activities of a location for one weekday, using a {@link PullToRefreshListView}
 * and falling back to the locally stored data when offline.
 */
public final class BookingListFragment extends GenericFragment implements IList, ISectionedList {
    /**
     * Passed through unchanged to the detail screen; nothing else here reads it.
     */
    private int dayPosition;
    /**
     * The request currently in flight; each new load cancels the previous task first, so a late
     * result is dropped by the isCancelled check in its UI runnable.
     */
    private BookingRestAsyncTask mBookingTask;
    /**
     * Location id from the arguments; setHeaderTitle replaces an empty value with the stored
     * "default_location_id" preference, and the result is sent as location_id in every URL and
     * stamped on every parsed row.
     */
    private String default_location;
    private String title;
    private Context mContext;
    private AlertView inForYouAlertView;
    /**
     * Set true only by showAlertMessage while the current time is inside a rule's window, cleared
     * by populateListView and resetParams, and handed to BookingArrayAdapter when it is built.
     */
    protected boolean isSystemLocked;
    /**
     * Rebuilt on each populateListView call, with one item per row that has an "hour" key.
     */
    private CopyOnWriteArrayList<SectionListItem> mActivitiesArray;
    private AppPreference mAppPreference;
    private ListView mListView;
    protected Bundle mSavedInstance;
    private SectionedListAdapter sectionAdapter;
    /**
     * Weekday index from the arguments, sent as week_day and used as selectedDay + 1 into the
     * DateFormatSymbols weekdays, where index 1 is Sunday, so 0 maps to Sunday and 6 to Saturday.
     */
    private int selectedDay;
    private AlertView systemAlertView;
    private String token;
    private MarqueeTextView tvHeaderTitle;
    /**
     * Set true on the UI thread just before an online result is shown and reset to false at the
     * end of onPrePostExecute; doInBackground reads it when deciding on the offline fallback.
     */
    boolean haveData = false;

    /**
     * Packs the five values into the fragment arguments under the keys that onCreateView and
     * setupRequest read back, so they survive the system recreating the fragment.
     */
    public static BookingListFragment newInstance(
            String location, String title, int selectedDay, int dayPosition, String token) {
        BookingListFragment mInstance = new BookingListFragment();

        Bundle args = new Bundle();
        args.putString("location", location);
        args.putString("title", title);
        args.putInt("selectedDay", selectedDay);
        args.putInt("dayPosition", dayPosition);
        args.putString(UserData.KEY_TOKEN, token);
        mInstance.setArguments(args);
        return mInstance;
    }

    /**
     * True when the "skip_login" preference holds any non-empty value, whatever that value is.
     */
    private boolean isSkippedInForYouLogin() {
        if (Utils.isNotEmpty(AppPreference.getInstance(mContext).getString("skip_login"))) {
            return true;
        }
        return false;
    }

    /**
     * Counts the user as signed in when the "auth_success" preference, which getIn4UToken also
     * returns, is non-empty.
     */
    private boolean isAuthenticatedInForYouLogin() {
        if (Utils.isNotEmpty(getIn4UToken())) {
            return true;
        }
        return false;
    }

    private String getIn4UToken() {
        return AppPreference.getInstance(mContext).getString("auth_success");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity backs the database helper, the navigation intents and every
        // runOnUiThread post in this class.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        Logger.onChannel(Channel.DEBUG, "# onCreateView() " + this.getClass().getSimpleName());
        mSavedInstance = savedInstanceState;
        mLayoutInflater = inflater;
        mContext = mLayoutInflater.getContext();
        final View view = mLayoutInflater.inflate(R.layout.booking_list_view_layout, container, false);

        // Title variables set
        default_location = getArguments().getString("location");
        title = getArguments().getString("title");
        selectedDay = getArguments().getInt("selectedDay");
        dayPosition = getArguments().getInt("dayPosition");
        token = getArguments().getString(UserData.KEY_TOKEN);
        mAppPreference = AppPreference.getInstance(mContext);
        // Falls back to the session token when the arguments carry none; setupRequest repeats this
        // check on every request.
        if (Utils.isEmpty(token) && MIAAuthenticationService.getInstance().session.hasToken())
            token = MIAAuthenticationService.getInstance().session.getToken();


        // The helper comes from the attached activity, so onAttach must have run before this view
        // is built.
        mDatabaseHelper = SQLiteHelper.getInstance(mActivity);

        // check for internet connection
        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }

        MemCacheableImageView iv = (MemCacheableImageView) view.findViewById(R.id.background_container);

        // set activity background image
        if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
            iv.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
        } else {
            iv.loadImage(IPConstants.getKeySafely("main_bg"), true, null);
        }
        iv.setScaleType(SCALE_CENTER_CROP);
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // Stamps the current date and time as the last-updated label, cancels any running task,
        // resets the loading flags and starts a fresh request; any exception is only printed,
        // leaving the list as it was.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    String label = DateUtils.formatDateTime(mContext.getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    genericLoad = true;
                    // Refresh the screen here
                    if (mBookingTask != null) {
                        mBookingTask.cancel(true);
                        mBookingTask = null;
                    }

                    resetParams();
                    mBookingTask = new BookingRestAsyncTask(genericLoad);
                    mBookingTask.run(mBookingTask.setupRequest());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mListView = mPullRefreshListView.getRefreshableView();

        mListView.setHeaderDividersEnabled(false);
        // turn off scrolling cache
        mListView.setScrollingCacheEnabled(false);

        mListView.setSelector(R.drawable.list_selector);


        // inflate the table header
        LinearLayout tableHeaderLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.cc_table_header, null);
        tvHeaderTitle = (MarqueeTextView) tableHeaderLayout.findViewById(R.id.table_title_header);
        // set bg of table header
        if (IPConstants.app_settings.containsKey("app_has_header") && (IPConstants.getKeySafely("app_has_header")
                .equalsIgnoreCase("yes"))) {
            if (IPConstants.app_settings.containsKey("app_has_custom_header") && (IPConstants.getKeySafely("app_has_custom_header")
                    .equalsIgnoreCase("yes"))) {
                tableHeaderLayout = CustomTableHeader.setBackGroundOfTableHeader(mActivity, tableHeaderLayout, "scheduler");
            } else {
                tableHeaderLayout = CustomTableHeader.setBackGroundOfTableHeader(mActivity, tableHeaderLayout, null);
            }
            mListView.addHeaderView(tableHeaderLayout, null, false);
        } else {
            // Without a header the view is hidden; the removal is wrapped because this view was
            // never added to the list.
            tableHeaderLayout.setVisibility(View.GONE);
            try {
                mListView.removeHeaderView(tableHeaderLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // set header title
        setHeaderTitle();

        // alert view
        systemAlertView = (AlertView) CustomTableHeader.alignTableHeader(tableHeaderLayout, tvHeaderTitle)
                .findViewById(R.id.system_alert);
        systemAlertView.setVisibility(View.GONE);
        inForYouAlertView = (AlertView) view.findViewById(R.id.skipped_inforyou_alert_view);
        if (inForYouAlertView != null) {
            // The sign-in prompt appears only when this login is configured, the user chose to
            // skip it and no token is stored; both the button and the whole alert open the login
            // screen.
            if (hasInForYouLogin() && isSkippedInForYouLogin() && !isAuthenticatedInForYouLogin()) {
                inForYouAlertView.setAlertMessage(getString(R.string.skip_login_message));
                inForYouAlertView.setButton("inforyou_login", R.string.login_btn_text);
                inForYouAlertView.findViewById(R.id.btn).setClickable(true);
                inForYouAlertView.findViewById(R.id.btn).setOnClickListener(loginListener);
                inForYouAlertView.setOnClickListener(loginListener);
                inForYouAlertView.hideIcon();
                systemAlertView.setVisibility(View.GONE);
            } else {
                inForYouAlertView.setVisibility(View.GONE);
            }
        }

        // The error view starts hidden; handleExceptions and the retry button toggle it later.
        offlineBody = (ErrorView) view.findViewById(R.id.eView);
        offlineBody.setVisibility(View.GONE);

        tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);

        // Retry hides the error view, shows the progress dialog if one exists, re-checks the
        // network and starts a new request; unlike pull-to-refresh it does not call resetParams.
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    genericLoad = true;
                    ptrTriggered = false;
                    if (offlineBody != null) {
                        offlineBody.setVisibility(View.GONE);
                    }

                    if (loadingDialog != null)
                        showProgressDialog();

                    if (haveNetConnection()) {
                        haveNet = true;
                    } else {
                        haveNet = false;
                    }

                    if (mBookingTask != null) {
                        mBookingTask.cancel(true);
                    }

                    mBookingTask = new BookingRestAsyncTask(genericLoad);
                    mBookingTask.run(mBookingTask.setupRequest());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // set row space
        int cellSpace;
        // Row spacing in pixels comes from settings with a default of 1; a spacing above 1 also
        // scrolls the list by that amount.
        if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
            cellSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));
        } else {
            cellSpace = 1;
        }
        // A value of "clear", or no setting at all, gives a transparent divider; any other value
        // goes through ColorParser.
        if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
            if (IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase("clear")) {
                ColorDrawable dr = new ColorDrawable(Color.TRANSPARENT);
                mListView.setDivider(dr);
            } else {
                ColorDrawable divider = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_table_row_separator_color")));
                mListView.setDivider(divider);
            }
        } else {
            ColorDrawable dr = new ColorDrawable(Color.TRANSPARENT);
            mListView.setDivider(dr);
        }
        mListView.setDividerHeight(cellSpace);
        if (cellSpace > 1)
            mListView.scrollBy(0, cellSpace);

        FrameLayout listContainer = (FrameLayout) view.findViewById(R.id.list_container);
        // The list container sits below the sign-in alert and above the ad container.
        RelativeLayout.LayoutParams listParams = new android.widget.RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.BELOW, R.id.skipped_inforyou_alert_view);
        listParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

        // Full-width mode removes margins and padding; otherwise margins are 10 px on every side
        // and padding is 1, 1, 1, 5 (left, top, right, bottom).
        if (IPConstants.getKeySafely("app_std_table_full_width") != null && IPConstants.getKeySafely("app_std_table_full_width").
                equalsIgnoreCase("yes")) {
            listParams.setMargins(0, 0, 0, 0);
            mListView.setPadding(0, 0, 0, 0);
        } else {
            listParams.setMargins(10, 10, 10, 10);
            mListView.setPadding(1, 1, 1, 5);
        }
        listContainer.setLayoutParams(listParams);

        // The boxed background is drawn only when the full-width setting exists and is not "yes";
        // a missing setting leaves the list transparent even though the 10 px margins above were
        // applied.
        if (IPConstants.getKeySafely("app_std_table_full_width") != null
                && !IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {

            int strokeColor = (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) ?
                    Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            int fillColor = (IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase("clear")) ?
                    Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));
            // A missing or unparseable radius falls back to 0, giving square corners; the drawable
            // uses the "round_top" shape with a 2-pixel stroke.
            float cornerRadius;
            String cornerRadiusStr = IPConstants.getKeySafely("app_std_border_radius");
            try {
                cornerRadius = Float.parseFloat(cornerRadiusStr);
            } catch (Exception e) {
                cornerRadius = 0;
            }
            int strokeWidth = 2;
                GradientDrawable layoutBackground = CustomGradientDrawable.getShapedDrawable(cornerRadius, fillColor, 
            strokeColor,strokeWidth,"round_top");
            mListView.setBackgroundDrawable(layoutBackground);
        } else {
            mListView.setBackgroundColor(Color.TRANSPARENT);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter row id is narrowed to int and passed to getUniqueId. Only a
                // non-empty result opens the detail screen, which receives the weekday name,
                // location, day position and token. Any exception, including a selectedDay that
                // puts the index outside the weekday array, is printed and the tap is ignored.
                int IDS = NumberUtils.safeLongToInt(id);
                String uniqueID;
                try {
                    String[] days = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
                    String day = days[selectedDay + 1];
                    day = Utils.capitalizeFirstLetter(day);

                    uniqueID = getUniqueId(IDS);
                    Log("IDs: " + IDS + " unique ID: " + uniqueID);

                    if (Utils.isNotEmpty(uniqueID)) {
                        Intent intent = new Intent(mActivity, BookingDetailActivity.class);
                        intent.putExtra("uniqueid", uniqueID);
                        intent.putExtra("full_detail", true);
                        intent.putExtra("dayOfWeek", day);
                        // selectedDay travels as a String here, while dayPosition stays an int.
                        intent.putExtra("selectedDay", "" + selectedDay);
                        intent.putExtra("defaultLocation", default_location);
                        intent.putExtra("dayPosition", dayPosition);
                        intent.putExtra(UserData.KEY_TOKEN, token);
                        intent.putExtra("isChild", true);

                        startActivity(intent);
                    }
                } catch (ItemNotFoundException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The online start hides the list and marks loading before the task runs, so a second
        // trigger while isDataLoading is true does nothing; the offline start fills the list from
        // the database at once.
        if (haveNet) {
            genericLoad = true;
            if (genericLoad && !isDataLoading) {
                if (mBookingTask != null)
                    mBookingTask.cancel(true);

                mListView.setVisibility(View.GONE);
                isDataLoading = true;
                mBookingTask = new BookingRestAsyncTask(!genericLoad);
                mBookingTask.run(mBookingTask.setupRequest());
            }
        } else {
            offlineListView();
        }

        //Advertisement
        adLayout = (RelativeLayout) view.findViewById(R.id.adsdkContent);
        
        return view;
    }

    /**
     * Scans every stored location and keeps the name of the last row whose uniqueid matches
     * default_location, ignoring case; with no match the title stays empty. The styling steps then
     * apply uppercase or first-letter capitalisation, an optional font and size, colour and
     * gravity. An exception in any step skips the steps after it.
     */
    private void setHeaderTitle() {
        String locName = "";
        Cursor locationCy = mDatabaseHelper.getLocations();
        locationCy.moveToFirst();
        while (!locationCy.isAfterLast()) {
            // The preference fallback runs inside the loop, so it applies only when the locations
            // cursor has at least one row.
            if (Utils.isEmpty(default_location))
                default_location = mAppPreference.getString("default_location_id");
            if (locationCy.getString(locationCy.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                locName = locationCy.getString(locationCy.getColumnIndex("name"));
            }
            locationCy.moveToNext();
        }
        // The cursor is handed to Utils.manageCursor once the scan ends.
        Utils.manageCursor(locationCy);

        if (locName == null || locName.length() < 0) {
            locName = "";
        }
        try {
            if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")) {
                if (IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
                    tvHeaderTitle.setText(locName.toUpperCase(Locale.getDefault()));
                else
                    tvHeaderTitle.setText(Utils.capitalizeFirstLetters(locName));
            } else {
                tvHeaderTitle.setText(Utils.capitalizeFirstLetters(locName));
            }
            if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
                Typeface typeface = FontManager.getInstance(mContext)
                        .getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
                tvHeaderTitle.setTypeface(typeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_title_header_size")) {
                tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size")));

            } 
            tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_header_color")));
            tvHeaderTitle.setGravity(getHeaderTitleGravity(IPConstants.app_settings.get("app_std_title_header_alignment_location_home")));
            // The same gravity is applied to the text inside the view and to the view inside its
            // LinearLayout parent.
            LinearLayout.LayoutParams headerTitleParam = (LinearLayout.LayoutParams) tvHeaderTitle.getLayoutParams();
            headerTitleParam.gravity = getHeaderTitleGravity(IPConstants.app_settings.get("app_std_title_header_alignment_location_home"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an alignment name, ignoring case, to Gravity flags; null, empty or unknown names keep
     * CENTER. Each check is independent, but the names are distinct, so at most one matches:
     * "Right_Top" gives TOP | RIGHT.
     */
    private int getHeaderTitleGravity(String headerTitleAlignment) {
        int align = Gravity.CENTER;
        if (headerTitleAlignment != null && headerTitleAlignment.length() > 0
                && headerTitleAlignment.compareToIgnoreCase("left_center") == 0) {
            align = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        }

        if (headerTitleAlignment != null && headerTitleAlignment.length() > 0
                && headerTitleAlignment.compareToIgnoreCase("right_center") == 0) {
            align = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }
        if (headerTitleAlignment != null && headerTitleAlignment.length() > 0
                && headerTitleAlignment.compareToIgnoreCase("left_top") == 0) {
            align = Gravity.TOP | Gravity.LEFT;
        }

        if (headerTitleAlignment != null && headerTitleAlignment.length() > 0
                && headerTitleAlignment.compareToIgnoreCase("left_bottom") == 0) {
            align = Gravity.BOTTOM | Gravity.LEFT;
        }


        if (headerTitleAlignment != null && headerTitleAlignment.length() > 0
                && headerTitleAlignment.compareToIgnoreCase("right_top") == 0) {
            align = Gravity.TOP | Gravity.RIGHT;
        }

        if (headerTitleAlignment != null && headerTitleAlignment.length() > 0
                && headerTitleAlignment.compareToIgnoreCase("right_bottom") == 0) {
            align = Gravity.BOTTOM | Gravity.RIGHT;
        }
        return align;
    }

    /**
     * Merges two row lists index by index. For each row of the second list it copies that row,
     * then puts the same-index row of the first list on top, so on a shared key the first list's
     * value wins. The first list must be at least as long as the second; parseBookingJSON adds one
     * row to each list per data element, so they match. Example: second {hour=9, name=Yoga} with
     * first {is_bookable=yes} gives {hour=9, name=Yoga, is_bookable=yes}.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mergeData(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingList,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbList) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        for (int r = 0; r < dbList.size(); r++) {
            ConcurrentHashMap<String, String> ele = new ConcurrentHashMap<String, String>();
            ConcurrentHashMap<String, String> bookingRow = bookingList.get(r);
            ConcurrentHashMap<String, String> dbRow = dbList.get(r);
            for (Map.Entry<String, String> pairs : dbRow.entrySet()) {
                ele.put(pairs.getKey(), pairs.getValue());
            }

            for (Map.Entry<String, String> pairs : bookingRow.entrySet()) {
                ele.put(pairs.getKey(), pairs.getValue());
            }

            data.add(ele);
        }
        return data;
    }

    /**
     * Reads the stored activities for the current location and weekday. A non-empty cursor is
     * converted and shown through the same populateListView path as online data. An empty one
     * hides the list and shows "nodata" when online or "nonet" when offline. If the query itself
     * throws, the method returns without changing the view.
     */
    @Override
    public void offlineListView() {
        haveNet = false;
        Cursor offDataSet;
        try {
            offDataSet = mDatabaseHelper.getActivitiesItemsVersioned(default_location, selectedDay);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            if (offDataSet != null && offDataSet.getCount() > 0) {
                mOfflineDataSet = converter(offDataSet);
                Log("OFFLINE ARRAY SIZE: " + mOfflineDataSet.size());
                populateListView(mOfflineDataSet);
                mListView.setAdapter(sectionAdapter);

                mListView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.GONE);
                if (haveNetConnection()) {
                    handleErrorInFragment("nodata");
                } else {
                    handleErrorInFragment("nonet");
                }

            }

            // The dialog is hidden here on success and again in the closing block, which also
            // passes the cursor to Utils.manageCursor.
            hideProgressDialog();
        } catch (Exception e) {
            try {
                e.printStackTrace();
                handleErrorInFragment("nodata");
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
        try {
            hideProgressDialog();
            Utils.manageCursor(offDataSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRowLayout() {
        return R.layout.booking_list_row;
    }

    @Override
    public int getHeaderRowLayout() {
        return R.layout.section_view;
    }

    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result, String istoday) {


        return null;
    }

    /**
     * Builds a section header row. Only "left" puts the icon at the left edge with the title to
     * its right; "center" and every other value put the icon at the right edge with the title to
     * its left. A null or empty gravity leaves both views only vertically centred.
     */
    @Override
    public View getSectionHeaderView(String gravity) {
        View headerview = mLayoutInflater.inflate((getHeaderRowLayout()), null);

        try {
            ImageView imageView;
            TextView tview;

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            try {

                imageView = (ImageView) headerview.findViewById(R.id.section_icon);
                tview = (TextView) headerview.findViewById(R.id.section_title);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block looks the views up again, so both are assigned even when the
                // try block threw.
                imageView = (ImageView) headerview.findViewById(R.id.section_icon);
                tview = (TextView) headerview.findViewById(R.id.section_title);

                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                textParams.addRule(RelativeLayout.CENTER_VERTICAL);
                iconParams.setMargins(5, 0, 5, 0);

                if (gravity != null && !gravity.equals("")) {
                    if (gravity.equals("left")) {
                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        textParams.addRule(RelativeLayout.RIGHT_OF, R.id.section_icon);
                    } else if (gravity.equals("center")) {
                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        textParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
                    } else {
                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        textParams.addRule(RelativeLayout.LEFT_OF, R.id.section_icon);
                    }
                }

                imageView.setLayoutParams(iconParams);
                tview.setLayoutParams(textParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return headerview;
    }

    /**
     * Hides the system alert unless showAlertMessage finds an active rule window. Each row holding
     * an "hour" key becomes a SectionListItem keyed by the pre-padded hour; rows without "hour"
     * are left out. The result is stored in sectionAdapter, which callers then set on the list;
     * after an exception sectionAdapter keeps its earlier value.
     */
    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) {
        try {
            if (!showAlertMessage(systemRulesData) && systemAlertView != null) {
                isSystemLocked = false;
                systemAlertView.setVisibility(View.GONE);
            }
            mActivitiesArray = new CopyOnWriteArrayList<SectionListItem>();
            boolean isBookable = false;

            for (ConcurrentHashMap<String, String> map : list) {
                for (Map.Entry<String, String> pairs : map.entrySet()) {
                    if (pairs.getKey().equals("hour")) {
                        mActivitiesArray.add(new SectionListItem(map, Utils.prePadHour(pairs.getValue())));
                    }
                }
            }

            // Booking mode is decided from the first row only: booking_active "yes" there makes
            // the section headers left-aligned; otherwise their gravity comes from settings,
            // defaulting to "right" when the setting is missing or empty.
            if (list.size() > 0 && list.get(0).containsKey("booking_active") && list.get(0).get("booking_active").equalsIgnoreCase("yes")) {
                isBookable = true;
            } else {
                isBookable = false;
            }

            if(!isBookable){
                Log("BOOKING OPTION IS NOT ACTIVE");
            }
            String gravity = "right";

            if (isBookable) {
                gravity = "left";
            } else {
                if (IPConstants.app_settings.containsKey("app_std_booking_section_header_gravity")) {
                    gravity = IPConstants.getKeySafely("app_std_booking_section_header_gravity");
                    if (Utils.isEmpty(gravity))
                        gravity = "right";
                } else {
                    gravity = "right";
                }
            }

            // The adapter receives the network state and isSystemLocked as plain values, so later
            // changes reach it only through another populateListView call.
            BookingArrayAdapter schedulerAdapter = new BookingArrayAdapter(mContext, getRowLayout(), mActivitiesArray, haveNetConnection(), isSystemLocked);
           
            sectionAdapter = new SectionedListAdapter(mLayoutInflater, "booking", gravity, schedulerAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wrapper AsyncTask for calling the booking REST API.
     */
    private class BookingRestAsyncTask extends AsyncTask {
        /**
         * Passes the hosting activity and false to the base task.
         */
        BookingRestAsyncTask(final boolean load) {
            super(mActivity, false);
        }

        /**
         * When online, fetches and parses the response and posts the merged rows to the UI thread.
         * It then writes the activity rows to the "app_planner" table, deletes the ids collected
         * under "deleted" and returns early. The offline fallback runs only when there is no
         * network or the online block throws, for example when parseBookingJSON returns null for
         * malformed JSON and the map lookup then fails.
         */
        @Override
        protected Void doInBackground(final String... params) {
            // credentials and tokens are masked before logging
            Log("BOOKING URL: " + String.valueOf(params[0]).replaceAll("(pwd|token)=[^&]*", "$1=***"));

            boolean restHasNoData = true;
            try {

                if (haveNet) {
                    try {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        String json = queryRESTurl(mActivity, params[0], offlineBody, loadingDialog);
                        map = parseBookingJSON(json);
                        // The DBDATA list of activity fields is held here as bookingList and the
                        // BOOKINGDATA list as dbList, so mergeData iterates the activity rows and
                        // lays the booking fields over them.
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingList =
                                (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) map.get("DBDATA");
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbList =
                                (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) map.get("BOOKINGDATA");
                        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mListDataSet = mergeData(dbList, bookingList);
                        if (mListDataSet != null) {
                            try {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Drops the result when a newer load cancelled this
                                            // task before the post ran.
                                            if (isCancelled()) return;
                                            haveData = true;
                                            onPrePostExecute(mListDataSet);
                                        }
                                    });
                                } else
                                    haveData = false;
                            } catch (Exception e) {
                                haveData = false;
                                e.printStackTrace();
                            }

                            // These stored rows are what offlineListView later reads back; the
                            // write happens after the UI post, so the screen can show data before
                            // it is saved.
                            mDatabaseHelper.createOrUpdate(bookingList, null, "app_planner", "NO");
                            mDatabaseHelper.deleteData(mDeleteSet, "app_planner");
                        } else {
                            haveData = false;
                        }
                        isDataLoading = false;
                        return null;

                    } catch (Exception e) {
                        e.printStackTrace();
                        restHasNoData = true;
                    }
                } else {
                    restHasNoData = false;
                }

                // Offline Functionality
                if (!haveNet || restHasNoData || !haveData) {
                    try {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    offlineListView();
                                    mPullRefreshListView.onRefreshComplete();
                                }
                            });
                        } else {
                            handleErrorInFragment("nodata");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isDataLoading = false;
            return null;
        }

        @Override
        protected void onPostExecute(final Void data) {
            super.onPostExecute(data);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) {
            if (list != null && list.size() > 0) {
                populateListView(list);
                mListView.setAdapter(sectionAdapter);
                mListView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.GONE);
                handleErrorInFragment("nodata");
            }
            mPullRefreshListView.onRefreshComplete();
            hideProgressDialog();
            haveData = false;
        }

        @Override
        public String setupRequest() {
            String url = "";
            token = getArguments().getString(UserData.KEY_TOKEN);
            if (Utils.isEmpty(token) && MIAAuthenticationService.getInstance().session.hasToken()) {
                token = MIAAuthenticationService.getInstance().session.getToken();
            }
            if (hasInForYouLogin()) {
                String userName = AppPreference.getInstance(mContext).getString("inforu_username");
                String userPassword = AppPreference.getInstance(mContext).getString("inforu_passwrod");
                String in4uToken = getIn4UToken();
                String customerId = mAppPreference.getString("customerid");
                if(Utils.isNotEmpty(userName) && Utils.isNotEmpty(userPassword) && Utils.isNotEmpty(in4uToken))
                    url = getBaseUrl("getplanner")
                        + "&location_id=" + default_location + "&week_day=" + selectedDay + "&in4u_token=" + in4uToken
                        + "&usr=" + encodeParam(userName) + "&pwd=" + encodeParam(userPassword)
                        + "&app_version=2";
                else 
                   url = getBaseUrl("getplanner")
                        + "&location_id=" + default_location + "&week_day=" + selectedDay + "&app_version=2" + "&anonymous=1";
                if (customerId != null) {
                    // Both login URLs end in a parameter value, so the separator is always added,
                    // for example "...&anonymous=1&customerid=42".
                    if (!url.endsWith("?"))
                        url += '&';
                    url += "customerid=" + customerId;
                }
            } else {
                 url = getBaseUrl("getplanner") + "&location_id=" + default_location
                        + "&week_day=" + selectedDay + "&token=" + token
                        + "&app_version=2";
            }
            // The mask also covers in4u_token because its name ends in "token=":
            // "...&in4u_token=abc&usr=x" is logged as "...&in4u_token=***&usr=x".
            Logger.onChannel(Channel.DEBUG, "# URL CALL : " + url.replaceAll("(pwd|token)=[^&]*", "$1=***"));
            return url;
        }
    }

    /**
     * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c"; every Java platform must support
     * UTF-8, so the raw-value fallback is not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public int getDeviceHeight() {
        // A fixed 0 is returned instead of a measured height.
        return 0;
    }

    @Override
    public void Log(final String string) {
        Logger.onChannel(Channel.DEBUG, string);
    }

    // system alert

    private boolean isSystemPaused(ConcurrentHashMap<String, String> rulesItem) {
        // The window check is delegated to TimeDateUtils with the rule's raw start_time and
        // stop_time strings.
        String startTime = rulesItem.get("start_time");
        String endTime = rulesItem.get("stop_time");
        return TimeDateUtils.isInsideThisTimeWindow(startTime, endTime);
    }

    /**
     * Looks only at the first rule, which needs more than one entry and both time keys. Inside the
     * window it sets the field isSystemLocked, shows both times in the alert and returns true.
     * Otherwise it returns the local of the same name, which is always false, and leaves the field
     * and the alert untouched.
     */
    private boolean showAlertMessage(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> systemRulesData) {

        boolean isSystemLocked = false;
        if (systemRulesData != null && systemRulesData.size() > 0) {
            ConcurrentHashMap<String, String> ruleItem = systemRulesData.get(0);
            if (ruleItem != null) {
                if (ruleItem.size() > 1) {
                    if (ruleItem.containsKey("start_time") && ruleItem.containsKey("stop_time")) {

                        if (isSystemPaused(ruleItem)) {
                            this.isSystemLocked = true;
                            systemAlertView.setAlertMessage(getString(R.string.booking_system_alert_msg, ruleItem.get("start_time"), ruleItem.get("stop_time")));
                            systemAlertView.setVisibility(View.VISIBLE);
                            return this.isSystemLocked;
                        }
                    }
                }
            }
        }

        return isSystemLocked;
    }

    /**
     * Replaced by each parseBookingJSON call and read by populateListView; it starts empty, so a
     * first offline load shows no alert.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> systemRulesData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    /**
     * Walks the top-level keys. Each "rules" object becomes a flat string map, and each "data"
     * element is split into an activity map and a booking map. "adv_settings" fills adMap, "next"
     * sets nextDataUrl, and "deleted" refills mDeleteSet unless loadMore is set. Any parsing error
     * makes it return null.
     */
    public HashMap<String, Object> parseBookingJSON(String json) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        systemRulesData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String keyStr = iter.next();
                if (keyStr.equalsIgnoreCase("rules")) {
                    JSONObject jsonObj1 = jsonObject.getJSONObject(keyStr);
                    Iterator<String> iterator1 = jsonObj1.keys();
                    while (iterator1.hasNext()) {
                        String key = iterator1.next();
                        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
                        JSONObject innerObj = jsonObj1.getJSONObject(key);
                        Iterator<String> iterator2 = innerObj.keys();
                        while (iterator2.hasNext()) {
                            String key2 = iterator2.next();
                            map.put(key2, innerObj.optString(key2));
                        }
                        systemRulesData.add(map);
                    }
                } else if (keyStr.equalsIgnoreCase("data")) {
                    JSONArray dataArray = jsonObject.getJSONArray(keyStr);
                    for (int k = 0; k < dataArray.length(); k++) {
                        JSONObject nestObj = dataArray.getJSONObject(k);
                        Iterator<String> iterator1 = nestObj.keys();
                        ConcurrentHashMap<String, String> dbMap = new ConcurrentHashMap<String, String>();
                        ConcurrentHashMap<String, String> bookingMap = new ConcurrentHashMap<String, String>();

                        while (iterator1.hasNext()) {
                            String key = iterator1.next();

                            // is_bookable and booking_options go into the booking map; every other
                            // key is copied to the activity map as a string.
                            if (key.equalsIgnoreCase("booking_options") || key.equalsIgnoreCase("is_bookable")) {
                                // Whichever order the two keys arrive in, an is_bookable other
                                // than "1" leaves is_bookable "no" with the listed status fields
                                // blank. A value of "1" adds nothing, so booking_options then
                                // fills the map and sets is_bookable "yes". The first branch
                                // always marks the activity row booking_active "yes";
                                // booking_options does so only when it has at least one key.
                                if (key.equals("is_bookable")) {
                                    String isBookable = nestObj.optString(key);
                                    if(!isBookable.equals("1")){
                                        bookingMap.put("is_bookable", "no");
                                        bookingMap.put("available", "");
                                        bookingMap.put("booked", "");
                                        bookingMap.put("queue", "");
                                        bookingMap.put("booking_id", "");
                                        bookingMap.put("closed", "");
                                        bookingMap.put("user_status", "");
                                        bookingMap.put("checked_in", "");
                                        bookingMap.put("user_can_checkin", "");
                                        dbMap.put("booking_active", "yes");
                                    }
                                } else if (key.equalsIgnoreCase("booking_options") && !bookingMap.containsKey("is_bookable")) {
                                    JSONObject innerObj = nestObj.getJSONObject(key);
                                    Iterator<String> iter1 = innerObj.keys();
                                    while (iter1.hasNext()) {
                                        String mkey = iter1.next();
                                        bookingMap.put(mkey, innerObj.optString(mkey));
                                        bookingMap.put("is_bookable", "yes");
                                        dbMap.put("booking_active", "yes");
                                    }
                                } 
                            } else {
                                dbMap.put(key, nestObj.optString(key));
                            }
                        }

                        // Every activity row is tagged with the current location id, and each data
                        // element adds exactly one row to both lists, keeping them index-aligned
                        // for mergeData.
                        dbMap.put("location_id", default_location);
                        dbList.add(dbMap);
                        bookingList.add(bookingMap);
                    }
                } else if (keyStr.equals("adv_settings")) {
                    JSONObject advJson = jsonObject.getJSONObject(keyStr);
                    Iterator<String> adKeys = advJson.keys();
                    while (adKeys.hasNext()) {
                        String key = adKeys.next();
                        String value = advJson.optString(key);
                        if (Utils.isEmpty(value)) {
                            adMap.put(key, "");
                        } else {
                            adMap.put(key, value);
                        }
                    }
                } else if (keyStr.equals("next")) {
                    nextDataUrl = jsonObject.get(keyStr).toString();
                } else if (!loadMore && keyStr.equalsIgnoreCase("deleted")) {
                    if (mDeleteSet != null)
                        mDeleteSet.clear();

                    JSONArray deleteArray = jsonObject.getJSONArray(keyStr);
                    for (int k = 0; k < deleteArray.length(); k++) {
                        String uid = deleteArray.optString(k);
                        mDeleteSet.add(uid);
                    }
                }
            }

            // Ten or more rows plus a next URL other than "EOF" enable loadMore: 10 rows with a
            // next URL give true, while 9 rows give false.
            sizeLimit = dbList.size();
            if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                loadMore = true;
                ptrTriggered = false;
            } else {
                loadMore = false;
            }

            // mOnlineDataSet gets a fresh list holding the same row maps as dbList.
            mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
            for (ConcurrentHashMap<String, String> concurrentHashMap : dbList) {
                mOnlineDataSet.add(concurrentHashMap);
            }

            Log("ONLINE ARRAY SIZE: " + mOnlineDataSet.size());
            result.put("DBDATA", dbList);
            result.put("BOOKINGDATA", bookingList);

            // adBools is recomputed from adMap after each parse.
            adBools = getAdBooleans(adMap);

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public void startActivityByPush(Class fragmentClass) {

    }

    @Override
    public void setVariablesForDataSets() {

    }

    public String getTitle() {
        return title;
    }


    @Override
    public void onDestroy() {
        // Cancels any running request and releases the ad manager and ad view before the base
        // class tears down.
        if (mBookingTask != null) {
            mBookingTask.cancel(true);
        }
        if (mManager != null) {
            mManager.release();
        }
        if (mAdView != null) {
            mAdView.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean haveNetConnection() {
        // Reads mContext, which onCreateView sets from the inflater.
        return Utils.haveNetConnection(mContext);
    }

    @Override
    public void resetParams() {
        // Prepares a pull-to-refresh reload: clears the lock flag, hides the dialog, re-checks the
        // network, clears push extras and marks the load as pull-triggered and in progress.
        isSystemLocked = false;
        hideProgressDialog();
        if (haveNetConnection()) {
            haveNet = true;
        } else {
            haveNet = false;
        }
        removePushExtras();
        ptrTriggered = true;
        isDataLoading = true;
    }

    void handleErrorInFragment(final String errorText) {
        // Moves the error display onto the UI thread so background code can call it; does nothing
        // once the activity reference is null.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleExceptions(mListView, offlineBody, loadingDialog, errorText);
                }
            });
        }
    }

    /**
     * Opens the class that LoginRouter picks, carrying the current intent's extras plus the
     * fromInside and needOnlyToken flags; a null view, activity or intent skips navigation.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v != null && mActivity != null && mActivity.getIntent() != null) {
		    Intent in = new Intent(mActivity, new LoginRouter().getLoginClass());
		    in.putExtras(mActivity.getIntent());
		    in.putExtra("fromInside", true);
		    in.putExtra("needOnlyToken", true);
		    startActivity(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public boolean hasInForYouLogin() {
        // The configuration check is delegated to InforYouLoginHelper.
        return InforYouLoginHelper.hasInForYouLogin();
    }
}
