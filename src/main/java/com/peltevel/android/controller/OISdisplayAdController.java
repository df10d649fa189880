package com.peltevel.android.controller;

import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.view.OISdisplayAdView;

import java.util.Locale;

/**
 * Controller of a display ad place: load(url) asks the ad server, and an answer that is not VAST
 * (HTML, script, text) is shown as it came in the display view until onHideDisplayAd(). An MRAID
 * answer plays in the VPAID view. The host is told through its ResponseListener.
 */
public class OISdisplayAdController implements OISmodel.DisplayAdListener {

	public interface ResponseListener {
		/** Size the ad takes for a creative of this size: {width, height}. */
		public int[] updateDimensions(int width, int height);
		/** True when the host opened the click-through itself. */
		public boolean handleClickThru(String url);
		public void willShowAd();
		public void didFailLoad();
	}

	private final OISmodel model;

	public OISdisplayAdController(OISmodel model, ResponseListener listener) {
		this.model = model;
		model.darListener = listener;
		model.setDisplayAdListener(this);
		new OISvpaidController(model);
	}

	/** Asks the ad server at url (macros are filled in) for the ad to show. */
	public void load(String url) {
		removeView();
		model.getConfig().clearPrerolls();
		model.getConfig().addPreroll(new String[] { url });
		model.setCurrentAdSlot("preroll");
	}

	@Override
	public void onInitDisplayAd(OISdisplayAdView displayAdView) {
		String resource = model.getCurrentAd().getResource();
		String html = resource.toLowerCase(Locale.ENGLISH).contains("<html") ? resource
				: "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
				+ "<body style=\"margin: 0px; padding: 0px;\">" + resource + "</body></html>";
		displayAdView.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), html, "text/html", "utf-8", null);
		displayAdView.setVisibility(View.VISIBLE);
	}

	/** Takes the shown ad away; the place then shows the next ad asked for, if any. */
	@Override
	public void onHideDisplayAd() {
		if (removeView()) {
			model.setCurrentAd(model.getCurrentAdSlot());
		}
	}

	private boolean removeView() {
		OISdisplayAdView view = model.getDisplayAdView();
		if (view == null || view.getParent() == null) {
			return false;
		}
		view.close();
		model.getAdHolder().removeView(view);
		view.destroy();
		return true;
	}
}
