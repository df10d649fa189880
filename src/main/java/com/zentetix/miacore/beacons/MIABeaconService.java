/*
 * Monitors a configured list of beacon regions through the AltBeacon library and turns enter, exit
 * and ranging callbacks into scheduled events. createFromMap builds the configured regions and
 * stores the single instance, and the constructor binds to the beacon service only when that list
 * is non-empty. Once the service connects, onBeaconServiceConnect starts monitoring every
 * configured region and ranging every already-active one. Entering a region moves it into the
 * active list and starts ranging it, and exiting reverses both. Each ranging pass matches scanned
 * beacons against the configured beacons of the active regions and hands the matching actions to
 * the shared Scheduler through Event.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.BackgroundAction;
import com.zentetix.miacore.beacons.actions.ProximityAction;
import com.zentetix.miacore.beacons.actions.ScanData;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;

/**
 * MIA Beacon Service
 * <p/>
 * MIA Beacon Service monitors the configured regions, ranges the active ones and
 * schedules the matching actions on its scheduler.
 */
public class MIABeaconService implements BeaconConsumer, MonitorNotifier, RangeNotifier {

    /**
     * Assigned only by createFromMap, so getInstance returns null until that has run.
     */
    static private MIABeaconService instance = null;
    private Context context;
    private ArrayList<Region> regions;
    /**
     * Holds the same Region objects as regions, added by addActiveRegion. It may also be seeded by
     * the constructor caller.
     */
    private ArrayList<Region> activeRegions;

    private Compass compass;
    private Scheduler scheduler;

    public static MIABeaconService getInstance() {
        return instance;
    }

    /**
     * The regions list must be non-null, because its size is read below. createFromMap always
     * passes a list, possibly empty.
     */
    public MIABeaconService(Context context, ArrayList<Region> regions, ArrayList<Region> activeRegions) {

        this.context = context;
        this.regions = regions;
        if (activeRegions != null) {
            this.activeRegions = activeRegions;
        } else {
            this.activeRegions = new ArrayList<>();
        }
        // Start compass
        this.compass = new Compass(context);
        this.compass.start();

        // With no configured regions, no scheduler is created and nothing is bound, so none of the
        // notifier callbacks ever fire.
        if (this.regions.size() > 0) {
            // Create scheduler
            this.scheduler = new Scheduler(this.context);
            // Enable scheduled scan jobs
            BeaconManager.getInstanceForApplication(this.context).setEnableScheduledScanJobs(true);
            // The parsers are added before bind so that they are in place when the service starts
            // scanning. The second layout repeats the first with one extra trailing data field.
            BeaconManager.getInstanceForApplication(this.context).getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
            );
            BeaconManager.getInstanceForApplication(this.context).getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
            );
            Logger.onChannel(Channel.DEBUG, "BCN binding beacon service");
            // Lets the library keep inside/outside region state between service restarts, so an
            // enter is not raised again for a region it already knew.
            BeaconManager.getInstanceForApplication(this.context).setRegionStatePersistenceEnabled(true);
            BeaconManager.getInstanceForApplication(this.context).bind(this);
        }
    }

    /**
     * Call this before dropping the instance. For each configured region it stops ranging and
     * monitoring, then unbinds, then empties both lists.
     */
    public void destroy() {
        // Stop compass
        this.compass.stop();
        // Unbind ranging and monitoring from configured regions
        for (Region localRegion : regions) {
            // Rebuilt from the same identifier, UUID and major as in onBeaconServiceConnect, with
            // a null third id, so it names the region that was started there.
            org.altbeacon.beacon.Region region = new org.altbeacon.beacon.Region(
                    localRegion.getRegionIdentifier(),
                    Identifier.parse(localRegion.getProximityUUID()),
                    Identifier.fromInt(localRegion.getMajor()),
                    null);
            try {
                if ((BeaconManager.getInstanceForApplication(context) != null)
                        && BeaconManager.getInstanceForApplication(context).isBound(this)) {
                    BeaconManager.getInstanceForApplication(context).stopRangingBeaconsInRegion(region);
                    BeaconManager.getInstanceForApplication(context).stopMonitoringBeaconsInRegion(region);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        // Unbinding comes after the loop because each stop call above runs only while this
        // consumer is still bound.
        if ((BeaconManager.getInstanceForApplication(context) != null)
                && BeaconManager.getInstanceForApplication(context).isBound(this)) {
            BeaconManager.getInstanceForApplication(context).unbind(this);
        }
        // Clear active regions & regions
        clearActiveRegions();
        clearRegions();
    }

    public ArrayList<Region> getActiveRegions() {
        // check if active regions is null
        if (this.activeRegions == null) {
            this.activeRegions = new ArrayList<>();
        }
        // return active regions
        return this.activeRegions;
    }

    public Compass getCompass() {
        return this.compass;
    }

    public void clearRegions() {
        // Check if regions are null
        if (this.regions == null) {
            this.regions = new ArrayList<>();
        }
        // Clear regions
        this.regions.clear();
    }

    public void clearActiveRegions() {
        // Check if active regions are null
        if (this.activeRegions == null) {
            this.activeRegions = new ArrayList<>();
        }
        // Clear active regions
        this.activeRegions.clear();
    }

    /**
     * Returns the configured Region that was newly made active. It returns null for a null
     * argument, for a region that is already active, or when no configured region matches.
     */
    public Region addActiveRegion(org.altbeacon.beacon.Region region) {

        // check region
        if (region == null) {
            return null;
        }
        // extract data
        String regionUUID = "";
        // If the ids cannot be read, the values stay as an empty UUID and -1, which no normally
        // configured region matches, so the result is null.
        int regionMajor = -1;
        try {
            regionUUID = region.getId1().toUuid().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            regionMajor = region.getId2().toInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if regions structure are initialized
        if (this.regions == null) {
            this.regions = new ArrayList<>();
        }
        // Check if active regions structure are initialized
        if (this.activeRegions == null) {
            this.activeRegions = new ArrayList<>();
        }

        // insert only if
        // - it is not already active
        // - exists on original regions
        Region result = null;
        if (!isActiveRegion(region)) {
            // Check all regions
            for (Region localRegion : this.regions) {
                // The UUID is compared ignoring case, and the major must be equal. A region with
                // id1 "ABCD…" and id2 5 matches a local region "abcd…" with major 5. Only the
                // first match is added.
                if (localRegion.getProximityUUID().equalsIgnoreCase(regionUUID) && localRegion.getMajor() == regionMajor) {
                    this.activeRegions.add(localRegion);
                    result = localRegion;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Mirror of addActiveRegion. It returns the removed configured Region, or null when nothing
     * active matches.
     */
    public Region removeActiveRegion(org.altbeacon.beacon.Region region) {

        // check region
        if (region == null) {
            return null;
        }
        // extract data
        String regionUUID = "";
        int regionMajor = -1;
        try {
            regionUUID = region.getId1().toUuid().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            regionMajor = region.getId2().toInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if regions structure are initialized
        if (this.regions == null) {
            this.regions = new ArrayList<>();
        }
        // Check if active regions structure are initialized
        if (this.activeRegions == null) {
            this.activeRegions = new ArrayList<>();
        }

        // remove only if
        // - is active
        Region result = null;
        if (isActiveRegion(region)) {
            // Check all active regions
            for (Region localRegion : this.activeRegions) {
                if (localRegion.getProximityUUID().equalsIgnoreCase(regionUUID) && localRegion.getMajor() == regionMajor) {
                    // The loop breaks right after removing, so the ArrayList iterator is never
                    // advanced after the change. Otherwise it would throw
                    // ConcurrentModificationException.
                    this.activeRegions.remove(localRegion);
                    result = localRegion;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Activity is judged only by UUID (case-insensitive) and major, never by the region's unique
     * identifier or third id.
     */
    public boolean isActiveRegion(org.altbeacon.beacon.Region region) {
        // check region
        if (region == null) {
            return false;
        }
        // extract data
        String regionUUID = "";
        int regionMajor = -1;
        try {
            regionUUID = region.getId1().toUuid().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            regionMajor = region.getId2().toInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if regions structure are initialized
        if (this.regions == null) {
            this.regions = new ArrayList<>();
        }
        // Check if active regions structure are initialized
        if (this.activeRegions == null) {
            this.activeRegions = new ArrayList<>();
        }

        // Check all active regions
        for (Region localRegion : this.activeRegions) {
            if (localRegion.getProximityUUID().equalsIgnoreCase(regionUUID) && localRegion.getMajor() == regionMajor) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null map array yields an empty region list, which leaves the new instance unbound and
     * without a scheduler.
     */
    public static void createFromMap(Context context, HashMap[] regionsMap, ArrayList<Region> activeRegions) {

        // Create array
        ArrayList<Region> regions = new ArrayList<>();
        if (regionsMap != null) {
            for (HashMap map : regionsMap) {
                regions.add(Region.createFromMap(map));
            }
        }

        // initialize service
        MIABeaconService.instance = new MIABeaconService(context, regions, activeRegions);
    }

    //region BeaconConsumer interface
    @Override
    public Context getApplicationContext() {
        return context;
    }

    /**
     * Called by the library once bind succeeds. It registers this object for both monitor and
     * range callbacks before any region is started.
     */
    @Override
    public void onBeaconServiceConnect() {

        // Init
        BeaconManager.getInstanceForApplication(context).addMonitorNotifier(this);
        BeaconManager.getInstanceForApplication(context).addRangeNotifier(this);

        // Add monitoring to regions
        for (Region localRegion : regions) {
            org.altbeacon.beacon.Region region = new org.altbeacon.beacon.Region(
                    localRegion.getRegionIdentifier(),
                    Identifier.parse(localRegion.getProximityUUID()),
                    Identifier.fromInt(localRegion.getMajor()),
                    null);
            // Monitoring is stopped first while bound, so reconnecting restarts each region once
            // rather than stacking a second start.
            try {
                if ((BeaconManager.getInstanceForApplication(context) != null)
                        && BeaconManager.getInstanceForApplication(context).isBound(this)) {
                    BeaconManager.getInstanceForApplication(context).stopMonitoringBeaconsInRegion(region);
                }
                BeaconManager.getInstanceForApplication(context).startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Add ranging to active regions
        for (Region localRegion : activeRegions) {
            // Ranging resumes here for regions passed in as already active, since no enter event
            // will arrive for those.
            org.altbeacon.beacon.Region region = new org.altbeacon.beacon.Region(
                    localRegion.getRegionIdentifier(),
                    Identifier.parse(localRegion.getProximityUUID()),
                    Identifier.fromInt(localRegion.getMajor()),
                    null);
            try {
                if ((BeaconManager.getInstanceForApplication(context) != null)
                        && BeaconManager.getInstanceForApplication(context).isBound(this)) {
                    BeaconManager.getInstanceForApplication(context).stopRangingBeaconsInRegion(region);
                }
                BeaconManager.getInstanceForApplication(context).startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Library binding goes through the stored context. The call only adds a debug log.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        Logger.onChannel(Channel.DEBUG, "BCN bindService");
        return getApplicationContext().bindService(intent, serviceConnection, i);
    }

    /**
     * Same delegation for unbinding, which the library calls when unbind runs.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        Logger.onChannel(Channel.DEBUG, "BCN unbindService");
        getApplicationContext().unbindService(serviceConnection);
    }
    //end region

    //region MonitorNotifier interface
    @Override
    public void didEnterRegion(org.altbeacon.beacon.Region region) {
        // Raise event
        Region PIFRegion = addActiveRegion(region);
        // Null when the region is unknown or already active, so a repeated enter schedules no
        // actions and starts no second ranging.
        if (PIFRegion != null) {
            for (Action action : PIFRegion.getActions()) {
                if (action instanceof BackgroundAction) {
                    BackgroundAction backgroundAction = (BackgroundAction) action;
                    // Only background actions of type REGION_ENTERING are scheduled on entry.
                    // Other types are left for exit or for ranging.
                    if (backgroundAction.getActionType() == Action.Type.REGION_ENTERING) {
                        Event.schedule(backgroundAction).in(PIFRegion).to(scheduler);
                    }
                }
            }
            // Start ranging
            try {
                if ((BeaconManager.getInstanceForApplication(context) != null)
                        && BeaconManager.getInstanceForApplication(context).isBound(this)) {
                    // Ranges the library's own region object, the one that was entered, so that
                    // didExitRegion can stop the same one.
                    BeaconManager.getInstanceForApplication(context).startRangingBeaconsInRegion(region);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didExitRegion(org.altbeacon.beacon.Region region) {
        // Raise event
        Region PIFRegion = removeActiveRegion(region);
        // Null when the region was not active, so an exit without a matching enter does nothing.
        if (PIFRegion != null) {
            for (Action action : PIFRegion.getActions()) {
                if (action instanceof BackgroundAction) {
                    BackgroundAction backgroundAction = (BackgroundAction) action;
                    // Only REGION_LEAVING background actions fire here, each scheduled with its
                    // region on the shared scheduler.
                    if (backgroundAction.getActionType() == Action.Type.REGION_LEAVING) {
                        Event.schedule(backgroundAction).in(PIFRegion).to(scheduler);
                    }
                }
            }
            // Stop ranging
            try {
                if ((BeaconManager.getInstanceForApplication(context) != null)
                        && BeaconManager.getInstanceForApplication(context).isBound(this)) {
                    // Stops the ranging that didEnterRegion started for this same region.
                    BeaconManager.getInstanceForApplication(context).stopRangingBeaconsInRegion(region);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, org.altbeacon.beacon.Region region) {
    }
    //end region

    //region RangeNotifier interface
    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> collection, org.altbeacon.beacon.Region region) {

        // Check if beacons in range
        if ((collection != null) && (collection.size() > 0)) {
            // iterate over regions
            for (Region region1 : getActiveRegions()) {
                // iterate over beacons
                for (Beacon beacon : region1.getBeacons()){

                    // iterate over scanned beacons within this region
                    for (org.altbeacon.beacon.Beacon beacon1 : collection){

                        // check if it is the same beacon scanned for my region
                        // Check proximity
                        if (((beacon1.getId1() != null) ? beacon1.getId1().toString() : "")
                                .equalsIgnoreCase(region1.getProximityUUID())) {
                            // Check major
                            if (((beacon1.getId2() != null) ? beacon1.getId2().toInt() : 0) == region1.getMajor()) {
                                // Check minor
                                if (((beacon1.getId3() != null) ? beacon1.getId3().toInt() : 0) == (beacon.getMinor())
                                        && (beacon.getMajor() == region1.getMajor())){

                                    // extract data
                                    ScanData scanData = ScanData.createFromBeacon(beacon1);

                                    // Run main action. Check for compatible action in current beacon
                                    for (Action action : beacon.getActions()) {
                                        // Reached only when a scanned beacon matches a configured
                                        // beacon of an active region. Its UUID must equal the
                                        // region's UUID ignoring case, its major must equal the
                                        // region's major, and its minor must equal the beacon's
                                        // minor, with the configured beacon's major also equal to
                                        // the region's. A missing id counts as "" or 0.
                                        if (action instanceof ProximityAction) {
                                            ProximityAction proximityAction = (ProximityAction) action;
                                            // Check for action type
                                            Action.Type actionType = scanData.getActionType();
                                            // ScanData derives one action type from the scan. Only
                                            // proximity actions of exactly that type are
                                            // scheduled, each carrying the scan data, the matched
                                            // beacon and its region.
                                            if (proximityAction.getActionType() == actionType) {
                                                // Schedule event
                                                Event.schedule(action).with(scanData).of(beacon).in(region1).to(scheduler);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                }
            }

        }

    }
    //end region

}
