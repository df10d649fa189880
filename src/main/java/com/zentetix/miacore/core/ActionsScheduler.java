/*
 * Dispatches UI actions through UIDataManager when their execution policies allow them, and
 * records when each dispatched action last ran. The public schedule methods hand each action to
 * one of two private execute overloads: one checks a single policy, the other requires every
 * policy in a list. A timestamp is saved in SettingsManager under the action's action_id only when
 * dispatchAction returns true, so a denied or failed dispatch leaves the previous time untouched.
 */
package com.zentetix.miacore.core;

import android.app.Activity;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActionsScheduler {

    /**
     * Checks one policy against one action by forwarding to the single-policy execute overload.
     */
    public static void scheduleAction(Activity context, ActionExecutionPolicy policy, HashMap<String, Object> action) {
        execute(context,policy,action);
    }

    /**
     * Pairs actions and policies by index, so policies must hold at least as many entries as
     * actions; action 2 uses policies.get(2), and a shorter policy list throws
     * IndexOutOfBoundsException.
     */
    public static void scheduleActions(Activity context, ArrayList<ActionExecutionPolicy> policies, ArrayList<HashMap<String, Object>> actions) {
        for(int i=0;i<actions.size();i++) {
            HashMap<String, Object> action = actions.get(i);
            execute(context, policies.get(i), action);
        }
    }

    /**
     * The whole policy list guards this one action; see the list overload of execute.
     */
    public static void scheduleActions(Activity context, ArrayList<ActionExecutionPolicy> policies, HashMap<String, Object> action) {
        execute(context,policies,action);
    }

    private static void execute(Activity context, ActionExecutionPolicy policy, HashMap<String, Object> action) {
        boolean canExecute = policy.canExecute();
        Logger.onChannel(Channel.DEBUG,"actiondispatch : "+action);
        // The && short-circuits, so when the policy denies, no UIDataManager is built and nothing
        // is dispatched; the debug line above is logged either way.
        if(canExecute && new UIDataManager(context).dispatchAction(action)) {
            Date now = new Date();
            SettingsManager.getInstance().setActionLastExecute((String) action.get("action_id"), now.getTime());

            // type decides which fields are read; "observable" matches case-insensitively, and a
            // null or empty type skips this block.
            String type = (String) action.get("type");
            if(type != null && type.length()>0) {
                if(type.compareToIgnoreCase("observable") == 0) {
                    LinkedTreeMap<String, Object> controller_args = (LinkedTreeMap<String, Object>) action.get("controller_args");

                    String proximityUUID = (String) action.get("proximityUUID");
                    String proximity = (String) action.get("proximity");

                    String major;
                    // major and minor may arrive as a Double or a String; a Double 3 becomes "3.0"
                    // through String.valueOf, so the text keeps the decimal part.
                    if(action.get("major") instanceof Double) {
                        Double major_n = ((Double) action.get("major"));
                        major = String.valueOf(major_n);
                    } else {
                        major = ((String) action.get("major"));
                    }

                    String minor;
                    if(action.get("minor") instanceof Double) {
                        Double minor_n = ((Double) action.get("minor"));
                        minor = String.valueOf(minor_n);
                    } else {
                        minor = ((String) action.get("minor"));
                    }
                } else {
                    String major;
                    if(action.get("major") instanceof Double) {
                        Double major_n = ((Double) action.get("major"));
                        major = String.valueOf(major_n);
                    } else {
                        major = ((String) action.get("major"));
                    }
                    String minor;
                    if(action.get("minor") instanceof Double) {
                        Double minor_n = ((Double) action.get("minor"));
                        minor = String.valueOf(minor_n);
                    } else {
                        minor = ((String) action.get("minor"));
                    }
                    String proximity = (String) action.get("proximityUUID");
                    String regionIdentifier = (String) action.get("regionIdentifier");
                }

            }
        }
    }

    private static void execute(Activity context, ArrayList<ActionExecutionPolicy> policies, HashMap<String, Object> action) {
        // every policy is evaluated; the action runs only if all of them allow it
        boolean atLeastOneValid = true;
        // With an empty policy list the flag stays true, so the action is dispatched with no
        // policy check at all.
        for (ActionExecutionPolicy policy : policies) {
            boolean canExecute = policy.canExecute();
            if(!canExecute) {
                atLeastOneValid = false;
            }
        }
        if(atLeastOneValid && new UIDataManager(context).dispatchAction(action)) {
            // Stored as milliseconds since the epoch, as ActionsDateUtils reads it.
            SettingsManager.getInstance().setActionLastExecute((String) action.get("action_id"), System.currentTimeMillis());
        }
    }

}
