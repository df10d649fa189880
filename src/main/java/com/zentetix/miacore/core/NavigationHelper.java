package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.utils.Utils;

/**
 * The navigation kind and the place of a screen in it.
 * The kind is the setting "navigation_t" (NavigationFactory.NAVIGATION_TYPE): "tabbar" (also when
 * unset), "dashboard", "menu" or "tileboard". A dashboard's layout is the setting "navigation_t_ctr"
 * (NavigationFactory.NAVIGATION_TYPE_CONTROLLER): "paginated", "grouped", or a flat grid otherwise.
 * A screen's role comes from its intent extras (isChild, isTab, isPush, isDashboardMain, ...).
 */
public class NavigationHelper {

    private static final String ICON_BACK = "f053";
    private static final String ICON_MENU = "f036";
    private static final String ICON_CLOSE = "f00d";

    private static String navigationType() {
        return IPConstants.getKeySafely(NavigationFactory.NAVIGATION_TYPE);
    }

    public static boolean isTabBarNavigation() {
        return navigationType().isEmpty() || navigationType().equalsIgnoreCase("tabbar");
    }

    public static boolean isDashBoardNavigation() {
        return navigationType().equalsIgnoreCase("dashboard");
    }

    public static boolean isMenuNavigation() {
        return navigationType().equalsIgnoreCase("menu");
    }

    public static boolean isTileBoardNavigation() {
        return navigationType().equalsIgnoreCase("tileboard");
    }

    public static boolean isPaginatedDashBoard() {
        return IPConstants.getKeySafely(NavigationFactory.NAVIGATION_TYPE_CONTROLLER).equalsIgnoreCase("paginated");
    }

    public static boolean isGrouped() {
        return IPConstants.getKeySafely(NavigationFactory.NAVIGATION_TYPE_CONTROLLER).equalsIgnoreCase("grouped");
    }

    /**
     * The first screen of the navigation kind.
     */
    public static Class<?> getNavActivity() {
        if (isDashBoardNavigation()) {
            return DashBoardActivity.class;
        }
        if (isMenuNavigation()) {
            return SlidingNavigationActivity.class;
        }
        return AppTabBarActivity.class;
    }

    private static boolean isTrue(Intent intent, String key) {
        Object value = Utils.getBundleValue(intent, key);
        return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("yes"));
    }

    public static boolean isChildContainer(Activity activity) {
        return activity != null && isChildContainer(activity.getIntent());
    }

    public static boolean isChildContainer(Intent intent) {
        return isTrue(intent, "isChild");
    }

    public static boolean isTabContainer(Activity activity) {
        return activity != null && isTrue(activity.getIntent(), "isTab");
    }

    public static boolean isPushContainer(Activity activity) {
        return activity != null && isTrue(activity.getIntent(), "isPush");
    }

    public static boolean isDashboardMainContainer(Intent intent) {
        return isTrue(intent, "isDashboardMain");
    }

    public static boolean isModal(Intent intent) {
        return isTrue(intent, "isModal");
    }

    /**
     * The login screen: the LoginViewController section or the instance that overrides it
     * (app_std_override_legacy_login_instance_id).
     */
    public static boolean isLoginContainer(Activity activity) {
        if (activity == null) {
            return false;
        }
        Object controller = Utils.getBundleValue(activity.getIntent(), "android_controller");
        Object instanceId = Utils.getBundleValue(activity.getIntent(), "instance_id");
        String loginInstance = IPConstants.getKeySafely("app_std_override_legacy_login_instance_id");
        return (controller != null && controller.toString().equalsIgnoreCase("LoginViewController"))
                || (instanceId != null && !loginInstance.isEmpty() && loginInstance.equals(instanceId.toString()));
    }

    public static boolean showBackButton(Intent intent) {
        return !Utils.hasBundleValue(intent, "backDisabled");
    }

    /**
     * The navbar's left icon (a FontAwesome code): the menu at the root of menu navigation, a
     * close mark on a modal, a back arrow otherwise.
     */
    public static String getLeftIcon(Activity activity) {
        switch (getLeftAction(activity)) {
            case LEFT_BUTTON_ACTION_MENU:
                return ICON_MENU;
            case LEFT_BUTTON_ACTION_CLOSE:
                return ICON_CLOSE;
            default:
                return ICON_BACK;
        }
    }

    public static NavBarAction getLeftAction(Activity activity) {
        if (activity != null && isModal(activity.getIntent())) {
            return NavBarAction.LEFT_BUTTON_ACTION_CLOSE;
        }
        if (isMenuNavigation() && !isChildContainer(activity)) {
            return NavBarAction.LEFT_BUTTON_ACTION_MENU;
        }
        return NavBarAction.LEFT_BUTTON_ACTION_BACK;
    }
}
