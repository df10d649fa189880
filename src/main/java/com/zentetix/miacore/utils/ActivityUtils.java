/*
 * Chooses activity enter and exit animations and keeps a static count of pushed activities that
 * drives those choices. overrideEnterTransition raises the count for activities that the current
 * navigation mode treats as pushed, then uses the count to pick the push-enter animation or none.
 * overrideExitTransition plays the pop-exit animation and lowers the count for counted activities,
 * so the two calls are meant to pair up per activity. Splash, dashboard, login and registration
 * activities never touch the count. The class also holds the instance id last resumed and the
 * instance id and closed flag last paused.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.RegistrationViewActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUtils {

    // activity stack size monitor
    private static int activityStackSize = 0;
    /**
     * Each setter replaces the previous value, and nothing here clears these fields.
     */
    private static String lastCCResumed = null;
    private static JSONObject lastCCPaused = null;

    public static void incrementStackSize(){
        activityStackSize++;
    }

    /**
     * Clamped at zero because some exits decrement even for activities whose entry never
     * incremented, such as non-inner tab bar activities.
     */
    public static void decrementStackSize(){
        activityStackSize--;
        if(activityStackSize < 0){
            activityStackSize = 0;
        }
    }

    public static int getStackSize(){
        return  activityStackSize;
    }

    public static void overrideEnterTransition(Activity activity){

        if(activity != null){

            // check for custom transitions
            /**
             * Never override transition for the splash activity
             */
            if(activity instanceof AppSplashActivity){
                // no transition
            }

            /**
             * Never override transition for the Dashboard
             */
            else if(activity instanceof DashBoardActivity){
                // no transition
            }

            /**
             * Static Kernel Activities transition override
             */
            else if(activity instanceof LoginViewActivity ||
                    activity instanceof LoginViewActivityNew ||
                    activity instanceof RegistrationViewActivity ||
                    activity instanceof RegistrationViewActivityNew ||
                    activity instanceof FacebookRegistrationActivity){
                // Passing 0 for both animation resources turns the system transition off for these
                // activities.
                activity.overridePendingTransition(0,0);
            }

            /**
             * Dinamic Activities transition override
             */
            else {
                // check if is modal
                Intent current = activity.getIntent();
                // Modal activities get no animation and are never counted.
                if(NavigationHelper.isModal(current)){
                    activity.overridePendingTransition(0,0);
                } else {
                    if(NavigationHelper.isDashBoardNavigation()){
                        boolean is_inner_nav = NavigationHelper.isChildContainer(activity);
                        boolean is_tab_container = NavigationHelper.isTabContainer(activity);
                        boolean is_push_cc = NavigationHelper.isPushContainer(activity);
                        // In dashboard navigation every non-tab activity is counted, including
                        // push containers.
                        if(!is_tab_container){
                            incrementStackSize();
                        }
                        int _activity_stack_size = getStackSize();
                        // Trace from a count of 0: the first non-inner activity raises it to 1 and
                        // enters without animation, and the second raises it to 2 and slides in.
                        // An inner activity slides in as soon as the count is 1. Tab and push
                        // containers never animate.
                        if( ( ( _activity_stack_size > 1 && !is_inner_nav) || (_activity_stack_size > 0 && is_inner_nav) ) && !is_tab_container && !is_push_cc){
                            activity.overridePendingTransition(R.anim.activity_push_enter,0);
                        } else {
                            activity.overridePendingTransition(0,0);
                        }
                    } else if(NavigationHelper.isMenuNavigation()){
                        boolean is_inner_nav = NavigationHelper.isChildContainer(activity);
                        boolean is_tab_container = NavigationHelper.isTabContainer(activity);
                        boolean is_push_cc = NavigationHelper.isPushContainer(activity);
                        // Menu navigation counts only inner, non-tab activities, so top-level menu
                        // screens switch without animation.
                        if(is_inner_nav && !is_tab_container && !(activity instanceof AppSplashActivity)){
                            incrementStackSize();
                        }
                        if(is_inner_nav && !is_tab_container && !(activity instanceof AppSplashActivity) && !is_push_cc){
                            activity.overridePendingTransition(R.anim.activity_push_enter,0);
                        } else {
                            activity.overridePendingTransition(0,0);
                        }
                    } else if(NavigationHelper.isTabBarNavigation()){
                        boolean is_inner_nav = NavigationHelper.isChildContainer(activity);
                        // Inner tab bar activities are counted but enter without animation. For
                        // non-inner ones no transition is overridden at all.
                        if(is_inner_nav){
                            activity.overridePendingTransition(0,0);
                            incrementStackSize();
                        }
                    } else {
                        activity.overridePendingTransition(0,0);
                    }
                }
            }

        }


    }

    public static void overrideExitTransition(Activity activity){
        if(activity != null){

            // check for custom transitions
            /**
             * Never override transition for the splash activity
             */
            if(activity instanceof AppSplashActivity){
                // no transition
            }

            /**
             * Never override transition for the Dashboard
             */
            else if(activity instanceof DashBoardActivity){
                // no transition
            }

            /**
             * Static Kernel Activities transition override
             */
            else if(activity instanceof LoginViewActivity ||
                    activity instanceof LoginViewActivityNew ||
                    activity instanceof RegistrationViewActivity ||
                    activity instanceof RegistrationViewActivityNew ||
                    activity instanceof FacebookRegistrationActivity){
                activity.overridePendingTransition(0,0);
            }

            /**
             * Dinamic Activities transition override
             */
            else {
                boolean is_tab_container = NavigationHelper.isTabContainer(activity);
                // Tab containers, modals and, in menu navigation, non-inner activities are left
                // out. This matches which activities the enter side counts in dashboard and menu
                // navigation.
                boolean is_counted = !is_tab_container && !NavigationHelper.isModal(activity.getIntent())
                        && !(NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(activity));

                // The count is read before decrementing, so the last counted activity still plays
                // the pop animation: at 1 it animates, then drops to 0. At 0 no transition is
                // overridden.
                int _activity_stack_size = getStackSize();
                if(_activity_stack_size > 0 && is_counted){
                    activity.overridePendingTransition( 0,R.anim.activity_pop_exit);
                }

                if(is_counted){
                    decrementStackSize();
                }
            }
        }
    }

    public static void setLastCCResumed(String _instance_id){
        lastCCResumed = _instance_id;
    }

    /**
     * Each call builds a new JSON object holding instance_id and is_closed and replaces the stored
     * one.
     */
    public static void setLastCCPaused(String _instance_id, boolean _is_closed){
        lastCCPaused = new JSONObject();
        try {
            lastCCPaused.put("instance_id", _instance_id);
            lastCCPaused.put("is_closed", _is_closed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getLastCCResumed() {
        return lastCCResumed;
    }

    public static JSONObject getLastCCPaused() {
        return lastCCPaused;
    }
}
