/*
 * Turns an HTTP status code found in a JSON payload into named signals. A fixed map links each
 * known code to a lowercase name, and the component adds one runtime signal per name. onPayload
 * fires the matching name, then fires "notCode" when no number could be read, or "notSuccess" for
 * any code other than 200. The payload key holding the code defaults to "code" and can be replaced
 * through the "code_key" argument.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Receptors({ @Receptor({ "payload", "onPayload" }) })
@Signals({
        @Signal({"not_success", "notSuccess"}),
        @Signal({"no_code", "notCode"})
        })
public class MIAHTTPCodeComponent extends MIABaseComponent {

    // 0 has no entry in codes, so a payload code of 0 finds no name there and then takes the
    // notSuccess path.
    private final int NOCODE = 0;                   // no HTTP Status Code

    // Information responses.
    private final int CONTINUE = 100;
    private final int SWITCHING_PROTOCOLS = 101;
    private final int PROCESSING = 102;

    // Successful responses.
    private final int SUCCESS_OK = 200;
    private final int SUCCESS_CREATED = 201;
    private final int SUCCESS_ACCEPTED = 202;
    private final int SUCCESS_NON_AUTHORITATIVE = 203;
    private final int SUCCESS_NO_CONTENT = 204;
    private final int SUCCESS_RESET_CONTENT = 205;
    private final int SUCCESS_PARTIAL_CONTENT = 206;
    private final int SUCCESS_MULTI_STATUS = 207;
    private final int SUCCESS_ALREADY_REPORTED = 208;
    private final int SUCCESS_IM_USED = 226;

    // Redirects.
    private final int MULTIPLE_CHOISE = 300;
    private final int MOVED_PERMANENTLY = 301;
    private final int FOUND = 302;
    private final int SEE_OTHER = 303;
    private final int NOT_MODIFIED = 304;
    private final int USE_PROXY = 305;
    private final int SWITCH_PROXY = 306;
    private final int TEMPORARY_REDIRECT = 307;
    private final int PERMANENT_REDIRECT = 308;

    // Client errors.
    private final int BAD_REQUEST = 400;
    private final int UNAUTHORIZED = 401;
    private final int PAYMENT_REQUIRED = 402;
    private final int FORBIDDEN = 403;
    private final int NOT_FOUND = 404;

    // Server errors.
    private final int INTERNAL_SERVER_ERROR = 500;
    private final int NOT_IMPLEMENTED = 501;
    private final int BAD_GATEWAY = 502;
    private final int SERVICE_UNAVAILABLE = 503;
    private final int UNKNOWN_ERROR = 520;


    // Keys are the status constants above and values are the signal names fired by onPayload. A
    // code absent from this map makes codes.get return null, and only codes put here get a runtime
    // signal.
    private final HashMap<Integer, String> codes = new HashMap<Integer, String>() {
        {
            // Information responses.
            put(CONTINUE, "continue");
            put(SWITCHING_PROTOCOLS, "switch_protocols");
            put(PROCESSING, "processing");

            // Successful responses.
            put(SUCCESS_OK, "success_ok");
            put(SUCCESS_CREATED, "success_created");
            put(SUCCESS_ACCEPTED, "success_accepted");
            put(SUCCESS_NON_AUTHORITATIVE, "success_non_authoritative");
            put(SUCCESS_NO_CONTENT, "success_no_content");
            put(SUCCESS_RESET_CONTENT, "success_reset_content");
            put(SUCCESS_PARTIAL_CONTENT, "success_partial_content");
            put(SUCCESS_MULTI_STATUS, "success_multi_status");
            put(SUCCESS_ALREADY_REPORTED, "success_already_reported");

            // Redirects.
            put(MULTIPLE_CHOISE, "multiple_choise");
            put(MOVED_PERMANENTLY, "moved_permanently");
            put(FOUND, "found");
            put(SEE_OTHER, "see_other");
            put(NOT_MODIFIED, "not_modified");
            put(USE_PROXY, "use_proxy");
            put(SWITCH_PROXY, "switch_proxy");
            put(TEMPORARY_REDIRECT, "temporary_redirect");
            put(PERMANENT_REDIRECT, "permanent_redirect");
            
            // Client errors.
            put(BAD_REQUEST, "bad_request");
            put(UNAUTHORIZED, "unathorized");
            put(PAYMENT_REQUIRED, "payment_required");
            put(FORBIDDEN, "forbidden");
            put(NOT_FOUND, "not_found");

            // Server errors.
            put(INTERNAL_SERVER_ERROR, "internal_server_error");
            put(NOT_IMPLEMENTED, "not_implemented");
            put(BAD_GATEWAY, "bad_gateway");
            put(UNKNOWN_ERROR, "unknown_error");
        }
    };

    private String codeKey            = null;
    private JSONObject payload        = null;

    @Override
    public void makeJunctionableAtRuntime(Object obj) {
        // Adds one Signal.Runtime per map entry, using the code's name for both of its strings, so
        // each name fired for a known code matches a signal added here.
        for (Map.Entry<Integer, String> entry : codes.entrySet()) {
            runtimeSignals.add(new Signal.Runtime(entry.getValue(), entry.getValue()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // "code" unless args name another key.
        codeKey = "code";
        try {
            // optString's fallback keeps "code" when args has no "code_key"; if args itself is
            // missing, the caught exception leaves the default set just above.
            codeKey = getComponent().optJSONObject("args").optString("code_key", codeKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onPayload(Object obj) {
        // Anything that is not a JSONObject, null included, is ignored and fires no signal.
        if (obj == null || !(obj instanceof JSONObject)) {
            return;
        }
        payload = (JSONObject) obj;

        // -1 means no code was read. It stays -1 when the key is missing (optString gives "" and
        // parseFloat throws) or when the text is not numeric.
        int code = -1;
        try {
            // Parsing as a float and then truncating accepts decimal text. For example, "404.0"
            // becomes 404, fires "not_found" and then "notSuccess", while "200" fires "success_ok"
            // and nothing more. code is assigned before fireSignal, so a failure inside fireSignal
            // still leaves the code for the checks below.
            code = (int) Float.parseFloat(payload.optString(codeKey));
            fireSignal(codes.get(code), payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (code == -1) {
            fireSignal("notCode", payload);
        } else if (code != SUCCESS_OK) {
            fireSignal("notSuccess", payload);
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String from, String message, Object obj) {
        return null;
    }
}
