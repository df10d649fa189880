/*
 * Turns one settings map into a region, its region-level actions and its beacons. Each action map
 * goes through Action.createFromMap, and each beacon map goes through Beacon.createFromMap, which
 * reads back this region's UUID and major as defaults. intOf is the number reader shared with
 * Beacon.
 */
package com.zentetix.miacore.beacons;

import com.zentetix.miacore.beacons.actions.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A configured beacon region, one entry of IPConstants.ibeacons_settings:
 * <pre>
 * { "regionIdentifier": "...", "proximityUUID": "...", "major": 1,
 *   "actions": [ { "action_id": "...", "type": "region_entering|region_leaving", "args": {...} } ],
 *   "beacons": [ { "minor": 2, "fancy_name": "...",
 *                  "actions": [ { "action_id": "...", "proximity": "immediate|near|far", "args": {...} } ] } ] }
 * </pre>
 * Numbers may be Gson Doubles or strings.
 */
public class Region {

    private String regionIdentifier;
    private String proximityUUID;
    private int major;
    private final ArrayList<Action> actions = new ArrayList<>();
    private final ArrayList<Beacon> beacons = new ArrayList<>();

    public static Region createFromMap(Map map) {
        Region region = new Region();
        // A missing UUID becomes "".
        region.proximityUUID = map.get("proximityUUID") != null ? map.get("proximityUUID").toString() : "";
        // The identifier falls back to the UUID, so a map with neither key gets "".
        region.regionIdentifier = map.get("regionIdentifier") != null ? map.get("regionIdentifier").toString() : region.proximityUUID;
        // Set before the beacons are parsed below, since beacons without their own major copy this
        // value.
        region.major = intOf(map.get("major"));
        if (map.get("actions") instanceof List) {
            for (Object action : (List) map.get("actions")) {
                if (action instanceof Map) {
                    region.actions.add(Action.createFromMap((Map) action));
                }
            }
        }
        // Beacons come last so the UUID and major they may inherit are already set. Non-map
        // entries are skipped.
        if (map.get("beacons") instanceof List) {
            for (Object beacon : (List) map.get("beacons")) {
                if (beacon instanceof Map) {
                    region.beacons.add(Beacon.createFromMap((Map) beacon, region));
                }
            }
        }
        return region;
    }

    /**
     * Numbers are truncated through intValue, so Gson's 2.0 gives 2 and 2.9 gives 2. Text is
     * parsed as a double and cast, so "3.7" gives 3. Null or non-numeric text gives 0.
     */
    static int intOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value != null ? (int) Double.parseDouble(value.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getRegionIdentifier() {
        return regionIdentifier;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    /**
     * Both getters return the live lists, not copies.
     */
    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }
}
