/*
 * Opens an external map view with directions from the device's last known location to a
 * destination received over a route, and shows no UI of its own. A location message stores the
 * destination. An open message asks the permission manager for the location group, reads a last
 * known location as the source, then calls callback, which builds the map URL and starts a VIEW
 * intent. onOpenLocation runs both in that order, and the two Location fields are the only state
 * shared between the steps.
 */
package com.zentetix.miacore.components;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.BasicListener;
import com.zentetix.miacore.core.LocationProvider;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

@Receptors(
        {
                @Receptor({"r_open", "onOpen"}),
                @Receptor({"r_location", "onLocation"}),
                @Receptor({"r_open_location", "onOpenLocation"})
        }
)
public class MIAMapsApp extends MIABaseComponent implements BasicListener{

    private Location source= null;
    private Location destination= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onOpen(Object message){
        updateSourceLocation(this);
    }

    // Runs after the source lookup. Each coordinate pair is appended only when its field is
    // non-null; a destination of 40.0,-3.5 and a source of 41.0,2.0 give
    // "...maps?daddr=40.0,-3.5&saddr=41.0,2.0".
    public void callback(){
        String mapString = "http://maps.google.com/maps?";

        if(destination!=null) {
            mapString = mapString + "daddr=" + destination.getLatitude() + "," + destination.getLongitude();
        }

        if(source!=null){
            mapString = mapString + "&saddr=" + source.getLatitude() + "," + source.getLongitude();
        }

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapString));
        startActivity(intent);
    }


    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String signalFrom, String fromInternalRoute, Object message) {
        return null;
    }

    private void onLocation(Object message){
        // The reset comes first, so a null or non-Location message leaves 0,0 rather than the
        // previous destination.
        initDestinationLocation();
        if(message!=null && message instanceof Location){
            this.destination = (Location) message;
        }
    }

    private void onOpenLocation(Object message){
        onLocation(message);
        onOpen(null);
    }

    private void initSourceLocation(){
        source = new Location("");
        source.setLatitude(0);
        source.setLongitude(0);
    }

    private void initDestinationLocation(){
        destination = new Location("");
        destination.setLatitude(0);
        destination.setLongitude(0);
    }

    private void updateSourceLocation(final BasicListener l){
        // Cleared first so a location from an earlier open cannot reach the URL when this lookup
        // finds none.
        source = null;
       // we check if application has location permission(first)
        try{
            PermissionManager.getInstance().buildRequest(UIService.getVisibleActivity(),
            new String[]{Manifest.permission_group.LOCATION}, new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> grantedPermissionGroups,
                    ArrayList<Permission> grantedPermissions, ArrayList<Permission> deniedPermissions) {
                    // The lookup also runs when the granted and denied lists have equal size, so
                    // two empty lists (0 equals 0) still lead to it.
                    if(grantedPermissions.size() > 0 || grantedPermissions.size() == deniedPermissions.size() || grantedPermissionGroups.contains(Manifest.permission_group.LOCATION)){
                        LocationManager locationManager = (LocationManager) MIABundle.getInstance().getSystemService(Context.LOCATION_SERVICE);
                        List<String> providers = locationManager.getProviders(true);
                        // Enabled providers are tried from last to first, stopping at the first
                        // one with a last known location.
                        for (int i=providers.size()-1; i>=0; i--) {
                            if(LocationProvider.hasLocationPermissions(MIABundle.getInstance())) {
                                source = locationManager.getLastKnownLocation(providers.get(i));
                            }
                            if (source != null) {
                                break;
                            }
                        }
                    }
                    // The listener runs whether or not a source was found.
                    if(l!=null) {
                        l.callback();
                    }
                }
            });
        }catch (Exception e){
            // When building the request throws, the source becomes 0,0 and the listener is not
            // called, so no map opens.
            initSourceLocation();
        }
    }
}
