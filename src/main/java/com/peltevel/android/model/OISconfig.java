/*
 * Holds the ad schedule and display settings for one player: preroll, postroll and overlay ad
 * lists, plus midroll ads registered by absolute time, by percentage of the video or by a
 * repeating interval. Ads are added before playback. initMidrolls then folds the three midroll
 * sources into one map keyed by second and flags every key as pending; the player polls
 * isMidrollAt and consumes a slot with getMidrollAt. The constructor prepares empty ad lists and
 * slot counters, but midrollAt and the merged schedule exist only after initMidrolls has run. The
 * remaining members are plain settings with defaults, and deviceIdSource is static, so it is
 * shared by all instances.
 */
package com.peltevel.android.model;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.utils.OIShelper;
import com.peltevel.android.utils.OIShttp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OISconfig {

    //ads
    private String[] preroll;
    /**
     * Midroll ads keyed by second of playback, filled by the addMidrollAt overloads that take a
     * time string.
     */
    private HashMap<Integer, String[]> midrollAbsolute;
    /**
     * Midroll ads keyed by percent of the video duration; initMidrolls converts these keys to
     * seconds.
     */
    private HashMap<Integer, String[]> midrollRelative;
    private String[] postroll;
    private String[] overlay;
    /**
     * Merged schedule built by initMidrolls, keyed by second; null until that method's first call.
     */
    private HashMap<Integer, String[]> midroll;
    /**
     * Ads repeated every key seconds through the video.
     */
    private HashMap<Integer, String[]> midrollInterval;
    /**
     * Set by initMidrolls; while it is true, a later call builds an empty schedule.
     */
    private boolean midrollInit;
    /**
     * Seconds whose midroll slot is still pending; getMidrollAt removes an entry once its slot is
     * taken.
     */
    private HashMap<Integer, Boolean> midrollAt;

    //ad configuration
    private int overlayDelay = 5;
    private String overlayPosition = "bottom";
    private int maxOverlayDuration = 15;
    private int maxLinearImageDuration = 15;
    private int minDurationForMidroll = 100;
    private String linearBackgroundColor = "#ff000000";
    private boolean linearAutostart = true;
    private boolean showLoadingView = false;

    //countdown config
    private boolean countdownEnabled = false;
    private String countdownBarColor = "#77000000";
    private String countdownBarPosition = "top";
    private boolean countdownProgressEnabled = false;
    private String countdownProgressColor = "#11000000";
    private String countdownText = "[remaining] seconds remaining, [percent] percent played.";
    private String countdownTextAlign = "center";
    private int countdownTextSize = 14;
    private String countdownTextColor = "#ffffffff";

    //sponsor config
    private boolean sponsorEnabled = false;
    private String sponsorBarColor = "#77000000";
    private String sponsorBarPosition = "bottom";
    private String sponsorBarAlign = "right";
    private String sponsorText = "ads by example-ads";
    private int sponsorTextSize = 12;
    private String sponsorTextColor = "#ffffffff";

    //clickthru configuration
    private boolean clickThruAlertEnabled = true;
    private String clickThruAlertTitle = "Advertisement";
    private String clickThruAlertMessage = "Open website?";
    private String clickThruAlertCancelButtonTitle = "No";
    private String clickThruAlertOpenButtonTitle = "Open";
    private boolean openClickThruExternal = false;
    private RelativeLayout clickThruView;
    
    //close button for linear and non linear ads
    private int linearCloseButtonDelay = -1;
    private int nonLinearCloseButtonDelay = 0;
    
    //counter
    private HashMap<String, Integer> maxAdSlots;

    //device id source
    private static OIS.OISdeviceIdSource deviceIdSource = OIS.OISdeviceIdSource.EMEI;

    //constructor
    public OISconfig() {
        // Must run first so the add methods find empty arrays and maps instead of null.
        clearAdCalls();
        resetMaxAdSlots();
    }

    public void resetMaxAdSlots() {
        // Replaces the whole map, so any custom limits are lost; only the three named placements
        // start at 0.
        maxAdSlots = new HashMap<String, Integer>();
        maxAdSlots.put("preroll", 0);
        maxAdSlots.put("midroll", 0);
        maxAdSlots.put("postroll", 0);
    }

    public void clearAdCalls() {
    	clearPrerolls();
    	clearMidrolls();
    	clearPostrolls();
    	clearOverlay();
    }

    public void clearPrerolls() {
        preroll = new String[0];
    }

    public void clearMidrolls() {
        // Only the three source maps are reset; an already built schedule, its pending flags and
        // midrollInit are left as they are.
        midrollAbsolute = new HashMap<Integer, String[]>();
        midrollRelative = new HashMap<Integer, String[]>();
        midrollInterval = new HashMap<Integer, String[]>();
    }

    public void clearMidrollsAt(int sec) {
        // Removes only absolute-time ads at that exact second; percent and interval ads and the
        // built schedule are untouched.
        if (midrollAbsolute.containsKey(sec)) {
            midrollAbsolute.remove(sec);
        }
    }

    public void clearPostrolls() {
        postroll = new String[0];
    }

    public void clearOverlay() {
    	overlay = new String[0];
    }

    public void addPreroll(String[] ads) {
        preroll = OIShelper.mergeArrays(preroll, ads);
    }

    public void addPreroll(String ad, int adLength) {
        // Accepts 1 to 99 copies; other lengths add nothing. Each copy i, counting from 0, is
        // passed with its index to OIShttp.setCounterPlaceholder, e.g. adLength 3 gives copies for
        // 0, 1 and 2, appended after the existing prerolls.
        if (adLength > 0 && adLength < 100) {
            String[] _ad = new String[adLength];
            for (int i=0; i<adLength; i++) {
                _ad[i] = OIShttp.setCounterPlaceholder(ad, i);
            }
            preroll = OIShelper.mergeArrays(preroll, _ad);
        }
    }

    public void addMidrollAt(String[] ads, int percent) {
        // Ads for a percent that is already present are appended to its list; a new percent stores
        // the caller's array itself.
        if (midrollRelative.containsKey(percent)) {
            String[] to = midrollRelative.get(percent);
            midrollRelative.put(percent, OIShelper.mergeArrays(to, ads));
        } else {
        	midrollRelative.put(percent, ads);
        }
    }

    public void addMidrollInterval(String[] ads, int interval) {
        // Keyed by interval length, so two calls with the same interval share one list.
        if (midrollInterval.containsKey(interval)) {
            String[] to = midrollInterval.get(interval);
            midrollInterval.put(interval, OIShelper.mergeArrays(to, ads));
        } else {
        	midrollInterval.put(interval, ads);
        }
    }

    /**
     * Builds 1 to 99 numbered copies the same way addPreroll does, and files them under the
     * percent, merging with any list already there.
     */
    public void addMidrollAt(String ad, int percent, int adLength) {
        if (adLength > 0 && adLength < 100) {
            String[] _ad = new String[adLength];
            for (int i=0; i<adLength; i++) {
                _ad[i] = OIShttp.setCounterPlaceholder(ad, i);
            }
            if (midrollRelative.containsKey(percent)) {
                String[] to = midrollRelative.get(percent);
                midrollRelative.put(percent, OIShelper.mergeArrays(to, _ad));
            } else {
            	midrollRelative.put(percent, _ad);
            }
        }
    }

    public void addMidrollAt(String[] ads, String sec) {
        // The time string is converted to seconds by OIShelper.HHMMSStoSec and used as the key, so
        // different strings naming the same second merge into one list.
        int secInt = OIShelper.HHMMSStoSec(sec);
        if (midrollAbsolute.containsKey(secInt)) {
            String[] to = midrollAbsolute.get(secInt);
            midrollAbsolute.put(secInt, OIShelper.mergeArrays(to, ads));
        } else {
        	midrollAbsolute.put(secInt, ads);
        }
    }

    public void addMidrollAt(String ad, String sec, int adLength) {
        if (adLength > 0 && adLength < 100) {
            String[] _ad = new String[adLength];
            for (int i=0; i<adLength; i++) {
                _ad[i] = OIShttp.setCounterPlaceholder(ad, i);
            }
            int secInt = OIShelper.HHMMSStoSec(sec);
            if (midrollAbsolute.containsKey(secInt)) {
                String[] to = midrollAbsolute.get(secInt);
                midrollAbsolute.put(secInt, OIShelper.mergeArrays(to, _ad));
            } else {
            	midrollAbsolute.put(secInt, _ad);
            }
        }
    }

    public void addPostroll(String[] ads) {
        postroll = OIShelper.mergeArrays(postroll, ads);
    }

    public void addPostroll(String ad, int adLength) {
        // Same 1 to 99 copy rule as addPreroll.
        if (adLength > 0 && adLength < 100) {
            String[] _a = new String[adLength];
            for (int i=0; i<adLength; i++) {
                _a[i] = OIShttp.setCounterPlaceholder(ad, i);
            }
            postroll = OIShelper.mergeArrays(postroll, _a);
        }
    }

    public void setOverlay(String[] ads) {
        // Replaces the overlay list instead of appending to it, unlike the add methods.
        overlay = ads;
    }
    
    public void initMidrolls(int videoDuration) {
        // midrollAt is recreated only on the first run, so pending flags from an earlier run
        // survive a repeat call.
        if (!midrollInit) {
            midrollAt = new HashMap<Integer, Boolean>();
        }
        // A repeat call, or a video shorter than minDurationForMidroll (default 100 seconds),
        // leaves an empty schedule; e.g. a 90-second video gets no midrolls.
        if (midrollInit || videoDuration < minDurationForMidroll) {
            midroll = new HashMap<Integer, String[]>();
        } else {
            // A new map copied from the absolute ads, so puts into midroll below do not change
            // midrollAbsolute.
            midroll = new HashMap<Integer, String[]>(getMidrollAbsolute());
            HashMap<Integer, String[]> relative = getMidrollRelative();
            for (Map.Entry<Integer, String[]> e : relative.entrySet()) {
                int percent = e.getKey();
                String[] ads = e.getValue();
                // A percent becomes a rounded second: 25 percent of 600 seconds gives 150, and 50
                // percent of 125 seconds gives 62.5, which rounds to 63. Ads that land on an
                // existing second are appended to it.
                int sec = (int) Math.round(videoDuration / 100.0 * percent);
                if (midroll.containsKey(sec)) {
                    String[] to = midroll.get(sec);
                    midroll.put(sec, OIShelper.mergeArrays(to, ads));
                } else {
                	midroll.put(sec, ads);
                }
            }
            HashMap<Integer, String[]> interval = getMidrollInterval();
            for (Map.Entry<Integer, String[]> e : interval.entrySet()) {
                int sec = e.getKey();
                String[] ads = e.getValue();
                // Every multiple of the interval strictly below the duration gets the ads, e.g.
                // interval 120 on a 300-second video gives 120 and 240; an interval at or above
                // the duration adds none.
                for (int i=sec; i<videoDuration; i=i+sec) {
                    if (midroll.containsKey(i)) {
                        String[] to = midroll.get(i);
                        midroll.put(i, OIShelper.mergeArrays(to, ads));
                    } else {
                    	midroll.put(i, ads);
                    }
                }
            }
            // Flags each scheduled second as pending, whichever source it came from.
            Set<Integer> keys = midroll.keySet();
            for(Integer key: keys) {
            	midrollAt.put(key, true);
            }
        }
        // Set even when the schedule is empty, so only setMidrollInit(false) allows a rebuild.
        midrollInit = true;
    }

    public boolean isMidrollAt(int sec) {
        // True only for a scheduled second not yet taken by getMidrollAt; initMidrolls must have
        // run first, because midrollAt is null before that.
        if (midrollAt.containsKey(sec)) {
            return midrollAt.get(sec);
        } else {
            return false;
        }
    }

    //getter and setter
    public String[] getPreroll() {
        return preroll;
    }

    public String[] getPostroll() {
        return postroll;
    }

    public String[] getOverlay() {
        return overlay;
    }

    public HashMap<Integer, String[]> getMidrollAbsolute() {
        // Returns the live map, so changes the caller makes affect this config.
        return midrollAbsolute;
    }

    public HashMap<Integer, String[]> getMidrollRelative() {
        return midrollRelative;
    }

    public HashMap<Integer, String[]> getMidrollInterval() {
        return midrollInterval;
    }

    public String[] getMidrollAt(int sec) {
        // Clears the pending flag first, so each slot is handed out once per schedule; returns
        // null if nothing is scheduled at that second.
        midrollAt.remove(sec);
        return midroll.get(sec);
    }

    public int getOverlayDelay() {
        return overlayDelay;
    }

    public void setOverlayDelay(int overlayDelayValue) {
        overlayDelay = overlayDelayValue;
    }

    public String getOverlayPosition() {
        return overlayPosition;
    }

    public void setOverlayPosition(String overlayPositionValue) {
        overlayPosition = overlayPositionValue;
    }

    public int getMinDurationForMidroll() {
        return minDurationForMidroll;
    }

    public void setMinDurationForMidroll(int minMidrollDurationValue) {
        // Read only by initMidrolls; a change made afterwards has no effect until the schedule is
        // rebuilt.
        minDurationForMidroll = minMidrollDurationValue;
    }

    public int getMaxOverlayDuration() {
        return maxOverlayDuration;
    }

    public void setMaxOverlayDuration(int maxOverlayDurationValue) {
        maxOverlayDuration = maxOverlayDurationValue;
    }

    public int getMaxLinearImageDuration() {
        return maxLinearImageDuration;
    }

    public void setMaxLinearImageDuration(int maxLinearImageDurationValue) {
        maxLinearImageDuration = maxLinearImageDurationValue;
    }
    
    public boolean isMidrollInit() {
        return midrollInit;
    }

    public void setMidrollInit(boolean midrollInitValue) {
        // Setting this to false lets the next initMidrolls build a fresh schedule with fresh
        // pending flags.
        midrollInit = midrollInitValue;
    }

    public String getLinearBackgroundColor() {
        return linearBackgroundColor;
    }

    public void setLinearBackgroundColor(String linearBackgroundColorValue) {
        linearBackgroundColor = linearBackgroundColorValue;
    }

    public boolean isCountdownEnabled() {
        return countdownEnabled;
    }

    public void setCountdownEnabled(boolean countdownEnabledValue) {
        countdownEnabled = countdownEnabledValue;
    }

    public String getCountdownBarColor() {
        return countdownBarColor;
    }

    public void setCountdownBarColor(String countdownBarColorValue) {
        countdownBarColor = countdownBarColorValue;
    }

    public String getCountdownBarPosition() {
        return countdownBarPosition;
    }

    public void setCountdownBarPosition(String countdownBarPositionValue) {
        countdownBarPosition = countdownBarPositionValue;
    }

    public boolean isCountdownProgressEnabled() {
        return countdownProgressEnabled;
    }

    public void setCountdownProgressEnabled(boolean countdownProgressEnabledValue) {
        countdownProgressEnabled = countdownProgressEnabledValue;
    }

    public String getCountdownProgressColor() {
        return countdownProgressColor;
    }

    public void setCountdownProgressColor(String countdownProgressColorValue) {
        countdownProgressColor = countdownProgressColorValue;
    }

    public String getCountdownText() {
        return countdownText;
    }

    public void setCountdownText(String countdownTextValue) {
        countdownText = countdownTextValue;
    }

    public String getCountdownTextAlign() {
        return countdownTextAlign;
    }

    public void setCountdownTextAlign(String countdownTextAlignValue) {
        countdownTextAlign = countdownTextAlignValue;
    }

    public int getCountdownTextSize() {
        return countdownTextSize;
    }

    public void setCountdownTextSize(int countdownTextSizeValue) {
        countdownTextSize = countdownTextSizeValue;
    }

    public String getCountdownTextColor() {
        return countdownTextColor;
    }

    public void setCountdownTextColor(String countdownTextColorValue) {
        countdownTextColor = countdownTextColorValue;
    }

    public boolean isSponsorEnabled() {
        return sponsorEnabled;
    }

    public void setSponsorEnabled(boolean sponsorEnabledValue) {
        sponsorEnabled = sponsorEnabledValue;
    }

    public String getSponsorBarColor() {
        return sponsorBarColor;
    }

    public void setSponsorBarColor(String sponsorBarColorValue) {
        sponsorBarColor = sponsorBarColorValue;
    }

    public String getSponsorBarPosition() {
        return sponsorBarPosition;
    }

    public void setSponsorBarPosition(String sponsorBarPositionValue) {
        sponsorBarPosition = sponsorBarPositionValue;
    }

    public String getSponsorBarAlign() {
        return sponsorBarAlign;
    }

    public void setSponsorBarAlign(String sponsorBarAlignValue) {
        sponsorBarAlign = sponsorBarAlignValue;
    }

    public String getSponsorText() {
        return sponsorText;
    }

    public void setSponsorText(String sponsorTextValue) {
        sponsorText = sponsorTextValue;
    }

    public int getSponsorTextSize() {
        return sponsorTextSize;
    }

    public void setSponsorTextSize(int sponsorTextSizeValue) {
        sponsorTextSize = sponsorTextSizeValue;
    }

    public String getSponsorTextColor() {
        return sponsorTextColor;
    }

    public void setSponsorTextColor(String sponsorTextColorValue) {
        sponsorTextColor = sponsorTextColorValue;
    }

    public int getMaxAdSlotsFor(String where) {
        // An unknown placement gives 0 instead of failing.
        if (maxAdSlots.containsKey(where)) {
            return maxAdSlots.get(where);
        } else {
            return 0;
        }
    }

    public void setMaxPrerollAds(int maxPrerollAdsValue) {
        maxAdSlots.put("preroll", maxPrerollAdsValue);
    }

    public void setMaxMidrollAds(int maxMidrollAdsValue) {
        maxAdSlots.put("midroll", maxMidrollAdsValue);
    }

    public void setMaxPostrollAds(int maxPostrollAdsValue) {
        maxAdSlots.put("postroll", maxPostrollAdsValue);
    }

    public static OIS.OISdeviceIdSource getDeviceIdSource() {
        return deviceIdSource;
    }

    public static void setDeviceIdSource(OIS.OISdeviceIdSource deviceIdSourceValue) {
    	// Changes the source for every instance at once.
    	deviceIdSource = deviceIdSourceValue;
    }

	public int getLinearCloseButtonDelay() {
		return linearCloseButtonDelay;
	}

	public void setLinearCloseButtonDelay(int linearCloseButtonDelay) {
		this.linearCloseButtonDelay = linearCloseButtonDelay;
	}

	public int getNonLinearCloseButtonDelay() {
		return nonLinearCloseButtonDelay;
	}

	public void setNonLinearCloseButtonDelay(int nonLinearCloseButtonDelay) {
		this.nonLinearCloseButtonDelay = nonLinearCloseButtonDelay;
	}

	public boolean isLinearAutostart() {
		return linearAutostart;
	}

	public void setLinearAutostart(boolean linearAutostart) {
		this.linearAutostart = linearAutostart;
	}
	
	public boolean isOpenClickThruExternal() {
		return openClickThruExternal;
	}

	public void setOpenClickThruExternal(boolean openClickThruExternal) {
		this.openClickThruExternal = openClickThruExternal;
	}
	
	public RelativeLayout getClickThruView() {
		return clickThruView;
	}

	public void setClickThruView(RelativeLayout clickThruView) {
		this.clickThruView = clickThruView;
	}

	public boolean isClickThruAlertEnabled() {
		return clickThruAlertEnabled;
	}

	public void setClickThruAlertEnabled(boolean clickThruAlertEnabled) {
		this.clickThruAlertEnabled = clickThruAlertEnabled;
	}

	public String getClickThruAlertTitle() {
		return clickThruAlertTitle;
	}

	public void setClickThruAlertTitle(String clickThruAlertTitle) {
		this.clickThruAlertTitle = clickThruAlertTitle;
	}

	public String getClickThruAlertMessage() {
		return clickThruAlertMessage;
	}

	public void setClickThruAlertMessage(String clickThruAlertMessage) {
		this.clickThruAlertMessage = clickThruAlertMessage;
	}

	public String getClickThruAlertCancelButtonTitle() {
		return clickThruAlertCancelButtonTitle;
	}

	public void setClickThruAlertCancelButtonTitle(
			String clickThruAlertCancelButtonTitle) {
		this.clickThruAlertCancelButtonTitle = clickThruAlertCancelButtonTitle;
	}

	public String getClickThruAlertOpenButtonTitle() {
		return clickThruAlertOpenButtonTitle;
	}

	public void setClickThruAlertOpenButtonTitle(
			String clickThruAlertOpenButtonTitle) {
		this.clickThruAlertOpenButtonTitle = clickThruAlertOpenButtonTitle;
	}

	public boolean isShowLoadingView() {
		return showLoadingView;
	}

	public void setShowLoadingView(boolean showLoadingView) {
		this.showLoadingView = showLoadingView;
	}

}
