package com.zentetix.miacore.permissions;

import java.util.ArrayList;

/**
 * Receives the outcome of PermissionManager.buildRequest once every permission has been answered.
 */
public interface ResponseCallback {

    void onResponseReady(ArrayList<String> permissionGroups, ArrayList<Permission> permissionGranted, ArrayList<Permission> permissionDenied);
}
