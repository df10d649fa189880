package com.zentetix.miacore.attendances.errors;

/**
 * The server has no such item (HTTP 404).
 */
public class AttendancesServiceNotFoundError extends Exception {

    public AttendancesServiceNotFoundError(String message) {
        super(message);
    }
}
