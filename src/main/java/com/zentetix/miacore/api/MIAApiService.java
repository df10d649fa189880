/*
 * Runs the networking layer as an Android service that callers reach through static methods.
 * startService binds to it from the application context and also starts it. Once the local binder
 * connects, the instance is stored statically for getService, and its providers and observer list
 * are created once. Endpoint calls wrap the callback so that the caller's Response is told first,
 * then each subscribed observer for the same Endpoint. Until the connection arrives, getService
 * returns null and call requests are dropped, so callers must bind first.
 */
package com.zentetix.miacore.api;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.content.Observer;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.api.providers.ApiProvider;
import com.zentetix.miacore.api.providers.SessionProvider;
import com.zentetix.miacore.api.providers.StorageProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.InstallationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the source for the Api Service.
 */
public class MIAApiService extends Service {

    // ===========================================================
    // Internal
    // ===========================================================

    private ApiProvider api;
    private StorageProvider storage;
    private SessionProvider session;
    /**
     * Observers added by subscribe; the list is created in initialize, so it is null until the
     * service has connected once.
     */
    private List<Observer> observers;

    // ===========================================================
    // Internal
    // ===========================================================

    private static MIAApiService authService;
    /**
     * Holds the result of bindService, so repeated startService calls bind only once while it is
     * true; the disconnect callback leaves it unchanged.
     */
    private static boolean bound;

    @Override
    public IBinder onBind(Intent intent) {
        return new MIAApiServiceBinder(); // returning our binder
    }

    public static void startService(Context context) {
        try {
            Intent intent = new Intent(context, MIAApiService.class);
            // Binding through the application context keeps the connection independent of the
            // caller's own lifetime. The explicit startService keeps the service started apart
            // from the binding. Any exception is only printed, which leaves getService returning
            // null.
            Context appContext = context.getApplicationContext();
            if (!bound) bound = appContext.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    if (service instanceof MIAApiServiceBinder) { // extracting the service instance from the service binder-based onBind()
                        // Only the binder returned by onBind in this process passes the instanceof
                        // check, so the cast is to the same object the service created.
                        authService = ((MIAApiServiceBinder) service).getService();
                        // Runs only once per service instance, so subscriptions survive a reconnect.
                        if (authService.api == null) {
                            authService.initialize();
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // getService returns null from here until the system reconnects; bound stays
                    // true, so startService will not bind again.
                    authService = null;
                }
            }, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null before the first connection and after a disconnect, so callers must check the
     * result.
     */
    public static MIAApiService getService() {
        return authService;
    }

    /**
     * Called once per instance from onServiceConnected; every call method, subscribe and the
     * getters depend on the fields it sets.
     */
    private void initialize() {
        this.api = new ApiProvider(this);
        this.storage = new StorageProvider(this);
        this.session = new SessionProvider(this);
        this.observers = new ArrayList<>();
        Logger.onChannel(Channel.DEBUG, "# service MIAApiService initialized : " + InstallationUtils.getSessionId());
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public void call(Request request) {
        // Requests made before initialize are dropped without their callbacks ever running.
        if (api != null) {
            api.enqueue(request);
        }
    }

    /**
     * Passes a null rule, so the request takes its headers from h and merges q into x through the
     * null-rule query path of Request; the wrapper only guards against a null result.
     */
    public void call(Method method, String encoding, String x, Object h, Object b, Object q, final Response result) {
        if (api != null) {
            api.enqueue(new Request(method.getValue(), encoding, x, null, h, b, q, new Response() {
                @Override
                public void onSuccess(Object object) {
                    if (result != null) {
                        result.onSuccess(object);
                    }
                }
                @Override
                public void onError(Object object) {
                    if (result != null) {
                        result.onError(object);
                    }
                }
            }));
        }
    }

    /**
     * The Route from the ApiProvider supplies encoding, base/path URL and rule, and the rule
     * differs for GET and non-GET methods.
     */
    public void call(Method method, final Endpoint endpoint, Object h, Object b, Object q, final Response response) {
        if (api != null) {
            // callback is responsible to notify single-call observer,
            // and also to notify observers via subscribe(...)
            api.enqueue(new Request(method.getValue(), api.getRoute(endpoint), h, b, q, new Response() {
                @Override
                public void onSuccess(Object data) {
                    // one-time call observer
                    if (response != null) {
                        response.onSuccess(data);
                    }
                    // observers
                    for (Observer observer : observers) {
                        // Endpoints are compared with ==, so an observer is notified only for the
                        // same Endpoint instance, after the one-time response, for both success
                        // and error.
                        if (observer != null && observer.getEndpoint() == endpoint) { // filter by endpoint
                            if (observer.getResponse() != null) {
                                observer.getResponse().onSuccess(data);
                            }
                        }
                    }
                }
                @Override
                public void onError(Object errorData) {
                    // one-time call observer
                    if (response != null) {
                        response.onError(errorData);
                    }
                    // observers
                    for (Observer observer : observers) {
                        if (observer != null && observer.getEndpoint() == endpoint) { // filter by endpoint
                            if (observer.getResponse() != null) {
                                observer.getResponse().onError(errorData);
                            }
                        }
                    }
                }
            }));
        }
    }

    /**
     * Needs initialize to have run, since the observer list is created there; subscribing the same
     * pair twice delivers each result twice.
     */
    public void subscribe(final Endpoint endpoint, final Response response) {
        this.observers.add(new Observer(endpoint, response));
    }

    // ===========================================================
    // Getter
    // ===========================================================

    public ApiProvider getApiProvider() {
        // Null until initialize has run, as are the other two providers.
        return this.api;
    }

    public StorageProvider getStorageProvider() {
        return this.storage;
    }

    public SessionProvider getSessionProvider() {
        return this.session;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service by itself after killing it; it returns only
        // through a new bind or start.
        return START_NOT_STICKY;
    }

    // ===========================================================
    // Classes
    // ===========================================================

    private class MIAApiServiceBinder extends Binder {
        public MIAApiService getService() { // current service instance getter method
            // Handing out the outer instance directly works because this binder is only used
            // inside the same process.
            return MIAApiService.this;
        }
    }
}
