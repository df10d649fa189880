package com.zentetix.miacore.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

/**
 * The payment provider's page in the app: the web view of ZenteTixWebViewActivity on the
 * "redirect" extra (the redirect URL the cart request returned). When the provider sends the
 * user back to an address with a "paymentId", the screen ends with RESULT_OK and that id as the
 * "paymentId" extra; the checkout then confirms the purchase (task confirmdirectbuy).
 */
public class PayPalWebView extends ZenteTixWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getIntent().hasExtra("redirect")) {
			getIntent().putExtra("url", getIntent().getStringExtra("redirect"));
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContentView() {
		super.onCreateContentView();
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String paymentId = url == null ? null : Uri.parse(url).getQueryParameter("paymentId");
				if (Utils.isNotEmpty(paymentId)) {
					setResult(RESULT_OK, new Intent().putExtra("paymentId", paymentId));
					finish();
					return true;
				}
				return false;
			}
		});
	}
}
