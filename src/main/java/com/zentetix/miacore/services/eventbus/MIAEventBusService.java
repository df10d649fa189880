/*
 * Runs an in-process publish/subscribe bus inside an Android bound service. startService binds to
 * it with auto-create, and once the connection arrives the service is stored in a static field so
 * getInstance can reach it. Before that, and after a disconnect, getInstance returns null.
 * Listeners are grouped by channel and keyed by the id that subscribe returns, and publish calls
 * them directly on the caller's thread.
 */
package com.zentetix.miacore.services.eventbus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;

public class MIAEventBusService extends Service {

    /**
     * Set and cleared only by the connection created in startService, not by the service's own
     * lifecycle methods.
     */
    private static MIAEventBusService instance;

    /**
     * Maps a channel name to a map of listener hashCode to listener. Because these are HashMaps,
     * delivery order is not subscription order.
     */
    private HashMap<String, HashMap<Integer, OnMessageListener>> channels = new HashMap<>();

    public static MIAEventBusService getInstance() {

        return instance;
    }

    public static boolean isRunning() {

        // True once a binding has connected, not simply when the service process is alive.
        return instance != null;
    }

    public class ServiceBinder extends Binder {

        MIAEventBusService getService() {

            return MIAEventBusService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system will not restart it after killing it; the service runs because of the
        // binding.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new MIAEventBusService.ServiceBinder();
    }

    /**
     * The id is listener.hashCode(). Subscribing the same listener twice keeps a single entry, and
     * two listeners with equal hash codes replace each other. A null listener throws here.
     */
    public int subscribe(String channelName, OnMessageListener listener) {

        if (!this.channels.containsKey(channelName)) {

            this.channels.put(channelName, new HashMap<>());
        }

        final Integer listenerId = listener.hashCode();
        this.channels.get(channelName).put(listenerId, listener);

        return listener.hashCode();
    }

    public void unsubscribe(int listenerId, String channelName) {

        if (!this.channels.containsKey(channelName)) {

            return;
        }

        // The int is boxed to Integer so it matches the map keys. An unknown id changes nothing.
        this.channels.get(channelName).remove(listenerId);
    }

    public void publish(String channel, Object payload) {

        if (this.channels.containsKey(channel)) {

            // A copy, so a listener may unsubscribe while the message is delivered.
            for (OnMessageListener listener : new java.util.ArrayList<>(this.channels.get(channel).values())) {

                listener.onMessage(payload);
            }
        }
    }

    public static void startService(
            Context context,
            final OnServiceStartListener onServiceStartListener) {

        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // Any other kind of binder leads to onError, and instance stays unset.
                if (service instanceof MIAEventBusService.ServiceBinder) {

                    MIAEventBusService.instance = ((MIAEventBusService.ServiceBinder) service).getService();

                    if (onServiceStartListener != null) {

                        onServiceStartListener.onSuccess();
                    }
                }
                else if (onServiceStartListener != null) {

                    onServiceStartListener.onError();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                MIAEventBusService.instance = null;
            }
        };

        Intent intent = new Intent(context, MIAEventBusService.class);
        context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
}
