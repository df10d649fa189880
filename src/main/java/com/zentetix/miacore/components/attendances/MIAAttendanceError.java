/*
 * A component without UI that classifies an attendance-service error object and announces it as
 * one of six signals. The r_decode receptor leads to onDecode, which tests the object against five
 * known error types in turn. The matching signal carries a JSON payload with a fixed domain string
 * and a numeric code as text. Any other object, including null, fires genericError.
 * onMessageReceived ignores messages, so decoding happens only through the receptor.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;

import com.zentetix.miacore.attendances.errors.AttendancesServiceBadCredentialsError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceInvalidDataError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNetworkUnreachableError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNotFoundError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceUnauthorizedError;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Each pair is the exported signal name followed by the name passed to fireSignal; the receptor
 * pairs r_decode with onDecode.
 */
@Signals({
			@Signal({"s_not_authorized", "notAuthorized"}),
			@Signal({"s_not_found", "notFound"}),
			@Signal({"s_bad_credentials", "badCredentials"}),
			@Signal({"s_network_unreachable", "networkUnreachable"}),
			@Signal({"s_invalid_data", "invalidData"}),
			@Signal({"s_generic", "genericError"}),
})

@Receptors(@Receptor({
			"r_decode", "onDecode",
}))
public class MIAAttendanceError extends MIABaseComponent {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The component retains its instance and reports ready at once, because it has nothing to
		// set up.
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

	private void onDecode(Object ex) {

		JSONObject obj = new JSONObject();

		try {

			// instanceof is already false for null, so null falls through to the generic branch.
			// For example, an AttendancesServiceNotFoundError fires notFound with code "995".
			if (ex != null && ex instanceof AttendancesServiceUnauthorizedError) {
				obj.put("domain", "kMIAAttendancesServiceErrorDomain");
				obj.put("code", String.valueOf(996));
				fireSignal("notAuthorized", obj);
			} else if (ex != null && ex instanceof AttendancesServiceNotFoundError) {
				obj.put("domain", "kMIAAttendancesServiceErrorDomain");
				obj.put("code", String.valueOf(995));
				fireSignal("notFound", obj);
			} else if (ex != null && ex instanceof AttendancesServiceBadCredentialsError) {
				obj.put("domain", "kMIAAttendancesServiceErrorDomain");
				obj.put("code", String.valueOf(994));
				fireSignal("badCredentials", obj);
			} else if (ex != null && ex instanceof AttendancesServiceNetworkUnreachableError) {
				obj.put("domain", "kMIAAttendancesServiceErrorDomain");
				obj.put("code", String.valueOf(997));
				fireSignal("networkUnreachable", obj);
			} else if (ex != null && ex instanceof AttendancesServiceInvalidDataError) {
				obj.put("domain", "kMIAAttendancesServiceErrorDomain");
				obj.put("code", String.valueOf(998));
				fireSignal("invalidData", obj);
			} else {
				obj.put("domain", "kMIAAttendancesServiceErrorDomain");
				obj.put("code", String.valueOf(999));
				fireSignal("genericError", obj);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean hasUI() {
		return false;
	}

}
