package com.zentetix.miacore.beacons.actions;

import com.google.gson.internal.LinkedTreeMap;

/**
 * An action fired when its region is entered (REGION_ENTERING) or left (REGION_LEAVING).
 */
public class BackgroundAction extends Action {

    public BackgroundAction(String action_id, Type actionType, LinkedTreeMap<String, Object> args) {
        super(action_id, actionType, args);
    }
}
