package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISvast2;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Web view that shows one icon image scaled by an embedded script, swapping in a highlight image
 * on demand.
 */
public class OISlinearIconView extends WebView {
	// interfaces
	public interface TouchListener {
		public void onTouchUp(OISlinearIconView view, OISvast2.SClinearIcon icon);

		public void onTouchDown(OISlinearIconView view, OISvast2.SClinearIcon icon);
	}

	public interface FinishListener {
		public void onFinish();
	}

	// vars
	private OISvast2.SClinearIcon icon;
	private TouchListener tListener;
	private FinishListener fListener;
	private OISvpaidWebViewClient client;

	private boolean iconIsLoaded = false;

	// init
	public OISlinearIconView(Context context) {
		super(context);
		init();
		addListener();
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
			View.class.getMethod("setLayerType", int.class, Paint.class).invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
		} catch (Exception e) {
		}

		// set initial scale
		setInitialScale(50);

		// set padding
		setPadding(0, 0, 0, 0);

		// set id
		setId(333);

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

		// extend WebViewClient
		client = new OISvpaidWebViewClient();
		client.setClientListener(new OISvpaidWebViewClient.ClientListener() {
			@Override
			public void onFinish() {
				// notify finish listener
				if (fListener != null) {
					// The finish listener runs before the scale call, so it sees the image before
					// scaleAd.
					fListener.onFinish();
				}

				// scale loaded image
				onLoadFinish();
			}
		});

		// suppress js console messages
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return true;
			}
		});

		// set web view client
		setWebViewClient(client);
	}

	// scale after loading
	private void onLoadFinish() {
		// scale
		this.loadUrl("javascript:scaleAd();");
	}

	// setter/getter
	public void setIcon(OISvast2.SClinearIcon icon) {
		this.icon = icon;
	}

	// add touch listener
	private void addListener() {
		// touch
		this.setOnTouchListener(new View.OnTouchListener() {
			// Both down and up are reported. Every event is consumed, so the web view itself never
			// scrolls or follows links.
			public boolean onTouch(View v, MotionEvent event) {
				if (tListener != null) {
					// on touch fire up and down events
					if (event.getAction() == MotionEvent.ACTION_UP) {
						tListener.onTouchUp(getView(), icon);
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						tListener.onTouchDown(getView(), icon);
					}
				}

				return true;
			}
		});
	}

	// image scaler JS
	private String OISimageScalerJS() {
		// vars
		String jsCode = "";
		BufferedReader reader = null;

		// read image scaler js from bundle
		try {
			// init buffer
			StringBuffer buffer = new StringBuffer();

			// read code
			InputStream iStream = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
			reader = new BufferedReader(new InputStreamReader(iStream));

			// read line by line
			String line = "";
			// Each line gets a newline back, so a // comment cannot swallow the line that follows
			// it.
			while ((line = reader.readLine()) != null) {
				// append to string buffer with one ASCII new line (\n)
				buffer.append(line + "\n");
			}

			// convert to string
			jsCode = buffer.toString();
		} catch (Exception e) {
			// report direct to console
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}

		// return generated js code
		return jsCode;
	}

	// load resource into background view
	public void loadResource() {
		// check if we have an icon
		if ((icon == null) || (icon.resource == null) || (icon.resource.length() <= 0)) {
			return;
		}

		// set advertisers placeholders
		String resource = OIShttp.setPlaceholder(icon.resource);

		// generate html
		String html = "<html><head><script type='text/javascript' language='javascript'> var scaleMode = \"scale\"; ";
		html += OISimageScalerJS();
		// htmlEncode escapes quotes and angle brackets so the URL stays inside the src attribute.
		html += "</script></head><body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\"><img src=\"" + TextUtils.htmlEncode(resource) + "\" id=\"ad\" onload=\"scaleAd();\"/></body></html>";

		// The full page is built only once per view; later calls keep the loaded scaler and only
		// change the image source.
		if (iconIsLoaded == false) {
			// load data with new base url and history url
			loadDataWithBaseURL("", html, "text/html", "utf-8", null);

			// set variable
			iconIsLoaded = true;
		} else {
			// change img src by js call instead of reloading whole html
			this.loadUrl("javascript:document.getElementById(\"ad\").src=\"" + escapeJsString(resource) + "\"");
		}
	}

	// load highlight resource into background view
	public void loadHighlightResource() {
		// check if we have an icon
		if ((icon == null) || (icon.hiResource == null) || (icon.hiResource.length() <= 0)) {
			return;
		}

		// load new onMouseIn resource
		this.loadUrl("javascript:document.getElementById(\"ad\").src=\"" + escapeJsString(OIShttp.setPlaceholder(icon.hiResource)) + "\"");
	}

	// encode text for use inside a double quoted js string literal
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length() * 6);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// position and add holding relative layout
	public void setDimensions(int leftOffset, int topOffset, int width, int height) {
		// generate layout params
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

		// set margins
		layoutParams.leftMargin = leftOffset;
		layoutParams.topMargin = topOffset;

		// set layout params
		this.setLayoutParams(layoutParams);
	}

	// set local touch listener
	public void setTouchListener(TouchListener tListener) {
		this.tListener = tListener;
	}

	// set local finish listener
	public void setFinishListener(FinishListener fListener) {
		this.fListener = fListener;
	}

	// get local view object
	private OISlinearIconView getView() {
		return this;
	}
}
