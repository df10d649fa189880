package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;

/**
 * Ends the app's GPS use without asking the user: stops the GPSTracker service. (Apps cannot
 * switch the device's GPS itself.)
 */
public class SilentGPSOnOff {

    public static void quitGPS(Context context) {
        context.stopService(new Intent(context, GPSTracker.class));
    }
}
