package com.zentetix.miacore.components.policies;

import com.google.android.gms.maps.model.LatLng;

/**
 * Reads the map pin of each data row.
 */
public abstract class MIABaseBindingLocation {

    /**
     * @return the row's position, or null when the row has no pin.
     */
    public abstract LatLng getLocation(int position);

    public abstract String getTitle(int position);

    public abstract String getSubtitle(int position);

    /**
     * @return the row's image (a CDN name), or "".
     */
    public abstract String getImage(int position);
}
