/*
 * Displays a single staff record. onCreate resolves the staff id from the launching intent and
 * starts StaffDetailRestAsyncTask. That task loads the record from the REST endpoint when online,
 * or from the local staff table when offline, puts it in detailMap and posts onCreateContentView
 * to the UI thread. onCreateContentView reads detailMap to build the header, description,
 * galleries, map, share, contact, favorites, comments and address views. It also copies the values
 * into the intent that the favorites button later saves, and calls updateRatingView. RatingTask
 * repeats the same request on each onResume and redraws only the rating panel from the fresh
 * rating JSON.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Uses state that is not declared here and is shared with the base activity, such as detailMap,
 * productMap, haveNet, mDatabaseHelper, googleMap and the progress dialog helpers. The
 * rating-related maps below are filled from the intent's legacy_args JSON during
 * onCreateContentView and are read afterwards by updateRatingView.
 */
public final class StaffDetailActivity extends PayPalPaymentActivity {

    /**
     * Kept so that onDestroy can cancel it and so that RatingTask can rebuild the same request URL
     * through setupRequest. It stays null when onCreate found no staff id.
     */
    private StaffDetailRestAsyncTask mStaffDetailTask;
    private TextView tvAddressText;
    /**
     * Resolved once in onCreate. It stays null when no source provides an id, and in that case no
     * detail request is made.
     */
    private String staff_uniqueid = null;

	private DownloadImagesTask downloadImageTask;

    private Marker mMarker;
    private HackyViewPager mPager;

    /**
     * Raw rating JSON string, first taken from detailMap and later replaced by RatingTask.
     * updateRatingView parses it again on each call.
     */
    private String rating = "";
    private UserCommentsView comments_view;
    /**
     * Configuration maps parsed from intent JSON in onCreateContentView. Before that method moves
     * on to the UI, each one that is still null is replaced by an empty map, so later readers can
     * call methods on them directly.
     */
    LinkedTreeMap<String, Object> legacy_args = null, controller_args = null, detail_context = null, rating_widget_styles = null, rating_control_build_params = null;
    /**
     * Navigation instance ids opened by the two click targets of the rating panel. They are kept
     * as empty strings rather than null when no configuration supplies them.
     */
    String rating_container_id = "", rating_listings_container_id = "";
    /**
     * Root view of the map fragment. The map-ready callback hides it while the camera, marker and
     * circle are set up, then shows it again.
     */
    View mapView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both maps start empty, so that a parsing failure below still leaves updateDetailMap and
        // the id lookup with something non-null to read.
        HashMap<String, Object> intentBundle = new HashMap<String, Object>();
        HashMap<String, Object> context_args = new HashMap<String, Object>();
        try {
            intentBundle = Utils.getBundleValues(getIntent());
            // If the intent has no context_args value, get returns null and toString throws. The
            // outer catch then keeps the bundle already read and leaves context_args as the empty
            // map.
            String context_args_json_str = intentBundle.get("context_args").toString();
            try {
                JSONParser parser_g = JSONParser.getInstance();
                // context_args is expected to be a JSON object string. Malformed JSON is only
                // logged, and the empty map is kept.
                context_args = (HashMap<String, Object>)parser_g.parse(context_args_json_str, HashMap.class);
                HashMapUtils.printObjectMap(context_args);
            } catch( Exception e ){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Inflates the staff layout around its scroll container. The returned detailView is the
        // root that onCreateContentView searches for most of its widgets.
        detailView = setContentView(R.layout.staff_details_view_layout2, R.id.staff_main_scroll_container);

        setScrollView();

        // get staff's id
        try {
            // The id is looked up in this order: the parsed bundle, then a plain string extra,
            // then context_args. The first source that holds uniqueid wins, and any exception
            // during the lookup resets the id to null.
            if (intentBundle.containsKey("uniqueid")) {
                staff_uniqueid = intentBundle.get("uniqueid").toString();
            } else if (getIntent().hasExtra("uniqueid")) {
                staff_uniqueid = getIntent().getStringExtra("uniqueid");
            } else {
                if (context_args != null && context_args.containsKey("uniqueid")) {
                    staff_uniqueid = context_args.get("uniqueid").toString();
                } else {
                    staff_uniqueid = null;
                }
            }
        } catch (Exception e) {
            staff_uniqueid = null;
        }

        // init detailMap
        detailMap = null;
        // Intent values are merged first and context_args second, so a key present in both ends up
        // with the context_args value. detailMap was just set to null, so updateDetailMap creates
        // it fresh.
        updateDetailMap(intentBundle);
        updateDetailMap(context_args);

        // The detail request starts only when an id exists. Its background step replaces detailMap
        // with new maps, so the values merged above are then superseded by the server or database
        // row.
        if (Utils.isNotEmpty(staff_uniqueid)) {

            showProgressDialog();
            // The content stays hidden while loading. onCreateContentView and the task's
            // onPostExecute both make the scroll view visible again.
            mScrollView.setVisibility(View.GONE);

            mStaffDetailTask = new StaffDetailRestAsyncTask(staff_uniqueid, true);
            String url = mStaffDetailTask.setupRequest();
            // the session token is masked in the log output
            Logger.onChannel(Channel.DEBUG, "# STAFF DETAIL URL : " + url.replaceAll("token=[^&]*", "token=***"));
            // The request URL is saved in app preferences under detail_view_url, including the
            // token query part when a session exists.
            mAppPreference.putString("detail_view_url", url);
            mStaffDetailTask.run(url);
        }

        // The configured detail background colour is applied only when the layout actually
        // contains this scroll container.
        if (findViewById(R.id.staff_main_scroll_container) != null) {
            findViewById(R.id.staff_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }

    }

    /**
     * Posted to the UI thread by StaffDetailRestAsyncTask once detailMap holds the loaded row.
     * Each value read below is null when the row lacks that key, because ConcurrentHashMap.get
     * returns null for absent keys.
     */
    @Override
    public void onCreateContentView() {
        super.onCreateContentView();

        String address = detailMap.get("address");
        String alias = detailMap.get("alias");
        String category = detailMap.get("category");
        String category_id = detailMap.get("category_id");
        String category_info = detailMap.get("category_info");
        String city = detailMap.get("city");
        String color = detailMap.get("color");
        String cover_gallery = detailMap.get("cover_gallery");
        String default_location = detailMap.get("default_location");
        String gallery_preview = detailMap.get("gallerypreview");
        String icon = detailMap.get("icon");
        String email = detailMap.get("email");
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
        String phone = detailMap.get("phone");
        String phone1 = detailMap.get("phone1");
        String phone2 = detailMap.get("phone2");
        String phone3 = detailMap.get("phone3");
        rating = detailMap.get("rating");
        String social_feed = detailMap.get("social_feed");
        String suggestions = detailMap.get("suggestions");
        String text = detailMap.get("text");
        // These locals are final because the share, comments and map listeners below capture them
        // and run after this method returns.
        final String uniqueid = detailMap.get("uniqueid");
        String zip = detailMap.get("zip");
        String link_name_1 = detailMap.get("link_name_1");
        String link_name_2 = detailMap.get("link_name_2");
        final String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        final String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        final String website = Utils.urlBuilder(detailMap.get("website"));
        final String app_link_android = detailMap.get("app_link_android");
        final String url = Utils.urlBuilder(detailMap.get("url"));

        // Six values are written into the launch intent by name, then the loop below copies every
        // detailMap entry as well. The intent's bundle is what the favorites button serializes and
        // stores.
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());

        Iterator it = detailMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();

            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + pairs.getKey() + ", " + pairs.getValue());

            String key = (String)pairs.getKey();
            Object valueObj = pairs.getValue();

            Utils.copyBundleValue(key, valueObj, getIntent());
        }

        // Only logs the resulting intent bundle; nothing is changed by this loop.
        Iterator it2 = Utils.getBundleValues(this).entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry pairs = (Map.Entry)it2.next();

            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + pairs.getKey() + ", " + pairs.getValue());
        }

        try {
            // legacy_args arrives as a JSON string extra. Missing extras or bad JSON fall into the
            // catch, which substitutes an empty map.
            if (legacy_args == null) {
                JSONParser parser_g = JSONParser.getInstance();
                legacy_args = (LinkedTreeMap<String, Object>)parser_g.parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
            }

        } catch( Exception e ){
            e.printStackTrace();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        try {
            if (legacy_args == null) {
                JSONParser parser_g = JSONParser.getInstance();
                controller_args = (LinkedTreeMap<String, Object>)parser_g.parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
                legacy_args = (LinkedTreeMap<String, Object>)controller_args.get("legacy_args");
            }
        } catch( Exception e ){
            e.printStackTrace();
            controller_args = new LinkedTreeMap<String, Object>();
            legacy_args = new LinkedTreeMap<String, Object>();
        }
        try {
            // detail_context comes from legacy_args. When it is absent, the get on a null
            // detail_context throws, and the catch resets both maps to empty ones.
            detail_context = (LinkedTreeMap<String, Object>)legacy_args.get("detail_context");
            rating_widget_styles = (LinkedTreeMap<String, Object>)detail_context.get("rating_widget_styles");

        } catch (Exception e) {
            e.printStackTrace();
            detail_context = new LinkedTreeMap<String, Object>();
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }
        try {
            // Values in rating_control_build_params take priority over detail_context for both
            // container ids. A non-string value fails the cast, and the catch then clears both ids
            // and the params map.
            if (detail_context.containsKey("rating_control_build_params")) {
                rating_control_build_params = (LinkedTreeMap<String, Object>)detail_context.get("rating_control_build_params");
            }

            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_container_id")) {
                rating_container_id = (String)rating_control_build_params.get("rating_container_id");
            } else if (detail_context.containsKey("rating_container_id")) {
                rating_container_id = (String)detail_context.get("rating_container_id");
            }
            if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String)rating_control_build_params.get("rating_listings_container_id");
            } else if (detail_context.containsKey("rating_listings_container_id")) {
                rating_listings_container_id = (String)detail_context.get("rating_listings_container_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            rating_container_id = "";
            rating_listings_container_id = "";
            rating_control_build_params = new LinkedTreeMap<String, Object>();
        }

        // From here on each configuration map is non-null and each id string is at least empty.
        // The rating code relies on this when it calls containsKey and get without null checks.
        if (controller_args == null) {
            controller_args = new LinkedTreeMap<String, Object>();
        }

        if (legacy_args == null) {
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        if (detail_context == null) {
            detail_context = new LinkedTreeMap<String, Object>();
        }

        if (rating_widget_styles == null) {
            rating_widget_styles = new LinkedTreeMap<String, Object>();
        }

        if (rating_container_id == null) {
            rating_container_id = "";
        }

        if (rating_listings_container_id == null) {
            rating_listings_container_id = "";
        }

        if (rating_control_build_params == null) {
            rating_control_build_params = new LinkedTreeMap<String, Object>();
        }

        ObjectStore ostore = new ObjectStore(this);

        // Non-empty widget styles are cached in the ObjectStore. When this screen receives none,
        // the last cached styles are restored, so a screen opened without styles shows those of
        // the last screen that provided them.
        if (rating_widget_styles != null && rating_widget_styles.size() > 0) {
            ostore.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));

        } else {
            if (ostore.getMap("rating_widget_styles", String.class, Object.class) != null) {
                rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap) ostore.getMap("rating_widget_styles", String.class, Object.class));
            }
        }

        // The rating build params follow the same store-or-restore rule. updateRatingView reads
        // the glyphs, symbol count, spacing and symbol sizes from them.
        if (rating_control_build_params != null && rating_control_build_params.size() > 0) {
            ostore.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));

        } else {
            if (ostore.getMap("rating_control_build_params", String.class, Object.class) != null) {
                rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap) ostore.getMap("rating_control_build_params", String.class, Object.class));
            }
        }

        /**
         * Adjust top bar
         */
        String title_string = detailMap.get("name");
        int icon_color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        // When app_navbar_uses_logo exists and is anything but NO, the navbar title is left
        // untouched. Otherwise the staff name is shown as navbar text in the configured icon
        // colour.
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo") &&
                IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") != 0) {
            // do nothing by now
        } else {
            ableNavText(title_string, icon_color);
        }

        scrollViewBottomPadResId = R.id.buy_now_view_pad;

        // adjust background styles
        if (IPConstants.app_settings.containsKey("app_custom_staff_bg")) {
            // A custom staff background image is loaded only when that setting exists.
            bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"), true, null);
        }

        // get default values from styles file
        int box_radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
        // app_std_border_radius must parse as an integer, or Integer.parseInt throws out of this
        // method. A padding of 10 and a border of 2 are the boxed defaults. Full-width boxes set
        // padding, border and radius all to 0.
        int padding= 10;
        int border_thickness = 2;

        if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
            border_thickness = padding = box_radius = 0;
        }

        // adjust table/box styles

        int title_text_color = 0, subtitle_text_color = 0, body_text_color = 0, border_color = 0, box_color = 0;
        // Each colour setting accepts the word clear, matched case-insensitively, which maps to
        // fully transparent 0x00000000. Any other value goes through ColorParser.
        int border_color_alpha = 0, box_color_alpha = 0;

        if (IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
            title_text_color = 0x00000000;
        } else {
            title_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color"));
        }

        if (IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear")) {
            subtitle_text_color = 0x00000000;
        } else {
            subtitle_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_color"));
        }

        if (IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) {
            body_text_color = 0x00000000;
        } else {
            body_text_color =  ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
        }

        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            border_color = 0x00000000;
        } else {
            border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
        }
        // Border alpha has only two values: 0 for a clear border and 255 for any other border
        // colour.
        if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
            border_color_alpha =  0;
        } else {
            border_color_alpha = 255;
        }

        if (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) {
            box_color = 0x00000000;
        } else {
            box_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
        }
        // app_std_box_bg_alpha is a fraction scaled to the 0..255 range. For example, 0.8 gives
        // Math.round(204.0) = 204, and 1 gives 255.
        float bg_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"));
        box_color_alpha = Math.round(bg_alpha*255);

        // if there is no Internet connection
        if (!haveNet) {

            // Only without a connection: the sync bar is shown. When the record has no insertdate
            // it shows the uncompleted message and a warning icon; otherwise it shows the
            // insertdate text as the last sync time.
            LinearLayout sync_bar_container = (LinearLayout) detailView.findViewById(R.id.sync);
            sync_bar_container.setVisibility(View.VISIBLE);

            LinearLayout custom_layout = CustomSyncLayoutView.setSyncBarLayoutBG(sync_bar_container, getActivity());
            TextView sync_text_view = (TextView) custom_layout.findViewById(R.id.tvSync);
            TextView sync_time_text_view = (TextView) custom_layout.findViewById(R.id.tvSyncTime);

            sync_text_view = CustomSyncLayoutView.setCustomSyncBarText(sync_text_view, getActivity());
            sync_time_text_view = CustomSyncLayoutView.setCustomSyncBarTime(sync_time_text_view, getActivity());

            String insertDate = detailMap.get("insertdate");
            if (Utils.isEmpty(insertDate)) {
                // display last synchronization has not been completed
                sync_text_view.setText("" + getString(R.string.last_synced_uncompleted));
                sync_time_text_view.setVisibility(View.GONE);
                AwesomeTextView warningImagView = (AwesomeTextView)custom_layout.findViewById(R.id.tvAlertIcon);
                warningImagView.setVisibility(View.VISIBLE);
                warningImagView.setIconByKey("icon_warning_sign");
            } else {
                // display last synchronization date
                sync_text_view.setText("" + getString(R.string.last_synced_completed));
                sync_time_text_view.setText(insertDate);
            }
        }

        /**
         *
         * detail container
         */
        LinearLayout detailContainer = (LinearLayout) detailView.findViewById(R.id.detail_container);
        LinearLayout.LayoutParams detailContainer_params= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        detailContainer_params.setMargins(padding, 0, padding, 5);

        // insert description
        MIAWebView descriptionView = (MIAWebView) detailView.findViewById(R.id.text);

        // A missing text field gives an empty description. The web view is still loaded but is
        // then hidden below.
        String descriptionHtml = "";
        if (detailMap.get("text") == null) {
            descriptionHtml = "";
        } else {
            descriptionHtml = detailMap.get("text");
        }

        String fontUrl = "";
        String bodyStyles = "";
        // When a custom text font is configured, an @font-face rule points at that name plus .ttf
        // inside the app's fonts directory and sets the body font and pixel size.
        // app_std_text_box_size must then parse as a float.
        if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
            fontUrl = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:"
                    + PathManager.getInstance(mContext).getFontsDir() + "/"
                    + IPConstants.getKeySafely("app_std_text_box_font_android") // Font family name
                    + ".ttf')"
                    + "}"
                    + "body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}"
                    + "</style>";
        }
        // Add FontAwesome font to html.
        fontUrl += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

        // The font style blocks are placed before the description HTML, and the whole string is
        // loaded as UTF-8 text/html.
        descriptionView.loadDataWithBaseURL(null, fontUrl + bodyStyles + descriptionHtml, "text/html", "UTF-8", null);
        if (Utils.isEmpty(descriptionHtml)) {
            descriptionView.setVisibility(View.GONE);
        }

        // The details box gets a shape built from the computed radius, box and border colours,
        // their alphas and the border thickness.
        detailContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(box_radius, box_color, border_color,
                box_color_alpha, border_color_alpha, border_thickness, null));

        CustomGradientDrawable.getShapedDrawable(box_radius, box_color, border_color,
                box_color_alpha, border_color_alpha, border_thickness, null);


        // TABLE OF DETAILS ITEMS

        TextView tv = (TextView) detailView.findViewById(R.id.name);
        // The name uses the title colour. The role, with its first letters capitalized, uses the
        // subtitle colour. Uppercase, font and size settings are applied only when their keys
        // exist.
        tv.setTextColor(title_text_color);
        TextView tvSubtitle = (TextView) detailView.findViewById(R.id.subtitle);
        tvSubtitle.setTextColor(subtitle_text_color);

        tv.setText(detailMap.get("name"));
        tvSubtitle.setText(Utils.capitalizeFirstLetters(detailMap.get("role")));

        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
                && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
            tv.setText(detailMap.get("name").toUpperCase());
        }

        if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
            tv.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android")));
        }
        if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
            tv.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
            tvSubtitle.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_box_font_android")));
        }
        if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
            tvSubtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
        }

        /*
         * BUILD IMAGE GALLERY
         */
        try {
            // The progress bar is hidden and the main image is loaded inside a try. A missing view
            // or bad image data is only logged, and the rest of the screen still builds.
            LinearLayout mIdProgressBar = (LinearLayout) findViewById(R.id.id_progressBar);
            mIdProgressBar.setVisibility(View.GONE);
            loadImageGallery(this, image, "");
        } catch (final NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Build User's Photo gallery.
         */
        try {
            MIAPhotoGallery userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
            // photo is shared state from the base activity. With no photos, the user gallery view
            // is hidden rather than left empty.
            if (photo == null || photo.length == 0) {
                userPhotoGallery.setVisibility(View.GONE);
            } else {
                userPhotoGallery.setVisibility(View.VISIBLE);
                userPhotoGallery.loadPhotos(this, photo, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        /*
         * BUILD MAP
         */
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);
        LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
        // A location counts as missing when either coordinate is empty, or when both are zero
        // written as 0, 0.0 or 0.00. For example, lat 0.00 with lng 0.00 hides the whole map
        // container.
        if (Utils.isEmpty(lat) || Utils.isEmpty(lng) || lat.equals("0") && lng.equals("0")
                        || lat.equals("0.00") && lng.equals("0.00") || lat.equals("0.0") && lng.equals("0.0")) {
            mapContainer.setVisibility(View.GONE);
        } else {
            try {
                final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
                mapView = mapFragment.getView();
                if (findViewById(R.id.location_main_scroll_container) != null) {
                    ((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
                }

                // if its not available
                int err = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                // Without usable Google Play services, the map view is hidden and the library's
                // error dialog is shown with request code 10. No map setup happens in that case.
                if (err != ConnectionResult.SUCCESS) {
                    try {
                        if (mapView != null) {
                            mapView.setVisibility(View.GONE);
                        }
                        Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(err, getActivity(), 10);
                        errDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    try {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {

                            @Override
                            public void onMapReady(GoogleMap map) {
                                // Runs once the map is ready. The shared googleMap field is
                                // assigned here, before the null checks below use it.
                                googleMap = map;

                                // if map exists, set its coordinates
                                if (mapView != null && googleMap != null) {

                                    // Clicks on the transparent overlay image above the map are
                                    // routed to onMapClicked with this record's coordinates.
                                    ImageView imv = (ImageView) findViewById(R.id.transparent_image);
                                    imv.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            onMapClicked(lat, lng);
                                        }
                                    });

                                    adjustBanner(mainScrolId);
                                    // The map stays hidden while the camera, marker and circle are
                                    // set up, and it is shown again at the end of this callback.
                                    mapView.setVisibility(View.GONE);
                                    googleMap.getUiSettings().setZoomControlsEnabled(false); // false to
                                    // avoid zoom control

                                    // UPDATE MAP LOCATION
                                    double detailLat = Double.parseDouble(lat);
                                    // The coordinate strings from detailMap are parsed to doubles.
                                    // For example, "40.4" and "-3.7" give LatLng(40.4, -3.7),
                                    // which becomes the camera target, the marker position and the
                                    // circle centre.
                                    double detailLng = Double.parseDouble(lng);
                                    LatLng location = new LatLng(detailLat, detailLng);

                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));

                                    BitmapDrawable item_drawable = BitmapLoader.getScaledImageDrawable(R.drawable.map_pin,
                                            0.75f, getActivity());
                                    // The pin drawable is scaled to 75 percent, converted to a
                                    // bitmap and tinted with the primary colour before it becomes
                                    // the marker icon.
                                    Bitmap bitmap = BitmapUtils.bitmapDrawableToBitmap(item_drawable);

                                    // Change the color of the bitmap
                                    bitmap = BitmapUtils.colorBitmap(bitmap,
                                            getResources().getColor(R.color.zentetix_color_primary));

                                    MarkerOptions marker_Options = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromBitmap(bitmap));

                                    googleMap.addMarker(marker_Options);
                                    // ADD RADIUS
                                    CircleOptions options = new CircleOptions()
                                            .center(location) // set center
                                            .radius(25); // set radius in meters

                                    // A 25 metre circle with a light grey outline marks the spot.
                                    // The camera then animates to zoom level 15.
                                    googleMap.addCircle(options.strokeColor(Color.LTGRAY)); // set stroke color
                                    // zoom in the map
                                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

                                    // When getInfoWindow returns null, the Maps library uses its
                                    // default window frame and asks getInfoContents for the body.
                                    // Here the body shows the address as title and the city as
                                    // content.
                                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                        @Override
                                        public View getInfoContents(Marker marker) {
                                            String markerTitle = address;
                                            String markerContent = city;

                                            return (View) inflateMarkerView(markerTitle, markerContent, null, marker)[0];
                                        }

                                        @Override
                                        public View getInfoWindow(Marker marker) {
                                            return null;
                                        }

                                    });

                                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                                        @Override
                                        public void onInfoWindowClick(Marker arg0) {
                                            // open maps locator app
                                            try {
                                                // getGPS supplies the device position. When it is
                                                // zero, the directions link carries only the
                                                // destination. For example, destination 40.4,-3.7
                                                // and device 40.0,-3.0 give
                                                // daddr=40.4,-3.7&saddr=40.0,-3.0.
                                                double[] coordinate = getGPS();
                                                final String mlat = String.valueOf(coordinate[0]);
                                                final String mlng = String.valueOf(coordinate[1]);

                                                boolean lat_lng_missing = false;

                                                if (Utils.isEmpty(mlat) || Utils.isEmpty(mlng) ||
                                                        mlat.equals("0") && mlng.equals("0") ||
                                                        mlat.equals("0.00") && mlng.equals("0.00") ||
                                                        mlat.equals("0.0") && mlng.equals("0.0")) {
                                                    lat_lng_missing = true;
                                                }

                                                String uri = "http://maps.google.com/maps?daddr=" + lat + "," + lng;

                                                String sat;
                                                if (!lat_lng_missing) {
                                                    sat = "&saddr=" + mlat + "," + mlng;
                                                    uri += sat;
                                                }

                                                final Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                                // The maps intent is marked isChild, as with the
                                                // other child screens opened from this activity.
                                                Utils.copyBundleValue("isChild", true, mapsIntent);
                                                startActivity(mapsIntent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });

                                    mapView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        /*
         * BUILD SHARING BUTTON
         */
        try {
            final LinearLayout shareContainer = (LinearLayout) findViewById(R.id.share_button);
            shareContainer.setVisibility(View.VISIBLE);
            shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            shareBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The share source is the first non-null of url, link_url_1, link_url_2,
                    // website and app_link_android. The title is the first non-null of name,
                    // title, link_name_1 and link_name_2. The description is always the address.
                    String shareSrc = null;
                    String shareName = null;
                    String shareDesc = null;

                    if (url != null) {
                        shareSrc = url;
                    } else if (link_url_1 != null) {
                        shareSrc = link_url_1;
                    } else if (link_url_2 != null) {
                        shareSrc = link_url_2;
                    } else if (website != null) {
                        shareSrc = website;
                    } else if (app_link_android != null) {
                        shareSrc = app_link_android;
                    }

                    if (name != null) {
                        shareName = name;
                    } else if (title != null) {
                        shareName = title;
                    } else if (link_name_1 != null) {
                        shareName = link_name_1;
                    } else if (link_name_2 != null) {
                        shareName = link_name_2;
                    }

                    shareDesc = address;

                    // Only non-null values go into the panel contents. sectionId and contentId are
                    // always set, and contentId can be null when the record has no uniqueid.
                    HashMap<String, Object> share_panel_contents = new HashMap<>();

                    if (uniqueid != null) {
                        share_panel_contents.put("Id", uniqueid);
                    }
                    if (shareSrc != null) {
                        share_panel_contents.put("Url", shareSrc);
                    }
                    if (shareName != null) {
                        share_panel_contents.put("Title", shareName);
                    }
                    if (shareDesc != null) {
                        share_panel_contents.put("Description", shareDesc);
                    }
                    if (image != null) {
                        share_panel_contents.put("Image", image);
                    }
                    if (adMap != null) {
                        share_panel_contents.put("adMap", adMap);
                    }

                    share_panel_contents.put("sectionId", "staff");
                    share_panel_contents.put("contentId", uniqueid);

                    // A new SharePanel is created on each click, so no panel state carries over
                    // from one share to the next.
                    sharePanel = new SharePanel(StaffDetailActivity.this);

                    sharePanel.updateContents(share_panel_contents);
                    sharePanel.open();
                }
            });
            shareContainer.removeAllViews();
            shareContainer.addView(shareBtn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Build calling/mailing/web buttons
        LinearLayout contactsContainer = (LinearLayout) detailView.findViewById(R.id.contacts_button);
        if (contactsContainer != null) {
            contactsContainer.setVisibility(View.VISIBLE);
        }

        // The call button is added only when phone is non-empty, and it dials that number through
        // Utils.callPhone.
        if (!Utils.isEmpty(phone)) {
            phoneBtn = new ClickableLayout(getActivity(), "call");
            phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone);

            final String phoneNumber = phone;
            phoneBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.callPhone(StaffDetailActivity.this, phoneNumber);
                }
            });
            contactsContainer.addView(phoneBtn);
        }

        if (!Utils.isEmpty(email)) {
            emailBtn = new ClickableLayout(getActivity(), "email");
            emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));

            final String mail = email;
            emailBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The mailto URI asks the system for a mail app. If no app handles it,
                        // startActivity throws, and the catch only logs the error.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
                        startActivity(emailIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            contactsContainer.addView(emailBtn);
        }

        if (!Utils.isEmpty(url)) {
            webBtn = new ClickableLayout(getActivity(), "web");
            webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), getString(R.string.std_link_website));

            final String urls = url;
            webBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The web view activity class is resolved by name through the controller
                        // factory. The link is passed in the url extra, together with isChild.
                        Class webViewInternaledActivity = Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity");
                        Intent webviewIntent = new Intent(StaffDetailActivity.this, webViewInternaledActivity);
                        Utils.copyBundleValue("isChild", true, webviewIntent);
                        Utils.copyBundleValue("url", urls, webviewIntent);
                        startActivity(webviewIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            contactsContainer.addView(webBtn);
        }

        // The content id shared by the comments view and the favorites lookup below.
        String finalContentId = uniqueid;

        // video gallery
        try {
            // The video pager gets an adapter only when it has none yet. Otherwise the existing
            // adapter is told that the list changed. A null or empty video list hides the bottom
            // video section.
            if (mVideoGallerys != null) {
                if (mVideoGallerys.size()>0) {
                    if (findViewById(R.id.bottom_video_gallery_container)!= null) {
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    }
                    if (findViewById(R.id.pic)!= null) {
                        findViewById(R.id.pic).setVisibility(View.VISIBLE);
                    }

                    mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
                    if (mPager != null && mPager.getAdapter() == null) {
                        EmbededVideoGalleryPagerAdapter mAdapter =
                                new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(),
                                        mVideoGallerys);
                        mPager.setAdapter(mAdapter);
                    } else {
                        mPager.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    if (findViewById(R.id.bottom_video_gallery_container)!= null) {
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                    }
                }
            } else {
                if (findViewById(R.id.bottom_video_gallery_container)!= null) {
                    findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The rating panel is drawn after the rest of the content, so it can use the rating string
        // and the styles resolved above.
        updateRatingView();

        hideProgressDialog();

        /**
         * Comments
         */
        comments_view = (UserCommentsView)findViewById(R.id.comments);
        // The comments view is tied to this record by content id, section staff, instance 0 and
        // the app's user id string resource, and init is called after these are set.
        comments_view.setActivity(this);
        comments_view.setContent_id(finalContentId);
        comments_view.setSection_id("staff");
        comments_view.setInstance("0");

        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();

        // Both click listeners open the same comments screen, with section staff, this content id
        // and the record's title as the thread name.
        comments_view.setOnViewClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Intent comments_intent = new Intent(mContext, UserCommentsActivity.class);
                comments_intent.putExtra(UserCommentsActivity.SECTION_ID, "staff");
                comments_intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueid);
                comments_intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, comments_intent);

                startActivity(comments_intent);
            }
        });

        comments_view.setOnCommentClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Intent comments_intent = new Intent(mContext, UserCommentsActivity.class);
                comments_intent.putExtra(UserCommentsActivity.SECTION_ID, "staff");
                comments_intent.putExtra(UserCommentsActivity.CONTENT_ID, uniqueid);
                comments_intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, comments_intent);

                startActivity(comments_intent);
            }
        });

        // comments is shared state from the base activity. On offline loads, the detail task fills
        // it through getComments before this method runs.
        comments_view.setComments(comments);

        // add to favorites button
        try {
            LinearLayout addToFavoritesContainer = (LinearLayout) findViewById(R.id.add_favorites_button);
            addToFavoritesContainer.removeAllViews();
            // The add button appears only when this content is not yet stored as a staff favorite
            // and the intent carries no from_favorite value. Otherwise the container is hidden.
            if (!mDatabaseHelper.isFavoriteExist(finalContentId, "staff") && !Utils.hasBundleValue(getIntent(), "from_favorite")) {
                if (getIntent().hasExtra("from_favorite")) {
                    if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {
                        addToFavoritesContainer.setVisibility(View.GONE);
                    }
                } else {
                    addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
                    addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                    addFavouriteBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // The whole intent bundle, which now includes every detailMap
                                // entry copied earlier, is serialized to JSON and stored as a
                                // staff favorite. A false result means the record was already
                                // stored, so the existing-favorite toast is shown.
                                if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "staff")) {
                                    addedToFavToast();
                                } else {
                                    existedInFavToast();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    addToFavoritesContainer.addView(addFavouriteBtn);
                    addToFavoritesContainer.setVisibility(View.VISIBLE);
                }
            } else {
                addToFavoritesContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Address
         */
        TextView tvAddress = (TextView) findViewById(R.id.address);
        tvAddress.setTextColor(title_text_color);
        StringBuilder locationsStringBuilder = new StringBuilder();
        // Address and city are upper-cased and joined with a comma only when both are non-empty.
        // For example, address "a" and city "b" give "A, B", and a missing address gives just "B".
        String oLocation = address;
        if (oLocation != null && Utils.isNotEmpty(oLocation)) {
            oLocation = oLocation.toUpperCase();
            locationsStringBuilder.append(oLocation);
        }
        String oCity = city;
        if (oCity != null && Utils.isNotEmpty(oCity)) {
            if (locationsStringBuilder.toString().length() > 0) {
                locationsStringBuilder.append(", ");
            }

            oCity = oCity.toUpperCase();
            locationsStringBuilder.append(oCity);
        }
        tvAddress.setText(locationsStringBuilder.toString());
        // The address uses the title colour, and it uses the body text size when that setting
        // exists.
        if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
            tvAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the detail load and the image download, where they exist, before the base class
        // tears the activity down.
        if (mStaffDetailTask != null) {
            mStaffDetailTask.cancel(true);
        }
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

    /**
     * Creates the shared maps on first use, then copies each source entry as a string. Null values
     * become empty strings because ConcurrentHashMap rejects null values. An existing key is
     * overwritten, so the last source merged wins.
     */
    private void updateDetailMap(HashMap<String, Object> source) {
        if (detailMap == null) {
            detailMap = new ConcurrentHashMap<String, String>();
        }
        if (productMap == null) {
            productMap = new ConcurrentHashMap<String, String>();
        }
        if (source != null && source.size() > 0) {
            Iterator it = source.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                if (detailMap.containsKey(pair.getKey())) {
                    detailMap.remove(pair.getKey());
                }
                detailMap.put((String)pair.getKey(), pair.getValue() != null ? pair.getValue().toString() : "");
                Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + pair.getKey() + ", " + pair.getValue() + "}");
            }
        }
    }

    /**
     * Rebuilds the rating panel from the rating JSON. It is called from onCreateContentView and
     * from RatingTask, so it empties its child containers first to avoid duplicated views. The
     * panel is shown only when the parsed rating map, the panel view and the widget styles are all
     * present and non-empty.
     */
    private void updateRatingView() {

        Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
        JSONParser jsonParser = JSONParser.getInstance();
        // The rating map keys read below are count, average, user_has_rated, content_id, section
        // and content_type.
        @SuppressWarnings("unchecked")
        LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) jsonParser.parse(rating, LinkedTreeMap.class);
        Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);

        final LinearLayout rating_comments_view = (LinearLayout) findViewById(R.id.rating_comments_view);
        if (rating_map != null && rating_map.size() > 0 && rating_comments_view != null &&
                rating_widget_styles != null && rating_widget_styles.size() > 0) {
            rating_comments_view.setVisibility(View.VISIBLE);

            LinearLayout rating_view = (LinearLayout)rating_comments_view.findViewById(R.id.rating_view);
            if (rating_view != null) {
                // Clearing both containers lets repeated calls replace the old label, stars and
                // counters instead of adding more.
                rating_view.removeAllViews();
            }

            LinearLayout comments_view = (LinearLayout)rating_comments_view.findViewById(R.id.comments_view);
            if (comments_view != null) {
                comments_view.removeAllViews();
            }

            // "label"
            TextView rating_label_view = new TextView(this);
            LinearLayout.LayoutParams rating_label_view_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rating_label_view_params.gravity= Gravity.LEFT | Gravity.CENTER_VERTICAL;
            rating_label_view.setLayoutParams(rating_label_view_params);
            rating_label_view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rating_label_view.setSingleLine(true);
            rating_label_view.setMaxLines(1);
            // The tags match keys in rating_widget_styles, which decide which style block is bound
            // to each view further down.
            rating_label_view.setTag("ratingDescriptionLabel");

            DecimalFormat df = new DecimalFormat("0.0");

            int sumRating = 0;
            // count can arrive as decimal text, so it is parsed as a Float and truncated. For
            // example, "12.0" becomes 12.
            if (rating_map.containsKey("count") && rating_map.get("count") != null) {
                sumRating = (int)Float.parseFloat(rating_map.get("count").toString());
            }

            double avgRating = 0.0;
            if (rating_map.containsKey("average") && rating_map.get("average") != null) {
                avgRating = Double.parseDouble(rating_map.get("average").toString());
            }

            String sAvgRating = "" + df.format(avgRating);
            // DecimalFormat follows the default locale. Where the decimal separator is a comma, a
            // whole average such as 4,0 is shortened to 4. With a dot separator, 4.0 stays as it
            // is.
            if (sAvgRating.endsWith(",0")) {
                sAvgRating = sAvgRating.replace(",0", "");
            }

            // The label is the rating word, the one-decimal average and the count. For example,
            // average 4.5 and count 12 give the rating word followed by 4.5/12.
            rating_label_view.setText(getResources().getString(R.string.rating) + " " + sAvgRating + "/" + sumRating);

            // Symbol sizes and spacing are given in dp and multiplied by the display density. With
            // the default 20 dp at density 2.0, each symbol cell is 40 px square.
            float scale = getResources().getDisplayMetrics().density;
            int dpWidth = 20;
            int dpHeight = 20;
            int spacing = 0;

            Typeface tf = null;
            if (rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null) {
                tf = FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString());
            }

            // All three glyph strings default to empty, so without build params the symbols render
            // as blank cells.
            String rating_symbol_full_glyph = "";
            if (rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null) {
                rating_symbol_full_glyph = rating_control_build_params.get("rating_symbol_full_glyph").toString();
            }

            String rating_symbol_half_glyph = "";
            if (rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null) {
                rating_symbol_half_glyph = rating_control_build_params.get("rating_symbol_half_glyph").toString();
            }

            String rating_symbol_empty_glyph = "";
            if (rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null) {
                rating_symbol_empty_glyph = rating_control_build_params.get("rating_symbol_empty_glyph").toString();
            }

            // Five symbols are drawn unless rating_symbols_count overrides it. The same value
            // sizes the starsIconViews array and bounds both fill loops.
            int count = 5;
            if (rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null) {
                count = (int)Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString());
            }

            if (rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing") != null) {
                spacing = (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString());
            }

            if (rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width") != null) {
                dpWidth = (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString());
            }
            if (rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height") != null) {
                dpHeight = (int)Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString());
            }

            // STARS
            final LinearLayout starsLayout = new LinearLayout(this);
            LinearLayout.LayoutParams starsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            starsLayoutParams.gravity= Gravity.LEFT | Gravity.CENTER_VERTICAL;
            starsLayout.setLayoutParams(starsLayoutParams);
            starsLayout.setOrientation(LinearLayout.HORIZONTAL);
            starsLayout.setTag("ratingControl");

            final TextView starsIconViews[] = new TextView[count];

            for(int i = 0; i < count; i++) {
                starsIconViews[i] = new TextView(this);
                LinearLayout.LayoutParams starsIconViewParams = new LinearLayout.LayoutParams((int)(dpWidth*scale), (int)(dpHeight*scale));
                starsIconViewParams.gravity= Gravity.CENTER;
                starsIconViewParams.rightMargin= (int)(spacing*scale);
                starsIconViews[i].setLayoutParams(starsIconViewParams);
                starsIconViews[i].setGravity(Gravity.CENTER);
                starsIconViews[i].setSingleLine(true);
                starsIconViews[i].setMaxLines(1);
                starsIconViews[i].setTypeface(tf);

                starsLayout.addView(starsIconViews[i]);
            }

            // A positive rating_message_view_on_top puts the label above the stars. Otherwise the
            // stars come first.
            if (rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {
                rating_view.addView(rating_label_view);
                rating_view.addView(starsLayout);
            } else {
                rating_view.addView(starsLayout);
                rating_view.addView(rating_label_view);
            }

            // The full symbols are the integer part of the average, and at most one half symbol
            // covers a remainder of 0.5 or more. For example, 3.7 gives 3 full, (int)7.4 - 6 = 1
            // half and 1 empty out of 5. 3.2 gives 3 full, 0 half and 2 empty.
            int filledStarsValue = (int)(avgRating/1.0);
            int halfFilledStarsValue = ((int)(avgRating/0.5))-filledStarsValue*2;
            for (int i = 0; i < count; i++)
            {
                if (i < filledStarsValue) {
                    starsIconViews[i].setText(rating_symbol_full_glyph);
                } else if (i < filledStarsValue + halfFilledStarsValue) {
                    starsIconViews[i].setText(rating_symbol_half_glyph);
                } else {
                    starsIconViews[i].setText(rating_symbol_empty_glyph);
                }
            }

            // APPLY STYLES
            if (rating_widget_styles.containsKey("#")) {
                // The # entry styles the whole panel. ratingDescriptionLabel styles the label, and
                // ratingControl styles every symbol, matching the tags set above.
                MIAStyler.bindStyle(this, rating_comments_view, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("#"))));
            }

            if (rating_widget_styles.containsKey("ratingDescriptionLabel")) {
                MIAStyler.bindStyle(this, rating_label_view, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("ratingDescriptionLabel"))));
            }

            if (rating_widget_styles.containsKey("ratingControl")) {
                LinkedTreeMap<String, Object> ratingIconsStyleArgs = (LinkedTreeMap<String, Object>)rating_widget_styles.get("ratingControl");

                for (int i = 0; i < count; i++)
                {
                    MIAStyler.bindStyle(this, starsIconViews[i], JSONUtils.HashMapToJSONObject(
                            Utils.parseLinkedTreeMapToHashMap(ratingIconsStyleArgs)));
                }
            }

            // comments view
            if (rating_widget_styles.containsKey("leaveRatingContainer")) {
                // leaveRatingContainer must hold background-color and border-radius. Both border
                // colours reuse the background colour, and the box gets 4 dp of padding.
                LinkedTreeMap<String, Object> leave_rating_container_styles = (LinkedTreeMap<String, Object>)rating_widget_styles.get("leaveRatingContainer");
                int cr_bg_color = ColorParser.parseColor(leave_rating_container_styles.get("background-color").toString());
                float cr_br = Float.parseFloat(leave_rating_container_styles.get("border-radius").toString());
                int cr_bc = cr_bg_color;
                int cr_tbc = cr_bg_color;

                comments_view.setBackgroundDrawable(Utils.getCustomDrawable(this, cr_bg_color, cr_bc, cr_tbc, 0, cr_br, 0));

                int cr_padding = (int)(4*scale);
                comments_view.setPadding(cr_padding, cr_padding, cr_padding, cr_padding);
            }

            // The counter label shows the truncated count followed by the rating_count text and is
            // styled through its reviewsCountLabel tag.
            TextView reviews_count_label_view = new TextView(this);
            LinearLayout.LayoutParams reviews_count_label_view_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reviews_count_label_view_params.gravity= Gravity.CENTER;
            reviews_count_label_view.setLayoutParams(reviews_count_label_view_params);
            reviews_count_label_view.setGravity(Gravity.CENTER);
            reviews_count_label_view.setSingleLine(true);
            reviews_count_label_view.setMaxLines(1);
            reviews_count_label_view.setTag("reviewsCountLabel");
            reviews_count_label_view.setText(sumRating + " " + getResources().getString(R.string.rating_count));

            TextView leave_review_label_view = new TextView(this);
            LinearLayout.LayoutParams leave_review_label_view_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leave_review_label_view_params.gravity= Gravity.CENTER;
            leave_review_label_view.setLayoutParams(leave_review_label_view_params);
            leave_review_label_view.setGravity(Gravity.CENTER);
            leave_review_label_view.setSingleLine(true);
            leave_review_label_view.setMaxLines(1);
            leave_review_label_view.setTag("leaveRatingCTALabel");
            leave_review_label_view.setText(getResources().getString(R.string.leave_your_own));

            // The counter and the call-to-action label are added to the cleared comments
            // container, in that order.
            comments_view.addView(reviews_count_label_view);
            comments_view.addView(leave_review_label_view);

            // APPLY STYLES
            if (rating_widget_styles.containsKey("reviewsCountLabel")) {
                MIAStyler.bindStyle(this, reviews_count_label_view, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("reviewsCountLabel"))));
            }

            if (rating_widget_styles.containsKey("leaveRatingCTALabel")) {
                MIAStyler.bindStyle(this, leave_review_label_view, JSONUtils.HashMapToJSONObject(
                        Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)rating_widget_styles.get("leaveRatingCTALabel"))));
            }

            // A positive user_has_rated value means this user has already rated. A missing or null
            // value counts as not rated.
            final boolean usr_has_rated = rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null
                    ? Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0 : false;

            // set click listeners
            rating_view.setOnClickListener(new OnClickListener() {
                // If the user has already rated, an info alert is shown. With a session token, the
                // rating_container_id instance opens with the content extras and the form URL.
                // Without a token, the login screen opens. Any exception, such as a missing
                // section or content_id while building the URL, shows a generic error alert.
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
                    Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usr_has_rated);
                    try {
                        if (usr_has_rated) {
                            AlertDialog alert = new AlertDialog.Builder(StaffDetailActivity.this)
                                    .setTitle(getResources().getString(R.string.rating_already_left))
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();

                            alert.show();

                        } else {
                            if (MIAAuthenticationService.getInstance().session.hasToken()) {

                                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
                                if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
                                    intent.putExtra("content_id", rating_map.get("content_id").toString());
                                }

                                if (rating_map.containsKey("section") && rating_map.get("section") != null) {
                                    intent.putExtra("section_id", rating_map.get("section").toString());
                                }

                                if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
                                    intent.putExtra("content_type", rating_map.get("content_type").toString());
                                }

                                intent.putExtra("isChild", true);
                                // The form URL carries the user id, section, content id, session
                                // token, language code and hide_review setting as query
                                // parameters.
                                intent.putExtra("url", "https://appman.example/html/ratings/form.php?userid=" +
                                        getResources().getString(R.string.user_id) + "&section=" +
                                        rating_map.get("section").toString() + "&contentid=" +
                                        rating_map.get("content_id").toString() +
                                        "&token=" + MIAAuthenticationService.getInstance().session.getToken() + "&ccode=" + LocaleUtils.getInstance().getLocale(StaffDetailActivity.this).getLanguage() +
                                        "&hide_review=" + IPConstants.getKeySafely("hide_review"));

                                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                            } else {
                                Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(StaffDetailActivity.this);
                                loginIntent.putExtra("isChild", true);
                                startActivity(loginIntent);
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        AlertDialog alert = new AlertDialog.Builder(StaffDetailActivity.this)
                                .setTitle(getResources().getString(R.string.std_error_title))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        alert.show();
                    }
                }
            });

            // Opens the rating_listings_container_id instance. Its extras use the keys section and
            // contenttype, while the rating form above uses section_id and content_type.
            comments_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
                    try {
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
                        if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
                            intent.putExtra("content_id", rating_map.get("content_id").toString());
                        }

                        if (rating_map.containsKey("section") && rating_map.get("section") != null) {
                            intent.putExtra("section", rating_map.get("section").toString());
                        }

                        if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
                            intent.putExtra("contenttype", rating_map.get("content_type").toString());
                        }

                        intent.putExtra("userid", getResources().getString(R.string.user_id));

                        intent.putExtra("isChild", true);
                        // The list URL carries the user id, section, content id, language code and
                        // hide_review setting, but no token. A missing section or content_id
                        // throws and leads to the error alert.
                        intent.putExtra("url", "http://appman.example/html/ratings/list.php?userid=" +
                                getResources().getString(R.string.user_id) + "&section=" +
                                rating_map.get("section").toString() + "&userid=" +
                                getResources().getString(R.string.user_id) + "&contentid=" +
                                rating_map.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(StaffDetailActivity.this).getLanguage() +
                                "&hide_review=" + IPConstants.getKeySafely("hide_review"));

                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        AlertDialog alert = new AlertDialog.Builder(StaffDetailActivity.this)
                                .setTitle(getResources().getString(R.string.std_error_title))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        alert.show();
                    }
                }
            });
        } else if (rating_comments_view != null) {
            rating_comments_view.setVisibility(View.GONE);
        }

        // A fromFavorites value of YES hides the rating panel, even after it has been built.
        if (Utils.hasBundleValue(getIntent(), "fromFavorites") &&
                Utils.getBundleValue(getIntent(), "fromFavorites") != null &&
                Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) {
            rating_comments_view.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes only the rating. It re-sends the detail request built by mStaffDetailTask and
     * feeds the first row's rating to updateRatingView. It starts from every onResume, so it also
     * runs alongside the first load. If it finishes before onCreateContentView has set
     * rating_widget_styles, the panel is hidden until that method draws it.
     */
    class RatingTask extends android.os.AsyncTask<Void, Void, Void>
    {
        /**
         * Parsed response, written on the background thread and read in onPostExecute. It stays
         * null when no request was made.
         */
        private MultiProductObject data;

        @Override
        protected Void doInBackground(Void... params) {
            data = null;
            // The request is skipped when offline or when no staff id started a detail task. data
            // then stays null, so onPostExecute does nothing.
            if (haveNetConnection() &&
                    mStaffDetailTask != null) {
                String url = mStaffDetailTask.setupRequest();
                String response = query(url);
                data = parseJSONWithMultiProducts(response);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (data != null) {
                try {
                    // Only the first data row's rating is used. Any problem with the response
                    // shape, such as an empty data array, is caught and the current rating view is
                    // kept.
                    ConcurrentHashMap<String, String> map = data.getDataArray().get(0);
                    rating = map.get("rating");
                    updateRatingView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * A blocking GET with a 5 second connection timeout. Any failure yields an empty string,
         * and the connection manager is shut down in the finally block on every path.
         */
        private String query(String url) {

            String items = "";
            HttpClient client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);

            HttpGet request = new HttpGet(url);
            try {
                HttpResponse response = client.execute(request);
                if (response != null) {
                    HttpEntity httpEntity = response.getEntity();
                    if (httpEntity != null) {
                        String responseStr = EntityUtils.toString(httpEntity, "UTF-8");
                        items = responseStr;
                    }
                }
            } catch (Exception e) {
            } finally {
                client.getConnectionManager().shutdown();
            }

            return items;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // A new task is created each time because an android.os.AsyncTask instance can execute
        // only once.
        new RatingTask().execute();
    }

    /**
     * Loads one staff record, from the server when haveNet is set or from the local database
     * otherwise, and posts onCreateContentView once detailMap holds it. onCreate starts it through
     * run, with the URL from setupRequest.
     */
    private class StaffDetailRestAsyncTask extends AsyncTask {
        private String staffId;

        StaffDetailRestAsyncTask(final String id, boolean useThreading) {
            super(getActivity(), false);
            this.staffId = id;
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                if (haveNet) {
                    String responseStr = queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog);
                    MultiProductObject data = parseJSONWithMultiProducts(responseStr);

                    // The fresh maps discard the values merged from the intent in onCreate.
                    // detailMap then holds only what the first response row supplies.
                    detailMap = new ConcurrentHashMap<String, String>();
                    productMap = new ConcurrentHashMap<String, String>();

                    if (!(data == null) && data.getDataArray().size() > 0) {
                        // SINGLE DETAIL ONLY... for now...
                        try {
                            // Only the first data row and the first product row are used. A
                            // missing products row is caught without undoing the detail row
                            // already copied.
                            detailMap.putAll(data.getDataArray().get(0));
                            productMap.putAll(data.getProductsArray().get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The UI must be built on the main thread. It is posted before the
                        // database write, so the screen does not wait for caching.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCreateContentView();
                            }
                        });

                        // The whole data array and the gallery images are then written to the
                        // app_staff table, where the offline branch can find them later.
                        mDatabaseHelper.createOrUpdate(data.getDataArray(), mGalleryImages, "app_staff", "YES");
                    }

                } else { // Queries itens of offline db
                    // The offline path reads the row by unique id from the staff table. An empty
                    // or blank staffId skips the query, and the cursor stays null.
                    Cursor cursor = null;
                    if (staffId != null && staffId.trim().length() != 0) {
                        cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_STAFF, staffId);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData = converter(cursor);

                            detailMap = new ConcurrentHashMap<String, String>();
                            productMap = new ConcurrentHashMap<String, String>();

                            if (mData != null && mData.size() > 0) {
                                // SINGLE DETAIL ONLY... for now...
                                detailMap = mData.get(0);

                                // Comments are restored from the stored comments field before the
                                // UI is built, so onCreateContentView can pass them to the
                                // comments view.
                                getComments(detailMap.get("comments"));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        }
                    }

                    // The cursor is passed to Utils.manageCursor after the offline branch, whether
                    // or not a row was found.
                    Utils.manageCursor(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress dialog and reveals the scroll view even when nothing was loaded,
            // so a failed load does not leave the content hidden.
            hideProgressDialog();
            mScrollView.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }

        @Override
        public String setupRequest() {
            // Builds the getstaff URL from the base URL, the staff id, the default currency and
            // app_version 2, and appends the session token only when one exists. For id 17 with no
            // session, the URL ends with &uniqid=17&currency= followed by the currency, then
            // &app_version=2.
            StringBuilder sBuilder = new StringBuilder();

            sBuilder.append(getBaseUrl("getstaff"));
            sBuilder.append("&uniqid=" + staffId);
            sBuilder.append("&currency=" + getDefCurrency());
            sBuilder.append("&app_version=" + "2");

            String token = MIAAuthenticationService.getInstance().session.hasToken() ?
                                    "&token=" + MIAAuthenticationService.getInstance().session.getToken() :
                                  "";
            sBuilder.append(token);

            return sBuilder.toString();
        }

        /**
         * Left empty, so the data array handed to this hook is ignored; the screen is built from
         * doInBackground instead.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataArray) {
            // do nothing
        }
    }
}
