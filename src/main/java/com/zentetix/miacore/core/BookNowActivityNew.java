/*
 * Shows a confirmation screen for booking one course session and sends the book or enqueue
 * request. onCreate reads the course id, location, weekday and token from the launching intent and
 * starts CourseDetailLoadTask, which fills bookingMap from the planner endpoint or, offline, from
 * the local planning table, then posts onCreateContentView. That render derives a system status
 * from the seat counts and lets handleActionButton set up or hide the action button. A tap runs
 * ConfirmBookingTask, which stores the parsed reply in responseMap and renders again from it,
 * building backIntent on success for onBackPressed to open.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared between the UI thread and the two background tasks; each
 * task stores its parsed map in a field and then posts onCreateContentView to the UI thread, which
 * reads whichever map is current.
 */
public final class BookNowActivityNew extends ZenteTixActivity {

    /**
     * Set from the dayOfWeek extra in onCreate; backIntent computes its own dayOfWeek label from
     * selectedDay instead of reusing this value.
     */
    protected String week_day = "";
    private View bookNowView;

    /**
     * Filled by parseDetailJSON from the trainers array, one map per trainer; the offline paths
     * reset it to an empty list.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers;
    /**
     * One map per entry of the activities array, replaced by each parse that meets that key.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mSchedules;
    /**
     * selectedDay is a weekday number as text: it goes into the planner URL as week_day and, once
     * a booking succeeds, indexes the weekday names, so it must then parse as an integer from 0 to
     * 6. location_id also keys the local location-name lookup.
     */
    private String selectedDay = "", location_id = "", course_uniqueId = "";

    private LinearLayout bookingLayout, confirmBookingLayout;
    private RelativeLayout courseImageContainer;
    private CircularImageView course_image;
    private TextView tvUserAction, tvHeaderAvailability, tvCourseName, tvLocationHeld, tvDayOfMonth, tvMonth, tvHourRange, tvRoomHeld;

    private TextView tv_booked_number, tv_booked_status, tv_queue_number, tv_queue_status, tv_available_number, tv_available_status;
    private View bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8;
    /**
     * Task handles are kept so a newer task can replace an older one and onDestroy can cancel
     * whatever was started.
     */
    private CourseDetailLoadTask mBookDetailTask;
    private ConfirmBookingTask mConfirmBookingTask;
    private LoadImageForBooking mLoadImageTask;

    /**
     * Built only after a booking succeeds, either from a confirm reply or on the justLogin path of
     * handleActionButton; while null, onBackPressed falls back to the plain back handling.
     */
    private Intent backIntent;
    private CustomButton actionButton;
    private int dayPosition;
    /**
     * Token for the planner URL and the confirm request: the intent's token extra when non-empty,
     * else the session token, else null.
     */
    private String tokenId;
    /**
     * Course detail for the session as one flat map of strings. onCreateContentView reads it
     * without a null check, so it must be assigned before that method is posted.
     */
    private ConcurrentHashMap<String, String> bookingMap;
    /**
     * Starts empty so the first render uses bookingMap; once ConfirmBookingTask stores a non-empty
     * reply here, every later render reads counts or errors from it instead.
     */
    private ConcurrentHashMap<String, String> responseMap = new ConcurrentHashMap<>();
    /**
     * Drops further taps while a request is pending; set on tap and cleared when the confirm task
     * ends or fails to start.
     */
    private boolean isButtonClicked = false;
    /**
     * When true and backIntent exists, back navigation reopens the detail screen instead of only
     * closing this one.
     */
    private boolean isBookingDone = false;
    /**
     * Set by ConfirmBookingTask when the reply's status is success, then read and cleared by the
     * next handleActionButton call.
     */
    private boolean userBookedCorrectlyAlt = false;

    /**
     * Reads the launch extras and starts the detail load. Any early return leaves the inflated
     * layout without content, since rendering happens only when a task posts onCreateContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.onChannel(Channel.DEBUG, "# onCreate() " + getClass().getSimpleName());

        // The returned root view is what resolveLayoutElements later searches for the widgets.
        bookNowView = setContentView(R.layout.booking_confirmation_layout, R.id.body_container);

        // Without an intent or a uniqueid extra there is no course to show, so nothing is loaded.
        if (getIntent() == null) return;
        if (!getIntent().hasExtra("uniqueid")) return;
        /**
         * getting course id
         */
        course_uniqueId = getIntent().getStringExtra("uniqueid");

        location_id = getIntent().getStringExtra("defaultLocation");

        selectedDay = getIntent().getStringExtra("selectedDay");

        // Defaults to 0 when absent; it is only forwarded to the detail screen through backIntent.
        dayPosition = getIntent().getIntExtra("dayPosition", 0);

        week_day = getIntent().getStringExtra("dayOfWeek");

        // An empty token extra counts as absent, so a blank value cannot hide a session token.
        if (getIntent().hasExtra(UserData.KEY_TOKEN) && Utils.isNotEmpty(getIntent().getStringExtra(UserData.KEY_TOKEN))) {
            tokenId = getIntent().getStringExtra(UserData.KEY_TOKEN);
        } else {
            if (MIAAuthenticationService.getInstance().session.hasToken())
                tokenId = MIAAuthenticationService.getInstance().session.getToken();
        }
        // A present but empty uniqueid also stops here, before any progress dialog is shown.
        if (!Utils.isNotEmpty(course_uniqueId)) return;
        showProgressDialog();
        // setupRequest builds the URL from the fields assigned above, so they must be set first;
        // run receives that URL, and doInBackground reads its URL as url[0].
        mBookDetailTask = new CourseDetailLoadTask(course_uniqueId, true);
        mBookDetailTask.run(mBookDetailTask.setupRequest());
    }

    /**
     * Maps a 1-based month number to the full month name in the app's locale: 3 selects months[2],
     * which is March for an English locale. An argument of 0 gives index -1 and throws
     * ArrayIndexOutOfBoundsException, which the caller in onCreateContentView catches.
     */
    public String getMonth(int month) {
        DateFormatSymbols s = new DateFormatSymbols(LocaleUtils.getInstance().getLocale(this));
        String[] months = s.getMonths();
        return months[month - 1];
    }

    /**
     * Fills the screen on the UI thread from responseMap when a confirm reply is stored, otherwise
     * from bookingMap, and decides whether the booking panel and action button show. Both tasks
     * post it, so it runs once after the detail load and again after each confirm reply.
     */
    @Override
    public void onCreateContentView() {
        try {

            try {
                bookNowView = resolveLayoutElements(bookNowView);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                bookNowView = resolveLayoutElements(bookNowView);
                // Keys written by parseDetailJSON or by the local planning row converter; any of
                // them is null when the source lacked it.
                String course_title = bookingMap.get("name");
                String course_hour = bookingMap.get("hour");
                String course_hourStop = bookingMap.get("hour_stop");
                String course_room = bookingMap.get("area");
                String imageUrl = bookingMap.get("image");
                final String date = bookingMap.get("date");
                String queue_number;
                String available_number;
                String booked_number;
                String is_bookable;
                String closed = "";
                // userStatus starts as booked; a successful confirm reply keeps it unless the
                // request was an enqueue, and the detail branch replaces it with the stored
                // user_status.
                String userStatus = "booked", systemStatus = "";

                tvUserAction.setText(getString(R.string.booking_user_action));
                tvHeaderAvailability.setText(getString(R.string.course_availability_text));

                // The date is split on dashes; the middle part is always the month, and the day is
                // whichever outer part is not the four-digit year. With parts of lengths 4, 2, 2
                // the third is the day; with 2, 2, 4 the first is. Any other shape leaves day
                // null.
                try {
                    StringTokenizer lynkz = new StringTokenizer(date, "-");

                    String month = null;
                    String day = null;

                    final Locale mLocale = LocaleUtils.getInstance().getLocale(BookNowActivityNew.this);
                    final String lang = mLocale.getLanguage();
                    final String country = mLocale.getCountry();

                    if (lynkz.countTokens() == 3) {
                        final String first = lynkz.nextToken();
                        month = lynkz.nextToken();
                        final String third = lynkz.nextToken();

                        if (first != null && month != null && third != null) {
                            if (first.length() == 4) {
                                day = third;
                            } else if (third.length() == 4) {
                                day = first;
                            }
                        }
                    }

                    if (month != null) {
                        // Float parsing accepts a month written as 3, 03 or 3.0; text that is not
                        // a number throws, the catch below skips both setText calls, and the date
                        // views keep their earlier text.
                        month = getMonth((int) Float.parseFloat(month));
                        if (month != null) {
                            // Month names are cut to three letters and uppercased, so March
                            // becomes MAR; a name of three letters or fewer is only uppercased.
                            if (month.length() > 3) month = month.substring(0, 3);
                            month = month.toUpperCase();
                        }
                    }

                    tvDayOfMonth.setText(day);
                    tvMonth.setText(month);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                tvHourRange.setText(course_hour.concat(" - ").concat(course_hourStop));
                tvRoomHeld.setText(Utils.capitalizeFirstLetters(course_room));

                // A non-empty responseMap means a confirm reply has arrived; the first render
                // always takes the bookingMap branch because the field starts empty.
                if (responseMap != null && responseMap.size() > 0) {

                    // A reply holding both code and message is an error, because parseResponseJSON
                    // copies the error object's keys into the map. Codes 110, 108 and 120 use
                    // fixed texts; any other code shows the server's message. Each of these alerts
                    // has an OK button that calls onBackPressed.
                    if (responseMap.containsKey("code") && responseMap.containsKey("message")) {
                        if (responseMap.get("code") != null && responseMap.get("message") != null) {
                            if (responseMap.get("code").equals("110")) {
                                String message = responseMap.get("message");
                                onBookingAlert(R.string.text_title_for_error_110, R.string.text_message_for_error_110, null, "-ve");
                            } else if (responseMap.get("code").equals("108")) {
                                final String message = responseMap.get("message");
                                onBookingAlert(R.string.text_title_for_error_108, R.string.text_message_for_error_108, null, "-ve");
                            } else if (responseMap.get("code").equals("120")) {
                                final String message = responseMap.get("message");
                                onBookingAlert(R.string.text_title_for_error_120, R.string.text_message_for_error_120, null, "-ve");
                            } else {
                                final String message = responseMap.get("message");
                                onBookingAlert(R.string.booking_success_title, R.string.error, message, "-ve");
                            }
                        }
                        // Blank counts make the status check below yield an empty system status,
                        // so the booking panel is hidden behind the alert.
                        is_bookable = "";
                        booked_number = "";
                        queue_number = "";
                        available_number = "";
                        userStatus = "";
                        closed = "";
                    } else {
                        // Success replies carry the updated counts from their data object, under
                        // names that differ from the detail map's keys.
                        booked_number = responseMap.get("reservation_count");
                        queue_number = responseMap.get("queue_count");
                        available_number = responseMap.get("available_units");
                        is_bookable = responseMap.get("is_bookable");
                        isBookingDone = true;
                        // The detail screen still open behind this one is closed so that
                        // backIntent can open a fresh one showing the new booking.
                        if (BookingDetailActivity.getDetailActivity() != null) {
                            BookingDetailActivity.getDetailActivity().finish();
                        }
                        // getWeekdays is indexed with an empty slot 0 and Sunday at 1, so
                        // selectedDay 0 maps to Sunday and 2 to weekdays[3], Tuesday in English.
                        // Values outside 0 to 6, or non-numeric text, throw here. The device
                        // default locale is used, not the app locale used for months.
                        final int parseInt = Integer.valueOf(selectedDay);
                        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                        final String[] weekdays = dfs.getWeekdays();
                        final String accCurDay = weekdays[parseInt + 1];
                        final String open_week_day = Utils.capitalizeFirstLetters(accCurDay);
                        // backIntent reopens the course detail for the same course, day and
                        // location with actionDone set to yes; in this class it is started only
                        // from onBackPressed.
                        backIntent = new Intent(BookNowActivityNew.this, BookingDetailActivity.class);
                        backIntent.putExtra("uniqueid", course_uniqueId);
                        backIntent.putExtra("full_detail", true);
                        backIntent.putExtra("dayOfWeek", open_week_day);
                        backIntent.putExtra("selectedDay", selectedDay);
                        backIntent.putExtra("dayPosition", dayPosition);
                        backIntent.putExtra("defaultLocation", location_id);
                        backIntent.putExtra(UserData.KEY_TOKEN, tokenId);
                        backIntent.putExtra("actionDone", "yes");
                        // An open course is assumed after a successful booking, so getSystemStatus
                        // can judge the new counts.
                        closed = "0";
                        // The stored task name is the button tag that started the request; an
                        // enqueue reply is shown as enqueued, any other keeps booked.
                        if (mConfirmBookingTask.task.equals("enqueueitem")) userStatus = "enqueued";
                    }
                } else {
                    // Initial render: counts and flags come from the detail map, where
                    // parseDetailJSON blanks them for a course that is not bookable.
                    booked_number = bookingMap.get("booked");
                    queue_number = bookingMap.get("queue");
                    available_number = bookingMap.get("available");
                    is_bookable = bookingMap.get("is_bookable");
                    closed = bookingMap.get("closed");
                    userStatus = bookingMap.get("user_status");
                    isBookingDone = false;
                }

                try {
                    // A status is derived only when both counts are plain digit strings:
                    // StringUtils.isNumeric rejects empty text, a sign or a decimal point, so -1
                    // or 2.0 leaves the status empty. A digit string too long for int throws and
                    // is caught below.
                    if (Utils.isNotEmpty(queue_number) && Utils.isNotEmpty(available_number)
                            && StringUtils.isNumeric(queue_number) && StringUtils.isNumeric(available_number)) {
                        int dequeue = Integer.valueOf(queue_number);
                        int available = Integer.valueOf(available_number);
                        if (Utils.isNotEmpty(is_bookable) && Utils.isNotEmpty(closed)) {
                            if (available + dequeue > -1) {
                                systemStatus = getSystemStatus(is_bookable, closed, available, dequeue);
                            } else {
                                systemStatus = "";
                            }
                        } else {
                            systemStatus = "";
                        }
                    } else {
                        systemStatus = "";
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    systemStatus = "";
                }

                Logger.onChannel(Channel.DEBUG, "# USER STATUS: " + userStatus + " SYSTEM STATUS: " + systemStatus);

                if (StringUtils.isEmpty(systemStatus)) bookingLayout.setVisibility(View.GONE);

                // Only an available or queued course gets the panel and an action button; closed,
                // free, other and empty statuses reach the else branch that hides it.
                if (systemStatus.equalsIgnoreCase("available_system") || systemStatus.equalsIgnoreCase("queued_system")) {
                    bookingLayout.setVisibility(View.VISIBLE);
                    if (Utils.isNotEmpty(imageUrl)) {
                        courseImageContainer.setVisibility(View.VISIBLE);
                        // Image size defaults to 90 by 90; settings values are scaled by the
                        // screen density, so 60 at density 2.0 gives 120. Both values are parsed
                        // before either is assigned, so one missing or non-numeric setting keeps
                        // both defaults.
                        int width = 90;
                        int height = 90;
                        try {
                            int widthCache = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"));
                            int heightCache = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"));
                            width = Math.round(widthCache * density);
                            height = Math.round(heightCache * density);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // The CDN URL is base_cdn followed directly by user_id, then a slash, a
                        // size segment such as 120x120c, another slash, and the image name.
                        String _extendSize = width + "x" + height + "c";
                        String serverUrl = IPConstants.getKeySafely("base_cdn") + BookNowActivityNew.this.getResources().getString(R.string.user_id) + "/";
                        String _urlString = serverUrl + _extendSize + "/" + imageUrl;

                        // Border width defaults to 5 and is replaced only by a numeric border
                        // setting.
                        int mBorder = 5;
                        if (IPConstants.app_settings.containsKey("app_std_circular_image_border") && IPConstants.getKeySafely("app_std_circular_image_border") != null) {
                            try {
                                mBorder = Integer.parseInt(IPConstants.app_settings.get("app_std_circular_image_border"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Each render starts a new image load, so the previous one is cancelled
                        // first.
                        if (mLoadImageTask != null) mLoadImageTask.cancel(true);
                        mLoadImageTask = new LoadImageForBooking(getActivity(), mBorder, userStatus, true);
                        // The URL travels on the view's tag, since execute is given only the view.
                        course_image.setTag(_urlString);
                        mLoadImageTask.execute(course_image);

                    } else {
                        courseImageContainer.setVisibility(View.GONE);
                    }

                    tvCourseName.setText(course_title != null ? course_title.toUpperCase() : "");

                    // The location name comes from the local database: first column of the first
                    // row, left unchanged when no row matches. The cursor is handed to
                    // Utils.manageCursor after use.
                    if (location_id != null && !location_id.equals("")) {

                        Cursor rName = mDatabaseHelper.getLocationNameById(location_id);

                        rName.moveToFirst();

                        if (rName.getCount() > 0) {

                            String roomName = rName.getString(0);
                            tvLocationHeld.setText(Utils.capitalizeFirstLetters(roomName));

                        }
                        Utils.manageCursor(rName);
                    }

                    tv_booked_number.setText(booked_number);
                    tv_queue_number.setText(queue_number);
                    tv_available_number.setText(available_number);

                    tv_queue_status.setText(getString(R.string.text_enqueued_items_number));
                    tv_booked_status.setText(getString(R.string.text_booked_items_number));
                    tv_available_status.setText(getString(R.string.text_available_items_number));

                    // Italian locales, either it_IT or plain it, get singular labels when a count
                    // is exactly 1, that is above 0 and below 2. A non-numeric booked count throws
                    // before either check, so both labels stay plural.
                    try {
                        int book = Integer.valueOf(booked_number);
                        int req = Integer.valueOf(available_number);

                        if (book > 0 && book < 2) {
                            if (LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY) ||
                                    LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN)) {
                                tv_booked_status.setText(getString(R.string.text_booked_items_number_singular));
                            }
                        }

                        if (req > 0 && req < 2) {
                            if (LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY) ||
                                    LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN)) {
                                tv_available_status.setText(getString(R.string.booking_status_available_singular));
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Each font group is applied only when its settings key exists; otherwise the
                    // layout's own fonts stay.
                    if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")) {
                        final String fontNormal = IPConstants.getKeySafely("app_std_booking_texts_font_normal");

                        final Typeface appNormalTypeface = FontManager.getInstance(mContext).getFont(fontNormal);

                        tvUserAction.setTypeface(appNormalTypeface);
                        tvDayOfMonth.setTypeface(appNormalTypeface);
                        tvMonth.setTypeface(appNormalTypeface);
                        tvHeaderAvailability.setTypeface(appNormalTypeface);
                        tv_booked_number.setTypeface(appNormalTypeface);
                        tv_queue_number.setTypeface(appNormalTypeface);
                        tv_available_number.setTypeface(appNormalTypeface);
                        tv_booked_status.setTypeface(appNormalTypeface);
                        tv_queue_status.setTypeface(appNormalTypeface);
                        tv_available_status.setTypeface(appNormalTypeface);
                    }

                    if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
                        final String fontBold = IPConstants.getKeySafely("app_std_booking_texts_font_bold");

                        final Typeface appBoldTypeface = FontManager.getInstance(mContext).getFont(fontBold);

                        tvCourseName.setTypeface(appBoldTypeface);
                        tvHourRange.setTypeface(appBoldTypeface);
                    }

                    if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_italic")) {
                        final String fontItalic = IPConstants.getKeySafely("app_std_booking_texts_font_italic");

                        final Typeface appItalicTypeface = FontManager.getInstance(mContext).getFont(fontItalic);

                        tvLocationHeld.setTypeface(appItalicTypeface);
                        tvRoomHeld.setTypeface(appItalicTypeface);
                    }

                    // Date, hour and room texts share one color, gray unless the settings give
                    // one.
                    int colorInitial = Color.GRAY;
                    if (IPConstants.app_settings.containsKey("app_std_booking_texts_color_gray") && IPConstants.getKeySafely("app_std_booking_texts_color_gray") != null) {
                        colorInitial = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_texts_color_gray"));
                    }
                    tvDayOfMonth.setTextColor(colorInitial);
                    tvMonth.setTextColor(colorInitial);
                    tvHourRange.setTextColor(colorInitial);
                    tvRoomHeld.setTextColor(colorInitial);

                    if (IPConstants.app_settings.containsKey("app_std_booking_layout_bg_color") && IPConstants.getKeySafely("app_std_booking_layout_bg_color") != null) {
                        int fillColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_bg_color"));

                        confirmBookingLayout.setBackgroundColor(fillColor);
                    }

                    if (IPConstants.app_settings.containsKey("app_std_booking_layout_booknow_bg_color") && IPConstants.getKeySafely("app_std_booking_layout_booknow_bg_color") != null) {
                        int fillColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_booknow_bg_color"));

                        bookingLayout.setBackgroundColor(fillColor);
                    }
                    if (IPConstants.app_settings.containsKey("app_std_booking_layout_line_color") && IPConstants.getKeySafely("app_std_booking_layout_line_color") != null) {
                        int lineColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_line_color"));

                        bar1.setBackgroundColor(lineColor);
                        bar2.setBackgroundColor(lineColor);
                        bar3.setBackgroundColor(lineColor);
                        bar4.setBackgroundColor(lineColor);
                        bar5.setBackgroundColor(lineColor);
                        bar6.setBackgroundColor(lineColor);
                        bar7.setBackgroundColor(lineColor);
                        bar8.setBackgroundColor(lineColor);

                    }

                    // Each status badge is drawn by Utils.drawRoundedView with radius 16 and
                    // border 2, passing its count's color for both color arguments: gray, yellow
                    // and green by default.
                    int border = 2;
                    int radius = 16;
                    int colorBook = Color.GRAY;
                    if (IPConstants.app_settings.containsKey("app_std_booking_booked_item_color") && IPConstants.getKeySafely("app_std_booking_booked_item_color") != null) {
                        colorBook = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_booked_item_color"));
                    }
                    tv_booked_number.setTextColor(colorBook);
                    Utils.drawRoundedView(tv_booked_status, radius, colorBook, colorBook, border);

                    int colorQueue = Color.YELLOW;
                    if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_queue_item_color") != null) {
                        colorQueue = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
                    }
                    tv_queue_number.setTextColor(colorQueue);
                    Utils.drawRoundedView(tv_queue_status, radius, colorQueue, colorQueue, border);

                    int colorAvailable = Color.GREEN;
                    if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
                        colorAvailable = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
                    }
                    tv_available_number.setTextColor(colorAvailable);
                    Utils.drawRoundedView(tv_available_status, radius, colorAvailable, colorAvailable, border);

                    // The returned button replaces the field, and haveNet, which the action
                    // listener also updates, decides whether it is enabled.
                    if (actionButton != null && systemStatus != null && userStatus != null) {
                        Logger.onChannel(Channel.DEBUG, "# ENTRO IN HANDLE");
                        actionButton = handleActionButton(actionButton, systemStatus, userStatus, haveNet);
                    } else {
                        Logger.onChannel(Channel.DEBUG, "# NON ENTRO IN HANDLE");
                    }
                } else {
                    bookingLayout.setVisibility(View.GONE);
                }

                // Bars 5 and 8 are made visible whatever the system status.
                findViewById(R.id.bar5).setVisibility(View.VISIBLE);
                findViewById(R.id.bar8).setVisibility(View.VISIBLE);

                // Rendering ends by dismissing the progress dialog and revealing the content
                // container, which onRefreshContentView hides while reloading.
                hideProgressDialog();

                confirmBookingLayout.setVisibility(View.VISIBLE);
            }

        } finally {

        }
    }


    /**
     * The in4u token is the stored auth_success preference; it replaces the plain token in both
     * requests when hasInForYouLogin is true.
     */
    private String getIn4UToken() {
        return mAppPreference.getString("auth_success");
    }

    /**
     * Flattens the course detail object into a single map of strings, returned as a one-element
     * list, or null when the text is not a JSON object. Nested trainers and activities arrays go
     * to mTrainers and mSchedules, gallery entries go to mGalleryImages, and the keys of
     * booking_options are merged into the same map as top-level keys.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json) {

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList = new CopyOnWriteArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> JSONIterator = jsonObject.keys();

            // One map collects every simple key, so a booking_options entry and a top-level key of
            // the same name overwrite each other in key iteration order.
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();

            while (JSONIterator.hasNext()) {

                String key = JSONIterator.next();

                if (key.equalsIgnoreCase("trainers") || key.equalsIgnoreCase("activities") ||
                        key.equalsIgnoreCase("gallerypreview") || key.equalsIgnoreCase("booking_options")) { // ESCLUDO CHIAVI

                    if (key.equalsIgnoreCase("booking_options")) { // ESTRAGGO LE INFORMAZIONI INTERNE

                        JSONObject bookingObject;
                        bookingObject = jsonObject.getJSONObject(key);

                        Iterator<String> bookingIterator = bookingObject.keys();

                        while (bookingIterator.hasNext()) {

                            String subKey = bookingIterator.next();

                            map.put(subKey, bookingObject.optString(subKey));
                            // Any non-empty booking_options object marks the course bookable as
                            // yes; an empty one adds nothing.
                            map.put("is_bookable", "yes");
                        }

                    } else if (key.equalsIgnoreCase("trainers")) { // ESTRAGGO LE INFORMAZIONI INTERNE

                        mTrainers = new CopyOnWriteArrayList<>();
                        JSONArray array = jsonObject.getJSONArray(key);

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject item = array.getJSONObject(i);

                            Iterator<String> iterator = item.keys();

                            ConcurrentHashMap<String, String> mm = new ConcurrentHashMap<>();

                            while (iterator.hasNext()) {
                                String subKey = iterator.next();
                                mm.put(subKey, item.optString(subKey));
                                // the course id is only known once "uniqueid" has been read
                                if (map.containsKey("uniqueid")) {
                                    mm.put("course_uniqueid", map.get("uniqueid"));
                                }
                            }

                            mTrainers.add(mm);
                        }

                    } else if (key.equalsIgnoreCase("activities")) { // ESTRAGGO LE INFORMAZIONI INTERNE

                        mSchedules = new CopyOnWriteArrayList<>();
                        JSONArray activityArray = jsonObject.getJSONArray(key);

                        for (int z = 0; z < activityArray.length(); z++) {

                            JSONObject item = activityArray.getJSONObject(z);
                            Iterator<String> subIte = item.keys();
                            ConcurrentHashMap<String, String> mm = new ConcurrentHashMap<>();

                            while (subIte.hasNext()) {
                                String subKey = subIte.next();
                                mm.put(subKey, item.optString(subKey));
                            }

                            mSchedules.add(mm);
                        }

                    } else if (key.equalsIgnoreCase("gallerypreview")) { // ESTRAGGO LE INFORMAZIONI INTERNE

                        JSONArray galleryArray = jsonObject.getJSONArray(key);
                        for (int a = 0; a < galleryArray.length(); a++) {
                            final String galleryUrl = galleryArray.optString(a);
                            mGalleryImages.add(galleryUrl);
                        }
                    }
                } else if (key.equalsIgnoreCase("is_bookable")) {
                    // Any value other than the string 1, such as 0 or true, marks the course not
                    // bookable and blanks its counts and user fields; a number 1 also reads as 1
                    // and adds nothing here. Because these keys share the map with
                    // booking_options, whichever of the two keys is iterated later decides
                    // is_bookable.
                    if (!jsonObject.optString(key).equals("1")) {
                        map.put("is_bookable", "NO");
                        map.put("available", "");
                        map.put("booked", "");
                        map.put("queue", "");
                        map.put("booking_id", "");
                        map.put("user_status", "");
                        map.put("checked_in", "");
                        map.put("user_can_checkin", "");
                    }
                } else {
                    map.put(key, jsonObject.optString(key)); // AGGIUNGO CHIAVI SEMPLICI
                }

            }
            resultList.add(map);
            return resultList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Flattens a booking reply: the keys of a non-null error object and of a data object are
     * merged into one map, returned as a one-element list, or null when the text is not JSON. A
     * data value that is an array or other non-object is ignored. Top-level code and message are
     * not stored; when both are non-empty an alert with that message is shown at once.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(String json) {

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList = new CopyOnWriteArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> JSONIterator = jsonObject.keys();

            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();

            String code = "";
            String message = "";

            while (JSONIterator.hasNext()) {

                String key = JSONIterator.next();

                if (key.equalsIgnoreCase("error")) {
                    // A JSON null error is skipped, so a success reply with a null error adds no
                    // code or message keys and onCreateContentView reads it as a success.
                    if (!jsonObject.isNull(key)) {
                        JSONObject error = jsonObject.getJSONObject(key);

                        Iterator<String> errorIterator = error.keys();

                        while (errorIterator.hasNext()) {
                            String k = errorIterator.next();
                            map.put(k, error.optString(k));
                        }
                    }
                } else if (key.equalsIgnoreCase("data")) {
                    if (!jsonObject.isNull(key)) {
                        if (jsonObject.get(key) instanceof JSONObject) {
                            JSONObject data = jsonObject.getJSONObject(key);

                            Iterator<String> dataIterator = data.keys();

                            while (dataIterator.hasNext()) {
                                String k = dataIterator.next();
                                map.put(k, data.optString(k));
                            }
                        }
                    }
                } else if (key.equalsIgnoreCase("code")) {
                    code = jsonObject.optString(key);
                } else if (key.equalsIgnoreCase("message")) {
                    message = jsonObject.optString(key);
                }
            }

            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(message)) {
                // The body resource is 0 here, which works because a non-empty message is always
                // passed with it and takes its place.
                onBookingAlert(R.string.booking_success_title, 0, message, "-ve");
            }

            resultList.add(map);
            return resultList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reloads the course detail from the local activities-planning table instead of the network
     * and re-renders it. The container is hidden and the progress dialog shown first;
     * onCreateContentView undoes both when a matching row is converted. A null or blank id skips
     * the query, and Utils.manageCursor then receives null.
     */
    private void onRefreshContentView(final String id_course) {

        showProgressDialog();

        confirmBookingLayout.setVisibility(View.GONE);

        mTrainers = new CopyOnWriteArrayList<>();

        Cursor mCursor = null;

        if (id_course != null && id_course.trim().length() != 0) {

            mCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, id_course);
            mCursor.moveToFirst();

            if (mCursor.getCount() > 0) {

                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList = converter(mCursor);
                bookingMap = new ConcurrentHashMap<>();

                if (resultList != null && resultList.size() > 0) {

                    bookingMap = resultList.get(0);

                    // Posted to the UI thread because it touches views; when already on the main
                    // thread it runs at once.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            onCreateContentView();

                        }
                    });
                }
            }
        }

        Utils.manageCursor(mCursor);
    }

    /**
     * Sets up the action button from the system and user statuses and returns the same button.
     * Branches are tried in order: a booked user arriving with the justLogin extra, an available
     * seat, a queue place, then already booked or enqueued, which hide the button and show a
     * success alert. Any other combination leaves the button as it was; in every non-null case its
     * clickability follows haveNet.
     */
    private CustomButton handleActionButton(CustomButton button, String systemStatus, String userStatus, boolean haveNet) {
        Logger.onChannel(Channel.DEBUG, "# RESPONSE MAP 2 : " + userBookedCorrectlyAlt);

        if (button != null) {

            if (systemStatus != null && userStatus != null) {

                // A success reply turns an available user into booked or enqueued before the
                // branches run. Example: queued_system with available and the flag set becomes
                // enqueued, so the button is hidden and the enqueue confirmation appears instead
                // of an enqueue button. The flag is cleared so the next render does not apply it
                // again.
                if (userBookedCorrectlyAlt) {
                    if (systemStatus.equalsIgnoreCase("available_system") && userStatus.equalsIgnoreCase("available")) {
                        userStatus = "booked";
                        isBookingDone = true;
                    } else if (systemStatus.equalsIgnoreCase("queued_system") && userStatus.equalsIgnoreCase("available")) {
                        userStatus = "enqueued";
                        isBookingDone = true;
                    }
                    userBookedCorrectlyAlt = false;
                }

                // After login, a user who already holds the booking gets no alert; the screen
                // records the booking and prepares backIntent as a confirm reply would.
                if (userStatus.equalsIgnoreCase("booked") && getIntent().hasExtra("justLogin")) {
                    button.setVisibility(View.GONE);
                    tvUserAction.setText(getString(R.string.text_message_of_booking_status1));
                    isBookingDone = true;
                    if (BookingDetailActivity.getDetailActivity() != null) BookingDetailActivity.getDetailActivity().finish();

                    // Same weekday lookup as after a confirm reply: selectedDay 0 to 6 maps to
                    // Sunday to Saturday, other values throw.
                    final int parseInt = Integer.valueOf(selectedDay);
                    DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                    final String[] weekdays = dfs.getWeekdays();
                    final String accCurDay = weekdays[parseInt + 1];
                    final String open_week_day = Utils.capitalizeFirstLetters(accCurDay);
                    backIntent = new Intent(BookNowActivityNew.this, BookingDetailActivity.class);
                    backIntent.putExtra("uniqueid", course_uniqueId);
                    backIntent.putExtra("full_detail", true);
                    backIntent.putExtra("dayOfWeek", open_week_day);
                    backIntent.putExtra("selectedDay", selectedDay);
                    backIntent.putExtra("dayPosition", dayPosition);
                    backIntent.putExtra("defaultLocation", location_id);
                    backIntent.putExtra(UserData.KEY_TOKEN, tokenId);
                    backIntent.putExtra("actionDone", "yes");

                } else if (systemStatus.equalsIgnoreCase("available_system") && userStatus.equalsIgnoreCase("available")) {
                    button.setText(getString(R.string.btn_confirm_booking));
                    button.setTextColor(Color.WHITE);
                    // The tag is the task name that the click listener sends with the request and
                    // that onCreateContentView later compares with enqueueitem.
                    button.setTag("bookitem");
                    button.setOnClickListener(positiveListener);
                    button.setBackgroundStateColors("reserve", true, false);
                } else if (systemStatus.equalsIgnoreCase("queued_system") && userStatus.equalsIgnoreCase("available")) {
                    button.setText(getString(R.string.btn_confirm_to_enqueue));
                    button.setTextColor(Color.BLACK);
                    button.setTag("enqueueitem");
                    button.setOnClickListener(positiveListener);
                    button.setBackgroundStateColors("enqueue", true, false);
                } else if (userStatus.equalsIgnoreCase("booked")) {
                    button.setVisibility(View.GONE);
                    tvUserAction.setText(getString(R.string.text_message_of_confirmation1));
                    // The alert's OK button calls onBackPressed, so confirming leaves this screen.
                    onBookingAlert(R.string.booking_success_title, R.string.text_message_of_confirmation1, "", "+ve");
                } else if (userStatus.equalsIgnoreCase("enqueued")) {
                    button.setVisibility(View.GONE);
                    tvUserAction.setText(getString(R.string.text_message_of_confirmation2));
                    onBookingAlert(R.string.booking_success_title, R.string.text_message_of_confirmation2, "", "+ve");
                }

                button.setClickable(haveNet);
                button.setEnabled(haveNet);

            } else {
                button.setVisibility(View.GONE);
            }
        }
        return button;
    }

    /**
     * Looks up a button color by suffix: reserve reads app_std_btn_color_reserve. Light gray is
     * returned when the key is absent or its value null.
     */
    protected int getActionBtnColor(String color) {

        String colorKey = "app_std_btn_color_".concat(color);
        int _color = Color.LTGRAY;
        if (IPConstants.app_settings.containsKey(colorKey) && IPConstants.getKeySafely(colorKey) != null) {
            _color = ColorParser.parseColor(IPConstants.getKeySafely(colorKey));
        }

        return _color;
    }

    /**
     * Classifies the course from its flags and counts; is_bookable must be yes in any case or 1.
     * Example: closed empty and available 3 gives available_system, as empty closed counts as 0;
     * available 0 with a queue of 0 or more gives queued_system; closed 1 gives closed_system;
     * is_bookable NO gives free_system; a negative available count gives other_system.
     */
    private String getSystemStatus(String is_bookable, String closed, int available, int dequeue) {

        String status;
        if (Utils.isNotEmpty(is_bookable) && (is_bookable.equalsIgnoreCase("yes") || is_bookable.equals("1"))) {
            if (TextUtils.isEmpty(closed)) closed = "0";

            if (closed.equals("1")) {
                status = "closed_system";
            } else {
                if (available == 0 && dequeue >= 0) {
                    status = "queued_system";
                } else if (available > 0) {
                    status = "available_system";
                } else {
                    status = "other_system";
                }
            }
        } else {
            status = "free_system";
        }
        return status;
    }

    /**
     * Binds every widget field from the given root view and returns it unchanged. A null root
     * binds nothing; a view of the wrong type throws a cast error that is caught, leaving that
     * field and the ones after it with their earlier values.
     */
    private View resolveLayoutElements(View mainView) {

        if (mainView != null) {
            try {
                confirmBookingLayout = (LinearLayout) mainView.findViewById(R.id.body_container);
                bookingLayout = (LinearLayout) mainView.findViewById(R.id.layout_book_now);
                courseImageContainer = (RelativeLayout) mainView.findViewById(R.id.course_image_container);
                course_image = (CircularImageView) mainView.findViewById(R.id.course_image);
                tvUserAction = (TextView) mainView.findViewById(R.id.title_book_now);
                tvCourseName = (TextView) mainView.findViewById(R.id.course_title);
                tvLocationHeld = (TextView) mainView.findViewById(R.id.course_subtitle);
                tvDayOfMonth = (TextView) mainView.findViewById(R.id.tvDayOfMonth);
                tvMonth = (TextView) mainView.findViewById(R.id.tvMonth);
                tvHourRange = (TextView) mainView.findViewById(R.id.tvHourRange);
                tvRoomHeld = (TextView) mainView.findViewById(R.id.tvRoomHeld);
                tvHeaderAvailability = (TextView) mainView.findViewById(R.id.tvHeaderAvailability);
                tv_booked_number = (TextView) mainView.findViewById(R.id.booked_number);
                tv_booked_status = (TextView) mainView.findViewById(R.id.booked_status);
                tv_queue_number = (TextView) mainView.findViewById(R.id.queue_number);
                tv_queue_status = (TextView) mainView.findViewById(R.id.queue_status);
                tv_available_number = (TextView) mainView.findViewById(R.id.available_number);
                tv_available_status = (TextView) mainView.findViewById(R.id.available_status);
                bar1 = mainView.findViewById(R.id.bar1);
                bar2 = mainView.findViewById(R.id.bar2);
                bar3 = mainView.findViewById(R.id.bar3);
                bar4 = mainView.findViewById(R.id.bar4);
                bar5 = mainView.findViewById(R.id.bar5);
                bar6 = mainView.findViewById(R.id.bar6);
                bar7 = mainView.findViewById(R.id.bar7);
                bar8 = mainView.findViewById(R.id.bar8);
                actionButton = (CustomButton) mainView.findViewById(R.id.booking_action_btn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mainView;
    }


    /**
     * Runs the book or enqueue request named by the tapped view's tag. The isButtonClicked flag
     * drops taps while a request is pending; it is released here when offline or when starting the
     * task throws, and otherwise by the task itself.
     */
    private View.OnClickListener positiveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!isButtonClicked) {
                isButtonClicked = true;
                if (haveNetConnection()) {
                    // haveNet is updated here because handleActionButton uses it to enable the
                    // button on the next render.
                    haveNet = true;

                    try {
                        if (mBookDetailTask != null) mBookDetailTask.cancel(true);
                        mConfirmBookingTask = new ConfirmBookingTask(course_uniqueId, (String) v.getTag(), true);
                        mConfirmBookingTask.run(mConfirmBookingTask.setupRequest());
                    } catch (Exception e) {
                        e.printStackTrace();
                        isButtonClicked = false;
                    }
                } else {
                    haveNet = false;
                    isButtonClicked = false;
                    showOfflineToast3();
                }
            }
        }
    };

    /**
     * Posts the book or enqueue request to the bookingprovider endpoint on a background thread,
     * stores the first parsed reply map in responseMap and posts a render. Its task name stays
     * readable so onCreateContentView can label the user as enqueued.
     */
    private class ConfirmBookingTask extends AsyncTask {

        private String courseUniqueId;
        private String task;

        ConfirmBookingTask(String courseUniqueId, String task, boolean enableProgress) {
            super(getActivity(), enableProgress, R.string.data_sending_text);
            this.courseUniqueId = courseUniqueId;
            this.task = task;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(String... url) {

            Logger.onChannel(Channel.DEBUG, "# CONFIRM BOOKING TASK DO IN BACKGROUND");

            Logger.onChannel(Channel.DEBUG, "# URL : " + url[0]);

            // The request carries the app's user id, the task name, the activity's course id as
            // booking_id, one credential and, when stored, the customer id; in4u logins send
            // in4u_token instead of token.
            HashMap<String, String> mParam = new HashMap<>(4);
            mParam.put("userid", getResources().getString(R.string.user_id));
            mParam.put("task", task);
            mParam.put("booking_id", course_uniqueId);

            if (hasInForYouLogin()) {
                mParam.put("in4u_token", getIn4UToken());
            } else {
                mParam.put("token", tokenId);
            }

            String customerId = null;

            try {
                customerId = mAppPreference.getString("customerid");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The customerid preference is sent only when reading it succeeds and returns
            // non-null.
            if (customerId != null) {
                mParam.put("customerid", customerId);
            }

            for (Map.Entry<String, String> entry : mParam.entrySet()) {
                // token values are masked in the log
                String value = entry.getKey().endsWith("token") ? "***" : entry.getValue();
                Logger.onChannel(Channel.DEBUG, "# BOOK NOW ACTIVITY " + "CONFIRM CALL PARAM " + "{" + entry.getKey() + ", " + value + "}");
            }

            // The connection is checked again here; when offline nothing is sent, responseMap
            // keeps its previous content and no render is posted.
            if (haveNetConnection()) {

                final String result = queryRESTurlPost(getActivity(), url[0], mParam, offlineBody, loadingDialog);

                try {
                    // The success flag is read from the raw reply before the general parse; a
                    // reply that is not JSON leaves it unset.
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("status")) {
                        if (jsonObject.optString("status") != null) {
                            if (jsonObject.optString("status").equalsIgnoreCase("success")) {
                                userBookedCorrectlyAlt = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.onChannel(Channel.DEBUG, "# RESULT : " + result);

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList = parseResponseJSON(result);

                // When the reply parse returns null, a second attempt converts the whole top-level
                // object with JSONUtils and stores each value's string form in a single map.
                if (resultList == null) {
                    try {
                        HashMap<String, Object> map = JSONUtils.JSONObjectToHashMap(new JSONObject(result));
                        resultList = new CopyOnWriteArrayList<>();

                        ConcurrentHashMap<String, String> mm = new ConcurrentHashMap<>();

                        for (Map.Entry<String, ?> entry : map.entrySet()) {
                            mm.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
                        }

                        resultList.add(mm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // responseMap is replaced as a whole, so keys from an earlier reply do not carry
                // into the next render.
                if (resultList != null && resultList.size() > 0) {

                    responseMap = resultList.get(0);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCreateContentView();
                        }
                    });
                }
            }

            Logger.onChannel(Channel.DEBUG, "# RESPONSE MAP 1 : " + responseMap.toString());

            // Called directly on the background thread so the tap guard is released whether or not
            // anything was sent.
            onPrePostExecute(null);

            return null;
        }

        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList) {

            isButtonClicked = false;
        }

        @Override
        public String setupRequest() {

            // The base URL comes from getBaseUrl for the bookingprovider endpoint; all parameters
            // travel in the POST body.
            return getBaseUrl("bookingprovider");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgressDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgressDialog();
        }
    }


    /**
     * Loads the course detail into bookingMap and posts a render: from the planner endpoint when
     * online, from the local activities-planning table otherwise. The enableProgress argument is
     * not forwarded; the dialog comes from onPreExecute.
     */
    private class CourseDetailLoadTask extends AsyncTask {

        private String courseUniqueId;

        CourseDetailLoadTask(String courseUniqueId, boolean enableProgress) {
            super(getActivity(), false);
            this.courseUniqueId = courseUniqueId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(String... url) {

            Logger.onChannel(Channel.DEBUG, "# COURSE DETAIL LOAD TASK DO IN BACKGROUND");

            // credentials and tokens in the query are masked in the log
            Logger.onChannel(Channel.DEBUG, "# URL : " + (url[0] != null ? url[0].replaceAll("(pwd|token)=[^&]*", "$1=***") : null));

            if (haveNetConnection()) {

                final String result = queryRESTurl(getActivity(), url[0], offlineBody, loadingDialog);

                Logger.onChannel(Channel.DEBUG, "# RESULT : " + result);

                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList = parseDetailJSON(result);

                // bookingMap is reset to an empty map before the result is known; when parsing
                // returns null it stays empty and no render is posted.
                bookingMap = new ConcurrentHashMap<>();

                if (resultList != null && resultList.size() > 0) {

                    bookingMap = resultList.get(0);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCreateContentView();
                        }
                    });
                }

            } else {

                // Offline, trainers are reset to an empty list and the course row is read by its
                // unique id; the first converted row becomes bookingMap.
                mTrainers = new CopyOnWriteArrayList<>();

                Cursor mCursor = null;

                if (StringUtils.isNotEmpty(courseUniqueId)) {
                    mCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, courseUniqueId);
                    mCursor.moveToFirst();

                    if (mCursor.getCount() > 0) {

                        final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList = converter(mCursor);
                        bookingMap = new ConcurrentHashMap<>();

                        if (resultList != null && resultList.size() > 0) {
                            bookingMap = resultList.get(0);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    onCreateContentView();
                                }
                            });
                        }
                    }
                }
                Utils.manageCursor(mCursor);
            }
            return null;
        }


        /**
         * Builds the planner GET URL from location_id, selectedDay and course_uniqueId. For in4u
         * logins with stored username, password and token, it appends the in4u token and
         * URL-encoded credentials, else marks the call anonymous; other logins append the plain
         * token. Only the username and password are encoded.
         */
        @Override
        public String setupRequest() {

            if (hasInForYouLogin()) {

                final String _username = mAppPreference.getString("inforu_username");
                final String _password = mAppPreference.getString("inforu_passwrod");
                final String _inforu_token = getIn4UToken();
                final String _customerId = mAppPreference.getString("customerid");
                final String _url1 = getBaseUrl("getplanner") + "&location_id=" + location_id + "&week_day" + "=" + selectedDay + "&uniqid=" + course_uniqueId;

                String _url2;

                if (StringUtils.isNotEmpty(_username) && StringUtils.isNotEmpty(_password) && StringUtils.isNotEmpty(_inforu_token)) {
                    _url2 = _url1 + "&in4u_token=" + _inforu_token + "&usr=" + Uri.encode(_username) + "&pwd=" + Uri.encode(_password) + "&app_version=2";
                } else {
                    _url2 = _url1 + "&app_version=2&anonymous=1";
                }

                // The customer id is appended whenever the preference is non-null; since both in4u
                // URLs end in a parameter, not a question mark, it always gets a leading
                // ampersand.
                if (_customerId != null) {
                    if (!_url2.endsWith("?")) {
                        _url2 = _url2 + "&";
                    }
                    _url2 = _url2 + "customerid=" + _customerId;
                }

                return _url2;
            } else {
                final String _url1 = getBaseUrl("getplanner") + "&location_id=" + location_id + "&week_day" + "=" + selectedDay + "&uniqid=" + course_uniqueId + "&token=" + tokenId;
                return _url1 + "&app_version=2";
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgressDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgressDialog();
        }

        @Override
        public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultList) {

        }
    }

    /**
     * Shows a modal alert: a title resource, the given text when non-empty or else the body
     * resource, and a success or alert icon for type +ve or -ve, with no icon for other types. Its
     * only button cancels the dialog and calls onBackPressed. A missing resource, such as body id
     * 0 with empty text, throws Resources.NotFoundException, which is caught, and no dialog
     * appears.
     */
    private void onBookingAlert(int title, int alertBody, String mBody, String type) {

        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(title);

            if (Utils.isEmpty(mBody)) {
                alertDialogBuilder.setMessage(alertBody);
            } else {
                alertDialogBuilder.setMessage(mBody);
            }

            if (type.equalsIgnoreCase("+ve")) {
                alertDialogBuilder.setIcon(R.drawable.icon_success);
            } else if (type.equalsIgnoreCase("-ve")) {
                alertDialogBuilder.setIcon(R.drawable.icon_alert);
            }

            alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.cancel();
                    onBackPressed();
                }
            });

            alertDialogBuilder.show();

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * After a booking with backIntent built, the screen goes through the default back handling and
     * backIntent, flagged isChild, is handed to NavigationFactory to open the detail screen;
     * otherwise only the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (isBookingDone && backIntent != null) {
            super.onBackPressed();
            Logger.onChannel(Channel.DEBUG, "# CALLING BACK INTENT");
            backIntent.putExtra("isChild", true);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookNowActivityNew.this, backIntent);
            return;
        } else {
            Logger.onChannel(Channel.DEBUG, "# CALLING SUPER ON BACK PRESSED");
        }
        super.onBackPressed();
    }

    /**
     * Cancels each task that was started, before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (mBookDetailTask != null) mBookDetailTask.cancel(true);
        if (mConfirmBookingTask != null) mConfirmBookingTask.cancel(true);
        if (mLoadImageTask != null) mLoadImageTask.cancel(true);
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

}
