/*
 * Maps each HTTP verb to the int code Volley's Request uses, so callers choose a verb by enum and
 * pass getValue() as a Volley request's method argument.
 */
package com.zentetix.miacore.api.content;

/**
 * HTTP methods, each with its Volley Request.Method code.
 */
public enum Method {
    GET(com.android.volley.Request.Method.GET),
    POST(com.android.volley.Request.Method.POST),
    PUT(com.android.volley.Request.Method.PUT),
    DELETE(com.android.volley.Request.Method.DELETE),
    HEAD(com.android.volley.Request.Method.HEAD),
    OPTIONS(com.android.volley.Request.Method.OPTIONS),
    TRACE(com.android.volley.Request.Method.TRACE),
    PATCH(com.android.volley.Request.Method.PATCH);

    /**
     * Volley's int constant for this verb, fixed when the constant is built.
     */
    private final int value;

    Method(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
