// Player side of a VPAID 2.0 creative. The page defines displayWidth, displayHeight, viewMode,
// isPhone, desiredBitrate and the global SCvpaidInstance; window.OISvpaidInterface is the Java
// bridge (OISvpaidInterface.java). SCvpaid() starts the creative returned by getVPAIDAd().

function SCnumber(value) {
	value = Math.round(Number(value));
	return isNaN(value) ? -1 : value;
}

// What OISvpaidController calls: SCvpaidInstance.startAd(), .resizeAd(...), .updateAdWidth() ...
function SCvpaidWrapper(ad) {
	this.ad = ad;
}

SCvpaidWrapper.prototype = {
	startAd: function() { this.ad.startAd(); },
	stopAd: function() { this.ad.stopAd(); },
	skipAd: function() { this.ad.skipAd(); },
	resizeAd: function(width, height, mode) {
		displayWidth = width;
		displayHeight = height;
		viewMode = mode;
		this.ad.resizeAd(width, height, mode);
	},
	// a linear ad takes the player's place, so the content waits while it runs
	updateContentVidState: function() {
		if (this.ad.getAdLinear()) {
			OISvpaidInterface.setContentVidPause();
		} else {
			OISvpaidInterface.setContentVidPlay();
		}
	},
	updateAdLinear: function() { OISvpaidInterface.updateAdLinear(!!this.ad.getAdLinear()); },
	updateAdWidth: function() { OISvpaidInterface.updateAdWidth(SCnumber(this.ad.getAdWidth ? this.ad.getAdWidth() : displayWidth)); },
	updateAdHeight: function() { OISvpaidInterface.updateAdHeight(SCnumber(this.ad.getAdHeight ? this.ad.getAdHeight() : displayHeight)); },
	updateAdExpanded: function() { OISvpaidInterface.updateAdExpanded(!!this.ad.getAdExpanded()); },
	updateAdSkippableState: function() { OISvpaidInterface.updateAdSkippableState(!!(this.ad.getAdSkippableState && this.ad.getAdSkippableState())); },
	updateAdDuration: function() { OISvpaidInterface.updateAdDuration(SCnumber(this.ad.getAdDuration ? this.ad.getAdDuration() : -1)); },
	updateAdRemainingTime: function() { OISvpaidInterface.updateAdRemainingTime(SCnumber(this.ad.getAdRemainingTime())); }
};

// VPAID event -> bridge call
var SCvpaidEvents = {
	AdLoaded: function() { OISvpaidInterface.onAdLoaded(); },
	AdStarted: function() { OISvpaidInterface.onStartAd(); },
	AdStopped: function() { OISvpaidInterface.onStopAd(); },
	AdSkipped: function() { OISvpaidInterface.onSkipAd(); },
	AdLinearChange: function() { SCvpaidInstance.updateContentVidState(); SCvpaidInstance.updateAdLinear(); },
	AdSizeChange: function() { OISvpaidInterface.onAdSizeChange(); },
	AdExpandedChange: function() { OISvpaidInterface.onAdExpandedChange(); },
	AdSkippableStateChange: function() { OISvpaidInterface.onAdSkippableStateChange(); },
	AdDurationChange: function() { OISvpaidInterface.onAdDurationChange(); },
	AdRemainingTimeChange: function() { OISvpaidInterface.onAdRemainingTimeChange(); },
	AdVolumeChange: function() { OISvpaidInterface.onAdVolumeChange(); },
	AdImpression: function() { OISvpaidInterface.onAdImpression(); },
	AdVideoStart: function() { OISvpaidInterface.onAdVideoStart(); },
	AdVideoFirstQuartile: function() { OISvpaidInterface.onAdVideoFirstQuartile(); },
	AdVideoMidpoint: function() { OISvpaidInterface.onAdVideoMidpoint(); },
	AdVideoThirdQuartile: function() { OISvpaidInterface.onAdVideoThirdQuartile(); },
	AdVideoComplete: function() { OISvpaidInterface.onAdVideoComplete(); },
	AdClickThru: function(url, id, playerHandles) { OISvpaidInterface.onAdClickThru(url || "", id || "", !!playerHandles); },
	AdInteraction: function(id) { OISvpaidInterface.onAdInteraction(String(id || "")); },
	AdUserAcceptInvitation: function() { OISvpaidInterface.onAdUserAcceptInvitation(); },
	AdUserMinimize: function() { OISvpaidInterface.onAdUserMinimize(); },
	AdUserClose: function() { OISvpaidInterface.onAdUserClose(); },
	AdPaused: function() { OISvpaidInterface.onAdPaused(); },
	AdPlaying: function() { OISvpaidInterface.onAdPlaying(); },
	AdLog: function(message) { OISvpaidInterface.onAdLog(String(message)); },
	AdError: function(message) { OISvpaidInterface.onAdError(String(message)); }
};

// Subscribes the bridge to the ad's events and initialises it in a slot filling the page.
function SCvpaidStart(ad, creativeData) {
	SCvpaidInstance = new SCvpaidWrapper(ad);
	for (var name in SCvpaidEvents) {
		ad.subscribe(SCvpaidEvents[name], name, SCvpaidInstance);
	}
	var slot = document.createElement("div");
	slot.style.cssText = "position: absolute; left: 0px; top: 0px; width: 100%; height: 100%;";
	var videoSlot = document.createElement("video");
	videoSlot.style.cssText = "width: 100%; height: 100%;";
	slot.appendChild(videoSlot);
	document.body.appendChild(slot);
	try {
		ad.handshakeVersion("2.0");
		ad.initAd(displayWidth, displayHeight, viewMode, desiredBitrate, creativeData,
			{ slot: slot, videoSlot: videoSlot, videoSlotCanAutoPlay: true });
	} catch (e) {
		OISvpaidInterface.onAdError("initAd failed: " + e);
	}
}

function SCvpaid() {
	if (typeof getVPAIDAd != "function") {
		OISvpaidInterface.onAdError("no getVPAIDAd() in the creative");
		return;
	}
	SCvpaidStart(getVPAIDAd(), { AdParameters: "" });
}
