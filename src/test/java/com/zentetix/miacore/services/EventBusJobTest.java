/*
 * Starts the event bus service on the app and checks its publish and subscribe rules. Subscribers
 * of one channel get each payload in publish order. A subscriber may unsubscribe itself inside its
 * own callback without stopping delivery to the others, and a subscriber on another channel gets
 * nothing.
 */
package com.zentetix.miacore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentetix.miacore.services.eventbus.MIAEventBusService;
import com.zentetix.miacore.services.eventbus.OnServiceStartListener;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The event bus delivers what is published on a channel to that channel's subscribers only. */
@RunWith(RobolectricTestRunner.class)
public class EventBusJobTest {
    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    @Test
    public void aSubscriberReceivesWhatIsPublishedOnItsChannelAndMayLeaveWhileReceiving() throws Exception {
        AppDriver.startFromSplash(null);
        final boolean[] started = {false};
        MIAEventBusService.startService(RuntimeEnvironment.getApplication(), new OnServiceStartListener() {
            @Override public void onSuccess() { started[0] = true; }
            @Override public void onError() { }
        });
        // The subscriptions below wait until the service reports that it has started.
        Services.waitFor(() -> started[0], "the event bus");

        MIAEventBusService bus = MIAEventBusService.getInstance();
        List<Object> dismissals = new ArrayList<>(), others = new ArrayList<>();
        // A one-element array lets the lambda read the id that subscribe returns, which is known
        // only after the lambda is created.
        final int[] once = new int[1];
        bus.subscribe("kMIAMainControllerDismissServiceControllerNotification", dismissals::add);
        // This subscriber removes itself on the first payload, and the second publish must still
        // reach dismissals.
        once[0] = bus.subscribe("kMIAMainControllerDismissServiceControllerNotification",
                payload -> bus.unsubscribe(once[0], "kMIAMainControllerDismissServiceControllerNotification"));
        bus.subscribe("cart", others::add);

        bus.publish("kMIAMainControllerDismissServiceControllerNotification", true);
        bus.publish("kMIAMainControllerDismissServiceControllerNotification", "again");

        // Both payloads arrive in order and keep their types, a Boolean and a String.
        assertEquals(List.of(true, "again"), dismissals);
        assertTrue(others.isEmpty());
    }
}
