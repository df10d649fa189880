package com.zentetix.miacore.attendances.data;

/**
 * What an attendances call reads.
 */
public enum Type {
    EVENTS, TICKETS
}
