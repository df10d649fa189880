/*
 * Plays the current linear ad as either a video or a static image, reacting to the start, stop,
 * pause and resume callbacks the model fires through the listener registered in the constructor.
 * Each callback branches on the current ad's media type: video runs in the model's ad view, while
 * an image is rendered as a small HTML page in the model's image view and timed by the model's
 * linear image timer. Stopping also hides the linear close button through the model's listener, if
 * one is set, and resets the model's progress.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearAdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Controller for linear ad - responsible for playing linear video and image ads
 * 
 */
public class OISlinearController {
	private OISmodel model;
	
	public OISlinearController(OISmodel model) {
		this.model = model;				
		
		model.setLinearListener(new OISmodel.LinearListener() {
			
			public void onStartLinear() {
				startLinear();
			}
			
			public void onStopLinear() {
				stopLinear();
			}
			
			public void onPauseLinear() {
				pauseLinear();
			}
			
			public void onResumeLinear() {
				resumeLinear();
			}
		});
	}
	
	
	private void startLinear() {
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().stopPlayback();
			
			model.getAdView().setVisibility(View.VISIBLE);
			model.getAdView().setMediaDimensions(model.getCurrentAd().getMediaWidth(), model.getCurrentAd().getMediaHeight());
			
			
			// Two ad flags pick the display mode: scaled with aspect ratio kept, scaled without
			// it, or the original unscaled size when the media is not scalable.
			if (model.getCurrentAd().isMediaScalable()) {
				if (model.getCurrentAd().isMediaMaintainAspectRatio()) {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_SCALED);
				}
				else {
					model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.SCALED_NOASPECT);
				}
			}
			else {
				model.getAdView().setScreenMode(OISlinearAdView.DisplayMode.ORIGINAL_UNSCALED);
			}
			
			model.getAdView().setVideoPath(model.getCurrentAd().getMediaFile());
			model.getAdView().setFocusable(false);
			model.getAdView().start();
			model.getBackgroundView().setVisibility(View.VISIBLE);
			model.getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getLinearBackgroundColor()));
		} 
		else if (model.getCurrentAd().getMediaType() == "image") {
			// The same flags become a scaleMode string, "original", "scale" or "noasp", declared
			// as a script variable ahead of the loaded scaler script.
			String scaleMode = "original";
			
			if (model.getCurrentAd().isMediaScalable()) {
				if (model.getCurrentAd().isMediaMaintainAspectRatio()) {
					scaleMode = "scale";
				}
				else {
					scaleMode = "noasp";
				}
			}
			
			String adUrl = OIShttp.setPlaceholder(model.getCurrentAd().getMediaFile());
			
			String scaleScript = OISimageScalerJS();
			
			// The image URL is HTML-encoded for the src attribute, and scaleAd runs both when the
			// image loads and whenever the page resizes.
			String html = "<html>"+
					      "<head>" +
					      "<script type='text/javascript' language='javascript'> var scaleMode = \""+scaleMode+"\"; "+scaleScript+"</script>"+
					      "</head>"+
					      "<body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\">" +
					      "<img src=\""+TextUtils.htmlEncode(adUrl)+"\" id=\"ad\" onload=\"scaleAd();\"/>"+
					      "</body>" +
					      "</html>";
			
			model.getImageView().loadDataWithBaseURL("", html, "text/html", "utf-8", null);
						
			model.prepareLinear();
			
			model.getImageView().setFocusable(false);
			model.getImageView().setVisibility(View.VISIBLE);
			
			// Display time is the config maximum, lowered to the ad's own duration when that is
			// positive and shorter: a maximum of 15 with a duration of 10 gives 10, while a
			// duration of 0 or 20 leaves 15.
			int linearImageDuration = model.getConfig().getMaxLinearImageDuration();
			if (model.getCurrentAd().getDuration() > 0 && model.getCurrentAd().getDuration() < linearImageDuration) {
				linearImageDuration = model.getCurrentAd().getDuration();
			}
			
			model.initLinearImageTimer(linearImageDuration);
			model.getLinearImageTimer().start();
		}
	}	
	

	/**
	 * Retrieves OIS image scaler script code
	 * @return script code, or an empty string if it cannot be read
	 */
	private String OISimageScalerJS() {
		// The script is loaded relative to OISvpaidInterface's package, and a newline is re-added
		// after each line read so statements on separate lines stay separated.
		BufferedReader br = null;
		try{
			StringBuffer sb = new StringBuffer();
	        String str;	                
	        InputStream is = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
	        
	        br = new BufferedReader(new InputStreamReader(is));
	        while((str = br.readLine()) != null){    	
	            sb.append(str + "\n" );
	        }
	        
	        return sb.toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
			return "";
		}
		finally {
			// The reader is closed whether reading succeeded or not; a failure while closing is
			// only logged.
			if (br != null) {
				try {
					br.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
    }
	
	
	private void stopLinear() {
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().stopPlayback();

			model.getAdView().setVisibility(View.INVISIBLE);
			
		} else if (model.getCurrentAd().getMediaType() == "image") {
			model.getLinearImageTimer().cancel();
			model.getImageView().setVisibility(View.INVISIBLE);
		}

		if (model.getCloseButtonListener() != null) {
			model.getCloseButtonListener().onHideLinearCloseButton();
		}
		
		model.resetProgress();
	}

	private void pauseLinear() {
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().pause();
			// Pausing a video also shrinks its view to 1 by 1 and locks its size; resumeLinear
			// restores it by re-enabling resizing and then applying the model's stored width and
			// height.
			model.getAdView().setDimensions(1, 1, 0, 0);
			model.getAdView().setResizeable(false);
			
		} else if (model.getCurrentAd().getMediaType() == "image") {
			// Image ads pause and later restart the timer that startLinear created; only
			// stopLinear cancels it.
			model.getLinearImageTimer().pause();
		}
	}

	private void resumeLinear() {
		if (model.getCurrentAd().getMediaType() == "video") {
			model.getAdView().start();
			model.getAdView().setResizeable(true);
			model.getAdView().setDimensions(model.getAdViewWidth(), model.getAdViewHeight(), 0, 0);
			
		} else if (model.getCurrentAd().getMediaType() == "image") {
			model.getLinearImageTimer().start();
		}
	}
	

	public void skip() {
		stopLinear();
	}
}
