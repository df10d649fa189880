/*
 * Carries one due Action with the region, scan data and beacon it fired for. Chained setters each
 * return this, and to() ends the chain by handing the event to a Scheduler.
 */
package com.zentetix.miacore.beacons;

import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ScanData;

/**
 * An action that became due: Event.schedule(action).in(region).with(scan).of(beacon).to(scheduler).
 */
public class Event {

    private final Action action;
    private Region region;
    private Beacon beacon;
    private ScanData scanData;

    /**
     * Private, so schedule() is the only way to start a chain.
     */
    private Event(Action action) {
        this.action = action;
    }

    public static Event schedule(Action action) {
        return new Event(action);
    }

    public Event in(Region region) {
        this.region = region;
        return this;
    }

    public Event with(ScanData scanData) {
        this.scanData = scanData;
        return this;
    }

    public Event of(Beacon beacon) {
        this.beacon = beacon;
        return this;
    }

    /**
     * A null scheduler drops the event without any call.
     */
    public void to(Scheduler scheduler) {
        if (scheduler != null) {
            scheduler.schedule(this);
        }
    }

    public Action getAction() {
        return action;
    }

    public Region getRegion() {
        return region;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public ScanData getScanData() {
        return scanData;
    }
}
