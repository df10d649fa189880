/*
 * A component without UI that configures the shared attendance service and pushes attendance
 * records to it. onCreate reads scheme, host, method, basePath and headers from args over
 * defaults, resolving header squids once. It then makes sure the service is started before
 * reporting ready. onComponentsReady writes the endpoint, method and headers into the service. The
 * r_register_attendance receptor fires begin, pushes the object, and answers with registered or
 * error carrying the same object.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.listeners.RegistrationPushListener;
import com.zentetix.miacore.attendances.listeners.ServiceStartedListener;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Signals({
			@Signal({"s_registered", "registered"}),
			@Signal({"s_begin", "begin"}),
			@Signal({"s_error", "error"}),
})

@Receptors({
			@Receptor({ "r_register_attendance", "onRegisterAttendance"}),
})
public class MIAAttendanceRegistrar extends MIABaseComponent {

	private String scheme;
	private String host;

	private String method;

	private JSONObject headers;

	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		scheme = "http";
		host = "api.vendor.example";
		method = "GET";
		path = "/v3/attendance";

		headers = new JSONObject();
		
		// Retrieve which scheme the user inputted and
		// default it to http if NA
		try {
			scheme = getComponent().optJSONObject("args").optString("scheme", scheme);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Retrieve which host the user inputted and
		// default to the built-in host if NA
		try {
			host = getComponent().optJSONObject("args").optString("host", host);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			method = getComponent().optJSONObject("args").optString("method", method);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			path = getComponent().optJSONObject("args").optString("basePath", path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Headers are squid-resolved here, once. An exception anywhere in the chain keeps the
			// empty JSONObject default.
			headers = ApiUtils.squidResolve(getContext(), getComponent().optJSONObject("args").optJSONObject("headers"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		setRetainInstance(true);
		
		// Both start outcomes report ready, so readiness does not wait on a successful start;
		// onComponentsReady then checks for a missing service.
		if (MIAAttendancesService.isServiceRunning()) {
			componentIsReady();
		} else {
			MIAAttendancesService.startService(
					MIABundle.getInstance().getApplicationContext(),
					new ServiceStartedListener() {
						@Override
						public void onStartSuccess() {
							componentIsReady();
						}
						@Override
						public void onStartError() {
							componentIsReady();
						}
					}
			);
		}
	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
		if (MIAAttendancesService.getService() == null) { return; }
		// The URL joins scheme, '://', host and basePath with no separator added, so basePath must
		// begin with '/'.
		MIAAttendancesService.getService().setEndpoint(scheme.concat("://").concat(host).concat(path));
		MIAAttendancesService.getService().setMethod(method);
		MIAAttendancesService.getService().setHeaders(headers);
	}

	

	@Override
	public Object onMessageReceived(String className, String message, Object data) {
		return null;
	}
	
	// Actions
	
	private void onRegisterAttendance(final Object finalObject) {

		// Fire begin signal.
		fireSignal("begin", null);

		// begin has already fired, so with no service neither registered nor error follows it.
		if (MIAAttendancesService.getService() != null) {
			MIAAttendancesService.getService().push(
					finalObject,
					new RegistrationPushListener() {
						@Override
						public void onPushedCorrectly() {
							// finalObject is final so the anonymous listener can capture it and
							// echo it back in either signal.
							fireSignal("registered", finalObject);
						}
						@Override
						public void onPushedWithError() {
							fireSignal("error", finalObject);
						}
					}
			);
		}
	}

	@Override
	public boolean hasUI() {
		return false;
	}

}
