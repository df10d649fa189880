/*
 * Runs without a UI and handles three tasks: asking the location permission, switching on device
 * location, and reporting the result of the location settings dialog. On
 * "activate_location_service" it builds and connects a Google Play services client; once
 * connected, onConnected checks whether the device's location settings meet a high-accuracy
 * request. If they do not, onResult opens the system dialog, and onActivityResult shows a toast
 * with the user's choice. googleApiClient and locationRequest are shared between
 * activateLocationService and onConnected. The request is assigned only after connect() is called,
 * so this relies on the connection callback arriving later. Both permission receptors end by
 * firing onAuthorizationChanged.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.PermissionMapper;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

@Receptors({
        @Receptor({"ask_always_status", "askStatusAlways"}),
        @Receptor({"ask_when_in_use_status", "askStatusWhenInUse"}),
        @Receptor({"activate_location_service", "activateLocationService"})
})
@Signals(
        @Signal({"authorization_changed", "onAuthorizationChanged"})
)
public class MIALocationServices extends MIABaseComponent implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {

    public MIALocationServices() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //retain the Fragment
        setRetainInstance(true);
        // With no view to build, the component reports itself ready as soon as it is created.
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }


    /*
    Call this method if needed
     */
    private void askStatusAlways(Object msg) {
        // The app declares no background location, so "always" asks the same location permission.
        askStatusWhenInUse(msg);
    }

    /*
     Call this method if needed
      */
    private void askStatusWhenInUse(Object msg) {
        // Asks the location permission if not granted yet, then signals whether it is granted.
        PermissionManager.getInstance().buildRequest(getActivity(), new String[]{PermissionMapper.LOCATION}, new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> groups, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                // The payload is true only when the returned groups list contains the location
                // group, and false otherwise.
                fireSignal("onAuthorizationChanged", groups.contains(PermissionMapper.LOCATION));
            }
        });
    }

    @Override
    public Object onMessageReceived(String trigger_event, String callerId, Object message) {
        return null;
    }

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;


    @Override
    public void onConnected(Bundle bundle) {
        // Reads the request that activateLocationService set up, so this callback needs that
        // method to have run first.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true); //this is the key ingredient to show dialog always when GPS is off

        // The check runs asynchronously; because this class is the ResultCallback, the outcome
        // arrives in onResult.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(this);
        // Fires right after the connection, with a null payload, before the settings check has
        // finished.
        fireSignal("onAuthorizationChanged", null);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.onChannel(Channel.DEBUG, "# Location : " + "onConnectionSuspended : " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.onChannel(Channel.DEBUG, "# Location : " + "onConnectionFailed : " + connectionResult.getErrorMessage());
    }

    // Only three status codes are handled; with no default branch, any other code is only logged.
    @Override
    public void onResult(Result result) {
        Logger.onChannel(Channel.DEBUG, "# Location : " + "onResult : " + result.getStatus());
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Logger.onChannel(Channel.DEBUG, "# Location : " + "NO need to show the dialog");
                // All location settings are satisfied. The client can initialize location requests here
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Logger.onChannel(Channel.DEBUG, "# Location : " + "Location settings are not satisfied. Show the user a dialog");
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                    Logger.onChannel(Channel.DEBUG, "# Location : " + "Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult()");
                    // Opens the system dialog with REQUEST_CHECK_SETTINGS, the same code that
                    // onActivityResult compares against.
                    status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Logger.onChannel(Channel.DEBUG, "# Location : " + "failed to show");
                    //failed to show dialog
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Logger.onChannel(Channel.DEBUG, "# Location : " + "Location settings are unavailable so not possible to show any dialog now");
                //Location settings are unavailable so not possible to show any dialog now
                break;
        }
    }


    // Shared between startResolutionForResult and onActivityResult, so the two uses must keep the
    // same value.
    private final int REQUEST_CHECK_SETTINGS = 105;

    //receives the result of the location settings dialog
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results with any other request code are left to the superclass.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                toast("GPS enabled");
            } else {
                toast("GPS is not enabled");
            }
        }
    }

    private void toast(String msg) {
        // Shows the toast with the application context held by the Facebook SDK, not with the
        // fragment's activity.
        Toast.makeText(FacebookSdk.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onDestroy() {
        // The client exists only if activateLocationService has run at least once.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    private void activateLocationService(Object msg) {
        // Each call disconnects any previous client, builds and connects a new client and
        // replaces the location request.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // connect() returns at once; onConnected or onConnectionFailed is called later.
        googleApiClient.connect();

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // High-accuracy updates are asked for every 30000 ms, and never more often than every 5000
        // ms.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
    }

}
