/*
 * Holds one request: the group names asked for, the Android permissions they expand to, and the
 * Response that gathers results. PermissionManager removes permissions from this list as it
 * settles them.
 */
package com.zentetix.miacore.permissions;

import java.util.ArrayList;

public class Request {
    private ArrayList<String> groupsRequested;
    private ArrayList<Permission> permissions;
    private Response response;

    /**
     * A non-empty array needs PermissionManager.getInstance() set, or the lookup throws
     * NullPointerException.
     */
    public Request(String[] _requestedPermissions, Response _response) {

        setGroupsRequested(new ArrayList<>());
        setPermissions(new ArrayList<>());
        setResponse(_response);

        // Null or empty input leaves both lists empty, so the request finalizes without any
        // prompt.
        if ( _requestedPermissions == null || _requestedPermissions.length == 0 ) {
            return;
        }

        for (String groupRequested : _requestedPermissions) {
            groupsRequested.add(groupRequested);

            for (Permission group : PermissionManager.getInstance().getPERMISSIONS()) {
                // Every name goes into groupsRequested, but only names that match a known group
                // add permissions.
                if (groupRequested.equalsIgnoreCase(group.name)) {
                    this.permissions.addAll(PermissionMapper.getPermissionsFromGroup(groupRequested));
                    // SE é encontrado ja adiciona a lista de permissoes
                }
            }
        }
    }

    public void setGroupsRequested(ArrayList<String> groupsRequested) {
        this.groupsRequested = groupsRequested;
    }

    public ArrayList<String> getGroupsRequested() {
        return groupsRequested;
    }

    public void setPermissions(ArrayList<Permission> permissions) {
        this.permissions = permissions;
    }

    public ArrayList<Permission> getPermissions() {
        return permissions;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
