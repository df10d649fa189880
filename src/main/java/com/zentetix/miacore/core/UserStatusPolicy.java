package com.zentetix.miacore.core;

/**
 * What the user can do with a class, from its user and system status: the detail screen picks
 * its action button from it.
 */
public enum UserStatusPolicy {
    UNDEFINED, BOOKED, BOOKED_EXPIRED, EXPIRED, BOOKABLE, QABLE, CHECKABLE, CHECKEDIN, ENQUEUED
}
