package com.peltevel.android;

import android.content.Context;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;

/**
 * Entry point of the ad player. The host gives the RelativeLayout the ads are drawn in (over its
 * video for instream ads), fills the schedule through getConfig(), and drives the ads through the
 * controller it asks for:
 * <pre>
 * OIS ois = new OIS(activity, adHolder);
 * ois.getConfig().addPreroll(new String[] { vastUrl });
 * OISinstreamController ads = ois.instream(responseListener);
 * ads.setDimensions(width, height);
 * ads.start();   // prerolls, then responseListener.proceedStart()
 * </pre>
 */
public class OIS {

	/**
	 * Told the name of every tracking event whose trackers were sent (impression, start, click...).
	 */
	public interface TrackingListener {
		void onEvent(String event);
	}

	/**
	 * Which device id fills the [scdid] / %scdid% macro.
	 */
	public enum OISdeviceIdSource {
		ANDROIDID, EMEI, MACID, CUSTOM
	}

	private final OISmodel model;

	public OIS(Context context, RelativeLayout adHolder) {
		model = new OISmodel(context, adHolder);
	}

	public OISconfig getConfig() {
		return model.getConfig();
	}

	public void setTrackingListener(TrackingListener trackingListener) {
		model.tListener = trackingListener;
	}

	/**
	 * customId is used with CUSTOM only.
	 */
	public static void setDeviceIdSource(OISdeviceIdSource source, String customId) {
		OISconfig.setDeviceIdSource(source);
		OISenv.setCustomDeviceId(customId);
	}

	public OISinstreamController instream(OISinstreamController.ResponseListener listener) {
		return new OISinstreamController(model, listener);
	}

	public OISdisplayAdController display(OISdisplayAdController.ResponseListener listener) {
		return new OISdisplayAdController(model, listener);
	}
}
