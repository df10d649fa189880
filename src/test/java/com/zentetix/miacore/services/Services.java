/*
 * Helpers for the services tests: they log a user in against the stub server and keep the returned
 * token in UserData, read back the server's current services data, and poll a condition on the
 * main looper. logIn starts the stub server if needed, so it can be called first, while data and
 * waitFor expect it running. On timeout, waitFor's message lists the requests the server received,
 * with image fetches left out.
 */
package com.zentetix.miacore.services;

import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

/** Steps the services tests share: a logged-in user, the stand-in's stored data. */
final class Services {
    private Services() {
    }

    /** Logs Anna in on the stand-in and keeps her session as the login screen does; returns the token. */
    static String logIn() throws Exception {
        StubServerListener.ensureStarted();
        // The login call sends e-mail and password as 32-digit hex MD5 digests in the query
        // string, with no body.
        JSONObject session = new JSONObject(StubServerListener.call("POST", "/auth/dologin.php?appid=app1001&usr="
                + md5("anna.rossi@example.com") + "&pwd=" + md5("Secret-42"), null));
        // Saving the token under KEY_TOKEN puts the session where the app reads it, so later
        // screens act as logged in.
        UserData.getInstance(RuntimeEnvironment.getApplication()).save(UserData.KEY_TOKEN, session.getString("token"));
        return session.getString("token");
    }

    /** The stand-in's services data (data/services.json with its changes). */
    static JSONObject data() throws Exception {
        // Patching with an empty object serves as a read; the reply is parsed as the current
        // services data.
        return new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=services", "{}"));
    }

    /**
     * Polls up to 150 times with 100 ms of main-looper idling between tries, about 15 seconds,
     * returning as soon as the condition holds.
     */
    static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (condition.call()) return;
            AppDriver.idle(100);
        }
        StringBuilder sent = new StringBuilder();
        org.json.JSONArray all = new org.json.JSONArray(StubServerListener.call("GET", "/__stub/requests", null));
        // The case-insensitive regex drops requests ending in .png, .jpg, .jpeg or .gif, so the
        // message lists the rest.
        for (int i = 0; i < all.length(); i++) if (!all.getString(i).matches("(?i).*\\.(png|jpe?g|gif)")) sent.append("\n  ").append(all.getString(i));
        throw new AssertionError("timed out waiting for " + what + "; requests:" + sent);
    }

    private static String md5(String text) throws Exception {
        // Signum 1 reads the digest bytes as a positive number, and %032x pads it to 32 hex
        // digits, keeping any leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
