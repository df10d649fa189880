/*
 * Shows the detail page for one location. onCreate works out the location's unique id and starts
 * LocationDetailRestAsyncTask, which loads the record into detailMap: from the REST endpoint when
 * online, or from the local database when offline. The task's onPostExecute calls
 * onCreateContentView, which builds the page from detailMap: titles, address, contact, share,
 * favourite and route buttons, internal-link and form buttons, the map, the HTML text and the
 * video gallery. Styling comes from IPConstants app settings and from the
 * legacy_args/detail_context maps carried in intent extras. updateRatingView draws the rating
 * widget from the JSON in the rating field, once after the page is built and again from RatingTask
 * on every resume.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Relies on inherited state such as detailMap, productMap, mForms, comments, haveNet,
 * mDatabaseHelper and the button fields. detailMap must be filled by the detail task before
 * onCreateContentView reads it.
 */
public final class LocationDetailActivity extends PayPalPaymentActivity {

    /**
     * Kept so onDestroy can cancel the running load and so RatingTask can rebuild the same request
     * URL. It stays null when onCreate finds no location id, and then RatingTask fetches nothing.
     */
    private LocationDetailRestAsyncTask mLocationDetailTask;
    private TextView tvAddressText;
    /**
     * Starts empty, so the Utils.isNotEmpty checks in onCreate and startFormActivity skip loading
     * and form launching when no id arrives through the intent.
     */
    private String location_uniqid = "";
    private String coursesTitle;
    private String servicesTitle;
    private String productTitle;
    private String eventsTitle;
    private String newsTitle;
    private String bookingTitle;
    private String staffTitle;
    private String fullAddress = "";
    private boolean isLatLngEmpty;
    /**
     * Set in onCreateContentView from the "form-requires-login" value; switchActivity reads it to
     * decide between the login screen and the form screen.
     */
    private boolean formRequiresLogin = false;
    /**
     * Configuration chain parsed from intent extras in onCreateContentView: legacy_args holds
     * detail_context, which holds rating_widget_styles and rating_control_build_params. Before the
     * rating view is built, each null among them is replaced with an empty map, so
     * updateRatingView can call containsKey on them without null checks.
     */
    LinkedTreeMap<String, Object> legacy_args = null;
    LinkedTreeMap<String, Object> controller_args = null;
    LinkedTreeMap<String, Object> detail_context = null;
    LinkedTreeMap<String, Object> rating_widget_styles = null;
    LinkedTreeMap<String, Object> rating_control_build_params = null;
    /**
     * Navigation instance ids for the "leave a rating" screen and the rating listings screen. They
     * fall back to empty strings when the configuration has none.
     */
    String rating_container_id = "";
    String rating_listings_container_id = "";
    /**
     * Raw JSON text of the location's rating. onCreateContentView sets it from detailMap and
     * RatingTask sets it from a fresh fetch; updateRatingView parses it each time it runs.
     */
    String rating = "";
    /**
     * Filled in the background by the detail task from the rating and social_feed fields of the
     * loaded record.
     */
    private HashMap<String, Object> ratings;
    private HashMap<String, Object> social_feeds;
    /**
     * View of the map fragment. It stays null when the location has no coordinates. The map-ready
     * callback hides it while the map is being set up and shows it again at the end.
     */
    View mapView = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the view returned for the location layout, so later lookups such as the sync bar,
        // form buttons and title go through detailView.
        detailView = setContentView(R.layout.location_detail_view_layout2, R.id.location_main_scroll_container);
        setScrollView();
        gps = new GPSTracker(getActivity());
        Utils.getBundleValues(getIntent());
        // The id can arrive under three keys. Each later source overwrites the earlier one, so
        // "uniqueid" beats "id", and a uniqueid inside controller_args beats both.
        if (getIntent().hasExtra("id")) {
            location_uniqid = getIntent().getStringExtra("id");
        }
        if (getIntent().hasExtra("uniqueid")) {
            location_uniqid = getIntent().getStringExtra("uniqueid");
        }
        // controller_args is a JSON string extra. Any exception while reading or parsing it, for
        // example when the extra is absent or malformed, is printed and ignored, and the id from
        // the plain extras is kept.
        try {
            Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
            LinkedTreeMap argsMap = (LinkedTreeMap) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
            Object id = argsMap.get("uniqueid");
            if (id != null) {
                location_uniqid = id.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The request starts only when an id was found. Without one, neither the progress dialog
        // nor onCreateContentView ever runs, so the bare layout stays on screen.
        if (Utils.isNotEmpty(location_uniqid)) {
            showProgressDialog();
            // The scroll view stays hidden until the task's onPostExecute builds the content and
            // makes it visible, so a half-filled page is never shown.
            mScrollView.setVisibility(View.GONE);
            mLocationDetailTask = new LocationDetailRestAsyncTask(location_uniqid, true);
            String url = mLocationDetailTask.setupRequest();
            // The request URL is saved under "detail_view_url" in the app preferences before the
            // request runs, so it is stored even if the load fails.
            mAppPreference.putString("detail_view_url", url);
            mLocationDetailTask.run(url);
        }
        // The scroll container gets its background colour from the
        // "app_std_detail_scrollview_bg_color" setting. The null check lets the same code run with
        // layouts that lack this container.
        if (findViewById(R.id.location_main_scroll_container) != null) {
            findViewById(R.id.location_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
        }
    }
    /**
     * Rebuilds the rating widget from the rating JSON string. The widget has a row of glyph
     * symbols plus a score label, and below them a review count and a "leave your own" label. It
     * is called after the page is built and again from RatingTask, so each call clears the old
     * views first. It hides the block when there is no rating data, no style configuration, or
     * when the screen was opened from favourites.
     */
    private void updateRatingView() {
        Logger.onChannel(Channel.DEBUG, "# rating : " + rating);
        // Parsing goes through Gson's LinkedTreeMap. JSON numbers therefore come back as doubles,
        // for example 12 becomes 12.0, which is why the counts below go through Float.parseFloat
        // before the cast to int.
        LinkedTreeMap<String, Object> rating_map = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(rating, LinkedTreeMap.class);
        Logger.onChannel(Channel.DEBUG, "# rating_map : " + rating_map);
        Logger.onChannel(Channel.DEBUG, "# rating_widget_styles : " + this.rating_widget_styles);
        LinearLayout rating_comment_container = (LinearLayout) this.findViewById(R.id.rating_comments_view);
        // All four conditions must hold to draw the widget. rating_widget_styles is only set in
        // onCreateContentView, so if RatingTask finishes first, the styles are still null and the
        // block is hidden until the page is built.
        if (rating_map != null && rating_map.size() > 0 && rating_comment_container != null && this.rating_widget_styles != null && this.rating_widget_styles.size() > 0) {
            rating_comment_container.setVisibility(View.VISIBLE);
            // rating_view holds the symbols and score label, and comments_view holds the review
            // count and call-to-action. Both are emptied here so a second call does not stack a
            // second widget under the first.
            LinearLayout rating_leave_rating_container_structure = (LinearLayout) rating_comment_container.findViewById(R.id.rating_view);
            if (rating_leave_rating_container_structure != null) {
                rating_leave_rating_container_structure.removeAllViews();
            }
            LinearLayout rating_leave_rating_container = (LinearLayout) rating_comment_container.findViewById(R.id.comments_view);
            if (rating_leave_rating_container != null) {
                rating_leave_rating_container.removeAllViews();
            }
            TextView msg = new TextView(this);
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            msgParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            msg.setLayoutParams(msgParams);
            msg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            msg.setSingleLine(true);
            msg.setMaxLines(1);
            // These tags match the keys looked up in rating_widget_styles further down, where each
            // key styles the view with the same tag.
            msg.setTag("ratingDescriptionLabel");

            // The pattern always prints one decimal, with the separator of the default locale. For
            // example, 4.0 prints as "4.0" with a dot separator and "4,0" with a comma separator.
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.applyPattern("0.0");

            int count = 0;
            // Float parsing accepts Gson's "12.0" form; the cast then truncates it to 12. A
            // missing or null count gives 0.
            if (rating_map.containsKey("count") && rating_map.get("count") != null) {
                count = (int) Float.parseFloat(rating_map.get("count").toString());
            } else {
                count = 0;
            }
            double average = 0;
            if (rating_map.containsKey("average") && rating_map.get("average") != null) {
                average = Double.parseDouble(rating_map.get("average").toString());
            } else {
                average = 0;
            }
            String ratingScoreView = "";
            ratingScoreView += decimalFormat.format(average);
            // Only the comma form is shortened. With a comma separator, an average of 4.0 shows as
            // "4" and 3.5 shows as "3,5"; with a dot separator, 4.0 stays "4.0".
            if (ratingScoreView.endsWith(",0")) {
                ratingScoreView = ratingScoreView.replace(",0", "");
            }
            // Produces the localized rating label followed by score and count, for example
            // "<label> 3,5/12" for an average of 3.5 over 12 ratings in a comma locale.
            msg.setText(getResources().getString(R.string.rating) + " " + ratingScoreView + "/" + count);

            String ratingFullGlyph = "";
            String ratingHalfGlyph = "";
            String ratingEmptyGlyph = "";
            // Used when rating_control_build_params is null or lacks a key: five symbols, no
            // spacing, 20 by 20 dp, empty glyph strings and the default typeface.
            int ratingSymbolsCount = 5;
            int ratingMarginSize = 0;
            float deviceDensity = getResources().getDisplayMetrics().density;
            // default symbol size in dp, scaled by the screen density when applied
            int defsize = 20;
            int ratingWidth = defsize;
            int ratingHeight = defsize;
            Typeface ratingFont = null;

            // Each build parameter overrides its default only when the key exists with a non-null
            // value. Numeric values go through Float.parseFloat because Gson delivers them as
            // doubles, for example "5.0".
            if (this.rating_control_build_params != null) {
                ratingFont = (this.rating_control_build_params.containsKey("rating_symbol_font") && this.rating_control_build_params.get("rating_symbol_font") != null) ? FontManager.getInstance(this).getFont("" + this.rating_control_build_params.get("rating_symbol_font")) : null;
                ratingFullGlyph = (this.rating_control_build_params.containsKey("rating_symbol_full_glyph") && this.rating_control_build_params.get("rating_symbol_full_glyph") != null) ? this.rating_control_build_params.get("rating_symbol_full_glyph").toString() : "";
                ratingHalfGlyph = (this.rating_control_build_params.containsKey("rating_symbol_half_glyph") && this.rating_control_build_params.get("rating_symbol_half_glyph") != null) ? this.rating_control_build_params.get("rating_symbol_half_glyph").toString() : "";
                ratingEmptyGlyph = (this.rating_control_build_params.containsKey("rating_symbol_empty_glyph") && this.rating_control_build_params.get("rating_symbol_empty_glyph") != null) ? this.rating_control_build_params.get("rating_symbol_empty_glyph").toString() : "";
                ratingSymbolsCount = (this.rating_control_build_params.containsKey("rating_symbols_count") && this.rating_control_build_params.get("rating_symbols_count") != null) ? (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbols_count").toString()) : 5;
                ratingMarginSize = (this.rating_control_build_params.containsKey("rating_symbol_spacing") && this.rating_control_build_params.get("rating_symbol_spacing") != null) ? (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbol_spacing").toString()) : 0;
                ratingWidth = (this.rating_control_build_params.containsKey("rating_symbol_width") && this.rating_control_build_params.get("rating_symbol_width") != null) ? (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbol_width").toString()) : defsize;
                ratingHeight = (this.rating_control_build_params.containsKey("rating_symbol_height") && this.rating_control_build_params.get("rating_symbol_height") != null) ? (int) Float.parseFloat(this.rating_control_build_params.get("rating_symbol_height").toString()) : defsize;
            }

            LinearLayout ratingControlLabel = new LinearLayout(this);
            LinearLayout.LayoutParams ratingControlLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingControlLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ratingControlLabel.setLayoutParams(ratingControlLabelParams);
            ratingControlLabel.setOrientation(LinearLayout.HORIZONTAL);
            ratingControlLabel.setTag("ratingControl");
            // The number of symbol views equals rating_symbols_count. A count of 0 gives an empty
            // row, and a negative count makes this array allocation throw.
            TextView[] tvarray = new TextView[ratingSymbolsCount];

            for (int i = 0; i < tvarray.length; i++) {
                tvarray[i] = new TextView(this);
                // Sizes and spacing are given in dp and turned into pixels with the screen
                // density. For example, a width of 20 at density 2.0 gives 40 px, and a spacing of
                // 3 gives a 6 px right margin on every symbol, including the last one.
                LinearLayout.LayoutParams ratingSymbolParams = new LinearLayout.LayoutParams((int) (ratingWidth * deviceDensity), (int) ((ratingHeight * deviceDensity)));
                ratingSymbolParams.gravity = Gravity.CENTER;
                ratingSymbolParams.rightMargin = (int) (ratingMarginSize * deviceDensity);
                tvarray[i].setLayoutParams(ratingSymbolParams);
                tvarray[i].setGravity(Gravity.CENTER);
                tvarray[i].setSingleLine(true);
                tvarray[i].setMaxLines(1);
                tvarray[i].setTypeface(ratingFont);
                ratingControlLabel.addView(tvarray[i]);
            }


            // rating_control_build_params cannot be null here, because onCreateContentView
            // replaces null with an empty map before this runs. A value above 0 places the score
            // label above the symbol row; otherwise the row comes first.
            if (this.rating_control_build_params.containsKey("rating_message_view_on_top") && Float.parseFloat(this.rating_control_build_params.get("rating_message_view_on_top").toString()) > 0) {
                rating_leave_rating_container_structure.addView(msg);
                rating_leave_rating_container_structure.addView(ratingControlLabel);
            } else {
                rating_leave_rating_container_structure.addView(ratingControlLabel);
                rating_leave_rating_container_structure.addView(msg);
            }


            // a = full symbols, idx2 = 1 when a half symbol follows them
            int a = (int) (average / 1);
            // Worked through for an average of 3.7: a = 3 and b = (int) 7.4 = 7, so idx2 = 7 - 6 =
            // 1, giving three full glyphs, one half glyph and one empty glyph out of five. For
            // 3.4, b = 6 and idx2 = 0, giving three full and two empty. An average above the
            // symbol count simply fills every symbol.
            int b = (int) (average / 0.5);
            int idx2 = b - (a * 2);
            // Full glyphs fill the first a positions, one half glyph follows when idx2 is 1, and
            // every remaining position gets the empty glyph.
            for (int i = 0; i < tvarray.length; i++) {
                if (i < a) {
                    tvarray[i].setText(ratingFullGlyph);
                } else if (i < a + idx2) {
                    tvarray[i].setText(ratingHalfGlyph);
                } else {
                    tvarray[i].setText(ratingEmptyGlyph);
                }
            }

            // The "#" key styles the whole rating block; the other keys style the child view
            // carrying the matching tag.
            if (this.rating_widget_styles.containsKey("#")) {
                MIAStyler.bindStyle(this, rating_comment_container, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) this.rating_widget_styles.get("#"))));
            }
            if (this.rating_widget_styles.containsKey("ratingDescriptionLabel")) {
                MIAStyler.bindStyle(this, msg, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) this.rating_widget_styles.get("ratingDescriptionLabel"))));
            }
            // The same ratingControl style map is applied to each symbol view in turn, so all
            // symbols look alike.
            if (this.rating_widget_styles.containsKey("ratingControl")) {
                LinkedTreeMap<String, Object> rating_control_styles_map = (LinkedTreeMap<String, Object>) this.rating_widget_styles.get("ratingControl");
                for (int i = 0; i < tvarray.length; i++) {
                    MIAStyler.bindStyle(this, tvarray[i], JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(rating_control_styles_map)));
                }
            }
            // The leaveRatingContainer entry needs both "background-color" and "border-radius".
            // The colour is used for all three colour arguments of getCustomDrawable. Padding is 4
            // dp on every side, for example 12 px at density 3.0.
            if (this.rating_widget_styles.containsKey("leaveRatingContainer")) {
                LinkedTreeMap<String, Object> rating_leave_rating_container_styles_map = (LinkedTreeMap<String, Object>) this.rating_widget_styles.get("leaveRatingContainer");
                int backgroundColor = ColorParser.parseColor(rating_leave_rating_container_styles_map.get("background-color").toString());
                float cornerRadius = Float.parseFloat(rating_leave_rating_container_styles_map.get("border-radius").toString());
                rating_leave_rating_container.setBackgroundDrawable(Utils.getCustomDrawable(this, backgroundColor, backgroundColor, backgroundColor, 0, cornerRadius, 0));
                int padding = (int) (4.0f * deviceDensity);
                rating_leave_rating_container.setPadding(padding, padding, padding, padding);
            }

            TextView reviewsCount = new TextView(this);
            LinearLayout.LayoutParams reviewsCountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reviewsCountParams.gravity = Gravity.CENTER;
            reviewsCount.setLayoutParams(reviewsCountParams);
            reviewsCount.setGravity(Gravity.CENTER);
            reviewsCount.setSingleLine(true);
            reviewsCount.setMaxLines(1);
            reviewsCount.setTag("reviewsCountLabel");
            // Shows the truncated count followed by the localized "ratings" word, for example "12
            // " plus the string resource.
            reviewsCount.setText(count + " " + getResources().getString(R.string.rating_count));

            TextView leaveOwnReview = new TextView(this);
            LinearLayout.LayoutParams leaveOwnReviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leaveOwnReviewParams.gravity = Gravity.CENTER;
            leaveOwnReview.setLayoutParams(leaveOwnReviewParams);
            leaveOwnReview.setGravity(Gravity.CENTER);
            leaveOwnReview.setSingleLine(true);
            leaveOwnReview.setMaxLines(1);
            leaveOwnReview.setTag("leaveRatingCTALabel");
            leaveOwnReview.setText(getResources().getString(R.string.leave_your_own ));

            // These two labels go into comments_view, which was emptied above. Its click handler
            // opens the rating listings.
            rating_leave_rating_container.addView(reviewsCount);
            rating_leave_rating_container.addView(leaveOwnReview);

            if (this.rating_widget_styles.containsKey("reviewsCountLabel")) {
                MIAStyler.bindStyle(this, reviewsCount, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) this.rating_widget_styles.get("reviewsCountLabel"))));
            }
            if (this.rating_widget_styles.containsKey("leaveRatingCTALabel")) {
                MIAStyler.bindStyle(this, leaveOwnReview, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) this.rating_widget_styles.get("leaveRatingCTALabel"))));
            }
            final LinkedTreeMap<String, Object> rating_map_final = rating_map;

            // user_has_rated arrives as a number. Any value above 0, such as 1.0, counts as
            // already rated; a missing or null value means not rated.
            boolean boolean_user_has_rated = false;
            if (rating_map_final.containsKey("user_has_rated") && rating_map_final.get("user_has_rated") != null) {
                boolean_user_has_rated = (Float.parseFloat(rating_map_final.get("user_has_rated").toString()) > 0);
            }
            final boolean usedHasRated = boolean_user_has_rated;
            // Tapping the symbol row leads to one of three outcomes. A user who already rated gets
            // an info dialog. A logged-in user opens the rating form instance. Anyone else goes to
            // the login screen.
            rating_leave_rating_container_structure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instance with " + "id " + "(rating_container_id) : " + rating_container_id);
                    Logger.onChannel(Channel.DEBUG, "# user has rated ? " + usedHasRated);
                    try {
                        if (usedHasRated) {
                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(LocationDetailActivity.this);
                            builderSingle.setTitle(getResources().getString(R.string.rating_already_left));
                            builderSingle.setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builderSingle.show();
                        } else {
                            // A session token is needed here because it is sent to the rating form
                            // page in the URL below.
                            if (MIAAuthenticationService.getInstance().session.hasToken()) {
                                // rating_container_id selects which configured navigation instance
                                // to open. If it is empty or unknown, whatever getIntentByInstance
                                // does then decides the outcome, and any exception falls into the
                                // error dialog below.
                                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_container_id);
                                if(rating_map_final.containsKey("content_id") && rating_map_final.get("content_id") != null){
                                    intent.putExtra("content_id", (rating_map_final.get("content_id")).toString());
                                }
                                if(rating_map_final.containsKey("section") && rating_map_final.get("section") != null){
                                    // For the form, the section goes under the extra key
                                    // "section_id" and the type under "content_type". The listings
                                    // handler below uses different keys for the same values.
                                    intent.putExtra("section_id", "" + rating_map_final.get("section").toString());
                                }
                                if(rating_map_final.containsKey("content_type") && rating_map_final.get("content_type") != null){
                                    intent.putExtra("content_type", "" + rating_map_final.get("content_type").toString());
                                }
                                intent.putExtra("isChild", true);
                                // The form page gets the app user id, section, content id, session
                                // token, current language code and the hide_review setting as
                                // query parameters. It reads "section" and "content_id" from
                                // rating_map_final without null checks, so a missing key throws
                                // and falls into the error dialog.
                                intent.putExtra("url", "https://content.example/html/ratings/form.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map_final.get("section").toString() + "&contentid=" + rating_map_final.get("content_id").toString() + "&token=" + MIAAuthenticationService.getInstance().session.getToken() + "&ccode=" + LocaleUtils.getInstance().getLocale(LocationDetailActivity.this).getLanguage() + "&hide_review=" + IPConstants.getKeySafely("hide_review"));
                                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                            } else {
                                // Without a token, the login screen opens as a child screen.
                                // Nothing here brings the user back to the rating form after
                                // logging in.
                                Intent intent = NavigationFactory.getInstance().getLoginIntent(LocationDetailActivity.this);
                                intent.putExtra("isChild", true);
                                startActivity(intent);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure while preparing or starting the rating form, including the
                        // unchecked lookups above, shows a generic error dialog instead of ending
                        // the activity.
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(LocationDetailActivity.this);
                        builderSingle.setTitle(getResources().getString(R.string.std_error_title));
                        builderSingle.setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builderSingle.show();
                    }
                }
            });

            // Tapping the review count opens the rating listings instance. Unlike the form, this
            // needs no login and sends no token.
            rating_leave_rating_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.onChannel(Channel.DEBUG, "# starting instace with id (rating_listings_container_id) : " + rating_listings_container_id);
                    try {
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rating_listings_container_id);
                        if(rating_map_final.containsKey("content_id") && rating_map_final.get("content_id") != null){
                            intent.putExtra("content_id", (rating_map_final.get("content_id")).toString());
                        }
                        if(rating_map_final.containsKey("section") && rating_map_final.get("section") != null){
                            // This screen receives the values under the keys "section",
                            // "contenttype" and "userid", not the "section_id" and "content_type"
                            // keys used for the form.
                            intent.putExtra("section", "" + rating_map_final.get("section").toString());
                        }
                        if(rating_map_final.containsKey("content_type") && rating_map_final.get("content_type") != null){
                            intent.putExtra("contenttype", "" + rating_map_final.get("content_type").toString());
                        }
                        intent.putExtra("userid", getResources().getString(R.string.user_id));
                        intent.putExtra("isChild", true);
                        // The listings page gets the user id, section, content id and language
                        // code. As in the form handler, a missing section or content_id throws and
                        // shows the error dialog.
                        intent.putExtra("url","http://content.example/html/ratings/list.php?userid=" + getResources().getString(R.string.user_id) + "&section=" + rating_map_final.get("section").toString() + "&userid=" + getResources().getString(R.string.user_id) + "&contentid=" + rating_map_final.get("content_id").toString() + "&ccode=" + LocaleUtils.getInstance().getLocale(LocationDetailActivity.this).getLanguage());
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(LocationDetailActivity.this);
                        builderSingle.setTitle(getResources().getString(R.string.std_error_title));
                        builderSingle.setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builderSingle.show();
                    }
                }
            });
        } else {
            // No data or no styles: the whole rating and comments block is hidden.
            if (rating_comment_container != null) {
                rating_comment_container.setVisibility(View.GONE);
            }
        }

        // When the screen is opened with fromFavorites set to "YES" (any letter case), the rating
        // block is hidden even after being built above.
        if (Utils.hasBundleValue(this.getIntent(), "fromFavorites") && Utils.getBundleValue(this.getIntent(), "fromFavorites") != null && Utils.getBundleValue(this.getIntent(), "fromFavorites").toString().equalsIgnoreCase("YES")) {
            rating_comment_container.setVisibility(View.GONE);
        }
    }
    /**
     * Builds the whole page from detailMap once the detail task has finished. It first resolves
     * the configuration maps and the login flag, then runs the superclass build, then adds styled
     * containers and buttons, the map, titles and text, the video gallery, the rating widget and
     * the comments view, in that order. The NumberFormatException and NotFoundException catch near
     * the end only covers the block that builds the containers, buttons, map, titles and text, so
     * the gallery, rating and comments steps still run if that block fails.
     */
    @Override
    public void onCreateContentView() {
        // Missing keys in detailMap give null, so every value here may be null. The code below
        // checks each one with Utils.isEmpty or a null test before using it.
        final String address = detailMap.get("address");
        final String alias = detailMap.get("alias");
        final String category = detailMap.get("category");
        final String category_id = detailMap.get("category_id");
        final String category_info = detailMap.get("category_info");
        final String city = detailMap.get("city");
        final String color = detailMap.get("color");
        final String cover_gallery = detailMap.get("cover_gallery");
        final String default_location = detailMap.get("default_location");
        final String gallerypreview = detailMap.get("gallerypreview");
        final String icon = detailMap.get("icon");
        String email_1 = detailMap.get("email1");
        final String email_2 = detailMap.get("email2");
        String image = detailMap.get("image");
        final String image_height = detailMap.get("image_height");
        final String image_width = detailMap.get("image_width");
        final String last_update = detailMap.get("last_update");
        final String lat = detailMap.get("lat");
        final String lng = detailMap.get("lng");
        final String name = detailMap.get("name");
        final String title = detailMap.get("title");
        final String phone_1 = detailMap.get("phone1");
        final String phone_2 = detailMap.get("phone2");
        final String phone_3 = detailMap.get("phone3");
        // Stored in the field, not a local, so the updateRatingView call at the end of this
        // method, and later RatingTask updates, can read it.
        rating = detailMap.get("rating");
        final String social_feed = detailMap.get("social_feed");
        final String suggestions = detailMap.get("suggestions");
        final String text = detailMap.get("text");
        final String uniqueid= detailMap.get("uniqueid");
        final String zip = detailMap.get("zip");
        final String has_internal_links = detailMap.get("has_internal_links");
        final String link_name_1 = detailMap.get("link_name_1");
        final String link_name_2 = detailMap.get("link_name_2");
        // Links and the website go through Utils.urlBuilder. The results are used for the share
        // link and the web button.
        final String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
        final String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
        final String app_link_android = detailMap.get("app_link_android");
        final String url =  Utils.urlBuilder(detailMap.get("url"));
        final String website =  Utils.urlBuilder(detailMap.get("website"));

        // "images" is a JSON object of image variants. When it parses, its "big" entry replaces
        // the plain "image" value. When it is missing or unparsable, images is null, images.get
        // throws, and the catch keeps the value from the "image" field.
        try{
            LinkedTreeMap<String, Object> images = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(detailMap.get("images"), LinkedTreeMap.class);
            if(images != null && images.size() > 0){
                for(Map.Entry<String, Object> image_curr : images.entrySet()){
                    Logger.onChannel(Channel.DEBUG, "# IMAGES CONTAINS : " + image_curr.getKey() + "=" + (String)image_curr.getValue());
                }
            }
            image = (String)images.get("big");
        } catch(Throwable th) {
            th.printStackTrace();
        }

        // Location fields are written into this activity's own intent extras. The
        // add-to-favourites button later saves Utils.getBundleValues(getIntent()), so these
        // copies, including every detailMap entry from the loop, are what the favourite record
        // contains.
        Utils.copyBundleValue("lat", lat, getIntent());
        Utils.copyBundleValue("lng", lng, getIntent());
        Utils.copyBundleValue("name", name, getIntent());
        Utils.copyBundleValue("title", title, getIntent());
        Utils.copyBundleValue("image", image, getIntent());
        Utils.copyBundleValue("address", address, getIntent());
        for(Map.Entry<String, String> entry: this.detailMap.entrySet()){
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM DETAIL MAP : " + entry.getKey() + ", " + entry.getValue());
            Utils.copyBundleValue(entry.getKey(), entry.getValue(), this.getIntent());
        }
        HashMap<String,Object> extraExtras = Utils.getBundleValues(this);
        for(Map.Entry<String, Object> entry: extraExtras.entrySet()){
            Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : FROM INTENT : " + entry.getKey() + ", " + entry.getValue());
        }
        HashMap<String,Object> unknown = Utils.getBundleValues(LocationDetailActivity.this);
        // First source for legacy_args: a value already present in the intent extras as a map. If
        // the cast fails, it becomes null so the next fallback runs.
        try {
            this.legacy_args = (LinkedTreeMap<String, Object>) unknown.get("legacy_args");
        } catch (Exception legacyArgsException) {
            this.legacy_args = null;
        }

        // Second source: the "legacy_args" extra parsed as a JSON string. If parsing throws,
        // legacy_args becomes an empty map, which also skips the controller_args fallback below.
        try {
            if (this.legacy_args == null) {
                this.legacy_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("legacy_args"), LinkedTreeMap.class);
            }
        }catch(Exception defaultArgsException){
            defaultArgsException.printStackTrace();
            this.legacy_args = new LinkedTreeMap<>();
        }

        // Third source, used only when legacy_args is still null: the legacy_args entry inside the
        // controller_args JSON extra. If that step fails, both maps become empty.
        try {
            if (this.legacy_args == null) {
                this.controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
                this.legacy_args = (LinkedTreeMap<String, Object>) this.controller_args.get("legacy_args");
            }
        }catch(Exception controllerArgsException){
            controllerArgsException.printStackTrace();
            this.controller_args = new LinkedTreeMap<>();
            this.legacy_args = new LinkedTreeMap<>();
        }

        // If legacy_args has no detail_context entry, detail_context is null and the following get
        // throws. The catch then sets both detail_context and the styles to empty maps.
        try {
            this.detail_context = (LinkedTreeMap<String, Object>) this.legacy_args.get("detail_context");
            this.rating_widget_styles = (LinkedTreeMap<String, Object>) this.detail_context.get("rating_widget_styles");
        }catch(Exception detailContextException){
            detailContextException.printStackTrace();
            this.detail_context = new LinkedTreeMap<>();
            this.rating_widget_styles = new LinkedTreeMap<>();
        }

        // Ids in rating_control_build_params take precedence over ids placed directly in
        // detail_context. If a value is not a String, the cast throws and all three rating values
        // are reset.
        try {
            if (this.detail_context.containsKey("rating_control_build_params")) {
                this.rating_control_build_params = (LinkedTreeMap<String, Object>) this.detail_context.get("rating_control_build_params");
            }
            if (this.rating_control_build_params != null && this.rating_control_build_params.containsKey("rating_container_id")) {
                this.rating_container_id = (String) this.rating_control_build_params.get("rating_container_id");
            } else if (this.detail_context.containsKey("rating_container_id")) {
                this.rating_container_id = (String) this.detail_context.get("rating_container_id");
            }
            if( this.rating_control_build_params != null && this.rating_control_build_params.containsKey("rating_listings_container_id")) {
                this.rating_listings_container_id = (String) this.rating_control_build_params.get("rating_listings_container_id");
            } else if (this.detail_context.containsKey("rating_listings_container_id")) {
                this.rating_listings_container_id = (String) this.detail_context.get("rating_listings_container_id");
            }
        } catch(Exception ratingIdsException) {
            ratingIdsException.printStackTrace();
            this.rating_container_id = "";
            this.rating_listings_container_id = "";
            this.rating_control_build_params = new LinkedTreeMap<>();
        }
        // From here on every configuration map is non-null and both container ids are non-null
        // strings. updateRatingView depends on this, since it calls containsKey on
        // rating_control_build_params without a null check.
        if (this.controller_args == null) {
            this.controller_args = new LinkedTreeMap<>();
        }
        if (this.legacy_args == null) {
            this.legacy_args = new LinkedTreeMap<>();
        }
        if (this.detail_context == null) {
            this.detail_context = new LinkedTreeMap<>();
        }
        if (this.rating_widget_styles == null) {
            this.rating_widget_styles = new LinkedTreeMap<>();
        }
        if (this.rating_container_id == null) {
            this.rating_container_id = "";
        }
        if (this.rating_listings_container_id == null) {
            this.rating_listings_container_id = "";
        }
        if (this.rating_control_build_params == null) {
            this.rating_control_build_params = new LinkedTreeMap<>();
        }
        // The flag comes first from a top-level "form-requires-login" in controller_args,
        // otherwise from a controller_args map nested in detail_context. A value such as "1" or
        // "1.0" turns it on, "0" leaves it off, and a non-numeric value throws out of this method.
        if (this.controller_args != null && this.controller_args.containsKey("form-requires-login")) {
            this.formRequiresLogin = (Float.parseFloat("" + this.controller_args.get("form-requires-login")) > 0);
        } else if (this.detail_context != null && this.detail_context.containsKey("controller_args")) {
            LinkedTreeMap ctrArgs = (LinkedTreeMap) this.detail_context.get("controller_args");
            if (ctrArgs != null && ctrArgs.containsKey("form-requires-login")) {
                this.formRequiresLogin = (Float.parseFloat("" + ctrArgs.get("form-requires-login")) > 0);
            }
        }
        int navColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
        // The location name is shown as navbar text when the app setting "app_navbar_uses_logo" is
        // absent or equals "NO" in any letter case.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0 ) {
            ableNavText(name, navColor);
        }
        // Assigned before calling the superclass version, so any use of it during that call
        // already sees this layout's bottom padding view.
        scrollViewBottomPadResId = R.id.buy_now_view_pad;
        super.onCreateContentView();
        try {
            // A custom background image for location screens is loaded only when the app settings
            // contain "app_custom_locations_bg".
            if(IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
                bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);
            }
            // A non-numeric border radius setting throws NumberFormatException here, and the catch
            // at the end of this block then skips every step of the UI build up to the video
            // gallery.
            int borderRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
            int padding = 10;
            int borderW = 0, borderC = 0;
            int borderWidth = 2;
            // Full-width boxes drop margins and rounding. Only padding, radius and border width
            // stay zero in this mode, because borderC and borderW are assigned again a few lines
            // below.
            if (IPConstants.getKeySafely("app_std_box_full_width").equalsIgnoreCase("yes")) {
                padding = 0;
                borderW = 0;
                borderC = 0;
                borderRadius = 0;
                borderWidth = 0;
            }
            // The value "clear" means transparent. Any other value is parsed as a colour string.
            int titleColor = IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
            int subtitleColor = IPConstants.getKeySafely("app_std_subtitle_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
            if (!IPConstants.getKeySafely("app_std_text_color").equalsIgnoreCase("clear")) {
                ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
            }
            int cornSize = borderRadius;
            borderC = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
            // With a visible border colour, borderW is 255. With "clear", both the colour and
            // borderW are 0.
            borderW = IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear") ? 0 : 255;
            if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {
                ColorParser.parseColor(IPConstants.getKeySafely("app_std_img_border_color"));
            }
            int boxBackgroundColor = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
            int detailView1LabelColor = IPConstants.getKeySafely("app_std_label_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
            // Converts a 0 to 1 alpha setting to the 0 to 255 range, for example "0.8" gives
            // Math.round(204.0) = 204.
            int overlayColor = Math.round((Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"))) * 255);

            BitmapDrawable detailIconImage = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_marker_svc_ico"), this.getActivity());

            boolean latlngEmpty = false;
            // Coordinates count as missing when either one is empty, or both are the same zero
            // spelling: "0", "0.0" or "0.00". Mixed spellings such as "0" and "0.0" are not
            // treated as missing. The flag controls the route button and the map.
            if (Utils.isEmpty(lat) || Utils.isEmpty(lng) || (lat.equals("0") && lng.equals("0")) || (lat.equals("0.00") && lng.equals("0.00")) || (lat.equals("0.0") && lng.equals("0.0"))) {
                latlngEmpty = true;
            }

            // When offline, the sync bar shows the record's "insertdate" as the last sync time.
            // Without one, it shows the "not synced" text and a warning icon instead of a time.
            if (!haveNet) {
                LinearLayout sync = (LinearLayout) detailView.findViewById(R.id.sync);
                sync.setVisibility(View.VISIBLE);
                sync = CustomSyncLayoutView.setSyncBarLayoutBG(sync, getActivity());
                TextView tvSync = (TextView) sync.findViewById(R.id.tvSync);
                TextView tvSyncTime = (TextView) sync.findViewById(R.id.tvSyncTime);
                tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
                tvSyncTime = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime, getActivity());
                String formattedInsertDate = detailMap.get("insertdate");
                if (!Utils.isEmpty(formattedInsertDate)) {
                    tvSync.setText(getString(R.string.last_synced_completed));
                    tvSyncTime.setText(formattedInsertDate);
                } else {
                    tvSync.setText(getString(R.string.last_synced_uncompleted));
                    tvSyncTime.setVisibility(View.GONE);
                    AwesomeTextView tvAlertIcon = (AwesomeTextView) sync.findViewById(R.id.tvAlertIcon);
                    tvAlertIcon.setVisibility(View.VISIBLE);
                    tvAlertIcon.setIconByKey("icon_warning_sign");
                }
            }

            RelativeLayout detailContainer = (RelativeLayout) findViewById(R.id.detail_container);
            LinearLayout.LayoutParams detailContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            detailContainer.setLayoutParams(detailContainerParams);
            LinearLayout textContainer = (LinearLayout) findViewById(R.id.text_container);
            LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            textContainerParams.setMargins(padding, 0, padding, 5);
            textContainer.setLayoutParams(textContainerParams);
            textContainer.setPadding(10, 10, 10, 10);
            // The detail box and the text box share the same rounded, bordered background built
            // from the values above.
            detailContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(cornSize, boxBackgroundColor, borderC, overlayColor, borderW, borderWidth, null));
            textContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(cornSize, boxBackgroundColor, borderC, overlayColor, borderW, borderWidth, null));
            // The setting looks like a JSON array of quoted names. Brackets are removed and it is
            // split on commas, so the tokens keep their quotes. For example, ["courses","news"]
            // gives the tokens "courses" and "news" with quotes, which is why the checks below
            // search for quoted strings. A space after a comma would stay on the token and make it
            // fail to match.
            String isdVal = IPConstants.getKeySafely("available_internal_links");
            isdVal = isdVal.replace("[", "").replace("]", "");
            Logger.onChannel(Channel.DEBUG, "# available_internal_links : " + isdVal);
            StringTokenizer isdTokens = new StringTokenizer(isdVal, ",");
            ArrayList<String> internalLinks = new ArrayList<>();

            while (isdTokens.hasMoreTokens()) {
                internalLinks.add(isdTokens.nextToken());
                Logger.onChannel(Channel.DEBUG, "# available_internal_link : " + internalLinks.get(internalLinks.size() - 1));
            }

            // Internal link buttons appear only when the record's has_internal_links is "1" and
            // the app setting lists at least one link type.
            if (has_internal_links != null && has_internal_links.toString().equalsIgnoreCase("1") && internalLinks.size() > 0) {
                LinearLayout internalLinksButton = (LinearLayout) findViewById(R.id.internal_links_button);
                internalLinksButton.setVisibility(View.VISIBLE);
                boolean linksToCourses = internalLinks.contains("\"courses\"");
                boolean linksToBooking = internalLinks.contains("\"booking\"");
                boolean linksToNews = internalLinks.contains("\"news\"");
                boolean linksToEvents = internalLinks.contains("\"events\"");
                boolean linksToProducts = internalLinks.contains("\"products\"");
                boolean linksToServices = internalLinks.contains("\"services\"");
                boolean linksToStaff = internalLinks.contains("\"staff\"");
                if (SettingsManager.getInstance() == null) {
                    SettingsManager.createInstance(mContext);
                }

                // each title falls back to its settings key when no localized string exists
                newsTitle = IPConstants.getKeySafely("app_std_news_view_title");
                try {
                    Resources resources = getResources();
                    // getIdentifier returns 0 when no string resource matches the normalized
                    // setting value. getString(0) then throws Resources.NotFoundException, the
                    // catch swallows it, and the raw setting text stays as the title. The same
                    // fallback applies to each title below.
                    int newsViewTitleKeyId = resources.getIdentifier(StringUtils.normalizeForLocalization(newsTitle), "string", getPackageName());
                    newsTitle = getResources().getString(newsViewTitleKeyId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                coursesTitle = IPConstants.getKeySafely("app_std_courses_view_title");
                try {
                    Resources resources = getResources();
                    int coursesViewTitleKeyId = resources.getIdentifier(StringUtils.normalizeForLocalization(coursesTitle), "string", getPackageName());
                    String coursesStr = getResources().getString(coursesViewTitleKeyId);
                    coursesTitle = coursesStr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                bookingTitle = IPConstants.getKeySafely("app_std_booking_day_selector_view_title");
                try {
                    Resources resources = getResources();
                    int coursesViewTitleKeyId = resources.getIdentifier(StringUtils.normalizeForLocalization(bookingTitle), "string", getPackageName());
                    String bookingStr = getResources().getString(coursesViewTitleKeyId);
                    bookingTitle = bookingStr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                eventsTitle = IPConstants.getKeySafely("app_std_events_view_title");
                try {
                    Resources resources = getResources();
                    int eventsViewTitleKeyId = resources.getIdentifier(StringUtils.normalizeForLocalization(eventsTitle), "string", getPackageName());
                    String eventsStr = getResources().getString(eventsViewTitleKeyId);
                    eventsTitle = eventsStr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                productTitle = IPConstants.getKeySafely("app_std_product_view_title");
                try {
                    Resources resources = getResources();
                    int productsViewTitleKeyId = resources.getIdentifier(StringUtils.normalizeForLocalization(productTitle), "string", getPackageName());
                    String productStr = getResources().getString(productsViewTitleKeyId);
                    productTitle = productStr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                servicesTitle = IPConstants.getKeySafely("app_std_services_view_title");
                try {
                    Resources resources = getResources();
                    int servicesViewTitleKeyId = resources.getIdentifier(StringUtils.normalizeForLocalization(servicesTitle), "string", getPackageName());
                    String serviceStr = getResources().getString(servicesViewTitleKeyId);
                    servicesTitle = serviceStr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                staffTitle = IPConstants.getKeySafely("app_std_staff_view_title");
                try {
                    Resources resources = getResources();
                    int staffViewTitleKeyId = resources.getIdentifier(StringUtils.normalizeForLocalization(staffTitle), "string", getPackageName());
                    String staffStr = getResources().getString(staffViewTitleKeyId);
                    staffTitle = staffStr;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (SettingsManager.getInstance() == null) {
                    SettingsManager.createInstance(mContext);
                }

                // Buttons are added in a fixed order: courses, booking, news, events, products,
                // services, staff. Each one opens its list screen with isInternalLink and isChild
                // set, the localized title under "title_internal", and this location's id under
                // "location_id".
                if (linksToCourses) {
                    ClickableLayout clickableLayout = new ClickableLayout(getActivity(), "courses");
                    clickableLayout.setTexts( IPConstants.getKeySafely("courses"),coursesTitle );
                    clickableLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocationDetailActivity.this, CoursesListActivity.class);
                                Utils.copyBundleValue("isInternalLink", true, intent);
                                Utils.copyBundleValue("isChild", true, intent);
                                Utils.copyBundleValue("title_internal", coursesTitle, intent);
                                Utils.copyBundleValue("location_id", location_uniqid, intent);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    internalLinksButton.addView(clickableLayout);
                }

                if (linksToBooking) {
                    ClickableLayout clickableLayout = new ClickableLayout(getActivity(), "schedule");
                    clickableLayout.setTexts(IPConstants.getKeySafely("schedule"), bookingTitle);
                    clickableLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocationDetailActivity.this, BookingDaySelectionActivity.class);
                                Utils.copyBundleValue("isInternalLink", true, intent);
                                Utils.copyBundleValue("isChild", true, intent);
                                Utils.copyBundleValue("title_internal", bookingTitle, intent);
                                Utils.copyBundleValue("location_id", location_uniqid, intent);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    internalLinksButton.addView(clickableLayout);
                }

                if (linksToNews) {
                    ClickableLayout clickableLayout = new ClickableLayout(getActivity(), "news");
                    clickableLayout.setTexts(IPConstants.getKeySafely("news"), newsTitle);
                    clickableLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocationDetailActivity.this, NewsListActivity.class);
                                Utils.copyBundleValue("isInternalLink", true, intent);
                                Utils.copyBundleValue("isChild", true, intent);
                                Utils.copyBundleValue("title_internal", newsTitle, intent);
                                Utils.copyBundleValue("location_id", location_uniqid, intent);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    internalLinksButton.addView(clickableLayout);
                }

                if (linksToEvents) {
                    ClickableLayout clickableLayout = new ClickableLayout(getActivity(), "events");

                    clickableLayout.setTexts(IPConstants.getKeySafely("events"), eventsTitle);
                    clickableLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocationDetailActivity.this, EventsListActivity.class);
                                Utils.copyBundleValue("isInternalLink", true, intent);
                                Utils.copyBundleValue("isChild", true, intent);
                                Utils.copyBundleValue("title_internal", eventsTitle, intent);
                                Utils.copyBundleValue("location_id", location_uniqid, intent);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    internalLinksButton.addView(clickableLayout);
                }

                if (linksToProducts) {
                    ClickableLayout clickableLayout = new ClickableLayout(getActivity(), "products");
                    clickableLayout.setTexts(IPConstants.getKeySafely("products"), productTitle);
                    clickableLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocationDetailActivity.this, EComProductsGridViewActivity.class);
                                Utils.copyBundleValue("isInternalLink", true, intent);
                                Utils.copyBundleValue("isChild", true, intent);
                                Utils.copyBundleValue("title_internal", productTitle, intent);
                                Utils.copyBundleValue("location_id", location_uniqid, intent);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    internalLinksButton.addView(clickableLayout);
                }

                if (linksToServices) {
                    ClickableLayout clickableLayout = new ClickableLayout(getActivity(), "services");
                    clickableLayout.setTexts(IPConstants.getKeySafely("services"), servicesTitle);
                    clickableLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocationDetailActivity.this, ServicesListActivity.class);
                                Utils.copyBundleValue("isInternalLink", true, intent);
                                Utils.copyBundleValue("isChild", true, intent);
                                Utils.copyBundleValue("title_internal", servicesTitle, intent);
                                Utils.copyBundleValue("location_id", location_uniqid, intent);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    internalLinksButton.addView(clickableLayout);
                }

                if (linksToStaff) {
                    ClickableLayout clickableLayout = new ClickableLayout(getActivity(), "staff");
                    clickableLayout.setTexts(IPConstants.getKeySafely("staff"), staffTitle);
                    clickableLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocationDetailActivity.this, StaffsListActivity.class);
                                Utils.copyBundleValue("isInternalLink", true, intent);
                                Utils.copyBundleValue("isChild", true, intent);
                                Utils.copyBundleValue("title_internal", staffTitle, intent);
                                Utils.copyBundleValue("location_id", location_uniqid, intent);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    internalLinksButton.addView(clickableLayout);
                }
            }

            // The share button is always shown. Its setup has its own try block, so a failure here
            // does not stop the contact buttons from being built.
            try {
                LinearLayout shareButton = (LinearLayout) findViewById(R.id.share_button);
                shareButton.setVisibility(View.VISIBLE);
                shareBtn = new ClickableLayout(this.getActivity(), "share");
                shareBtn.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
                final String imageFinal = image;
                shareBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The first non-null link wins, in this order: url, link_url_1,
                        // link_url_2, website, app_link_android. The title uses the first non-null
                        // of name, title, link_name_1 and link_name_2.
                        String shareLink = null;
                        if (url != null) {
                            shareLink = url;
                        } else if (link_url_1 != null) {
                            shareLink = link_url_1;
                        } else if (link_url_2 != null) {
                            shareLink = link_url_2;
                        } else if (website != null) {
                            shareLink = website;
                        } else if (app_link_android != null) {
                            shareLink = app_link_android;
                        }
                        String shareTitle = null;
                        if (name != null) {
                            shareTitle = name;
                        } else if (title != null) {
                            shareTitle = title;
                        } else if (link_name_1 != null) {
                            shareTitle = link_name_1;
                        } else if (link_name_2 != null) {
                            shareTitle = link_name_2;
                        }
                        // Only non-null values are added, except sectionId and contentId, which
                        // are always set, so contentId may hold null.
                        HashMap<String, Object> content = new HashMap<>();
                        if (uniqueid != null) {
                            content.put("Id", uniqueid);
                        }
                        if (shareLink != null) {
                            content.put("Url", shareLink);
                        }
                        if (shareTitle != null) {
                            content.put("Title", shareTitle);
                        }
                        if (address != null) {
                            content.put("Description", address);
                        }
                        if (imageFinal != null) {
                            content.put("Image", imageFinal);
                        }
                        if (LocationDetailActivity.this.adMap != null) {
                            content.put("adMap", LocationDetailActivity.this.adMap);
                        }
                        content.put("sectionId", "locations");
                        content.put("contentId", uniqueid);

                        // A new SharePanel is created on every tap and kept in the inherited
                        // field, replacing any earlier one.
                        sharePanel = new SharePanel(LocationDetailActivity.this);
                        sharePanel.updateContents(content);
                        sharePanel.open();
                    }
                });
                shareButton.removeAllViews();
                shareButton.addView(shareBtn);
            } catch (Exception shareEx) {
                shareEx.printStackTrace();
            }

            LinearLayout contactsButton = (LinearLayout) findViewById(R.id.contacts_button);

            // The first and third phone fields become call buttons. The second one is used for the
            // Skype button further down.
            if (!Utils.isEmpty(phone_1)) {
                phoneBtn = new ClickableLayout(this.getActivity(), "call");
                phoneBtn.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone_1);
                phoneBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Utils.callPhone(LocationDetailActivity.this, phone_1);
                    }
                });
                contactsButton.addView(phoneBtn);
            }

            if (!Utils.isEmpty(phone_3)) {
                phoneBtn3 = new ClickableLayout(this.getActivity(), "call");
                phoneBtn3.setTexts(IPConstants.getKeySafely("icon_phone_call_square"), phone_3);
                phoneBtn3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Utils.callPhone(LocationDetailActivity.this, phone_3);
                    }
                });
                contactsButton.addView(phoneBtn3);
            }

            // ACTION_SENDTO with a mailto URI targets mail apps only. When no app can handle it,
            // the ActivityNotFoundException is printed and nothing else happens.
            if (!Utils.isEmpty(email_1)) {
                emailBtn = new ClickableLayout(this.getActivity(), "email");

                emailBtn.setTexts(IPConstants.getKeySafely("icon_envelope"), getString(R.string.std_link_sendmail));
                emailBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
                            intentEmail.setData(Uri.parse("mailto:" + email_1));
                            startActivity(intentEmail);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                contactsButton.addView(emailBtn);
            }

            // The website opens in the in-app web view controller looked up through Factory, not
            // in an external browser.
            if (Utils.isNotEmpty(website)) {
                webBtn = new ClickableLayout(this.getActivity(), "web");
                webBtn.setTexts(IPConstants.getKeySafely("icon_globe"), R.string.std_link_website);

                webBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Intent webView_intent = new Intent(LocationDetailActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                            Utils.copyBundleValue("isChild", true, webView_intent);
                            Utils.copyBundleValue("url", website, webView_intent);
                            startActivity(webView_intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                contactsButton.addView(webBtn);
            }

            if (!Utils.isEmpty(phone_2)) {

                ClickableLayout skypeBtn = new ClickableLayout(this.getActivity(), "skype");
                skypeBtn.setTexts(IPConstants.getKeySafely("icon_skype"), R.string.std_link_skype);
                skypeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // the second phone field holds the Skype id
                        String skypeId = phone_2;
                        SkypeHelper.initiateSkypeUri(LocationDetailActivity.this.getActivity(), skypeId);
                    }
                });
                contactsButton.addView(skypeBtn);
            }

            // Form buttons are rebuilt from mForms each time this method runs, so the container is
            // emptied first to avoid duplicates.
            LinearLayout form_page_button = (LinearLayout) detailView.findViewById(R.id.form_page_button);
            form_page_button.removeAllViews();
            final LinearLayout.LayoutParams options_form_ext = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            options_form_ext.setMargins(padding, 0, padding, 5);
            final ArrayList<String> buttonNames = new ArrayList<>();

            // One button per distinct trimmed name, and the first form map with a given name wins.
            // For example, forms named " Book " and "Book" share one button that opens the first
            // form. Forms without a name all share a single "book now" button.
            for (final ConcurrentHashMap<String, String> map : mForms) {
                String buttonName = "";
                if (Utils.isEmpty(map.get("button_name"))){
                    buttonName = getString(R.string.book_now);
                } else {
                    buttonName = map.get("button_name").trim();
                }
                if (!buttonNames.contains(buttonName)) {

                    buttonNames.add(buttonName);

                    ClickableLayout formPageButton = new ClickableLayout(this.getActivity(),"form");
                    formPageButton.setTexts(IPConstants.getKeySafely("icon_list_ul"), buttonName);
                    form_page_button.addView(formPageButton);
                    formPageButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            switchActivity(map);
                        }
                    });
                }
            }


            // The button is hidden when this location is already a favourite or when the screen
            // was opened with a "from_favorite" extra.
            LinearLayout addToFavoritesButton = (LinearLayout) findViewById(R.id.add_to_favorites_button);
            if ( !mDatabaseHelper.isFavoriteExist(uniqueid, "locations") && !Utils.hasBundleValue(this.getIntent(), "from_favorite")) {
                addFavouriteBtn = new ClickableLayout(this.getActivity(),"favorites");
                addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
                addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Saves every extra of this activity's intent as JSON, which includes
                            // the detail fields copied in earlier. A false result is shown as
                            // "already in favourites".
                            if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "locations")) {
                                addedToFavToast();
                            } else {
                                existedInFavToast();
                            }
                        } catch (Resources.NotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                addToFavoritesButton.addView(addFavouriteBtn);
            } else {
                addToFavoritesButton.setVisibility(View.GONE);
            }

            // Final copies so the click handler can capture the coordinates.
            final  String  latFinal, lngFinal;
            latFinal = lat;
            lngFinal = lng;

            final ClickableLayout routeButton = new ClickableLayout(this.getActivity(), "directions");
            routeButton.setTexts(IPConstants.getKeySafely("icon_marker_location"), R.string.std_link_route);
            routeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // This local array hides the inherited gps tracker field inside the
                        // handler. String.valueOf(0.0) gives "0.0", so an unknown position of 0,0
                        // is caught by the zero check below.
                        double[] gps = getGPS();
                        String myLat = String.valueOf(gps[0]);
                        String myLng = String.valueOf(gps[1]);
                        boolean latlngEmpty = false;
                        if (Utils.isEmpty(myLat) || Utils.isEmpty(myLng) || (myLat.equals("0") && myLng.equals("0")) || (myLat.equals("0.00") && myLng.equals("0.00")) || (myLat.equals("0.0") && myLng.equals("0.0"))) {
                            latlngEmpty = true;
                        }
                        // The destination is always set. The device position is added as the start
                        // only when it is known; otherwise the maps app chooses the start point.
                        String route_url = "http://maps.google.com/maps?daddr=" + latFinal + "," + lngFinal;
                        if (!latlngEmpty) {
                            route_url += ("&saddr=" + myLat + "," + myLng);
                        }
                        Intent map_intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(route_url));
                        Utils.copyBundleValue("isChild", true, map_intent);
                        startActivity(map_intent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
            LinearLayout routeButtonContainer = (LinearLayout) findViewById(R.id.route_button);
            routeButtonContainer.addView(routeButton);
            // The route button is shown only when the location has usable coordinates, as worked
            // out earlier.
            if (!latlngEmpty) {
                routeButtonContainer.setVisibility(View.VISIBLE);
                routeButton.setVisibility(View.VISIBLE);
            } else {
                routeButtonContainer.setVisibility(View.GONE);
                routeButton.setVisibility(View.GONE);
            }

            tvAddressText = (TextView)findViewById(R.id.address);
            tvAddressText.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(0, Color.WHITE, ColorParser.parseColor("e7e7e7"), 1, null));

            LinearLayout mapContainer = (LinearLayout) findViewById(R.id.map_container);
            LinearLayout.LayoutParams mapContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            mapContainerParams.setMargins(padding, 0, padding, 0);
            mapContainer.setLayoutParams(mapContainerParams);
            mapContainer.setPadding(0, 0, 0, 0);
            mapContainer.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(cornSize, boxBackgroundColor, borderC, overlayColor, borderW, borderWidth, null));

            if (!latlngEmpty) {
                try {
                    // The map is set up only when coordinates exist. The fragment's view is handed
                    // to the MapScroller scroll container so that map gestures and page scrolling
                    // can be told apart there.
                    SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView));
                    this.mapView = fragment.getView();

                    if (this.findViewById(R.id.location_main_scroll_container) != null) {
                        MapScroller mapScroller = (MapScroller)this.findViewById(R.id.location_main_scroll_container);
                        mapScroller.setMapView(this.mapView);
                    }

                    // If Play services are unavailable, the map view is hidden and the library's
                    // error dialog is shown with request code 10. When offline, the map is simply
                    // hidden. Only when both checks pass is the map loaded.
                    int playservices_check_result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                    if (playservices_check_result != ConnectionResult.SUCCESS) {
                        try {
                            if (this.mapView != null) {
                                this.mapView.setVisibility(View.GONE);
                            }
                            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playservices_check_result, this.getActivity(), 10);
                            errorDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (!haveNet) {
                        if (this.mapView != null) {
                            this.mapView.setVisibility(View.GONE);
                        }
                    } else {
                        // Map setup runs later on the map-ready callback. Exceptions thrown inside
                        // it, such as a non-numeric lat, are not caught by the surrounding try.
                        fragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                googleMap = map;
                                if (mapView != null) {
                                    if (googleMap != null) {
                                        ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
                                        transparentImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                onMapClicked(lat, lng);
                                            }
                                        });

                                        // Taps on the overlay image go to onMapClicked with the
                                        // raw coordinate strings. adjustBanner runs once the map
                                        // is ready.
                                        adjustBanner(mainScrolId);

                                        // The map view is hidden during setup and shown again at
                                        // the end of this block, so the camera move, marker and
                                        // circle are not seen being added.
                                        mapView.setVisibility(View.GONE);
                                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                                        double[] geo_point = {Double.parseDouble(lat), Double.parseDouble(lng)};
                                        LatLng point = new LatLng(geo_point[0], geo_point[1]);
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
                                        // The pin drawable is scaled to 75 %, converted to a
                                        // bitmap and tinted with the app's primary colour before
                                        // becoming the marker icon.
                                        Drawable circleDrawable = BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
                                        Bitmap smallMarker = BitmapUtils.bitmapDrawableToBitmap((BitmapDrawable) circleDrawable);
                                        Bitmap colorBitmap = BitmapUtils.colorBitmap(smallMarker, getResources().getColor(R.color.zentetix_color_primary));
                                        googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(colorBitmap)));
                                        // A light grey circle with a 25 metre radius marks the
                                        // spot, and the camera then animates to zoom level 15.
                                        CircleOptions circleOptions = new CircleOptions().center(point).radius(25);
                                        googleMap.addCircle(circleOptions.strokeColor(Color.LTGRAY));
                                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));

                                        // Returning null from getInfoWindow keeps the default
                                        // window frame and fills it with the view built from city
                                        // and address by getInfoContents.
                                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                            @Override
                                            public View getInfoWindow(Marker arg0) {
                                                return null;
                                            }

                                            @Override
                                            public View getInfoContents(Marker marker) {
                                                Object[] views = inflateMarkerView(city, address, null, marker);
                                                return (View) views[0];
                                            }
                                        });
                                        // Tapping the info window opens directions from the
                                        // tracker's current position to the location.
                                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                            @Override
                                            public void onInfoWindowClick(Marker arg0) {
                                                try {
                                                    if (Utils.isNotEmpty(lat) && Utils.isNotEmpty(lng)) {
                                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
                                                                "http://maps.google.com/maps?saddr=" + String.valueOf(gps.getLatitude()) + "," + String.valueOf(gps.getLongitude()) +
                                                                        "&daddr=" + lat + "," + lng));
                                                        startActivity(intent);
                                                    }
                                                } catch (ActivityNotFoundException ex) {
                                                    ex.printStackTrace();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                        mapView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Without coordinates, the whole map box is hidden.
                mapContainer.setVisibility(View.GONE);
            }

            TextView title1 = (TextView) detailView.findViewById(R.id.name);
            title1.setTextColor(titleColor);
            TextView title1_2 = (TextView) findViewById(R.id.subtitle);
            title1_2.setTextColor(subtitleColor);
            TextView detailView1 = (TextView) findViewById(R.id.city);
            detailView1.setTextColor(detailView1LabelColor);

            ImageView detailIcon1 = (ImageView) detailView.findViewById(R.id.detail_icon_1);
            AwesomeTextView detailTvIcon1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);

            // A label image shows the configured marker icon. Otherwise, a font icon in the label
            // colour is shown at size 12.
            if(hasLabelImage) {
                detailIcon1.setImageDrawable(detailIconImage);
                detailIcon1.setVisibility(View.VISIBLE);
                detailTvIcon1.setVisibility(View.GONE);
            } else {
                detailIcon1.setVisibility(View.GONE);
                detailTvIcon1.setVisibility(View.VISIBLE);
                detailTvIcon1.setIcon(IPConstants.getKeySafely("icon_marker_location"));
                detailTvIcon1.setIconColor(detailViewLabelColor);
                detailTvIcon1.setIconSize(12);
            }

            final MIAWebView textWV = (MIAWebView) detailView.findViewById(R.id.text);
            String dtext = detailMap.get("text") == null ? "" : detailMap.get("text");
            // When a text font is configured, a CSS @font-face pointing at that font file in the
            // app's fonts directory is prepended, together with the configured text size in px.
            // The FontAwesome face is always added, so icon glyphs in the HTML render.
            String str = !IPConstants.app_settings.containsKey("app_std_text_box_font_android") ? "" : "<style type='text/css'>@font-face {font-family: MyFont;src: url('file:" + PathManager.getInstance(this.mContext).getFontsDir() + "/" + IPConstants.getKeySafely("app_std_text_box_font_android") + ".ttf')}body {font-family: MyFont;font-size:" + Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) + "px;}</style>";
            String css = "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
            textWV.loadDataWithBaseURL(null, str + css + dtext, "text/html", "UTF-8", null);

            TextView title3 = (TextView) findViewById(R.id.address);
            title3.setTextColor(titleColor);

            // Joins the non-empty address and city in upper case with ", ". For example, address
            // "a" and city "b" give "A, B"; with only a city it gives "B".
            String addr = "";
            if (address != null) {
                if (Utils.isNotEmpty(address)) {
                    addr += address.toUpperCase();
                }
            }
            if (city != null) {
                if (Utils.isNotEmpty(city)) {
                    if (addr.length() > 0) {
                        addr += ", ";
                    }
                    addr += city.toUpperCase();
                }
            }

            title3.setText(addr);
            title1.setText(name != null ? name : "");
            title1_2.setText(address != null ? address.toUpperCase() : "");
            detailView1.setText(city != null ? city.toUpperCase() : "");
            // A null or single-character city hides the city label and both city icons.
            if (city == null || city.length() <= 1) {
                detailView1.setVisibility(View.GONE);
                detailTvIcon1.setVisibility(View.GONE);
                detailIcon1.setVisibility(View.GONE);
            }

            // Upper-cases the name only when the setting is "yes". This overrides the text set a
            // few lines above.
            if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")){
                title1.setText(name != null ? name.toUpperCase() : "");
            }

            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
                Typeface titleFont = FontManager.getInstance(this.mContext).getFont(IPConstants.getKeySafely("app_std_title_box_font_android"));
                title1.setTypeface(titleFont);
                title3.setTypeface(titleFont);
            }
            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                title1.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_box_size")));
            }
            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
                String tF2 = IPConstants.getKeySafely("app_std_subtitle_box_font_android");
                title1_2.setTypeface(FontManager.getInstance(this.mContext).getFont(tF2));
            }
            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
                title1_2.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_box_size")));
            }
            if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
                detailView1.setTypeface(FontManager.getInstance(this.mContext).getFont(IPConstants.getKeySafely("app_std_label_box_font_android")));
            }
            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
                String tFon = IPConstants.getKeySafely("app_std_text_box_font_android");
                FontManager.getInstance(this.mContext).getFont(tFon);
            }
            if (IPConstants.app_settings.containsKey("app_std_text_box_size")) {
                title3.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")));
            }
            // Records with no text hide the whole text box, including the web view.
            if (text == null || text.length() == 0) {
                textContainer.setVisibility(View.GONE);
            }

            // The device width is stored for the gallery code before loadImageGallery runs with
            // the resolved image.
            widthDevice = getApplication().getResources().getDisplayMetrics().widthPixels;
            loadImageGallery(this, image, "");

        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }

        try {
            // The gallery container is shown only when there is at least one video. The pager
            // adapter is created once; later calls only notify it of changed data.
            if (this.mVideoGallerys != null) {
                if (this.mVideoGallerys.size() > 0) {

                    if (findViewById(R.id.bottom_video_gallery_container) != null) {
                        findViewById(R.id.bottom_video_gallery_container).setVisibility(View.VISIBLE);
                    }


                    if (findViewById(R.id.pic) != null) {
                        findViewById(R.id.pic).setVisibility(View.VISIBLE);
                    }

                    HackyViewPager vp = (HackyViewPager) findViewById(R.id.bottom_galley_view_pager);

                    if (vp != null) {
                        if (vp.getAdapter() == null) {
                            vp.setAdapter(new EmbededVideoGalleryPagerAdapter(getSupportFragmentManager(), this.mVideoGallerys));
                        } else {
                            vp.getAdapter().notifyDataSetChanged();
                        }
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
        } catch(Exception emEx) {
            emEx.printStackTrace();
        }

        // Closes the progress dialog opened in onCreate. The rating view is drawn only here, after
        // the rating field and the configuration maps have been set.
        hideProgressDialog();
        mScrollView.setVisibility(View.VISIBLE);
        updateRatingView();

        // The comments widget is tied to this location through the content id, section "locations"
        // and instance "0". Both of its click listeners open the full comments screen, using the
        // record's title as the thread name.
        final UserCommentsView comments_view = (UserCommentsView)findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(this.location_uniqid);
        comments_view.setSection_id("locations");
        comments_view.setInstance("0");
        comments_view.setUser_id(getResources().getString(R.string.user_id));
        comments_view.init();
        comments_view.setOnViewClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent user_comments_view_intent = new Intent(mContext, UserCommentsActivity.class);
                user_comments_view_intent.putExtra(UserCommentsActivity.SECTION_ID, "locations");
                user_comments_view_intent.putExtra(UserCommentsActivity.CONTENT_ID, location_uniqid);
                user_comments_view_intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, user_comments_view_intent);
                startActivity(user_comments_view_intent);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent user_comments_view_intent = new Intent(mContext, UserCommentsActivity.class);
                user_comments_view_intent.putExtra(UserCommentsActivity.SECTION_ID, "locations");
                user_comments_view_intent.putExtra(UserCommentsActivity.CONTENT_ID, location_uniqid);
                user_comments_view_intent.putExtra(UserCommentsActivity.THREAD_NAME, detailMap.get("title"));
                Utils.copyBundleValue("isChild", true, user_comments_view_intent);
                startActivity(user_comments_view_intent);
            }
        });
        // comments is filled by getComments in the detail task's background step.
        comments_view.setComments(comments);
    }

    /**
     * Handles a tap on a form button. When the form requires login and there is no session token,
     * it opens the login screen with the form request details. Otherwise it opens the form
     * directly. The login extras name this activity as root_activity and carry request_type,
     * request_section and request_item_id, so the login flow has what it needs to open the form
     * afterwards.
     */
    private void switchActivity(ConcurrentHashMap<String, String> map) {
        try {
            if (SettingsManager.getInstance() == null) {
                SettingsManager.createInstance(mContext);
            }

            if (formRequiresLogin && !MIAAuthenticationService.getInstance().session.hasToken()) {
                try {
                    String request_type = map.get("request_type");
                    String request_section = map.get("request_section");
                    Intent main_intent = NavigationFactory.getInstance().getLoginIntent(this);
                    // The Id and isInternalLink extras are forwarded only when both are present in
                    // this activity's intent.
                    if (getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")) {
                        main_intent.putExtra("Id", getIntent().getStringExtra("Id"));
                        main_intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
                    }
                    main_intent.putExtra("fromParent", "NO");
                    main_intent.putExtra("root_activity", "LocationDetailActivity");
                    // Defaults are used when the form map leaves a field empty: "booking_basic"
                    // for the type and "locations" for the section.
                    main_intent.putExtra("request_type", (Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim()));
                    main_intent.putExtra("request_section", (Utils.isEmpty(request_section) ? "locations" : request_section.trim()));
                    main_intent.putExtra("request_item_id", location_uniqid);
                    startActivity(main_intent);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            } else {
                startFormActivity(map);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the form screen for this location. Nothing happens when the id is empty, when mForms
     * is null or empty, or when the chosen form map has fewer than two entries.
     */
    private void startFormActivity(ConcurrentHashMap<String, String> map) {
        try {
            Log("location_uniqid : " + location_uniqid);
            if (Utils.isNotEmpty(location_uniqid)) {
                try {
                    Intent intent = new Intent(this, FormViewActivity.class);
                    if (mForms != null && mForms.size() > 0 && map.size() >= 2) {
                        String request_type = map.get("request_type");
                        String request_section = map.get("request_section");
                        intent.putExtra("request_type", (Utils.isEmpty(request_type) ? "booking_basic" : request_type.trim()));
                        intent.putExtra("request_section", (Utils.isEmpty(request_section) ? "locations" : request_section.trim()));
                        intent.putExtra("request_item_id", location_uniqid);
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one location record and then triggers the page build. The background step fills
     * detailMap and productMap, and onPostExecute calls onCreateContentView on the UI thread.
     */
    private class LocationDetailRestAsyncTask extends AsyncTask {
        private String locationUniqueId;

        LocationDetailRestAsyncTask(String locationUniqueId, boolean fromCache) {
            super(LocationDetailActivity.this.getActivity(), false);
            this.locationUniqueId = locationUniqueId;
        }

        /**
         * Builds the getlocations URL with the location id, the default currency, app_version=2
         * and, when a session exists, the token. RatingTask calls this again to fetch the same
         * record.
         */
        @Override
        public String setupRequest() {
            String url = getBaseUrl("getlocations");
            url += ("&uniqid=" + locationUniqueId);
            url += ("&currency=" + LocationDetailActivity.this.getDefCurrency());
            url += "&app_version=2";
            url += (MIAAuthenticationService.getInstance().session.hasToken() ? "&token=" + MIAAuthenticationService.getInstance().session.getToken() : "");

            return url;
        }

        @Override
        protected Void doInBackground(String... arguments) {
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data;
            Logger.onChannel(Channel.DEBUG, "# DETAIL URL: " + arguments[0]);
            try {
                // Online loads always replace detailMap and productMap with new maps. If the
                // response has no rows, they stay empty and the page is built from empty values.
                if (haveNet) {
                    MultiProductObject dataArray = parseJSONWithMultiProducts(queryRESTurl(LocationDetailActivity.this.getActivity(), arguments[0], offlineBody, loadingDialog));
                    detailMap = new ConcurrentHashMap<>();
                    productMap = new ConcurrentHashMap<>();
                    if (dataArray != null && dataArray.getDataArray().size() > 0) {
                        try {
                            if (dataArray.getDataArray().size() > 0) {
                                // Only the first data row and the first product row are used.
                                detailMap.putAll(dataArray.getDataArray().get(0));
                            }
                            if (dataArray.getProductsArray().size() > 0) {
                                productMap.putAll(dataArray.getProductsArray().get(0));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Comments, ratings and social feeds are parsed from the fields of the
                        // record, and the rows are then written to the app_locations table so the
                        // offline branch can read them later.
                        final String comments_field = detailMap.get("comments");
                        getComments(comments_field);
                        final String rating_field = detailMap.get("rating");
                        final String social_feed_field = detailMap.get("social_feed");
                        ratings = getRatings(rating_field);
                        social_feeds = getFeeds(social_feed_field);
                        mDatabaseHelper.createOrUpdate(dataArray.getDataArray(), mGalleryImages, "app_locations", "yes");
                    }
                } else {
                    // Offline, the record is read from the locations table by unique id, and its
                    // first row becomes detailMap. With an empty id, or no matching row, detailMap
                    // is left unchanged.
                    Cursor cursor = null;

                    if (locationUniqueId != null && locationUniqueId.trim().length() != 0) {

                        String table = QueryFactory.TABLE_NAME_LOCATIONS;
                        cursor = mDatabaseHelper.getDetailByUniqueId(table, locationUniqueId);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            data = converter(cursor);
                            detailMap = new ConcurrentHashMap<>();
                            productMap = new ConcurrentHashMap<>();
                            if (data != null) {
                                if (data.size() > 0) {
                                    detailMap = data.get(0);
                                }
                            }
                        }
                    }
                    Utils.manageCursor(cursor);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LocationDetailActivity.this.handleExceptions(offlineBody, loadingDialog, "nodata");
            }
            return null;
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {

        }

        /**
         * Builds the page and then shows the scroll view, which onCreate had hidden.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onCreateContentView();
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the location again and refreshes only the rating widget. It reuses the detail task's
     * URL, so nothing is fetched when no id was found in onCreate.
     */
    class RatingTask extends android.os.AsyncTask<Void, Void, Void> {
        private MultiProductObject data;

        @Override
        protected Void doInBackground(Void... arg0) {
            data = null;
            // Without a connection, data stays null and onPostExecute does nothing.
            if (haveNetConnection()) {
                if (mLocationDetailTask != null) {
                    String url = mLocationDetailTask.setupRequest();
                    data = parseJSONWithMultiProducts(query(url));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (data != null) {
                try {
                    // Only the rating field of the first row is used. An empty result makes get(0)
                    // throw, which the catch swallows, leaving the current widget as it is.
                    ConcurrentHashMap<String, String> detail_map = data.getDataArray().get(0);
                    rating = detail_map.get("rating");

                    updateRatingView();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Performs a plain GET and returns the response body as UTF-8 text, or an empty string.
         */
        private String query(String url) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Only the connection timeout is set, to 5 seconds; no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
            HttpGet httpGet = new HttpGet(url);

            String webReturn = "";
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if (httpResponse != null) {
                    HttpEntity resEntity = httpResponse.getEntity();
                    if (resEntity != null) {
                        webReturn = EntityUtils.toString(resEntity, "UTF-8");
                    }
                }
            } catch (Exception ex) {
                // on network errors an empty response is returned
            } finally {
                // The connection manager is shut down in finally, so the client's connections are
                // released whether the request succeeds or fails.
                httpClient.getConnectionManager().shutdown();
            }

            return webReturn;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the detail load if it is still running when the activity is destroyed.
        if (mLocationDetailTask != null) {
            mLocationDetailTask.cancel(true);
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

    @Override
    protected void onResume() {
        // Runs on every resume, including a return from the rating form or login screen. It
        // removes the "ds_data" entry from the object store and starts a new RatingTask so the
        // rating shown is current. Any failure is printed and ignored.
        super.onResume();
        try {
            ObjectStore store = new ObjectStore(this);
            store.remove("ds_data");
            RatingTask ratingTask = new RatingTask();
            ratingTask.execute();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
