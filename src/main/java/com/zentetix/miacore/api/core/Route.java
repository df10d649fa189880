package com.zentetix.miacore.api.core;

/**
 * One endpoint's route from res/raw/api_client_conf: base URL, path, encoding and the rule used
 * for GET and for the other methods (qmark_implicit_query, qmark_append_query_builder,
 * qmark_explicit_query, path_query, mia.www_form, mia.json).
 */
public class Route {

    private final String encoding;
    private final String base;
    private final String path;
    private final String get;
    private final String post;

    public Route(String encoding, String base, String path, String get, String post) {
        this.encoding = encoding;
        this.base = base;
        this.path = path;
        this.get = get;
        this.post = post;
    }

    public String retrieveEncoding() {
        return encoding;
    }

    public String retrieveBase() {
        return base;
    }

    public String retrievePath() {
        return path;
    }

    public String retrieveGet() {
        return get;
    }

    public String retrievePost() {
        return post;
    }
}
