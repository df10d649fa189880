/*
 * Holds one map pin. The position is fixed at construction, while the icon, text and row index can
 * be changed later. list_position stays -1 until setList_position is called, so -1 marks an item
 * not yet tied to a data row.
 */
package com.zentetix.miacore.core;

import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A pin of MIAMapView: its position, icon, title text and the index of its data row.
 */
public class MIAMapViewItem {

    /**
     * Final, so a pin at another position needs a new item.
     */
    private final LatLng position;
    private BitmapDrawable markerIcon;
    private String text;
    private int list_position = -1;

    public MIAMapViewItem(LatLng position, BitmapDrawable markerIcon) {
        this.position = position;
        this.markerIcon = markerIcon;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDrawable getMarkerIcon() {
        return markerIcon;
    }

    public void setMarkerIcon(BitmapDrawable markerIcon) {
        this.markerIcon = markerIcon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getList_position() {
        return list_position;
    }

    public void setList_position(int list_position) {
        this.list_position = list_position;
    }
}
