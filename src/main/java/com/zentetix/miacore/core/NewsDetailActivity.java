/*
 * Shows one news item and the actions around it. onCreate reads the item id from the intent and
 * starts NewsDetailRestAsyncTask. That task fetches the item over REST when haveNet is set, or
 * reads the cached row otherwise, fills detailMap and productMap, and posts onCreateContentView to
 * the UI thread. onCreateContentView builds the screen from detailMap and
 * IPConstants.app_settings: styled title and labels, HTML body, form buttons,
 * share/website/favorite buttons, gallery, comments, map and address. It also resolves rating
 * configuration from the intent extras, falling back to ObjectStore. updateRatingView draws the
 * rating widget from the rating JSON, and RatingTask refreshes that JSON on every onResume.
 * Tapping the location link runs LocationDetailRestAsyncTask, which opens the location screen.
 */
package com.zentetix.miacore.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class NewsDetailActivity extends PayPalPaymentActivity{

	/**
	 * Bound in onCreateContentView; onResume refreshes it only once it is non-null, so a resume
	 * before the content is built skips the update.
	 */
	private UserCommentsView comments_view;

	/**
	 * Item id taken from the "id" or "uniqueid" extra; it is sent as the request id, to the
	 * comments view and to form and login intents. Left empty, no detail request is started.
	 */
	private String news_uniqueid = "";
	/**
	 * True when the configured "form-requires-login" value parses above zero; switchActivity then
	 * sends users without a session token to login before any form.
	 */
	private boolean formRequiresLogin = false;
	/**
	 * Location id copied from detailMap "location_id" when non-empty; linkOpenListener uses it to
	 * start the location lookup.
	 */
	private String locationUniqueID = "";

	/**
	 * Tap guard for the location link: set when a lookup starts and cleared in
	 * LocationDetailRestAsyncTask.onPostExecute, so repeated taps during a lookup start no second
	 * task.
	 */
	private boolean btnIsClicked = false;
	/**
	 * Current location lookup; a new tap cancels and replaces it before starting another.
	 */
	private LocationDetailRestAsyncTask mLocationDetailTask;

	/**
	 * Main detail request; RatingTask also reuses its setupRequest URL to re-read the rating, and
	 * onDestroy cancels it.
	 */
	private NewsDetailRestAsyncTask newsDetailTask;
	private DownloadImagesTask downloadImageTask;

	boolean isEmbededGalleryExisted = false;

	/**
	 * Raw rating JSON string, first from detailMap "rating" and later from RatingTask;
	 * updateRatingView parses it on each call.
	 */
	private String rating = "";

	/**
	 * Configuration maps parsed from intent extras in onCreateContentView; after that step none of
	 * them is null, because each missing one is replaced by an empty map.
	 */
	LinkedTreeMap<String, Object> legacy_args = null;
	LinkedTreeMap<String, Object> controller_args = null;
	LinkedTreeMap<String, Object> detail_context = null;
	LinkedTreeMap<String, Object> rating_widget_styles = null;
	LinkedTreeMap<String, Object> rating_control_build_params =  null;



	/**
	 * Instance id passed to NavigationFactory.getIntentByInstance when a logged-in user taps the
	 * rating row; empty when not configured.
	 */
	String rating_container_id = "";

	/**
	 * Instance id used when the comment/review summary under the rating row is tapped.
	 */
	String rating_listings_container_id = "";

	private HackyViewPager mPager;

	/**
	 * View of the map fragment; it is handed to the scroll container and kept hidden while the map
	 * is configured, then made visible in onMapReady.
	 */
	View mapView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {


		// The base onCreate must run first because setContentView, mScrollView and mAppPreference
		// used below come from the superclass.
		super.onCreate( savedInstanceState );
		detailView = setContentView(R.layout.news_details_view_layout2,
				R.id.news_main_scroll_container);
		setScrollView();

		// Both extras are checked in this order, so when an intent carries both "id" and
		// "uniqueid" the "uniqueid" value wins.
		if (getIntent().hasExtra("id")){
			news_uniqueid = getIntent().getStringExtra("id");
		}

		if (getIntent().hasExtra("uniqueid")) {
			news_uniqueid = getIntent().getStringExtra("uniqueid");
		}

		Log("news_uniqueid = " + news_uniqueid);

        // Only a non-empty id starts loading: the progress dialog is shown and the scroll view
        // hidden until onCreateContentView makes it visible again.
        if (Utils.isNotEmpty(news_uniqueid)){
            showProgressDialog();
            mScrollView.setVisibility(View.GONE);
            newsDetailTask = new NewsDetailRestAsyncTask(
                    news_uniqueid, true);
            String url = newsDetailTask.setupRequest();
            Logger.onChannel(Channel.DEBUG, "# NewsListActivity LOADING url : " + url);
            // The request URL is saved in preferences under "detail_view_url" before the task
            // runs, so it is there for later reads while the request is still in flight.
            mAppPreference.putString("detail_view_url" , url);
            newsDetailTask.run(url);
        }

		Log("Got indexesID: " + 0 + " Unique ID: "
				+ news_uniqueid);

		// The lookup can return null, so the background color is only applied when the scroll
		// container exists in the layout.
		if (findViewById(R.id.news_main_scroll_container) != null) {
			findViewById(R.id.news_main_scroll_container).setBackgroundColor(
					ColorParser.parseColor(
							IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")
					));
		}
	}

	/**
	 * Runs on the UI thread after NewsDetailRestAsyncTask has filled detailMap. Every value below
	 * comes from detailMap or app settings, so a missing key usually yields null and the matching
	 * view is hidden or left blank rather than failing.
	 */
	@Override
	public void onCreateContentView(){

		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String category_id = detailMap.get("category_id");
		String category_info = detailMap.get("category_info");
		String city = detailMap.get("city");
		String color = detailMap.get("color");
		String cover_gallery = detailMap.get("cover_gallery");
		String default_location = detailMap.get("default_location");
		String gallerypreview = detailMap.get("gallerypreview");
		String icon = detailMap.get("icon");
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		String image = detailMap.get("image");
		String image_height = detailMap.get("image_height");
		String image_width = detailMap.get("image_width");

		String last_update = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");
		String title = detailMap.get("title");
		String phone1 = detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		rating = detailMap.get("rating");
		String social_feed = detailMap.get("social_feed");
		String suggestions = detailMap.get("suggestions");
		String text = detailMap.get("text");
		String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");
		String link_name_1 =  detailMap.get("link_name_1");
		String link_name_2 =  detailMap.get("link_name_2");
		// URL fields pass through Utils.urlBuilder, so the share fallback chain and the website
		// button see the normalized form, not the raw detailMap text.
		String link_url_1 =  Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 =  Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android =  detailMap.get("app_link_android");
		String url =  Utils.urlBuilder(detailMap.get("url"));
		String  website = Utils.urlBuilder(detailMap.get("website"));

		// These core fields are written into the activity's own intent extras; the favorites
		// button later serializes those extras, so they travel with the saved favorite.
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());

        // Every detailMap entry is mirrored into the intent extras as well, so after this loop the
        // intent bundle is a superset of detailMap and a favorite stores the whole item.
        for (Map.Entry<String, String> entry : detailMap.entrySet()){

            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());

            Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());

        }

        // LOG ALL THE VALUES IN THE INTENT
        for (Map.Entry entry : Utils.getBundleValues(this).entrySet()) {
            Logger.onChannel( Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue() );
        }


        // TRY TO FIND ALL REFENCES TO LEGACY_ARGS, CONTROLLER_ARGS, ETC #
        // LEGACY_ARGS
        try {
            // Parsed only if not yet set. Any failure, including missing extras, leaves an empty
            // map, which also keeps the controller_args branch below from running.
            if ( legacy_args == null )
                legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse( getActivity().getIntent().getExtras().getString( "legacy_args" ) , LinkedTreeMap.class);
        } catch (Exception e) {
            e.printStackTrace();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        // CONTROLLER_ARGS
        try {
            // This branch runs only when the legacy_args parse returned null without throwing;
            // legacy_args is then taken from inside the controller_args JSON.
            if ( legacy_args == null ) {
                controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse( getActivity().getIntent().getExtras().getString( "controller_args" ), LinkedTreeMap.class );
                legacy_args = (LinkedTreeMap<String, Object>) controller_args.get( "legacy_args" );
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller_args = new LinkedTreeMap<String, Object>();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        // DETAIL_CONTEXT
        try {
            // When legacy_args has no "detail_context", the second line throws on null, and both
            // maps fall back to empty in the catch.
            detail_context = (LinkedTreeMap<String, Object>) legacy_args.get( "detail_context" );
            rating_widget_styles = (LinkedTreeMap<String,Object>) detail_context.get( "rating_widget_styles" );
        } catch (Exception e) {
            e.printStackTrace();
            detail_context = new LinkedTreeMap<String, Object>();
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }

        // RATING_CONTAINER_ID
        try {
            // Build params win over plain detail_context keys: a "rating_container_id" inside
            // rating_control_build_params is used even if detail_context also has one.
            if ( detail_context.containsKey( "rating_control_build_params" ) )
                rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get( "rating_control_build_params" );

            if ( rating_control_build_params != null && rating_control_build_params.containsKey( "rating_container_id" ) )
                rating_container_id = (String) rating_control_build_params.get( "rating_container_id" );
            else
            if ( detail_context.containsKey( "rating_container_id" ) )
                rating_container_id = (String) detail_context.get( "rating_container_id" );

            if ( rating_control_build_params != null && rating_control_build_params.containsKey( "rating_listings_container_id" ) )
                rating_listings_container_id = (String) rating_control_build_params.get( "rating_listings_container_id" );
            else
            if ( detail_context.containsKey( "rating_listings_container_id" ) )
                rating_listings_container_id = (String) detail_context.get( "rating_listings_container_id" );

        } catch (Exception e) {
            e.printStackTrace();
            rating_container_id = "";
            rating_listings_container_id = "";
            rating_control_build_params = new LinkedTreeMap<String, Object>();
        }

        // Normalizing every config value here lets the rest of this method and updateRatingView
        // call containsKey, size and get without null checks.
        if ( controller_args == null ){
            controller_args = new LinkedTreeMap<String, Object>();
        }

        if ( legacy_args == null ) {
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        if ( detail_context == null ){
            detail_context = new LinkedTreeMap<String, Object>();
        }

        if ( rating_widget_styles == null ){
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }

        if ( rating_container_id == null )
            rating_container_id = "";

        if ( rating_listings_container_id == null )
            rating_listings_container_id = "";

        if ( rating_control_build_params == null )
            rating_control_build_params = new LinkedTreeMap<String, Object>();


        // FORM-REQUIRES-LOGIN #
        // RETRIEVE FORM-REQUIRES-LOGIN
        if ( controller_args != null && controller_args.containsKey( "form-requires-login" ) ){

            // PARSE AS FLOAT AND COMPARE WITH ZERO
            formRequiresLogin = Float.parseFloat( "" + controller_args.get( "form-requires-login" ) ) > 0;

        }else
        // LOOKUP FORM-REQUIRES-LOGIN IN THE DETAIL CONTEXT
        if ( detail_context != null && detail_context.containsKey( "controller_args" ) ){

            LinkedTreeMap<String,Object> detail_context_controller_args = (LinkedTreeMap<String, Object>) detail_context.get( "controller_args" );

            if ( detail_context_controller_args != null && detail_context_controller_args.containsKey( "form-requires-login" ) ){

                // PARSE AS FLOAT AND COMPARE WITH ZERO
                formRequiresLogin = Float.parseFloat( "" + detail_context_controller_args.get( "form-requires-login" ) ) > 0;

            }

        }

        // STORE DETAIL CONTEXT #
        ObjectStore objectStore = new ObjectStore( this );

        // RATING WIDGET STYLES #
        if ( rating_widget_styles != null && rating_widget_styles.size() > 0 )
            objectStore.storeMap( "rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap( rating_widget_styles ) );
        else
        if ( objectStore.getMap( "rating_widget_styles", String.class, Object.class) != null )
            rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap( (HashMap) objectStore.getMap( "rating_widget_styles", String.class, Object.class) );

        // RATING_CONTROL_BUILD_PARAMS #
        if ( rating_control_build_params != null && rating_control_build_params.size() > 0 )
            objectStore.storeMap( "rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap( rating_control_build_params ) );
        else
        if ( objectStore.getMap( "rating_control_build_params", String.class, Object.class) != null )
            rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap( (HashMap) objectStore.getMap( "rating_control_build_params", String.class, Object.class) );


		// The nav bar shows this text title only when "app_navbar_uses_logo" is absent or equals
		// "NO" ignoring case.
		String detail_title = detailMap.get("title");
		int app_navbar_icons_color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

		if ( IPConstants.app_settings.containsKey("app_navbar_uses_logo") == false ||
				IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0 )
			ableNavText(detail_title, app_navbar_icons_color);

		// SET THE BUY NOW LAYOUT VIEW PAD
		scrollViewBottomPadResId = R.id.buy_now_view_pad;

		super.onCreateContentView();

		////////////// app_custom_news_bg  ///////////////

		if (IPConstants.app_settings.containsKey("app_custom_news_bg")) {
			bgContainer.loadImage( IPConstants.getKeySafely("app_custom_news_bg") , true, null);
		}

		/////////// std_box_full_width and std_border_radius ////////////

		int border_radius = 0;

		// The setting is parsed as a float and truncated, so "6.5" gives a 6 radius; a missing or
		// non-numeric value leaves 0.
		try{
			border_radius = (int) Float.parseFloat(IPConstants.getKeySafely("app_std_border_radius"));
		}catch (Exception e) {
			border_radius = 0;
			e.printStackTrace();
		}

		int border_width = 0;
		int box_margin = 0;
		// Full-width boxes drop radius, margin and border entirely. Otherwise boxes get a 10
		// margin, used for the form buttons below, and a border width of 2.
		if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("YES"))
		{
			border_radius = 0;
			box_margin = 0;
			border_width = 0;
		}
		else
		{
			box_margin = 10;
			border_width = 2;
		}

		/////////// std_title_color and subtitle_color //////////////

		int title_color = 0 ;

		// Each color setting may be the word "clear", which maps to color int 0, a fully
		// transparent color; any other value goes through ColorParser.
		if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear"))
		{
			title_color = 0;
		}else{
			title_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
		}

		int subtitle_color = 0;

		if (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear"))
		{
			subtitle_color = 0;
		}else{
			subtitle_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
		}

		int text_color = 0;

		if (IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear"))
		{
			text_color = 0;
		}else{
			text_color	= ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
		}

		/////// std_box_border_color //////

		int box_border_color = 0;
		if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
		{
			box_border_color = 0;
		}else{
			box_border_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
		}

		// The border alpha follows the same "clear" test as the border color: 0 hides the border,
		// 255 draws it opaque.
		int border_color_alpha = 0;
		if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
		{
			border_color_alpha = 0;
		}else{
			border_color_alpha = 255;
		}

		/////// std_cell_bg_color //////

		int cell_bg_color = 0 ;

		if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear"))
		{
			cell_bg_color = 0;
		}else{
			cell_bg_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
		}

		///////////// std_label_color ////////////////

		int label_color = 0;
		if (IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear"))
		{
			label_color = 0;
		}else{
			label_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
		}

		/////// std_box_bg_alpha //////

		String box_bg_alpha = IPConstants.getKeySafely("app_std_box_bg_alpha");
		// The box alpha setting is a 0–1 fraction scaled to 0–255 and rounded: "0.8" gives 204.0,
		// then 204. Unlike the radius, a non-numeric value is not caught here.
		float bg_alpha_box = Float.parseFloat(box_bg_alpha) * 255f;

		int alpha = Math.round(bg_alpha_box);

		String date_icon = IPConstants.getKeySafely("app_calendar_svc_ico");
		BitmapDrawable date_icon_bitmap = (BitmapDrawable) BitmapLoader.getImage(date_icon, getActivity());

		String category_icon = IPConstants.getKeySafely("app_category_svc_ico");
		BitmapDrawable category_icon_bitmap = (BitmapDrawable) BitmapLoader.getImage(category_icon, getActivity());

		// Offline, a sync bar explains where the data came from. It shows the cached row's insert
		// date, or a warning icon and "uncompleted" text when that date is empty.
		if(!haveNet){
			LinearLayout sync = (LinearLayout) detailView.findViewById(R.id.sync);
			sync .setVisibility(View.VISIBLE);
			LinearLayout sync_bar = CustomSyncLayoutView.setSyncBarLayoutBG(sync, getActivity());
			TextView tvSync = (TextView) sync_bar.findViewById(R.id.tvSync);
			TextView tvSyncTime = (TextView) sync_bar.findViewById(R.id.tvSyncTime);
			tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync,getActivity());
			tvSyncTime = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime,getActivity());
			String insertdate = detailMap.get("insertdate");
			if (Utils.isEmpty(insertdate) ) {
				tvSync.setText(getString(R.string.last_synced_uncompleted));
				tvSyncTime.setVisibility(View.GONE);
				AwesomeTextView tvAlertIcon = (AwesomeTextView) sync_bar.findViewById(R.id.tvAlertIcon);
				tvAlertIcon.setVisibility(View.VISIBLE);
				tvAlertIcon.setIconByKey("icon_warning_sign");
			}else{
				tvSync.setText(getString(R.string.last_synced_completed));
				tvSyncTime.setText(insertdate);
			}
		}

		// The content box background combines radius, fill, border color, fill alpha, border alpha
		// and border width computed above.
		LinearLayout detail_container = (LinearLayout) detailView
				.findViewById(R.id.detail_container);
		detail_container
				.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(
						border_radius, cell_bg_color,box_border_color,alpha,border_color_alpha,
						border_width, null));

		////////////// title //////////////////

		TextView titleView = (TextView) detailView.findViewById(R.id.name);

		titleView.setTextColor(title_color);
		
		// With the title overlay enabled, its colors replace the standard title color set just
		// above; "clear" again means transparent.
		if ( IPConstants.app_settings.containsKey("app_detail_title_overlay") && IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("YES") ){
			
			int app_detail_title_overlay_color = 0;
			int app_detail_title_overlay_font_color = 0;
	
			if (IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear"))
			{
				app_detail_title_overlay_color = 0;
			}else{
				app_detail_title_overlay_color = ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_color"));
			}
			
			if (IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear"))
			{
				app_detail_title_overlay_font_color = 0;
			}else{
				app_detail_title_overlay_font_color = ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_font_color"));
			}
			
			titleView.setBackgroundColor( app_detail_title_overlay_color );
			titleView.setTextColor( app_detail_title_overlay_font_color );
		}
		
		TextView subTitleView = (TextView) detailView
				.findViewById(R.id.subtitle);

		subTitleView.setTextColor(subtitle_color);

		String mDate = detailMap.get("date");

		TextView mDateView = (TextView) detailView.findViewById(R.id.date);
		mDateView.setTextColor(label_color);

		String mCategory = detailMap.get("category");

		TextView mCategoryView = (TextView) detailView.findViewById(R.id.category);
		mCategoryView.setTextColor(label_color);
		
		ImageView pic = (ImageView) detailView.findViewById(R.id.detail_icon_1);
		ImageView pic1 = (ImageView) detailView.findViewById(R.id.detail_icon_2);
		AwesomeTextView picText = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
		AwesomeTextView picText1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);

		// hasLabelImage picks bitmap icons from the calendar/category icon settings; otherwise
		// font icons are shown at size 12 in detailViewLabelColor.
		if (hasLabelImage) {
			pic.setImageDrawable(date_icon_bitmap);
			pic1.setImageDrawable(category_icon_bitmap);

			pic.setVisibility(View.VISIBLE);
			pic1.setVisibility(View.VISIBLE);

			picText.setVisibility(View.GONE);
			picText1.setVisibility(View.GONE);

		} else {
			pic.setVisibility(View.GONE);
			pic1.setVisibility(View.GONE);

			picText.setVisibility(View.VISIBLE);
			picText1.setVisibility(View.VISIBLE);

			String date_icon_text = IPConstants.getKeySafely("icon_date_calendar");
			picText.setIcon(date_icon_text);
			String category_icon_text = IPConstants.getKeySafely("icon_category");
			picText1.setIcon(category_icon_text);

			picText.setIconColor(detailViewLabelColor);
			picText1.setIconColor(detailViewLabelColor);

			picText.setIconSize(12);
			picText1.setIconSize(12);
		}

		// An empty date hides the date text and both of its icon variants, so no orphan icon stays
		// next to a missing label.
		if (mDate == null || Utils.isEmpty(mDate)) {
			mDateView.setVisibility(View.GONE);
			
			pic.setVisibility(View.GONE);
			picText.setVisibility(View.GONE);

		} else {
			mDateView.setText(TimeDateUtils.formatDate(mDate));
		}

		if (mCategory == null || Utils.isEmpty(mCategory)) {
			(mCategoryView).setVisibility(View.GONE);
			pic1.setVisibility(View.GONE);
			picText1.setVisibility(View.GONE);
		} else {
			mCategoryView.setText(Utils.capitalizeFirstLetters(mCategory));
		}

		////////////// text //////////////////

		final MIAWebView mTextView = (MIAWebView) detailView.findViewById(R.id.text);

		titleView.setText( detailMap.get("title") );

		String sub_title = Utils
				.capitalizeFirstLetter(detailMap.get("subtitle"));
		subTitleView.setText(sub_title);

		// A missing body becomes an empty string so the HTML below still holds only the style
		// blocks.
		String body = detailMap.get("text") == null ? "" : detailMap
				.get("text");

		String html = "";

		// With a custom body font configured, an @font-face rule points at "<fonts dir>/<font
		// name>.ttf" and sets the body size in px; a size setting "14" yields "font-size:14.0px;".
		if (IPConstants.app_settings
				.containsKey("app_std_text_box_font_android")) {

			html ="<style type='text/css'>";

			html += "@font-face {";
			html += "font-family: MyFont;";
			html += "src: url('file:"
					+ PathManager.getInstance(mContext).getFontsDir() + "/"
					+ IPConstants.getKeySafely("app_std_text_box_font_android")
					+ ".ttf')";
			html += "}";

			html += "body {";
			html += "font-family: MyFont;";
			html += "font-size:"
					+ Float.valueOf(IPConstants
							.getKeySafely("app_std_text_box_size")) + "px;";
			html += "}";

			html += "</style>";
		}

		// The FontAwesome face from the app assets is always declared, so icon glyphs in the HTML
		// body render even without a custom font.
		html += "<style type=\"text/css\">";
		html += "@font-face {";
		html += "font-family: FontAwesome;";
		html += "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")";
		html += "}";
		html += "</style>";

		html += body;

		// The null base URL means the page loads with no origin, so only the absolute file: font
		// URLs above resolve.
		mTextView.loadDataWithBaseURL( null, html,  "text/html", "UTF-8", null );

		// Uppercasing replaces the title text set above, and it runs after the overlay colors,
		// which it leaves unchanged.
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_uppercase")) {
			if (IPConstants.getKeySafely("app_std_title_table_uppercase")
					.equalsIgnoreCase("YES"))
				titleView.setText( detailMap.get("title")
						.toUpperCase());
		}

		if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {

			titleView.setTypeface(FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_title_box_font_android")));
		}

		if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
			titleView.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_title_box_size")));
		}

		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_box_font_android")) {
			subTitleView.setTypeface(FontManager.getInstance(mContext)
					.getFont(
							IPConstants
									.getKeySafely("app_std_subtitle_box_font_android")));
		}

		if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
			subTitleView.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_subtitle_box_size")));
		}

		if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
			Typeface t = FontManager.getInstance(mContext).getFont(
					IPConstants
							.getKeySafely("app_std_label_box_font_android"));
			mDateView.setTypeface(t);
			mCategoryView.setTypeface(t);
		}

		detail_container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

		// FORM FOR BOOKING OR SINGLE AUTOMATED BUTTON

		LinearLayout form_button_container = (LinearLayout) detailView.findViewById(R.id.form_page_button);

		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setMargins(box_margin,0,box_margin,5);

		// One button per entry in mForms. The label comes from "button_name" trimmed, or the "book
		// now" string when empty; every button routes through switchActivity with its own form
		// map.
		for (final ConcurrentHashMap<String, String> formMap : mForms ){

			String button_name = "";
			if ( Utils.isEmpty( formMap.get("button_name") ) )
				button_name = getString( R.string.book_now );
			else
				button_name = formMap.get("button_name").trim();

			ClickableLayout mBookingButton = new ClickableLayout( getActivity(), "form" );
			String bookIconKey = IPConstants.getKeySafely("icon_list_ul");
			mBookingButton.setTexts(bookIconKey, button_name);
			form_button_container.addView(mBookingButton);

            mBookingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchActivity( formMap );
                }
            });
        }

		// With one or more videos, the gallery container is shown. The pager adapter is created
		// once and later only notified, so a second run of this method reuses the existing
		// adapter.
		try {
			if (mVideoGallerys != null ) {
				if ( mVideoGallerys.size()>0 ) {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility( View.VISIBLE );
					}
					if ( findViewById( R.id.pic ) != null ) {
						findViewById(R.id.pic).setVisibility( View.VISIBLE );
					}
					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					if (mPager != null && mPager .getAdapter() == null){
						mPager .setAdapter(new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), mVideoGallerys));
					}else{
						mPager .getAdapter().notifyDataSetChanged();
					}
				}else{
					if (findViewById(R.id.bottom_video_gallery_container)!=null){
						findViewById(R.id.bottom_video_gallery_container).setVisibility( View.GONE );
					}
				}
			}else{
				if (findViewById(R.id.bottom_video_gallery_container)!=null){
					findViewById(R.id.bottom_video_gallery_container).setVisibility( View.GONE );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The progress bar may be missing from the layout; the resulting cast or null error is
		// caught so the rest of the screen still builds.
		try {
			( (LinearLayout) findViewById(R.id.id_progressBar) ).setVisibility(View.GONE);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		LinearLayout websiteButton = (LinearLayout) detailView.findViewById(R.id.website_button);

		// The website button is added only for a non-empty "url". It opens the controller class
		// registered as "ZenteTixWebViewActivity" as a child screen with that URL.
		if ( Utils.isNotEmpty( url ) ) {
			webBtn = new ClickableLayout( getActivity(), "web" );
			webBtn.setTexts(  IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);

			final String finalUrl = url;
			webBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(NewsDetailActivity.this,
								Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
						Utils.copyBundleValue("isChild", true, intent);
						Utils.copyBundleValue("url", finalUrl, intent);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			websiteButton.addView( webBtn );
		}

		String favouriteId			= detailMap.get("uniqueid");
		String gen_share_name		= detailMap.get("title");
		String gen_share_subtitle	= detailMap.get("subtitle");
		String gen_share_url		= url;

		Log( "mImage DETAIL : " + detailMap.get("image") );

		LinearLayout shareButton = (LinearLayout) detailView.findViewById(R.id.share_button);
		shareBtn = new ClickableLayout( getActivity(), "share" );
		shareBtn.setTexts(  IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

		// Captured as finals so the click listener below can read them after this method returns.
		final String finalIndexUrl = gen_share_url;
		final String finalIndexName = gen_share_name;
		final String finalIndexSubtitle = gen_share_subtitle;
		final String finalImage = image;
		final String finalDescription = address;

		shareBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v) {

				// The shared URL is the first non-null of url, link_url_1, link_url_2 and website,
				// else app_link_android. finalIndexUrl holds url, so the first two checks test the
				// same value.
				String gen_share_url		= null;
				String gen_share_name		= null;

				if ( finalIndexUrl != null ){
					gen_share_url 	= finalIndexUrl;
				}
				else if ( url != null ){
					gen_share_url 	= url;
				}
				else if ( link_url_1 != null ){
					gen_share_url 	= link_url_1;
				}
				else if ( link_url_2 != null ){
					gen_share_url 	= link_url_2;
				}
				else if ( website != null ) {
					gen_share_url =  website;
				}else {
					gen_share_url =  app_link_android;
				}


				// The shared title prefers the detail "name", then the title, then the link names.
				// It stays null when all are null and is then left out of the map.
				if ( name != null ){
					gen_share_name = name;
				}
				else if ( finalIndexName != null ){
					gen_share_name = finalIndexName;
				}
				else if ( link_name_1 != null ){
					gen_share_name = link_name_1;
				}
				else if ( link_name_2 != null ){
					gen_share_name = link_name_2;
				}

				// Optional fields are added only when non-null, while sectionId "news" and
				// contentId are always set, even when contentId is null.
				HashMap<String,Object> map = new HashMap<String, Object>();

				if ( uniqueid != null )
					map.put( "Id", uniqueid);

				if ( gen_share_url != null )
					map.put( "Url", gen_share_url );

				if ( gen_share_name != null )
					map.put( "Title", gen_share_name );

				if ( finalDescription != null )
					map.put( "Description", finalDescription );

				if ( finalImage != null )
					map.put( "Image", finalImage );

				if ( adMap != null )
					map.put("adMap", adMap);

				// FILL IN CONTENTID AND SECTIONID FOR SOCIAL PACKAGE

				map.put( "sectionId", "news" );
				map.put( "contentId", uniqueid );

				// A fresh SharePanel is created on every tap and stored in the inherited
				// sharePanel field before opening.
				sharePanel = new SharePanel( NewsDetailActivity.this );
				sharePanel.updateContents( map );
				sharePanel.open();

			}
		}) ;

		// Clearing first keeps a second run of this method from stacking two share buttons.
		shareButton.removeAllViews();
		shareButton.addView( shareBtn );

		LinearLayout favoritesButton = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);

		// The add button appears only if the item is not yet a "news" favorite and this screen was
		// not opened from favorites; otherwise the whole container is hidden.
		if ( !mDatabaseHelper.isFavoriteExist(favouriteId,  "news" )
                && !Utils.hasBundleValue( getIntent(), "from_favorite" ) ) {
            addFavouriteBtn = new ClickableLayout( getActivity(), "favorites" );
            addFavouriteBtn.setTexts(  IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);

            addFavouriteBtn.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v) {

                    // The saved record is the intent extras, which mirror detailMap after the copy
                    // loop above. A false result is treated as "already in favorites".
                    if ( mDatabaseHelper.addFavorites( JSONUtils.HashMapToJSONObject( Utils.getBundleValues( getIntent() ) ), "news" ) ){
                        addedToFavToast();
                    }else{
                        existedInFavToast();
                    }

                }
            });

			favoritesButton.addView(addFavouriteBtn);
		}else{
			favoritesButton.setVisibility(View.GONE);
		}

		/////// Location Id ////////////////
		if ( detailMap.containsKey("location_id") ) {
			String mLocationUniqueId = detailMap.get( "location_id" );
			mLocationUniqueId = Utils.isNotEmpty( mLocationUniqueId ) ? mLocationUniqueId : "";
			if ( Utils.isNotEmpty( mLocationUniqueId ) ) {
				locationUniqueID = mLocationUniqueId;
			}
		}

		final LinearLayout internalLinksButton = (LinearLayout) findViewById(R.id.internal_links_button);
		internalLinksButton.setVisibility(View.GONE);
        // The location button appears only with a non-empty location id. It is labelled with
        // "location_name" and opens through linkOpenListener.
        if ( Utils.isNotEmpty( detailMap.get( "location_id" ) ) ) {

            ClickableLayout mLinkIntBtn = new ClickableLayout( getActivity(), "marker" );
            mLinkIntBtn.setTexts(IPConstants.getKeySafely("icon_marker_location"), detailMap.get("location_name") );
            mLinkIntBtn.setBackgroundDrawablesLocation();

            mLinkIntBtn.setOnClickListener( linkOpenListener );

            internalLinksButton.addView(mLinkIntBtn);
			internalLinksButton.setVisibility(View.VISIBLE);
		}

		// Hidden again here even though the subtitle text was set above, so an empty subtitle
		// takes no layout space.
		if ( ( detailMap.get("subtitle") == null ) || ( detailMap.get("subtitle").length() == 0 ) ){
			subTitleView.setVisibility(View.GONE);
		}

		if (( detailMap.get("category") == null ) || ( detailMap.get("category").length() == 0 )){
			mCategoryView.setVisibility(View.GONE);
			detailView.findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
		}

		// The gallery uses the main "image" value; any failure is logged so the comments and map
		// sections below still build.
		try {
			( (LinearLayout) findViewById(R.id.id_progressBar) ).setVisibility(View.GONE);
			loadImageGallery( this , image, "" );
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//load user photo
		try {
			MIAPhotoGallery userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
			// User photos come from the inherited photo array; a null or empty array hides the
			// gallery.
			if(photo == null || photo.length == 0 ) {
				userPhotoGallery .setVisibility(View.GONE);
			}else{
				userPhotoGallery.setVisibility(View.VISIBLE);
				userPhotoGallery .loadPhotos(this, photo,true);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		// // RATING INTEGRATION
		updateRatingView();

		// Loading ends here: the dialog opened in onCreate closes and the content hidden there is
		// shown.
		hideProgressDialog();
		mScrollView.setVisibility(View.VISIBLE);
		// The comments view is keyed by section "news", instance "0" and this item id. Tapping the
		// view or a comment opens the same full comments screen.
		comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(news_uniqueid);
		comments_view.setSection_id("news");
		comments_view.setInstance("0");
		comments_view.setUser_id(getResources().getString(R.string.user_id));
		comments_view.init();
		comments_view.setOnViewClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext,UserCommentsActivity.class);
				intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
				intent.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
				intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, intent);
				startActivity(intent);
			}
		});
		comments_view.setOnCommentClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext,UserCommentsActivity.class);
				intent.putExtra(UserCommentsActivity.SECTION_ID, "news");
				intent.putExtra(UserCommentsActivity.CONTENT_ID, news_uniqueid);
				intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, intent);
				startActivity(intent);
			}
		});
		//set comments
		comments_view.setComments(comments);

		LinearLayout map_container = (LinearLayout) findViewById(R.id.map_container);

		// The coordinates are compared as strings, so the pairs "0", "0.0" and "0.00" hide the
		// map, but "0.000" or a mixed pair such as "0" and "0.0" still builds it.
		if (!Utils.isEmpty(lat) && !Utils.isEmpty(lng)){
			if( (lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0")) ){
				map_container.setVisibility(View.GONE);
			}else {

				/////////////// map /////////////

				try {

					final SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
							R.id.mapView);

					// The fragment's view is handed to the scroll container, cast to MapScroller,
					// before the map is ready.
					mapView = map .getView();

					if ( findViewById( R.id.news_main_scroll_container ) != null ){
						( (MapScroller) findViewById( R.id.news_main_scroll_container ) ).setMapView( mapView );
					}

					// ---- map status should be checked before loading map ---
					int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

					// IF ARE NO AVAILABLE PLAY SERVICES
					// DON' SHOW THE MAP
					if (status != ConnectionResult.SUCCESS) {

						try {

							if ( mapView != null )
								mapView .setVisibility(View.GONE);

							int requestCode = 10;
							GooglePlayServicesUtil
									.getErrorDialog(status, getActivity(), requestCode).show();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						try {

							final String lat_map = lat;
							final String lng_map = lng;
							final String city_map = city;
							final String address_map = address;

							// getMapAsync calls back on the main thread once the map is ready; the
							// map is stored in the inherited googleMap field before configuration.
							map.getMapAsync(new OnMapReadyCallback() {
								@Override
								public void onMapReady(GoogleMap googleMap) {
									NewsDetailActivity.this.googleMap = googleMap;
									if (mapView != null && googleMap != null) {
										ImageView transparentImage = (ImageView) findViewById(R.id.transparent_image);
										// Taps on the overlay image go to onMapClicked with the
										// item coordinates.
										transparentImage.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick( View v) {
												onMapClicked( lat_map, lng_map );
											}
										});

										adjustBanner( mainScrolId );

										// The map stays hidden while the camera, marker and circle
										// are set up; it becomes visible at the end of this
										// callback.
										mapView.setVisibility( View.GONE );
										googleMap .getUiSettings().setZoomControlsEnabled(false);

										String[] cords = { lat_map , lng_map};

										// A non-numeric lat or lng throws here inside the
										// callback.
										double latitude = Double.parseDouble( cords[0] );
										double longitude = Double.parseDouble(cords[1]);

										LatLng position = new LatLng(latitude, longitude);

										googleMap .moveCamera(CameraUpdateFactory.newLatLng(position));

										// The marker bitmap is the pin drawable scaled to 0.75 and
										// tinted with the primary color.
										Bitmap sourceBmp = BitmapUtils.bitmapDrawableToBitmap( BitmapLoader.getScaledImageDrawable( R.drawable.map_pin , .75f,  getActivity()) );
										sourceBmp = BitmapUtils.colorBitmap( sourceBmp, getResources().getColor(R.color.zentetix_color_primary));

										googleMap .addMarker(new MarkerOptions()
												.position(position)
												.icon(BitmapDescriptorFactory
												.fromBitmap( sourceBmp )));


										// A 25 metre circle with a light grey stroke is drawn
										// around the pin, and the camera then animates to zoom
										// level 15.
										CircleOptions circleOptions = new CircleOptions().center( position ).radius( 25 );

										circleOptions.strokeColor(0xffcccccc );

										googleMap .addCircle( circleOptions );

										googleMap .animateCamera( CameraUpdateFactory.zoomTo( 15 ) );

										googleMap .setInfoWindowAdapter( new GoogleMap.InfoWindowAdapter() {

											// Use default InfoWindow frame
											@Override
											public View getInfoWindow(Marker marker) {
												// Returning null keeps the default info window
												// frame, so only getInfoContents supplies the inner
												// view.
												return null;
											}

											// Defines the contents of the InfoWindow
											@Override
											public View getInfoContents( Marker marker) {

													// Generate title
													String address = address_map;
													String city = city_map;

												return (View) inflateMarkerView( address, city, null, marker )[0] ;
											}
										});

										googleMap .setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {

											@Override
											public void onInfoWindowClick( Marker marker) {

												try {


													// Directions always use the item as destination.
													// Device GPS is added as the start only when usable:
													// a fix of 0,0 becomes "0.0","0.0" through
													// String.valueOf, matches a zero pair and is left
													// out.
													double[] gps = getGPS();

													String latitude = String.valueOf( gps[0] ) ;
													String longitude = String.valueOf( gps[1] )  ;

													boolean canUseGpsData = !Utils.isEmpty( latitude ) &&
															!Utils.isEmpty( longitude ) &&
															!( latitude.equals("0") && longitude.equals("0") ) &&
															!( latitude.equals("0.00") && longitude.equals("0.00") ) &&
															!( latitude.equals("0.0") && longitude.equals("0.0") );

													String mapAddr = "http://maps.google.com/maps?daddr=" + lat_map +","+lng_map;

													if ( canUseGpsData )
														mapAddr += "&saddr=" + latitude +","+ longitude;

													Intent intent = new Intent( android.content.Intent.ACTION_VIEW, Uri.parse(mapAddr));
													Utils.copyBundleValue("isChild", true, intent);
													startActivity(intent);


												} catch (Exception e) {

													e.printStackTrace();
												}

											}
										});

										mapView.setVisibility(View.VISIBLE);
									}


								}
							});

						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			map_container.setVisibility(View.GONE);
		}

		/////////// address ////////////////

		TextView address_layout = (TextView) findViewById(R.id.address);
		address_layout.setTextColor( title_color );

		// Address and city are uppercased and joined with ", ": address "a" with city "b" gives
		// "A, B", while city alone gives "B". It uses the title color.
		String address_string = "";
		if (address != null && Utils.isNotEmpty( address ) )
			address_string += address.toUpperCase();

		if ( city != null && Utils.isNotEmpty( city ) ){
			if (address_string.length() > 0 )
				address_string += ", ";
			address_string += city.toUpperCase();
		}

		address_layout .setText(address_string);

		if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
			address_layout.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_text_box_size")));
		}

	}

	/**
	 * Forms reach FormViewActivity through here unless login is required and there is no session
	 * token. In that case the login screen gets the request details, defaulting to "booking_basic"
	 * and "news", to continue afterwards.
	 */
	private void switchActivity(ConcurrentHashMap<String, String> form){

		try{

			// The settings singleton is created if absent before the authentication session is
			// read.
			if ( SettingsManager.getInstance() == null )
				SettingsManager.createInstance( mContext );

			if ( formRequiresLogin &&
					!MIAAuthenticationService.getInstance().session.hasToken() ){

				// NAVIGATE TO LOGIN FIRST
				try {

                    String request_type = form.get( "request_type" );
                    String request_section = form.get( "request_section" );

                    Intent intent = NavigationFactory.getInstance().getLoginIntent( this );

					// The internal-link pair is forwarded only when both "Id" and "isInternalLink"
					// are present, so a partial pair is dropped.
					if ( getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink") ) {
						intent.putExtra("Id", getIntent().getStringExtra("Id"));
						intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
					}

                    intent.putExtra( "fromParent", "NO" );
                    intent.putExtra( "root_activity", "NewsDetailActivity" );
                    intent.putExtra( "request_type" , ( Utils.isEmpty( request_type ) ? "booking_basic" : request_type.trim() ) );
                    intent.putExtra( "request_section" , ( Utils.isEmpty( request_section ) ? "news" : request_section.trim() ) );
                    intent.putExtra( "request_item_id", news_uniqueid);

					Utils.copyBundleValue("isChild", true, intent);
					startActivity( intent );

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else
				startFormActivity( form );

		} catch ( Exception e ){
			e.printStackTrace();
		}

	}

	/**
	 * Opens the form only when the item id is non-empty, mForms is non-empty and the chosen form
	 * map has at least two entries; otherwise the tap does nothing.
	 */
	private void startFormActivity( ConcurrentHashMap<String, String> form ){

		try{

			if ( Utils.isNotEmpty( news_uniqueid ) ){
				try {

					Intent intent = new Intent(NewsDetailActivity.this, FormViewActivity.class);

					if ( mForms != null && mForms.size() > 0 ){

						if ( form.size() >= 2 ) {

							String request_type = form.get( "request_type" );
							String request_section = form.get( "request_section" );

							intent.putExtra( "request_type", ( Utils.isEmpty( request_type ) ? "booking_basic" : request_type.trim() ) );
							intent.putExtra("request_section", (Utils.isEmpty(request_section) ? "news" : request_section.trim()));
							intent.putExtra( "request_item_id", news_uniqueid);

							Utils.copyBundleValue("isChild", true, intent);
							startActivity( intent );

						}

					}

				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

		} catch ( Exception e ){
			e.printStackTrace();
		}

	}

	/**
	 * Offline taps only update haveNet and show a toast. Online taps start one lookup at a time,
	 * cancelling any stale task object first.
	 */
	private View.OnClickListener linkOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if ( haveNetConnection() ) {

				haveNet = true;

				if ( !btnIsClicked ) {

					btnIsClicked = true;

					if (mLocationDetailTask != null) {
						mLocationDetailTask.cancel(true);
						mLocationDetailTask = null;
					}

					if ( Utils.isNotEmpty( locationUniqueID ) ) {
						mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
						mLocationDetailTask.run(mLocationDetailTask.setupRequest());
					}
				}
			}else{
				haveNet = false;
				showOfflineToast3();
			}
		}
	};

	/**
	 * Resolves a location id before opening the location screen. The superclass receives false for
	 * its second argument whatever showProgress is.
	 */
	private class LocationDetailRestAsyncTask extends AsyncTask {

		private String locationUniqueId = "";

		LocationDetailRestAsyncTask(String uniqueId, boolean showProgress) {
			super(NewsDetailActivity.this.getActivity(), false);
			this.locationUniqueId = uniqueId;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> json) {
		}

		@Override
		protected Void doInBackground(String... urls) {

			Logger.onChannel( Channel.DEBUG, "# DETAIL URL: " + urls[0] );

			// Reads the haveNet value set by the tap just before the task started.
			if (haveNet) {


				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = parseDetailJSON(queryRESTurl(NewsDetailActivity.this.getActivity(), urls[0], NewsDetailActivity.this.offlineBody, NewsDetailActivity.this.loadingDialog));

				if(photo != null && photo.length > 0){
					ArrayList<String> imageList = new ArrayList<String>();
					for (int i = 0; i < photo.length; i++) {
						imageList.add(photo[i].getImage());
					}
				}

				// On a non-empty result the location screen opens on the UI thread, and the rows
				// are cached in "app_locations" on this background thread.
				if (result != null && result.size() > 0) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								Intent locationIntent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
								locationIntent.putExtra( "uniqueid", locationUniqueId);
								Utils.copyBundleValue("isChild", true, locationIntent);
								startActivity(locationIntent);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					mDatabaseHelper.createOrUpdate(result, mGalleryImages, "app_locations", "yes");
				}
			} else {

				// Offline, the cached location row decides whether the screen opens; the cursor is
				// released through Utils.manageCursor whether or not a row was found.
				if ( Utils.isNotEmpty( locationUniqueId ) ){
					final Cursor mCursor = mDatabaseHelper.getDetailByUniqueId( QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);

					if (mCursor != null){
						if (mCursor.getCount() > 0) {
							mCursor.moveToFirst();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try{
										Intent locationIntent = new Intent(NewsDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
										locationIntent.putExtra( "uniqueid", locationUniqueId);
										Utils.copyBundleValue("isChild", true, locationIntent);
										startActivity(locationIntent);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
						}
						Utils.manageCursor(mCursor);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reset after completion so the location link accepts a new tap.
			btnIsClicked = false;
		}

		@Override
		public String setupRequest() {
			// Location query: "getlocations" base URL plus the id, with the session token appended
			// only when one exists.
			String url = getBaseUrl("getlocations") + "&uniqid=" + locationUniqueId ;
			if ( MIAAuthenticationService.getInstance().session.hasToken() )
				url += "&token=" + MIAAuthenticationService.getInstance().session.getToken();
			return url;
		}
	}

	@Override
	protected void onDestroy() {
		// Only running tasks are cancelled; cancellation asks the task to stop but cannot undo a
		// UI post already queued.
		if (newsDetailTask != null )
			newsDetailTask.cancel( true );

		if (downloadImageTask != null)
			downloadImageTask.cancel( true );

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
	 * Re-reads the item with the detail request URL on a background thread and, on the main
	 * thread, replaces rating and redraws the rating widget.
	 */
	class RatingTask extends android.os.AsyncTask<Void, Void, Void> {
        private MultiProductObject data;
        @Override
        protected Void doInBackground(Void... params) {
            data = null;
            // Nothing is fetched offline or when onCreate started no detail task; data stays null
            // and onPostExecute then changes nothing.
            if (haveNetConnection() && newsDetailTask != null) {
                String url = newsDetailTask.setupRequest();
                String result = query(url);
                data = NewsDetailActivity.this.parseJSONWithMultiProducts(result);
            }
            return null;
        }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (data != null) {
				try {
                    // Only the first data row's "rating" is used; a missing row throws and is
                    // logged, keeping the old rating on screen.
                    ConcurrentHashMap<String, String> obj = data.getDataArray().get(0);
                    rating = obj.get("rating");
                    updateRatingView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Blocking GET with a 5000 ms connect timeout. Any failure returns an empty string, and
         * the connection manager is shut down in every case.
         */
        private String query(String url) {
            String result = "";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),5000);
            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if (httpResponse != null) {
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        result = EntityUtils.toString(entity, "UTF-8");
                    }
                }
            } catch(Exception e) {

            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return result;
        }
	}

	/**
	 * Loads the news item and hands it to onCreateContentView through runOnUiThread.
	 */
	private class NewsDetailRestAsyncTask extends AsyncTask {

		private String newsUniqueId = "";

		NewsDetailRestAsyncTask(final String newsUniqueId, boolean showProgress) {
            super(NewsDetailActivity.this.getActivity(), false);
            this.newsUniqueId = newsUniqueId;
        }

		@Override
		protected Void doInBackground(String... urls) {

			Logger.onChannel( Channel.DEBUG, "# urls[0] = " + urls[0] );
			Logger.onChannel( Channel.DEBUG, "# offlineBody = " + NewsDetailActivity.this.offlineBody );
			Logger.onChannel( Channel.DEBUG, "# loadingDialog = " + NewsDetailActivity.this.loadingDialog );

			Cursor cu = null;

			if (haveNet) {

				try {


					MultiProductObject result = NewsDetailActivity.this.parseJSONWithMultiProducts(queryRESTurl(NewsDetailActivity.this.getActivity(), urls[0], NewsDetailActivity.this.offlineBody, NewsDetailActivity.this.loadingDialog));
					// Both maps are replaced before the result is checked, so an empty result
					// leaves empty maps and no content build is posted.
					detailMap = new ConcurrentHashMap<String, String>();
					productMap = new ConcurrentHashMap<String, String>();

					if ( result != null && result.getDataArray().size() > 0) {

						try {
							detailMap.putAll( result.getDataArray().get(0) );

							// The first product's "product_id" is also stored under "productid",
							// so a product {product_id: 7} carries both keys with 7 in productMap.
							if (result.getProductsArray().get(0).containsKey( "product_id" ))
								result.getProductsArray().get(0).put( "productid", result.getProductsArray().get(0).get("product_id") );

							productMap.putAll( result.getProductsArray().get(0) );
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Comments are loaded from the item's "comments" value before the content
						// build, so comments_view.setComments sees them.
						getComments(detailMap.get("comments"));

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onCreateContentView();
							}
						});

						// The UI build is queued before caching, so the screen does not wait for
						// the database write into "app_news".
						mDatabaseHelper.createOrUpdate(result.getDataArray(), mGalleryImages, "app_news", "yes");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				// Offline with a non-blank id, the cached news row is converted and its first
				// entry becomes detailMap; products stay empty.
				if ( newsUniqueId != null && newsUniqueId.trim().length() != 0 ){
					cu = mDatabaseHelper.getDetailByUniqueId( QueryFactory.TABLE_NAME_NEWS, newsUniqueId );

					if (cu.getCount() > 0) {
						cu.moveToFirst();

						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = converter(cu);
						detailMap = new ConcurrentHashMap<String, String>();
						productMap = new ConcurrentHashMap<String, String>();
						if (result != null && result.size() > 0) {
							detailMap = result.get(0);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onCreateContentView();
								}
							});
						}
					}
				}

				Utils.manageCursor( cu );
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		public String setupRequest() {
			// News query: "getnews" base URL with the id, the default currency and app_version=2.
			String url = getBaseUrl("getnews") + "&uniqid=" + newsUniqueId
					+ "&currency=" + getDefCurrency()+"&app_version=2";
			return url;
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> json) {

		}
	}

	/**
	 * Redraws the rating row from the rating JSON string. It shows the row only when the JSON
	 * parses to a non-empty map and rating widget styles exist; otherwise the row is hidden.
	 */
	private void updateRatingView(){
		Logger.onChannel( Channel.DEBUG, "# rating : " + rating );

		// PARSE RATING
		LinkedTreeMap rating_map = (LinkedTreeMap) JSONParser.getInstance().parse( rating, LinkedTreeMap.class );

		Logger.onChannel( Channel.DEBUG, "# rating_map : " + rating_map );

		LinearLayout rating_comments_view = (LinearLayout) findViewById( R.id.rating_comments_view );

		if ( rating_map != null && rating_map.size() > 0 &&
				rating_comments_view != null &&
				rating_widget_styles != null &&
				rating_widget_styles.size() > 0 ){

			rating_comments_view.setVisibility( View.VISIBLE );

			// EXTRACT CHILD VIEWS
			LinearLayout rating_view = (LinearLayout) rating_comments_view.findViewById( R.id.rating_view );

			// Children are cleared first because this runs again after every RatingTask, and the
			// views would otherwise stack.
			if ( rating_view != null )
				rating_view.removeAllViews();

			LinearLayout comments_view = (LinearLayout) rating_comments_view.findViewById( R.id.comments_view );

			if ( comments_view != null )
				comments_view.removeAllViews();

			// COLLECT RATING INFO

			TextView ratingDescriptionLabel = new TextView( this );

			LinearLayout.LayoutParams leftSide = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );

			leftSide.gravity = ( Gravity.LEFT | Gravity.CENTER_VERTICAL );

			ratingDescriptionLabel .setLayoutParams( leftSide );

			ratingDescriptionLabel .setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );

			ratingDescriptionLabel .setSingleLine( true );

			ratingDescriptionLabel .setMaxLines(1);

			ratingDescriptionLabel .setTag( "ratingDescriptionLabel" );

			// DEFINE DECIMAL FORMAT

			DecimalFormat df = new DecimalFormat( "0.0" );

			int count = 0;
			double average = 0;

			// Count is parsed through a float so "12" and "12.0" both give 12; average defaults to
			// 0 when absent.
			if ( rating_map.containsKey( "count" ) && rating_map.get( "count" ) != null )
				count = (int) Float.parseFloat( rating_map.get( "count" ).toString() );

			if ( rating_map.containsKey( "average" ) && rating_map.get( "average" ) != null )
				average = Double.parseDouble( rating_map.get( "average" ).toString() );

			// DecimalFormat uses the locale's separator. In comma locales 4 formats as "4,0" and
			// is trimmed to "4"; in dot locales it stays "4.0". The label reads "<rating text>
			// 3.5/12".
			String average_string = "" + df.format( average );

			if ( average_string.endsWith( ",0" ) )
				average_string = average_string.replace( ",0", "" );

			ratingDescriptionLabel.setText( getResources().getString( R.string.rating ) + " " + average_string + "/" + count );

			// PARSE RATING CONTROL PROPERTIES
			int iconSize = 20;

			Typeface tf = null;
			if ( rating_control_build_params.containsKey( "rating_symbol_font" ) &&
					rating_control_build_params.get( "rating_symbol_font" ) != null )
				tf = FontManager.getInstance( this ).getFont(rating_control_build_params.get("rating_symbol_font").toString());

			String fullSymbol = "";
			if ( rating_control_build_params.containsKey( "rating_symbol_full_glyph" ) &&
					rating_control_build_params.get( "rating_symbol_full_glyph" ) != null )
				fullSymbol = rating_control_build_params.get("rating_symbol_full_glyph").toString();

			String halfSymbol = "";
			if ( rating_control_build_params.containsKey( "rating_symbol_half_glyph" ) &&
					rating_control_build_params.get( "rating_symbol_half_glyph" ) != null )
				halfSymbol = rating_control_build_params.get("rating_symbol_half_glyph").toString();

			String emptySymbol = "";
			if ( rating_control_build_params.containsKey( "rating_symbol_empty_glyph" ) &&
					rating_control_build_params.get( "rating_symbol_empty_glyph" ) != null )
				emptySymbol = rating_control_build_params.get("rating_symbol_empty_glyph").toString();

			int symbolsCount = 5;
			if ( rating_control_build_params.containsKey( "rating_symbols_count" ) &&
					rating_control_build_params.get( "rating_symbols_count" ) != null )
				symbolsCount = (int) Float.parseFloat( rating_control_build_params.get("rating_symbols_count").toString() );

			int splacing = 0;
			if ( rating_control_build_params.containsKey( "rating_symbol_spacing" ) &&
					rating_control_build_params.get( "rating_symbol_spacing" ) != null )
				splacing = (int) Float.parseFloat( rating_control_build_params.get("rating_symbol_spacing").toString() );

			int swidth = iconSize;
			if ( rating_control_build_params.containsKey( "rating_symbol_width" ) &&
					rating_control_build_params.get( "rating_symbol_width" ) != null )
				swidth = (int) Float.parseFloat( rating_control_build_params.get("rating_symbol_width").toString() );

			int sheight = iconSize;
			if ( rating_control_build_params.containsKey( "rating_symbol_height" ) &&
					rating_control_build_params.get( "rating_symbol_height" ) != null )
				sheight = (int) Float.parseFloat( rating_control_build_params.get("rating_symbol_height").toString() );

			// PREPARE A NEW LAYOUT FOR DRAWING RATING STARS

			LinearLayout ratingControl = new LinearLayout( this );

			LinearLayout.LayoutParams ratingControl_layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );

			ratingControl_layoutParams.gravity = ( Gravity.LEFT | Gravity.CENTER_VERTICAL ) ;

			ratingControl.setLayoutParams( ratingControl_layoutParams );

			ratingControl.setOrientation( LinearLayout.HORIZONTAL );

			ratingControl.setTag( "ratingControl" );

			// CREATE RATING VIEWS

			TextView[] ratingView = new TextView[symbolsCount];

			// Each symbol gets a fixed box scaled by display density, so width 20 at density 2.0
			// is 40 px, with the spacing as right margin.
			for ( int i = 0; i < ratingView.length; i++ ){

				// CREATE NEW ICON

				ratingView[i] = new TextView( this );

				// DEFAULT LAYOUT PARAMETERS

				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
						(int) ( swidth  * getResources().getDisplayMetrics().density ),			// ICON WIDTH
						(int) ( sheight  * getResources().getDisplayMetrics().density ) 			// ICON HEIGHT
				);

				// SET LAYOUT PARAMETERS

				mLayoutParams.gravity = ( Gravity.CENTER );

				mLayoutParams.rightMargin = (int) ( splacing * getResources().getDisplayMetrics().density );

				ratingView[i].setLayoutParams( mLayoutParams );

				ratingView[i].setGravity( Gravity.CENTER );

				ratingView[i].setSingleLine( true );

				ratingView[i].setMaxLines(1);

				ratingView[i].setTypeface( tf );

				// ADD THE ICON TO THE RATING CONTROL

				ratingControl.addView(ratingView[i]);

			}

			// FINALLY ADD CHILD VIEWS ##

			if ( rating_control_build_params.containsKey( "rating_message_view_on_top" ) &&
					Float.parseFloat( rating_control_build_params.get("rating_message_view_on_top").toString() ) > 0 ){

				rating_view.addView( ratingDescriptionLabel );
				rating_view.addView( ratingControl );

			}else{

				rating_view.addView( ratingControl );
				rating_view.addView( ratingDescriptionLabel );

			}

			// UPDATE RATING STARS ICONS #

			int full = (int)( average  / ( 1 ) );

			int half = (int)( average  / ( 0.5 ) ) - 2 * full;

			for ( int i = 0; i < ratingView.length; i++ ){

				if ( i < full )
					ratingView[i].setText( fullSymbol );
				else if ( i < full + half )
					ratingView[i].setText( halfSymbol );
				else
					ratingView[i].setText( emptySymbol );

			}

			// BIND STYLES

			if ( this.rating_widget_styles.containsKey( "#" ) )
				MIAStyler.bindStyle(this, rating_comments_view, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap) this.rating_widget_styles.get("#") ) ) );

			if ( this.rating_widget_styles.containsKey( "ratingDescriptionLabel" ) )
				MIAStyler.bindStyle(this, ratingDescriptionLabel, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap) this.rating_widget_styles.get("ratingDescriptionLabel") ) ) );

			if ( this.rating_widget_styles.containsKey( "ratingControl" ) ){
				LinkedTreeMap stars_styles = (LinkedTreeMap)this.rating_widget_styles.get("ratingControl");
				for ( int i = 0; i < ratingView.length; i++ ){
					MIAStyler.bindStyle(this, ratingView[i], JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap(  stars_styles ) ) );
				}
			}

			// The container style must hold both "background-color" and "border-radius"; it paints
			// a rounded fill in one color with 4 dp of padding.
			if ( this.rating_widget_styles.containsKey( "leaveRatingContainer" ) ){
				LinkedTreeMap comments_container_styles = (LinkedTreeMap)this.rating_widget_styles.get("leaveRatingContainer");

				int backgroundColor = ColorParser.parseColor( comments_container_styles.get("background-color").toString() );
				float borderRadius = Float.parseFloat( comments_container_styles.get("border-radius").toString() );

				comments_view.setBackgroundDrawable(
						Utils.getCustomDrawable(
								this,
								backgroundColor,
								backgroundColor,
								backgroundColor,
								0,
								borderRadius,
								0
						)
				);

				int margin = (int) ( 4 * getResources().getDisplayMetrics().density );
				comments_view.setPadding( margin, margin, margin, margin );

			}

			TextView reviewsCountLabel = new TextView( this );

			LinearLayout.LayoutParams centerSide = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );

			centerSide.gravity = ( Gravity.CENTER );

			reviewsCountLabel.setLayoutParams( centerSide );

			reviewsCountLabel.setGravity( Gravity.CENTER );

			reviewsCountLabel.setSingleLine( true );

			reviewsCountLabel.setMaxLines(1);

			reviewsCountLabel.setTag("reviewsCountLabel");

			reviewsCountLabel.setText( count + " " + getResources().getString( R.string.rating_count ) );

			TextView leaveRatingCTALabel = new TextView( this );

			LinearLayout.LayoutParams centerSide2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );

			centerSide2.gravity = ( Gravity.CENTER );

			leaveRatingCTALabel.setLayoutParams( centerSide2 );

			leaveRatingCTALabel.setGravity( Gravity.CENTER );

			leaveRatingCTALabel.setSingleLine(true);

			leaveRatingCTALabel.setMaxLines(1);

			leaveRatingCTALabel.setTag("leaveRatingCTALabel");

			leaveRatingCTALabel.setText( getResources().getString( R.string.leave_your_own ) );

			// The review count and the call-to-action label both go inside the comments container
			// that the style above may have painted.
			comments_view.addView(reviewsCountLabel);

			comments_view.addView(leaveRatingCTALabel);

			// BIND STYLES

			if ( this.rating_widget_styles.containsKey( "reviewsCountLabel" ) )
				MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap) this.rating_widget_styles.get("reviewsCountLabel") ) ) );

			if ( this.rating_widget_styles.containsKey( "leaveRatingCTALabel" ) )
				MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject( Utils.parseLinkedTreeMapToHashMap( (LinkedTreeMap) this.rating_widget_styles.get("leaveRatingCTALabel") ) ) );

			// NAVIGATE TO LOGIN FOR CLICKING TO THE RATINGS VIEW ?

			final LinkedTreeMap rating_map_final = rating_map;
			// A numeric "user_has_rated" above zero marks the rating as already left; missing or
			// null means false.
			final boolean usedHasRated = rating_map.containsKey( "user_has_rated" ) && rating_map.get("user_has_rated") != null ?  Float.parseFloat( rating_map.get("user_has_rated").toString() ) > 0 : false;

			rating_view.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Logger.onChannel( Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id );
							Logger.onChannel( Channel.DEBUG, "# user has rated ? " + usedHasRated );

							try {


								// An existing rating only shows an alert. A session token opens
								// the rating form instance; otherwise the login screen opens.
								if ( usedHasRated ){


									AlertDialog.Builder alertBuilder = new AlertDialog.Builder( NewsDetailActivity.this );

									alertBuilder.setTitle( getResources().getString( R.string.rating_already_left ) );

									alertBuilder.setPositiveButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}

									});

									alertBuilder.show();

									return;

								}else if ( MIAAuthenticationService.getInstance().session.hasToken() ) {

									Intent intent = NavigationFactory.getInstance().getIntentByInstance( getContext(), rating_container_id );

									if ( rating_map_final.containsKey( "content_id" ) &&
											rating_map_final.get("content_id") != null )
										intent.putExtra( "content_id", rating_map_final.get("content_id").toString() );

									if ( rating_map_final.containsKey( "section" ) &&
											rating_map_final.get("section") != null )
										intent.putExtra( "section_id", rating_map_final.get( "section" ).toString() );

									if ( rating_map_final.containsKey( "content_type" ) &&
											rating_map_final.get("content_type") != null )
										intent.putExtra( "content_type", rating_map_final.get( "content_type" ).toString() );

									intent.putExtra( "isChild", true );

									// The form URL needs "section" and "content_id" in the rating
									// map; if either is missing, toString throws and the catch
									// shows the error dialog.
									intent.putExtra( "url", "https://content-server.example/html/ratings/form.php?userid=" + getResources().getString( R.string.user_id ) +
											"&section=" + rating_map_final.get("section").toString() +
											"&contentid=" + rating_map_final.get("content_id").toString() +
											"&token=" + MIAAuthenticationService.getInstance().session.getToken() +
											"&ccode=" + LocaleUtils.getInstance().getLocale( NewsDetailActivity.this ).getLanguage() +
											"&hide_review=" + IPConstants.getKeySafely( "hide_review" ) );

                                    NavigationFactory.getInstance().startActivityAfterPermissionRequests( getActivity(), intent );

								}else{

									Intent intent = NavigationFactory.getInstance().getLoginIntent( NewsDetailActivity.this );

									intent.putExtra( "isChild", true );

									startActivity( intent );

								}

							} catch (Exception e) {

                                e.printStackTrace();

                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder( NewsDetailActivity.this );

                                alertBuilder.setTitle( getResources().getString( R.string.std_error_title ) );

                                alertBuilder.setPositiveButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								});

                                alertBuilder.show();
                            }

						}
					}
			);


			// The listings open for any user with no login check. They use extras "section" and
			// "contenttype", not the "section_id" and "content_type" names the form intent uses.
			comments_view.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Logger.onChannel( Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id );

							try {

								Intent intent = NavigationFactory.getInstance().getIntentByInstance( getContext(), rating_listings_container_id );

								if ( rating_map_final.containsKey( "content_id" ) &&
										rating_map_final.get("content_id") != null )
									intent.putExtra( "content_id", rating_map_final.get("content_id").toString() );

								if ( rating_map_final.containsKey( "section" ) &&
										rating_map_final.get("section") != null )
									intent.putExtra( "section", rating_map_final.get("section").toString() );

								if ( rating_map_final.containsKey( "content_type" ) &&
										rating_map_final.get("content_type") != null )
									intent.putExtra( "contenttype", rating_map_final.get("content_type").toString() );

								intent.putExtra( "userid", getResources().getString( R.string.user_id ) );

								intent.putExtra( "isChild", true );

								intent.putExtra( "url",
										"http://content-server.example/html/ratings/list.php?userid=" + getResources().getString( R.string.user_id ) +
										"&section=" + rating_map_final.get("section").toString() +
										"&userid=" + getResources().getString( R.string.user_id ) +
										"&contentid=" + rating_map_final.get("content_id").toString() +
										"&ccode=" + LocaleUtils.getInstance().getLocale( NewsDetailActivity.this ).getLanguage() +
										"&hide_review=" + IPConstants.getKeySafely( "hide_review" )
								);

                                NavigationFactory.getInstance().startActivityAfterPermissionRequests( getActivity(), intent );

							} catch (Exception e) {

                                e.printStackTrace();

                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder( NewsDetailActivity.this );

                                alertBuilder.setTitle( getResources().getString( R.string.std_error_title ) );

                                alertBuilder.setPositiveButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

                                alertBuilder.show();
                            }

						}
					}
			);


		}else{
			if ( rating_comments_view != null )
				rating_comments_view.setVisibility( View.GONE );
		}

		// Screens opened from favorites with "from_favorite" equal to "YES" hide the rating row
		// even after it was built above.
		if (Utils.hasBundleValue(getIntent(), "from_favorite")
                && Utils.getBundleValue(getIntent(), "from_favorite") != null
                && Utils.getBundleValue(getIntent(), "from_favorite").toString().equalsIgnoreCase("YES")){

			rating_comments_view.setVisibility( View.GONE );

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new RatingTask runs on every resume, including the first, so ratings left on another
		// screen appear when returning here.
		new RatingTask().execute();
		if (comments_view != null) {
			comments_view.update();
		}
	}
}
