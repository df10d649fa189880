/*
 * Shows one voucher's title, subtitle, price and optional terms, then lets the signed-in user
 * claim it free, reserve it or pay for it online, depending on the "task" extra. onCreate reads
 * the item map and extras, and onCreateContentView binds them to views and wires the buttons.
 * Online payment posts to the cart endpoint, and onJSONDownloadListener opens PayPalWebView with
 * the returned redirect URL. That page's result arrives in onActivityResult, which runs
 * executeConfirmBuyTask with the payment id. DirectBuyTask requests the cart endpoint, stores
 * errors, vcode, items and cart id in shared fields, and opens VoucherDetailActivity once a vcode
 * arrives. Gift details from GiftFormActivity become the JSON body of the payment request.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherPaymentDetailActivity extends ZenteTixActivity implements HttpBackgroundThread.OnDownloadListener {
	
	/**
	 * Item map copied from the "itemMap" bundle value. If that value is absent, the copy throws,
	 * the exception is swallowed and this empty map stays, so later data.get calls return null
	 * instead of failing.
	 */
	private HashMap<String, Object> data = new HashMap<String, Object>();
	/**
	 * Filled by DirectBuyTask.parseBuyJSON from a response's "items" array. onPrePostExecute
	 * passes the first entry to VoucherDetailActivity.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCartItems = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	public ConcurrentHashMap<String, String> mCartInfo = new ConcurrentHashMap<String, String>();
	/**
	 * task selects the request the pay button sends and is set to "confirmdirectbuy" after
	 * payment. gift_card equal to "1" shows the gift row. post_data holds the gift JSON built in
	 * onActivityResult.
	 */
	private String task, uniqueID, price_s = "", terms_url = "", post_data, gift_card = "0", tokenid="";
	/**
	 * Last answers from the gift form. They are cleared and refilled on each gift result and
	 * passed back as extras when the form is reopened, so earlier entries go back to it.
	 */
	private HashMap<String, String> formData = new HashMap<String, String>();
	private CheckBox acept_rules_btn;
	private Button readRulesBtn, pay_with_card;
	private TextView reciverName, title, subtitle, price;
	private WebViewDialog rulesWebView;
	private DirectBuyTask mDirectBuyTask;
	private RelativeLayout giftWrapper;
	/**
	 * Set from a buy response's "cart_id". getSessionIDFromCartId takes the part after its colon.
	 */
	private String mCartId;
	private PayUrlTask mPayUrlTask;
	private String mPayerId;
	/**
	 * Set by parsePaymentJSON when a response has a "redirect" key, then handed to PayPalWebView
	 * as the "redirect" extra.
	 */
	private String mRedirectURL;
	private String mPrice;
	private boolean hideCardPayment;
	private String voucherViewType;

	@Override
	protected void onResume()
	{
		// Closes the screen when the session has no token, for example after a logout elsewhere.
		// finish only schedules the close, so super.onResume still runs.
		if(!MIAAuthenticationService.getInstance().session.hasToken() && data != null) {
			finish();
		}
		super.onResume();
	}

	/**
	 * Used both as the request code and as the result code GiftFormActivity must return.
	 * onActivityResult checks both against this value.
	 */
	public static final int RECIVER_GIFT_DATA_R_CODE = 200;
	// PayPalWebView returns the payment id when the provider sends the user back
	public static final int PAYPAL_R_CODE = 201;
	HashMap<String, Object> values = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only "terms" is read from these values. The item map itself comes from a second
		// getBundleValues call below.
		values = Utils.getBundleValues(this);

		try {
			// A failed read leaves task null. The later null check in the pay button's handler
			// then makes that button do nothing.
			// callers pass a HashMap or a ConcurrentHashMap
			data = new HashMap<String, Object>((Map<String, Object>) Utils.getBundleValues(this).get("itemMap"));
			task = getIntent().getExtras().getString("task");
		} catch (Exception e) { }
		try {
			// A non-String "gift_card" throws ClassCastException here. It is swallowed and
			// gift_card keeps its "0" default.
			gift_card = data.get("gift_card") == null ? "0" : (String) data
					.get("gift_card");
		} catch (Exception e) {

		}
		try {
			uniqueID = getIntent().getExtras().getString("uniq_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mPrice = getIntent().getExtras().getString("mprice");
		} catch (Exception e) { }
		
		// The "mprice" extra wins when it is non-empty; otherwise the item map's "value" is used.
		if(mPrice == null || mPrice.length() == 0){
			mPrice = (String) data.get("value");
		}
		
		mPayerId = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_EMAIL);
		// uniqueID comes from the "uniq_id" extra first, else from the item map's "uniqueid". It
		// becomes the productid parameter of every cart request.
		if (uniqueID == null || uniqueID.length() == 0) {
			try {
				uniqueID = (String) data.get("uniqueid");
			} catch (Exception e) {
			}
		}

		// The layout must be set before onCreateContentView, which looks up every view by id.
		setContentView(R.layout.voucher_payment_detail_layout, R.id.wrapper);
		bgContainer.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));
		onCreateContentView();
		hideProgressDialog();

		if(findViewById(R.id.wrapper) != null)
		{
			findViewById(R.id.wrapper).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}

	}

	/**
	 * Swaps the header logo for a text title in the configured navbar font and size. The size goes
	 * through Float.parseFloat, so a non-numeric setting throws NumberFormatException.
	 */
	public void ableNavText(String text, int colorFinal)
	{
		TextView text_back = (TextView) header.findViewById(R.id.text_center);
		ImageView imageView_back = (ImageView) header.findViewById(R.id.logo_container);
		imageView_back.setVisibility(View.GONE);
		text_back.setVisibility(View.VISIBLE);
		text_back.setText(text);
		text_back.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));
		text_back.setTextSize(Float.parseFloat(IPConstants.getKeySafely("app_std_navbar_title_font_size")));
		text_back.setTextColor(colorFinal);
	}

	@Override
	public void onCreateContentView() {
		String title_title = (String) data.get("title");
		int navIconsColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

		// A text title is used when the setting is missing or equals "NO" in any case. Any other
		// value keeps the logo.
		if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0){
			ableNavText(title_title, navIconsColor);
		}

		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		price = (TextView) findViewById(R.id.price);
		readRulesBtn = (Button) findViewById(R.id.rulesBtn);
		acept_rules_btn = (CheckBox) findViewById(R.id.toggle_rules);
		pay_with_card = (Button) findViewById(R.id.pay_with_card);
		reciverName = (TextView) findViewById(R.id.reciver);
		giftWrapper = (RelativeLayout) findViewById(R.id.giftWrapper);
		
		HashMapUtils.printObjectHashMap(data);

		// The terms URL is read from the bundle values first, with every backslash removed so
		// JSON-escaped slashes like "a\/b" become "a/b". A missing value throws
		// NullPointerException, which is caught, and terms_url keeps its "" default.
		try {
			terms_url = ((String) values.get("terms")).replace("\\",
					"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Falls back to the item map's "terms" only when the bundle gave nothing. If both are
			// missing, terms_url stays "" and the rules rows are hidden below.
			if (terms_url == null || terms_url.equalsIgnoreCase("") || terms_url.length() == 0) {
				terms_url = ((String) data.get("terms")).replace("\\", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String name = "";
		try {
			name = (String) data.get("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The display name is "title", or "name" when "title" is null or empty.
		if(name == null || name.length() == 0){
			try {
				name = (String) data.get("name");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String subtitleText = "";
		try {
			subtitleText = (String) data.get("subtitle");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			price_s = (String) data.get("price");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only this branch changes the gift row's visibility. The row shows only when gift_card is
		// "1" in any case.
		if (gift_card.compareToIgnoreCase("1") == 0) {
			giftWrapper.setVisibility(RelativeLayout.VISIBLE);
		}

		title.setText(name);
		subtitle.setText(subtitleText);
		price.setText(price_s);

		// "FREE" replaces the price when the price is null or empty, or when the task is a free
		// claim, whatever price the item carries.
		if (Utils.isEmpty(price_s) || price_s == null || "freeclaim".equalsIgnoreCase(task)) {
			price.setText("FREE");
		}

		// With no terms URL, all three rules rows are hidden and the pay handler below skips the
		// checkbox requirement.
		if (terms_url == null || terms_url.length() == 0) {
			findViewById(R.id.rulesWrapper).setVisibility(View.GONE);
			findViewById(R.id.rulesDivider).setVisibility(View.GONE);
			findViewById(R.id.rulesToggWrapper).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rulesWrapper).setVisibility(View.VISIBLE);
			findViewById(R.id.rulesDivider).setVisibility(View.VISIBLE);
			findViewById(R.id.rulesToggWrapper).setVisibility(View.VISIBLE);
		}

		readRulesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap. rulesWebView keeps the latest one so
				// onDestroy can destroy it.
				rulesWebView = new WebViewDialog(mContext);
				rulesWebView.setUrl(terms_url);
				rulesWebView.show();
			}
		});

		if ("freeclaim".equalsIgnoreCase(task)) {
			pay_with_card.setText(getString(R.string.redempt));
		}
		else if("reservation".equalsIgnoreCase(task)){
			pay_with_card.setText(getString(R.string.voucher_reservation));
		}

		pay_with_card.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// the rules must be accepted only when there is a terms url
				if (((terms_url != null && terms_url.length() > 0 && acept_rules_btn
						.isChecked()) || terms_url == null || terms_url
						.length() == 0) == true) {
                    // The token is read fresh from the session at click time. The chosen method
                    // decides what an empty token does: a login screen for claims and
                    // reservations, nothing for online payment.
                    String currentToken = MIAAuthenticationService.getInstance().session.getToken();
					if(task != null){
						if(task.compareToIgnoreCase("freeclaim") == 0){
							executeTask(currentToken);
						}
						else if(task.compareToIgnoreCase("reservation") == 0){
							executeReservationTask(currentToken);
						}
						else{
							// Any other non-null task goes to online payment.
							executePayOnlineTask(currentToken);
						}
					}
				} else {
					// Reached only when a terms URL exists and the checkbox is unchecked. For
					// example, terms_url "" with the box unchecked still proceeds.
					String string1 = getString(R.string.accept_rules);
					showErrorDialog(string1);

				}
			}

		});

		giftWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the gift form as a child screen. The form gets the previous answers as
				// string extras and returns them under RECIVER_GIFT_DATA_R_CODE.
				Intent intent = new Intent(VoucherPaymentDetailActivity.this,
						GiftFormActivity.class);
				Utils.copyBundleValue("isChild", true, intent);

				Iterator<Map.Entry<String, String>> i = formData.entrySet()
						.iterator();
				while (i.hasNext()) {
					Map.Entry<String, String> me = i.next();
					intent.putExtra(me.getKey(), me.getValue());
				}

				startActivityForResult(intent, RECIVER_GIFT_DATA_R_CODE);

			}

		});

		AwesomeTextView menuIcon = (AwesomeTextView) findViewById(R.id.giftIcon);
		AwesomeTextView rightIcon = (AwesomeTextView) findViewById(R.id.disclosure);

		// Both icons need the webfont.ttf typeface before their glyph codes are set.
		menuIcon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));
		rightIcon.setTypeface(FontManager.getInstance(this).getFont("webfont.ttf"));

		menuIcon.setIcon("f06b");
		rightIcon.setIcon("f105");
	}

	@Override
	protected void onDestroy() {
		// Releases the last rules dialog, if one was opened, before the activity goes away.
		if(rulesWebView != null)
			rulesWebView.destroy();
		super.onDestroy();
	}

	/**
	 * Does nothing when the token is empty. It sends a POST of the gift JSON (when there is any)
	 * to getPayUrl plus location parameters. The response comes back through this activity's
	 * onJSONDownloadListener or onError, tagged with the URL.
	 */
	private void executePayOnlineTask(String tkn) {
		if (StringUtils.isNotEmpty(tkn)) {
			String finalUrl = getPayUrl() + getLatLngExtUrl();
			HttpBackgroundThread task = new HttpBackgroundThread(getActivity(), finalUrl, this);
			task.setResp_type(33);
			task.setReq_mode("POST_SINGLE_STRING_ENTITY");
			task.setTag(finalUrl);
			if(post_data != null && post_data.length() > 0){
				task.setEntity(post_data);
			}
			// off the main thread: the listener below opens the payment page on the UI thread
			task.execute();
		}
	}

	/**
	 * Cart endpoint with the app's userid from the string resources, ready for "&" parameters.
	 */
	private String getPayBaseUrl()
	{
		StringBuilder base = new StringBuilder();
		base.append("https://api.voucher-cart.example/v2/ecommerce/cart.php");
		base.append("?userid=");
		base.append(getResources().getString(R.string.user_id));

		return base.toString();
	}

	/**
	 * Example: uniqueID "42" and token "abc" give the base URL followed by
	 * "&task=directbuy&productid=42&token=abc&transaction_type=electronic_voucher&pp_redirect=1".
	 * A null uniqueID is appended as "null".
	 */
	private String getPayUrl()
	{
        String currentToken = MIAAuthenticationService.getInstance().session.getToken();
		StringBuilder payUrl = new StringBuilder();

		payUrl.append(getPayBaseUrl());
		payUrl.append("&task=directbuy");
		payUrl.append("&productid=");
		payUrl.append(uniqueID);
		payUrl.append("&token=");
		payUrl.append(currentToken);
		payUrl.append("&transaction_type=electronic_voucher");
		payUrl.append("&pp_redirect=1");

		return payUrl.toString();
	}

	/**
	 * Free claim: DirectBuyTask.getBuyUrl puts the current task field into the URL with
	 * pp_redirect=0, and location parameters are added. An empty token opens the login screen
	 * instead.
	 */
	private void executeTask(String tkn) {
		if (Utils.isNotEmpty(tkn)) {
			mDirectBuyTask = new DirectBuyTask(this.mContext, false, tkn);
			String finalUrl = mDirectBuyTask.setupRequest() + getLatLngExtUrl();
			mDirectBuyTask.run(finalUrl);
		} else {

			uiservice.launchLoginActivity(false, true);

		}
	}
	
	/**
	 * The reservation URL is built inline with task=reserve and adds currency, app version and
	 * client=android, with no location parameters. The task field stays "reservation", so
	 * onPrePostExecute still opens the voucher screen when a vcode returns.
	 */
	private void executeReservationTask(String tkn) {
		if (Utils.isNotEmpty(tkn)) {
			mDirectBuyTask = new DirectBuyTask(this.mContext, false, tkn);
			String url = "https://api.voucher-cart.example/v2/ecommerce/cart.php?userid=" + getResources().getString(R.string.user_id) + "&task=reserve&productid="+uniqueID+"&token="+tkn
					+ "&transaction_type=electronic_voucher&pp_redirect=1&currency="+Utils.getCurrencyCode(this) + "&app_version="+Utils.getVersionCode(activity)+"&client=android";
			mDirectBuyTask.run(url);
		} else {

			uiservice.launchLoginActivity(false, true);

		}
	}

	/**
	 * Walks proof_of_payment, then rest_api or adaptive_payment, and stops at the first of those
	 * two it meets. Example: {"proof_of_payment":{"rest_api":{"payment_id":"P1","state":"ok"}}}
	 * returns "P1" and logs "ok". It returns "" when no id is found, and keeps whatever it found
	 * before a JSONException.
	 */
	private String parseVerifyJSON(String data) {
		String paymentId = "";
		if (Utils.isNotEmpty(data))
		{
			try {
				JSONObject response = new JSONObject(data);
				Iterator keys = response.keys();
				while(keys.hasNext()) {
					String key = (String) keys.next();
					if (key.equalsIgnoreCase("proof_of_payment")) {
						JSONObject proof = response.getJSONObject(key);
						Iterator proof_keys = proof.keys();
						while(proof_keys.hasNext()) {
							String proof_key = (String) proof_keys.next();
							if (proof_key.equalsIgnoreCase("rest_api")) {
								JSONObject rest = proof.getJSONObject(proof_key);
								Iterator rest_keys = rest.keys();
								while(rest_keys.hasNext()) {
									String rest_key = (String) rest_keys.next();
									if (rest_key.equalsIgnoreCase("payment_id")) {
										paymentId = rest.optString(rest_key);
									} else if (rest_key.equalsIgnoreCase("state")) {
										String state = rest.optString(rest_key);
										Log(state);
									}
								}
								break;
							} else if (proof_key.equalsIgnoreCase("adaptive_payment")) {
								JSONObject rest = proof.getJSONObject(proof_key);
								Iterator rest_keys = rest.keys();
								while(rest_keys.hasNext()) {
									String rest_key = (String) rest_keys.next();
									if (rest_key.equalsIgnoreCase("pay_key")) {
										paymentId = rest.optString(rest_key);
									} else if (rest_key.equalsIgnoreCase("payment_exec_status")) {
										String state = rest.optString(rest_key);
									}
								}
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return paymentId;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful PayPalWebView result carrying data confirms the purchase with the returned
		// "paymentId" extra.
		if (requestCode == PAYPAL_R_CODE && resultCode == RESULT_OK && data != null) {
			executeConfirmBuyTask(data.getStringExtra("paymentId"));
		}
		// The gift result counts only when the form's result code equals the request code. Every
		// extra in it must be a String, or the cast below throws ClassCastException.
		if (requestCode == RECIVER_GIFT_DATA_R_CODE && resultCode == RECIVER_GIFT_DATA_R_CODE) {
			formData.clear();
			Bundle bd = data.getExtras();
			if (bd != null) {
				for (String key : bd.keySet()) {
					String val = (String) bd.get(key);
					formData.put(key, val);
				}
			}

			HashMap<String, Object> gift = new HashMap<String, Object>();
			HashMap<String, Object> giftCard = new HashMap<String, Object>();
			HashMap<String, Object> delivery = new HashMap<String, Object>();
			// A missing or empty delivery_mode becomes 0. "2" becomes 2, and a non-numeric value
			// throws NumberFormatException.
			delivery.put(
					"deliveryMode",
					Integer.parseInt((formData.get("delivery_mode") == null || formData.get("delivery_mode").length() == 0) ? "0"
							: formData.get("delivery_mode")));
			delivery.put("mailRecipient", formData.get("reciver_email"));
			giftCard.put("delivery", delivery);
			giftCard.put("from", formData.get("sender_name"));
			giftCard.put("message", formData.get("message"));
			giftCard.put("to", formData.get("reciver_name"));
			gift.put("gift_card", giftCard);

			// Produces
			// {"gift_card":{"delivery":{"deliveryMode":…,"mailRecipient":…},"from":…,"message":…,"to":…}}.
			// Gson leaves out null values by default. The next executePayOnlineTask posts this
			// string.
			Gson g = new Gson();
			post_data = g.toJson(gift);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reciverName.setText(formData.get("reciver_name"));
				}
			});

		}
	}

	/**
	 * Cancels any running DirectBuyTask, then switches task to "confirmdirectbuy". getBuyUrl sends
	 * that value, and onPrePostExecute opens the voucher screen for it. The URL adds paymentID,
	 * location parameters and the session id taken from the cart id.
	 */
	public void executeConfirmBuyTask(String pid)
	{
		if (mDirectBuyTask != null) {
			mDirectBuyTask.cancel(true);
		}

		task = "confirmdirectbuy";
        String currentToken = MIAAuthenticationService.getInstance().session.getToken();
		mDirectBuyTask = new DirectBuyTask(this.mContext, false, currentToken);

		String session_id = getSessionIDFromCartId();

		if (session_id == null) {
			session_id = "";
		}
		String finalUrl = mDirectBuyTask.setupRequest() + "&paymentID="+pid + getLatLngExtUrl() +"&session_id="+session_id;
		mDirectBuyTask.run(finalUrl);
	}

	/**
	 * Example: "c1:s9" gives "s9". "c1", "a:b:c" and "c1:" all give "", because split drops the
	 * trailing empty part of "c1:" and leaves one element.
	 */
	private String getSessionIDFromCartId() {

		if (StringUtils.isNotEmpty(mCartId) && mCartId.contains(":")) {
			String[] splitSid = mCartId.split(":");
			if (splitSid != null && splitSid.length == 2) {
				return splitSid[1];
			}
		}

		return "";
	}

	/**
	 * The "lat" preference holds the latitude parameter name, while longitude always goes out as
	 * "lng". Example: a preference value of "latitude" gives "&latitude=<lat>&lng=<lng>". It
	 * returns "" when the preference is empty or anything throws.
	 */
	private String getLatLngExtUrl(){
		String lat_lng = "";
		try{
			String latParam = mAppPreference.getString("lat");
			if(StringUtils.isNotEmpty(latParam)){
				gps = new GPSTracker(mContext);
				if (gps != null) {
					lat_lng +="&"+latParam+"=" + gps.getLatitude();
					lat_lng +="&lng=" + gps.getLongitude();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return lat_lng;
	}

	// hides the user token before an url is written to the log
	private static String maskToken(String url) {
		// Example: "x?token=abc&y=1" becomes "x?token=***&y=1". A null URL stays null.
		return url == null ? null : url.replaceAll("token=[^&]*", "token=***");
	}

	/**
	 * Shared by free claim, reservation and payment confirmation. vcode collects the "params"
	 * vcode from the response, and tokenid is the token the URL is built with.
	 */
	private class DirectBuyTask extends AsyncTask {
		String vcode = "";
		String tokenid = "";
		private String mTitle;

		public DirectBuyTask(Context context, boolean cancelable, String token) {
			super(context, cancelable);
			tokenid = token;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# URL CALLED : " + maskToken(urls[0]));
			// Without a network nothing is requested and onPrePostExecute is never called.
			// asyncThread.run() is called directly, and onPrePostExecute is posted only after it
			// returns.
			if(haveNet){
				HttpBackgroundThread asyncThread = new HttpBackgroundThread(BaseAppActivity.activity, urls[0], new HttpBackgroundThread.OnDownloadListener() {
					@Override
					public void onImageDownloadComplete(ResponseObject pResp, int pImageID, int pObjID, Class<?> pClazz, String pUrl, String pTag) {
						onJSONDownloadListener(pResp, pClazz, pUrl, pTag);
					}

					@Override
					public void onJSONDownloadListener(ResponseObject pResp, Class<?> pClazz, String pUrl, String pTag) {
						String response = null;
						// Reads the body in 8 KB chunks and decodes it as UTF-8. A read failure
						// leaves response null, so nothing is parsed.
						if(pResp.getInputStream() != null){
							try {
								final byte[] buffer = new byte[8192];
								final ByteArrayOutputStream out = new ByteArrayOutputStream();
								while (true) {
									int read = pResp.getInputStream().read(buffer);
									if (read == -1) {
										break;
									}
									out.write(buffer, 0, read);
									out.flush();
								}
								response = out.toString("UTF-8");
							} catch (Exception e) {
								try {
									e.printStackTrace();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
							if (response != null) {
								// Here task is the activity's field, read when the response
								// arrives. It is not a field of this task object. The voucher
								// screen opens once, from the UI thread after run().
								parseBuyJSON(response, task);
							}
						}
					}

					@Override
					public void onError(ResponseObject pResp, Class<?> pClazz, String pUrl) {
						// Error responses go through the same reader, so their "errors" or "error"
						// bodies still reach parseBuyJSON and show dialogs.
						onJSONDownloadListener(pResp, pClazz, pUrl, null);
					}
				});
				asyncThread.setReq_mode("GET_HTTPS");
				asyncThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
				asyncThread.setCls(JSONObject.class);
				asyncThread.setProgress_title(null);
				asyncThread.setProgress_message(null);
				asyncThread.setUrl(urls[0]);
				asyncThread.run();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPrePostExecute(null);
					}
				});
			}
			return null;
		}

		/**
		 * Called only for the "setdirectbuy" task. For other tasks, items from repeated responses
		 * are appended to earlier ones.
		 */
		void clearCartVariables() {
			if (mCartItems != null) {
				mCartItems.clear();
			}
			if (mCartInfo != null) {
				mCartInfo.clear();
			}
		}

		/**
		 * Each known key is handled as it is met. An "errors" array shows one dialog per entry,
		 * and an "error" object shows one. "qty" stores the response's "total" and "size" stores
		 * its "currency". Example:
		 * {"params":{"vcode":"V7"},"items":[{"id":"1"}],"cart_id":"c1:s9"} gives vcode "V7", one
		 * cart item and mCartId "c1:s9".
		 */
		private void parseBuyJSON(String data, String task) {
			if (Utils.isNotEmpty(data)) {
				if (Utils.isNotEmpty(task) && task.equalsIgnoreCase("setdirectbuy")) {
					clearCartVariables();
				}
				try {
					JSONObject response = new JSONObject(data);

					Iterator keys = response.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						if (key.equalsIgnoreCase("errors")) {
							if (response.get(key) instanceof JSONArray) {
								JSONArray error_array = response.getJSONArray(key);

								for (int i = 0; i < error_array.length(); i++) {
									JSONObject error = error_array.getJSONObject(i);
									showErrorDialog(error.optString("message"));
								}
							}
						} else if (key.equalsIgnoreCase("error")) {
							if (response.get(key) instanceof JSONObject) {
								JSONObject error_array = response.getJSONObject(key);
								showErrorDialog(error_array.optString("message"));
							}
						} else if (key.equalsIgnoreCase("callback")) {
							voucherViewType = response.optString(key);
						} else if (key.equalsIgnoreCase("params")) {
							// the vcode is needed to open the voucher details screen
							if (response.get(key) instanceof JSONObject) {
								JSONObject vcodeObj = response.getJSONObject(key);
								Iterator vcodekeys = vcodeObj.keys();
								while (vcodekeys.hasNext()) {
									String vcodekey = (String) vcodekeys.next();
									if (!TextUtils.isEmpty(vcodekey) && vcodekey.equalsIgnoreCase("vcode")) {
										vcode = vcodeObj.optString(vcodekey);
									}
								}
							}
						} else if (key.equalsIgnoreCase("items")) {
							JSONArray items_array = response.getJSONArray(key);
							for (int i = 0; i < items_array.length(); i++) {
								ConcurrentHashMap<String, String> cart_item = new ConcurrentHashMap<String, String>();
								JSONObject childJSONObject_container = items_array.getJSONObject(i);
								Iterator keys_objects = childJSONObject_container.keys();
								while (keys_objects.hasNext()) {
									String key_object = (String) keys_objects.next();
									String value_object = childJSONObject_container.optString(key_object);
									cart_item.put(key_object, value_object);
								}
								if (mCartItems != null) {
									mCartItems.add(cart_item);
								}
							}

						} else if (key.equalsIgnoreCase("count")) {
							mCartInfo.put("count", response.optString("count"));

						} else if (key.equalsIgnoreCase("qty")) {
							mCartInfo.put("qty", response.optString("total"));

						} else if (key.equalsIgnoreCase("size")) {
							mCartInfo.put("size", response.optString("currency"));

						} else if (key.equalsIgnoreCase("cart_id")) {
							mCartId = response.optString("cart_id");
							if (mCartInfo != null) {
								mCartInfo.put("cart_id", mCartId);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * Example: task "freeclaim", uniqueID "42" and tokenid "abc" give the base URL followed by
		 * "&task=freeclaim&productid=42&token=abc&transaction_type=electronic_voucher&pp_redirect=0".
		 */
		private String getBuyUrl()
		{
			StringBuilder buyUrl = new StringBuilder();

			buyUrl.append(getPayBaseUrl());
			buyUrl.append("&task=");
			buyUrl.append(task);
			buyUrl.append("&productid=");
			buyUrl.append(uniqueID);
			buyUrl.append("&token=");
			buyUrl.append(tokenid);
			buyUrl.append("&transaction_type=electronic_voucher");
			buyUrl.append("&pp_redirect=0");
			return buyUrl.toString();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arg0) {
			if (!Utils.isEmpty(task)) {
				if (Utils.isNotEmpty(task) && task.equalsIgnoreCase("setdirectbuy")) {
					Utils.isNotEmpty(mCartId);
				}

				if (task.equalsIgnoreCase("freeclaim") || task.equalsIgnoreCase("confirmdirectbuy") || task.equalsIgnoreCase("reservation"))
				{
					if(StringUtils.isNotEmpty(vcode)){
						Intent intent = new Intent(VoucherPaymentDetailActivity.this.mContext, VoucherDetailActivity.class);
						Utils.copyBundleValue("isChild", true, intent);
						Utils.copyBundleValue("adMap", adMap, intent);
						if(mCartItems!=null && mCartItems.size()>0){
							intent.putExtra("itemMap", ManipulateDataSets.converConcurrentMapToMap(mCartItems.get(0)));
						}
						intent.putExtra("currency_code", DEF_CURRENCY);
						intent.putExtra("currency_symbol", currency_symbol);
						intent.putExtra("symboled_currency", Utils.getCurrencySymbol(VoucherPaymentDetailActivity.this.getActivity()));
						intent.putExtra("vcode", vcode);
						startActivity(intent);

					}

				}

			}

		}

		@Override
		public String setupRequest() {
			return this.getBuyUrl();
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * Stores the token in the activity's tokenid field. Unlike onJSONDownloadListener, it opens
	 * PayPalWebView with startActivity, so no PAYPAL_R_CODE result comes back to onActivityResult.
	 */
	private class PayUrlTask extends AsyncTask {

		public PayUrlTask(Context context, boolean cancelable, String token) {
			super(context, cancelable);
			VoucherPaymentDetailActivity.this.tokenid = token;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log("URL CALLED: " + maskToken(urls[0]));
			if(haveNet){
				// The REST response is parsed in the background, and the payment page opens on the
				// UI thread only when a redirect URL came back.
				final String redirectUrl = parsePaymentJSON(queryRESTurl(VoucherPaymentDetailActivity.this.getActivity(), urls[0],
						VoucherPaymentDetailActivity.this.offlineBody, VoucherPaymentDetailActivity.this.loadingDialog));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPrePostExecute(null);
						if(Utils.isNotEmpty(redirectUrl))
						{
							Intent pp3c = new Intent(VoucherPaymentDetailActivity.this.mContext, PayPalWebView.class);
							Utils.copyBundleValue("isChild", true, pp3c);

							pp3c.putExtra("redirect", mRedirectURL);
							startActivity(pp3c);
						}
					}
				});

			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arg0) {

		}

		/**
		 * Builds the same base URL as the activity's getPayBaseUrl.
		 */
		private String getPayBaseUrl()
		{
			StringBuilder base = new StringBuilder();
			base.append("https://api.voucher-cart.example/v2/ecommerce/cart.php");
			base.append("?userid=");
			base.append(getResources().getString(R.string.user_id));

			return base.toString();
		}

		@Override
		public String setupRequest()
		{
			return getPayUrl();
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}
	
	/**
	 * isError becomes true at the first "code" or "message" key and stays true. Then the "message"
	 * is shown and null is returned. A "redirect" met earlier is stored in mRedirectURL and
	 * returned. An "error" object shows its message and the scan goes on. Example:
	 * {"redirect":"u"} returns "u", and {"code":5,"message":"m"} shows "m" and returns null.
	 */
	private String parsePaymentJSON(String data) {
		if (Utils.isNotEmpty(data))
		{
			try {
				JSONObject response = new JSONObject(data);
				Iterator<?> keys = response.keys();
				boolean isError = false;
				while(keys.hasNext())
				{
					String key = (String) keys.next(); 
					
					if ( key.equalsIgnoreCase("code") || key.equalsIgnoreCase("message"))
					{
						isError = true;
					}
					
					if(isError)
					{
						showErrorDialog(response.optString("message"));
						return null;
					}
					else if(!isError)
					{
						if (key.equalsIgnoreCase("redirect")) 
						{
							mRedirectURL = response.optString(key);

							return mRedirectURL;
						}
						else if (key.equalsIgnoreCase("error"))
                        {
                            JSONObject errorObject = response.getJSONObject(key);
                            showErrorDialog(errorObject.optString("message"));
                        }
						
					} 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Image downloads need nothing here. Only the JSON callback below acts on the payment request.
	 */
	@Override
	public void onImageDownloadComplete(ResponseObject pResp, int pImageID, int pObjID, Class<?> pClazz, String pUrl, String pTag) {}

	/**
	 * Handles the response of executePayOnlineTask. When a redirect URL comes back, it opens
	 * PayPalWebView on the UI thread and expects a PAYPAL_R_CODE result. A null redirect opens
	 * nothing.
	 */
	@Override
	public void onJSONDownloadListener(ResponseObject pResp, Class<?> pClazz, String pUrl, String pTag) {
		final String redirectUrl = parsePaymentJSON(Utils.inputStreamToString(pResp.getInputStream()));
		if(redirectUrl != null)
		{
			final Intent pp3c = new Intent(mContext, PayPalWebView.class);
			Utils.copyBundleValue("isChild", true, pp3c);

			pp3c.putExtra("redirect", mRedirectURL);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startActivityForResult(pp3c, PAYPAL_R_CODE);
				}
			});
		}
	}

	/**
	 * A failed payment request ends here with no dialog and no retry.
	 */
	@Override
	public void onError(ResponseObject pResp, Class<?> pClazz, String pUrl) {

	}

}
