/*
 * Shows a local notification built from the executor's alert title, body and action id. Tapping
 * the notification opens the splash activity.
 */
package com.zentetix.miacore.beacons.executions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.zentetix.miacore.R;
import com.zentetix.miacore.beacons.Executor;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.utils.Utils;

import java.util.Random;

/**
 * Execution that shows a local notification
 */
public class LocalNotificationExecution extends BaseExecution {

    public LocalNotificationExecution(Executor executor) {
        super(executor);
    }

    /**
     * Posts one auto-cancelling group-summary notification whose group is the action id. Its id
     * comes from Utils.transformStringId on that action id, and NotificationManager replaces an
     * earlier notification that has the same id.
     */
    @Override
    public void execute() {

        // Get notification manager
        NotificationManager notificationManager =
                (NotificationManager) executor.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel AppSplashActivity creates; without one, API 26+ drops the notification.
        String channelId = executor.getContext().getString(R.string.app_name).toLowerCase() + "__channel";
        // Create view activity intent
        Intent viewIntent;
        // A random request code gives each PendingIntent its own slot. FLAG_UPDATE_CURRENT then
        // refreshes only a slot that happens to collide.
        viewIntent = new Intent(executor.getContext(), AppSplashActivity.class);
        // Create pending intent
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(executor.getContext(), new Random().nextInt(), viewIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        // Creating notification
        Notification notification = new NotificationCompat.Builder(executor.getContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(executor.getAlert_title())
                .setContentText(executor.getAlert_body())
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(Color.GREEN, 500, 500)
                .setContentIntent(viewPendingIntent)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(executor.getAction_id())
                .setChannelId(channelId)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(executor.getAlert_body()))
                .build();

        // Trigger notification
        notificationManager.notify(Utils.transformStringId(executor.getAction_id()), notification);

    }

}
