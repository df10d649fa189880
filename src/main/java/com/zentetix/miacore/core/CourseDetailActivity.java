/*
 * Shows the detail screen for one course, found by the "uniqueid" intent extra. onCreate starts
 * CourseDetailRestAsyncTask. Its doInBackground either queries the REST endpoint and runs
 * parseDetailJSON, or reads the stored row from mDatabaseHelper when there is no network. Both
 * paths set detailMap and then post onCreateContentView to the UI thread. onCreateContentView
 * builds every section from shared state (detailMap, mSchedules, mTrainers, mGalleryImages), so
 * those must be filled before it runs. onDestroy cancels the data task and the image download.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Many fields used here (detailMap, productMap, mScrollView, haveNet, mDatabaseHelper,
 * mGalleryImages, density, hasBookingLabelImage, offlineBody, loadingDialog) are not declared in
 * this class and come from ZenteTixActivity or its ancestors. The rendering code reads and writes
 * them directly.
 */
public final class CourseDetailActivity extends ZenteTixActivity {
	
	/**
	 * The task started in onCreate is kept here so onDestroy can cancel it while it is still
	 * running.
	 */
	private CourseDetailRestAsyncTask mCourseDetailTask;
    /**
     * Starts empty so no request is made when the extra is missing. Both request URLs and the
     * intent opened by the book-now button read it.
     */
    private String course_uniqueId = "";
    /**
     * Taken from the "defaultLocation" extra. A null value combined with the "fromGropView" extra
     * makes onCreate use setupRequest2, which has no location parameter.
     */
    private String default_location = "";
    /**
     * Passed in by the caller and shown as-is as the day text. It is also forwarded to
     * BookNowActivityNew; it is never derived from the schedule data.
     */
    private String dayOfWeek = "";
    /**
     * The header image download. onCreateContentView cancels any previous instance before starting
     * a new one, and onDestroy cancels the current one.
     */
    private DownloadImagesTask downloadImageTask;
    /**
     * mSchedules is replaced by parseDetailJSON from the "activities" array and feeds the
     * availability list. mTrainers is only assigned, as an empty list, on the offline path. The
     * staff section is built only when it is non-empty.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers, mSchedules;

    /**
     * Inflates the layout and starts loading. The scroll view stays GONE behind a progress dialog
     * until onCreateContentView makes it visible again.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The returned view is kept in detailView, and onCreateContentView looks up every widget
		// through it.
		detailView = setContentView(R.layout.course_detail_view_layout2, R.id.course_main_scroll_container);
		setScrollView();

		// Without a "uniqueid" extra no task is created, so onCreateContentView is never called
		// and the dialog is never shown.
		if (getIntent().hasExtra("uniqueid")) {
			course_uniqueId = getIntent().getStringExtra("uniqueid");
			default_location = getIntent().getStringExtra("defaultLocation");
            dayOfWeek = getIntent().getStringExtra("dayOfWeek");
            // A null or blank id also skips the request, leaving only the background colour below
            // applied.
            if (course_uniqueId != null && course_uniqueId.trim().length() != 0) {
    			// The two branches differ only in the URL. A null location from the grouped view
    			// gets setupRequest2. Every other case gets setupRequest, which also sends
    			// location_id and app_version.
    			if (default_location == null && getIntent().hasExtra("fromGropView")) {
                    // The content is hidden while loading. onCreateContentView and onPostExecute
                    // each hide the dialog, and only onCreateContentView shows the scroll view
                    // again.
                    showProgressDialog();
                    mScrollView.setVisibility(View.GONE);
                    mCourseDetailTask = new CourseDetailRestAsyncTask(course_uniqueId, true);
                    mCourseDetailTask.run(mCourseDetailTask.setupRequest2());
                } else {
                    showProgressDialog();
                    mScrollView.setVisibility(View.GONE);
                    mCourseDetailTask = new CourseDetailRestAsyncTask(course_uniqueId, true);
                    mCourseDetailTask.run(mCourseDetailTask.setupRequest());
                }
            }
        }
        // Runs whether or not a request was started, so the container always gets the configured
        // detail background colour.
        if (findViewById(R.id.course_main_scroll_container) != null) {
            findViewById(R.id.course_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
	}
	
	/**
	 * Called on the UI thread after doInBackground has set detailMap. It configures every section
	 * in order: header, HTML text, detail block, availability, calendar and favourites buttons,
	 * gallery, and main image. It finishes by hiding the dialog and showing the scroll view.
	 */
	@Override
	public void onCreateContentView() {
        String title = detailMap.get("name");
        String mColor = IPConstants.getKeySafely("app_navbar_icons_color");
        int navBarColorInt = ColorParser.parseColor(mColor);

        // The nav bar shows the title text when the logo setting is absent or equals "NO" in any
        // letter case. compareToIgnoreCase returns 0 only for equal strings.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") ||
                IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
            // If a NavBar Logo is not available, we show the title in the navigation bar.
            ableNavText(title, navBarColorInt);
        }
		// Only Resources.NotFoundException and NumberFormatException are caught; both show the
		// "nodata" state. The dialog is still hidden and the scroll view shown after either one,
		// because those steps follow the try. Any other exception propagates out of this method.
		try {
			// The custom background image is only loaded when the setting exists.
			if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
            }

            // Parsing here makes a non-integer radius setting throw NumberFormatException. That
            // skips all remaining rendering and goes to the catch block below.
            Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
            int colorBGHeader;
            // Each colour setting follows one rule: the word "clear", in any case, means fully
            // transparent, and anything else is parsed as a colour.
            if(IPConstants.getKeySafely("app_std_booking_header_bg_color").equalsIgnoreCase("clear"))
                colorBGHeader = Color.TRANSPARENT;
            else
                colorBGHeader = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_header_bg_color"));
            int colorSectionHeaderText;
            if(IPConstants.getKeySafely("app_std_booking_section_header_text_color").equalsIgnoreCase("clear"))
                colorSectionHeaderText = Color.TRANSPARENT;
            else
                colorSectionHeaderText = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_text_color"));

            if(!IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear"))
                ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));

            int colorText;
            if(IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear"))
                colorText = Color.TRANSPARENT;
            else
                colorText = ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));

            int colorBg;
            if(IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear"))
                colorBg = Color.TRANSPARENT;
            else
                colorBg = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));

            // The alpha setting is a fraction of 1 scaled to 0–255. For example, "0.8" gives
            // 204.0, which rounds to 204. A non-numeric value throws NumberFormatException and
            // ends rendering in the catch.
            float transparency = Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"))*255;
            int bgAlpha = Math.round(transparency);

            // Background Container for the views.
            GradientDrawable backgroundScrollView = CustomGradientDrawable.getShapedDrawable(0, colorBg, Color.GRAY, bgAlpha, 255, 2, null);
            ((ScrollView) detailView.findViewById(R.id.course_main_scroll_container)).setBackgroundDrawable(backgroundScrollView);

            // If syncbar is available
            if (!haveNet) {
                // The sync bar is only shown offline, when the content comes from the local
                // database.
                LinearLayout sync = (LinearLayout) detailView.findViewById(R.id.sync);
                sync.setVisibility(View.VISIBLE);
                // Settings for the Sync Bar Layout view
                LinearLayout CustomSyncBar = CustomSyncLayoutView.setSyncBarLayoutBG(sync, getActivity());

                TextView tvSync = (TextView) CustomSyncBar.findViewById(R.id.tvSync);
                TextView tvSyncTime = (TextView) CustomSyncBar.findViewById(R.id.tvSyncTime);
                // Settings for the Sync Bar Texts
                TextView sync_title = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
                TextView sync_date = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime, getActivity());
                // "insertdate" belongs to the stored row. When it is empty, the bar shows the
                // "uncompleted" message with a warning icon and hides the date. Otherwise it shows
                // the "completed" message and the date text.
                String syncDate = detailMap.get("insertdate");

                if (Utils.isEmpty(syncDate)) {
                    sync_title.setText(getString(R.string.last_synced_uncompleted));
                    sync_date.setVisibility(View.GONE);
                    // Warning icon
                    AwesomeTextView mTextViewIcon = (AwesomeTextView) CustomSyncBar.findViewById(R.id.tvAlertIcon);
                    mTextViewIcon.setVisibility(View.VISIBLE);
                    mTextViewIcon.setIconByKey("icon_warning_sign");
                } else {
                    sync_title.setText(getString(R.string.last_synced_completed));
                    sync_date.setText(syncDate);
                }
            }
            // Title
            TextView title_view = (TextView) detailView.findViewById(R.id.title);
            // The second setBackgroundColor replaces the first, so the title ends up with the
            // section-header background setting, not colorBGHeader.
            title_view.setBackgroundColor(colorBGHeader);
            title_view.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_bg_color")));
            title_view.setTextColor(colorSectionHeaderText);
            title_view.setText(detailMap.get("name"));

            // Custom Header Section to use HTML
            MIAWebView text_view = (MIAWebView) detailView.findViewById(R.id.text);
            // A missing text becomes an empty string, so the WebView still receives the style
            // header rather than the string "null".
            String htmlData = (detailMap.get("text") == null ? "" : detailMap.get("text"));

            // The custom font block is added only when a font name is configured. It points
            // @font-face at "<fontsDir>/<name>.ttf" and sets the body size. For example, a size
            // setting of "14" is written as "font-size:14.0px;" because Float.valueOf formats it
            // as a float. A non-numeric size throws NumberFormatException.
            String cssFontFamily = (IPConstants.app_settings.containsKey("app_std_text_box_font_android") ?
                    "<style type='text/css'>" +
                    "@font-face {" +
                        "font-family: MyFont;" +
                        "src: url('file:" +
                            PathManager.getInstance(mContext).getFontsDir() +
                            "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')" +
                    "}" +
                    "body {" +
                        "font-family: MyFont;" +
                        "font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;" +
                    "}" +
                    "</style>" : "");

            // Registers FontAwesome from the app assets, so icon glyphs inside the course HTML can
            // render.
            String customStyleSheet = "<style type=\"text/css\">" +
                    "@font-face {" +
                    "font-family: FontAwesome;" +
                    "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")" +
                    "}" +
                    "</style>";
            // Adding font awesome to the concat string.
            String headHtml = cssFontFamily + customStyleSheet;

            // The style blocks are prepended to the course text so they apply to the whole
            // document. With a null base URL, the file: URLs are the only external references.
            text_view.loadDataWithBaseURL(null, headHtml+htmlData, "text/html", "UTF-8", null);

            LinearLayout layoutCourseDetail = (LinearLayout) detailView.findViewById(R.id.course_detail);
            LinearLayout layoutButtonBookFirst = (LinearLayout) detailView.findViewById(R.id.button_book_now);
            // The "full_detail" extra defaults to false. Without it, the day/time/staff/room block
            // and the book-now button are both hidden further down.
            if (getIntent().getBooleanExtra("full_detail", false)) {
                // Day | Time | Staff | Room
                // Background drawable with rounded corners
                GradientDrawable backgroundCourseDetailLayout = CustomGradientDrawable.getShapedDrawable(10, colorBg, Color.GRAY, bgAlpha, 255, 2, null);
                layoutCourseDetail.setBackgroundDrawable(backgroundCourseDetailLayout);

                TableRow trCourseDetailTitle = (TableRow) detailView.findViewById(R.id.course_detail_title_tablerow_layout);
                GradientDrawable backgroundTRTitle;
                // This overload produces a shape rounded only on top, so the header sits flush on
                // the rounded box below it.
                backgroundTRTitle = CustomGradientDrawable.getShapedDrawable(10, colorBGHeader, 0, 2, "round_top");
                trCourseDetailTitle.setBackgroundDrawable(backgroundTRTitle);
                ImageView img_header_icon = (ImageView) detailView.findViewById(R.id.course_detail_header_icon);
                AwesomeTextView tv_header_icon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_header_tvicon);
                // hasBookingLabelImage chooses between an image icon loaded from a settings key
                // and a FontAwesome glyph coloured from a settings key. The same choice is
                // repeated for every icon on the screen.
                if (this.hasBookingLabelImage) {
                    img_header_icon.setVisibility(View.VISIBLE);
                    tv_header_icon.setVisibility(View.GONE);
                    Drawable header_icon = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"), getActivity());
                    img_header_icon.setImageDrawable(header_icon);
                } else {
                    img_header_icon.setVisibility(View.GONE);
                    tv_header_icon.setVisibility(View.VISIBLE);
                    tv_header_icon.setIconByKey("icon_headline");
                    tv_header_icon.setIconColorByKey("app_booking_headline_label_color");
                    tv_header_icon.setIconSize(22);
                }

                TextView header_title = (TextView) detailView.findViewById(R.id.course_detail_header_text);
                header_title.setTextColor(colorSectionHeaderText);

                ImageView img_data_icon = (ImageView) detailView.findViewById(R.id.course_detail_data_icon);
                AwesomeTextView tv_data_icon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_data_tvicon);
                if (this.hasBookingLabelImage) {
                    img_data_icon.setVisibility(View.VISIBLE);
                    tv_data_icon.setVisibility(View.GONE);
                    Drawable dataDetail_icon = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_date_ico"), getActivity());
                    img_data_icon.setImageDrawable(dataDetail_icon);
                } else {
                    img_data_icon.setVisibility(View.GONE);
                    tv_data_icon.setVisibility(View.VISIBLE);
                    tv_data_icon.setIconByKey("icon_date_calendar");
                    tv_data_icon.setIconColorByKey("app_booking_headline_label_color");
                    tv_data_icon.setIconSize(22);
                }

                // The day label comes from the dayOfWeek extra, not from mSchedules.
                TextView day = (TextView) detailView.findViewById(R.id.course_detail_data_text);
                day.setTextColor(colorText);
                day.setText(dayOfWeek);

                ImageView img_hour_icon = (ImageView) detailView.findViewById(R.id.course_detail_hour_icon);
                AwesomeTextView tv_hour_icon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_data_tvicon);
                if (this.hasBookingLabelImage) {
                    img_hour_icon.setVisibility(View.VISIBLE);
                    tv_hour_icon.setVisibility(View.GONE);
                    Drawable hour_icon = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"), getActivity());
                    img_hour_icon.setImageDrawable(hour_icon);
                } else {
                    img_hour_icon.setVisibility(View.GONE);
                    tv_hour_icon.setVisibility(View.VISIBLE);
                    tv_hour_icon.setIconByKey("icon_date_calendar");
                    tv_hour_icon.setIconColorByKey("app_booking_headline_label_color");
                    tv_hour_icon.setIconSize(22);
                }
                TextView time = (TextView) detailView.findViewById(R.id.course_detail_hour_text);
                time.setTextColor(colorText);
                // The time shows start and stop joined by a hyphen. For example, "18:00" and
                // "19:00" give "18:00-19:00". A missing key appears as the text "null".
                time.setText(detailMap.get("hour") + "-" + detailMap.get("hour_stop"));

                ImageView img_area_icon = (ImageView) detailView.findViewById(R.id.course_detail_area_icon);
                AwesomeTextView tv_area_icon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_area_tvicon);
                TextView area = (TextView) detailView.findViewById(R.id.course_detail_area_text);
                if (getIntent().getBooleanExtra("full_detail", true)) {
                    String room = detailMap.get("area");
                    // A course without an area hides the room icon, its glyph and its text, so no
                    // empty row is shown.
                    if (Utils.isEmpty(room)) {
                        img_area_icon.setVisibility(View.GONE);
                        area.setVisibility(View.GONE);
                        tv_area_icon.setVisibility(View.GONE);
                    } else {
                        if (this.hasBookingLabelImage) {
                            img_area_icon.setVisibility(View.VISIBLE);
                            tv_area_icon.setVisibility(View.GONE);
                            Drawable area_icon = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"), getActivity());
                            img_area_icon.setImageDrawable(area_icon);
                        } else {
                            img_area_icon.setVisibility(View.GONE);
                            tv_area_icon.setVisibility(View.VISIBLE);
                            tv_area_icon.setIconByKey("icon_room");
                            tv_area_icon.setIconColorByKey("app_booking_label_color");
                            tv_area_icon.setIconSize(22);
                        }
                        area.setTextColor(colorText);
                        // The room name is capitalised the same way as the weekday titles in the
                        // availability list.
                        room = Utils.capitalizeFirstLetters(room);
                        area.setText(room);
                    }
                }
                ImageView img_staff_icon = (ImageView) detailView.findViewById(R.id.course_detail_staff_icon);
                AwesomeTextView tv_staff_icon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_staff_tvicon);
                // The staff icon is cast to BitmapDrawable because its intrinsic width is
                // subtracted from the row budget when the name list wraps.
                BitmapDrawable staff_ico = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_staff_ico"), getActivity());
                img_staff_icon.setImageDrawable(staff_ico);

                // Staff names are shown only when trainers are present. Otherwise only the image
                // icon is hidden, and the glyph view keeps its layout visibility.
                if (mTrainers != null && mTrainers.size() > 0) {
                    if (this.hasBookingLabelImage) {
                        img_staff_icon.setVisibility(View.VISIBLE);
                        tv_staff_icon.setVisibility(View.INVISIBLE);
                    } else {
                        img_staff_icon.setVisibility(View.INVISIBLE);
                        tv_staff_icon.setVisibility(View.VISIBLE);
                        tv_staff_icon.setIconByKey("icon_staffs");
                        tv_staff_icon.setIconColorByKey("app_booking_label_color");
                        tv_staff_icon.setIconSize(22);
                    }
                    // Names are laid out in horizontal rows stacked in staff_names_view. arLayouts
                    // holds the rows in order, and rows is the index of the row currently being
                    // filled.
                    LinearLayout staff_names_view = (LinearLayout) detailView.findViewById(R.id.course_detail_staff_names);
                    int rows = 0;
                    LinearLayout staffRow = new LinearLayout(getActivity());
                    staffRow.setOrientation(LinearLayout.HORIZONTAL);
                    ArrayList<LinearLayout> arLayouts = new ArrayList<LinearLayout>();
                    arLayouts.add(staffRow);
                    staff_names_view.addView(staffRow);

                    try {
                        getDeviceWidth();
                        staff_ico.getIntrinsicWidth();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // The budget for the first row is the device width minus 20 px. Later rows
                    // also subtract the staff icon width.
                    int available_px = getDeviceWidth()-20;
                    TextView tv;

                    // Trainers are deduplicated by "staffid" so each person appears once, even
                    // when listed for several sessions.
                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDistList = ManipulateDataSets.eliminateDuplicates(mTrainers, "staffid");

                    Log("TRAINERS: "+mTrainers.toString());
                    Log("TRAINERS: "+mDistList.toString());

                    // Each name's pixel width, plus 20, is subtracted from the budget. When the
                    // result is not positive, a new row starts. Example: device width 720 gives a
                    // budget of 700. Three names 300 px wide leave 380, then 60. The third would
                    // leave -260, so it starts row 1 with a budget of 720-48-20-300-20 = 332 for a
                    // 48 px icon.
                    for (ConcurrentHashMap<String, String> mTrainer : mDistList) {
                        tv = new TextView(getActivity());
                        tv.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_tomorrow_button_bg_color")));
                        String name = mTrainer.get("name");
                        String dot = getResources().getString(R.string.dot);
                        tv.setText(dot + mTrainer.get("name"));
                        // The tag carries the staff id to the click listener below, which forwards
                        // it as "uniqueid".
                        tv.setTag(mTrainer.get("staffid"));
                        // The width is measured from the paint before layout, including the dot
                        // prefix, so it approximates the rendered text width without margins.
                        int width_px_tv = (int) tv.getPaint().measureText(tv.getText().toString());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = 15;
                        layoutParams.bottomMargin = 10;
                        tv.setLayoutParams(layoutParams);
                        int subtotal = available_px - width_px_tv - 20;
                        if (subtotal > 0) {
                            available_px = subtotal;
                        } else {
                            // Not enough room left in this row: start a new one
                            available_px = getDeviceWidth() - staff_ico.getIntrinsicWidth() - 20 - width_px_tv - 20;
                            rows++;
                            staffRow = new LinearLayout(getActivity());
                            staffRow.setOrientation(LinearLayout.HORIZONTAL);
                            arLayouts.add(staffRow);
                            staff_names_view.addView(staffRow);
                        }
                        // A new row is created before this call when the name did not fit, so rows
                        // always points at an existing row.
                        arLayouts.get(rows).addView(tv);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Get the element tag as the uniqueId.
                                String staff_uniqueId = (String) v.getTag();
                                // The staff detail screen class is looked up by controller name
                                // through Factory rather than referenced directly.
                                Intent nextScreen = new Intent(CourseDetailActivity.this, Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
                                nextScreen.putExtra("uniqueid", staff_uniqueId);
                                startActivity(nextScreen);
                            }
                        });
                    }
                } else {
                    img_staff_icon.setVisibility(View.GONE);
                }

                TextView txvBookNow = (TextView) detailView.findViewById(R.id.textview_book_now);

                // Booking is offered only when the course has at least one contact field (phone,
                // sms or email). Otherwise the button is hidden.
                if(Utils.isNotEmpty(detailMap.get("phone")) || Utils.isNotEmpty(detailMap.get("sms")) || Utils.isNotEmpty(detailMap.get("email"))) {
                    // Background drawable with rounded corners
                    int press_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_confirm_button_bg_color"));
                    GradientDrawable bg = CustomGradientDrawable.getShapedDrawable(10, press_color, press_color, bgAlpha, 255, 2, null);
                    layoutButtonBookFirst.setBackgroundDrawable(bg);

                    txvBookNow.setTextColor(colorSectionHeaderText);

                    layoutButtonBookFirst.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The booking screen gets the course id and the same dayOfWeek text
                            // shown here.
                            Intent nextScreen = new Intent(CourseDetailActivity.this, BookNowActivityNew.class);
                            nextScreen.putExtra("uniqueid", course_uniqueId);
                            nextScreen.putExtra("dayOfWeek", dayOfWeek);
                            startActivity(nextScreen);
                        }
                    });
                }else{
                    layoutButtonBookFirst.setVisibility(View.GONE);
                }

            }else{
                layoutCourseDetail.setVisibility(View.GONE);
                layoutButtonBookFirst.setVisibility(View.GONE);
            }
            ////////////////Render the available times /////////////////////////////////////

            LinearLayout daysContainer = (LinearLayout) detailView.findViewById(R.id.course_availability);

            // The availability section needs a connection and at least one schedule. Offline,
            // mSchedules is never filled, so the section is hidden.
            if (haveNet && mSchedules != null && mSchedules.size() > 0) {
                // Background drawable with rounded corners
                GradientDrawable backgroundCourseAvailability = CustomGradientDrawable.getShapedDrawable(10, colorBg, Color.GRAY, bgAlpha,  255, 2, null);
                daysContainer.setBackgroundDrawable(backgroundCourseAvailability);

                TableRow trAvailabilityTitle = (TableRow) detailView.findViewById(R.id.course_availability_title_tablerow_layout);

                GradientDrawable backgroundTRAvailabilityTitle;
                backgroundTRAvailabilityTitle = CustomGradientDrawable.getShapedDrawable(10, colorBGHeader, 0, 2, "round_top");
                trAvailabilityTitle.setBackgroundDrawable(backgroundTRAvailabilityTitle);

                ImageView img_course_availability_title_icon = (ImageView) detailView.findViewById(R.id.course_availability_title_icon);
                AwesomeTextView tv_course_availability_title_icon = (AwesomeTextView) detailView.findViewById(R.id.course_availability_title_tvicon);
                if (this.hasBookingLabelImage) {
                    img_course_availability_title_icon.setVisibility(View.VISIBLE);
                    tv_course_availability_title_icon.setVisibility(View.GONE);
                    Drawable header_icon = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"), getActivity());
                    img_course_availability_title_icon.setImageDrawable(header_icon);
                } else {
                    img_course_availability_title_icon.setVisibility(View.GONE);
                    tv_course_availability_title_icon.setVisibility(View.VISIBLE);
                    tv_course_availability_title_icon.setIconByKey("icon_headline");
                    tv_course_availability_title_icon.setIconColorByKey("app_booking_headline_label_color");
                    tv_course_availability_title_icon.setIconSize(22);
                }

                TextView course_availability_title = (TextView) detailView.findViewById(R.id.course_availability_title_text);
                course_availability_title.setTextColor(colorSectionHeaderText);

                final ExpandableListView daysExpandableListView = (ExpandableListView) detailView.findViewById(R.id.daysExpandableListView);

                // Remove group indicator
                daysExpandableListView.setGroupIndicator(null);
                daysExpandableListView.setClickable(true);
                daysExpandableListView.setVisibility(View.VISIBLE);
                daysExpandableListView.setDivider(new ColorDrawable(Color.TRANSPARENT));

                GradientDrawable backgroundAvailabilityList = CustomGradientDrawable.getShapedDrawable(10, colorBg, Color.GRAY, bgAlpha, 255, 1, null);
                daysExpandableListView.setBackgroundDrawable(backgroundAvailabilityList);

                // Keyed by the weekday number as a string, so repeated sessions on the same day
                // produce one group title.
                HashMap<String,String> map = new HashMap<String, String>();
                ArrayList<Object> titleList = new ArrayList<Object>();
                ArrayList<Object> dataList = new ArrayList<Object>();

                DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                // getWeekdays returns an 8-element array with an empty entry at 0 and Sunday at 1.
                // The schedule "weekday" values are therefore expected to be 0–6, with 0 meaning
                // Sunday, so that weekday + 1 is a valid index.
                String[] weekdays = dfs.getWeekdays();

                for (ConcurrentHashMap<String, String> m : mSchedules) {
                    // A non-numeric weekday throws NumberFormatException here and ends rendering
                    // in the outer catch.
                    int day = Integer.parseInt(m.get("weekday"));
                    String d = weekdays[day + 1];
                    d = Utils.capitalizeFirstLetters(d);
                    map.put(day+"", d);
                }
                // The TreeMap sorts the keys as strings. For single-digit days 0–6 this matches
                // numeric order, so groups run from Sunday to Saturday.
                Map<String,String> sorted = new TreeMap<String, String>(map);
                // For each sorted day, every schedule is scanned again and the ones whose day name
                // matches are kept. titleList and dataList stay parallel: group i's title and its
                // children share index i.
                for (Map.Entry<String, String> dayHashMap : sorted.entrySet()) {
                    titleList.add(dayHashMap.getValue());
                    List<HashMap<String, String>> dataForDays = new ArrayList<HashMap<String, String>>();
                    for (ConcurrentHashMap<String, String> m : mSchedules) {

                        String d = weekdays[Integer.parseInt(m.get("weekday")) + 1];
                        d = Utils.capitalizeFirstLetters(d);
                        if (dayHashMap.getValue().equals(d)) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            // The row title is "start - stop", for example "09:00 - 10:00". The
                            // subtitle is always set, falling back to an empty string when no area
                            // is present.
                            if(m.containsKey("hour"))
                                hm.put("title", m.get("hour") + " - " + m.get("hour_stop"));
                            try {
                                if(m.containsKey("area") && m.get("area") != null)
                                    hm.put("subtitle", m.get("area"));
                                else
                                    hm.put("subtitle", "");
                            }catch (Exception e){
                                hm.put("subtitle", "");
                            }
                            dataForDays.add(hm);
                        }
                    }
                    dataList.add(dataForDays);
                }

                // The adapter receives the parallel title and child lists built above.
                CourseBookingExpandableAdapter adapter = new CourseBookingExpandableAdapter(getActivity(), titleList, dataList);
                daysExpandableListView.setAdapter(adapter);

                // Set the height of the ExpandableListView
                ViewGroup.LayoutParams params = daysExpandableListView.getLayoutParams();
                // Sets a fixed height of 48dp per collapsed group plus the list padding. For
                // example, density 2 with 3 days gives 288 px plus padding. The listeners below
                // then grow and shrink this height.
                params.height = (int) (daysExpandableListView.getPaddingTop() + ((48 * density) * daysExpandableListView.getExpandableListAdapter().getGroupCount()) + daysExpandableListView.getPaddingBottom());
                daysExpandableListView.setLayoutParams(params);

                final ExpandableListAdapter expListAdapter = daysExpandableListView.getExpandableListAdapter();

                // Set the Height of the ExpandableListView when a day is expanded.
                daysExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                    @Override
                    public void onGroupExpand(int groupPosition) {
                        // Expanding adds 44dp per child of that group to the current height. For
                        // example, density 1.5 with 2 sessions adds 132 px.
                        int n = daysExpandableListView.getHeight() + (int) ((44 * density) * expListAdapter.getChildrenCount(groupPosition));
                        ViewGroup.LayoutParams params = daysExpandableListView.getLayoutParams();
                        params.height = n;
                        daysExpandableListView.setLayoutParams(params);
                        daysExpandableListView.requestLayout();
                    }
                });

                // Set the Height of the ExpandableListView when a day is collapsed.
                daysExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        // Starts from the current height and removes 44dp per child of the
                        // collapsed group. E.g. density 2 and 3 children remove 264 px.
                        int n = daysExpandableListView.getHeight() - (int) ((44 * density) * expListAdapter.getChildrenCount(groupPosition));
                        ViewGroup.LayoutParams params = daysExpandableListView.getLayoutParams();
                        params.height = n;
                        daysExpandableListView.setLayoutParams(params);
                        daysExpandableListView.requestLayout();
                    }
                });
            }else{
                daysContainer.setVisibility(View.GONE);
            }
            //////////////////////////////////////////////
            // addToCalendar and addToFavorites always in the bottom of the Activity.
            LinearLayout addCalendarBtn = (LinearLayout) detailView.findViewById(R.id.add_to_calendar_button);
            LinearLayout addFavBtn = (LinearLayout) detailView.findViewById(R.id.add_to_favorites_button);
            if (getIntent().getBooleanExtra("full_detail", false)) {

                GradientDrawable background_to_calendar = CustomGradientDrawable.getShapedDrawable(10, colorBg, Color.GRAY, bgAlpha, 255, 2, null);
                addCalendarBtn.setBackgroundDrawable(background_to_calendar);

                ImageView img_add_to_calendar_icon = (ImageView) detailView.findViewById(R.id.add_to_calendar_icon);
                AwesomeTextView tv_add_to_calendar_icon = (AwesomeTextView) detailView.findViewById(R.id.add_to_calendar_tvicon);
                if (this.hasBookingLabelImage) {
                    img_add_to_calendar_icon.setVisibility(View.VISIBLE);
                    tv_add_to_calendar_icon.setVisibility(View.GONE);
                    Drawable icon = BitmapLoader.getImage(IPConstants.getKeySafely("app_add_calendar_svc_ico"), getActivity());
                    img_add_to_calendar_icon.setImageDrawable(icon);
                } else {
                    img_add_to_calendar_icon.setVisibility(View.GONE);
                    tv_add_to_calendar_icon.setVisibility(View.VISIBLE);
                    tv_add_to_calendar_icon.setIconSize(22);
                    tv_add_to_calendar_icon.setIconByKey("icon_add");
                    tv_add_to_calendar_icon.setIconColorByKey("app_booking_label_color");
                }

                TextView text_add_to_calendar = (TextView) detailView.findViewById(R.id.add_to_calendar_text);
                text_add_to_calendar.setTextColor(colorText);

                final String course_name = detailMap.get("name");
                final String course_description = detailMap.get("text");
                final String course_time = detailMap.get("hour");
                final String course_time_stop = detailMap.get("hour_stop");

                Calendar calDate = Calendar.getInstance();
                Date currentDate = new Date();
                calDate.setTime(currentDate);
                // The event date is today plus the "dayPosition" extra in days, formatted as
                // yyyy-MM-dd. For example, a dayPosition of 2 gives the date two days from now.
                int dayPosition = getIntent().getIntExtra("dayPosition", 0);
                calDate.add(Calendar.DAY_OF_YEAR,dayPosition);
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                final String courseDate = sdf.format(calDate.getTime());

                addCalendarBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Request permission to access the calendar
                            String[] perms = {Manifest.permission_group.CALENDAR};
                            // The event is added only inside the permission callback, and only
                            // when the CALENDAR group is in the returned names.
                            PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, perms, new ResponseCallback() {
                                @Override
                                public void onResponseReady(ArrayList<String> names, ArrayList<Permission> granted, ArrayList<Permission> answered) {
                                    // Check if the permission is granted and add the event to the calendar
                                    if (names.contains(Manifest.permission_group.CALENDAR)) {
                                        // Both times are on the same courseDate. When start and
                                        // stop are equal, the event is lengthened by 2 hours
                                        // (7,200,000 ms) so it does not have zero length.
                                        long calStart = TimeDateUtils.prepareDateToCalendar(courseDate, course_time);
                                        long calStop = TimeDateUtils.prepareDateToCalendar(courseDate, course_time_stop);
                                        if (calStart == calStop)
                                            calStop += (2 * 3600 * 1000);
                                        // A same-titled event on the same day already in the
                                        // calendar stops the insert and shows the "exists" toast
                                        // instead.
                                        if (!eventExists(calStart, calStop, course_name)) {
                                            ContentValues event = new ContentValues();
                                            // These ContentValues are used only for the direct
                                            // provider insert, when no calendar app can handle the
                                            // insert intent.
                                            event.put("calendar_id", 1);
                                            event.put("title", course_name);
                                            event.put("description", course_description);
                                            event.put("dtstart", calStart);
                                            event.put("dtend", calStop);
                                            event.put("allDay", 0); // 0 for false (event is not a one whole day event), 1 for true (event is one whole day)
                                            event.put("hasAlarm", 1); // 0 for false, 1for true
                                            Uri eventLocationCal = CalendarContract.Events.CONTENT_URI;
                                            Intent intent = new Intent(Intent.ACTION_INSERT)
                                                    .setType("vnd.android.cursor.item/event")
                                                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calStart)
                                                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calStop)
                                                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                                                    .putExtra(CalendarContract.Events.TITLE, course_name)
                                                    .putExtra(CalendarContract.Events.DESCRIPTION, course_description)
                                                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, 0) // 0 for false (event is not a one whole day event), 1 for true (event is one whole day)
                                                    .putExtra(CalendarContract.Events.HAS_ALARM, 1); // 0 for false, 1for true
                                            // With no activity able to handle ACTION_INSERT, the
                                            // event is written straight to the calendar provider
                                            // and confirmed with a toast. Otherwise the calendar
                                            // app opens with the fields prefilled, and the user
                                            // saves it there.
                                            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                                            try {
                                                if (list.size() == 0) {
                                                    // No calendar app to handle the intent: insert directly
                                                    getContentResolver().insert(eventLocationCal, event);
                                                    addedToCalendarToast();
                                                } else {
                                                    startActivity(intent);
                                                }
                                            } catch (Exception e) {
                                                errorToAddCalendarToast();
                                            }
                                        } else {
                                            existsInCalendarToast();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Add to Favorites Button
                GradientDrawable background_add_to_favorites = CustomGradientDrawable.getShapedDrawable(10, colorBg, Color.GRAY, bgAlpha, 255, 2, null);
                addFavBtn.setBackgroundDrawable(background_add_to_favorites);

                ImageView img_add_to_favorites_icon = (ImageView) detailView.findViewById(R.id.add_to_favorites_icon);
                AwesomeTextView tv_add_to_favorites_icon = (AwesomeTextView) detailView.findViewById(R.id.add_to_favorites_tvicon);

                if (this.hasBookingLabelImage) {
                    img_add_to_favorites_icon.setVisibility(View.VISIBLE);
                    tv_add_to_favorites_icon.setVisibility(View.GONE);
                    Drawable favorite_icon = BitmapLoader.getImage(IPConstants.getKeySafely("app_favorites_svc_ico"), getActivity());
                    img_add_to_favorites_icon.setImageDrawable(favorite_icon);
                } else {
                    img_add_to_favorites_icon.setVisibility(View.GONE);
                    tv_add_to_favorites_icon.setVisibility(View.VISIBLE);
                    tv_add_to_favorites_icon.setIconSize(22);
                    tv_add_to_favorites_icon.setIconByKey("icon_star");
                    tv_add_to_favorites_icon.setIconColorByKey("app_booking_label_color");
                }
                TextView text_add_to_favorites = (TextView) detailView.findViewById(R.id.add_to_favorites_text);
                text_add_to_favorites.setTextColor(colorText);

                addFavBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean added;
                        // All intent extras are stored as one JSON object under "booking", the type the
                        // courses tab lists. A false result is reported as already being a favourite.
                        added = mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())) , "booking");
                        if (added) {
                            addedToFavToast();
                        } else {
                            existedInFavToast();
                        }
                    }
                });

            }else{
                addCalendarBtn.setVisibility(View.GONE);
                addFavBtn.setVisibility(View.GONE);
            }
////////////////// Gallery Images Container ////////////////////////////////////////////////////

            LinearLayout gallery_container = (LinearLayout) detailView.findViewById(R.id.gallery_container);
            // Background drawable with rounded corners
            GradientDrawable gallery_container_bg = CustomGradientDrawable.getShapedDrawable(10, colorBg, Color.GRAY, bgAlpha, 255, 2, null);
            gallery_container.setBackgroundDrawable(gallery_container_bg);
            //Gallery Header
            LinearLayout gallery_header = (LinearLayout) detailView.findViewById(R.id.gallery_header);
            // Background drawable with rounded corners
            GradientDrawable gallery_header_bg = CustomGradientDrawable.getShapedDrawable(10, colorBGHeader, 0, 2, "round_top");
            gallery_header.setBackgroundDrawable(gallery_header_bg);

            // Gallery title
            TextView gallery_title = (TextView) detailView.findViewById(R.id.gallery_header_title);
            gallery_title.setTextColor(colorSectionHeaderText);
            LinearLayout thumbs = null;
            ImageView thumb;
            // The gallery box is hidden when mGalleryImages is null or empty.
            if(mGalleryImages != null) {
                if (mGalleryImages.size() > 0) {
                // Render gallery
                thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
                // The counter becomes each thumbnail's view id. The click listener sends it as
                // "imageNumber", so thumbnail i opens the pager at image i.
                int i = 0;
                LinearLayout.LayoutParams layParams;
                for (String mSize : mGalleryImages) {
                    thumb = new ImageView(getActivity());
                    layParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
                    layParams.rightMargin = 5;
                    thumb.setLayoutParams(layParams);
                    thumb.setId(i);
                    thumbs.addView(thumb);
                    String imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" +
                            IPConstants.getKeySafely("app_std_table_row_image_width")+"x"+
                            IPConstants.getKeySafely("app_std_table_row_image_height")+ "c/" + mSize;
                    Drawable ic = ImageUtils.getAppIcon(mContext);
                    // The app icon is shown as the placeholder until Glide finishes loading the
                    // thumbnail.
                    Glide.with(getContext()).load(imageUrl).placeholder(ic).into(thumb);
                    thumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent goToPhotosIntent = new Intent(CourseDetailActivity.this, PhotoGalleryViewPagerActivity.class);
                            goToPhotosIntent.putExtra("imageList", mGalleryImages);
                            goToPhotosIntent.putExtra("imageNumber", v.getId());
                            startActivity(goToPhotosIntent);
                        }
                    });
                    i++;
                }
                }else{
                    gallery_container.setVisibility(View.GONE);
                }
            }else{
                gallery_container.setVisibility(View.GONE);
            }
            //////////////// Float Image Box ////////////////////////////////////////////////////////////////////
            LinearLayout progressBar = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
            // Online, the progress bar is visible and the picture hidden. Offline, both are
            // hidden, since the image is only fetched with a connection.
            mPic = (ImageView) detailView.findViewById(R.id.pic);
            if (haveNet) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                mPic.setVisibility(View.GONE);
            }
            if(progressBar.getVisibility() == View.VISIBLE){
                mPic.setVisibility(View.GONE);
            }
            widthDevice = getDeviceWidth();

            // The main image is requested at the device width with height 0. For example, a width
            // of 1080 produces the path segment "1080x0/<image>".
            if (detailMap != null && detailMap.get("image") != null && detailMap.get("image").length() > 0 && haveNet) {
                StringBuilder sbuild = new StringBuilder();
                sbuild.append(IPConstants.getKeySafely("base_cdn"));
                sbuild.append(getResources().getString(R.string.user_id));
                sbuild.append("/");
                sbuild.append(widthDevice);
                sbuild.append("x0/");
                sbuild.append(detailMap.get("image"));
                String image_url = sbuild.toString();
                // The URL is attached to the ImageView as its tag. The view, not the URL, is what
                // gets passed to the download task.
                mPic.setTag(image_url);
                // Any earlier download is cancelled first so two tasks never target the same
                // ImageView.
                if(downloadImageTask != null)
                    downloadImageTask.cancel(true);
                downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), progressBar);
                downloadImageTask.execute(mPic);
            } else {
                progressBar.setVisibility(View.GONE);
                mPic.setVisibility(View.GONE);
            }
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
            handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		} catch (NumberFormatException e) {
			e.printStackTrace();
            handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		}
        // Runs after both the normal path and the caught exceptions, so the scroll view always
        // ends up visible.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reports whether an event with exactly this title, compared case-sensitively, already starts
	 * on the same calendar day as calStart. The day is taken from each row's dtstart through
	 * TimeDateUtils.getDate.
	 */
	private boolean eventExists(long calStart, long calStop, String eventTitle) {
        String[] projection = new String[]{"calendar_id", // 0
                "title", // 1
                "description", // 2
                "dtstart", // 3
                "dtend", // 4
                "eventLocation"}; // 5
        // Queries all events with no selection, so every row is scanned in the loop below.
        Uri calendars = Uri.parse("content://com.android.calendar/events");
        Cursor managedCursor = getActivity().getContentResolver().query(calendars, projection, null, null, null);
        // With an empty result the count is 0 and the loop never reads the cursor.
        managedCursor.moveToFirst();

        int mnum = managedCursor.getCount();
        String[] items = new String[mnum];
        for (int i = 0; i < mnum; i++){
            // Column 1 is "title" in the projection above.
            boolean exists = managedCursor.getString(1) != null && managedCursor.getString(1).equals(eventTitle);
            if(exists) {
                // verify the day
                String startDate = TimeDateUtils.getDate(Long.parseLong(managedCursor.getString(3)));
                String endDate = TimeDateUtils.getDate(calStart);
                if(startDate.equals(endDate)) {
                    // The cursor is closed on both the early return and the normal exit.
                    managedCursor.close();
                    return true;
                }
            }
            managedCursor.moveToNext();
        }
        managedCursor.close();
        return false;
    }

    /**
     * Turns one top-level JSON object into a one-element list holding every non-array key as a
     * string. As a side effect, it replaces mSchedules from "activities" and appends
     * "gallerypreview" names to mGalleryImages. Any parse error calls handleExceptions and returns
     * null.
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String jsonData) {
        // Define new variables for the parser
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        try {
            JSONObject resultObj = new JSONObject(jsonData);
            Iterator<?> keys = resultObj.keys();
            ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
            while (keys.hasNext()) {
                String tagName = (String) keys.next();
                if(tagName.equals("activities") || tagName.equals("gallerypreview")) {
                    // get the schedules list for the weekdays
                    if(tagName.equals("activities")) {
                        // A new list is created on each parse, so schedules from an earlier
                        // response never carry over.
                        mSchedules = new CopyOnWriteArrayList<>();
                        JSONArray jSchedule = resultObj.getJSONArray("activities");
                        for (int i = 0; i < jSchedule.length(); i++) {
                            JSONObject objSchedule = jSchedule.getJSONObject(i);
                            Iterator<?> subkeys = objSchedule.keys();
                            ConcurrentHashMap<String, String> subItem = new ConcurrentHashMap<String, String>();
                            while (subkeys.hasNext()) {
                                String subtagName = (String) subkeys.next();
                                // optString turns every schedule value into a string, for example
                                // a numeric weekday 3 into "3", which the availability code later
                                // parses.
                                subItem.put(subtagName, objSchedule.optString(subtagName));
                            }
                            mSchedules.add(subItem);
                        }
                    }
                    if(tagName.equals("gallerypreview")){
                        JSONArray jGallery = resultObj.getJSONArray("gallerypreview");
                        for (int i = 0; i < jGallery.length(); i++) {
                            String galleryName = jGallery.optString(i);
                            // Gallery names are appended to the existing list, which is not
                            // cleared here.
                            mGalleryImages.add(galleryName);
                        }
                    }
                }else{
                    // Scalar fields such as name, text, hour, area and image end up in detailMap
                    // once doInBackground takes the first list element.
                    item.put(tagName, resultObj.optString(tagName));
                }
            }
            // The single map is added even when the response held only the two arrays, so callers
            // always get one element on success.
            results.add(item);

        } catch (Exception e) {
            e.printStackTrace();
            handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
            results = null;
        }
        return results;
    }

    /**
     * Loads the course either over REST or from the local database, depending on haveNet. In both
     * cases the result is handed to onCreateContentView on the UI thread.
     */
    private class CourseDetailRestAsyncTask extends AsyncTask {

        private String courseUniqueId;

		CourseDetailRestAsyncTask(String courseUniqueId, boolean doneReceiver) {
			super(CourseDetailActivity.this.getActivity(), false);
            this.courseUniqueId = courseUniqueId;
		}

        @Override
        public String setupRequest() {
            StringBuilder sbuild = new StringBuilder();
            sbuild.append(getBaseUrl("getcourses"));
            sbuild.append("&location_id=");
            sbuild.append(default_location);
            sbuild.append("&uniqid=");
            sbuild.append(course_uniqueId);
            sbuild.append("&app_version=2");
            return sbuild.toString();
        }

        /**
         * The variant used when no location is known. It sends only the course id, without
         * location_id or app_version.
         */
        public String setupRequest2() {
            StringBuilder sbuild = new StringBuilder();
            sbuild.append(getBaseUrl("getcourses"));
            sbuild.append("&uniqid=");
            sbuild.append(course_uniqueId);
            return sbuild.toString();
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}

        @Override
        protected Void doInBackground(String... urls) {
            try {
                if (haveNet) {
                    String src = queryRESTurl(CourseDetailActivity.this.getActivity(), urls[0], offlineBody, loadingDialog);
                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> allDetailsData = parseDetailJSON(src);
                    // Both maps are reset before the result is checked, so a failed parse leaves
                    // empty maps instead of data from an earlier load.
                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();

                    if (allDetailsData != null && allDetailsData.size()>0) {
                        // detailMap is assigned before the Runnable is posted, so
                        // onCreateContentView reads the new data.
                        detailMap = allDetailsData.get(0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCreateContentView();
                            }
                        });
                        mDatabaseHelper.createOrUpdate(allDetailsData, mGalleryImages, "app_courses", "yes");
                    } else {
                        CourseDetailActivity.this.handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
                    }
                }else{
                    // Offline, the trainer list is reset to empty and mSchedules is not filled, so
                    // the staff and availability sections are hidden.
                    mTrainers = new CopyOnWriteArrayList<>();
                    Cursor detailsDataCursor = null;
                    if (courseUniqueId != null && courseUniqueId.trim().length() != 0) {
                        detailsDataCursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_COURSES, courseUniqueId);
                        // When no stored row matches, nothing is rendered and no error state is
                        // shown. The cursor is still passed to Utils.manageCursor.
                        if (detailsDataCursor.moveToFirst()) {
                            final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> allDetailsData = converter(detailsDataCursor);
                            if (allDetailsData != null && allDetailsData.size()>0) {
                                detailMap = allDetailsData.get(0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            } else {
                                CourseDetailActivity.this.handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
                            }
                        }
                    }
                    Utils.manageCursor(detailsDataCursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CourseDetailActivity.this.handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
            }
            return null;
        }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
            CourseDetailActivity.this.hideProgressDialog();
		}
	}

    /**
     * Both background tasks are cancelled before the activity is torn down, so neither keeps
     * working for a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if(mCourseDetailTask != null)
            mCourseDetailTask.cancel(true);
        if (downloadImageTask != null) {
            downloadImageTask.cancel(true);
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
}
