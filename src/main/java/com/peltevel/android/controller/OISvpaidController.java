/*
 * Connects an ad model to a WebView-based ad view for VPAID and MRAID creatives. The constructor
 * registers two listeners on the model. One carries the model's init, skip and stop requests. The
 * other receives callbacks from the JavaScript interface object attached to the view. initVpaid
 * stores the view and loads a page that holds display globals and the bundled scripts, so it must
 * run before anything else that uses that view. Interface callbacks do one of three things: fire
 * trackers on the current ad, cache values the creative reports in this controller's fields, or
 * post JavaScript calls and view changes to the view's thread. endAd tears the view down and
 * resets the current ad to the slot.
 */
package com.peltevel.android.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OISdownload;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.view.OISvpaidAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Controls VPAID creative & model interface
 */
public class OISvpaidController {

	private OISmodel model;
	/**
	 * Set only by initVpaid; skip, stop, endAd, destroyView and every callback that posts work use
	 * it, so they rely on initVpaid having run first.
	 */
	private OISvpaidAdView view;
	/** ad specific config */
	private  boolean adLinear = false, adExpanded = false, adSkippableState = false;
	/**
	 * Values reported back by the creative; desiredBitrate is fixed and handed to the page as a
	 * global, while adDuration and adRemainingTime together drive progress reports.
	 */
	private int adWidth, adHeight, adRemainingTime = 0, adDuration = 0, desiredBitrate = 300;
	/**
	 * True when the device reports a telephony radio; passed to the page as the isPhone global.
	 */
	private boolean isPhone = false;
	
	public OISvpaidController(OISmodel model) {
		this.model = model;
		setVpaidListener();
		setVpaidInterfaceListener();
		// TEST PHONE
		try {
			// Any failure here, including a null service, is caught below and leaves isPhone
			// false.
			TelephonyManager manager = (TelephonyManager)OISmodel.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) isPhone = true;
		} catch(Exception e) { isPhone = false; }
	}
	
	private void setVpaidListener() {
		// Routes the model's lifecycle requests to the private methods below.
		model.setVpaidListener(new OISmodel.VpaidListener() {
			public void onInitVpaid(OISvpaidAdView view) {
				initVpaid(view);
			}
			public void onSkipVpaid() {
				skipVpaid();
			}
			public void onStopVpaid() {
				stopVpaid();
			}
		});
	}
	
	/**
	 * Load VPAID creative into view
	 * 
	 * @param view
	 */
	private void initVpaid(OISvpaidAdView view) {
		this.view = view;
		// ATTACH VPAID INTERFACE
		this.view.addJavascriptInterface(new OISvpaidInterface(model), "OISvpaidInterface");
		// JAVASCRIPT
		if (model.getCurrentAd().getCreativeType().equals("application/x-javascript")) {
			// JavaScript creatives: the resource is either a script address or inline script code.
			String adResource = model.getCurrentAd().getResource();
			boolean isURL = false;
			// isURL becomes true only if the URI constructor accepts the string; inline code
			// containing spaces, for example "function f() {}", throws and is embedded as code
			// instead.
			try { new URI(adResource).toString(); isURL = true; } catch(Exception e) {}
			// MRAID WRAPPER OBJECT
			String mraid = model.getCurrentAd().getAdType().equals("mraid") ? mraidWrapperJS() : "";
			// ESSENTIAL VPAID VARS + VPAID INTERFACE OBJECT
			String js = "<script type='text/javascript' language='javascript'>\n"
					+ "var displayWidth = " +String.valueOf(model.getAdViewWidth())+ ";\n"
					+ "var displayHeight = " +String.valueOf(model.getAdViewHeight())+ ";\n"
					+ "var viewMode = \"" +(!model.getAdFullscreen() ? "normal" : "fullscreen")+ "\";\n"
					+ "var isPhone = " +String.valueOf(this.isPhone)+ ";\n"
					+ "var desiredBitrate = " +String.valueOf(this.desiredBitrate)+ ";\n"
					+ "var SCvpaidInstance; // must be global\n\n"
					+ mraid + "\n" + vpaidInterfaceJS()
					+ "\n</script>\n";
			// WRAP IN HTML AND INJECT CUSTOM JAVASCRIPT
			String html = isURL ? 
					  "<html><head>"
					+ "<script type='text/javascript' src='" +adResource+ "'></script>"
					+ js 
					+ "</head><body  style=\"margin: 0px; padding: 0px;\" onLoad='SCvpaid()'></body></html>"  :
					  "<html><head>"
					+ js 
					+ "\n" +(adResource.indexOf("<script") < 0 ? "<script type='text/javascript'>" +adResource+ "</script>" : adResource)
					+ "</head><body  style=\"margin: 0px; padding: 0px;\" onLoad='SCvpaid()'></body></html>";
			// The ad's HTTP base lets relative paths resolve; in both layouts the head scripts run
			// before the body's onLoad calls SCvpaid(), so the globals exist by then.
			view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), html, "text/html", "UTF-8", null);
		}
		// HTML
		else {
			// HTML creatives: the resource is a page address or markup; the globals are built
			// without a script tag because they may also be run through a javascript: URL.
			String adResource = model.getCurrentAd().getResource();
			// MRAID WRAPPER OBJECT
			String mraid = model.getCurrentAd().getAdType().equals("mraid") ? mraidWrapperJS() : "";
			// ESSENTIAL VPAID VARS + VPAID INTERFACE OBJECT
			String js = "var displayWidth = " +String.valueOf(model.getAdViewWidth())+ ";\n"
					+ "var displayHeight = " +String.valueOf(model.getAdViewHeight())+ ";\n"
					+ "var viewMode = \"" +(!model.getAdFullscreen() ? "normal" : "fullscreen")+ "\";\n"
					+ "var isPhone = " +String.valueOf(this.isPhone)+ ";\n"
					+ "var desiredBitrate = " +String.valueOf(this.desiredBitrate)+ ";\n"
					+ "var SCvpaidInstance; // must be global\n\n"
					+ mraid + "\n" + vpaidInterfaceJS();
			// Markup that the URI constructor rejects falls into the catch and is injected inline;
			// anything it accepts is loaded as an address.
			try {
				new URI(adResource).toString();
			} catch(Exception e) {
				// HTML MARKUP: INJECT JAVASCRIPT BEFORE </head> AND START MRAID AT </body>
				String script = "<script type='text/javascript' language='javascript'>\n" + js + "\n</script>\n";
				// If the markup lacks </head> or </body>, replace leaves it unchanged and that
				// injection does not happen.
				String html = adResource.replace("</head>", script + "</head>")
						.replace("</body>", "<script>SCmraid();</script></body>");
				view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), html, "text/html", "UTF-8", null);
				// Returning keeps the address path below from also running.
				return;
			}
			// HTML URL
			// The script and the MRAID start go into the ad's page once it has loaded
			view.loadUrl(adResource);
			// Order inside matters: the first load defines the globals and bundled scripts,
			// including SCmraid when the ad type is mraid, before the second load calls it.
			view.runWhenLoaded(new Runnable() {
				public void run() {
					view.loadUrl("javascript:" + js);
					view.loadUrl("javascript:SCmraid();");
				}
			});
		}
	}
	
	/**
	 * Tell current vpaid creative to skip the ad, if it is skippable
	 */
	private void skipVpaid() {
		// Skip requests are dropped unless the creative last reported skippable true through
		// updateAdSkippableState.
		if (this.adSkippableState) view.loadUrl("javascript:SCvpaidInstance.skipAd();");
	}
	
	/**
	 * Tell current vpaid creative to stop the ad
	 */
	private void stopVpaid() {
		// Unlike skip, stop is sent regardless of any reported state.
		view.loadUrl("javascript:SCvpaidInstance.stopAd();");
	}

	/**
	 * Load VPAID interface JS
	 * @return String
	 */
	private String vpaidInterfaceJS() {
		try {
			StringBuffer buf=new StringBuffer();
			// Reads a script stored as a classpath resource next to OISvpaidInterface, adding a
			// newline after each line; any failure, including a missing resource, returns an empty
			// string, so the page still loads without it.
			InputStream js=OISvpaidInterface.class.getResourceAsStream("OISvpaidInterface.js");
			BufferedReader in=new BufferedReader(new InputStreamReader(js));
			try {
				String str;
				while ((str=in.readLine()) != null) buf.append(str+ "\n");
			} finally { in.close(); }
			return buf.toString();
		} catch(Exception e) { e.printStackTrace(); return ""; }
	}
	
	/**
	 * Load MRAID wrapper JS
	 * @return String
	 */
	private String mraidWrapperJS() {
		try {
			StringBuffer buf=new StringBuffer();
			// Same read as vpaidInterfaceJS, for the MRAID wrapper; only called when the ad type
			// is mraid.
			InputStream js=OISvpaidInterface.class.getResourceAsStream("OISmraidWrapper.js");
			BufferedReader in=new BufferedReader(new InputStreamReader(js));
			try {
				String str;
				while ((str=in.readLine()) != null) buf.append(str+ "\n");
			} finally { in.close(); }
			return buf.toString();
		} catch(Exception e) { e.printStackTrace(); return ""; }
	}
	
	//
	// VPAID INTERFACE LISTENER
	//

	/**
	 * Respond to interface callbacks
	 */
	private void setVpaidInterfaceListener() {
		model.setVpaidInterfaceListener(new OISmodel.VpaidInterfaceListener() {
			public void onStartAd() {
				// Each creative event below maps to one tracker name on the current ad.
				model.getCurrentAd().callTracker("creativeView");
			}
			public void onStopAd() {
				endAd();
			}
			public void onSkipAd() {
				model.getCurrentAd().callTracker("skip");
				// The skip tracker fires before teardown, while the current ad is still set.
				endAd();
			}
			public void onAdLoaded() {
				// View work is posted to the view's thread; the content and linear refresh calls
				// run before startAd in the same runnable.
				view.post(new Runnable() { public void run() {
					view.setVisibility(View.VISIBLE);
					// SETUP AD
					view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
					view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
					// START AD
					view.loadUrl("javascript:SCvpaidInstance.startAd();");
				}});
			}
			public void onAdLinearChange() {
				view.post(new Runnable() { public void run() {
					view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
					view.loadUrl("javascript:SCvpaidInstance.updateAdLinear();");
				}});
			}
			public void onAdSizeChange() {
				view.post(new Runnable() { public void run() {
					view.loadUrl("javascript:SCvpaidInstance.updateAdHeight();");
					view.loadUrl("javascript:SCvpaidInstance.updateAdWidth();");
				}});
			}
			public void onAdExpandedChange() {
				view.post(new Runnable() { public void run() {
					view.loadUrl("javascript:SCvpaidInstance.updateContentVidState();");
					view.loadUrl("javascript:SCvpaidInstance.updateAdExpanded();");
				}});
				// Fires on every expanded change, in either direction, outside the posted work.
				model.getCurrentAd().callTracker("expand");
			}
			public void onAdSkippableStateChange() {
				view.post(new Runnable() { public void run() {
					view.loadUrl("javascript:SCvpaidInstance.updateAdSkippableState();");
				}});
			}
			public void onAdDurationChange() {
				view.post(new Runnable() { public void run() {
					view.loadUrl("javascript:SCvpaidInstance.updateAdDuration();");
					view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
				}});
			}
			public void onAdRemainingTimeChange() {
				view.post(new Runnable() { public void run() {
					view.loadUrl("javascript:SCvpaidInstance.updateAdRemainingTime();");
				}});
			}
			public void onAdImpression() {
				model.getCurrentAd().callTracker("impression");
			}
			public void onAdClickThru(final String url, final String id, final boolean playerHandles) {
				// The click tracker always fires; the app opens the url itself only when
				// playerHandles is true, otherwise nothing is opened here.
				model.getCurrentAd().callTracker("click");
				if (playerHandles) view.post(new Runnable() { public void run() {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					OISmodel.getContext().startActivity(i);
				}});
			}
			public void onAdInteraction(String s) {
				// Only strings containing MRAID_ are handled; other interactions are ignored.
				if (s.indexOf("MRAID_") >= 0) handleMraidInteraction(s);
			}
			
			private void handleMraidInteraction(String packedParams) {
				// Expects "FUNC?key=value&..."; the text before the first '?' picks the action,
				// e.g. "MRAID_CALENDAR?summary=Hi" gives func MRAID_CALENDAR.
				String func = packedParams.substring(0, packedParams.indexOf("?"));
				String query = packedParams.substring(packedParams.indexOf("?")+1);
				// A placeholder http prefix lets Uri decode the query; absent keys return null.
				Uri uri = Uri.parse("http://mraid.to/?" + query);
				String url = uri.getQueryParameter("url");
				String description = uri.getQueryParameter("description");
				String location = uri.getQueryParameter("location");
				String summary = uri.getQueryParameter("summary");
				String start = uri.getQueryParameter("start");
				String end = uri.getQueryParameter("end");
				String status = uri.getQueryParameter("status");
				
				// Date-time format 'yyyy-mm-ddThh:mm:ss±hh:mm'
				Locale locale = Locale.getDefault();
				SimpleDateFormat startFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
				SimpleDateFormat endFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
				String s = "";
				String e = "";
				// Both default to the current time and are replaced only by a successful parse.
				Date startDate = new Date();
				Date endDate = new Date();
				
				// Drop the colon of the timezone offset so that 'Z' can parse it
				try {
					if (start != null) {
						int startColon = start.lastIndexOf(":");
						// lastIndexOf finds the offset's colon, so an offset "+02:00" becomes
						// "+0200", which the Z pattern accepts; one exception skips every
						// remaining parse, so a bad start also leaves end at its default.
						s = start.substring(0, startColon) + start.substring(startColon+1, startColon+3);
						startDate = startFormat.parse(s);
					}
					if (end != null) {
						int endColon = end.lastIndexOf(":");
						e = end.substring(0, endColon) + end.substring(endColon+1, endColon+3);
						endDate = endFormat.parse(e);
					}
				} catch (Exception e1) {
					OISlog.e(e1.getLocalizedMessage());
				}
				
				// Downloads url through OISdownload, with a horizontal progress dialog ranging 0
				// to 100.
				if(func.equals("MRAID_STORE_PICTURE")) {
					ProgressDialog mProgressDialog = new ProgressDialog(OISmodel.getContext());
			        mProgressDialog.setIndeterminate(false);
			        mProgressDialog.setMax(100);
			        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					new OISdownload(mProgressDialog).execute(url);
				} else if(func.equals("MRAID_CALENDAR")) {
					// Calendar insert with the event item type; each extra is added only when its
					// value is present.
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					if(summary != null) {
						intent.putExtra("title", summary);
					}
					  
					if(description != null) {
						intent.putExtra("description", description);
					}
					  
					if(location != null) {
						intent.putExtra("eventLocation", location);
					}
					  
					if (start != null) {
						// Milliseconds of the parsed date, or of the current time if parsing
						// failed.
						intent.putExtra("beginTime", startDate.getTime());
					}
					if (end != null) {
						intent.putExtra("endTime", endDate.getTime());
					}
					  
					// A status other than tentative or confirmed adds no eventStatus.
					if (status != null && status.equals("tentative")) {
						intent.putExtra("eventStatus", CalendarContract.Events.STATUS_TENTATIVE);
					}
					if (status != null && status.equals("confirmed")) {
						intent.putExtra("eventStatus", CalendarContract.Events.STATUS_CONFIRMED);
					}
					OISmodel.getContext().startActivity(intent);
				} else if(func.equals("MRAID_PLAY_VIDEO")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					OISmodel.getContext().startActivity(i);
				}
			}
			// Volume changes are ignored.
			public void onAdVolumeChange() {}
			public void onAdVideoStart() {
				model.getCurrentAd().callTracker("start");
			}
			public void onAdVideoFirstQuartile() {
				model.getCurrentAd().callTracker("firstQuartile");
			}
			public void onAdVideoMidpoint() {
				model.getCurrentAd().callTracker("midpoint");
			}
			public void onAdVideoThirdQuartile() {
				model.getCurrentAd().callTracker("thirdQuartile");
			}
			public void onAdVideoComplete() {
				model.getCurrentAd().callTracker("complete");
			}
			public void onAdUserAcceptInvitation() {
				model.getCurrentAd().callTracker("acceptInvitation");
			}
			public void onAdUserMinimize() {
				// A user minimize is reported under the collapse tracker.
				model.getCurrentAd().callTracker("collapse");
			}
			public void onAdUserClose() {
				model.getCurrentAd().callTracker("close");
			}
			public void onAdPaused() {
				model.getCurrentAd().callTracker("pause");
			}
			public void onAdPlaying() {
				// Playing after a pause is reported under the resume tracker.
				model.getCurrentAd().callTracker("resume");
			}
			public void onAdError(String s) {
				OISlog.e("VPAID onAdError " +s);
				model.getCurrentAd().callTracker("error");
				// The error tracker fires before endAd resets the current ad.
				endAd();
			}
			public void onAdLog(String s) {
				OISlog.d("VPAID onAdLog " +s);
			}
			public void updateAdLinear(boolean b) {
				adLinear = b;
			}
			public void updateAdWidth(int i) {
				adWidth = i;
			}
			public void updateAdHeight(int i) {
				adHeight = i;
			}
			public void updateAdExpanded(boolean b) {
				adExpanded = b;
				// Only mraid ads change layout: expanding turns the background white and calls
				// placeTo(5000, 5000, 0, 0, true), while collapsing restores a transparent
				// background at the ad view size.
				if (model.getCurrentAd().getAdType().equals("mraid")) {
					if (adExpanded) view.post(new Runnable() { public void run() {
						if (model.getVpaidView() != null) {
							model.getVpaidView().setBackgroundColor(Color.WHITE);
							model.getVpaidView().placeTo(5000, 5000, 0, 0, true);
						}
					}});
					else view.post(new Runnable() { public void run() {
						if (model.getVpaidView() != null) {
							model.getVpaidView().setBackgroundColor(Color.TRANSPARENT);
							model.getVpaidView().placeTo(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0, false);
						}
					}});
				}
			}
			public void updateAdSkippableState(boolean b) {
				adSkippableState = b;
			}
			public void updateAdRemainingTime(int i) {
				adRemainingTime = i;
				// Copied into finals for the posted runnable; progress is sent only when both are
				// positive, e.g. duration 30 and remaining 12 give updateProgress(30, 18, 100).
				final int duration = adDuration, remaining = adRemainingTime;
				if (duration > 0 && remaining > 0 && model.getResponseListener() != null) view.post(new Runnable() { public void run() {
					model.getResponseListener().updateProgress(duration, duration-remaining, 100);
				}});
			}
			public void updateAdDuration(int i) {
				adDuration = i;
			}
			public void setContentVidPlay() {
				// Content pause and resume requested by the creative go to the response listener
				// on the view's thread, and are skipped when there is no listener.
				if (model.getResponseListener() != null) view.post(new Runnable() {
					public void run() {
						model.getResponseListener().pauseContent(false);
					}
				});
			}
			public void setContentVidPause() {
				if (model.getResponseListener() != null) view.post(new Runnable() {
					public void run() {
						model.getResponseListener().pauseContent(true);
					}
				});
			}
		});
	}
	
	/**
	 * Trash resources & return to initial (un-selected) ad
	 */
	private void endAd() {
		// destroyView posts first, so on the same queue the view is hidden and destroyed before
		// the current ad is reset to the slot.
		destroyView();
		view.post(new Runnable() { public void run() {
			model.setCurrentAd(model.getCurrentAdSlot());
		}});
	}
	
	/**
	 * Hide and destroy view, do this on the UI thread
	 */
	public void destroyView() {
		// Acts on the model's current vpaid view, which may differ from this.view; posting through
		// this.view still requires initVpaid to have run.
		view.post(new Runnable() {
			public void run() {
				if (model.getVpaidView() != null) {
					model.getVpaidView().setVisibility(View.GONE);
					model.getVpaidView().destroy();
				}
			}
		});
	}
	
}
