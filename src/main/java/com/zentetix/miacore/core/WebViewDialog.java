/*
 * Shows a web view filling a dialog with no title bar. setUrl stores the address, and each show()
 * loads it again before displaying. The plain WebViewClient keeps link navigation inside this
 * view. After destroy() the web view is gone, and show() displays the dialog without loading
 * anything.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A page (the checkout's terms) in a dialog; destroy() frees the web view when the screen goes.
 */
public class WebViewDialog extends Dialog {

	private WebView webView;
	private String url;

	public WebViewDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void show() {
		// Nothing is loaded when the url is null or empty, or after destroy.
		if (webView != null && url != null && url.length() > 0) {
			webView.loadUrl(url);
		}
		super.show();
	}

	public void destroy() {
		// The dialog is dismissed first so the web view is not destroyed while on screen.
		dismiss();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}
}
