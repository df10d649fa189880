package com.peltevel.android.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every page inside its WebView and tells its listener when a page starts and finishes.
 */
public class OISwebViewClient extends WebViewClient {

	public interface ClientListener {
		void onStart();
		void onFinish();
	}

	private ClientListener cListener;

	public void setClientListener(ClientListener cListener) {
		this.cListener = cListener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (cListener != null) {
			cListener.onStart();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (cListener != null) {
			cListener.onFinish();
		}
	}
}
