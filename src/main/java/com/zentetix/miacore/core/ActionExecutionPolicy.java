package com.zentetix.miacore.core;

import android.content.Context;

/**
 * A rule deciding whether an action may run now. An action map names its rules under
 * SCHEDULE_NAME (repeat rule) and APP_POLICY_NAME (app rule).
 */
public abstract class ActionExecutionPolicy {

    public static final String SCHEDULE_NAME = "schedule";
    public static final String APP_POLICY_NAME = "app_policy";

    protected Context context;

    public ActionExecutionPolicy(Context context) {
        this.context = context;
    }

    public abstract boolean canExecute();
}
