/*
 * Loads a component's data either from the static data in its configuration or over HTTP, and
 * keeps the result in one shared JSON model whose "data" array holds the items. A load starts from
 * a "dataRequested", "filterDataWithArgs" or reload request, or from onComponentsReady when
 * auto-load is on. getData rebuilds the configuration and builds the URL, query and path, then
 * runs an HttpBackgroundThread with this class as its listener. The download callbacks pass the
 * bytes to an AsyncTask that parses them, appends or replaces the model, sends a "dataChanged"
 * message and fires signals. On failure, a cache policy made in onCreate may serve the data again;
 * otherwise an error message and signal go out. The receptor methods read items from the same
 * model by index, and the locked flag, auto_load and the added loading parameters carry state from
 * one call to the next.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIADataSourceLoadBasePolicy;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.HttpCode;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.policies.BasePolicy;
import com.zentetix.miacore.core.policies.BasePolicyCallbacks;
import com.zentetix.miacore.core.policies.HttpReadOnlyPolicy;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second string of each pair matches a name this class passes to fireSignal, for example
 * fireSignal("onDidReload", val) for data_source.did_reload; all eleven names listed here are
 * fired somewhere below.
 */
@Signals(
        {
                @Signal({"data_source.did_reload", "onDidReload"}),
                @Signal({"data_source.did_load_next", "onDidLoadNext"}),
                @Signal({"data_source.error", "onError"}),
                @Signal({"data_source.start_loading", "onStartLoading"}),
                @Signal({"data_source.loaded_first_time", "onLoadedFirstTime"}),
                @Signal({"data_source.reloaded", "onReloaded"}),
                @Signal({"data_source.reload_data", "onReloadData"}),
                @Signal({"data_source.data", "onData"}),
                @Signal({"data_source.added_parameters", "onParametersAdded"}),
                @Signal({"data_source.item", "onItem"}),
                @Signal({"data_source.selected_data", "onDataSelected"})
        }
)

@Receptors(
        {
                // The second string of each pair names a private one-argument method of this
                // class; apart from reloadDS, which onComponentsReady and reloadDSExternally also
                // call, these methods are not called from anywhere else in this class.
                @Receptor({"data_source.add_parameters", "addParameters"}),
                @Receptor({"data_source.select_data_from_button", "selectDataFromButton"}),
                @Receptor({"data_source.reload", "reloadDS"}),
                @Receptor({"data_source.ask_item_at", "askItemAt"}),
                @Receptor({"data_source.item_at", "itemAt"}),
                @Receptor({"data_source.selected_data_at_index", "selectDataAtIndex"}),
                @Receptor({"data_source.reset", "resetDS"})
        }
)

public class MIADataSource extends MIABaseComponent implements HttpBackgroundThread.OnDownloadListener
{
    // Rebuilt from the component JSON by initConfiguration at the start of every getData call, so
    // URL and connection-type rewrites made in resolveBaseUrl are applied to a fresh copy on each
    // load.
    private MIADSConfigurationModel conf;

    // Read from args.auto_load in onCreate (true when the key is absent); when true,
    // onComponentsReady starts the first load and onPostExecute fires onLoadedFirstTime once
    // before clearing it.
    private boolean auto_load = true;

    // True only when args.api.args.force_view_all parses as a float above zero; it is only
    // returned, for the "isForceViewAllEnabled" command.
    private boolean force_view_all = false;

    // Background task
    private HttpBackgroundThread thread;

    // Model returned
    private JSONObject dataModel;

    // Optional
    private ArrayList<NameValuePair> loadingPolicy = null;

    // Asynctask
    private AsyncDataDispatcher asyncDataDispatcher = null;

    // Set only when the caching provider is "httpReadOnly", otherwise left null;
    // onJSONDownloadListener writes each downloaded body to it, onError reads from it, and the
    // search filter takes its field list from it.
    private BasePolicy basePolicy;

    // Holds the decoded "q" query item of the URL being filtered; doInBackground sets it before
    // evaluating allowed, because containing compares against it.
    private String value;

    // Set by the "dataRequested" and "getValue" commands so that a second "dataRequested" arriving
    // before a callback returns null; cleared by every download callback, by the static-data path,
    // by onCreate and right away in "getValue".
    private boolean locked = false;

    /**
     * Check if any of the given fields is among the fields to filter on
     */
    private final Predicate<Collection<String>> including = new Predicate<Collection<String>>()
    {

        @Override
        public boolean evaluate(final Collection<String> fields)
        {
            // The checklist is rebuilt from basePolicy on every call, so basePolicy must be
            // non-null; for example, filter fields ["title","city"] and item keys {id,title} give
            // true.
            final ArrayList<String> checklist = new ArrayList<>();
            for(int idx = 0; idx < basePolicy.getFiltersOnFields().length(); ++idx )
            {
                checklist.add(basePolicy.getFiltersOnFields().optString(idx));
            }

            return CollectionUtils.containsAny(fields, checklist);
        }
    };



    /*******************************************************************************************************************************************
     * - CHECK IF A FIELD IS A NON NULL STRING
     ******************************************************************************************************************************************/
    private final Predicate<Object> existing = new Predicate<Object>()
    {
        @Override
        public boolean evaluate(Object obj)
        {
            // Numbers, booleans and nested JSON values make this false, so only string fields take
            // part in the text match.
            return obj != null && obj instanceof String;
        }
    };

    /*******************************************************************************************************************************************
     * - CHECK IF A STRING CONTAINS OR NOT ANOTHER STRING, REGARDLESS ON CASE
     ******************************************************************************************************************************************/
    private final Predicate<String> containing = new Predicate<String>()
    {
        @Override
        public boolean evaluate(String field)
        {
            // The match is a case-insensitive substring test: with value "ROM", the field "Via
            // Roma" becomes "via roma", which contains "rom", so the result is true.
            return field.toLowerCase().contains(value.toLowerCase());
        }
    };

    /*******************************************************************************************************************************************
     * - GIVEN A DATA OBJECT (= DATA MODEL OBJECT), IF ITS FIELDS ARE ALLOWED, RETURNS TRUE, NOT OTHERWISE
     ******************************************************************************************************************************************/
    private final Predicate<HashMap<String, Object>> allowed = new Predicate<HashMap<String, Object>>()
    {

        @Override
        public boolean evaluate(HashMap<String, Object> container)
        {

            // Items that have none of the filter fields are rejected at once, without any text
            // comparison.
            if (including.evaluate(container.keySet()))
            {
                final ArrayList<String> checkList = new ArrayList<>();

                for (int idx = 0; idx < basePolicy.getFiltersOnFields().length(); ++idx)
                {
                    checkList.add(basePolicy.getFiltersOnFields().optString(idx));
                }


                // Returns true at the first filter field whose string value contains value; with
                // filters [title, city], item {title:"Milan", city:"Roma"} and q "rom", title
                // fails, city matches, and the item is kept.
                for (String str : checkList)
                {
                    if (existing.evaluate(container.get(str)) && containing.evaluate(container.get(str).toString()))
                    {
                        return true;
                    }
                }
            }

            return false;
        }

    };

    // - - - - - - - - - - -

    private void initConfiguration()
    {
        // Reads api settings, static data and uid from the component JSON, resolving values
        // through the activity and the base container.
        this.conf = getDataSourceConfiguration(getActivity(), getComponent());
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts unlocked so that the first "dataRequested" can go through.
        locked = false;

        // Fragment instance retention keeps this object, and with it dataModel and the flags,
        // across a configuration change of the activity.
        setRetainInstance(true);

        try
        {
            try
            {
                // If any level of args.api.args is missing, optJSONObject returns null and the
                // chained call throws; the catch then gives false, as does a value like "yes" that
                // Float.parseFloat rejects, while "1" gives true and "0" gives false.
                force_view_all = getComponent().optJSONObject("args").optJSONObject("api").optJSONObject("args").has("force_view_all") && getComponent().optJSONObject("args").optJSONObject("api").optJSONObject("args").opt("force_view_all") != null && Float.parseFloat(getComponent().optJSONObject("args").optJSONObject("api").optJSONObject("args").optString("force_view_all")) > 0;
            } catch (Exception ex)
            {
                force_view_all = false;
            }

            // Any exception in this block, such as a missing "args" object, is only printed and
            // leaves basePolicy null.
            final JSONObject jsonCachePolicy = getComponent().optJSONObject("args").optJSONObject("caching");
            if (jsonCachePolicy != null)
            {

                // check provider
                final String cachingType = jsonCachePolicy.optString("provider");

                // retrieve extra params
                final JSONArray emptyAllowedqi = new JSONArray();
                final JSONArray emptyLanguages = new JSONArray();
                final JSONArray emptyFiltersonfields = new JSONArray();
                // Missing arrays are replaced by empty ones, so the policy always gets non-null
                // arrays; a caching object with no "args" throws here and no policy is built.
                final JSONArray allowedqi = jsonCachePolicy.optJSONObject("args").optJSONArray("allowed_query_items") != null ? jsonCachePolicy.optJSONObject("args").optJSONArray("allowed_query_items") : emptyAllowedqi;
                final JSONArray languages = jsonCachePolicy.optJSONObject("args").optJSONArray("languages") != null ? jsonCachePolicy.optJSONObject("args").optJSONArray("languages") : emptyLanguages;
                final JSONArray filtersonfields = jsonCachePolicy.optJSONObject("args").optJSONArray("filters_on_fields") != null ? jsonCachePolicy.optJSONObject("args").optJSONArray("filters_on_fields") : emptyFiltersonfields;
                final String path = jsonCachePolicy.optJSONObject("args").optString("path");
                final boolean applyfiltering = jsonCachePolicy.optJSONObject("args").optBoolean("apply_filtering");

                // The provider name is compared without regard to case; any other provider leaves
                // basePolicy null.
                if (cachingType.equalsIgnoreCase("httpReadOnly"))
                {
                    basePolicy = new HttpReadOnlyPolicy(getContext(), allowedqi, languages, path, applyfiltering, filtersonfields);
                }

            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The default of true applies when args has no auto_load key.
        auto_load = getComponent().optJSONObject("args").optBoolean("auto_load", true);

        // Called last, after the cache policy and the flags are in place.
        componentIsReady();
    }

    /*******************************************************************************************************************************************
     * - INFLATE A CONFIGURATION MODEL FROM RAW JSON
     ******************************************************************************************************************************************/
    private MIADSConfigurationModel getDataSourceConfiguration(Activity act, JSONObject struct)
    {

        // Every field starts at a default: method and end point "", static data null, and args,
        // path params and headers null until read.
        MIADSConfigurationModel ret = new MIADSConfigurationModel(); // Return value
        String method = ""; // Connection type
        JSONObject args = null; // Args
        JSONObject path_params = null; // Path params
        JSONObject static_data = null; // Static data
        String end_point = ""; // End point

        JSONObject headers = null;

        // Parse class data

        try
        {
            // Each read is wrapped on its own, so a missing "args" or "api" level throws a
            // NullPointerException in the chain and only that field falls back: method and end
            // point stay "", static data stays null, and args, path params and headers become
            // empty objects.
            method = struct.optJSONObject("args").optJSONObject("api").optString("method");
        } catch (Exception ex)
        {
        }

        try
        {
            args = struct.optJSONObject("args").optJSONObject("api").optJSONObject("args");
        } catch (Exception ex)
        {
            args = new JSONObject();
        }

        try
        {
            path_params = struct.optJSONObject("args").optJSONObject("api").optJSONObject("path_params");
        } catch (Exception ex)
        {
            path_params = new JSONObject();
        }

        try
        {
            static_data = struct.optJSONObject("args").optJSONObject("static_data");
        } catch (Exception ex)
        {
        }

        try
        {
            end_point = struct.optJSONObject("args").optJSONObject("api").optString("end_point");
        } catch (Exception ex)
        {
        }

        try
        {
            headers = struct.optJSONObject("args").optJSONObject("api").optJSONObject("headers");
        } catch (Exception e)
        {
            headers = new JSONObject();
        }

        // Complete model

        ret.setConnectionType(method);
        // Data type is always JSON and the parse class is always String, which is why
        // doInBackground expects the parser to return a String.
        ret.setDataType(MIADSConfigurationModel.DATA_TYPE_JSON);
        ret.setStatic_data(static_data);
        ret.setUid(struct.optString("uid"));
        ret.setJson_type(String.class);

        // args, path params and headers

        if (args != null && args.length() > 0)
        {

            // Each api arg becomes a post parameter; for example {"limit":"20","active":true}
            // yields (limit,20) and (active,1), because optString turns true into "true" and the
            // mapping below turns it into "1".
            ArrayList<NameValuePair> urlParams = new ArrayList<NameValuePair>();

            for (Iterator<?> iter = args.keys(); iter.hasNext(); )
            {

                final String fieldName = (String) iter.next();
                String fieldValue = args.optString(fieldName);
                try
                {

                    // A value that MIASquid.isSquid accepts goes through MIASquid.get on the
                    // activity; if that gives null or the same text, MIASquid.getContext on the
                    // activity is tried with that result, and if this gives null, another such
                    // value, "null" or "", getContext on the base container is tried with the raw
                    // configured value.
                    if (MIASquid.isSquid(fieldValue))
                    {
                        fieldValue = MIASquid.get(act, fieldValue);

                        if (fieldValue == null || fieldValue.equalsIgnoreCase(args.optString(fieldName)))
                        {
                            fieldValue = MIASquid.getContext(act, fieldValue);
                            if (fieldValue == null || MIASquid.isSquid(fieldValue) || fieldValue.equalsIgnoreCase("null") || fieldValue.length() == 0)
                                fieldValue = MIASquid.getContext(getMiaBaseContainer(), args.optString(fieldName));
                        }
                    }

                } catch (Exception e)
                {
                    // A failure during resolution is only printed; the pair is still added with
                    // whatever value had been reached.
                    e.printStackTrace();
                }

                // Boolean text in any case becomes "1" or "0"; other values pass through
                // unchanged.
                if (fieldValue != null && fieldValue.equalsIgnoreCase("true"))
                {
                    fieldValue = "1";
                } else if (fieldValue != null && fieldValue.equalsIgnoreCase("false"))
                {
                    fieldValue = "0";
                }

                // The pair is added even when the value is null; parseParamsFromPostToGet later
                // skips null or empty values.
                urlParams.add(new BasicNameValuePair(fieldName, fieldValue));

            }

            ret.setPost_params(urlParams);
        }

        // Path params go through the same resolution and boolean mapping; resolvePathParams later
        // puts them into {name} placeholders in the URL.
        if (path_params != null && path_params.length() > 0)
        {

            ArrayList<NameValuePair> urlParams = new ArrayList<NameValuePair>();

            for (Iterator<?> iter = path_params.keys(); iter.hasNext(); )
            {

                final String fieldName = (String) iter.next();
                String fieldValue = path_params.optString(fieldName);
                try
                {

                    if (MIASquid.isSquid(fieldValue))
                    {
                        fieldValue = MIASquid.get(act, fieldValue);

                        if (fieldValue == null || fieldValue.equalsIgnoreCase(path_params.optString(fieldName)))
                        {
                            fieldValue = MIASquid.getContext(act, fieldValue);
                            if (fieldValue == null || MIASquid.isSquid(fieldValue) || fieldValue.equalsIgnoreCase("null") || fieldValue.length() == 0)
                                fieldValue = MIASquid.getContext(getMiaBaseContainer(), path_params.optString(fieldName));
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (fieldValue != null && fieldValue.equalsIgnoreCase("true"))
                {
                    fieldValue = "1";
                } else if (fieldValue != null && fieldValue.equalsIgnoreCase("false"))
                {
                    fieldValue = "0";
                }

                urlParams.add(new BasicNameValuePair(fieldName, fieldValue));

            }

            ret.setPath_params(urlParams);
        }

        // Header values are resolved the same way and stored by name in a map for the HTTP thread.
        if (headers != null && headers.length() > 0)
        {

            HashMap<String, String> hs = new HashMap<String, String>();

            for (Iterator<?> iter = headers.keys(); iter.hasNext(); )
            {

                final String fieldName = (String) iter.next();
                String fieldValue = headers.optString(fieldName);

                try
                {

                    if (MIASquid.isSquid(fieldValue))
                    {
                        fieldValue = MIASquid.get(act, fieldValue);

                        if (fieldValue == null || fieldValue.equalsIgnoreCase(headers.optString(fieldName)))
                        {
                            fieldValue = MIASquid.getContext(act, fieldValue);
                            if (fieldValue == null || MIASquid.isSquid(fieldValue) || fieldValue.equalsIgnoreCase("null") || fieldValue.length() == 0)
                                fieldValue = MIASquid.getContext(getMiaBaseContainer(), headers.optString(fieldName));
                        }
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (fieldValue != null && fieldValue.equalsIgnoreCase("true"))
                {
                    fieldValue = "1";
                } else if (fieldValue != null && fieldValue.equalsIgnoreCase("false"))
                {
                    fieldValue = "0";
                }

                hs.put(fieldName, fieldValue);

            }

            ret.setHeaders(hs);
        }

        // The end point is added even when it is ""; getData treats a first URL of one character
        // or less as no URL.
        ret.addUrl(end_point);

        // Return

        return ret;

    }

    /*******************************************************************************************************************************************
     * - LOAD NEXT PART OF DATA IF PRESENT, DOWNLOAD NEW DATA OTHERWISE. LOADING POLICY IS PUT IF PRESENT
     ******************************************************************************************************************************************/
    private void getData(boolean next, final List<NameValuePair> filterParams)
    {
        Executors.newSingleThreadExecutor();

        // onStartLoading fires only while no model exists, that is before the first dispatch has
        // created one, even if this request is then dropped below.
        if (dataModel == null)
        {
            fireSignal("onStartLoading", null);
        }

        try
        {
            // A request made while the previous thread is still RUNNING is dropped, and no new
            // callback is started for it.
            if (thread != null)
            {
                if (thread.getStatus() == AsyncTask.Status.RUNNING)
                {
                    return;
                }

            }

            // Rebuilding here means the URL list, post params and connection type start from the
            // component JSON on every load.
            initConfiguration();

            JSONObject loading = new JSONObject();
            try
            {

                loading.put("loading", "loading");

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            boolean isURL = false;

            // A URL counts only if the first entry is longer than one character, so "" or "/" lets
            // static data be used instead.
            if (conf.getUrls() != null && conf.getUrls().size() != 0 && (conf.getUrls().get(0)).length() > 1)
            {
                isURL = true;
            }

            if (!isURL && conf.getStatic_data() != null)
            {
                try
                {

                    // No download callback comes on this path, so the lock is released here; the
                    // JSONObject is dispatched with a null tag and replaces the model in
                    // doInBackground.
                    locked = false;
                    dispatchData(conf.getStatic_data(), JSONObject.class, null, false, null);

                } catch (Exception ex)
                {
                    try
                    {
                        ex.printStackTrace();
                    } catch (Exception ex2)
                    {
                        ex2.printStackTrace();

                    }

                    return;
                }

                return;

            }

            // Parse URLs: if requesting for new data append query params, else load the next page

            if (next == true)
            {

                // For the next page the stored "next" link is used as it stands, with no filters,
                // and the tag "next" makes doInBackground append items instead of replacing them;
                // dataModel must already exist here.
                thread = new HttpBackgroundThread(getActivity(), dataModel.optString("next"), this);
                thread.setTag("next");

            } else
            {

                String url = null;

                // Append loading policy if present

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                // Filters go first and loading parameters second; parseParamsFromPostToGet keys
                // them by name, so with api arg limit=20, filter limit=10 and added limit=5 the
                // query ends up with limit=5.
                if (filterParams != null && filterParams.size() > 0)
                {
                    params.addAll(filterParams);
                }

                if (loadingPolicy != null && loadingPolicy.size() > 0)
                {
                    params.addAll(loadingPolicy);
                }

                // resolveBaseUrl adds the query only for GET and GET_HTTPS; for other methods the
                // end point is used as it is and the args travel as post params.
                url = resolveBaseUrl(false, params);
                url = resolvePathParams(conf.getPath_params(), url);

                thread = new HttpBackgroundThread(getActivity(), url, this);

                thread.setTag(conf.getTag());
                thread.setPostParams(conf.getPost_params());

            }

            // Without a network connection, onError is called with HTTP_NOT_CONNECTED and the
            // first URL, which lets the cache policy serve that URL if it has it.
            if (Utils.haveNetConnection(getActivity()))
            {

                // Initialize thread

                thread.setCls(conf.getJson_type());
                thread.setReq_mode(conf.getConnectionType());
                thread.setResp_type(conf.getDataType());
                thread.setShowDialog(conf.isLoading_dialog_visible());
                thread.setHeaders(conf.getHeaders());

                // This second setHeaders call comes after the configured headers, so the policy's
                // headers are the last ones passed to the thread.
                if (conf.getPolicy() != null)
                {
                    thread.setHeaders(conf.getPolicy().getHttpHeaders());
                }

                // Fetch

                if (thread.getUrls() != null && thread.getUrls().size() > 0)
                {

                    thread.run();

                } else
                {

                    // A thread with no URLs is reported as not connected, with a null URL, so any
                    // cache lookup gets no URL.
                    onError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)), conf.getJson_type(), null);
                }


            } else
            {

                onError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)), conf.getJson_type(), thread.getUrls().get(0));

                return;

            }

        } catch (Exception ex)
        {
            // Failures caught here are only printed; no error message or signal is sent for them.
            ex.printStackTrace();
        }


    }

    // Returns null when only static data is configured; otherwise lets the policy rewrite the URL
    // and connection type, then for a first page appends the GET query, and for a next page
    // returns null at the end of the list or rebuilds the URL from the next link.
    private String resolveBaseUrl(boolean next, final List<NameValuePair> filterParams)
    {

        String baseUrl = null;

        if (conf.getUrls() == null || conf.getUrls().size() == 0 || (conf.getUrls().get(0)).length() == 0)
        {
            if (conf.getStatic_data() != null)
            {
                return null;
            }
        }

        MIADataSourceLoadBasePolicy thePolicy = conf.getPolicy();

        if (thePolicy != null)
        {

            // The policy is first asked with ""; only a non-null answer leads to rewriting the
            // real URL, and the URL list is then replaced by the single rewritten URL.
            if (thePolicy.ovverrideUrl("") != null)
            {

                final String newUrls = thePolicy.ovverrideUrl((conf.getUrls().get(0)));
                final ArrayList<String> columnData = new ArrayList<String>();
                columnData.add(newUrls);

                conf.setUrls(columnData);
            }
        }

        if (thePolicy != null)
        {
            conf.setConnectionType(thePolicy.ovverrideConnectionType(conf.getConnectionType()));
        }

        final ArrayList<String> urls = conf.getUrls();

        if (urls != null && urls.size() > 0)
        {
            final String currentUrl = urls.get(0);

            if (next == false)
            {

                // For GET or GET_HTTPS, the query from parseParamsFromPostToGet is appended; for
                // an end point with no "?" and arg limit=20 the result is the end point followed
                // by "?limit=20" and the platform and ccode pairs.
                if (conf.getConnectionType().compareToIgnoreCase("GET") == 0 || conf.getConnectionType().compareToIgnoreCase("GET_HTTPS") == 0)
                {
                    baseUrl = urls.get(0) + parseParamsFromPostToGet(urls.get(0) != null ? urls.get(0) : "", conf, getActivity(), filterParams);
                } else
                    baseUrl = currentUrl;

            } else
            {

                String next_baseUrl = dataModel != null ? dataModel.optString("next") : null;

                // An empty next link or "EOF" marks the last page, so no URL is returned.
                if (next_baseUrl == null || next_baseUrl.length() == 0 || next_baseUrl.compareToIgnoreCase("EOF") == 0)
                {
                    baseUrl = null;
                } else
                    baseUrl = currentUrl;

                if ((conf.getConnectionType().compareToIgnoreCase("GET") == 0 || conf.getConnectionType().compareToIgnoreCase("GET_HTTPS") == 0) && next_baseUrl != null)
                {

                    // Only a next link starting with "http:" is rebuilt with the query and
                    // rewritten by the policy; any other next link, including one starting with
                    // "https:", leaves baseUrl as the configured end point.
                    if (next_baseUrl.startsWith("http:"))
                    {

                        // Rebuild the full url

                        baseUrl = next_baseUrl + parseParamsFromPostToGet(next_baseUrl, conf, getActivity(), filterParams);

                        if (thePolicy != null)
                        {

                            baseUrl = thePolicy.ovverrideUrl(baseUrl);
                        }
                    }
                }

            }
        }

        return baseUrl;
    }

    // Replaces each {name} placeholder with the path param of the same name, ignoring case; for
    // example "users/{id}/posts" with id=42 becomes "users/42/posts", and a placeholder with no
    // matching param stays in the URL.
    private String resolvePathParams(ArrayList<NameValuePair> path_params, String url)
    {
        if (url == null)
        {
            return null;
        }

        if (path_params != null && path_params.size() != 0)
        {

            // "{}" is removed only from the text being split, not from the url; each piece after a
            // "{" that holds a "}" gives the name that comes before its first "}".
            StringTokenizer st = new StringTokenizer(url.replace("{}", ""), "{");
            while (st.hasMoreTokens())
            {
                String t = st.nextToken();
                if (t == null || t.contains("}") == false)
                    continue; // Not token

                StringTokenizer rg = new StringTokenizer(t, "}");
                if (rg.hasMoreTokens())
                {

                    // This could be a target!

                    String token = rg.nextToken();
                    String tokenInDocument = "{" + token + "}";

                    for (int i = 0; i < path_params.size(); i++)
                    {

                        if (token != null && token.equalsIgnoreCase(path_params.get(i).getName()))
                        { // Got it!
                            url = url.replace(tokenInDocument, path_params.get(i).getValue());
                        }
                    }
                }

            }
        }

        return url;
    }

    /*******************************************************************************************************************************************
     * - PARSE PARAMS GIVEN AS POST INTO A URL QUERY OBJECT FOR GET REQUEST
     ******************************************************************************************************************************************/
    private String parseParamsFromPostToGet(String url, MIADSConfigurationModel theConf, Activity act, final List<NameValuePair> filterParams)
    {
        // Merges the configured post params with filterParams and returns a query suffix to append
        // to url, or "" when every pair is left out.
        String ret = "";

        JSONObject swap = new JSONObject();
        List<NameValuePair> post_p = theConf.getPost_params();

        if (post_p == null)
        {
            post_p = new ArrayList<NameValuePair>(1);
        }

        // Keying by name means a later pair with the same name replaces an earlier one, so filter
        // params override configured args.
        for (NameValuePair p : post_p)
        {
            try
            {
                swap.put(p.getName(), p);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if ( filterParams != null && filterParams.size() > 0 )
        {
            for (NameValuePair p : filterParams)
            {
                try
                {
                    swap.put(p.getName(), p);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Back to param list (also when only filter params are there)

        if (swap.length() > 0)
        {
            // The list from getPost_params is cleared and refilled from the merged pairs; platform
            // and ccode are then appended to that same list.
            post_p.clear();
            Iterator<String> iter = swap.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                post_p.add((NameValuePair) swap.opt(key));
            }
        }

        // go on

        post_p.add(new BasicNameValuePair("platform", "android"));
        // The language of the locale returned by LocaleUtils for the activity is sent as ccode.
        post_p.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(act).getLanguage()));

        // This is always true, since two pairs were just added.
        if (post_p.size() > 0)
        {

            // "?" opens a query only when the URL has none; otherwise the first pair is joined
            // with "&".
            if (!url.contains("?"))
            {
                ret = "?";
            }

            // Check if we're already appending some extra params
            // they might end with '?' or '&'

            int extra = 0;
            for (int i = 0; i < post_p.size(); i++)
            {
                NameValuePair param = post_p.get(i);

                // Pairs whose raw value is null or empty are skipped, so a filter with an empty
                // value adds nothing to the URL.
                if (param.getValue() != null && param.getValue().length() > 0)
                {

                    String name = param.getName();
                    String value = param.getValue();

                    if (MIASquid.isSquid(value))
                    {
                        value = MIASquid.get(act, value);

                        if (value == null || value.equalsIgnoreCase(param.getValue()))
                        {
                            value = MIASquid.getContext(act, value);
                            if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0)
                                value = MIASquid.getContext(getMiaBaseContainer(), param.getValue());
                        }
                    }

                    // A value that cannot be resolved becomes "", and the pair is still written as
                    // "name=".
                    if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0)
                    {
                        value = "";
                    }

                    if (value != null && value.equalsIgnoreCase("true"))
                    {
                        value = "1";
                    } else if (value != null && value.equalsIgnoreCase("false"))
                    {
                        value = "0";
                    }

                    // A pair is left out whenever its name occurs anywhere in the URL text, so
                    // items already in a next link are not added a second time.
                    if (url.contains(name) == false)
                    {
                        // With no "?" in the URL, ret starts as "?" and gets "limit=20" with no
                        // separator, then "&platform=android"; with a "?" already there, ret
                        // starts empty and the first pair gets "&limit=20".
                        if (extra > 0)
                            ret += "&";
                        else if ((ret.endsWith("?") || ret.endsWith("&")) == false)
                        { // Check if we already started parsing query string
                            ret += "&";
                        }
                        // The value is trimmed and then encoded with Uri.encode.
                        ret += name + "=" + Uri.encode(value.trim());
                        extra++;
                    }
                }
            }
        }

        return ret;
    }

    /*******************************************************************************************************************************************
     * - DOWNLOADER LISTENER CALLBACKS
     ******************************************************************************************************************************************/
    @Override
    public void onImageDownloadComplete(ResponseObject resp, int width, int height, Class<?> cls, String url, String tag)
    {
        // Image downloads only release the lock and log; no data is dispatched.
        locked = false;
        printWithMethodName(resp, "onImageDownloadComplete : tag : " + tag);
    }

    @Override
    public void onJSONDownloadListener(ResponseObject resp, Class<?> cls, String url, String tag)
    {
        locked = false;
        printWithMethodName(resp, "onJSONDownloadListener : tag : " + tag);

        final Object obj;
        try
        {
            // The response stream is read into bytes, which are dispatched first and then written
            // to the cache policy under the same URL; if either step throws, the cache fallback in
            // onError runs.
            obj = Utils.wrapToByteArray(resp.getInputStream());
            dispatchData(obj, cls, tag, false, url);

            if (basePolicy != null) basePolicy.write((byte[]) obj, url);
        } catch (Exception e)
        {
            e.printStackTrace();

            onError(resp, cls, url);
        }

    }


    /**
     * The main loader failed: try loading through the caching policy if present
     */
    @Override
    public void onError(final ResponseObject resp, final Class<?> cls, final String url)
    {
        // Releases the lock and tries the cache policy; with no policy, the thrown exception leads
        // straight to dispatchError.
        locked = false;
        printWithMethodName(resp, "onError : tag : " + null);

        try
        {
            if (basePolicy == null)
            {
                throw new Exception();
            }

            basePolicy.read(url, new BasePolicyCallbacks.Reader()
            {

                @Override
                public void onDataReaded(byte[] obj)
                {
                    try
                    {
                        // Cached bytes are dispatched with retrievedFromCache true, so a null read
                        // goes to dispatchError instead of looping back into onError.
                        dispatchData(obj, cls, null, true, url);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        dispatchError(resp);
                    }
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
            dispatchError(resp);
        }
    }

    // - - - - -

    private void dispatchData(final Object obj, final Class<?> cls, final String tag, final boolean retrievedFromCache, final String url) throws Exception
    {
        // Null data from the network goes to onError for a cache attempt, while null data from the
        // cache ends in dispatchError, so the two paths cannot call each other forever.
        if (obj == null)
        {
            if (!retrievedFromCache) //forward to another check
            {
                onError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)), cls, url);
            } else
            {
                dispatchError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)));
            }

            return;
        }

        // An earlier dispatch still running is cancelled, and obj, the newer data, is dispatched.
        if (asyncDataDispatcher != null && asyncDataDispatcher.getStatus() == AsyncDataDispatcher.Status.RUNNING)
        {
            asyncDataDispatcher.cancel(true);
        }
        {
            // An AsyncTask instance can run only once and must be started on the main thread, so a
            // new dispatcher is made for each dispatch.
            asyncDataDispatcher = new AsyncDataDispatcher(obj, cls, tag, retrievedFromCache, url);
            asyncDataDispatcher.execute();
        }
    }

    private void dispatchError(final ResponseObject resp)
    {
        {
            JSONObject ret = new JSONObject();
            try
            {
                ret.put("dismiss", "dismiss");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The response is attached as extra info to an "errorCodeReceived" message sent to the
            // components targeting this uid, and then onError is fired with no payload.
            MessageModel errorNote = new MessageModel();
            errorNote.setTrigger_event("errorCodeReceived");

            errorNote.setExtra_info(resp);

            getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), errorNote);

            fireSignal("onError", null);
        }
    }

    // onPreExecute makes sure the model has a "data" array, doInBackground parses and merges the
    // payload into the outer dataModel, and onPostExecute sends "dataChanged" and fires the
    // signals.
    private class AsyncDataDispatcher extends AsyncTask<Void, Void, JSONObject>
    {
        private Object object;
        private Class<?> cls;
        private String tag;
        private boolean retrievedFromCache;
        private String url;

        /**
         * Set in doInBackground and read in onPostExecute; it is true only for a next page that
         * came from the network.
         */
        private boolean next;

        AsyncDataDispatcher(final Object obj, final Class<?> cls, final String tag, final boolean retrievedFromCache, final String url)
        {
            this.object = obj;
            this.cls = cls;
            this.tag = tag;
            this.retrievedFromCache = retrievedFromCache;
            this.url = url;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Creating the model and its "data" array here lets the next-page branch append
            // without a null check, even before any first page has loaded.
            if (dataModel == null)
            {
                dataModel = new JSONObject();
            }

            if (dataModel.optJSONArray("data") == null)
            {

                try
                {

                    JSONArray content = new JSONArray();
                    dataModel.put("data", content);

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            if (Debug.isDebuggerConnected())
                Debug.waitForDebugger();

            next = false;
            // Downloaded or cached bytes are parsed with the class from the configuration; a
            // JSONObject payload comes only from static data.
            if (object instanceof byte[])
            {

                ByteArrayInputStream ba = new ByteArrayInputStream((byte[]) object);
                Object employee = JSONParser.getInstance().parse(ba, cls);

                // Create dataModel array or just append

                if (employee instanceof String)
                {

                    // Append data array if tag is next

                    try
                    {

                        JSONObject swap = new JSONObject((String) employee);

                        // A next page appends its items after the current ones, so 20 stored items
                        // plus a page of 20 gives 40, and the next link is replaced; a page with
                        // no "next" stores "", which marks the end.
                        if (tag != null && tag.equalsIgnoreCase("next"))
                        {
                            final JSONArray remote = swap.optJSONArray("data");
                            if (remote != null)
                            {
                                for (int idx = 0; idx < remote.length(); ++idx)
                                {
                                    dataModel.optJSONArray("data").put(remote.opt(idx));
                                }
                            }

                            try
                            {
                                dataModel.put("next", swap.optString("next"));
                            } catch (JSONException e)
                            {
                                dataModel.remove("next");
                            }
                        }
                        // Just add to object
                        else
                        {
                            // A first page replaces the whole model, dropping the earlier items
                            // and the array made in onPreExecute; a response without "data" leaves
                            // the model with no data array.
                            dataModel = swap;
                        }


                    } catch (JSONException e)
                    {
                        e.printStackTrace();

                        // Text that is not a JSON object is handed to the policy's getData, and
                        // its result follows the same append or replace rules; with no policy or a
                        // null result, the model stays as onPreExecute left it.
                        if (conf.getPolicy() != null)
                        {
                            final JSONObject swap = conf.getPolicy().getData(getContext(), (String) employee);
                            if (swap != null)
                            {

                                if (tag != null && tag.compareToIgnoreCase("next") == 0)
                                {

                                    final JSONArray remote = swap.optJSONArray("data");
                                    if (remote != null)
                                    {
                                        for (int idx = 0; idx < remote.length(); ++idx)
                                        {
                                            dataModel.optJSONArray("data").put(remote.opt(idx));
                                        }
                                        if (Debug.isDebuggerConnected())
                                            Debug.waitForDebugger();
                                        try
                                        {
                                            dataModel.put("next", swap.optString("next"));
                                        } catch (JSONException ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                // Just add to object
                                else
                                {
                                    dataModel = swap;
                                }
                            }
                        }
                    }

                    // When the resulting model has settings.detail_settings, the raw response text
                    // is saved under "last_settings_json"; on a next page the merged model is the
                    // one checked.
                    if (dataModel != null && dataModel.optJSONObject("settings") != null && dataModel.optJSONObject("settings").has("detail_settings"))
                    {
                        AppPreference.getInstance(getContext()).putString("last_settings_json", (String) employee);
                    }

                    final HashMap<String, String> paramsOnUrl = Utils.deserializeUrl(url);
                    // A "q" item in the URL's query marks an explicit search.
                    boolean isExplicitSearching = paramsOnUrl != null && paramsOnUrl.containsKey("q");

                    // Local filtering runs only on cached data, and retrievedFromCache is true
                    // only through the callback in onError, where basePolicy is non-null.
                    if (retrievedFromCache && isExplicitSearching && basePolicy.isFilteringActive() && basePolicy.getFiltersOnFields() != null && basePolicy.getFiltersOnFields().length() > 0)
                    {
                        if (dataModel != null && dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > 0)
                        {

                            value = Uri.decode(paramsOnUrl.get("q"));

                            if (!value.equalsIgnoreCase(""))
                            {


                                // The loop walks backward so that removing index idx does not
                                // shift items not yet visited; each item is copied into a map and
                                // removed when allowed is false, and an item that throws is kept.
                                for (int idx = dataModel.optJSONArray("data").length() - 1; idx >= 0; --idx)
                                {
                                    try
                                    {

                                        final HashMap<String, Object> data = new HashMap<>();
                                        final Iterator<String> iter = dataModel.optJSONArray("data").optJSONObject(idx).keys();
                                        while (iter.hasNext())
                                        {
                                            final String key = iter.next();

                                            data.put(key, dataModel.optJSONArray("data").optJSONObject(idx).opt(key));
                                        }

                                        if (!allowed.evaluate(data))
                                        {
                                            dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), idx));
                                        }

                                    } catch (Exception e)
                                    {
                                    }
                                }
                            }

                        }
                    }

                    // Cached next pages are still appended, but they report next as false, so
                    // onDidLoadNext does not fire for them.
                    next = tag instanceof String ? tag.equalsIgnoreCase("next") && !retrievedFromCache : false;

                } else
                {

                    // A parse result that is not a String resets the model to an empty object with
                    // no data array.
                    dataModel = new JSONObject();
                }

            } else if (object instanceof JSONObject)
            {
                dataModel = (JSONObject) object;
            }

            return dataModel;
        }

        @Override
        protected void onPostExecute(JSONObject val)
        {
            super.onPostExecute(val);

            {
                JSONObject ret = new JSONObject();
                try
                {
                    ret.put("dismiss", "dismiss");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // The message carries the model and the next flag to every component targeting this
            // uid.
            MessageModel info = new MessageModel(val, next, "dataChanged");
            getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), info);

            Logger.onChannel(Channel.DEBUG, "#REC : dataRequested END");

            // An args.auto_load stored as boolean false also matches here, since optString gives
            // "false"; this stops onLoadedFirstTime from firing.
            if ( auto_load == true && getComponent() != null && getComponent().has("args")
                    && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").has("auto_load")
                    && getComponent().optJSONObject("args").optString("auto_load") != null
                    && getComponent().optJSONObject("args").optString("auto_load").equalsIgnoreCase("false") )
            {
                auto_load = false;
            }

            // onLoadedFirstTime fires at most once, on the first dispatch that finishes while
            // auto-load is still on.
            if (auto_load)
            {
                auto_load = false;
                fireSignal("onLoadedFirstTime", null);
            }

            // onDidLoadNext fires only for network next pages, while onDidReload and onReloaded
            // fire after every finished dispatch.
            if (next)
            {
                fireSignal("onDidLoadNext", val);
            }

            fireSignal("onDidReload", val);
            fireSignal("onReloaded", null);
        }
    }

    /**
     * Print shorthand do debug events
     */
    private void printWithMethodName(final ResponseObject resp, String method)
    {
        // A response or HTTP code that is null is logged as "HttpCode.Code.NULL".
        Logger.onChannel(Channel.DEBUG, "# MIADataSource." + (method != null ? method : "<no-method>") + " : " + (resp != null && resp.getHttpCode() != null ? resp.getHttpCode().toString() : "HttpCode.Code.NULL"));
    }

    /**
     * Forward this event to reload, only if this type of events come, that's our data need to be loaded
     */
    @Override
    public void onEnabledFromPagedNavigation()
    {
        super.onEnabledFromPagedNavigation();

        // Asks for a first page: the extra info "false" makes the receiving "dataRequested"
        // handler load with next false.
        MessageModel message = new MessageModel();
        message.setTrigger_event("dataRequested");
        message.setExtra_info(Boolean.toString(false));

        try
        {
            getDispatcher().dispatchMessage(onUidRequested(), message);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // - - - - -

    @Override
    public boolean shouldDisableJunctions()
    {
        return false;
    }

    @Override
    public boolean hasUI()
    {
        return false;
    }


    @Override
    public Object onMessageReceived(String component, String uid, Object msg)
    {
        // --------------------------------//
        MessageModel mdl = new MessageModel();
        // --------------------------------//
        if (msg instanceof MessageModel)
        {
            mdl = (MessageModel) msg;
        }

        // A msg that is not a MessageModel leaves a fresh, empty model to read the command from.
        String command = mdl.getTrigger_event();

        if (mdl != null)
        {

            if (command.equalsIgnoreCase("dataRequested"))
            {
                // Get data, with loading policy if present
                if (locked == true)
                {
                    return null;
                } else locked = true;

                boolean next = false;
                try
                {
                    // Extra info whose text is "true" in any case selects the next page; anything
                    // else, or a null that throws, selects the first page.
                    next = Boolean.valueOf(mdl.getExtra_info().toString());

                } catch (Exception ex)
                {
                }

                Logger.onChannel(Channel.DEBUG, "#REC : dataRequested START, next ? " + next);

                // A next-page request also needs a message that is not empty and not "EOF",
                // otherwise it becomes a first-page load.
                if ( next == true &&
                        (mdl.getMessage() == null ||
                                mdl.getMessage().toString() == null ||
                                mdl.getMessage().toString().equalsIgnoreCase("") ||
                                mdl.getMessage().toString().equalsIgnoreCase("EOF")
                        )
                        )
                {
                    next = false;
                }

                // - - - - - - - - - -

                getData( next, getFilterParams() );

                return true;
            }
            // Same checks as "dataRequested", but nothing is loaded: the lock is released again
            // and the full URL that a first-page load would use is returned.
            if (command.equalsIgnoreCase("getValue"))
            {
                // Get data, with loading policy if present
                if (locked == true)
                {
                    return null;
                } else locked = true;

                boolean next = false;
                try
                {
                    next = Boolean.valueOf(mdl.getExtra_info().toString());

                } catch (Exception ex)
                {
                }

                Logger.onChannel(Channel.DEBUG, "#REC : dataRequested START, next ? " + next);

                if ( next == true &&
                        (mdl.getMessage() == null ||
                                mdl.getMessage().toString() == null ||
                                mdl.getMessage().toString().equalsIgnoreCase("") ||
                                mdl.getMessage().toString().equalsIgnoreCase("EOF")
                        )
                        )
                {
                    next = false;
                }

                // - - - - - - - - - -

                // A value, not a load: the URL this data source loads (end point, parameters, path).
                locked = false;
                // The configuration is built only when none exists yet, so here it can carry over
                // rewrites from an earlier resolveBaseUrl call.
                if (conf == null)
                {
                    initConfiguration();
                }
                return resolvePathParams(conf.getPath_params(), resolveBaseUrl(false, getFilterParams()));
            }

            // The message is forwarded unchanged, then onDataSelected fires with the item at the
            // Integer index in the extra info; any other extra info or a missing model returns
            // null.
            if ( command.equalsIgnoreCase("dispatch_segue") )
            {
                getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), mdl);

                final int idx;
                try
                {
                    idx = (Integer) mdl.getExtra_info();

                    fireSignal( "onDataSelected", dataModel.optJSONArray("data").optJSONObject(idx) );
                } catch (Exception ex)
                {
                    return null;
                }
            }
            else if ( command.equalsIgnoreCase("dispatch_category") )
            {
                // The message is re-tagged "dataSourceSelectedData" before it is forwarded.
                mdl.setTrigger_event("dataSourceSelectedData");
                getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), mdl);
            }
            else if ( command.equalsIgnoreCase("filterDataWithArgs") )
            {
                boolean next = false;
                try
                {
                    next = Boolean.valueOf(mdl.getExtra_info().toString());

                } catch (Exception ex)
                {
                    next = false;
                }

                final List<NameValuePair> filters = getFilterParams();

                if ( mdl.getMessage() != null && mdl.getMessage() instanceof ArrayList )
                {
                    // The message list is cast without a check; its elements are used as
                    // NameValuePair.
                    filters.addAll( (ArrayList<NameValuePair>) mdl.getMessage() );
                }

                if ( next == true && (mdl.getMessage() == null || mdl.getMessage().toString() == null || mdl.getMessage().toString().equalsIgnoreCase("") || mdl.getMessage().toString().equalsIgnoreCase("EOF")))
                {
                    next = false;
                }

                // - - - - - - - - - -

                getData( next, filters );

                return true;
            }
            else if ( command.equalsIgnoreCase("isForceViewAllEnabled") )
            {
                return force_view_all;
            }
            else
            {
                // Any other command is read from the message text; "reloadData" with a JSONObject
                // extra forwards that object as "dataChanged" without changing dataModel.
                String commandStr = Utils.parseObjectToString(mdl.getMessage());
                Object commandArg = mdl.getExtra_info();

                if (commandStr.compareToIgnoreCase("reloadData") == 0 && commandArg instanceof JSONObject)
                {
                    JSONObject swap = (JSONObject) commandArg; // json with new data

                    // The next flag is true only when the object's "next" is the text "false"; for
                    // {"data":[...],"next":"false"} it is true.
                    MessageModel notice = new MessageModel(swap, swap.optString("next").equalsIgnoreCase("false"), "dataChanged");
                    getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), notice);
                }
            }
        }

        return null;
    }

    @Override
    public void onComponentsReady()
    {
        // The first load happens here once all components are ready, and only when auto-load is
        // on.
        if (auto_load)
        {
            reloadDS(null);
        }
    }


    /**
     * Get filters from the components which dispatch them
     */
    private List<NameValuePair> getFilterParams()
    {
        // Sends "getFilters" to the components targeting this uid and turns each JSONObject reply
        // into name/value pairs; replies of other types are ignored.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        MessageModel mdl = new MessageModel();
        mdl.setTrigger_event("getFilters");

        ArrayList<Object> objs = (ArrayList<Object>) getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), mdl);
        if (objs != null && objs.size() > 0)
        {
            for (Object obj : objs)
            {
                if (obj != null && obj instanceof JSONObject)
                {
                    try
                    {
                        final JSONObject value = (JSONObject) obj;
                        final Iterator<String> iter = value.keys();
                        while (iter.hasNext())
                        {
                            final String key = iter.next();
                            Object val = value.opt(key);

                            /*We may have a second level JSONObject*/
                            if ( val != null && val instanceof JSONObject && ((JSONObject) val).length() == 1 && ((JSONObject) val).has(key) )
                            {
                                val = ((JSONObject) val).opt(key);
                            }

                            try
                            {
                                final Object finalVal = val;
                                params.add(new NameValuePair()
                                {

                                    @Override
                                    public String getName()
                                    {
                                        return key;
                                    }

                                    @Override
                                    public String getValue()
                                    {
                                        // The value is turned into a string each time it is read.
                                        return finalVal.toString();
                                    }
                                });
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return params;
    }

    /**
     * Add extra args to the data source, to be parsed in its url
     */
    private void addParameters(Object args)
    {
        // Each key becomes a pair (null gives ""), and the pairs are appended to loadingPolicy,
        // where they build up across calls until resetDS; onParametersAdded fires even when args
        // is not a JSONObject.
        if (args != null && args instanceof JSONObject)
        {
            JSONObject parms = (JSONObject) args;

            ArrayList<NameValuePair> dataArgs = new ArrayList<>();

            final Iterator<String> iter = parms.keys();
            while (iter.hasNext())
            {
                final String key = iter.next();
                final Object value = parms.opt(key);

                dataArgs.add(new BasicNameValuePair(key, value != null ? value.toString() : ""));
            }

            if (loadingPolicy == null)
            {
                loadingPolicy = new ArrayList<>();
            }

            loadingPolicy.addAll(dataArgs);
        }

        fireSignal("onParametersAdded", null);
    }


    private void selectDataFromButton(Object args)
    {
        if (args != null && args instanceof JSONObject)
        {

            JSONObject jsonButton = (JSONObject) args;
            // optString never returns null, so a missing indexPath gives "", which fails to parse;
            // MAX_VALUE then fails the length check and no signal fires.
            if (jsonButton.optString("indexPath") != null)
            {
                int idx;
                try
                {
                    idx = Integer.parseInt(jsonButton.optString("indexPath"));
                } catch (Exception ex)
                {
                    ex.printStackTrace();

                    idx = Integer.MAX_VALUE;
                }

                if (dataModel != null && dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > idx)
                {
                    fireSignal("onDataSelected", dataModel.optJSONArray("data").optJSONObject(idx));
                }
            }
        }
    }

    // Public entry point for the same reload that the data_source.reload receptor runs.
    public void reloadDSExternally()
    {
        reloadDS(null);
    }

    private void reloadDS(Object obliged)
    {
        // onReloadData fires before a first-page load with the collected filters; this path does
        // not check or set the lock.
        fireSignal("onReloadData", null);
        getData(false, getFilterParams());
    }

    private void askItemAt(Object indexP)
    {
        if (indexP != null)
        {

            int idx;
            try
            {
                // The index is read from the argument's text, so both an Integer 3 and the string
                // "3" work; a value that does not parse returns with no signal.
                idx = Integer.parseInt(indexP + "");
            } catch (Exception ex)
            {
                return;
            }

            if (dataModel != null && dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > idx)
            {
                fireSignal("onData", dataModel.optJSONArray("data").optJSONObject(idx));
            }
        }
    }

    private void itemAt(Object indexP)
    {
        if (indexP != null)
        {

            int idx;
            try
            {
                idx = Integer.parseInt(indexP + "");
            } catch (Exception ex)
            {
                ex.printStackTrace();

                // A value that does not parse becomes MAX_VALUE, which fails the length check, so
                // onItem fires only for an index below the number of loaded items.
                idx = Integer.MAX_VALUE;
            }

            if (dataModel != null && dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > idx)
            {
                fireSignal("onItem", dataModel.optJSONArray("data").optJSONObject(idx));
            }
        }
    }

    private void selectDataAtIndex(Object indexP)
    {
        if (indexP != null)
        {

            int idx;
            try
            {
                idx = Integer.parseInt(indexP + "");
            } catch (Exception ex)
            {
                ex.printStackTrace();

                // The same index rules as itemAt apply, but the signal fired is onDataSelected.
                idx = Integer.MAX_VALUE;
            }

            if (dataModel != null && dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > idx)
            {
                fireSignal("onDataSelected", dataModel.optJSONArray("data").optJSONObject(idx));
            }
        }
    }

    /*
     * Clear the added loading parameters
     */
    private void resetDS(Object annoying)
    {
        // After a reset, loads use only the configured args and the collected filters.
        if (loadingPolicy != null)
        {
            loadingPolicy.clear();
            loadingPolicy = null;
        }
    }
}
