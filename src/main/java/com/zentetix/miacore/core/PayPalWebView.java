package com.zentetix.miacore.core;

import android.os.Bundle;

/**
 * The payment provider's page in the app: the web view of ZenteTixWebViewActivity on the
 * "redirect" extra (the redirect URL the cart request returned).
 */
public class PayPalWebView extends ZenteTixWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getIntent().hasExtra("redirect")) {
			getIntent().putExtra("url", getIntent().getStringExtra("redirect"));
		}
		super.onCreate(savedInstanceState);
	}
}
