/*
 * Performs one blocking HTTP request per call with HttpURLConnection and returns the status
 * together with the whole body copied into memory. doGet and doPost go through the form execute,
 * which encodes the body as UTF-8 and passes it to the general execute. That method sets timeouts,
 * headers and the body, reads the response or error stream, and always disconnects. Any exception
 * yields status -1 with a null body instead of propagating.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Blocking HTTP GET / form POST; call it off the main thread. The body is read completely, so the
 * connection is closed when the response is returned.
 */
public class HTTPConnection {

    /**
     * Applied to both connecting and each read, so a stalled call fails after 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    public HTTPResponse doGet(String url) {
        return execute(url, "GET", null);
    }

    public HTTPResponse doPost(String url, List<NameValuePair> params) {
        // A null parameter list still sends a POST, with an empty form body.
        return execute(url, "POST", params == null ? "" : URLEncodedUtils.format(params, "UTF-8"));
    }

    HTTPResponse execute(String url, String method, String formBody) {
        try {
            return execute(url, method, formBody == null ? null : formBody.getBytes("UTF-8"),
                    "application/x-www-form-urlencoded; charset=UTF-8", null);
        } catch (java.io.UnsupportedEncodingException e) {
            return new HTTPResponse(-1, null);
        }
    }

    /** A call with a body of the given type (none when body is null) and extra headers. */
    HTTPResponse execute(String url, String method, byte[] body, String contentType, java.util.Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers with a null name or value are skipped.
                    if (header.getKey() != null && header.getValue() != null) connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null body sends neither output nor a Content-Type; an empty array still writes a
            // zero-length body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null and then
            // gives a null body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The body is buffered into a byte array so it stays readable after the disconnect in
            // the finally block.
            return new HTTPResponse(status, in == null ? null : new ByteArrayInputStream(readAll(in)));
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# HTTP " + method + " " + url + " failed : " + e);
            return new HTTPResponse(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies up to 8192 bytes per read until end of stream and then closes the input. A 20
     * 000-byte body needs at least three reads, for example 8192, 8192 and 3616 bytes.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
