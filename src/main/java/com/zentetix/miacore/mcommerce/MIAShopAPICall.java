/*
 * Runs shop API requests described by a JSON object holding endpoint, method, params and an
 * optional session_id. decodeArgs unpacks that object, adds fixed parameters and calls back into
 * performApiCallWithMethod. That method configures an HttpBackgroundThread for GET, with
 * parameters in the query string, or POST, with form pairs, adding user id, session token,
 * language code and env=dev. The listener reads the response body as UTF-8 JSON and picks the
 * success or failure block. regenerateCurrentCart is a static entry point that requests a fresh
 * cart session.
 */
package com.zentetix.miacore.mcommerce;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallPayloadEndBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAShopAPICall
{
	/**
	 * Replaced on each request, so it refers only to the most recent call on this instance.
	 */
	private HttpBackgroundThread httpBackgroundThread;

	public void performApiCallWithArgs(JSONObject args, final ShopAPICallEndBlock successBlock, final ShopAPICallEndBlock failureBlock)
	{
		decodeArgs(args, new ShopAPICallPayloadEndBlock()
		{
			@Override
			public void onCallback(JSONObject params, String endpoint, String method)
			{
				performApiCallWithMethod(method, endpoint, params, new HttpBackgroundThread.OnDownloadListener() {

					@Override
					public void onJSONDownloadListener(ResponseObject responseObject, Class<?> classObject, String endpoint, String method) {
						// A response without a stream is handled like a transport error and
						// reaches the failure block with nulls.
						if (responseObject.getInputStream() != null) {
							JSONObject json = null;
							try {
								String data = "";
								try {
									byte[] buffer = new byte[8192];
									int read;
									ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
									while ((read = responseObject.getInputStream().read(buffer)) != -1) {
										bufferStream.write(buffer, 0, read);
										bufferStream.flush();
									}
									// data is assigned only after the whole body is read, so a
									// read error leaves it empty rather than partial.
									data = bufferStream.toString("UTF-8");
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								json = JSONUtils.HashMapToJSONObject((HashMap)JSONParser.getInstance().parse(data, HashMap.class));
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							// Success needs a parsed object with no error key and a code that is
							// absent, null or textually 200; {"code":"200"} or {"items":[]}
							// succeed, {"code":404} fails. With no success block, even a good
							// response goes to the failure block.
							if ((json != null) && (!json.has("error")) && ((!json.has("code")) || (json.opt("code") == null) || (json.opt("code").toString().equalsIgnoreCase("200"))) && (successBlock != null)) {
								successBlock.onCallback(json, json, true);
							}
							else if (failureBlock != null) {
								failureBlock.onCallback(json, json, false);
							}
						}
						else {
							onError(responseObject, classObject, endpoint);
						}
					}

					@Override
					public void onError(ResponseObject responseObject, Class<?> classObject, String endpoint)
					{
						if (failureBlock != null) {
							failureBlock.onCallback(null, null, false);
						}
					}

					@Override
					public void onImageDownloadComplete(ResponseObject responseObject, int w, int h, Class<?> classObject, String endpoint, String method) {

					}
				});
			}
		});
	}

	private void performApiCallWithMethod(String httpMethod, String endpoint, JSONObject parameters, HttpBackgroundThread.OnDownloadListener onDownloadListener)
	{
		httpBackgroundThread = new HttpBackgroundThread(MIAShopCartService.getService(), "", onDownloadListener);
		httpBackgroundThread.setTag(httpMethod);
		httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
		httpBackgroundThread.setShowDialog(false);
		// Methods other than GET and POST set neither a request mode nor parameters; only the URL
		// below is set.
		if (httpMethod.equalsIgnoreCase("GET"))
		{
			httpBackgroundThread.setReq_mode("GET_HTTPS");

			if (endpoint != null) {

				if (!endpoint.contains("?")) {
					endpoint = endpoint + "?";
				}

				int count = 0;
				if (parameters != null) {
					Iterator<String> parametersIterator = parameters.keys();
					while ((parametersIterator != null) && (parametersIterator.hasNext())) {
						String key = parametersIterator.next();
						String value = (parameters.opt(key) != null)? parameters.opt(key).toString() : "";
						// A null value, or one whose text is null in any case, is sent empty, so
						// key= still appears.
						if ((value == null) || (value.equalsIgnoreCase("null")) || (value.length() == 0)) {
							value = "";
						}
						// An endpoint that already carried a query needs & before the first added
						// parameter; one ending in ? does not.
						if ((count == 0) && (endpoint.contains("?")) && (!endpoint.endsWith("?"))) {
							endpoint = endpoint + "&";
						}
						else if (count > 0) {
							endpoint = endpoint + "&";
						}
						// For example, /v2/ecommerce/cart.php with params userid=U and
						// regenerate_session=1 becomes
						// /v2/ecommerce/cart.php?userid=U&regenerate_session=1, in key iteration
						// order.
						endpoint = endpoint + key + "=" + value;
						count++;
					}
				}

				// userid, token and ccode are appended only when params lacks them, each with the
				// separator its position needs. ccode is the language of the current locale.
				if (!parameters.has("userid")) {
					if ((endpoint.contains("?")) && (!endpoint.endsWith("?"))) {
						endpoint = endpoint + "&userid=" + MIAShopCartService.getService().getResources().getString(R.string.user_id);
					}
					else if ((endpoint.contains("?")) && (endpoint.endsWith("?"))) {
						endpoint = endpoint + "userid=" + MIAShopCartService.getService().getResources().getString(R.string.user_id);
					}
					else if (!endpoint.contains("?")) {
						endpoint = endpoint + "?userid=" + MIAShopCartService.getService().getResources().getString(R.string.user_id);
					}
				}

				if (!parameters.has("token")) {
					if ((endpoint.contains("?")) && (!endpoint.endsWith("?"))) {
						endpoint = endpoint + "&token=" + MIAAuthenticationService.getInstance().session.getToken();
					}
					else if ((endpoint.contains("?")) && (endpoint.endsWith("?"))) {
						endpoint = endpoint + "token=" + MIAAuthenticationService.getInstance().session.getToken();
					}
					else if (!endpoint.contains("?")) {
						endpoint = endpoint + "?token=" + MIAAuthenticationService.getInstance().session.getToken();
					}
				}

				if (!parameters.has("ccode")) {
					if ((endpoint.contains("?")) && (!endpoint.endsWith("?"))) {
						endpoint = endpoint + "&ccode=" + LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage();
					}
					else if ((endpoint.contains("?")) && (endpoint.endsWith("?"))) {
						endpoint = endpoint + "ccode=" + LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage();
					}
					else if (!endpoint.contains("?")) {
						endpoint = endpoint + "?ccode=" + LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage();
					}
				}
				// env=dev is always appended with &, whatever params holds.
				endpoint = endpoint + "&env=dev";
			}
		}
		else if (httpMethod.equalsIgnoreCase("POST"))
		{
			httpBackgroundThread.setReq_mode("POST_HTTPS");
			// Every params key becomes a form pair, then userid, token, ccode and env are added
			// unconditionally. A params key with one of those names is therefore sent twice.
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (parameters != null) {
				Iterator<String> parametersIterator = parameters.keys();
				while (parametersIterator.hasNext()) {
					String key = parametersIterator.next();
					Object opt = parameters.opt(key);
					String value = (opt != null)? opt.toString() : "";
					nvps.add(new BasicNameValuePair(key, value));
				}
			}
			nvps.add(new BasicNameValuePair("userid", MIAShopCartService.getService().getResources().getString(R.string.user_id)));
			nvps.add(new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken()));
			nvps.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(MIABundle.getInstance().getApplicationContext()).getLanguage()));
			nvps.add(new BasicNameValuePair("env", "dev"));

			httpBackgroundThread.setPostParams(nvps);
		}
		// the session token is masked before the url is logged
		Logger.onChannel(Channel.DEBUG, "# m-commerce url : " + ((endpoint != null)? endpoint.replaceAll("token=[^&]*", "token=***") : null));
		// For POST the endpoint is used unchanged; for GET it now carries the whole query string.
		String url = "https://api.vendor.example" + endpoint;
		httpBackgroundThread.setUrl(url);
		httpBackgroundThread.run();
	}

	private void decodeArgs(JSONObject args, ShopAPICallPayloadEndBlock endBlock)
	{
		String endpoint = null;
		String method = null;
		JSONObject params = null;

		if (args.has("endpoint")) {
			endpoint = args.optString("endpoint");
		}
		if (args.has("method")) {
			method = args.optString("method");
		}
		if (args.has("params")) {
			// optJSONObject returns the object stored in args, so the puts below also change the
			// caller's args. A params that is missing or not an object is replaced by an empty
			// one.
			params = args.optJSONObject("params");
		}
		if (params == null) {
			params = new JSONObject();
		}
		try {
			// force_qty_increase=1 is added to every request, overwriting any value already in
			// params.
			params.put("force_qty_increase", 1);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		if (args.has("session_id")) {
			try {
				// A top-level session_id is copied into params, replacing one already there.
				params.put("session_id", args.optString("session_id"));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (endBlock != null) {
			endBlock.onCallback(params, endpoint, method);
		}
	}

	public static void regenerateCurrentCart(ShopAPICallEndBlock successBlock, ShopAPICallEndBlock failureBlock)
	{
		// Default for whichever block the caller leaves null, so it runs on success and failure
		// alike. It ignores the response, removes the stored cart_session_id and drops the channel
		// named testChannel.
		final ShopAPICallEndBlock shopAPICallEndBlock = new ShopAPICallEndBlock() {
			@Override
			public void onCallback(Object successResponse, JSONObject fullResponse, boolean success)
			{
				ObjectStore objectStore = new ObjectStore(MIABundle.getInstance().getApplicationContext());
				objectStore.remove("cart_session_id");
				MIAShopCartService.getService().removeChannelWithId("testChannel");
			}
		};

		JSONObject data   = new JSONObject();
		JSONObject params = new JSONObject();

		try {
			params.put("userid", MIABundle.getInstance().getResources().getString(R.string.user_id));
			params.put("regenerate_session", 1);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			data.put("method", "GET");
			data.put("endpoint", "/v2/ecommerce/cart.php");
			data.put("params", params);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Issues a GET to the cart endpoint with userid and regenerate_session=1; decodeArgs then
		// adds force_qty_increase.
		new MIAShopAPICall().performApiCallWithArgs(data, (successBlock != null)? successBlock : shopAPICallEndBlock, (failureBlock != null)? failureBlock : shopAPICallEndBlock);
	}
}
