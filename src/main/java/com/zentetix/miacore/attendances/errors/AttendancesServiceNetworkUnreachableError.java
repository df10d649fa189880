package com.zentetix.miacore.attendances.errors;

/**
 * The server could not be reached and nothing is stored for the request.
 */
public class AttendancesServiceNetworkUnreachableError extends Exception {

    public AttendancesServiceNetworkUnreachableError(String message) {
        super(message);
    }
}
