/*
 * Keeps one service instance per class, built on the application context, with a session that
 * reads the user store live. login and refreshToken build form parameters and send them through
 * post. post turns the JSON reply into a flat string map, and the returned token is written to
 * UserData. logout clears that store. Listeners live in copy-on-write lists, so they can be added
 * or removed while being notified. Login listeners are single-use: a login call answers and then
 * drops every listener registered before its post step ran.
 */
package com.zentetix.miacore.services.authentication;

import android.content.Context;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HTTPConnection;
import com.zentetix.miacore.core.HTTPResponse;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.TaskBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The user's authentication: holds the session (read from the user store) and logs in, refreshes
 * the token and logs out against the auth backend. Login listeners are told once per login call;
 * status listeners on every change (1 logged in, 0 logged out).
 */
public class MIAAuthenticationService {

    private static final String LOGIN_URL = "https://api.appbackend.example/auth/dologin.php";
    private static final String REFRESH_URL = "https://api.appbackend.example/auth/refreshtoken.php";

    /**
     * Set by getInstance or startService, whichever runs first; the later one keeps the existing
     * instance and its context.
     */
    private static MIAAuthenticationService instance;

    public final MIASession session;
    private final Context context;
    private final CopyOnWriteArrayList<OnLoginListener> loginListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnStatusChangeListener> statusListeners = new CopyOnWriteArrayList<>();

    private MIAAuthenticationService(Context context) {
        // Holding the application context keeps the singleton from retaining an activity passed to
        // startService.
        this.context = context.getApplicationContext();
        this.session = new MIASession(this.context);
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * The running service; started on the application context when nothing started it yet.
     */
    public static synchronized MIAAuthenticationService getInstance() {
        if (instance == null) {
            instance = new MIAAuthenticationService(MIABundle.getInstance());
        }
        return instance;
    }

    /**
     * Creates the instance only when absent, so a second call with another context changes
     * nothing; the listener's onSuccess runs either way.
     */
    public static synchronized void startService(Context context, OnServiceStartListener listener) {
        if (instance == null) {
            instance = new MIAAuthenticationService(context);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void addOnLoginListener(OnLoginListener listener) {
        loginListeners.add(listener);
    }

    public void addOnStatusChangeListener(OnStatusChangeListener listener) {
        statusListeners.add(listener);
    }

    public void removeOnStatusChangeListener(OnStatusChangeListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Posts the credentials; an answer carrying a token is stored as the user's data.
     */
    public void login(UserInfo userInfo) {
        // Each non-null field of the user info becomes a form pair with its value read as a
        // string; for fields {"user":"u1","pass":null} only user=u1 is sent.
        final List<NameValuePair> params = new ArrayList<>();
        JSONObject fields = userInfo.toJSONObject();
        if (fields != null) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!fields.isNull(key)) {
                    params.add(new BasicNameValuePair(key, fields.optString(key)));
                }
            }
        }
        // A one-element array lets the anonymous work and post operations share the reply, since
        // captured locals must be effectively final.
        final HashMap<String, String>[] answer = new HashMap[1];
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                answer[0] = post(LOGIN_URL, params);
                // Only a non-empty token is saved, so a reply without one leaves the stored
                // session as it was.
                if (answer[0] != null && answer[0].get(UserData.KEY_TOKEN) != null && answer[0].get(UserData.KEY_TOKEN).length() > 0) {
                    UserData.getInstance(context).saveUserData(answer[0]);
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                // Success needs both a stored token and a token key in this reply, so a token left
                // from an earlier session does not count on its own.
                boolean ok = session.hasToken() && answer[0] != null && answer[0].containsKey(UserData.KEY_TOKEN);
                // Copies and then clears the listeners before calling them, so each is told about
                // one login only and a listener added during a callback waits for the next login.
                ArrayList<OnLoginListener> listeners = new ArrayList<>(loginListeners);
                loginListeners.clear();
                for (OnLoginListener listener : listeners) {
                    if (ok) {
                        listener.onLoggedIn(answer[0]);
                    } else {
                        listener.onError(answer[0]);
                    }
                }
                // Status listeners hear 1 only on success; a failed login sends no status.
                if (ok) {
                    notifyStatus(1);
                }
            }
        }).build().run();
    }

    /**
     * Renews the session token with the backend; a refused token ends the session.
     */
    public void refreshToken() {
        // Without a stored token there is nothing to renew, and no request is made.
        if (!session.hasToken()) {
            return;
        }
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", session.getToken()));
        params.add(new BasicNameValuePair("appid", context.getResources().getString(R.string.user_id)));
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                HashMap<String, String> answer = post(REFRESH_URL, params);
                // A failed call or unreadable reply keeps the current token.
                if (answer == null) {
                    return;
                }
                if (answer.get(UserData.KEY_TOKEN) != null && answer.get(UserData.KEY_TOKEN).length() > 0) {
                    UserData.getInstance(context).save(UserData.KEY_TOKEN, answer.get(UserData.KEY_TOKEN));
                } else if ("401".equals(answer.get("code"))) {
                    logout();
                }
            }
        }).build().run();
    }

    /**
     * Deletes the user store's data through UserData and then tells status listeners 0, whether or
     * not a session existed.
     */
    public void logout() {
        UserData.getInstance(context).deleteUserData();
        notifyStatus(0);
    }

    /**
     * Called when a login screen has stored a new session in the user store.
     */
    public void onSessionStored() {
        notifyStatus(1);
    }

    /**
     * The int is boxed to an Integer for the Object-typed onChange.
     */
    private void notifyStatus(int status) {
        for (OnStatusChangeListener listener : statusListeners) {
            listener.onChange(status);
        }
    }

    private HashMap<String, String> post(String url, List<NameValuePair> params) {
        HTTPResponse response = new HTTPConnection().doPost(url, params);
        // A missing input stream counts as a failed call and yields null, as an unparsable body
        // does.
        if (response.getInputStream() == null) {
            Logger.onChannel(Channel.DEBUG, "# auth call failed : " + url);
            return null;
        }
        Map<?, ?> body = (Map<?, ?>) JSONParser.getInstance().parse(response.getInputStream(), HashMap.class);
        if (body == null) {
            return null;
        }
        // Flattens the reply: null values are dropped, and each key and value becomes a string
        // through String.valueOf and toString, which is why refreshToken compares the code as
        // text.
        HashMap<String, String> answer = new HashMap<>();
        for (Map.Entry<?, ?> entry : body.entrySet()) {
            if (entry.getValue() != null) {
                answer.put(String.valueOf(entry.getKey()), entry.getValue().toString());
            }
        }
        return answer;
    }
}
