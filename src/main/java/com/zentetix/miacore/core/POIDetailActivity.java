/*
 * Shows the detail screen for one point of interest: its text, contact and share buttons, booking
 * forms, social feed links, a map with a marker, user photos, comments and a rating widget.
 * onCreate resolves the item id and seeds the inherited detailMap from intent extras. Online,
 * POIDetailTask fetches the item and then calls onCreateContentView. Offline, the stored database
 * row is used and onCreateContentView is called directly. onCreateContentView reads detailMap, the
 * layout settings in IPConstants and the nested legacy_args configuration, then builds every view
 * section; updateRatingView draws the rating block from the rating string. Each onResume starts
 * RatingTask, which fetches the same detail URL again and redraws only the rating.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail activity for one point of interest; it builds on PayPalPaymentActivity and uses inherited
 * state such as detailMap, productMap, mForms, photo, comments and mDatabaseHelper.
 */
public final class POIDetailActivity extends PayPalPaymentActivity {

    /**
     * Gallery of user-uploaded photos, filled from the inherited photo array and hidden when that
     * array is null or empty.
     */
    private MIAPhotoGallery userPhotoGallery;

    /**
     * Parsed results of getFeeds and getRatings for the current item, refreshed whenever the
     * detail data is loaded.
     */
    private HashMap<String, Object> social_feeds, ratings;
    /**
     * Holds the social feed and Instagram buttons; it is cleared and refilled on every content
     * build and hidden when no feed applies.
     */
    private LinearLayout feedContainer;
    /**
     * Holds the related contents button, or is hidden when no related_contents_params are
     * configured.
     */
    private LinearLayout showMenuContainer;
    /**
     * The most recent detail request; it is cancelled in onDestroy, reused by RatingTask for its
     * URL and replaced after a photo upload.
     */
    private POIDetailTask poiDetailTask;
    /**
     * poi_uniqueid is the item id used in every request and navigation extra, and it may be null
     * when no source supplies one; rating keeps the raw rating JSON string that updateRatingView
     * parses.
     */
    private String poi_uniqueid = "", rating = "";

    /**
     * Combined address and city label, shared with the map touch and click listeners, which make
     * it visible again.
     */
    TextView tvAddressText;
    
    /**
     * Social feed JSON parsed into a map; an empty map means no feed button is shown.
     */
    HashMap<String, Object> feed_args = null;
    /**
     * Configuration trees read from the intent's legacy_args and controller_args JSON, with
     * detail_context as the nested section that holds the widget styles and the build parameters
     * for the rating, social feed, Instagram and related contents buttons.
     */
    LinkedTreeMap<String, Object> legacy_args = null, controller_args = null, detail_context = null, rating_widget_styles = null, rating_control_build_params = null,
			social_feed_build_params = null, social_feed_instagram_build_params = null, related_contents_params = null;
    /**
     * Navigation instance ids for the rating form and the rating list, plus the Instagram screen
     * name found in social_accounts; an empty string means not set.
     */
    String rating_container_id = "", rating_listings_container_id = "", instagram_account = "";
	
    /**
     * View of the map fragment; it stays null when the coordinates are empty or the fragment
     * lookup fails.
     */
    View mapView = null;

    /**
     * Marker placed on the map; the scroll view touch listener hides its info window.
     */
    private Marker mMarker;
    /**
     * When true, tapping a form button while the session has no token opens login instead of the
     * form.
     */
    boolean formRequiresLogin = false;
	
    /**
     * True when lat or lng is missing or both are the same zero text; for example "0" and "0"
     * counts as empty, while "0" and "0.0" does not. When true, the route button and the map are
     * hidden.
     */
    private boolean latLngEmpty = true;
	
    /**
     * Box styling values computed in onCreateContentView from app settings; margin, border width
     * and radius drop to 0 when boxes are full width.
     */
    private int margin = 0;
    private int borderRadius = 0;
    private int borderWidth = 0;
    private int titleColor = 0;
    private int subTitleColor = 0;
    private int textColor = 0;
    private int boxBorderColor = 0;
    /**
     * 0 when the box border colour setting is "clear", otherwise 255, so a clear border is drawn
     * fully transparent.
     */
    private int borderAlpha = 0;
    private int imageBorderColor = 0;
    private int boxBgColor = 0;
    private int labelColor = 0;
    /**
     * Box background alpha from 0 to 255, derived from a 0 to 1 setting: 0.8 gives
     * Math.round(204.0) = 204.
     */
    private int alpha = 0;

    /**
     * Set when the intent or detail_context carries feed or related contents build parameters;
     * these decide whether those buttons are built.
     */
    private boolean has_social_feed_build_params = false;
    private boolean has_related_contents_params = false; 

    /**
     * Resolves the item id, seeds detailMap from the intent, sets the layout, then either starts a
     * network load or falls back to cached data before building the content.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All intent extras as a map; they seed detailMap and may also hold the id.
        HashMap<String, Object> extras = Utils.getBundleValues(getIntent());

        // context_args arrives as a JSON string extra; if it is missing or does not parse, the
        // empty map stays and the id lookup falls through to the next source.
        HashMap<String, Object> context_args = new HashMap<String, Object>();
        try {
            String str = extras.get("context_args").toString();
            context_args = (HashMap<String, Object>) JSONParser.getInstance().parse(str, HashMap.class);
            HashMapUtils.printObjectMap(context_args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
        	// The id comes from the first source that has it: the extras map, a string intent
        	// extra, then context_args. It is null when none of them has it or a lookup throws.
        	if (extras.containsKey("uniqueid")) {
        		poi_uniqueid = extras.get("uniqueid").toString();
        	} else if (getIntent().hasExtra("uniqueid"))
        		poi_uniqueid = getIntent().getStringExtra("uniqueid");
            else if (context_args != null && context_args.containsKey("uniqueid"))
                poi_uniqueid = context_args.get("uniqueid").toString();
            else
                poi_uniqueid = null;
        } catch (Exception e) {
            poi_uniqueid = null;
        }

        // A uniqueid inside the controller_args JSON takes priority over every earlier source; the
        // parsed map is held in a local, so the controller_args field is not set here. Any failure
        // leaves the earlier id unchanged.
        try {
                String str = Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
                LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(str, LinkedTreeMap.class);
                poi_uniqueid = controller_args.get("uniqueid").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.onChannel(Channel.DEBUG, "# POI_UNIQUEID : " + poi_uniqueid);
        // Resetting to null makes updateDetailMap start from a fresh map; context_args is applied
        // second, so it overrides duplicate keys from the extras. For example, extras with name
        // "A" and context_args with name "B" leave name = "B".
        detailMap = null;
        updateDetailMap(extras);
        updateDetailMap(context_args);
        Logger.onChannel(Channel.DEBUG, "# SIZE OF DETAIL MAP : " + detailMap.size());
        /* LOAD CUSTOM BG */
        if (IPConstants.app_settings.containsKey("app_custom_locations_bg"))
            bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);        
        
        // Inflates the detail layout into the scroll container; the returned view is kept in
        // detailView for later lookups.
        detailView = setContentView(R.layout.location_detail_view_layout2, R.id.location_main_scroll_container);
        
        /* START THE ASYNCTASK */
        setScrollView();
        // Offline, or with no id, no request is made; with no id nothing further is built, and the
        // screen keeps only the layout.
        if (!haveNetConnection() || poi_uniqueid == null) {
        	Logger.onChannel(Channel.DEBUG, "# NOT CONNECTED");
        	if (poi_uniqueid != null) {
                showProgressDialog();
                mScrollView.setVisibility(View.GONE);
        		// A map with four or fewer entries is replaced by the stored database row for this
        		// id, if one exists. A larger map is used as it is, and its comments, rating and
        		// social feed strings are parsed here because no background task will parse them.
        		if (detailMap == null || detailMap.size() <= 4) {
                    Logger.onChannel(Channel.DEBUG, "# I HAVE NOT A DETAIL MAP OBJECT");
        			Cursor detail = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_POI, poi_uniqueid);
        			if (detail.getCount() > 0) {
        				detail.moveToFirst();
        				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> ctl = converter(detail);
        				detailMap = new ConcurrentHashMap<String, String>();
        				productMap = new ConcurrentHashMap<String, String>();
        				// If the converter yields no rows, detailMap stays as the new empty map,
        				// so the content is built from empty fields.
        				if (ctl != null && ctl.size() > 0)
        					detailMap = ctl.get(0);
        			}
        			// The cursor is passed to Utils.manageCursor after the row has been copied
        			// out.
        			Utils.manageCursor(detail);
        		} else {
        			getComments(detailMap.get("comments"));
    				String rating = detailMap.get("rating");
    				String social_feed = detailMap.get("social_feed");
    				ratings = getRatings(rating);
    				social_feeds = getFeeds(social_feed);
        		}
        		// Content is built at once on the main thread because the offline path has no task
        		// to call onCreateContentView later.
        		mScrollView.setVisibility(View.VISIBLE);
	            onCreateContentView();
        	}
        } else {
            Logger.onChannel(Channel.DEBUG, "# CONNECTED");
	        // The scroll view stays hidden until POIDetailTask's onPostExecute builds the content
	        // and makes it visible.
	        showProgressDialog();
	        mScrollView.setVisibility(View.GONE);
            // The request URL is stored in preferences under detail_view_url before the task runs.
            poiDetailTask = new POIDetailTask(poi_uniqueid, true);
            String url = poiDetailTask.setupRequest();
            mAppPreference.putString("detail_view_url", url);
            poiDetailTask.run(url);
        }

        /* SET LAYOUT BACKGROUND */
        if (findViewById(R.id.location_main_scroll_container) != null) {
            // The scroll container background uses the app_std_detail_scrollview_bg_color setting,
            // applied after the content is set.
            findViewById(R.id.location_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
    }

    /**
     * Loads the item from the detail endpoint, fills detailMap and productMap, parses the
     * comments, ratings and feeds, stores the data in the local database, and then triggers the
     * content build.
     */
    private class POIDetailTask extends AsyncTask {

        private String locationUniqueId;

        /**
         * The showLoading argument is accepted but not read; the super call always passes false.
         */
        POIDetailTask(String locationUniqueId, boolean showLoading) {
            super(POIDetailActivity.this.getActivity(), false);
            this.locationUniqueId = locationUniqueId;
        }

        /**
         * Left empty because the result is handled through the activity fields, not a result list.
         */
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {}

        /**
         * The request URL arrives in params[0]; this method builds the data state that
         * onPostExecute renders.
         */
        @Override
        protected Void doInBackground(String... params) {

            // the request url carries the session token, which is masked before logging
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + String.valueOf(params[0]).replaceAll("&token=[^&]*", "&token=***"));
            // Both maps are replaced with fresh ones before filling, so values from the intent
            // seed are discarded once a response has been parsed. Only the first entries of the
            // data and products arrays are used.
            MultiProductObject data = null;
            try {
                data = POIDetailActivity.this.parseJSONWithMultiProducts(queryRESTurl(POIDetailActivity.this.getActivity(), params[0], POIDetailActivity.this.offlineBody, POIDetailActivity.this.loadingDialog));
                POIDetailActivity.this.detailMap = new ConcurrentHashMap<String, String>();
                POIDetailActivity.this.productMap = new ConcurrentHashMap<String, String>();
                if ((data != null) && (data.getDataArray().size() > 0)) {
                    try {
                        // An empty products array makes get(0) throw after detailMap is already
                        // filled; the catch keeps the detail data.
                        POIDetailActivity.this.detailMap.putAll(data.getDataArray().get(0));
                        POIDetailActivity.this.productMap.putAll(data.getProductsArray().get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
                try {
                    // If the request or parsing throws, detailMap is rebuilt from the intent
                    // extras alone, so the screen can still show what the caller passed.
                    POIDetailActivity.this.detailMap = null;
                    POIDetailActivity.this.updateDetailMap(Utils.getBundleValues(POIDetailActivity.this.getIntent()));
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
            try {
                // Comments, rating and social feed are taken from whichever map is now current,
                // fetched or rebuilt.
                POIDetailActivity.this.getComments(POIDetailActivity.this.detailMap.get("comments"));
                final String rating = POIDetailActivity.this.detailMap.get("rating");
                final String social_feed = POIDetailActivity.this.detailMap.get("social_feed");
                POIDetailActivity.this.ratings = POIDetailActivity.this.getRatings(rating);
    			POIDetailActivity.this.social_feeds = POIDetailActivity.this.getFeeds(social_feed);
                // Only a fetched response is written to the database under app_points_of_interest
                // together with the gallery images; this is the row the offline path reads back
                // later.
                if (data != null) {
                    POIDetailActivity.this.mDatabaseHelper.createOrUpdate(data.getDataArray(), POIDetailActivity.this.mGalleryImages, "app_points_of_interest", "yes");
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // Any failure while parsing the secondary data reports the "nodata" case through
                // handleExceptions.
                POIDetailActivity.this.handleExceptions(POIDetailActivity.this.offlineBody, POIDetailActivity.this.loadingDialog, "nodata");
            }
            return null;
        }

        /**
         * Builds the content and then reveals the scroll view that onCreate hid.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            POIDetailActivity.this.onCreateContentView();
            POIDetailActivity.this.mScrollView.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the detail request: the base URL for "getpoi" plus the item id, default currency
         * and app_version=2. For id 42 and currency EUR the tail is
         * "&uniqid=42&currency=EUR&app_version=2". A session token is appended as &token= only
         * when the session has one.
         */
        @Override
        public String setupRequest() {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getBaseUrl("getpoi")).append("&uniqid=").append(locationUniqueId).append("&currency=").append(POIDetailActivity.this.getDefCurrency()).append("&app_version=2")
                    .append(MIAAuthenticationService.getInstance().session.hasToken() ? "&token=" + MIAAuthenticationService.getInstance().session.getToken() : "");
            return stringBuilder.toString();
        }
    }
    
    /**
     * Cancels a pending detail request so it does not act on this activity after destruction.
     */
    @Override
    protected void onDestroy() {
    	if (poiDetailTask != null) poiDetailTask.cancel(true);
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
     * Merges a map of extras into detailMap, creating detailMap and productMap if they are null.
     * Each value is stored as its toString(), and null values become "", because ConcurrentHashMap
     * rejects null values. Later calls overwrite earlier keys.
     */
    private void updateDetailMap (HashMap<String, Object> detailMap_) {
        
        if (detailMap == null) {
            this.detailMap = new ConcurrentHashMap<String, String>();
        }
        if (productMap == null) {
            this.productMap = new ConcurrentHashMap<String, String>();
        }
        
        // A null or empty source leaves the maps unchanged apart from their creation.
        if (detailMap_ != null && detailMap_.size() > 0) {
            for (Map.Entry<String, Object> m : detailMap_.entrySet()) {
                if (this.detailMap.containsKey(m.getKey()))
                    this.detailMap.remove(m.getKey());
                this.detailMap.put(m.getKey() , m.getValue() != null ? m.getValue().toString() : "");
                Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + m.getKey() + ", " + m.getValue() +"}");
            }
        }
        
    }
    
    /**
     * Applies a style tree to a view. Each entry's value must be a LinkedTreeMap of style
     * properties: the key "#" styles the view itself, and any other key styles the descendant
     * whose tag equals that key. Entries with a null key or value are skipped.
     */
    private void applyStylesFromLinkedTreeMap(LinkedTreeMap<String, Object> hasStyles, String tag, View view) {
    	
    	if (hasStyles != null && hasStyles.entrySet() != null) {        	
			if (hasStyles.entrySet().size() > 0) { //apply the custom styles to layout
				for (Map.Entry<String, Object> entry : hasStyles.entrySet()) {
					if (entry.getKey() != null && entry.getValue() != null) {
				    	LinkedTreeMap<String, Object> styleS = (LinkedTreeMap<String, Object>) entry.getValue();
				    	// Example tree: {"#": {...}, "title": {...}} styles the view and then its
				    	// child tagged "title".
				    	if (entry.getKey() != null && entry.getKey().compareToIgnoreCase("#") == 0) {
					    	MIAStyler.bindStyle(POIDetailActivity.this, view, 
									JSONUtils.HashMapToJSONObject(
											Utils.parseLinkedTreeMapToHashMap(styleS)
									)
								);
				    	} else { //content view apply style
				            MIAStyler.bindStyle(POIDetailActivity.this, view.findViewWithTag(entry.getKey()), 
									JSONUtils.HashMapToJSONObject(
											Utils.parseLinkedTreeMapToHashMap(styleS)
									)
								);
				    	}
					} else continue;
				}
			}
		}
    	
    }

    /**
     * Renders the whole detail screen from detailMap and the configuration trees. The
     * configuration and the styling values are resolved first, then each button section, the
     * texts, the galleries, the rating, the comments, the photo button and the map. The main try
     * reports failures as "nodata"; the progress dialog is then hidden and the scroll view shown
     * regardless.
     */
    @Override
    public void onCreateContentView() {
    	
    	// Every field read is a string from detailMap and may be null when the key is absent.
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
		final String lat = this.detailMap.get("lat");
		final String lng = this.detailMap.get("lng");
    	String last_update = this.detailMap.get("last_update");
    	final String name = this.detailMap.get("name");
    	String title = this.detailMap.get("title");
    	final String phone1 = this.detailMap.get("phone1");
    	final String phone2 = this.detailMap.get("phone2");
    	final String phone3 = this.detailMap.get("phone3");
    	rating = this.detailMap.get("rating");
    	String social_feed = this.detailMap.get("social_feed");
    	String social_accounts = this.detailMap.get("social_accounts");
        String suggestions = this.detailMap.get("suggestions");
        String text = this.detailMap.get("text");
        final String uniqueid = this.detailMap.get("uniqueid");
        String zip = this.detailMap.get("zip");
        String link_name_1 = this.detailMap.get("link_name_1");
        String link_name_2 = this.detailMap.get("link_name_2");
        // The link, url and website values go through Utils.urlBuilder before use by the share,
        // web and link buttons.
        final String link_url_1 = Utils.urlBuilder(this.detailMap.get("link_url_1"));
        	final String link_url_2 = Utils.urlBuilder(this.detailMap.get("link_url_2"));
        	String app_link_android = this.detailMap.get("app_link_android");
        	final String url = Utils.urlBuilder(this.detailMap.get("url"));
        	final String website = Utils.urlBuilder(this.detailMap.get("website"));
        
        /* POPULATE ORIGINAL INTENT WITH LOADED VALUES FROM REQUEST (DETAIL-MAP) */

        Utils.copyBundleValue("lat", lat, getIntent());
        // The loaded values are copied back into the activity's intent; the add-to-favorites
        // action later serialises the intent extras, so this copy is what makes the full item
        // available there.
        Utils.copyBundleValue("lng", lng, getIntent());
    	Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());
        
        // Every detailMap entry is copied into the intent, overwriting extras with the same key.
        for (Map.Entry<String, String> m : detailMap.entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " +m.getKey() + ", " + m.getValue());
            Utils.copyBundleValue(m.getKey(), m.getValue(), getIntent());
        }
        
        // Only logs the resulting intent extras.
        for (Map.Entry<String, Object> m : Utils.getBundleValues(this).entrySet()) {
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " +m.getKey() + ", " + m.getValue());
        }

        // legacy_args is parsed from the intent's JSON string only when not already set; a parse
        // failure leaves an empty map.
        try {
            if (legacy_args == null)
    	        legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
	    } catch (Exception e) {
	        e.printStackTrace();
	        legacy_args = new LinkedTreeMap<String, Object>();
	    }
        
        // Runs only when the legacy_args parse returned null without throwing; it then takes
        // legacy_args from inside controller_args. On failure both become empty maps.
        try {
            if (legacy_args == null) {
                controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
            	legacy_args = (LinkedTreeMap<String, Object>) controller_args.get("legacy_args");
            }
        } catch (Exception e) {
            e.printStackTrace();
            controller_args = new LinkedTreeMap<String, Object>();
            legacy_args = new LinkedTreeMap<String, Object>();
        }

        // detail_context and its rating_widget_styles are read by cast; a non-map value throws and
        // resets both to empty maps.
        try {
    	    detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
    	    rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");
	    } catch (Exception e) {
	        e.printStackTrace();
	        detail_context = new LinkedTreeMap<String, Object>();
	        rating_widget_styles = new LinkedTreeMap<String, Object>();
	    }

	    // A missing key yields null without throwing, so both are defaulted to empty maps here.
	    if (detail_context == null) detail_context = new LinkedTreeMap<String, Object>();
	    if (rating_widget_styles == null) rating_widget_styles = new LinkedTreeMap<String, Object>();
	    
	    try {
	    	// A button section counts as configured if either the intent or detail_context carries
	    	// its params key.
	    	has_social_feed_build_params = (Utils.hasBundleValue(getIntent(), "social_feed_build_params") || detail_context.containsKey("social_feed_build_params"));
	    	has_related_contents_params = (Utils.hasBundleValue(getIntent(), "related_contents_params") || detail_context.containsKey("related_contents_params"));
	    	
	    	if (detail_context.containsKey("social_feed_build_params"))
	    		social_feed_build_params = (LinkedTreeMap<String, Object>) detail_context.get("social_feed_build_params");
	    	if (detail_context.containsKey("social_feed_instagram_build_params"))
	    		social_feed_instagram_build_params = (LinkedTreeMap<String, Object>) detail_context.get("social_feed_instagram_build_params");
	    	if (detail_context.containsKey("related_contents_params"))
	    		related_contents_params = (LinkedTreeMap<String, Object>) detail_context.get("related_contents_params");
	    	
	    	if (detail_context.containsKey("rating_control_build_params"))
	    		rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
	        // Container ids prefer rating_control_build_params and fall back to detail_context; if
	        // neither has one, the id stays as it was.
	        if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_container_id")) {
            	rating_container_id = (String) rating_control_build_params.get("rating_container_id");
            } else if (detail_context.containsKey("rating_container_id")) {
            	rating_container_id = (String) detail_context.get("rating_container_id");
            }
	        if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_listings_container_id")) {
            	rating_listings_container_id = (String) rating_control_build_params.get("rating_listings_container_id");
            } else if (detail_context.containsKey("rating_listings_container_id")) {
            	rating_listings_container_id = (String) detail_context.get("rating_listings_container_id");
            }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	rating_container_id = "";
	    	rating_listings_container_id = "";
	    	rating_control_build_params = new LinkedTreeMap<String, Object>();
	    	social_feed_build_params = new LinkedTreeMap<String, Object>();
	    	social_feed_instagram_build_params = new LinkedTreeMap<String, Object>();
	    	related_contents_params = new LinkedTreeMap<String, Object>();
	    }

	    // Null guards so the later code can call methods on these maps and strings directly.
	    if (controller_args == null) controller_args = new LinkedTreeMap<String, Object>();
	    if (legacy_args == null) legacy_args = new LinkedTreeMap<String, Object>();
	    if (detail_context == null) detail_context = new LinkedTreeMap<String, Object>();
	    if (rating_container_id == null) rating_container_id = "";
        if (rating_listings_container_id == null) rating_listings_container_id = "";
	    if (rating_control_build_params == null) rating_control_build_params = new LinkedTreeMap<String, Object>();
	    
        // form-requires-login is parsed as a float and compared with 0, so "1" or 1.0 means true
        // and "0" means false. controller_args is consulted first, then the controller_args nested
        // in detail_context.
        if (controller_args != null && controller_args.containsKey("form-requires-login")) {
            formRequiresLogin = Float.parseFloat( ""  + this.controller_args.get("form-requires-login")) > 0;
        } else if (detail_context != null && detail_context.containsKey("controller_args")) {
            LinkedTreeMap<String, Object> form_controller_args = (LinkedTreeMap<String, Object>) detail_context.get("controller_args");
            if (form_controller_args != null && form_controller_args.containsKey("form-requires-login"))
                formRequiresLogin = Float.parseFloat( ""  + form_controller_args.get("form-requires-login")) > 0;
        }
	    
	    // The object store keeps the last non-empty rating styles and build params. A detail
	    // screen whose configuration lacks them reuses the stored ones, and a configuration that
	    // has them overwrites the store.
	    ObjectStore storage = new ObjectStore(POIDetailActivity.this);
        
        if (rating_widget_styles != null && rating_widget_styles.size() > 0) {
            storage.storeMap("rating_widget_styles", HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles));
        } else {
            Map<String, Object> storedStyles = storage.getMap("rating_widget_styles", String.class, Object.class);
            if (storedStyles != null)
                rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) storage.getMap("rating_widget_styles", String.class, Object.class));
        }

        if (rating_control_build_params != null && rating_control_build_params.size() > 0) {
            storage.storeMap("rating_control_build_params", HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params));
        } else  {
            Map<String, Object> storedParams = storage.getMap("rating_control_build_params", String.class, Object.class);
            if (storedParams != null)
                rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) storage.getMap("rating_control_build_params", String.class, Object.class));
        }
        
        // The item name is shown in the nav bar in the navbar icon colour when the logo setting is
        // absent or equals "NO", ignoring case.
        final int color_text = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || (IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0))
            ableNavText(name, color_text);
	    
        // The bottom pad view id is assigned before the superclass content setup is invoked.
        this.scrollViewBottomPadResId = R.id.buy_now_view_pad;
        super.onCreateContentView();
        try {
            final Activity activity = getActivity();
            // The GPS tracker is created with the activity before the route button needs a
            // position.
            gps = new GPSTracker(activity);
            /* INITIALIZE STYLES AND COLORS */
            margin = 10;
            borderWidth = 2;
            borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

            /* CHECK WHETHER THE BOXES SHOULD BE SHOWED BORDER-FULL_WIDTH */
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
            	margin = 0;
                borderWidth = 0;
                borderRadius = 0;
            }

            /* INIT COLORS */
            titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
            // A colour setting equal to "clear", ignoring case, gives 0, a fully transparent
            // colour; any other value is parsed with ColorParser.
            subTitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
            textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
            boxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            borderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
            imageBorderColor = IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_img_border_color"));
            boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
            labelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
            alpha = Math.round((Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255));
            /* INIT DRAWABLES */
            final BitmapDrawable labelImage = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_marker_svc_ico"), getActivity());
            /* INIT THE VIEWS */
            latLngEmpty = Utils.isEmpty(lat) || Utils.isEmpty(lng)
            	|| (lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0"));
            // Both containers are set to full width with wrap-content height and receive separate
            // shaped backgrounds built from the same styling values.
            final RelativeLayout detail_container = (RelativeLayout) findViewById(R.id.detail_container);
            detail_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            final LinearLayout text_container = (LinearLayout) findViewById(R.id.text_container);
            text_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            /* INIT GRADIENT DRAWABLES */
            GradientDrawable boxGdShaped = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
            GradientDrawable boxGdShapedText = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
            detail_container.setBackgroundDrawable(boxGdShaped);
            text_container.setBackgroundDrawable(boxGdShapedText);
            
            // The share button is always shown; its click builds the share payload from the
            // current item.
            final LinearLayout shareBtnLayout = (LinearLayout) findViewById(R.id.share_button);
            shareBtnLayout.setVisibility(View.VISIBLE);
            this.shareBtn = new ClickableLayout(getActivity(), "share");
            this.shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
            this.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
	                    // The share URL is the first non-null of url, link_url_1, link_url_2 and
	                    // website, else app_link_android; the title is the first non-null of name,
	                    // title and link_name_1, else link_name_2.
	                    String mShareUrl = url != null ? url : link_url_1 != null ? link_url_1 : link_url_2 != null ? link_url_2 : website != null ? website : app_link_android;
	                    String mTitle = name != null ? name : title != null ? title : link_name_1 != null ? link_name_1 : link_name_2;
	                    // Optional keys are added only when their value is non-null; sectionId is
	                    // always "poi", and contentId is put even when the id is null.
	                    HashMap<String, Object> extra_info = new HashMap<String, Object>();
	                    if (uniqueid != null)
	                        extra_info.put("Id", uniqueid);
	                    if (mShareUrl != null)
	                        extra_info.put("Url", mShareUrl);
	                    if (mTitle != null)
	                        extra_info.put("Title", mTitle);
	                    if (address != null)
	                        extra_info.put("Description", address);
	                    if (image != null)
	                        extra_info.put("Image", image);
	                    if (adMap != null)
	                    	extra_info.put("adMap", adMap);
	                    extra_info.put("sectionId", "poi");
	                    extra_info.put("contentId", uniqueid);
	                    sharePanel = new SharePanel(POIDetailActivity.this);
	                    sharePanel.updateContents(extra_info);
	                    sharePanel.open();
                }
            });
            shareBtnLayout.removeAllViews();
            shareBtnLayout.addView(this.shareBtn);

            // The contacts row is cleared and then gets one button per non-empty contact value, in
            // order: phone1, phone3, email, website, then phone2.
            final LinearLayout contactBtnLayout = (LinearLayout) findViewById(R.id.contacts_button);
            contactBtnLayout.removeAllViews();
            
            if (!Utils.isEmpty(phone1)) {
                this.phoneBtn = new ClickableLayout(getActivity(), "call");
                this.phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone1);
                this.phoneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	Utils.callPhone(POIDetailActivity.this, phone1);
                    }
                });
                contactBtnLayout.addView(this.phoneBtn);
            }
            
            if (!Utils.isEmpty(phone3)) {
                this.phoneBtn3 = new ClickableLayout(getActivity(), "call");
                this.phoneBtn3.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone3);
                this.phoneBtn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	Utils.callPhone(POIDetailActivity.this, phone3);
                    }
                });
                contactBtnLayout.addView(this.phoneBtn3);
            }

            // The email button starts an ACTION_SENDTO intent with a mailto: URI; when no app can
            // handle it, the ActivityNotFoundException is caught and nothing opens.
            if (!Utils.isEmpty(email1)) {
                this.emailBtn = new ClickableLayout(getActivity(), "email");
                this.emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));
                this.emailBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent emailIntent = null;
                        try {
                            emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + email1));
                            Utils.copyBundleValue("isChild", true, emailIntent);
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            // no activity available to send the email
                            e.printStackTrace();
                        }
                    }
                });
                contactBtnLayout.addView(this.emailBtn);
            }
            
            // The website opens in the web view activity resolved by name from the controller
            // factory, with the URL passed as the "url" extra.
            if (!Utils.isEmpty(website)) {
	            this.webBtn = new ClickableLayout(getActivity(), "web");
	            this.webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
	            this.webBtn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
                		try {
                            final Class<?> webviewCls = Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity");
                            final Intent i = new Intent(POIDetailActivity.this, webviewCls);
                            Utils.copyBundleValue("isChild", true, i);
                            Utils.copyBundleValue("url", website, i);
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
	                }
	            });
	            contactBtnLayout.addView(this.webBtn);
            }
            
            // phone2 is not dialled; it is handed to SkypeHelper.initiateSkypeUri instead.
            if (!Utils.isEmpty(phone2)) {
	            final ClickableLayout skypeBtn = new ClickableLayout(getActivity(), "skype");
	            skypeBtn.setTexts(IPConstants.getKeySafely("icon_skype"), R.string.std_link_skype);
	            skypeBtn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	SkypeHelper.initiateSkypeUri(getActivity(), phone2);
	                }
	            });
	            contactBtnLayout.addView(skypeBtn);
            }
            
            /* BOOK NOW BUTTON */
            
            final LinearLayout formLayout = (LinearLayout) detailView.findViewById(R.id.form_page_button);
            // The form row is rebuilt from mForms, with one button per distinct request type and
            // section pair.
            formLayout.removeAllViews();
            LinearLayout.LayoutParams formLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            formLayoutParams.setMargins(margin, 0, margin, 5);
            
            // Buttons drawn so far; the form map list is scanned against it so duplicates are
            // skipped.
            java.util.List<ConcurrentHashMap<String, String>> alreadyDrawnButtons = new ArrayList<ConcurrentHashMap<String, String>>();
	            int alreadyHave = 0;
	        ClickableLayout bookBtnContainer = null;
	        
		        for (final ConcurrentHashMap<String, String> formMap : mForms) {
		            
		        	alreadyHave = 0;
		        	
		            // A form duplicates a drawn one when request_section and request_type both
		            // match, ignoring case. For example, two forms with section "poi" and type
		            // "booking" yield a single button.
		            for (ConcurrentHashMap<String, String> btn : alreadyDrawnButtons) {
                        if (formMap.get("request_section").equalsIgnoreCase(btn.get("request_section")) && formMap.get("request_type").equalsIgnoreCase(btn.get("request_type")))
                            alreadyHave = 1;
                    }
                    
		        	if (alreadyHave == 0) {
		        		
		        		// The label is the trimmed button_name, or the book_now string when it is
		        		// empty.
		        		final String buttonName = Utils.isEmpty(formMap.get("button_name")) ? getString(R.string.book_now) : formMap.get("button_name").trim();
		        		bookBtnContainer = new ClickableLayout(getActivity(), "form");
                        bookBtnContainer.setTexts(IPConstants.getKeySafely("icon_list_ul"), buttonName);
	                    formLayout.addView(bookBtnContainer);
	                    bookBtnContainer.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View view) {
	                            switchActivity(formMap);
	                        }
	                    });
		                alreadyDrawnButtons.add(formMap);
		                
		        	}
		        	
		        }
		        
		        // The row is shown whenever mForms has entries; bookBtnContainer refers only to
		        // the last button drawn.
		        if (mForms != null && mForms.size() > 0) {
		        	formLayout.setVisibility(View.VISIBLE);
		        	if (bookBtnContainer != null) bookBtnContainer.setVisibility(View.VISIBLE);
		        } else {
		        	formLayout.setVisibility(View.GONE);
		        	if (bookBtnContainer != null) bookBtnContainer.setVisibility(View.GONE);
		        }
		    
            // The add-to-favorites button appears only if the item is not yet stored as a "poi"
            // favorite and the intent has no from_favorite extra.
            final LinearLayout favoritesBtnLayout = (LinearLayout) findViewById(R.id.add_to_favorites_button);
            favoritesBtnLayout.removeAllViews();
            if ((!mDatabaseHelper.isFavoriteExist(uniqueid, "poi")) && (!Utils.hasBundleValue(getIntent(),"from_favorite"))) {
                this.addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
                this.addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                this.addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The favorite is stored from the intent extras as JSON, which is why
                            // the detail values were copied into the intent earlier; a false
                            // result means it already existed.
                            if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(POIDetailActivity.this.getIntent())), "poi")) {
                                addedToFavToast();
                            } else {
                                existedInFavToast();
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                favoritesBtnLayout.addView(this.addFavouriteBtn);
            }

            // add a link button for link_name_1 and link_url_1
            if (link_name_1 != null && link_url_1 != null) {
                // The link label is looked up as a string resource named by link_name_1 in lower
                // case and trimmed, so "Menu" looks up "menu". If no such resource exists,
                // getIdentifier returns 0, getString throws, and the raw name stays.
                final ClickableLayout linkFavouriteButton = new ClickableLayout(getActivity(), "favorites");
                String linkName = link_name_1;
                try {
                    linkName = getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(linkName.toLowerCase().trim(), "string", getContext().getPackageName()));
                } catch (Exception e) {
                }
                linkFavouriteButton.setTexts(IPConstants.getKeySafely("icon_globe"), linkName);
                linkFavouriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            Intent intent = new Intent(POIDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                            Utils.copyBundleValue("url", link_url_1, intent);
                            Utils.copyBundleValue("isChild", true, intent);
                            getContext().startActivity(intent);
                    }
                });
                favoritesBtnLayout.addView(linkFavouriteButton);
            }
            // Directions open a maps intent to the item's coordinates. The user's position is
            // added as the start only when getGPS returns a non-zero position.
            final ClickableLayout directionsBtnLayout = new ClickableLayout(getActivity(), "directions");
            directionsBtnLayout.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
            directionsBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        double latitude = 0;
                        double longitude = 0;
                        // getGPS returns latitude and longitude in positions 0 and 1.
                        double[] gps = getGPS();
                        latitude = gps[0];
                        longitude = gps[1];
                        final String lat_local = String.valueOf(latitude);
                    	final String lon_local = String.valueOf(longitude);
                    	// String.valueOf of a double 0 is "0.0", so a position of 0,0 matches the
                    	// empty check and the URL carries only the destination.
                    	boolean userPositionEmpty = Utils.isEmpty(lat_local) || Utils.isEmpty(lon_local)
                    		|| (lat_local.equals("0") && lon_local.equals("0")) || (lat_local.equals("0.00") && lon_local.equals("0.00")) || (lat_local.equals("0.0") && lon_local.equals("0.0"));
                        final String url = userPositionEmpty ? ("http://maps.google.com/maps?daddr=" + lat + "," + lng) :
                            ("http://maps.google.com/maps?daddr=" + lat + "," + lng + "&saddr=" + lat_local + "," + lon_local);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        Utils.copyBundleValue("isChild", true, intent);
                        startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            
            final LinearLayout routeBtnLayout = (LinearLayout) findViewById(R.id.route_button);
            routeBtnLayout.removeAllViews();
            routeBtnLayout.addView(directionsBtnLayout);
            
            // The route button is shown only when the item has usable coordinates.
            if (!latLngEmpty) {
            	routeBtnLayout.setVisibility(View.VISIBLE);
                directionsBtnLayout.setVisibility(View.VISIBLE);
            } else {
            	routeBtnLayout.setVisibility(View.GONE);
                directionsBtnLayout.setVisibility(View.GONE);
            }
            
            // The feed section is cleared and rebuilt; social_feed JSON that fails to parse leaves
            // an empty feed_args, which hides the section.
            feedContainer = (LinearLayout) findViewById(R.id.feed);
            feedContainer.removeAllViews();
            
            try {
	            JSONParser parser = JSONParser.getInstance();
	            this.feed_args = (HashMap<String, Object>) parser.parse(social_feed, HashMap.class);
	        } catch (Exception e) {
	            e.printStackTrace();
	            this.feed_args = new HashMap<String, Object>();
	        }
            
            // social_accounts is a JSON array of objects with channel and screen_name; the screen
            // name of the last entry whose channel is "instagram" becomes the Instagram account.
            if (social_accounts != null) {
            	try {
            		if (Utils.isNotEmpty(social_accounts)) {
	                	try {
		                    final JSONArray array = new JSONArray(social_accounts);
		                    for (int i = 0; i < array.length(); i++) {
		                        final JSONObject item = array.optJSONObject(i);
		                        final String channel = item.optString("channel");
		                        final String screen_name = item.optString("screen_name");
		                        if (channel.equalsIgnoreCase("instagram"))
		                        	instagram_account = screen_name;
		                    }
	                	} catch (Exception f) {
	                		f.printStackTrace();
	                	}
	                }
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            
            // The activities button needs both configured build params and a non-empty feed_args;
            // the Instagram button is added inside this branch only.
            if (has_social_feed_build_params && feed_args != null && feed_args.size() > 0) {
	            final ClickableLayout activitiesBtnLayout = new ClickableLayout(getActivity(), "activities");
	            activitiesBtnLayout.setTexts(IPConstants.getKeySafely("app_std_last_activities_ico"), R.string.std_link_social_feed);
	            activitiesBtnLayout.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    // On click, feed_id comes from feed_args and the navigation instance from
	                    // the build params, preferring android_segue_instance over segue_instance.
	                    String feed_id = feed_args.containsKey("feed_id") ? feed_args.get("feed_id").toString() : null;
	                    String android_segue_instance = null;
	                    if (social_feed_build_params.size() > 0) {
	                    	if (social_feed_build_params.containsKey("android_segue_instance"))
		                    	android_segue_instance = social_feed_build_params.get("android_segue_instance").toString();
		                    else if (social_feed_build_params.containsKey("segue_instance"))
		                    	android_segue_instance = social_feed_build_params.get("segue_instance").toString();
		                    try {
		                        // The instance id is normalised through a float to an int string,
		                        // so "12.0" becomes "12"; a null or non-numeric value keeps its
		                        // original form.
		                        android_segue_instance = "" + (int) Float.parseFloat(android_segue_instance);
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                    }
	                    }
	                    // Without both a feed id and an instance, the click hides the whole feed
	                    // section instead of navigating.
	                    if (feed_id != null && android_segue_instance != null) {
	                    	
	                    	Intent wentList = NavigationFactory.getInstance().getIntentByInstance(getContext(), android_segue_instance);
		                    
	                    	// The target gets the feed id, the isChild flag and a feed list URL
	                    	// built from the user_id resource, the item id and the locale
	                    	// language.
	                    	Utils.copyBundleValue("feed_id", feed_id, wentList);
	                    	wentList.putExtra("isChild", true);
		                    wentList.putExtra("url", "http://content.example/html/socialfeed/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=poi&contentid=" + POIDetailActivity.this.poi_uniqueid + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&platform=android&client=web");
		                    Utils.copyBundleValue("isChild", true, wentList);
		                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), wentList);
		                    
	                    } else {
	                        feedContainer.setVisibility(View.GONE);
	                    }
	                }
	            });
	            feedContainer.addView(activitiesBtnLayout);
	            if (instagram_account != null && Utils.isNotEmpty(instagram_account)) {
	                final ClickableLayout activitiesInstagramBtnLayout = new ClickableLayout(getActivity(), "activities_instagram");
	                activitiesInstagramBtnLayout.setTexts(IPConstants.getKeySafely("app_std_instagram_ico"), R.string.std_link_instagram);
	                activitiesInstagramBtnLayout.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	                        String android_segue_instance = null;
	                        // The Instagram target instance is resolved like the feed one, and the
	                        // target receives the profile URL built from the screen name.
	                        if (social_feed_instagram_build_params.size() > 0) {
	                        	if (social_feed_instagram_build_params.containsKey("android_segue_instance"))
		                        	android_segue_instance = social_feed_instagram_build_params.get("android_segue_instance").toString();
			                    else if (social_feed_instagram_build_params.containsKey("segue_instance"))
			                    	android_segue_instance = social_feed_instagram_build_params.get("segue_instance").toString();
			                    try {
			                        android_segue_instance = "" + (int) Float.parseFloat(android_segue_instance);
			                    } catch (Exception e) {
			                        e.printStackTrace();
			                    }
			                }
	                        Intent user_instagram_feed = NavigationFactory.getInstance().getIntentByInstance(getContext(), android_segue_instance);
	                        user_instagram_feed.putExtra("isChild", true);
	                        user_instagram_feed.putExtra("url", "https://instagram.com/" + instagram_account);
	                        Utils.copyBundleValue("isChild", true, user_instagram_feed);
	                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), user_instagram_feed);
	                    }
	                });
	                feedContainer.addView(activitiesInstagramBtnLayout);
	            }
            } else {
            	feedContainer.setVisibility(View.GONE);
            }
	        
	        showMenuContainer = (LinearLayout) findViewById(R.id.showMenu);
	        showMenuContainer.removeAllViews();
            // The related contents button is built only when related_contents_params were
            // configured.
            if (has_related_contents_params) {
	            final ClickableLayout showMenuBtnLayout = new ClickableLayout(getActivity(), "related_contents");
	            showMenuBtnLayout.setTexts(null, R.string.std_link_show_menu);
	            showMenuBtnLayout.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    // On click, empty params yield instance "" and empty relation_type and
	                    // call_type; a params map without either instance key yields null, which
	                    // hides the section.
	                    String content_id = uniqueid;
	                    String android_segue_instance;
	                    if (related_contents_params.size() > 0) {
	                        if (related_contents_params.containsKey("android_segue_instance"))
	                            android_segue_instance = related_contents_params.get("android_segue_instance").toString();
	                        else if (related_contents_params.containsKey("segue_instance"))
	                            android_segue_instance = related_contents_params.get("segue_instance").toString();
	                        else
	                            android_segue_instance = null;
	                        try {
	                            android_segue_instance = "" + (int) Float.parseFloat(android_segue_instance);
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                    } else {
	                        android_segue_instance = "";
	                    }
	                    String relation_type = related_contents_params.size() > 0 ? ((related_contents_params.containsKey("relation_type") ? related_contents_params.get("relation_type").toString() : "")) : "";
	                    String call_type = related_contents_params.size() > 0 ? ((related_contents_params.containsKey("call_type") ? related_contents_params.get("call_type").toString() : "")) : "";
	                    if (content_id != null && android_segue_instance != null) {
	                    	
	                    	Intent curIntent = NavigationFactory.getInstance().getIntentByInstance(getContext(), android_segue_instance);
	                    	Utils.copyBundleValue("relation_id", content_id, curIntent);
	                    	Utils.copyBundleValue("relation_type", relation_type, curIntent);
	                    	curIntent.putExtra("isChild", true);
	                    	// A call_type of "controller", ignoring case, skips the "url" extra;
	                    	// otherwise a related products list URL is attached.
	                    	if (!call_type.equalsIgnoreCase("controller"))
	                    		curIntent.putExtra("url", "http://content.example/html/relatedproducts/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=poi&contentid=" + POIDetailActivity.this.poi_uniqueid + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&platform=android&client=web");
	                    	Utils.copyBundleValue("isChild", true, curIntent);
	                    	NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), curIntent);
	                    	
	                    } else {
	                        showMenuContainer.setVisibility(View.GONE);
	                    }
	                }
	            });
	            showMenuContainer.addView(showMenuBtnLayout);
            } else {
            	showMenuContainer.setVisibility(View.GONE);
            }

            // Title, subtitle and city take the styled title, subtitle and label colours computed
            // above.
            final TextView detailNameTextView = (TextView) detailView.findViewById(R.id.name);
            detailNameTextView.setTextColor(titleColor);
            final TextView detailSubtitle = (TextView) findViewById(R.id.subtitle);
            detailSubtitle.setTextColor(subTitleColor);
            final TextView detailCity = (TextView) findViewById(R.id.city);
            detailCity.setTextColor(labelColor);
            ImageView detail_icon_1 = (ImageView) detailView.findViewById(R.id.detail_icon_1);
            AwesomeTextView detail_tvicon_1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
            // The city row shows the label bitmap when hasLabelImage is true; otherwise it shows a
            // font icon in detailViewLabelColor at size 12.
            if (hasLabelImage) {
                detail_icon_1.setImageDrawable(labelImage);
                detail_icon_1.setVisibility(View.VISIBLE);
                detail_tvicon_1.setVisibility(View.GONE);
            } else {
            	detail_icon_1.setVisibility(View.GONE);
                detail_tvicon_1.setVisibility(View.VISIBLE);
                detail_tvicon_1.setIcon(IPConstants.getKeySafely("icon_marker_location"));
                detail_tvicon_1.setIconColor(detailViewLabelColor);
                detail_tvicon_1.setIconSize(12);
            }
            final MIAWebView detailIntroTextView = (MIAWebView) detailView.findViewById(R.id.text);
            // The description HTML is loaded into the web view with a style prefix; a missing text
            // value becomes "".
            String content = detailMap.get("text") == null ? "" : detailMap.get("text");

            String font = "";
            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
                // When a text font is set, a @font-face rule loads that .ttf from the fonts
                // directory and sets the body font size in px from app_std_text_box_size.
                font = "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
            }

            // A FontAwesome @font-face rule from the app assets is always prepended.
            font += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
            content = font + content;

            detailIntroTextView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            
            tvAddressText = (TextView) findViewById(R.id.address);
            tvAddressText.setTextColor(titleColor);
            // The address line is the upper-cased address and city joined by ", "; for example
            // "Main St" and "Rome" give "MAIN ST, ROME". Either part is omitted when empty.
            String addressText = "";
            if (address != null && Utils.isNotEmpty(address)) {
                addressText += address.toUpperCase();
            }
            if (city != null && Utils.isNotEmpty(city)) {
                if (addressText.length() > 0) addressText += ", ";
                addressText += city.toUpperCase();
            }
            tvAddressText.setText(addressText);

            detailNameTextView.setText(name);
            detailSubtitle.setText(address != null ? address.toUpperCase() : "");
            detailCity.setText(city != null ? city.toUpperCase() : "");

            // A city of null or one character hides the city text and both icon views.
            if (city == null || city.length() <= 1) {
                detailCity.setVisibility(View.GONE);
                detail_tvicon_1.setVisibility(View.GONE);
                detail_icon_1.setVisibility(View.GONE);
            }

            // The title is upper-cased only when app_std_title_table_uppercase is "yes".
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
                detailNameTextView.setText(name != null ? name.toUpperCase() : "");
            }

            // Each optional font and size setting is applied only when its key exists in app
            // settings.
            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
                String fontName = IPConstants.getKeySafely("app_std_title_box_font_android");
                Typeface titleFont = FontManager.getInstance(mContext).getFont(fontName);
                detailNameTextView.setTypeface(titleFont);
                tvAddressText.setTypeface(titleFont);
            }
            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                detailNameTextView.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
            }
            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
                String fontName = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
                Typeface subtitleFont = FontManager.getInstance(mContext).getFont(fontName);
                detailSubtitle.setTypeface(subtitleFont);
            }
            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
                detailSubtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
            }
            if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
                String fontName = IPConstants.getKeySafely("app_std_label_box_font_android");
                Typeface labelFont = FontManager.getInstance(mContext).getFont(fontName);
                detailCity.setTypeface(labelFont);
            }
            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
                String fontName = IPConstants.getKeySafely("app_std_text_box_font_android");
                Typeface textFont = FontManager.getInstance(mContext).getFont(fontName);
            }
            if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
                tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
            }
            // The text box is hidden only for an empty string; a null text leaves it visible.
            if (text != null && text.length() == 0) {
                text_container.setVisibility(View.GONE);
            }

            // The main image is passed to loadImageGallery along with an empty second argument.
            loadImageGallery(POIDetailActivity.this, image, "");

        } catch (final Exception e) {
            e.printStackTrace();
            // Any failure in the main build reports the "nodata" case; the steps below still run.
            handleExceptions(offlineBody, loadingDialog, "nodata");
        }

        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);
        
        try {
            // The bottom video gallery appears only with entries; the adapter is created once and
            // later only notified of changes.
            if (mVideoGallerys != null) {
                if (mVideoGallerys.size() > 0){
                    if (findViewById(R.id.bottom_video_gallery_container) != null)
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    if (findViewById(R.id.pic) != null)
                        findViewById(R.id.pic).setVisibility(View.VISIBLE);

                    HackyViewPager vpager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
                    if (vpager != null && vpager.getAdapter()== null){
                        vpager.setAdapter(new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), this.mVideoGallerys));
                    } else {
                        vpager.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    if (findViewById(R.id.bottom_video_gallery_container) != null)
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
                }
            } else {
                if (findViewById(R.id.bottom_video_gallery_container) != null)
                    findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
            // The user photo gallery is hidden when photo is null or empty.
            if (photo == null || photo.length == 0) {
                userPhotoGallery.setVisibility(View.GONE);
            } else {
                userPhotoGallery.setVisibility(View.VISIBLE);
                userPhotoGallery.loadPhotos(POIDetailActivity.this, photo, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The rating block is built from the rating field, which the task or the offline path has
        // set by now.
        updateRatingView();
    	
    	hideProgressDialog();
        // The comments view is configured for section "poi", instance "0" and this item id before
        // init() runs.
        UserCommentsView commentsView = (UserCommentsView) findViewById(R.id.comments);
        commentsView.setActivity(POIDetailActivity.this);
        commentsView.setContent_id(poi_uniqueid);
        commentsView.setSection_id("poi");
        commentsView.setInstance("0");
        commentsView.setUser_id(getResources().getString(R.string.user_id));
        commentsView.init();
        // Both the view click and a comment click open the full comments screen, titled with the
        // item's title.
        commentsView.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "poi");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });
        commentsView.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(mContext, UserCommentsActivity.class);
                intent.putExtra(UserCommentsActivity.SECTION_ID, "poi");
                intent.putExtra(UserCommentsActivity.CONTENT_ID, poi_uniqueid);
                intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, intent);
                startActivity(intent);
            }
        });
        // The comments list used here is the inherited comments field.
        commentsView.setComments(comments);
        /* TAKE PICTURE */
        try {
	    	// The photo button is rebuilt each time; it is shown only when detailMap has a
	    	// ugc_images key.
	    	final LinearLayout photoBtnLayout = (LinearLayout) findViewById(R.id.take_photo_button);
	    	if (photoBtnLayout != null) photoBtnLayout.removeAllViews();
	    	final ClickableLayout peBtnLayout = new ClickableLayout(getActivity(), "photos");
	        peBtnLayout.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);
	        peBtnLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	
	            	// Uploading needs a session token; without one the login screen opens if
	            	// NavigationFactory returns a login intent.
	            	if (MIAAuthenticationService.getInstance().session.hasToken()) {
	            	
		            	takePhoto(POIDetailActivity.this.poi_uniqueid, "poi", imagePicker, new OnUploadListener() {
							
							@Override
							public void onUploadSuccessful() {
								 hideProgressDialog();
								 // After a successful upload the detail request is re-created and
								 // run, so the new photo appears in the reloaded content.
								 POIDetailActivity.this.poiDetailTask = new POIDetailTask(poi_uniqueid, true);
								 poiDetailTask.run(poiDetailTask.setupRequest());
							}
							
							@Override
							public void onUploadStarted() {}
							
							@Override
							public void onUploadProgressed(int uploadProgress) {}
							
							@Override
							public void onUploadFailed() {
								// A failed upload is handled the same as an upload error: the
								// dialog is hidden and an error is shown.
								onUploadError();
							}
							
							@Override
							public void onUploadError() {
								hideProgressDialog();
								showErrorDialog(getString(R.string.upload_foto_error_message));
							}
						});
			            
	            	} else {
		            	Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(POIDetailActivity.this);
		            	if (loginIntent != null) {
		            	loginIntent.putExtra("isChild", true);
						startActivity(loginIntent);
		            	}
		            }
	            	
	            }
	        });
	    	photoBtnLayout.addView(peBtnLayout);
	    	photoBtnLayout.setVisibility(detailMap.containsKey("ugc_images") ? View.VISIBLE : View.GONE);
            /* END TAKE PICTURE */
            LinearLayout map_container = (LinearLayout) findViewById(R.id.map_container);
            map_container.setBackgroundDrawable(
                    CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null)
            );
            if (!latLngEmpty) {
                try {
                	// The map fragment's view is handed to the scroll container so the scroller
                	// can handle it.
                	final NiceSupportMapFragment fm = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
                    mapView = fm.getView();
                    if (findViewById(R.id.location_main_scroll_container) != null) {
                    	((MapScroller) findViewById(R.id.location_main_scroll_container)).setMapView(mapView);
                    }
                    // Without available Google Play services the map view is hidden and the
                    // services error dialog is shown.
                    final int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                    if (statusCode != ConnectionResult.SUCCESS) {
                        try {
                            if (mapView != null) mapView.setVisibility(View.GONE);
                            GooglePlayServicesUtil.getErrorDialog(statusCode, POIDetailActivity.this, 10).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                     } else {
                    	 try {
                    		 final String addressForMarker = address;
                    		
                    		 // The map is set up asynchronously; everything below runs in the
                    		 // ready callback.
                    		 fm.getMapAsync(new OnMapReadyCallback() {
    							
    							@Override
    							public void onMapReady(GoogleMap map) {
    								
    								googleMap = map;
    								
    								if ((mapView != null) && (googleMap != null)) {
     							         final String latString = lat;
     							         final String lngString = lng;
                                   		 MapScroller mapScroller = (MapScroller) findViewById(R.id.location_main_scroll_container);
                                   		 final ImageView transparentImage = (ImageView) findViewById(R.id.transparent_image);
                                   		 // A tap on the transparent overlay image calls
                                   		 // onMapClicked with the item's coordinates.
                                   		 transparentImage.setOnClickListener(new View.OnClickListener() {
    									
    									@Override
    									public void onClick(View v) {
    										onMapClicked(lat, lng);
    									}
    									
                                   		 });
                                         // Touching the scroller shows the address label and hides
                                         // the marker's info window; returning false lets the
                                         // scroller still handle the touch.
                                         mapScroller.setOnTouchListener(new View.OnTouchListener() {
                                             @Override
                                             public boolean onTouch(View v, MotionEvent event) {
                                                 tvAddressText.setVisibility(View.VISIBLE);
                                                 if (mMarker != null) mMarker.hideInfoWindow();
                                                 return false;
                                             }
                                         });
                                         
                                         adjustBanner(mainScrolId);
                                         // The map view stays hidden while the camera, marker and
                                         // circle are configured, and is shown again at the end of
                                         // the callback.
                                         mapView.setVisibility(View.GONE);
                                         googleMap.getUiSettings().setZoomControlsEnabled(false);

                                         // Coordinates are parsed as doubles; text that is not a
                                         // number throws here, inside the callback.
                                         double latV = Double.parseDouble(latString);
                                         double lngV = Double.parseDouble(lngString);
                                         LatLng latLng = new LatLng(latV, lngV);

                                         // create marker
                                         googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                         // The marker pin is drawn at 0.75 scale, tinted with the
                                         // primary colour, and ringed by a light grey circle of
                                         // radius 25, in metres, before the camera zooms to level
                                         // 15.
                                         BitmapDrawable d = BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
                                         Bitmap originalImage = BitmapUtils.bitmapDrawableToBitmap(d);
                                         Bitmap overlay = BitmapUtils.colorBitmap(originalImage, getResources().getColor(R.color.zentetix_color_primary));
                                         MarkerOptions marker_options = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(overlay));
                                         mMarker = googleMap.addMarker(marker_options);
                                         CircleOptions circleOptions = new CircleOptions().center(latLng).radius(25);
                                         circleOptions.strokeColor(Color.LTGRAY);
                                         googleMap.addCircle(circleOptions);
                                         googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

                                         googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                                 @Override
                                                 public View getInfoWindow(Marker marker) {
                                                     // Returning null keeps the default info window
                                                     // frame, with getInfoContents supplying its inside.
                                                     return null;
                                                 }

                                                 @Override
                                                 public View getInfoContents(Marker marker) {
                                                     // The contents view is the first element of the
                                                     // array returned by inflateMarkerView for the
                                                     // address and city.
                                                     return (View) inflateMarkerView(addressForMarker, city, null, marker)[0];
                                                 }

                                             }
                                         );

                                         // A map tap makes the address label visible again if it
                                         // was hidden.
                                         googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                                             @Override
                                             public void onMapClick(LatLng arg0) {
                                                 if ((tvAddressText != null) && (tvAddressText.getVisibility() == View.GONE)) {
                                                     tvAddressText.setVisibility(View.VISIBLE);
                                                 }
                                             }
                                         });

                                         // Tapping the info window opens directions, built the
                                         // same way as the route button.
                                         googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                             @Override
                                             public void onInfoWindowClick(Marker arg0) {
                                                 try {
                                                     double latitude = 0.0;
                                                     double longitude = 0.0;
                                                     double[] gps = getGPS();
                                                     latitude = gps[0];
                                                     longitude = gps[1];
                                                     final String lat_local = String.valueOf(latitude);
                                                 	 final String lon_local = String.valueOf(longitude);
                                                 	 boolean userPositionEmpty = Utils.isEmpty(lat_local) || Utils.isEmpty(lon_local)
                                                 		|| (lat_local.equals("0") && lon_local.equals("0")) || (lat_local.equals("0.00") && lon_local.equals("0.00")) || (lat_local.equals("0.0") && lon_local.equals("0.0"));
                                                     final String url = userPositionEmpty ? ("http://maps.google.com/maps?daddr=" + latString + "," + lngString) :
    		                                            ("http://maps.google.com/maps?daddr=" + latString + "," + lngString + "&saddr=" + lat_local + "," + lon_local);
                                                     Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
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
                    	 } catch(NumberFormatException ne) {
                    		 ne.printStackTrace();
                    	 }
                     }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                map_container.setVisibility(View.GONE);
            }
    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    }

    /**
     * Opens the form for a form map, routing through login first when formRequiresLogin is set and
     * the session has no token.
     */
    private void switchActivity(ConcurrentHashMap<String, String> formMap) {
        try {
            // A SettingsManager instance is created if none exists yet.
            if (SettingsManager.getInstance() == null)
                SettingsManager.createInstance(mContext);

            // The login intent carries the form's request_type, request_section and the item id so
            // the form can be opened after login; empty values default to "booking_basic" and
            // "poi".
            if (formRequiresLogin && !MIAAuthenticationService.getInstance().session.hasToken()) {
                try {
                	final String request_type = formMap.get("request_type");
                	final String request_section = formMap.get("request_section");
                    final Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(POIDetailActivity.this);
                    // Id and isInternalLink are forwarded only when the intent has both.
                    if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
                        loginIntent.putExtra("Id", getIntent().getStringExtra("Id"));
                        loginIntent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
                    }
                    loginIntent.putExtra("fromParent", "NO");
                    loginIntent.putExtra("root_activity", "POIDetailActivity");
                    loginIntent.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
                	loginIntent.putExtra("request_section", Utils.isEmpty(request_section) ? "poi" : request_section.trim());
                	loginIntent.putExtra("request_item_id", poi_uniqueid);
                    startActivity(loginIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                startFormActivity(formMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts FormViewActivity for a form map. It does nothing when the item id is empty, mForms is
     * empty, or the form map has fewer than two entries.
     */
    private void startFormActivity(ConcurrentHashMap<String, String> formMap) {

        try {
            Log("location_uniqid : " + POIDetailActivity.this.poi_uniqueid);
            if (Utils.isNotEmpty(POIDetailActivity.this.poi_uniqueid)) {
                try {
                    final Intent intent = new Intent(POIDetailActivity.this, FormViewActivity.class);
                    Utils.copyBundleValue("isChild", true, intent);
                    if (mForms != null && mForms.size() > 0 && formMap.size() >= 2) {
                    	String requestType = formMap.get("request_type");
                    	String requestSection = formMap.get("request_section");
                    	// The form type and section are trimmed, falling back to "booking_basic"
                    	// and "poi" when empty.
                    	intent.putExtra("request_type", Utils.isEmpty(requestType) ? "booking_basic" : requestType.trim());
                    	intent.putExtra("request_section", Utils.isEmpty(requestSection) ? "poi" : requestSection.trim());
                    	intent.putExtra("request_item_id", poi_uniqueid);
                    	startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the rating block from the rating JSON: a label, a row of glyph symbols, the review
     * count and a call to action. Clicks open the rating form or the ratings list, and the block
     * is hidden when there is nothing to show.
     */
    private void updateRatingView() {
		
		Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
    	
		// The rating string is parsed into a map; null or unparsable input gives no map and hides
		// the block.
		LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
		
		Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
		
		final LinearLayout rating_comments_view = (LinearLayout) findViewById(R.id.rating_comments_view);
		// The block is drawn only when the rating map, the container and rating_widget_styles are
		// all present and non-empty.
		if (rating_map != null && rating_map.size() > 0 && rating_comments_view != null && rating_widget_styles != null && rating_widget_styles.size() > 0) {
			
			rating_comments_view.setVisibility(View.VISIBLE);
			
			final LinearLayout rating_view = (LinearLayout) rating_comments_view.findViewById(R.id.rating_view);
			final LinearLayout comments_view = (LinearLayout) rating_comments_view.findViewById(R.id.comments_view);
			
			// Both inner views are cleared so repeated calls from RatingTask do not duplicate the
			// widgets.
			if (rating_view != null) {
				rating_view.removeAllViews();
			}
			
			if (comments_view != null) {
				comments_view.removeAllViews();
			}

    		final TextView ratingDescriptionLabel = new TextView(this);
    		
    		LinearLayout.LayoutParams ratingDescriptionLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		ratingDescriptionLabelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    		ratingDescriptionLabel.setLayoutParams(ratingDescriptionLabelParams);
    		ratingDescriptionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    		ratingDescriptionLabel.setSingleLine(true);
			ratingDescriptionLabel.setMaxLines(1);
    		ratingDescriptionLabel.setTag("ratingDescriptionLabel");

    		// count is parsed through a float, so "12.0" gives 12; a missing count or average is
    		// 0.
    		DecimalFormat df = new DecimalFormat("0.0");
			int count = rating_map.containsKey("count") && rating_map.get("count") != null ? (int) Float.parseFloat(rating_map.get("count").toString()) : 0;
			double average = rating_map.containsKey("average") && rating_map.get("average") != null ? Double.parseDouble(rating_map.get("average").toString()) : 0;
			
			String averageText = "" + df.format(average);
			// DecimalFormat uses the default locale and rounds half-even, so 4.25 becomes "4.2".
			// In a locale with a comma separator, 4.0 formats as "4,0" and is shortened to "4".
			// The label then reads as the rating string, the average, "/" and the count.
			if (averageText.endsWith(",0")) averageText = averageText.replace(",0", "");
			
    		ratingDescriptionLabel.setText(
				getResources().getString(R.string.rating) + " " + averageText + "/" + count
    		);
    		
    		// Sizes are given in dp and multiplied by the display density; with density 2.0 a 20
    		// dp symbol is 40 px.
    		float scale = getResources().getDisplayMetrics().density;
    		
    		Typeface rating_symbol_font = null;
    		String rating_symbol_full_glyph = "", rating_symbol_half_glyph = "", rating_symbol_empty_glyph = "";
    		// Defaults are 5 symbols, no spacing and 20 by 20 dp; each build param overrides its
    		// default when present and non-null, with numbers parsed through a float.
    		int rating_symbols_count = 5, rating_symbol_spacing = 0, rating_symbol_height = 20, rating_symbol_width = 20;
    		if (rating_control_build_params != null) {
    			
    			rating_symbol_font = (rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null) ? FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString()) : null;
                rating_symbol_full_glyph = (rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null) ? rating_control_build_params.get("rating_symbol_full_glyph").toString() : "";
                rating_symbol_half_glyph = (rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null) ? rating_control_build_params.get("rating_symbol_half_glyph").toString() : "";
                rating_symbol_empty_glyph = (rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null) ? rating_control_build_params.get("rating_symbol_empty_glyph").toString() : "";
    			rating_symbols_count = (rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString()) : 5;
    			rating_symbol_spacing = (rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString()) : 0;
    			rating_symbol_width = (rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString()) : rating_symbol_width;
    			rating_symbol_height = (rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height") != null) ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString()) : rating_symbol_height;
    			
			}
    		
    		final LinearLayout ratingControl = new LinearLayout(this);
    		
    		LinearLayout.LayoutParams ratingControlParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		ratingControlParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    		ratingControl.setLayoutParams(ratingControlParams);
    		ratingControl.setOrientation(LinearLayout.HORIZONTAL);
    		ratingControl.setTag("ratingControl");

			// One TextView per symbol, each sized, centred and set to the optional glyph typeface.
			final TextView[] symbols = new TextView[rating_symbols_count];
			
			for (int i = 0; i < rating_symbols_count; i++) {

	    		symbols[i] = new TextView(this);
	    		
	    		LinearLayout.LayoutParams ratingSymbolParams = new LinearLayout.LayoutParams((int) (rating_symbol_width * scale), (int) (rating_symbol_height * scale));
	    		ratingSymbolParams.gravity = Gravity.CENTER;
	    		ratingSymbolParams.rightMargin = (int) (rating_symbol_spacing * scale);
	    		symbols[i].setLayoutParams(ratingSymbolParams);
	    		symbols[i].setGravity(Gravity.CENTER);
	    		symbols[i].setSingleLine(true);
				symbols[i].setMaxLines(1);
	            symbols[i].setTypeface(rating_symbol_font);

	    		ratingControl.addView(symbols[i]);
				
			}
			
			// A positive rating_message_view_on_top puts the label before the symbols; otherwise
			// the symbols come first.
			if (rating_control_build_params != null && rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {
				rating_view.addView(ratingDescriptionLabel);
            	rating_view.addView(ratingControl);
            } else {
            	rating_view.addView(ratingControl);
            	rating_view.addView(ratingDescriptionLabel);
            }
			
			// fullCount is the whole part of the average, and halfCount is 1 when the fraction is
			// at least 0.5. For 3.7: fullCount 3, (int)(3.7 / 0.5) = 7, so halfCount = 7 - 6 = 1.
			// With 5 symbols this gives full, full, full, half, empty.
			int fullCount = (int) (average / 1);
	    	int halfCount = ((int) (average / 0.5f)) - (fullCount * 2);
	    	
	    	for (int i = 0; i < rating_symbols_count; i++) {
	    		if (i < fullCount) {
	    			symbols[i].setText(rating_symbol_full_glyph);
	    		} else if (i < fullCount + halfCount) {
	    			symbols[i].setText(rating_symbol_half_glyph);
	    		} else {
	    			symbols[i].setText(rating_symbol_empty_glyph);
	    		}
	    	}
    		
            // Style keys are applied by name: "#" styles the whole block, "ratingDescriptionLabel"
            // the label, and "ratingControl" every symbol.
            if (rating_widget_styles.containsKey("#")) {
            	MIAStyler.bindStyle(POIDetailActivity.this, rating_comments_view, 
					JSONUtils.HashMapToJSONObject(
							Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("#"))
					)
				);
            }
			
    		if (rating_widget_styles.containsKey("ratingDescriptionLabel")) {
    			MIAStyler.bindStyle(POIDetailActivity.this, ratingDescriptionLabel, 
					JSONUtils.HashMapToJSONObject(
							Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingDescriptionLabel"))
					)
				);
    		}
    		
    		if (rating_widget_styles.containsKey("ratingControl")) {
    			LinkedTreeMap<String, Object> rating_control_style = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");
    			for (int i = 0; i < rating_symbols_count; i++) {
	    			MIAStyler.bindStyle(POIDetailActivity.this, symbols[i], 
						JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(rating_control_style))
					);
				}
    		}
    		
    		// leaveRatingContainer supplies a background colour and a border radius for the
    		// comments box; both keys must be present, and the box gets a 4 dp padding.
    		if (rating_widget_styles.containsKey("leaveRatingContainer")) {
    			LinkedTreeMap<String, Object> leave_rating_container_style = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");
    			int backgroundColor = ColorParser.parseColor(leave_rating_container_style.get("background-color").toString());
    			float cornerRadius = Float.parseFloat(leave_rating_container_style.get("border-radius").toString());
                comments_view.setBackgroundDrawable(
	                Utils.getCustomDrawable(
		                POIDetailActivity.this,
			            backgroundColor,
			            backgroundColor,
			            backgroundColor, 0, cornerRadius, 0
		            )
	            );
                int pad = (int) (scale * 4); 
				comments_view.setPadding(pad, pad, pad, pad);
    		}
    		
    		// The review count label shows the count followed by the rating_count string.
    		final TextView reviewsCountLabel = new TextView(this);
    		
    		LinearLayout.LayoutParams reviewsCountLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		reviewsCountLabelParams.gravity = Gravity.CENTER;
    		reviewsCountLabel.setLayoutParams(reviewsCountLabelParams);
    		reviewsCountLabel.setGravity(Gravity.CENTER);
    		reviewsCountLabel.setSingleLine(true);
			reviewsCountLabel.setMaxLines(1);
    		reviewsCountLabel.setTag("reviewsCountLabel");
    		
    		reviewsCountLabel.setText(count + " " + getResources().getString(R.string.rating_count));
    		
    		final TextView leaveRatingCTALabel = new TextView(this);
    		
    		LinearLayout.LayoutParams leaveRatingCTALabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		leaveRatingCTALabelParams.gravity = Gravity.CENTER;
    		leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabelParams);
    		leaveRatingCTALabel.setGravity(Gravity.CENTER);
    		leaveRatingCTALabel.setSingleLine(true);
			leaveRatingCTALabel.setMaxLines(1);
    		leaveRatingCTALabel.setTag("leaveRatingCTALabel");
    		
    		leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));
    		
    		comments_view.addView(reviewsCountLabel);
    		comments_view.addView(leaveRatingCTALabel);
    		
    		if (rating_widget_styles.containsKey("reviewsCountLabel")) {
            	MIAStyler.bindStyle(POIDetailActivity.this, reviewsCountLabel, 
					JSONUtils.HashMapToJSONObject(
							Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel"))
					)
				);
            }
    		
    		if (rating_widget_styles.containsKey("leaveRatingCTALabel")) {
            	MIAStyler.bindStyle(POIDetailActivity.this, leaveRatingCTALabel, 
					JSONUtils.HashMapToJSONObject(
							Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingCTALabel"))
					)
				);
            }
    		
			// A user_has_rated value above 0, parsed as a float, counts as already rated.
			final boolean usedHasRated = (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null) && Float.parseFloat(rating_map.get("user_has_rated").toString()) > 0;
    		rating_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id); 
					Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usedHasRated);
    				try {
						// Unrated users with a token open the rating form instance with the
						// content, section and type extras and a form URL carrying the session
						// token; users without a token go to login.
						if (!usedHasRated) {
							if (MIAAuthenticationService.getInstance().session.hasToken()) {
								Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
								if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) intent.putExtra("content_id", rating_map.get("content_id").toString());
								if (rating_map.containsKey("section") && rating_map.get("section") != null) intent.putExtra("section_id", rating_map.get("section").toString());
								if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) intent.putExtra("content_type", rating_map.get("content_type").toString());
		                    	intent.putExtra("isChild", true);
		        				// If the rating map lacks section or content_id, building this URL
		        				// throws and the catch shows the error dialog instead.
		        				intent.putExtra("url", "https://content.example/html/ratings/form.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&contentid=" + rating_map.get("content_id").toString() + "&token=" + MIAAuthenticationService.getInstance().session.getToken() + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
		        				NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), intent);
							} else {
								Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(POIDetailActivity.this);
				            	loginIntent.putExtra("isChild", true);
								startActivity(loginIntent);
							}
						} else {
							// A user who has already rated sees an informational dialog instead of
							// the form.
							AlertDialog.Builder builder = new AlertDialog.Builder(POIDetailActivity.this);
	                        builder.setTitle(getResources().getString(R.string.rating_already_left));
	                        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                                dialog.dismiss();
	                            }
	                        });
	                        builder.show();
						}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    				AlertDialog.Builder builder = new AlertDialog.Builder(POIDetailActivity.this);
	                    builder.setTitle(getResources().getString(R.string.std_error_title));
	                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	                    builder.show();
	    			}
				}
    			
    		});
    		
    		// Tapping the comments box opens the rating listings instance; note its extras use the
    		// keys "section", "contenttype" and "userid".
    		comments_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
    				try {
							Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
							if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) intent.putExtra("content_id", rating_map.get("content_id").toString());
							if (rating_map.containsKey("section") && rating_map.get("section") != null) intent.putExtra("section", rating_map.get("section").toString());
							if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) intent.putExtra("contenttype", rating_map.get("content_type").toString());
	                    	intent.putExtra("userid", getResources().getString(R.string.user_id));
	                    	intent.putExtra("isChild", true);
	                    	intent.putExtra("url", "http://content.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&userid=" + getResources().getString(R.string.user_id) + "&contentid=" + rating_map.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(POIDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
	        				NavigationFactory.getInstance().startActivityAfterPermissionRequests(POIDetailActivity.this.getActivity(), intent);
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    				AlertDialog.Builder builder = new AlertDialog.Builder(POIDetailActivity.this);
	                    builder.setTitle(getResources().getString(R.string.std_error_title));
	                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	                    builder.show();
	    			}
				}
    			
    		});
			
		} else {
			
			// With no rating data, the whole block is hidden.
			if (rating_comments_view != null)
				rating_comments_view.setVisibility(View.GONE);
			
		}

		// When the intent's fromFavorites extra equals "YES", ignoring case, the rating block is
		// hidden even if it was drawn.
		if ((Utils.hasBundleValue(getIntent(), "fromFavorites") && Utils.getBundleValue(getIntent(), "fromFavorites") != null) && Utils.getBundleValue(getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) { //check if item is being viewed from favorites
			rating_comments_view.setVisibility(View.GONE);
		}
		
    }
    
    /**
     * On every resume, the "ds_data" entry is removed from the object store and a rating refresh
     * is started; the whole body is guarded so a failure here does not stop the resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            new ObjectStore(this).remove("ds_data");
            new POIDetailActivity.RatingTask().execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Refreshes only the rating: it fetches the detail URL again on a worker thread and, on the
     * main thread, redraws the rating block from the first data row.
     */
    class RatingTask extends android.os.AsyncTask< Void, Void, Void > {
		
		private MultiProductObject data;
		
		@Override
		protected Void doInBackground( Void... params ) {
			data = null;
			// Runs only when connected and a detail request exists, reusing its URL; the offline
			// path never creates one, so no refresh happens there.
			if (haveNetConnection() && poiDetailTask != null) {
				final String url = poiDetailTask.setupRequest();
				data = parseJSONWithMultiProducts(query(url));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no data nothing changes; a response without rows throws on get(0) and is
			// caught.
			if (this.data != null) {
				try {
					ConcurrentHashMap<String, String> detailMap = this.data.getDataArray().get(0);
					// Only the rating field is updated here; detailMap and the other views keep
					// their values.
					POIDetailActivity.this.rating = detailMap.get("rating");
					updateRatingView();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Plain GET returning the response body as UTF-8, or "" on any failure, including a
		 * missing response or entity.
		 */
		private String query(String url) {
			String resp = "";
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			// Connection setup is limited to 5000 ms; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
			final HttpGet request = new HttpGet(url);
			try {
				final HttpResponse response = httpClient.execute(request);
				if (response != null) {
					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						resp = EntityUtils.toString(entity, "UTF-8");
					}
				}
			} catch (final Exception e) {
			} finally {
				// The connection manager is shut down in finally, so it is released on both
				// success and failure.
				httpClient.getConnectionManager().shutdown();
			}
			return resp;
		}
		
	}

}
