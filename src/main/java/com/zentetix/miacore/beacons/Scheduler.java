/*
 * Receives events from Event.to() and lets each proximity action run at most once per interval,
 * keyed by its action id. An Executor reads the action's args to choose between showing a
 * controller and posting a local notification. The execution then runs on the main looper:
 * directly when already there, posted to it otherwise.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zentetix.miacore.beacons.actions.ProximityAction;
import com.zentetix.miacore.beacons.executions.BaseExecution;
import com.zentetix.miacore.beacons.executions.LocalNotificationExecution;
import com.zentetix.miacore.beacons.executions.ShowControllerExecution;
import com.zentetix.miacore.utils.BeaconUtils;

import java.util.HashMap;

/**
 * Runs due events on the main thread. An action naming a controller (controller_class or
 * controller_instance_id) shows it, any other posts its local notification. Ranging repeats
 * every scan, so a proximity action runs again only after PROXIMITY_INTERVAL.
 */
public class Scheduler {

    /**
     * 10 × 60 × 1000 = 600000 ms, ten minutes.
     */
    private static final long PROXIMITY_INTERVAL = 10 * 60 * 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by action id alone, so beacons sharing an id share one throttle. The map is held in
     * memory only and starts empty with each new Scheduler.
     */
    private final HashMap<String, Long> lastRuns = new HashMap<>();

    public Scheduler(Context context) {
        this.context = context;
    }

    public void schedule(final Event event) {
        if (event.getAction() instanceof ProximityAction) {
            Long last = lastRuns.get(event.getAction().getActionId());
            // If a run happened at time t, a repeat at t+5 min is skipped, and one at t+10 min
            // runs and records the new time.
            if (last != null && System.currentTimeMillis() - last < PROXIMITY_INTERVAL) {
                return;
            }
            // The time is recorded before the execution runs; region actions are never throttled.
            lastRuns.put(event.getAction().getActionId(), System.currentTimeMillis());
        }
        BeaconUtils.printActionExecution(event);
        Executor executor = new Executor(context, event.getAction());
        // Executor returns "" for a missing key, so either key with any text selects the
        // controller execution.
        final BaseExecution execution = (executor.getController_class().length() > 0 || executor.getController_instance_id().length() > 0)
                ? new ShowControllerExecution(executor) : new LocalNotificationExecution(executor);
        // On the main thread the execution finishes before schedule returns; from other threads it
        // runs later through the handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            execution.execute();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    execution.execute();
                }
            });
        }
    }
}
