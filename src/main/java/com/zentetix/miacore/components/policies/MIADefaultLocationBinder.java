/*
 * Reads map pin data from a JSON array of rows, one row per position: coordinates come from the
 * row itself or from its nested geolocation object, and each text field falls back from one key to
 * another. Each getter looks its row up afresh through row(), so a missing or non-object entry
 * reads as an empty row instead of failing.
 */
package com.zentetix.miacore.components.policies;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pins from rows holding "lat"/"lng" (or "geolocation":{"lat","lng"}), with "title" (else
 * "name"), "subtitle" (else "address") and "image".
 */
public class MIADefaultLocationBinder extends MIABaseBindingLocation {

    private final JSONArray rows;

    public MIADefaultLocationBinder(JSONArray rows) {
        this.rows = rows != null ? rows : new JSONArray();
    }

    private JSONObject row(int position) {
        JSONObject row = rows.optJSONObject(position);
        return row != null ? row : new JSONObject();
    }

    @Override
    public LatLng getLocation(int position) {
        JSONObject row = row(position);
        // A row with a "lat" key is read directly even when its "lng" is missing; parsing the
        // empty string then throws and the pin is null.
        JSONObject source = row.has("lat") ? row : row.optJSONObject("geolocation");
        if (source == null) return null;
        try {
            double lat = Double.parseDouble(source.optString("lat"));
            double lng = Double.parseDouble(source.optString("lng"));
            // A point at exactly 0,0 counts as no location.
            if (lat == 0 && lng == 0) return null;
            return new LatLng(lat, lng);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String getTitle(int position) {
        JSONObject row = row(position);
        return row.optString("title").length() > 0 ? row.optString("title") : row.optString("name");
    }

    @Override
    public String getSubtitle(int position) {
        JSONObject row = row(position);
        return row.optString("subtitle").length() > 0 ? row.optString("subtitle") : row.optString("address");
    }

    @Override
    public String getImage(int position) {
        return row(position).optString("image");
    }
}
