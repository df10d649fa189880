/*
 * Builds the shared screen frame for the app's activities. It reads its look from string settings
 * fetched through IPConstants.getKeySafely. On creation, setAppView inflates the layout and then,
 * in a fixed order, sets up the root layout, the optional ad, the navigation bar, the system-bar
 * insets, the navigation buttons, the error view, the tab strip and the background, and finally
 * resolves the title. The helpers that follow change the nav bar's text or logo, open the map
 * screen with the current extras, and build a map marker's info view. They read the header that
 * setMainNavigationBar stores, so they work only after setAppView has run with a real header
 * container.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.model.Marker;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

/**
 * Starting point for an Activity routine.
 */

public abstract class ZenteTixActivity extends BaseAppActivity {
    /**
     * Settings key naming the tutorial's JSON configuration. It is filled from the "tutorial_key"
     * extra in setMainNavigationBar and stays empty when that extra is missing.
     */
    private String tutorial_json_name;

    /**
     * The whole frame is built here, right after the superclass has set up, so subclasses can use
     * the header and layouts from their own onCreate once super.onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAppView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity's simple class name from UIService's level stack, so the stack
        // only holds activities that are still alive.
        UIService.removeActivityToLevelStack(getClass().getSimpleName());
    }

    /**
     * Looks up the tab strip container by the tabId field, hides it, and puts a fresh
     * DynamicTabView inside, so the tabs can be shown later without inflating anything again.
     */
    public void setBreadCrumb() {
        tabIndicatorLayout = (LinearLayout) findViewById(tabId);
        tabIndicatorLayout.setVisibility(View.GONE);
        dynamicTab = new DynamicTabView(getActivity());
        tabIndicatorLayout.addView(dynamicTab);
    }

    public void setErrorView() {
        // The error view starts hidden, and tvRetry keeps a handle to its retry button for later
        // wiring.
        offlineBody = findViewById(R.id.eView);
        offlineBody.setVisibility(View.GONE);
        tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);

    }

    public void setContentView() {
        // Inflates the layout that getResId(0) chooses. This has to run before any findViewById in
        // setAppView, because every lookup after it reads this layout.
        setContentView(getResId(0));
        setLeftMenu();
    }

    /**
     * Shows an ad only when the intent carries an "adMap" extra and the first two flags that
     * getAdBooleans derives from it are both true. Any failure, including a bad cast of the extra,
     * is printed and leaves the screen without an ad.
     */
    public void setMovFox() {
        if (Utils.hasBundleValue(getIntent(), "adMap")) {
            try {
                adMap = (HashMap) getIntent().getSerializableExtra("adMap");
                adBools = getAdBooleans(adMap);
                if (adBools[0] && adBools[1]) {
                    setAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCommonParams() {
        mRootLayout = (RelativeLayout) findViewById(R.id.parent_layout);
    }

    /**
     * Loads the "main_bg" image into the background view and crops it to fill. If loading throws,
     * the error is only printed and the screen stays without a background image.
     */
    public void setAppBackground() {
        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);
        try {
            bgContainer.loadImage(IPConstants.getKeySafely("main_bg"), true, null);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The order matters. The layout has to exist before the lookups, and the header has to be
     * inflated by setMainNavigationBar before setupNavbarInsets and the title code use it.
     */
    public void setAppView() {
        setContentView();
        setCommonParams();
        setMovFox();

        setMainNavigationBar(headerId);
        setupNavbarInsets();
        setNavigationButtons();
        setErrorView();
        setBreadCrumb();
        setAppBackground();

        String appTitle = "";
        String staticTitle = "";
        try {
            // The "title_key" extra names a setting, and that setting's value is normalised and
            // then looked up as a string resource name. If the resource is missing, getIdentifier
            // returns 0 and getString throws, so the catch below leaves appTitle holding the raw
            // setting value.
            Object obj = Utils.getBundleValue(getActivity().getIntent(), "title_key");
            String oKey = null;
            if (obj != null) {
                oKey = obj.toString();
                appTitle = IPConstants.getKeySafely(oKey);

            } else {
                appTitle = "";
            }
            // resolve the localized title from the string resources
            Resources res = getContext().getResources();
            Resources app_res = getContext().getApplicationContext().getResources();
            int resID = app_res.getIdentifier(StringUtils.normalizeForLocalization(appTitle), "string", getContext().getPackageName());
            appTitle = res.getString(resID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the literal "title_internal" extra when neither the setting nor the
        // resource gave a non-empty title. For example, with no "title_key" and an extra of
        // "News", the title becomes "News".
        if (appTitle == null || appTitle.equalsIgnoreCase("")) {
            Object staticTitleObj = Utils.getBundleValue(getIntent(), "title_internal");
            if (staticTitleObj != null) {
                staticTitle = staticTitleObj.toString();
            } else {
                staticTitle = "";
            }
            appTitle = staticTitle;
        }

        // This is parsed before the null-header return below, even though only ableNavText uses
        // it.
        int navBarIconsColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));


        //set navigation title
        if (header == null) return;
        // The logo takes the title's place only when "app_navbar_uses_logo" is present and is not
        // "NO" in any letter case. A missing key or "no" shows the text title instead.
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") != 0) {
            disableNavText();
        } else {
            ableNavText(appTitle, navBarIconsColor);
        }

    }


    /**
     * Hides the header and pulls the content up to the top. setupNavbarInsets's listener also
     * writes this top margin, so the value from whichever of the two runs last is the one that
     * stays.
     */
    public void disableNavbar() {
        if (headerContainer != null) headerContainer.setVisibility(View.GONE);
        if (mRootLayout != null) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mRootLayout.getLayoutParams();
            layoutParams.topMargin = 0;
            mRootLayout.setLayoutParams(layoutParams);

        }
    }

    /**
     * Swaps the logo for the text title and styles it from settings. It needs header to be set.
     */
    public void ableNavText(String title, int color) {
        TextView tv_navtext = (TextView) header.findViewById(R.id.text_center);
        ImageView logo_container = (ImageView) header.findViewById(R.id.logo_container);
        logo_container.setVisibility(View.GONE);
        tv_navtext.setVisibility(View.VISIBLE);
        tv_navtext.setText(title);

        String fontName = IPConstants.getKeySafely("app_std_navbar_title_font");
        // A null setting turns into an empty font name, which is then passed to FontManager.
        String androidFontName = fontName != null ? fontName.toString() : "";
        Typeface fontForPage = FontManager.getInstance(mContext).getFont(androidFontName);
        tv_navtext.setTypeface(fontForPage);


        String sizeNavTitle = IPConstants.getKeySafely("app_std_navbar_title_font_size");
        float sp;
        try {
            // Parses the size in sp. A non-numeric or null setting throws, and the size falls back
            // to 16. For example, "18" gives 18sp and "large" gives 16sp.
            sp = Float.parseFloat(sizeNavTitle);
        } catch (Exception e) {
            e.printStackTrace();
            sp = 16;
        }
        tv_navtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);

        tv_navtext.setTextColor(color);


        Logger.onChannel(Channel.DEBUG, "navigation title : " + title);
    }

    /**
     * Same swap as ableNavText, but it keeps the current typeface and size and only sets the text
     * and the colour passed in.
     */
    public void ableNavTextColor(String title, int color) {
        TextView tv_navtext = (TextView) header.findViewById(R.id.text_center);
        ImageView logo_container = (ImageView) header.findViewById(R.id.logo_container);
        logo_container.setVisibility(View.GONE);
        tv_navtext.setVisibility(View.VISIBLE);
        tv_navtext.setText(title);
        tv_navtext.setTextColor(color);

        Logger.onChannel(Channel.DEBUG, "navigation title : " + title);
    }

    /**
     * Same as the two-argument form, but also applies the given typeface and skips every settings
     * lookup.
     */
    public void ableNavTextColor(String title, int color, Typeface font) {
        TextView tv_navtext = (TextView) header.findViewById(R.id.text_center);
        ImageView logo_container = (ImageView) header.findViewById(R.id.logo_container);
        logo_container.setVisibility(View.GONE);
        tv_navtext.setVisibility(View.VISIBLE);
        tv_navtext.setText(title);
        tv_navtext.setTypeface(font);
        tv_navtext.setTextColor(color);

        Logger.onChannel(Channel.DEBUG, "navigation title : " + title);
    }

    /**
     * Shows the text title without touching its font, size or colour, so the earlier styling stays
     * in place.
     */
    public void ableNavText(String title) {
        TextView tv_navtext = (TextView) header.findViewById(R.id.text_center);
        ImageView logo_container = (ImageView) header.findViewById(R.id.logo_container);
        logo_container.setVisibility(View.GONE);
        tv_navtext.setVisibility(View.VISIBLE);
        tv_navtext.setText(title);
        Logger.onChannel(Channel.DEBUG, "# navigation title : " + title);
    }

    public TextView getNavBarTextView() {
        return (TextView) header.findViewById(R.id.text_center);
    }

    public ImageView getNavBarImageView() {
        return (ImageView) header.findViewById(R.id.logo_container);
    }

    /**
     * Shows the logo and removes the text from the layout. Whatever image the logo view holds is
     * left as it is.
     */
    public void disableNavText() {

        TextView tv_navtext = (TextView) header.findViewById(R.id.text_center);
        ImageView logo_container = (ImageView) header.findViewById(R.id.logo_container);
        logo_container.setVisibility(View.VISIBLE);

        tv_navtext.setVisibility(View.GONE);
    }

    /**
     * A container id of -1 means this screen has no navigation bar. In that case header stays null
     * and every nav-text helper that reads it cannot be used.
     */
    public void setMainNavigationBar(int container) {

        if (container == -1) {
            return;
        }

        try {

            // Adds positioning rules to the shared params field so that a view using it sits
            // between the header container and the ad area.
            params.addRule(RelativeLayout.BELOW, container);
            params.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

            headerContainer = (LinearLayout) findViewById(container);
            headerContainer.setVisibility(View.VISIBLE);
            // The navbar is inflated without attaching it, so its layout params come from
            // headerContainer, and then it is added explicitly.
            header = LayoutInflater.from(this).inflate(R.layout.main_navbar,
                    headerContainer, false);
            header.setBackgroundColor(Color.TRANSPARENT);

            headerContainer.addView(header);
            headerContainer.setBackgroundColor(Color.TRANSPARENT);

            String navBackgroundColor = IPConstants.getKeySafely("app_navbar_color");
            int parsedColor = ColorParser.parseColor(navBackgroundColor);

            // A configured background image wins over the background colour. The colour is used
            // only when BitmapLoader returns no drawable.
            Drawable d = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_navbar_image_bg"), getActivity());
            if (d != null)
                header.setBackgroundDrawable(d);
            else
                header.setBackgroundColor(parsedColor);

            // The icon colour is kept in tintColor for the buttons, and the tutorial icon below
            // uses it too.
            tintColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

            mappa = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
            mappa.setVisibility(View.GONE);

            logoContainer = (ImageView) headerContainer.findViewById(R.id.logo_container);

            Bitmap bmp;
            try {
                bmp = NavBarUtils.getBitmapFromKey("app_logo", getContext());
                // A null bitmap is turned into an exception so that both a missing logo and a
                // failed load end up clearing the logo view.
                if (bmp == null) throw new Exception();
                logoContainer.setImageBitmap(bmp);
            } catch (Exception e) {
                logoContainer.setImageBitmap(null);
            }

            String sepColorString = IPConstants.getKeySafely("app_std_android_menu_separator_color");
            sepColor = ColorParser.parseColor(sepColorString);

            spinner = (AwesomeTextView) headerContainer.findViewById(R.id.tvspinner_filter);
            spinner.setVisibility(View.GONE);

            tutorial = (AwesomeTextView) headerContainer.findViewById(R.id.tutorialButton);
            tutorial.setIconColor(tintColor);

            // The listener reads tutorial_json_name at click time, so it sends the value assigned
            // below, not the one current now. It names the setting that holds the tutorial's
            // JSON, which goes on as controller_args.
            tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(mContext, TutorialActivity.class);
                    in.putExtra("JSON_CONF_NAME", tutorial_json_name);
                    in.putExtra("controller_args", IPConstants.getKeySafely(tutorial_json_name));
                    startActivity(in);
                }
            });


            // Reset before each read so a rebuilt header does not keep an older key. The button is
            // only made visible here when the key is non-empty, and otherwise keeps its visibility
            // from the layout.
            tutorial_json_name = "";
            if ((getIntent() != null) && (getIntent().getExtras() != null)) {
                if (getIntent().getExtras().containsKey("tutorial_key")) {
                    tutorial_json_name = getIntent().getExtras().getString("tutorial_key");
                }
            }
            if (tutorial_json_name != null && tutorial_json_name.length() > 0) {
                setTutorialButtonVisibility(true);
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the map screen, but only when there is a network connection; otherwise it records
     * haveNet as false and shows the offline toast. The GPSTracker is created once and reused on
     * later clicks.
     */
    public void onMapClicked(String lat, String lng) {
        if (haveNetConnection()) {
            haveNet = true;
            try {
                if (gps == null) {
                    gps = new GPSTracker(getActivity());
                }

                Intent i = new Intent(this, LocationsOnMapActivity.class);
                // SINGLE_TOP together with CLEAR_TOP reuses a map screen already in the task and
                // clears the activities above it, instead of stacking a second copy.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle intentExtras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
                // Forwards every extra of this screen except "isTab" and "has_login", compared
                // without regard to case, so the map opens with the same context but is not
                // treated as a tab or login screen.
                for (String k : intentExtras.keySet()) {
                    if (intentExtras.containsKey(k) && (!k.equalsIgnoreCase("isTab")) && (!k.equalsIgnoreCase("has_login"))) {
                        Object oValue = intentExtras.get(k);
                        Utils.copyBundleValue(k, oValue, i);
                    }
                }

                // Coordinates are passed on only when they look real. For example, "45.46" is
                // copied, while "", "0", "0.0" and "0.00" are skipped, so the map screen does not
                // get a zero position.
                if (lat != null && lat.length() > 0 && !lat.equalsIgnoreCase("0") && !lat.equalsIgnoreCase("0.0") && !lat.equalsIgnoreCase("0.00")) {
                    Utils.copyBundleValue("lat", lat, i);
                }
                if (lng != null && lng.length() > 0 && !lng.equalsIgnoreCase("0") && !lng.equalsIgnoreCase("0.0") && !lng.equalsIgnoreCase("0.00")) {
                    Utils.copyBundleValue("lng", lng, i);
                }
                Utils.copyBundleValue("isChild", true, i);

                // These three arguments were already copied in the loop. Copying them again writes
                // their toString form over the earlier values.
                Object controllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                Object contextArgs = Utils.getBundleValue(getActivity().getIntent(), "context_args");
                Object legacyArgs = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
                if (controllerArgs != null)
                    Utils.copyBundleValue("controller_args", controllerArgs.toString(), i);
                if (contextArgs != null)
                    Utils.copyBundleValue("context_args", contextArgs.toString(), i);
                if (legacyArgs != null)
                    Utils.copyBundleValue("legacy_args", legacyArgs.toString(), i);

                // The launch goes through NavigationFactory so that any needed permission requests
                // come before the activity starts.
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, i);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            haveNet = false;
            showOfflineToast3();
        }

    }

    /**
     * Only the tutorial button's visibility changes here. It needs setMainNavigationBar to have
     * assigned tutorial first.
     */
    public void setTutorialButtonVisibility(boolean v) {
        if (v) {
            tutorial.setVisibility(View.VISIBLE);
        } else {
            tutorial.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a two-element array holding the view and the marker. When the address is empty, or
     * when anything in the build throws, the view passed in comes back unchanged, because slot 0
     * is replaced only after the whole layout is built.
     */
    public Object[] inflateMarkerView(String address, String title, View v, Marker markerShowed) {
        Object[] o = new Object[2];
        o[0] = v;
        o[1] = markerShowed;
        try {

            if (Utils.isNotEmpty(address)) {

                View currentPlaceView = null;
                currentPlaceView = mLayoutInflater.inflate(R.layout.info_current_location, null);
                TextView markerIcon = (TextView) currentPlaceView.findViewById(R.id.ivAddress);
                markerIcon.setVisibility(View.VISIBLE);
                TextView currentPlaceTitle = (TextView) currentPlaceView.findViewById(R.id.currentPlaceTitle);

                if (Utils.isNotEmpty(title)) {
                    currentPlaceTitle.setVisibility(View.VISIBLE);
                    // The title is shown in upper case. For example, "main office" is displayed as
                    // "MAIN OFFICE".
                    String ptitle = title != null ? title.toUpperCase() : "";
                    currentPlaceTitle.setText(ptitle);


                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        String action_table_title_size = IPConstants.getKeySafely("app_std_title_table_size");
                        // A size setting that is not numeric makes Float.valueOf throw, which ends
                        // the whole build and returns the original view.
                        float actionTableTitleSize = Float.valueOf(action_table_title_size);
                        currentPlaceTitle.setTextSize(actionTableTitleSize);
                    }


                    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                        String navBackgroundColor = IPConstants.getKeySafely("app_std_title_table_color");
                        int parsedColor = ColorParser.parseColor(navBackgroundColor);
                        currentPlaceTitle.setTextColor(parsedColor);
                    }

                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
                        String fontName = IPConstants.getKeySafely("app_std_title_table_font_android");
                        Typeface fontForPage = FontManager.getInstance(mContext).getFont(fontName);
                        currentPlaceTitle.setTypeface(fontForPage);
                    }
                } else {
                    currentPlaceTitle.setVisibility(View.GONE);
                }


                TextView locationAddress = (TextView) currentPlaceView.findViewById(R.id.currentLocaionAddress);
                if (Utils.isNotEmpty(address)) {
                    locationAddress.setVisibility(View.VISIBLE);
                    locationAddress.setText(address);

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
                        String app_std_subtitle_table_size = IPConstants.getKeySafely("app_std_subtitle_table_size");
                        float subtitleTableSize = Float.valueOf(app_std_subtitle_table_size);
                        locationAddress.setTextSize(subtitleTableSize);
                    }


                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
                        String navBackgroundColor = IPConstants.getKeySafely("app_std_subtitle_table_color");
                        int parsedColor = ColorParser.parseColor(navBackgroundColor);
                        locationAddress.setTextColor(parsedColor);
                    }

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
                        String fontName = IPConstants.getKeySafely("app_std_subtitle_table_font_android");

                        Typeface fontForPage = FontManager.getInstance(mContext).getFont(fontName);
                        locationAddress.setTypeface(fontForPage);
                    }
                } else {
                    locationAddress.setVisibility(View.GONE);
                }

                TextView disclosure_icon = (TextView) currentPlaceView.findViewById(R.id.disclosure_icon);
                disclosure_icon.setVisibility(View.VISIBLE);
                // Without the icon font, the disclosure arrow is hidden and the marker icon keeps
                // whatever text the layout gives it.
                if (webFont != null) {
                    markerIcon.setTypeface(webFont);
                    disclosure_icon.setTypeface(webFont);

                    markerIcon.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));
                    disclosure_icon.setTextColor(getApplicationContext().getResources().getColor(R.color.grey));

                    // setTextSize with no unit counts in sp, so both icons are 20sp.
                    markerIcon.setTextSize(20);
                    disclosure_icon.setTextSize(20);

                    markerIcon.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants
                            .getKeySafely("icon_marker_location"))));
                    disclosure_icon.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants
                            .getKeySafely("icon_disclosure1"))));
                } else {
                    disclosure_icon.setVisibility(View.GONE);
                }

                o[0] = currentPlaceView;
                o[1] = markerShowed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * The device's last known position {lat, lng}; two zeros without one.
     */
    public double[] getGPS() {
        return com.zentetix.miacore.utils.LocationUtils.getGPS(this);
    }

    /**
     * Sizes the header and content around the system bars each time the drawer layout receives
     * window insets. If the drawer layout is missing, nothing here applies.
     */
    private void setupNavbarInsets() {
        try {
            final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

            if (drawerLayout != null) {
                ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        
                        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        CardView header_wrapper = findViewById(R.id.header_wrapper);
                        RelativeLayout parentLayout = findViewById(R.id.parent_layout);
                        
                        if (header_wrapper != null && headerContainer != null && parentLayout != null) {
                            
                            header_wrapper.setCardBackgroundColor(ContextCompat.getColor(ZenteTixActivity.this, R.color.zentetix_color_primary_dark));
                            
                            // Add padding to headerContainer for status bar
                            headerContainer.setPadding(
                                headerContainer.getPaddingLeft(),
                                systemBars.top,
                                headerContainer.getPaddingRight(),
                                headerContainer.getPaddingBottom()
                            );
                            
                            // Adjust header_wrapper height
                            int navbarHeight = (int) (55 * getResources().getDisplayMetrics().density);
                            RelativeLayout.LayoutParams wrapperParams = (RelativeLayout.LayoutParams) header_wrapper.getLayoutParams();
                            wrapperParams.height = navbarHeight + systemBars.top;
                            header_wrapper.setLayoutParams(wrapperParams);
                            
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentLayout.getLayoutParams();
                            params.topMargin = navbarHeight + systemBars.top;
                            parentLayout.setLayoutParams(params);
                            
                            // Bottom padding equal to the navigation bar inset keeps the bottom of
                            // the content clear of the system navigation area.
                            parentLayout.setPadding(
                                    parentLayout.getPaddingLeft(),
                                    parentLayout.getPaddingTop(),
                                    parentLayout.getPaddingRight(),
                                    systemBars.bottom
                            );
                        }
                        
                        // The insets are returned unconsumed, so the drawer's children still
                        // receive them.
                        return insets;
                    }
                });

                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting the request makes insets dispatch once the view is attached, so
                        // the listener runs even if the first dispatch happened before it was set.
                        ViewCompat.requestApplyInsets(drawerLayout);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
