package com.zentetix.miacore.core;

/**
 * No row at the asked position.
 */
public class ItemNotFoundException extends Exception {

    public ItemNotFoundException() {
        super();
    }

    public ItemNotFoundException(String message) {
        super(message);
    }
}
