/*
 * Keeps a shared device position by registering with the system location service and taking the
 * newest last-known reading from the GPS and network providers. getInstance creates the instance
 * on first use and refreshes it on every later call. Each getLocation registers for updates, which
 * then reach onLocationChanged until stopUsingGPS or onDestroy unregisters them. An instance the
 * system starts through the empty constructor gets its context in onCreate instead.
 */
package com.zentetix.miacore.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * The device position for distances and maps: the last known fix of the GPS or network
 * provider, kept up to date while tracking. Without the location permission or an enabled
 * provider, canGetLocation() is false and the coordinates are 0.
 */
public class GPSTracker extends Service implements LocationListener {

	/**
	 * Updates are requested no more often than every 60 000 ms and after at least 10 m of
	 * movement.
	 */
	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 10;

	private static GPSTracker instance;

	private Context mContext;
	private LocationManager locationManager;
	private boolean canGetLocation;
	private Location location;
	/**
	 * Latitude and longitude stay 0 until a first position is set.
	 */
	private double latitude;
	private double longitude;

	/** For the system, when started as a service. */
	public GPSTracker() {
	}

	public GPSTracker(Context context) {
		// Keeps the application context when there is one, so the long-lived instance refers to
		// the application rather than to the caller's context.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		getLocation();
	}

	public static synchronized GPSTracker getInstance(Context context) {
		if (instance == null) {
			instance = new GPSTracker(context);
		} else {
			instance.getLocation();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fills the context only when the system created the service through the empty
		// constructor.
		if (mContext == null) {
			mContext = getApplicationContext();
			getLocation();
		}
	}

	public Location getLocation() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				return location;
			}
			boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Set before any request is made, so a permission failure further down turns it back
			// to false.
			canGetLocation = gpsOn || networkOn;
			String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
			boolean[] enabled = { gpsOn, networkOn };
			for (int i = 0; i < providers.length; i++) {
				if (!enabled[i]) {
					continue;
				}
				// Updates are delivered on the main looper, so this works when called from a
				// thread that has no looper of its own.
				locationManager.requestLocationUpdates(providers[i], MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(providers[i]);
				// A provider's last reading replaces the current one only when it is newer. For
				// example, a GPS reading at time 1000 ms is kept over a network reading at 900 ms.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					setLocation(last);
				}
			}
		} catch (SecurityException e) {
			// The previous position and coordinates are left unchanged.
			canGetLocation = false;
			Logger.onChannel(Channel.DEBUG, "GPSTracker: no location permission");
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "GPSTracker: " + e);
		}
		// Still null when no provider has ever given a position.
		return location;
	}

	private void setLocation(Location l) {
		location = l;
		latitude = l.getLatitude();
		longitude = l.getLongitude();
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public void setCanGetLocation(boolean canGetLocation) {
		this.canGetLocation = canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Gives "0.0" before any position is known.
	 */
	public String getLatitudeString() {
		return String.valueOf(latitude);
	}

	public String getLongitudeString() {
		return String.valueOf(longitude);
	}

	@Override
	public void onLocationChanged(Location l) {
		if (l != null) {
			setLocation(l);
		}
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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopUsingGPS();
		super.onDestroy();
	}
}
