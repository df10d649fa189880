/*
 * Builds and launches navigation intents from controller records stored by SettingsManager, each
 * record a string map whose android_controller entry names the target class. makeIntents loads the
 * records, turns each into an intent carrying all entries as extras plus a JSON copy under
 * CONTROLLER_FOR_PERMISSIONS, and keeps only records that yielded an intent, so after it runs the
 * static intent and controller lists are aligned by index. The start and replace methods read that
 * JSON back to decide whether the location permission group is needed, ask PermissionManager, and
 * act only inside its callback. Pending navigation targets live in instance fields, so a second
 * call on the same instance before the callback replaces them.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The instance and both cached lists are static, so every caller of getInstance shares the cache
 * and the pending-navigation fields.
 */
@SuppressWarnings("rawtypes")
public class NavigationFactory {
    private static NavigationFactory instance = null;
    private Context context;
    private Intent intent;
    private Fragment fragment;
    private Activity activity;
    private FragmentActivity fragmentActivity;
    private int containerId;
    private int resultCode;
    private Service service;

    /**
     * Filled by makeIntents in the same order as controllers; empty until prepare or one of the
     * getters triggers a build.
     */
    private static ArrayList<Intent> app_intents = new ArrayList<>();
    public static String NAVIGATION_TYPE = "navigation_t";
    public static String NAVIGATION_TYPE_CONTROLLER = "navigation_t_ctr";
    public static String CONTROLLER_FOR_PERMISSIONS = "controller_for_permissions";

    /**
     * Every newly constructed object becomes the shared instance, replacing any earlier one.
     */
    public NavigationFactory() {
        instance = this;
    }

    public static void setInstance(NavigationFactory _instance) {
        instance = _instance;
    }

    public static NavigationFactory getInstance() {
        if (instance == null)
            instance = new NavigationFactory();
        return instance;
    }

    /**
     * A non-empty cache is returned as is; an empty one is rebuilt from the database on every
     * call.
     */
    public ArrayList<Intent> getAppIntents(Context context) {
        if (app_intents != null && app_intents.size() > 0)
            return app_intents;
        else
            return makeIntents(context);
    }

    public void prepare(Context context) {
        makeIntents(context);
    }

    /**
     * position indexes the filtered list, so an out-of-range value throws
     * IndexOutOfBoundsException from get.
     */
    public Intent getIntent(Context context, int position) {

        if (app_intents == null || app_intents.size() == 0)
            makeIntents(context);

        return app_intents.get(position);
    }

    private static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

    /**
     * An empty list triggers prepare, which also rebuilds app_intents.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(Context context) {

        if (controllers == null || controllers.size() == 0)
            prepare(context);

        return controllers;
    }

    private ArrayList<Intent> makeIntents(Context context) {
        // A new list is assigned rather than the old one cleared, so a list handed out earlier
        // keeps its previous contents.
        app_intents = new ArrayList<Intent>();

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers_valid = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        // get all controllers
        SettingsManager.createInstance(context);
        // createInstance runs first so that getInstance is set before the read.
        controllers = SettingsManager.getInstance().getAllControllersFromDB();

        if (controllers != null && controllers.size() > 0) { // if there are controllers
            for (ConcurrentHashMap<String, String> map : controllers) {
                Intent intent = createIntent(context, map);

                if (intent != null) {
                    app_intents.add(intent);
                    controllers_valid.add(map);
                }
            }

            // Only records that produced an intent remain; e.g. with three records where
            // createIntent returns null for the second, both lists end with two items and index 1
            // holds the third record.
            controllers = controllers_valid;
        }

        return app_intents;
    }

    /**
     * When the cache is empty this reloads every record without the filtering in makeIntents, so
     * its indexes can then differ from app_intents; an itemId not below the size gives null.
     */
    public ConcurrentHashMap<String, String> getTabBarControllerByIndex(int itemId) {
        if (controllers == null || controllers.size() == 0)
            controllers = SettingsManager.getInstance().getAllControllersFromDB();
        if (controllers != null && controllers.size() > itemId)
            return controllers.get(itemId);
        return null;
    }

    public Intent getIntentByName(Context context, String className) {
        if (SettingsManager.getInstance() == null)
            SettingsManager.createInstance(context);
        // When the lookup gives null, createIntent returns null as well.
        ConcurrentHashMap<String, String> data = SettingsManager.getInstance().getControllerByName(className);
        return createIntent(context, data);
    }

    public Intent getIntentByInstance(Context context, String instance_id) {
        if (SettingsManager.getInstance() == null)
            SettingsManager.createInstance(context);
        ConcurrentHashMap<String, String> data = SettingsManager.getInstance().getControllerByInstance(instance_id);
        return createIntent(context, data);
    }

    public Intent getLoginIntent(Context context) {
        String overrideInstanceId = null;
        // A non-empty configured instance id sends login to the controller record with that id;
        // otherwise the factory's LoginViewController class is used.
        if (!IPConstants.getKeySafely("app_std_override_legacy_login_instance_id").isEmpty()) {
            overrideInstanceId = IPConstants.getKeySafely("app_std_override_legacy_login_instance_id");
        }
        if (overrideInstanceId == null) {
            return new Intent(context, Factory.of(Controller.class).getControllerClass("LoginViewController"));
        } else {
            return getInstance().getIntentByInstance(context, overrideInstanceId);
        }
    }

    public Intent createIntent(Context context, ConcurrentHashMap<String, String> data) {

        // create intent and feed with data
        Intent intent = null;
        // A null context or null data gives a null intent, and so does an exception during class
        // lookup, which leaves intent unassigned.
        if (context != null && data != null) {
            String package_name = null;
            try {

                package_name = data.get("android_controller");

                Logger.onChannel(Channel.DEBUG, "# starting class name: " + package_name);

                Class<?> clazz = Factory.of(Controller.class).getControllerClass(package_name);

                intent = new Intent(context, clazz);
                // Every entry of the record, android_controller included, becomes an intent extra.
                for (Iterator<Map.Entry<String, String>> it = data.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry pairs = it.next();
                    Utils.copyBundleValue((String) pairs.getKey(), (String) pairs.getValue(), intent);
                }
                // The whole record is also stored as one JSON string so the permission check can
                // read it back from the intent later.
                Utils.copyBundleValue(CONTROLLER_FOR_PERMISSIONS, JSONParser.getInstance().encode(data), intent);
            } catch (Exception e) {
                Logger.onChannel(Channel.DEBUG, "# No Class For Name : " + package_name);
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * For an Intent the JSON in the CONTROLLER_FOR_PERMISSIONS extra is parsed; objects that are
     * neither a MIABaseContainer nor an Intent yield an empty array.
     */
    public String[] getPermissionsFromObject(Object object) {
        String[] arr = new String[0];
        if (object instanceof MIABaseContainer) {
            MIABaseContainer container = (MIABaseContainer) fragment;
            return getPermissionsFromString(JSONParser.getInstance().encode(container.getConfiguration()));
        } else if (object instanceof Intent) {
            Intent intent = (Intent) object;
            Object m = Utils.getBundleValue(intent, CONTROLLER_FOR_PERMISSIONS);
            return getPermissionsFromString(m != null ? m.toString() : "");
        }
        return arr;
    }

    /**
     * Location is the only permission derived: a has_distance of YES or 1 in any case, or an
     * android_controller naming one of the three location screens, adds the LOCATION group once;
     * e.g. {"has_distance":"yes"} gives [LOCATION] and {"has_distance":"no"} gives an empty array.
     */
    public String[] getPermissionsFromString(String item) {
        boolean hasLocation = false;
        ArrayList<String> permissions = new ArrayList<>();
        try {
            if (item == null) {
                return new String[0];
            }
            if (item.equalsIgnoreCase("")) {
                return new String[0];
            }
            // Text that is not a JSON object throws here before any key is read, leaving
            // hasLocation false and the result empty.
            JSONObject mainObject = new JSONObject(item);
            Iterator itr = mainObject.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (key.equalsIgnoreCase("has_distance") && mainObject.optString(key).equalsIgnoreCase("YES")) {
                    hasLocation = true;
                } else if (key.equalsIgnoreCase("has_distance") && mainObject.optString(key).equalsIgnoreCase("1")) {
                    hasLocation = true;
                } else if (key.equalsIgnoreCase("android_controller") &&
                        (mainObject.optString("android_controller").equalsIgnoreCase("LocationsListActivity") ||
                                mainObject.optString("android_controller").equalsIgnoreCase("LocationsOnMapActivity") ||
                                mainObject.optString("android_controller").equalsIgnoreCase("LocationsHomeActivity"))) {
                    hasLocation = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] request_permissions;
        try {
            if (hasLocation && !permissions.contains(Manifest.permission_group.LOCATION)) {
                permissions.add(Manifest.permission_group.LOCATION);
            }
            int length = permissions.size();
            request_permissions = new String[length];
            for (int i = 0; i < length; i++) {
                request_permissions[i] = permissions.get(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            request_permissions = new String[0];
        }
        return request_permissions;
    }

    /**
     * Launching happens only in the callback, which reads the stored fields, so it uses whatever
     * fragment and intent were stored most recently.
     */
    public void startFragmentAfterPermissionRequests(Fragment fragment, Intent intent) {
        if (fragment == null || intent == null)
            return;
        this.fragment = fragment;
        this.intent = intent;
        com.zentetix.miacore.permissions.PermissionManager.getInstance().buildRequest(this.fragment.getActivity(), getPermissionsFromObject(this.intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> needed_permission, ArrayList<Permission> granted_permissions, ArrayList<Permission> requested_permissions) {
                // The launch is skipped only when nothing was granted, at least one permission was
                // requested and LOCATION is not among the needed ones; e.g. 0 granted of 1
                // requested without LOCATION skips it, while 0 of 0 proceeds.
                if (granted_permissions.size() == 0 && granted_permissions.size() != requested_permissions.size() && !needed_permission.contains(Manifest.permission_group.LOCATION)) {
                } else {
                    if(!NavigationHelper.isChildContainer(NavigationFactory.this.intent)) {
                        // Outside a child container the target opens in a new task, and setFlags
                        // replaces any flags already on the intent.
                        NavigationFactory.this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        // If the fragment cannot start the activity, the UI service is tried next
                        // and then the fragment's host activity.
                        NavigationFactory.this.fragment.startActivity(NavigationFactory.this.intent);
                    } catch (Exception e) {
                        try {
                            UIServiceBaseActivity.getUIService().launchActivity(NavigationFactory.this.intent);
                        } catch (Exception exception) {
                            NavigationFactory.this.fragment.getActivity().startActivity(NavigationFactory.this.intent);
                        }
                    }
                    // The host is finished only when neither it nor the target is a child
                    // container.
                    if(!NavigationHelper.isChildContainer(NavigationFactory.this.fragment.getActivity()) && !NavigationHelper.isChildContainer(NavigationFactory.this.intent))
                        NavigationFactory.this.fragment.getActivity().finish();
                }

            }
        });
    }

    /**
     * Same flow as the fragment variant, but the activity starts the target directly without
     * fallbacks.
     */
    public void startActivityAfterPermissionRequests(Activity activity, Intent intent) {
        if (activity == null || intent == null)
            return;
        this.activity = activity;
        this.intent = intent;
        com.zentetix.miacore.permissions.PermissionManager.getInstance().buildRequest(this.activity, getPermissionsFromObject(this.intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> needed_permission, ArrayList<Permission> granted_permissions, ArrayList<Permission> requested_permissions) {
                if (granted_permissions.size() == 0 && granted_permissions.size() != requested_permissions.size() && !needed_permission.contains(Manifest.permission_group.LOCATION)) {
                } else {
                    if (!NavigationHelper.isChildContainer(NavigationFactory.this.intent)) {
                        NavigationFactory.this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    NavigationFactory.this.activity.startActivity(NavigationFactory.this.intent);
                    if (!NavigationHelper.isChildContainer(NavigationFactory.this.activity) && !NavigationHelper.isChildContainer(NavigationFactory.this.intent))
                        NavigationFactory.this.activity.finish();
                }
            }
        });
    }

    public void startActivityForResultAfterPermissionRequests(Activity activity, Intent intent, int resultCode) {
        if (activity == null || intent == null)
            return;
        this.activity = activity;
        this.intent = intent;
        this.resultCode = resultCode;
        com.zentetix.miacore.permissions.PermissionManager.getInstance().buildRequest(this.activity, getPermissionsFromObject(this.intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> needed_permission, ArrayList<Permission> granted_permissions, ArrayList<Permission> requested_permissions) {
                if (granted_permissions.size() == 0 && granted_permissions.size() != requested_permissions.size() && !needed_permission.contains(Manifest.permission_group.LOCATION)) {
                } else {
                    // A new task cancels the result and a finished caller cannot receive it, so both
                    // apply only to a negative request code, which asks for no result.
                    if (NavigationFactory.this.resultCode < 0 && !NavigationHelper.isChildContainer(NavigationFactory.this.intent))
                        NavigationFactory.this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With a non-negative code the caller stays alive and receives the result in
                    // its onActivityResult.
                    NavigationFactory.this.activity.startActivityForResult(NavigationFactory.this.intent, NavigationFactory.this.resultCode);
                    if (NavigationFactory.this.resultCode < 0 && !NavigationHelper.isChildContainer(NavigationFactory.this.activity) && !NavigationHelper.isChildContainer(NavigationFactory.this.intent))
                        NavigationFactory.this.activity.finish();

                }
            }
        });
    }

    public void replaceFragmentAfterPermissionRequests(FragmentActivity fragmentActivity, int containerId, Fragment fragment) {
        if (fragmentActivity == null || fragment == null)
            return;
        this.fragmentActivity = fragmentActivity;
        this.containerId = containerId;
        // Must be stored before the permission lookup below, because for a MIABaseContainer
        // getPermissionsFromObject reads the configuration of this field.
        this.fragment = fragment;
        com.zentetix.miacore.permissions.PermissionManager.getInstance().buildRequest(this.fragmentActivity, getPermissionsFromObject(this.fragment), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> needed_permission, ArrayList<Permission> granted_permissions, ArrayList<Permission> requested_permissions) {
                boolean proceed = true;
                if (granted_permissions.size() == 0 && granted_permissions.size() != requested_permissions.size() && !needed_permission.contains(Manifest.permission_group.LOCATION)) {
                    proceed = false;
                }
                if (proceed) {
                    try {
                        // commit throws once the activity has saved its state; the fallback allows
                        // state loss so the replacement still takes place.
                        NavigationFactory.this.fragmentActivity.getSupportFragmentManager().beginTransaction().replace(NavigationFactory.this.containerId, NavigationFactory.this.fragment).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        NavigationFactory.this.fragmentActivity.getSupportFragmentManager().beginTransaction().replace(NavigationFactory.this.containerId, NavigationFactory.this.fragment).commitAllowingStateLoss();
                    }
                    // Under menu navigation the shown screen may require login; the UI service
                    // decides that, and when it throws the checks below decide instead.
                    if (NavigationHelper.isMenuNavigation()) {
                        try {
                            UIServiceBaseActivity.getUIService().launchLoginIfNeeded(NavigationFactory.this.fragmentActivity.getIntent());
                        } catch (Exception e) {
                            if (NavigationFactory.this.fragmentActivity.getIntent() != null) {
                                Object m_has_login = Utils.getBundleValue(NavigationFactory.this.fragmentActivity.getIntent(), "has_login");
                                Object m_has_internal_login = Utils.getBundleValue(NavigationFactory.this.fragmentActivity.getIntent(), "has_internal_login");
                                String has_login = m_has_login != null ? m_has_login.toString() : "", m_has_internal_loginString = m_has_internal_login != null ? m_has_internal_login.toString() : "";
                                // Login is required when the has_login or has_internal_login extra
                                // equals YES in any case.
                                boolean hasLogin = (has_login.equalsIgnoreCase("YES") || m_has_internal_loginString.equalsIgnoreCase("YES")) ? true : false;
                                boolean isLogged = MIAAuthenticationService.getInstance().session.hasToken();
                                if (hasLogin && !isLogged) {
                                    Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(NavigationFactory.this.fragmentActivity);
                                    if (loginIntent != null) {
                                    // A top-level host under menu navigation tells the login
                                    // screen through the isNotChild extra.
                                    if (!NavigationHelper.isChildContainer(NavigationFactory.this.fragmentActivity) && NavigationHelper.isMenuNavigation()) {
                                        Utils.copyBundleValue("isNotChild", true, loginIntent);
                                    }
                                    // The login screen opens in a new task with its other flags
                                    // replaced, and receives closePreviousActivityOnBackPressed as
                                    // the string true.
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", loginIntent);
                                    NavigationFactory.this.fragmentActivity.startActivity(loginIntent);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
    }


}
