/*
 * Hosts the app's bottom tab bar: it builds one tab and one navigation menu item per configured
 * app intent, and routes menu selections through a login check and a runtime permission request
 * before switching the tab host. A push notification passed in the launch intent, and the startup
 * controller, are opened only once the bound UI service connects, or after the push permission
 * request, whichever code path reaches them. The object store entry TAB_INTENT_TO remembers which
 * tab to open after a login detour and is read once by resolveTabIntentTo. On NFC devices, NDEF
 * text records carrying JSON arrive through foreground dispatch and are turned into scheduled
 * actions.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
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
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public final class AppTabBarActivity extends GenericTabActivity
        implements IPush, PackageComponents, ServiceConnection {

    /**
     * Static handle returned by getAppTabBarActivity; set in onCreate and cleared in onDestroy, so
     * callers get null once the activity is destroyed.
     */
    private static AppTabBarActivity mTabActivity;

    /**
     * Becomes true in onPause so onResume can tell a return from the background apart from the
     * first resume after onCreate.
     */
    private boolean paused = false;

    private ImageManager imageManager;
    private MIATabHost tabHost;
    private BottomNavigationView navigator;
    private MemCacheableImageView bgContainer;
    private CardView navigatorContainer;
    private Intent controller;
    /**
     * Tab intents in menu order; the position in this list is the tab index used by the selection
     * listener and the permission callbacks.
     */
    private ArrayList<Intent> appIntents;
    private FrameLayout tabContent;

    private MIAPushNotificationProvider pushNotificationProvider;
    private String show_at_startup_instance_id = null;
    /**
     * Static and set only by the service connection callbacks; startActivity and the push path
     * launch nothing while it is false.
     */
    public static boolean uiServiceBound;
    public UIService uiservice;
    /**
     * Parsed push payload; its "c" entry names the target controller. It is cleared after the
     * first launch so the push opens only once.
     */
    private HashMap<String, String> pushDetailParams;

    private NfcAdapter mNfcAdapter;
    private IntentFilter[] mIntentFilters;
    private PendingIntent mPendingIntent;
    private String[][] mNFCTechLists;

    /**
     * Re-entrancy guard for onNewIntent, true only while NDEF messages are being processed.
     */
    private boolean onLoad;
    private ObjectStore objectStore;
    public static final String TAB_INTENT_TO = "TAB_INTENT_TO";
    public static final String LAST_TAB_INDEX = "LAST_TAB_INDEX";


    public static Activity instance;

    /**
     * Tinted icons stored per tab position; index i must match menu item i, which setTabSettings
     * keeps by adding exactly one entry per call.
     */
    private List<BitmapDrawable> idleIconKeys = new ArrayList<>();
    private List<BitmapDrawable> selectedIconKeys = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views and the object store must exist before setBackground, setTabs
        // and the login check read them.
        super.onCreate(savedInstanceState);
        Activity activityContext = this;
        WindowInsetsHelper.setupEdgeToEdge(activityContext);
        paused = false;
        appIntents = null;
        pushDetailParams = null;
        show_at_startup_instance_id = null;
        pushNotificationProvider = new MIAPushNotificationProvider(activityContext, null);
        imageManager = new ImageManager(activityContext);
        instance = activityContext;
        setContentView(R.layout.tab_host);
        mTabActivity = this;
        density = Utils.getDensity(mContext);

        tabHost = (MIATabHost) findViewById(android.R.id.tabhost);
        tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);

        navigator = (BottomNavigationView) findViewById(R.id.navigator);
        navigatorContainer = (CardView) findViewById(R.id.navigator_container);
        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);

        gps = new GPSTracker(this.getActivity());
        mAppPreference = AppPreference.getInstance(mContext);

        navigator.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        WindowInsetsHelper.applyBottomInsetPadding(navigator, "AppTabBarActivity");

        objectStore = new ObjectStore(MIABundle.getInstance().getApplicationContext());
        // Drops any pending tab target left over from an earlier run, so a stale value cannot
        // redirect the first tab selection.
        if(objectStore.contains(TAB_INTENT_TO)) {
            objectStore.remove(TAB_INTENT_TO);
        }

        if (Utils.haveNFC(this)) {
            String fromTabBarStr = "";
            Intent starterIntent = getIntent();
            if (starterIntent != null) {
                Bundle starterExtras = starterIntent.getExtras();
                String fromTabBarKey = "fromTabBar";
                // NFC dispatch is skipped when the launch intent carries the extra "fromTabBar"
                // with the same value, compared case-insensitively.
                if(starterExtras != null && starterExtras.containsKey(fromTabBarKey)) {
                    fromTabBarStr = starterExtras.getString(fromTabBarKey);
                }
            }
            boolean isFromTabBar = fromTabBarStr != null
                    && fromTabBarStr.equalsIgnoreCase("fromTabBar");
            if(!isFromTabBar) {
                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // The pending intent targets this same class with SINGLE_TOP and CLEAR_TOP, so tag
                // intents reach the running instance through onNewIntent instead of starting a new
                // one.
                Intent intent = new Intent(this, getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int requestCode = 0;
                // FLAG_MUTABLE is needed because the NFC system fills tag extras into this pending
                // intent when it fires.
                mPendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_MUTABLE);
                IntentFilter ndef = new IntentFilter("android.nfc.action.NDEF_DISCOVERED");
                try {
                    // addDataType throws a checked exception for a malformed MIME type; if it did,
                    // mIntentFilters would stay null.
                    ndef.addDataType("*/*");
                    mIntentFilters = new IntentFilter[]{ndef};
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mNFCTechLists = new String[][]{new String[]{NfcV.class.getName()}, new String[]{NfcF.class.getName()},
                        new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}};
            }
        }

        setBackground();
        onCreateContentView();

        // Tab 0 is checked for login like any selected tab: with no session token, position 0 is
        // stored and the login screen opens; otherwise the stored or default tab is selected now.
        Intent nextIntentTo = NavigationFactory.getInstance().getIntent(this, 0);
        if (isLoginNeeded(nextIntentTo)) {
            assignTabIntentTo(0);
            UIServiceBaseActivity.getUIService().launchLoginActivity(false, false);
        } else {
            resolveTabIntentTo();
        }
    }

    /**
     * Builds the tabs and prepares the push route; it relies on imageManager, navigator and
     * tabHost already being set by onCreate.
     */
    private void onCreateContentView() {

        if (SettingsManager.getInstance() == null) {
            SettingsManager.createInstance(mContext);
        }
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers =
                NavigationFactory.getInstance().getControllers(mContext);
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllersG =
                SettingsManager.getInstance().getAllControllers();
        show_at_startup_instance_id =
                ConfigurationUtils.getStartUpControllerInstanceId(this, controllersG);
        int curTabIndex = 0;
        String sectionName = null;
        String sectionId = null;
        // Push params arrive as a JSON string extra; "c" is looked up among the navigation
        // controllers to choose the tab index the push belongs to.
        if (Utils.hasBundleValue(this.getIntent(), "pushDetailParams")) {
            pushDetailParams = (HashMap<String, String>) JSONParser.getInstance()
                    .parse(Utils.getBundleValue(this.getIntent(), "pushDetailParams").toString(),
                            HashMap.class);
            sectionName = pushDetailParams.get("c");
            sectionId = pushDetailParams.get("id");
            curTabIndex = Utils.getControllerIndexInArray(controllers, sectionName);
            Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: I'M TRYING TO SHOW A NOTIFICATION : sectionName : " + sectionName + ", sectionId : " + sectionId + ", curTabIndex : " + curTabIndex);
        }
        setTabs();
        addTabHostListeners();

        // Gestisco la push notification.
        if (controllers != null && controllers.size() > curTabIndex) {
            ConcurrentHashMap<String, String> pushController = controllers.get(curTabIndex);
            if ((sectionId != null && sectionName != null) && (controllers != null) && (controllers.size() > 0) && (pushController != null) && (pushController.size() > 0) && pushController.containsKey("android_controller")) {
                String viewName = pushController.get("android_controller");

                Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CHECKING " + viewName);
                if (StringUtils.isNotEmpty(viewName)) {
                    Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CREATING DIALOG " + viewName);
                    // La push notification ha passato i controlli iniziali per poter essere visualizzata.

                    this.pushNotificationProvider.setOnAfterRequestCallback(new MIAPushNotificationProvider.OnAfterRequest() {
                        @Override
                        public void onRequested() {
                            LoyaltyManager.loyaltyCall(AppTabBarActivity.this, null, LoyaltyManager.CallType.DAILY_ACCESS);
                            if (getActivity() != null) {
                                onClickStartActivity(viewName);
                            }
                        }
                    });
                }
            }
        }
        // Called after the callback is set so the request can trigger it; if permissions are
        // already granted, the loyalty call below also runs directly.
        this.pushNotificationProvider.checkPermissions(this);

        // ORA CHE SONO SICURO DI AVERE TUTTE LE AUTORIZZAZIONI, POSSO UTILIZZARE IL SERVIZIO DI LOYALTY.
        if (this.pushNotificationProvider.permissionsHasGranted()) {
            LoyaltyManager.loyaltyCall(this, null, LoyaltyManager.CallType.DAILY_ACCESS);
        }
    }

    /**
     * Builds the intent for the named controller from its stored settings, attaches those settings
     * as JSON so later permission checks can read them, then requests that controller's
     * permissions.
     */
    private void onClickStartActivity(String viewName) {
        controller = null;
        try {
            ConcurrentHashMap<String, String> cData = SettingsManager.getInstance().getControllerByNameFromDB(viewName);
            controller = ClassUtils.getController(cData, mTabActivity);
            String jsonCData = JSONParser.getInstance().encode(cData);
            Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, jsonCData, controller);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        PermissionManager.getInstance().buildRequest(this, NavigationFactory.getInstance().getPermissionsFromObject(controller), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> allRequired, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                // Proceeds when at least one permission was granted, when granted and denied
                // counts are equal (for example 0 and 0), or when the location group was asked
                // for; the service must also be bound and the push still pending.
                if ((granted.size() > 0 || granted.size() == denied.size() || allRequired.contains(Manifest.permission_group.LOCATION)) && uiServiceBound && uiservice != null && pushDetailParams != null) {
                    launchPushNotificationActivity();
                }
            }
        });
    }

    /**
     * Adds tabs in the order of the app intents until the navigator reaches its maximum item
     * count.
     */
    private void setTabs() {
        appIntents = NavigationFactory.getInstance().getAppIntents(this);
        if (appIntents != null && appIntents.size() != 0) {

            int menuCount = this.appIntents.size();

            for (int i = 0; i < menuCount; i++) {
                Intent intent = appIntents.get(i);
                String idleIconKey = "icon_key";
                Bundle extras = intent.getExtras();
                String title = extras.getString("android_controller");
                String idleIconValue = extras.getString(idleIconKey);
                String selectedIconKey = extras.getString("selected_icon_key");

                String tabTitleKey = "title_key";
                String titleValue = extras.getString(tabTitleKey);
                // The title key is first mapped through app settings, then used as a string
                // resource name; if the lookup throws, the raw app settings value is kept.
                titleValue = IPConstants.app_settings.get(titleValue);

                String localizedName;
                try {
                    Context context = this.getActivity().getApplicationContext();
                    Resources contextResources = context.getResources();
                    localizedName = com.zentetix.miacore.utils.StringUtils.normalizeForLocalization(titleValue);
                    String activityPackageName = this.getActivity().getPackageName();
                    // getIdentifier returns 0 when no resource matches, and getString(0) then
                    // throws, which sends control to the fallback.
                    int resId = contextResources.getIdentifier(localizedName, "string", activityPackageName);

                    Context targetContext = this.getActivity().getApplicationContext();
                    Resources targetResource = targetContext.getResources();
                    localizedName = targetResource.getString(resId);
                    titleValue = localizedName;
                } catch (Exception e) {
                    e.printStackTrace();
                    titleValue = IPConstants.app_settings.get(extras.getString(tabTitleKey));
                }

                // The tab tag is the controller name plus the index, for example "Home" at index 2
                // becomes "Home2", so tags stay distinct even when names repeat.
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(title + i);
                setTabSettings(i, tabSpec, idleIconValue, selectedIconKey, titleValue, intent);

                // Checked after adding, so the tab that fills the bar is still added; with a limit
                // of 5 and 7 intents, tabs 0 to 4 are added and the loop returns.
                if (!canAddTab()) {
                    return;
                }
            }
        }
    }

    /**
     * Adds one tab to the host and one matching menu item, and stores the idle and selected icons
     * at the same position.
     */
    private void setTabSettings(int tabPosition, TabHost.TabSpec tabSpec, String idleIconKey, String selectedIconKey, String tabTitle, Intent activityIntent) {
        if (activityIntent != null) {
            // Marks the intent as a tab so the started screen can tell it is hosted in the bar.
            Utils.copyBundleValue("isTab", true, activityIntent);
            BitmapDrawable idleIcon = new BitmapDrawable(imageManager.getImageF(idleIconKey));
            int activityTabbarTextColor = ColorParser.parseColor(IPConstants.getKeySafely("app_tabbar_text_color"));
            // SRC_IN keeps the icon's shape but paints every visible pixel in the configured tab
            // bar text color.
            idleIcon.setColorFilter(activityTabbarTextColor, PorterDuff.Mode.SRC_IN);

            idleIconKeys.add(idleIcon);
            BitmapDrawable selIcon = new BitmapDrawable(imageManager.getImageF(selectedIconKey));
            int selectedTabbarTextColor = ColorParser.parseColor(IPConstants.getKeySafely("app_tabbar_selected_icon_color"));
            selIcon.setColorFilter(selectedTabbarTextColor, PorterDuff.Mode.SRC_IN);

            selectedIconKeys.add(selIcon);

            try {
                String nonNullTabTitle = tabTitle;
                if (tabTitle == null) {
                    nonNullTabTitle = "";
                }
                tabSpec.setIndicator(nonNullTabTitle);
                tabSpec.setContent(activityIntent);
                // The tab host and the menu get the same position, which is why the item id is
                // derived from tabPosition.
                tabHost.addTab(tabSpec);

                int groupId = 0;
                // Add menu items at runtime with a menu item id derived from the tab position
                int tabMenuItemKey = indexToIdentifier(tabPosition);
                MenuItem item = this.navigator.getMenu().add(groupId, tabMenuItemKey, groupId, nonNullTabTitle);
                item.setIcon(idleIconKeys.get(tabPosition));

                // Each call restyles every item view in the menu, because adding an item rebuilds
                // the views and can reset their label styling.
                BottomNavigationMenuView menuView = (BottomNavigationMenuView) this.navigator.getChildAt(0);
                int tabChildCount = menuView.getChildCount();
                for (int tabItemIndex = 0; tabItemIndex < tabChildCount; tabItemIndex++) {
                    View buttonView = menuView.getChildAt(tabItemIndex);
                    // smallLabel is shown when an item is idle and largeLabel when it is selected,
                    // so each label gets its own color key.
                    TextView tabText = (TextView) buttonView.findViewById(com.google.android.material.R.id.smallLabel);
                    TextView largeTabText = (TextView) buttonView.findViewById(com.google.android.material.R.id.largeLabel);
                    if (tabText != null) {
                        // set colore testo tab.
                        int textColor = ColorParser.parseColor(IPConstants.getKeySafely("app_tabbar_text_color"));
                        tabText.setTextColor(textColor);
                        String defaultFontName = "helveticaneue";
                        tabText.setTypeface(FontManager.getInstance(this).getFont(defaultFontName));
                        enableMarquee(tabText);
                    }
                    if (largeTabText != null) {
                        int largeTextColor = ColorParser.parseColor(IPConstants.getKeySafely("app_tabbar_selected_text_color"));
                        largeTabText.setTextColor(largeTextColor);
                        String defaultFontName = "helveticaneue";
                        largeTabText.setTypeface(FontManager.getInstance(this).getFont(defaultFontName));
                        enableMarquee(largeTabText);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A marquee only scrolls on a single-line, selected, focusable TextView; a repeat limit of -1
     * makes it scroll without end.
     */
    private void enableMarquee(TextView tv) {
        // Apply the settings to enable marquee.
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setSingleLine(true);
        tv.setMarqueeRepeatLimit(-1);
        tv.setSelected(true);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
    }

    /**
     * Returns false when the navigator is missing, otherwise whether the menu holds fewer items
     * than the bar can show.
     */
    private boolean canAddTab() {

        if (navigator == null) {
            return false;
        }
        int currentTabCount = this.navigator.getMenu().size();
        int maxTabCount = this.navigator.getMaxItemCount();
        return currentTabCount < maxTabCount;
    }


    @Override
    protected void onDestroy() {
        // Stops location updates before the tracker service is stopped below.
        if (gps != null) {
            gps.stopUsingGPS();
        }

        // Clears the pending tab target so a later launch does not start on a tab chosen for this
        // instance.
        if(objectStore.contains(TAB_INTENT_TO)) {
            objectStore.remove(TAB_INTENT_TO);
        }

        Intent stopGPSIntent = new Intent(this, GPSTracker.class);
        stopService(stopGPSIntent);

        mTabActivity = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Foreground dispatch has to be disabled before the activity leaves the foreground; it is
        // enabled again in onResume.
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mNfcAdapter != null) {
            // Does nothing on devices where onCreate skipped NFC setup, because mNfcAdapter stays
            // null.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters,
                    mNFCTechLists);
        }
        super.onResume();

        // Runs only after a real pause: pending pushes are shown and the session token is
        // refreshed. Any exception from either call is printed and does not stop the resume.
        if (paused) {
            paused = false;
            try {
                uiservice.showPushFromStack();
                MIAAuthenticationService.getInstance().refreshToken();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Binding triggers onServiceConnected, where a pending push and the startup controller
            // are launched.
            UIService.registerActivity(this);
            Intent uiServiceIntent = new Intent(this, UIService.class);
            bindService(uiServiceIntent, this, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
            // The service is both bound and started, and onStop reverses both by stopping and then
            // unbinding it.
            startService(uiServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        try {
            if (gps != null) {
                // Location gathering is disabled as well as stopped while the activity is not
                // visible.
                gps.setCanGetLocation(false);
                gps.stopUsingGPS();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent uiServiceIntent = new Intent(this, UIService.class);
            stopService(uiServiceIntent);
            unbindService(this);
            UIService.unregisterActivity(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the tab content fill the screen by removing the bottom margin kept free for the bar.
     */
    public void hideTabbar() {
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentParams.setMargins(0, 0, 0, 0);
        tabContent.setLayoutParams(contentParams);
        navigatorContainer.setVisibility(View.GONE);
    }

    public void showTabbar() {
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The margin is 56 density-independent pixels converted to pixels; with density 2.0 it is
        // 112 px.
        contentParams.setMargins(0, 0, 0, (int) (56 * density));
        tabContent.setLayoutParams(contentParams);
        navigatorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the menu position whose id equals the selected item id, or 0 when the navigator is
     * missing or nothing matches.
     */
    public int getTabbarIndex() {
        int currentTab = 0;
        if (this.navigator != null) {
            int menuSize = this.navigator.getMenu().size();
            for (int menuItemIndex = 0; menuItemIndex < menuSize; menuItemIndex++) {
                int menuItemKey = this.navigator.getMenu().getItem(menuItemIndex).getItemId();
                boolean isSelectedTab = menuItemKey == this.navigator.getSelectedItemId();
                if (isSelectedTab) {
                    currentTab = menuItemIndex;
                    break;
                }

            }
        }
        return currentTab;
    }

    /**
     * Returns the static activity field from the base class, not mTabActivity.
     */
    public static TabActivity getActivity() {
        return activity;
    }

    public static AppTabBarActivity getAppTabBarActivity() {
        return mTabActivity;
    }

    private void setBackground() {
        // The color is applied to both the card container and the bar only when the setting
        // exists, so the layout colors remain otherwise.
        if (IPConstants.app_settings.containsKey("app_tabbar_color")) {
            int bgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_tabbar_color"));
            this.navigatorContainer.setBackgroundColor(bgColor);
            this.navigator.setBackgroundColor(bgColor);
        }
    }

    /**
     * Opens the startup controller as a child screen unless the launch intent says a push was
     * opened ("isPushOpened" equal to YES, any case).
     */
    private void startFirstActivity() {
        if (Utils.hasBundleValue(this.getIntent(), "isPushOpened")
                && Utils.getBundleValue(this.getIntent(), "isPushOpened") != null
                && Utils.getBundleValue(this.getIntent(), "isPushOpened").toString().equalsIgnoreCase("YES")) {

        } else {
            try {
                Intent intent = NavigationFactory.getInstance().getIntentByInstance(mContext, this.show_at_startup_instance_id);
                Utils.copyBundleValue("isChild", true, intent);
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this.getActivity(), intent);
                // Cleared after launching so a later service reconnection does not start the same
                // screen again.
                this.show_at_startup_instance_id = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addTabHostListeners() {
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabID) {
            }
        });


        // Both tab host listeners are empty; all tab switching is driven by the navigator listener
        // below.
        this.tabHost.setOnBeforeTabChangedListener(new MIATabHost.OnBeforeTabChangedListener() {
            public void onBeforeTabChanged(int tabIndex) {
            }
        });


        this.navigator.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Maps the item id back to a position through the fixed table of five ids.
                int index = identifierToIndex(item.getItemId());

                Utils.removeStoredData(getApplicationContext());

                Intent nextIntentTo = null;
                if (appIntents != null && appIntents.size() > index) {
                    nextIntentTo = appIntents.get(index);
                }

                // Returning false keeps the previous item selected while login runs; the chosen
                // index is stored for resolveTabIntentTo.
                if (isLoginNeeded(nextIntentTo)) {
                    assignTabIntentTo(index);
                    UIServiceBaseActivity.getUIService().launchLoginActivity(false, false);
                    return false;
                } else {
                    assignLastTabIndex(index);
                }

                // Permissions come from the tab intent's extras; with none, the tab is switched
                // right away, otherwise only when the request callback accepts the result.
                String[] currentPermissions = NavigationFactory.getInstance().getPermissionsFromObject(nextIntentTo);
                if (currentPermissions != null && currentPermissions.length != 0) {
                    try {
                        PermissionManager.getInstance().buildRequest(GenericTabActivity.activity, currentPermissions, new ResponseCallback() {
                            @Override
                            public void onResponseReady(ArrayList<String> allRequired, ArrayList<Permission> granted, ArrayList<Permission> denied) {
                                Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : REQUESTED : " + allRequired.size());
                                Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : GRANTED : " + granted.size());
                                Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : DENIED : " + denied.size());
                                if ((granted.size() > 0 || granted.size() == denied.size() || allRequired.contains(Manifest.permission_group.LOCATION))) {

                                    // setCurrentTabForced is called inside the callback, so the
                                    // switch happens after the request completes; the menu item is
                                    // already selected by then.
                                    tabHost.setCurrentTabForced(index);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    tabHost.setCurrentTabForced(index);
                }

                // Swaps every item's icon, giving the selected icon only to the tapped index, when
                // the setting is YES, compared case-insensitively.
                if (IPConstants.getKeySafely("app_tabbar_ico_are_selected").equalsIgnoreCase("YES")) {
                    BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigator.getChildAt(0);
                    int menuSize = navigator.getMenu().size();
                    for (int menuItem = 0; menuItem < menuSize; menuItem++) {

                        MenuItem item1 = navigator.getMenu().getItem(menuItem);
                        boolean selected = (index == menuItem);
                        item1.setIcon(selected ? selectedIconKeys.get(menuItem) : idleIconKeys.get(menuItem));
                    }
                }
                return true;
            }
        });
    }

    /**
     * Handles NDEF intents delivered by foreground dispatch; each text record whose payload parses
     * as a JSON object becomes one executed action.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Ignores an intent that arrives while an earlier one is still being processed.
        if (onLoad) {
            return;
        }
        onLoad = true;
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            // Process the messages array.
            String text = "";
            String tagId = "";
            for (int i = 0; i < rawMsgs.length; i++) {
                NdefMessage msg = (NdefMessage) rawMsgs[i];
                NdefRecord[] records = msg.getRecords();
                for (int j = 0; j < records.length; j++) {
                    // text is reset per record so a non-text record does not reuse the previous
                    // record's text.
                    text = "";
                    if (records[j].getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(records[j].getType(), NdefRecord.RTD_TEXT)) {
                        tagId = new String(records[j].getId());
                        byte[] payload = records[j].getPayload();
                        // Byte 0 of an NDEF Text payload is a status byte: bit 7 (octal 0200)
                        // selects UTF-16 over UTF-8 and the low six bits (octal 0077) give the
                        // language code length.
                        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
                        int languageCodeLength = payload[0] & 0077;
                        try {
                            // The text starts after the status byte and the language code; with
                            // status byte 0x02, UTF-8 is used and the text starts at offset 3.
                            text = new String(payload, languageCodeLength + 1,
                                    payload.length - languageCodeLength - 1, textEncoding);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (text != null && text.length() > 0) {
                        text = text.trim();
                    }
                    Gson gson = new Gson();
                    HashMap<String, Object> map;
                    try {
                        // Gson returns null for an empty string, so records without text are
                        // skipped by the null check below rather than by the catch.
                        map = gson.fromJson(text, HashMap.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (map == null) {
                        continue;
                    }

                    // Each action gets a repeat rule of type "s" with value "0" under the schedule
                    // key, and an app rule with this app's user_id resource under the app policy
                    // key.
                    TreeMap<String, Object> schedule = new TreeMap<>();
                    TreeMap<String, Object> repeats = new TreeMap<>();
                    repeats.put("type", "s");
                    repeats.put("value", "0");
                    schedule.put("repeat_rule", repeats);

                    TreeMap<String, Object> appPolicy = new TreeMap<>();
                    TreeMap<String, Object> appRule = new TreeMap<>();
                    appRule.put("app_id", this.getResources().getString(R.string.user_id));
                    appPolicy.put("app_rule", appRule);
                    map.put(ActionExecutionPolicy.SCHEDULE_NAME, schedule);
                    map.put(ActionExecutionPolicy.APP_POLICY_NAME, appPolicy);

                    ActionDataManager.executeAction(this, map);
                }
            }
        }
        onLoad = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the saved state bundle non-empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Only the local binder is accepted; the pending push runs first, then the startup controller.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof UIService.LocalUIServiceBinder) {
            this.uiservice = ((UIService.LocalUIServiceBinder) service).getService();
            uiServiceBound = true;
            if (this.pushDetailParams != null) {
                launchPushNotificationActivity();
            }
            if (this.show_at_startup_instance_id != null) {
                startFirstActivity();
            }
        }
    }

    /**
     * Requires a bound uiservice and non-null pushDetailParams; both callers check these first.
     * The params are cleared so the push is not shown twice.
     */
    private void launchPushNotificationActivity() {
        Logger.onChannel(Channel.DEBUG, "# SERVICE IS ALREADY BOUND IN TABBAR ! LAUNCHING PUSH CONTROLLER.");
        String controller = pushDetailParams.get("c");
        UIService.addPushToStack(this, controller, pushDetailParams);
        uiservice.showPushFromStack();
        pushDetailParams = null;
    }


    /**
     * Clearing the flag makes startActivity and startActivityForResult drop intents until the
     * service reconnects.
     */
    public void onServiceDisconnected(ComponentName name) {
        this.uiservice = null;
        uiServiceBound = false;
    }


    /**
     * Every launch is delegated to the UI service; when it is not bound, the intent is dropped
     * without error.
     */
    public synchronized void startActivity(Intent forwardIntent) {
        if (forwardIntent == null) {
            return;
        }
        if (uiServiceBound && this.uiservice != null) {
            this.uiservice.launchActivity(forwardIntent);
        }
    }

    public void startActivityForResult(Intent forwardIntent, int requestCode) {
        if (forwardIntent == null) {
            return;
        }
        if (uiServiceBound && this.uiservice != null) {
            this.uiservice.launchActivityForResult(forwardIntent, requestCode);
        }
    }

    /**
     * Returns true only when the intent's has_login or has_internal_login extra is YES (any case)
     * and the session has no token; a null intent needs no login.
     */
    public boolean isLoginNeeded(Intent nextIntentTo) {
        // Nel caso non ci siano tab da controllare, allora non faccio il controllo.
        if (nextIntentTo == null) {
            return false;
        }

        String hasLogin = "";
        String hasInternalLogin = "";

        Object hasLoginValue = Utils.getBundleValue(nextIntentTo, "has_login");
        Object hasInternalLoginValue = Utils.getBundleValue(nextIntentTo, "has_internal_login");

        if (hasLoginValue != null) {
            hasLogin = hasLoginValue.toString();
        }
        if (hasInternalLoginValue != null) {
            hasInternalLogin = hasInternalLoginValue.toString();
        }

        boolean pageNeedLogin = (hasLogin.equalsIgnoreCase("YES") || hasInternalLogin.equalsIgnoreCase("YES"));
        boolean loginHasToken = MIAAuthenticationService.getInstance().session.hasToken();
        return (pageNeedLogin) && (!loginHasToken);
    }

    public void assignLastTabIndex(int position) {
        objectStore.store(LAST_TAB_INDEX, position);
    }

    /**
     * Stores the tab to open after login; resolveTabIntentTo reads and removes it.
     */
    public void assignTabIntentTo(int position) {
        objectStore.store(TAB_INTENT_TO, position);
    }

    /**
     * Falls back to tab 0 when nothing is stored, and selects that position in both the tab host
     * and the navigator.
     */
    public void resolveTabIntentTo() {
        int position = 0;
        if(objectStore.contains(TAB_INTENT_TO)) {
            position = objectStore.get(TAB_INTENT_TO, Integer.class);
            objectStore.remove(TAB_INTENT_TO);
        }
        if(tabHost != null)
            tabHost.setCurrentTabForced(position);
        if(navigator != null)
            navigator.setSelectedItemId(indexToIdentifier(position));
    }

    public UIService getUiService(){
        return uiservice;
    }

    /**
     * Only positions 0 to 4 have ids; any other position, or a null navigator, gives 0.
     */
    private int indexToIdentifier(int index){
        int key = 0;

        if(navigator == null) {
            return key;
        }
        switch (index){
            case 0 : key = R.id.tabbar_tab_index_0; break;
            case 1 : key = R.id.tabbar_tab_index_1; break;
            case 2 : key = R.id.tabbar_tab_index_2; break;
            case 3 : key = R.id.tabbar_tab_index_3; break;
            case 4 : key = R.id.tabbar_tab_index_4; break;
        }
        return key;
    }
    /**
     * Inverse of indexToIdentifier; unknown ids or a null navigator give -1.
     */
    private int identifierToIndex(int identifier){
        int index = -1;

        if(navigator == null) {
            return index;
        }

        if(identifier == R.id.tabbar_tab_index_0) {
            index = 0;
        } else if(identifier == R.id.tabbar_tab_index_1) {
            index = 1;
        } else if(identifier == R.id.tabbar_tab_index_2) {
            index = 2;
        } else if(identifier == R.id.tabbar_tab_index_3) {
            index = 3;
        } else if(identifier == R.id.tabbar_tab_index_4) {
            index = 4;
        }

        return index;
    }
}
