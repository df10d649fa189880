/*
 * A component without UI that fetches attendance events from a configurable HTTP endpoint and
 * reports the outcome as signals. onCreate reads scheme, host, method, basePath, start, limit and
 * headers from the component's args over built-in defaults. The r_get receptor calls onGet, which
 * builds a paged list URL or a single-event URL and passes an AttendanceData request to the shared
 * MIAAttendancesService. A call fires willBegin, then result or error, then didEnd, provided the
 * service exists.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;

import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.data.AttendanceData;
import com.zentetix.miacore.attendances.data.Quantity;
import com.zentetix.miacore.attendances.data.Type;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Signals({
			@Signal({"s_will_begin", "willBegin"}),
			@Signal({"s_did_end", "didEnd"}),
			@Signal({"s_result", "result"}),
			@Signal({"s_err", "error"}),
})

@Receptors(@Receptor({
			"r_get", "onGet",
}))
public class MIAAttendanceEvents extends MIABaseComponent {

	private String scheme;
	private String host;

	private String method;

	private String start;
	private String limit;

	private JSONObject headers;

	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Defaults are set first so that each separate try below keeps them when args lacks the
		// key. When args is missing entirely, the NullPointerException is caught.
		scheme = "https";
		host = "api.vendor.example";
		method = "GET";
		path = "/v3/events";

		start = "0";
		limit = "0";

		headers = new JSONObject();

		try {
			scheme = getComponent().optJSONObject("args").optString("scheme", scheme);
		} catch (Exception e) {
			e.printStackTrace();
		}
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
			start = getComponent().optJSONObject("args").optString("start", start);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			limit = getComponent().optJSONObject("args").optString("limit", limit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Unlike the other settings, headers becomes null when args has no headers object, and
			// that null reaches squidResolve at call time.
			headers = getComponent().optJSONObject("args").optJSONObject("headers");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setRetainInstance(true);
		componentIsReady();
	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}

	@Override
	public Object onMessageReceived(String className, String message, Object data) {
		return null;
	}

	// Actions

	private void onGet(Object params) {

		// With no params, start and limit are added after '?', or after '&' when basePath already
		// holds a query. For example, '/v3/events' with start 0 and limit 20 ends in
		// '/v3/events?start=0&limit=20'. Otherwise params' text becomes a path segment, so 42
		// gives '/v3/events/42'.
		String endpoint = scheme.concat("://").concat(host).concat(path);

		if (params == null) {
			endpoint = endpoint.concat(path.contains("?") ? !path.endsWith("?") ? "&" : "" : "?").concat("start=" + start + "&limit=" + limit);
		} else {
			endpoint = endpoint.concat("/" + params);
		}

		com.zentetix.miacore.api.content.Method m = null;
		// The configured method is matched to the Method enum case-insensitively; a name that
		// matches nothing leaves m null and passes it on.
		for (com.zentetix.miacore.api.content.Method mm : com.zentetix.miacore.api.content.Method.values()) {
			if (mm.name().equalsIgnoreCase(method)) {
				m = mm;
			}
		}

		// Without a service the call returns before willBegin, so no signal fires at all.
		if (MIAAttendancesService.getService() == null) { return; }
		// Fire willBegin signal
		fireSignal("willBegin", null);

		MIAAttendancesService.getService().call(
				new AttendanceData(
						Type.EVENTS,
						params == null ? Quantity.ALL : Quantity.SINGLE,
						params != null ? String.valueOf(params) : null,
						null,
						null), // Data
				m, // Method
				null,
				endpoint, // URL
				ApiUtils.squidResolve(getContext(), headers), // Headers
				null,
				null,
				new Response() { // Listener
					@Override
					public void onSuccess(Object data) {
						fireSignal("result", data);
						fireSignal("didEnd", null);
					}

					@Override
					public void onError(Object error) {
						fireSignal("error", error);
						fireSignal("didEnd", null);
					}
				}
		);
	}

	@Override
	public boolean hasUI() {
		return false;
	}

}
