/*
 * A WebView with JavaScript enabled. Its WebViewClient passes page start, finish and error events
 * to every registered WebViewLoadListener. Each link the page navigates to goes to the single
 * OnJSCallListener or, when none is set, to an ACTION_VIEW intent for another app. The view also
 * forwards scroll changes to a scroll listener, loads raw HTML, and maps toolbar actions to back,
 * forward and reload. Both constructors call init, so the client is installed before any load.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetix.miacore.components.listeners.WebViewLoadListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web view of the HTML texts and web components. Page loads are told to the load
 * listeners; a link the page opens goes to the JS-call listener, or without one to the
 * app that handles it.
 */
public class MIAWebView extends WebView {

    public interface OnJSCallListener {
        void onJSCall(String url);
    }

    public interface WebViewScrollListener {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }

    private Activity activity;
    private OnJSCallListener onJSCallListener;
    private WebViewScrollListener scrollListener;
    /**
     * Copy-on-write, so a listener added while a callback loop runs causes no
     * ConcurrentModificationException; the loop sees the list as it was when it started.
     */
    private final CopyOnWriteArrayList<WebViewLoadListener> loadListeners = new CopyOnWriteArrayList<>();

    public MIAWebView(Context context) {
        super(context);
        init();
    }

    public MIAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calling this again installs a new client that replaces the old one and reads the same
     * listener fields.
     */
    public void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewLoadListener l : loadListeners) l.onPageLoadStart();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewLoadListener l : loadListeners) l.onPageLoadEnd(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                for (WebViewLoadListener l : loadListeners) l.onPageLoadFail(failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL. While a JS-call listener
                // is set, every link goes to it, not only custom schemes, and the page stays where
                // it is.
                if (onJSCallListener != null) {
                    onJSCallListener.onJSCall(url);
                    return true;
                }
                // The activity from setActivity is preferred. A context that is not an Activity
                // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                Context context = activity != null ? activity : getContext();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    // If no app handles the URL, or the intent cannot be built, returning false
                    // lets the WebView load the URL itself.
                    return false;
                }
            }
        });
    }

    public void addWebViewLoadListener(WebViewLoadListener listener) {
        loadListeners.add(listener);
    }

    public void setOnJSCallListener(OnJSCallListener listener) {
        this.onJSCallListener = listener;
    }

    public void setWebViewScrollListener(WebViewScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollListener != null) scrollListener.onScrollChanged(left, top, oldLeft, oldTop);
    }

    public void setHtml(String html) {
        // With a null base URL, relative links and resources in the HTML resolve against
        // about:blank, so only absolute URLs in the HTML work.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void navigateBack() {
        if (canGoBack()) goBack();
    }

    public void navigateForward() {
        if (canGoForward()) goForward();
    }

    /** A toolbar item pressed for this page: back, forward or reload. */
    public void onAction(String action) {
        // Matching ignores case; an unknown or null action does nothing.
        if ("back".equalsIgnoreCase(action)) navigateBack();
        else if ("forward".equalsIgnoreCase(action)) navigateForward();
        else if ("reload".equalsIgnoreCase(action)) reload();
    }

    public void setZoomEnabled(boolean enabled) {
        getSettings().setSupportZoom(enabled);
        getSettings().setBuiltInZoomControls(enabled);
        // The on-screen zoom buttons are always hidden, so when zoom is enabled, pinching works
        // without the +/- controls.
        getSettings().setDisplayZoomControls(false);
    }
}
