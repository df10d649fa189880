package com.peltevel.android.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.peltevel.android.model.OISmodel;

/**
 * Client of the display ad view: tel and sms links as in the VPAID view, any other link the user
 * follows opens in the browser, so the ad itself stays in place.
 */
public class OISdisplayWebViewClient extends OISvpaidWebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (super.shouldOverrideUrlLoading(view, url)) {
			return true;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			OISmodel.getContext().startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
		return true;
	}
}
