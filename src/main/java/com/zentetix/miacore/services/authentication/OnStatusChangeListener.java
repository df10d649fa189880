package com.zentetix.miacore.services.authentication;

/**
 * Told of every login status change; the payload is an Integer: 1 logged in, 0 logged out.
 */
public interface OnStatusChangeListener {

    void onChange(Object status);
}
