/*
 * Pairs one Endpoint with the Response callback to tell. Both fields are set once in the
 * constructor and only read through the getters.
 */
package com.zentetix.miacore.api.content;

import com.zentetix.miacore.api.core.Response;

/**
 * A subscription to the answers of one endpoint.
 */
public class Observer {

    private final Endpoint endpoint;
    private final Response response;

    public Observer(Endpoint endpoint, Response response) {
        this.endpoint = endpoint;
        this.response = response;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public Response getResponse() {
        return response;
    }
}
