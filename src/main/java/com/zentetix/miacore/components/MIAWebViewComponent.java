/*
 * Hosts a MIAWebView inside a full-size RelativeLayout and lets other components drive it through
 * the dispatcher. onCreateView builds the view and configures it from the component's "args".
 * onComponentsReady asks the target component for a "getValue" string that may replace
 * context_url, then loads the URL. Every load path ends in load, which stores the URL in
 * context_url and loads it on the main thread. Page start, end and failure are reported as
 * web_view.* signals, and page script can call resize through the "MIAWebView" interface to fit
 * the view to its content height.
 */
package com.zentetix.miacore.components;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.WebViewLoadListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIAWebView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({
        @Receptor(value = {"web_view.load_page", "loadPage"}),
        @Receptor(value = {"web_action_component.load_url", "loadActionUrl"}),
        @Receptor(value = {"web_action_component.load_request", "loadActionRequest"}),
        @Receptor(value = {"web_view.load_url", "loadUrl"}),
        @Receptor(value = {"web_view.back", "goBack"}),
        @Receptor(value = {"web_view.forward", "goForward"}),
        @Receptor(value = {"r_load_html", "loadHtml"})
})
@Signals({
        @Signal(value = {"web_view.did_start_load", "onDidStartLoad"}),
        @Signal(value = {"web_view.did_end_load", "onDidEndLoad"}),
        @Signal(value = {"web_view.did_fail", "onDidFail"}),
        @Signal(value = {"web_view.load_request", "onLoadRequest"})
})
public class MIAWebViewComponent extends MIABaseComponent {

    private MIAWebView webView;
    private RelativeLayout container;

    // Current page URL, shared by view creation, onComponentsReady, load and the load listener;
    // load overwrites it with each new URL, including the Drive viewer rewrite for PDFs.
    private String context_url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try
        {
            // The container parameter is the parent view; the field this.container is the layout
            // this fragment returns as its view.
            this.container = new RelativeLayout(getContext());
            this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            webView = new MIAWebView(getActivity());
            webView.setActivity(getActivity());

            webView.setBackgroundColor(0x00000000);
            webView.init();
            webView.setTag("webview");
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Exposes this component to page script under the name "MIAWebView"; of its methods
            // only resize carries @JavascriptInterface, so only resize can be called from the
            // page.
            webView.addJavascriptInterface(this, "MIAWebView");

            webView.addWebViewLoadListener(new WebViewLoadListener() {

                // Both signals carry context_url, the last URL handed to load, rather than a URL
                // reported by the page.
                @Override
                public void onPageLoadStart() {
                    // fire signal to dispatcher
                    fireSignal("onDidStartLoad", context_url);
                    fireSignal("onLoadRequest", context_url);
                }

                @Override
                public void onPageLoadEnd(String url) {

                    // When args.layout_params.height is "wrap_content", the page measures its body
                    // and passes the height to resize, which sets the view's height from it.
                    JSONObject args = getComponent().optJSONObject("args");
                    JSONObject layoutParams = args != null ? args.optJSONObject("layout_params") : null;
                    if(layoutParams != null && layoutParams.optString("height").equalsIgnoreCase("wrap_content")) {
                        webView.loadUrl("javascript:MIAWebView.resize(document.body.getBoundingClientRect().height)");
                    }

                    // fire signal to dispatcher
                    fireSignal("onDidEndLoad", url);
                }

                @Override
                public void onPageLoadFail(String url) {
                    // fire signal to dispatcher
                    fireSignal("onDidFail", url);
                }
            });

            // Returning false consumes no key event, so the WebView's own key handling still runs.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            });

            // URLs the web view reports as JS calls are re-emitted as web_view.load_request for
            // other components to act on.
            webView.setOnJSCallListener(new MIAWebView.OnJSCallListener() {
                @Override
                public void onJSCall(String url) {
                    fireSignal("onLoadRequest", url);
                }
            });
// enable_zoom and enable_scroll are numeric strings, and any value above zero turns the feature
// on: "1" or "0.5" enables and "0" disables. A missing or non-numeric value throws; the exception
// is printed and the web view keeps its default.
try{
        webView.setZoomEnabled(Float.parseFloat(getComponent().optJSONObject("args").optString("enable_zoom")) > 0);
        }catch (Exception e){
        e.printStackTrace();
        }
        try{
        webView.setVerticalScrollBarEnabled(Float.parseFloat(getComponent().optJSONObject("args").optString("enable_scroll")) > 0);
        }catch (Exception e){
        e.printStackTrace();
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);

            // An exception anywhere in this block skips the rest of the setup, so the container
            // can be returned without the web view in it.
            this.container.addView(webView);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }

        try
        {
            // Without an args object this throws, and context_url stays null until
            // onComponentsReady.
            context_url = getComponent().optJSONObject("args").optString("context_url");
        }
        catch(Exception exp_)
        {
            exp_.printStackTrace();
        }

        // style container
        styleComponent(this.container);

        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerMIAInputListenerForView(webView);

        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String event, Object object) {
        MessageModel message = new MessageModel();

        if(object instanceof MessageModel)
            message = (MessageModel) object;

        String trigger_event = message.getTrigger_event();

        // A payload that is not a MessageModel is replaced by an empty one. "getView" returns the
        // web view itself, and "toolbarClicked" passes the message's string form to
        // webView.onAction; every other event returns null.
        if(trigger_event.compareToIgnoreCase("getView") == 0)
        {
            return webView;
        }
        else if(trigger_event.compareToIgnoreCase("toolbarClicked") == 0)
        {
            if(message.getMessage() != null)
            {
                webView.onAction(message.getMessage().toString());
            }
        }

        return null;
    }

    @Override
    public void onComponentsReady()
    {
        // get context_url here from parent
        MessageModel message = new MessageModel();
        message.setTrigger_event("getValue");
        // The value comes from the component returned by onTargetUidRequested. Only a non-empty
        // String replaces context_url; otherwise the URL from args is loaded.
        Object object = getDispatcher().dispatchMessage(onTargetUidRequested(), message);
        if(object != null && object instanceof String) {
            String url = object.toString();
            if(url != null && url.length() > 0 && !url.equalsIgnoreCase("")) {
                context_url = url;
            }
        }

        load(context_url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the WebView and drops the reference, so a second onDestroy skips this step.
        if(webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    private void load(String url) {
        context_url = url;
        // Posting to the main looper lets receptors call load from any thread. The runnable reads
        // the field context_url when it runs, not the url argument, so it loads whatever value was
        // set last before it ran.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A URL that ends in ".pdf" (the match is case-sensitive) is wrapped in the Google
                // Drive viewer address, with the original URL appended unchanged; the contains
                // check stops an already wrapped URL from being wrapped a second time.
                if(context_url.endsWith(".pdf") && !context_url.contains("drive.google.com/viewerng/viewer"))
                    context_url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + context_url;

                webView.loadUrl(context_url);
            }
        });
    }

    // Reloads the current context_url and ignores the argument.
    private void loadPage(Object argument) {
        load(context_url);
    }

    private void loadActionUrl(Object urlObject) {
        if (urlObject != null) {
            load(urlObject.toString());
        }
    }

    // A JSONObject request becomes a URL built from args.end_point plus its query parameters. A
    // String is loaded unchanged, and any other type does nothing.
    private void loadActionRequest(Object object) {
        if (object != null && (object instanceof JSONObject)) {
            JSONObject requestMeta = (JSONObject) object;

            JSONObject query_params = null;
            String end_point = "";
            JSONArray arr_query_params = null;

            // If args is missing, the first read throws and all three stay empty: end_point is ""
            // and there are no parameters.
            try {
                end_point = requestMeta.optJSONObject("args").optString("end_point");
                query_params = requestMeta.optJSONObject("args").optJSONObject("query_params");
                arr_query_params = requestMeta.optJSONObject("args").optJSONArray("arr_query_params");

            } catch (Exception e) {
                query_params = null;
                end_point = "";
            }

            // prepare the request_url from query_params
            String request_url = end_point;

            // A "?" is added only when at least one parameter exists and end_point does not
            // contain one yet.
            if( ((arr_query_params != null && arr_query_params.length() > 0) ||
                    (query_params != null && query_params.length() > 0)) && request_url != null )
                if (!request_url.contains("?"))
                    request_url += "?";

            // loop query_params only if there has been some query_params exist
            int idx = 0;
            // idx counts the parameters written so far across both loops, so the array loop
            // continues the separators of the object loop.
            if (query_params != null) {
                Iterator<String> qparams = query_params.keys();
                while (qparams != null && qparams.hasNext()) {
                    String key = qparams.next();

                    // Despite its name, key_str holds the parameter's original value; it is kept
                    // to tell whether MIASquid.get changed that value.
                    String key_str = "";

                    if (query_params.opt(key) != null)
                        key_str = query_params.opt(key).toString();

                    String value = key_str;
                    if (query_params.opt(key) != null) {
                        value = query_params.opt(key).toString();
                    }

                    // A value that MIASquid.isSquid accepts is resolved with MIASquid.get. If that
                    // returns it unchanged, MIASquid.getContext on the base container is tried
                    // with that value, and if the result is still unresolved, with the original
                    // string.
                    if (MIASquid.isSquid(value)) {
                        value = MIASquid.get(getContext(), value);

                        // get the value for this key, condition only if: it is completely fetched from model.
                        if (value.equalsIgnoreCase(key_str)) {

                            // get value from dynamic container, and override it on value,
                            value = MIASquid.getContext(getMiaBaseContainer(), value);

                            if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                                value = MIASquid.getContext(getMiaBaseContainer(), key_str);
                            }
                        }
                    }

                    // A value that is unresolved, "null" or empty becomes "", so the key is still
                    // sent, with nothing after "=".
                    if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0)
                        value = "";

                    // The first parameter gets "&" only when end_point already has a query of its
                    // own, e.g. "p?x=1" becomes "p?x=1&q=..."; after a trailing "?" or "&" none is
                    // added, and every later parameter gets one.
                    if (idx == 0 && (request_url.contains("?") && !request_url.endsWith("?") && !request_url.endsWith("&"))) {
                        request_url += "&";
                    } else if (idx > 0) {
                        request_url += "&";
                    }

                    // Only the value is percent-encoded, e.g. key q with value "a b" appends
                    // "q=a%20b"; the key is written as it is.
                    request_url += key + "=" + Uri.encode(value);
                    idx++;
                }
            }

            if (arr_query_params != null) {
                for (int i = 0 ; i < arr_query_params.length() ; ++ i) {
                    // Each array entry is a whole query fragment: the entry serves as both lookup
                    // key and value and is appended with no key and no encoding, so end_point "p"
                    // with ["a=1","b=2"] gives "p?a=1&b=2".
                    String key_string = arr_query_params.optString(i);
                    String value = arr_query_params.optString(i);


                    if (MIASquid.isSquid(value)) {
                        value = MIASquid.get(getContext(), value);

                        // get the value for this key, condition only if: it is completely fetched from model.
                        if (value.equalsIgnoreCase(key_string)) {

                            // get value from dynamic container, and override it on value,
                            value = MIASquid.getContext(getMiaBaseContainer(), value);

                            if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                                value = MIASquid.getContext(getMiaBaseContainer(), key_string);
                            }
                        }
                    }

                    if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0)
                        value = "";

                    if (idx == 0 && (request_url.contains("?") && !request_url.endsWith("?") && !request_url.endsWith("&"))) {
                        request_url += "&";
                    } else if (idx > 0) {
                        request_url += "&";
                    }

                    request_url += value;
                    idx++;
                }
            }

            if (request_url != null)
                load(request_url);

        } else if (object != null && (object instanceof String)) {
            String argument = object.toString();
            if (argument != null)
                load(argument);
        }
    }

    private void loadUrl(Object urlObject) {
        if (urlObject != null) {
            load(urlObject.toString());
        }
    }

    private void goBack(Object argument) {
        webView.navigateBack();
    }

    private void loadHtml(Object content) {
        // Puts the content into the template's "{{content}}" placeholder, followed by an empty
        // paragraph.
        String template = getTemplate().replace("{{content}}", content.toString() + "<p>&nbsp;</p>");
        webView.setHtml(template);
    }

    private String getTemplate() {
        // A template in args replaces the default page; if it lacks "{{content}}", replace leaves
        // it unchanged and the content does not appear.
        String template = getComponent().optJSONObject("args").optString("template", null);
        if(template == null) {
            template = "<!DOCTYPE html>" +
                       "<html>" +
                       "<head>" +
                       "<meta charset=\"utf-8\">" +
                       "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                       "<title>Embedded Document</title>" +
                       "</head>" +
                       "<body>" +
                       "{{content}}" +
                       "</body>" +
                       "</html>";
        }

        return template;
    }

    private void goForward(Object argument) {
        webView.navigateForward();
    }

    // Page script calls this with a height in CSS pixels, and the work is posted to the UI thread
    // because script interface calls arrive on another thread. The height is scaled by screen
    // density, so 300 at density 2.0 gives 600 pixels. The width becomes the full screen width in
    // pixels, and the web view's scroll listener is cleared.
    @JavascriptInterface
    public void resize(final float height) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) (height * getResources().getDisplayMetrics().density)));
                webView.setWebViewScrollListener(null);
            }
        });
    }
}
