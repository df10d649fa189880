package com.zentetix.miacore.permissions;

/**
 * The permission currently asked on screen for a Request; the result is matched on its code.
 */
public class PendingRequest {

    private final Request request;
    private final Permission permission;

    public PendingRequest(Request request, Permission permission) {
        this.request = request;
        this.permission = permission;
    }

    public Request getRequest() {
        return request;
    }

    public Permission getPermission() {
        return permission;
    }
}
