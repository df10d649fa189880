/*
 * Inserts calendar events passed in as ContentValues, after asking the PermissionManager for the
 * calendar permission group. Once the permission request is answered, an event whose title and
 * start date already appear in the calendar fires onError with true. Otherwise the event is
 * inserted through the calendar events provider and onEventSaved fires. A failed insert fires
 * onError with null, so listeners can tell a duplicate apart from a failure.
 */
package com.zentetix.miacore.components;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.CalendarContract;
import com.zentetix.miacore.core.TimeDateUtils;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

@Receptors({
        @Receptor({ "r_save_event", "saveEvent"})
})
@Signals({
        @Signal({ "s_error", "onError"}),
        @Signal({ "s_saved", "onEventSaved"})
})
public class MIAEventStoreComponent extends MIABaseComponent {

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        setRetainInstance(true);
        componentIsReady();
    }

    public void saveEvent(Object value) {
        // The value is cast to ContentValues and is expected to carry "dtstart", "dtend" and
        // "title"; any other type fails the cast before permissions are requested.
        ContentValues event = (ContentValues) value;
        String perm[] = { "android.permission-group.CALENDAR" };
        PermissionManager.getInstance().buildRequest(getActivity(), perm, new ResponseCallback() {

            @Override
            public void onResponseReady(ArrayList<String> requestedPermission, ArrayList<Permission> deniedPermissions, ArrayList<Permission> allowedPermissions) {
                // The save path runs when any permission was denied, when the denied and allowed
                // counts are equal, or when the calendar group was among those requested.
                if ( deniedPermissions.size() > 0 || deniedPermissions.size() == allowedPermissions.size() || requestedPermission.contains("android.permission-group.CALENDAR") ) {
                    // Only the title and the start date decide a duplicate; dtend is passed along
                    // but never compared.
                    if ( eventExists(event.getAsLong("dtstart"), event.getAsLong("dtend"), event.getAsString("title")) ) {
                        emitError(true);
                    } else {
                        try {
                            Uri uri = CalendarContract.Events.CONTENT_URI;
                            getContext().getContentResolver().insert(uri, event);
                            fireSignal("onEventSaved", true);
                        } catch ( Exception e ) {
                            emitError(null);
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
    }

    private void emitError(Object simulateCancelation) {
        fireSignal("onError", simulateCancelation);
    }

    private boolean eventExists(long date, long endDate, String eventTitle) {
        //INFO: prevent events duplication
        Uri eventsUri = CalendarContract.Events.CONTENT_URI;
        // In this projection, column 1 is the title and column 3 is dtstart, which the loop below
        // reads by index.
        String[] projections = new String[] {
                "calendar_id",
                "title",
                "description",
                "dtstart",
                "dtend",
                "eventLocation"
        };
        Cursor cursor = getActivity().getContentResolver().query(eventsUri, projections, null, null, null);
        cursor.moveToFirst();
        int len = cursor.getCount();
        String[] title = new String[len];
        // Runs getCount times, moving one row per pass. The cursor is closed on both the match
        // exit and the no-match exit.
        for ( int i = 0; i < len; i++ ) {
            if ( eventTitle != null && eventTitle.equals(cursor.getString(1)) ) {

                String fromDate = TimeDateUtils.getDate(Long.parseLong(cursor.getString(3)));
                String eventDate = TimeDateUtils.getDate(date);
                if ( fromDate.equals(eventDate) ) {
                    cursor.close();
                    return true;
                }

            }
            cursor.moveToNext();
        }
        cursor.close();
        return false;
    }

    @Override
    public Object onMessageReceived(String src, String message, Object data) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {

    }

}
