/*
 * A plain mutable holder of a position. Latitude and longitude default to 0.0 until set, and they
 * are set separately from the stored Location.
 */
package com.zentetix.miacore.core;

import android.location.Location;

/**
 * The last position LocationProvider received (0, 0 until one arrives).
 */
public class MyLocation {

    /**
     * location and speed have setters but no getters in this class.
     */
    private Location location;
    private double lat;
    private double lng;
    private float speed;

    public void setLocation(Location location) {
        this.location = location;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
