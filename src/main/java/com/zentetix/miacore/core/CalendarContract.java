package com.zentetix.miacore.core;

import android.net.Uri;

/**
 * The calendar provider's addresses used by the app's own calendar writers.
 */
public final class CalendarContract {

    private CalendarContract() {
    }

    public static final class Events {

        /** The events table of the device calendar provider. */
        public static final Uri CONTENT_URI = android.provider.CalendarContract.Events.CONTENT_URI;

        private Events() {
        }
    }
}
