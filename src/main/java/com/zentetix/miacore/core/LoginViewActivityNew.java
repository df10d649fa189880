/*
 * Runs a login screen whose form and buttons are built in code inside a layout, styled from a JSON
 * style setting and shown or hidden by configuration flags. Email and password login goes through
 * the authentication service singleton, and its listener either navigates on or shows an alert.
 * Facebook login first loads the profile and stores it, then posts to a user-exists endpoint
 * through UserExistTask. That reply code chooses between opening the Facebook registration screen,
 * running FbLoginAuthTask, or showing an alert. Every successful path ends in startActivity, which
 * returns to a stored activity class or finishes. The fields profile, bundle and waitingForResult
 * carry state between these callbacks, and onDestroy cancels the three task fields.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.OnLoginListener;
import com.zentetix.miacore.services.authentication.UserInfo;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents the main Login view.
 * 
 * @see ZenteTixActivity
 */
@SuppressWarnings("deprecation")
public class LoginViewActivityNew extends ZenteTixActivity {
    /**
     * Decoding map returned by getErrorMaps, or null when the lookup fails. On a failed password
     * login, LoginAuthTask searches every nested object in it for the server's error code.
     */
    private JSONObject errorMaps;

    /**
     * Request codes for the screens this activity starts for a result; onActivityResult chooses
     * its branch from them. The Facebook registration code is also replayed from onResume when a
     * stored result code is found in ObjectStore.
     */
    public static final int LINKCARD_CODE = 71, REGISTRATION_CODE = 72, FACEBOOK_REGISTRATION_ACTIVITY_CODE = 97;

    private LoginAuthTask authTask;

    /**
     * Replaced in handleExistedUserResult after cancelling any previous instance, so at most one
     * Facebook login request is tracked at a time; onDestroy cancels it.
     */
    private FbLoginAuthTask fbAuthTask;

    /**
     * Replaced in the profile callback after cancelling the previous instance; onDestroy cancels
     * it so its onPostExecute does not run on a destroyed activity.
     */
    private UserExistTask userExistTask;

    /**
     * Starts as an empty object and is replaced in onCreate only if the style setting parses as
     * JSON. When it stays empty, every optString lookup in onCreateContentView returns an empty
     * string.
     */
    private JSONObject tcpos_ui_style = new JSONObject();

    /**
     * View returned by the base class setContentView overload; used to find the inner container
     * and the background image, and to supply the window token that hideSoftKeyboard needs.
     */
    private View view;

    private ImageView backgroundImage;

    private TextView recoverPassword;

    private TextView termsAndConditions;

    private TextView registration;

    private TextView login;

    private TextView facebookLogin;

    private TextView linkACard;

    private LinearLayout editContainer;

    private EditText emailEditText;

    private EditText passwordEditText;

    private ImageView navBarImage;

    private TextView navBarTitle;

    private LinearLayout inner;

    /**
     * Set when the profile request completes and reset to null when it fails. The 407 branch of
     * handleExistedUserResult reads its email and id to build the Facebook login request, so that
     * branch depends on a completed profile fetch.
     */
    private Profile profile = null;

    private boolean backDisabled = false;

    /**
     * Filled with the Facebook token and profile fields when the profile arrives, then attached
     * under UserData.KEY_PROFILE to the Facebook registration intent in handleExistedUserResult.
     */
    private Bundle bundle = new Bundle();

    /**
     * Set to true just before a screen is started for a result. onActivityResult acts only while
     * it is true and clears it first, so a result that arrives when no request is pending is
     * ignored.
     */
    private boolean waitingForResult = false;

    /**
     * The isChild value is removed before super.onCreate when the intent carries backDisabled or
     * isNotChild, so the base setup runs without it. Fields are then bound in a fixed order,
     * because onCreateContentView dereferences inner, backgroundImage, navBarTitle and
     * navBarImage.
     */
    public void onCreate(Bundle savedInstanceState) {

        // remove false child value
        if (Utils.hasBundleValue(this.getIntent(), "backDisabled") || Utils.hasBundleValue(this.getIntent(), "isNotChild")) {
            Utils.removeBundleValue(this.getIntent(), "isChild");
        }

        super.onCreate(savedInstanceState);

        // errors map
        errorMaps = this.getErrorMaps();

        try {
            // getKeySafely may return something that is not JSON; the exception is printed and
            // swallowed, which leaves tcpos_ui_style as the empty object.
            tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The base class inflates the layout into the given container and returns the root, from
        // which the child views below are looked up.
        view = this.setContentView(R.layout.login_view_activity_new, R.id.container);
        inner = (LinearLayout) view.findViewById(R.id.inner);
        backgroundImage = (ImageView) view.findViewById(R.id.background_image);

        navBarTitle = this.getNavBarTextView();
        navBarImage = this.getNavBarImageView();

        // Must run after the four view fields above are assigned; it also hides the progress
        // dialog as its last step.
        this.onCreateContentView();

        boolean forceHideBackButton = false;

        // Back and menu buttons are hidden only when the startup-login key exists, is non-null and
        // equals "yes" in any case. For example "YES" hides them, while "no" or a missing key
        // takes the forceBackButton path.
        if (!IPConstants.app_settings.containsKey("app_std_require_login_at_startup")
                || IPConstants.getKeySafely("app_std_require_login_at_startup") == null) {
            forceHideBackButton = false;

        } else if (IPConstants.getKeySafely("app_std_require_login_at_startup").compareToIgnoreCase("yes") == 0) {
            forceHideBackButton = true;
        }

        if (forceHideBackButton) {
            // Either button may still be null here, so each is checked before its visibility is
            // changed.
            if (mBackButton != null) mBackButton.setVisibility(View.GONE);
            if (mMenuButton != null) mMenuButton.setVisibility(View.GONE);
        } else { // forceHideBackButton is false
            this.forceBackButton();
        }

        // the view was not opened as a child, so force the menu button.
        if (NavigationHelper.isMenuNavigation() && (Utils.hasBundleValue(this.getIntent(), "backDisabled") || Utils.hasBundleValue(this.getIntent(), "isNotChild"))) {
            // remove false child value
            Utils.removeBundleValue(this.getIntent(), "isChild");

            // The following block runs after the back-button decision above and overrides it for
            // menu navigation: the left button gets the menu action, the back button is hidden and
            // the menu button is shown.
            this.setNavigationButtons("f036", NavBarAction.LEFT_BUTTON_ACTION_MENU);

            // force corrections for intents receiving non-child assumptions.
            if (mBackButton == null) {
                // The base class may not have bound the buttons yet, so they are looked up in the
                // header container; they stay null if the header has no such ids.
                mBackButton = (CustomNavButton) this.headerContainer.findViewById(R.id.btn_back);
            }

            if (mBackButton != null) {
                mBackButton.setVisibility(View.GONE);
            }

            if (mMenuButton == null) {
                mMenuButton = (CustomNavButton) this.headerContainer.findViewById(R.id.btn_menu);
            }

            if (mMenuButton != null) {
                mMenuButton.setVisibility(View.VISIBLE);
                mMenuButton.setIcon("f036");
                // The icon colour is read from the navbar icons colour setting, so the menu button
                // matches the rest of the navigation bar.
                mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
                mMenuButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawer opens from the left edge, matching the left placement of the
                        // menu button.
                        menu_drawer.openDrawer(Gravity.LEFT);
                    }
                });
            }
        }

    }

    /**
     * Builds the whole form in code and appends it to inner in this order: a white container
     * holding email, a 1dp separator and password, then the login, recover-password, Facebook,
     * terms, registration and link-card buttons. Each optional button is created and then hidden
     * with GONE when its flag equals "NO" in any case, so the order of children never changes.
     */
    @SuppressWarnings("static-access")
    public void onCreateContentView() {
        int largeMargin, smallMargin, tinyMargin;

        // Pixel sizes taken from dimension resources. Vertical padding on fields and buttons is
        // large plus tiny margin, for example 16 + 4 = 20 px when those are the resolved values.
        largeMargin = this.getResources().getDimensionPixelOffset(R.dimen.default_margin);

        smallMargin = this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small);

        tinyMargin = this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny);

        /*
         * Sets the header as text or the logo
         */
        String tcpos_login_use_logo = IPConstants.getKeySafely("tcpos_login_use_logo");
        // The header shows the home logo when the login-logo flag is "YES", otherwise the navbar
        // logo when that flag is "YES", and otherwise the upper-cased login text. Exactly one of
        // image and title is left visible.
        if (tcpos_login_use_logo != null && tcpos_login_use_logo.equalsIgnoreCase("YES")) {
            this.setNavbarLogo("app_logo_home");
            navBarImage.setVisibility(View.VISIBLE);
            navBarTitle.setVisibility(View.GONE);
        } else {
            // change logo in function of style (if necessary)
            String app_navbar_uses_logo = IPConstants.getKeySafely("app_navbar_uses_logo");
            if (app_navbar_uses_logo != null && app_navbar_uses_logo.equalsIgnoreCase("YES")) {
                this.setNavbarLogo("app_logo");
                navBarImage.setVisibility(View.VISIBLE);
                navBarTitle.setVisibility(View.GONE);
            } else {
                navBarTitle.setText(this.getResources().getString(R.string.login_btn_text).toUpperCase());
                navBarImage.setVisibility(View.GONE);
                navBarTitle.setVisibility(View.VISIBLE);
            }
        }

        /*
         * Sets the background of the view
         */

        Drawable backgroundDrawable = null;
        try {
            final String custom_login_bg = IPConstants.getKeySafely("app_custom_login_bg");
            // The custom login background is tried first and main_bg only when that returns null.
            // Any exception leaves the drawable null, and passing null below clears the image.
            backgroundDrawable = BitmapLoader.getImage(custom_login_bg, this.getActivity());
            if (backgroundDrawable == null) {
                backgroundDrawable = BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), this.getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        backgroundImage
                .setImageDrawable(backgroundDrawable);
        /**
         * Variables for the onCreate container
         */
        LinearLayout.LayoutParams containerParams;

        editContainer = new LinearLayout(this);
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = largeMargin;
        containerParams.leftMargin = largeMargin;
        containerParams.rightMargin = largeMargin;
        editContainer.setLayoutParams(containerParams);
        editContainer.setOrientation(LinearLayout.VERTICAL);
        // The arguments follow the order shown for the login button: normal colour, pressed
        // colour, border colour, border width, corner radius and margin. Here that gives a white
        // fill with no border, corner radius 1 and no margin.
        editContainer.setBackgroundDrawable(Utils.getCustomDrawable(this, Color.WHITE, Color.WHITE,
                Color.WHITE, 0.0f, 1.0f, 0.0f));
        inner.addView(editContainer);

        LinearLayout.LayoutParams emailEditParams;

        emailEditText = new EditText(this);
        emailEditParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        emailEditParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        emailEditText.setLayoutParams(emailEditParams);
        emailEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        emailEditText.setBackgroundColor(Color.TRANSPARENT);
        emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emailEditText.setMaxLines(1);
        emailEditText.setSingleLine(true);
        // NEXT on the email field moves focus to the password field, which uses DONE to close the
        // keyboard.
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setHint(this.getResources().getString(R.string.email_hint));
        emailEditText.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
        emailEditText.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
        emailEditText.setPadding(largeMargin, largeMargin + tinyMargin, largeMargin, largeMargin + tinyMargin);
        emailEditText.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));
        editContainer.addView(emailEditText);

        View separator = new View(this);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().density)); // 1dp
        separator.setLayoutParams(separatorParams);
        // Opaque light grey line drawn between the two inputs inside the white container.
        separator.setBackgroundColor(0xFFEFEFEF);
        editContainer.addView(separator);

        LinearLayout.LayoutParams passwordEditParams;

        passwordEditText = new EditText(this);
        passwordEditParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordEditParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        passwordEditText.setLayoutParams(passwordEditParams);
        passwordEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        passwordEditText.setBackgroundColor(Color.TRANSPARENT);
        passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        passwordEditText.setMaxLines(1);
        passwordEditText.setSingleLine(true);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setHint(this.getResources().getString(R.string.password_hint));
        passwordEditText.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
        passwordEditText.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
        passwordEditText.setPadding(largeMargin, largeMargin + tinyMargin, largeMargin, largeMargin + tinyMargin);
        passwordEditText.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));
        editContainer.addView(passwordEditText);

        /*
         * Login Button
         */
        LinearLayout.LayoutParams loginParams;

        login = new TextView(this);
        loginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        loginParams.gravity = Gravity.CENTER;
        loginParams.leftMargin = largeMargin;
        loginParams.rightMargin = largeMargin;
        loginParams.topMargin = largeMargin;
        login.setLayoutParams(loginParams);
        login.setGravity(Gravity.CENTER);
        login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        login.setMaxLines(1);
        login.setSingleLine(true);
        login.setText(this.getResources().getString(R.string.login_btn_text).toUpperCase());
        login.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // The colours fall back to transparent when the style value cannot be parsed. Each number
        // is parsed only when the style string is non-empty and otherwise becomes 0, so a present
        // value must be a float string such as "2.5".
        login.setBackgroundDrawable(Utils.getCustomDrawable(this, ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), Color.TRANSPARENT),
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), Color.TRANSPARENT),
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), Color.TRANSPARENT),
                (tcpos_ui_style.optString("buttons_border_width") != null && !tcpos_ui_style.optString("buttons_border_width").equalsIgnoreCase(""))
                        ? Float.parseFloat(tcpos_ui_style.optString("buttons_border_width")) : 0.0f,
                (tcpos_ui_style.optString("buttons_corner_radius") != null && !tcpos_ui_style.optString("buttons_corner_radius").equalsIgnoreCase(""))
                        ? Float.parseFloat(tcpos_ui_style.optString("buttons_corner_radius")) : 0.0f,
                (tcpos_ui_style.optString("buttons_margin") != null && !tcpos_ui_style.optString("buttons_margin").equalsIgnoreCase(""))
                        ? Float.parseFloat(tcpos_ui_style.optString("buttons_margin")) : 0.0f));
        login.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        login.setPadding(largeMargin, largeMargin + tinyMargin, largeMargin, largeMargin + tinyMargin);
        // The same listener is called programmatically from onActivityResult after registration or
        // link-card screens fill the fields.
        login.setOnClickListener(loginClickListener);
        inner.addView(login);

        /*
         * Recover Password Button
         */
        LinearLayout.LayoutParams recoverPasswordParams;

        recoverPassword = new TextView(this);
        recoverPasswordParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        recoverPasswordParams.gravity = Gravity.CENTER;
        recoverPasswordParams.leftMargin = largeMargin;
        recoverPasswordParams.rightMargin = largeMargin;
        recoverPasswordParams.topMargin = largeMargin;
        recoverPassword.setLayoutParams(recoverPasswordParams);
        recoverPassword.setGravity(Gravity.CENTER);
        recoverPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        recoverPassword.setMaxLines(2);
        recoverPassword.setSingleLine(false);
        recoverPassword.setText(R.string.recover_password);
        recoverPassword.setTextColor(Color.BLACK);
        recoverPassword.setBackgroundColor(Color.TRANSPARENT);
        recoverPassword.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
        recoverPassword.setPadding(0, largeMargin + tinyMargin, 0, largeMargin + tinyMargin);
        recoverPassword.setOnClickListener(recoverPasswordClickListener);
        inner.addView(recoverPassword);
        // Recover password stays visible for any flag value other than "NO", compared without
        // case.
        if (IPConstants.getKeySafely("has_tcpos_recover_password").equalsIgnoreCase("NO")) {

            recoverPassword.setVisibility(View.GONE);
        }

        /*
         * Facebook Button
         */

        LinearLayout.LayoutParams facebookLoginParams;

        facebookLogin = new TextView(this);
        facebookLoginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        facebookLoginParams.gravity = Gravity.CENTER;
        facebookLoginParams.leftMargin = largeMargin;
        facebookLoginParams.rightMargin = largeMargin;
        facebookLoginParams.topMargin = largeMargin;
        facebookLogin.setLayoutParams(facebookLoginParams);
        facebookLogin.setGravity(Gravity.CENTER);
        facebookLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        facebookLogin.setMaxLines(1);
        facebookLogin.setSingleLine(true);
        facebookLogin.setText(this.getResources().getString(R.string.lg_connect_facebook).toUpperCase());
        facebookLogin.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // Fixed Facebook-blue normal and pressed colours with no border; only the text colour and
        // font come from the style JSON.
        facebookLogin.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xFF3B5998, 0xFF2B4988, Color.TRANSPARENT, 0.0f, 1.0f, 0.0f));
        facebookLogin.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        facebookLogin.setPadding(largeMargin, largeMargin + tinyMargin, largeMargin, largeMargin + tinyMargin);
        facebookLogin.setOnClickListener(facebookLoginClickListener);
        inner.addView(facebookLogin);

        if (IPConstants.getKeySafely("has_tcpos_facebook_login").equalsIgnoreCase("NO")) {

            facebookLogin.setVisibility(View.GONE);
        }

        /*
         * Terms and Conditions Button
         */

        LinearLayout.LayoutParams termsAndConditionsParams;

        termsAndConditions = new TextView(this);
        termsAndConditionsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        termsAndConditionsParams.gravity = Gravity.CENTER;
        termsAndConditionsParams.leftMargin = largeMargin;
        termsAndConditionsParams.rightMargin = largeMargin;
        termsAndConditionsParams.topMargin = largeMargin;
        termsAndConditions.setLayoutParams(termsAndConditionsParams);
        termsAndConditions.setGravity(Gravity.CENTER);
        termsAndConditions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        termsAndConditions.setMaxLines(2);
        termsAndConditions.setSingleLine(false);
        termsAndConditions.setText(R.string.read_terms_and_conditions);
        termsAndConditions.setTextColor(Color.BLACK);
        termsAndConditions.setBackgroundColor(Color.TRANSPARENT);
        termsAndConditions.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
        termsAndConditions.setPadding(0, largeMargin + tinyMargin, 0, largeMargin + tinyMargin);
        termsAndConditions.setOnClickListener(termsAndConditionsClickListener);
        inner.addView(termsAndConditions);

        if (IPConstants.getKeySafely("has_tcpos_terms_and_conditions").equalsIgnoreCase("NO")) {

            termsAndConditions.setVisibility(View.GONE);
        }

        /*
         * Registration button
         */

        LinearLayout.LayoutParams registrationParams;

        registration = new TextView(this);
        registrationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        registrationParams.gravity = Gravity.CENTER;
        registrationParams.leftMargin = largeMargin;
        registrationParams.rightMargin = largeMargin;
        registrationParams.topMargin = largeMargin;
        registration.setLayoutParams(registrationParams);
        registration.setGravity(Gravity.CENTER);
        registration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        registration.setMaxLines(1);
        registration.setSingleLine(true);
        registration.setText(this.getResources().getString(R.string.registration).toUpperCase());
        registration.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // Registration and link-card share fixed dark normal and pressed colours rather than the
        // styled button colours.
        registration.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xFF333333, 0xFF222222, Color.TRANSPARENT, 0.0f, 1.0f, 0.0f));
        registration.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        registration.setPadding(largeMargin, largeMargin + tinyMargin, largeMargin, largeMargin + tinyMargin);
        registration.setOnClickListener(registrationClickListener);
        inner.addView(registration);

        if (IPConstants.getKeySafely("has_tcpos_registration").equalsIgnoreCase("NO")) {

            registration.setVisibility(View.GONE);
        }

        /*
         * Link-A-Card Button
         */

        LinearLayout.LayoutParams linkACardParams;

        linkACard = new TextView(this);
        linkACardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linkACardParams.gravity = Gravity.CENTER;
        linkACardParams.leftMargin = largeMargin;
        linkACardParams.rightMargin = largeMargin;
        linkACardParams.topMargin = largeMargin;
        linkACard.setLayoutParams(linkACardParams);
        linkACard.setGravity(Gravity.CENTER);
        linkACard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linkACard.setMaxLines(1);
        linkACard.setSingleLine(true);
        linkACard.setText(this.getResources().getString(R.string.link_a_card).toUpperCase());
        linkACard.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        linkACard.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xFF333333, 0xFF222222, Color.TRANSPARENT, 0.0f, 1.0f, 0.0f));
        linkACard.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        linkACard.setPadding(largeMargin, largeMargin + tinyMargin, largeMargin, largeMargin + tinyMargin);
        linkACard.setOnClickListener(linkACardClickListener);
        inner.addView(linkACard);

        if (IPConstants.getKeySafely("has_tcpos_link_card").equalsIgnoreCase("NO")) {

            linkACard.setVisibility(View.GONE);
        }

        // Dismisses any progress dialog left from earlier setup, so the form is usable once built.
        this.hideProgressDialog();
    }

    /**
     * Hides the keyboard and shows progress, then builds the request map, validates the inputs and
     * calls the authentication service. Every early return hides the progress dialog again. Only
     * appid, usr and pwd are read back from the map into UserInfo; country code and device token
     * are fetched again for it.
     */
    private OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED LOGIN BUTTON");
            hideSoftKeyboard();
            showProgressDialogWithArgs(LoginViewActivityNew.this
                    .getResources().getString(R.string.data_sending_text),
                    LoginViewActivityNew.this
                    .getResources()
                    .getString(R.string.login_progress_text));
            // v is the clicked view, or the login button when onActivityResult calls this listener
            // directly.
            if (v != null) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("usr", Md5Encoder.encode(emailEditText.getText().toString().toLowerCase().trim()));
                data.put("pwd", Md5Encoder.encode(passwordEditText.getText().toString()));
                data.put("appid", getResources().getString(R.string.user_id));
                data.put("dtoken", Utils.getDeviceToken(mContext));
                // The language part of the current locale, for example "it" for an Italian locale.
                data.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                // Location is added only when a GPS helper exists; each value is turned into a
                // string by concatenating it with "".
                if (gps != null) {
                    data.put("last_access_lat", gps.getLatitude() + "");
                    data.put("last_access_lng", gps.getLongitude() + "");
                }

                // An existing session token is forwarded so the server can relate the new login to
                // it.
                if (SessionProvider.haveLoginToken(LoginViewActivityNew.this)) {
                    data.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                }

                try {
                    String email = emailEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    email = email.toLowerCase().trim();
                    password = password.toLowerCase().trim();
                    // The checks run on lower-cased, trimmed copies. A length of 0 or 1 is
                    // rejected, so " a " counts as too short, and each failure shows its own alert
                    // text.
                    if (email.length() <= 1) {
                        showAlertWithText(getResources().getString(R.string.email_hint));
                        hideProgressDialog();
                        return;
                    }
                    if (!EmailUtils.isValidAddress(email)) {
                        showAlertWithText(getResources().getString(R.string.email_field_error));
                        hideProgressDialog();
                        return;
                    }

                    if (password.length() <= 1) {
                        showAlertWithText(getResources().getString(R.string.password_hint));
                        hideProgressDialog();
                        return;
                    }
                    // Without a connection the service is not called and the Wi-Fi alert is shown
                    // instead.
                    if (haveNetConnection()) {

                        MIAAuthenticationService service = MIAAuthenticationService.getInstance();
                        UserInfo userInfo = new UserInfo.Builder().setAppId(data.get("appid")).setLogin(data.get("usr")).setPassword(data.get("pwd")).setCountryCode(LocaleUtils.getInstance().getLocale(getContext()).getLanguage()).setDeviceToken(Utils.getDeviceToken(getContext())).build();
                        // The listener is registered before login is called so it is in place when
                        // the result is delivered.
                        MIAAuthenticationService.getInstance().addOnLoginListener(new OnLoginListener() {

                            @Override
                            public void onLoggedIn(Object data) {
                                // A successful login leaves this screen through the shared
                                // post-login navigation.
                                startActivity();
                            }

                            @Override
                            public void onError(Object error) {
                                hideProgressDialog();
                                // A Map error supplies its "message" entry; any other error, or a
                                // missing entry, falls back to the generic login failure text. The
                                // alert has no title.
                                Object message = error instanceof Map ? ((Map) error).get("message") : null;
                                accessDeniedAlert(null, message != null ? message.toString() : getString(R.string.login_failure_text));
                            }
                        });
                        service.login(userInfo);
                    } else {
                        hideProgressDialog();
                        showAlertBoxForWIFI();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Leaves the login view when a session exists on restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Uses the current session map; more than one entry is taken to mean a user is logged in,
        // and the screen is left. A map with one or zero entries keeps the login screen.
        final HashMap<String, String> user = SessionProvider.sessionManager(this.getActivity());

        if (user != null && user.size() > 1) {
            Logger.onChannel(Channel.DEBUG, "# Printing Def From onRestart()");
            HashMapUtils.printStringMap(user);
            startActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The typed email is saved into preferences whenever the activity stops, if both the
        // preference object and the field exist.
        if (mAppPreference != null && emailEditText != null) {
            mAppPreference.putString("user_email", emailEditText.getText()
                    .toString());
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ObjectStore keeps values across activity instances; here it holds the return class and
        // any pending Facebook registration result.
        ObjectStore store = new ObjectStore(this.getContext());
        String showLoginAtStartup = IPConstants.getKeySafely("app_std_require_login_at_startup");
        // True only when the startup-login setting equals "yes" in any case.
        boolean forceLogin = showLoginAtStartup.equalsIgnoreCase("yes");
        
        // get current UserToken. This will be used to detect if a user is currently logged in
        String tokenStored = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);

        // Login intent is by-passing some user code. Look for a returning
        // activity.
        if (forceLogin && (tokenStored == null || tokenStored.length() == 0) && !store.contains("storedNavigationClassForPostLogin")) {

            // Records the current navigation activity as the post-login target only when login is
            // forced, no token is stored and nothing is stored yet, so the first recorded target
            // is kept. startActivity reads it and then removes it.
            String className = NavigationHelper.getNavActivity().getName().toString();
            
            // backup the currently running activity
            store.store("storedNavigationClassForPostLogin", className);
        }

        // Resolve facebook intent
        if (store.contains("FacebookRegistrationActivityResultCode")) {
            // A Facebook registration result left in the store is read and removed before being
            // replayed, so it is handled once. It only takes effect if waitingForResult is still
            // true.
            int code = store.get("FacebookRegistrationActivityResultCode", Integer.class);
            store.remove("FacebookRegistrationActivityResultCode");
            onActivityResult(FACEBOOK_REGISTRATION_ACTIVITY_CODE, code, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * Return Label back for Children Activities if parent exists
     */
    @Override
    public Activity getActivity() {

        // Returns the parent activity only when the intent has fromParent equal to "yes" in any
        // case, the activity field is set and it has a parent. Otherwise it returns the activity
        // field, or this when the field is null.
        if (getIntent() != null && activity != null && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")
                && activity.getParent() != null) {
            return activity.getParent();
        } else {
            if (activity != null) {
                return activity;
            } else {
                return this;
            }
        }

    }

    private OnClickListener recoverPasswordClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED RECOVER PASSWORD BUTTON");
            // The target screen comes from the configured instance id and is flagged as a child;
            // it is started without a result.
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_password_recover"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this, intent);
        }
    };

    private OnClickListener facebookLoginClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED FACEBOOKLOGIN BUTTON");
            showProgressDialogWithArgs(LoginViewActivityNew.this.getResources().getString(R.string.data_sending_text), LoginViewActivityNew.this.getResources().getString(R.string.login_progress_text));
            // Logs out of any earlier Facebook session first, so every click starts a new login;
            // the outcome arrives at mOnLoginListener.
            SimpleFacebook.getInstance().logout(null);
            SimpleFacebook.getInstance().login(mOnLoginListener);
        }
    };

    private OnClickListener termsAndConditionsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED TERMS AND CONDITIONS BUTTON");
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_terms_and_conditions"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this, intent);
        }
    };

    private OnClickListener registrationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED REGISTRATION BUTTON");

            if (haveNetConnection()) {
                try {
                    Intent intent;
                    // When the is_form_registration string is "true", the form screen with
                    // instance id "777" is opened without waiting for a result. Otherwise the
                    // configured registration screen is opened for REGISTRATION_CODE, and its
                    // result can fill the form and log in.
                    if (LoginViewActivityNew.this.getResources().getString(R.string.is_form_registration).equalsIgnoreCase("true")) {
                        String classId = "777";
                        intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this.mContext, classId);
                        // The form intent can be null when the instance is not found; nothing is
                        // started then.
                        if (intent != null) NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this.getActivity(), intent);
                    } else {
                        // Set before the launch so that onActivityResult accepts the returning
                        // result.
                        waitingForResult = true;
                        intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_registration"));
                        Utils.copyBundleValue("isChild", true, intent);
                        NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this, intent, REGISTRATION_CODE);
                    }
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            } else {
                showAlertBoxForWIFI();
            }
        }
    };

    private OnClickListener linkACardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED LINK-A-CARD BUTTON");
            // The link-card result goes through the same branch as registration: returned usr and
            // pwd are placed in the fields and submitted.
            waitingForResult = true;
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_link_card"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this, intent, LINKCARD_CODE);
        }
    };

    public void onBackPressed() {
        // Back is ignored whenever the intent carries backDisabled, whatever its value.
        if (Utils.hasBundleValue(this
                .getIntent(), "backDisabled")) {
            return; // disabled
        }

        super.onBackPressed();

    }

    @Override
    public void onDestroy() {

        // Each running task is cancelled with interruption; a cancelled AsyncTask does not deliver
        // onPostExecute, so no result handling runs on the destroyed activity.
        if (authTask != null) {
            authTask.cancel(true);
        }

        if (fbAuthTask != null) {
            fbAuthTask.cancel(true);
        }

        if (userExistTask != null) {
            userExistTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.onChannel(Channel.DEBUG, "# LOGINVIEWACTIVITYNEW ONACTIVITY RESULT : REQ="+requestCode+", RES="+resultCode);
        ObjectStore store = new ObjectStore(this);
        // Clears any stored Facebook result so onResume does not replay one that has been handled
        // here.
        store.remove("FacebookRegistrationActivityResultCode");

        // Results that arrive while nothing is pending are dropped; the flag is cleared before
        // handling so a failure inside cannot leave it set.
        if (waitingForResult) {
            waitingForResult = false;

            try {
                // A successful registration or link-card result that carries both usr and pwd
                // fills the fields and runs the login click. A successful Facebook registration
                // goes straight to post-login navigation, and every other combination does
                // nothing.
                if (resultCode == RESULT_OK && (requestCode == LINKCARD_CODE || requestCode == REGISTRATION_CODE)) {
                    // data is null when the result is replayed from onResume, but that replay uses
                    // the Facebook code, which never reaches this line.
                    HashMap<String, Object> intentData = Utils.getBundleValues(data);
                    if (intentData.containsKey("usr") && intentData.containsKey("pwd")) {
                        Object usr = intentData.get("usr");
                        Object pwd = intentData.get("pwd");
                        if (usr != null && pwd != null) {
                            emailEditText.setText(usr.toString());
                            passwordEditText.setText(pwd.toString());
                            loginClickListener.onClick(login);
                        }
                    }
                } else if (resultCode == RESULT_OK && requestCode == FACEBOOK_REGISTRATION_ACTIVITY_CODE) {
                    startActivity();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Facebook
     * * * *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     */
    private com.sromku.simple.fb.listeners.OnLoginListener mOnLoginListener = new com.sromku.simple.fb.listeners.OnLoginListener() {

        // Called after Facebook login succeeds. It asks for the listed profile fields plus a 500
        // by 500 square picture, and the profile listener below carries the flow on to the
        // user-exists request.
        @Override
        public void onLogin(String accessToken, List<Permission> accepted, List<Permission> declined) {
            Logger.onChannel(Channel.DEBUG, "# login.onLogin");

            // logged in, fetch the profile details

            PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
            pictureAttributes.setHeight(500);
            pictureAttributes.setWidth(500);
            pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);
            Profile.Properties properties = new Profile.Properties.Builder().add("id").add("name").add("email").add("gender").add("languages").add("first_name").add("middle_name").add("last_name").add("locale").add("location").add("birthday")

            .add("picture", pictureAttributes)

            .build();

            SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {

                @Override
                public void onThinking() {
                    super.onThinking();
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onThinking");
                }

                @Override
                public void onException(Throwable throwable) {
                    super.onException(throwable);
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onException");

                    // The profile is cleared on failure, so a later 407 reply cannot use a stale
                    // profile from an earlier attempt.
                    profile = null;
                    hideProgressDialog();
                    unKnownError(343);
                }

                @Override
                public void onFail(String reason) {
                    super.onFail(reason);
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onFail : " + reason);
                    profile = null;
                    hideProgressDialog();
                    unKnownError(343);
                }

                @Override
                public void onComplete(Profile profile) {
                    // Stores the profile, fills the registration bundle, saves user data and
                    // preferences, then posts the hashed email to the user-exists endpoint. Its
                    // reply is routed through handleExistedUserResult.
                    super.onComplete(profile);

                    Logger.onChannel(Channel.DEBUG, "# getProfile.onComplete : " + profile.toString());

                    // The callback parameter shadows the field, so the field is set explicitly;
                    // the later email checks read the parameter, which is the same object.
                    LoginViewActivityNew.this.profile = profile;

                    // we got the profile successfully. print it..
                    Logger.onChannel(Channel.DEBUG, "# id              : " + LoginViewActivityNew.this.profile.getId());
                    Logger.onChannel(Channel.DEBUG, "# name            : " + LoginViewActivityNew.this.profile.getName());
                    Logger.onChannel(Channel.DEBUG, "# email           : " + LoginViewActivityNew.this.profile.getEmail());
                    Logger.onChannel(Channel.DEBUG, "# gender          : " + LoginViewActivityNew.this.profile.getGender());
                    Logger.onChannel(Channel.DEBUG, "# language        : " + (LoginViewActivityNew.this.profile.getLanguages() != null ? LoginViewActivityNew.this.profile.getLanguages().toString() : "null"));
                    Logger.onChannel(Channel.DEBUG, "# first name      : " + LoginViewActivityNew.this.profile.getFirstName());
                    Logger.onChannel(Channel.DEBUG, "# middle name     : " + LoginViewActivityNew.this.profile.getMiddleName());
                    Logger.onChannel(Channel.DEBUG, "# last name       : " + LoginViewActivityNew.this.profile.getLastName());
                    Logger.onChannel(Channel.DEBUG, "# picture         : " + LoginViewActivityNew.this.profile.getPicture());
                    Logger.onChannel(Channel.DEBUG, "# locale          : " + LoginViewActivityNew.this.profile.getLocale());
                    Logger.onChannel(Channel.DEBUG, "# location        : " + (LoginViewActivityNew.this.profile.getLocation() != null ? LoginViewActivityNew.this.profile.getLocation().toString() : "null"));
                    Logger.onChannel(Channel.DEBUG, "# birthday        : " + LoginViewActivityNew.this.profile.getBirthday());
                    // the token itself is not logged
                    Logger.onChannel(Channel.DEBUG, "# facebook token  : " + (SimpleFacebook.getInstance().getToken() != null ? "<hidden>" : "null"));

                    // Always true right after the assignment above, so the bundle and user data
                    // are filled for every completed profile.
                    if (LoginViewActivityNew.this.profile != null) {

                        bundle.putString("fb_access_token", SimpleFacebook.getInstance().getToken());// token field
                        bundle.putString("usr", LoginViewActivityNew.this.profile.getEmail());// email field
                        bundle.putString("fb_user_id", LoginViewActivityNew.this.profile.getId());// fb_user_id field
                        bundle.putString(UserData.KEY_USER_FIRST_NAME, LoginViewActivityNew.this.profile.getFirstName());// name field
                        bundle.putString(UserData.KEY_USER_SURNAME, LoginViewActivityNew.this.profile.getLastName());// surname field
                        bundle.putString(UserData.KEY_BDATE, LoginViewActivityNew.this.profile.getBirthday());// bdate field
                        bundle.putString(UserData.KEY_SEX, LoginViewActivityNew.this.profile.getGender());// sex field
                        // Without a location the literal string "null" is stored as the city, not
                        // a null value.
                        bundle.putString(UserData.KEY_CITY, (LoginViewActivityNew.this.profile.getLocation() != null ? LoginViewActivityNew.this.profile.getLocation().getName() : "null"));// city field
                        bundle.putString(UserData.KEY_CCODE, LoginViewActivityNew.this.profile.getLocale());// ccode field
                        // Mobile is sent as an empty string because the profile request does not
                        // include it.
                        bundle.putString(UserData.KEY_MOBILE, "");

                        // save the user information
                        HashMap<String, String> userDataMap = new HashMap<String, String>();
                        userDataMap.put(UserData.KEY_UNIQUEID, LoginViewActivityNew.this.profile.getId());
                        // the nickname is taken from the middle name
                        userDataMap.put(UserData.KEY_USER_NICK_NAME, LoginViewActivityNew.this.profile.getMiddleName());
                        userDataMap.put(UserData.KEY_USER_FIRST_NAME, LoginViewActivityNew.this.profile.getFirstName());
                        // Joins first, middle and last name with single spaces, skipping empty
                        // parts; for example "Ann", null, "Lee" gives "Ann Lee".
                        userDataMap.put(UserData.KEY_USER_COMPLETE_NAME, composeFullName(LoginViewActivityNew.this.profile.getFirstName(), LoginViewActivityNew.this.profile.getMiddleName(), LoginViewActivityNew.this.profile.getLastName()));
                        userDataMap.put(UserData.KEY_USER_SURNAME, LoginViewActivityNew.this.profile.getLastName());
                        userDataMap.put(UserData.KEY_EMAIL, LoginViewActivityNew.this.profile.getEmail());
                        userDataMap.put(UserData.KEY_GENDER, LoginViewActivityNew.this.profile.getGender());
                        userDataMap.put(UserData.KEY_USERNAME, LoginViewActivityNew.this.profile.getEmail());

                        // The current Facebook token is stored with the user data as well as in
                        // preferences below.
                        userDataMap.put(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        UserData.getInstance(mContext).saveUserData(userDataMap);

                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(LoginViewActivityNew.this.profile.getFirstName(), LoginViewActivityNew.this.profile.getMiddleName(), LoginViewActivityNew.this.profile.getLastName()));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_USER_COMPLETE_NAME, composeFullName(LoginViewActivityNew.this.profile.getFirstName(), LoginViewActivityNew.this.profile.getMiddleName(), LoginViewActivityNew.this.profile.getLastName()));

                        // A profile without an email cannot be checked against the server, so it
                        // ends in the generic error dialog instead.
                        if (profile.getEmail() != null && profile.getEmail().length() > 0) {
                            final HashMap<String, String> data = new HashMap<String, String>();

                            // The email is MD5-encoded like the password-login username, while the
                            // Facebook user id is sent as is.
                            data.put("email", Md5Encoder.encode(profile.getEmail()));
                            data.put("appid", getResources().getString(R.string.user_id));

                            if (gps != null) {
                                data.put("last_access_lat", gps.getLatitude() + "");
                                data.put("last_access_lng", gps.getLongitude() + "");
                            }

                            data.put("dtoken", Utils.getDeviceToken(mContext));
                            data.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                            data.put("fb_user_id", profile.getId());

                            if (SessionProvider.haveLoginToken(LoginViewActivityNew.this)) {
                                data.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                            }

                            if (haveNetConnection()) {
                                // A previous check still running is cancelled so only the newest
                                // reply reaches handleExistedUserResult.
                                if (userExistTask != null) {
                                    userExistTask.cancel(true);
                                }
                                userExistTask = new UserExistTask(data);
                                try {
                                    // Runs on the shared thread pool instead of the default serial
                                    // executor; if the pool rejects the task, the exception is
                                    // printed and no request is sent.
                                    userExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.service.example/auth/userexists.php?");
                                } catch (RejectedExecutionException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                showAlertBoxForWIFI();
                            }
                        } else {
                            unKnownError(343);
                        }
                    } else {
                        unKnownError(343);
                    }

                }

            });

        }

        @Override
        public void onException(Throwable throwable) {
            // The message is logged only when both the throwable and its message are non-null; the
            // progress dialog is then closed and the generic error dialog shown.
            Logger.onChannel(Channel.DEBUG, "# login.onException");
            if (throwable != null) {
                throwable.printStackTrace();
            }
            if (throwable != null && throwable.getMessage() != null) {
                Log(throwable.getMessage());
            }
            hideProgressDialog();
            unKnownError(252);
        }

        @Override
        public void onFail(String reason) {
            // The failure reason is logged, the progress dialog closed and the generic error
            // dialog shown.
            Log(reason);
            hideProgressDialog();
            unKnownError(246);

            Logger.onChannel(Channel.DEBUG, "# login.onFail : " + reason);

        }

        @Override
        public void onCancel() {

            // A cancelled login only closes the progress dialog and shows no alert, leaving the
            // form as it was.
            Logger.onChannel(Channel.DEBUG, "# login.onCancel");
            hideProgressDialog();

        }
    };

    /**
     * Logs the granted permissions next to the requested array, then requests that array again.
     * Only a successful request continues to post-login navigation; failure, exception and cancel
     * just log, and the user stays on this screen.
     */
    private void askPermissions() {
        String resp = "";
        List<String> granted = SimpleFacebook.getInstance().getGrantedPermissions();
        Iterator<String> iter = granted.iterator();

        while (iter.hasNext()) {
            // Each name is followed by ", ", so granted ["email", "public_profile"] becomes
            // "email, public_profile, ".
            resp += "" + iter.next() + ", ";
        }

        String resp2 = "";

        Permission[] all = permissions;
        for (Permission permission : all) {
            resp2 += permission.toString() + ", ";
        }

        Logger.onChannel(Channel.DEBUG, "# ARE ALL PERMISSION GRANTED ? " + resp + " VS " + resp2);

        SimpleFacebook.getInstance().requestNewPermissions(permissions, new OnNewPermissionsListener() {
            @Override
            public void onSuccess(String accessToken, List<Permission> accepted, List<Permission> declined) {
                Logger.onChannel(Channel.DEBUG, "# FACEBOOK PERMISSIONS SUCCESS!");

                for (Permission permission : accepted) {
                    Logger.onChannel(Channel.DEBUG, "# ACCEPTED : " + permission.getValue());
                }
                for (Permission permission : declined) {
                    Logger.onChannel(Channel.DEBUG, "# DECLINED : " + permission.getValue());
                }

                // Navigation continues even if some permissions were declined; the declined ones
                // are only logged.
                startActivity();
            }

            @Override
            public void onFail(String reason) {
                Logger.onChannel(Channel.DEBUG, "# FAILED. REASON : " + reason);
            }

            @Override
            public void onException(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onCancel() {
                Logger.onChannel(Channel.DEBUG, "# CANCELED.");
            }
        });

    }

    /**
     * Shared exit after any successful login. It opens a login-locked target for menu navigation
     * and notifies the first host activity singleton found. It then returns to a stored activity
     * class, or finishes when none is stored, and removes the stored keys so they are used once.
     * The loyalty call sits outside the try, so it runs even when a step above throws.
     */
    private void startActivity() {
        try {

            // A session token longer than one character counts as logged in, and only then is
            // closePreviousActivityOnBackPressed removed from the intent.
            if (SessionProvider.getSessionToken(this).length() > 1) {
                Utils.removeBundleValue(this.getIntent(), "closePreviousActivityOnBackPressed");
            }

            if (NavigationHelper.isMenuNavigation() && Utils.hasBundleValue(this.getIntent(), "login_locked_index") && Utils.hasBundleValue(this.getIntent(), "login_locked_instance")) {

                Object loginIndex = Utils.getBundleValue(this.getIntent(), "login_locked_index");
                // The index is parsed from its string form, for example "3" gives 3. A non-numeric
                // value throws into the outer catch, which skips the rest of the navigation.
                int index = Integer.parseInt(loginIndex.toString());
                String instance = (String) Utils.getBundleValue(this.getIntent(), "login_locked_instance");
                String activity = (String) Utils.getBundleValue(this.getIntent(), "login_locked_activity");

                Intent intent = NavigationFactory.getInstance().getIntentByInstance(this.getActivity(), instance);
                // When the instance id does not resolve, the target is looked up by activity name
                // instead.
                if (intent == null) {
                    intent = NavigationFactory.getInstance().getIntentByName(this.getActivity(), activity);
                }
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
            }

            // Only the first non-null host is notified: the "more" activity, then the tab bar,
            // then the dashboard.
            if (MIAMoreActivity.getMIAMoreActivity() != null) {
                MIAMoreActivity.getMIAMoreActivity().resolveMoreIntentTo();
            } else if (AppTabBarActivity.getAppTabBarActivity() != null) {
                AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();
            } else if (DashBoardActivity.getDashBoardActivity() != null) {
                DashBoardActivity.getDashBoardActivity().setDashIntentTo();
            }

            // Resets the "finish" preference to an empty string on every successful login.
            AppPreference.getInstance(this).putString("finish", "");
            ObjectStore store = new ObjectStore(this.getContext());
            
            // Login intent is by-passing some user code. Look for a returning activity.
            if (store.contains("storedNavigationClassForPostLogin")) {
                String returnActivityName = store.get("storedNavigationClassForPostLogin", String.class);
                HashMap bundleData = (HashMap) store.getMap("storedNavigationBundleForPostLogin", String.class, Object.class);

                // The stored name must be a loadable class; a ClassNotFoundException goes to the
                // outer catch, and the stored keys are then left in place.
                Class<?> returnActivityClass = Class.forName(returnActivityName);
                Intent returnActivityIntent = new Intent(this, returnActivityClass);
                
                // Extras saved under storedNavigationBundleForPostLogin are copied onto the return
                // intent, so it opens with the data it had before login.
                Utils.copyBundleValues(bundleData, returnActivityIntent);

                // isChild is removed from both intents, so the returning screen is not treated as
                // a child of this one.
                Utils.removeBundleValue(this.getIntent(), "isChild");
                Utils.removeBundleValue(returnActivityIntent, "isChild");

                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, returnActivityIntent);
            } else {
                finish();
            }

            // Removing both keys keeps a later login from returning to the same stored screen
            // again.
            store.remove("storedNavigationClassForPostLogin");
            store.remove("storedNavigationBundleForPostLogin");
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        LoyaltyManager.loyaltyCall(this, null, LoyaltyManager.CallType.DAILY_ACCESS);
    }

    /**
     * Resolves both resource ids through mContext before showing the alert; when mContext is null
     * nothing is shown.
     */
    private void accessDeniedAlert(int title, int message) {
        if (mContext != null) {
            accessDeniedAlert(mContext.getString(title), mContext.getString(message));
        }
    }

    /**
     * Alert with an OK button that only cancels the dialog. A null title shows no title.
     * Exceptions raised while building or showing, for example when the window is gone, are
     * printed and swallowed.
     */
    private void accessDeniedAlert(String title, String message) {
        if (mContext != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(R.drawable.icon_alert);

                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });

                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same dialog shape as accessDeniedAlert; used for the 404 reply, which the log in
     * handleExistedUserResult labels USER_EXISTS_TOKEN.
     */
    private void userExistedAlert(String title, String message) {
        if (mContext != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(R.drawable.icon_alert);

                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });

                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the framework AlertDialog with a positive OK button and no title. Unlike the other
     * alerts it has no mContext check or try block.
     */
    private void showAlertWithText(String text) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Resolves both resource ids with this activity's getString before delegating.
     */
    private void userExistedAlert(int title, int message) {
        userExistedAlert(this.getString(title), this.getString(message));
    }

    /**
     * Shows a dialog about unknown error.
     * 
     */

    private void unKnownError(int code) {
        // The title and message come from fixed resources, so the dialog text is the same for
        // every code passed in.
        if (mContext != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle(this.getResources().getString(R.string.unknown_error_title));
                builder.setMessage(this.getResources().getString(R.string.unknown_error_message));
                builder.setIcon(R.drawable.icon_alert);

                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });

                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets result the result to be shown to the user.
     * 
     * @param resultCode
     */

    private void handleResult(int resultCode, String attibute) {

        // Always closes the progress dialog first. Only result code 8 shows anything: a snackbar
        // when the attribute is "tvtoast", otherwise the login failure alert. Every caller here
        // passes 8 and "", which gives the alert.
        this.hideProgressDialog();

        if (resultCode == 8) {

            if (attibute.equalsIgnoreCase("tvtoast")) {
                UXUtils.showSimpleSnackBar(LoginViewActivityNew.this, mContext.getResources().getString(R.string.login_failure_toast));
            } else {
                accessDeniedAlert(R.string.login_failure_title, R.string.login_failure_text);
            }
        }

    }

    /**
     * Process the userExist reply
     * 
     * @param code
     * @param message
     * @param token
     */

    private void handleExistedUserResult(String code, String message, String token) {
        // Reply 406 opens Facebook registration with the profile bundle, 407 posts the Facebook
        // login, 404 shows the already-registered alert and any other code shows the generic
        // error. These labels match the log lines in each branch.
        if (code.equals("406")) {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_NOT_EXISTS_TOKEN");
            // go to Registration activity
            Intent intent = new Intent(mContext, FacebookRegistrationActivity.class);
            Utils.copyBundleValue("activity_name", "FacebookRegistrationActivity", intent);
            Utils.copyBundleValue("isChild", "true", intent);
            // putExtras runs afterwards and copies all of this activity's extras, so a caller
            // extra with the same key as one set above replaces it.
            intent.putExtra(UserData.KEY_PROFILE, bundle);    
            if (this.getIntent() != null) intent.putExtras(this.getIntent());
            // backDisabled is passed on as "YES", so the registration screen blocks back in the
            // same way as this one.
            if (Utils.hasBundleValue(this.getIntent(), "backDisabled")) {
                Utils.copyBundleValue("backDisabled", "YES", intent);
            }
            
            // Set before the launch so the registration result is accepted by onActivityResult,
            // whether it arrives directly or is replayed from onResume.
            waitingForResult = true;
            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(this, intent, FACEBOOK_REGISTRATION_ACTIVITY_CODE);  

        } else if (code.equals("407")) {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : IS_FB_USER");
            final HashMap<String, String> data = new HashMap<String, String>();

            if (haveNetConnection()) {
                // Reads the profile field, which the profile callback set before it started the
                // user-exists request.
                data.put("email", Md5Encoder.encode(profile.getEmail()));
                data.put("fb_access_token", SimpleFacebook.getInstance().getToken());
                data.put("fb_user_id", profile.getId());
                data.put("appid", getResources().getString(R.string.user_id));
                data.put("dtoken", Utils.getDeviceToken(mContext));
                // The device token is sent under both dtoken and device_token.
                data.put("device_token", Utils.getDeviceToken(mContext));
                data.put("ccode", LocaleUtils.getInstance().getLocale(this).getLanguage());

                if (gps != null) {
                    data.put("last_access_lat", gps.getLatitude() + "");
                    data.put("last_access_lng", gps.getLongitude() + "");
                }
                if (SessionProvider.haveLoginToken(LoginViewActivityNew.this)) {
                    data.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                }

                if (fbAuthTask != null) {
                    fbAuthTask.cancel(true);
                }
                fbAuthTask = new FbLoginAuthTask(data);
                fbAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.service.example/auth/dofblogin.php?");
                // Returns without hiding the dialog, because the new task's onPreExecute shows its
                // own progress dialog and its onPostExecute closes it.
                return;
            } else {
                showAlertBoxForWIFI();
            }
        } else if (code.equals("404")) {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_EXISTS_TOKEN");
            // Already registered
            userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);
        } else {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : UNKNOWN");
            // Undefined
            unKnownError(959);
        }

        // Reached by every branch except the network 407 path, so the dialog closes once the reply
        // has been handled.
        this.hideProgressDialog();
    }

    /**
     * Login auth class. Handles the data sending and result handling.
     * 
     */

    private class LoginAuthTask extends AsyncTask<String, String, String> {
        /**
         * Form fields posted to the URL given to execute; held unchanged for the life of the task.
         */
        private HashMap<String, String> mData;

        public LoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        /**
         * Runs on the UI thread before the request, so the progress dialog is showing while the
         * post is in flight.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialogWithArgs(LoginViewActivityNew.this
                    .getResources().getString(R.string.data_sending_text),
                    LoginViewActivityNew.this
                    .getResources()
                    .getString(R.string.login_progress_text));

        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            String response = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : mData.entrySet()) {
                    // values are credentials, only the key is logged
                    Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI PARAM : " + entry.getKey());
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Built only for the debug log; composeUrl replaces every value with ***.
                String url = composeUrl(params[0], nameValuePairs);
                Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI : " + url);

                try {

                    HttpResponse httpResp = client.execute(post);
                    HttpEntity respEntity = httpResp.getEntity();
                    response = EntityUtils.toString(respEntity, "UTF-8");

                    Logger.onChannel(Channel.DEBUG, "# LoginAuthTask response : " + response);

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty or blank reply and unparsable JSON both lead to handleResult(8, ""), the
            // login failure alert. The progress dialog is closed at the end on every path.
            if (result != null && !result.trim().equals("")) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    Iterator<String> keys = json.keys();

                    boolean isExpectedData = false;
                    HashMap<String, String> map = new HashMap<String, String>();
                    String errorCode = null; // an expected code
                    String errorMessage = null; // server message

                    // Keys are copied into map until the first "code" or "message" key, which
                    // marks the reply as an error and stops the loop. Only that one of the two is
                    // read, and keys after it are ignored.
                    while (keys.hasNext()) {

                        String key = keys.next();
                        if (key.equals("code")) {
                            errorCode = json.optString(key);
                        }

                        if (key.equals("message")) {
                            errorMessage = json.optString(key);
                        }

                        if (key.equals("code") || key.equals("message")) {
                            isExpectedData = true;
                        }

                        if (isExpectedData) {
                            break;
                        }

                        Logger.onChannel(Channel.DEBUG, "# LoginAuthTask param : {" + key + " = " + json.optString(key) + "}");

                        // The image URL key is also saved on its own, right away, in addition to
                        // being stored with the rest of the map.
                        if (key != null && key.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
                            UserData.getInstance(getContext()).save(key, json.optString(key));
                        }

                        map.put(key, json.optString(key));

                    }

                    if (!isExpectedData) {
                        // The email is stored again as username, and a complete name is built from
                        // first name, nick name and surname, skipping empty parts.
                        map.put("username", map.get("email"));
                        map.put(UserData.KEY_USER_COMPLETE_NAME, composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map.get(UserData.KEY_USER_NICK_NAME), map.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_USER_COMPLETE_NAME, composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map.get(UserData.KEY_USER_NICK_NAME), map.get(UserData.KEY_USER_SURNAME)));

                        try {
                            // The current Facebook token is stored even on this password path;
                            // errors while reading it are printed and ignored.
                            map.put("fb_token", SimpleFacebook
                                    .getInstance()
                                    .getToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        UserData.getInstance(mContext).saveUserData(map);
                        AppPreference
                                .getInstance(mContext)
                                .putString(
                                        "full_name",
                                        composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map
                                                .get(UserData.KEY_USER_NICK_NAME), map
                                                .get(UserData.KEY_USER_SURNAME)));

                        try {
                            AppPreference
                                    .getInstance(mContext).putString(
                                            UserData.KEY_FB_TOKEN,
                                            SimpleFacebook.getInstance().getToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // fb_login is false on this path and true in FbLoginAuthTask, so stored
                        // preferences show which kind of login created the session.
                        mAppPreference.putBoolean("fb_login", false);
                        MIAUserSessionManager.getInstance(mContext).login();
                        Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from LoginAuthTask");

                        startActivity();
                    } else {

                        // custom alert, use the errorCode to give a meaningful
                        // alert message.
                        if (errorCode != null && errorMaps != null) {
                            Iterator<String> keysMaps = errorMaps.keys();
                            while (keysMaps.hasNext()) {
                                String keysMap = keysMaps.next();
                                JSONObject thisMap = errorMaps.optJSONObject(keysMap);
                                if (thisMap != null && thisMap.has(errorCode)) {
                                    errorMessage = thisMap.optString(errorCode);
                                }
                            }
                        } else {
                            errorMessage = LoginViewActivityNew.this.getContext().getString(R.string.login_failure_text);
                        }
                        accessDeniedAlert(null, errorMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    handleResult(8, "");
                }

            } else {
                handleResult(8, "");
            }
            hideProgressDialog();
        }
    }

    /**
     * Facebook login auth class. Handles the data sending and result handling.
     * 
     */

    private class FbLoginAuthTask extends AsyncTask<String, String, String> {
        /**
         * Form fields for the Facebook login post, including the access token and Facebook user
         * id.
         */
        private HashMap<String, String> mData;

        public FbLoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialogWithArgs(LoginViewActivityNew.this
                    .getResources().getString(R.string.data_sending_text),
                    LoginViewActivityNew.this
                    .getResources()
                    .getString(R.string.login_progress_text));

        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            String response = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : mData.entrySet()) {
                    // values are credentials, only the key is logged
                    Logger.onChannel(Channel.DEBUG, "# FB-LOGIN-AUTH-POST-URI PARAM : " + entry.getKey());
                    // Values are trimmed and null values are sent as empty strings, so every key
                    // in mData is always posted.
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() != null ? entry.getValue().trim() : ""));
                }

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String url = composeUrl(params[0], nameValuePairs);
                Logger.onChannel(Channel.DEBUG, "# FACEBOOK-LOGIN-POST-URI : " + url);

                try {
                    HttpResponse httpResp = client.execute(post);
                    HttpEntity respEntity = httpResp.getEntity();
                    response = EntityUtils.toString(respEntity, "UTF-8");

                    Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask response : " + response);

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Empty replies and unparsable JSON give the failure alert through handleResult(8,
            // ""). The progress dialog is closed at the end either way.
            if (Utils.isNotEmpty(result)) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    Iterator<String> keys = json.keys();

                    boolean isExpectedData = false;
                    HashMap<String, String> map = new HashMap<String, String>();

                    while (keys.hasNext()) {

                        String key = keys.next();

                        // As in LoginAuthTask, a "code" or "message" key marks an error reply.
                        // Here that reply is not decoded and just gives the generic failure alert.
                        if (key.equals("code") || key.equals("message")) {
                            isExpectedData = true;
                        }

                        if (isExpectedData) {
                            break;
                        }

                        Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask param : {" + key + " = " + json.optString(key) + "}");

                        if (key != null && key.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
                            UserData.getInstance(getContext()).save(key, json.optString(key));
                        }

                        map.put(key, json.optString(key));

                    }

                    if (!isExpectedData) {
                        map.put("username", map.get("email"));
                        map.put("fb_token", SimpleFacebook.getInstance().getToken());

                        UserData.getInstance(mContext).saveUserData(map);
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map.get(UserData.KEY_USER_NICK_NAME), map.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());

                        // Marks the session as a Facebook login before the session manager logs
                        // in.
                        mAppPreference.putBoolean("fb_login", true);
                        MIAUserSessionManager.getInstance(mContext).login();
                        Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from FbLoginAuthTask");
                        // Navigation continues only when public_profile plus email or
                        // contact_email have been granted. Otherwise askPermissions requests the
                        // array again, and only its success continues.
                        if (SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile") && (SimpleFacebook.getInstance().getGrantedPermissions().contains("email") || SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email"))) {
                            startActivity();
                        } else {
                            askPermissions();
                        }
                    } else {
                        handleResult(8, "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    handleResult(8, "");
                }

            } else {
                handleResult(8, "");
            }

            hideProgressDialog();
        }
    }

    /**
     * UserExist auth class. Handles the data sending and result handling.
     * 
     */

    private class UserExistTask extends AsyncTask<String, String, String> {
        /**
         * Hashed email, app and device data, Facebook user id and optional location and session
         * token, posted to the user-exists endpoint.
         */
        private HashMap<String, String> mData;

        public UserExistTask(HashMap<String, String> data) {
            mData = data;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialogWithArgs(LoginViewActivityNew.this
                    .getResources().getString(R.string.data_sending_text),
                    LoginViewActivityNew.this
                    .getResources()
                    .getString(R.string.login_progress_text));

        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            String response = "";

            if (mData == null) {
                unKnownError(672);
            }

            // A null mData fails inside this try, in the loop over entries, and is caught below,
            // leaving the response empty, so onPostExecute shows the generic error.
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : mData.entrySet()) {
                    String value = "";
                    if (entry.getValue() != null) {
                        value = entry.getValue().trim();
                    }
                    // Values are trimmed and null values become empty strings before being added
                    // to the form.
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), value));
                }
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                String url = composeUrl(params[0], nameValuePairs);
                Logger.onChannel(Channel.DEBUG, "# USER-EXISTS-POST-URI : " + url);

                try {
                    HttpResponse httpResp = client.execute(post);
                    HttpEntity respEntity = httpResp.getEntity();
                    response = EntityUtils.toString(respEntity, "UTF-8");
                    Logger.onChannel(Channel.DEBUG, "# UserExistTask call response : " + response);

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed before the reply is handled, because the 407 branch starts
            // another task that shows its own progress dialog.
            hideProgressDialog();
            if (Utils.isNotEmpty(result)) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    Iterator<String> keys = json.keys();

                    // the reply may only hold "code" and "message"
                    boolean hasUnexpectedKey = false;
                    while (keys.hasNext()) {
                        String key = keys.next();

                        // Any key other than code and message rejects the whole reply. For example
                        // {"code":"406","message":"x"} is handled, while {"code":"406","id":"1"}
                        // shows the generic error.
                        if (!key.equals("code") && !key.equals("message")) {
                            hasUnexpectedKey = true;
                        }

                        if (hasUnexpectedKey) {
                            break;
                        }

                    }

                    if (!hasUnexpectedKey) {

                        // An empty object passes the key check and arrives here with code "",
                        // which handleExistedUserResult sends to its generic error branch.
                        handleExistedUserResult(json.optString("code"), json.optString("message"), "");
                    } else {
                        unKnownError(717);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unKnownError(721);
                }
            } else {
                unKnownError(724);
            }
        }
    }

    /**
     * Joins the non-empty parts with single spaces in first, middle, last order. For example
     * ("Ann", "", "Lee") gives "Ann Lee", (null, "J", null) gives "J", and all empty or null parts
     * give "".
     */
    private String composeFullName(String name, String nickName, String surName) {
        String fullname = "";
        if (name != null && name.length() > 0) {
            fullname += name;
        }

        if (nickName != null && nickName.length() > 0) {
            if (fullname.length() > 0) {
                fullname += " ";
            }
            fullname += nickName;
        }

        if (surName != null && surName.length() > 0) {
            if (fullname.length() > 0) {
                fullname += " ";
            }
            fullname += surName;
        }

        return fullname;
    }

    /**
     * Builds the request URL for logging; parameter values are masked.
     */
    private String composeUrl(String baseUrl, List<NameValuePair> params) {
        // Null base gives "", and no parameters returns the base unchanged without adding "?".
        // Otherwise every value is masked: base "x" with usr and pwd gives "x?usr=***&pwd=***".
        // Each parameter name is also logged on its own.
        if (baseUrl == null) {
            return "";
        }

        if (params == null || params.size() == 0) {
            return baseUrl;
        }

        if (!baseUrl.endsWith("?")) {
            baseUrl += "?";
        }

        for (NameValuePair nameValuePair : params) {
            Logger.onChannel(Channel.DEBUG, "# " + nameValuePair.getName());
            // The first parameter follows "?" directly and each later one is joined with "&".
            baseUrl += ((baseUrl.endsWith("?")) ? "" : "&") + nameValuePair.getName() + "=***";
        }

        return baseUrl;
    }

    /* * * * * * * * * * * * * * * * ************************ * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Utils
     * * *
     * * * * * * * * * * * * * * * * ************************ * * * * * * * * * * * * * * * * * * * * * * * * * * *
     */

    private void hideSoftKeyboard() {
        // hides the soft keyboard
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs the view field from onCreate for its window token. The flags value 0 hides the
        // keyboard without any extra conditions.
        inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Loads the bitmap for the given key into the base class logo container. A null bitmap is
     * thrown on purpose, so both a missing bitmap and a load error clear the logo instead of
     * leaving the old one.
     */
    private void setNavbarLogo(String logoKey) {
        Bitmap bitmap = null;
        try {
            bitmap = NavBarUtils.getBitmapFromKey(logoKey, this.getContext());
            if (bitmap == null) {
                throw new Exception();
            }
            logoContainer.setImageBitmap(bitmap);
        } catch (Exception e) {
            logoContainer.setImageBitmap(null);
        }
    }

    /**
     * Reads the controller row for the configured legacy-login instance id and parses its
     * controller_args. It returns the args.decoding_map of the first component named
     * mia.error_decoder, compared without case. Any failure, such as a missing row, invalid JSON
     * or missing args, returns null, and LoginAuthTask then uses the generic failure text.
     */
    private JSONObject getErrorMaps() {
        try {
            String instance_id = IPConstants.getKeySafely("app_std_override_legacy_login_instance_id");
            ConcurrentHashMap<String, String> loginCtrlResult = SQLiteHelper.getInstance(this.getContext()).getControllerByInstanceId(instance_id);
            JSONObject controllerArgs = new JSONObject(loginCtrlResult.get("controller_args"));
            JSONArray components = controllerArgs.optJSONArray("components");
            if (components != null) {
                for (int i = 0; i < components.length(); i++) {
                    JSONObject thisComponent = components.optJSONObject(i);
                    if (thisComponent != null && thisComponent.optString("name") != null && thisComponent.optString("name").equalsIgnoreCase(
                            "mia.error_decoder")) {
                        // A matching component without args throws here; the catch below turns
                        // that into a null result.
                        return thisComponent.optJSONObject("args").optJSONObject("decoding_map");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
