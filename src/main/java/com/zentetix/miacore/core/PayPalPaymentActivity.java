/*
 * Holds the purchase side of a product screen: it parses product JSON into shared fields, chooses
 * which bottom bar to show, and runs checkout requests against the cart endpoint. Parsed data
 * lands in price maps, productsArray, and per-product maps of payment methods, callbacks and
 * transaction rules keyed by product id; setupPaymentView and the add…View methods read these to
 * place a BuyNowView whose listener opens a checkout screen. When the activity resumes after login
 * or after a product was picked from a list, preference flags send control through
 * paymentMethodSelection and buyMethodSelectionResult. From there, the stored "paysystem" value
 * starts a direct buy, web pay, free claim or reservation. PayUrlTask and DirectBuyTask fetch on a
 * worker thread, post their results to the UI thread and share one progress dialog in
 * mProgressDialog. Parsing has to fill the shared fields before setupPaymentView runs, because the
 * bar choice and price are read from them.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.MIASession;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayPalPaymentActivity extends ZenteTixActivity{
	
	
	/**
	 * Set from the "cart_id" key of a buy response; getSessionIDFromCartId takes the part after
	 * ':' when the id splits into exactly two pieces.
	 */
	public String mCartId = "";
	public String mSessionId = "";
	/**
	 * Assigned in setupPaymentView from the "paypal_url_in_web_view" app setting; PayUrlTask uses
	 * it to choose between the in-app PayPalWebView and an ACTION_VIEW intent.
	 */
	public boolean isPayPalViewInWebView = false;
	/**
	 * Holds the "redirect" value of the last pay response; it is the URL handed to PayPalWebView.
	 */
	public String mRedirectURL = "";
	/**
	 * Last session token used to start a request; callers set it before building a task.
	 */
	public String mToken = "";
	/**
	 * One map per parsed prices object, currency code to amount string; getPriceString reads only
	 * the first map.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mPrices = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>(); 
	/**
	 * Filled by DirectBuyTask.parseBuyJSON, one string map per element of "items"; the first item
	 * is sent on to the voucher screen.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mCartItems = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>(); 
	/**
	 * Cart summary from a buy response under the keys count, qty, size and cart_id.
	 */
	public ConcurrentHashMap<String, String> mCartInfo = new ConcurrentHashMap<String, String>();
	/**
	 * Starts as the stored "user_email" and is replaced by the session username whenever a session
	 * token exists.
	 */
	public String mPayerId = "";
	public String mTitle = "";
	/**
	 * Only ever set to true, by isHiddenCardPayment when the app setting reads "yes".
	 */
	private boolean hideCardPayment;
	/**
	 * Amount checked by setPurchageAble and onBuyPressed and passed to checkout; it comes either
	 * from the parsed prices or, after a pick from the product list, from the "product_price"
	 * preference.
	 */
	public String mPrice = "";
	/**
	 * The next three hold the "coded_currency", "symboled_currency" and "symboled_currency_end"
	 * forms that Utils.getFormattedCurrencyByCode returns for mPrice.
	 */
	public String mCodedPrice = "";
	public String mSymboledEndPrice = "";
	public String mSymboledPrice = "";
	/**
	 * From products.settings; when non-empty, checkout intents carry mStartPrice and the voucher
	 * intent uses this code instead of the default currency.
	 */
	private String selected_currency;
	private String selected_currency_symbol;
	/**
	 * The "start_price" of products.settings, shown as the "starts from" price on a group bar.
	 */
	public String mStartPrice = "";
	/**
	 * The "callback" value of the last buy response.
	 */
	public String voucherViewType = "";
	/**
	 * The "bar_style" of products.settings; "price_only" and "redem_item" select those bars in
	 * setupPaymentView.
	 */
	public String mBarStyle = "";
	/**
	 * Product id to a string map of callback values read from each product's
	 * "transaction_callback".
	 */
	public HashMap<String, HashMap<String, String>> mCallBacks = new HashMap<String, HashMap<String,String>>();
	/**
	 * Product id to the payment method names listed for that product, in JSON order; the first
	 * name decides the reservation bar and the list feeds the method popup.
	 */
	public HashMap<String,ArrayList<String>> mPaymentMethods = new HashMap<String,ArrayList<String>>();
	/**
	 * Methods of the product in uniqueID, refreshed by preparePopupData and
	 * prepareDataFromJSONData.
	 */
	public ArrayList<String> mMethodsArray = new ArrayList<String>();
	/**
	 * Product id to its transaction rules; only "limit_purchase_to_proximity" is kept, as a list
	 * of strings.
	 */
	public HashMap<String, HashMap<String, Object>> mTransactionRules = new  HashMap<String, HashMap<String, Object>>();
	
	public int scrollViewBottomPadResId;
	/**
	 * True only when mPrice holds a digit and the currency formatter returns a non-empty map for
	 * it; see setPurchageAble.
	 */
	public boolean isPurchaseAble;
	/**
	 * The bar added last; it also serves as the non-null View that the buy, web and reservation
	 * entry points require.
	 */
	public BuyNowView mBuyNowView;
	/**
	 * One spinner shared by both tasks: a task creates it only when none is showing, and
	 * onPrePostExecute or unKnownError dismisses it and sets it to null.
	 */
	public ProgressDialog mProgressDialog;
	public PaymentCriteriaPopup popup;
	/**
	 * Both task references are kept so onDestroy can cancel whichever is still running.
	 */
	public PayUrlTask mPayUrlTask;
	public DirectBuyTask mDirectBuyTask;
	
	/**
	 * Set true while parsing "products" and false while parsing "prices"; addBuyNowView recomputes
	 * it from the number of distinct "uniqueid" values.
	 */
	public boolean isGroupProducts;
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> settingsArray = new  CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * One map per element of products.data, with every key copied as a string plus "price" and
	 * "value"; it is cleared at the start of each multi-product parse.
	 */
	public ArrayList<HashMap<String, String>> productsArray = new  ArrayList<HashMap<String, String>>();
	public HashMap<String,String> loginMap = new HashMap<String,String>(5);
	/**
	 * Sent as "uniqueid" when the product list screen is opened.
	 */
	public String productsParentId = "";
	/**
	 * Product id placed in request URLs and used to look up the per-product maps; GetItBtnListener
	 * and onResume overwrite it.
	 */
	public String uniqueID = "";
	
	/**
	 * The buy bar starts a "setdirectbuy" checkout, the reservation bar a "reservation" one, and
	 * the redeem bar uses GetItBtnListener, which always sends "freeclaim".
	 */
	private View.OnClickListener buyItBtnListener = new BuyItBtnListener("setdirectbuy");
	private View.OnClickListener reserveItBtnListener = new BuyItBtnListener("reservation");
	private View.OnClickListener getItBtnListener = new GetItBtnListener();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mPayerId starts from the stored email; onResume may replace it with the session
		// username.
		mPayerId = mAppPreference.getString("user_email");
		getDefCurrency();
		// Sets hideCardPayment from the app settings once per creation.
		isHiddenCardPayment();
	}
	
	
	@Override
	public void onCreateContentView() {

		// The id is saved to preferences only when a network is available.
		if (haveNet)
			mAppPreference.putString("uniqueid", uniqueID);
		
		// setupPaymentView reads mPaymentMethods, mBarStyle, productsArray and mPrices, so the
		// parse that fills them has to run before this point, or no bar and no price result.
		setupPaymentView();
	}

	
	
	
	

	/*************************************************************
	 * Parses the JSON data into the main list, collecting gallery
	 * images, prices and forms on the way.
	 * 
	 * @return Main list
	 ************************************************************/
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSONWithPrices(
			String url) {

		// Despite its name, the url argument is parsed as JSON text. Every top-level key except
		// gallerypreview, forms and prices is copied as a string into one map, and the result is a
		// one-element list. For example, {"title":"A","prices":{"EUR":"10"}} with DEF_CURRENCY
		// "EUR" gives [{title:A, price:<symboled form of 10>}], and mPrices gains {EUR:10}. On any
		// exception the offline view is shown with "nodata" and null is returned, so callers must
		// check for null.
		JSONObject jsonObj = null;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> maplist = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try {

			jsonObj = new JSONObject(url);

			Iterator<String> iter = jsonObj.keys();
			ConcurrentHashMap<String, String> list = new ConcurrentHashMap<String, String>();

			while (iter.hasNext()) {

				String key = iter.next();

				if (key.equalsIgnoreCase("gallerypreview")
						|| key.equalsIgnoreCase("forms")
						|| key.equalsIgnoreCase("prices")) {

					if (key.equalsIgnoreCase("gallerypreview")) {

						JSONArray mArray = jsonObj.getJSONArray(key);

						for (int i = 0; i < mArray.length(); i++) {

							String imgUrl = mArray.optString(i);
							// mGalleryImages and mForms only grow here; nothing in this method
							// clears them.
							mGalleryImages.add(imgUrl);
						}
					} else if (key.equalsIgnoreCase("prices")) {

						// A prices key marks the data as a single product with the new price
						// format.
						isNewPrice = true;
						isGroupProducts = false;

						// A prices value that is not an object is skipped, leaving "price" unset.
						if (jsonObj.get("prices") instanceof JSONObject) {

							JSONObject priceObj = jsonObj.getJSONObject(key);

							Iterator<String> iterPrice = priceObj.keys();
							ConcurrentHashMap<String, String> mPriceList = new ConcurrentHashMap<String, String>();

							while (iterPrice.hasNext()) {

								String priceKey = iterPrice.next();
								mPriceList.put(priceKey,
										priceObj.optString(priceKey));

								// Only the default currency, matched without regard to case,
								// produces the display "price"; "" is stored when the formatter
								// returns nothing.
								if (priceKey.equalsIgnoreCase(DEF_CURRENCY)) {

									HashMap<String, String> priceMap = Utils
											.getFormattedCurrencyByCode(mContext, priceKey, priceObj.optString(priceKey));
									if (priceMap != null && priceMap.size() > 0) {

										list.put("price", priceMap.get("symboled_currency"));

									} else {

										list.put("price", "");
									}
								}
							}

							if (mPrices != null) {

								mPrices.add(mPriceList);
							}
						}

					} else if (key.equalsIgnoreCase("forms")) {

						JSONArray mArray = jsonObj.getJSONArray(key);

						for (int i = 0; i < mArray.length(); i++) {

							JSONObject formObj = mArray.getJSONObject(i);
							ConcurrentHashMap<String, String> mFormsList = new ConcurrentHashMap<String, String>();
							// Every form gets the same book-now label whatever its request_type.
							mFormsList
									.put("button_name",
											getResources().getString(
													R.string.book_now));
							mFormsList.put("request_type",
									formObj.optString("request_type"));
							mFormsList.put("request_section",
									formObj.optString("request_section"));
							mForms.add(mFormsList);
						}
					}
				} else {

					// Nested objects and arrays under other keys are stored as their JSON text.
					list.put(key, jsonObj.optString(key));
				}
			}

			// list is the main list and maplist is its array type
			maplist.add(list);

		} catch (Exception e) {

			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			return null;
		}

		return maplist;
	}

	
	/**
	 * Resets the per-product maps and the galleries so a new multi-product parse does not mix with
	 * earlier data; mPrices and mForms are left as they are.
	 */
	private void clearVariables(){
		
		if (mTransactionRules !=null)
			mTransactionRules.clear();
		if (mPaymentMethods !=null)
			mPaymentMethods.clear();
		if (mGalleryImages !=null)
			mGalleryImages.clear();
		if (mCallBacks !=null)
			mCallBacks.clear();
		if (mVideoGallerys !=null)
			mVideoGallerys.clear();
		
	}
	
	
	
	/**************************************************************
	 * Parses the JSON data into the main list and the products list.
	 * 
	 * @return Main list together with the products
	 ***************************************************************/
	public MultiProductObject parseJSONWithMultiProducts(String json) {

		// Returns one map of top-level string values plus productsArray wrapped in a
		// MultiProductObject, or null after any exception. The returned products list is the field
		// itself, so a later parse clears and refills the same list object.
		JSONObject jsonData = null;

		MultiProductObject multiproductObj = new MultiProductObject(null, null);

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> maplist = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try {
			
			clearVariables();
			
			if (productsArray != null && productsArray.size() > 0) {
				productsArray.clear();
			}

			jsonData = new JSONObject(json);

			Iterator<String> iter = jsonData.keys();
			ConcurrentHashMap<String, String> list = new ConcurrentHashMap<String, String>();

			while (iter.hasNext()) {

				String key = iter.next();

				if (key.equalsIgnoreCase("ugc_images")) {
					// The ugc_images value also falls through to the final else, so it is copied
					// into the main map as well.
					this.photo = getUserPhoto(jsonData.getString(key));
				}

				if (key.equalsIgnoreCase("gallerypreview")) {

					JSONArray mArray = jsonData.getJSONArray(key);

					for (int i = 0; i < mArray.length(); i++) {

						String imgUrl = mArray.optString(i);
						mGalleryImages.add(imgUrl);
					}
				} else if (key.equalsIgnoreCase("products")) {

					// Any "products" key marks a group here, even with one product; addBuyNowView
					// later counts distinct ids.
					isGroupProducts = true;
					if (jsonData.get(key) instanceof JSONObject) {

						JSONObject products = jsonData.getJSONObject(key);

						Iterator<String> iterator = products.keys();

						while (iterator.hasNext()) {

							String productsKey = iterator.next();
							if (productsKey.equalsIgnoreCase("data")) {

								if (products.get(productsKey) instanceof JSONArray) {

									JSONArray proArray = products
											.getJSONArray(productsKey);

									for (int i = 0; i < proArray.length(); i++) {

										JSONObject proJSONObj = proArray
												.getJSONObject(i);

										HashMap<String, String> addproducts = new HashMap<String, String>();
										// The id is product_id whenever that key exists, even if
										// empty, and uniqueid otherwise; this id keys
										// mPaymentMethods, mCallBacks and mTransactionRules.
										String productid = proJSONObj.has("product_id")
												&& proJSONObj.optString("product_id") != null
												? proJSONObj.optString("product_id")
												: proJSONObj.optString("uniqueid");

										Iterator<String> productit = proJSONObj
												.keys();

										while (productit.hasNext()) {

											String productvalueKey = productit
													.next();
											if (productvalueKey
													.equalsIgnoreCase("prices")) {

												isNewPrice = true;
												boolean isValuePrice = false;
												ConcurrentHashMap<String, String> mPriceList = new ConcurrentHashMap<String, String>();

												if (proJSONObj.get(productvalueKey) instanceof JSONObject) {

													JSONObject priceproducts = proJSONObj
															.getJSONObject(productvalueKey);

													Iterator<String> productsIter = priceproducts
															.keys();

													while (productsIter
															.hasNext()) {

														String priceKey = productsIter
																.next();
														// Every currency is copied into mPriceList; only the
														// default currency fills "price" (end-symbol form)
														// and "value" (raw amount).
														mPriceList.put(
																priceKey,
																priceproducts
																		.optString(priceKey));
														if (priceKey
																.equalsIgnoreCase(getDefCurrency())) {

															String value = priceproducts
																	.optString(priceKey);
															HashMap<String, String> priceMap = Utils
																	.getFormattedCurrencyByCode(
																			mContext,
																			getDefCurrency(),
																			priceproducts
																					.optString(priceKey));
															if (priceMap != null
																	&& priceMap.size() > 0) {

																isValuePrice = true;
																addproducts
																		.put("price",
																				priceMap.get("symboled_currency_end"));
																addproducts
																		.put("value",
																				value);

															} else {

																addproducts
																		.put("price",
																				"");
															}

														}
													}

													// fall back to the price in the selected currency
													try {
														// The settings object is read straight from
														// products, so the fallback works whatever the order
														// of "data" and "settings". When settings or
														// selected_currency is missing, getJSONObject or
														// getString throws, the catch below absorbs it, and
														// the fallback is skipped.
														String selectedCurrency = products
																.getJSONObject("settings")
																.getString("selected_currency");
														boolean has_price_set = false;

														if (addproducts
																.containsKey("value")
																&& addproducts.get(
																		"value")
																		.length() > 0) {
															has_price_set = true;
														}

														boolean has_price_bson = false;
														if (priceproducts
																.has(selectedCurrency)
																&& priceproducts
																		.optString(selectedCurrency) != null
																&& priceproducts
																		.optString(
																				selectedCurrency)
																		.length() > 0) {
															has_price_bson = true;
														}

														// The fallback applies only when the selected
														// currency differs from the default, no value was
														// set yet, and the selected currency has a non-empty
														// amount. Example: default EUR, selected USD, prices
														// {USD:"12"} gives value "12", with "price"
														// formatted from "12" using the EUR code.
														if (!selectedCurrency
																.equalsIgnoreCase(getDefCurrency())
																&& !has_price_set
																&& has_price_bson) {

															HashMap<String, String> priceMap = Utils
																	.getFormattedCurrencyByCode(
																			mContext,
																			getDefCurrency(),
																			priceproducts
																					.optString(selectedCurrency));
															if (priceMap != null
																	&& priceMap
																			.size() > 0) {
																addproducts
																		.put("price",
																				priceMap.get("symboled_currency_end"));
																addproducts
																		.put("value",
																				priceproducts
																						.optString(selectedCurrency));
																isValuePrice = true;
															}
														}
													} catch (Exception e) {

														e.printStackTrace();
													}

													// Price maps are added to mPrices only for products
													// that ended up with a value, so mPrices.get(0) is
													// the first priced product.
													if (mPrices != null
															&& isValuePrice) {

														mPrices.add(mPriceList);
													}
												} else {
													// A prices value that is not an object leaves the
													// product with an empty display price.
													addproducts.put("price", "");
												}

											} else if (productvalueKey
													.equalsIgnoreCase("payment_methods")) {

												if (proJSONObj
														.get(productvalueKey) instanceof JSONArray) {

													JSONArray proPaymentArray = proJSONObj
															.getJSONArray(productvalueKey);
													ArrayList<String> payMethods = new ArrayList<String>();

													for (int k = 0; k < proPaymentArray
															.length(); k++) {

														payMethods
																.add(proPaymentArray
																		.optString(k));
													}

													// A later product with the same id replaces this
													// method list.
													mPaymentMethods.put(
															productid,
															payMethods);
												}

											} else if (productvalueKey
													.equalsIgnoreCase("transaction_callback")) {

												if (proJSONObj
														.get(productvalueKey) instanceof JSONObject) {

													JSONObject callBackObj = proJSONObj
															.getJSONObject(productvalueKey);
													Iterator<String> callBackIter = callBackObj
															.keys();

													while (callBackIter
															.hasNext()) {

														// A fresh map is built for each key of the callback
														// object: "id" is stored under its own name and each
														// "args" entry under its argument name, then the map
														// is put under the product id.
														HashMap<String, String> mCallbackMap = new HashMap<String, String>();
														String callBackKey = callBackIter
																.next();
														if (callBackKey.equalsIgnoreCase("id")) {
															mCallbackMap.put(
																	callBackKey,
																	callBackObj.optString(callBackKey));
														} else if (callBackKey
																.equalsIgnoreCase("args")) {

															if (callBackObj
																	.get(callBackKey) instanceof JSONObject) {

																JSONObject callArgsObj = callBackObj
																		.getJSONObject(callBackKey);

																Iterator<String> callArgsIter = callArgsObj
																		.keys();
																while (callArgsIter
																		.hasNext()) {

																	String callArgsKey = callArgsIter
																			.next();

																	mCallbackMap.put(
																			callArgsKey,
																			callArgsObj.optString(callArgsKey));
																}
															}
														}
														if (mCallBacks != null) {

															mCallBacks.put(
																	productid,
																	mCallbackMap);
														}
													}
												}

											} else if (productvalueKey
															   .equalsIgnoreCase("transaction_rules")) {

												// Rules other than limit_purchase_to_proximity are
												// dropped, and the rule map is stored even when it
												// ends up empty.
												if (proJSONObj.get(productvalueKey) instanceof JSONObject) {


													JSONObject ruleObj = proJSONObj.getJSONObject(productvalueKey);
													Iterator<String> rulesIter = ruleObj.keys();
													HashMap<String, Object> mRuleMap = new HashMap<String, Object>();

													while (rulesIter.hasNext()) {

														String rulesKey = rulesIter.next();
														if (rulesKey.equalsIgnoreCase("limit_purchase_to_proximity")) {
															if (ruleObj.get(rulesKey) instanceof JSONArray) {

																JSONArray locationArray = ruleObj.getJSONArray(rulesKey);
																ArrayList<String> locations = new ArrayList<String>();
																for (int j=0; j < locationArray.length(); j++)
																	locations.add(locationArray.optString(j));
																mRuleMap.put(rulesKey,locations);
															}
														}
													}

													mTransactionRules.put(productid,mRuleMap);
												}

											} else {

												// Remaining product keys, such as product_id,
												// uniqueid and title, are kept as strings.
												addproducts.put(productvalueKey,
														proJSONObj.optString(productvalueKey));
											}
										}

										if (productsArray != null) {

											// Added only after all keys are read, so "price" and
											// "value" are already present.
											productsArray.add(addproducts);
										}
									}
								}
							} else if (productsKey.equalsIgnoreCase("settings")
									&& products.get(productsKey) instanceof JSONObject) {

								JSONObject settings = products.getJSONObject(productsKey);

								// the currency keys are optional
								try {
									// A missing key throws and is ignored, so the value from an
									// earlier parse stays in place; neither field is reset here.
									selected_currency = settings.getString("selected_currency");
								} catch (Exception e) {
								}
								try {
									selected_currency_symbol = settings.getString("selected_currency_symbol");
								} catch (Exception e) {
								}
								// optString yields "" for a missing key, which leaves mBarStyle
								// matching no special bar.
								mStartPrice = settings.optString("start_price");
								mBarStyle = settings.optString("bar_style");
							}
						}
					}

				} else if (key.equalsIgnoreCase("forms")) {

					JSONArray mArray = jsonData.getJSONArray(key);

					for (int i = 0; i < mArray.length(); i++) {

						JSONObject formObj = mArray.getJSONObject(i);
						ConcurrentHashMap<String, String> mFormsList = new ConcurrentHashMap<String, String>();
						mFormsList.put("button_name",
								getString(R.string.book_now));
						mFormsList.put("request_type",
								formObj.optString("request_type"));
						mFormsList.put("request_section",
								formObj.optString("request_section"));
						mForms.add(mFormsList);
					}
				} else if (key.equalsIgnoreCase("videogallery")) {

					JSONArray videojsonarray = jsonData.getJSONArray(key);

					for (int j = 0; j < videojsonarray.length(); j++) {

						JSONObject videojsonobj = videojsonarray
								.getJSONObject(j);
						HashMap<String, String> mediaMap = new HashMap<String, String>();
						// The thumbnail URL is the base_cdn setting, the user_id resource, then
						// "/", the device width, "x0/" and the image path; with width 720 and
						// image "a.jpg" it ends in "/720x0/a.jpg".
						String imgurl = IPConstants.getKeySafely("base_cdn")
								+ getResources().getString(R.string.user_id)
								+ "/"
								+ widthDevice
								+ "x0/"
								+ videojsonobj
										.optString("image");

						mediaMap.put("imageurl", imgurl);
						mediaMap.put("videourl", videojsonobj.optString("videourl"));
						mediaMap.put("title", videojsonobj.optString("title"));

						// An entry is skipped when an existing one matches its image URL, video
						// URL and title, each compared without regard to case.
						boolean isDuplicate = false;
						for (HashMap<String, String> otherMap : mVideoGallerys) {

							if (otherMap != null
									&& otherMap.containsKey("imageurl")
									&& otherMap.containsKey("videourl")
									&& otherMap.containsKey("title")
									&& otherMap.get("imageurl") != null
									&& otherMap.get("imageurl")
											.equalsIgnoreCase(imgurl)
									&& otherMap.get("videourl") != null
									&& otherMap
											.get("videourl")
											.equalsIgnoreCase(
													videojsonobj
															.optString("videourl"))
									&& otherMap.get("title") != null
									&& otherMap
											.get("title")
											.equalsIgnoreCase(
													videojsonobj
															.optString("title"))) {
								isDuplicate = true;
							}
						}

						if (!isDuplicate) {

							mVideoGallerys.add(mediaMap);
						}
					}

				} else {

					list.put(key, jsonData.optString(key));
				}

			}

			// list is the main list and maplist is its array type
			maplist.add(list);

			multiproductObj.setDataArray(maplist);
			multiproductObj.setProductsArray(productsArray);

		} catch (Exception e) {

			// Fields filled before the failure keep their values, and the caller gets null.
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			return null;
		}
		return multiproductObj;
	}
	
	@Override
	protected void onDestroy() {
		
		// Both running tasks are asked to cancel before the activity is torn down.
		if(mDirectBuyTask!=null)
			mDirectBuyTask.cancel(true); 
		
		if(mPayUrlTask!=null)
			mPayUrlTask.cancel(true); 
		
		
		super.onDestroy();
	}

	
	public String getPriceString(String priceKey) {

		// Reads priceKey from the first map in mPrices; returns "" when mPrices is empty.
		String mPriceString = "";
		if (mPrices != null && mPrices.size() > 0) {

			ConcurrentHashMap<String, String> map = mPrices.get(0);
			for (int i = 0; i < mPrices.size(); i++) {
				mPriceString = map.get(priceKey);
				if (!TextUtils.isEmpty(mPriceString)) {

					return mPriceString;
				}
			}
		}
		return mPriceString;
	}
	
	
	public void setPurchageAble(){
		
		// A price-only bar takes the "value" of the first product with a non-empty product_id; any
		// other bar takes the default-currency amount from the first price map. An amount like
		// "9.90" is purchasable if the formatter returns a map; "" or "free" is not.
		if (StringUtils.isNotEmpty(mBarStyle) && mBarStyle.equalsIgnoreCase("price_only"))
			mPrice= getProductInfoByKey("value");
		else
			mPrice = getPriceString(DEF_CURRENCY);
		
		if (Utils.isNotEmpty(mPrice) && Utils.containsNumber(mPrice)) 
			isPurchaseAble = true;
		else 
			isPurchaseAble = false;

		if (isPurchaseAble) {

			HashMap<String, String> map = Utils.getFormattedCurrencyByCode(mContext,
					DEF_CURRENCY, mPrice);
			if (map != null && map.size() > 0) {

				try {

					mCodedPrice = map.get("coded_currency");
					mSymboledPrice = map.get("symboled_currency");
					mSymboledEndPrice = map.get("symboled_currency_end");
				} catch (Exception e) {

					// A lookup failure on the formatted map also makes the item not purchasable.
					isPurchaseAble = false;
					e.printStackTrace();
				}
			} else {

				isPurchaseAble = false;
			}

		}
	}
	
	public boolean isPurchageAble() {
		
		return isPurchaseAble;
	}
	
	public boolean onBuyPressed(View v) {
		
		
		// Returns false without any request when setPurchageAble judged the item not purchasable.
		if (!isPurchageAble()) return false;
		
		try {
			
			// Parsing is only a check: "12.50" passes, while "12,50" throws and the press returns
			// false.
			new BigDecimal(mPrice);

			// With a session token the direct-buy request starts at once; without one the login
			// screen opens, and onResume resumes the choice through the "loginview" flag.
			if (MIAAuthenticationService.getInstance().session.hasToken()) 
				executeSetDirectBuyTask(MIAAuthenticationService.getInstance().session.getToken());
			else 
				startLoginActivity(true);
			
			return true;
					
		}catch(Exception e){
				
				e.printStackTrace();
				return false;
		}
	}

	
	private String getLatLngExtUrl() {

		// The stored "lat" preference value becomes the query parameter name for latitude. For
		// example, a stored "lat" with a fix at 45.1, 9.2 gives "&lat=45.1&lng=9.2". Returns ""
		// when the preference is empty or any step throws.
		String nearByURL = "";
		try {

			String location = mAppPreference.getString("lat");
			if (StringUtils.isNotEmpty(location)) {

				gps = new GPSTracker(mContext);
				if (gps != null) {

					nearByURL = "&" + location + "=" + gps.getLatitude();
					nearByURL += "&lng="+gps.getLongitude();
				}

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return nearByURL;
	}
	
	private void executeFreeClaimTask(String tokenId) {
		
		if (Utils.isNotEmpty(tokenId)) {

			mToken = tokenId;
			// The free flag suppresses the progress dialog; the task name is "freeclaim". The URL
			// is the task's request plus the location suffix.
			mDirectBuyTask = new DirectBuyTask(mContext, false, tokenId,
					"freeclaim",true);

			mDirectBuyTask.run(mDirectBuyTask.setupRequest()+getLatLngExtUrl());

		} else {

			unKnownError(848);
		}
	}
	
	
	private void executeReservationTask(String tokenId) {
		
		if (Utils.isNotEmpty(tokenId)) {

			mToken = tokenId;
			// Sends the task name "reserve"; after the response, onPrePostExecute takes no further
			// step for this name.
			mDirectBuyTask = new DirectBuyTask(mContext, false, tokenId,
					"reserve",false);

			mDirectBuyTask.run(mDirectBuyTask.setupRequest()+getLatLngExtUrl());

		} else {

			unKnownError(848);
		}
		
	}

	private void executeSetDirectBuyTask(String tokenId) {
		
		if (Utils.isNotEmpty(tokenId)) {

			mToken = tokenId;
			// After the response, DirectBuyTask calls beginTransaction only if a cart id came
			// back.
			mDirectBuyTask = new DirectBuyTask(mContext, false, tokenId,
					"setdirectbuy",false);

			mDirectBuyTask.run(mDirectBuyTask.setupRequest()+getLatLngExtUrl());

		} else {

			unKnownError(848);
		}
	}

	
	private  boolean isHiddenCardPayment(){
		
		// The setting must exist, be non-empty and equal "yes", ignoring case.
		if (IPConstants.app_settings.containsKey("hide_paypal_credit_card") 
				&& Utils.isNotEmpty(IPConstants.getKeySafely("hide_paypal_credit_card"))
				&& IPConstants.getKeySafely("hide_paypal_credit_card").equalsIgnoreCase("yes"))
			hideCardPayment = true;
		
		return hideCardPayment;
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		mPayerId = mAppPreference.getString("user_email");
		// A session token takes precedence over the stored email for the payer.
		MIASession session = MIAAuthenticationService.getInstance().session ;
				 
		if (session.hasToken())  
			mPayerId = session.optString(UserData.KEY_USERNAME);
						
		// "loginview" means the user came back from login; the stored payment choice is replayed,
		// and buyMethodSelectionResult clears the flag.
		if (mAppPreference.getBoolean("loginview")){
			
			buyMethodSelectionResult();
			
		}else if (mAppPreference.getBoolean("groupproductsview")){
			
			// "groupproductsview" means a product was picked in the list screen; its id, price and
			// title arrive through preferences and replace the current values.
			uniqueID = mAppPreference.getString("product_uniqueid");
			mPrice = mAppPreference.getString("product_price");
			mTitle = mAppPreference.getString("product_title");
			
			// With no picked id, neither rules nor method selection run.
			if (Utils.isNotEmpty(uniqueID)){
				
				setTransactionRules();
				paymentMethodSelection();
			}
		}
		
		
	}
	
	private void setTransactionRules() {

		if (mTransactionRules != null && mTransactionRules.size() > 0
				&& mTransactionRules.containsKey(uniqueID)) {

			try {

				HashMap<String, Object> ruleMap = mTransactionRules
						.get(uniqueID);
				if (ruleMap != null
						&& ruleMap.containsKey("limit_purchase_to_proximity")) {

					Object locationObj = ruleMap
							.get("limit_purchase_to_proximity");
					if (locationObj != null
							&& locationObj instanceof ArrayList) {

						try {

							ArrayList<String> locationArray = (ArrayList<String>) locationObj;
							for (String mLocation : locationArray) {

								// Each allowed location is written to preferences with the
								// location string as both key and value.
								mAppPreference.putString(mLocation, mLocation);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}
	
	private void clearProductInfo(){
		
		// Clears the flag so the next resume does not reopen method selection.
		mAppPreference.putBoolean("groupproductsview", false);
	}

	private String getSessionIDFromCartId(){
		
		// "abc:xyz" gives "xyz"; "a:b:c" splits into three parts and leaves mSessionId unchanged.
		// The current mSessionId is returned in every case.
		if (StringUtils.isNotEmpty(mCartId) && mCartId.contains(":") ){
			
			String[] sessions = mCartId.split(":");
			if (sessions != null && sessions.length == 2)
					mSessionId = sessions[1];
		}
		
		return mSessionId;
	}

	
	public void onBuyOnlinePressed(View v,boolean freeClaim){
		
		// A null view, for example before any bar exists, ends the call without effect.
		if (v != null) {
			
			if (haveNetConnection()==true) {
				MIASession session = MIAAuthenticationService.getInstance().session;
						
				if (session.hasToken()) {

					String tokenId = session.getToken();
					mPayerId = session.optString(UserData.KEY_USERNAME);
					if (Utils.isNotEmpty(tokenId) ) {
						mToken = tokenId;
						// A free claim goes through DirectBuyTask without a spinner; otherwise
						// PayUrlTask fetches a redirect to the payment page.
						if (freeClaim) {
							executeFreeClaimTask(tokenId);
						} else {
							executePayOnlineTask(tokenId);
						}

					} else {
						unKnownError(590);
					}

				} else {
					startLoginActivity(false);
				}

			} else {
				showAlertBoxForWIFI();
			}
		}
	}
	
	public void onReservationPressed(View v){
		
		if (v != null) {

			if (haveNetConnection()==true) {
				MIASession session = MIAAuthenticationService.getInstance().session;
				
				if (session.hasToken()) {

					String tokenId = session.getToken();
					mPayerId = session.optString(UserData.KEY_USERNAME);
					if (Utils.isNotEmpty(tokenId) ) {
						mToken = tokenId;
						executeReservationTask(tokenId);
					} else {
						unKnownError(590);
					}

				} else {
					startLoginActivity(false);
				}

			} else {
				showAlertBoxForWIFI();
			}
		}
		
	}

	private void executePayOnlineTask(String tokenId) {

		if (StringUtils.isNotEmpty(tokenId)) {

			// mToken is set by the caller before this point, not here.
			mPayUrlTask = new PayUrlTask(mContext, false, tokenId);

			mPayUrlTask.run(mPayUrlTask.setupRequest()+getLatLngExtUrl());

		} else {

			unKnownError(612);
		}
	}

	private void startLoginActivity(boolean localUser) {
		
		// The login screen opens only while the UI service is bound; otherwise the press has no
		// visible effect.
		if (uiServiceBound) 
			uiservice.launchLoginActivity(false, true);
	}
	
	


	private String getPayBaseUrl() {

		// Every cart request begins with this address and the configured user id; callers append
		// further parameters with "&".
		return "https://api.shop-backend.example/v2/ecommerce/cart.php?userid=" + IPConstants.getKeySafely("userid");
	}
	
	
	
	private void unKnownError(int location){
		
		// The caller's location code is written to the log to tell the error sites apart.
		Log("ERROR LINE: "+location+" :: " + new Throwable().getStackTrace()[0].getLineNumber());
		
        if (mProgressDialog != null && mProgressDialog.isShowing()) {

        	mProgressDialog.dismiss();
        	// Setting it to null lets the next task's onPreExecute build a fresh dialog.
        	mProgressDialog = null;
        }
      
		if (mContext != null) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setTitle(R.string.unknown_error_title);
			alert.setMessage(R.string.unknown_error_message);
			alert.setIcon(R.drawable.icon_alert);
			alert.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.cancel();
						}
					});
			alert.show();
		}

	}

	
	private void paymentMethodSelection(){

		// Unless a saved choice is flagged, the methods for uniqueID are offered; with the flag,
		// the stored "paysystem" is used directly.
		if (!mAppPreference.getBoolean("save_preference")){
			
			showPopup(this.getActivity());
		}else{
			
			buyMethodSelectionResult();
		}
		
		// In group mode the list flag is cleared so the next resume does not repeat the selection.
		if (isGroupProducts)
			clearProductInfo();
	}
	
	private void showPopup(Activity context) {
		
	
		if (context != null) {
		
			try {
				
				ArrayList<String> priceList = preparePopupData();
				// A single method skips the popup: it is stored as "paysystem" and dispatched at
				// once.
				if (priceList != null && priceList.size() == 1) {
					
					String method = priceList.get(0);
					mAppPreference.putString("paysystem", method);
					buyMethodSelectionResult();
					
				}else{
				
					// The list may also be empty or null here; on dismissal the dispatch uses
					// whatever "paysystem" holds at that point.
					popup = new PaymentCriteriaPopup(mContext,priceList);
					popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {

							buyMethodSelectionResult();
							popup = null;
						}
					});	
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}

	private void buyMethodSelectionResult(){
		
		String payment = mAppPreference.getString("paysystem");
		if (Utils.isNotEmpty(payment)){
			
			// Matching uses substrings in this order, so the first test that fits wins: containing
			// "ative" starts a native buy, containing "web" starts web pay, containing
			// "free_claim" a free claim, and only an exact "reservation", ignoring case, a
			// reservation.
			if(payment.contains("ative")){

				onBuyPressed(mBuyNowView);
				
			} else if (payment.contains("web")) {
				
				onBuyOnlinePressed(mBuyNowView,false);
				
			} else if (payment.contains("free_claim")){
				
				onBuyOnlinePressed(mBuyNowView,true);
			
			} else if (payment.compareToIgnoreCase("reservation") == 0) {

				onReservationPressed(mBuyNowView);

			}
		}
		
		// Cleared even when no payment was stored, so a later resume does not replay it.
		mAppPreference.putBoolean("loginview", false);
	}

	
	
	
	
	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> prepareData() {
		
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> payMethodList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		// Always two entries, the native and the web labels from resources, in that order.
		for (int i = 0; i < 2; i++) {
			
			ConcurrentHashMap<String, String> paysystemMap = new ConcurrentHashMap<String, String>();
			if (i == 0)
				paysystemMap.put("name",getString(R.string.paypal_native));
			if (i == 1)
				paysystemMap.put("name", getString(R.string.paypal_web));
			
			payMethodList.add(paysystemMap);
		}
		
		return payMethodList;
	}	
	
	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> prepareDataFromJSONData(){
		
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> payMethodList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		if(mPaymentMethods!=null && mPaymentMethods.size() > 0){
			
			// Also updates mMethodsArray for the current uniqueID.
			mMethodsArray = mPaymentMethods.get(uniqueID);
			
			if(mMethodsArray != null && mMethodsArray.size()>0){
			
				// When the first method is "free_claim" or empty, the whole list stays empty.
				// Otherwise each non-empty name becomes a map with key "name".
				String free_claim_key = mMethodsArray.get(0);
				if (StringUtils.isNotEmpty(free_claim_key) 
						&& !free_claim_key.equalsIgnoreCase("free_claim")){
					
					for (int i = 0; i < mMethodsArray.size(); i++) {
						
						String paysystem = mMethodsArray.get(i);
						if (StringUtils.isNotEmpty(paysystem)) {
							
							ConcurrentHashMap<String, String> paysystemMap = new ConcurrentHashMap<String, String>();
							paysystemMap.put("name", paysystem);
							payMethodList.add(paysystemMap);
						}
					}
				}
			}
		}
		
		
		return payMethodList;
		
		
	}	
	
	private ArrayList<String> preparePopupData() {
		
		// When mPaymentMethods is empty, the previous mMethodsArray is returned unchanged; an id
		// missing from the map gives null.
		if(mPaymentMethods!=null && mPaymentMethods.size() > 0)
			
			mMethodsArray = mPaymentMethods.get(uniqueID);
		
		return mMethodsArray;
	}	
	
	private void errorAlert(final String title, final String message) {

		if (getActivity() != null) {

			// Posted to the UI thread so the tasks can call it from doInBackground; nothing is
			// shown once the activity is gone.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (mContext != null) {
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setTitle(title);
						alert.setMessage(message);
						alert.setIcon(R.drawable.icon_alert);
						alert.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
									
											dialog.cancel();
									}
								});
						alert.show();
					}
				}
			});
		}
	}

	
	
	
	/***************************************************************
	 * Reads the payment id from the proof of payment of a verify response.
	 * 
	 * @param json
	 * @return payment id, or an empty string
	 ***************************************************************/
	
	private String parseVerifyJSON(String json) {
		
		JSONObject jsonData = null;
		
		String payId = "";
		
		if (Utils.isNotEmpty(json)) {
			
			try {
				jsonData = new JSONObject(json);
				Iterator<String> iterator = jsonData.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();

					// Only proof_of_payment is read. In it, "rest_api" supplies payment_id and
					// "adaptive_payment" supplies pay_key, and whichever of the two is met first
					// ends the scan. A parse error or blank input leaves "".
					if (key.equalsIgnoreCase("proof_of_payment")) {
						
						JSONObject payment = jsonData.getJSONObject(key);
						Iterator<String> paymentIter = payment.keys();
						 
						 while (paymentIter.hasNext()) {	
							 
							 String paymentKey = paymentIter.next();
							 
							if (paymentKey.equalsIgnoreCase("rest_api")){
							
								
								JSONObject rest_api = payment.getJSONObject(paymentKey);
								Iterator<String> restIter = rest_api.keys();
								 
								 while (restIter.hasNext()) {	
									 
									 String restKey = restIter.next();
									 if (restKey.equalsIgnoreCase("payment_id"))
										 
										 payId = rest_api.optString(restKey);
									 
									 else if (restKey.equalsIgnoreCase("state"))
										 
										 Log(rest_api.optString(restKey));
									 
								 }
								 break;
							
							}else if(paymentKey.equalsIgnoreCase("adaptive_payment")){
								
								
								JSONObject rest_api = payment.getJSONObject(paymentKey);
								Iterator<String> restIter = rest_api.keys();
								
								 while (restIter.hasNext()) {	
									 
									 String restKey = restIter.next();
									 if (restKey.equalsIgnoreCase("pay_key"))
										 
										 payId = rest_api.optString(restKey);
									 
									 else if (restKey.equalsIgnoreCase("payment_exec_status"))
										 
										 rest_api.optString(restKey);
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
		
		return payId;
	}

	/**
	 * Asks the cart for a direct-buy redirect (pp_redirect=1) and opens the returned payment page
	 * in the browser or in PayPalWebView.
	 */
	private class PayUrlTask extends AsyncTask {
		
		private String tokenid;

		public PayUrlTask(Context context, boolean showpd, String tokenId) {
			super(context, showpd);
			tokenid = tokenId;
		}

		@Override
		protected void onPreExecute() {
			
			// A dialog is built only when none is showing, so a spinner already shown by the other
			// task is reused.
			if ((mProgressDialog == null) || ((mProgressDialog != null) && !mProgressDialog.isShowing())) {

				mProgressDialog = new ProgressDialog(mContext,
						R.style.Theme_Transparent);
				mProgressDialog.setTitle(R.string.paypal);
				mProgressDialog.setMessage(getResources().getString(
						R.string.login_progress_text));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... args) {

			// the request URL carries the session token, keep it out of the log
			Log("URL CALLED: " + (args[0] != null ? args[0].replaceAll("token=[^&]*", "token=***") : null));
			if (haveNet) {
				
				// The network call runs on the background thread. Everything that touches views is
				// posted to the UI thread.
				// the cart host is not one queryRESTurl fetches: a plain GET
				final String redirectUrl = parsePaymentJSON(Utils.inputStreamToString(new HTTPConnection().doGet(args[0]).getInputStream()));

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The spinner is dismissed before navigation starts.
						onPrePostExecute(null);
						if (Utils.isNotEmpty(redirectUrl)) {

							if (!isPayPalViewInWebView) {

								// The browser receives redirectUrl, while PayPalWebView receives
								// mRedirectURL; parsePaymentJSON sets both to the same value.
								Intent intent = new Intent(
										Intent.ACTION_VIEW).setData(Uri
										.parse(redirectUrl));
								Utils.copyBundleValue("isChild", true, intent);
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, intent);
								
							} else {

								Intent payPalWebView = new Intent(mContext,
										PayPalWebView.class);
								payPalWebView.putExtra("redirect", mRedirectURL);
								Utils.copyBundleValue("isChild", true,
										payPalWebView);
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, payPalWebView);
								
							}
						}
					}
				});

			} else {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
					
					}
				});
			}
			return null;
		}

		private String parsePaymentJSON(String json) {

			JSONObject jsonData = null;
			
			String redirectURL = "";
			
			if (Utils.isNotEmpty(json)) {

				try {
					jsonData = new JSONObject(json);
					Iterator<String> iterator = jsonData.keys();

					boolean isErrorPayment = false;

					// Keys are visited in JSONObject order. A top-level "code" or "message" shows
					// one "code: message" alert and stops the scan; "redirect" is returned and
					// stops it; an "error" object alerts and the scan goes on. For example,
					// {"code":"10","message":"x"} alerts "10: x" and returns "".
					while (iterator.hasNext()) {
						String key = iterator.next();
						
						if(key.equalsIgnoreCase("code") || key.equalsIgnoreCase("message"))
							
							isErrorPayment = true;
						
						if(!isErrorPayment){
							
							if (key.equalsIgnoreCase("redirect")) {

								redirectURL = jsonData.optString(key);
								mRedirectURL = redirectURL;
								
								break;

							} else if (key.equalsIgnoreCase("error")) {

								JSONObject errorObj = jsonData.getJSONObject("error");
								errorAlert("Errore",
										errorObj.optString("code") + ": "
												+ errorObj.optString("message"));
							}
							
						}else{
							
							errorAlert("Errore",jsonData.optString("code") + ": "
											+ jsonData.optString("message"));
							
							break;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return redirectURL;
		}

		private String getPayUrl() {

			// For uniqueID "42" and token "t" the result is the base, then
			// &task=directbuy&productid=42&token=t&transaction_type=electronic_voucher&pp_redirect=1.
			String mUrl = getPayBaseUrl();
			mUrl += "&task=directbuy";
			mUrl += "&productid=" + uniqueID;
			mUrl += "&token=" + tokenid;
			mUrl += "&transaction_type=" + "electronic_voucher";
			mUrl += "&pp_redirect=" + "1";

			return mUrl;
		}

		@Override
		protected void onPostExecute(Void unused) {
		
		}

		@Override
		public String setupRequest() {
			return getPayUrl();
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> maplist) {

			if (mProgressDialog != null && mProgressDialog.isShowing()) {

				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
	 
	
	
	/**
	 * Runs one named cart task (setdirectbuy, reserve or freeclaim) and, on the UI thread, either
	 * begins the transaction or opens the voucher screen. Each press builds a new instance, so
	 * vcode starts empty.
	 */
	private class DirectBuyTask extends AsyncTask {

		private String tokenid;
		private boolean free;
		
		private String vcode = "";
		private String mTask;
		/* in caso di free corrispondo alla claim*/
		public DirectBuyTask(Context context, boolean showpd, String tokenId,String task,boolean isFree) {
			super(context, showpd);
			tokenid = tokenId;
			mTask = task;
			free = isFree;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// With free set, no spinner is built at all.
			if(!free)
			if ((mContext != null && mProgressDialog == null) || (mProgressDialog != null && !mProgressDialog.isShowing()))

			 {

				mProgressDialog = new ProgressDialog(mContext,R.style.Theme_Transparent);
				mProgressDialog.setTitle(R.string.paypal);
				mProgressDialog.setMessage(getResources().getString(R.string.login_progress_text));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(final String... args) {

			// the request URL carries the session token, keep it out of the log
			Log("URL CALLED: " + (args[0] != null ? args[0].replaceAll("token=[^&]*", "token=***") : null));
			if (haveNet) {

				// Parsing runs on the worker thread and fills the shared cart fields before the UI
				// step reads them.
				parseBuyJSON(Utils.inputStreamToString(new HTTPConnection().doGet(args[0]).getInputStream()),mTask);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPrePostExecute(null);
					}
				});

			} else {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

					}
				});
			}
			return null;
		}

		void clearCartVariables(){
			
			if (mCartItems != null)
				mCartItems.clear();
			if (mCartInfo != null)
				mCartInfo.clear();
		}
		
		private void parseBuyJSON(String json,String task) {

			JSONObject jsonData = null;

			if (Utils.isNotEmpty(json)) {
		
				// Only setdirectbuy empties the cart fields first; other tasks add their items to
				// what is already there.
				if (Utils.isNotEmpty(task) && task.equalsIgnoreCase("setdirectbuy"))
					
					clearCartVariables();
					
				
				try {
					
					jsonData = new JSONObject(json);
					Iterator<String> iterator = jsonData.keys();

					while (iterator.hasNext()) {
						String key = iterator.next();
						
						if (key.equalsIgnoreCase("errors")) {

							if (jsonData.get(key) instanceof JSONArray) {

								JSONArray errArray = jsonData
										.getJSONArray(key);

								// Each element of "errors" raises its own "code: message" alert.
								for (int i = 0; i < errArray.length(); i++) {

									JSONObject errObj = errArray
											.getJSONObject(i);
									errorAlert("Errore", errObj.optString("code")
											+ ": "+ errObj.optString("message"));
								}
								
							}

						}else if (key.equalsIgnoreCase("error")) {

							if (jsonData.get(key) instanceof JSONObject) {

								JSONObject errObj = jsonData
										.getJSONObject(key);
			
								errorAlert("Errore",errObj.optString("code")+ ": "+ errObj.optString("message"));
								
							}

						}else if(key.equalsIgnoreCase("callback")){
							
							voucherViewType = jsonData.optString(key);
							
						} else if(key.equalsIgnoreCase("params")){
							
							if (jsonData.get(key) instanceof JSONObject) {

								JSONObject subObj = jsonData.getJSONObject(key);
								Iterator<String> subIter = subObj.keys();
								while (subIter.hasNext()) {

									String subKey = subIter.next();
									
									// vcode comes only from params.vcode; it enables the voucher
									// screen for a free claim.
									if (!TextUtils.isEmpty(subKey) && subKey.equalsIgnoreCase("vcode"))
										
										vcode = subObj.optString(subKey);
								}
							}

						}else if (key.equalsIgnoreCase("items")) {

							JSONArray items = jsonData.getJSONArray(key);
	
							for (int i = 0; i < items.length(); i++) {
								
								
								ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
								
								JSONObject item = items.getJSONObject(i);
								Iterator<String> itemIter = item.keys();
								
								while (itemIter.hasNext()) {

									String itemKey = itemIter.next();
									map.put(itemKey, item.optString(itemKey));
								}
								
								if (mCartItems != null)
									mCartItems.add(map);
							}

						}else if (key.equalsIgnoreCase("count")) {

							mCartInfo.put("count", jsonData.optString("count"));
							
						}else if (key.equalsIgnoreCase("qty")) {

							// The "qty" key triggers the store, but the value saved is the
							// response's "total".
							mCartInfo.put("qty", jsonData.optString("total"));
							
						}else if (key.equalsIgnoreCase("size")) {

							// Likewise, "size" stores the response's "currency" value.
							mCartInfo.put("size", jsonData.optString("currency"));
							
						}else if (key.equalsIgnoreCase("cart_id")) {

							 mCartId = jsonData.optString("cart_id");
							 if (mCartInfo != null)
								 mCartInfo.put("cart_id", mCartId);
							
						}
					}

				} catch (JSONException e) {
					
					e.printStackTrace();
				}	
			}
		}

		private String getBuyUrl() {

			String mUrl = getPayBaseUrl();
			// Same layout as the pay URL but with this task's name and pp_redirect=0.
			mUrl += "&task=" + mTask;
			mUrl += "&productid=" + uniqueID;
			mUrl += "&token=" + tokenid;
			mUrl += "&transaction_type=" + "electronic_voucher";
			mUrl += "&pp_redirect="+ "0";

			return mUrl;
		}

		@Override
		protected void onPostExecute(Void unused) {
			
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> maplist) {

			if (Utils.isEmpty(mTask)){
				
				unKnownError(1211);
				return;
			}
				
			// A setdirectbuy response with a cart id continues in beginTransaction; without one,
			// the generic error appears.
			if (Utils.isNotEmpty(mTask) && mTask.equalsIgnoreCase("setdirectbuy")){
				
					if (Utils.isNotEmpty(mCartId))
						
						beginTransaction();
							
					else unKnownError(1209);
			} 
			
			// Only freeclaim or confirmdirectbuy with a non-empty vcode reaches the voucher
			// screen; other cases end here.
			if ((mTask.equalsIgnoreCase("freeclaim") || mTask.equalsIgnoreCase("confirmdirectbuy")) && StringUtils.isNotEmpty(vcode)){
				
					
					Intent intent = new Intent(mContext, VoucherDetailActivity.class);
					Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(productMap), intent);
					Utils.copyBundleValue("isChild",true, intent);	
					
					if (mCartItems != null && mCartItems.size() > 0)
						intent.putExtra("itemMap", ManipulateDataSets.converConcurrentMapToMap(mCartItems.get(0)));
					
					
					// The amount passed on is mPrice, or mStartPrice when a selected currency is
					// set. A value that is not a plain decimal string, such as "" or "12,50",
					// is passed as 0.
					BigDecimal bigDecimal = new BigDecimal(0);
					String currency_code = getDefCurrency();
					try {
						bigDecimal = new BigDecimal(mPrice);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					String currency_symbol = "";
					
					if (selected_currency != null && selected_currency.length() >0) {
						
						// A selected currency replaces the code and symbol, and the amount becomes
						// mStartPrice.
						currency_code = selected_currency;
						try {
							bigDecimal = new BigDecimal(mStartPrice);
						} catch (NumberFormatException e) {
							bigDecimal = new BigDecimal(0);
							e.printStackTrace();
						}
						currency_symbol = selected_currency_symbol;
					}
					
					intent.putExtra("currency_code",currency_code);
					intent.putExtra("currency_symbol",currency_symbol );
					// mSymboledPrice is the value setPurchageAble formatted, whatever currency was
					// chosen above.
					intent.putExtra("symboled_currency", mSymboledPrice);
					intent.putExtra("vcode", vcode);
					intent.putExtra("mprice", bigDecimal);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, intent);
					
			}
		}

		@Override
		public String setupRequest() {

			return getBuyUrl();
		}
	}// DirectBuyTask 
	
	
	private class GetItBtnListener implements View.OnClickListener{
		
		
		@Override
		public void onClick(View v) {
			
			if (v != null) {
				
				if (haveNetConnection()) {
						
					Intent intent = new Intent(mContext, Factory.of(Controller.class).getControllerClass("voucherpaymentdetailcontroller"));
					Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(productMap), intent);
					Utils.copyBundleValue("isChild",true, intent);
					intent.putExtra("itemMap",productMap);
					intent.putExtra("mprice", mPrice);
					
					// Takes the "uniqueid" of the first product with a non-empty product_id, or ""
					// when none qualifies, and overwrites the shared uniqueID.
					uniqueID = getProductInfoByKey("uniqueid");
					intent.putExtra("uniq_id", uniqueID);
					intent.putExtra("task", "freeclaim");	
					Utils.copyBundleValue("has_login", "YES", intent);
					
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, intent);
					
				} else {
				
					showAlertBoxForWIFI();
				}
			}
		}
		
		
	}

private class BuyItBtnListener implements  View.OnClickListener {
		
		private final String mTask;

		/**
		 * The task string is passed unchanged as the checkout's "task" extra.
		 */
		BuyItBtnListener(String task) {
			mTask = task;
		}
		
		@Override
		public void onClick(View v) {
			
		if (v != null) {
				
				if (haveNetConnection()) {
						
					// A single product goes straight to the checkout with this listener's task
					// (setdirectbuy, or reservation on the reservation bar). A group opens the product list, but only when a
					// "detail_view_url" preference and parsed products exist.
					if (!isGroupProducts) {
						
						Intent intent = new Intent(mContext, Factory.of(Controller.class).getControllerClass("voucherpaymentdetailcontroller"));
						Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(productMap), intent);
						Utils.copyBundleValue("isChild",true, intent);
						Utils.copyBundleValue("has_login", "YES", intent);
						
						intent.putExtra("itemMap",productMap);										
						intent.putExtra("task", mTask);
						
						// With a selected currency the checkout gets the start price, otherwise
						// mPrice.
						if (selected_currency != null && selected_currency.length() >0) 
							 intent.putExtra("mPrice", mStartPrice);
						 else 
							 intent.putExtra("mPrice", mPrice);
						
						
						NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, intent);

					} else {
						
						if (Utils.isNotEmpty(mAppPreference.getString("detail_view_url"))){

							Intent intent = new Intent(mContext,PurchageablesListActivity.class);
							// The intent's "products" bundle value is forwarded, the list goes as
							// "listdata", and the task is always "setdirectbuy", even from the
							// reservation bar.
							Utils.copyBundleValue("products",Utils.getBundleValue(getIntent(), "products"), intent);
							Utils.copyBundleValue("isChild",true, intent);
							Utils.copyBundleValue("has_login", "YES", intent);
							intent.putExtra("uniqueid",productsParentId);

							if (productsArray != null && productsArray.size() > 0){
								
								intent.putExtra("listdata",productsArray);
								intent.putExtra("task", "setdirectbuy");
								if (selected_currency != null && selected_currency.length() >0){
									intent.putExtra("mPrice", mStartPrice);
								}else {
									intent.putExtra("mPrice", mPrice);		
								}
							
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(PayPalPaymentActivity.this, intent);
							}
						} 
					}

						
				} else {
					
					showAlertBoxForWIFI();
				}
			}
			
		}
		
		
	}

	
	private String getProductInfoByKey(String key){
		
		// Reads key from the first product with a non-empty product_id. The result can be null
		// when that product lacks the key, and "" when no product qualifies; for example, with
		// products [{product_id:"", value:"3"}, {product_id:"p1", value:"5"}], "value" gives "5".
		if (StringUtils.isNotEmpty(key) && productsArray !=null && productsArray.size() > 0)
			
			for (HashMap<String,String> productMap : productsArray) {
				
				if (		productMap != null 
						&&	productMap.containsKey("product_id") 
						&& 	!TextUtils.isEmpty(productMap.get("product_id"))){
					
					
					return productMap.get(key);
					
				}
			}
		
		return "";
	}


	private boolean isPayPalViewInWebView(){
		
		// True only when the setting exists, is non-empty and equals "yes", ignoring case.
		if (IPConstants.app_settings.containsKey("paypal_url_in_web_view") && 
				Utils.isNotEmpty(IPConstants.getKeySafely("paypal_url_in_web_view"))
				&& IPConstants.getKeySafely("paypal_url_in_web_view").equalsIgnoreCase("yes"))
			
			return true;
		
		return false;
	}
	
	
	public void setupPaymentView(){
		
		// Both settings-derived flags are computed first, because the bar choice below reads
		// isPurchaseAble.
		isPayPalViewInWebView = isPayPalViewInWebView();
		setPurchageAble();
				
		String mPaymentMethod = "";
		try {
			
			Iterator<Map.Entry<String, ArrayList<String>>> iterator = mPaymentMethods.entrySet().iterator();
			ArrayList<String> mPayList = null;
			
			// The method list kept is the one from the last entry that HashMap iteration returns,
			// so with several products the choice depends on map order. A missing map entry or an
			// empty list throws, and the method becomes "".
			while(iterator.hasNext()) {
				
			       Map.Entry<String, ArrayList<String>> mEntry = iterator.next();
			       mPayList = mEntry.getValue();
			}
			
				mPaymentMethod = mPayList.get(0);
				
		} catch (Exception e) {
			
			mPaymentMethod="";
			
		}
			
		// Priority: reservation first, then the price-only style, then the redeem style, and
		// finally a buy bar when purchasable; if none applies, no bar is added.
		if (mPaymentMethod!=null && mPaymentMethod.compareToIgnoreCase("reservation") == 0) {

			addReservationView();

		} else if (StringUtils.isNotEmpty(mBarStyle) && mBarStyle.equalsIgnoreCase("price_only")) {
            
	        addPriceOnlyView();
			
		}else if (StringUtils.isNotEmpty(mBarStyle) && mBarStyle.equalsIgnoreCase("redem_item")) {

			addRedemptNowView();

		}else if (isPurchaseAble) {
					
			initPayMentService(mContext);
			addBuyNowView();

		} 	 
		
	}
	
	private void removeBuyNowView(ViewGroup vg ,View targetView){
		
	  try {

		  // Any Throwable is caught so a failed removal never stops the bar from being added.
		  vg.removeView(targetView);
		  
	  } catch (Throwable e) {

		  e.printStackTrace();
	 }
	}
	
	
	private void addBuyNowView() {
		
		mBuyNowView = new BuyNowView(mContext);
	
		int childCount = mRootLayout.getChildCount();
		// With an empty root, getChildAt(-1) returns null, and the bar is appended to the root
		// itself.
		View lastRootItemView = mRootLayout.getChildAt(childCount - 1);

		// When the root ends in the scroll view, the bar goes inside its last child if that child
		// is a LinearLayout, RelativeLayout or FrameLayout; any other child type receives no bar.
		if (lastRootItemView instanceof InterceptedScrollView) {

			InterceptedScrollView scollView = (InterceptedScrollView) lastRootItemView;
			if (scollView.getChildCount() > 0) {

				View view = scollView.getChildAt(scollView.getChildCount() - 1);
				if (view instanceof LinearLayout) {

					LinearLayout layout = (LinearLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				
				if (view instanceof RelativeLayout) {

					RelativeLayout layout = (RelativeLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				
				
				if (view instanceof FrameLayout) {

					FrameLayout layout = (FrameLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
			}

		} else {

			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}

		if (productsArray == null)
			isGroupProducts = false;
		
		if (productsArray.size() == 1)
			isGroupProducts = false;
		
		// products count as a group only with more than one distinct unique id
		ArrayList<String> uid = new ArrayList<String>();
		for (HashMap<String, String> uniqueIdMap : productsArray) {
			
			if (uniqueIdMap != null && uniqueIdMap.containsKey("uniqueid") && uniqueIdMap.get("uniqueid") != null && !uid.contains(uniqueIdMap.get("uniqueid"))) {
				
				uid.add(uniqueIdMap.get("uniqueid"));
			}
			
		}
		
		// Products without a uniqueid are not counted; for example, ids "a", "a", "b" give two
		// distinct ids and a group, while "a", "a" do not.
		if (uid.size() <= 1) {
			
			isGroupProducts = false;
		}else {
			
			isGroupProducts = true;
		}
		
		mBuyNowView.setBtnListener(buyItBtnListener);
		mBuyNowView.startAnimation();
		
		// A group bar shows "starts from" with mStartPrice, formatted in the default currency or,
		// when a selected currency symbol exists, as the raw amount plus that symbol, for example
		// "5 $". If formatting returns nothing, neither title nor price is set.
		if (isGroupProducts) {

			HashMap<String, String> priceMap = Utils.getFormattedCurrencyByCode(mContext,
					DEF_CURRENCY, mStartPrice);
			if (priceMap != null && priceMap.size() > 0) {

				try {

					String priceString = priceMap.get("symboled_currency_end");
					if (Utils.isNotEmpty(priceString)) {

						mBuyNowView.setTitle(R.string.starts_form);
						if (selected_currency_symbol != null && selected_currency_symbol.length() >0){
							
							mBuyNowView.setPrice(mStartPrice+" "+selected_currency_symbol);
							
						}else {
							
							mBuyNowView.setPrice(priceString);	
						}
							
					}

				} catch (Exception e) {

					e.printStackTrace();
				}
			}


		} else {
			
			
			// A single-product bar shows the same raw amount with the symbol when one was
			// selected, otherwise the end-symbol form of mPrice.
			if (selected_currency_symbol != null && selected_currency_symbol.length() > 0){
				
				mBuyNowView.setPrice(mStartPrice+" "+selected_currency_symbol);
				
			}else {
				
				mBuyNowView.setPrice(mSymboledEndPrice);	
				
			}
		}

	}

	
	
	private void addPriceOnlyView() {
		
		// No click listener is attached to this bar, and the price-only mode is applied after the
		// price is set.
		mBuyNowView = new BuyNowView(mContext);
	
		int childCount = mRootLayout.getChildCount();
		View lastRootItemView = mRootLayout.getChildAt(childCount - 1);

		if (lastRootItemView instanceof InterceptedScrollView) {
		
			InterceptedScrollView scollView = (InterceptedScrollView) lastRootItemView;
			if (scollView.getChildCount() > 0) {

				View view = scollView.getChildAt(scollView.getChildCount() - 1);
				if (view instanceof LinearLayout) {

					LinearLayout layout = (LinearLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				
				if (view instanceof RelativeLayout) {

					RelativeLayout layout = (RelativeLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}

				if (view instanceof FrameLayout) {

					FrameLayout layout = (FrameLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				
			}

		} else {

			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}
		
		
		// In a group the price is mPrice formatted in the default currency; if formatting yields
		// nothing, the bar keeps no price.
		if (isGroupProducts) {
			
			
			HashMap<String, String> priceMap = Utils.getFormattedCurrencyByCode(mContext,
					DEF_CURRENCY, mPrice);
			if (priceMap != null && priceMap.size() > 0) {
	
				try {
	
					String priceString = priceMap.get("symboled_currency_end");
					if (Utils.isNotEmpty(priceString)) {
	
						mBuyNowView.setPrice(priceString);
					}
	
				} catch (Exception e) {
	
					e.printStackTrace();
				}
			}

		} else {
			
			mBuyNowView.setPrice(mSymboledEndPrice);
		}
		
		mBuyNowView.makeItAsPriceOnlyView();
	}
	
	private void addReservationView(){
		
		mBuyNowView = new BuyNowView(mContext);
	
		int childCount = mRootLayout.getChildCount();
		View lastRootItemView = mRootLayout.getChildAt(childCount - 1);

		if (lastRootItemView instanceof InterceptedScrollView) {
		
			InterceptedScrollView scollView = (InterceptedScrollView) lastRootItemView;
			if (scollView.getChildCount() > 0) {

				View view = scollView.getChildAt(scollView.getChildCount() - 1);
				if (view instanceof LinearLayout) {

					LinearLayout layout = (LinearLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				if (view instanceof RelativeLayout) {

					RelativeLayout layout = (RelativeLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				
               if (view instanceof FrameLayout) {

					FrameLayout layout = (FrameLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);

				}
			}

		} else {

			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}
		
		 // Prices follow the same rule as the price-only bar: mPrice formatted for a group,
		 // mSymboledEndPrice otherwise.
		 if (isGroupProducts) {
			  
			 HashMap<String, String> priceMap = Utils.getFormattedCurrencyByCode(mContext,
					DEF_CURRENCY, mPrice);
			if (priceMap != null && priceMap.size() > 0) {

				try {

					String priceString = priceMap.get("symboled_currency_end");
					if (Utils.isNotEmpty(priceString)) {
	
						mBuyNowView.setPrice(priceString);
					}
	
				} catch (Exception e) {
	
					e.printStackTrace();
				}
			}
		  } else {
			  
			  mBuyNowView.setPrice(mSymboledEndPrice);
		  }
		 
		// The button mode is set before the listener; the checkout reserves (task "reservation").
		mBuyNowView.makeItAsReservationButton();
		mBuyNowView.setBtnListener(reserveItBtnListener);
		
	}
	
	private void addRedemptNowView(){
		
		mBuyNowView = new BuyNowView(mContext);
	
		int childCount = mRootLayout.getChildCount();
		View lastRootItemView = mRootLayout.getChildAt(childCount - 1);

		if (lastRootItemView instanceof InterceptedScrollView) {
		
			InterceptedScrollView scollView = (InterceptedScrollView) lastRootItemView;
			if (scollView.getChildCount() > 0) {

				View view = scollView.getChildAt(scollView.getChildCount() - 1);
				if (view instanceof LinearLayout) {

					LinearLayout layout = (LinearLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				if (view instanceof RelativeLayout) {

					RelativeLayout layout = (RelativeLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}
				
                if (view instanceof FrameLayout) {

					FrameLayout layout = (FrameLayout) view;
					removeBuyNowView(layout, mBuyNowView);
					layout.addView(mBuyNowView);
				}

			}

		} else {

			removeBuyNowView(mRootLayout, mBuyNowView);
			mRootLayout.addView(mBuyNowView);
		}
		 
		// The redeem bar sets no price; a click goes to a free-claim checkout through
		// GetItBtnListener.
		mBuyNowView.setBtnListener(getItBtnListener);
		mBuyNowView.makeItAsRedemptButton();
		
		
		
	}
	
	
	/**
	 * Has no body; setupPaymentView calls it just before adding the buy bar.
	 */
	private void initPayMentService(Context context) {

	}
	
	/**
	 * Called on the UI thread by DirectBuyTask once a setdirectbuy response yields a non-empty
	 * mCartId; the body is empty, and a subclass can override this public method to continue the
	 * checkout.
	 */
	public void beginTransaction() {
		
	}


	

}
