/*
 * Builds one beacon from one entry of a region's "beacons" list. UUID and major are taken from the
 * entry if present, otherwise from the already-built region. Each map in the entry's "actions"
 * list is parsed into an Action.
 */
package com.zentetix.miacore.beacons;

import com.zentetix.miacore.beacons.actions.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A configured beacon of a region. Its UUID and major default to the region's.
 */
public class Beacon {

    private String proximityUUID;
    private int major;
    private int minor;
    private String fancyName;
    private final ArrayList<Action> actions = new ArrayList<>();

    /**
     * Package-private and called from Region.createFromMap, which sets the region's UUID and major
     * before this reads them.
     */
    static Beacon createFromMap(Map map, Region region) {
        Beacon beacon = new Beacon();
        beacon.proximityUUID = map.get("proximityUUID") != null ? map.get("proximityUUID").toString() : region.getProximityUUID();
        beacon.major = map.get("major") != null ? Region.intOf(map.get("major")) : region.getMajor();
        // There is no region fallback here. A missing or non-numeric minor becomes 0 through
        // Region.intOf.
        beacon.minor = Region.intOf(map.get("minor"));
        beacon.fancyName = map.get("fancy_name") != null ? map.get("fancy_name").toString() : "";
        // A non-list "actions" value is ignored, and non-map entries in the list are skipped.
        if (map.get("actions") instanceof List) {
            for (Object action : (List) map.get("actions")) {
                if (action instanceof Map) {
                    beacon.actions.add(Action.createFromMap((Map) action));
                }
            }
        }
        return beacon;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getFancyName() {
        return fancyName;
    }

    /**
     * Returns the live list, so callers' changes alter this beacon.
     */
    public ArrayList<Action> getActions() {
        return actions;
    }
}
