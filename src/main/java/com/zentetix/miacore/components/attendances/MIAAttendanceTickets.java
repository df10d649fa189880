/*
 * Fetches attendance tickets from a configurable REST endpoint without showing any UI. onCreate
 * reads the URL parts, paging values and headers from the component's "args" JSON and keeps
 * built-in defaults where keys are absent. Receptors store the event id, ticket id and filter
 * query as shared state. onGet and onFilterQuery both run call, which builds the URL, resolves the
 * HTTP method enum and passes an AttendanceData request to the attendances service. The service's
 * Response callback fires "result" or "error", then "didEnd"; an event id has to arrive before a
 * get for it to appear in the URL.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;

import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.api.content.Method;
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

@Receptors({
        @Receptor({"r_get", "onGet"}),
        @Receptor({"r_event_id", "onEventId"}),
        @Receptor({"r_filter_query", "onFilterQuery"})
})
@Signals({
        @Signal({"s_will_begin", "willBegin"}),
        @Signal({"s_did_end", "didEnd"}),
        @Signal({"s_result", "result"}),
        @Signal({"s_err", "error"})
})
public class MIAAttendanceTickets extends MIABaseComponent {

    // Request configuration, set once in onCreate; each string keeps its default when the args
    // object or its key is missing.
    private String scheme;
    private String host;
    private String method;
    private String path;
    private String start;
    private String limit;
    private JSONObject headers;

    // Request state written by the receptors and read by call; event persists across requests,
    // while ticket is replaced on every get.
    private String event;
    private String ticket;
    private String filterQuery;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scheme = "https";
        host = "api.events.example";
        method = "GET";
        path = "/v3/events";

        // Kept as strings because they are concatenated directly into the query string.
        start = "0";
        limit = "0";

        headers = new JSONObject();

        // Each key has its own try, so a missing args object (optJSONObject returns null, and the
        // next call throws) only costs that key, which keeps its default.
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
            // Unlike the string keys, optJSONObject has no fallback, so headers becomes null when
            // args exists without a "headers" object.
            headers = getComponent().optJSONObject("args").optJSONObject("headers");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retaining the fragment keeps event, ticket and filterQuery across configuration changes;
        // componentIsReady then reports readiness to the dispatcher.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String sender, String action, Object object) {
        return null;
    }

    // A String payload selects one ticket; null or any other type clears ticket, which requests
    // the full list, and the null query drops any earlier filter.
    private void onGet(Object data) {
        if(data == null) //Get all
            ticket = null;
        else {
            if(!(data instanceof String))
                ticket = null;
            else
                ticket = data.toString();
        }
        call(ticket, null);
    }

    // Only stores the event id; no request is sent until onGet or onFilterQuery runs.
    private void onEventId(Object data) {
        if(data == null)
            event = null;
        else {
            if(!(data instanceof String))
                event = null;
            else
                event = data.toString();
        }
    }

    private void onFilterQuery(Object data) {
        if(data == null)
            filterQuery = null;
        else {
            if(!(data instanceof String))
                filterQuery = null;
            else
                filterQuery = data.toString();
        }
        // Reuses the ticket from the last onGet, so the filter applies to that ticket, or to the
        // list when none is selected.
        call(ticket, filterQuery);
    }

    private void call(String id, String query) {
        String url = scheme.concat("://").concat(host).concat(path);

        if(event != null)
            url = url.concat("/" + event);

        if(id == null) { //All
            // The separator depends on the configured path, not the built URL: "?" when the path
            // has none, nothing when it ends with "?", "&" otherwise.
            url = url.concat(path.contains("?") ? path.endsWith("?") ? "" : "&" : "?")
                    .concat("start=" + start + "&limit=" + limit);
        } else {
            url = url.concat("/" + id);
        }

        Method methodThis = null;
        // Case-insensitive match of the configured method name against the enum; when nothing
        // matches, methodThis stays null.
        for(Method method : Method.values())
            if(method.name().equalsIgnoreCase(this.method))
                methodThis = method;

        // Returning here, before willBegin, means no signal fires when the service is absent.
        if(MIAAttendancesService.getService() == null)
            return;
        fireSignal("willBegin", null);
        AttendanceData attendanceData;
        // ALL is used only when both id and query are null; a query alone yields SINGLE.
        if(id == null && query == null) { //All the tickets
            attendanceData = new AttendanceData(Type.TICKETS, Quantity.ALL, event, id, query);

        } else { //A single ticket
            attendanceData = new AttendanceData(Type.TICKETS, Quantity.SINGLE, event, id, query);
        }
        MIAAttendancesService.getService().call(attendanceData, methodThis, null, url, ApiUtils.squidResolve(getContext(), headers), null, null, new Response() {
            @Override
            public void onSuccess(Object data) {
                // didEnd follows both result and error and carries the same payload, so listeners
                // can rely on it to close any request.
                fireSignal("result", data);
                fireSignal("didEnd", data);
            }

            @Override
            public void onError(Object data) {
                fireSignal("error", data);
                fireSignal("didEnd", data);
            }
        });
    }

}
