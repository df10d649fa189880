package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * One HTTP call with its listener. run() called on a worker thread is blocking: the listener is
 * called on that thread before it returns; called on the main thread, the call runs in the
 * background as an AsyncTask and the listener is called back on the main thread. req_mode: GET, POST, GET_HTTPS, POST_HTTPS
 * (the scheme comes from the URL); POST sends the post params form-encoded (the entity text when there are none), POST_RAW the raw
 * bytes as JSON, PUT_STRING the entity text. A 2xx answer goes to
 * onJSONDownloadListener(response, cls, url, tag) with the body stream (response type 11 JSON, 33
 * text), or for type 22 (an image) to onImageDownloadComplete; anything else to onError(response, cls, url).
 */
public class HttpBackgroundThread extends android.os.AsyncTask<Void, Void, Void> {

    public interface OnDownloadListener {
        void onJSONDownloadListener(ResponseObject response, Class<?> cls, String url, String tag);

        void onError(ResponseObject response, Class<?> cls, String url);

        void onImageDownloadComplete(ResponseObject response, int index, int size, Class<?> cls, String url, String tag);
    }

    private final Context context;
    private final ArrayList<String> urls = new ArrayList<>();
    private OnDownloadListener onDownloadListener;
    private String tag;
    private String req_mode = "GET";
    private int resp_type;
    private boolean showDialog = false;
    private List<NameValuePair> postParams;
    private Class<?> cls;
    private HashMap<String, String> headers = new HashMap<>();
    private String entity;
    private byte[] raw;
    private String progress_title;
    private String progress_message;

    public HttpBackgroundThread(Context context, String url, OnDownloadListener onDownloadListener) {
        this.context = context;
        this.onDownloadListener = onDownloadListener;
        setUrl(url);
    }

    /** Calls the first of the URLs. */
    public HttpBackgroundThread(Context context, ArrayList<String> urls, OnDownloadListener onDownloadListener) {
        this.context = context;
        this.onDownloadListener = onDownloadListener;
        this.urls.addAll(urls);
    }

    public void setUrl(String url) {
        urls.clear();
        urls.add(url);
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setReq_mode(String req_mode) {
        this.req_mode = req_mode;
    }

    public void setResp_type(int resp_type) {
        this.resp_type = resp_type;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setPostParams(List<NameValuePair> postParams) {
        this.postParams = postParams;
    }

    /** Adds these request headers (a later call adds to the earlier ones). */
    public void setHeaders(HashMap<String, String> headers) {
        if (headers != null) this.headers.putAll(headers);
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public void setCls(Class<?> cls) {
        this.cls = cls;
    }

    /** Title and message of the progress dialog (the loading text when null). */
    public void setProgress_title(String progress_title) {
        this.progress_title = progress_title;
    }

    public void setProgress_message(String progress_message) {
        this.progress_message = progress_message;
    }

    private ResponseObject responseObject;
    private String calledUrl;

    @Override
    protected Void doInBackground(Void... params) {
        call();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        deliver();
    }

    public void run() {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            executeOnExecutor(THREAD_POOL_EXECUTOR);
            return;
        }
        call();
        deliver();
    }

    private void call() {
        final ProgressDialog[] dialog = new ProgressDialog[1];
        if (showDialog && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog[0] = ProgressDialog.show(context, progress_title, progress_message != null ? progress_message : context.getString(R.string.std_loading_text), true);
                }
            });
        }
        String url = urls.isEmpty() ? null : urls.get(0);
        String mode = req_mode == null ? "GET" : req_mode.toUpperCase();
        HTTPResponse response;
        if (mode.equals("POST_RAW")) {
            response = new HTTPConnection().execute(url, "POST", raw != null ? raw : new byte[0], "application/json; charset=UTF-8", headers);
        } else if (mode.startsWith("PUT")) {
            response = new HTTPConnection().execute(url, "PUT", (entity != null ? entity : "").getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json; charset=UTF-8", headers);
        } else if (mode.startsWith("POST")) {
            // POST_SINGLE_STRING_ENTITY sends the entity text as the body
            String body = postParams == null ? (entity != null ? entity : "") : URLEncodedUtils.format(postParams, "UTF-8");
            response = new HTTPConnection().execute(url, "POST", body.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/x-www-form-urlencoded; charset=UTF-8", headers);
        } else {
            response = new HTTPConnection().execute(url, "GET", null, null, headers);
        }
        HttpCode httpCode = response.getStatusCode() < 0
                ? new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED) : new HttpCode(response.getStatusCode());
        calledUrl = url;
        responseObject = new ResponseObject(response.getInputStream(), null, httpCode);
        if (dialog[0] != null || (showDialog && context instanceof Activity)) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog[0] != null && dialog[0].isShowing()) {
                        dialog[0].dismiss();
                    }
                }
            });
        }
    }

    private void deliver() {
        if (onDownloadListener == null) {
            return;
        }
        if (!responseObject.getHttpCode().isSuccess()) {
            onDownloadListener.onError(responseObject, cls, calledUrl);
        } else if (resp_type == MIADSConfigurationModel.DATA_TYPE_IMAGE) {
            onDownloadListener.onImageDownloadComplete(responseObject, 0, 1, cls, calledUrl, tag);
        } else {
            onDownloadListener.onJSONDownloadListener(responseObject, cls, calledUrl, tag);
        }
    }
}
