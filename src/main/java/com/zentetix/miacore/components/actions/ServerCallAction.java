/*
 * Calls a server API built from args.api plus the query parameters in args.args.mq_params, and
 * reports the parsed response through onActionListener. prepareUrl adds the device language as
 * ccode, resolves MIASquid references and returns name/value pairs, which execute encodes into the
 * URL. The request is a GET only when the nested method is 'GET' in any case, and a POST
 * otherwise. The listener field treats a null stream, a null or empty parse, or an 'error' key as
 * failure.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.net.Uri;

import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCallAction extends BaseAction {

	public ServerCallAction(JSONObject action, Activity activity,
			OnActionListener onActionListener, DispatcherListener listener) {
		super(action, activity, onActionListener, listener);
	}

	@Override
	public void execute() {

		JSONObject loading = new JSONObject();
		try {
			loading.put("loading", "loading");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		JSONObject args = action.optJSONObject("args");
		String api = args.optString("api");
		Logger.onChannel(Channel.DEBUG, "# API : " + api);
		
		// The method and mq_params sit one level deeper, in args.args, and that nested object must
		// be present.
		JSONObject btnNestedArgs = args.optJSONObject("args");
		String method = btnNestedArgs.optString("method");
		Logger.onChannel(Channel.DEBUG, "# METHOD : " + method);
		ArrayList<NameValuePair> paramsList = prepareUrl(btnNestedArgs.optJSONObject("mq_params"));

		// Guaranteeing a trailing '?' lets the loop use endsWith('?') to decide whether a pair
		// needs a leading '&'. For example, api 'x/y' with pairs ccode=en and id=5 becomes
		// 'x/y?ccode=en&id=5', in the JSON key order.
		if (!api.endsWith("?")) {
			api += "?";
		}

		String url = api;
		for (NameValuePair parameter : paramsList) {
			url += (url.endsWith("?") ? "" : "&") + parameter.getName() + "=" + Uri.encode(parameter.getValue());
		}

		api = url;

		Logger.onChannel(Channel.DEBUG, "# URL : " + api);

		HttpBackgroundThread worker = new HttpBackgroundThread(activity, api, onDownloadListener);
		worker.setCls(null);
		worker.setResp_type(33);
		// Any method other than GET, including an empty string, becomes POST, and the parameters
		// still travel in the query string.
		worker.setReq_mode(!method.equalsIgnoreCase("GET") ? "POST" : "GET");
		worker.run();

	}

	/**
	 * Returns one pair per mq_params key, always including ccode. A null argument starts from an
	 * empty object. The passed JSONObject is modified in place, and put replaces any ccode the
	 * caller already supplied.
	 */
	private ArrayList<NameValuePair> prepareUrl(JSONObject mq_params) {

		if (mq_params == null) {
			mq_params = new JSONObject();
		}

		try {
			String ccode = LocaleUtils.getInstance().getLocale(activity).getLanguage();
			mq_params.put("ccode", ccode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();

		Iterator<String> it = mq_params.keys();

		while (it.hasNext()) {

			String key = it.next();
			String value = mq_params.optString(key);
			// If MIASquid.get returns the reference text unchanged, the value is looked up in the
			// context instead. If that gives null, another reference, the text 'null' or an empty
			// string, the context lookup is retried with the raw parameter value.
			if (MIASquid.isSquid(value)) {
				value = MIASquid.get(activity, value);
				if (value != null) {

					String rawValue = "";

					if (mq_params != null && mq_params.opt(key) != null) {
						rawValue = mq_params.optString(key);
					}

					if (value.equalsIgnoreCase(rawValue)) {

						// Check if it's in the context.

						value = MIASquid.getContext(activity, value);

						if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
							value = MIASquid.getContext(activity, mq_params != null && mq_params.opt(key) != null ? mq_params.optString(key) : "");
						}

					}

				}
			}

			NameValuePair pair = new BasicNameValuePair(key, value);
			list.add(pair);
		}

		return list;
	}

	/**
	 * A single listener is shared by every request this action makes. It checks onActionListener
	 * for null before each call, so the action works without one.
	 */
	private HttpBackgroundThread.OnDownloadListener onDownloadListener = new HttpBackgroundThread.OnDownloadListener() {
		@Override
		public void onJSONDownloadListener(ResponseObject jsonObj, Class<?> cls,
				String urlA, String urlO) {

			Object parsed = null;
			try {

				// First, try converting the inputstream to an object.
				InputStream inputStream = jsonObj.getInputStream();

				if (inputStream == null) {
					if (onActionListener != null)
						onActionListener.onActionFail(null);
					return;
				}

				// Getting the object from JSON.
				parsed = JSONParser.getInstance().parse(inputStream, cls);

				if (parsed == null) {
					if (onActionListener != null)
						onActionListener.onActionFail(null);
					return;
				}

				// The parsed object is turned back into text and parsed again as a HashMap so that
				// its top-level keys can be inspected.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) JSONParser.getInstance().parse(parsed.toString(), HashMap.class);
				if (map == null || map.size() == 0) {
					if (onActionListener != null)
						onActionListener.onActionFail(null);
					return;
				}

				// An 'error' response still fails, but it passes its text to onActionFail, whereas
				// the earlier failures pass null.
				if (map == null || map.containsKey("error")) {
					if (onActionListener != null)
						onActionListener.onActionFail(parsed.toString());
					return;
				}

				Logger.onChannel(Channel.DEBUG, "# SUCCESS! CALLING RESPONSE.");
				if (onActionListener != null)
					onActionListener.onActionComplete(parsed.toString());


			} catch (Exception e) {
				// Any exception during parsing fails the action with whatever was parsed so far,
				// or with null. The inner try falls back to null if toString or the listener
				// itself throws.
				Logger.onChannel(Channel.DEBUG, "# GOT AN ERROR.");
				try {
					if (onActionListener != null)
						onActionListener.onActionFail(parsed != null ? parsed.toString() : null);
				} catch (Exception e1) {
					if (onActionListener != null)
						onActionListener.onActionFail(null);
				}
			}

		}

		// The image and error callbacks only log, so a transport error never calls
		// onActionListener.
		@Override
		public void onImageDownloadComplete(ResponseObject jsonObj,
				int num_images, int index, Class<?> cls, String urlA,
				String urlO) {
			Logger.onChannel(Channel.DEBUG, "# SERVER_CALL_ACTION onImageDownloadComplete");
		}

		@Override
		public void onError(ResponseObject error, Class<?> cls, String urlO) {
			Logger.onChannel(Channel.DEBUG, "# SERVER_CALL_ACTION onError");
		}
	};

}
