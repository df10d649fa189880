package com.zentetix.miacore.components.listeners;

/**
 * Page load events of a web view.
 */
public interface WebViewLoadListener {

    void onPageLoadStart();

    void onPageLoadEnd(String url);

    void onPageLoadFail(String url);
}
