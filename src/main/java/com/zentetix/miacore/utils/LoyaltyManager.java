/*
 * Sends a loyalty event for the logged-in user as a form POST to the loyalty manager URL. Each
 * entry of the answer's loyalty_center object is then stored in the ObjectStore. The form is built
 * on the calling thread, while the request and storing run on a TaskBuilder worker thread.
 * loyaltyCall therefore returns before the answer arrives, and callers get no result or callback.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HTTPConnection;
import com.zentetix.miacore.core.HTTPResponse;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.UrlsFactory;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports loyalty events of the logged-in user (daily access, shares) to the loyalty manager.
 * The answer's loyalty_center values are kept in the ObjectStore as "loyalty.<key>".
 */
public class LoyaltyManager {

    /**
     * Each constant carries the task name sent as the form's "task" field.
     */
    public enum CallType {
        DAILY_ACCESS("dailyaccess"),
        SHARE_FACEBOOK("trackshare");

        private final String task;

        CallType(String task) {
            this.task = task;
        }
    }

    public static void loyaltyCall(Activity activity, HashMap<String, String> params, CallType type) {
        // Without a session token nothing is sent and nothing is stored.
        if (!MIAAuthenticationService.getInstance().session.hasToken()) {
            return;
        }
        final ObjectStore store = new ObjectStore(activity);
        final List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("userid", activity.getResources().getString(R.string.user_id)));
        form.add(new BasicNameValuePair("token", MIAAuthenticationService.getInstance().session.getToken()));
        form.add(new BasicNameValuePair("task", type.task));
        // Extra params are appended after userid, token and task. A key that repeats one of these
        // is sent as a second field rather than replacing it.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        // There are no post operations, so nothing runs on the main thread afterwards. An
        // exception in the request, parse or cast is caught and printed by TaskBuilder's worker,
        // leaving the store unchanged.
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                HTTPResponse response = new HTTPConnection().doPost(UrlsFactory.getLoyaltyManagerUrl(), form);
                // An answer without a loyalty_center map stores nothing. For example,
                // loyalty_center {"points": …} stores its value under "loyalty.points".
                Map<?, ?> body = (Map<?, ?>) JSONParser.getInstance().parse(response.getInputStream(), HashMap.class);
                if (body != null && body.get("loyalty_center") instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) body.get("loyalty_center")).entrySet()) {
                        store.store("loyalty." + entry.getKey(), entry.getValue());
                    }
                }
            }
        }).build().run();
    }
}
