package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class OISdisplayAdView extends WebView {
	// interface
	public interface TouchListener {
		public void onTouch();
	}

	// vars
	private OISdisplayWebViewClient client;

	// init
	public OISdisplayAdView(Context context) {
		super(context);
		init();
	}

	// init web view and add listeners
	private void init() {
		// disable scrollbars
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		// set background color
		setBackgroundColor(0x00000000);
		setBackgroundDrawable(null);

		// use software layer where available
		try {
			// Looked up by reflection so the call is skipped where View lacks setLayerType; any
			// failure keeps the default layer.
			View.class.getMethod("setLayerType", int.class, Paint.class).invoke(this,View.LAYER_TYPE_SOFTWARE, new Paint());
		} catch (Exception e) {
		}

		// set padding
		setPadding(0, 0, 0, 0);

		// set id
		setId(222);

		// set settings
		WebSettings settings = getSettings();

		// javascript
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);

		// scaling
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);

		// images
		settings.setLoadsImagesAutomatically(true);

		// cache
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);

		// suppress js console messages
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Returning true marks each message handled, so page console output is not logged.
				return true;
			}
		});

		// set web view client
		setWebViewClient(client = new OISdisplayWebViewClient());

		// set clickable
		setClickable(true);

		// set invisible for now
		setVisibility(View.GONE);
	}

	// position and add holding relative layout
	public void placeTo(int w, int h, int m, int s, boolean resizeAble) {
		// generate layout params
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);

		// set margins
		layoutParams.leftMargin = 0;
		// Only w, h and s affect the layout: the view is left-aligned with top margin s.
		layoutParams.topMargin = s;

		// set layout params
		this.setLayoutParams(layoutParams);
	}

	// close
	public void close() {
		// Already-closed views are skipped, so repeated close() calls do nothing.
		if (this.getVisibility() != View.GONE) {
			// clear web view
			clearView();

			// clear cache
			clearCache(true);

			// clear history
			clearHistory();

			// clear focus
			clearFocus();

			// set invisible
			this.setVisibility(View.GONE);
		}
	}
}
