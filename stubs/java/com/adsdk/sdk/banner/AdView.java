/*
 * Stand-in for com.adsdk.sdk.banner.AdView of the AdSdk ad library (not on Maven Central): the
 * banner of the list screens. It is a plain 50 dp bar labelled "Advertisement"; a tap on it
 * counts as an ad click for its listener. Its configuration is checked like AdManager's.
 */
package com.adsdk.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdListener;

public class AdView extends FrameLayout {

	private AdListener adListener;

	public AdView(Context context, String requestURL, String publisherId, boolean includeLocation, boolean animation) {
		super(context);
		if (requestURL == null || requestURL.length() == 0) {
			throw new IllegalArgumentException("Request URL cannot be null or empty");
		}
		if (publisherId == null || publisherId.length() == 0) {
			throw new IllegalArgumentException("Publisher id cannot be null or empty");
		}
		int height = Math.round(50 * context.getResources().getDisplayMetrics().density);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		setBackgroundColor(0xffeeeeee);
		TextView label = new TextView(context);
		label.setText("Advertisement");
		label.setTextColor(Color.DKGRAY);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adListener != null) {
					adListener.adClicked();
				}
			}
		});
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void release() {
		adListener = null;
		removeAllViews();
	}
}
