/*
 * Shows one place on an embedded Google map, with a tinted pin and a 25-meter circle, and puts a
 * tap button over it that fires the "locationTapped" signal with the place's coordinates.
 * onCreateView inflates the layout, starts the MapView and asks for the map asynchronously, so
 * drawing happens later in onMapReady, which clears and redraws everything from the shared
 * location field. The "r_location" receptor replaces that field and "r_pin_image" only redraws;
 * both request the map again, so each one triggers a full redraw. The fragment lifecycle callbacks
 * are forwarded to mapView, which a MapView needs in order to render and release its resources.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs each receptor key with the private method of this class that handles it, and the signal
 * key with the name that the click handler passes to fireSignal.
 */
@Receptors({@Receptor({"r_location", "onLocation"}), @Receptor({"r_pin_image", "onPinImage"})})
@Signals({@Signal({"s_location_tapped", "locationTapped"})})
public class MIAPlaceLocationView extends MIABaseComponent implements OnMapReadyCallback {

    private FrameLayout root;
    private Button clickableLayout;
    // Read by both the tap handler and onMapReady; it starts at 0,0 in onCreateView and is
    // replaced only by onLocation.
    private Location location;
    // Assigned in onCreateView; the lifecycle overrides and reloadLocation use it without a null
    // check, so they rely on inflation having succeeded.
    private MapView mapView;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Starts at latitude 0, longitude 0 so that the first map render, and any tap before
        // "r_location" arrives, have coordinates to use.
        location = new Location("");
        location.setLatitude(0.0);
        location.setLongitude(0.0);


        try {
            root = (FrameLayout) LayoutInflater.from(getContext()).
                    inflate(R.layout.mia_place_location_view, container, false);
            clickableLayout = (Button) root.findViewById(R.id.clickable_layout);
            clickableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The coordinates are sent twice, as flat keys and nested under "geolocation";
                    // for a place at 45.1, 9.2 the payload is
                    // {"lat":45.1,"lng":9.2,"geolocation":{"lat":45.1,"lng":9.2}}. If a put fails,
                    // the signal still fires with whatever was added.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("lat", location.getLatitude());
                        data.put("lng", location.getLongitude());
                        JSONObject latlng = new JSONObject();
                        latlng.put("lat", location.getLatitude());
                        latlng.put("lng", location.getLongitude());
                        data.put("geolocation", latlng);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    fireSignal("locationTapped", data);
                }
            });


            // Prepares the Maps SDK so that the factory classes used in onMapReady can build
            // camera updates and icons.
            MapsInitializer.initialize(getActivity());
            mapView = (MapView) root.findViewById(R.id.map);
            // MapView needs the saved state in onCreate before getMapAsync is called and before
            // the other lifecycle calls are forwarded to it.
            mapView.onCreate(savedInstanceState);

            styleComponent(root);

            // This class is the callback, so drawing continues in onMapReady once the map is
            // available.
            mapView.getMapAsync(this);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Post-creation
        componentIsReady();
    }


    // Each lifecycle override below calls super and then passes the same event on to mapView.
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


    /**
     * COMPONENT SPECIFIC METHODS
     */
    @Override
    public void onComponentsReady() {
        super.onComponentsReady();


    }


    @Override
    public Object onMessageReceived(String aSenderId, String aMessageName, Object aMessageData) {
        return null;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A callback that arrives after the view is gone, or without a map, draws nothing.
        if (mapView == null || googleMap == null) {
            return;
        }

        // reloadLocation runs this method again for every new location, so the previous marker and
        // circle must be removed or they would pile up.
        googleMap.clear();

        // Hidden while the map is being redrawn and shown again at the end of this method.
        mapView.setVisibility(View.GONE);

        googleMap.getUiSettings().setZoomControlsEnabled(false);


        // move the map to my lat long
        LatLng cameraToPosition;
        // onLocation only ever assigns a non-null Location, so the 0,0 fallback is for a null
        // field alone.
        if (location != null) {
            cameraToPosition = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            cameraToPosition = new LatLng(0.0, 0.0);
        }

        // Zoom level 15 centered on the place; the marker and circle below use the same point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraToPosition, 15));

        /**
         * New Flag Icon
         */

        BitmapDrawable fgLeafDrawable = BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.75f, getActivity());
        // The map_pin drawable is scaled to 0.75 of its size, turned into a Bitmap and tinted with
        // the primary color before it becomes the marker icon.
        Bitmap fgLeafBitmap = BitmapUtils.bitmapDrawableToBitmap(fgLeafDrawable);
        fgLeafBitmap = BitmapUtils.colorBitmap(fgLeafBitmap, getResources().getColor(R.color.zentetix_color_primary));
        // Adds flag
        googleMap.addMarker(new MarkerOptions().position(cameraToPosition).icon(BitmapDescriptorFactory.fromBitmap(fgLeafBitmap)));


        // Adds zone
        googleMap.addCircle(new CircleOptions().center(cameraToPosition).radius(25).strokeColor(-65536));


        // getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents
        // for the body. With the empty address passed here, inflateMarkerView returns its null
        // inView, and the map falls back to its default contents.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {

                Object[] result = inflateMarkerView("", "", null, marker);
                return (View) result[0];
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });


        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    double[] currentLocation = new double[2];
                    currentLocation[0] = 0;
                    currentLocation[1] = 0;

                    String saddr = String.valueOf(currentLocation[0]);
                    String daddr = String.valueOf(currentLocation[1]);

                    String url = null;

                    // Only pass a start address when the current location is known
                    if (Utils.isEmpty(saddr) || Utils.isEmpty(daddr) || (saddr.equals("0") && daddr.equals("0")) || (saddr.equals("0.00") && daddr.equals("0.00")) || (saddr.equals("0.0") && daddr.equals("0.0"))) {
                        url = "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude();
                    } else {
                        url = "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude() + "&saddr=" + saddr + "," + daddr;
                    }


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


    // Returns a two-element array with the view at [0] and the marker at [1]. Both slots are
    // overwritten only at the end of the non-empty-address branch. When the address is empty, or
    // when any step throws before that point, the caller gets back the inView and marker it passed
    // in.
    public Object[] inflateMarkerView(String address, String currentLocaionLabel, View inView, Marker marker) {
        Object[] result = new Object[2];
        result[0] = inView;
        result[1] = marker;

        try {
            if (Utils.isNotEmpty(address)) {

                View v = LayoutInflater.from(getContext()).inflate(R.layout.info_current_location, null);


                TextView iconLbl = (TextView) v.findViewById(R.id.ivAddress);
                iconLbl.setVisibility(View.VISIBLE);


                String title = currentLocaionLabel;
                TextView tvTitle = (TextView) v.findViewById(R.id.currentPlaceTitle);

                if (Utils.isNotEmpty(title)) {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(title != null ? title.toUpperCase() : "");

                    // Each style is applied only when its key is in app_settings. A size that
                    // Float.valueOf cannot parse throws, and the outer catch then returns the
                    // original inputs.
                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        String size = IPConstants.getKeySafely("app_std_title_table_size");
                        tvTitle.setTextSize(Float.valueOf(size));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                        String color = IPConstants.getKeySafely("app_std_title_table_color");
                        tvTitle.setTextColor(ColorParser.parseColor(color));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                        String font = IPConstants.getKeySafely("app_std_title_table_font_android");
                        tvTitle.setTypeface(FontManager.getInstance(getContext()).getFont(font));
                    }

                } else {
                    tvTitle.setVisibility(View.GONE);
                }

                String subtitle = address;
                TextView tvAddress = (TextView) v.findViewById(R.id.currentLocaionAddress);

                // The address text uses the same three-key styling as the title, with the subtitle
                // keys.
                if (Utils.isNotEmpty(subtitle)) {
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(subtitle);

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
                        String size = IPConstants.getKeySafely("app_std_subtitle_table_size");
                        tvAddress.setTextSize(Float.valueOf(size));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
                        String color = IPConstants.getKeySafely("app_std_subtitle_table_color");
                        tvAddress.setTextColor(ColorParser.parseColor(color));
                    }
                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                        String font = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
                        tvAddress.setTypeface(FontManager.getInstance(getContext()).getFont(font));
                    }
                } else {
                    tvAddress.setVisibility(View.GONE);
                }


                TextView disclosure = (TextView) v.findViewById(R.id.disclosure_icon);
                disclosure.setVisibility(View.VISIBLE);


                // When the icon font loads, both icon labels get grey text at size 20 and glyphs
                // looked up by key. When it does not load, only the disclosure icon is hidden, and
                // iconLbl stays visible with its layout text.
                Typeface iconFont = FontManager.getInstance(getContext()).getFont("webFont.ttf");

                if (iconFont != null) {
                    int textSize = 20;
                    final int grey = getResources().getColor(R.color.grey);
                    iconLbl.setTypeface(iconFont);
                    disclosure.setTypeface(iconFont);

                    iconLbl.setTextColor(grey);
                    disclosure.setTextColor(grey);


                    iconLbl.setTextSize(textSize);
                    disclosure.setTextSize(textSize);


                    iconLbl.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_marker_location"))));
                    disclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants.getKeySafely("icon_disclosure1"))));


                } else {
                    disclosure.setVisibility(View.GONE);
                }

                // Only reached when every step above succeeded, so a partially built view is never
                // returned.
                result[0] = v;
                result[1] = marker;

            }
        } catch (Exception e) {

            e.printStackTrace();
        }


        return result;
    }


    // A payload that is not a Location, null included, is ignored and the map is left as it is.
    private void onLocation(Object object) {
        if (object != null && object instanceof Location) {
            location = (Location) object;
            reloadLocation();
        }
    }

    // The payload is not used; the pin always comes from the map_pin drawable, so this only
    // redraws the map.
    private void onPinImage(Object object) {

        reloadLocation();
    }

    // Requesting the map again runs onMapReady, which clears and redraws using the current
    // location.
    private void reloadLocation() {
        mapView.getMapAsync(this);
    }


}
