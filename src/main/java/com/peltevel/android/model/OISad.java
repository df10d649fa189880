/*
 * Wraps a single OISvast2 parser as one ad. Markup arrives either as a string or through an HTTP
 * GET; markup that mentions mraid.js is tagged mraid and converted through OISvast2wrapper.toVPAID
 * before parsing. The parsed data is then read back through getters. Every getter except
 * getAdType, getHttpBase and getResponseType first checks the ad type that vast2 reports, and
 * returns an empty string, zero, false, an empty list or null when it does not serve that type.
 * Listeners set here are stored on vast2, so they must be set before parsing for parse errors from
 * parseFromUri to be reported.
 */
package com.peltevel.android.model;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShttp;

import java.util.ArrayList;

public class OISad {

	/**
	 * Directory part of the last URL passed to parseFromUri, ending in a slash; stays empty when
	 * only parseFromString is used.
	 */
	private String httpBase = "";
	/**
	 * Content type of the last accepted HTTP response; stays empty after string parsing or a
	 * rejected response.
	 */
	private String responseType = "";
	/**
	 * Holds all parsed state and both listeners; it is created once per instance, so parsing again
	 * reuses the same parser.
	 */
	private OISvast2 vast2;

    public OISad() {
        vast2 = new OISvast2();
    }

    public void parseFromString(String XMLString, String baseUrl) {
        // A match at index 0 does not count, because the test is > 0; null input skips the check
        // and is still handed to vast2.
        if (XMLString != null && XMLString.indexOf("mraid.js") > 0) {
        	vast2.setAdTypeTo("mraid");
        	XMLString = OISvast2wrapper.toVPAID(XMLString);
        }
        vast2.parseFromString(XMLString, baseUrl);
    }

    public void parseFromUri(String url) {
        httpBase = url.substring(0, url.lastIndexOf("/") + 1);
        OIShttp http = new OIShttp();
        http.setHttpListener(new OIShttp.HttpListener() {
        	@Override
            public void onResponse(String response, String type) {
                // Accepts only HTML, XHTML, XML or JavaScript content types with a body longer
                // than one character; anything else, including a one-character body, is reported
                // as a parse error.
                if ((type.startsWith("text/html") || type.startsWith("application/xhtml") || type.startsWith("text/xml") || type.startsWith("application/xml") || type.startsWith("application/x-javascript") || type.startsWith("application/javascript")) && response.length() > 1) {
                	responseType = type;
                	// The base URL passed on here is empty, not httpBase.
                	parseFromString(response, "");
                } else {
                    // Errors reach the caller only if a parser listener was set beforehand;
                    // otherwise they are dropped without notice.
                    if (vast2.getParserListener() != null) {
                    	vast2.getParserListener().onParseError();
                    }
                }
            }
            @Override
            public void onError(String error) {
                if (vast2.getParserListener() != null) {
                	vast2.getParserListener().onParseError();
                }
            }
        });
        http.get(url);
    }

    //interface stuff
    public void setParserListener(OISvast2.ParserListener callback) {
    	vast2.setParserListener(callback);
    }

    public void setTrackingListener(OIS.TrackingListener callback) {
    	vast2.setTrackingListener(callback);
    }

    //getter and setter
    public String getHttpBase() {
        return httpBase;
    }

    public String getMediaFile() {
        // Media file, click-through, sizes, trackers and reminder are served only for vast2 and
        // vpaid ads.
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getMediaFile();
        }
        return "";
    }

    public String getMediaType() {
        // Media type, resource, resource type, creative type and the scaling flags also serve
        // mraid and display ads.
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid") || vast2.getAdType().equals("mraid") || vast2.getAdType().equals("display")) {
            return vast2.getMediaType();
        }
        return "";
    }

    public String getClickThrough() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getClickThrough();
        }
        return "";
    }

    public String getResource() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid") || vast2.getAdType().equals("mraid") || vast2.getAdType().equals("display")) {
            return vast2.getResource();
        }
        return "";
    }

    public String getResourceType() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid") || vast2.getAdType().equals("mraid") || vast2.getAdType().equals("display")) {
            return vast2.getResourceType();
        }
        return "";
    }

    public String getCreativeType() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid") || vast2.getAdType().equals("mraid") || vast2.getAdType().equals("display")) {
            return vast2.getCreativeType();
        }
        return "";
    }

    public int getResourceWidth() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getResourceWidth();
        }
        return 0;
    }

    public int getResourceHeight() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getResourceHeight();
        }
        return 0;
    }

    public int getMediaWidth() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getMediaWidth();
        }
        return 0;
    }

    public int getMediaHeight() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getMediaHeight();
        }
        return 0;
    }

    public boolean isMediaScalable() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid") || vast2.getAdType().equals("mraid") || vast2.getAdType().equals("display")) {
            return vast2.isMediaScalable();
        }
        return false;
    }

    public boolean isMediaMaintainAspectRatio() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid") || vast2.getAdType().equals("mraid") || vast2.getAdType().equals("display")) {
            return vast2.isMediaMaintainAspectRatio();
        }
        return false;
    }

    public void callTracker(String eventName) {
        // For any other ad type the call does nothing, so no tracking URLs are fired.
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
        	vast2.callTracker(eventName);
        }
    }

    public void callTrackerAndDelete(String eventName) {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
        	vast2.callTrackerAndDelete(eventName);
        }
    }

    public ArrayList<String> getTracker(String eventName) {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getTracker(eventName);
        }
        // The fallback is a fresh empty list rather than null, so callers can iterate without a
        // check.
        return new ArrayList<String>();
    }

    public String getReminder() {
        if (vast2.getAdType().equals("vast2") || vast2.getAdType().equals("vpaid")) {
            return vast2.getReminder();
        }
        return "";
    }

    public String getAdType() {
        return vast2.getAdType();
    }

    public int getDuration() {
        // Duration and all linear-menu values are served only for vast2, not for vpaid.
        if (vast2.getAdType().equals("vast2")) {
            return vast2.getDuration();
        }
        return 0;
    }

    public ArrayList<OISvast2.SClinearIcon> getLinearMenu() {
        if (vast2.getAdType().equals("vast2")) {
            return vast2.getLinearMenu();
        }
        // Unlike getTracker, the fallback here is null, so callers must check for it;
        // getLinearMenuPosition behaves the same way.
        return null;
    }

    public String getLinearMenuPosition() {
        if (vast2.getAdType().equals("vast2")) {
            return vast2.getLinearMenuPosition();
        }
        return null;
    }

    public int getLinearMenuHeight() {
        if (vast2.getAdType().equals("vast2")) {
            return vast2.getLinearMenuHeight();
        }
        return 0;
    }

    public void setLinearMenuHeight(int height) {
        // Ignored for any ad type other than vast2.
        if (vast2.getAdType().equals("vast2")) {
        	vast2.setLinearMenuHeight(height);
        }
    }

    public long getLinearMenuFadeOutAfter() {
        if (vast2.getAdType().equals("vast2")) {
            return vast2.getLinearMenuFadeOutAfter();
        }
        return 0;
    }

    public long getLinearMenuFadeOutDuration() {
        if (vast2.getAdType().equals("vast2")) {
            return vast2.getLinearMenuFadeOutDuration();
        }
        return 0;
    }

    public int getLinearMenuMaxHeightPercent() {
        if (vast2.getAdType().equals("vast2")) {
            return vast2.getLinearMenuMaxHeightPercent();
        }
        return 0;
    }

	public String getResponseType() {
		return responseType;
	}

}
