package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Calls a Skype contact through the Skype app; without the app its store page opens.
 */
public class SkypeHelper {

    public static void initiateSkypeUri(Activity activity, String skypeId) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + skypeId + "?call")));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skype.raider")));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
