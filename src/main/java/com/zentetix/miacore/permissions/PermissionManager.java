/*
 * Asks for Android permissions one at a time and reports the outcome for each group. buildRequest
 * turns group names into a Request. requestPermissions moves permissions already held into the
 * response, prompts for the first missing one and records it in PENDING. The activity must pass
 * each system result to onRequestPermissionsResult, which records it and loops back until nothing
 * is missing; finalizeRequest then runs the callback. A manager must be constructed, or set with
 * setInstance, before any Request is built, because Request reads the static instance.
 */
package com.zentetix.miacore.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionManager {
    private ArrayList<Permission> PERMISSIONS;
    /**
     * Requests waiting for a system result, each paired with the permission whose code was sent as
     * the request code.
     */
    private ArrayList<PendingRequest> PENDING;
    private static PermissionManager instance = null;

    public PermissionManager()
    {
        instance = this;
        PERMISSIONS = PermissionMapper.getPermissionGroups();
        PENDING = new ArrayList<>();
    }

    public static void setInstance(PermissionManager permissionsManager)
    {
        instance = permissionsManager;
    }

    public static PermissionManager getInstance()
    {
        return instance;
    }

    public ArrayList<Permission> getPERMISSIONS()
    {
        return PERMISSIONS;
    }

    public void buildRequest(Activity _activity, String[] _permissionGroups, ResponseCallback _callback)
    {
        // The set drops exact duplicate names and does not keep their order; names that differ
        // only in case both stay, and both match later.
        Set<String> groupsList = new HashSet<>(Arrays.asList(_permissionGroups));
        String[] groupsUnique = groupsList.toArray(new String[0]);

        Request r = new Request(groupsUnique, new Response(_callback));

        requestPermissions(_activity, r);
    }

    public void requestPermissions(Activity _activity, Request _request)
    {
        ArrayList<Permission> permissionsRequested = _request.getPermissions();
        ArrayList<Permission> permissionsGranted = new ArrayList<>();

        for(Permission p : permissionsRequested)
        {
            if ( checkPermission(_activity, p) )
            {
                permissionsGranted.add(p);
            }
        }

        // permissionsRequested is this same list, so from here on it holds only the permissions
        // still missing.
        _request.getPermissions().removeAll(permissionsGranted);
        _request.getResponse().getGranted().addAll(permissionsGranted);

        if ( permissionsRequested.size() > 0 )
        {
            PENDING.add(new PendingRequest(_request, permissionsRequested.get(0)));
            // Only the first missing permission is prompted, with its own code as the request
            // code, so three missing permissions take three rounds.
            ActivityCompat.requestPermissions(_activity, new String[] {permissionsRequested.get(0).name}, permissionsRequested.get(0).code);
            return;
        }

        // Reached when nothing is missing, including an empty request, so the callback still runs
        // without a prompt.
        finalizeRequest(_request);
    }

    public boolean checkPermission(Context _context, @NonNull Permission permission)
    {
        return ( ContextCompat.checkSelfPermission(_context, permission.name) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean checkPermission(Context _context, String permission)
    {
        return ( ContextCompat.checkSelfPermission(_context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public void onRequestPermissionsResult(Activity _activity, int requestCode, int[] grantResults) {
        // If two pending entries share a code, the one added first is resumed.
        for (PendingRequest r : PENDING)
        {
            if ( r.getPermission().code == requestCode )
            {
                r.getRequest().getPermissions().remove(r.getPermission());

                // Each prompt asks for one permission, so index 0 is its result; an empty array
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    r.getRequest().getResponse().addGrantedPermission(r.getPermission());
                }
                else
                {
                    r.getRequest().getResponse().addDeniedPermission(r.getPermission());
                }

                PENDING.remove(r);
                // Checks the remaining permissions again, so one granted earlier under another
                // group (ACCESS_FINE_LOCATION sits in both LOCATION and NEARBY_DEVICES) moves to
                // granted without a new prompt.
                requestPermissions(_activity, r.getRequest());
                return;
            }
        }
    }

    public void finalizeRequest(@NonNull Request request)
    {
        // With no callback, the outcome is dropped.
        if ( request.getResponse().getResponseCallback() != null)
        {
            // Callers test the first list for their group, so it holds the groups with no denied
            // permission.
            ArrayList<String> groupsGranted = new ArrayList<>(request.getGroupsRequested());
            // Matching is by permission name, so one denial removes every requested group that
            // lists it: with LOCATION and NEARBY_DEVICES requested, a denied ACCESS_FINE_LOCATION
            // leaves neither. A group with no mapped permissions is never removed.
            for (Permission denied : request.getResponse().getDenied())
                for (String group : request.getGroupsRequested())
                    for (Permission p : PermissionMapper.getPermissionsFromGroup(group))
                        if (p.name.equals(denied.name)) groupsGranted.remove(group);
            request.getResponse().getResponseCallback().onResponseReady(
                    groupsGranted,
                    request.getResponse().getGranted(),
                    request.getResponse().getDenied());
        }
    }
}
