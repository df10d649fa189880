package com.zentetix.miacore.components.policies;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * How a data source loads: a policy may rewrite its URL and method, add headers and turn an
 * answer that is not JSON into a data model.
 */
public abstract class MIADataSourceLoadBasePolicy {

    /**
     * @return the URL to call instead of url, or null to keep the data source's.
     */
    public abstract String ovverrideUrl(String url);

    /**
     * @return the request mode to use (GET, POST, ...).
     */
    public abstract String ovverrideConnectionType(String connectionType);

    public abstract HashMap<String, String> getHttpHeaders();

    /**
     * @return the data model ({"data":[...], "next":...}) of a raw answer, or null.
     */
    public abstract JSONObject getData(Context context, String raw);
}
