/*
 * Shows one scheduled course from the booking planner and lets the user book it, join or leave its
 * queue, cancel a booking or check in. On every resume the session is settled first, optionally
 * through AuthInForYouTask. BookingDetailLoadTask then fetches the course from the getplanner
 * endpoint, or reads the local planner table when offline, fills detailMap, mTrainers, mSchedules
 * and mGalleryImages, and calls onCreateContentView on the UI thread. onCreateContentView rebuilds
 * every section from those fields and picks the action button from a user status and a system
 * status. A booking action posts through BookingRelatedTask, keeps the reply in responseMap,
 * re-renders through onRefreshContentView and then reloads the course from the server.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingDetailActivity extends ZenteTixActivity implements ExpandableListView.OnChildClickListener {

	/**
	 * Index of the day the caller selected; it is only forwarded to the login, book-now,
	 * sibling-schedule and return-to-pager intents.
	 */
	private int dayPosition;
	/**
	 * Key of the course for both the server request and the local planner table; read from the id
	 * extra, or from uniqueid when id is absent or empty.
	 */
	private String course_uniqueId = "";
	/**
	 * Localised weekday name shown before the date; it comes from the intent or is derived from
	 * its numeric weekday extra in onCreate.
	 */
	private String dayOfWeek = "";
	private String selectedDay = "";
	/**
	 * Trainer rows of the course, replaced whenever a parsed reply has a trainers array and
	 * emptied before each local re-render; rows with a repeated staffid are dropped before display
	 * and storage.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers;
	private String default_location = "";
	private BookingDetailLoadTask mBookDetailTask;
	private BookingRelatedTask mBookingRelatedTask;
	private AuthInForYouTask taskAuthInforYou;
	private String tokenId;
	/**
	 * Set to yes once an action reply is rendered, or passed in by the caller; onBackPressed then
	 * restarts the planner pager.
	 */
	private String actionDone = "";
	/**
	 * Double-tap guard for the check-in and cancel buttons; BookingRelatedTask clears it when its
	 * request ends, and the dialog's cancel button and the login and book-now launches clear it
	 * too.
	 */
	private boolean isButtonClicked = false;
	/**
	 * Most recently created instance, exposed through getDetailActivity and cleared in onDestroy
	 * only while it still points at the instance being destroyed.
	 */
	private static BookingDetailActivity detailActivity;
	private String gender = "";
	/**
	 * Rows of the activities array: one entry per scheduled session of the course, each with its
	 * own uniqueid, weekday, hour, hour_stop and area.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mSchedules;
	/**
	 * Flattened reply of the last booking action; onCreateContentView reads and then clears it, so
	 * the reply is shown once and later renders fall back to detailMap.
	 */
	private ConcurrentHashMap<String, String> responseMap;
	/**
	 * Views of the availability block; they are bound by resolveLayoutElements before that block
	 * is filled on each render.
	 */
	private LinearLayout bookingLayout, statusLayout;
	private TextView tv_booked_number, tv_booked_status, tv_queue_number, tv_queue_status, tv_available_number,
	tv_available_status, tv_other_user, tv_courses_status, tv_user_status, subtv_user_status;
	private View bar0,bar6,bar7,bar100;
	private CustomButton actionBtn;
	/**
	 * Parsed counts of booked, queued and available places; they stay at -1 until the availability
	 * block parses them.
	 */
	private int booked_number = -1, queued_number = -1, available_number = -1;
	/**
	 * Availability state copied on each render either from responseMap or from detailMap and fed
	 * to getSystemStatus and getStatus; a field that a render does not set keeps the value from
	 * the previous render.
	 */
	private String booked_ietm = "", enqueued_ietm = "", available_ietm = "", isBookAble = "", isClosed = "", user_status = "", system_status = "", checked_in = "", canUserCheckIn = "", show_booking_list = "", position_on_q = "", message = "", code = "", dateString = "";
	/**
	 * One horizontal row per line of wrapped staff names, cleared and rebuilt on each render that
	 * has trainers.
	 */
	private ArrayList<LinearLayout> staffLayoutArray = new ArrayList<LinearLayout>();
	private DownloadImagesTask downloadImageTask;
	/**
	 * Epoch milliseconds of the next occurrence's start and end, computed near the end of
	 * onCreateContentView and read later by the calendar and contact-booking click handlers.
	 */
	long eventStart;
	long eventEnd;
	String mTitle = null;
	String mLocation = null;
	String mDescription = null;
	String mImage = null;
	String mDateStart = null;
	String mDateStop = null;
	String mHourStart = null;
	String mHourStop = null;
	/**
	 * Capitalised address from detailMap; the calendar code prefers it over fullAddress as the
	 * event location.
	 */
	String locationAdress = null;
	String fullAddress = null;

	public BookingDetailActivity getDetailsActivity() {
		return this;
	}

	/**
	 * Inflates the layout with the scroll content hidden behind a progress dialog; loading starts
	 * in onResume, and the content is shown only when onCreateContentView finishes.
	 */
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logger.onChannel(Channel.DEBUG, "# onCreate() " + getClass().getSimpleName());
			detailView = setContentView(R.layout.booking_detail_view_layout2, R.id.bookings_main_scroll_container);
			setScrollView();
			detailActivity = this;
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			// These preference entries are reset on every creation; isSkippedInForYouLogin reads
			// skipped_from_detail during onResume.
			mAppPreference.putString("skip_login", "");
			mAppPreference.putString("skipped_from_detail", "");
			// The tracker supplies the lat and lng that BookingRelatedTask sends with a check-in.
			gps = new GPSTracker(getActivity());
			HashMapUtils.printObjectHashMap(Utils.getBundleValues(this));

			if (getIntent().hasExtra("id"))
				course_uniqueId = getIntent().getStringExtra("id");
			// Because && binds tighter than ||, this branch runs when id gave nothing and a
			// uniqueid extra exists, or when id was present but null; only in this branch are the
			// location, day and position extras read.
			if (course_uniqueId == null || course_uniqueId.length() == 0 && getIntent().hasExtra("uniqueid")) {
				course_uniqueId = getIntent().getStringExtra("uniqueid");
				default_location = getIntent().getStringExtra("defaultLocation");
				selectedDay = (getIntent().getStringExtra("selectedDay"));
				dayPosition = getIntent().getIntExtra("dayPosition", 0);

				dayOfWeek = getIntent().getStringExtra("dayOfWeek");
				if (dayOfWeek == null || dayOfWeek.equalsIgnoreCase("") || dayOfWeek.length() == 0) {
					try {
						// Fallback when no dayOfWeek extra came: the weekday may arrive as a
						// number or a numeric string, so it is parsed as a float and truncated; a
						// missing value becomes -1 and leaves dayOfWeek empty.
						Object possValue = Utils.getBundleValue(getIntent(), "weekday");
						String poss = possValue != null ? possValue.toString() : "-1";
						float num = Float.parseFloat(poss);
						int pos = (int)num;
						if(pos >=0)
						{
							DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
							String[] weekdays = dfs.getWeekdays();
							// getWeekdays is indexed by the Calendar constants, which start at 1
							// for Sunday, so weekday 0 maps to Sunday; for example weekday 2 reads
							// index 3, Tuesday in an English locale.
							dayOfWeek = Utils.capitalizeFirstLetters(weekdays[pos+1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (getIntent().hasExtra("actionDone"))
				actionDone = getIntent().getStringExtra("actionDone");

			// Retrieve the session token
			updateTokenString();


			if (findViewById(R.id.bookings_main_scroll_container) != null) {
				findViewById(R.id.bookings_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
			}
		}



	  /**
	   * Starts the detail load only when a course key is known; the task runs with the URL from
	   * its own setupRequest, which reads the fields filled by setParams and updateTokenString.
	   */
	  private void executeBookingDetailLoadTask() 
		{
			// getting product details in background thread
			if (Utils.isNotEmpty(course_uniqueId)) {
				mBookDetailTask = new BookingDetailLoadTask(course_uniqueId, true);
				mBookDetailTask.run(mBookDetailTask.setupRequest());
			}
		}

		/**
		 * Rebuilds the screen from detailMap and the parsed lists in page order: header,
		 * description, course facts, staff, contact-booking button, availability with its action
		 * button, schedules, gallery, header image, then the share, favourite and calendar
		 * footers. It runs on the UI thread, called from the load task's online and offline paths
		 * or from onRefreshContentView, and reveals the scroll view at the end. The local values
		 * read first are captured by the share and calendar click handlers.
		 */
		@Override
		public void onCreateContentView() 
		{
			String address = detailMap.get("address");
			String alias = detailMap.get("alias");
			String category = detailMap.get("category");
			String categoryId = detailMap.get("category_id");
			String categoryInfo = detailMap.get("category_info");
			String city = detailMap.get("city");
			String color = detailMap.get("color");
			String coverGallery = detailMap.get("cover_gallery");
			String defaultLocation = detailMap.get("default_location");
			String gallerypreview = detailMap.get("gallerypreview");
			String icon = detailMap.get("icon");
			String email1 = detailMap.get("email1");
			String email2 = detailMap.get("email2");
			String image = detailMap.get("image");
			String imageHeight = detailMap.get("image_height");
			String imageWidth = detailMap.get("image_width");
			String lastUpdate = detailMap.get("last_update");
			String lat = detailMap.get("lat");
			String lng = detailMap.get("lng");
			String name = detailMap.get("name");
			String title = detailMap.get("title");
			String phone1 = detailMap.get("phone1");
			String phone2 = detailMap.get("phone2");
			String phone3 = detailMap.get("phone3");
			String rating = detailMap.get("rating");
			String socialFeed = detailMap.get("social_feed");
			String suggestions = detailMap.get("suggestions");
			String text = detailMap.get("text");						
			String uniqueid = detailMap.get("uniqueid");	
			String zip = detailMap.get("zip");
			String link_name_1 = detailMap.get("link_name_1");
			String link_name_2 = detailMap.get("link_name_2");
			String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
			String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
			String app_link_android = detailMap.get("app_link_android");
			String url = Utils.urlBuilder(detailMap.get("url"));
			String website = Utils.urlBuilder(detailMap.get("website"));

			// Copies key fields into the launching intent; the favourite button serialises that
			// intent's bundle, so these become part of the stored favourite.
			Utils.copyBundleValue("lat", lat, getIntent());
			Utils.copyBundleValue("lng", lng, getIntent());
			Utils.copyBundleValue("name", name, getIntent());
			Utils.copyBundleValue("title", title, getIntent());
			Utils.copyBundleValue("image", image, getIntent());
			Utils.copyBundleValue("address", address, getIntent());

			int NavBarIconsColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
			// The name appears as navigation-bar text when no logo setting exists or the setting
			// is NO.
			if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo")||IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO")==0)
				ableNavText(name, NavBarIconsColor);

			// Only NumberFormatException and Resources.NotFoundException are caught here; either
			// one skips the rest of this styled part, while the share, favourite and calendar
			// footers after the catch still run.
			try 
			{
				//				BG WINDOW
				if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) 
				{
					bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"),true,null);
				}

				bgContainer.setScaleType(SCALE_CENTER_CROP);	
				int radValue=Integer.parseInt(IPConstants.getKeySafely("app_std_booking_border_radius")); 
				int Bgcolor,headerBgcolor,sectionHeaderTextColor,stdTextColor;

				// The word clear in any of these colour settings maps to a transparent colour
				// instead of being parsed.
				if(IPConstants.getKeySafely("app_std_booking_header_bg_color").equalsIgnoreCase("clear"))
					headerBgcolor=Color.TRANSPARENT;
				else headerBgcolor=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_header_bg_color"));	

				if(IPConstants.getKeySafely("app_std_booking_section_header_text_color").equalsIgnoreCase("clear"))
					sectionHeaderTextColor=Color.TRANSPARENT;
				else sectionHeaderTextColor=ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_text_color"));

				if(IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear"))
					stdTextColor=Color.TRANSPARENT;
				else stdTextColor=ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));

				int bgAlpha;

				if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear"))
					Bgcolor=Color.TRANSPARENT;
				else Bgcolor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));	

				// The box alpha setting is a fraction scaled to 0-255; for example 0.8 gives 204.
				// A non-numeric value throws NumberFormatException to the catch at the end of this
				// block.
				bgAlpha=Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"))*255);

				ScrollView r1 = (ScrollView) detailView.findViewById(R.id.bookings_main_scroll_container);
				r1.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(0, Bgcolor, Color.GRAY, bgAlpha, 255, 2, null));	


				// Offline renders show the sync bar: the stored insertdate when present, otherwise
				// an incomplete-sync text with a warning icon and no time.
				if (!haveNet) 
				{
					// SYNC RESET TEXT
					LinearLayout r2 = (LinearLayout) detailView.findViewById(R.id.sync);
					r2.setVisibility(View.VISIBLE);
					LinearLayout syncBarContainer=CustomSyncLayoutView.setSyncBarLayoutBG(r2, getActivity());
					TextView tvSync=(TextView) syncBarContainer.findViewById(R.id.tvSync);
					TextView tvSyncTime=(TextView)syncBarContainer.findViewById(R.id.tvSyncTime);
					tvSync=CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
					tvSyncTime=CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime, getActivity());
					String insertDate=detailMap.get("insertdate");
					if(Utils.isEmpty(insertDate)){
						tvSync.setText(getString(R.string.last_synced_uncompleted));
						tvSyncTime.setVisibility(View.GONE);
						AwesomeTextView tvAlertIcon=(AwesomeTextView) syncBarContainer.findViewById(R.id.tvAlertIcon);
						tvAlertIcon.setVisibility(View.VISIBLE);
						tvAlertIcon.setIconByKey("icon_warning_sign");
					}else{
						tvSync.setText(getString(R.string.last_synced_completed));
						tvSyncTime.setText(insertDate);
					}
				}

				//				NAME
				TextView name_view = (TextView) detailView.findViewById(R.id.name);
				name_view.setBackgroundColor(headerBgcolor);
				// This second call replaces the header colour set just above, so the section
				// header colour is the one shown.
				name_view.setBackgroundColor( ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_bg_color")));
				name_view.setTextColor(sectionHeaderTextColor);
				name_view.setText(detailMap.get("name"));

				//				TEXT
				MIAWebView text_view = (MIAWebView) detailView.findViewById(R.id.text);
				// A missing description is loaded as empty HTML rather than as the text null.
				String callData = detailMap.get("text") == null ? "" : detailMap.get("text");
				String mimeType = "text/html";
				String encoding = "UTF-8";
				StringBuilder sText=new StringBuilder();
				// With a custom text font configured, a CSS @font-face loads its .ttf from the
				// app's fonts directory and sets the body font and the pixel size taken from
				// app_std_text_box_size.
				if(IPConstants.app_settings.containsKey("app_std_text_box_font_android"))
					sText.append("<style type='text/css'>")
					.append("@font-face {").append("font-family: MyFont;").append("src: url('file:"+PathManager.getInstance(mContext).getFontsDir()+"/")
					.append(IPConstants.getKeySafely("app_std_text_box_font_android")).append(".ttf')").append("}").append("body {").append("font-family: MyFont;")
					.append("font-size:").append(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) ).append("px;")
					.append("}")
					.append("</style>");
				// FontAwesome is declared from the app assets on every render so icon glyphs
				// inside the HTML description can use it.
				sText.append("<style type=\"text/css\">")
				.append("@font-face {").append("font-family: FontAwesome;").append("src: url(\"file:///android_asset/fonts/FontAwesome.otf\")")
				.append("}").append("</style>");


				text_view.loadDataWithBaseURL(null, sText.toString() + callData, mimeType, encoding, null);

				//				COURSE HEADER

				LinearLayout r3 = (LinearLayout) detailView.findViewById(R.id.course_detail);

				// The course facts block is styled and filled unless the caller passed full_detail
				// false; a missing extra counts as true.
				if (getIntent().getBooleanExtra("full_detail", true)) 
				{
					r3.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,Bgcolor,Color.GRAY,bgAlpha,255,2,null));

					TableRow r4 = (TableRow) detailView.findViewById(R.id.course_detail_title_tablerow_layout);
					r4.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,headerBgcolor,Color.TRANSPARENT,2,"round_top"));

					ImageView i4 = (ImageView) detailView.findViewById(R.id.course_detail_header_icon);
					AwesomeTextView t4Tv=(AwesomeTextView) detailView.findViewById(R.id.course_detail_header_tvicon);

					// Each label in these blocks shows either a configured bitmap or an icon-font
					// glyph, chosen by hasBookingLabelImage; glyph sizes are written as 14+8, that
					// is 22.
					if(!hasBookingLabelImage)
					{	
						i4.setVisibility(View.GONE);
						t4Tv.setVisibility(View.VISIBLE);
						t4Tv.setIconByKey("icon_headline");
						t4Tv.setIconColorByKey("app_booking_headline_label_color");
						t4Tv.setIconSize(14+8);


					}else 
					{
						i4.setVisibility(View.VISIBLE);
						t4Tv.setVisibility(View.GONE);
						i4.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),getActivity()));
					}

					TextView i4t = (TextView) detailView.findViewById(R.id.course_detail_header_text);									
					i4t.setTextColor(sectionHeaderTextColor);
					ImageView i1 = (ImageView) detailView.findViewById(R.id.course_detail_data_icon);
					AwesomeTextView i1Tv=(AwesomeTextView) detailView.findViewById(R.id.course_detail_data_tvicon);


					if(hasBookingLabelImage)
					{
						i1.setVisibility(View.VISIBLE);
						i1Tv.setVisibility(View.GONE);
						i1.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_date_ico"),getActivity()));
					} else 
					{
						i1.setVisibility(View.GONE);
						i1Tv.setVisibility(View.VISIBLE);
						i1Tv.setIconByKey("icon_date_calendar");
						i1Tv.setIconColorByKey("app_booking_label_color");
						i1Tv.setIconSize(14+8);
					}

					TextView i1t = (TextView) detailView.findViewById(R.id.course_detail_data_text);						
					i1t.setTextColor(stdTextColor);
					// CHECK DEL CAMPO DATE DAL TASK PRECEDENTE
					try {
						// The date line is the weekday name followed by the formatted date when
						// one exists, otherwise the weekday alone; a formatting failure is printed
						// and leaves the line as it was.
						if (detailMap.containsKey("date")) {
							dateString = detailMap.get("date");
							if(Utils.isNotEmpty(dateString)) {
								i1t.setText(dayOfWeek.concat(" ").concat(TimeDateUtils.formatDate(detailMap.get("date"))));
							}	else {
								i1t.setText(dayOfWeek);
							}
						} else {
							i1t.setText(dayOfWeek);
						}
					} catch (Exception dateExc) {
						dateExc.printStackTrace();
					}

					ImageView i2 = (ImageView) detailView.findViewById(R.id.course_detail_hour_icon);
					AwesomeTextView i2Tv=(AwesomeTextView) detailView.findViewById(R.id.course_detail_hour_tvicon);

					if(hasBookingLabelImage)
					{
						i2.setVisibility(View.VISIBLE);
						i2Tv.setVisibility(View.GONE);
						i2.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"),getActivity()));
					} else 
					{
						i2.setVisibility(View.GONE);
						i2Tv.setVisibility(View.VISIBLE);
						i2Tv.setIconByKey("icon_timetable");
						i2Tv.setIconColorByKey("app_booking_label_color");
						i2Tv.setIconSize(14+8);
					}	

					TextView i2t = (TextView) detailView.findViewById(R.id.course_detail_hour_text);								
					i2t.setTextColor(stdTextColor);
					i2t.setText(detailMap.get("hour") + " - " + detailMap.get("hour_stop"));

					ImageView i3 = (ImageView) detailView.findViewById(R.id.course_detail_area_icon);
					AwesomeTextView i3Tv=(AwesomeTextView) detailView.findViewById(R.id.course_detail_area_tvicon);

					TextView i3t = (TextView) detailView.findViewById(R.id.course_detail_area_text);
					boolean fullDetailBool = getIntent().getBooleanExtra("full_detail", true);
					if (fullDetailBool) {
						// The area row, with both its icons, is hidden entirely when detailMap has
						// no area.
						String area = detailMap.get("area");
						if(Utils.isEmpty(area))
						{
							i3.setVisibility(View.GONE);
							i3t.setVisibility(View.GONE);
							i3Tv.setVisibility(View.GONE);
						}	else 
						{	
							if(hasBookingLabelImage)
							{
								i3.setVisibility(View.VISIBLE);
								i3Tv.setVisibility(View.GONE);
								i3.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"),getActivity()));
							} else 
							{
								i3.setVisibility(View.GONE);
								i3Tv.setVisibility(View.VISIBLE);
								i3Tv.setIconByKey("icon_home");
								i3Tv.setIconColorByKey("app_booking_label_color");
								i3Tv.setIconSize(14+8);
							}	
							i3t.setTextColor(stdTextColor);
							i3t.setText(Utils.capitalizeFirstLetters(area));
						}
					}

					// Guarantees a list so the size check below works for a course parsed without
					// a trainers array.
					if (mTrainers == null) {
						mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					}


					ImageView i41 = (ImageView) detailView.findViewById(R.id.course_detail_staff_icon);	
					AwesomeTextView i41Tv=(AwesomeTextView) detailView.findViewById(R.id.course_detail_staff_tvicon);

					BitmapDrawable bd = (BitmapDrawable)BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_staff_ico"),getActivity());
					i41.setImageDrawable(bd);									

					// Staff names are laid out left to right and wrapped by hand: each row starts
					// with a width budget, every name subtracts its measured width plus 20, and a
					// name that drives the budget to zero or below opens a new row.
					if (mTrainers != null && mTrainers.size() > 0) {
						if(hasBookingLabelImage) {
							i41.setVisibility(View.VISIBLE);
							i41Tv.setVisibility(View.INVISIBLE); 
						} else {
							i41.setVisibility(View.INVISIBLE);
							i41Tv.setVisibility(View.VISIBLE);
							i41Tv.setIconByKey("icon_staffs");
							i41Tv.setIconColorByKey("app_booking_label_color");
							i41Tv.setIconSize(14+8);

						}
						LinearLayout r7 = (LinearLayout) detailView.findViewById(R.id.course_detail_staff_names);																	
						r7.removeAllViews();
						staffLayoutArray.clear();
						LinearLayout insideLayout = new LinearLayout(getActivity());
						insideLayout.setOrientation(LinearLayout.HORIZONTAL);
						staffLayoutArray.add(insideLayout);
						r7.addView(insideLayout);
						try {
							int displayWidth = getDeviceWidth() - bd.getIntrinsicWidth();
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							getDeviceWidth();
						}
						// Worked example: on a 1080 px screen with 300 px names the budget goes
						// 1060, 740, 420, 100; the fourth name reaches -220, so it starts row two
						// with 1080 minus the icon width minus 20, less that name's 320.
						int currentWidth = getDeviceWidth() - 20;
						int i = 0;

						// Shadows the field with a copy that holds one row per staffid; the field
						// itself is left unchanged.
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers = ManipulateDataSets.eliminateDuplicates(this.mTrainers,"staffid");
						if (mTrainers != null && mTrainers.size() > 0) {
							String previousMessage = "";
							for (ConcurrentHashMap<String, String> s : mTrainers) 
							{	
								TextView staff=new TextView(getActivity());										

								staff.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_tomorrow_button_bg_color")));
								String message = s.get("name");	
								// A name equal to the one just shown is skipped, so repeated
								// consecutive names appear once.
								if(message.compareTo(previousMessage)==0)continue;
								staff.setText(getResources().getString(R.string.dot) + message);
								// The staffid kept in the tag is what the click handler sends as
								// uniqueid to the staff detail screen.
								staff.setTag(s.get("staffid"));																		

								int textWidth = (int)staff.getPaint().measureText(staff.getText().toString());												
								LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params1.rightMargin = 15;
								params1.bottomMargin = 10;
								currentWidth = currentWidth - textWidth-20;

								if (currentWidth <= 0) {																					
									insideLayout = new LinearLayout(getActivity());
									insideLayout.setOrientation(LinearLayout.HORIZONTAL);
									staffLayoutArray.add(insideLayout);
									r7.addView(insideLayout);
									i++;
									int displayWidth = getDeviceWidth() - bd.getIntrinsicWidth();	
									currentWidth = displayWidth-20;
									currentWidth = currentWidth - textWidth-20;
								}

								staff.setLayoutParams(params1);	

								// i is the index of the current row in staffLayoutArray and
								// advances each time a row is opened.
								staffLayoutArray.get(i).addView(staff);									

								staff.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View tv) 
									{
										String uniqueid = (String) tv.getTag();												
										// The staff screen class is looked up by controller name
										// through Factory.
										Intent details = new Intent(BookingDetailActivity.this, Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));

										details.putExtra("uniqueid", uniqueid);
										Utils.copyBundleValue("isChild", true, details);
										NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,details);

									}
								});
								previousMessage = message;									
							}
						} else {
							i41.setVisibility(View.GONE);
							i41Tv.setVisibility(View.GONE);
						}
					} else {								
						i41.setVisibility(View.GONE);
						i41Tv.setVisibility(View.GONE);
					}
				}
				LinearLayout r6 = (LinearLayout) detailView.findViewById(R.id.button_book_now);
				// Only the presence of the is_bookable key matters here, not its value;
				// parseBookingDetailJSON adds it when the server sends is_bookable as 0 or 1, and
				// onRefreshContentView always sets it.
				boolean booking_is_bookable = detailMap.containsKey("is_bookable");
				// Courses without booking data get a plain book-now button, shown only online and
				// only when at least one of phone, sms or email is present.
				if (!booking_is_bookable && haveNet) 
				{
					//						BOOKING SCREEN IF NETWORK IS AVAILABLE
					r6.setVisibility(View.VISIBLE);

					TextView tab_name = (TextView) findViewById(R.id.textview_book_now);									
					int tab_bg_color;
					if (TextUtils.isEmpty(detailMap.get("phone")) && TextUtils.isEmpty(detailMap.get("sms")) && TextUtils.isEmpty(detailMap.get("email"))) 
					{
						r6.setVisibility(View.GONE);	
					} else 
					{
						tab_bg_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_confirm_button_bg_color"));

						r6.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,
								tab_bg_color,tab_bg_color,bgAlpha,
								255, 2,
								null));

						tab_name.setTextColor(sectionHeaderTextColor);

						r6.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{		
								if (view != null) 
								{
									Intent book = new Intent(BookingDetailActivity.this, BookNowActivityOld.class);
									book.putExtra("uniqueid", course_uniqueId);
									book.putExtra("dayOfWeek", dayOfWeek);
									// eventStart and eventEnd are read at click time, after the
									// calculation further down in this method has set them.
									Utils.copyBundleValue("timestart", eventStart, book);
									Utils.copyBundleValue("timeend", eventEnd, book);
									Utils.copyBundleValue("isChild", true, book);
									NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,book);
								}
							}

						});

					}
				} else {
					r6.setVisibility(View.GONE);
				}
				//		AVAILABILITY
				LinearLayout r8 = (LinearLayout) detailView.findViewById(R.id.booking_availability);
				// The availability block exists only online and only for courses carrying
				// is_bookable; otherwise it is hidden.
				if (haveNet) 
				{
					if (booking_is_bookable) 
					{
						try {
							// Binds the availability view fields and resets their visibility
							// before any of them is used below.
							detailView = resolveLayoutElements(detailView);

							r8.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,Bgcolor,Color.GRAY,bgAlpha,255,2,null));

							TableRow r4 = (TableRow) detailView.findViewById(R.id.booking_availability_title_tablerow_layout);
							r4.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,headerBgcolor,Color.TRANSPARENT,2,"round_top"));	
							ImageView i4 = (ImageView) detailView.findViewById(R.id.booking_availability_header_icon);

							AwesomeTextView communicationAlertIcon = (AwesomeTextView) detailView.findViewById(R.id.booking_availability_header_tvicon);

							if(hasBookingLabelImage) {
								i4.setVisibility(View.VISIBLE);
								communicationAlertIcon.setVisibility(View.GONE);
								i4.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),getActivity()));
							} else {
								i4.setVisibility(View.GONE);
								communicationAlertIcon.setVisibility(View.VISIBLE);
								communicationAlertIcon.setIconByKey("icon_headline");
								communicationAlertIcon.setIconColorByKey("app_booking_headline_label_color");
								communicationAlertIcon.setIconSize(14+8);
							}

							TextView i41t = (TextView) detailView.findViewById(R.id.booking_availability_header_text);

							i41t.setTextColor(sectionHeaderTextColor);
							Logger.onChannel(Channel.DEBUG, "# PRINTING RESPONSEMAP : ");
							HashMapUtils.printStringMap(responseMap);
							// After a booking action the counts and message come from the action
							// reply instead of detailMap. The map is cleared right away so the
							// next render reads detailMap again, and actionDone marks that back
							// navigation must restart the planner pager.
							if(responseMap != null && responseMap.size() > 0){
								booked_ietm = responseMap.get("reservation_count");
								enqueued_ietm = responseMap.get("queue_count");
								available_ietm = responseMap.get("available_units");
								isBookAble = responseMap.get("is_bookable");
								message = responseMap.get("message");
								// An action reply carries no closed flag or user status, so the
								// course is taken as open and the user as available, unless the
								// reply code changes the status below.
								isClosed = "0";
								user_status = "available";	

								if(Utils.isNotEmpty(responseMap.get("published")) && (responseMap.get("published").equals("1") && responseMap.get("published").equals("1")))
								{
									Log("is_published");
								}			
								code = Utils.isNotEmpty(responseMap.get("code")) ? responseMap.get("code") : "";
								responseMap.clear();
								actionDone = "yes";
								// A reply with a message and a code other than 200 shows a
								// negative alert, reveals the content and returns early, so
								// schedules, gallery and footers are not rebuilt on this render; a
								// 200 reply shows a positive alert and marks the user as checked
								// in.
								if (Utils.isNotEmpty(message) && !code.equals("200")) {
									onBookingAlert(R.string.checkin, message, "-ve");
									hideProgressDialog();
									mScrollView.setVisibility(View.VISIBLE);
									return;
								} else if (code.equals("200")) {

									onBookingAlert(R.string.checkin, message, "+ve");
									user_status = "checked_user";
								}
							} else {
								booked_ietm = detailMap.get("booked");
								enqueued_ietm = detailMap.get("queue");
								available_ietm = detailMap.get("available");
								isBookAble = detailMap.get("is_bookable");
								isClosed = detailMap.get("closed");
								user_status = detailMap.get("user_status");
								checked_in = detailMap.get("checked_in");
								canUserCheckIn = detailMap.get("user_can_checkin");
								show_booking_list = detailMap.get("show_booking_list");
								// A booked user who has not checked in but may check in becomes
								// checkable_user, which getStatus turns into the check-in button
								// unless the course is closed.
								if (Utils.isNotEmpty(user_status)) {
									if (user_status.equalsIgnoreCase("booked")) {
										if (Utils.isNotEmpty(checked_in) && Utils.isNotEmpty(canUserCheckIn)) {
											if (checked_in.equals("0") && canUserCheckIn.equals("1")) {
												user_status = "checkable_user";
											}
										}
									} 
								}
							}						

							try {
								// Blank values default to 0 so Integer.valueOf can parse them; a
								// non-numeric count throws, is printed, and system_status keeps
								// whatever an earlier render computed.
								if (TextUtils.isEmpty(isClosed)) {
									isClosed = "0";
								}
								if (TextUtils.isEmpty(isBookAble)) {
									isBookAble = "0";
								}
								if (TextUtils.isEmpty(booked_ietm)) {
									booked_ietm = "0";
								}
								if (TextUtils.isEmpty(enqueued_ietm)) {
									enqueued_ietm = "0";
								}
								if (TextUtils.isEmpty(available_ietm)) {
									available_ietm = "0";
								}
								booked_number = Integer.valueOf(booked_ietm);
								queued_number = Integer.valueOf(enqueued_ietm);
								available_number = Integer.valueOf(available_ietm);

								// system_status is recomputed only when both flags are present and
								// the two counts sum to zero or more.
								if(isBookAble != null && isClosed!= null && (available_number + queued_number > -1))
									system_status = getSystemStatus(isBookAble,isClosed,available_number,queued_number);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							Log("USER STATUS: " + user_status + " SYSTEM STATUS: " + system_status);

							// No system status, or a free or other one, means no booking controls:
							// both the action layout and the whole availability block are hidden.
							if (Utils.isEmpty(system_status)) {
								bookingLayout.setVisibility(View.GONE);	
								r8.setVisibility(View.GONE);
							} else if(system_status.equalsIgnoreCase("other_system") || (system_status.equalsIgnoreCase("free_system"))) {
								bookingLayout.setVisibility(View.GONE);
								r8.setVisibility(View.GONE);
							} else {
								bookingLayout.setVisibility(View.VISIBLE);
								// Queue position stays -1 when the course has none and becomes 0
								// when the value does not parse.
								int position_on_q_int = -1;
								if (detailMap.containsKey("queue_position")) {
									position_on_q = detailMap.get("queue_position");
									if (Utils.isNotEmpty(position_on_q)) {
										try {
											position_on_q_int = Integer.valueOf(position_on_q);
										} catch (Exception e) {
											e.printStackTrace();
											position_on_q_int = 0;
										}
									}
								}

								if (actionBtn!=null) {
									// With InForYou login configured but no complete stored
									// session, the user is treated as unknown, which turns the
									// button into a login button.
									if (hasInForYouLogin() && !hasInforYouSession()) {
										user_status = "undefined";
									}

									// The button follows from the pair of statuses; for example
									// user booked with available_system gives BOOKED, a
									// cancel-booking button, while user available with
									// queued_system gives QABLE, a join-queue button.
									UserStatusPolicy usp = getStatus(user_status, system_status);
									String[] statusText = getStringForStatusView(booked_number, queued_number, position_on_q_int);						

									// Each case sets the label, colours and click listener; the
									// two cancel cases also store the task name that
									// negativeListener later posts to the server.
									switch(usp) {
									case CHECKEDIN:
										setStatusTexts(statusText);
										statusLayout.setVisibility(View.GONE);
										actionBtn.setVisibility(View.GONE);
										break;
									case CHECKABLE:
										setStatusTexts(statusText);

										statusLayout.setVisibility(View.GONE);
										actionBtn.setText(getString(R.string.checkin));
										actionBtn.setTextColor(Color.BLACK);
										actionBtn.setOnClickListener(checkInListener);
										actionBtn.setBackgroundStateColors("reserve", true, false);
										break;
									case ENQUEUED:
										setStatusTexts(statusText);

										statusLayout.setVisibility(View.GONE);
										actionBtn.setText(getString(R.string.btn_cancel_from_queue));
										actionBtn.setTextColor(Color.WHITE);
										actionBtn.setOnClickListener(negativeListener);
										actionBtn.setTag(R.id.task_name, "canceluserfromqueue");
										actionBtn.setBackgroundStateColors("dequeue", true, false);
										break;
									case BOOKABLE:
										actionBtn.setText(getString(R.string.btn_book_now));
										actionBtn.setTextColor(Color.BLACK);
										actionBtn.setOnClickListener(positiveListener);
										actionBtn.setBackgroundStateColors("enqueue", true, false);
										break;
									case QABLE:

										statusLayout.setVisibility(View.VISIBLE);

										actionBtn.setText(getString(R.string.btn_join_in_queue));
										actionBtn.setTextColor(Color.BLACK);
										actionBtn.setOnClickListener(positiveListener);
										actionBtn.setBackgroundStateColors("enqueue", true, false);
										break;
									case BOOKED:
										setStatusTexts(statusText);

										statusLayout.setVisibility(View.GONE);
										actionBtn.setText(getString(R.string.btn_cancel_booking));
										actionBtn.setTextColor(Color.WHITE);
										actionBtn.setOnClickListener(negativeListener);
										actionBtn.setTag(R.id.task_name, "canceluserreservation");
										actionBtn.setBackgroundStateColors("cancelbooking", true, false);
										break;
									case UNDEFINED:
										statusLayout.setVisibility(View.VISIBLE);														
										actionBtn.setText(getString(R.string.login_btn_text));
										actionBtn.setOnClickListener(positiveListener);
										if (hasInForYouLogin()) {
											actionBtn.setTextColor(Color.WHITE);
											actionBtn.setBackgroundStateColors("inforyou_login", true, false);
										} else {
											actionBtn.setTextColor(Color.BLACK);
											actionBtn.setBackgroundStateColors("login", true, false);
										}
										break;
									case EXPIRED:											
										statusLayout.setVisibility(View.VISIBLE);
										bar0.setVisibility(View.VISIBLE);
										bar100.setVisibility(View.GONE);
										actionBtn.setVisibility(View.GONE);
										tv_courses_status.setVisibility(View.VISIBLE);

										break;
									case BOOKED_EXPIRED:
										setStatusTexts(statusText);
										bar0.setVisibility(View.VISIBLE);
										statusLayout.setVisibility(View.GONE);
										actionBtn.setVisibility(View.GONE);
										tv_courses_status.setVisibility(View.VISIBLE);			
										break;
									default:
										break;
									}
								}

								tv_booked_number.setText(booked_ietm);
								tv_queue_number.setText(enqueued_ietm);
								tv_available_number.setText(available_ietm);

								tv_booked_status.setText(getString(R.string.text_booked_items_number));
								tv_queue_status.setText(getString(R.string.text_enqueued_items_number));
								tv_available_status.setText(getString(R.string.text_available_items_number));

								tv_other_user.setText(getString(R.string.other_booked_users_text));
								tv_other_user.setOnClickListener(showOthesListenter);

								// The link to the list of other booked users appears only when
								// show_booking_list is 1; that value is set only from detailMap,
								// so after an action reply it keeps its earlier value.
								if(Utils.isNotEmpty(show_booking_list)) {
									if (show_booking_list.equals("1")) {
										bar100.setVisibility(View.VISIBLE);
										tv_other_user.setVisibility(View.VISIBLE);
									} else if (show_booking_list.equals("0")) {
										bar100.setVisibility(View.GONE);
										tv_other_user.setVisibility(View.GONE);	
									}
								} else {
									bar100.setVisibility(View.GONE);
									tv_other_user.setVisibility(View.GONE);				
								}

								try {
									if (Utils.isNotEmpty(booked_ietm)) {
										booked_number = Integer.valueOf(booked_ietm);
									}
									if (Utils.isNotEmpty(available_ietm)) {
										available_number = Integer.valueOf(available_ietm);
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} finally {
									if (Utils.isNotEmpty(booked_ietm)) {
										booked_number = Integer.valueOf(booked_ietm);
									}
									if (Utils.isNotEmpty(available_ietm)) {
										available_number = Integer.valueOf(available_ietm);
									}

									// Italian gets the singular label when a count is exactly 1,
									// for either the Italy locale or the plain Italian language
									// locale.
									if (booked_number > 0 && booked_number < 2 && (LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY) || LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN))) {
										tv_booked_status.setText(getString(R.string.text_booked_items_number_singular));
									}
									if (available_number > 0 && available_number < 2 && (LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALY) || LocaleUtils.getInstance().getLocale(mContext).equals(Locale.ITALIAN))) {
										tv_available_status.setText(getString(R.string.booking_status_available_singular));
									}
								}

								// An optional normal font from settings is applied to every
								// counter, label and status text in the block.
								if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")) {
									Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_texts_font_normal"));
									subtv_user_status.setTypeface(tf);
									tv_booked_number.setTypeface(tf);
									tv_queue_number.setTypeface(tf);
									tv_available_number.setTypeface(tf);
									tv_booked_status.setTypeface(tf);
									tv_queue_status.setTypeface(tf);
									tv_available_status.setTypeface(tf);		
									tv_other_user.setTypeface(tf);
								}

								if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")) {
									Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_booking_texts_font_normal"));
									tv_user_status.setTypeface(tf);
								}


								if (IPConstants.app_settings.containsKey("app_std_booking_layout_booknow_bg_color") && IPConstants.getKeySafely("app_std_booking_layout_booknow_bg_color") != null) {
									int bgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_booknow_bg_color"));
									bookingLayout.setBackgroundColor(bgColor);
								}

								if (IPConstants.app_settings.containsKey("app_std_booking_layout_line_color") && IPConstants.getKeySafely("app_std_booking_layout_line_color") != null) {
									int lineColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_line_color"));		
									bar0.setBackgroundColor(lineColor);
									bar6.setBackgroundColor(lineColor);
									bar7.setBackgroundColor(lineColor);
									bar100.setBackgroundColor(lineColor);									
								}

								// Each counter has its own colour from settings with a fallback:
								// gray for booked, yellow for queue, green for available; the
								// status title reuses the available colour.
								int booked_item_color = Color.GRAY;
								if (IPConstants.app_settings.containsKey("app_std_booking_booked_item_color") && IPConstants.getKeySafely("app_std_booking_booked_item_color") != null) {
									booked_item_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_booked_item_color"));		
								} 
								tv_booked_number.setTextColor(booked_item_color);
								Utils.drawRoundedView(tv_booked_status, 16, booked_item_color,booked_item_color,2);
								int queue_item_color = Color.YELLOW;
								if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_queue_item_color") != null) {
									queue_item_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));		
								}
								tv_queue_number.setTextColor(queue_item_color);
								Utils.drawRoundedView(tv_queue_status, 16, queue_item_color, queue_item_color, 2);

								int available_item_color = Color.GREEN;
								if (IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null) {
									available_item_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));		
								} 	

								tv_available_number.setTextColor(available_item_color);
								tv_user_status.setTextColor(available_item_color);

								Utils.drawRoundedView(tv_available_status, 16, available_item_color, available_item_color,2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else 
					{

						r8.setVisibility(View.GONE);
					}
				} else 
				{
					// IF NETWORK IS NOT AVAILABLE
					r8.setVisibility(View.GONE);
				}

				// COURSE SCHEDULES
				if (mSchedules == null) {
					// Schedules are shown, grouped by weekday in an expandable list, only online
					// and only when the course has at least one session.
					mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				}
				LinearLayout r9 = (LinearLayout) detailView.findViewById(R.id.course_availability);
				if (haveNet && mSchedules.size() > 0) {

					r9.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,Bgcolor,Color.GRAY,bgAlpha,255,2,null));

					TableRow r10 = (TableRow) detailView.findViewById(R.id.course_availability_title_tablerow_layout);
					r10.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,headerBgcolor,Color.TRANSPARENT,2,"round_top"));	
					ImageView ivTitle = (ImageView) detailView.findViewById(R.id.course_availability_title_icon);
					AwesomeTextView communicationAlertTitleIcon = (AwesomeTextView) detailView.findViewById(R.id.course_availability_title_tvicon);

					if(hasBookingLabelImage) {
						ivTitle.setVisibility(View.VISIBLE);
						communicationAlertTitleIcon.setVisibility(View.GONE);
						ivTitle.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),getActivity()));
					} else {
						ivTitle.setVisibility(View.GONE);
						communicationAlertTitleIcon.setVisibility(View.VISIBLE);
						communicationAlertTitleIcon.setIconByKey("icon_headline");
						communicationAlertTitleIcon.setIconColorByKey("app_booking_headline_label_color");
						communicationAlertTitleIcon.setIconSize(14+8);
					}

					TextView tvTitle = (TextView) detailView.findViewById(R.id.course_availability_title_text);
					tvTitle.setTextColor(sectionHeaderTextColor);

					final ExpandableListView expandbleList = (ExpandableListView) detailView.findViewById(R.id.daysExpandableListView);
					expandbleList.setGroupIndicator(null);
					expandbleList.setClickable(true);
					expandbleList.setVisibility(View.VISIBLE);
					expandbleList.setDivider(new ColorDrawable(Color.TRANSPARENT));

					expandbleList.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,Bgcolor,Color.GRAY,bgAlpha,255,1,null));

					// daysMap holds one localised day name per weekday number; group and childItem
					// are index-aligned, so the sessions of group i are in childItem i.
					final Map<String, String> daysMap = new HashMap<String, String>();
					final ArrayList<String> group= new ArrayList<String>();

					final ArrayList<Object> childItem = new ArrayList<Object>();

					DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
					String[] weekdays = dfs.getWeekdays();

					for(ConcurrentHashMap<String, String> entry : mSchedules){

						// weekday must be numeric here; it indexes the getWeekdays array with the
						// same plus-one offset as in onCreate.
						int dayOfWeek = Integer.parseInt(entry.get("weekday"));

						String unionDays = Utils.capitalizeFirstLetters(weekdays[dayOfWeek+1]);
						daysMap.put(""+dayOfWeek, unionDays);
					}

					// Now loop over the sorted map
					Map<String, String> sortedMap = new TreeMap<String, String>(daysMap);

					// The TreeMap orders days by their key string; for the single-digit weekdays
					// 0-6 this equals numeric order, so 0, Sunday, comes first.
					for (Map.Entry<String, String> entry : sortedMap.entrySet()) {								

						group.add(entry.getValue());
						final ArrayList<HashMap<String, String>> childItems= new ArrayList<HashMap<String,String>>();

						for(ConcurrentHashMap<String, String> schedule : mSchedules ) 
						{

							String week_day = Utils.capitalizeFirstLetters(weekdays[Integer.parseInt(schedule.get("weekday"))+1]);
							// Sessions are matched to a group by day name; each child keeps its
							// uniqueid and weekday for the row click, the hour range as title and
							// the area as subtitle.
							if(entry.getValue().equals(week_day)){

								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("uniqueid", schedule.get("uniqueid"));
								hashMap.put("weekday", schedule.get("weekday"));
								hashMap.put("title", schedule.get("hour") + " - " + schedule.get("hour_stop"));
								hashMap.put("subtitle", schedule.get("area"));
								childItems.add(hashMap);
							}
						}
						childItem.add(childItems);
					}


					final BookingExpandableListAdapter expandableAdapter = new BookingExpandableListAdapter(group, childItem);
					expandableAdapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
					expandbleList.setAdapter(expandableAdapter);

					// setting list view height based on children
					ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
					// The list sits inside a scroll view, so its height is set by hand: padding
					// plus 48 dp per collapsed group. At density 2 with 3 groups that is 288 px
					// plus padding.
					params.height = (int) (expandbleList.getPaddingTop() + density * 48 * expandbleList.getExpandableListAdapter().getGroupCount() + expandbleList.getPaddingBottom());
					expandbleList.setLayoutParams(params);

					expandbleList.setOnGroupExpandListener(new OnGroupExpandListener()
					{
						@Override
						public void onGroupExpand(int groupPosition) 
						{
							// Expanding grows the list by 44 dp per session of that group, for
							// example 176 px for 2 sessions at density 2; collapsing subtracts the
							// same amount, keeping the height in step with what is open.
							int height = expandbleList.getHeight();

							int number = expandableAdapter.getChildrenCount(groupPosition);
							height += (int)(BookingDetailActivity.this.density*44*number);

							// SETTING THE LAYOUT PARAMS
							ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
							params.height = height;
							expandbleList.setLayoutParams(params);
							expandbleList.requestLayout();
						}
					});

					expandbleList.setOnGroupCollapseListener(new OnGroupCollapseListener()
					{
						@Override
						public void onGroupCollapse(int groupPosition) 
						{
							int height = expandbleList.getHeight();

							int number = expandableAdapter.getChildrenCount(groupPosition);
							height -= (int)(BookingDetailActivity.this.density*44*number);

							// SETTING THE LAYOUT PARAMS
							ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
							params.height = height;
							expandbleList.setLayoutParams(params);
							expandbleList.requestLayout();
						}
					});

				} else {
					r9.setVisibility(View.GONE);							
				}

				// Courses already saved as favourites, or opened from the favourites screen, get
				// no add-to-favourites footer.
				if ((mDatabaseHelper.isFavoriteExist(detailMap.get("uniqueid"), "booking")) || Utils.hasBundleValue(getIntent(), "from_favorite")) 
				{
					View favFooter= findViewById(R.id.add_favorites_button);
					favFooter.setVisibility(View.GONE);
				}

				LinearLayout r99=(LinearLayout) detailView.findViewById(R.id.gallery_container);
				r99.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, Bgcolor, Color.GRAY, bgAlpha,255, 2, null));
				LinearLayout r98=(LinearLayout) detailView.findViewById(R.id.gallery_header);
				r98.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, headerBgcolor, Color.TRANSPARENT,2, "round_top"));
				TextView tv98=(TextView) detailView.findViewById(R.id.gallery_header_title);
				tv98.setTextColor(sectionHeaderTextColor);

				// Each gallery image becomes a 50 dp thumbnail loaded through Glide with the app
				// icon as placeholder; the view id is its index, which the photo viewer receives
				// as the image to open first.
				if (mGalleryImages != null) {
					if (mGalleryImages.size() > 0) {
						LinearLayout gal = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
						gal.removeAllViews();
						int j = 0;
						for (String entry : mGalleryImages) {
							final ImageView i = new ImageView(getActivity());
							float dps = 50;
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (dps * density),
									(int) (dps * density));
							lp.rightMargin = 5;
							i.setLayoutParams(lp);
							i.setId(j);
							gal.addView(i);
							// Thumbnail URL: CDN base, app user id, the configured row image width
							// x height with a c suffix, then the file name.
							String strImg = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + IPConstants.getKeySafely("app_std_table_row_image_width") + "x" + IPConstants.getKeySafely("app_std_table_row_image_height") + "c/" + entry;
							Drawable app_icon = ImageUtils.getAppIcon(mContext);
							Glide.with(getContext()).load(strImg).placeholder(app_icon).into(i);
							i.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									Intent d = new Intent(BookingDetailActivity.this, PhotoGalleryViewPagerActivity.class);
									d.putExtra("imageList", mGalleryImages);
									d.putExtra("imageNumber", i.getId());
									Utils.copyBundleValue("isChild", true, d);
									NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,d);
								}
							});

							j++;

						}
					} else {
						r99.setVisibility(View.GONE);
					}
				} else {
					r99.setVisibility(View.GONE);
				}


				LinearLayout progressLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
				mPic = ((ImageView) detailView.findViewById(R.id.pic));

				if (haveNet) {
					progressLayout.setVisibility(View.VISIBLE);
				} else {
					progressLayout.setVisibility(View.GONE);
					mPic.setVisibility(View.GONE);
				}

				// While the header image is expected the progress layout stays visible and the
				// image view hidden; the download task is handed the progress layout.
				if (progressLayout.getVisibility() == View.VISIBLE) {
					mPic.setVisibility(View.GONE);
				}
				widthDevice = getDeviceWidth();


				if (detailMap.get("image") != null && detailMap.get("image").length() > 0 && haveNet) {
					// The header image is requested at the device width with 0 as height in the
					// size path; a running download is cancelled before a new one starts.
					String myImage = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + widthDevice + "x0/" + detailMap.get("image");
					mPic.setTag(myImage);							
					if(downloadImageTask!=null)downloadImageTask.cancel(true);
					downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), progressLayout);
					downloadImageTask.execute(mPic);
				} else {
					progressLayout.setVisibility(View.GONE);
					mPic.setVisibility(View.GONE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException rnfe) {
				rnfe.printStackTrace();
			}

			// share
			try
			{
				LinearLayout shareFooter=(LinearLayout)findViewById(R.id.share_button);
				shareFooter.setVisibility(View.VISIBLE);
				shareFooter.removeAllViews();

				shareBtn = new ClickableLayout(getActivity(), "share");
				shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
				shareBtn.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						// The share link falls back through url, link_url_1, link_url_2, website
						// and app_link_android; the title through name, title, link_name_1 and
						// link_name_2.
						String finalURL;
						if (url != null)
							finalURL = url;
						else if (link_url_1 != null)
							finalURL = link_url_1;
						else if (link_url_2 != null)
							finalURL = link_url_2;
						else if (website != null)
							finalURL = website;
						else
							finalURL = app_link_android;

						String finalName;
						if (name != null)
							finalName = name;
						else if (title != null)
							finalName = title;
						else if (link_name_1 != null)
							finalName = link_name_1;
						else
							finalName = link_name_2;

						// Only non-null values go into the share parameters, apart from sectionId
						// and contentId, which are always set.
						HashMap<String, Object> params = new HashMap<>();

						if (uniqueid != null)
							params.put("Id",uniqueid);
						if (finalURL != null)
							params.put("Url", finalURL);
						if (finalName != null)
							params.put("Title", finalName);
						if (address != null)
							params.put("Description", address);
						if (image != null)
							params.put("Image", image);
						if(adMap!=null)
							params.put("adMap",adMap);

						params.put("sectionId", "booking");
						params.put("contentId", uniqueid);

						sharePanel = new SharePanel(BookingDetailActivity.this);
						sharePanel.updateContents(params);

						sharePanel.open();
					}
				});
				shareFooter.addView(shareBtn);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//favorite
			LinearLayout favFooter = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);
			favFooter.setVisibility(View.VISIBLE);
			favFooter.removeAllViews();

			// Adding a favourite stores the launching intent's bundle as JSON under the booking
			// section; the toast tells whether it was new or already there.
			if ((mDatabaseHelper.isFavoriteExist(uniqueid, "booking")) || Utils.hasBundleValue(getIntent(), "from_favorite")) 
			{
				favFooter.setVisibility(View.GONE);
			}else{

				addFavouriteBtn=new ClickableLayout(getActivity(), "favorites");											
				addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
				addFavouriteBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) 
					{	
						if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "booking")) {
							addedToFavToast();
						} else {
							existedInFavToast();
						}
					}
				});
				favFooter.addView(addFavouriteBtn);
			}

			try
			{
				mTitle = detailMap.get("title");
				mLocation = detailMap.get("location_name") + " - " + locationAdress;	
				mDescription = detailMap.get("subtitle");
				mImage = detailMap.get("image");
				mHourStart = detailMap.get("hour");
				mHourStop = detailMap.get("hour_stop");
				locationAdress = Utils.capitalizeFirstLetters(detailMap.get("address"));

				if(fullAddress!=null && Utils.isNotEmpty(locationAdress))
					fullAddress += locationAdress;
			} catch(Exception ee)
			{
				ee.printStackTrace();
			}

			// next occurrence of the course weekday, at midnight
			Calendar mCal = java.util.Calendar.getInstance();
			// weekday in detailMap runs from 0 for Sunday to 6 for Saturday, matching DAY_OF_WEEK
			// minus 1 below; a missing or non-numeric value throws out of this method.
			int weekDay = Integer.parseInt(detailMap.get("weekday"));
			int today = mCal.get(Calendar.DAY_OF_WEEK);
			today--;
			// Days until the next matching weekday, 0 meaning today: on a Wednesday, today 3, a
			// Monday course, weekday 1, gives (7-3+1)%7 = 5.
			int daysDifference = 7-today+weekDay;
			daysDifference %= 7;
			long dateInMilliseconds = System.currentTimeMillis();
			int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int minutes = Calendar.getInstance().get(Calendar.MINUTE);
			int seconds = Calendar.getInstance().get(Calendar.SECOND);
			int milli = Calendar.getInstance().get(Calendar.MILLISECOND);
			// Subtracting today's elapsed hours, minutes, seconds and milliseconds gives local
			// midnight; the day offset is at most 6 x 86,400,000 ms, which fits in an int before
			// the cast.
			dateInMilliseconds -= hours*3600*1000+minutes*60*1000+seconds*1000+milli;
			dateInMilliseconds += (long)(daysDifference*24*3600*1000);

			StringTokenizer start = new StringTokenizer(detailMap.get("hour"),":");
			StringTokenizer stop = new StringTokenizer(detailMap.get("hour_stop"),":");

			long timeStart = 0;
			// An HH:mm hour becomes milliseconds after midnight, for example 18:30 gives
			// 66,600,000; a value without exactly two parts leaves the offset at 0, that is
			// midnight.
			if (start.countTokens()==2)
			{
				timeStart = (long)(Integer.parseInt(start.nextToken())*3600*1000)+Integer.parseInt(start.nextToken())*60*1000;
			}

			long timeStop = 0;
			if (stop.countTokens()==2)
			{
				timeStop = (long)(Integer.parseInt(stop.nextToken())*3600*1000)+Integer.parseInt(stop.nextToken())*60*1000;
			}
			eventStart = dateInMilliseconds+timeStart;
			eventEnd = dateInMilliseconds+timeStop;

			try
			{
				LinearLayout calFooter=(LinearLayout) findViewById(R.id.add_calendar_button);
				calFooter.setVisibility(View.VISIBLE);

				calFooter.removeAllViews();
				addCalendarBtn = new ClickableLayout(getActivity(), "calendar");		                    
				addCalendarBtn.setTexts(IPConstants.getKeySafely("icon_add"),R.string.std_link_add_calendar);
				final String text1 = text;
				addCalendarBtn.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View view) 
					{						
						try {
							// The calendar write waits for the calendar permission group; if it is
							// not granted nothing is written.
							PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[]{"android.permission-group.CALENDAR"}, new ResponseCallback() {
								@Override
								public void onResponseReady(ArrayList<String> authorizedPermissionGroups, ArrayList<Permission> AllAuthorizedPermissions, ArrayList<Permission> AllRequiredPermissions) {
									if (authorizedPermissionGroups.contains("android.permission-group.CALENDAR")) {
										//calendar insertion
										if ((mDateStop == null || mDateStop.length() <= 1) && mDateStart != null && mDateStart.length() > 1) {
											mDateStop = mDateStart;
										}

										// An event with the same title on the same date counts as
										// a duplicate, and only a toast is shown.
										if (eventExists(eventStart, eventEnd, mTitle))
										{
											existsInCalendarToast();
										} else {
											// These values serve only the direct provider insert:
											// calendar id 1, with an alarm and not all-day.
											ContentValues event = new ContentValues();
											event.put(CalendarContract.Events.CALENDAR_ID, 1);
											if (title != null ) {
												event.put(CalendarContract.Events.TITLE, title);    
											} else if (name != null) {
												event.put(CalendarContract.Events.TITLE, name);
											}
											if(text1!=null)
											{
												event.put(CalendarContract.Events.DESCRIPTION, text1);
											}
											if (locationAdress != null) {
												event.put(CalendarContract.Events.EVENT_LOCATION, locationAdress);
											} else if (fullAddress != null) {
												event.put(CalendarContract.Events.EVENT_LOCATION, fullAddress);
											}
											event.put(CalendarContract.Events.DTSTART, eventStart);
											event.put(CalendarContract.Events.DTEND, eventEnd);
											event.put(CalendarContract.Events.ALL_DAY, 0); 
											event.put(CalendarContract.Events.HAS_ALARM, 1);
											Uri baseUri = CalendarContract.Events.CONTENT_URI;

											//Try to use an intent to save an event
											try {
												Intent insertIntentCalendar;
												// The preferred path hands the same fields to a
												// calendar app through ACTION_INSERT, where the user
												// confirms the event.
												insertIntentCalendar = new Intent(Intent.ACTION_INSERT)
														.setType("vnd.android.cursor.item/event")
														.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart)
														.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd)
														.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
														.putExtra(CalendarContract.Events.TITLE, (title != null) ? title : (name != null) ? name : "")
														.putExtra(CalendarContract.Events.DESCRIPTION, (text1 != null) ? text1 : "")
														.putExtra(CalendarContract.Events.EVENT_LOCATION, (locationAdress != null) ? locationAdress : (fullAddress !=null) ? fullAddress : "")
														.putExtra(CalendarContract.Events.ALL_DAY,0) 
														.putExtra(CalendarContract.Events.HAS_ALARM,1);

												PackageManager packageManager = getPackageManager();
												List<ResolveInfo> list = packageManager.queryIntentActivities(insertIntentCalendar, 0);
												boolean isIntentSafe = false;

												// When no activity can handle the insert intent the
												// event is written straight into the calendar
												// provider instead; any failure on either path shows
												// the error toast.
												if(list.size() == 0)
												{
													isIntentSafe = false;		                        		
												} else
												{
													isIntentSafe = true;
												}                         

												if(!isIntentSafe){
													getContentResolver().insert(baseUri, event);
													addedToCalendarToast();
												} else 
												{		
													try {
														startActivity(insertIntentCalendar);
													} catch(ActivityNotFoundException anfe) {
														errorToAddCalendarToast();
														anfe.printStackTrace();
													}
												}
											} catch(Exception se2)
											{
												errorToAddCalendarToast();
												se2.printStackTrace();
											}
										}
									}
								}
							});
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				calFooter.addView(addCalendarBtn);

			} 
			catch(Exception e) 
			{	
				e.printStackTrace();
			}

			// Apart from the early return in the availability block, this is where the content is
			// revealed after each render.
			hideProgressDialog();
			if (mScrollView != null) {
				mScrollView.setVisibility(View.VISIBLE);														
			} 
		}

	/**
	 * Scans every event in the calendar provider and returns true at the first whose title equals
	 * mTitle and whose start falls on the same date as eventStart, as formatted by
	 * TimeDateUtils.getDate; the cursor is closed on every path.
	 */
	private boolean eventExists(long eventStart, long eventEnd, String mTitle) {
		Cursor cur = null;
		try {
			ContentResolver cr = getActivity().getContentResolver();
			// Run query
			Uri uri = Uri.parse("content://com.android.calendar/events");
			String[] projection = new String[] { "calendar_id", "title", "description", "dtstart", "dtend", "eventLocation" };
			cur = cr.query(uri, projection, null, null, null);
			if (cur != null) {
				// Rows are walked by position, reading title at projection index 1 and dtstart at
				// index 3.
				cur.moveToFirst();

				String[] CalNames = new String[cur.getCount()];
				String[] CalEventStart = new String[cur.getCount()];
				for (int i = 0; i < CalNames.length; i++) {
					CalNames[i] = cur.getString(1);
					CalEventStart[i] = cur.getString(3);
					if (CalNames[i].equals(mTitle) && TimeDateUtils.getDate(Long.parseLong(CalEventStart[i])).equals(TimeDateUtils.getDate(eventStart))) {
						//DO NOT ADD THE EVENT AS EXISTING EVENT
						return true;
					}
					cur.moveToNext();
				}

			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return false;
	}

	/**
	 * Static access to the current instance; it is null once that instance is destroyed.
	 */
	public static BookingDetailActivity getDetailActivity() {
		return detailActivity;
	}

	/**
	 * Merges two lists row by row into new maps: entries of c are copied first and those of b
	 * second, so b wins on a shared key. The result has the length of c, and b must have at least
	 * as many rows. The load task passes the booking rows as b, so booking values override course
	 * values.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mergeData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> b,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> c) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> merged = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		for (int i = 0; i < c.size(); i++) {
			ConcurrentHashMap<String, String> hashMap = new ConcurrentHashMap<String, String>();
			ConcurrentHashMap<String, String> entryB = b.get(i);
			ConcurrentHashMap<String, String> entryC = c.get(i);

			for (Map.Entry<String, String> entry : entryC.entrySet()) {
				hashMap.put(entry.getKey(), entry.getValue());
			}

			for (Map.Entry<String, String> entry : entryB.entrySet()) {
				hashMap.put(entry.getKey(), entry.getValue());
			}

			merged.add(hashMap);
		}
		return merged;
	}

	/**
	 * Splits one course reply into a course row and a booking row, returned under DBDATA and
	 * BOOKINGDATA as one-element lists. As side effects it replaces mTrainers and mSchedules and
	 * refills mGalleryImages when their arrays are present. Any exception is printed and yields
	 * null.
	 */
	public HashMap<String, Object> parseBookingDetailJSON(String response) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(response);
			String nodeName, nodeName1, nodeFieldValue;
			Iterator<String> iterators = jObject.keys();

			ConcurrentHashMap<String, String> productRow = new ConcurrentHashMap<String, String>();
			ConcurrentHashMap<String, String> bookingRow = new ConcurrentHashMap<String, String>();

			while (iterators.hasNext()) {
				nodeName = iterators.next();

				// Every booking_options field goes to the booking row, and the course row is
				// flagged booking_active.
				if (nodeName.equalsIgnoreCase("booking_options")) {
					JSONObject jObject1 = jObject.getJSONObject(nodeName);
					Iterator<String> iterators1 = jObject1.keys();

					while (iterators1.hasNext()) {
						nodeName1 = iterators1.next();

						bookingRow.put(nodeName1, jObject1.optString(nodeName1));
						productRow.put("booking_active", "yes");

					}
				} else if (nodeName.equalsIgnoreCase("trainers")) {
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					JSONArray array = jObject.getJSONArray(nodeName);

					for (int i = 0; i < array.length(); i++) {
						JSONObject jArray = array.getJSONObject(i);
						Iterator<String> iterators1 = jArray.keys();

						ConcurrentHashMap<String, String> hashMap = new ConcurrentHashMap<String, String>();
						while (iterators1.hasNext()) {
							nodeName1 = iterators1.next();
							hashMap.put(nodeName1, jArray.optString(nodeName1));
							hashMap.put("course_uniqueid", productRow.get("uniqueid"));
						}
						mTrainers.add(hashMap);
					}
				} else if (nodeName.equalsIgnoreCase("activities")) {
					mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					JSONArray array = jObject.getJSONArray(nodeName);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jArray = array.getJSONObject(i);
						Iterator<String> iterators1 = jArray.keys();
						ConcurrentHashMap<String, String> hashMap = new ConcurrentHashMap<String, String>();
						while (iterators1.hasNext()) {
							nodeName1 = iterators1.next();
							hashMap.put(nodeName1, jArray.optString(nodeName1));
						}
						mSchedules.add(hashMap);
					}
				}

				// FOR GALLERY IMAGES
				else if (nodeName.equalsIgnoreCase("gallerypreview")) {
					JSONArray array = jObject.getJSONArray(nodeName);
					// The gallery list is cleared before refilling, so images from an earlier load
					// do not remain.
					mGalleryImages.clear();
					for (int i = 0; i < array.length(); i++) {
						String image_name = array.optString(i);
						mGalleryImages.add(image_name);
					}
				}

				else {
					// is_bookable is kept out of the course row: 0 fills the booking row with no
					// and blank counts and statuses, 1 marks it yes, and any other value records
					// nothing.
					if (!nodeName.equalsIgnoreCase("is_bookable")) {
						nodeFieldValue = jObject.optString(nodeName);
						productRow.put(nodeName, nodeFieldValue);
					} else if (nodeName.equalsIgnoreCase("is_bookable")) {
						if (jObject.optString(nodeName).equals("0")) {
							bookingRow.put("is_bookable", "no");
							bookingRow.put("available", "");
							bookingRow.put("booked", "");
							bookingRow.put("queue", "");
							bookingRow.put("booking_id", "");
							bookingRow.put("closed", "");
							bookingRow.put("user_status", "");
							bookingRow.put("checked_in", "");
							bookingRow.put("user_can_checkin", "");

							productRow.put("booking_active", "yes");
						} else if (jObject.optString(nodeName).equals("1")) {
							bookingRow.put("is_bookable", "yes");
						}
					}
				}
			}
			productList.add(productRow);
			bookingList.add(bookingRow);
			map.put("DBDATA", productList);
			map.put("BOOKINGDATA", bookingList);

			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Token stored by AuthInForYouTask under auth_success.
	 */
	private String getIn4UToken() 
	{
		return mAppPreference.getString("auth_success");
	}



	/**
	 * Flattens a booking-action reply into one map: fields of a non-null error object and of a
	 * data object are written into the same map, so a key present in both keeps the value visited
	 * last. Returns a one-element list, or null when the reply does not parse.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(String response) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> itemDetailsList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(response);
			String nodeName, nodeName1, nodeFieldValue;
			Iterator<String> iterators = jObject.keys();
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
			while (iterators.hasNext()) {

				nodeName = iterators.next();
				if (nodeName.equalsIgnoreCase("error")) {
					if (!jObject.isNull(nodeName)) 
					{

						JSONObject jObject1 = jObject.getJSONObject(nodeName);
						Iterator<String> iterators1 = jObject1.keys();
						while (iterators1.hasNext()) {
							nodeName1 = iterators1.next();
							nodeFieldValue = jObject1.optString(nodeName1);
							map.put(nodeName1, nodeFieldValue);
						}
					}
				}	else if (nodeName.equalsIgnoreCase("data")) 
				{
					// data is read only when it is an object; an array or scalar data value adds
					// nothing.
					if (!jObject.isNull(nodeName) && jObject.get(nodeName) instanceof JSONObject) {
						JSONObject jObject1 = jObject.getJSONObject(nodeName);
						Iterator<String> iterators1 = jObject1.keys();
						while (iterators1.hasNext()) {
							nodeName1 = iterators1.next();
							nodeFieldValue = jObject1.optString(nodeName1);
							map.put(nodeName1, nodeFieldValue);
						}
					}
				}
			}
			itemDetailsList.add(map);

			return itemDetailsList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Re-renders right after a booking action from the course row in the local planner table, so
	 * the reply is shown before the server reload finishes. mTrainers is emptied first, so the
	 * staff icons are hidden on this render.
	 */
	private void onRefreshContentView(String course_uniqueid) 
	{
		showProgressDialog();
		mScrollView.setVisibility(View.GONE);
		mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// getting product details from the local database
		Cursor c = null;
		if(Utils.isNotEmpty(course_uniqueid)) {
			c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, course_uniqueid);
			c.moveToFirst();
			if (c.getCount() > 0) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productListt = converter(c);
				detailMap = new ConcurrentHashMap<String, String>();
				productMap = new ConcurrentHashMap<String, String>();
				// MANIPULATOR TO GET THE ITEM DATA
				if (productListt != null && productListt.size() > 0) {
					detailMap = productListt.get(0);
					// is_bookable comes from the reply when it has one, otherwise 1, so the
					// availability block is built and consumes responseMap.
					if (Utils.isNotEmpty(responseMap.get("is_bookable"))) {
						detailMap.put("is_bookable", responseMap.get("is_bookable"));
					} else {
						detailMap.put("is_bookable", "1");
					}
					onCreateContentView();
				}	
			} 
		}
		Utils.manageCursor(c); 
	}

	/**
	 * Shows the title and subtitle from a two-element array, hiding whichever of them is empty.
	 */
	private void setStatusTexts(String[] statusText) {

		String title = statusText[0];
		String subtitle = statusText[1];

		if(Utils.isNotEmpty(title)) {
			tv_user_status.setText(title);
			tv_user_status.setVisibility(View.VISIBLE);
		} else {
			tv_user_status.setVisibility(View.GONE);
		}
		if(Utils.isNotEmpty(subtitle)) {
			subtv_user_status.setText(subtitle);
			subtv_user_status.setVisibility(View.VISIBLE);
		} else {
			subtv_user_status.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the stored gender, or m when none is set.
	 */
	private String getGender() {
		String gender = this.gender;
		if (Utils.isNotEmpty(gender)) {
			return gender;
		} else {
			return "m";
		}
	}

	/**
	 * The checks are ordered: a closed course beats any user state, booked giving BOOKED_EXPIRED
	 * and anything else EXPIRED; then an available user on an available or queued course; then the
	 * user state alone. A null user status, an unmatched pair or a thrown exception ends at
	 * UNDEFINED.
	 */
	private UserStatusPolicy getStatus(String user_status, String system_status) {
		try {
			if (user_status != null && system_status != null && system_status.equalsIgnoreCase("closed_system") && user_status.equalsIgnoreCase("booked")){
				return UserStatusPolicy.BOOKED_EXPIRED;
			} else if (user_status != null && system_status != null && system_status.equalsIgnoreCase("closed_system")) {
				return UserStatusPolicy.EXPIRED;
			} else if (user_status != null && system_status != null && system_status.equalsIgnoreCase("available_system") && user_status.equalsIgnoreCase("available")) {
				return UserStatusPolicy.BOOKABLE;
			} else if (user_status != null && system_status != null && system_status.equalsIgnoreCase("queued_system") && user_status.equalsIgnoreCase("available")) {
				return UserStatusPolicy.QABLE;
			} else if (user_status != null && user_status.equalsIgnoreCase("booked")) {
				return UserStatusPolicy.BOOKED;
			} else if (user_status != null && user_status.equalsIgnoreCase("checkable_user")) {
				return UserStatusPolicy.CHECKABLE;
			} else if (user_status != null && user_status.equalsIgnoreCase("checked_user")) {
				return UserStatusPolicy.CHECKEDIN;
			} else if (user_status != null && user_status.equalsIgnoreCase("enqueued")) {
				return UserStatusPolicy.ENQUEUED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return UserStatusPolicy.UNDEFINED;
	}

	/**
	 * Builds the title and subtitle shown under the counters. Queue wording is used when the queue
	 * count is positive and the user is not booked, booking wording otherwise; for queue wording
	 * the booked count drops by one and the queue position rises by one before the thresholds
	 * below.
	 */
	private String[] getStringForStatusView(int booked_number2, int enqueued_number2, int position_on_q2) {

		String locationPickerLocationValue = getString(R.string.text_message_of_booking_status1);
		String statusType = "";
		int booked_number = booked_number2;
		int enqueued_number = enqueued_number2;
		int position_on_q = position_on_q2;

		if (enqueued_number > 0 && !user_status.equalsIgnoreCase("booked")) {
			if (enqueued_number > 0) {
				statusType = "enqueueitem";
			} 
		} else {
			statusType = "bookitem";
		}

		gender = getGender();

		if (!statusType.equalsIgnoreCase("bookitem")) {
			booked_number = booked_number-1;
			position_on_q = position_on_q + 1;
		}

		if (gender.equalsIgnoreCase("f")) {
			if (statusType.equalsIgnoreCase("bookitem")) {
				String title = getString(R.string.booked_item_title_female);
				String subtitle = "";
				if (booked_number<= 0) {
					subtitle = getString(R.string.booked_item_subtitle_first_user_female);
				} else if (booked_number == 1) {
					subtitle = getString(R.string.booked_item_subtitle_single_user_female);
				}  else if (booked_number > 1) {
					subtitle = mContext.getString(R.string.booked_item_subtitle_multiple_users_female, booked_number);
				} 
				return new String[]{title,subtitle};
			} else if (statusType.equalsIgnoreCase("enqueueitem")) {
				String title = getString(R.string.enqueued_item_title_female);
				String subtitle = "";
				if (position_on_q == 1) {
					subtitle = getString(R.string.enqueued_item_subtitle_position_female_singular);
				} else if (position_on_q > 1) {
					subtitle = mContext.getString(R.string.enqueued_item_subtitle_position_female, position_on_q);
				} else {
					subtitle = getString(R.string.enqueued_item_subtitle_first_position_female);
				}
				return new String[]{title,subtitle};
			} 		
		} else {
			String token ="";
			// Outside the f branch the wording follows the gender in the authenticated session: M
			// in any case picks the male strings, any other value the female ones.
			token = MIAAuthenticationService.getInstance().session.optString("gender");
			if (token==null) token = "M";
			if (statusType.equalsIgnoreCase("bookitem")) {
				String title = "";
				if (token.equalsIgnoreCase("M")) {
					title = getString(R.string.booked_item_title_male);
				} else { //  GENDER == FEMALE
					title = getString(R.string.booked_item_title_female);
				}
				String subtitle = "";
				// Booked wording by count: 0 or less is the first-user text, 1 the single-user
				// text, more passes the count into the string.
				if (booked_number<= 0) {
					if (token.equalsIgnoreCase("M")) {
						subtitle = getString(R.string.booked_item_subtitle_first_user_male);
					} else { // GENDER == FEMALE
						subtitle = getString(R.string.booked_item_subtitle_first_user_female);
					}
				} else if (booked_number == 1) {
					if (token.equalsIgnoreCase("M")) {
						subtitle = getString(R.string.booked_item_subtitle_single_user_male);
					} else { // GENDER == FEMALE
						subtitle = getString(R.string.booked_item_subtitle_single_user_female);
					}
				}  else if (booked_number > 1) {
					if (token.equalsIgnoreCase("M")) {
						subtitle = mContext.getString(R.string.booked_item_subtitle_multiple_users_male, booked_number);
					} else { // GENDER == FEMALE 
						subtitle = mContext.getString(R.string.booked_item_subtitle_multiple_users_female, booked_number);
					}
				} 
				return new String[]{title,subtitle};
			} else if (statusType.equalsIgnoreCase("enqueueitem")) {
				String title = "";
				if (token.equalsIgnoreCase("M")) { // GENDER == MALE 
					title = getString(R.string.enqueued_item_title_male);
				} else { // GENDER == FEMALE 
					title = getString(R.string.enqueued_item_title_female);
				}

				String subtitle = "";
				// Queue wording after the shift: a server position of 0 becomes 1, first in line;
				// 1 becomes 2, singular; larger ones pass position minus 1, so 3 becomes 4 and is
				// shown as 3. An absent position ends at 0 and leaves the subtitle empty.
				if (position_on_q == 1) {
					if (token.equalsIgnoreCase("M")) {
						subtitle = getString(R.string.enqueued_item_subtitle_first_position_male);
					} else { // GENDER == FEMALE
						subtitle = getString(R.string.enqueued_item_subtitle_first_position_female);
					}
				} else if (position_on_q == 2) {
					if (token.equalsIgnoreCase("M")) {
						subtitle = getString(R.string.enqueued_item_subtitle_position_male_singular);
					} else { // GENDER == FEMALE
						subtitle = getString(R.string.enqueued_item_subtitle_position_female_singular);
					}
				} else if (position_on_q > 2) {
					if (token.equalsIgnoreCase("M")) {
						subtitle = mContext.getString(R.string.enqueued_item_subtitle_position_male, (position_on_q-1));
					} else { // GENDER == FEMALE 
						subtitle = mContext.getString(R.string.enqueued_item_subtitle_position_female, (position_on_q-1));
					}
				} 
				return new String[]{title,subtitle};
			} 
		}		
		return new String[]{locationPickerLocationValue,"TEST DEFAULT"};
	}

	/**
	 * Opens the InForYou login in token-only mode, carrying the course key, location, day,
	 * position, image and current token.
	 */
	private void startInforYouLoginViewActivity() {
		Intent i = new Intent(mContext,(Class<?>) new LoginRouter().getLoginClass());
		i.putExtra("fromBookingDetail", true);
		i.putExtra("needOnlyToken",true);
		i.putExtra("uniqueid", course_uniqueId);
		i.putExtra("defaultLocation", default_location);
		i.putExtra("selectedDay", selectedDay);
		i.putExtra("dayOfWeek",dayOfWeek);
		i.putExtra("dayPosition", dayPosition);
		i.putExtra("image", detailMap.get("image"));
		i.putExtra(UserData.KEY_TOKEN, tokenId);
		Utils.copyBundleValue("isChild", true, i);
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(this,i);
	}

	private void startLoginViewActivity() {
		Intent i = NavigationFactory.getInstance().getLoginIntent(this);

		// An internal-link Id is passed on only when both Id and isInternalLink came with this
		// screen.
		if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
			i.putExtra("Id", getIntent().getStringExtra("Id"));
			i.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
		}

		i.putExtra("root_activity","BookingDetailActivity");
		i.putExtra("fromParent", "NO");
		i.putExtra("uniqueid", course_uniqueId);
		i.putExtra("defaultLocation", default_location);
		i.putExtra("selectedDay", selectedDay);
		i.putExtra("dayOfWeek",dayOfWeek);
		i.putExtra("dayPosition", dayPosition);
		i.putExtra("image", detailMap.get("image"));
		i.putExtra(UserData.KEY_TOKEN, tokenId);
		isButtonClicked = false;
		Utils.copyBundleValue("isChild", true, i);
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,i);
	}

	/**
	 * Opens the booking screen for this course with the same context; the click guard is cleared
	 * whether or not the launch succeeds.
	 */
	private void startBookNowViewActivity() {
		try{
			Intent i = new Intent(BookingDetailActivity.this, BookNowActivityNew.class);
			i.putExtra("uniqueid", course_uniqueId);
			i.putExtra("defaultLocation", default_location);
			i.putExtra("selectedDay", selectedDay);
			i.putExtra("dayOfWeek",dayOfWeek);
			i.putExtra("dayPosition", dayPosition);
			i.putExtra("image", detailMap.get("image"));							
			i.putExtra(UserData.KEY_TOKEN, tokenId);			
			isButtonClicked = false;
			Utils.copyBundleValue("isChild", true, i);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,i);
		}catch (Exception ee) {
			isButtonClicked = false;
			ee.printStackTrace();
		}
	}

	/**
	 * Derives the course state: not bookable, meaning neither yes nor 1, is free_system; a
	 * bookable course closed with 1 is closed_system; otherwise 0 available with a non-negative
	 * queue is queued_system and a positive count available_system. Example: bookable 1, closed 0,
	 * available 0, queue 2 gives queued_system; a negative available count falls through to
	 * other_system.
	 */
	private String getSystemStatus(String isBookAble, String isClosed, int available_num, int queued_num) {
		if (Utils.isNotEmpty(isBookAble) && (isBookAble.equalsIgnoreCase("yes") || isBookAble.equals("1"))) {
			if (TextUtils.isEmpty(isClosed)) {
				isClosed = "0";
			} 
			if (isClosed.equals("1")) {
				return "closed_system";
			} else {   
				if (available_num == 0 && queued_num >= 0) {
					return "queued_system";   
				} else if (available_num > 0) {
					return "available_system";
				}
			} 
		} else {
			return "free_system";
		}
		return "other_system";
	}

	/**
	 * Binds the availability views into fields and resets them to the default look: status texts
	 * hidden, counter row shown. A failure is printed and the fields bound so far are kept.
	 */
	private View resolveLayoutElements(View v) {
		if (v != null) {
			try {
				bookingLayout = (LinearLayout) v.findViewById(R.id.layout_book_now);
				actionBtn = (CustomButton) v.findViewById(R.id.booking_action_btn);
				tv_booked_number = (TextView) v.findViewById(R.id.booked_number);
				tv_booked_status = (TextView) v.findViewById(R.id.booked_status);
				tv_queue_number = (TextView) v.findViewById(R.id.queue_number);
				tv_queue_status = (TextView) v.findViewById(R.id.queue_status);
				tv_available_number = (TextView) v.findViewById(R.id.available_number);
				tv_available_status = (TextView) v.findViewById(R.id.available_status);
				tv_other_user = (TextView) v.findViewById(R.id.other_users_text);
				statusLayout = (LinearLayout) v.findViewById(R.id.status_numbers_layout);
				tv_courses_status  = (TextView) v.findViewById(R.id.status_courses_text);
				tv_user_status  = (TextView) v.findViewById(R.id.tv_booking_status);
				subtv_user_status  = (TextView) v.findViewById(R.id.tv_booking_substatus);

				bar0 = v.findViewById(R.id.bar0);
				bar6 = v.findViewById(R.id.bar6);
				bar7 = v.findViewById(R.id.bar7);
				bar100 = v.findViewById(R.id.bar100);

				tv_courses_status.setVisibility(View.GONE);
				tv_user_status.setVisibility(View.GONE);
				subtv_user_status.setVisibility(View.GONE);

				statusLayout.setVisibility(View.VISIBLE);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	/**
	 * Asks for confirmation before a cancel action. Yes stops a running detail load and posts the
	 * given task name; No clears the click guard so the button works again.
	 */
	private void onCancelAlert(String alias,int title, int message, final String taskname) {
		if (mContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{

					if (mBookDetailTask != null) {
						mBookDetailTask.cancel(true);
					}
					mBookingRelatedTask = new BookingRelatedTask(getResources().getString(R.string.user_id), course_uniqueId,taskname, true);
					mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
				}
			}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isButtonClicked = false;
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	/**
	 * Shows a one-button alert; +ve uses the success icon and a default confirmation text when the
	 * message is empty, -ve the alert icon.
	 */
	private void onBookingAlert(int title, String message, String type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		if (type.equalsIgnoreCase("+ve")) {
			builder.setIcon(R.drawable.icon_success);
			if (Utils.isEmpty(message)) {
				builder.setMessage(R.string.text_message_of_confirmation4);
			}
		} else if (type.equalsIgnoreCase("-ve")) {
			builder.setIcon(R.drawable.icon_alert);
		}
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Checks the InForYou session with the authin4u endpoint, then starts the detail load whatever
	 * the reply says, as long as it parses as JSON.
	 */
	private class AuthInForYouTask extends AsyncTask {

		public AuthInForYouTask(Context context, boolean status) {
			super(context, status);
		}

		@Override
		protected Void doInBackground(String... params) {
			String json =queryRESTurl(BaseAppActivity.activity, params[0], BookingDetailActivity.this.offlineBody, BookingDetailActivity.this.loadingDialog);
			parseJson(json);
			return null;
		}

		@Override
		public String setupRequest() {

			// The app session token is appended when the session has one.
			String requestUrl = getBaseUrl("authin4u");
			if (MIAAuthenticationService.getInstance().session.hasToken()) {
				requestUrl += "&token="+MIAAuthenticationService.getInstance().session.getToken();
			}
			return requestUrl;

		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

		}

		private void parseJson(String json) {
			try {
				JSONObject json_data = new JSONObject(json);
				String nodeNameOuter, nodeValueOuter;
				Iterator<String> iteratorsOuter = json_data.keys();
				while (iteratorsOuter.hasNext()) {
					nodeNameOuter = iteratorsOuter.next();

					if (nodeNameOuter.equalsIgnoreCase("code")) 
					{
						// A 404 code clears the whole stored InForYou session, but only when the
						// stored username or password is already missing.
						int codePing = json_data.optInt(nodeNameOuter);
						if (codePing==404) {
							String inforu_username = mAppPreference.getString("inforu_username");
							String inforu_password = mAppPreference.getString("inforu_passwrod");
							Log("USERNAME: "+inforu_username);
							if(TextUtils.isEmpty(inforu_username) || TextUtils.isEmpty(inforu_password))
							{
								resetSession();
							}
						}	
					} else if (nodeNameOuter.equalsIgnoreCase("token")) {
						// A non-empty returned token replaces the stored auth_success token used
						// by later requests.
						nodeValueOuter = json_data.optString(nodeNameOuter);
						if (Utils.isNotEmpty(nodeValueOuter)) {
							mAppPreference.putString("auth_success", nodeValueOuter);
						}
					} 
				}
				// This runs inside doInBackground, so the detail load is started from the worker
				// thread.
				executeBookingDetailLoadTask();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs only with a connection; a running check is cancelled before a new one starts.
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
	 * Removes the InForYou token, credentials, login status and customer id from preferences and
	 * logs whether each removal succeeded.
	 */
	private void resetSession() {
		if (mAppPreference != null) {
			boolean tokenRemoved = mAppPreference.removeString("auth_success");
			boolean usernameRemoved = mAppPreference.removeString("inforu_username");
			boolean passwordRemoved = mAppPreference.removeString("inforu_passwrod");
			boolean loginStatusRemoved = mAppPreference.removeString("in4u_login_status");
			boolean customerIdRemoved = mAppPreference.removeString("customerid");
			Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenRemoved);
			Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameRemoved);
			Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordRemoved);
			Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginStatusRemoved);
			Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customerIdRemoved);
		}
	}

	/**
	 * True when a skip was recorded under skipped_from_detail; onCreate resets that entry on every
	 * creation.
	 */
	boolean isSkippedInForYouLogin() {
		return Utils.isNotEmpty(mAppPreference.getString("skipped_from_detail"));
	}

	/**
	 * True only when token, username and password, as loaded by setParams, are all non-empty.
	 */
	private boolean hasInforYouSession() {
		if (Utils.isNotEmpty(inforYouToken) && Utils.isNotEmpty(username) && Utils.isNotEmpty(password)) {
			return true;
		}
		return false;
	}

	private String username = "", password = "", inforYouToken = "";
	/**
	 * Loads the InForYou credentials and token from preferences into the fields read by
	 * hasInforYouSession and by the load URL; onResume calls it unless the login was skipped.
	 */
	private void setParams() {
		username = mAppPreference.getString("inforu_username");
		password = mAppPreference.getString("inforu_passwrod");
		inforYouToken = mAppPreference.getString("auth_success");
	}

	/**
	 * The session token, when present, overrides the token passed in the intent; this runs on
	 * creation and on every resume.
	 */
	private void updateTokenString() {
		tokenId = getIntent().getStringExtra(UserData.KEY_TOKEN);
		if (MIAAuthenticationService.getInstance().session.hasToken()) {
			tokenId = MIAAuthenticationService.getInstance().session.getToken();
		}
	}

	/**
	 * Every resume reloads the course: with InForYou login configured the session is checked first
	 * and that task starts the load; otherwise, or when the login was skipped, the load starts
	 * directly and the credential fields are not reloaded.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		updateTokenString();
		Logger.onChannel(Channel.DEBUG, "# ON RESUME BOOKING.");
		if (!isSkippedInForYouLogin()) {
			Logger.onChannel(Channel.DEBUG, "# WE DONT SKIP INFORYOU LOGIN");
			setParams();
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			if (hasInForYouLogin()) {
				Logger.onChannel(Channel.DEBUG, "# WE HAVE INFORYOU LOGIN : EXECUTING SESSION CHECKING.");
				executeSessionChecking();
			} else {
				Logger.onChannel(Channel.DEBUG, "# WE DON'T HAVE INFORYOU LOGIN : EXECUTING BOOKING DETAIL LOAD TASK");
				executeBookingDetailLoadTask();
			}
		} else {
			Logger.onChannel(Channel.DEBUG, "# WE SKIP INFORYOU LOGIN");
			executeBookingDetailLoadTask();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Cancels the load, action, session and image tasks; the static instance is cleared only if it
	 * is still this one, since a newer detail screen may already have replaced it.
	 */
	@Override
	protected void onDestroy() {
	  if(mBookDetailTask != null)
			mBookDetailTask.cancel(true);
		if(mBookingRelatedTask != null)
			mBookingRelatedTask.cancel(true);
	  if(taskAuthInforYou != null)
	  	taskAuthInforYou.cancel(true);
    if(downloadImageTask != null)
      downloadImageTask.cancel(true);
		if (detailActivity == this)
			detailActivity = null;
		super.onDestroy();
	}

	/**
	 * After a booking action the planner pager is finished and started again with the location,
	 * the day list, the selected day index and the token.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		if (actionDone.equalsIgnoreCase("yes")) {
			if (BookingViewPagerActivity.getPagerActivity() != null) {
				BookingViewPagerActivity.getPagerActivity().finish();
			}
			try{
				Intent returnIntent = new Intent(BookingDetailActivity.this, BookingViewPagerActivity.class);
				returnIntent.putExtra("default_location",default_location);
				returnIntent.putStringArrayListExtra("days", DateUtil.getDayList(mContext));
				returnIntent.putExtra("selectedDay",dayPosition);
				returnIntent.putExtra(UserData.KEY_TOKEN, tokenId);
				returnIntent.putExtra("back", "back");
				Utils.copyBundleValue("isChild", true, returnIntent);

				NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,returnIntent);
			}catch (NumberFormatException e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * Consumes child clicks; each session row handles its own click inside the adapter.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {
		return true;
	}

	/**
	 * Posts a check-in, guarded against double taps; a running detail load is cancelled first, and
	 * the action task starts a fresh load when it ends. Offline shows a toast and leaves the guard
	 * set.
	 */
	private OnClickListener checkInListener = new OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			if (!isButtonClicked) {
				isButtonClicked = true;
				if (haveNetConnection()) {
					haveNet = true;
					try {
						if (mBookDetailTask != null) {
							mBookDetailTask.cancel(true);
						}
						mBookingRelatedTask = new BookingRelatedTask(getResources().getString(R.string.user_id), course_uniqueId,"checkin", true);
						mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					haveNet = false;
					showOfflineToast3();
				}
			}
		}
	};

	/**
	 * Opens the list of users booked on this course instance; offline shows a toast instead.
	 */
	private OnClickListener showOthesListenter = new OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			if (view != null) 
			{
				if (haveNetConnection()) {
					haveNet = true;
					Intent d = new Intent(BookingDetailActivity.this, BookedUsersListActivity.class);
					d.putExtra("instance_id",course_uniqueId);
					Utils.copyBundleValue("isChild", true, d);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,d);
				} else {
					haveNet = false;
					showOfflineToast3();
				}
			}
		}
	};

	/**
	 * Shared by the book, join-queue and login buttons. With InForYou login configured, a stored
	 * InForYou token leads to booking and otherwise to the InForYou login; without it, an app
	 * session token leads to booking and otherwise to the app login.
	 */
	private OnClickListener positiveListener = new OnClickListener() 
	{
		@Override
		public void onClick(View view) {
			Utils.getBundleValues(BookingDetailActivity.this);
			if (view != null) {

				if (haveNetConnection()) {
					haveNet = true;
					try {
						if (hasInForYouLogin()) {
							if (!TextUtils.isEmpty(mAppPreference.getString("auth_success"))) {
								startBookNowViewActivity();
							} else {
								startInforYouLoginViewActivity();
							}
						} else {
							if (MIAAuthenticationService.getInstance().session.hasToken()) {
								startBookNowViewActivity();
							} else {
								startLoginViewActivity();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					haveNet = false;
					showOfflineToast3();

				}
			}
		}
	};
	/**
	 * Cancel booking or leave queue: the task name stored on the button by the render is confirmed
	 * through onCancelAlert before posting. Offline clears the guard and shows a toast.
	 */
	private OnClickListener negativeListener = new OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			if (view != null && !isButtonClicked) {
				isButtonClicked = true;
				if (haveNetConnection()) {
					haveNet = true;
					if (haveNet) {
						String taskname = (String) view.getTag(R.id.task_name);
						if (!TextUtils.isEmpty(taskname)) {
							onCancelAlert("custom", R.string.text_cancel_alert_title1,R.string.text_cancel_alert_message1,taskname);							
						}		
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
	 * Loads the course for this screen: online it queries getplanner, parses and merges the reply,
	 * renders it and caches course and staff rows locally; offline it renders the cached planner
	 * row. Any exception shows the nodata state through handleExceptions.
	 */
	private class BookingDetailLoadTask extends AsyncTask {

		private String course_uniqueid;

		BookingDetailLoadTask(String course_uniqueid, boolean status) {
			super(BookingDetailActivity.this.getActivity(), false);
			this.course_uniqueid = course_uniqueid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			BookingDetailActivity.this.showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Logger.onChannel(Channel.DEBUG, "# DETAIL URL REQUEST");
				// haveNet is the activity's connectivity flag as last set, not a fresh check.
				if (haveNet) {
					Map<String, String> map = new HashMap<>();
					// A null parse result fails at hashMaps.get and is handled by the catch below
					// as nodata.
					HashMap<String, Object> hashMaps = parseBookingDetailJSON(queryRESTurl(BookingDetailActivity.this.getActivity(),params[0],BookingDetailActivity.this.offlineBody, BookingDetailActivity.this.loadingDialog));
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productListt = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) hashMaps.get("DBDATA");
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingListt = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) hashMaps.get("BOOKINGDATA");
					// Booking values override course values on shared keys; the first merged row
					// becomes detailMap.
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productList = mergeData(bookingListt, productListt);
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();
					// MANIPULATOR TO GET THE ITEM DATA
					if (productList != null && productList.size() > 0) {
						// detailMap is assigned on the worker thread before the render is posted
						// to the UI thread.
						detailMap = productList.get(0);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
							}
						});

						// Caching runs after the render is posted: the course rows with their
						// gallery go to app_planner, and the trainers, one per staffid, to
						// app_relatedstaffs.
						mDatabaseHelper.createOrUpdate(productListt,mGalleryImages, "app_planner", "yes");
						mDatabaseHelper.createOrUpdate(ManipulateDataSets.eliminateDuplicates(mTrainers,"staffid"),null, "app_relatedstaffs", "");

					}
				} else {
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					// getting product details from the local database
					Cursor c = null;							
					// The offline render needs a non-blank course key and a cached row; otherwise
					// nothing is rendered.
					if(this.course_uniqueid != null && this.course_uniqueid.trim().length() != 0) {
						c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, this.course_uniqueid);
						if (c.getCount() > 0) {
							c.moveToFirst();
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productListt = converter(c);
							detailMap = new ConcurrentHashMap<String, String>();
							productMap = new ConcurrentHashMap<String, String>();
							// MANIPULATOR TO GET THE ITEM DATA
							if (productListt != null && productListt.size() > 0) {
								detailMap = productListt.get(0);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onCreateContentView();
									}
								});
							}	
						} 
					}
					Utils.manageCursor(c); 
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				handleExceptions(BookingDetailActivity.this.offlineBody,BookingDetailActivity.this.loadingDialog,"nodata");
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			BookingDetailActivity.this.hideProgressDialog();
		}

		/**
		 * Builds the getplanner URL in one of three forms. With InForYou login configured and a
		 * complete session it carries the InForYou token and the URL-encoded credentials; with
		 * that login configured but no session it adds anonymous=1; without that login it carries
		 * the app session token. week_day is added only for a non-empty selectedDay, so 2 gives
		 * &week_day=2.
		 */
		@Override
		public String setupRequest() {
			String getUrl;
			if (hasInForYouLogin()) {
				String customerId = mAppPreference.getString("customerid");
				if (Utils.isNotEmpty(username) && Utils.isNotEmpty(password) && Utils.isNotEmpty(inforYouToken)) {
					getUrl = getBaseUrl("getplanner")+"&location_id="+default_location+(selectedDay!= null&& selectedDay.length()>0?"&week_day="+selectedDay:"")+"&uniqid="+course_uniqueId+"&in4u_token="+inforYouToken+"&usr="+Uri.encode(username)+"&pwd="+Uri.encode(password)+"&app_version=2";
					Logger.onChannel(Channel.DEBUG, "# GET URL CASE 1 : HAVE INFORYOU LOGIN AND SESSION");
				} else {
					getUrl = getBaseUrl("getplanner")+"&location_id="+default_location+(selectedDay!= null&& selectedDay.length()>0?"&week_day="+selectedDay:"")+"&uniqid="+course_uniqueId+"&app_version=2&anonymous=1";				
					Logger.onChannel(Channel.DEBUG, "# GET URL CASE 2 : HAVE INFORYOU LOGIN BUT NOT SESSION : " + getUrl);
				}

				// A stored customer id is appended to the InForYou forms, preceded by & unless the
				// URL already ends in ?.
				if (customerId != null) {
					if (!getUrl.endsWith("?")) {
						getUrl += "&";
					}
					getUrl += "customerid="+customerId;			
				}
				return getUrl;
			} else {
				getUrl = getBaseUrl("getplanner")+"&location_id="+default_location+(selectedDay != null&& selectedDay.length()>0?"&week_day="+selectedDay:"")+"&uniqid="+course_uniqueId+"&token="+tokenId+"&app_version=2";
				Logger.onChannel(Channel.DEBUG, "# GET URL CASE 3 : HAVE NOT INFORYOU LOGIN");
				return getUrl;
			}
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

		}

	}

	/**
	 * Posts one booking action, such as checkin, canceluserreservation or canceluserfromqueue, to
	 * bookingprovider. The reply becomes responseMap and a UI-thread re-render from the local row;
	 * when the task ends the click guard is cleared and a fresh detail load starts.
	 */
	private class BookingRelatedTask extends AsyncTask {

		private String mTaskName;
		private String course_uniqueId;
		BookingRelatedTask(String userId, final String course_uniqueid,String taskname, boolean status) {
			super(BookingDetailActivity.this.getActivity(), status, R.string.data_sending_text);
			this.course_uniqueId = course_uniqueid;
			this.mTaskName = taskname;
		}

		@Override
		protected Void doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<>(4);
			map.put("userid",getResources().getString(R.string.user_id));
			map.put("task",mTaskName);
			// booking_id comes from the activity's course_uniqueId field; the task's own copy is
			// what onRefreshContentView receives.
			map.put("booking_id",BookingDetailActivity.this.course_uniqueId);

			// Only a check-in carries the device position from the GPS tracker.
			if (mTaskName.equalsIgnoreCase("checkin")) {
				map.put("lat", "" +gps.getLatitude());
				map.put("lng", "" + gps.getLongitude());
			}

			// The token follows the configured login: the stored InForYou token or the app session
			// token.
			if (hasInForYouLogin()) {
				map.put("in4u_token", getIn4UToken());
			} else {
				map.put("token", tokenId);
			}

			String customerId = null;
			try {
				customerId = mAppPreference.getString("customerid");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (customerId != null) {
				map.put("customerid",customerId);
			}

			for (Map.Entry<String, String> entry: map.entrySet()) {
				// token values are kept out of the log
				String value = entry.getKey().contains("token") ? "***" : entry.getValue();
				Logger.onChannel(Channel.DEBUG, "# BOOK NOW ACTIVITY CONFIRM CALL PARAM {" + entry.getKey() + ", " + value + "}");
			}

			// Offline nothing is posted, but the guard is still cleared and onPostExecute still
			// starts a detail load.
			if (haveNetConnection()) {

				// CALL SERVER FOR ACTION
				String postResponse = queryRESTurlPost(BookingDetailActivity.this.getActivity(),params[0],map,BookingDetailActivity.this.offlineBody,BookingDetailActivity.this.loadingDialog);

				// PARSING JSON REPLY

				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productListt = parseResponseJSON(postResponse);
				// responseMap is replaced before the result is checked, so a failed parse leaves
				// it empty and no re-render is posted.
				responseMap = new ConcurrentHashMap<String, String>();

				// MANIPULATOR TO GET THE RESPONSEMAP
				if (productListt != null && productListt.size() > 0) {
					responseMap = productListt.get(0);


					BookingDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onRefreshContentView(course_uniqueId);
						}
					});
				}
			}
			onPrePostExecute(null);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			BookingDetailActivity.this.showProgressDialog();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			isButtonClicked = false;
		}
		/**
		 * Every action ends with a full reload from the server after the immediate local
		 * re-render.
		 */
		@SuppressWarnings("boxing")
		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			executeBookingDetailLoadTask();
		}

		/**
		 * The action URL gets the stored customer id appended the same way as the load URL.
		 */
		@Override
		public String setupRequest() {
			String postUrl = getBaseUrl("bookingprovider");
			String customerId = mAppPreference.getString("customerid");
			if (customerId != null) {
				if (!postUrl.endsWith("?")) {
					postUrl += "&";
				}
				postUrl+="customerid="+customerId;
			}
			return postUrl;
		}

	}
	/**
	 * Feeds the schedules list: groupItem holds the day names and childItem, at the same index,
	 * the list of session maps for that day. getChild and getGroup return null and all ids are 0,
	 * so the views read the lists directly.
	 */
	private class BookingExpandableListAdapter extends BaseExpandableListAdapter{
		private LayoutInflater mInflater;
		private  ArrayList<String> groupItem;
		private  ArrayList<Object> childItem;
		public void setInflater(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		BookingExpandableListAdapter(ArrayList<String> grList,ArrayList<Object> childItem) {
			groupItem=grList;
			this.childItem = childItem;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
		@Override
		public View getChildView(int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			// childItem holds untyped lists, so each access casts back to the list of session maps
			// built in onCreateContentView.
			final ArrayList<HashMap<String, String>> children = (ArrayList<HashMap<String, String>>) childItem.get(groupPosition);

			// Rows are reused when the list passes a convertView, so every field below is set
			// again for the new session.
			if(convertView==null) {
				convertView=mInflater.inflate(R.layout.childrow, null);
			}

			TextView titleCell = (TextView) convertView.findViewById(R.id.titleCell);
			titleCell.setText(children.get(childPosition).get("title"));
			ImageView titleIcon=(ImageView) convertView.findViewById(R.id.title_icon);
			AwesomeTextView titleTvIcon=(AwesomeTextView) convertView.findViewById(R.id.title_tvicon);
			if(hasBookingLabelImage)
			{
				titleIcon.setVisibility(View.VISIBLE);
				titleTvIcon.setVisibility(View.GONE);
				titleIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"),getActivity()));
			} else 
			{
				titleIcon.setVisibility(View.GONE);
				titleTvIcon.setVisibility(View.VISIBLE);
				titleTvIcon.setIconByKey("icon_timetable");
				titleTvIcon.setIconColorByKey("app_booking_label_color");
				titleTvIcon.setIconSize(14+2);
			}	

			TextView subtitleCell = (TextView) convertView.findViewById(R.id.subtitleCell);
			String val = children.get(childPosition).get("subtitle");

			ImageView subtitleIcon=(ImageView) convertView.findViewById(R.id.subtitle_icon);
			AwesomeTextView subtitleTvIcon=(AwesomeTextView) convertView.findViewById(R.id.subtitle_tvicon);

			// The area line and both its icons are hidden when the session has no area.
			if(Utils.isEmpty(val))
			{
				subtitleIcon.setVisibility(View.GONE);
				subtitleCell.setVisibility(View.GONE);
				subtitleTvIcon.setVisibility(View.GONE);

			}	else 
			{	


				if(hasBookingLabelImage)
				{

					subtitleIcon.setVisibility(View.VISIBLE);
					subtitleTvIcon.setVisibility(View.GONE);
					subtitleIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"),getActivity()));
				} else 
				{
					subtitleIcon.setVisibility(View.GONE);
					subtitleTvIcon.setVisibility(View.VISIBLE);
					subtitleTvIcon.setIconByKey("icon_home");
					subtitleTvIcon.setIconColorByKey("app_booking_label_color");
					subtitleTvIcon.setIconSize(14+2);

				}	
				subtitleCell.setVisibility(View.VISIBLE);
				subtitleCell.setText(Utils.capitalizeFirstLetters(val));					

			}
			ImageView disclosureIcon=(ImageView) convertView.findViewById(R.id.disclosure_icon);
			disclosureIcon.setVisibility(View.VISIBLE);	
			disclosureIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico"),getActivity()));

			View dividerCell = convertView.findViewById(R.id.dividerCell); 
			// The last session of a day gets a transparent divider, the others the day-button text
			// colour.
			if(isLastChild){
				dividerCell.setBackgroundColor(Color.TRANSPARENT);
			}else{
				dividerCell.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
			}
			// Tapping a session opens a fresh detail screen for that session's uniqueid with its
			// day name, location, position and token, then finishes this one.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					// selectedDay becomes the session's weekday; the new screen receives it and
					// sends it as week_day.
					selectedDay=""+children.get(childPosition).get("weekday");
					DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
					String[] weekdays = dfs.getWeekdays();
					String day = Utils.capitalizeFirstLetters(weekdays[Integer.valueOf(selectedDay)+1]);
					Intent detail = new Intent(BookingDetailActivity.this, BookingDetailActivity.class);
					detail.putExtra("uniqueid", children.get(childPosition).get("uniqueid"));
					detail.putExtra("full_detail", true);
					detail.putExtra("dayOfWeek",day);
					detail.putExtra("selectedDay", selectedDay);
					detail.putExtra("defaultLocation",default_location);
					detail.putExtra("dayPosition", dayPosition);
					detail.putExtra(UserData.KEY_TOKEN,tokenId);
					Utils.copyBundleValue("isChild", true, detail);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,detail);
					BookingDetailActivity.this.finish();

				} 
			});

			return convertView;
		}

		/**
		 * Number of sessions stored for that day.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return ((ArrayList<HashMap<String, String>>) childItem.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groupItem.size();
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * Day header rows take their colours only when first inflated and keep them when reused;
		 * the text is capitalised and the check state mirrors whether the group is expanded.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView=mInflater.inflate(R.layout.grouprow, null);
				convertView.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_bg_color"))));
				((CheckedTextView)convertView).setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));

			}
			String text = groupItem.get(groupPosition);
			if (Utils.isNotEmpty(text)) {
				text = Utils.capitalizeFirstLetter(text);
				((CheckedTextView)convertView).setText(text);
			}
			((CheckedTextView)convertView).setChecked(isExpanded);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		/**
		 * Child selection is off; the click listener set in getChildView does the navigation.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
}
