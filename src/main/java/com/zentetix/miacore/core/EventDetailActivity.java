/*
 * Shows the detail screen for one event. onCreate resolves the event id from the intent and its
 * context arguments, merges those values into detailMap, and starts EventsDetailRestAsyncTask.
 * That task fills detailMap and productMap from the REST service when haveNet is set, or from the
 * local events table when it is not, then calls onCreateContentView on the UI thread.
 * onCreateContentView binds everything from detailMap: map, action buttons, label rows, text,
 * galleries, rating widget and comments. Its click listeners read fields it set earlier. onResume
 * runs RatingTask, which re-sends the detail request and redraws only the rating widget.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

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
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailActivity extends PayPalPaymentActivity {
	/**
	 * Latest created instance, exposed through getEventDetailActivity and passed to
	 * loadImageGallery. onCreate assigns it and onDestroy clears it only while it still points at
	 * the instance being destroyed, so a closing older screen never nulls a newer one.
	 */
	private static EventDetailActivity eventActivity;

	private UserCommentsView comments_view;
	private MIAPhotoGallery userPhotoGallery;
	private LocationDetailRestAsyncTask mLocationDetailTask;
	private EventsDetailRestAsyncTask eventsDetailTask;
	private DownloadImagesTask downloadImageTask;
	/**
	 * Event id taken from the uniqueid entry of the detail map in onCreateContentView; the
	 * favourites button uses it to check whether this event is already saved in the "events"
	 * section.
	 */
	private String mId;
	/**
	 * Id resolved in onCreate and null when no source provides one, which skips the detail
	 * request. Photo uploads, form launches and the comments view all key their requests on this
	 * value.
	 */
	private String event_uniqueid = "";
	/**
	 * Set from the location_id detail value only when the location link box is enabled;
	 * linkOpenListener reads it to build the location lookup.
	 */
	private String locationUniqueID = "";

	/**
	 * Guards against overlapping location lookups. linkOpenListener sets it before starting a task
	 * and LocationDetailRestAsyncTask.onPostExecute clears it, so taps made while a lookup runs
	 * are ignored.
	 */
	private boolean btnIsClicked = false;

	private TextView tvAddressText;
	/**
	 * Starts empty and gets the capitalised address appended in onCreateContentView. It is the
	 * text under the map, the body of the marker info window, and the calendar location used when
	 * locationAdress is null.
	 */
	private String fullAddress = "";
	private String locationName = "";
	/**
	 * Coordinates kept as the raw strings from the detail map; they are parsed to doubles only
	 * inside the map-ready callback and are sent as they are in the directions URL.
	 */
	private String mLat = "";
	private String mLng = "";
	/**
	 * This group of style values is filled in onCreateContentView from the app settings. Each
	 * color becomes Color.TRANSPARENT when its setting reads "clear", and alpha and borderAlpha
	 * are 0 to 255 values passed to CustomGradientDrawable.
	 */
	int margin = 0;
	int borderWidth = 0;
	int borderRadius = 0;
	int boxBgColor = 0;
	int labelColor = 0;
	int separatorColor = 0;
	int alpha = 0;
	int titleColor = 0;
	int subTitleColor = 0;
	int textColor = 0;
	int boxBorderColor = 0;
	int borderAlpha = 0;
	LinearLayout mapContainer = null;
	String locationAdress = null;
	String mUrl = null;
	String mTitle = null;
	String mLocation = null;
	String mDescription = null;
	String mImage = null;
	/**
	 * Raw date and hour strings from the detail map; the calendar button turns each date and hour
	 * pair into epoch milliseconds through TimeDateUtils.prepareDateToCalendar.
	 */
	String mDateStart = null;
	String mDateStop = null;
	String mHourStart = null;
	String mHourStop = null;

	TextView tvTitle = null;
	TextView tvSubTitle = null;

	LinearLayout shareContainer = null;
	private HackyViewPager mPager;

	boolean isEmbededGalleryExisted = false;
	String image = null;
	/**
	 * JSON text of the "rating" detail value. updateRatingView parses it, and RatingTask replaces
	 * it with the freshly fetched value before redrawing.
	 */
	private String rating = "";

	/**
	 * True when a form-requires-login value parses to a number above zero; switchActivity then
	 * sends users without a session token to login instead of the form.
	 */
	boolean formRequiresLogin = false;
	/**
	 * Argument maps parsed from the legacy_args and controller_args JSON extras. The rating
	 * entries come from the nested detail_context map or, when that has none, from the copies
	 * saved in the ObjectStore.
	 */
	LinkedTreeMap<String, Object> legacy_args = null;
	LinkedTreeMap<String, Object> controller_args = null;
	LinkedTreeMap<String, Object> detail_context = null;
	LinkedTreeMap<String, Object> rating_widget_styles = null;
	LinkedTreeMap<String, Object> rating_control_build_params = null;
	/**
	 * Instance ids handed to NavigationFactory.getIntentByInstance: the first opens the screen for
	 * leaving a rating, the second the list of ratings.
	 */
	String rating_container_id = "";
	String rating_listings_container_id = "";

	/**
	 * Looks up the linked location and opens its detail controller. The request is built by
	 * setupRequest and handed to run() by linkOpenListener; onPostExecute then clears
	 * btnIsClicked.
	 */
	private class LocationDetailRestAsyncTask extends AsyncTask {
		private String locationUniqueId;

		LocationDetailRestAsyncTask(String locationUniqueId, boolean showProgressDialog) {
			super(EventDetailActivity.this.getActivity(), false);
			this.locationUniqueId = locationUniqueId;
		}

		@Override
		public String setupRequest() {
			// The location id is appended as uniqid to the "getlocations" base URL; for id L7 the
			// query ends with "&uniqid=L7".
			return getBaseUrl("getlocations") + "&uniqid=" + locationUniqueId;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultMaps) {

		};

		@Override
		protected Void doInBackground(String... urls) {
			EventDetailActivity.this.Log("DETAIL URL: " + urls[0]);
			// haveNet was just refreshed by linkOpenListener before this task was started, so this
			// chooses between the REST lookup and the local locations table.
			if (haveNet) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultMaps = parseDetailJSON(queryRESTurl(EventDetailActivity.this.getActivity(), urls[0], EventDetailActivity.this.offlineBody, EventDetailActivity.this.loadingDialog));

				ArrayList<String> images = null;

				if (photo != null && photo.length > 0) {
					images = new ArrayList<String>();
					for (int i = 0; i < photo.length; i++) {
						images.add(photo[i].getImage());
					}
				}
				// The location screen is opened only when the service returned at least one row;
				// an empty result leaves the user on this screen without feedback.
				if (resultMaps != null && resultMaps.size() > 0) {
					// doInBackground runs off the UI thread, so starting the next activity is
					// posted to it through runOnUiThread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								Intent i = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
								i.putExtra("uniqueid", locationUniqueId);
								startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					// The returned rows are cached in the app_locations table so the offline
					// branch below can find this location later.
					mDatabaseHelper.createOrUpdate(resultMaps, mGalleryImages, "app_locations", "yes");
				}

			} else {
				// Offline, the location screen opens only when the local table already holds a row
				// for this id; the location screen gets just the id either way.
				if (Utils.isNotEmpty(locationUniqueId)) {
					Cursor cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_LOCATIONS, locationUniqueId);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										Intent i = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("LocationDetailAdvancedViewController"));
										i.putExtra("uniqueid", locationUniqueId);
										startActivity(i);

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
						Utils.manageCursor(cursor);
					}
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after either branch, so the location link accepts a new tap once this lookup
			// has finished, whether it found a location or not.
			btnIsClicked = false;

		}
	}

	/**
	 * Loads the event detail. The constructor also sets the activity's uniqueID, which
	 * onCreateContentView checks before linking the location box. onPostExecute builds the screen,
	 * so it runs both for the first load and for the reload after a photo upload.
	 */
	private class EventsDetailRestAsyncTask extends AsyncTask {
		private String eventUniqueId = "";

		EventsDetailRestAsyncTask(String uniqueID, boolean showProgressDialog) {
			super(EventDetailActivity.this.getActivity(), false);
			EventDetailActivity.this.uniqueID = uniqueID;
			this.eventUniqueId = uniqueID;
		}

		@Override
		public String setupRequest() {
			// The request carries the uniqid, the request_type extra, the default currency and
			// app_version=2, plus a token parameter only when the authentication session holds
			// one. RatingTask re-sends this same URL.
			return getBaseUrl("getevents") + "&uniqid=" + this.eventUniqueId + "&request_type=" + getIntent().getStringExtra("request_type") + "&currency=" + getDefCurrency() + "&app_version=2" + (MIAAuthenticationService.getInstance().session.hasToken() ? "&token=" + MIAAuthenticationService.getInstance().session.getToken() : "");
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultMaps) {

		};

		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + urls[0]);
			if (haveNet) {
				MultiProductObject productObject = parseJSONWithMultiProducts(queryRESTurl(EventDetailActivity.this.getActivity(), urls[0], EventDetailActivity.this.offlineBody, EventDetailActivity.this.loadingDialog));
				// Fresh maps replace the old ones before parsing, so a reload after a photo upload
				// never keeps keys from the previous response; values merged from the intent in
				// onCreate are not kept on this path.
				detailMap = new ConcurrentHashMap<String, String>();
				productMap = new ConcurrentHashMap<String, String>();
				if (productObject != null) {
					if (productObject.getDataArray().size() > 0) {
						// Only the first data row and the first products row are used. If the
						// products list is empty, the exception is caught after detailMap has
						// already been filled, so the detail still shows.
						try {
							detailMap.putAll(productObject.getDataArray().get(0));
							productMap.putAll(productObject.getProductsArray().get(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The raw "comments" value of the detail row is handed to getComments; the
						// comments view receives the resulting comments at the end of
						// onCreateContentView.
						String commentsChk = detailMap.get("comments");

						getComments(commentsChk);

						// The data rows are written to app_events so the offline branch can
						// rebuild the screen later without a connection.
						mDatabaseHelper.createOrUpdate(productObject.getDataArray(), mGalleryImages, "app_events", "yes");
					}
				}

			} else {
				Cursor cursor = null;
				// Offline path: the cached row for this id is read from the events table and
				// converted to maps. Only detailMap gets a value here; productMap stays empty.
				if (eventUniqueId != null && eventUniqueId.trim().length() != 0) {
					cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_EVENTS, eventUniqueId);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultMaps = converter(cursor);

						detailMap = new ConcurrentHashMap<String, String>();
						productMap = new ConcurrentHashMap<String, String>();
						if (resultMaps != null && resultMaps.size() > 0) {
							detailMap = resultMaps.get(0);
						}
					}
				}

				Utils.manageCursor(cursor);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the fetch. It builds every section from the maps just
			// loaded, then shows the scroll view that onCreate hid.
			onCreateContentView();
			mScrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Connectivity is checked on each tap and stored in haveNet for the task. Offline shows a
	 * toast and starts nothing. Online, btnIsClicked blocks repeat taps, any running lookup is
	 * cancelled, and a new one starts only when locationUniqueID is not empty.
	 */
	private View.OnClickListener linkOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (haveNetConnection()) {
				haveNet = true;
				if (!btnIsClicked) {
					btnIsClicked = true;
					if (mLocationDetailTask != null) {
						mLocationDetailTask.cancel(true);
						mLocationDetailTask = null;
					}

					if (Utils.isNotEmpty(locationUniqueID)) {
						mLocationDetailTask = new LocationDetailRestAsyncTask(locationUniqueID, true);
						mLocationDetailTask.run(mLocationDetailTask.setupRequest());
					}
				}
			} else {

				haveNet = false;
				showOfflineToast3();
				return;
			}
		}
	};

	/**
	 * Sets up the layout, finds the event id and starts the detail fetch; the content is built
	 * later, when that fetch completes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, Object> detailMap = new HashMap<String, Object>();
		HashMap<String, Object> contextArgsMap = new HashMap<String, Object>();

		// The intent bundle is read into a map and its context_args JSON string is parsed into a
		// second map. Any failure keeps whatever was read before it, so a bundle without
		// context_args leaves contextArgsMap empty.
		try {
			detailMap = Utils.getBundleValues(this.getIntent());
			String context_args = detailMap.get("context_args").toString();
			contextArgsMap = (HashMap<String, Object>) JSONParser.getInstance().parse(context_args, HashMap.class);
			HashMapUtils.printObjectMap(contextArgsMap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		eventActivity = this;

		// Inflates the detail layout into the scroll container. detailView is the root that later
		// findViewById calls for the map and text views search in.
		detailView = setContentView(R.layout.event_detail_view_layout, R.id.events_main_scroll_container);

		setScrollView();

		// The events background image is loaded only when the app settings define
		// app_custom_events_bg.
		if (IPConstants.app_settings.containsKey("app_custom_events_bg")) {
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true, null);
		}

		// The chain below always assigns event_uniqueid, so the id extra read here is replaced.
		// The order is the bundle's uniqueid, then the uniqueid extra, then the context args; if
		// none has it, or reading throws, the id is null.
		if (getIntent().hasExtra("id")) {
			event_uniqueid = getIntent().getStringExtra("id");
		}

		try {
			if (detailMap.containsKey("uniqueid")) {
				event_uniqueid = detailMap.get("uniqueid").toString();
			} else if (getIntent().hasExtra("uniqueid")) {
				event_uniqueid = getIntent().getStringExtra("uniqueid");
			} else if (contextArgsMap != null && contextArgsMap.containsKey("uniqueid")) {
				event_uniqueid = contextArgsMap.get("uniqueid").toString();
			} else {
				event_uniqueid = null;
			}

		} catch (Exception e) {
			event_uniqueid = null;
		}

		// detailMap is nulled so updateDetailMap starts from a new map. Context args are merged
		// second and win on shared keys: bundle title "A" and context title "B" give "B".
		this.detailMap = null;
		updateDetailMap(detailMap);
		updateDetailMap(contextArgsMap);

		// The fetch runs only with a non-empty id. The scroll view stays hidden until the task's
		// onPostExecute, and the request URL is saved under detail_view_url in the app preferences
		// before the task runs.
		if (Utils.isNotEmpty(event_uniqueid)) {
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			eventsDetailTask = new EventsDetailRestAsyncTask(event_uniqueid, true);

			String event_detail_request_url = eventsDetailTask.setupRequest();
			mAppPreference.putString("detail_view_url", event_detail_request_url);

			eventsDetailTask.run(event_detail_request_url);
		}

		// Background color of the scroll container, from the app_std_detail_scrollview_bg_color
		// setting.
		if (findViewById(R.id.events_main_scroll_container) != null) {
			findViewById(R.id.events_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}

	// MAPVIEW
	private boolean isLatLngEmpty;
	/**
	 * Marker placed on the event position; the scroll view's touch listener hides its info window,
	 * so it must be kept here rather than as a local.
	 */
	protected Marker mMarker;
	View mapView = null;

	/**
	 * Builds every section from detailMap. Each section sits in its own try, so one failing
	 * section leaves the sections after it to run. Click listeners created here capture local
	 * values as they are at build time.
	 */
	@SuppressWarnings("deprecation")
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
		final String Id = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");

		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android = detailMap.get("app_link_android");

		String detailUrl = Utils.urlBuilder(detailMap.get("url"));
		final String pageUrl = detailUrl;

		String website = Utils.urlBuilder(detailMap.get("website"));

		// Bundle values based on restservice
		Utils.copyBundleValue("lat", lat, getIntent());
		// These REST values are copied into the intent's extras. The favourites button saves the
		// whole extras bundle, so copying here puts the fetched fields into a saved favourite.
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());

		// Bundle other values from detail and intent
		Set<Map.Entry<String, String>> detailEntries = detailMap.entrySet();
		// Every detail entry is copied into the intent the same way, overwriting extras with the
		// same key; the read-back loop below only logs the result.
		for (Map.Entry<String, String> entry : detailEntries) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
			Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
		}
		HashMap<String, Object> extraBundle = Utils.getBundleValues(this);
		Set<Map.Entry<String, Object>> extras = extraBundle.entrySet();
		for (Map.Entry<String, Object> extra : extras) {
			Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + extra.getKey() + ", " + extra.getValue());
		}

		// legacy_args comes from its own JSON extra. A parse failure sets an empty map, so the
		// controller_args fallback below runs only when parsing returned null without throwing.
		try {
			if (legacy_args == null) {
				legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
			legacy_args = new LinkedTreeMap<String, Object>();
		}

		try {
			if (legacy_args == null) {

				// In that fallback, legacy_args is taken from the controller_args map. A failure
				// here resets both maps to empty.
				this.controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
				legacy_args = (LinkedTreeMap<String, Object>) this.controller_args.get("legacy_args");
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.controller_args = new LinkedTreeMap<String, Object>();
			legacy_args = new LinkedTreeMap<String, Object>();
		}

		// detail_context and its rating_widget_styles are nested maps inside legacy_args; a
		// missing level or a wrong type throws and both become empty maps.
		try {
			detail_context = (LinkedTreeMap<String, Object>) legacy_args.get("detail_context");
			rating_widget_styles = (LinkedTreeMap<String, Object>) detail_context.get("rating_widget_styles");
		} catch (Exception e) {
			e.printStackTrace();
			detail_context = new LinkedTreeMap<String, Object>();
			rating_widget_styles = new LinkedTreeMap<String, Object>();
		}

		try {
			// For each container id, rating_control_build_params wins over detail_context. When
			// neither has it, the id stays an empty string.
			if (detail_context.containsKey("rating_control_build_params")) {
				rating_control_build_params = (LinkedTreeMap<String, Object>) detail_context.get("rating_control_build_params");
			}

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

		}

		// Every map and id that is still null is turned into an empty value, so later code can
		// call containsKey and size on them without null checks.
		if (this.controller_args == null) {
			this.controller_args = new LinkedTreeMap<String, Object>();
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

		// The value is turned to text and read as a float, so JSON numbers such as 1.0 and strings
		// such as "1" both give true and "0" gives false. The detail_context copy is consulted
		// only when controller_args lacks the key.
		if (this.controller_args != null && this.controller_args.containsKey("form-requires-login")) {
			String values_string = "" + this.controller_args.get("form-requires-login");
			formRequiresLogin = Float.parseFloat(values_string) > 0;

		} else if (detail_context != null && detail_context.containsKey("controller_args")) {
			LinkedTreeMap<String, Object> controller_params = (LinkedTreeMap<String, Object>) detail_context.get("controller_args");
			if (controller_params != null && controller_params.containsKey("form-requires-login")) {
				String values_string = "" + controller_params.get("form-requires-login");
				formRequiresLogin = Float.parseFloat(values_string) > 0;
			}
		}

		// Non-empty rating styles are stored in the ObjectStore. When this screen gets none, the
		// copy stored by an earlier screen is loaded, so the widget keeps its last styling.
		ObjectStore objectStore = new ObjectStore(this);
		if (rating_widget_styles != null && rating_widget_styles.size() > 0) {

			HashMap<String, Object> map = HashMapUtils.linkedTreeMapToHashMap(rating_widget_styles);
			objectStore.storeMap("rating_widget_styles", map);

		} else if (((Map<String, Object>) objectStore.getMap("rating_widget_styles", String.class, Object.class)) != null) {

			HashMap<String, Object> map = (HashMap<String, Object>) objectStore.getMap("rating_widget_styles", String.class, Object.class);
			rating_widget_styles = HashMapUtils.hashMapToLinkedTreeMap(map);

		}

		// The rating build params follow the same rule: store them when present, otherwise reuse
		// the stored copy.
		if (rating_control_build_params != null && rating_control_build_params.size() > 0) {

			HashMap<String, Object> map = HashMapUtils.linkedTreeMapToHashMap(rating_control_build_params);
			objectStore.storeMap("rating_control_build_params", map);

		} else if (((Map<String, Object>) objectStore.getMap("rating_control_build_params", String.class, Object.class)) != null) {

			HashMap<String, Object> map = (HashMap<String, Object>) objectStore.getMap("rating_control_build_params", String.class, Object.class);
			rating_control_build_params = HashMapUtils.hashMapToLinkedTreeMap(map);

		}

		final Map<String, String> dataMap = detailMap;

		String navLabel = dataMap.get("title");

		int iconColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

		// The title is drawn as navigation text when the app_navbar_uses_logo setting is absent or
		// equals "no", ignoring case.
		if ((!IPConstants.app_settings.containsKey("app_navbar_uses_logo")) || (IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)) {
			ableNavText(navLabel, iconColor);
		}

		scrollViewBottomPadResId = R.id.buy_now_view_pad;

		try {
			mId = Utils.parseObjectToString(dataMap.get("uniqueid"));

			Activity activity = this.getActivity();

			// This GPS tracker supplies the starting point of the directions opened from the
			// marker info window.
			gps = new GPSTracker(activity);

			// Default box margin 10 and border width 2, with the radius from settings. When
			// app_std_box_full_width is "yes", all three become 0 so the boxes span the screen
			// without borders.
			margin = 10;
			borderWidth = 2;

			borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

			if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
				margin = 0;
				borderWidth = 0;
				borderRadius = 0;
			}

			boxBgColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			labelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
			separatorColor = IPConstants.getKeySafely("app_std_separator_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_separator_border_color"));

			// The box alpha setting is a 0 to 1 fraction scaled to 0 to 255; for example 0.8 gives
			// Math.round(204.0), which is 204.
			alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);

			titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			subTitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
			textColor = IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
			boxBorderColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
			// A "clear" border color gives an alpha of 0 (Color.TRANSPARENT is 0); any other value
			// gives a fully opaque 255.
			borderAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : 255;

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Coordinates count as unusable when either one is empty, or when both equal 0 in one of
		// three spellings. Mixed spellings such as "0" and "0.0" still count as usable. This flag
		// controls the route button.
		boolean cantShowGoogleMaps = (Utils.isEmpty(lat) || Utils.isEmpty(lng) || (lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0")));
		try {
			// Offline, the sync bar appears. It shows the detail's insertdate as the last sync
			// time, or a warning icon with the uncompleted text when that value is empty.
			if (!haveNet) {

				TextView tvSync = null;
				TextView tvSyncTime = null;
				AwesomeTextView tvAlertIcon = null;
				LinearLayout sync = (LinearLayout) this.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);

				LinearLayout syncBar = CustomSyncLayoutView.setSyncBarLayoutBG(sync, this.getActivity());
				tvSync = (TextView) syncBar.findViewById(R.id.tvSync);
				tvSyncTime = (TextView) syncBar.findViewById(R.id.tvSyncTime);

				tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, this.getActivity());
				tvSyncTime = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime, this.getActivity());

				try {
					String insertDate = dataMap.get("insertdate");
					if (Utils.isEmpty(insertDate)) {
						tvSync.setText(getString(R.string.last_synced_uncompleted));
						tvSyncTime.setVisibility(View.GONE);
						tvAlertIcon = (AwesomeTextView) syncBar.findViewById(R.id.tvAlertIcon);
						tvAlertIcon.setVisibility(View.VISIBLE);
						tvAlertIcon.setIconByKey("icon_warning_sign");
					} else {
						tvSync.setText(getString(R.string.last_synced_completed));
						tvSyncTime.setText(insertDate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mLat = dataMap.get("lat");
			mLng = dataMap.get("lng");

			// The same empty-coordinate test on the values stored in mLat and mLng; it decides
			// whether the map container is hidden.
			isLatLngEmpty = (Utils.isEmpty(mLat) || Utils.isEmpty(mLng) || (mLat.equals("0") && mLng.equals("0")) || (mLat.equals("0.00") && mLng.equals("0.00")) || (mLat.equals("0.0") && mLng.equals("0.0")));

			findViewById(R.id.separator_1).setBackgroundColor(separatorColor);
			findViewById(R.id.separator_2).setBackgroundColor(separatorColor);

			LinearLayout detailContainer = (LinearLayout) this.findViewById(R.id.detail_container);

			GradientDrawable g = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			detailContainer.setBackgroundDrawable(g);

			tvAddressText = (TextView) this.findViewById(R.id.address);

			// The address box gets a white background and a light grey border, separate from the
			// themed boxes.
			g = CustomGradientDrawable.getShapedDrawable(0, Color.WHITE, ColorParser.parseColor("e7e7e7"), 1, null);
			tvAddressText.setBackgroundDrawable(g);

			mapContainer = (LinearLayout) detailView.findViewById(R.id.map_container);

			// The map container fills its parent and gets the same rounded box drawable as the
			// detail container.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

			mapContainer.setLayoutParams(p);
			g = CustomGradientDrawable.getShapedDrawable(borderRadius, boxBgColor, boxBorderColor, alpha, borderAlpha, borderWidth, null);
			mapContainer.setBackgroundDrawable(g);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			// The map is built only when Utils.getVersionFromPackageManager returns 2 and
			// coordinates are present; otherwise the whole map container is hidden.
			final int version = Utils.getVersionFromPackageManager(mContext);
			if (version != 2) {
				mapContainer.setVisibility(View.GONE);
			} else if (isLatLngEmpty) {
				mapContainer.setVisibility(View.GONE);
			} else {

				NiceSupportMapFragment mapFrag = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);

				mapView = mapFrag.getView();

				// Without a working Google Play Services install, the map view is hidden and the
				// library's error dialog opens with request code 10.
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

				if (status != ConnectionResult.SUCCESS) {

					if (mapView != null) {
						mapView.setVisibility(View.GONE);
					}

					// Google Play Services are not available
					int requestCode = 10;
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
					dialog.show();

				} else {// Google Play Services are available
					// The map is requested only while online; offline the map view stays hidden.
					if (haveNet) {
						try {
							// The callback runs later on the UI thread, once the map is ready. All
							// marker, camera and listener setup happens inside it.
							mapFrag.getMapAsync(new OnMapReadyCallback() {

								@Override
								public void onMapReady(GoogleMap googleMap) {

									EventDetailActivity.this.googleMap = googleMap;

									if (mapView != null && EventDetailActivity.this.googleMap != null) {

										// A transparent image over the map takes taps and forwards
										// the raw lat and lng to onMapClicked.
										MapScroller scroller = (MapScroller) findViewById(R.id.events_main_scroll_container);
										ImageView mTransparentImageView = (ImageView) findViewById(R.id.transparent_image);

										mTransparentImageView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												onMapClicked(lat, lng);
											}
										});

										// Any touch on the scroll container shows the address
										// again and closes the marker window. Returning false
										// leaves the touch to the scroller, so scrolling still
										// works.
										scroller.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View v, MotionEvent event) {

												tvAddressText.setVisibility(View.VISIBLE);

												if (mMarker != null) {
													mMarker.hideInfoWindow();
												}
												return false;
											}

										});

										adjustBanner(mainScrolId);

										// The map view stays hidden while camera, marker and
										// listeners are set, and is shown again at the end of this
										// callback.
										mapView.setVisibility(View.GONE);

										googleMap.getUiSettings().setZoomControlsEnabled(false);

										// mLat and mLng are parsed here; both passed the
										// empty-coordinate test before the map was requested.
										String[] lat_lng = { mLat, mLng };

										double latitude = Double.parseDouble(lat_lng[0]);

										double longitude = Double.parseDouble(lat_lng[1]);

										LatLng latLng = new LatLng(latitude, longitude);

										EventDetailActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
										// The map_pin drawable is scaled to 0.75 and tinted with
										// the app primary color before it becomes the marker icon.
										Bitmap markerBitmap = BitmapUtils.bitmapDrawableToBitmap(BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, .75f, getActivity()));

										int primaryColor = EventDetailActivity.this.getResources().getColor(R.color.zentetix_color_primary);
										markerBitmap = BitmapUtils.colorBitmap(markerBitmap, primaryColor);

										mMarker = EventDetailActivity.this.googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));

										// A light grey circle of radius 25 (meters, per the Maps
										// API) marks the spot, and the camera then animates to
										// zoom level 15.
										CircleOptions opts = new CircleOptions().center(latLng).radius(25);
										EventDetailActivity.this.googleMap.addCircle(opts.strokeColor(Color.LTGRAY));

										EventDetailActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));

										// Returning null from getInfoWindow keeps the default
										// window frame and fills it with getInfoContents. Opening
										// the window hides the address box, so the address is not
										// shown twice.
										EventDetailActivity.this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

											@Override
											public View getInfoWindow(Marker arg0) {
												return null;
											}

											@Override
											public View getInfoContents(Marker marker) {

												Object[] result = inflateMarkerView(null, marker);

												tvAddressText.setVisibility(View.GONE);

												return (View) result[0];
											}
										});

										// A tap on the map shows the hidden address box again.
										EventDetailActivity.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

											@Override
											public void onMapClick(LatLng arg0) {
												if (tvAddressText != null) {
													if (tvAddressText.getVisibility() == View.GONE) {
														tvAddressText.setVisibility(View.VISIBLE);
													}
												}
											}
										});

										// Tapping the info window opens a maps directions intent
										// from the tracker's current position to the event, only
										// when both coordinates are non-empty.
										EventDetailActivity.this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

											@Override
											public void onInfoWindowClick(Marker marker) {
												try {
													if (Utils.isNotEmpty(mLat) && Utils.isNotEmpty(mLng)) {
														Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(gps.getLatitude()) + "," + String.valueOf(gps.getLongitude()) + "&daddr=" + mLat + "," + mLng));
														startActivity(intent);
													}
												} catch (android.content.ActivityNotFoundException anfe) {
													anfe.printStackTrace();
												} catch (Exception e) {

													e.printStackTrace();
												}

											}
										});

										mapView.setVisibility(View.VISIBLE);

									}
								}
							});
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					} else {
						if (mapView != null) {
							mapView.setVisibility(View.GONE);
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mTitle = dataMap.get("title");
			// The share-related fields are captured here. mLocation joins the location name and
			// locationAdress, the field's value before the assignment a few lines below.
			mLocation = dataMap.get("location_name") + " - " + locationAdress;
			mDescription = dataMap.get("subtitle");
			mImage = dataMap.get("image");
			mDateStart = dataMap.get("date");
			mDateStop = dataMap.get("date_stop");
			mHourStart = dataMap.get("hour");
			mHourStop = dataMap.get("hour_stop");

			locationAdress = Utils.capitalizeFirstLetters(dataMap.get("address"));

			// fullAddress only ever grows through concat, and only with a non-empty capitalised
			// address.
			if (fullAddress != null && Utils.isNotEmpty(locationAdress)) {
				fullAddress = fullAddress.concat(locationAdress);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			shareContainer = (LinearLayout) this.findViewById(R.id.share_button);
			shareContainer.removeAllViews();
			shareContainer.setVisibility(View.VISIBLE);
			// The share button is rebuilt on every content build; the container is emptied before
			// the new button is added.
			this.shareBtn = new ClickableLayout(this.getActivity(), "share");
			this.shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);

			this.shareBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only null moves the choice to the next source. The URL order is page url,
					// link 1, link 2, website, Android app link, and the title order is name,
					// title, link name 1, link name 2. An empty string stops the chain.
					String mDetailUrl = pageUrl;

					if (pageUrl == null) {
						mDetailUrl = link_url_1;
						if (link_url_1 == null) {
							mDetailUrl = link_url_2;
							if (link_url_2 == null) {
								mDetailUrl = website;
								if (website == null) {
									mDetailUrl = app_link_android;
								}
							}
						}
					}

					String mTitle = name;
					if (mTitle == null) {
						mTitle = title;
						if (mTitle == null) {
							mTitle = link_name_1;
							if (mTitle == null) {
								mTitle = link_name_2;
							}
						}
					}

					HashMap<String, Object> contentMap = new HashMap<String, Object>();

					if (Id != null) {
						contentMap.put("Id", Id);
					}

					if (mDetailUrl != null) {
						contentMap.put("Url", mDetailUrl);
					}

					if (mTitle != null) {
						contentMap.put("Title", mTitle);
					}

					// The address serves as the share description, and the image is the detail
					// image, whose local variable hides the image field.
					String description = address;

					if (description != null) {
						contentMap.put("Description", description);
					}

					if (image != null) {
						contentMap.put("Image", image);
					}

					if (adMap != null) {
						contentMap.put("adMap", adMap);
					}

					// sectionId is always "events", and contentId is put even when the id is null,
					// unlike the optional keys above.
					contentMap.put("sectionId", "events");
					contentMap.put("contentId", Id);

					// A new SharePanel is made on each tap, filled with this content map and
					// opened.
					sharePanel = new SharePanel(EventDetailActivity.this);
					sharePanel.updateContents(contentMap);
					sharePanel.open();

				}
			});

			shareContainer.removeAllViews();
			shareContainer.addView(this.shareBtn);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The take-photo button needs a session token; without one it opens the login screen
			// marked as a child screen, when NavigationFactory returns a login intent.
			LinearLayout photoContainer = (LinearLayout) this.findViewById(R.id.take_photo_button);
			if (photoContainer != null) {
				photoContainer.removeAllViews();
			}

			ClickableLayout takePhotoButton = new ClickableLayout(this.getActivity(), "photos");
			takePhotoButton.setTexts(IPConstants.getKeySafely("icon_photo_camera"), R.string.std_link_take_photo);

			takePhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String token = MIAAuthenticationService.getInstance().session.getToken();
					if (token != null && token.length() > 0) {
						takePhoto(event_uniqueid, "events", imagePicker, new OnUploadListener() {
							@Override
							public void onUploadStarted() {
							}

							// After a successful upload, the detail task is created again and
							// re-run, so onPostExecute rebuilds the screen with the new photos.
							@Override
							public void onUploadSuccessful() {
								hideProgressDialog();

								eventsDetailTask = new EventsDetailRestAsyncTask(event_uniqueid, true);
								eventsDetailTask.run(eventsDetailTask.setupRequest());
							}

							@Override
							public void onUploadFailed() {
								onUploadError();
							}

							@Override
							public void onUploadError() {
								hideProgressDialog();
								showErrorDialog(getString(R.string.upload_foto_error_message));
							}

							@Override
							public void onUploadProgressed(int percent) {
							}

						});
					} else {
						Intent i = NavigationFactory.getInstance().getLoginIntent(EventDetailActivity.this);
						if (i != null) {
						i.putExtra("isChild", true);
						startActivity(i);
						}
					}
				}
			});

			photoContainer.addView(takePhotoButton);

			// The photo button is shown only when the detail has a ugc_images key, whatever its
			// value.
			boolean hasUGCImages = this.detailMap.containsKey("ugc_images");
			photoContainer.setVisibility(hasUGCImages ? View.VISIBLE : View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// BUTTONS SHOW
		try {
			LinearLayout buttonContainer = (LinearLayout) this.findViewById(R.id.add_calendar_button);
			buttonContainer.removeAllViews();
			buttonContainer.setVisibility(View.VISIBLE);

			this.addCalendarBtn = new ClickableLayout(this.getActivity(), "calendar");
			this.addCalendarBtn.setTexts(IPConstants.getKeySafely("icon_add"), R.string.std_link_add_calendar);
			this.addCalendarBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The calendar permission group is requested first. Everything below runs
						// in the callback, and only when that group was granted.
						PermissionManager.getInstance().buildRequest(BaseAppActivity.activity, new String[] { "android.permission-group.CALENDAR" }, new ResponseCallback() {
							@Override
							public void onResponseReady(ArrayList<String> grantedPermissions, ArrayList<Permission> deniedPermissions, ArrayList<Permission> allPermissions) {
								if (grantedPermissions.contains("android.permission-group.CALENDAR")) {

									// A missing stop date (one character or less) takes the start
									// date, so a one-day event gets matching start and end days.
									if ((mDateStop == null || mDateStop.length() <= 1) && (mDateStart != null && mDateStart.length() > 1)) {
										mDateStop = mDateStart;
									}

									long startDate = TimeDateUtils.prepareDateToCalendar(mDateStart, mHourStart);
									long endDate = TimeDateUtils.prepareDateToCalendar(mDateStop, mHourStop);
									// Equal start and end times give a two-hour event: 2 * 3600 *
									// 1000 = 7,200,000 ms is added to the start.
									if (endDate == startDate) {
										endDate = startDate + (2 * 3600 * 1000);
									}

									// A calendar event with the same title starting on the same
									// day counts as a duplicate; it shows a toast and stops here.
									if (eventExists(startDate, endDate, mTitle)) {
										existsInCalendarToast();
										return;
									}

									// These values are the direct insert into calendar 1. They are
									// used only when no app can handle the insert intent below.
									ContentValues cv = new ContentValues();

									cv.put("calendar_id", 1);

									if (title != null) {
										cv.put(CalendarContract.Events.TITLE, title);
									} else if (name != null) {
										cv.put(CalendarContract.Events.TITLE, name);
									}
									if (text != null)
										cv.put(CalendarContract.Events.DESCRIPTION, text);

									if (locationAdress != null) {
										cv.put(CalendarContract.Events.EVENT_LOCATION, locationAdress);
									} else if (fullAddress != null) {
										cv.put(CalendarContract.Events.EVENT_LOCATION, fullAddress);
									}

									cv.put(CalendarContract.Events.DTSTART, startDate);
									cv.put(CalendarContract.Events.DTEND, endDate);
									cv.put(CalendarContract.Events.ALL_DAY, 0);
									cv.put(CalendarContract.Events.HAS_ALARM, 1);

									Uri newEvent = CalendarContract.Events.CONTENT_URI;

									try {
										// The insert intent carries the same title, description,
										// location and times. If any activity resolves it, the
										// calendar app opens with those fields; otherwise the
										// values above are inserted straight into the provider.
										Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event").putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate).putExtra(CalendarContract.Events.ALL_DAY, false).putExtra(CalendarContract.Events.TITLE, title != null ? title : name != null ? name : "").putExtra(CalendarContract.Events.DESCRIPTION, text != null ? text : "").putExtra(CalendarContract.Events.EVENT_LOCATION, locationAdress != null ? locationAdress : fullAddress != null ? fullAddress : "").putExtra(CalendarContract.Events.ALL_DAY, 0).putExtra(CalendarContract.Events.HAS_ALARM, 1);
										PackageManager packageManager = getPackageManager();
										List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
										if (activities.size() == 0) {
											getContentResolver().insert(newEvent, cv);
											addedToCalendarToast();
										} else {
											try {
												startActivity(intent);
											} catch (ActivityNotFoundException anfe) {
												errorToAddCalendarToast();
												anfe.printStackTrace();
											}
										}
									} catch (Exception e) {
										errorToAddCalendarToast();
										e.printStackTrace();
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();

					}

				}
			});

			buttonContainer.addView(this.addCalendarBtn);

		} catch (Exception e) {

			e.printStackTrace();

		}

		try {
			LinearLayout buttonContainer = (LinearLayout) this.findViewById(R.id.add_favorites_button);
			buttonContainer.removeAllViews();
			// The favourites button is hidden when this event id is already saved in "events" or
			// when Utils finds a from_favorite bundle value. It is built only when the intent has
			// no from_favorite extra.
			if (mDatabaseHelper.isFavoriteExist(mId, "events") || Utils.hasBundleValue(getIntent(), "from_favorite")) {
				buttonContainer.setVisibility(View.GONE);
			} else {
				if (getIntent().hasExtra("from_favorite")) {
					if (getIntent().getStringExtra("from_favorite").equalsIgnoreCase("yes")) {
						buttonContainer.setVisibility(View.GONE);
					}
				} else {
					addFavouriteBtn = new ClickableLayout(this.getActivity(), "favorites");
					addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);

					addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								boolean insertedError;
								// The entire intent bundle, which now holds the copied detail
								// values, is saved as JSON under "events". A true result shows the
								// added toast and a false one the already-saved toast.
								insertedError = mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "events");
								if (insertedError) {
									addedToFavToast();
								} else {
									existedInFavToast();
								}
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					buttonContainer.addView(addFavouriteBtn);
					buttonContainer.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			final String mEmail = dataMap.get("email");
			final String mEmailSubject = dataMap.get("title");
			final String mPhone = dataMap.get("phone");
			String mUrl = dataMap.get("url");

			// isGone becomes true only when there is no phone. An email or website button clears
			// it, so the contact container is hidden only when none of the three buttons was
			// added.
			boolean isGone = false;

			LinearLayout buttonContainer = (LinearLayout) this.findViewById(R.id.contacts_button);
			buttonContainer.removeAllViews();

			if (Utils.isNotEmpty(mPhone) || Utils.isNotEmpty(mEmail) || Utils.isNotEmpty(mUrl)) {
				buttonContainer.setVisibility(View.VISIBLE);
			}

			if (!Utils.isEmpty(mPhone)) {
				phoneBtn = new ClickableLayout(getActivity(), "call");
				phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), mPhone);
				phoneBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.callPhone(EventDetailActivity.this, mPhone);
					}
				});

				buttonContainer.addView(phoneBtn);

			} else {
				isGone = true;

			}

			if (!Utils.isEmpty(mEmail)) {
				emailBtn = new ClickableLayout(this.getActivity(), "email");
				emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), R.string.std_link_sendmail);
				emailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The email is opened through a chooser with the address and the event
							// title as subject; a missing mail app is caught.
							final Intent sendMail = new Intent(Intent.ACTION_SEND);
							sendMail.setType("plain/text");
							sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmail });
							sendMail.putExtra(Intent.EXTRA_SUBJECT, mEmailSubject);
							startActivity(Intent.createChooser(sendMail, getApplicationContext().getResources().getString(R.string.std_link_sendmail)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				buttonContainer.addView(emailBtn);
				isGone = false;
			}

			// The website button depends on the url built by Utils.urlBuilder, while the
			// container's visibility above tests the raw url value.
			if (Utils.isNotEmpty(detailUrl)) {
				this.webBtn = new ClickableLayout(this.getActivity(), "web");
				this.webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);
				final String url = detailUrl;
				this.webBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The site opens inside the app's web view controller, resolved by
							// name through the controller factory.
							Intent websiteIntent = new Intent(EventDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
							Utils.copyBundleValue("isChild", true, websiteIntent);
							Utils.copyBundleValue("url", url, websiteIntent);
							startActivity(websiteIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				buttonContainer.addView(webBtn);
				isGone = false;
			}

			if (isGone) {
				buttonContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/********************************/
		ClickableLayout pickerBtn = new ClickableLayout(this.getActivity(), "directions");
		// The route button always targets the event coordinates. The device position is added as
		// the start only when the GPS values are not zero.
		pickerBtn.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);

		final String final_lat = lat;
		final String final_lng = lng;

		pickerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					double[] gpsValues = getGPS();
					String current_latitude = String.valueOf(gpsValues[0]);
					String current_longitude = String.valueOf(gpsValues[1]);

					// String.valueOf of a double gives "0.0" for zero, so a tracker with no fix,
					// 0.0 and 0.0, counts as empty and the maps app chooses the start point.
					boolean gpsEmpty = Utils.isEmpty(current_latitude) || Utils.isEmpty(current_longitude) || (current_latitude.equals("0") && current_longitude.equals("0")) || (current_latitude.equals("0.00") && current_longitude.equals("0.00")) || (current_latitude.equals("0.0") && current_longitude.equals("0.0"));
					String directionsURL = "http://maps.google.com/maps?daddr=" + final_lat + "," + final_lng;
					if (!gpsEmpty) {
						directionsURL += "&saddr=" + current_latitude + "," + current_longitude;
					}
					Intent directions = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(directionsURL));
					Utils.copyBundleValue("isChild", true, directions);
					startActivity(directions);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
		LinearLayout pickerButtonLayout = (LinearLayout) this.findViewById(R.id.route_button);
		pickerButtonLayout.removeAllViews();

		pickerButtonLayout.addView(pickerBtn);

		// The route button and its container are shown only for usable coordinates, following the
		// same test that hides the map.
		boolean hasCoordinates = cantShowGoogleMaps == false;

		if (hasCoordinates) {
			pickerButtonLayout.setVisibility(View.VISIBLE);
			pickerBtn.setVisibility(View.VISIBLE);
		} else { // if don't have coordinates, hide route button
			pickerButtonLayout.setVisibility(View.GONE);
			pickerBtn.setVisibility(View.GONE);
		}

		// One button is made per entry in mForms, the forms list of the base activity. An entry
		// equal by content to one already handled, as ConcurrentHashMap.equals decides, is
		// skipped.
		try {
			/**
			 * this cycle will generate dynamic buttons based on the number of
			 * mForms
			 */
			LinearLayout formsContainer = (LinearLayout) this.findViewById(R.id.form_page_button);
			formsContainer.removeAllViews();
			formsContainer.setVisibility(View.GONE);
			ArrayList<ConcurrentHashMap<String, String>> localForms = new ArrayList<ConcurrentHashMap<String, String>>();
			for (final ConcurrentHashMap<String, String> formMap : mForms) {
				if (localForms.contains(formMap))
					continue;

				String label = "";

				// An empty button_name uses the book_now text; otherwise the trimmed name is the
				// label.
				if (Utils.isEmpty(formMap.get("button_name"))) {
					label = getApplicationContext().getResources().getString(R.string.book_now);
				} else {
					label = formMap.get("button_name").trim();
				}

				ClickableLayout formPageButton = new ClickableLayout(this.getActivity(), "form");
				formPageButton.setTexts(IPConstants.getKeySafely("icon_list_ul"), label);

				formPageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Each button keeps its own form map, so switchActivity gets that form's
						// request_type and request_section.
						EventDetailActivity.this.switchActivity(formMap);
					}
				});

				formsContainer.addView(formPageButton);

				localForms.add(formMap);
			}
			formsContainer.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			tvTitle = (TextView) findViewById(R.id.name);
			tvTitle.setTextColor(titleColor);

			tvSubTitle = (TextView) findViewById(R.id.subtitle);
			tvSubTitle.setTextColor(subTitleColor);

			// With the title overlay on, the title gets its own background and font colors,
			// replacing the title color set just above.
			if (IPConstants.app_settings.containsKey("app_detail_title_overlay")) {
				if (IPConstants.getKeySafely("app_detail_title_overlay").equalsIgnoreCase("yes")) {

					int titleOverlayColor = IPConstants.getKeySafely("app_detail_title_overlay_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_color"));
					int titleOverlayFontColor = IPConstants.getKeySafely("app_detail_title_overlay_font_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_detail_title_overlay_font_color"));

					tvTitle.setBackgroundColor(titleOverlayColor);
					tvTitle.setTextColor(titleOverlayFontColor);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean hideLinkBox = false;

		try {
			// Label rows come from the detail_settings of the last saved settings JSON. An entry
			// is kept only when it is active "1" and its field holds a non-empty value other than
			// "0" in detailMap.
			String offlineSetting = getFromSharedPref();
			if (Utils.isNotEmpty(offlineSetting)) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> resultMaps = parseOfflineJSON(offlineSetting);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettingsVisible = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

				if (resultMaps.size() > 0) {
					for (int i = 0; i < resultMaps.size(); i++) {
						ConcurrentHashMap<String, String> map = resultMaps.get(i);
						if (map.containsKey("field") && map.containsKey("active")) {
							String field = map.get("field");
							String active = map.get("active");
							if (Utils.isNotEmpty(field) && Utils.isNotEmpty(active) && active.equalsIgnoreCase("1")) {
								if (detailMap.containsKey(field)) {
									String value = detailMap.get(field);
									if (Utils.isNotEmpty(value) && !value.equals("0")) {
										detailSettingsVisible.add(map);
									}
								}
							}
						}
					}
					LinearLayout labelsLayout = (LinearLayout) this.findViewById(R.id.lables_layout);
					labelsLayout.removeAllViews();

					int detailSettingsVisibleSize = detailSettingsVisible.size();
					// Rows hold two entries each, so an odd count drops the last one. Five visible
					// entries become four, giving two rows made from entries 0-1 and 2-3.
					detailSettingsVisibleSize = detailSettingsVisibleSize % 2 == 1 ? detailSettingsVisibleSize - 1 : detailSettingsVisibleSize;

					int loopSize = detailSettingsVisibleSize / 2;
					View vBar = null;
					for (int k = 0; k < loopSize; k++) {
						int realK = k * 2;

						LinearLayout labelRow = (LinearLayout) mLayoutInflater.inflate(R.layout.event_detail_labels_row, null);

						// row background
						GradientDrawable drawable = new GradientDrawable();

						// Each row's background drawable takes fill color, corner radius and
						// stroke from the dynamic container settings; each one is applied only
						// when its setting is present and non-empty.
						if (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_bg_color")) {
							String val = IPConstants.getKeySafely("app_std_detail_dynamic_container_bg_color");
							if (Utils.isNotEmpty(val))
								drawable.setColor(ColorParser.parseColor(val));
						}

						if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
							String val = IPConstants.getKeySafely("app_detail_border_radius_dynamic_container");
							if (Utils.isNotEmpty(val))
								drawable.setCornerRadius(Integer.valueOf(val));
						}

						int borderColor = IPConstants.getKeySafely("app_detail_border_color_dynamic_container").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_detail_border_color_dynamic_container"));

						if (IPConstants.app_settings.containsKey("app_detail_border_width_dynamic_container")) {
							String val = IPConstants.getKeySafely("app_detail_border_width_dynamic_container");
							if (Utils.isNotEmpty(val))
								drawable.setStroke(Integer.valueOf(val), borderColor);
						}

						if (labelRow != null)
							labelRow.setBackgroundDrawable(drawable);

						vBar = labelRow.findViewById(R.id.vBar_middle);

						// The last row hides its two bottom horizontal bars, so the block has no
						// trailing separator.
						if (k == loopSize - 1) {
							labelRow.findViewById(R.id.hBar_bottomLeft).setVisibility(View.GONE);
							labelRow.findViewById(R.id.hBar_bottomRight).setVisibility(View.GONE);
						}

						TextView textIconOne = (TextView) labelRow.findViewById(R.id.text_icon_one);
						TextView labelOne = (TextView) labelRow.findViewById(R.id.tv_label_one);

						ConcurrentHashMap<String, String> mapOne = detailSettingsVisible.get(realK);

						Set<Map.Entry<String, String>> entrySet = mapOne.entrySet();
						for (Map.Entry<String, String> entry : entrySet) {
							if (entry.getKey().equalsIgnoreCase("field")) {
								String label = entry.getValue().trim();
								if (detailMap.containsKey(label)) {
									String value = detailMap.get(label);
									if (Utils.isNotEmpty(value)) {

										// The left label formats date values and title-cases
										// category and city from lower case ("NEW YORK" becomes
										// "New York"). Any other field is shown as it is.
										if (label.equalsIgnoreCase("date")) {
											value = TimeDateUtils.formatDate(value);
											labelOne.setText(value);
										}

										if (label.equalsIgnoreCase("category") || label.equalsIgnoreCase("city")) {
											labelOne.setText(WordUtils.capitalize(value.toLowerCase()));
										} else {
											labelOne.setText(value);
										}

										labelOne.setTextColor(labelColor);

									}
								}
							}
						}

						// Icons are glyphs in the web font. A style map found for icon_style_key
						// sets size 20 and the icon's colors, border width and corner radius.
						String iconCharOne = mapOne.get("icon_char");
						textIconOne.setText(Html.fromHtml(Utils.getIconChar(iconCharOne)));
						textIconOne.setTypeface(webFont);

						String iconKeyOne = mapOne.get("icon_style_key");
						HashMap<String, String> styleOne = StyleJSONParser.getStyleMap(iconKeyOne);
						if (styleOne.size() > 0) {
							textIconOne.setTextSize(20);
							textIconOne.setTextColor(ColorParser.parseColor(styleOne.get("icon_color")));
							int fillColor = ColorParser.parseColor(styleOne.get("bg_color"));
							int pressedColor = ColorParser.parseColor(styleOne.get("bg_color"));
							int strokeColor2 = ColorParser.parseColor(styleOne.get("border_color"));
							float strokeWidth = Float.parseFloat(styleOne.get("border_width"));
							float radius = Float.parseFloat(styleOne.get("corner_radius"));
							float inset = 0;
							Drawable bgDrawable = Utils.getCustomDrawable(this, fillColor, pressedColor, strokeColor2, strokeWidth, radius, inset);
							textIconOne.setBackgroundDrawable(bgDrawable);
						}

						TextView textIconTwo = (TextView) labelRow.findViewById(R.id.text_icon_two);
						TextView labelTwo = (TextView) labelRow.findViewById(R.id.tv_label_two);

						ConcurrentHashMap<String, String> mapTwo = detailSettingsVisible.get(realK + 1);

						entrySet = mapTwo.entrySet();
						for (Map.Entry<String, String> entry : entrySet) {
							if (entry.getKey().equalsIgnoreCase("field")) {
								String labelT = entry.getValue();
								if (detailMap.containsKey(labelT)) {
									String valueT = detailMap.get(labelT);
									if (Utils.isNotEmpty(valueT)) {

										// The right label formats date_stop and title-cases only
										// category. An empty value hides the right label entirely.
										if (labelT.equalsIgnoreCase("date_stop")) {
											valueT = TimeDateUtils.formatDate(valueT);
											labelTwo.setText(valueT);
										}

										if (labelT.equalsIgnoreCase("category")) {
											labelTwo.setText(WordUtils.capitalize(valueT.toLowerCase()));
										} else {
											labelTwo.setText(valueT);
										}

										labelTwo.setTextColor(labelColor);

									} else {
										labelTwo.setVisibility(View.GONE);
									}
								}
							}
						}

						String iconCharTwo = mapTwo.get("icon_char");
						textIconTwo.setText(Html.fromHtml(Utils.getIconChar(iconCharTwo)));
						textIconTwo.setTypeface(webFont);

						String iconKeyTwo = mapTwo.get("icon_style_key");
						HashMap<String, String> styleTwo = StyleJSONParser.getStyleMap(iconKeyTwo);
						if (styleTwo.size() > 0) {
							textIconTwo.setTextSize(20);
							textIconTwo.setTextColor(ColorParser.parseColor(styleTwo.get("icon_color")));
							int fillColor = ColorParser.parseColor(styleTwo.get("bg_color"));
							int pressedColor = ColorParser.parseColor(styleTwo.get("bg_color"));
							int strokeColor2 = ColorParser.parseColor(styleTwo.get("border_color"));
							float strokeWidth = Float.parseFloat(styleTwo.get("border_width"));
							float radius = Float.parseFloat(styleTwo.get("corner_radius"));
							float inset = 0;
							Drawable bgDrawable = Utils.getCustomDrawable(this, fillColor, pressedColor, strokeColor2, strokeWidth, radius, inset);
							textIconTwo.setBackgroundDrawable(bgDrawable);
						}

						// Label color and size from the dynamic container settings override the
						// earlier ones, but only for labels still visible and only when both
						// settings are non-empty.
						if (IPConstants.app_settings.containsKey("app_detail_label_color_dynamic_container") && IPConstants.app_settings.containsKey("app_detail_label_size_dynamic_container")) {
							String dynamicLabelColor = IPConstants.getKeySafely("app_detail_label_color_dynamic_container");
							String dynamicLabelSize = IPConstants.getKeySafely("app_detail_label_size_dynamic_container");
							if (Utils.isNotEmpty(dynamicLabelColor) && Utils.isNotEmpty(dynamicLabelSize)) {
								int textColor = ColorParser.parseColor(dynamicLabelColor);
								int size = Integer.valueOf(dynamicLabelSize);

								if (labelOne != null && labelOne.getVisibility() == View.VISIBLE) {
									labelOne.setTextColor(textColor);
									labelOne.setTextSize(size);
								}

								if (labelTwo != null && labelTwo.getVisibility() == View.VISIBLE) {
									labelTwo.setTextColor(textColor);
									labelTwo.setTextSize(size);
								}
							}
						}

						if (IPConstants.app_settings.containsKey("app_std_detail_dynamic_container_separator_color")) {
							String dynamicSeparatorColor = IPConstants.getKeySafely("app_std_detail_dynamic_container_separator_color");
							if (vBar != null && vBar.getVisibility() == View.VISIBLE)
								vBar.setBackgroundColor(ColorParser.parseColor(dynamicSeparatorColor));
						}

						// The row is added at index k, keeping the order of the settings. Its
						// layout params exist only after addView, so the margin is set afterwards:
						// 5 on each side when full width is "NO", otherwise 0.
						labelsLayout.addView(labelRow, k);

						int margin = IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("NO") ? 5 : 0;

						LayoutParams params = (LayoutParams) labelRow.getLayoutParams();
						params.setMargins(margin, 0, margin, 0);
					}
				}
			}

			ClickableTextView locationNameTV = (ClickableTextView) this.findViewById(R.id.location_name);
			ClickableTextView cityNameTV = (ClickableTextView) this.findViewById(R.id.city_name);

			ImageView disclosureIcon = (ImageView) this.findViewById(R.id.disclosure_icon);

			// The link box shows the location name, the city with a marker icon, and a disclosure
			// arrow, all in the link text color.
			BitmapDrawable imgIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico"), this.getActivity());
			disclosureIcon.setImageDrawable(imgIcon);

			AwesomeTextView cityIcon = (AwesomeTextView) this.findViewById(R.id.city_icon);
			cityIcon.setIcon(IPConstants.getKeySafely("icon_marker_location"));
			cityIcon.setIconSize(13);

			int textColor = getLinkTextColor();

			locationNameTV.setTextColor(textColor);
			cityNameTV.setTextColor(textColor);
			cityIcon.setIconColor(textColor);

			View topView = this.findViewById(R.id.topView);

			// With a location_id, the box becomes a link only when both it and the uniqueID set by
			// the detail task are non-empty; otherwise the box is hidden. Without a location_id
			// key, the box stays visible but has no listener.
			if (detailMap.containsKey("location_id")) {
				String locationId = detailMap.get("location_id");
				if (Utils.isNotEmpty(locationId) && StringUtils.isNotEmpty(uniqueID)) {
					locationUniqueID = locationId;
					topView.setOnClickListener(linkOpenListener);
				} else {
					hideLinkBox = true;
				}
			}

			int missedValuesCount = 0;

			locationName = detailMap.get("location_name");

			String cityValue = detailMap.get("city");
			if (Utils.isNotEmpty(locationName)) {
				locationNameTV.setText(locationName.toUpperCase(Locale.getDefault()));
			} else {
				locationNameTV.setVisibility(View.GONE);
				missedValuesCount++;
			}

			if (Utils.isNotEmpty(cityValue)) {
				cityNameTV.setText(Utils.capitalizeFirstLetters(cityValue));
			} else {
				cityIcon.setVisibility(View.GONE);
				cityNameTV.setVisibility(View.GONE);
				missedValuesCount++;
			}

			// When both name and city are missing, the location text shows a default label so the
			// box is never blank.
			if (missedValuesCount == 2) {
				locationNameTV.setVisibility(View.VISIBLE);
				locationNameTV.setText(getApplicationContext().getResources().getString(R.string.default_text_link_location));
			}

			/****** SET LINK BOX SETTINGS ****/
			if (hideLinkBox) {
				topView.setVisibility(View.GONE);
			} else {

				if (topView != null) {
					// A visible box gets the pressed and normal background states, plus the link
					// font and size when those settings exist.
					topView = setBackgroundDrawables(topView);
				}

				// Set link box font
				if (IPConstants.app_settings.containsKey("app_std_box_link_font_android")) {
					String fontName = IPConstants.getKeySafely("app_std_box_link_font_android");
					Typeface typface = FontManager.getInstance(mContext).getFont(fontName);
					if (typface != null) {
						locationNameTV.setTypeface(typface);
						cityNameTV.setTypeface(typface);
					}
				}
				if (IPConstants.app_settings.containsKey("app_std_box_link_font_size")) {
					locationNameTV.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_box_link_font_size")));
				}
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		try {
			tvAddressText.setTextColor(textColor);
			tvAddressText.setText(fullAddress);

			MIAWebView textView = (MIAWebView) detailView.findViewById(R.id.text);
			String fontStyle = "";
			String baseUrl = null;

			// The body HTML is loaded into the web view behind a style block. It declares the
			// custom text font from the fonts directory with the text box size in px, and
			// FontAwesome from the app assets.
			String html_text = this.detailMap.get("text") == null ? "" : this.detailMap.get("text");

			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
				fontStyle = "" + "<style type='text/css'>" + "@font-face {" + "font-family: MyFont;" + "src: url('file:" + PathManager.getInstance(mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')" + "}" + "body {" + "font-family: MyFont;" + "font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;" + "}" + "</style>";

			}

			String fontAwesomeTag = "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";

			fontStyle = fontStyle + fontAwesomeTag;

			textView.loadDataWithBaseURL(baseUrl, fontStyle + html_text, "text/html", "UTF-8", null);

			tvTitle.setText(this.detailMap.get("title"));
			tvSubTitle.setText(Utils.capitalizeFirstLetters(this.detailMap.get("subtitle")));

			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")) {
				if (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
					// With table uppercase on, the title is replaced by its upper-case form.
					tvTitle.setText(this.detailMap.get("title").toUpperCase());
				}
			}

			if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
				Typeface title_font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
				tvTitle.setTypeface(title_font);
				tvAddressText.setTypeface(title_font);

			}

			if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
				tvTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));

			}

			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
				String font = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
				Typeface tf = FontManager.getInstance(mContext).getFont(font);
				tvSubTitle.setTypeface(tf);

			}

			if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
				tvSubTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));

			}

			if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {

			}
			if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
				tvAddressText.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));

			}

			// An empty subtitle hides its view.
			if (Utils.isEmpty(this.detailMap.get("subtitle"))) {
				tvSubTitle.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// mVideoGallerys

		try {
			// The video gallery adapter is created once. Later builds, such as the one after a
			// photo upload, only notify it, and an empty or null list hides the gallery container.
			if (this.mVideoGallerys != null) {
				if (this.mVideoGallerys.size() > 0) {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
					}
					if (findViewById(R.id.pic) != null) {
						findViewById(R.id.pic).setVisibility(View.VISIBLE);
					}

					mPager = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);
					if (mPager != null && mPager.getAdapter() == null) {
						FragmentManager fragmentM = getSupportFragmentManager();
						EmbededVideoGalleryPagerAdapter mAdapter = new EmbededVideoGalleryPagerAdapter(fragmentM, this.mVideoGallerys);
						mPager.setAdapter(mAdapter);
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}

				} else {
					if (findViewById(R.id.bottom_video_gallery_container) != null) {
						findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
					}
				}
			} else {
				if (findViewById(R.id.bottom_video_gallery_container) != null) {
					findViewById(R.id.bottom_video_gallery_container).setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The progress bar is hidden and the image gallery is loaded for the detail image, the
		// local read from detailMap and not the image field.
		try {

			((LinearLayout) this.findViewById(R.id.id_progressBar)).setVisibility(View.GONE);
			loadImageGallery(eventActivity, image, "");
		} catch (java.lang.NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			userPhotoGallery = (MIAPhotoGallery) findViewById(R.id.userPhotoGallery);
			// The user photo strip appears only when the photo array holds at least one entry.
			if (photo == null || photo.length == 0) {
				userPhotoGallery.setVisibility(View.GONE);
			} else {
				userPhotoGallery.setVisibility(View.VISIBLE);
				userPhotoGallery.loadPhotos(EventDetailActivity.this, photo, true);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
		// The rating widget is drawn before the progress dialog is closed. It is redrawn later by
		// RatingTask.
		updateRatingView();
		hideProgressDialog();

		// The comments view is keyed to the "events" section, this event id, instance "0" and the
		// app's user_id resource. Tapping the view and tapping a comment both open the comments
		// screen titled with the event title.
		comments_view = (UserCommentsView) findViewById(R.id.comments);
		comments_view.setActivity(this);
		comments_view.setContent_id(event_uniqueid);
		comments_view.setSection_id("events");
		comments_view.setInstance("0");
		comments_view.setUser_id(getResources().getString(R.string.user_id));
		comments_view.init();
		comments_view.setOnViewClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserCommentsActivity.class);
				intent.putExtra(UserCommentsActivity.SECTION_ID, "events");
				intent.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
				intent.putExtra(UserCommentsActivity.THREAD_NAME, EventDetailActivity.this.detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, intent);
				startActivity(intent);
			}
		});

		comments_view.setOnCommentClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserCommentsActivity.class);
				intent.putExtra(UserCommentsActivity.SECTION_ID, "events");
				intent.putExtra(UserCommentsActivity.CONTENT_ID, event_uniqueid);
				intent.putExtra(UserCommentsActivity.THREAD_NAME, EventDetailActivity.this.detailMap.get("title"));
				Utils.copyBundleValue("isChild", true, intent);

				startActivity(intent);
			}
		});
		comments_view.setComments(comments);
	}

	/**
	 * Queries all events in the calendar provider and returns true at the first row whose title
	 * equals mTitle and whose start falls on the same date string as startDate. A null cursor or
	 * no match returns false. Rows are read by column index: 1 is the title and 3 is DTSTART.
	 */
	private boolean eventExists(long startDate, long endDate, String mTitle) {

		String eventUriString = "content://com.android.calendar/events";
		String[] projection = new String[] { "calendar_id", CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_LOCATION };
		Uri eventUri = Uri.parse(eventUriString);

		Cursor cursor = this.getActivity().getContentResolver().query(eventUri, projection, null, null, null);
		if (cursor == null) {
			return false;
		}
		cursor.moveToFirst();
		String[] CalNames = new String[cursor.getCount()];
		for (int i = 0; i < CalNames.length; i++) {

			if (mTitle != null && mTitle.equals(cursor.getString(1))) {
				long existingDate = Long.parseLong(cursor.getString(3));

				String existingDateString = TimeDateUtils.getDate(existingDate);
				String dateStartString = TimeDateUtils.getDate(startDate);

				if (existingDateString.equals(dateStartString)) {
					cursor.close();
					return true;
				}

			}
			cursor.moveToNext();
		}
		cursor.close();
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns the instance held in eventActivity, or null once it has been destroyed.
	 */
	public static EventDetailActivity getEventDetailActivity() {

		return eventActivity;
	}

	/**
	 * Opens a form, or the login screen when forms need login and the session has no token. The
	 * login intent carries request_type (default booking_basic), request_section (default events),
	 * the event id and root_activity, plus Id and isInternalLink when both extras are present.
	 */
	private void switchActivity(final ConcurrentHashMap<String, String> formMap) {

		try {

			// A SettingsManager instance is created first if none exists yet.
			if (SettingsManager.getInstance() == null) {

				SettingsManager.createInstance(mContext);

			}

			SettingsManager.getInstance().getControllerParam("EventsViewPagerActivity", "has_internal_login");

			if (formRequiresLogin && !MIAAuthenticationService.getInstance().session.hasToken()) {
				try {

					String request_type = formMap.get("request_type");
					String request_section = formMap.get("request_section");

					Intent i = NavigationFactory.getInstance().getLoginIntent(this);
					if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
						i.putExtra("Id", getIntent().getStringExtra("Id"));
						i.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
					}
					i.putExtra("fromParent", "NO");
					i.putExtra("root_activity", "EventDetailActivity");
					i.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
					i.putExtra("request_section", Utils.isEmpty(request_section) ? "events" : request_section.trim());
					i.putExtra("request_item_id", event_uniqueid);
					EventDetailActivity.this.startActivity(i);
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
	 * Starts FormViewActivity with the form's request type and section, using the same defaults as
	 * the login path. It does nothing without an event id, with an empty mForms, or for a form map
	 * with fewer than two entries.
	 */
	private void startFormActivity(ConcurrentHashMap<String, String> formMap) {
		try {
			if (Utils.isNotEmpty(event_uniqueid)) {
				try {
					Intent i = new Intent(this, FormViewActivity.class);

					if (mForms != null && mForms.size() > 0) {
						if (formMap.size() >= 2) {

							String request_type = formMap.get("request_type");
							String request_section = formMap.get("request_section");
							i.putExtra("request_type", Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim());
							i.putExtra("request_section", Utils.isEmpty(request_section) ? "events" : request_section.trim());
							i.putExtra("request_item_id", event_uniqueid);
							startActivity(i);
						}
					}
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* return settings from shared pref */
	private String getFromSharedPref() {
		// Returns the settings JSON stored under last_settings_json, which the label rows read.
		return AppPreference.getInstance(mContext).getString("last_settings_json");
	}

	/* PARSE SAVED SETTINGS JSON */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseOfflineJSON(String data) {
		// Flattens each object of settings.detail_settings into a string map using optString;
		// other keys are ignored. For instance
		// {"settings":{"detail_settings":[{"field":"date","active":"1"}]}} gives one map. Any JSON
		// error returns null.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			// Convert String to JSONObject
			JSONObject jsonObj = new JSONObject(data);

			Iterator<String> names = jsonObj.keys();
			while (names.hasNext()) {
				String name = names.next();
				ConcurrentHashMap<String, String> map = null;

				// PARSE SETTINGS ARRAY
				if (name.equalsIgnoreCase("settings")) {
					JSONObject settingsObj = jsonObj.getJSONObject("settings");

					Iterator<String> settingsKeys = settingsObj.keys();

					while (settingsKeys.hasNext()) {

						String settingsKey = settingsKeys.next();

						if (settingsKey.equalsIgnoreCase("detail_settings")) {
							JSONArray detailArray = settingsObj.getJSONArray("detail_settings");
							if (detailArray != null && detailArray.length() > 0) {
								for (int i = 0; i < detailArray.length(); i++) {
									JSONObject cot = detailArray.getJSONObject(i);
									Iterator<?> itr = cot.keys();
									map = new ConcurrentHashMap<String, String>();
									while (itr.hasNext()) {

										String key = (String) itr.next();
										String value = cot.optString(key);
										map.put(key, value);

									}
									result.add(map);
								}
							}
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Builds the marker info contents and returns them as {view, marker}. With an empty
	 * fullAddress, slot 0 keeps the custom argument, which is null at the call site, so the map
	 * shows its default contents.
	 */
	private Object[] inflateMarkerView(View custom, Marker marker) {

		Object[] result = { custom, marker };

		try {
			if (Utils.isNotEmpty(fullAddress)) {
				// get custom layout
				View v = mLayoutInflater.inflate(R.layout.info_current_location, null);

				// marker icon
				TextView tvAddressIcon = (TextView) v.findViewById(R.id.ivAddress);
				tvAddressIcon.setVisibility(View.VISIBLE);

				TextView tvPlaceTitle = (TextView) v.findViewById(R.id.currentPlaceTitle);
				// The place title is the upper-cased location name, styled with the table title
				// settings; an empty name hides it.
				if (Utils.isNotEmpty(locationName)) {
					tvPlaceTitle.setText(locationName.toUpperCase());
					if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
						tvPlaceTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
						tvPlaceTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
						String font = IPConstants.getKeySafely("app_std_title_table_font_android");
						Typeface tf = FontManager.getInstance(mContext).getFont(font);
						tvPlaceTitle.setTypeface(tf);
					}
				} else {
					tvPlaceTitle.setVisibility(View.GONE);
				}

				// marker text
				TextView tvCurrentLocationAddress = (TextView) v.findViewById(R.id.currentLocaionAddress);
				// The address line is styled with the table subtitle settings.
				if (Utils.isNotEmpty(fullAddress)) {
					tvCurrentLocationAddress.setText(fullAddress);
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
						tvCurrentLocationAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
					}
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
						tvCurrentLocationAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
					}
					if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
						String font = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
						Typeface tf = FontManager.getInstance(mContext).getFont(font);
						tvCurrentLocationAddress.setTypeface(tf);
					}
				} else {
					tvCurrentLocationAddress.setVisibility(View.GONE);
				}

				TextView tvLocationArrow = (TextView) v.findViewById(R.id.disclosure_icon);
				tvLocationArrow.setVisibility(View.VISIBLE);

				// The icon and arrow glyphs are set only when the web font is loaded, in grey at
				// size 20.
				if (webFont != null) {
					tvAddressIcon.setTypeface(webFont);
					tvLocationArrow.setTypeface(webFont);

					int grey_color = getApplicationContext().getResources().getColor(R.color.grey);
					tvAddressIcon.setTextColor(grey_color);
					tvLocationArrow.setTextColor(grey_color);

					tvAddressIcon.setTextSize(20);
					tvLocationArrow.setTextSize(20);

					tvAddressIcon.setText(Html.fromHtml(Utils.getIconCharacter((IPConstants.getKeySafely("icon_marker_location")))));
					tvLocationArrow.setText(Html.fromHtml(Utils.getIconCharacter((IPConstants.getKeySafely("icon_disclosure1")))));
				}

				result[0] = v;
				result[1] = marker;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * All three tasks are cancelled so they do not touch this destroyed screen. The static
	 * reference is cleared only if it still points here.
	 */
	@Override
	protected void onDestroy() {
		if (eventsDetailTask != null) {
			eventsDetailTask.cancel(true);
		}

		if (mLocationDetailTask != null) {
			mLocationDetailTask.cancel(true);
		}

		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}
		if (eventActivity == this) {
			eventActivity = null;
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
	 * Gives the link box a StateListDrawable. The pressed state uses the bg and stroke colors of
	 * the linkable_layout_style map, and every other state uses the internal link fill and the box
	 * border color. The corner radius defaults to 4, the stroke is 2, and the alpha comes from the
	 * link alpha setting scaled to 0 to 255. Only NumberFormatException is caught.
	 */
	private View setBackgroundDrawables(View topView) {
		try {
			HashMap<String, String> topStyle = StyleJSONParser.getStyleMap("linkable_layout_style");

			int alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_link_alpha")) * 255);

			int fillColor = IPConstants.getKeySafely("app_button_internal_link_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_button_internal_link_bg_color"));
			int strokeColor = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			int strokeAlpha = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : 255;
			int corner_radius = 4;

			String appCorner = IPConstants.getKeySafely("app_detail_border_radius_dynamic_container");
			if (IPConstants.app_settings.containsKey("app_detail_border_radius_dynamic_container")) {
				if (Utils.isNotEmpty(appCorner)) {
					corner_radius = Integer.valueOf(IPConstants.getKeySafely("app_detail_border_radius_dynamic_container"));
				}
			}

			GradientDrawable gdsb = new GradientDrawable();
			gdsb = CustomGradientDrawable.getShapedDrawable(corner_radius, fillColor, strokeColor, alpha, strokeAlpha, 2, null);

			GradientDrawable gdsbe = new GradientDrawable();

			gdsbe = CustomGradientDrawable.getShapedDrawable(corner_radius, ColorParser.parseColor(topStyle.get("bg_color_onpressed")), ColorParser.parseColor(topStyle.get("stroke_color_onpressed")), alpha, strokeAlpha, 2, null);

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, gdsbe);
			states.addState(new int[] {}, gdsb);
			topView.setBackgroundDrawable(states);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return topView;
	}

	private int getLinkTextColor() {
		// Link text color, transparent when the setting reads "clear".
		return IPConstants.getKeySafely("app_std_box_link_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_link_color"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Merges a map into detailMap, creating detailMap and productMap when null. Values are
	 * converted to strings and null becomes "", since ConcurrentHashMap rejects null values. A key
	 * already present is replaced, so a later call overrides an earlier one.
	 */
	private void updateDetailMap(HashMap<String, Object> map) {

		if (detailMap == null) {
			detailMap = new ConcurrentHashMap<String, String>();
		}
		if (productMap == null) {
			productMap = new ConcurrentHashMap<String, String>();
		}

		if (map != null && map.size() > 0) {
			Set<Map.Entry<String, Object>> entrySet = map.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				if (detailMap.containsKey(entry.getKey())) {
					detailMap.remove(entry.getKey());
				}
				String val = entry.getValue() != null ? entry.getValue().toString() : "";
				detailMap.put(entry.getKey(), val);

				Logger.onChannel(Channel.DEBUG, "# UPDATED DETAIL-MAP WITH: {" + entry.getKey() + ", " + entry.getValue() + "}");
			}
		}
	}

	// method to check rating and send to View
	private void updateRatingView() {
		// Redraws the rating area from the rating JSON. It is shown only when that JSON parses to
		// a non-empty map and rating styles exist; otherwise it is hidden. Both inner containers
		// are emptied first, so repeated calls do not stack views.
		@SuppressWarnings("unchecked")
		LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
		Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);

		LinearLayout rating_comments_view = (LinearLayout) findViewById(R.id.rating_comments_view);
		if (rating_map != null && rating_map.size() > 0 && rating_comments_view != null && rating_widget_styles != null && rating_widget_styles.size() > 0) {
			rating_comments_view.setVisibility(View.VISIBLE);

			LinearLayout rating_view = (LinearLayout) rating_comments_view.findViewById(R.id.rating_view);
			if (rating_view != null) {
				rating_view.removeAllViews();
			}
			LinearLayout comments_view = (LinearLayout) rating_comments_view.findViewById(R.id.comments_view);
			if (comments_view != null) {
				comments_view.removeAllViews();
			}

			TextView rating_description_tv = new TextView(this);

			LinearLayout.LayoutParams rating_description_tv_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rating_description_tv_params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

			rating_description_tv.setLayoutParams(rating_description_tv_params);
			rating_description_tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rating_description_tv.setSingleLine(true);
			rating_description_tv.setMaxLines(1);
			rating_description_tv.setTag("ratingDescriptionLabel");

			int rating_count = 0;
			double rating_average = 0;

			DecimalFormat df = new DecimalFormat("0.0");

			// Count and average may arrive as numbers or strings, so both are read through their
			// text form; a count of 12.0 becomes 12.
			if (rating_map.containsKey("count") && rating_map.get("count") != null) {
				rating_count = (int) Float.parseFloat(rating_map.get("count").toString());
			}

			if (rating_map.containsKey("average") && rating_map.get("average") != null) {
				rating_average = Double.parseDouble(rating_map.get("average").toString());
			}

			// The "0.0" format uses the default locale. Where the decimal mark is a comma, 4.0
			// becomes "4,0" and is trimmed to "4"; in dot locales "4.0" stays. The label reads as
			// the rating text, then average/count.
			String rating_average_string = "" + df.format(rating_average);
			if (rating_average_string.endsWith(",0")) {
				rating_average_string = rating_average_string.replace(",0", "");
			}

			rating_description_tv.setText(getResources().getString(R.string.rating) + " " + rating_average_string + "/" + rating_count);

			float scale = getResources().getDisplayMetrics().density;
			int val = 20;

			Typeface symbol_font = null;
			if (rating_control_build_params.containsKey("rating_symbol_font") && rating_control_build_params.get("rating_symbol_font") != null) {
				symbol_font = FontManager.getInstance(this).getFont(rating_control_build_params.get("rating_symbol_font").toString());
			}

			String full_glyph = rating_control_build_params.containsKey("rating_symbol_full_glyph") && rating_control_build_params.get("rating_symbol_full_glyph") != null ? rating_control_build_params.get("rating_symbol_full_glyph").toString() : "";
			String half_glyph = rating_control_build_params.containsKey("rating_symbol_half_glyph") && rating_control_build_params.get("rating_symbol_half_glyph") != null ? rating_control_build_params.get("rating_symbol_half_glyph").toString() : "";
			String empty_glyph = rating_control_build_params.containsKey("rating_symbol_empty_glyph") && rating_control_build_params.get("rating_symbol_empty_glyph") != null ? rating_control_build_params.get("rating_symbol_empty_glyph").toString() : "";
			// Defaults: 5 symbols, spacing 0, width and height 20. These are multiplied by the
			// display density, so 20 at density 2 gives 40 pixels.
			int rating_symbols_count = rating_control_build_params.containsKey("rating_symbols_count") && rating_control_build_params.get("rating_symbols_count") != null ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbols_count").toString()) : 5;
			int rating_symbol_spacing = rating_control_build_params.containsKey("rating_symbol_spacing") && rating_control_build_params.get("rating_symbol_spacing") != null ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_spacing").toString()) : 0;
			int rating_symbol_width = rating_control_build_params.containsKey("rating_symbol_width") && rating_control_build_params.get("rating_symbol_width") != null ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_width").toString()) : val;
			int rating_symbol_height = rating_control_build_params.containsKey("rating_symbol_height") && rating_control_build_params.get("rating_symbol_height") != null ? (int) Float.parseFloat(rating_control_build_params.get("rating_symbol_height").toString()) : val;

			LinearLayout rating_view_wrapper = new LinearLayout(this);

			LinearLayout.LayoutParams rating_view_wrapper_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rating_view_wrapper_params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

			rating_view_wrapper.setLayoutParams(rating_view_wrapper_params);
			rating_view_wrapper.setOrientation(LinearLayout.HORIZONTAL);
			rating_view_wrapper.setTag("ratingControl");

			TextView[] symbols = new TextView[rating_symbols_count];
			for (int i = 0; i < rating_symbols_count; i++) {

				symbols[i] = new TextView(this);

				LinearLayout.LayoutParams symbols_params = new LinearLayout.LayoutParams((int) (rating_symbol_width * scale), (int) (rating_symbol_height * scale));
				symbols_params.gravity = Gravity.CENTER;
				symbols_params.rightMargin = (int) (rating_symbol_spacing * scale);

				symbols[i].setLayoutParams(symbols_params);
				symbols[i].setGravity(Gravity.CENTER);
				symbols[i].setSingleLine(true);
				symbols[i].setMaxLines(1);

				symbols[i].setTypeface(symbol_font);

				rating_view_wrapper.addView(symbols[i]);

			}

			// rating_message_view_on_top above zero puts the description before the symbols;
			// otherwise it goes after them.
			if (rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {

				rating_view.addView(rating_description_tv);

				rating_view.addView(rating_view_wrapper);

			} else {

				rating_view.addView(rating_view_wrapper);

				rating_view.addView(rating_description_tv);
			}

			// full glyphs for the whole points, then one half glyph if half a point remains
			int rating_fixed = (int) (rating_average / 1.0f);
			// Whole points give full glyphs, and a remaining half point gives one half glyph. For
			// 3.7: fixed 3, decimal (int)7.4 = 7, half 7 - 6 = 1, so 3 full, 1 half, 1 empty. For
			// 3.4, half is 0.
			int rating_decimal = (int) (rating_average / 0.5f);
			int rating_half = rating_decimal - rating_fixed * 2;

			for (int i = 0; i < rating_symbols_count; i++) {
				if (i < rating_fixed) {
					symbols[i].setText(full_glyph);
				} else if (i < rating_fixed + rating_half) {
					symbols[i].setText(half_glyph);
				} else {
					symbols[i].setText(empty_glyph);
				}
			}

			// FindByTag Style Dynamic
			if (rating_widget_styles.containsKey("#")) {
				// Styles are bound through the tags set above: "#" styles the whole container, and
				// each other key styles the view with that tag.
				MIAStyler.bindStyle(this, rating_comments_view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("#"))));
			}

			if (rating_widget_styles.containsKey("ratingDescriptionLabel")) {

				MIAStyler.bindStyle(this, rating_description_tv, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingDescriptionLabel"))));
			}
			if (rating_widget_styles.containsKey("ratingControl")) {
				LinkedTreeMap<String, Object> styles = (LinkedTreeMap<String, Object>) rating_widget_styles.get("ratingControl");

				for (int i = 0; i < rating_symbols_count; i++) {
					MIAStyler.bindStyle(this, symbols[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(styles)));

				}

			}

			// leaveRatingContainer paints the comments box with its background color and corner
			// radius (no stroke) and pads it by 4 density pixels.
			if (rating_widget_styles.containsKey("leaveRatingContainer")) {
				LinkedTreeMap<String, Object> styles = (LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingContainer");

				int background_color = ColorParser.parseColor(styles.get("background-color").toString());
				float corner_radius = Float.parseFloat(styles.get("border-radius").toString());
				comments_view.setBackgroundDrawable(Utils.getCustomDrawable(this, background_color, background_color, background_color, 0, corner_radius, 0));

				scale = getResources().getDisplayMetrics().density;

				int padding = (int) (4 * scale);
				comments_view.setPadding(padding, padding, padding, padding);
			}

			TextView reviewsCountLabel = new TextView(this);

			LinearLayout.LayoutParams reviewsCountLabel_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			reviewsCountLabel_params.gravity = Gravity.CENTER;

			reviewsCountLabel.setLayoutParams(reviewsCountLabel_params);
			reviewsCountLabel.setGravity(Gravity.CENTER);
			reviewsCountLabel.setSingleLine(true);
			reviewsCountLabel.setMaxLines(1);
			reviewsCountLabel.setTag("reviewsCountLabel");
			String reviewsCountText = rating_count + " " + getResources().getString(R.string.rating_count);
			reviewsCountLabel.setText(reviewsCountText);

			TextView leaveRatingCTALabel = new TextView(this);

			LinearLayout.LayoutParams leaveRatingCTALabel_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leaveRatingCTALabel_params.gravity = Gravity.CENTER;

			leaveRatingCTALabel.setLayoutParams(leaveRatingCTALabel_params);
			leaveRatingCTALabel.setGravity(Gravity.CENTER);
			leaveRatingCTALabel.setSingleLine(true);
			leaveRatingCTALabel.setMaxLines(1);
			leaveRatingCTALabel.setTag("leaveRatingCTALabel");

			leaveRatingCTALabel.setText(getResources().getString(R.string.leave_your_own));

			comments_view.addView(reviewsCountLabel);
			comments_view.addView(leaveRatingCTALabel);

			if (rating_widget_styles.containsKey("reviewsCountLabel")) {

				MIAStyler.bindStyle(this, reviewsCountLabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("reviewsCountLabel"))));
			}

			if (rating_widget_styles.containsKey("leaveRatingCTALabel")) {

				MIAStyler.bindStyle(this, leaveRatingCTALabel, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>) rating_widget_styles.get("leaveRatingCTALabel"))));
			}

			// user_has_rated above zero turns a tap on the rating into an "already left" dialog.
			boolean user_has_rated = false;
			if (rating_map.containsKey("user_has_rated") && rating_map.get("user_has_rated") != null) {
				float user_has_rated_int = Float.parseFloat(rating_map.get("user_has_rated").toString());
				user_has_rated = user_has_rated_int > 0;
			}

			final boolean usedHasRated = user_has_rated;

			// Tapping the rating opens the rating form through the rating_container_id instance,
			// passing content id, section and type, plus a form URL with the user id, session
			// token, language code and hide_review setting. Without a token, the login screen
			// opens instead, and any failure shows an error dialog.
			rating_view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instance with id (rating_container_id) : " + rating_container_id);
					Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usedHasRated);

					try {
						String token = MIAAuthenticationService.getInstance().session.getToken();

						if (usedHasRated) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(EventDetailActivity.this);
							dialog.setTitle(getResources().getString(R.string.rating_already_left));
							dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							dialog.show();

							return;
						}

						if (token != null && token.length() > 0) {
							Intent i = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
							if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
								i.putExtra("content_id", rating_map.get("content_id").toString());
							}

							if (rating_map.containsKey("section") && rating_map.get("section") != null) {
								i.putExtra("section_id", rating_map.get("section").toString());
							}
							if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
								i.putExtra("content_type", rating_map.get("content_type").toString());
							}

							i.putExtra("isChild", true);

							i.putExtra("url", "https://ratings.example/html/ratings/form.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&contentid=" + rating_map.get("content_id").toString() + "&token=" + MIAAuthenticationService.getInstance().session.getToken() + "&ccode=" + LocaleUtils.getInstance().getLocale(EventDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));

							NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), i);

						} else {
							Intent i = NavigationFactory.getInstance().getLoginIntent(EventDetailActivity.this);
							i.putExtra("isChild", true);
							startActivity(i);
						}

					} catch (Exception e) {
						e.printStackTrace();
						AlertDialog.Builder dialog = new AlertDialog.Builder(EventDetailActivity.this);
						dialog.setTitle(getResources().getString(R.string.std_error_title));

						dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				}
			});

			// Tapping the comments box opens the rating list through the listings instance id. It
			// passes similar extras, under the keys section and contenttype here, and a list URL
			// without a token.
			comments_view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);

					try {

						Intent i = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);

						if (rating_map.containsKey("content_id") && rating_map.get("content_id") != null) {
							i.putExtra("content_id", rating_map.get("content_id").toString());
						}

						if (rating_map.containsKey("section") && rating_map.get("section") != null) {
							i.putExtra("section", rating_map.get("section").toString());
						}

						if (rating_map.containsKey("content_type") && rating_map.get("content_type") != null) {
							i.putExtra("contenttype", rating_map.get("content_type").toString());
						}

						i.putExtra("userid", getResources().getString(R.string.user_id));
						i.putExtra("isChild", true);

						i.putExtra("url", "http://ratings.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map.get("section").toString() + "&userid=" + getResources().getString(R.string.user_id) + "&contentid=" + rating_map.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(EventDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));

						NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), i);
					} catch (Exception e) {
						e.printStackTrace();
						AlertDialog.Builder dialog = new AlertDialog.Builder(EventDetailActivity.this);
						dialog.setTitle(getResources().getString(R.string.std_error_title));

						dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				}
			});
		} else {
			// no rating object?
			if (rating_comments_view != null) {
				rating_comments_view.setVisibility(View.GONE);
			}
		}
		// A from_favorite value of "YES" hides the whole rating area.
		if (Utils.hasBundleValue(getIntent(), "from_favorite")) {
			if (Utils.getBundleValue(getIntent(), "from_favorite") != null) {
				if (Utils.getBundleValue(getIntent(), "from_favorite").toString().equalsIgnoreCase("YES")) {
					rating_comments_view.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * RatingTask runs on every resume, so returning from the rating form refreshes the shown
	 * rating.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		new RatingTask().execute();
	};

	/**
	 * Re-sends the detail request built by eventsDetailTask, only when online and a detail task
	 * exists. It then takes the rating of the first data row and redraws the widget; other detail
	 * fields stay untouched.
	 */
	class RatingTask extends android.os.AsyncTask<Void, Void, Void> {
		private MultiProductObject data;

		@Override
		protected Void doInBackground(Void... params) {

			data = null;

			if (haveNetConnection() && eventsDetailTask != null) {

				String request = eventsDetailTask.setupRequest();
				data = parseJSONWithMultiProducts(query(request));

			}

			return null;
		}

		@SuppressWarnings({ "unchecked", "unused" })
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (data != null) {
				try {
					ConcurrentHashMap<String, String> detailMap = data.getDataArray().get(0);
					rating = detailMap.get("rating");
					updateRatingView();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Plain GET with a 5000 ms connection timeout, decoding the body as UTF-8. Any failure
		 * yields an empty string, and the connection manager is shut down in every case.
		 */
		private String query(String request) {
			String query = "";
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpGet httpget = new HttpGet(request);

			try {
				HttpResponse response = httpClient.execute(httpget);
				if (response != null) {
					HttpEntity r_entity = response.getEntity();
					if (r_entity != null) {
						query = EntityUtils.toString(r_entity, HTTP.UTF_8);
					}
				}
			} catch (Exception e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return query;
		}
	}

}
