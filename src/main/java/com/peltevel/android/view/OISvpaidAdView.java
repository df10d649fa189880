/*
 * Runs a VPAID creative page in a transparent WebView with JavaScript on and caching off. load()
 * starts the page and shows the view at once. OISvpaidWebViewClient reports each finished page to
 * onLoadFinish, which marks the page ready and runs any callback queued with runWhenLoaded. From
 * then on, placeTo also tells the page its new size, and close() wipes and hides the view.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

public class OISvpaidAdView extends WebView {

	@SuppressWarnings("deprecation")
	public OISvpaidAdView(Context context) {
		super(context);
		
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(0x00000000);
		this.setBackgroundDrawable(null);

		try{
			this.getClass().getMethod("setLayerType", int.class, Paint.class).invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
		} catch (Exception e) {}
		
		this.setPadding(0, 0, 0, 0);
		this.setId(222);
		
		WebSettings settings = this.getSettings();
		
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		
		client = new OISvpaidWebViewClient();
		client.setClientListener(new OISvpaidWebViewClient.ClientListener() {
			public void onFinish() {
				onLoadFinish();
			}
		});

		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg) {
				// Returning true marks each console message as handled once it is logged.
				OISlog.d("JS Console ("+cmsg.lineNumber()+"): "+cmsg.message());
				return true;
			}
		});
		
		this.setWebViewClient(client);
		
		this.setClickable(true);
		this.setVisibility(View.GONE);
	}
	
	/**
	 * On an exception the view is hidden and destroyed, so it cannot be used again.
	 */
	public void load(final String src) {
		try {
			this.loadUrl(OIShttp.setPlaceholder(src));
			this.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			this.setVisibility(View.GONE);
			this.destroy();
		}
	}
	
	private int displayWidth;
	private int displayHeight;
	
	public void placeTo(int displayWidth, int displayHeight, int displayCreativeWidth, int displayBottom, boolean isFullscreen) {
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(this.displayWidth, this.displayHeight);
		
		param.leftMargin = 0;
		param.topMargin = displayBottom;
		
		this.setLayoutParams(param);
		
		// Before the first page finish only the layout changes; afterwards the page's
		// SCvpaidInstance.resizeAd is called as well. E.g. placeTo(1080, 608, w, 0, true) runs
		// resizeAd(1080, 608, "fullscreen").
		if(this.initComplete) {
			viewMode = isFullscreen ? "fullscreen" : "normal";
			this.loadUrl("javascript:SCvpaidInstance.resizeAd("+String.valueOf(this.displayWidth)+", "+String.valueOf(this.displayHeight)+", \""+viewMode+"\");");
		}
	}
	
	private boolean initComplete = false;
	String viewMode = "normal";
	
	private Runnable onPageLoaded;

	/** Runs once, when the page loading now has finished. */
	public void runWhenLoaded(Runnable onPageLoaded) {
		this.onPageLoaded = onPageLoaded;
	}

	private void onLoadFinish() {
		this.initComplete = true;
		if(this.onPageLoaded != null) {
			// Clearing the field before running lets the callback queue a new one for a later
			// finish, and keeps it from running twice.
			Runnable run = this.onPageLoaded;
			this.onPageLoaded = null;
			run.run();
		}
	}

	public void close() {
		// A view that is already GONE is left alone, so a second close does nothing.
		if(this.getVisibility() != View.GONE) {
			this.clearView();
	        this.clearCache(true);
	        this.clearHistory();
	        this.clearFocus();
			
			this.setVisibility(View.GONE);
		}
	}
	
	private OISvpaidWebViewClient client;
	public interface TouchListener {
		void onTouch();
	}
}
