/*
 * Holds the settings for one data source request: target URLs, POST and path parameters, headers,
 * response data type, connection method, and the tag, JSON type, loading-dialog flag, next, uid,
 * static data and load policy that go with it. Getters hand out the stored objects themselves,
 * except the URL list, which is returned as a copy.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.policies.MIADataSourceLoadBasePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class MIADSConfigurationModel {

    /**
     * Codes for the expected response type as stored in dataType.
     */
    public static final int DATA_TYPE_JSON = 11;
    public static final int DATA_TYPE_IMAGE = 22;

    /**
     * Values meant for connectionType.
     */
    public static final String CONNECTION_TYPE_POST = "POST";
    public static final String CONNECTION_TYPE_GET = "GET";

    private ArrayList<String> urls;
    private List<NameValuePair> post_params;
    private ArrayList<NameValuePair> path_params;
    private HashMap<String, String> headers;

    private int dataType;
    private String connectionType;
    private String tag;
    private Class json_type;
    private boolean loading_dialog_visible;
    private String next;
    private String uid;

    private JSONObject static_data;

    private MIADataSourceLoadBasePolicy policy;

    /**
     * This constructor leaves dataType at 0, which matches neither data type constant, and leaves
     * connectionType, tag, json_type and static_data null.
     */
    public MIADSConfigurationModel() {
        urls = new ArrayList<>();
        post_params = new ArrayList<>();
        path_params = new ArrayList<>();
        headers = new HashMap<>();
        loading_dialog_visible = false;

        next = "";
        uid = "";
        policy = null;
    }

    /**
     * The given URL and POST lists are kept by reference, so later changes by the caller show up
     * here. Path params and headers always start empty.
     */
    public MIADSConfigurationModel(ArrayList<String> url, List<NameValuePair> post_params, int dataType, String connectionType, String tag, Class json_type, boolean loading_dialog_visible, String next, String uid, JSONObject static_data, MIADataSourceLoadBasePolicy policy) {
        this.urls = url;
        this.post_params = post_params;
        path_params = new ArrayList<>();
        headers = new HashMap<>();
        this.dataType = dataType;
        this.connectionType = connectionType;
        this.tag = tag;
        this.json_type = json_type;
        this.loading_dialog_visible = loading_dialog_visible;
        this.next = next;
        this.uid = uid;
        this.static_data = static_data;
        this.policy = policy;
    }

    public MIADataSourceLoadBasePolicy getPolicy() {
        return policy;
    }

    public void setPolicy(MIADataSourceLoadBasePolicy policy) {
        this.policy = policy;
    }

    public JSONObject getStatic_data() {
        return static_data;
    }

    public void setStatic_data(JSONObject static_data) {
        this.static_data = static_data;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ArrayList<String> getUrls() {
        // A shallow copy is returned, so adding to it does not change the model; use addUrl or
        // setUrls for that.
        return (ArrayList<String>) urls.clone();
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }

    public void addUrl(String url) {
        // This appends to the stored list, which after setUrls or the full constructor is the
        // caller's own list; if that list was null, this throws NullPointerException.
        this.urls.add(url);
    }

    public List<NameValuePair> getPost_params() {
        return post_params;
    }

    public void setPost_params(List<NameValuePair> post_params) {
        this.post_params = post_params;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Class getJson_type() {
        return json_type;
    }

    public void setJson_type(Class json_type) {
        this.json_type = json_type;
    }

    public boolean isLoading_dialog_visible() {
        return loading_dialog_visible;
    }

    public void setLoading_dialog_visible(boolean loading_dialog_visible) {
        this.loading_dialog_visible = loading_dialog_visible;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public HashMap<String, String> getHeaders() {
        // The live map is returned, so callers can add headers in place.
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setPath_params(ArrayList<NameValuePair> path_params) {
        this.path_params = path_params;
    }

    public ArrayList<NameValuePair> getPath_params() {
        return path_params;
    }
}
