/*
 * Wraps a Google Maps fragment in a RelativeLayout that draws one marker per location row, plus an
 * optional user marker, and centres the camera on them. createMapView resets the state and swaps
 * an MIAMapFragment into the view's own id, and initMapView then stores the data and requests the
 * map asynchronously, so it must be called after createMapView. When onMapReady fires, the map is
 * configured and, 500 ms later, markers are added and camera updates are built from their bounds
 * before centerOnPins moves the camera. Each marker's snippet carries its list position, which the
 * info window adapter and the info window click handler use to read titles, images and intents
 * back from the binding and the listeners.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.policies.MIABaseBindingLocation;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocationUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.widgets.Bubble;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides an easy way to integrate maps in MIA applications.
 */
public class MIAMapView extends RelativeLayout implements MIAMapFragment.OnMapListener, GoogleMap.OnMapClickListener,
        OnMapReadyCallback {
    /**
     * Supplies the intent started when the info window of a non-user marker is clicked.
     */
    private OnLoadMarkerView onLoadMarkerView = null;

    /**
     * Receives onMapLoaded forwarded from the map fragment and is replaced on every createMapView
     * call.
     */
    private MIAMapFragment.OnMapListener componentOnMapListener = null;

    /**
     * Receives annotation selection, unselection and info window click events, and is optional
     * throughout.
     */
    private OnMapListener onMapListener = null;

    /**
     * Its intent is the source of the legacy_args value copied into marker intents.
     */
    private Activity activity = null;

    private MIABaseBindingLocation miaBaseBindingLocation = null;

    /**
     * Rows indexed by marker list position, read for each marker's category colour and icon.
     */
    private JSONArray ds_data = null;

    private LayoutInflater layoutInflater = null;

    private FragmentActivity fragmentActivity = null;

    private MIAMapFragment mapFragment = null;

    private GoogleMap map = null;

    private boolean zoomEnabled = true;

    private boolean scrollEnabled = true;

    /**
     * Lets the first centerOnPins or centerOnUser call jump the camera while later calls animate
     * it; both methods share this one flag.
     */
    private boolean firstTimeMove = true;

    private boolean showUserLocation = false;

    /**
     * Overwritten by buildUserBoundsAndCamera, so the value passed to initMapView is replaced at
     * map setup and stays null when showUserLocation is false.
     */
    private MIAMapViewItem userPosition = null;

    private ArrayList<MIAMapViewItem> positions = null;

    private LatLngBounds userBounds = null;

    private LatLngBounds positionsBounds = null;

    /**
     * Single-point camera update around the user, or null when the user location is hidden or has
     * a zero coordinate.
     */
    private CameraUpdate userCamera = null;

    /**
     * Camera update fitting all non-zero positions; it is not reset between builds, so it keeps
     * its last value when a build fails.
     */
    private CameraUpdate positionsCamera = null;

    /**
     * List positions whose info window has already been re-shown once; recreated by initMapView.
     */
    private ArrayList<Integer> loaded = null;

    /**
     * Keeps the user marker from being added twice on the same map and is cleared whenever a
     * previous map is cleared.
     */
    private boolean userAdded = false;

    /**
     * When true, markers use their own icon tinted with the primary colour instead of the drawn
     * pin with the category colour and icon.
     */
    private boolean hasCustomDrawable = false;

    /**
     * Container view last reported as selected; it is set only while null and cleared by a map
     * click.
     */
    private View annotationViewSelected = null;

    /**
     * One-shot flag: the next onMeasure recentres on the pins and then clears it.
     */
    private boolean canMeasure = false;

    /**
     * mapAnnotation is the inflated info window container, not the inner annotation view.
     */
    public interface OnMapListener {
        void onAnnotationSelected(View mapAnnotation);

        void onAnnotationUnselected(View mapAnnotation);

        /**
         * userPosition is null unless showUserLocation was enabled and a user item was built.
         */
        void onClickListener(View mapAnnotation, LatLng position, LatLng userPosition);
    }

    public interface OnLoadMarkerView {
        /**
         * list_position is the marker's index into ds_data, as stored in its snippet.
         */
        Intent getMarkerIntent(int list_position);
    }

    public MIAMapView(Context context) {
        super(context);
    }

    public MIAMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MIAMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called before initMapView, because it creates the fragment that initMapView asks for
     * the map. It also resets the zoom and scroll flags to true, so their setters have to be
     * called afterwards. Because mapFragment has just been cleared, every call commits a new
     * fragment replacing the current one.
     */
    public void createMapView(FragmentActivity fragmentActivity, MIAMapFragment.OnMapListener onMapListener) {
        this.activity = null;
        this.miaBaseBindingLocation = null;
        this.ds_data = null;
        this.layoutInflater = null;
        this.mapFragment = null;
        this.map = null;
        this.zoomEnabled = true;
        this.scrollEnabled = true;
        this.showUserLocation = false;
        this.userPosition = null;
        this.positions = null;
        this.userBounds = null;
        this.positionsBounds = null;
        this.userCamera = null;
        this.positionsCamera = null;
        this.loaded = null;
        this.userAdded = false;

        this.componentOnMapListener = onMapListener;
        this.fragmentActivity = fragmentActivity;

        firstTimeMove = true;

        // The fragment transaction targets this id, so this view itself becomes the fragment's
        // container.
        setId(R.id.mia_map_view);

        if (mapFragment == null) {
            mapFragment = MIAMapFragment.newInstance(this);
            fragmentActivity.getSupportFragmentManager().beginTransaction().replace(R.id.mia_map_view, mapFragment).commit();
        }
    }

    /**
     * Stores everything the markers and info windows read later; the list positions of the items
     * in positions index both ds_data and the binding.
     */
    public void initMapView(Activity activity, MIABaseBindingLocation miaBaseBindingLocation, JSONArray ds_data, LayoutInflater layoutInflater, MIAMapViewItem userPosition, ArrayList<MIAMapViewItem> positions, boolean showUserLocation) {
        Logger.onChannel(Channel.DEBUG, "# MIAMapViewComponent : initMapView !!!");

        this.activity = activity;
        this.miaBaseBindingLocation = miaBaseBindingLocation;
        this.ds_data = ds_data;
        this.layoutInflater = layoutInflater;
        this.showUserLocation = showUserLocation;
        this.userPosition = userPosition;
        this.positions = positions;
        // A fresh list, so each position's info window is re-shown once more after every init.
        this.loaded = new ArrayList<>();

        mapFragment.getMapAsync(this); // <- async call
    }

    @Override
    public void onMapLoaded() {
        if (this.componentOnMapListener != null) componentOnMapListener.onMapLoaded();
    }

    @Override
    public void onMapClick(LatLng point) {
        // Only unselections are handled here: clicking the map unselects the current annotation
        if (onMapListener != null) {
            // Does nothing when no listener is set or no annotation is currently selected.
            if (annotationViewSelected != null) {
                onMapListener.onAnnotationUnselected(annotationViewSelected);
                annotationViewSelected = null;
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Clear the elements of a previously set map before starting over
        if (this.map != null) {
            this.map.clear();
            this.userAdded = false;
        }

        this.map = map;

        // Density-scaled padding of 12dp at the sides, 48dp on top and none at the bottom; at
        // density 2.0 this is 24, 96, 24 and 0 pixels.
        this.map.setPadding(
                (int) (12.0f * getContext().getResources().getDisplayMetrics().density),
                (int) (48.0f * getContext().getResources().getDisplayMetrics().density),
                (int) (12.0f * getContext().getResources().getDisplayMetrics().density),
                (int) (0.0f * getContext().getResources().getDisplayMetrics().density));

        this.map.setInfoWindowAdapter(new FlatInfoWindowAdapter());
        this.map.setOnMapClickListener(this);
        // The gesture flags are read only here, so setScrollEnabled and setZoomControlEnable take
        // effect on the next onMapReady.
        this.map.getUiSettings().setZoomGesturesEnabled(zoomEnabled);
        this.map.getUiSettings().setScrollGesturesEnabled(scrollEnabled);

        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);

        this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                if (onMapListener != null) {
                    // The first argument is whichever annotation view is currently marked
                    // selected, which may be null.
                    onMapListener.onClickListener(annotationViewSelected, ((marker != null) ? marker.getPosition() : null), ((userPosition != null) ? userPosition.getPosition() : null));
                }

                if (onLoadMarkerView != null) {
                    // The snippet holds the list position of the marker, or "user" for the user marker
                    String markerTag = marker.getSnippet();
                    // Non-user snippets are the decimal list position written by
                    // addMarkerOnScreen, e.g. "3" opens the intent for row 3.
                    if (!markerTag.equalsIgnoreCase("user")) {
                        int list_marker_position = Integer.parseInt(markerTag);

                        try {
                            Intent intent = onLoadMarkerView.getMarkerIntent(list_marker_position);

                            try {
                                // Copies the hosting activity's legacy_args into the new intent; a
                                // failure here skips only the copy and the activity still starts.
                                Utils.copyBundleValue("legacy_args", Utils.getBundleValue(activity.getIntent(), "legacy_args").toString(), intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Any exception from the listener or from startActivity is printed and
                            // the click is otherwise ignored.
                            fragmentActivity.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        // Build the bounds around the markers and center the camera after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The builds must run before centerOnPins, which reads positionsCamera; markers
                // are added on screen as part of these builds.
                buildUserBoundsAndCamera();
                buildPositionsBoundsAndCamera();
                centerOnPins();
            }
        }, 500);
    }

    /**
     * Arms a single recentre on the next measure pass, e.g. after the layout size changes.
     */
    public void setCanMeasure(boolean canMeasure) {
        this.canMeasure = canMeasure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without the flag, ordinary measure passes leave the camera where it is.
        if (!this.canMeasure) return;
        this.canMeasure = false;
        centerOnPins();
    }

    private void buildUserBoundsAndCamera() {
        // The user bounds are re-created each time

        userPosition = null;
        userBounds = null;
        userCamera = null;

        if (showUserLocation) {
            // gps[0] is used as latitude and gps[1] as longitude.
            double[] gps = LocationUtils.getGPS(getContext());

            Bitmap userBitmap = BitmapUtils.colorBitmap(BitmapUtils.bitmapDrawableToBitmap(BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1.0f, fragmentActivity)), getResources().getColor(R.color.zentetix_color_primary));

            userPosition = new MIAMapViewItem(new LatLng(gps[0], gps[1]), BitmapUtils.bitmapToBitmapDrawable(userBitmap));

            // A zero in either coordinate skips the marker and the camera, e.g. (0.0, 12.5) yields
            // no user camera.
            if (userPosition.getPosition().latitude != 0 && userPosition.getPosition().longitude != 0) {
                // The user marker is only added once
                if (!userAdded) {
                    userAdded = true;
                    addMarkerOnScreen(userPosition, true);
                }
                try {
                    // Bounds of a single point, so the camera centres on the user at the map's
                    // maximum fit.
                    userBounds = new LatLngBounds(userPosition.getPosition(), userPosition.getPosition());
                    // The padding is 4dp in pixels, e.g. 8 px at density 2.0; any failure leaves
                    // userCamera null.
                    userCamera = CameraUpdateFactory.newLatLngBounds(userBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void buildPositionsBoundsAndCamera() {
        // We need to find the latitude and longitude ranges
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (positions != null) {
            for (int i = 0; i < positions.size(); i++) {
                MIAMapViewItem next = positions.get(i);

                // Rows with a zero latitude or longitude get no marker and do not widen the
                // bounds.
                if (next.getPosition().latitude != 0 && next.getPosition().longitude != 0) {
                    addMarkerOnScreen(next, false);
                    builder.include(next.getPosition());
                }
            }
        }

        try {
            // Building with no included points throws; the catch then leaves positionsBounds and
            // positionsCamera at their previous values.
            positionsBounds = builder.build();
            positionsCamera = CameraUpdateFactory.newLatLngBounds(positionsBounds, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds and adds one marker: the user marker gets the drawn dot, while others get either the
     * pin drawn with category colour and icon or their own tinted icon. Nothing is added while map
     * is null.
     */
    private void addMarkerOnScreen(MIAMapViewItem mapMarker, boolean user) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(mapMarker.getPosition());

        if (user) {
            // The snippet is how the click handler and info window adapter tell the user marker
            // from list rows.
            markerOptions.snippet("user");
        } else {
            markerOptions.snippet(String.valueOf(mapMarker.getList_position()));
        }

        BitmapDrawable icon = mapMarker.getMarkerIcon();

        // By default the color primary and the info icon, overridden by the row's category info
        int color = getContext().getResources().getColor(R.color.zentetix_color_primary);
        String icon_code = "f05a";
        Bitmap bitmap = null;

        if (!user) {
            try {
                // An out-of-range position or a missing row throws here and falls through to the
                // default colour and icon.
                Object rs_value = ds_data.get(mapMarker.getList_position());

                LinkedTreeMap<String, Object> list_row = null;

                // A row may arrive as a Gson LinkedTreeMap, a HashMap or a JSONObject; the last
                // two are converted, and any other type leaves list_row null and an empty
                // category.
                if (rs_value instanceof LinkedTreeMap) {
                    list_row = (LinkedTreeMap<String, Object>) rs_value;
                } else {
                    if (rs_value instanceof HashMap) {
                        list_row = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) rs_value);
                    } else if (rs_value instanceof JSONObject) {
                        list_row = HashMapUtils.hashMapToLinkedTreeMap(JSONUtils.JSONObjectToHashMap((JSONObject) rs_value));
                    }
                }

                LinkedTreeMap<String, Object> category_info = null;
                if (list_row != null && list_row.containsKey("category_info")) {
                    if (list_row.get("category_info") instanceof LinkedTreeMap) {
                        category_info = (LinkedTreeMap<String, Object>) list_row.get("category_info");
                    } else {
                        if (list_row.get("category_info") instanceof HashMap) {
                            category_info = HashMapUtils.hashMapToLinkedTreeMap((HashMap<String, Object>) list_row.get("category_info"));
                        } else if (list_row.get("category_info") instanceof JSONObject) {
                            category_info = HashMapUtils.hashMapToLinkedTreeMap(JSONUtils.JSONObjectToHashMap((JSONObject) list_row.get("category_info")));
                        } else {
                            category_info = new LinkedTreeMap<>();
                        }
                    }
                } else {
                    category_info = new LinkedTreeMap<>();
                }

                // Unwraps a map whose only entry is nameValuePairs, so the colour and icon are
                // read from the inner map.
                if (category_info != null && category_info.size() == 1 && category_info.containsKey("nameValuePairs") && category_info.get("nameValuePairs") instanceof LinkedTreeMap) {
                    category_info = (LinkedTreeMap<String, Object>) category_info.get("nameValuePairs");
                }

                // A category without a color entry throws here, so both the default colour and the
                // default icon code are kept even if an icon exists.
                color = ColorParser.parseColor(category_info.get("color").toString(), 1);
                // Accepts the icon only when it is present, non-null, not the text "null" and not
                // empty.
                if (category_info.containsKey("icon") && category_info.get("icon") != null && !category_info.get("icon").toString().equalsIgnoreCase("null") && category_info.get("icon").toString().length() > 0) {
                    icon_code = category_info.get("icon").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The marker item's own icon is the base bitmap in both drawing modes.
            bitmap = icon.getBitmap();

            if (!hasCustomDrawable) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(addPinIcon(icon_code, color, bitmap)));
            } else {
                bitmap = BitmapUtils.colorBitmap(bitmap, getContext().getResources().getColor(R.color.zentetix_color_primary));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(addUserPinIcon()));
        }

        // The title comes from the item's text, while the info window contents come from the
        // binding.
        markerOptions.title(mapMarker.getText());
        if (map != null) {
            map.addMarker(markerOptions);
        }
    }

    /**
     * Returns a mutable copy of the pin bitmap, tinted by backgroundColor, with a filled circle of
     * that colour and the icon text centred in its head.
     */
    private Bitmap addPinIcon(String characters, int backgroundColor, Bitmap bitmap) {
        // Colorize the bitmap
        Bitmap colorBitmap;
        // A bitmap without a config cannot be copied with it, so ARGB_8888 is used instead.
        if (bitmap.getConfig() == null) {
            colorBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            colorBitmap = bitmap.copy(bitmap.getConfig(), true);
        }
        Canvas canvasColor = new Canvas(colorBitmap);
        Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Multiplies each channel by the colour's channel over 255 and adds nothing, so white
        // areas take the exact colour and black stays black.
        colorPaint.setColorFilter(new LightingColorFilter(backgroundColor, 0x00000000));
        canvasColor.drawBitmap(colorBitmap, 0, 0, colorPaint);

        Paint fontPaint;
        Canvas fontCanvas = new Canvas(colorBitmap);

        // Dark text on light backgrounds, light text on dark ones
        int colorR = Color.red(backgroundColor);
        int colorG = Color.green(backgroundColor);
        int colorB = Color.blue(backgroundColor);
        // Weighted brightness on a 0 to 255 scale, e.g. pure red gives 76245/1000 = 76, so white
        // text; yellow gives 225930/1000 = 225, so black text.
        int textColor = ((colorR * 299 + colorG * 587 + colorB * 114) / 1000) > 127 ? Color.BLACK : Color.WHITE;

        fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fontPaint.setColor(textColor);
        fontPaint.setTextSize(14.0f * getContext().getResources().getDisplayMetrics().scaledDensity);
        fontPaint.setTextAlign(Paint.Align.CENTER);

        Rect characterBounds = new Rect();

        fontPaint.setTypeface(FontManager.getInstance(getContext()).getFont("webFont"));

        float positionCentralHorizontal = bitmap.getWidth() * 0.5f;
        // Both centre coordinates are fractions of the width, e.g. a 100 px wide pin gets a circle
        // centred at (50, 34.61) with radius 30.
        float positionCentralVertical = bitmap.getWidth() * 0.3461f;

        float diameter = 0.6f * bitmap.getWidth();

        // Draw the circle of the color provided
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(backgroundColor);
        Canvas canvas = new Canvas(colorBitmap);
        canvas.drawCircle(positionCentralHorizontal, positionCentralVertical, diameter / 2, circlePaint);

        String iconText = "";

        // Known icon codes are converted to their character, others are drawn as given
        if (characters.equalsIgnoreCase("f05a") || characters.equalsIgnoreCase("f007")) {
            // Only these two codes go through getUnicodeValue; any other category icon string is
            // drawn as given.
            iconText = getUnicodeValue(characters);
        } else {
            iconText = characters;
        }

        fontPaint.getTextBounds(iconText, 0, iconText.length(), characterBounds);

        // Subtracting the bounds' centre moves the baseline so the glyph is centred vertically,
        // e.g. bounds from -20 to 0 put the baseline at y plus 10.
        fontCanvas.drawText(iconText, positionCentralHorizontal, positionCentralVertical - characterBounds.exactCenterY(), fontPaint);

        return colorBitmap;
    }

    /**
     * Draws a 24dp square bitmap holding a translucent dark ring, a white disc and a blue dot; at
     * density 3.0 that is 72 px with radii of 33.4, 32.4 and 25.2.
     */
    private Bitmap addUserPinIcon() {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x7f000000);

        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(0xffffffff);

        Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setColor(0xff3498db);

        float diameterWhite = 0.9f * bitmap.getWidth();
        float diameterBlue = 0.7f * bitmap.getWidth();

        float x = bitmap.getWidth() / 2f;
        float y = bitmap.getWidth() / 2f;

        // A slightly bigger translucent circle acts as a shadow
        canvas.drawCircle(x, y, 1 + diameterWhite / 2, shadowPaint);
        canvas.drawCircle(x, y, diameterWhite / 2, whitePaint);

        canvas.drawCircle(x, y, diameterBlue / 2, bluePaint);

        return bitmap;
    }

    /**
     * Treats the string from Utils.getIconCharacter as HTML and returns its plain text, or an
     * empty string on any exception, so nothing is drawn.
     */
    private String getUnicodeValue(String icon_code) {
        String icon_text = "";
        try {
            // Resolve the icon code to the character to draw
            icon_text = Html.fromHtml(Utils.getIconCharacter(icon_code)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon_text;
    }

    private class FlatInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Builds the whole info window from the binding at the marker's list position. The map
         * renders the returned view as a snapshot, so the window has to be shown again once its
         * image arrives.
         */
        @Override
        public View getInfoWindow(final Marker marker) {
            View view = layoutInflater.inflate(R.layout.map_annotation_container, null);

            Bubble bubble = (Bubble) view.findViewById(R.id.bubble);
            bubble.initialize();

            View annotationView = MIAMapView.this.layoutInflater.inflate(R.layout.map_annotation, null);

            String markerData = marker.getSnippet();

            // -1 marks a snippet that is not a number, such as the user marker's "user".
            int list_marker_position = -1;

            try {
                list_marker_position = Integer.parseInt(markerData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The user marker has no info window
            if (list_marker_position != -1) {
                ((TextView) annotationView.findViewById(R.id.title)).setText(miaBaseBindingLocation.getTitle(list_marker_position));
                ((TextView) annotationView.findViewById(R.id.subtitle)).setText(miaBaseBindingLocation.getSubtitle(list_marker_position));

                // imageSize[0] is used as the width and imageSize[1] as the height.
                final int[] imageSize = Utils.getImageThumbnailSize(MIAMapView.this.getContext());

                final int position = list_marker_position;
                String imageUrl = miaBaseBindingLocation.getImage(list_marker_position);

                if (imageUrl == null || imageUrl.equalsIgnoreCase("") || imageUrl.length() == 0) {
                    // update the placeholder image so it does not show broken links
                    ((MIAImageView) annotationView.findViewById(R.id.image)).setImageResource(R.drawable.ic_launcher);

                    // With no image there is nothing to wait for, but the window is re-shown once
                    // per position, guarded by loaded.
                    if (!loaded.contains(position)) {
                        loaded.add(position);
                        marker.showInfoWindow();
                    }
                } else {
                    // The raw image value is turned into a CDN address sized to the thumbnail.
                    String sourceUrl = UrlsFactory.getCdnUrl(miaBaseBindingLocation.getImage(list_marker_position), imageSize[0], imageSize[1]);

                    // Image options

                    MIAImageView.Options options = MIAImageView.Options.getInstance();
                    options.fixedWidth = imageSize[0];
                    options.fixedHeight = imageSize[1];
                    options.placeholder = R.drawable.ic_launcher;

                    ((MIAImageView) annotationView.findViewById(R.id.image)).setImageListener(new MIAImageView.ImageListener() {
                        @Override
                        public void onImageLoaded(MIAImageView view) {
                            // Re-showing calls getInfoWindow again and reloads the image; the
                            // loaded guard keeps this from repeating endlessly.
                            if (!loaded.contains(position)) {
                                loaded.add(position);
                                // Show the info window again so it is redrawn with the loaded image
                                marker.showInfoWindow();
                            }
                        }
                    });

                    // Load image after the listener is attached
                    ((MIAImageView) annotationView.findViewById(R.id.image)).loadImage(sourceUrl, "ic_launcher", options);
                }

                ((TextView) annotationView.findViewById(R.id.disclosure)).setTypeface(FontManager.getInstance(MIAMapView.this.getContext()).getFont("webFont"));
                ((TextView) annotationView.findViewById(R.id.disclosure)).setTextColor(Color.BLACK);
                ((TextView) annotationView.findViewById(R.id.disclosure)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                ((TextView) annotationView.findViewById(R.id.disclosure)).setText(getUnicodeValue("f129"));

                // The annotation goes inside the bubble container, and the outer view is what the
                // map displays.
                bubble.getContainerView().addView(annotationView);

                // Only the first window shown since the last map click is reported as selected;
                // opening another marker before a map click reports nothing.
                if (onMapListener != null && annotationViewSelected == null) {
                    onMapListener.onAnnotationSelected(view);
                    annotationViewSelected = view;
                }

                return view;
            }

            // With null here, the map falls back to getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Fits the camera to all non-zero positions, jumping the first time and animating afterwards.
     * Exceptions, such as a null map before onMapReady or bounds applied before the map has a
     * size, are printed and ignored.
     */
    public void centerOnPins() {
        try {
            // Move the camera the first time, animate it afterwards
            if (firstTimeMove && positionsCamera != null) {
                map.moveCamera(positionsCamera);
            } else {
                if (positionsCamera != null) {
                    map.animateCamera(positionsCamera);
                }
            }

            // Cleared even when no camera exists yet, so a later first real move is animated.
            firstTimeMove = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as centerOnPins but for the single-point user camera, and a no-op when the user
     * location is hidden.
     */
    public void centerOnUser() {
        if (!showUserLocation) {
            return;
        }

        try {
            // Move the camera the first time, animate it afterwards
            if (firstTimeMove && userCamera != null) {
                map.moveCamera(userCamera);
            } else {
                if (userCamera != null) {
                    map.animateCamera(userCamera);
                }
            }

            firstTimeMove = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setOnMapListener(OnMapListener listener) {
        this.onMapListener = listener;
    }

    /**
     * Read only in onMapReady and reset to true by createMapView, so it has to be set between the
     * two.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    /**
     * Controls zoom gestures, not the on-screen zoom buttons, which onMapReady always turns off.
     */
    public void setZoomControlEnable(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void setOnLoadMarkerView(OnLoadMarkerView onLoadMarkerView) {
        this.onLoadMarkerView = onLoadMarkerView;
    }

    public OnLoadMarkerView getOnLoadMarkerView() {
        return this.onLoadMarkerView;
    }

    /**
     * Read each time a marker is added, so changing it affects only markers built afterwards.
     */
    public void setHasCustomDrawable(boolean hasCustomDrawable) {
        this.hasCustomDrawable = hasCustomDrawable;
    }
}
