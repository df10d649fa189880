package com.zentetix.miacore.api.content;

/**
 * The API's endpoints; each names its route in res/raw/api_client_conf (the "endpoints" key of the
 * same name, lower case).
 */
public enum Endpoint {
    EVENTS,
    TICKETS,
    ATTENDANCE
}
