package com.zentetix.miacore.attendances.errors;

/**
 * The server refused the request (HTTP 401).
 */
public class AttendancesServiceUnauthorizedError extends Exception {

    public AttendancesServiceUnauthorizedError(String message) {
        super(message);
    }
}
