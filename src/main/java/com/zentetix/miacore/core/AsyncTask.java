/*
 * An abstract base on Android's AsyncTask, taking String parameters, with blocking HTTP helpers
 * for GET over plain HTTP and HTTPS and for form POST. Each helper returns the response body as a
 * string, or an empty string when the request is refused or fails. Failures are routed to
 * handleFailOver, which shows an error view and dismisses a dialog through runOnUiThread. The
 * helpers do network I/O synchronously while their view changes are posted to the UI thread, so
 * they suit calls from the background step. URL builders add the user id resource and the locale
 * language to API script names.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public abstract class AsyncTask extends android.os.AsyncTask<String, Integer, Void> implements IAsyncTask {

    private Context mContext;

    private boolean showProgressDialog = false;
    private int progressMsgId = R.string.std_loading_text;

    protected ProgressDialog mProgressDialog;

    public AsyncTask(Context context, boolean showProgressDialog) {
        mContext = context;
        this.showProgressDialog = showProgressDialog;
    }

    public AsyncTask(Context context, boolean showProgressDialog, int progressMsgId) {
        mContext = context;
        this.showProgressDialog = showProgressDialog;
        this.progressMsgId = progressMsgId;
    }

    /**
     * Uses a dialog supplied by the caller and turns off showProgressDialog, so the task does not
     * make its own.
     */
    public AsyncTask(Context context, ProgressDialog dialog) {
        mContext = context;
        showProgressDialog = false;
        mProgressDialog = dialog;
    }

    /**
     * Blocking GET that returns the body decoded as UTF-8, or an empty string when anything fails.
     * A request is made only for a non-empty URL, with a live connection, on one of the two
     * plain-HTTP API prefixes, and containing "php". Anything else goes to handleFailOver with
     * "nodata" and sends nothing.
     */
    @Override
    public String queryRESTurl(Activity act, String url, View eView, ProgressDialog pBar) {

        String result = "";

        Logger.onChannel(Channel.DEBUG, "# URL : " + url);

        if (Utils.isNotEmpty(url) && Utils.haveNetConnection(mContext)) {
            if ((url.contains("http://api.builder.example/v2/")
                    || url.contains("http://api.builder.example/")) && url.contains("php")) {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                // Only the connect timeout is set, at 30000 ms; no read timeout is set here.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                        30000);

                HttpGet request = new HttpGet(url);

                // SocketTimeoutException and ClientProtocolException both extend IOException, so
                // they must be caught before it. Timeouts and I/O errors map to "nonet", protocol
                // errors to "nodata". An error while reading the body is only printed, which
                // leaves the result empty with no fail-over.
                try {
                    HttpResponse response = httpClient.execute(request);

                    if (response != null) {
                        HttpEntity entity = response.getEntity();

                        if (entity != null) {
                            try {
                                result = EntityUtils.toString(entity, "UTF-8");

                                if (result != null) {
                                    Log.i(getClass().getSimpleName(), "JSON SIZE : " + result.length());
                                    Log.i(getClass().getSimpleName(), "JSON Result of Conversion : {" + result.length() + "}");
                                    Log.i(getClass().getSimpleName(), "JSON DATA : \n" + result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SocketTimeoutException ste) {
                    ste.printStackTrace();
                    handleFailOver(act, eView, pBar, "nonet");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    handleFailOver(act, eView, pBar, "nodata");
                } catch (IOException e) {
                    e.printStackTrace();
                    handleFailOver(act, eView, pBar, "nonet");
                } finally {
                    // The client is created per call, so shutting down its connection manager
                    // releases its connections on every path.
                    httpClient.getConnectionManager().shutdown();
                }
            } else {
                handleFailOver(act, eView, pBar, "nodata");
            }
        } else {
            handleFailOver(act, eView, pBar, "nodata");
        }

        return result;
    }

    /**
     * Same flow as queryRESTurl, but accepted only on the HTTPS v2 prefix. The client comes from
     * getNewHttpClient, so a subclass can supply its own; no timeout is set here.
     */
    public String queryRESTurlHttpsGet(Activity act, String url, View eView, ProgressDialog pBar) {

        String result = "";

        if (Utils.isNotEmpty(url) && Utils.haveNetConnection(mContext)) {
            if (url.contains("https://api.builder.example/v2/")
                    && url.contains("php")) {

                DefaultHttpClient httpClient = getNewHttpClient();

                HttpGet request = new HttpGet(url);

                try {
                    HttpResponse response = httpClient.execute(request);

                    if (response != null) {
                        HttpEntity entity = response.getEntity();

                        if (entity != null) {
                            try {
                                result = EntityUtils.toString(entity, "UTF-8");

                                if (result != null) {
                                    Logger.onChannel(Channel.DEBUG, "JSON SIZE " + result.length());
                                    Logger.onChannel(Channel.DEBUG, "Result of converstion: [" + result + "]");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    handleFailOver(act, eView, pBar, "nonet");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    handleFailOver(act, eView, pBar, "nodata");
                } catch (IOException e) {
                    e.printStackTrace();
                    handleFailOver(act, eView, pBar, "nonet");
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            } else {
                handleFailOver(act, eView, pBar, "nodata");
            }
        } else {
            handleFailOver(act, eView, pBar, "nodata");
        }

        return result;
    }

    /**
     * Blocking form POST with no URL or connectivity check; returns the body or an empty string. A
     * null map throws inside the try and is caught by the last clause as "nodata". The unchecked
     * cast is needed because the entries are read through a raw Iterator.
     */
    @SuppressWarnings("unchecked")
    public String queryRESTurlPost(Activity act, String url, HashMap<String, String> map, View eView, ProgressDialog pBar) {

        String result = "";

        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPost request = new HttpPost(url);

        try {
            // Only the keys are logged so that passwords never reach the log
            Log.e("", "HASH MAP: " + map.keySet().toString());

            List<NameValuePair> kvPairs = new ArrayList<NameValuePair>(map.size());
            String key = "";
            String value = "";

            Iterator it = map.entrySet().iterator();
            Map.Entry<String, String> entry;

            while (it.hasNext()) {
                entry = (Map.Entry<String, String>) it.next();

                key = entry.getKey();
                value = entry.getValue();

                // When InforYouLoginHelper.hasInForYouLogin() is true, every value is sent as
                // given. Otherwise a value under the key "pwd", in any letter case, is replaced by
                // Md5Encoder.encode of it, and all other pairs are sent unchanged.
                if (InforYouLoginHelper.hasInForYouLogin()) {
                    kvPairs.add(new BasicNameValuePair(key, value));
                } else {
                    if (key.equalsIgnoreCase("pwd")) {
                        kvPairs.add(new BasicNameValuePair(key, Md5Encoder.encode(value)));
                    } else {
                        kvPairs.add(new BasicNameValuePair(key, value));
                    }
                }
            }

            // Pairs are sent form-urlencoded in UTF-8, in the map's iteration order, which HashMap
            // does not fix.
            HttpEntity hentity = new UrlEncodedFormEntity(kvPairs, "UTF-8");
            request.setEntity(hentity);

            // Protocol, illegal-state and any other exceptions map to "nodata", and plain I/O
            // errors to "nonet". The specific catches have to come before the catch of Exception.
            HttpResponse response = httpClient.execute(request);

            if (response.getEntity() != null) {
                try {
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");

                    Logger.onChannel(Channel.DEBUG, "# JSON SIZE " + result.length());
                    Logger.onChannel(Channel.DEBUG, "# Result of converstion: [" + result + "]");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            handleFailOver(act, eView, pBar, "nodata");
        } catch (IOException e) {
            e.printStackTrace();
            handleFailOver(act, eView, pBar, "nonet");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleFailOver(act, eView, pBar, "nodata");
        } catch (Exception e) {
            e.printStackTrace();
            handleFailOver(act, eView, pBar, "nodata");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /*
     * Shows the error view with the matching symbol and dismisses the dialog on the UI thread.
     */
    protected void handleFailOver(Activity act, final View eView, final Dialog pBar, final String errorType) {

        // Does nothing, not even dismiss the dialog, unless both the activity and the error view
        // are given.
        if (act != null && eView != null) {
            // Posting through runOnUiThread lets the helpers call this from the background thread,
            // where views must not be touched.
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (eView != null) {
                        // Only an ErrorView gets a symbol, and only for the two known types; any
                        // other view or type string is just made visible.
                        if (eView instanceof ErrorView) {
                            ErrorView eErrorView = (ErrorView) eView;

                            if (errorType.equalsIgnoreCase("nodata")) {
                                eErrorView.setSymbolicImage("nodata");
                            }

                            if (errorType.equalsIgnoreCase("nonet")) {
                                eErrorView.setSymbolicImage("nonet");
                            }
                        }
                        eView.setVisibility(View.VISIBLE);
                    }
                    if (pBar != null) {
                        pBar.dismiss();
                    }
                }
            });

        }

    }

    /**
     * Builds a URL on the unversioned API prefix. For example, apiName "news" with user_id
     * resource 42 and an English locale gives ".../news.php?userid=42&ccode=en". The ".php" part
     * is what lets queryRESTurl accept it.
     */
    public String getOldBaseUrl(String apiName) {
        return "http://api.builder.example/" + apiName + ".php?userid=" + mContext.getResources().getString(R.string.user_id)
                + "&ccode=" + LocaleUtils.getInstance().getLocale(mContext).getLanguage();
    }

    /**
     * Same shape on the v2 prefix; both builders produce plain-HTTP URLs, which queryRESTurl
     * accepts and queryRESTurlHttpsGet refuses.
     */
    public String getBaseUrl(String apiName) {
        return "http://api.builder.example/v2/" + apiName + ".php?userid=" + mContext.getResources().getString(R.string.user_id)
                + "&ccode=" + LocaleUtils.getInstance().getLocale(mContext).getLanguage();
    }

    /**
     * Returns a fresh default client on each call; overriding it changes the client
     * queryRESTurlHttpsGet uses.
     */
    public DefaultHttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * Starts the task on the shared thread pool with the URL as its single parameter, so several
     * tasks run in parallel rather than in series.
     */
    public void run(String url) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Does no work and yields null; background work has to come from an override in a subclass of
     * this abstract class.
     */
    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
