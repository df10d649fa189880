/*
 * Estimates beacon distance from signal strength, sorts the estimate into a proximity action type,
 * and writes debug log lines for beacon and region action events. calculateAccuracy feeds
 * calculateProximity. printActionExecution picks the beacon logger or the region logger depending
 * on which parts of the event are present.
 */
package com.zentetix.miacore.utils;

import com.zentetix.miacore.beacons.Beacon;
import com.zentetix.miacore.beacons.Event;
import com.zentetix.miacore.beacons.Region;
import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.ScanData;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

public class BeaconUtils {

    /**
     * Calculates Accuracy from rssi (indicate by tx power)
     * @param tx_power - transmition power
     * @param rssi - the rssi
     * @return - the accuracy in meters, or -1 if the rssi is 0
     */
    public static double calculateAccuracy(int tx_power, double rssi){
        if (rssi == 0.0) {
            return -1.0;
        }
        double accuracy;
        // rssi and tx_power are normally negative dBm values, so ratio is positive and rises above
        // 1 as the signal gets weaker than the reference power. Example: tx_power -59 and rssi -59
        // give ratio 1, hence 0.89976 + 0.111 ≈ 1.01 m (NEAR). rssi -30 gives ratio ≈ 0.51 and
        // 0.51^10 ≈ 0.001 m (IMMEDIATE). A tx_power of 0 with a nonzero rssi makes ratio infinite,
        // which ends as NONE.
        double ratio = (rssi * 1.0) / tx_power;
        if (ratio < 1.0) {
            accuracy = Math.pow(ratio, 10);
        }
        else {
            accuracy = (0.89976)*Math.pow(ratio, 7.7095) + 0.111;
        }
        return accuracy;
    }

    /**
     * Calculates the proximity from accuracy
     * @param accuracy - the given accuracy in meters
     * @return {@link com.zentetix.miacore.beacons.actions.Action.Type actionType}
     */
    public static Action.Type calculateProximity(double accuracy){
        // The -1 returned for rssi 0 lands here as IMMEDIATE. Accuracies above 70, or NaN,
        // fall through to NONE.
        if(accuracy <= 0.5D){
            // Boundary values: exactly 0.5 is IMMEDIATE, and exactly 20 and exactly 70 are FAR.
            return Action.Type.IMMEDIATE;
        }
        if(accuracy > 0.5D && accuracy < 20.0D){
            return Action.Type.NEAR;
        }
        if(accuracy >= 20.0D && accuracy <= 70.0D){
            return Action.Type.FAR;
        }
        return Action.Type.NONE;
    }

    public static void printActionExecution(Event _event){
        if(_event != null){
            // A beacon event needs action, beacon and scan data together. Otherwise an action with
            // a region is logged as a region event, and anything else logs nothing.
            if(_event.getAction() != null && _event.getBeacon() != null && _event.getScanData() != null){
                printBeaconActionExecution(_event.getAction(), _event.getBeacon(), _event.getScanData());
            } else if (_event.getAction() != null && _event.getRegion() != null){
                printRegionActionExecution(_event.getAction(), _event.getRegion());
            }
        }
    }

    public static void printBeaconActionExecution(Action _action, Beacon _beacon, ScanData _scan_result){
        // _action must be non-null because its type is read for the log line. A null beacon or
        // scan result only leaves its fields out of the JSON.
        JSONObject action_debug = new JSONObject();
        try {
            // print beacon
            if (_beacon != null) {
                action_debug.put("uuid", _beacon.getProximityUUID());
                action_debug.put("major", _beacon.getMajor());
                action_debug.put("minor", _beacon.getMinor());
                action_debug.put("fancy_name", _beacon.getFancyName());
            }
            // print scan metadata
            if(_scan_result != null){
                action_debug.put("accuracy", _scan_result.getAccuracy());
                action_debug.put("action_type", _scan_result.getActionType());
                action_debug.put("distance", _scan_result.getDistance());
                action_debug.put("power", _scan_result.getPower());
                action_debug.put("rssi", _scan_result.getRssi());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        Logger.onChannel(Channel.DEBUG, "BCN didRangeBeacon() [" + _action.getActionType().toString() + "] : "+ action_debug.toString());
    }

    public static void printRegionActionExecution(Action _action, Region _region){
        JSONObject action_debug = new JSONObject();
        try {
            if(_region != null){
                action_debug.put("uuid", _region.getProximityUUID());
                action_debug.put("major", _region.getMajor());
                action_debug.put("region_identifier", _region.getRegionIdentifier());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Logger.onChannel(Channel.DEBUG, "BCN didMonitorRegion() [" + _action.getActionType().toString() + "] : "+ action_debug.toString());
    }
}
