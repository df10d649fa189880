/*
 * Shows the booking entry screen: a box with the current location's name, address and city, plus
 * seven day rows that open either the booking pager or a login screen for the chosen day. On
 * create and on every resume, a LocationsTask fetches locations near the GPS position, stores them
 * in the "app_locations" table and then, on the UI thread, picks or shows the default location;
 * internal links show the location id passed in the intent instead. When hasInForYouLogin() holds,
 * a session check at creation may start a silent re-login with stored credentials or clear the
 * stored session. The shared isDataLoading flag keeps day rows and the change-location popup inert
 * while a fetch runs, and a static reference lets other screens reach the live instance.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingDaySelectionActivity extends ZenteTixListActivity {

    /**
     * Id of the location shown in the box and passed on to booking. It starts from the
     * "default_location_id" preference, is replaced by the intent's "location_id" for internal
     * links, and is re-read from preferences when the popup closes or onFakeRestart runs.
     */
    private String default_location;
    /**
     * Set to true only by onCreateContentView and the retry handler. The LocationsTask constructor
     * argument does not feed it. onPrePostExecute reads it to decide whether to show the offline
     * toast and whether to hide offlineBody.
     */
    private boolean genericLoadStatus;
    private LinearLayout locationDetailPBar;
    private LinearLayout locationDetailLayout;
    private TextView tvSubtitle, tvTitle, tvLoadingLocation, tvCity;
    /**
     * At most one fetch is tracked at a time: every place that starts a LocationsTask first
     * cancels the previous one, whose UI callback then drops its result through the isCancelled
     * check.
     */
    private LocationsTask locationsTask;
    /**
     * Debounce flag for the day rows. A click sets it, and a timer clears it 1.5 s later;
     * onPseudoRestart can also clear it early.
     */
    private boolean isButtonClicked = false;
    private LoginAuthTask authTask;
    private AuthInForYouTask taskAuthInforYou;
    private boolean isInternalLink;
    private LogoutTask taskLogout;
    /**
     * Session token forwarded to the next screen. It comes from the intent extra, or from the
     * authentication service session when the extra is empty.
     */
    private String token;
    private LinearLayout changeClubLayout;
    /**
     * Non-null while the change-location popup is open. The click listener refuses to open a
     * second popup, and onDismiss sets it back to null.
     */
    private ChangeLocationPopup popup;
    private View bookingView;
    private AwesomeTextView cityIcon;
    private SpinnerView pBarOnLocationDetail;
    /**
     * The most recently created instance, exposed through getBookingDaySelectionActivity.
     * onDestroy clears it only if it still points at the instance being destroyed, so a newer
     * screen's reference survives an older one's teardown.
     */
    private static BookingDaySelectionActivity bookingActivity;
    protected Button logout;

    /**
     * Shared by the marker icon, the "choose club" label and the surrounding layout. The popup
     * opens only when no fetch is running, no popup is already open, the activity is available,
     * and "app_locations" holds more than one row; with a single location, taps do nothing.
     */
    private View.OnClickListener changeClubListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!isDataLoading) {
                if (popup == null && getActivity() != null && mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                    showPopup(BookingDaySelectionActivity.this);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.onChannel(Channel.DEBUG, "# onCreate() " + this.getClass().getSimpleName());
        // bookingView keeps the inflated content. Later lookups of the scroll container, detail
        // container and location progress views go through it rather than through the activity.
        bookingView = setContentView(R.layout.booking_day_selection_view_layout2, R.id.booking_day_main_scroll_container);
        // Published before any task starts, so other screens can reach this instance while it
        // loads.
        bookingActivity = this;
        default_location = mAppPreference.getString("default_location_id");
        // If the extra is missing and the lookup yields null, String.valueOf gives "null", which
        // Boolean.parseBoolean turns into false. Only a value reading "true", in any case, enables
        // the internal-link path.
        isInternalLink = Boolean.parseBoolean(String.valueOf(Utils.getBundleValue(getIntent(), "isInternalLink")));
        if (isInternalLink) {
            // For internal links, the location comes from the intent and is not written to
            // preferences, so it affects only this screen.
            default_location = getIntent().getStringExtra("location_id");
        }
        token = getIntent().getStringExtra(UserData.KEY_TOKEN);
        // Falls back to the authentication service's session token only when the intent carries
        // none. If neither has one, token stays empty and is still forwarded.
        if (Utils.isEmpty(token)) {
            if (MIAAuthenticationService.getInstance().session.hasToken()) {
                token = MIAAuthenticationService.getInstance().session.getToken();
            }
        }
        gps = new GPSTracker(getActivity());
        // "fromParent" also drives getActivity: "yes" means the screen is hosted in a tab group,
        // and "no" only hides the soft keyboard here.
        if (getIntent().hasExtra("fromParent")) {
            if (getIntent().getStringExtra("fromParent").equalsIgnoreCase("no")) {
                Utils.hideSoftKeyboard(this.getActivity());
            }
        }
        hideAd();
        HashMapUtils.printObjectMap(Utils.getBundleValues(this));
        // The session check runs before the content is built, so its background request overlaps
        // the location fetch started in onCreateContentView.
        if (hasInForYouLogin()) {
            executeSessionChecking();
        }
        // Builds the whole view and starts the first location load. Everything below relies on the
        // fields set above, especially isInternalLink and default_location.
        onCreateContentView();
    }


    @Override
    public void onCreateContentView() {
        try {
            // The progress dialog is shown only if the base class has already created
            // loadingDialog; otherwise no dialog appears during the first load.
            if (loadingDialog != null)
                this.showProgressDialog();
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            if (SettingsManager.getInstance().containsKey("app_custom_booking_activities_bg")) {
                bgContainer.loadImage(SettingsManager.getInstance().get("app_custom_booking_activities_bg"), true, null);
            }
            bgContainer.setScaleType(SCALE_CENTER_CROP);

            // Retry from the offline view. With a connection, it hides the offline body and either
            // redraws the stored location (internal links) or restarts the fetch with
            // genericLoadStatus true. Without a connection, it only records haveNet = false and
            // the offline view stays.
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (haveNetConnection()) {
                        haveNet = true;
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        hideProgressDialog();
                        genericLoadStatus = true;
                        if (isInternalLink) {
                            displayLocationDetail();
                        } else {
                            if (locationsTask != null) {
                                locationsTask.cancel(true);
                            }
                            isDataLoading = true;
                            locationsTask = new LocationsTask(genericLoadStatus);
                            locationsTask.run(locationsTask.setupRequest());
                        }
                    } else {
                        haveNet = false;
                    }
                }
            });

            mPullRefreshListView.setVisibility(View.GONE);
            // Every colour setting follows the same rule: the word "clear", in any case, maps to
            // Color.TRANSPARENT, and any other value goes through ColorParser. For example,
            // "clear" gives 0x00000000.
            int todayBg = (SettingsManager.getInstance().get("app_std_booking_today_button_bg_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_today_button_bg_color"));
            int tomorrowBg = (SettingsManager.getInstance().get("app_std_booking_tomorrow_button_bg_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_tomorrow_button_bg_color"));
            int dayBg = (SettingsManager.getInstance().get("app_std_booking_day_button_bg_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_day_button_bg_color"));

            int todayBgBorder = (SettingsManager.getInstance().get("app_std_booking_today_button_border_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_today_button_border_color"));
            int tomorrowBgBorder = (SettingsManager.getInstance().get("app_std_booking_tomorrow_button_border_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_tomorrow_button_border_color"));
            int dayBgBorder = (SettingsManager.getInstance().get("app_std_booking_day_button_border_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_day_button_border_color"));

            int todayFontColor = (SettingsManager.getInstance().get("app_std_booking_today_button_text_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_today_button_text_color"));
            int tomorrowFontColor = (SettingsManager.getInstance().get("app_std_booking_tomorrow_button_text_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_tomorrow_button_text_color"));
            int dayFontColor = (SettingsManager.getInstance().get("app_std_booking_day_button_text_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_day_button_text_color"));

            // Radii are parsed as integers. A non-numeric setting throws NumberFormatException,
            // which the catch at the end of this method swallows, so no day rows are built and no
            // fetch is started.
            int borderRadius = Integer.parseInt(SettingsManager.getInstance().get("app_std_booking_border_radius"));
            int buttonBorderRadius = Integer.parseInt(SettingsManager.getInstance().get("app_std_booking_button_border_radius"));
            int bgBox = (SettingsManager.getInstance().get("app_std_box_bg_color").equalsIgnoreCase("clear")) ? Color.TRANSPARENT : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_box_bg_color"));
            // Converts a 0..1 alpha setting to 0..255. For example, "0.5" gives 127.5, which
            // rounds to 128; "1" gives 255.
            int alphaBox = java.lang.Math.round(Float.parseFloat(SettingsManager.getInstance().get("app_std_box_bg_alpha")) * 255.0f);

            // Text sizes fall back to 16, 14 and 9 when the keys are absent. A present but
            // non-numeric value throws NumberFormatException and ends the setup as above.
            float titleBoxSize = SettingsManager.getInstance().containsKey("app_std_title_box_size")
                    ? Float.parseFloat(SettingsManager.getInstance().get("app_std_title_box_size"))
                    : 16.0F;
            float subtitleBoxSize = SettingsManager.getInstance().containsKey("app_std_subtitle_box_size")
                    ? Float.parseFloat(SettingsManager.getInstance().get("app_std_subtitle_box_size"))
                    : 14.0F;
            float labelBoxSize = SettingsManager.getInstance().containsKey("app_std_label_box_size")
                    ? Float.parseFloat(SettingsManager.getInstance().get("app_std_label_box_size"))
                    : 9.0F;

            int mainMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
            // Border flag passed to getShapedDrawable. With "app_std_box_full_width" set to "yes",
            // both the outer margins and this flag become 0, so the box spans the screen edge to
            // edge.
            int boxBorderFlag = 2;

            if (SettingsManager.getInstance().get("app_std_box_full_width").equalsIgnoreCase("yes")) {
                mainMargin = 0;
                boxBorderFlag = 0;
            }

            // The scroll container is re-anchored below the header with the computed margins on
            // all four sides.
            ScrollView scGeneric = (ScrollView) bookingView.findViewById(R.id.booking_day_main_scroll_container);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rlp.setMargins(mainMargin, mainMargin, mainMargin, mainMargin);
            rlp.addRule(RelativeLayout.BELOW, R.id.header_container);
            scGeneric.setLayoutParams(rlp);

            LinearLayout detailContainer = (LinearLayout) bookingView.findViewById(R.id.detail_container_day_selection);
            RelativeLayout detailCo = (RelativeLayout) this.findViewById(R.id.placeDetail);
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) detailCo.getLayoutParams();
            lParams.setMargins(mainMargin, mainMargin, mainMargin, mainMargin);
            detailCo.setLayoutParams(lParams);

            // Box background: the configured radius and colour with a gray border, alpha from
            // alphaBox, and the border flag chosen above.
            detailContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius, bgBox, Color.GRAY, alphaBox, 255, boxBorderFlag, null));

            locationDetailPBar = (LinearLayout) bookingView.findViewById(R.id.progressBar);
            pBarOnLocationDetail = (SpinnerView) bookingView.findViewById(R.id.pBarOnLocation);
            pBarOnLocationDetail.setIconColorByKey("app_booking_label_color");
            tvLoadingLocation = (TextView) bookingView.findViewById(R.id.idLocationLoad);
            tvLoadingLocation.setText(getString(R.string.location_loading_text));
            // Until a location is resolved, the spinner row is shown and the detail row is hidden;
            // onPrePostExecute or displayLocationDetail swaps them.
            locationDetailPBar.setVisibility(View.VISIBLE);
            locationDetailLayout = (LinearLayout) bookingView.findViewById(R.id.display_location_detail);
            locationDetailLayout.setVisibility(View.GONE);

            int defBgLoc = (SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg").equalsIgnoreCase("clear"))
                    ? Color.TRANSPARENT
                    : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg"));

            int pressedBgLoc = (SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg_onpress").equalsIgnoreCase("clear"))
                    ? Color.TRANSPARENT
                    : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_view_bg_onpress"));

            int fontColorTitle = (SettingsManager.getInstance().get("app_std_booking_choose_location_title_color").equalsIgnoreCase("clear"))
                    ? Color.TRANSPARENT
                    : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_title_color"));
            int fontColor = (SettingsManager.getInstance().get("app_std_booking_choose_location_subtitle_color").equalsIgnoreCase("clear"))
                    ? Color.TRANSPARENT
                    : ColorParser.parseColor(SettingsManager.getInstance().get("app_std_booking_choose_location_subtitle_color"));

            // The same drawable instance is set as background on both the detail row and the
            // spinner row.
            LayerDrawable padDwLoc = Utils.getCustomDrawable(this, defBgLoc, defBgLoc, Color.GRAY, 0.0f, 3.0f, 0.0f);

            locationDetailLayout.setBackgroundDrawable(padDwLoc);
            locationDetailPBar.setBackgroundDrawable(padDwLoc);

            tvTitle = (TextView) this.findViewById(R.id.tvPlaceName);
            tvTitle.setTextSize(titleBoxSize);
            tvTitle.setTextColor(fontColorTitle);

            tvSubtitle = (TextView) this.findViewById(R.id.tvAddress);
            tvSubtitle.setTextSize(subtitleBoxSize);
            tvSubtitle.setTextColor(fontColor);

            cityIcon = (AwesomeTextView) this.findViewById(R.id.tvIconPlace);
            cityIcon.setIconColor(fontColor);

            tvCity = (TextView) this.findViewById(R.id.tvCityName);
            tvCity.setTextSize(labelBoxSize);
            tvCity.setTextColor(fontColor);

            // The change-location controls are wired only for the normal path. For internal links
            // changeClubLayout stays null, which is why onPrePostExecute checks it before toggling
            // visibility.
            if (!isInternalLink) {
                changeClubLayout = (LinearLayout) detailCo.findViewById(R.id.changePlace);
                View bar = findViewById(R.id.bar);
                bar.setBackgroundColor(Color.GRAY);
                View selectPlace = detailCo.findViewById(R.id.selectPlaceTvs);
                AwesomeTextView tvIcon = (AwesomeTextView) selectPlace.findViewById(R.id.tvIconMarker);
                tvIcon.setIconByKey("icon_marker_location");
                tvIcon.setIconColor(fontColorTitle);
                tvIcon.setIconSize(24);
                tvIcon.setOnClickListener(changeClubListener);

                TextView tvClub = (TextView) selectPlace.findViewById(R.id.tvChangeClub);
                tvClub.setText(getString(R.string.choose) + "\n" + getString(R.string.club));
                tvClub.setTextSize(subtitleBoxSize);
                tvClub.setTextColor(fontColorTitle);
                tvClub.setOnClickListener(changeClubListener);

                // The change-location background is built from transparent and the on-press
                // colour, with a gray border.
                LayerDrawable padDwChange = Utils.getCustomDrawable(this, Color.TRANSPARENT, pressedBgLoc, Color.GRAY, 0.0f, 3.0f, 0.0f);

                changeClubLayout.setClickable(true);
                changeClubLayout.setBackgroundDrawable(padDwChange);
                changeClubLayout.setOnClickListener(changeClubListener);
            }

            // Rows and icons are 48 density-independent units high. For example, density 2.0 gives
            // 96 px and density 1.5 gives 72 px.
            density = getDensity();
            LayerDrawable defDayDrawable = Utils.getCustomDrawable(this, dayBg, dayBg, dayBgBorder, 0.0f, 3.0f, 0.0f);
            // The pressed look darkens the day background colour. These two drawables are shared
            // by every row from index 2 on.
            LayerDrawable pressedDayDrawable = Utils.getCustomDrawable(this, ClickableLayout.getDarkencolor(dayBg), ClickableLayout.getDarkencolor(dayBg), dayBgBorder, 0.0f, 3.0f, 0.0f);

            // The list must hold at least seven entries, because rows 0 to 6 read days.get(i). The
            // same list is passed as the "days" extra, so the next screen sees the labels shown
            // here.
            final ArrayList days = DateUtil.getDayList(mContext);
            final int margin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
            int margin_small = getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
            int margin_tiny = getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny);

            // One row per day of the coming week; the row id is the day index.
            for (int i = 0; i < 7; i++) {

                RelativeLayout button = new RelativeLayout(getActivity());
                // The row id equals the day index, and the click handler forwards v.getId() as
                // "selectedDay". Tapping the fourth row sends 3.
                button.setId(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (density * 48));
                lp.setMargins(0, margin_small, 0, 0);
                button.setLayoutParams(lp);

                TextView btnTxt = new TextView(this.getActivity());
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (density * 48));
                rp.setMargins(margin, 0, 0, 0);
                rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The label sits left of the sibling with id R.id.id, which is the disclosure
                // icon. Each row gives its icon that same id, and the rules resolve within each
                // RelativeLayout separately.
                rp.addRule(RelativeLayout.LEFT_OF, R.id.id);
                btnTxt.setGravity(Gravity.CENTER_VERTICAL);
                btnTxt.setLayoutParams(rp);
                btnTxt.setTypeface(null, Typeface.BOLD);

                String day = (String) days.get(i);
                day = Utils.capitalizeFirstLetter(day);
                btnTxt.setText(day);

                button.addView(btnTxt);

                AwesomeTextView imgIcon = new AwesomeTextView(this.getActivity());
                imgIcon.setId(R.id.id);
                imgIcon.setIconByKey("icon_disclosure1");
                RelativeLayout.LayoutParams rpImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (density * 48));
                rpImg.setMargins(margin, 0, margin, 0);
                rpImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imgIcon.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                imgIcon.setLayoutParams(rpImg);

                button.addView(imgIcon);

                LayerDrawable todayPadDw = null,
                        todayPadDwPressed = null,
                        tomorrowPadDw = null,
                        tomorrowPadDwPressed = null;

                // Row 0 uses the "today" colours, row 1 the "tomorrow" colours, and rows 2 to 6
                // the shared day colours. In each StateListDrawable the pressed state is added
                // first, because the empty state set matches every state and would otherwise
                // always win.
                if (i == 0) {
                    todayPadDw = Utils.getCustomDrawable(this, todayBg, todayBg, todayBgBorder, 0.0f, 3.0f, 0.0f);
                    todayPadDwPressed = Utils.getCustomDrawable(this, ClickableLayout.getDarkencolor(todayBg), ClickableLayout.getDarkencolor(todayBg), todayBgBorder, 0.0f, 3.0f, 0.0f);

                    StateListDrawable states = new StateListDrawable();
                    states.addState(new int[]{android.R.attr.state_pressed}, todayPadDwPressed);
                    states.addState(new int[]{}, todayPadDw);
                    button.setBackgroundDrawable(states);
                    imgIcon.setIconColor(todayFontColor);
                    btnTxt.setTextColor(todayFontColor);
                } else {
                    if (i == 1) {
                        tomorrowPadDw = Utils.getCustomDrawable(this, tomorrowBg, tomorrowBg, tomorrowBgBorder, 0.0f, 3.0f, 0.0f);
                        tomorrowPadDwPressed = Utils.getCustomDrawable(this, ClickableLayout.getDarkencolor(tomorrowBg), ClickableLayout.getDarkencolor(tomorrowBg), tomorrowBgBorder, 0.0f, 3.0f, 0.0f);

                        StateListDrawable statesTomorrow = new StateListDrawable();
                        statesTomorrow.addState(new int[]{android.R.attr.state_pressed}, tomorrowPadDwPressed);
                        statesTomorrow.addState(new int[]{}, tomorrowPadDw);
                        button.setBackgroundDrawable(statesTomorrow);
                        imgIcon.setIconColor(tomorrowFontColor);
                        btnTxt.setTextColor(tomorrowFontColor);
                    } else {
                        StateListDrawable statesDwDay = new StateListDrawable();
                        statesDwDay.addState(new int[]{android.R.attr.state_pressed}, pressedDayDrawable);
                        statesDwDay.addState(new int[]{}, defDayDrawable);
                        button.setBackgroundDrawable(statesDwDay);
                        imgIcon.setIconColor(dayFontColor);
                        btnTxt.setTextColor(dayFontColor);
                    }
                }

                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Taps are counted only when isButtonClicked is clear. Navigation also
                        // requires no running fetch and a non-empty default_location. The debounce
                        // timer below starts even when navigation was skipped, so a tap during
                        // loading also blocks taps for 1.5 s.
                        if (v != null) {
                            if (!isButtonClicked) {
                                isButtonClicked = true;
                                if (!isDataLoading) {
                                    if (Utils.isNotEmpty(default_location)) {
                                        // When getBoolInForYou() holds, the user is routed to the
                                        // login class with the same booking extras plus
                                        // "fromBookingView". Otherwise the booking pager opens
                                        // directly. Both go through
                                        // startActivityAfterPermissionRequests.
                                        if (getBoolInForYou()) {
                                            Intent i = new Intent(BookingDaySelectionActivity.this, new LoginRouter().getLoginClass());
                                            Utils.copyBundleValue("default_location", default_location, i);
                                            i.putExtra("selectedDay", v.getId());
                                            Utils.copyBundleValue(UserData.KEY_TOKEN, token, i);
                                            Utils.copyBundleValue("fromBookingView", true, i);
                                            i.putStringArrayListExtra("days", days);
                                            Utils.copyBundleValue("isChild", true, i);
                                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDaySelectionActivity.this, i);
                                        } else {
                                            Intent i = new Intent(BookingDaySelectionActivity.this, BookingViewPagerActivity.class);
                                            i.putExtra("default_location", default_location);
                                            i.putStringArrayListExtra("days", days);
                                            i.putExtra("selectedDay", v.getId());
                                            i.putExtra(UserData.KEY_TOKEN, token);
                                            Utils.copyBundleValue("isChild", true, i);
                                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDaySelectionActivity.this, i);
                                        }
                                    }
                                }
                                // Debounce: accept the next click after 1.5 s.
                                final Timer debounceTimer = new Timer();
                                // The TimerTask runs on the Timer's own thread, so isButtonClicked
                                // is written from outside the UI thread. The task cancels its
                                // Timer after its one run, which ends that thread.
                                TimerTask newTask = new TimerTask() {

                                    @Override
                                    public void run() {
                                        isButtonClicked = false;
                                        debounceTimer.cancel();
                                    }
                                };
                                debounceTimer.schedule(newTask, 1500);
                            }
                        }

                    }
                });

                detailContainer.addView(button);

            }
            // Internal links only read the stored table here. Otherwise mOnlineDataSet is emptied
            // (parseJSON appends to it) and a fetch starts with genericLoadStatus true. onResume,
            // which follows, cancels this fetch and starts another.
            if (isInternalLink) {
                displayLocationDetail();
            } else {
                mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
                genericLoadStatus = true;
                if (locationsTask != null) {
                    locationsTask.cancel(true);
                }
                isDataLoading = true;
                locationsTask = new LocationsTask(genericLoadStatus);
                locationsTask.run(locationsTask.setupRequest());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when there is a connection, no "in4u_login_status" is stored, no "auth_success"
     * token is stored, and hasInForYouLogin() holds. For example, with a connection and both
     * preferences empty, a day tap goes to the login screen first. After resetSession removes both
     * keys, this can become true again.
     */
    private boolean getBoolInForYou() {
        boolean loginStatus = Utils.isEmpty(mAppPreference.getString("in4u_login_status"));
        boolean logged = Utils.isNotEmpty(mAppPreference.getString("auth_success"));
        return (haveNetConnection() && loginStatus && !logged && hasInForYouLogin());
    }

    /**
     * Builds the popup from a fresh locations cursor, which is passed to Utils.manageCursor once
     * converter has read it. On dismiss, the box is redrawn from the stored default and dependent
     * screens are told to refresh. Any exception while building the popup is printed and the popup
     * is not shown.
     */
    private void showPopup(final BookingDaySelectionActivity aIN4UBooking) {
        if (aIN4UBooking != null) {
            try {
                Cursor c = mDatabaseHelper.getLocations();
                popup = new ChangeLocationPopup(aIN4UBooking, converter(c));
                Utils.manageCursor(c);
                // A null default_location becomes the empty string before the popup is shown.
                if (default_location == null) {
                    default_location = "";
                }
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    // The default id is re-read from preferences on each step, then the first row
                    // matching it case-insensitively updates the box, runs Logout.onLogout and
                    // stops the scan. If no row matches, the box stays as it was and onLogout is
                    // not called. onLogout runs whenever a row matches, even if the stored default
                    // did not change.
                    public void onDismiss() {
                        Logout logoutListener = new Logout();
                        Cursor c = mDatabaseHelper.getLocations();
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            default_location = mAppPreference.getString("default_location_id");
                            if (c.getString(c.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                                tvTitle.setText(c.getString(c.getColumnIndex("name")));
                                String address = Utils.capitalizeFirstLetters(c.getString(c.getColumnIndex("address")));
                                tvSubtitle.setText(WordUtils.capitalize(address));
                                String city = c.getString(c.getColumnIndex("city"));
                                if (Utils.isNotEmpty(city)) {
                                    cityIcon.setIconByKey("icon_marker_location");
                                    tvCity.setText(WordUtils.capitalize(city));
                                    cityIcon.setVisibility(View.VISIBLE);
                                    tvCity.setVisibility(View.VISIBLE);
                                } else {
                                    cityIcon.setVisibility(View.INVISIBLE);
                                    tvCity.setVisibility(View.INVISIBLE);
                                }
                                logoutListener.onLogout();
                                break;
                            }
                            c.moveToNext();
                        }
                        Utils.manageCursor(c);
                        // Clearing popup re-enables changeClubListener for the next tap.
                        popup = null;
                    }


                });
                popup.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onResume() {
        // Every resume cancels the running fetch and starts a new one with a fresh GPS-based
        // request, including on the first resume right after onCreate and for internal links. A
        // cancelled task's UI update is dropped through its isCancelled check.
        super.onResume();
        try {
            isDataLoading = true;
            if (locationsTask != null) {
                locationsTask.cancel(true);
            }
            locationsTask = new LocationsTask(false);
            locationsTask.run(locationsTask.setupRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-enables the day rows at once, without waiting for the 1.5 s debounce timer.
     */
    public void onPseudoRestart() {
        isButtonClicked = false;
    }

    /**
     * Refreshes the network flag, resets the base class load flags, hides the offline body and
     * dialog, then redraws the box from the row whose uniqueid matches the stored default. Unlike
     * the popup handler, the scan does not stop at a match, so the last matching row wins.
     */
    public void onFakeRestart() {
        Log("onFakeRestart Booking");
        if (haveNetConnection())
            haveNet = true;
        else haveNet = false;
        genericLoad = true;
        ptrTriggered = false;
        if (offlineBody != null)
            offlineBody.setVisibility(View.GONE);
        hideProgressDialog();
        Cursor c = mDatabaseHelper.getLocations();
        c.moveToFirst();

        while (!c.isAfterLast()) {
            default_location = mAppPreference.getString("default_location_id");
            if (c.getString(c.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {
                tvTitle.setText(c.getString(c.getColumnIndex("name")));
                String addr = Utils.capitalizeFirstLetters(c.getString(c.getColumnIndex("address")));
                tvSubtitle.setText(WordUtils.capitalize(addr));
                String city = c.getString(c.getColumnIndex("city"));
                if (Utils.isNotEmpty(city)) {
                    cityIcon.setIconByKey("icon_marker_location");
                    tvCity.setText(WordUtils.capitalize(city));
                    cityIcon.setVisibility(View.VISIBLE);
                    tvCity.setVisibility(View.VISIBLE);
                } else {
                    cityIcon.setVisibility(View.INVISIBLE);
                    tvCity.setVisibility(View.INVISIBLE);
                }
            }
            c.moveToNext();
        }
        Utils.manageCursor(c);
    }

    /**
     * Returns null when no instance has been created yet or after the last one was destroyed.
     */
    public static BookingDaySelectionActivity getBookingDaySelectionActivity() {
        return bookingActivity;
    }

    /**
     * Location fetch built on the project's AsyncTask: run(url) executes doInBackground, which
     * downloads, parses and stores the rows, then posts onPrePostExecute to the UI thread with the
     * parsed rows; onPostExecute only hides the dialog.
     */
    private class LocationsTask extends AsyncTask {

        LocationsTask(final boolean genericLoad) {
            // The constructor ignores its genericLoad argument and always passes false to the base
            // class.
            super(BookingDaySelectionActivity.this.getActivity(), false);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> res) {
            try {
                if (Utils.isEmpty(default_location)) {
                    Cursor c = mDatabaseHelper.getLocations();
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        if (c.getString(c.getColumnIndex("default_location")).equals("1")) {
                            mAppPreference.putString("default_location_id", c.getString(c.getColumnIndex("uniqueid")));
                            default_location = c.getString(c.getColumnIndex("uniqueid"));
                            String name = c.getString(c.getColumnIndex("name")).trim();
                            String address = Utils.capitalizeFirstLetters(c.getString(c.getColumnIndex("address")).trim());
                            String city = c.getString(c.getColumnIndex("city")).trim();
                            tvTitle.setText(name);
                            tvSubtitle.setText(WordUtils.capitalize(address));

                            if (Utils.isNotEmpty(city)) {
                                tvCity.setText(WordUtils.capitalize(city));
                                cityIcon.setIconByKey("icon_marker_location");
                                cityIcon.setVisibility(View.VISIBLE);
                                tvCity.setVisibility(View.VISIBLE);
                            } else {
                                tvCity.setVisibility(View.INVISIBLE);
                                cityIcon.setVisibility(View.INVISIBLE);
                            }

                            locationDetailLayout.setVisibility(View.VISIBLE);
                            locationDetailPBar.setVisibility(View.GONE);
                        }
                        c.moveToNext();
                    }
                    // The offline toast requires all of: no result rows, no network, a load not
                    // started with genericLoadStatus, and at least one cached location row.
                    if (res == null) {
                        if (!haveNet) {
                            if (!genericLoadStatus && c.getCount() > 0) {
                                showOfflineToast();
                            }
                        }
                    }
                    if (genericLoadStatus && haveNet) {
                        offlineBody.setVisibility(View.GONE);
                    }
                    Utils.manageCursor(c);
                } else {
                    displayLocationDetail();
                }
                if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
                    if (changeClubLayout != null)
                        changeClubLayout.setVisibility(View.VISIBLE);
                } else {
                    if (changeClubLayout != null)
                        changeClubLayout.setVisibility(View.GONE);
                }
                locationDetailPBar.setVisibility(View.GONE);
                locationDetailLayout.setVisibility(View.VISIBLE);
                isDataLoading = false;
                // If no default could be found, a separate toast is shown when there are no result
                // rows and no connection.
                if (Utils.isEmpty(default_location)) {
                    if (res == null && !haveNetConnection()) {
                        showOfflineToastForDefaultLocation();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                locationDetailLayout.setVisibility(View.VISIBLE);
                locationDetailPBar.setVisibility(View.GONE);
                isDataLoading = false;
                handleExceptions(offlineBody, loadingDialog, "nonet");
            }
        }

        @Override
        protected Void doInBackground(final String... params) {

            Logger.onChannel(Channel.DEBUG, "# URL CALLED: " + params[0]);

            try {
                if (haveNet) {
                    // parseJSON also fills mDeleteSet from the "deleted" key, so parsing must come
                    // before deleteData. If parsing fails it returns null, the loop below throws,
                    // and the catch reports "nonet".
                    final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(BookingDaySelectionActivity.this.getActivity(), params[0], offlineBody, loadingDialog));
                    Logger.onChannel(Channel.DEBUG, "# RESPONSES...");
                    for (ConcurrentHashMap<String, String> map : mDataSet) {
                        HashMapUtils.printStringMap(map);
                    }
                    // Upserts first, then removes the ids the server listed as deleted, both in
                    // "app_locations", so later cursor reads see the merged table.
                    mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
                    hideAd();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result of a task already replaced by a newer one, so a
                            // stale fetch never overwrites the box or clears isDataLoading for the
                            // newer load.
                            if (isCancelled()) return;
                            onPrePostExecute(mDataSet);
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
                handleExceptions(offlineBody, loadingDialog, "nonet");
            }
            return null;
        }

        @Override
        public String setupRequest() {
            return getBaseUrl("getlocations") +
                    "&lat=" + gps.getLatitude() +
                    "&lng=" + gps.getLongitude() +
                    "&limit=100";
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            hideProgressDialog();
        }
    }

    /**
     * The list hooks required by ZenteTixListActivity return 0 or do nothing, because this screen
     * hides mPullRefreshListView and builds its rows by hand.
     */
    @Override
    public int getRowLayout() {
        return 0;
    }

    @Override
    public void setVariablesForDataSets() {
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> aData) {
    }

    @Override
    public void offlineListView() {
    }

    @Override
    public void resetParams() {
    }

    /**
     * Draws the row whose uniqueid equals default_location exactly; this comparison is
     * case-sensitive, unlike the popup and onFakeRestart scans. The spinner is swapped for the
     * detail row whenever the table has any rows, even if none matches. An empty table shows the
     * offline default-location toast instead.
     */
    private void displayLocationDetail() {

        Cursor c = mDatabaseHelper.getLocations();
        c.moveToFirst();

        if (c.getCount() > 0) {
            while (!c.isAfterLast()) {

                if (c.getString(c.getColumnIndex("uniqueid")).equals(default_location)) {
                    tvTitle.setText(c.getString(c.getColumnIndex("name")));
                    String address = Utils.capitalizeFirstLetters(c.getString(c.getColumnIndex("address")));
                    tvSubtitle.setText(WordUtils.capitalize(address));
                    String city = c.getString(c.getColumnIndex("city"));
                    if (Utils.isNotEmpty(city)) {
                        cityIcon.setIconByKey("icon_marker_location");
                        tvCity.setText(WordUtils.capitalize(city));
                        cityIcon.setVisibility(View.VISIBLE);
                        tvCity.setVisibility(View.VISIBLE);
                    } else {
                        cityIcon.setVisibility(View.INVISIBLE);
                        tvCity.setVisibility(View.INVISIBLE);
                    }
                }
                locationDetailPBar.setVisibility(View.GONE);
                locationDetailLayout.setVisibility(View.VISIBLE);
                c.moveToNext();
            }
        } else {
            showOfflineToastForDefaultLocation();
        }
        Utils.manageCursor(c);
    }

    @Override
    public Activity getActivity() {
        if (getIntent().hasExtra("fromParent")) {
            if (getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {
                return (TabGroupActivity) getParent();
            }
        }
        return activity;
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
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String aRawData) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        JSONObject lJsonObject;
        JSONArray lJsonArray;
        JSONObject lRowJson;
        ConcurrentHashMap<String, String> lRowMap;
        try {
            lJsonObject = new JSONObject(aRawData);
            Iterator<?> iterator = lJsonObject.keys();

            nextDataUrl = "";
            String currentKey = "";
            while (iterator.hasNext()) {
                currentKey = (String) iterator.next();
                if (currentKey.equalsIgnoreCase("data")) {
                    lJsonArray = lJsonObject.getJSONArray(currentKey);
                    for (int i = 0; i < lJsonArray.length(); i++) {
                        lRowJson = lJsonArray.getJSONObject(i);
                        Iterator<?> iteratorJsonResponse = lRowJson.keys();
                        lRowMap = new ConcurrentHashMap<String, String>();
                        while (iteratorJsonResponse.hasNext()) {
                            String json_obj_tag = (String) iteratorJsonResponse.next();
                            String json_obj_value = lRowJson.optString(json_obj_tag);
                            lRowMap.put(json_obj_tag, json_obj_value);
                        }
                        resultSet.add(lRowMap);
                    }
                } else if (currentKey.equalsIgnoreCase("next")) {
                    nextDataUrl = lJsonObject.optString(currentKey);
                } else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
                    if (mDeleteSet != null) {
                        mDeleteSet.clear();
                    }
                    lJsonArray = lJsonObject.getJSONArray(currentKey);
                    for (int i = 0; i < lJsonArray.length(); i++) {
                        String num = lJsonArray.optString(i);
                        mDeleteSet.add(num);
                    }
                }
            }
            // Paging continues only when more than 9 rows came back and "next" is a real value.
            // For example, 12 rows with next "p2" set loadMore; 5 rows, or next "EOF", clear it
            // and set nextDataUrl to "EOF".
            sizeLimit = resultSet.size();
            if ((sizeLimit > 9) && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                loadMore = true;
                ptrTriggered = false;
            } else {
                loadMore = false;
                nextDataUrl = "EOF";
            }
            // Rows are appended, not replaced; onCreateContentView is the only place here that
            // starts mOnlineDataSet empty.
            mOnlineDataSet.addAll(resultSet);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return resultSet;
    }

    /**
     * Session check against the "authin4u" endpoint. parseJson reads the body returned by
     * queryRESTurl: code 404 triggers a silent login with stored credentials, or clears the
     * session when they are missing; a non-empty "token" is stored as "auth_success".
     */
    private class AuthInForYouTask extends AsyncTask {

        public AuthInForYouTask(Context aContext, boolean aShowDialog) {
            super(aContext, aShowDialog);
        }

        @Override
        protected Void doInBackground(final String... params) {

            // requestUrl holds the response body returned by queryRESTurl, not a URL; parseJson
            // parses it as a JSON object.
            final String requestUrl = queryRESTurl(BaseAppActivity.activity, params[0], offlineBody, loadingDialog);
            parseJson(requestUrl);
            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> res) {
        }

        @Override
        public String setupRequest() {
            return getBaseUrl("authin4u");
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            hideProgressDialog();
        }

        private void parseJson(String lUrl) {

            try {

                JSONObject lJsonRespObj = new JSONObject(lUrl);
                Iterator<?> lIterator = lJsonRespObj.keys();
                String lKey = null;
                while (lIterator.hasNext()) {
                    lKey = (String) lIterator.next();
                    if (lKey.equalsIgnoreCase("code")) {
                        // 404: session expired, log in again with the stored credentials
                        if (lJsonRespObj.optInt(lKey) == 404) {
                            String username = mAppPreference.getString("inforu_username");
                            String password = mAppPreference.getString("inforu_passwrod");
                            Log("USERNAME: " + username);
                            // Both stored values must be non-empty for a silent login; if either
                            // is missing, every stored login key is removed instead.
                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                                executeSilentLogin(username, password);
                            } else {
                                resetSession();
                            }
                        }
                    } else if (lKey.equalsIgnoreCase("token")) {
                        // An empty token leaves any previously stored "auth_success" unchanged.
                        String lResponseMessage = lJsonRespObj.optString(lKey);
                        if (Utils.isNotEmpty(lResponseMessage)) {
                            mAppPreference.putString("auth_success", lResponseMessage);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only with a connection and replaces any check still in flight; without a connection the
     * stored session is left as is.
     */
    private void executeSessionChecking() {
        if (haveNetConnection()) {
            if (taskAuthInforYou != null) {
                taskAuthInforYou.cancel(true);
            }
            taskAuthInforYou = new AuthInForYouTask(mContext, false);
            taskAuthInforYou.run(taskAuthInforYou.setupRequest());
        }
    }

    /**
     * Removes the token, the stored username and password, the login status and the customer id.
     * The returned flags are only logged. Afterwards getBoolInForYou can return true again,
     * routing the next day tap through login.
     */
    private void resetSession() {
        if (mAppPreference != null) {
            boolean tokenremoved = false,
                    usernameremoved = false,
                    passwordremoved = false,
                    loginstatusremoved = false,
                    customeridremoved = false;

            tokenremoved = mAppPreference.removeString("auth_success");
            usernameremoved = mAppPreference.removeString("inforu_username");
            passwordremoved = mAppPreference.removeString("inforu_passwrod");
            loginstatusremoved = mAppPreference.removeString("in4u_login_status");
            customeridremoved = mAppPreference.removeString("customerid");

            Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenremoved);
            Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameremoved);
            Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordremoved);
            Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginstatusremoved);
            Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customeridremoved);
        }
    }

    /**
     * Posts "usr", "pwd" and the configured "appid" as a form. THREAD_POOL_EXECUTOR lets this run
     * in parallel rather than queuing on Android's default serial executor behind other tasks.
     */
    private void executeSilentLogin(String login, String password) {
        if (!TextUtils.isEmpty(login)
                && !TextUtils.isEmpty(password)) {
            final HashMap<String, String> myData = new HashMap<String, String>();
            myData.put("usr", login);
            myData.put("pwd", password);
            myData.put("appid", SettingsManager.getInstance().get("userid"));
            try {
                if (haveNetConnection()) {
                    if (authTask != null) {
                        authTask.cancel(true);
                    }
                    authTask = new LoginAuthTask(myData);
                    authTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "https://api.app-vendor.example/auth/doin4ulogin.php?");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain Android AsyncTask. doInBackground sends the form with a POST and returns the body, or
     * an empty string on any failure; onPostExecute interprets the JSON on the UI thread.
     */
    private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;

        public LoginAuthTask(final HashMap<String, String> postData) {
            mData = postData;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            final HashMap<String, String> lData = mData;
            String response = "";
            try {
                if (lData != null) {

                    final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> entry : lData.entrySet()) {
                        pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }

                    // The pairs are URL-encoded as UTF-8. For example, usr "a b" is sent as
                    // "usr=a+b".
                    post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    try {
                        HttpResponse execute = client.execute(post);
                        response = EntityUtils.toString(execute.getEntity(), "UTF-8");
                        Log("RESPONSE RECEIVED");
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down on every path, including failures, so each
                // login uses and releases its own client.
                client.getConnectionManager().shutdown();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (Utils.isNotEmpty(response)) {
                try {
                    JSONObject lJsonRespObj = new JSONObject(response);
                    Iterator<?> lIterator = lJsonRespObj.keys();
                    String mKey;
                    while (lIterator.hasNext()) {
                        mKey = (String) lIterator.next();
                        if (mKey.equalsIgnoreCase("code")) {
                            if (lJsonRespObj.optInt(mKey) == 104) {
                                resetSession();
                            }
                        } else if (mKey.equalsIgnoreCase("token")) {
                            String lResponseMessage = lJsonRespObj.optString("token");
                            if (Utils.isNotEmpty(lResponseMessage)) {
                                saveInforUCredentials(lResponseMessage, mData);
                            } else {
                                handleResult("noGo", "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleResult("noGo", "");
                }
            } else {
                handleResult("noGo", "");
            }
            hideProgressDialog();
        }
    }

    /**
     * Saves the token only when the posted data is non-empty, and saves username and password only
     * when both "usr" and "pwd" are present, so a partial map stores only the token.
     */
    private void saveInforUCredentials(String response, HashMap<String, String> data) {
        if (data != null && data.size() > 0) {
            Log("TOKEN IS SAVING");
            mAppPreference.putString("auth_success", response);
            if (data.containsKey("usr") && data.containsKey("pwd")) {
                mAppPreference.putString("inforu_username", data.get("usr"));
                mAppPreference.putString("inforu_passwrod", data.get("pwd"));
            }
        }
    }

    private void handleResult(String status, String message) {
        status.equalsIgnoreCase("noGo");
    }


    private void executeInforyouLogout() {
        if (haveNetConnection()) {
            if (taskLogout != null) {
                taskLogout.cancel(true);
            }
            taskLogout = new LogoutTask(mContext, true);
            taskLogout.run("http://api.app-vendor.example/auth/doin4ulogout.php?");
        }
    }

    private class LogoutTask extends AsyncTask {

        public LogoutTask(Context mContext, boolean b) {
            super(mContext, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            final String requestUrl = queryRESTurl(BaseAppActivity.activity, params[0], offlineBody, loadingDialog);
            parseJson(requestUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            hideProgressDialog();
        }

        private void parseJson(String lUrl) {

            try {

                JSONObject lJsonRespObj = new JSONObject(lUrl);
                Iterator<?> lIterator = lJsonRespObj.keys();
                String lKey = null;
                while (lIterator.hasNext()) {
                    lKey = (String) lIterator.next();
                    if (lKey.equalsIgnoreCase("code")) {
                        if (lJsonRespObj.optInt(lKey) == 200) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logoutFromInforYou();
                                }
                            });

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String setupRequest() {
            return getBaseUrl("authin4u");
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> res) {
        }

    }

    private void logoutFromInforYou() {
        if (mAppPreference != null) {
            mAppPreference.putString("inforu_username", "");
            mAppPreference.putString("inforu_passwrod", "");
            resetSession();
        }
    }

    @Override
    protected void onDestroy() {
        if (taskAuthInforYou != null)
            taskAuthInforYou.cancel(true);
        if (authTask != null)
            authTask.cancel(true);
        if (locationsTask != null)
            locationsTask.cancel(true);
        if (taskLogout != null)
            taskLogout.cancel(true);
        if (bookingActivity == this)
            bookingActivity = null;
        super.onDestroy();
    }

    private interface LogoutListener {
        public void onLogout();
    }

    /**
     * Run after the popup resolves the stored default location: refreshes the courses list and
     * locations home screens when they exist, then regenerates the shop cart with null arguments.
     */
    private class Logout implements LogoutListener {

        @Override
        public void onLogout() {
            if (CoursesListActivity.getCoursesListActivity() != null)
                CoursesListActivity.getCoursesListActivity().onFakeRestart();
            if (LocationsHomeActivity.getLocationsHomeActivity() != null)
                LocationsHomeActivity.getLocationsHomeActivity().onFakeRestart();
            MIAShopAPICall.regenerateCurrentCart(null, null);
        }

    }
}
