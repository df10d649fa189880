// MRAID 2.0 container for an HTML ad shown in the VPAID view: window.mraid for the ad, and
// SCmraid(), which runs the ad through the VPAID bridge of OISvpaidInterface.js (loaded with it).

// The ad seen from the player: the VPAID calls SCvpaidWrapper makes, answered for an MRAID ad.
var SCmraidAd = {
	listeners: {},
	fire: function(event) {
		var listener = this.listeners[event];
		if (listener) {
			listener[0].apply(listener[1], Array.prototype.slice.call(arguments, 1));
		}
	},
	subscribe: function(fn, event, context) { this.listeners[event] = [fn, context]; },
	handshakeVersion: function() { return "2.0"; },
	initAd: function() {
		mraid.setState("default");
		this.fire("AdLoaded");
	},
	startAd: function() {
		this.fire("AdStarted");
		this.fire("AdImpression");
		mraid.fireEvent("viewableChange", true);
	},
	stopAd: function() {
		mraid.setState("hidden");
		this.fire("AdStopped");
	},
	skipAd: function() {
		mraid.setState("hidden");
		this.fire("AdSkipped");
	},
	resizeAd: function(width, height) { mraid.fireEvent("sizeChange", width, height); },
	getAdLinear: function() { return false; },
	getAdExpanded: function() { return mraid.getState() == "expanded"; },
	getAdSkippableState: function() { return true; },
	getAdDuration: function() { return -2; },
	getAdRemainingTime: function() { return -2; }
};

var mraid = {
	state: "loading",
	listeners: {},
	expandProperties: { width: -1, height: -1, useCustomClose: false, isModal: true },
	getVersion: function() { return "2.0"; },
	getState: function() { return this.state; },
	getPlacementType: function() { return "inline"; },
	isViewable: function() { return this.state == "default" || this.state == "expanded"; },
	addEventListener: function(event, fn) {
		(this.listeners[event] = this.listeners[event] || []).push(fn);
	},
	removeEventListener: function(event, fn) {
		var list = this.listeners[event] || [];
		for (var i = list.length - 1; i >= 0; i--) {
			if (!fn || list[i] == fn) {
				list.splice(i, 1);
			}
		}
	},
	fireEvent: function(event) {
		var args = Array.prototype.slice.call(arguments, 1);
		var list = (this.listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args);
		}
	},
	setState: function(state) {
		var first = this.state == "loading";
		this.state = state;
		if (first) {
			this.fireEvent("ready");
		}
		this.fireEvent("stateChange", state);
	},
	open: function(url) { SCmraidAd.fire("AdClickThru", url, "", true); },
	expand: function() {
		this.setState("expanded");
		SCmraidAd.fire("AdExpandedChange");
	},
	close: function() {
		if (this.state == "expanded") {
			this.setState("default");
			SCmraidAd.fire("AdExpandedChange");
		} else {
			SCmraidAd.fire("AdUserClose");
			SCmraidAd.stopAd();
		}
	},
	useCustomClose: function(value) { this.expandProperties.useCustomClose = value; },
	getExpandProperties: function() { return this.expandProperties; },
	setExpandProperties: function(properties) {
		for (var key in properties) {
			this.expandProperties[key] = properties[key];
		}
	},
	getScreenSize: function() { return { width: screen.width, height: screen.height }; },
	getMaxSize: function() { return { width: displayWidth, height: displayHeight }; },
	getDefaultPosition: function() { return { x: 0, y: 0, width: displayWidth, height: displayHeight }; },
	getCurrentPosition: function() { return { x: 0, y: 0, width: window.innerWidth, height: window.innerHeight }; },
	supports: function(feature) {
		return ["calendar", "storePicture", "inlineVideo", "tel", "sms"].indexOf(feature) >= 0;
	},
	// the player carries these out (OISvpaidController): "MRAID_<action>?<query>"
	storePicture: function(url) {
		SCmraidAd.fire("AdInteraction", "MRAID_STORE_PICTURE?url=" + encodeURIComponent(url));
	},
	playVideo: function(url) {
		SCmraidAd.fire("AdInteraction", "MRAID_PLAY_VIDEO?url=" + encodeURIComponent(url));
	},
	createCalendarEvent: function(event) {
		var query = [], keys = ["description", "location", "summary", "start", "end", "status"];
		for (var i = 0; i < keys.length; i++) {
			if (event[keys[i]]) {
				query.push(keys[i] + "=" + encodeURIComponent(event[keys[i]]));
			}
		}
		SCmraidAd.fire("AdInteraction", "MRAID_CALENDAR?" + query.join("&"));
	}
};

function SCmraid() {
	SCvpaidInstance = new SCvpaidWrapper(SCmraidAd);
	for (var name in SCvpaidEvents) {
		SCmraidAd.subscribe(SCvpaidEvents[name], name, SCvpaidInstance);
	}
	SCmraidAd.initAd();
}
