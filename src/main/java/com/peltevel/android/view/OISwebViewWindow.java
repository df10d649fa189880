package com.peltevel.android.view;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The page part of OISwebView. It asks its listener to close when the page closes its window or
 * when Back finds no page to go back to.
 */
public class OISwebViewWindow extends WebView {

	public interface CloseListener {
		void onClose();
	}

	private CloseListener cListener;

	public OISwebViewWindow(Context context) {
		super(context);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				close();
			}
		});
	}

	public void setCloseListener(CloseListener cListener) {
		this.cListener = cListener;
	}

	private void close() {
		if (cListener != null) {
			cListener.onClose();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (canGoBack()) {
				goBack();
			} else {
				close();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
