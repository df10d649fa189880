package com.zentetix.miacore.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Device position helpers.
 */
public class LocationUtils {

    /**
     * The last known position {latitude, longitude} from any location provider, {0, 0} when none
     * is known or location access is not granted.
     */
    public static double[] getGPS(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return best == null ? new double[]{0, 0} : new double[]{best.getLatitude(), best.getLongitude()};
    }
}
