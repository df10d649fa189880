package com.zentetix.miacore.attendances.errors;

/**
 * The server refused the credentials sent (HTTP 403).
 */
public class AttendancesServiceBadCredentialsError extends Exception {

    public AttendancesServiceBadCredentialsError(String message) {
        super(message);
    }
}
