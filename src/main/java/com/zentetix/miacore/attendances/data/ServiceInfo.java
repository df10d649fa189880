package com.zentetix.miacore.attendances.data;

/**
 * The attendances service's sync state: RUNNING while registrations are sent, IDLE when none is
 * left, PAUSED while the network is unreachable (they wait), FATAL when the server refuses the
 * credentials, STOPPED once the service ends.
 */
public class ServiceInfo {

    public enum State {
        IDLE, RUNNING, STOPPED, PAUSED, FATAL
    }
}
