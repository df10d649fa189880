/*
 * Stand-in for com.adsdk.sdk.AdManager of the AdSdk ad library (not on Maven Central): full
 * screen (interstitial) ads. It checks its configuration like the library (an empty server URL or
 * publisher id is refused with IllegalArgumentException, which the screens catch to hide the ad
 * area). The stand-in ad service has no interstitials: no ad is ever loaded, nothing covers the
 * screen.
 */
package com.adsdk.sdk;

import android.content.Context;

public class AdManager {

	public AdManager(Context context, String requestURL, String publisherId, boolean includeLocation) {
		if (requestURL == null || requestURL.length() == 0) {
			throw new IllegalArgumentException("Request URL cannot be null or empty");
		}
		if (publisherId == null || publisherId.length() == 0) {
			throw new IllegalArgumentException("Publisher id cannot be null or empty");
		}
	}

	public void requestAd() {
		Log.i("AdManager", "no interstitial in the stand-in ad service");
	}

	/** Shows the interstitial if one comes within timeout ms: with the stand-in none comes. */
	public void requestAdAndShow(long timeout) {
		requestAd();
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
	}

	public void release() {
	}
}
