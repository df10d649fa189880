/*
 * Hosts an overlay ad creative in a transparent WebView that never scrolls or zooms. The
 * constructor runs init once. After that, show() turns a StaticResource, HTMLResource or
 * IFrameResource into page content, and placeTo() sizes and positions the view inside a
 * RelativeLayout parent. Touch and key events never reach the page: a touch only reports a finger
 * lift to the TouchListener, if one is set.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;

import java.net.URI;

/**
 * WebView for an overlay creative. It starts GONE and becomes VISIBLE on the first show() that loads without error.
 */
public class OISoverlayAdView extends WebView {

	private TouchListener tListener;
	private OISwebViewClient client;
	public interface TouchListener {
		void onTouch();
	}
	
	@SuppressWarnings("deprecation")
	public OISoverlayAdView(Context context) {
		super(context);
		
		init();
	}
	
	public void setTouchListener(TouchListener tListener) {
		this.tListener = tListener;
	}

	@SuppressWarnings("deprecation")
	private void init() {
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setBackgroundColor(0x00000000);
		this.setBackgroundDrawable(null);
		
		try{
			// Invoked by reflection so that a missing setLayerType method ends in the empty catch
			// instead of failing init.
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
		settings.setLoadWithOverviewMode(false);
		settings.setUseWideViewPort(false);
		
		client = new OISwebViewClient();
		this.setWebViewClient(client);
		
		this.setClickable(true);
		this.setVisibility(View.GONE);
	}
	
	public void show(String data, String type, String format) {
		String src = data;
		// Data that parses as a URI stays a URL for an img tag. If parsing throws, the data is
		// wrapped as markup instead, inside a script block when the format starts with
		// application/x-javascript.
		if(type.equals("StaticResource")) {
			try {
				new URI(data).toString();
						
				//check url
				src = data;
				
			} catch (Exception e) {
				//set html
				if (!format.startsWith("application/x-javascript")) {
					src = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">"+data+"</body></html>";
				} else {
					src = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" +
						"<script type='text/javascript'>"+data+"</script></body></html>";
				}
				
				// The wrapped page then takes the HTMLResource branch below.
				type = "HTMLResource";
			}
		}
		
		try {
			// An unknown type loads nothing but still makes the view visible.
			if(type.equals("StaticResource")) {
				this.loadDataWithBaseURL("", "<html><body style=\"margin:0px; padding:0px;\">" +
						"<img src=\"" + OIShttp.setPlaceholder(src) + "\"  style=\"width:100%; height:100%;\"></body></html>", "text/html", "utf-8", "");
				
			} else if(type.equals("HTMLResource")) {
				this.loadDataWithBaseURL("", src, "text/html", "utf-8", "");
					
			} else if(type.equals("IFrameResource")) {
				this.loadUrl(OIShttp.setPlaceholder(src));
			}
		} catch (Exception e) {
			this.setVisibility(View.GONE);
			return;
		}
		
		this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Scales the creative by the smaller of two ratios: one fits its height into a fifth of the
	 * display, the other fits its width into the display width. E.g. a 1080x1920 display with a
	 * 320x50 creative gives maxHeight 384 and ratios 7.68 and 3.375. The smaller, 3.375, gives
	 * 1080x169, leftMargin 0 and topMargin 1920-169=1751. Any position other than "top" pins the
	 * view to the bottom.
	 */
	public void placeTo(int displayWidth, int displayHeight, int displayCreativeWidth, int displayCreativeHeight, String position) {
		//zoom default
		int maxHeight = (int)Math.round(displayHeight / 5.0);
		
		double ratioNormal = maxHeight / (double)displayCreativeHeight;
		double ratioResponsive = displayWidth / (double)displayCreativeWidth;
		
		double ratio = (ratioNormal < ratioResponsive ? ratioNormal : ratioResponsive);
		
		int creativeWidth = (int)Math.round(displayCreativeWidth * ratio);
		int creativeHeight = (int)Math.round(displayCreativeHeight * ratio);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(creativeWidth, creativeHeight);
		
		param.leftMargin = (int)Math.round((displayWidth - creativeWidth) / 2.0);
		
		param.topMargin = displayHeight - creativeHeight;
		if(position.equals("top")) {
			param.topMargin = 0;
		}
		
		this.setLayoutParams(param);
	}
	
	/**
	 * Every event is consumed without calling super, so the page gets no touches; only a finger
	 * lift reaches the listener.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
        case MotionEvent.ACTION_UP:
        	if(tListener != null){
        		tListener.onTouch();
        	}
        	break;
        }
        return true;
    }
    
    /**
     * Consumes every key press, Back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
    
}
