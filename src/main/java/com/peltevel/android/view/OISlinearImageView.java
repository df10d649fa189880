package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * WebView showing a linear image ad (the page built by OISlinearController, scaled by
 * OISimageScaler.js), sized and placed like OISlinearAdView. It starts INVISIBLE.
 */
public class OISlinearImageView extends WebView {

	public interface TouchListener {
		public void onTouch();
	}

	private TouchListener tListener;

	@SuppressLint("SetJavaScriptEnabled")
	public OISlinearImageView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(0x00000000);
		setPadding(0, 0, 0, 0);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadsImagesAutomatically(true);
		setDimensions(0, 0, 0, 0);
		setVisibility(View.INVISIBLE);
	}

	public void setTouchListener(TouchListener tListener) {
		this.tListener = tListener;
	}

	/**
	 * Size width x height with its top left corner at left, top of the holder.
	 */
	public void setDimensions(int width, int height, int left, int top) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		setLayoutParams(params);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are the click-through; the page itself neither scrolls nor follows links.
		if (event.getAction() == MotionEvent.ACTION_UP && tListener != null) {
			tListener.onTouch();
		}
		return true;
	}
}
