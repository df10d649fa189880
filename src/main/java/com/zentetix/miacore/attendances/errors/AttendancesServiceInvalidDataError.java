package com.zentetix.miacore.attendances.errors;

/**
 * The answer (or the data sent) is not what the service reads.
 */
public class AttendancesServiceInvalidDataError extends Exception {

    public AttendancesServiceInvalidDataError(String message) {
        super(message);
    }
}
