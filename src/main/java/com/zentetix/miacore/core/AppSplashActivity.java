/*
 * Loads app settings behind a splash screen, then routes the user onward. onCreate sets up SDKs,
 * SettingsManager, the loading box and a background chosen by screen ratio. onStart runs a
 * SettingsTaskLoader whose callback may start the beacon manager and show a one-time Bluetooth LE
 * dialog, then opens SmartClipActivity or calls loadMainNavigation. That path requests
 * permissions, then askForPushPermission, then finalizeLoadMainNavigation, which copies push
 * extras into a navigation intent and reuses a live tab bar or dashboard activity, starts a new
 * one, or saves the target for after login. SmartClip and navigation both wait for the UI service
 * binding through pending flags cleared in onServiceConnected.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.push.MIAPushNotificationProvider;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.OnServiceStartListener;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.WindowInsetsHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppSplashActivity extends UIServiceBaseActivity implements BaseAsyncTask.OnBaseAsyncTaskListener, SettingsTaskLoader.OnSettingsListener {


	private LinearLayout loadingBox;
    private TextView loadingLabel;
	private  MemCacheableImageView bgContainer;
	private ProgressBar progressBar;
    private int displayWidth;
	Activity instance;
	private MIAPushNotificationProvider notificationProvider;
	/**
	 * Push routing values gathered from the launch intent's extras; rebuilt on each
	 * finalizeLoadMainNavigation run and also encoded as JSON into the navigation intent.
	 */
	private HashMap<String,String> pushDetailParams;
	/**
	 * These are filled from the extras c, ctrl, id, controller_instance_id, controller_context and
	 * i; a failed read keeps the earlier value, which starts as "".
	 */
	private String section_name = "";
	private String section_type = "";
	private String section_id = "";
	private String controller_instance_id = "";
	private String controller_context = "";
	private String push_instance = "";
	private Intent navigationIntent = null;
	/**
	 * Set when navigation or SmartClip is requested before the UI service is bound;
	 * onServiceConnected clears each flag and reruns the deferred call.
	 */
	private boolean navigationPending = false;
	private boolean smartClipPending = false;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is enabled before the layout is set; setupSplashInsets later pads the root
        // for the bottom inset.
        WindowInsetsHelper.setupEdgeToEdge(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(AppSplashActivity.this);

        // The push provider is built here and used later for permission checks and for registering
        // notification openings.
        notificationProvider = new MIAPushNotificationProvider(this, null);
        // Tags this activity's own intent with an isSplash extra; copyBundleValue takes key,
        // value, then target intent, as in the navigation intent copies below.
        Utils.copyBundleValue("isSplash", "isSplash", getIntent());
        loadFacebookHash();
        instance = this;
        setContentView(R.layout.splash_view_layout);
        this.displayWidth = Utils.getDisplayWidth(this);
        // Created before onStart, whose settings callback reads SettingsManager.getInstance().
        SettingsManager.createInstance(getApplicationContext());

        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);
        loadingBox = (LinearLayout) findViewById(R.id.loadingBox);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        loadingLabel = (TextView) findViewById(R.id.loading_label);
        setupSplashInsets();

        // session init
        ObjectStore os = new ObjectStore(this);
        // Written only when absent, so values already in the store are kept across launches.
        if(!os.contains("application_name")) {
            os.store("application_name", this.getResources().getString(R.string.app_name));
        }
        if(!os.contains("application_id")) {
            os.store("application_id", this.getResources().getString(R.string.user_id));
        }

        // colors
        loadingBox.setBackgroundColor(this.getResources().getColor(R.color.loading_box_bg_color));

        Drawable mDrawable = progressBar.getIndeterminateDrawable();
        // SRC_IN keeps the spinner's shape but paints it in the configured loading color.
        mDrawable.setColorFilter(getResources().getColor(R.color.loading_box_loading_color), PorterDuff.Mode.SRC_IN);

        loadingLabel.setTextColor(this.getResources().getColor(R.color.loading_box_text_color));


        // set the background
        setBackground();
    }

        @Override
        public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes finalizeLoadMainNavigation read the new push extras
        // through getIntent() rather than those of the first launch.
        this.setIntent(intent);
        Logger.onChannel(Channel.DEBUG,"# onNewIntent called with new push parameters");
    }

	@Override
	protected void onStart() {
        super.onStart();
        SettingsTaskLoader taskLoader = new SettingsTaskLoader(this,this, this, new SettingsTaskLoaderCallbacks() {
            @Override
            public void onSettingsTaskLoaded() {
                // The beacon manager starts whenever beacon settings exist, even if app settings
                // are missing.
                if(IPConstants.ibeacons_settings != null) {
                    MIABundle.getInstance().startBeaconManager();
                }

                if (IPConstants.app_settings != null) {
                    // ble_adv_ok is set once the user confirms the Bluetooth dialog, after which a
                    // device without BLE goes straight on.
                    boolean skip_ble_alert = AppPreference.getInstance(AppSplashActivity.this).getBoolean("ble_adv_ok");
                    if(SettingsManager.getInstance().getBeaconsSettings() != null && SettingsManager.getInstance().getBeaconsSettings().length != 0) {

                        if (!skip_ble_alert && !haveBLE()) {
                            showBLEDialog();
                            // Flow stops here; the dialog's OK button resumes it with the same
                            // SmartClip or navigation choice.
                            return;
                        }
                        String smartclip = IPConstants.getKeySafely("app_std_smart_clip_adv");
                        if (smartclip != null && smartclip.compareToIgnoreCase("YES") == 0) {
                            launchSmartClip();
                        } else {
                            loadMainNavigation();
                        }
                    } else {
                        String smartclip = IPConstants.getKeySafely("app_std_smart_clip_adv");
                        if (smartclip != null && smartclip.compareToIgnoreCase("YES") == 0) {
                            launchSmartClip();
                        } else {
                            loadMainNavigation();
                        }
                    }
                } else {
                    // Without app settings only a stack trace is printed, and the splash stays
                    // without moving on.
                    try {
                        throw new Exception("Settings null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // Runs on every onStart, so returning to this activity reloads settings and repeats the
        // routing.
        taskLoader.run();
	}
	
	@Override
    protected void onResume() {
        super.onResume();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

    private void setBackground() {
        // The ratio picks the drawable: 1.78 (16:9) is above 1.7 and gets splash_16_9, 1.6 falls
        // in 1.5 to 1.7 and gets splash_5_3, and 1.33 falls through to splash_4_3; all three are
        // center-cropped.
        double displayRatio = Utils.getDisplayRatio(this);
        if(displayRatio > 1.7f) {
            // Looked up by name at runtime, so each drawable must exist in the app's resources;
            // getIdentifier returns 0 when it does not.
            int resId = this.getResources().getIdentifier("splash_16_9", "drawable", this.getPackageName());
            bgContainer.setImageResource(resId);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if(displayRatio >= 1.5 && displayRatio <= 1.7f) {
            int resId = this.getResources().getIdentifier("splash_5_3", "drawable", this.getPackageName());
            bgContainer.setImageResource(resId);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            //4/3
            int resId = this.getResources().getIdentifier("splash_4_3", "drawable", this.getPackageName());
            bgContainer.setImageResource(resId);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void onPreExecute()
    {
        // Wrapped in runOnUiThread so the view change runs on the main thread whichever thread the
        // loader calls from; onPostExecute hides the box the same way.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBox.setVisibility(View.VISIBLE);
            }});
    }
    @Override
    public void onPostExecute() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBox.setVisibility(View.GONE);
            }});
    }

    @Override
    public void onError() {

    }

	@Override
	public void finish() {
		
		super.finish();
	}

    private void loadMainNavigation() {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the app name in lower case plus "__channel", so "Shop" gives
            // "shop__channel"; creating a channel whose id already exists does not add a second
            // one.
            NotificationChannel notificationChannel = new NotificationChannel(getApplicationContext().getString(R.string.app_name).toLowerCase() + "__channel", getApplicationContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // With beacons configured, nearby-devices access is asked first, under a group name that
        // on Android 13 and later also names notifications.
        if(IPConstants.ibeacons_settings != null && IPConstants.ibeacons_settings.length > 0) {

            final String permissionGroup;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionGroup = "android.permission-group.NEARBY_DEVICES_POST_NOTIFICATIONS";
            } else {
                permissionGroup = Manifest.permission_group.NEARBY_DEVICES;
            }
            PermissionManager.getInstance().buildRequest(this, new String[]{permissionGroup}, new ResponseCallback() {
                @Override
                public void onResponseReady(ArrayList<String> permissionGroups, ArrayList<Permission> permissionGranted, ArrayList<Permission> permissionDenied) {
                    // Continues on any grant, on equal granted and denied counts (0 and 0, say),
                    // or when the response lists the asked group; with 0 granted, 2 denied and the
                    // group absent, routing stops here.
                    if (permissionGranted.size() > 0 || (permissionGranted.size() == permissionDenied.size()) || permissionGroups.contains(permissionGroup)) {
                        askForPushPermission();
                    } else {
                        return;
                    }
                }
            });
        } else {
            // Without beacons, Android 13 and later ask only for the notifications group, and
            // older versions ask for location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionManager.getInstance().buildRequest(this, new String[]{"android.permission-group.POST_NOTIFICATIONS"}, new ResponseCallback() {
                    @Override
                    public void onResponseReady(ArrayList<String> permissionGroups, ArrayList<Permission> permissionGranted, ArrayList<Permission> permissionDenied) {
                        // Same rule as the beacon case: a refusal such as 0 granted and 1 denied
                        // with the group unlisted ends routing for this start.
                        if (permissionGranted.size() > 0 || (permissionGranted.size() == permissionDenied.size()) || permissionGroups.contains("android.permission-group.POST_NOTIFICATIONS")) {
                            askForPushPermission();
                        } else {
                            return;
                        }
                    }
                });

            } else {
                // pre
                PermissionManager.getInstance().buildRequest(this, new String[]{Manifest.permission_group.LOCATION}, new ResponseCallback() {
                    @Override
                    public void onResponseReady(ArrayList<String> permissionGroups, ArrayList<Permission> permissionGranted, ArrayList<Permission> permissionDenied) {
                        // Both branches call askForPushPermission, so the location answer never
                        // changes the flow.
                        if (permissionGranted.size() <= 0 && (permissionGranted.size() != permissionDenied.size()) && !permissionGroups.contains(Manifest.permission_group.LOCATION)) {
                            askForPushPermission();
                        } else {
                            askForPushPermission();
                        }
                    }
                });


            }

        }
    }

    private void askForPushPermission() {
        // Routing waits on the push permission check only when app_std_require_login_at_startup is
        // yes; the callback is set before checkPermissions so the request's completion can reach
        // finalizeLoadMainNavigation.
        if(IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("yes")) {
            notificationProvider.setOnAfterRequestCallback(new MIAPushNotificationProvider.OnAfterRequest() {
                @Override
                public void onRequested() {
                    finalizeLoadMainNavigation();
                }
            });
            notificationProvider.checkPermissions(this);
            // When permission was already granted, navigation goes on at once instead of through
            // the callback.
            if(notificationProvider.permissionsHasGranted()) {
                finalizeLoadMainNavigation();
            }
        } else {
            finalizeLoadMainNavigation();
        }
    }

    private void finalizeLoadMainNavigation() {
            // Routing runs only while the UI service is bound; otherwise it runs once the service
            // connects (onServiceConnected).
            if (uiServiceBound) {
                try {
                    // A running authentication service refreshes its token at once; otherwise it
                    // is started and refreshes in onSuccess, while the routing below goes on
                    // without waiting.
                    if (MIAAuthenticationService.isRunning()) {
                        MIAAuthenticationService.getInstance().refreshToken();
                    } else {
                        // start authentication service
                        MIAAuthenticationService.startService(getApplicationContext(), new OnServiceStartListener() {
                            @Override
                            public void onSuccess() {
                                MIAAuthenticationService.getInstance().refreshToken();
                            }
                            @Override
                            public void onError() {
                            }
                        });
                    }

                    notificationProvider.registerNotificationOpening(this);

                    // The target class comes from NavigationHelper, so the same intent serves a
                    // new launch or, in the tab bar case, the live activity's UI service.
                    navigationIntent = new Intent(AppSplashActivity.this, NavigationHelper.getNavActivity());
                    pushDetailParams = new HashMap<>();
                    // Each extra is read in its own try, so a null extras bundle or a failing
                    // lookup skips just that value.
                    try {
                        section_name = ClassUtils.getActivity(getIntent().getExtras().getString("c"));
                        Logger.onChannel(Channel.DEBUG,"# printing section_name : "+section_name);
                    } catch (Exception e) {
                    }
                    try {
                        section_type = ClassUtils.getSection(getIntent().getExtras().getString("ctrl"));
                        Logger.onChannel(Channel.DEBUG,"# printing section_type : "+section_type);
                    } catch (Exception e) {
                    }
                    try {
                        section_id = getIntent().getExtras().getString("id");
                        Logger.onChannel(Channel.DEBUG,"# printing section_id : "+section_id);
                    } catch (Exception e) {
                    }
                    try {
                        controller_instance_id = getIntent().getExtras().getString("controller_instance_id");
                        Logger.onChannel(Channel.DEBUG,"# printing controller_instance_id : "+controller_instance_id);
                    } catch (Exception e) {
                    }
                    try {
                        controller_context = getIntent().getExtras().getString("controller_context");
                        Logger.onChannel(Channel.DEBUG,"# printing controller_context : "+controller_context);
                    } catch (Exception e) {
                    }
                    try {
                        push_instance = getIntent().getExtras().getString("i");
                        Logger.onChannel(Channel.DEBUG,"# printing push_instance : "+push_instance);
                    } catch (Exception e) {
                    }

                    // Each missing section value is derived from the other, but only if the other
                    // is longer than one character; with no c but ctrl "news", section_name comes
                    // from getActivityFromSection("news").
                    if(section_name == null || section_name.length() < 1) {
                        if(this.section_type != null && this.section_type.length() > 1) {
                            this.section_name = ClassUtils.getActivityFromSection(this.section_type);
                        }
                    }

                    if(section_type == null || section_type.length() < 1) {
                        if(this.section_name != null && this.section_name.length() > 1) {
                            this.section_type = ClassUtils.getSectionFromActivity(this.section_name);
                        }
                    }

                    if(this.section_name != null && this.section_name.length()>0) {
                        this.pushDetailParams.put("c", this.section_name);
                    }

                    if(this.section_type != null && this.section_type.length()>0) {
                        this.pushDetailParams.put("ctrl", this.section_type);
                    }

                    if(this.section_id != null && this.section_id.length()>0) {
                        this.pushDetailParams.put("id", this.section_id);
                        this.pushDetailParams.put("uniqueid", this.section_id);
                        this.pushDetailParams.put("uniqid", this.section_id);
                    }

                    // A controller instance id overrides the target with componentcontainer and
                    // carries controller_context along, even when that context is null or empty.
                    if(this.controller_instance_id != null && this.controller_instance_id.length()>0) {
                        this.section_name = "componentcontainer";
                        this.pushDetailParams.put("c",this.section_name);
                        this.pushDetailParams.put("controller_instance_id",this.controller_instance_id);
                        this.pushDetailParams.put("controller_context",this.controller_context);
                    }

                    // Copied before isChild and isPush are added below, so those two reach the
                    // target only inside the JSON-encoded pushDetailParams, not as separate
                    // extras.
                    for (Map.Entry<String, String> entry : this.pushDetailParams.entrySet()) {
                        Utils.copyBundleValue(entry.getKey(), entry.getValue(), navigationIntent);
                    }

                    Logger.onChannel(Channel.DEBUG,"# printing values for navigation intent");
                    HashMapUtils.printObjectMap(Utils.getBundleValues(navigationIntent));
                    // isPushOpened=YES marks the navigation intent whenever any push value was
                    // found.
                    if(this.pushDetailParams.size() > 0) {
                        Utils.copyBundleValue("isPushOpened", "YES", navigationIntent);
                    }

                    Logger.onChannel(Channel.DEBUG,"# adding to stack ?");
                    // Stack handling needs push values and a non-null uiservice; otherwise only a
                    // debug line is logged.
                    if(this.pushDetailParams.size() > 0 && uiServiceBound && uiservice != null) {
                        Logger.onChannel(Channel.DEBUG,"# adding to stack !!!");
                        this.pushDetailParams.put("isChild","true");
                        this.pushDetailParams.put("isPush","true");
                        Utils.copyBundleValue("pushDetailParams",JSONParser.getInstance().encode(this.pushDetailParams),navigationIntent);
                        // With tab bar navigation the stack entry is added instead in the branch
                        // below that finds a live AppTabBarActivity.
                        if(!NavigationHelper.isTabBarNavigation()) {
                            UIService.addPushToStack(this, this.section_name, this.pushDetailParams);
                        }
                    } else {
                        Logger.onChannel(Channel.DEBUG,"# not added to stack : pushDetailParams size ? "+this.pushDetailParams.size()+", uiServiceBound ? "+uiServiceBound+", uiservice null ? "+(uiservice == null));
                    }

                    // reset storage + remove previous stored data
                    Utils.removeStoredData(getApplicationContext());

                    // When checkStartLogin("fromSplash") returns false, routing goes ahead now;
                    // otherwise the target class name and intent extras are saved under the
                    // post-login keys instead.
                    if(!uiservice.checkStartLogin("fromSplash")) {

                        // controlloPushStack is true when any push value was found; it decides
                        // below whether the tab bar activity is only brought forward or launches
                        // navigationIntent itself.
                        boolean controlloPushStack = this.pushDetailParams.size() > 0;
                        // A tab bar activity that still exists, has a UI service and is not
                        // finishing is reused rather than starting a new one, and the push is
                        // added to its stack first.
                        if(NavigationHelper.isTabBarNavigation() &&
                           AppTabBarActivity.getAppTabBarActivity() != null &&
                           AppTabBarActivity.getAppTabBarActivity().getUiService() != null &&
                           !AppTabBarActivity.getAppTabBarActivity().isFinishing()) {

                            Logger.onChannel(Channel.DEBUG,"# Found active AppTabBarActivity, adding push to stack");
                            UIService.addPushToStack(AppTabBarActivity.getAppTabBarActivity(),this.pushDetailParams.get("c"),this.pushDetailParams);
                            if(controlloPushStack) {
                                Intent intent = new Intent(this, AppTabBarActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            } else {
                                AppTabBarActivity.getAppTabBarActivity().getUiService().launchActivity(navigationIntent);
                            }

                        } else if(NavigationHelper.isDashBoardNavigation() &&
                                  DashBoardActivity.getDashBoardActivity() != null &&
                                  DashBoardActivity.getDashBoardActivity().getUiService() != null &&
                                  !DashBoardActivity.getDashBoardActivity().isFinishing()) {

                            // The dashboard is reused the same way but is always brought forward
                            // with REORDER_TO_FRONT, whether or not push values exist.
                            Logger.onChannel(Channel.DEBUG,"# Found active DashBoardActivity, adding push to stack");
                            UIService.addPushToStack(DashBoardActivity.getDashBoardActivity(),this.pushDetailParams.get("c"),this.pushDetailParams);
                            Intent intent = new Intent(this, DashBoardActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);

                        } else {
                            Logger.onChannel(Channel.DEBUG,"# No active navigation found, starting new navigation activity");
                            startActivity(navigationIntent);
                        }
                        // The splash finishes in each routing branch, so Back does not return to
                        // it.
                        finish();
                    } else {
                        // The saved class name and extras map hold the navigation target while
                        // login runs.
                        ObjectStore os = new ObjectStore(getApplicationContext());
                        os.store("storedNavigationClassForPostLogin",NavigationHelper.getNavActivity().getName().toString());
                        os.storeMap("storedNavigationBundleForPostLogin", Utils.getBundleValues(navigationIntent));
                        finish();
                    }
                } catch (Exception e) {
                    // Any failure during routing is only printed, leaving the splash open.
                    e.printStackTrace();
                }

            } else {
                navigationPending = true;
            }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // SmartClip is checked before navigation, so if both were deferred SmartClip starts first.
        if (smartClipPending && uiServiceBound) {
            smartClipPending = false;
            launchSmartClip();
        }
        if (navigationPending && uiServiceBound) {
            navigationPending = false;
            finalizeLoadMainNavigation();
        }
    }

    /**
     * Reports Bluetooth LE support from the system feature list; an exception counts as no
     * support.
     */
    private boolean haveBLE() {
        try {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showBLEDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button is handled; it records ble_adv_ok so later starts skip the
                // dialog, then resumes with the same SmartClip or navigation choice as onStart.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AppPreference.getInstance(AppSplashActivity.this).putBoolean("ble_adv_ok", true);
                        String smartclip = IPConstants.getKeySafely("app_std_smart_clip_adv");
                        if(smartclip != null && smartclip.compareToIgnoreCase("YES") == 0) {
                            launchSmartClip();
                        } else {
                            loadMainNavigation();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplication().getResources().getString(R.string.no_ble_title))
                .setMessage(getApplication().getResources().getString(R.string.no_ble_message))
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .show();
    }

    private void launchSmartClip() {
        // Runs only while the UI service is bound; otherwise it runs once the service connects.
        if(uiServiceBound) {
            // The extra parent=splash goes to SmartClipActivity, and the splash finishes right
            // after starting it.
            Intent intent = new Intent(this, SmartClipActivity.class);
            intent.putExtra("parent", "splash");
            startActivity(intent);
            finish();
        } else {
            smartClipPending = true;
        }
    }

    @Override
    public void onSettingsLoadingComplete() {
        // Reapplies the ratio-based background on the UI thread once settings finish loading.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBackground();
            }
        });
    }

    @Override
    public void onResourcesDescriptorLoaded() {

    }

    private void loadFacebookHash() {
        try {
            // Logs a Base64 SHA-1 digest of each signing certificate on the debug channel; a
            // lookup or digest failure is only printed.
            PackageInfo info = getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Logger.onChannel(Channel.DEBUG,"# KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private void setupSplashInsets() {
        RelativeLayout splash = (RelativeLayout) findViewById(R.id.splash);
        // Bottom inset padding goes on the splash root, if the layout has one, to pair with the
        // edge-to-edge setup in onCreate.
        if (splash != null) {
            WindowInsetsHelper.applyBottomInsetPadding(splash, "AppSplashActivity");
        }
    }
}
