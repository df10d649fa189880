/*
 * Adapts a Volley JSON request so that method, URL, headers and body are decided at send time from
 * stored fields, not from the values given to the superclass. A rule string selects the behaviour.
 * With a null rule, headers and query come straight from the caller and the query is merged into
 * the URL. The mia.json and mia.www_form rules fix the content type and encode a JSONObject body
 * as JSON or as a form, while the qmark_* and path_query rules choose how the query reaches the
 * URL. Every outcome ends in the caller's Response, with HTTP replies wrapped as an object of
 * code, headers and body.
 */
package com.zentetix.miacore.api.core;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentetix.miacore.api.content.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapping Volley JsonObjectRequest class to maintain consistancy with library API.
 */
public class Request extends JsonObjectRequest {

    // ===========================================================
    // Internal
    // ===========================================================

    private int method;
    private String encoding;
    /**
     * Matched case-insensitively against fixed names; any non-null rule, even an unmatched one,
     * turns off the caller's headers and the null-rule query merge.
     */
    private String rule;
    private String url;
    /**
     * A JSONObject or a HashMap of strings, read only when rule is null.
     */
    private Object headers;
    private Object body;
    /**
     * A JSONObject of name/value pairs or a JSONArray of placeholder values, as used by getUrl.
     */
    private Object query;

    // ===========================================================
    // Constructors
    // ===========================================================

    public Request(int m, Route r, Object h, Object b, Object q, final Response response) {
        // The URL is base + "/" + path; the GET rule is chosen only when m equals the GET value,
        // so every other method shares the POST rule.
        this(m, r.retrieveEncoding(), r.retrieveBase() + "/" + r.retrievePath(),
                (m==com.zentetix.miacore.api.content.Method.GET.getValue()) ? r.retrieveGet() : r.retrievePost(), h, b, q, response);
    }

    public Request(int m, String e, String x, String r, Object h, Object b, Object q, final Response response) {
        // The superclass gets placeholder method, URL and body because getMethod, getUrl and
        // getBody are overridden to read the fields set below.
        super(-1, null, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject jsonResponse) {
                if (response != null) {
                    response.onSuccess(jsonResponse);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // A missing connection passes the VolleyError itself, while an HTTP reply passes
                // the code/headers/body envelope, so a callback can tell them apart by type.
                if (error != null && error instanceof NoConnectionError) {
                    if (response != null) {
                        response.onError(error);
                    }
                } else if (error != null && error.networkResponse != null) {
                    if (response != null) {
                        try {
                            response.onError(jsonOf(error.networkResponse));
                        } catch (Exception ignored) {
                            // A reply body that is not a JSON object makes jsonOf throw, so the
                            // caller gets null instead.
                            response.onError(null);
                        }
                    }
                } else {
                    // Failures without a reply, such as a ParseError from parseNetworkResponse,
                    // also reach the caller as null.
                    if (response != null) {
                        response.onError(null);
                    }
                }
            }
        });
        this.method = m;
        this.encoding = e;
        this.url = x;
        this.rule = r;
        this.headers = h;
        this.body = b;
        this.query = q;
    }

    // ===========================================================
    // Request Overrides
    // ===========================================================

    @Override public int getMethod() {
        return this.method;
    }

    @Override public String getUrl() {
        String merge = this.url;
        if (this.rule != null) {
            if (this.rule.equalsIgnoreCase("qmark_implicit_query") || this.rule.equalsIgnoreCase("qmark_append_query_builder")) {
                Map<String, String> dictionary = dictionaryOf(this.query);
                if (dictionary != null && dictionary.size() > 0) {
                    String appendix = "";
                    // No leading ? is added when the URL already ends with ? or is a query ending
                    // in &, so the first pair attaches directly.
                    if (!this.url.endsWith("?") && !(this.url.contains("?") && this.url.endsWith("&"))) {
                        appendix = appendix.concat("?");
                    }
                    for (String key : dictionary.keySet()) {
                        if (key != null) {
                            // Puts & between pairs but never straight after a leading ? or when
                            // the appendix is still empty.
                            if (!appendix.isEmpty() && !appendix.endsWith("?") && !appendix.endsWith("&")) {
                                appendix = appendix.concat("&");
                            }
                            appendix = appendix.concat(key + "=" + Uri.encode(dictionary.get(key)));
                        }
                    }
                    merge = this.url.concat(appendix);
                }
                return merge;
            } else if (this.rule.equalsIgnoreCase("qmark_explicit_query")|| this.rule.equalsIgnoreCase("path_query")) {
                return urlWith(this.url, this.query);
            }
            // Other named rules, such as the mia.* body rules, ignore the query entirely.
            return merge;
        }
        // With no rule, the query goes through urlWith.
        return urlWith(merge, this.query);
    }

    @Override public Map<String, String> getHeaders() throws AuthFailureError {
        // Caller headers are used only with a null rule; mia.www_form and mia.json replace them
        // with fixed values, and any other rule sends none from here.
        Map<String, String> __map = new HashMap<>();
        if (this.rule != null) {
            if (this.rule.equalsIgnoreCase("mia.www_form")) {
                __map.put("Content-Type", "application/x-www-form-urlencoded");
            } else if (this.rule.equalsIgnoreCase("mia.json")) {
                __map.put("Accept-Language", "it-IT, en-US");
                // Carries the params encoding, for example application/json; charset=UTF-8 when no
                // encoding was set.
                __map.put("Content-Type", getBodyContentType());
            }
        } else {
            if (this.headers != null && this.headers instanceof HashMap) {
                __map.putAll((HashMap<String, String>) this.headers);
            } else if (this.headers != null && this.headers instanceof JSONObject) {
                __map.putAll(Request.dictionaryOf(this.headers));
            }
        }
        return __map;
    }

    @Override protected String getParamsEncoding() {
        // A null encoding falls back to Volley's default, UTF-8; this value also drives the JSON
        // body bytes, the JSON content type and the form encoding.
        if (this.encoding == null) {
            return super.getParamsEncoding();
        }
        return this.encoding;
    }

    @Override protected Map<String, String> getParams() throws AuthFailureError {
        // Only mia.www_form yields pairs, and a body that is not a JSONObject gives an empty map.
        if (this.rule != null) {
            if (this.rule.equalsIgnoreCase("mia.www_form")) {
                return dictionaryOf(this.body);
            }
        }
        return new HashMap<>();
    }

    @Override public String getBodyContentType() {
        if (this.rule != null) {
            if (this.rule.equalsIgnoreCase("mia.json")) {
                return String.format("application/json; charset=%s",
                        getParamsEncoding());
            }
        }
        // Without mia.json the JsonObjectRequest default applies, even for mia.www_form, whose
        // Content-Type is set separately in getHeaders.
        return super.getBodyContentType();
    }

    @Override public byte[] getBody() {
        if (this.rule != null) {
            if (this.rule.equalsIgnoreCase("mia.json")) {
                if (this.body != null && this.body instanceof JSONObject) {
                    return ((JSONObject) this.body).toString()
                            .getBytes(Charset.forName(getParamsEncoding()));
                }
            } else if (this.rule.equalsIgnoreCase("mia.www_form") && this.body instanceof JSONObject) {
                return formOf(dictionaryOf(this.body));
            }
        }
        // Any body not handled above, such as a JSONArray under mia.json, is sent as its toString
        // in the platform default charset, ignoring the encoding field.
        if (this.body != null) {
            return this.body.toString().getBytes();
        }
        // A null body means the request carries no body.
        return null;
    }

    @Override protected com.android.volley.Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            // Success delivers the same code/headers/body envelope as errors, not the bare body,
            // so callers read the payload under body.
            JSONObject jsonObject = jsonOf(response);
            if (jsonObject == null) {
                // jsonOf returns null only for a null response; throwing sends that case to the
                // ParseError below.
                throw new Exception();
            }
            return com.android.volley.Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception ex) {
            // Any failure, including a body that is not a JSON object, becomes a ParseError handed
            // to the error listener.
            return com.android.volley.Response.error(new ParseError(ex));
        }
    }

    // ===========================================================
    // Utilities
    // ===========================================================

    private byte[] formOf(Map<String, String> params) {
        // Example: {"a":"b c","d":"&"} becomes a=b+c&d=%26 in map iteration order, since
        // URLEncoder writes spaces as +.
        String enc = getParamsEncoding();
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), enc)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), enc));
            }
            return form.toString().getBytes(enc);
        } catch (UnsupportedEncodingException uee) {
            // An encoding name unknown to Java becomes an unchecked exception, because getBody
            // cannot throw a checked one.
            throw new RuntimeException("Encoding not supported: " + enc, uee);
        }
    }

    private static String urlWith(String u, Object q) {
        // Query values override same-named parameters already in u. A JSONArray's values fill the
        // {name} placeholders of u in order. A query that is neither a JSONObject nor a JSONArray
        // leaves u unchanged.
        if (q instanceof JSONObject) {
            // q / placeholder
            Map<String, String> query = dictionaryOf((JSONObject) q);
            Map<String, String> caught = ApiUtils.getParamsFromFullUrl(u);
            for (String key : query.keySet()) {
                // Uri.encode turns a space into %20, unlike the + used in form bodies.
                caught.put(key, Uri.encode(query.get(key)));
            }
            // u / placeholder
            String endpoint = ApiUtils.getEndpointFromFullUrl(u);
            if (caught.size() > 0) {
                endpoint = endpoint.concat("?");
            }
            for (String key : caught.keySet()) {
                // Joins the pairs with &; for example /a with pairs x=1 and y=2 gives /a?x=1&y=2,
                // in map iteration order.
                if (endpoint.endsWith("?")) {
                    endpoint = endpoint.concat(key +"=" +caught.get(key));
                } else if (!endpoint.endsWith("&")) {
                    endpoint = endpoint.concat("&" +key +"=" +caught.get(key));
                }
            }
            return endpoint;
        } else if (q instanceof JSONArray) {
            // q / placeholder
            List<String> query = arrayOf((JSONArray) q);
            // u / placeholder
            String extracted = u;
            Iterator<String> values = query.iterator();
            // String.replace swaps every occurrence of a placeholder; with /u/{id} and ["a b"] the
            // result is /u/a%20b. Placeholders beyond the number of values stay in the URL, and
            // extra values are ignored.
            for (String key : ApiUtils.getPlaceholdersFromEndpoint(u)) {
                if (values.hasNext()) {
                    extracted = extracted.replace(key, Uri.encode(values.next()));
                }
            }
            return extracted;
        }
        return u;
    }

    private static JSONObject jsonOf(com.android.volley.NetworkResponse response) throws Exception {
        if (response == null) {
            return null;
        }
        // The body is parsed as a JSON object in the charset named by the headers, UTF-8 if none;
        // an empty body or an array body makes the constructor throw.
        JSONObject rep = new JSONObject();
        rep.put("code", response.statusCode);
        rep.put("headers", new JSONObject(response.headers));
        rep.put("body", new JSONObject(new String(response.data,
                HttpHeaderParser.parseCharset(response.headers, "utf-8"))));
        return rep;
    }

    private static Map<String, String> dictionaryOf(Object o) {
        Map<String, String> __map = new HashMap<>();
        // Anything other than a JSONObject, including null, gives an empty map; each value becomes
        // its string form, so nested objects become their JSON text.
        if (o != null && o instanceof JSONObject) {
            JSONObject object = (JSONObject) o;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                __map.put(key, object.optString(key, ""));
            }
        }
        return __map;
    }

    /**
     * The entries as strings, in array order.
     */
    private static List<String> arrayOf(Object o) {
        List<String> __list = new ArrayList<>();
        // Any other type, including null, gives an empty list.
        if (o != null && o instanceof JSONArray) {
            JSONArray array = (JSONArray) o;
            for (int i = 0; i < array.length(); i++) {
                __list.add(array.optString(i));
            }
        }
        return __list;
    }
}
