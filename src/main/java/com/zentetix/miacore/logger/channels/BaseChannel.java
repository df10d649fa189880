package com.zentetix.miacore.logger.channels;

import android.content.Context;

/**
 * A destination for log entries (for example BeaconChannel, which uploads them in batches).
 */
public abstract class BaseChannel {

    public abstract void log(Context context, String entry);
}
