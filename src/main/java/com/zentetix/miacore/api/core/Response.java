package com.zentetix.miacore.api.core;

/**
 * The answer of one API call: onSuccess gets {code, headers, body}; onError gets the same for an
 * HTTP error, the NoConnectionError when offline, or null.
 */
public interface Response {

    void onSuccess(Object data);

    void onError(Object error);
}
