package com.zentetix.miacore.beacons.actions;

import com.google.gson.internal.LinkedTreeMap;

/**
 * An action fired when its beacon is ranged at its proximity (IMMEDIATE, NEAR or FAR).
 */
public class ProximityAction extends Action {

    public ProximityAction(String action_id, Type actionType, LinkedTreeMap<String, Object> args) {
        super(action_id, actionType, args);
    }
}
