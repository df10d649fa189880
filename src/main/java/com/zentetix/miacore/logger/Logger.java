package com.zentetix.miacore.logger;

import android.util.Log;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.logger.channels.BeaconChannel;

/**
 * Single entry point for log output: Logger.onChannel(Channel.DEBUG, "..."). The beacon lines
 * ("BCN " ...) also go to the BeaconChannel pool, which uploads them.
 */
public class Logger {

    private static final String TAG = "MIA";

    public static void onChannel(Channel channel, String message) {
        if (channel == Channel.DEBUG) {
            Log.d(TAG, String.valueOf(message));
            if (message != null && message.startsWith("BCN ") && MIABundle.getInstance() != null) {
                BeaconChannel.getInstance().log(MIABundle.getInstance(), message);
            }
        }
    }
}
