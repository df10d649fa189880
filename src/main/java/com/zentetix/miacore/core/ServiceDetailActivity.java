/*
 * Shows the detail screen for one service item: it finds the item id in several intent sources,
 * loads the item in the background, then builds the whole screen from the resulting detailMap.
 * onCreate reads the arguments, shows a progress dialog, hides the scroll view and starts
 * ServiceDetailAsyncTask. That task fills detailMap, productMap, mForms and comments, either from
 * the network or from the local database, and posts onCreateContentView to the UI thread.
 * onCreateContentView fills the text, map, buttons, galleries, comments and favorite button, then
 * closes the dialog and shows the scroll view. It runs again after a photo upload reloads the
 * item, so each button container is cleared before it is filled. Form buttons go through
 * switchActivity and startFormActivity, which send an unauthenticated user to login first when the
 * item's forms require it.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends PayPalPaymentActivity and uses fields it does not declare here, such as detailMap,
 * productMap, mForms, haveNet, comments, photo and googleMap. The nested task fills these before
 * it posts onCreateContentView, which reads them.
 */
public class ServiceDetailActivity extends PayPalPaymentActivity {

    /**
     * Starts empty, so when no intent source supplies an id, the Utils.isNotEmpty check in
     * onCreate skips the load. Every place that sets it also sets productsParentId to the same
     * value.
     */
    private String service_uniqueid = "";
    private String mLat, mLng;
    private TextView tvAddressText;
    private String locationName;
    private DownloadImagesTask downloadImageTask;
    private ServiceDetailAsyncTask serviceDetailTask;
    private HackyViewPager mPager;
    private String mUrl;
    private UserCommentsView comments_view;
    /**
     * Set only in onCreate, from detail_context.controller_args. switchActivity reads it to decide
     * whether a user without a session token goes to login before a form.
     */
    private boolean formRequiresLogin = false;
    /**
     * Shared between onCreateContentView and the map-ready callback. It is handed to MapScroller
     * when that container exists, and the callback hides it during setup and shows it again at the
     * end.
     */
    View mapView = null;
    private Marker mMarker;
    private MIAPhotoGallery userPhotoGallery;
    /**
     * Built in onCreateContentView and read by inflateMarkerView, which decides from this field
     * whether marker info contents are inflated and uses it as the address text.
     */
    private String fullAddress;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        LinkedTreeMap<String,Object> legacyArgs, detailContext;

        // check for args and extract legacy_args if exist
        try {
            // A parse failure lands in the catch and gives an empty map. The controller_args
            // fallback below therefore runs only when parsing legacy_args returns null rather than
            // throwing.
            legacyArgs = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(
                    getActivity().getIntent().getExtras().getString("legacy_args"),
                    LinkedTreeMap.class);
        } catch (Exception e) { // not legacy args
            legacyArgs = new LinkedTreeMap<String, Object>();
        }
        if (legacyArgs == null) { // check for new controller arg format
            try {
                // get args, un-nest legacy args
                LinkedTreeMap<String, Object> ctrlArgs = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(
                        getActivity().getIntent().getExtras().getString("controller_args"),
                        LinkedTreeMap.class);
                // In the newer format the legacy arguments sit one level down, under
                // controller_args.legacy_args. If that key is absent, legacyArgs stays null, and
                // the detail_context lookup below throws and falls back to an empty map.
                legacyArgs = (LinkedTreeMap<String, Object>)ctrlArgs.get("legacy_args");
            } catch (Exception e) { // not controller args
                legacyArgs = new LinkedTreeMap<String, Object>();
            }
        }

        // extract detail context
        try {
            detailContext = (LinkedTreeMap<String,Object>)legacyArgs.get("detail_context");
        } catch (Exception e) {
            detailContext = new LinkedTreeMap<>();
        }

        try {
            LinkedTreeMap<String,Object> controllerArgs = (LinkedTreeMap<String,Object>)
                    detailContext.get("controller_args");
            // Any missing level, a null value or text that is not a number throws and leaves
            // formRequiresLogin false. For example 1 or "1.0" parses to 1.0 and gives true, and 0
            // gives false. A missing key is concatenated as the string "null", which fails to
            // parse.
            float formRequiresLoginValue = Float.parseFloat("" + controllerArgs.get("form-requires-login"));
            formRequiresLogin = (formRequiresLoginValue > 0f);
        } catch (Exception ex) {
            formRequiresLogin = false;
        }

        // custom_bg carries a settings key and is passed through getKeySafely, like the
        // app_custom_service_bg fallback. When the extra is missing or empty, that app-wide
        // setting is used if it exists; otherwise no background image is loaded.
        if (getIntent().getExtras().getString("custom_bg") != null && getIntent().getExtras().getString("custom_bg").length() > 0) {

            String customBackImage = getIntent().getExtras().getString("custom_bg");
            bgContainer.loadImage(IPConstants.getKeySafely(customBackImage), true, null);

        } else if (IPConstants.app_settings.containsKey("app_custom_service_bg")) {
            bgContainer.loadImage(IPConstants.getKeySafely("app_custom_service_bg"), true, null);
        }
        // The layout must be set before any findViewById below. detailView is the root later
        // searched for the sync bar, subtitle, web view and containers.
        detailView = setContentView(R.layout.service_details_view_layout2, R.id.services_main_scroll_container);
        setScrollView();
        Utils.getBundleValues(this);
        // Id sources are read in order, and each later one overwrites the earlier: the id extra,
        // the uniqueid extra, controller_args.uniqueid, then context_args.uniqueid. For example,
        // id "7" together with context_args {"uniqueid":"9"} ends as "9".
        if(getIntent().hasExtra("id")){
            service_uniqueid = getIntent().getStringExtra("id");productsParentId = service_uniqueid;
        }
        if(getIntent().hasExtra("uniqueid")){
            service_uniqueid = getIntent().getStringExtra("uniqueid");productsParentId = service_uniqueid;
        }
        // check controller args or context args for 'uniqueid'
        try {
            LinkedTreeMap passedArgs;

            // extract controller args
            String ctrllrArgsJson = Utils.getBundleValue(getActivity().getIntent(),
                    "controller_args").toString();
            passedArgs = (LinkedTreeMap)JSONParser.getInstance().parse(ctrllrArgsJson, LinkedTreeMap.class);
            if (passedArgs.containsKey("uniqueid") && (passedArgs.get("uniqueid") != null)) {
                service_uniqueid = passedArgs.get("uniqueid").toString();productsParentId = service_uniqueid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LinkedTreeMap passedArgs;

            // extract context args
            String cntxtArgsJson = Utils.getBundleValue(getActivity().getIntent(),
                    "context_args").toString();
            passedArgs = (LinkedTreeMap)JSONParser.getInstance().parse(cntxtArgsJson, LinkedTreeMap.class);
            if (passedArgs.containsKey("uniqueid") && (passedArgs.get("uniqueid") != null)) {
                service_uniqueid = passedArgs.get("uniqueid").toString();productsParentId = service_uniqueid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without an id nothing is fetched and onCreateContentView never runs. In that case the
        // progress dialog is not shown and the scroll view is not hidden.
        if (Utils.isNotEmpty(service_uniqueid)) {

            showProgressDialog();
            // The scroll view stays hidden until onCreateContentView has filled it and makes it
            // visible again.
            mScrollView.setVisibility(View.GONE);

            serviceDetailTask = new ServiceDetailAsyncTask(service_uniqueid, true);
            String url = serviceDetailTask.setupRequest();
            // The request URL is stored in the app preferences under detail_view_url before the
            // task runs it.
            mAppPreference.putString("detail_view_url",url);
            serviceDetailTask.run(url);

        }

        // The container is looked up with a null check first, and its color comes from the
        // app_std_detail_scrollview_bg_color setting.
        if (findViewById(R.id.services_main_scroll_container) != null) {
            findViewById(R.id.services_main_scroll_container).setBackgroundColor(ColorParser.parseColor(
                    IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
    }

    /**
     * Builds every part of the screen from detailMap. ServiceDetailAsyncTask posts it to the UI
     * thread after each load that finds a row, including the reload after a photo upload, so the
     * containers it fills are cleared before new views are added.
     */
    @Override
    public void onCreateContentView() {
        String address = this.detailMap.get("address");
        String alias = this.detailMap.get("alias");
        String category = this.detailMap.get("category");
        String category_id = this.detailMap.get("category_id");
        String category_info = this.detailMap.get("category_info");
        String city = this.detailMap.get("city");
        String color = this.detailMap.get("color");
        String cover_gallery = this.detailMap.get("cover_gallery");
        String default_location = this.detailMap.get("default_location");
        String gallerypreview = this.detailMap.get("gallerypreview");
        String icon = this.detailMap.get("icon");
        String email1 = this.detailMap.get("email1");
        String email2 = this.detailMap.get("email2");
        String image = this.detailMap.get("image");
        String image_height = this.detailMap.get("image_height");
        String image_width = this.detailMap.get("image_width");
        String last_update = this.detailMap.get("last_update");
        String lat = this.detailMap.get("lat");
        String lng = this.detailMap.get("lng");
        String name = this.detailMap.get("name");
        String title = this.detailMap.get("title");
        String phone1 = this.detailMap.get("phone1");
        String phone2 = this.detailMap.get("phone2");
        String phone3 = this.detailMap.get("phone3");
        String rating = this.detailMap.get("rating");
        String social_feed = this.detailMap.get("social_feed");
        String suggestions = this.detailMap.get("suggestions");
        String text = this.detailMap.get("text");
        String uniqueid = this.detailMap.get("uniqueid");
        String zip = this.detailMap.get("zip");

        String link_name_1;
        // A link label falls back to the std_link_website string when its key is missing or holds
        // only whitespace. The link URLs themselves go through Utils.urlBuilder.
        if (this.detailMap.get("link_name_1") != null && this.detailMap.get("link_name_1").trim().length() > 0) {
            link_name_1 = this.detailMap.get("link_name_1");
        } else {
            link_name_1 = getString(R.string.std_link_website);
        }
        String link_name_2;
        if (this.detailMap.get("link_name_2") != null && this.detailMap.get("link_name_2").trim().length() > 0) {
            link_name_2 = this.detailMap.get("link_name_2");
        } else {
            link_name_2 = getString(R.string.std_link_website);
        }
        String link_url_1 = Utils.urlBuilder(this.detailMap.get("link_url_1"));
        String link_url_2 = Utils.urlBuilder(this.detailMap.get("link_url_2"));
        String app_link_android = this.detailMap.get("app_link_android");
        String url = Utils.urlBuilder(this.detailMap.get("url"));
        String website = Utils.urlBuilder(this.detailMap.get("website"));
        String ugc_images = this.detailMap.get("ugc_images");

        // These values are copied into this activity's own intent. The favorite button later
        // converts Utils.getBundleValues(getIntent()) to JSON, so they become part of the stored
        // favorite.
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());

        String navTitle = this.detailMap.get("title");
        int color_int = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // The title text goes to the navigation bar when app_navbar_uses_logo is absent or equals
        // NO, ignoring case. Any other value skips ableNavText.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
            ableNavText(navTitle,color_int);
        }

        // Assigned before super.onCreateContentView, so the parent's build runs with the
        // buy_now_view_pad id already set.
        scrollViewBottomPadResId = R.id.buy_now_view_pad;
        super.onCreateContentView();

        // The corner radius stays 0 when app_std_border_radius is missing or not an integer; the
        // parse exception is only printed.
        int corner = 0;
        try{
            corner = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
        }catch(Exception e){
            e.printStackTrace();
        }

        int margin = 10;
        int stroke = 2;

        // Full-width boxes drop the side margins, the border stroke and the rounded corners,
        // overriding the radius parsed above.
        if(IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")){
            margin = 0;
            stroke = 0;
            corner = 0;
        }

        // Colors for both views
        int titleColor = 0, boxBgAlpha;


        // The value clear gives color 0, which in Android's ARGB ints is fully transparent. Any
        // other value goes through ColorParser.
        titleColor = (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) ? 0: ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
        int subtitleColor = (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")) ? 0: ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));
        int textColor = (IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) ? 0: ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
        int borderColor, boxBgColor, bgColor;
        int borderAlpha;

        borderColor = (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) ? 0: ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
        // The border alpha follows the same clear rule: 0 for clear, otherwise fully opaque 255.
        borderAlpha = (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) ? 0: 255;
        boxBgColor = (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) ? 0: ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
        // app_std_box_bg_alpha is a fraction scaled to 0..255. For example, 0.5 gives 127.5, which
        // rounds to 128, and 1 gives 255.
        boxBgAlpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"))*255);


        // Offline, a sync bar reports whether the shown data came from a completed sync. An empty
        // insertdate shows the uncompleted text with a warning icon and hides the time; otherwise
        // insertdate is shown as the sync time.
        if(!haveNet){
            LinearLayout layout = (LinearLayout) detailView.findViewById(R.id.sync);
            layout.setVisibility(View.VISIBLE);
            layout = CustomSyncLayoutView.setSyncBarLayoutBG(layout,getActivity());

            TextView tv = (TextView) layout.findViewById(R.id.tvSync);
            TextView tvTime = (TextView) layout.findViewById(R.id.tvSyncTime);
            tv = CustomSyncLayoutView.setCustomSyncBarText(tv, getActivity());
            tvTime = CustomSyncLayoutView.setCustomSyncBarTime(tvTime,getActivity());

            String insertdate = this.detailMap.get("insertdate");
            if(Utils.isEmpty(insertdate)){
                tv.setText(getString(R.string.last_synced_uncompleted));
                tvTime.setVisibility(View.GONE);

                AwesomeTextView tvAlert = (AwesomeTextView) layout.findViewById(R.id.tvAlertIcon);
                tvAlert.setVisibility(View.VISIBLE);
                tvAlert.setIconByKey("icon_warning_sign");
            }else{
                tv.setText(getString(R.string.last_synced_completed));
                tvTime.setText(insertdate);
            }
        }
        LinearLayout detail_container = (LinearLayout) findViewById(R.id.detail_container);

        // The same shaped background, built from radius, box color, border color, both alphas and
        // stroke, is applied to the detail box here and to the map box below.
        float radii = corner;
        detail_container.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(radii, boxBgColor, borderColor, boxBgAlpha, borderAlpha, stroke, null));

        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setTextColor(titleColor);
        nameView.setText(this.detailMap.get("title"));

        TextView tvSubtitle = (TextView) detailView.findViewById(R.id.subtitle);
        tvSubtitle.setTextColor(subtitleColor);
        // The subtitle text is set first and hidden afterwards when it is null or empty, so the
        // font and size settings are applied either way.
        tvSubtitle.setText(Utils.capitalizeFirstLetter(this.detailMap.get("subtitle")));

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
            Typeface subtitleFont = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android"));
            tvSubtitle.setTypeface(subtitleFont);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
            tvSubtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
        }


        if(this.detailMap.get("subtitle") == null || this.detailMap.get("subtitle").length() == 0){
            tvSubtitle.setVisibility(View.GONE);
        }


        // set the font for MIAWebview
        MIAWebView textContent = (MIAWebView) detailView.findViewById(R.id.text);
        // A null text becomes an empty body, so the string null is never concatenated into the
        // HTML.
        String newTextBody = "";
        if(this.detailMap.get("text") == null){
            newTextBody = "";
        }else{
            newTextBody = this.detailMap.get("text");
        }

        String newTextHead = "";
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            // With a text font configured, a style block points @font-face at the fonts directory
            // plus the font name and .ttf, and sets the body size in px from
            // app_std_text_box_size. The FontAwesome face from the app assets is always added.
            newTextHead = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:"+PathManager.getInstance(mContext).getFontsDir()+"/"+IPConstants.getKeySafely("app_std_text_box_font_android") +".ttf')" + "}"+ "body {font-family: MyFont;font-size:"+Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size"))+"px;}" + "</style>";
        }
        newTextHead +="<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")" + "}</style>";
        // The style blocks are prepended to the body HTML, and the whole string is loaded as UTF-8
        // with a null base URL.
        textContent.loadDataWithBaseURL(null, newTextHead+newTextBody, "text/html", "UTF-8", null);

        // setAllCaps changes only how the title is displayed. The text itself is set again from
        // detailMap unchanged.
        if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase")){
            String app_std_title_table_uppercase = IPConstants.getKeySafely("app_std_title_table_uppercase");

            if(app_std_title_table_uppercase.equalsIgnoreCase("yes")){
                nameView.setAllCaps(true);
                nameView.setText(this.detailMap.get("title"));
            }
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
            Typeface nameFont = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
            nameView.setTypeface(nameFont);
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {

            nameView.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
        }


        if(IPConstants.app_settings.containsKey("app_std_text_box_font_android")){
            FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_text_box_font_android"));
        }

        // The detail box gets 5 px above and below and the side margin, which is 10, or 0 for
        // full-width boxes.
        LinearLayout.LayoutParams v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        v.setMargins(margin, 5, margin, 5);
        detail_container.setLayoutParams(v);
        LinearLayout mapContainer;

        locationName = this.detailMap.get("location_name");
        String city2 = this.detailMap.get("city");

        tvAddressText = (TextView) findViewById(R.id.address);
        locationName = this.detailMap.get("location_name");
        String addr3 = this.detailMap.get("address");

        addr3 = Utils.capitalizeFirstLetters(addr3);

        // fullAddress is a field, built again on each run of this method: it joins address and
        // city with " , ", for example "Main st" and "Rome" give "Main st , Rome".
        fullAddress = addr3 + " , " + city2;
        mapContainer = (LinearLayout)detailView.findViewById(R.id.map_container);
        v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // The map box has no top margin, 5 at the bottom and 10 of inner bottom padding, and uses
        // the same side margin as the detail box.
        v.setMargins(margin, 0, margin,5);
        mapContainer.setLayoutParams(v);
        mapContainer.setPadding(0,0,0,10);
        mapContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(radii,boxBgColor, borderColor, boxBgAlpha, borderAlpha, stroke,null));


        mLat = this.detailMap.get("lat");
        mLng = this.detailMap.get("lng");
        // String concatenation never yields null and always contains " , ", so this test passes
        // whenever it is reached. A missing city appears as the text null in the joined string.
        if (fullAddress != null && fullAddress.length() > 0) {
            tvAddressText.setText(fullAddress);
            tvAddressText.setTextColor(textColor);
        }
        // no usable location: empty or zero coordinates
        boolean boolDefineLocation = false;
        // Only matching pairs count as zero. "0.0","0.0" hides the map box and the route button,
        // while "0","0.0" does not match, so a map is set up at those coordinates.
        if (Utils.isEmpty(lat) || Utils.isEmpty(lng) || (lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0"))) {
            boolDefineLocation = true;
        }
        if (boolDefineLocation == false) {
            SupportMapFragment mapFragment;

            // Failures while finding the fragment or checking Play services are printed, and the
            // map box stays in place.
            try {
                mapFragment = (SupportMapFragment)
                        getSupportFragmentManager().findFragmentById(R.id.mapView);
                mapView = mapFragment.getView();
                // The scroll container gets the map view only when the
                // location_main_scroll_container id exists in the current layout.
                if (findViewById(R.id.location_main_scroll_container) != null) {
                    MapScroller gv = (MapScroller) findViewById(R.id.location_main_scroll_container);
                    gv.setMapView(mapView);
                }

                int isAbleToGoogle = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

                // Without usable Google Play services, the map view is hidden and the library's
                // error dialog is shown with request code 10.
                if (isAbleToGoogle != ConnectionResult.SUCCESS) {
                    try {
                        if (mapView != null) {
                            mapView.setVisibility(View.GONE);
                        }
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAbleToGoogle, getActivity(), 10);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // Fixed copies for the anonymous callbacks below, which run later on the
                        // UI thread once the map is ready.
                        final String lat_f = lat;
                        final String lng_f = lng;
                        final String city_f = city;
                        final String addr_f = address;

                        /*Google Map api  v2*/
                        mapFragment.getMapAsync(new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(GoogleMap map) {
                                // The ready map is stored in the googleMap field before any setup.
                                // Nothing further runs when mapView was not found.
                                googleMap = map;

                                if (mapView != null) {
                                    if (googleMap != null) {
                                        // Set Map Click even
                                        ImageView iv = (ImageView) findViewById(R.id.transparent_image);
                                        // Clicks on the transparent_image view go to onMapClicked
                                        // with the raw coordinate strings from detailMap.
                                        iv.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                onMapClicked(lat_f, lng_f);
                                            }
                                        });


                                        adjustBanner(mainScrolId);
                                        // The map view is hidden while the camera, marker, circle
                                        // and listeners are set up, and shown again as the last
                                        // step of this block.
                                        mapView.setVisibility(View.GONE);

                                        googleMap.getUiSettings().setZoomControlsEnabled(false);

                                        String latc = lat_f;
                                        String lngc = lng_f;
                                        String[] coordinateStrings = {latc, lngc};
                                        // These strings already passed the empty and zero-pair
                                        // checks before the map was requested; here they are
                                        // parsed into the degrees that LatLng takes.
                                        double lat = Double.parseDouble(coordinateStrings[0]);
                                        double lng = Double.parseDouble(coordinateStrings[1]);

                                        LatLng latLng = new LatLng(lat, lng);
                                        // move camera
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                                        // The pin drawable is scaled to 0.75, converted to a
                                        // bitmap and tinted with the app's primary color resource
                                        // before it becomes the marker icon.
                                        BitmapDrawable bmpDraw = BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
                                        Resources res= getResources();
                                        int color = res.getColor(R.color.zentetix_color_primary);
                                        Bitmap bmpColored = BitmapUtils.colorBitmap(BitmapUtils.bitmapDrawableToBitmap(bmpDraw),color);
                                        Marker currentMarker = googleMap.addMarker(new MarkerOptions()
                                                .position(latLng)
                                                .icon(BitmapDescriptorFactory.fromBitmap(bmpColored)));

                                        // A light grey circle with a 25 m radius (Maps circle
                                        // radii are in meters) marks the spot. The camera first
                                        // jumps to the point, then animates to zoom 15.
                                        CircleOptions circleOptions = new CircleOptions()
                                                .center(latLng)
                                                .radius(25);

                                        googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));
                                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));


                                        // Returning null from getInfoWindow keeps the default
                                        // frame, so only the contents come from inflateMarkerView.
                                        // When that method leaves element 0 as the null title
                                        // layout, the map falls back to its default contents.
                                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                            // Use default InfoWindow frame
                                            @Override
                                            public View getInfoWindow(Marker arg0) {
                                                return null;
                                            }

                                            // Defines the contents of the InfoWindow
                                            @Override
                                            public View getInfoContents(Marker marker) {
                                                // Getting view from the layout file info_current_location
                                                Object[] view = inflateMarkerView(addr_f, city_f, null, marker);
                                                return (View) view[0];
                                            }
                                        });


                                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                            @Override
                                            public void onInfoWindowClick(Marker marker) {
                                                try {
                                                    // Directions start from the current GPS fix when
                                                    // there is one. A 0,0 reading becomes "0.0","0.0"
                                                    // through String.valueOf; that counts as no fix, and
                                                    // the saddr part is left out.
                                                    double[] coordinates = getGPS();
                                                    String cgps_lat = String.valueOf(coordinates[0]);
                                                    String cgps_lng = String.valueOf(coordinates[1]);

                                                    boolean gpsFixMissing = false;
                                                    if (Utils.isEmpty(cgps_lat) || Utils.isEmpty(cgps_lng) || (cgps_lat.equals("0") && cgps_lng.equals("0")) || (cgps_lat.equals("0.00") && cgps_lng.equals("0.00")) || (cgps_lat.equals("0.0") && cgps_lng.equals("0.0"))) {
                                                        gpsFixMissing = true;
                                                    }
                                                    String mapsUrl = "http://maps.google.com/maps?daddr=" + lat_f + ","+ lng_f;
                                                    if(gpsFixMissing == false){
                                                        mapsUrl += "&saddr=" + cgps_lat + "," + cgps_lng;
                                                    }
                                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapsUrl));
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
                            }
                        });


                    } catch (NumberFormatException nme) {
                        nme.printStackTrace();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            mapContainer.setVisibility(View.GONE);
        }

        // The route button uses the lat and lng strings read from detailMap at the top of this
        // method. It builds the maps URL with the same no-fix rule as the info window click.
        ClickableLayout directions_box =new ClickableLayout(getActivity(), "directions");
        directions_box.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
        directions_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double[] coordinates = getGPS();
                    String gps_lat = String.valueOf(coordinates[0]);
                    String gps_lng = String.valueOf(coordinates[1]);

                    boolean gpsFixMissing = false;
                    if (Utils.isEmpty(gps_lat) || Utils.isEmpty(gps_lng) || (gps_lat.equals("0") && gps_lng.equals("0")) || (gps_lat.equals("0.00") && gps_lng.equals("0.00")) || (gps_lat.equals("0.0") && gps_lng.equals("0.0"))) {
                        gpsFixMissing = true;
                    }

                    String url = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                    if(gpsFixMissing == false){
                        url += "&saddr=" + gps_lat + "," + gps_lng;
                    }
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    Utils.copyBundleValue("isChild", true, i);
                    startActivity(i);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

        // The route box is cleared and refilled on each rebuild. It is shown only when a usable
        // location exists, matching the map box.
        LinearLayout rbutton = (LinearLayout)findViewById(R.id.route_button);
        rbutton.removeAllViews();
        rbutton.addView(directions_box);
        if (boolDefineLocation == false) {
            rbutton.setVisibility(View.VISIBLE);
            directions_box.setVisibility(View.VISIBLE);
        } else {
            rbutton.setVisibility(View.GONE);
            directions_box.setVisibility(View.GONE);
        }
        // One button for each entry in mForms, which the task refills on every online load.
        // Clearing the container first keeps a reload from duplicating buttons.
        LinearLayout form_page_button_container = (LinearLayout)detailView.findViewById(R.id.form_page_button);
        form_page_button_container.removeAllViews();
        LinearLayout.LayoutParams v2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        v2.setMargins(margin, 0, margin,5);
        for (final ConcurrentHashMap<String, String> formMap : mForms) {
            String form_link = "";
            // A missing or empty button_name falls back to the book_now string; otherwise the name
            // is trimmed.
            if (Utils.isEmpty(formMap.get("button_name"))) {
                form_link = getString(R.string.book_now);
            } else {
                form_link = formMap.get("button_name").trim();
            }
            ClickableLayout form_button = new ClickableLayout(getActivity(), "form");
            form_button.setTexts(IPConstants.getKeySafely("icon_list_ul"), form_link);
            form_page_button_container.addView(form_button);

            form_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Each button keeps its own form map, which switchActivity and
                    // startFormActivity read for request_type and request_section.
                    switchActivity(formMap);
                }
            });
        }
        LinearLayout webbutton = (LinearLayout)findViewById(R.id.website_button);
        webbutton.removeAllViews();
        // app download button
        if(Utils.isNotEmpty(app_link_android)){

            // Shown only when app_link_android is set. The link opens through a plain ACTION_VIEW
            // intent, and any exception, such as no activity to handle it, is only printed.
            ClickableLayout app_link_btn = new ClickableLayout(getActivity(), "web");
            app_link_btn.setTexts("f17b", getString(R.string.download_app));
            final String app_link_android_f = app_link_android;
            app_link_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(app_link_android_f));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            webbutton.addView(app_link_btn);

        }



        if(Utils.isNotEmpty(link_url_1)) {


            ClickableLayout website_button_1 = new ClickableLayout(getActivity(), "web");
            website_button_1.setTexts(IPConstants.getKeySafely("icon_globe"), link_name_1);
            final String link_url_1_f = link_url_1;
            website_button_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // The in-app web view activity is looked up by name through the controller
                        // factory. The URL and the isChild flag travel as extras.
                        Intent websiteLink = new Intent(ServiceDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("isChild", true, websiteLink);
                        Utils.copyBundleValue("url", link_url_1_f, websiteLink);
                        startActivity(websiteLink);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            webbutton.addView(website_button_1);
        }
        if(Utils.isNotEmpty(link_url_2)){

            ClickableLayout website_button_2 = new ClickableLayout(getActivity(), "web");
            website_button_2.setTexts(IPConstants.getKeySafely("icon_globe"),link_name_2);
            final String link_url_2_f = link_url_2;
            website_button_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent websiteLink = new Intent(ServiceDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                        Utils.copyBundleValue("isChild", true, websiteLink);
                        Utils.copyBundleValue("url", link_url_2_f, websiteLink);
                        startActivity(websiteLink);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            webbutton.addView(website_button_2);
        }else{
            // This else branch runs only when link_url_2 is empty. It hides the whole website row
            // when link 1 and the app link are also empty.
            if(Utils.isEmpty(link_url_1) && Utils.isEmpty(link_url_2) && Utils.isEmpty(app_link_android)){
                webbutton.setVisibility(View.GONE);
            }
        }
        // mUrl starts as app_std_app_default_url. Both links set picks link 1, only link 2 set
        // picks link 2, and only link 1 set keeps the default.
        mUrl = IPConstants.getKeySafely("app_std_app_default_url");
        if (link_url_1.length() > 0 && link_url_2.length() > 0) {

            mUrl = link_url_1;
        } else if (link_url_1.length() == 0 && link_url_2.length() > 0) {
            mUrl = link_url_2;
        }
        try{
            LinearLayout share = (LinearLayout)findViewById(R.id.share_button);
            share.setVisibility(View.VISIBLE);
            shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            final String url_f = url;
            shareBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The share URL falls back in order through url, link_url_1, link_url_2,
                    // website and app_link_android, taking the first that is not null. An empty
                    // string counts as a value and stops the chain.
                    String shareURL = url_f;
                    if (shareURL == null) {
                        shareURL = link_url_1;
                        if (shareURL == null) {
                            shareURL = link_url_2;
                            if (shareURL == null) {
                                shareURL = website;
                                if (shareURL == null) {
                                    shareURL = app_link_android;
                                }
                            }
                        }
                    }

                    // The share title falls back the same way from name to title to link_name_1.
                    // The link names are never null here, because each defaults to a string
                    // resource.
                    String shareTitle = name;
                    if (shareTitle == null) {
                        shareTitle = title;
                        if (shareTitle == null) {
                            shareTitle = link_name_1;
                            if (shareTitle == null) {
                                shareTitle = link_name_2;
                            }
                        }
                    }

                    // Values are added only when not null, except sectionId and contentId, which
                    // are always put. contentId is null when the item has no uniqueid.
                    HashMap<String, Object> hm = new HashMap<>();
                    if(uniqueid != null) hm.put("Id", uniqueid);
                    if(shareURL != null) hm.put("Url", shareURL);
                    if(shareTitle != null) hm.put("Title", shareTitle);
                    if(address != null) hm.put("Description", address);
                    if(image != null) hm.put("Image", image);
                    if(adMap!= null) hm.put("adMap", adMap);
                    hm.put("sectionId","services");
                    hm.put("contentId", uniqueid);

                    // A new SharePanel is created on each click and stored in the sharePanel field
                    // before its contents are set and it opens.
                    sharePanel = new SharePanel(ServiceDetailActivity.this);
                    sharePanel.updateContents(hm);
                    sharePanel.open();
                }
            });
            share.removeAllViews();
            share.addView(shareBtn);
        }catch(Exception e){
            e.printStackTrace();
        }

        LinearLayout takePhotoBtnContaner = (LinearLayout) detailView.findViewById(R.id.take_photo_button);

        ClickableLayout takePhotoBtn = new ClickableLayout(getActivity(), "photos");
        takePhotoBtn.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a photo needs a session token. Without one, the login screen opens as a
                // child, provided the navigation factory returns an intent.
                if (MIAAuthenticationService.getInstance().session.hasToken()){
                    takePhoto(service_uniqueid, "services", imagePicker, new OnUploadListener() {
                        @Override
                        public void onUploadStarted() {

                        }

                        @Override
                        public void onUploadSuccessful() {
                            hideProgressDialog();

                            // After a successful upload the item is fetched again. That task posts
                            // onCreateContentView, which rebuilds the screen from the fresh
                            // response.
                            serviceDetailTask = new ServiceDetailAsyncTask(service_uniqueid, true);
                            serviceDetailTask.run(serviceDetailTask.setupRequest());
                        }

                        @Override
                        public void onUploadFailed() {
                            // A failed upload reuses the error path: the dialog is closed and the
                            // upload error message is shown.
                            onUploadError();
                        }

                        @Override
                        public void onUploadError() {
                            hideProgressDialog();

                            showErrorDialog(getString(R.string.upload_foto_error_message));
                        }

                        @Override
                        public void onUploadProgressed(int percentage) {

                        }
                    });
                }
                else{
                    Intent intent=NavigationFactory.getInstance().getLoginIntent(ServiceDetailActivity.this);
                    if (intent != null) {
                    intent.putExtra("isChild", true);

                    startActivity(intent);
                    }
                }

            }
        });

        takePhotoBtnContaner.removeAllViews();
        takePhotoBtnContaner.addView(takePhotoBtn);

        // Visibility depends on whether the ugc_images key is present, not on its value, so an
        // empty value still shows the button.
        takePhotoBtnContaner.setVisibility(this.detailMap.containsKey("ugc_images") ? View.VISIBLE : View.GONE);

        try {
            // The inline progress bar is hidden before the main image gallery loads from the image
            // field. Gallery errors are printed and do not stop the rest of the build.
            LinearLayout idProgressBar = (LinearLayout) findViewById(R.id.id_progressBar);
            idProgressBar.setVisibility(View.GONE);

            loadImageGallery(this, image, "");

        } catch (NumberFormatException nme) {
            nme.printStackTrace();
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        widthDevice = getDeviceWidth();

        loadImageGallery(this, image, "");

        // close the progress dialog
        hideProgressDialog();
        // Closes the progress dialog and reveals the scroll view hidden in onCreate. The
        // galleries, comments and favorite button below are filled while it is already visible.
        mScrollView.setVisibility(View.VISIBLE);

        //Embedded Video galller implementation
        boolean is_embedded_video_gallery = false;
        if(IPConstants.app_settings.containsKey("event_embeded_video_gallery")){
            String embeddedVideoGallerySetting = null;
            if(Utils.isNotEmpty(embeddedVideoGallerySetting = IPConstants.getKeySafely("event_embeded_video_gallery")) ){
                // Both alternatives need the setting to equal yes, ignoring case, and together
                // they cover an empty and a non-empty image. The flag is therefore true exactly
                // when the setting is yes.
                if ((embeddedVideoGallerySetting.equalsIgnoreCase("yes") && Utils.isEmpty(image))
                        ||(embeddedVideoGallerySetting.equalsIgnoreCase("yes") && Utils.isNotEmpty(image))
                        ){
                    is_embedded_video_gallery = true;
                }
            }
        }
        //create embedded gallery

        detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
        // The container is hidden first and shown only when the flag is on and mVideoGallerys
        // holds at least one item. The pager adapter is created once; later rebuilds only notify
        // it that the data changed.
        if(is_embedded_video_gallery){
            if(mVideoGallerys != null){
                if(mVideoGallerys.size()>0){
                    detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
                    if(mPager.getAdapter() == null){
                        EmbededVideoGalleryPagerAdapter mAnywhereAdapter = new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(),mVideoGallerys);
                        mPager.setAdapter(mAnywhereAdapter);
                    }else mPager.getAdapter().notifyDataSetChanged();

                }
                else detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
            }
            else detailView.findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
        }


        /*User photo gallery*/
        try {
            userPhotoGallery = (MIAPhotoGallery)findViewById(R.id.userPhotoGallery);
            // The user photo gallery is hidden when photo is null or empty; otherwise it loads
            // those photos.
            if(photo == null || photo.length == 0) {
                userPhotoGallery.setVisibility(View.GONE);
            }
            else{
                userPhotoGallery.setVisibility(View.VISIBLE);
                userPhotoGallery.loadPhotos(this,photo,true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        /*Customized User Comments*/

        comments_view=(UserCommentsView)findViewById(R.id.comments);
        // The comments view is tied to this item through its content id, section services,
        // instance 0 and the user_id string, all set before init is called.
        comments_view.setActivity(this);
        comments_view.setContent_id(service_uniqueid);
        comments_view.setSection_id("services");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();

        comments_view.setOnViewClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping the view opens the full comments screen. Tapping to comment opens the
                // same screen with SHOW_KEYBOARD set to true.
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID,"services");
                intent.putExtra(UserCommentsActivity.CONTENT_ID,service_uniqueid);
                startActivity(intent);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID,"services");
                intent.putExtra(UserCommentsActivity.CONTENT_ID,service_uniqueid);
                intent.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
                startActivity(intent);
            }
        });
        // comments was filled by getComments in the task before this method was posted.
        comments_view.setComments(comments);


        /*Customized Favorite Button*/
        try {
            LinearLayout favbutton = (LinearLayout)findViewById(R.id.add_favorites_button);
            favbutton.removeAllViews();
            // The add button is hidden when the item is already saved under services or the intent
            // marks it as coming from favorites. In the else branch, a from_favorite extra of yes
            // also hides it.
            if(mDatabaseHelper.isFavoriteExist(service_uniqueid,"services") || Utils.hasBundleValue(getIntent(), "from_favorite")) {
                favbutton.setVisibility(View.GONE); // Hide for the favorite
            }else{

                // When the extra exists but is not yes, no button is added and the container keeps
                // its current visibility.
                if(getIntent().hasExtra("from_favorite")){
                    String value=getIntent().getStringExtra("from_favorite");
                    if(value.equalsIgnoreCase("yes")){
                        favbutton.setVisibility(View.GONE);
                    }

                }else{
                    addFavouriteBtn =new ClickableLayout(getActivity(), "favorites");
                    addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                    addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // save this item to favorites database
                            try {
                                // The item is saved from the intent extras, which include the
                                // values copied in at the start of onCreateContentView. A false
                                // result shows the already-exists toast instead of the added one.
                                if(mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())),"services")){
                                    addedToFavToast();
                                }else{
                                    existedInFavToast();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    favbutton.addView(addFavouriteBtn);
                    favbutton.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes a form button tap. When formRequiresLogin is set and there is no session token, the
     * user goes to login with the request details; otherwise the form opens through
     * startFormActivity. The settings manager is created first if it does not exist yet.
     */
    private void switchActivity(final ConcurrentHashMap<String, String> locationMap) {
        try {

            if(SettingsManager.getInstance() == null)
                SettingsManager.createInstance(mContext);

            if (formRequiresLogin && (!MIAAuthenticationService.getInstance().session.hasToken())){
                // form requires a method/section, ...
                // ... grab the appropriate values from the menu_item ...
                try {
                    String requestType = locationMap.get("request_type");
                    String requestSection = locationMap.get("request_section");


                    // The login screen gets what it needs to resume the request: root_activity,
                    // request_type (booking_basic by default), request_section (services by
                    // default) and this item's id. Id and isInternalLink are forwarded only when
                    // this intent has both.
                    Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(this);

                    if(getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")){
                        loginIntent.putExtra("Id",getIntent().getStringExtra("Id"));
                        loginIntent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink",false));
                    }

                    loginIntent.putExtra("fromParent", "NO");
                    loginIntent.putExtra("root_activity", "ServiceDetailActivity");
                    loginIntent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
                    loginIntent.putExtra("request_section", Utils.isEmpty(requestSection) ? "services" : requestSection.trim());
                    loginIntent.putExtra("request_item_id", service_uniqueid);
                    startActivity(loginIntent);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // form doesn't require a login; just go to the form ...
                startFormActivity(locationMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one service by id. Online, it queries the URL from setupRequest, replaces detailMap
     * and saves the rows. Offline, it reads the row from the local services table.
     * onCreateContentView is posted only when a row is found.
     */
    private class ServiceDetailAsyncTask extends AsyncTask {

        private String serviceUniqueId;

        ServiceDetailAsyncTask(String serviceUniqueId, boolean b) {
            super(ServiceDetailActivity.this.getActivity(), false);

            this.serviceUniqueId = serviceUniqueId;
        }

        @Override
        protected Void doInBackground(String... args) {

            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + args[0]);

            // haveNet picks the data source. onCreateContentView reads the same flag later to
            // decide whether to show the sync bar.
            if (haveNet) {
                // Get the call from JSON Element (the parse appends the forms, so a reload starts empty)
                mForms.clear();
                MultiProductObject multiDataObject = parseJSONWithMultiProducts(queryRESTurl(ServiceDetailActivity.this.getActivity(), args[0], offlineBody, loadingDialog));
                Logger.onChannel(Channel.DEBUG, "# PRODUCT ARRAY DATA: " + productsArray.toString());
                // New maps replace the old ones on every online run. Only the first data row and
                // the first product row are copied; a row that fails to copy is printed and leaves
                // its map empty.
                detailMap = new ConcurrentHashMap<>();
                productMap = new ConcurrentHashMap<>();
                // ... make sure there is some data to process ...
                if (multiDataObject != null && multiDataObject.getDataArray().size() > 0) {
                    try {
                        detailMap.putAll((Map) multiDataObject.getDataArray().get(0));
                        if(multiDataObject.getProductsArray()!= null && multiDataObject.getProductsArray().size()>0){
                            productMap.putAll((Map) multiDataObject.getProductsArray().get(0));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Comments come from the row's comments value and are handed to the comments
                    // view by onCreateContentView.
                    getComments(detailMap.get("comments"));

                    // The UI rebuild is posted before the rows are saved to the database, so the
                    // screen can update while the save is still running. When the response has no
                    // rows, only the progress dialog is closed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCreateContentView();
                        }
                    });

                    // ... save data to the database (Persistence layer) ...
                    mDatabaseHelper.createOrUpdate(multiDataObject.getDataArray(), mGalleryImages, "app_services", "yes");

                } else {
                    // With no rows, only the dialog closes. On the first load the scroll view
                    // hidden in onCreate stays hidden, because onCreateContentView is not called.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                }
            } else {
                Cursor cursor = null;
                // The offline lookup needs the id. The cursor is converted to maps and only the
                // first becomes detailMap, while productMap stays empty. When no row is found,
                // nothing is posted.
                if (Utils.isNotEmpty(serviceUniqueId)) {
                    // ... fetch service menu_item from the database via it's uniqueid ...
                    cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_SERVICES, serviceUniqueId);
                    // ... make sure the cursor exists and has a menu_item ...
                    if (cursor != null && cursor.getCount() > 0) {
                        // ... move the cursor to first position ...
                        cursor.moveToFirst();
                        // ... convert the cursor to product array ...
                        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productArray = converter(cursor);
                        detailMap = new ConcurrentHashMap<>();
                        productMap= new ConcurrentHashMap<>();
                        // ... if the productArray exists and has items ...
                        if (productArray != null && productArray.size() > 0) {
                            // ... set the map to the first productArray item ...
                            detailMap = productArray.get(0);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCreateContentView();
                                }
                            });
                        }
                    }
                }
                // The cursor is passed to Utils.manageCursor whether or not a row was found,
                // including when it is still null.
                Utils.manageCursor(cursor);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> details) {}

        @Override
        public String setupRequest() {
            // For example, with id 42 the query gains
            // "&uniqid=42&currency=<default>&app_version=2&platform=android". A session token is
            // appended only when the user is logged in.
            String url = getBaseUrl("getservices") + "&uniqid=" + serviceUniqueId + "&currency=" + getDefCurrency() + "&app_version=2&platform=android";


            // handle scenario where the user is authenticated; pass the user's auth token ...
            if (MIAAuthenticationService.getInstance().session.hasToken()) {
                url = url + "&token=" + MIAAuthenticationService.getInstance().session.getToken();
            }

            return url;
        }
    }

    /**
     * Builds the info window contents for the marker and returns them as element 0 of a
     * two-element array, with the marker as element 1. When this.fullAddress is empty, or a step
     * throws before the end, element 0 keeps the given titleLayout.
     */
    private Object[] inflateMarkerView(String fullAddress,String city, LinearLayout titleLayout, Marker marker) {
        Object[] views = {titleLayout,marker};
        try {
            if (Utils.isNotEmpty(this.fullAddress)) {
                float titleTextSize;
                float subtitleTextSize;

                View v = mLayoutInflater.inflate(R.layout.info_current_location, null,false);

                TextView tvMarkerLocation = (TextView) v.findViewById(R.id.ivAddress);
                tvMarkerLocation.setVisibility(View.VISIBLE);

                TextView tvLocation = (TextView) v.findViewById(R.id.currentPlaceTitle);

                // The place title is uppercased and styled from the table title size, color and
                // font settings when location_name is set, and hidden otherwise.
                if(Utils.isNotEmpty(locationName)){
                    tvLocation.setText(locationName.toUpperCase());

                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        titleTextSize = Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size"));
                        tvLocation.setTextSize(titleTextSize);
                    }

                    if(IPConstants.app_settings.containsKey("app_std_title_table_color")){
                        tvLocation.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
                    }
                    if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
                        String app_font_type=IPConstants.getKeySafely("app_std_title_table_font_android");
                        Typeface tf=FontManager.getInstance(mContext).getFont(app_font_type);
                        tvLocation.setTypeface(tf);
                    }
                }else{
                    tvLocation.setVisibility(View.GONE);
                }

                TextView tvAddress = (TextView) v.findViewById(R.id.currentLocaionAddress);
                // The address line shows the joined fullAddress, styled with the table subtitle
                // size, color and font settings.
                if (Utils.isNotEmpty(this.fullAddress)) {
                    tvAddress.setText(this.fullAddress);

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
                        subtitleTextSize = Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size"));
                        tvAddress.setTextSize(subtitleTextSize);
                    }

                    if(IPConstants.app_settings.containsKey("app_std_subtitle_table_color")){
                        tvAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
                    }
                    if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
                        String app_font_type=IPConstants.getKeySafely("app_std_subtitle_table_font_android");
                        Typeface tf=FontManager.getInstance(mContext).getFont(app_font_type);
                        tvAddress.setTypeface(tf);
                    }
                }
                else{
                    tvAddress.setVisibility(View.GONE);
                }

                TextView tvDisClosure = (TextView) v.findViewById(R.id.disclosure_icon);
                tvDisClosure.setVisibility(View.VISIBLE);
                // The icon glyphs are set only when webFont is loaded. Both the marker icon and
                // the disclosure icon then get grey text at size 20.
                if(webFont!= null){
                    tvMarkerLocation.setTypeface(webFont);
                    tvDisClosure.setTypeface(webFont);

                    tvMarkerLocation.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
                    tvDisClosure.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));

                    tvMarkerLocation.setTextSize(20);
                    tvDisClosure.setTextSize(20);

                    tvMarkerLocation.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
                    tvDisClosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));
                }
                views[0] = v;
                views[1] = marker;
            }
            return views;
        } catch (Exception e) {
            e.printStackTrace();
            return views;
        }
    }

    /**
     * Opens FormViewActivity for this item. It starts only when the item id is set, mForms has
     * entries and the chosen form map has at least two keys; a map holding only button_name has
     * size 1, so nothing happens.
     */
    private void startFormActivity(final ConcurrentHashMap<String, String> locationMap) {
        try {
            if (Utils.isNotEmpty(service_uniqueid)) {
                try {
                    Intent iForm = new Intent(getActivity(), FormViewActivity.class);
                    Utils.copyBundleValue("isChild", true, iForm);
                    if (mForms != null && mForms.size() > 0 && locationMap.size() >= 2) {
                        String request_type = locationMap.get("request_type");
                        String request_section = locationMap.get("request_section");
                        // Uses the same defaults as the login path: booking_basic and services
                        // when the form map lacks those values.
                        iForm.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                        iForm.putExtra("request_section", Utils.isEmpty(request_section) ? "services" : request_section.trim());
                        iForm.putExtra("request_item_id", service_uniqueid);
                        startActivity(iForm);
                    }
                } catch (ActivityNotFoundException nfe) {
                    nfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) is called on whichever task fields are set, before the superclass teardown.
        if (serviceDetailTask != null) serviceDetailTask.cancel(true);
        if (downloadImageTask != null) downloadImageTask.cancel(true);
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
