/*
 * Turns an action map into two policies, its app rule and its repeat rule, and hands them with the
 * action to ActionsScheduler. The rule maps are copied into Gson LinkedTreeMaps first, whatever
 * Map type they arrive as.
 */
package com.zentetix.miacore.core;

import android.app.Activity;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an action read from a tag or message: its app rule (APP_POLICY_NAME) and repeat rule
 * (SCHEDULE_NAME, {repeat_rule:{type s|m|h|d|w|M, value}}) decide whether it runs now.
 */
public class ActionDataManager {

    public static void executeAction(Activity activity, HashMap<String, Object> action) {
        // A missing action_id leaves actionId null; it is the key for the last run time read
        // below.
        final String actionId = action.get("action_id") == null ? null : action.get("action_id").toString();
        final LinkedTreeMap<String, Object> schedule = toLinkedTreeMap(action.get(ActionExecutionPolicy.SCHEDULE_NAME));
        ArrayList<ActionExecutionPolicy> policies = new ArrayList<>();
        policies.add(new AppActionExecutionPolicy(activity, toLinkedTreeMap(action.get(ActionExecutionPolicy.APP_POLICY_NAME))));
        // The repeat rule is checked only when the policy is asked, so the last run time is read
        // then, not when the action is built.
        policies.add(new ActionExecutionPolicy(activity) {
            @Override
            public boolean canExecute() {
                Map<?, ?> rule = schedule == null ? null : (Map<?, ?>) schedule.get("repeat_rule");
                // No schedule or no repeat_rule means no limit, so the action may run.
                if (rule == null) {
                    return true;
                }
                long last = SettingsManager.getInstance().getActionLastExecute(actionId);
                String value = String.valueOf(rule.get("value"));
                // String.valueOf turns a missing type into "null", which falls to the default and
                // allows the run; types are case-sensitive, "m" for minutes and "M" for months.
                switch (String.valueOf(rule.get("type"))) {
                    case "s": return ActionsDateUtils.canExecuteInSecondsRange(last, value);
                    case "m": return ActionsDateUtils.canExecuteInMinutesRange(last, value);
                    case "h": return ActionsDateUtils.canExecuteInHourRange(last, value);
                    case "d": return ActionsDateUtils.canExecuteDayly(last, value);
                    case "w": return ActionsDateUtils.canExecuteWeekly(last, value);
                    case "M": return ActionsDateUtils.canExecuteMonthly(last, value);
                    default: return true;
                }
            }
        });
        ActionsScheduler.scheduleActions(activity, policies, action);
    }

    /**
     * The rule maps as the policies read them (Gson maps), whatever map type they came in.
     */
    private static LinkedTreeMap<String, Object> toLinkedTreeMap(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        LinkedTreeMap<String, Object> result = new LinkedTreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            // Nested maps are converted the same way at any depth; keys become strings, so a null
            // key becomes "null".
            Object item = entry.getValue() instanceof Map ? toLinkedTreeMap(entry.getValue()) : entry.getValue();
            result.put(String.valueOf(entry.getKey()), item);
        }
        return result;
    }
}
