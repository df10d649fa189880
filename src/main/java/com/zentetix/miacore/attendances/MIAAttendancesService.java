/*
 * A bound Android service whose single live object sits in a static field, set by startService's
 * connection callback, which also builds the ApiProvider and StorageProvider that call and push
 * need, so neither works until onStartSuccess. call() sends one Volley request, stores the
 * answer's body under the data's key and hands back a filtered copy; when offline it answers from
 * that stored copy instead. push() adds the payload's JSON text to a stored queue, and send()
 * posts the newest entry, then works through the queue by calling itself after each success. The
 * state changes along the way reach every registered StateChangedListener.
 */
package com.zentetix.miacore.attendances;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.android.volley.NoConnectionError;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.api.providers.ApiProvider;
import com.zentetix.miacore.api.providers.StorageProvider;
import com.zentetix.miacore.attendances.data.AttendanceData;
import com.zentetix.miacore.attendances.data.ServiceInfo;
import com.zentetix.miacore.attendances.errors.AttendancesServiceBadCredentialsError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNetworkUnreachableError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNotFoundError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceUnauthorizedError;
import com.zentetix.miacore.attendances.listeners.RegistrationPushListener;
import com.zentetix.miacore.attendances.listeners.ServiceStartedListener;
import com.zentetix.miacore.attendances.listeners.StateChangedListener;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Events, tickets and attendance registrations. Reads go to the URL given and hand the answer's
 * body to the caller (filtered by the data's query); the last answer of each read is kept and
 * answers it while the network is unreachable. A registration (push) goes to the endpoint set
 * with setEndpoint/setMethod/setHeaders; one that can't reach the server waits and is sent again
 * after the next one that does. HTTP 401, 403 and 404 come back as the errors of the same name.
 */
public class MIAAttendancesService extends Service {

    /**
     * Holds a JSON array of payload texts, stored under this key with StorageProvider's "api."
     * prefix. The newest entry is last, and send() always takes the last one.
     */
    private static final String PENDING = "attendances.pending";

    /**
     * Non-null only between the binding's connection and onServiceDisconnected or onDestroy;
     * getService() returns null outside that window.
     */
    private static MIAAttendancesService instance;

    /**
     * Built in onServiceConnected, not in the constructor, so this field and storage stay null
     * until the binding has connected.
     */
    private ApiProvider api;
    private StorageProvider storage;
    private String endpoint;
    /**
     * Matched against the Method names, ignoring case, in send(); text that matches none falls
     * back to GET.
     */
    private String method = "GET";
    private JSONObject headers = new JSONObject();
    /**
     * setState notifies listeners only when this actually changes, so it starts at IDLE without
     * telling anyone.
     */
    private ServiceInfo.State state = ServiceInfo.State.IDLE;
    /**
     * Copy-on-write lets a listener add or remove listeners while setState is looping over them
     * without breaking the loop.
     */
    private final CopyOnWriteArrayList<StateChangedListener> stateListeners = new CopyOnWriteArrayList<>();

    public static MIAAttendancesService getService() {
        return instance;
    }

    public static boolean isServiceRunning() {
        return instance != null;
    }

    public static void startService(Context context, final ServiceStartedListener listener) {
        context.bindService(new Intent(context, MIAAttendancesService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only this service's own ServiceBinder gives access to the object; any other
                // binder is reported through onStartError.
                if (service instanceof ServiceBinder) {
                    instance = ((ServiceBinder) service).getService();
                    // Made again on every connection, replacing the providers from any earlier
                    // one.
                    instance.api = new ApiProvider(instance);
                    instance.storage = new StorageProvider(instance);
                    if (listener != null) {
                        listener.onStartSuccess();
                    }
                } else if (listener != null) {
                    listener.onStartError();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                instance = null;
            }
        }, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public void onDestroy() {
        // Listeners hear STOPPED before the static field is cleared.
        setState(ServiceInfo.State.STOPPED);
        instance = null;
        super.onDestroy();
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setHeaders(JSONObject headers) {
        // Null becomes an empty object, so send() can always copy the headers through toString().
        this.headers = headers != null ? headers : new JSONObject();
    }

    public void addStateListener(StateChangedListener listener) {
        // addIfAbsent keeps the same listener from being notified twice for one change.
        stateListeners.addIfAbsent(listener);
    }

    public void removeStateListener(StateChangedListener listener) {
        stateListeners.remove(listener);
    }

    public void call(final AttendanceData data, Method method, String encoding, String url, Object headers, Object body, Object query, final Response response) {
        // A null method means GET. The other arguments go into the Request unchanged, and the
        // wrapper Response adds storing, filtering and error mapping.
        api.enqueue(new Request((method != null ? method : Method.GET).getValue(), encoding, url, null, headers, body, query, new Response() {
            @Override
            public void onSuccess(Object answer) {
                // The answer is {code, headers, body}; only the body is kept.
                JSONObject content = ((JSONObject) answer).optJSONObject("body");
                // Stored before filtering, so a later offline read with a different query can
                // filter the same full copy.
                storage.put(data.getKey(), content.toString());
                response.onSuccess(filter(content, data.getQuery()));
            }

            @Override
            public void onError(Object error) {
                // Only NoConnectionError looks for the stored copy; an HTTP error goes to errorOf
                // even when a copy exists.
                String stored = error instanceof NoConnectionError ? storage.get(data.getKey()) : null;
                try {
                    if (stored != null) {
                        response.onSuccess(filter(new JSONObject(stored), data.getQuery()));
                        return;
                    }
                } catch (Exception e) {
                    // When the stored text is not valid JSON, the trace is printed and the caller
                    // gets the error below instead.
                    e.printStackTrace();
                }
                // Offline with nothing stored, the caller gets
                // AttendancesServiceNetworkUnreachableError.
                response.onError(errorOf(error));
            }
        }));
    }

    /**
     * Sends one registration, then any that were waiting for the network.
     */
    public void push(Object payload, final RegistrationPushListener listener) {
        // The payload is persisted before anything is sent, so it stays in storage until dequeue
        // removes it.
        JSONArray pending = pending();
        // Queued as jsonOf's text. For example, push("42") queues {"id":"42"}.
        pending.put(jsonOf(payload).toString());
        storage.put(PENDING, pending.toString());
        // The newest entry is sent first, so this payload leads. Older waiting entries follow
        // through the success chain.
        send(listener);
    }

    private void send(final RegistrationPushListener listener) {
        final JSONArray pending = pending();
        // With no endpoint, the entry stays queued and the listener hears an error. With an empty
        // queue nothing is sent and no callback fires.
        if (endpoint == null || pending.length() == 0) {
            setState(ServiceInfo.State.IDLE);
            if (listener != null && endpoint == null) {
                listener.onPushedWithError();
            }
            return;
        }
        setState(ServiceInfo.State.RUNNING);
        // Newest entry first. With pending ["A","B"], "B" goes now and "A" goes after B succeeds.
        final String payload = pending.optString(pending.length() - 1);
        Method m = Method.GET;
        // The whole list is scanned with no break. For example, "post" selects POST, and "fetch"
        // leaves GET.
        for (Method value : Method.values()) {
            if (value.name().equalsIgnoreCase(method)) {
                m = value;
            }
        }
        // GET, DELETE and HEAD carry the payload as a query object. The other verbs send it as
        // body text with a JSON Content-Type.
        boolean inQuery = m == Method.GET || m == Method.DELETE || m == Method.HEAD;
        JSONObject requestHeaders = new JSONObject();
        try {
            // Rebuilding from text gives a separate object, so adding Content-Type never alters
            // the headers field.
            requestHeaders = new JSONObject(headers.toString());
            if (!inQuery) {
                requestHeaders.put("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            // If the copy fails, the request goes out with the empty headers set above.
            e.printStackTrace();
        }
        api.enqueue(new Request(m.getValue(), null, endpoint, null, requestHeaders, inQuery ? null : payload,
                inQuery ? jsonOf(payload) : null, new Response() {
            @Override
            public void onSuccess(Object answer) {
                // Removes the sent entry before the next send(), so the recursive call picks the
                // next-newest entry.
                dequeue(payload);
                if (listener != null) {
                    listener.onPushedCorrectly();
                }
                // A null listener here means the caller's listener hears only about its own
                // payload. The chain ends in IDLE once the queue is empty.
                send(null);
            }

            @Override
            public void onError(Object error) {
                Object reason = errorOf(error);
                // Offline: the entry stays queued and the state becomes PAUSED. It goes out again
                // only when a later push starts send().
                if (reason instanceof AttendancesServiceNetworkUnreachableError) {
                    setState(ServiceInfo.State.PAUSED);
                } else {
                    // Any other error drops the entry for good. A 401 or 403 sets FATAL, and
                    // anything else sets IDLE.
                    dequeue(payload);
                    setState(reason instanceof AttendancesServiceUnauthorizedError || reason instanceof AttendancesServiceBadCredentialsError
                            ? ServiceInfo.State.FATAL : ServiceInfo.State.IDLE);
                }
                // The listener hears an error even when the entry is kept for a later attempt.
                if (listener != null) {
                    listener.onPushedWithError();
                }
            }
        }));
    }

    /**
     * Reloads the queue from storage rather than using send()'s copy, so entries pushed meanwhile
     * survive. Removes only the newest match: ["x","y","x"] minus "x" leaves ["x","y"].
     */
    private void dequeue(String payload) {
        JSONArray current = pending();
        for (int i = current.length() - 1; i >= 0; i--) {
            if (payload.equals(current.optString(i))) {
                current.remove(i);
                break;
            }
        }
        storage.put(PENDING, current.toString());
    }

    /**
     * A missing or unparsable stored value reads as an empty queue.
     */
    private JSONArray pending() {
        try {
            String stored = storage.get(PENDING);
            return stored != null ? new JSONArray(stored) : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void setState(ServiceInfo.State state) {
        if (this.state != state) {
            this.state = state;
            for (StateChangedListener listener : stateListeners) {
                listener.onChanged(state);
            }
        }
    }

    /**
     * Offline, 401, 403 and 404 become the service's errors; any other error is passed on as is.
     */
    private static Object errorOf(Object error) {
        if (error instanceof NoConnectionError) {
            return new AttendancesServiceNetworkUnreachableError(String.valueOf(error));
        }
        // A null error or any non-JSONObject error gives code 0, as does a JSON error without a
        // code, so it is passed back unchanged.
        int code = error instanceof JSONObject ? ((JSONObject) error).optInt("code") : 0;
        if (code == 401) {
            return new AttendancesServiceUnauthorizedError(String.valueOf(error));
        } else if (code == 403) {
            return new AttendancesServiceBadCredentialsError(String.valueOf(error));
        } else if (code == 404) {
            return new AttendancesServiceNotFoundError(String.valueOf(error));
        }
        return error;
    }

    /**
     * A JSON object, a map, JSON object text, or any other value as {"id": value}.
     */
    private static JSONObject jsonOf(Object payload) {
        // A JSONObject comes back as the same object, and a Map is wrapped in a new one. Any
        // exception gives {}.
        try {
            if (payload instanceof JSONObject) {
                return (JSONObject) payload;
            } else if (payload instanceof Map) {
                return new JSONObject((Map) payload);
            } else if (payload instanceof String && ((String) payload).trim().startsWith("{")) {
                return new JSONObject((String) payload);
            }
            // For example, 42 gives {"id":"42"} and null gives {"id":"null"}.
            return new JSONObject().put("id", String.valueOf(payload));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Keeps, in each list of the body, the items whose text contains the query (ignoring case).
     */
    private static JSONObject filter(JSONObject body, String query) {
        // With no query, the same body object is returned unfiltered.
        if (body == null || query == null || query.length() == 0) {
            return body;
        }
        JSONObject result = new JSONObject();
        try {
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = body.opt(key);
                // Only top-level arrays are filtered; every other value is copied across
                // unchanged.
                if (value instanceof JSONArray) {
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        Object item = ((JSONArray) value).opt(i);
                        // The item's whole JSON text is matched, keys included. The query "ann"
                        // keeps {"name":"Anna"}, and "name" keeps every item that has a name key.
                        if (String.valueOf(item).toLowerCase().contains(query.toLowerCase())) {
                            kept.put(item);
                        }
                    }
                    value = kept;
                }
                result.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returned by onBind; startService reads the service object through it.
     */
    private class ServiceBinder extends Binder {
        MIAAttendancesService getService() {
            return MIAAttendancesService.this;
        }
    }
}
