package com.zentetix.miacore.core;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the address of a position on a geocoding service (Google's geocode JSON answer:
 * results[].formatted_address). The request starts when it is made; getAddress waits for it.
 */
public class ReverseGeoCoder {

    private static final long WAIT_MS = 10000;

    private final Thread request;
    private volatile String address;

    public ReverseGeoCoder(final String url) {
        request = new Thread(new Runnable() {
            @Override
            public void run() {
                address = lookUp(url);
            }
        }, "ReverseGeoCoder");
        request.start();
    }

    /** The address of the position, or null when the service gave none. */
    public String getAddress() {
        try {
            request.join(WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return address;
    }

    private static String lookUp(String url) {
        try {
            HTTPResponse response = new HTTPConnection().doGet(url);
            if (response == null || response.getInputStream() == null) {
                return null;
            }
            JSONObject body = new JSONObject(new String(HTTPConnection.readAll(response.getInputStream()), "UTF-8"));
            JSONArray results = body.optJSONArray("results");
            if (!"OK".equalsIgnoreCase(body.optString("status")) || results == null || results.length() == 0) {
                return null;
            }
            return results.getJSONObject(0).optString("formatted_address", null);
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# REVERSE GEOCODING " + url + " failed : " + e);
            return null;
        }
    }
}
