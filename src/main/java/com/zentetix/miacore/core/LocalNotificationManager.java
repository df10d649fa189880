/*
 * Turns a message dictionary into a system notification whose tap opens AppSplashActivity.
 * showNotification pulls the controller class, action id, title and body out of the nested args
 * map. It returns false when no activity is visible or the args or text fields cannot be read.
 * generateNotification then fills defaults, finishes the current root navigation activity and
 * posts the notification. The action id drives both the PendingIntent request code and the
 * notification id.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class LocalNotificationManager
{
    @SuppressWarnings("unchecked")
    public static boolean showNotification(HashMap<String, Object> infoDict)
    {
        Activity activity = UIService.getVisibleActivity();
        if (activity == null) return false;

        String activityToLaunch;
        String id = "";
        String title;
        String message;

        LinkedTreeMap<String, Object> argsDict;
        try
        {
            // The cast requires args to be Gson's LinkedTreeMap, as produced when Gson parses a
            // JSON object into a map; any other map type returns false.
            argsDict = (LinkedTreeMap<String, Object>) infoDict.get("args");
        }
        catch (Exception ex)
        {
            return false;
        }

        try
        {
            // A non-string value, or a null args map, falls back to the empty string; a missing
            // key leaves null, which generateNotification later turns into the empty string.
            activityToLaunch = (String) argsDict.get("controller_class");
        }
        catch (Exception ext)
        {
            ext.printStackTrace();
            activityToLaunch = "";
        }

        if( argsDict != null )
        {
            try
            {
                id = (String) argsDict.get("action_id");
            }
            catch (Exception exi)
            {
                exi.printStackTrace();
                id = "";
            }
        }

        try
        {
            // A null args map makes this throw, and so does a non-string title or body; in each
            // case the method returns false.
            title = (String) argsDict.get("alert_title");
            message = (String) argsDict.get("alert_body");
        }
        catch (Exception ex)
        {
            return false;
        }

        // A missing or empty title falls back to the app_name string resource; an empty or null
        // body is still posted.
        if (title == null || title.length() == 0)
        {
            title = activity.getResources().getString(R.string.app_name);
        }

        LocalNotificationManager.generateNotification(activity, activityToLaunch, id, title, message);

        return true;
    }

    /**
     * Posts on the channel the splash creates ("<app name lowercased>__channel").
     */
    private static void generateNotification(Activity activity, String activityToLaunch, String id, String title, String message)
    {
        if (activity == null) return;

        long when = System.currentTimeMillis();

        if (activityToLaunch == null)
        {
            activityToLaunch = "";
        }

        if (id == null || id.length() == 0)
        {
            // All notifications without an action id pass this same string to transformStringId
            // for both the request code and the notification id.
            id = "0";
        }

        if (title == null)
        {
            title = "";
        }

        if (message == null)
        {
            message = "";
        }

        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);


        // Finishes at most one root activity: that of the first navigation style that matches and
        // whose activity exists.
        if (NavigationHelper.isMenuNavigation() && SlidingNavigationActivity.getMenuActivity() != null)
        {
            SlidingNavigationActivity.getMenuActivity().finish();
        }
        else if (NavigationHelper.isDashBoardNavigation() && DashBoardActivity.getDashBoardActivity() != null)
        {
            DashBoardActivity.getDashBoardActivity().finish();
        }
        else if (NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null)
        {
            AppTabBarActivity.getAppTabBarActivity().finish();
        }

        Logger.onChannel(Channel.DEBUG,"@ BEACONS : activityToLaunch : " + activityToLaunch);
        Logger.onChannel(Channel.DEBUG,"@ BEACONS : id : "+ id);

        Intent intent = new Intent(activity, AppSplashActivity.class);
        // The splash receives the controller to open under the extra key c and the action id under
        // id.
        Utils.copyBundleValue("c", activityToLaunch, intent);
        Utils.copyBundleValue("id", id, intent);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. On Android 12 and later a PendingIntent needs an explicit mutability flag,
        // which FLAG_MUTABLE supplies.
        PendingIntent contentIntent = PendingIntent.getActivity(activity, Utils.transformStringId(id), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // On Android 8 and later a notification posted to a channel that was never created is not
        // shown. BigTextStyle lets the full body expand beyond one line.
        Notification mNotification = new NotificationCompat.Builder(activity, activity.getString(R.string.app_name).toLowerCase() + "__channel")
                .setSmallIcon(getIconRes(activity))
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(when)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(Color.GREEN, 500, 500)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(message)).build();

        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(Utils.transformStringId(id), mNotification);
    }
    private static int  getIconRes(Context context )
    {
        int iconResID = R.drawable.ic_launcher;
        Logger.onChannel(Channel.DEBUG,"@ BEACONS getIconRes : " + iconResID);
        // A generated resource id is normally non-zero, so the lookup by name runs only when the
        // constant is 0 and a context is given.
        if (iconResID == 0 && context != null) {
            // Fall back to looking the launcher icon up by name
            iconResID = context.getApplicationContext().getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
            Logger.onChannel(Channel.DEBUG,"@ BEACONS getIconRes FOUND IN RESOURCES: " + iconResID);
        }

        return iconResID;
    }
}
