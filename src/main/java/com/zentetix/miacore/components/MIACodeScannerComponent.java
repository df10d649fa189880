/*
 * Acts on a scanned code string that arrives through the "perform" receptor. A string that parses
 * as a JSON object is run straight away as an action through MIAActionsManager. Any other string
 * is treated as a URL: the user token is appended when the host matches the app's API host, the
 * URL is fetched with a GET through HttpBackgroundThread, and the JSON response body is then run
 * as an action. Action outcomes and download errors are only logged, and onMessageReceived returns
 * null for every message.
 */
package com.zentetix.miacore.components;

import android.net.Uri;
import android.os.Bundle;

import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors ({
		@Receptor({"perform", "onPerform"})
})

@Signals ({
		@Signal({"error", "error"}),
		@Signal({"error_message", "errorMessage"}),
})

public class MIACodeScannerComponent extends MIABaseComponent {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		componentIsReady();
	}

	@Override
	public Object onMessageReceived(String action_id, String from_component, Object message) {
		MessageModel messageModel = new MessageModel();
		if (message instanceof MessageModel) {
			messageModel = (MessageModel) message;
		}
		
		String trigger_event = messageModel.getTrigger_event();
		if (trigger_event.equalsIgnoreCase("foo")) {
		}
		
		return null;
	}
	
	@Override
	public void onComponentsReady() {	
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}
	
	// Null and non-String values are ignored.
	private void onPerform(Object value) {
		if (value != null && value instanceof String) {
			String code = value.toString();
			// checkIsJSON returns null for anything that is not a JSON object, so a URL takes the
			// HTTP branch below.
			JSONObject json = checkIsJSON(code);
			if (json != null) {
				MIAActionsManager.executeAction(getActivity(), json, new BaseAction.OnActionListener() {
					@Override
					public void onActionComplete(String response) {
						Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent action response : " + response);
					}

					@Override
					public void onActionFail(String error) { }
				}, getDispatcher());
			} else {
				Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent performs : " + code);
				
				// The token stays empty when the lookup throws, and then no token is added.
				String token = "";
				// Setting User Token, only on a URL of the app's own API host
				try {
					token = UserData.getInstance(getContext()).getAllUserData().get(UserData.KEY_TOKEN);
				} catch (Exception e) { }
				// The token is added only when it is non-empty and the parsed host equals the
				// checked host, ignoring case. The separator depends on whether a query already
				// exists: ".../scan?id=5" becomes ".../scan?id=5&token=T", and ".../scan" becomes
				// ".../scan?token=T".
				if (token != null && token.length() > 0 && !token.equalsIgnoreCase("") && "api.builder.example".equalsIgnoreCase(Uri.parse(code).getHost())) {
					code += code.contains("?") ? "&" : "?";
					code += "token=" + token;
				}
				
				ArrayList<String> links = new ArrayList<>();
				links.add(code);
				// The download list holds only the scanned URL, and the third constructor argument
				// is null.
				HttpBackgroundThread httpBackgroundThread = new HttpBackgroundThread(getContext(), links, null);
				httpBackgroundThread.setTag("GET");
				httpBackgroundThread.setReq_mode("GET");
				// The response is requested as JSON, with no progress dialog.
				httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
				httpBackgroundThread.setShowDialog(false);
				httpBackgroundThread.setOnDownloadListener(new HttpBackgroundThread.OnDownloadListener() {
					@Override
					public void onJSONDownloadListener(ResponseObject jsonObj, Class<?> dataClassType, String methodName, String callingEvent) {
						JSONObject jsonObject;
						// Nothing happens when the response has no input stream.
						if (jsonObj.getInputStream() != null) {
							try {
								String sMessage = "";
								try {
									// Reads the whole body in 8 KB chunks and decodes it as UTF-8.
									// A read failure returns without running any action.
									byte[] buffer = new byte[8192];
									int bytesRead;
									ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
									while ((bytesRead = jsonObj.getInputStream().read(buffer)) != -1) {
										outputStream.write(buffer, 0, bytesRead);
										outputStream.flush();
									}
									sMessage = outputStream.toString("UTF-8");
								} catch (Exception e) {
									e.printStackTrace();
									return;
								}
								// A body that is not a JSON object is replaced by an empty
								// JSONObject, which is still passed to executeAction.
								jsonObject = new JSONObject(sMessage);
							} catch (Exception e) {
								e.printStackTrace();
								jsonObject = new JSONObject();
							}
							Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent response : " + jsonObject);
							MIAActionsManager.executeAction(getActivity(), jsonObject, new BaseAction.OnActionListener() {
								@Override
								public void onActionComplete(String response) {
									Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent action response : " + response);
								}

								@Override
								public void onActionFail(String error) { }
							}, getDispatcher());
						}
					}

					@Override
					public void onImageDownloadComplete(ResponseObject jsonObj, int responseCode, int responseLegth, Class<?> dataClassType, String methodName, String callingEvent) { }

					// Download errors are only logged; neither declared signal is fired.
					@Override
					public void onError(ResponseObject sb, Class<?> dataClassType, String methodName) { 
						Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent error");
					}
				});
				httpBackgroundThread.run();
			}
		}
	}
	
	// Returns an object only for a non-empty string that parses as a JSON object. Null, "", plain
	// text or a JSON array such as "[1]" all give null.
	private JSONObject checkIsJSON(String code) {
		if (code != null && !code.equalsIgnoreCase("") && code.length() != 0) {
			try {
				return new JSONObject(code);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
}
