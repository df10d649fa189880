/*
 * Shows a pull-to-refresh list of products fetched from the URL stored under "detail_view_url",
 * and a tap opens the "voucherpaymentdetailcontroller" screen with the chosen product. Loading
 * goes through the inner task: its background step fetches the JSON, then on the UI thread
 * parseJSONWithMultiProducts refills productsArray and onPrePostExecute binds that list, shows
 * either the list or the "nodata" state, and ends the refresh and progress UI. A list handed over
 * in the "listdata" extra is rendered through onPrePostExecute before the network request is made.
 * Retry, pull-to-refresh and onDestroy cancel the current task before replacing it or leaving.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of purchageable products
 **/
public final class PurchageablesListActivity extends ZenteTixListActivity {

	/**
	 * Built on the first onPrePostExecute call only; later calls reuse it and just notify it.
	 */
	private PuchagesableProductsAdapter productsAdapter;

	/**Products currently shown in the list.**/
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> products = new CopyOnWriteArrayList<>();

	/**
	 * The list parsing clears and refills, and the one passed to onPrePostExecute after each
	 * fetch.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsArray = new CopyOnWriteArrayList<>();

	/**
	 * Emptied at the start of every parse.
	 */
	public HashMap<String, ArrayList<String>> mPaymentMethods = new HashMap<>();
	public ArrayList<String> mMethodsArray = new ArrayList<>();

	private PurchageAblesAsyncTask purchageAblesTask;

	/**
	 * The "task" extra; when it is non-empty, onResume closes the screen once the session has lost
	 * its token.
	 */
	private String task;

	@Override
	public int getRowLayout() {
		return R.layout.purchageables_list_row;
	}

	@Override
	protected void onResume() {
		if (!MIAAuthenticationService.getInstance().session.hasToken()) {
			if (task != null && task.length() > 0) {
				finish();
			}
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate; it also gates the custom header TextView built in
		// onCreateContentView.
		skipTraditionalHeader = true;
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public void onCreateContentView() {

		try {
			// With no extras, getExtras returns null and getString throws; the empty catch leaves
			// task null.
			Bundle b = getIntent().getExtras();
			task = b.getString("task");
		} catch (Exception e) {

		}

		try {

			row = getRowLayout();

			if (IPConstants.app_settings.containsKey("app_custom_staff_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_staff_bg"), true, null);
			}

			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.GONE);
			}
			
			if(spinner != null){
				spinner.setVisibility(View.GONE);
			}

			// Retry only restarts loading when a connection is present; otherwise it just records
			// haveNet as false.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						// check for Internet status
						if (haveNetConnection()) {

							haveNet = true;
							// reset paging param
							genericLoad = true;
							// reset our triggers
							ptrTriggered = false;
							if (offlineBody != null) {
								offlineBody.setVisibility(View.GONE);
							}

							if (loadingDialog != null) {
								showProgressDialog();
							}

							// Cancelled before being replaced, so a late result from the old
							// request is dropped by its isCancelled check.
							if (purchageAblesTask != null) {
								purchageAblesTask.cancel(true);
							}

							purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
							purchageAblesTask.run(purchageAblesTask.setupRequest());

						} else {
							haveNet = false;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// add header

			if (skipTraditionalHeader) {
				TextView tv = new TextView(mContext);
				tv.setText(getString(R.string.list_of_products_header));
				tv.setPadding(10, 10, 10, 10);
				if (IPConstants.app_settings.containsKey("app_std_purchageable_header_text_font")) {
					tv.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_purchageable_header_text_font")));
				}
				if (IPConstants.app_settings.containsKey("app_std_purchageable_header_text_size")) {
					// A non-numeric size setting throws NumberFormatException here, which the
					// outer catch turns into the "nodata" state.
					tv.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_purchageable_header_text_size")).floatValue());
				}
				if (IPConstants.app_settings.containsKey("app_std_purchageable_header_text_color")) {

					tv.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_purchageable_header_text_color")));
				}
				if (IPConstants.app_settings.containsKey("app_std_purchageable_header_bg_color")) {
					tv.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_purchageable_header_bg_color")));
				}

				if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {
					// Only when the app header is enabled; the item-click index counts it.
					mListView.addHeaderView(tv);
				}
			}
			// A pull stamps the current date and time as the last-updated label, sets the triggers
			// through resetParams and refetches from the start.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					try {
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						resetParams();
						haveNet = haveNetConnection();
						if (purchageAblesTask != null) {
							purchageAblesTask.cancel(true);
						}

						purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
						purchageAblesTask.run(purchageAblesTask.setupRequest());
					} catch (Exception e) {

						e.printStackTrace();
					}

				}
			});

			if (tableFooter != null) {
				tableFooter.setVisibility(View.GONE);
			}

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// The header rows (the list's table header, the app header when set) come
						// ahead of the items.
						int i = position - mListView.getHeaderViewsCount();

						// Tapping a header gives a negative index, e.g. position 0 with one header
						// is -1; get then throws, the catch swallows it and nothing opens.
						ConcurrentHashMap<String, String> itemConcMap = products.get(i);
						HashMap<String, String> item = ManipulateDataSets.converConcurrentMapToMap(itemConcMap);

						Intent l = new Intent(mContext, Factory.of(Controller.class).getControllerClass("voucherpaymentdetailcontroller"));

						Utils.copyBundleValue("products", Utils.getBundleValue(getIntent(), "products"), l);
						Utils.copyBundleValue("payment_methods", itemConcMap.get("payment_methods"), l);

						l.putExtra("itemMap", item);

						l.putExtra("isChild", true);

						// The value is stripped of brackets, quotes and underscores before being
						// passed as "task"; for example ["card_pay","cash"] becomes cardpay,cash.
						String paymentMethodsString = itemConcMap.get("payment_methods");

						if (paymentMethodsString != null) {
							paymentMethodsString = paymentMethodsString.replaceAll("\\[", "");
							paymentMethodsString = paymentMethodsString.replaceAll("\\]", "");
							paymentMethodsString = paymentMethodsString.replaceAll("\"", "");
							paymentMethodsString = paymentMethodsString.replaceAll("\\_", "");
						}

						l.putExtra("task", paymentMethodsString);

						startActivity(l);
						// This list screen is closed, so going back from the detail screen does
						// not return here.
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Setup global triggers
			genericLoad = true;
			ptrTriggered = false;

			purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
			Log("FROM SERVICE: " + getIntent().getStringExtra("uniqueid"));

			// Data handed over by the caller is rendered straight away, with no network check.
			if (getIntent().hasExtra("listdata")) {

				Serializable listData = getIntent().getSerializableExtra("listdata");

				// Only an ArrayList is accepted; any other serializable value is ignored.
				if (listData != null && listData instanceof ArrayList<?>) {

					try {
						@SuppressWarnings("unchecked")
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tempProds = ManipulateDataSets.converListToCopyOnArrayList((ArrayList) listData);
						productsArray = tempProds;
						if (productsArray != null && productsArray.size() > 0) {
							purchageAblesTask.onPrePostExecute(productsArray);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Only with a connection and no load in progress; the list stays hidden until
				// onPrePostExecute makes it visible.
				if (haveNetConnection()) {
					if (genericLoad && !isDataLoading) {

						haveNet = true;
						if (purchageAblesTask != null) {
							purchageAblesTask.cancel(true);
						}
						mListView.setVisibility(View.GONE);

						purchageAblesTask.run(purchageAblesTask.setupRequest());
					}
				}
			}
			// run async request
			purchageAblesTask = new PurchageAblesAsyncTask(genericLoad);
			// Runs after whichever branch above was taken, so the URL request is issued here in
			// both cases.
			purchageAblesTask.run(purchageAblesTask.setupRequest());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	/**
	 * Loads the product list from setupRequest's URL and hands it to the list view on the UI
	 * thread.
	 */
	private class PurchageAblesAsyncTask extends AsyncTask {
		PurchageAblesAsyncTask(final boolean genericLoad) {
			super(PurchageablesListActivity.this.getActivity(), false);
		}

		@Override
		protected Void doInBackground(String... uri) {
			Log("URL CALLED: " + uri[0]);

			boolean error = false;

			// Check if we have Internet
			if (haveNet) {
				try {

					// The request runs off the main thread; parsing refills productsArray, the list
					// the adapter shows, so it runs on the UI thread.
					final String jsonData = queryRESTurl(PurchageablesListActivity.this.getActivity(), uri[0], offlineBody, loadingDialog);

					// and finally send the parsed data for rendering

					runOnUiThread(new Runnable() {

						public void run() {
							// Skips parsing when the task was cancelled meanwhile, e.g. by a
							// pull-to-refresh that started a newer task.
							if (isCancelled()) return;
							parseJSONWithMultiProducts(jsonData);
							// Renders whatever parsing left, so an empty list still shows the
							// empty state and ends loading.
							if (productsArray != null) {
								// Passes the activity's productsArray, the same list parsing just
								// refilled.
								onPrePostExecute(outerActivity().productsArray);
							}
						}
					});

				} catch (Exception e) {
					error = true;
					e.printStackTrace();
				}

			}

			if (!haveNet || error) {
				try {
					runOnUiThread(new Runnable() {
						public void run() {

						}
					});
				} catch (Exception e) {

					e.printStackTrace();
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
		}

		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

			runOnUiThread(new Runnable() {

				public void run() {
					try {
						products = result;

						if (result != null) {

							if (productsAdapter == null) {
								productsAdapter = new PuchagesableProductsAdapter(PurchageablesListActivity.this.getActivity(), row, result);
							}

							// Hides the offline view on a fresh load, so a successful retry
							// replaces the offline message with the list.
							if (genericLoad) {
								offlineBody.setVisibility(View.GONE);
							}
							mListView.setAdapter(productsAdapter);
							productsAdapter.notifyDataSetChanged();

						}

						// only fire this if we are not loading more

						if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
							try {

								mListView.removeFooterView(tableFooter);

							} catch (Exception e) {

							}
						}

						// A null or empty result shows the "nodata" state instead of the list.
						if (result != null && result.size() > 0) {
							mListView.setVisibility(View.VISIBLE);
						} else {
							handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Runs even after an exception above, so the progress dialog and refresh
					// indicator never stay up.
					hideProgressDialog();
					mPullRefreshListView.onRefreshComplete();
					isDataLoading = false;
				}
			});
		}

		final PurchageablesListActivity outerActivity() {
			return PurchageablesListActivity.this;
		}

		// request URL
		@Override
		public String setupRequest() {
			// The request URL is read from the app preferences, not built here.
			return mAppPreference.getString("detail_view_url");
		}
	}

	/**
	 * Expects {"products":{"data":[...]}}; each element of "data" becomes one row map of string
	 * values.
	 */
	public void parseJSONWithMultiProducts(String jsonData) {

		try {

			// Always clear data

			if (mPaymentMethods != null) {
				mPaymentMethods.clear();
			}

			// Create our JSON object
			JSONObject payloadObj = new JSONObject(jsonData);

			Iterator<String> keys = payloadObj.keys();

			while (keys.hasNext()) {
				String key = keys.next();

				if (key.equalsIgnoreCase("products")) {

					// Clear data first

					if (productsArray != null && productsArray.size() > 0) {
						productsArray.clear();
					}

					// A "products" value that is not an object adds no rows; the list is already
					// cleared, so the screen shows "nodata".
					if (payloadObj.get(key) instanceof JSONObject) {
						JSONObject array_List = payloadObj.getJSONObject(key);

						Iterator<String> vIterator = array_List.keys();

						while (vIterator.hasNext()) {
							String vArrayKey = vIterator.next();

							if (vArrayKey.equalsIgnoreCase("data")) {

								if (array_List.get(vArrayKey) instanceof JSONArray) {
									JSONArray dataArray = array_List.getJSONArray(vArrayKey);

									for (int i = 0; i < dataArray.length(); i++) {

										JSONObject veicledObject = dataArray.getJSONObject(i);
										Log("UNIQUEID: " + veicledObject.optString("uniqueid"));
										Iterator<String> carKeys = veicledObject.keys();

										ConcurrentHashMap<String, String> carHash = new ConcurrentHashMap<>();
										boolean hasPrice = false;
										while (carKeys.hasNext()) {
											String carKey = carKeys.next();
											// Handle Payment Methods as nested
											// array (pick first)

											if (carKey.equalsIgnoreCase("payment_methods")) {
												// Only the first payment method is taken; an empty
												// array throws JSONException and ends parsing at the
												// catch below.
												JSONArray payments = veicledObject.getJSONArray(carKey);
												String method = payments.getString(0);
												carHash.put(carKey, method);
											}

											if (carKey.equalsIgnoreCase("prices")) {
												isNewPrice = true;
												ConcurrentHashMap<String, String> multiPrices = new ConcurrentHashMap<>();
												if (veicledObject.get(carKey) instanceof JSONObject) {

													JSONObject array_List2 = veicledObject.getJSONObject(carKey);

													Iterator<String> innerkeys = array_List2.keys();

													while (innerkeys.hasNext()) {
														String vArrayKey2 = innerkeys.next();

														multiPrices.put(vArrayKey2, array_List2.optString(vArrayKey2));
														// capture currency key
														if (vArrayKey2.equalsIgnoreCase(DEF_CURRENCY)) {
															String amount = array_List2.optString(vArrayKey2);

															// get formatted currency
															HashMap<String, String> formatedCurrencyHash = Utils.getFormattedCurrencyByCode(
																	mContext, DEF_CURRENCY, array_List2.optString(vArrayKey2));

															if (formatedCurrencyHash != null && formatedCurrencyHash.size() > 0) {
																// "value" keeps the raw amount and "price" the
																// formatted string taken from the
																// "symboled_currency_end" entry.
																carHash.put("value", amount);
																carHash.put("price", formatedCurrencyHash.get("symboled_currency_end"));
																hasPrice = true;
															} else {

																carHash.put("price", "");
															}
														}

													}
												} else {
													carHash.put("price", "");
												}

											} else {
												carHash.put(carKey, veicledObject.optString(carKey));
											}
										}
										// Products with no price in DEF_CURRENCY, or one that
										// could not be formatted, are left out of the list.
										if (hasPrice) {

											productsArray.add(carHash);
										}

									}

								}
							}
						}

					}

				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}

	}

	@Override
	public void resetParams() {
		// reset our triggers
		ptrTriggered = true;
		// reset paging param
		genericLoad = true;
	}

	@Override
	public void offlineListView() {

	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) {

	}

	@Override
	protected void onDestroy() {
		// Cancels the running task so its UI-thread callbacks do not render into a destroyed
		// screen.
		if (purchageAblesTask != null) {
			purchageAblesTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
