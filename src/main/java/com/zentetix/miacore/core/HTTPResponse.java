package com.zentetix.miacore.core;

import java.io.InputStream;

/**
 * Result of an HTTPConnection call: status code and body (null body when the call failed).
 */
public class HTTPResponse {

    private final int statusCode;
    private final InputStream inputStream;

    public HTTPResponse(int statusCode, InputStream inputStream) {
        this.statusCode = statusCode;
        this.inputStream = inputStream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
