package com.zentetix.miacore.logger;

/**
 * Log channels. DEBUG goes to the Android log.
 */
public enum Channel {
    DEBUG
}
