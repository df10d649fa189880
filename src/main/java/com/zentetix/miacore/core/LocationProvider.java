/*
 * Runs as an Android service that reports the device position through the shared myLocation
 * object, filled either from a provider's last known fix or from later LocationListener callbacks.
 * The system can create it, in which case onCreate sets the context and LocationManager, or it can
 * be built directly with a Context. getPosition picks a provider with retrieveProvider, then
 * copies that provider's last fix or, when there is none, subscribes so that onLocationChanged
 * fills myLocation later, so a caller may get a myLocation that is not filled yet. stopService and
 * onDestroy both unsubscribe the listener.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import com.adsdk.sdk.Log;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.PermissionManager;

public class LocationProvider extends Service implements LocationListener {

    public static final String PARAM_IN_MSG = "imsg";
    public static final String PARAM_OUT_MSG = "omsg";
    private static final String TAG = "MyLocationProvider";
    /**
     * Returned from onBind; its getService hands back this instance, so a bound client can call
     * getPosition directly.
     */
    private final IBinder mBinder = new LocationBinder();
    private Context mContext;
    /**
     * Taken from the "MESSENGER" extra of the bind intent; it stays null when the intent carries
     * no extras.
     */
    private Messenger outMessenger;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    LocationManager lm;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    /**
     * getPosition returns this same object and location callbacks overwrite its fields in place,
     * so a caller holding the reference sees later updates.
     */
    public MyLocation myLocation = new MyLocation();

    /**
     * When the system creates the service this way, mContext and lm are set in onCreate.
     */
    public LocationProvider() {}

    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Builds the provider for direct use outside the service lifecycle; onCreate does not run in
     * that case, so the context and LocationManager are set here instead.
     */
    public LocationProvider(Context context) {
        attachBaseContext(context);   // so that its startService reaches the system
        this.mContext = context;
        lm = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        Logger.onChannel(Channel.DEBUG, "# CREATING LOCATION PROVIDER");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.onChannel(Channel.DEBUG, "# BINDING SERVICE LOCATION PROVIDER");
        // getExtras returns null for an intent without extras, hence the check before reading the
        // messenger.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            outMessenger = (Messenger) extras.get("MESSENGER");
        }
        return mBinder;
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        if (lm != null) {
            //make sure we have permission before trying to unsubscribe
            if(hasLocationPermissions(mContext)) {
                // removeUpdates(this) ends the subscription made in subscribeToLocationUpdates, so
                // callbacks stop once the service is stopped.
                lm.removeUpdates(this);
            }
        }
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        if (lm != null && hasLocationPermissions(mContext)) {
            lm.removeUpdates(this);
        }
        super.onDestroy();
    }

    public MyLocation getPosition() {
        Logger.onChannel(Channel.DEBUG, "# GETTING POSITION IN LOCATION PROVIDER");
        String provider = retrieveProvider();
        if (provider != null) {
            if (hasLocationPermissions(mContext)) {
                // When the provider has a cached fix it is copied at once; otherwise updates are
                // requested with a 60000 ms minimum interval and a 10 metre minimum distance, and
                // myLocation keeps its old values until the first callback.
                if (lm.getLastKnownLocation(provider) != null) {
                    getLastKnownLocation(provider);
                } else { // subscribe to location changes if no last known position
                    subscribeToLocationUpdates(provider);
                }
            }
        }

        return myLocation;
    }

    /**
     * Determine the provider type based on most recent position and availability
     */
    private String retrieveProvider() {
        Logger.onChannel(Channel.DEBUG, "# RETRIEVING PROVIDER IN LOCATION PROVIDER");
        String provider;
        if (hasLocationPermissions(mContext)) {
            // gps is chosen when it has a cached fix or when network has none, then replaced by
            // network if the GPS provider is switched off. Example: gps fix null and network fix
            // present gives "network"; both null with GPS enabled gives "gps". Without location
            // permission the result is "network" and nothing is queried.
            if (lm.getLastKnownLocation("gps") != null || lm.getLastKnownLocation("network") == null) {
                provider = "gps";
                boolean gpsEnable = isGpsEnable(lm);

                if (!gpsEnable) {
                    provider = "network";
                    isNetwrokEnabled(lm);
                }
            } else {
                provider = "network";
            }
        } else {
            provider = "network";
        }
        return provider;
    }

    public void subscribeToLocationUpdates(String provider) {
        Logger.onChannel(Channel.DEBUG, "# SUBSCRIBING TO LOCATION UPDATES LOCATION PROVIDER");
        //double check permissions before trying to subscribe
        if(hasLocationPermissions(mContext)) {
            // The listener registered is this service, so new fixes arrive in onLocationChanged.
            lm.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }
    }

    public void getLastKnownLocation(String provider) {
        Logger.onChannel(Channel.DEBUG, "# GETTING LAST KNOWN LOCATION LOCATION PROVIDER");
        //double check permissions before trying to retrieve the last known location
        if(hasLocationPermissions(mContext)) {
            setLocationLatLng(lm.getLastKnownLocation(provider));
        }
    }

    private boolean isNetwrokEnabled(LocationManager lm) {
        boolean isNetworkEnable = false;
        if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            isNetworkEnable = true;
        }
        return isNetworkEnable;
    }

    private boolean isGpsEnable(LocationManager lm) {
        boolean isGPSEnable = false;
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            isGPSEnable = true;
        }
        return isGPSEnable;
    }

    /**
     * Gets called any time a new location is passed
     *
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged");

        setLocationLatLng(location);
    }

    /**
     * Copies the fix together with its latitude, longitude and speed into myLocation; location
     * must be non-null because its getters are called directly.
     */
    private void setLocationLatLng(Location location) {
        myLocation.setLocation(location);
        myLocation.setLat(location.getLatitude());
        myLocation.setLng(location.getLongitude());
        myLocation.setSpeed(location.getSpeed());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public class LocationBinder extends Binder {
        LocationProvider getService() {
            return LocationProvider.this;
        }
    }

    public static boolean hasLocationPermissions(Context context){
        // Either coarse or fine location permission is enough for every check in this class.
        return PermissionManager.getInstance().checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || PermissionManager.getInstance().checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
