package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

/**
 * Shows the page of the "url" extra in a web view inside the app's frame. Links open in the same
 * view. A page that navigates to a "js-call:" address ends the screen with RESULT_OK and that
 * address as the "data" extra (the checkout of MIACartActivity reads it).
 */
public class ZenteTixWebViewActivity extends ZenteTixActivity {

    private static final String JS_CALL = "js-call:";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        setContentView(R.layout.web_view_layout, R.id.web_view_layout);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith(JS_CALL)) {
                    Intent data = new Intent();
                    data.putExtra("data", url);
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
                return false;
            }
        });

        String url = getIntent().getStringExtra("url");
        if (Utils.isNotEmpty(url)) {
            Logger.onChannel(Channel.DEBUG, "# WEB VIEW LOADING : " + url);
            webView.loadUrl(Utils.urlBuilder(url));
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
