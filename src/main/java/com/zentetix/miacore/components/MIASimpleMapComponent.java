/*
 * Shows a map with one pin taken from the component's configuration. onCreateView inflates the map
 * layout and reads latitude, longitude and annotation from args.location. It wraps them in a
 * single MIAMapViewItem with a pin drawable and hands that one-item list to the MIAMapView. The
 * component answers every message with null, and it reports itself ready once its view exists.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class MIASimpleMapComponent extends MIABaseComponent{
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle b) {
        View v = layoutInflater.inflate(R.layout.miasimplemaplayout, viewGroup, false);
        MIAMapView map = (MIAMapView)v.findViewById(R.id.map);

        JSONObject arguments = getComponent().optJSONObject("args");
        JSONObject location = arguments.optJSONObject("location");
        ArrayList<MIAMapViewItem> locations = new ArrayList<MIAMapViewItem>();
        // Both coordinates start at 0.0, so a missing or non-numeric value puts the pin on
        // latitude 0 or longitude 0 instead of failing the view.
        double lat = 0.0;
        double lon = 0.0;
        // Latitude and longitude are read separately, so if one is missing or not stored as a
        // number, only that one stays 0.0. An integer value such as 41 is read as 41.0.
        try {
            lat = ((Number) location.get("latitude")).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            lon = ((Number) location.get("longitude")).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LatLng latLng = new LatLng(lat, lon);
        MIAMapViewItem poi = new MIAMapViewItem(latLng, BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 1.0f, getActivity()));
        // optString yields an empty string when annotation is absent, so the pin then carries
        // empty text.
        poi.setText(location.optString("annotation"));
        locations.add(poi);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        map.createMapView(getActivity(), null);
        map.initMapView(getActivity(), null, null, inflater, null, locations, true);

        styleComponent(v);

        return v;
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Readiness is reported only after the base class has handled the created view.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String trigger, String id, Object data) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }
}
