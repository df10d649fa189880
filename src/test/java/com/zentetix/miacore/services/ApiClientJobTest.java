/*
 * Robolectric tests of the API service once the app has started it. Calls go out either by an
 * Endpoint from the app's configuration or as a request built by hand. Each call blocks on
 * Services.waitFor until one of the two Response callbacks fills a shared answer array. The stub
 * server answers each call, records the URLs it receives, and is reset after each test.
 */
package com.zentetix.miacore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.RequestBuilder;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests built from res/raw/api_client_conf reach the backend; its answers and errors reach the caller. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientJobTest {
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    /**
     * Returns a two-slot array: slot 0 holds the success payload and slot 1 the error, and only
     * one is expected to be set.
     */
    private static Object[] call(Endpoint endpoint, JSONObject query) throws Exception {
        final Object[] answer = new Object[2];
        MIAApiService.getService().call(Method.GET, endpoint, null, null, query, new Response() {
            @Override public void onSuccess(Object data) { answer[0] = data; }
            // A null error is stored as the string "null", so the wait still treats the call as
            // answered.
            @Override public void onError(Object error) { answer[1] = error == null ? "null" : error; }
        });
        // Waits until either slot is filled; a callback that never fires fails the wait, with the
        // endpoint in its message.
        Services.waitFor(() -> answer[0] != null || answer[1] != null, "the answer of " + endpoint);
        return answer;
    }

    @Test
    public void aConfiguredEndpointAnswersTheCallerAndAnHttpErrorReachesItsErrorCallback() throws Exception {
        AppDriver.startFromSplash(null);
        // the application starts the API service at its start
        Services.waitFor(() -> MIAApiService.getService() != null && MIAApiService.getService().getApiProvider() != null, "the API service");

        // The configured events URL and this query build the request. The payload wraps the HTTP
        // code together with the parsed body.
        Object[] events = call(Endpoint.EVENTS, new JSONObject().put("start", "1").put("limit", "1"));
        JSONObject ok = (JSONObject) events[0];
        assertEquals(200, ok.getInt("code"));
        assertEquals(3, ok.getJSONObject("body").getInt("total"));
        assertEquals("Wine tasting", ok.getJSONObject("body").getJSONArray("events").getJSONObject(0).getString("title"));
        // The stub's request log shows that the query went out as a query string on the configured
        // events URL.
        String sent = StubServerListener.call("GET", "/__stub/requests", null);
        assertTrue(sent, sent.contains("api.vendor.example/v3/events?"));

        // The stub has no such event and answers 404, which must arrive through onError with its
        // code and parsed body, not through onSuccess.
        Object[] tickets = call(Endpoint.TICKETS, new JSONObject().put("event", "ev999"));
        JSONObject error = (JSONObject) tickets[1];
        assertEquals(404, error.getInt("code"));
        assertEquals("No event ev999", error.getJSONObject("body").getJSONObject("error").getString("message"));
    }

    @Test
    public void aPathQueryRequestFillsItsUrlPlaceholderWithTheArrayValue() throws Exception {
        AppDriver.startFromSplash(null);
        Services.waitFor(() -> MIAApiService.getService() != null && MIAApiService.getService().getApiProvider() != null, "the API service");

        final Object[] answer = new Object[2];
        // The path_query rule takes the values from the JSON array and fills the {event}
        // placeholder with them, so ev200 gives /events/ev200.
        MIAApiService.getService().call(new RequestBuilder().setMethod(Method.GET.getValue()).setEncoding("utf-8")
                .setUrl("https://api.vendor.example/v3/events/{event}").setRule("path_query").setQuery(new JSONArray().put("ev200"))
                .setResponse(new Response() {
                    @Override public void onSuccess(Object data) { answer[0] = data; }
                    @Override public void onError(Object error) { answer[1] = error == null ? "null" : error; }
                }).build());
        Services.waitFor(() -> answer[0] != null || answer[1] != null, "the answer of the event");
        // The error goes into the assertion message, so a failure shows what the service returned.
        assertTrue("error " + answer[1], answer[0] != null);
        JSONObject ok = (JSONObject) answer[0];
        assertEquals(200, ok.getInt("code"));
        assertEquals("Wine tasting", ok.getJSONObject("body").getJSONObject("event").getString("title"));
    }
}
