/*
 * Receives calls from JavaScript in the ad page and hands each one to whatever
 * VpaidInterfaceListener the model holds at that moment. Every method has the same shape: fetch
 * the listener from the model and, if it is non-null, call its method of the same name with the
 * same arguments. With no listener, the event is dropped silently. The on... methods report events
 * of the creative, and the update... methods carry a new value of one ad property. Apart from the
 * model, no state is kept.
 */
package com.peltevel.android.model;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript bridge of the VPAID/MRAID view: OISvpaidController adds it to the page as
 * window.OISvpaidInterface, and OISvpaidInterface.js calls it for each event of the creative. Each
 * call goes on to the model's VpaidInterfaceListener of the moment (JavaBridge thread). The scripts
 * OISvpaidInterface.js, OISmraidWrapper.js and OISimageScaler.js are resources beside this class.
 */
public class OISvpaidInterface {

    /**
     * Only the listener is read from the model, and it is read afresh on each call.
     */
    private final OISmodel model;

    public OISvpaidInterface(OISmodel model) {
        this.model = model;
    }

    /**
     * Not cached, so a listener the model swaps in or clears takes effect from the next event the
     * page sends.
     */
    private OISmodel.VpaidInterfaceListener listener() {
        return model.getVpaidInterfaceListener();
    }

    @JavascriptInterface
    public void onAdLoaded() {
        if (listener() != null) listener().onAdLoaded();
    }

    @JavascriptInterface
    public void onAdError(String message) {
        // The message text is passed on exactly as the page sent it, and it may be null.
        if (listener() != null) listener().onAdError(message);
    }

    @JavascriptInterface
    public void onAdImpression() {
        if (listener() != null) listener().onAdImpression();
    }

    @JavascriptInterface
    public void onStartAd() {
        if (listener() != null) listener().onStartAd();
    }

    @JavascriptInterface
    public void onStopAd() {
        if (listener() != null) listener().onStopAd();
    }

    @JavascriptInterface
    public void onAdVolumeChange() {
        if (listener() != null) listener().onAdVolumeChange();
    }

    @JavascriptInterface
    public void onAdVideoFirstQuartile() {
        if (listener() != null) listener().onAdVideoFirstQuartile();
    }

    @JavascriptInterface
    public void onAdVideoMidpoint() {
        if (listener() != null) listener().onAdVideoMidpoint();
    }

    @JavascriptInterface
    public void onAdVideoThirdQuartile() {
        if (listener() != null) listener().onAdVideoThirdQuartile();
    }

    @JavascriptInterface
    public void onAdVideoStart() {
        if (listener() != null) listener().onAdVideoStart();
    }

    @JavascriptInterface
    public void onAdVideoComplete() {
        if (listener() != null) listener().onAdVideoComplete();
    }

    @JavascriptInterface
    public void onAdClickThru(String url, String id, boolean playerHandles) {
        // url, id and playerHandles are forwarded unchanged; deciding what to open is left to the
        // listener.
        if (listener() != null) listener().onAdClickThru(url, id, playerHandles);
    }

    @JavascriptInterface
    public void onAdInteraction(String id) {
        if (listener() != null) listener().onAdInteraction(id);
    }

    @JavascriptInterface
    public void onAdExpandedChange() {
        if (listener() != null) listener().onAdExpandedChange();
    }

    @JavascriptInterface
    public void onAdUserAcceptInvitation() {
        if (listener() != null) listener().onAdUserAcceptInvitation();
    }

    @JavascriptInterface
    public void onAdUserClose() {
        if (listener() != null) listener().onAdUserClose();
    }

    @JavascriptInterface
    public void onAdUserMinimize() {
        if (listener() != null) listener().onAdUserMinimize();
    }

    @JavascriptInterface
    public void onAdSkippableStateChange() {
        if (listener() != null) listener().onAdSkippableStateChange();
    }

    @JavascriptInterface
    public void onAdSizeChange() {
        if (listener() != null) listener().onAdSizeChange();
    }

    @JavascriptInterface
    public void onAdDurationChange() {
        if (listener() != null) listener().onAdDurationChange();
    }

    @JavascriptInterface
    public void onAdRemainingTimeChange() {
        if (listener() != null) listener().onAdRemainingTimeChange();
    }

    /**
     * The update... methods carry the value the page reports for one property, here whether the ad
     * can be skipped.
     */
    @JavascriptInterface
    public void updateAdSkippableState(boolean value) {
        if (listener() != null) listener().updateAdSkippableState(value);
    }

    @JavascriptInterface
    public void updateAdLinear(boolean value) {
        if (listener() != null) listener().updateAdLinear(value);
    }

    @JavascriptInterface
    public void updateAdExpanded(boolean value) {
        if (listener() != null) listener().updateAdExpanded(value);
    }

    /**
     * The bridge converts the JavaScript number to an int before this method runs.
     */
    @JavascriptInterface
    public void updateAdWidth(int value) {
        if (listener() != null) listener().updateAdWidth(value);
    }

    @JavascriptInterface
    public void updateAdHeight(int value) {
        if (listener() != null) listener().updateAdHeight(value);
    }

    @JavascriptInterface
    public void updateAdDuration(int value) {
        if (listener() != null) listener().updateAdDuration(value);
    }

    /**
     * Like the other update... calls, this only forwards the value; how it is used is up to the
     * listener.
     */
    @JavascriptInterface
    public void updateAdRemainingTime(int value) {
        if (listener() != null) listener().updateAdRemainingTime(value);
    }

    @JavascriptInterface
    public void setContentVidPlay() {
        // Forwarded with no arguments; the listener decides what to do with the content video.
        if (listener() != null) listener().setContentVidPlay();
    }

    @JavascriptInterface
    public void setContentVidPause() {
        if (listener() != null) listener().setContentVidPause();
    }

    @JavascriptInterface
    public void onSkipAd() {
        if (listener() != null) listener().onSkipAd();
    }

    @JavascriptInterface
    public void onAdLog(String value) {
        // Log text from the page, passed on unchanged.
        if (listener() != null) listener().onAdLog(value);
    }

    @JavascriptInterface
    public void onAdPlaying() {
        if (listener() != null) listener().onAdPlaying();
    }

    @JavascriptInterface
    public void onAdPaused() {
        // The last of the events; like the others, it is dropped when there is no listener.
        if (listener() != null) listener().onAdPaused();
    }
}
