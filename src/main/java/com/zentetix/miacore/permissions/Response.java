/*
 * Holds the callback and two lists that grow as answers come in; the add methods append without
 * checking for duplicates, and the getters return the lists themselves, so callers see later
 * additions and any changes they make stay.
 */
package com.zentetix.miacore.permissions;

import java.util.ArrayList;

/**
 * Collects the granted and denied permissions of one Request for its callback.
 */
public class Response {

    private final ResponseCallback responseCallback;
    private final ArrayList<Permission> granted = new ArrayList<>();
    private final ArrayList<Permission> denied = new ArrayList<>();

    public Response(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    public ResponseCallback getResponseCallback() {
        return responseCallback;
    }

    public ArrayList<Permission> getGranted() {
        return granted;
    }

    public ArrayList<Permission> getDenied() {
        return denied;
    }

    public void addGrantedPermission(Permission permission) {
        granted.add(permission);
    }

    public void addDeniedPermission(Permission permission) {
        denied.add(permission);
    }
}
