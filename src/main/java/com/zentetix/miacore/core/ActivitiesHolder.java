package com.zentetix.miacore.core;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Screens to close together later: login pop-ups (iPops) and booking pagers (iActivities).
 */
public class ActivitiesHolder {

    public static ArrayList<Activity> iPops = new ArrayList<>();
    public static ArrayList<Activity> iActivities = new ArrayList<>();
}
