package com.zentetix.miacore.logger;

import android.util.Log;

/**
 * Single entry point for log output: Logger.onChannel(Channel.DEBUG, "...").
 */
public class Logger {

    private static final String TAG = "MIA";

    public static void onChannel(Channel channel, String message) {
        if (channel == Channel.DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
