/*
 * Stand-in for com.adsdk.sdk.AdListener of the AdSdk ad library (not on Maven Central): what an
 * ad tells the screen showing it.
 */
package com.adsdk.sdk;

public interface AdListener {

	void adClicked();

	void adClosed(Ad ad, boolean completed);

	void adLoadSucceeded(Ad ad);

	void adShown(Ad ad, boolean succeeded);

	void noAdFound();
}
