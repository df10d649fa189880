/*
 * Subscribes to the event bus channel named by args.event_name and re-fires every message received
 * there on "postNotificationPayload". If the bus service is not running, it is started first, and
 * the subscription happens in its success callback. componentIsReady is called on every path,
 * including a failed start or unreadable args, so readiness is always reported.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.services.eventbus.MIAEventBusService;
import com.zentetix.miacore.services.eventbus.OnMessageListener;
import com.zentetix.miacore.services.eventbus.OnServiceStartListener;

@Signals(
        @Signal({ "s_payload", "postNotificationPayload" })
)
public class MIAEventBusSubscriberComponent extends MIABaseComponent {

    private String channel;
    private int listenerId;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        setRetainInstance(true);

        try {
            channel = getComponent().optJSONObject("args").optString("event_name");
        } catch ( Exception e ) {
            e.printStackTrace();
            componentIsReady();
            return;
        }

        if ( MIAEventBusService.isRunning() ) {
            registerListener();
            componentIsReady();
        } else {
            MIAEventBusService.startService(MIABundle.getInstance().getApplicationContext(), new OnServiceStartListener() {
                @Override
                public void onSuccess() {
                    registerListener();
                    componentIsReady();
                }

                @Override
                public void onError() {
                    componentIsReady();
                }
            });
        }
    }

    private void registerListener() {
        OnMessageListener listener = new OnMessageListener() {
            @Override
            public void onMessage(Object _data) {
                fireSignal("postNotificationPayload", _data);
            }
        };

        // The listener's hash code is kept as its id for unsubscribing. onDestroy treats a zero id
        // as never subscribed.
        listenerId = listener.hashCode();

        MIAEventBusService.getInstance().subscribe(channel, listener);
    }

    @Override
    public void onDestroy() {
        // Skips unsubscribing when no subscription happened, for example after a failed service
        // start.
        if ( channel != null && listenerId != 0 ) {
            MIAEventBusService.getInstance().unsubscribe(listenerId, channel);
        }

        super.onDestroy();
    }

    @Override
    public Object onMessageReceived(String src, String message, Object data) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

}
