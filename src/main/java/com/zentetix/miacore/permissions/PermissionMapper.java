/*
 * Holds fixed tables that map permission-group names to numbered group entries and to the Android
 * permissions each group asks for. getPermissionGroups supplies the known groups that
 * PermissionManager keeps and that Request matches names against. getPermissionsFromGroup expands
 * one group into permissions whose codes become the request codes that PermissionManager sends and
 * later matches against results. Both methods build new lists and objects on every call.
 */
package com.zentetix.miacore.permissions;

import android.Manifest;

import java.util.ArrayList;

public class PermissionMapper {

    /**
     * Group names used as keys; every lookup compares them ignoring case.
     */
    public static final String CALENDAR        = "android.permission-group.CALENDAR";
    public static final String CAMERA          = "android.permission-group.CAMERA";
    public static final String CONTACTS        = "android.permission-group.CONTACTS";
    public static final String LOCATION        = "android.permission-group.LOCATION";
    public static final String MICROPHONE      = "android.permission-group.MICROPHONE";
    public static final String PHONE           = "android.permission-group.PHONE";
    public static final String SENSORS         = "android.permission-group.SENSORS";
    public static final String SMS             = "android.permission-group.SMS";
    public static final String STORAGE         = "android.permission-group.STORAGE";
    public static final String NEARBY_DEVICES = "android.permission-group.NEARBY_DEVICES";
    public static final String NEARBY_DEVICES_POST_NOTIFICATIONS = "android.permission-group.NEARBY_DEVICES_POST_NOTIFICATIONS";
    public static final String POST_NOTIFICATIONS = "android.permission-group.POST_NOTIFICATIONS";

    /**
     * Group codes run from 1 to 9 and then from 16 to 18; the shown code matches these entries
     * only by name.
     */
    public static ArrayList<Permission> getPermissionGroups()
    {
        ArrayList<Permission> permissionGroups = new ArrayList<>();

        permissionGroups.add(new Permission(1, CALENDAR));
        permissionGroups.add(new Permission(2, CAMERA));
        permissionGroups.add(new Permission(3, CONTACTS));
        permissionGroups.add(new Permission(4, LOCATION));
        permissionGroups.add(new Permission(5, MICROPHONE));
        permissionGroups.add(new Permission(6, PHONE));
        permissionGroups.add(new Permission(7, SENSORS));
        permissionGroups.add(new Permission(8, SMS));
        permissionGroups.add(new Permission(9, STORAGE));
        permissionGroups.add(new Permission(16, NEARBY_DEVICES));
        permissionGroups.add(new Permission(17, NEARBY_DEVICES_POST_NOTIFICATIONS));
        permissionGroups.add(new Permission(18, POST_NOTIFICATIONS));

        return permissionGroups;
    }



    /**
     * Each branch returns at once, so a name matches at most one group; a null name throws
     * NullPointerException from equalsIgnoreCase.
     */
    public static ArrayList<Permission> getPermissionsFromGroup(String _permissionGroup) {

        ArrayList<Permission> result = new ArrayList<>();

        if (_permissionGroup.equalsIgnoreCase(CALENDAR))
        {
            // Each permission code is 16 times the group's code plus its position counted from 1:
            // CALENDAR is group 1, so these are 17 and 18, and NEARBY_DEVICES is 16, giving 257
            // and 258. Since no group lists more than fifteen entries, every code in the table is
            // distinct.
            result.add(new Permission(17, Manifest.permission.READ_CALENDAR));
            result.add(new Permission(18, Manifest.permission.WRITE_CALENDAR));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(CAMERA))
        {
            result.add(new Permission(33, Manifest.permission.CAMERA));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(CONTACTS))
        {
            result.add(new Permission(49, Manifest.permission.READ_CONTACTS));
            result.add(new Permission(50, Manifest.permission.WRITE_CONTACTS));
            result.add(new Permission(51, Manifest.permission.GET_ACCOUNTS));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(LOCATION))
        {
            // PermissionManager prompts for each entry separately, in this order.
            result.add(new Permission(65, Manifest.permission.ACCESS_FINE_LOCATION));
            result.add(new Permission(66, Manifest.permission.ACCESS_COARSE_LOCATION));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(MICROPHONE))
        {
            result.add(new Permission(81, Manifest.permission.RECORD_AUDIO));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(PHONE))
        {
            // Seven entries mean up to seven rounds of prompt and result for this group.
            result.add(new Permission(97, Manifest.permission.READ_PHONE_STATE));
            result.add(new Permission(98, Manifest.permission.CALL_PHONE));
            result.add(new Permission(99, Manifest.permission.READ_CALL_LOG));
            result.add(new Permission(100, Manifest.permission.WRITE_CALL_LOG));
            result.add(new Permission(101, Manifest.permission.ADD_VOICEMAIL));
            result.add(new Permission(102, Manifest.permission.USE_SIP));
            result.add(new Permission(103, Manifest.permission.PROCESS_OUTGOING_CALLS));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(SENSORS))
        {
            result.add(new Permission(113, Manifest.permission.BODY_SENSORS));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(SMS))
        {
            result.add(new Permission(129, Manifest.permission.SEND_SMS));
            result.add(new Permission(130, Manifest.permission.RECEIVE_SMS));
            result.add(new Permission(131, Manifest.permission.READ_SMS));
            result.add(new Permission(132, Manifest.permission.RECEIVE_WAP_PUSH));
            result.add(new Permission(133, Manifest.permission.RECEIVE_MMS));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(STORAGE))
        {
            result.add(new Permission(145, Manifest.permission.READ_EXTERNAL_STORAGE));
            result.add(new Permission(146, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(NEARBY_DEVICES))
        {
            result.add(new Permission(257, Manifest.permission.BLUETOOTH_SCAN));
            // ACCESS_FINE_LOCATION also sits under LOCATION, NEARBY_DEVICES_POST_NOTIFICATIONS and
            // POST_NOTIFICATIONS with other codes, so denying it drops all of those groups in
            // finalizeRequest.
            result.add(new Permission(258, Manifest.permission.ACCESS_FINE_LOCATION));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(NEARBY_DEVICES_POST_NOTIFICATIONS))
        {
            // Adds the notification permission and coarse location to the two permissions of
            // NEARBY_DEVICES.
            result.add(new Permission(273, Manifest.permission.POST_NOTIFICATIONS));
            result.add(new Permission(274, Manifest.permission.BLUETOOTH_SCAN));
            result.add(new Permission(275, Manifest.permission.ACCESS_FINE_LOCATION));
            result.add(new Permission(276, Manifest.permission.ACCESS_COARSE_LOCATION));
            return result;
        }

        if (_permissionGroup.equalsIgnoreCase(POST_NOTIFICATIONS))
        {
            result.add(new Permission(289, Manifest.permission.POST_NOTIFICATIONS));
            // Besides the notification permission, this group also asks for fine location.
            result.add(new Permission(290, Manifest.permission.ACCESS_FINE_LOCATION));
            return result;
        }

        // Unknown names give an empty list; Request calls this only for names found in
        // getPermissionGroups.
        return result;
    }






}
