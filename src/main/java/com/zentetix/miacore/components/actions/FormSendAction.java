/*
 * Builds a query URL from the action's args and sends the action's body_params to it with request
 * mode PUT_STRING. On success, the response text goes to the action listener. Each mq_params value
 * that MIASquid recognises is resolved first through MIASquid.get. If that yields nothing, it is
 * resolved through the bundle context. The device language is then added as ccode.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.net.Uri;

import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

public class FormSendAction extends BaseAction {
	
	public FormSendAction(JSONObject action, Activity activity,OnActionListener onActionListener,DispatcherListener listener) {
		super(action, activity, onActionListener,listener);
	}
	@Override
	public void execute() {
		
		JSONObject args = action.optJSONObject("args");
		String api = args.optString("api");
		String listString = "";
		String body_params = action.optString("body_params");
		// The mode is fixed; it does not depend on any method argument.
		String req_mode = "PUT_STRING";
		
		// The '?' is added even when there are no parameters, so an action without mq_params
		// requests a URL ending in a bare '?'.
		api += "?";
		JSONObject mq_params = args.optJSONObject("mq_params");
		if(mq_params != null && mq_params.length() > 0) {
			int i = 0;
			String value = null;
			Iterator<String> keys = mq_params.keys();
			while(keys.hasNext()) {
				
				
				String k = keys.next();
				// Only String values are kept; numbers, booleans and nested objects become empty
				// and add no key=value pair.
				Object rawValue = mq_params.opt(k);
				if (rawValue instanceof String)
					value = (String) rawValue;
				else
					value = "";
				
				
				
				// When the direct lookup returns null or empty, the lookup is repeated against the
				// bundle context using the original raw value.
				if (MIASquid.isSquid(value)) {
					value = MIASquid.get(activity, value);
					if (value == null || value.length() == 0) {
						value = MIASquid.getContext(Utils.getBundleValues(activity), (String) rawValue);
					}
				}
				
				if(value != null && value.length() > 0) {
					listString += k+"="+Uri.encode(value);
				}
				// The separator count follows the number of keys, not the number of pairs written.
				// With keys a='x' and b=5, the list reads 'a=x&' before ccode is added.
				i++;
				if(i < mq_params.length()) {
					listString += "&";
				}
			}
			
			// ccode is added only inside this branch, so a request without mq_params carries no
			// language code.
			String ccode = LocaleUtils.getInstance().getLocale(activity).getLanguage();

			listString += "&ccode="+ccode;
			
		}
		
		api += listString;
		
		HttpBackgroundThread worker = new HttpBackgroundThread(activity, api, new HttpBackgroundThread.OnDownloadListener() {
			
			@Override
			public void onJSONDownloadListener(ResponseObject jsonObj, Class<?> cls,String urlA, String urlO) {
				
				if (jsonObj instanceof ResponseObject) {
					
					// Only this success callback reaches onActionListener. The image and error
					// callbacks below are empty, so a failed request reports nothing.
					onActionListener.onActionComplete(Utils.inputStreamToString(jsonObj.getInputStream()));
					
				}
				
			}
			
			@Override
			public void onImageDownloadComplete(ResponseObject jsonObj, int num_images, int index,Class<?> cls, String urlA, String urlO) {
				
			}
			
			@Override
			public void onError(ResponseObject error, Class<?> cls, String urlO) {
				
			}
		});
		// body_params is read from the action object itself, not from args.
		worker.setEntity(body_params);
		worker.setReq_mode(req_mode);
		worker.setResp_type(33);
		worker.run();
	}

}
