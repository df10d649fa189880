/*
 * Collects the arguments of the full Request constructor through chainable setters and build
 * passes them unchanged, in that constructor's order. Unset fields keep Java defaults, so the
 * method is 0, which Volley treats as GET, and the rule is null, which puts the request on the
 * caller-headers and merged-query path of Request.
 */
package com.zentetix.miacore.api.core;

public class RequestBuilder {

    // ===========================================================
    // Internal
    // ===========================================================

    private int method;
    private String encoding;
    private String rule;
    private String url;
    private Object headers;
    private Object body;
    private Object query;
    private Response response;

    // ===========================================================
    // Setters
    // ===========================================================

    public RequestBuilder setMethod(int method) {
        this.method = method;
        return this;
    }

    public RequestBuilder setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder setRule(String rule) {
        this.rule = rule;
        return this;
    }

    public RequestBuilder setHeaders(Object headers) {
        this.headers = headers;
        return this;
    }

    public RequestBuilder setBody(Object body) {
        this.body = body;
        return this;
    }

    public RequestBuilder setQuery(Object query) {
        this.query = query;
        return this;
    }

    public RequestBuilder setResponse(Response response) {
        this.response = response;
        return this;
    }

    // ===========================================================
    // Actions
    // ===========================================================

    public Request build () {
        // Each call makes a new Request from the current fields, so one builder can produce
        // several requests and later setter calls affect only later builds.
        return new Request(this.method, this.encoding, this.url, this.rule, this.headers, this.body, this.query, this.response);
    }
}
