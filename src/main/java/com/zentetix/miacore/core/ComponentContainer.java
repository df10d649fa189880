/*
 * Hosts one component fragment inside a drawer layout whose left drawer holds a side menu, and
 * routes menu choices, back presses and navbar buttons. onCreate either sends a restored instance
 * back to the splash screen or builds the layout. onResume adds the base fragment once and
 * refreshes the menu on every call. A menu choice is stored in the instance_id, activity_name,
 * position and intent fields by onSectionSelected, the drawer is closed, and the drawer listener's
 * onDrawerClosed then calls onMenuClosed, which reads those fields to navigate and clears them
 * afterwards.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.WindowInsetsHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Implements the menu listener so the menu container built in getMenuView, which receives this
 * activity as its listener, can report selections and close requests back here.
 */
public class ComponentContainer extends UIServiceBaseActivity implements MIABaseMenuSlidingContainer.OnMenuListener {
    private InputMethodManager inputManager;
    private FragmentManager fragmentManager;
    private MIABaseContainer mIABaseContainer;
    private JSONObject configuration;
    /**
     * Built lazily on the first drawer slide with the trigger event "releaseTouch".
     */
    private MessageModel releaseTouchMessage;
    private DrawerLayout menu_drawer;
    /**
     * Shared by two flows: it holds the pending menu target between onSectionSelected and
     * onMenuClosed, and it is also overwritten with the current instance id by addBaseComponent
     * and getMenuView.
     */
    private String instance_id = null;
    private View menuView;
    private LinearLayout leftDrawerContainer;
    private String activity_name = null;
    /**
     * -1 means no pending selection; onMenuClosed resets it to -1 after navigating.
     */
    private int position = -1;
    /**
     * Intent of the pending menu selection; onMenuClosed requires it to be non-null to run its
     * second branch and sets it back to null afterwards.
     */
    private Intent intent = null;
    /**
     * Created once by getMenuView and reused afterwards, so the starting menu position is read
     * only on first creation.
     */
    private MIABaseMenuSlidingContainer menuContainer = null;



    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Registers this activity in UIService's level stack before any other setup.
        UIService.addActivityToLevelStack(this);

        // The marker key is written only by onSaveInstanceState, so its presence means the system
        // recreated this activity; it is not rebuilt in place but restarted from the splash
        // screen.
        if(savedInstanceState != null && savedInstanceState.containsKey("onInstanceSaved")){
            savedInstanceState.remove("onInstanceSaved");
            // Resets the stored menu position to 0, so the next menu built through getMenuView
            // starts at the first entry.
            AppPreference.getInstance(this).putInt("menu_last_pos", 0);
            try{
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                if(fragments != null) {
                    for (Fragment fragment : fragments) {
                        if (fragment != null) {
                            // Each leftover fragment is removed in its own transaction so the
                            // restored fragments are not shown again.
                            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }
                }
                mIABaseContainer = null;
                configuration = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Starts the splash activity through the permission-aware launcher, then finishes this
            // instance.
            Intent intent = new Intent(this, AppSplashActivity.class);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this,intent);
            finish();
        }else{
            try {
                if (getActionBar() != null) {
                    getActionBar().hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Edge-to-edge setup runs before setContentView; setupNavbarInsets has to come after
            // it because it looks up the navbar view by id.
            WindowInsetsHelper.setupEdgeToEdge(this);
            this.fragmentManager = getSupportFragmentManager();
            this.inputManager= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            setContentView(R.layout.mia_component_container_layout);

            setupNavbarInsets();
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
        // addBaseComponent creates the fragment only when none exists yet, while updateUI rebuilds
        // or restyles the menu on every resume.
        addBaseComponent();
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Marker checked by onCreate to detect recreation from saved state.
        outState.putString("onInstanceSaved", "onInstanceSaved");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results go to the hosted fragment container first, then to the superclass.
        if(mIABaseContainer != null){
            mIABaseContainer.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back press through onBackButton's panel, drawer and back-stack checks.
        onBackButton();
    }

    /**
     * Stores the section selected in the left menu and closes the menu; the navigation itself
     * happens in {@link #onMenuClosed()} once the drawer has closed.
     *
     * @param instance_id
     * Instance identifier of the selected section
     * @param activity_name
     * Activity name of the selected section
     * @param position
     * Index of the selected section in the left menu
     * @param intent
     * Intent describing the selected section
     */
    @Override
    public  void  onSectionSelected(String instance_id, String activity_name, int position, Intent intent) {
        this.instance_id = instance_id;
        this.activity_name = activity_name;
        this.position = position;
        this.intent = intent;
        // Only non-negative positions are persisted; getMenuView reads this value back as the
        // menu's starting position.
        if(position >= 0){
            AppPreference.getInstance(this).putInt("menu_last_pos", position);
        }
        // No navigation happens here; closing the drawer fires onDrawerClosed, which calls
        // onMenuClosed.
        onCloseMenu();
    }

    /**
     * Closes the left drawer.
     */
    @Override
    public void onCloseMenu() {
        menu_drawer.closeDrawer(Gravity.LEFT);
    }

    /**
     * Opens the section stored by {@link #onSectionSelected(String, String, int, Intent)}.
     */
    @Override
    public void onMenuClosed() {
        // Boxed value passed to the bundle helpers for the "isChild" and "isNotChild" flags.
        Boolean isTrue = true;
        // Case 1: when activity_name is "cc_instance_id", the stored instance id alone picks the
        // target; a fresh intent for that instance is started as a child. Only instance_id and
        // activity_name are cleared here, not position or intent.
        if (instance_id != null && activity_name != null && activity_name.equalsIgnoreCase("cc_instance_id")) {
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(this, instance_id);
            Utils.copyBundleValue("isChild", isTrue, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
            this.instance_id = null;
            this.activity_name = null;
        } else if (activity_name != null && this.intent != null) {

            Intent i = this.intent;
            // Targets that are not child containers are launched with no history entry.
            if (!NavigationHelper.isChildContainer(i)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }

            // Copies the selected section's extras into this activity's own intent, so every later
            // getInstanceId or getConfiguration call on getIntent(), including in addBaseComponent
            // on the next resume, reads the selected section.
            Utils.copyBundleValues(Utils.getBundleValues(i), getIntent());

            String instance_id = ConfigurationUtils.getInstanceId(getIntent());
            this.instance_id = instance_id;
            JSONObject configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
            this.configuration = configuration;

            // legacy_args is copied into both the target intent and this activity's intent so that
            // either path sees it.
            if (configuration.has("legacy_args")) {
                JSONObject jsonArgs = configuration.optJSONObject("legacy_args");
                Utils.copyBundleValue("legacy_args", jsonArgs, i);
                Utils.copyBundleValue("legacy_args", jsonArgs, getIntent());
            }

            // cargamos controlador para mostrar (Componentecontainer :P :D)
            if (!configuration.has("push_type") && (activity_name.equalsIgnoreCase("componentcontainer") || activity_name.equalsIgnoreCase("miacomponentcontainer"))){
                mIABaseContainer = MIABaseContainer.newInstance();
                this.instance_id = ConfigurationUtils.getInstanceId(getIntent());

                // Every key and value of the controller row for the instance is copied into the
                // intent extras before the configuration is read again, so the new configuration
                // includes them.
                Map<String, String> controller = SQLiteHelper.getInstance(this).getControllerByInstanceId(this.instance_id);
                for (Map.Entry<String, String> entry : controller.entrySet()) {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), getIntent());
                }

                final JSONObject conf = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
                this.configuration = conf;
                mIABaseContainer.setConfiguration(conf);
                // The fragment's instance id comes from the selected intent, not from this
                // activity's intent.
                String instanceId = Utils.getBundleValue(i, "instance_id").toString();
                mIABaseContainer.setInstanceId(instanceId);

                // Here intent is the pending-selection field; when that section needs login, the
                // login screen opens instead and the fragment is not replaced.
                if (uiservice.isLoginNeeded(intent)) {
                    Intent intentLogin = NavigationFactory.getInstance().getLoginIntent(getApplicationContext());
                    if (intentLogin != null) {
                        intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         if (!NavigationHelper.isChildContainer(i)) {
                            intentLogin.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                      }

                        // Stores the locked menu index, instance and activity name on the login
                        // intent for use after login.
                        Utils.copyBundleValue("login_locked_index", position, intentLogin);
                        Utils.copyBundleValue("login_locked_instance", this.instance_id, intentLogin);
                        Utils.copyBundleValue("login_locked_activity", this.activity_name, intentLogin);
                        // Marks the login screen as not a child container: "isChild" is removed
                        // and "isNotChild" is set.
                        Utils.removeBundleValue(intentLogin, "isChild");
                        Utils.copyBundleValue("isNotChild", isTrue, intentLogin);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intentLogin);
                    }
                } else {
                    NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(this, R.id.fragmentContainer, mIABaseContainer);
                }
            } else {

                // Same login handling as above, for targets that are opened outside this activity.
                if (uiservice.isLoginNeeded(intent)) { //SI PIDE LOGIN NEEDED, ABRO EL LOGIN, PERO DEBERIA VOLVER A ESTA POSICION
                    Intent intentLogin = NavigationFactory.getInstance().getLoginIntent(getApplicationContext());
                    if (intentLogin != null) {
                    intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (!NavigationHelper.isChildContainer(i)) {
                        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }

                    Utils.copyBundleValue("login_locked_index", position, intentLogin);
                    Utils.copyBundleValue("login_locked_instance", this.instance_id, intentLogin);
                    Utils.copyBundleValue("login_locked_activity", this.activity_name, intentLogin);
                    Utils.removeBundleValue(intentLogin, "isChild");
                    Utils.copyBundleValue("isNotChild", isTrue, intentLogin);

                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intentLogin);
                    }

                } else { // CUALQUIER OTRO CASO, LO MANDO A PUSHEAR
                    // Any other target starts as its own activity with no history entry, whether
                    // it is a child container or not.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, i);
                }

            }

            // Clears the pending selection; instance_id keeps the current section's id read above.
            this.activity_name = null;
            this.position = -1;
            this.intent = null;

        }

    }


    /**
     * Refreshes the left menu and locks the menu navigation on the overridden login screen
     * when login is required at startup.
     */
    public void updateUI() {

        setLeftMenu();

        // Menu navigation is locked only when login is required at startup and the current
        // instance is the configured login instance.
        String reqLogin = IPConstants.getKeySafely("app_std_require_login_at_startup");
        String overrideId = null;
        // overrideId stays null when the key is empty, and equalsIgnoreCase(null) returns false,
        // so an empty key never locks the menu.
        if (!IPConstants.getKeySafely("app_std_override_legacy_login_instance_id").isEmpty()) {
            overrideId = IPConstants.getKeySafely("app_std_override_legacy_login_instance_id");
        }

        if (this.instance_id != null && this.instance_id.equalsIgnoreCase(overrideId) && reqLogin != null && reqLogin.equalsIgnoreCase("yes")) {
            disableMenuNavigation();
        }

        if(menuContainer != null){
            menuContainer.styleView();
        }

    }

    /**
     * Sets up the drawer and adds the left menu view when menu navigation applies.
     */
    private void setLeftMenu() {
        // Filled lazily because onCreate skips this setup on the restore path.
        if(this.fragmentManager == null){
            this.fragmentManager = getSupportFragmentManager();
        }
        // The drawer is looked up and given its listener only once; a failure is only logged, and
        // the block below runs only when a drawer was found.
        if (menu_drawer == null) {
            try {
                menu_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                menu_drawer.addDrawerListener(drawerListener);
                // Returns false, so touches on the drawer are not consumed and reach the usual
                // handling.
                menu_drawer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (menu_drawer != null) {
            if(leftDrawerContainer == null){
                leftDrawerContainer = (LinearLayout) findViewById(R.id.left_drawer);
            }

            if (leftDrawerContainer != null) {
                // The top inset padding and status bar background are applied to the side menu on
                // every call.
                WindowInsetsHelper.applyTopInsetPaddingWithStatusBarBackground(leftDrawerContainer, this, "ComponentContainer-SideMenu");
            }

            if (menuView == null) {
                // The menu is built only once: with no menu navigation, or inside a child
                // container, the drawer is locked closed and left empty.
                if (!NavigationHelper.isMenuNavigation() || NavigationHelper.isChildContainer(this)) {
                    menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    leftDrawerContainer.removeAllViews();
                    menuView = this.getMenuView();
                    leftDrawerContainer.addView(menuView);
                }
            } else {
                // After the menu exists, later calls only restyle its login views.
                if(menuContainer != null){
                    menuContainer.styleLoginViews();
                }
            }

        }
    }

    private void disableMenuNavigation() {
        menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        LinearLayout navbarLeft = (LinearLayout) findViewById(R.id.navbar_container_left);
        // INVISIBLE hides the left navbar button but keeps its layout space.
        navbarLeft.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the base Component in the Fragment container and hides the Tab Bar
     * when the configuration asks for it.
     */
    private void addBaseComponent() {
        // Both values are read again from the intent on every resume, which overwrites any pending
        // instance_id.
        instance_id = ConfigurationUtils.getInstanceId(getIntent());
        configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());

        // The fragment is created only once; onMenuClosed's in-place branch assigns
        // mIABaseContainer itself, so this block does not replace it again.
        if (mIABaseContainer == null) {
            mIABaseContainer = MIABaseContainer.newInstance();
            mIABaseContainer.setConfiguration(configuration);
            mIABaseContainer.setInstanceId(instance_id);
            ContextManager contextManager = new ContextManager();
            // The fragment gets a context manager filled with the context values carried by this
            // activity's intent.
            contextManager.addAll(ConfigurationUtils.getContext(this.getIntent()));
            mIABaseContainer.setContextManager(contextManager);

            NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(this,R.id.fragmentContainer, mIABaseContainer);
            // The tab bar check runs only when the fragment is first created here.
            handleTabbarVisibility(configuration);
        }
    }

    private View getMenuView() {
        instance_id = ConfigurationUtils.getInstanceId(getIntent());
        configuration = ConfigurationUtils.getConfiguration(getIntent(), getBaseContext());
        // The menu is built from all controllers and opens at the last stored position, which
        // defaults to the value saved by onSectionSelected or reset to 0 by onCreate.
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = NavigationFactory.getInstance().getControllers(this);
        int menu_last_pos = AppPreference.getInstance(this).getInt("menu_last_pos");

        if(menuContainer == null){
           menuContainer = MIAMenuContainerFactory.getContent(controllers, this, this, menu_last_pos);
        }

        // A new view is created on each call, while the container behind it is reused.
        return menuContainer.createView();
    }


    private void releaseTouchOnChildren(MIABaseContainer baseContainer){
        // Intentionally does nothing.
    }


    private void handleTabbarVisibility(JSONObject configuration1){
        // The tab bar is hidden only when tab bar navigation is on, a tab bar activity exists, and
        // hides_tabbar equals 1; for example a value of 0 leaves it as it is. This method never
        // shows the tab bar again.
        if(NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null){
            if(configuration1.opt("hides_tabbar") != null &&
                    configuration1.optInt("hides_tabbar") == 1){
                AppTabBarActivity.getAppTabBarActivity().hideTabbar();
            }
        }
    }

    private void onCloseButton(){
        // Marks this activity's intent with "isClosed" set to true before finishing.
        getIntent().putExtra("isClosed", true);
        finish();
    }

    /**
     * Standard response to the back button in the smartphone
     */
    private void onBackButton() {
        // Only the presence of "backDisabled" matters; any value turns off back handling.
        if (!(Utils.hasBundleValue(getIntent(), "backDisabled"))) {

            // When "closePreviousActivityOnBackPressed" is "true", case-insensitive, the activity
            // under login is finished as well.
            if (Utils.hasBundleValue(getIntent(), "closePreviousActivityOnBackPressed")
                    && Utils.getBundleValue(getIntent(), "closePreviousActivityOnBackPressed")
                    .toString().equalsIgnoreCase("true")) {
                if (UIService.getActivityUnderLogin() != null) {
                    UIService.getActivityUnderLogin().finish();
                }
            }

            // Back handling follows this order: an open share panel, then an open cart panel, then
            // an open drawer, then the fragment back stack, then finishing the activity.
            if (this.sharePanel != null && this.sharePanel.isOpened()) {
                this.sharePanel.close();
            } else if (this.cartPanel != null && this.cartPanel.isOpened()) {
                this.cartPanel.close();
            } else {
                // When a panel is neither opened nor closed, for example mid-animation, a back
                // press does nothing.
                if ((this.sharePanel == null || this.sharePanel.isClosed()) && (this.cartPanel == null || this.cartPanel.isClosed())) {

                    if (!menu_drawer.isDrawerOpen(Gravity.LEFT)) {
                        // With an empty back stack the activity finishes; otherwise one entry is
                        // popped at once.
                        if (this.fragmentManager.getBackStackEntryCount() == 0) {
                            finish();
                        }
                        else {
                            this.fragmentManager.popBackStackImmediate();
                        }
                    } else {
                        this.onCloseMenu();
                    }

                }

            }
        }
    }

    public void onLeftButtonClickListener(NavBarAction action){
        // Back and close actions are handled here; every other action opens the left drawer.
        switch(action){
            case LEFT_BUTTON_ACTION_BACK:
                this.onBackButton();
                break;
            case LEFT_BUTTON_ACTION_CLOSE:
                this.onCloseButton();
                break;
            default:
               menu_drawer.openDrawer(Gravity.LEFT);
                break;
        }
    }

    /**
     * Keeps the menu present when the drawer opens, hides the keyboard, and turns a drawer close
     * into navigation.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // The release message is built once on the first slide; the call below is to a method
            // with an empty body.
            if(releaseTouchMessage == null){
                releaseTouchMessage = new MessageModel();
                releaseTouchMessage.setTrigger_event("releaseTouch");
            }
            releaseTouchOnChildren(mIABaseContainer);
        }

        @Override
        public void onDrawerOpened(View view) {
            // If the drawer is still empty when opened, the menu is built with the same rules as
            // setLeftMenu.
            if(leftDrawerContainer.getChildAt(0) == null){
                fragmentManager  = getSupportFragmentManager();
                if (menuView == null) {
                    if (!NavigationHelper.isMenuNavigation() || NavigationHelper.isChildContainer(ComponentContainer.this)) {
                        menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        leftDrawerContainer.removeAllViews();
                        menuView = getMenuView();

                        leftDrawerContainer.addView(menuView);
                    }
                } else if(menuContainer != null){
                    menuContainer.styleLoginViews();
                }
            }

            // Hides the soft keyboard using the focused view's window token, so it does not stay
            // open over the menu.
            final View v = getCurrentFocus();
            if( v != null ) {
                if(inputManager == null) {
                    inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                }
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Every close, whether user-driven or from onSectionSelected, reaches onMenuClosed,
            // which navigates only if a selection is pending.
            onMenuClosed();
        }
    };


    public void setResizeableOnKeyboardEnter(boolean enabled){
        if (enabled){
            // Resize shrinks the window for the keyboard; pan shifts the content instead.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void setupNavbarInsets() {
        // The navbar card gets top inset padding only if the layout contains it.
        CardView navbar = findViewById(R.id.appbar_layout);
        if (navbar != null) {
            WindowInsetsHelper.applyTopInsetPadding(navbar, "ComponentContainer");
        }
    }


}
