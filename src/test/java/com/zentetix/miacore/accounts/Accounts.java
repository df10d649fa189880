/*
 * Test helpers for the account screens. settings() reads the stub server's settings, adds
 * controller rows and login options, and patches them back for the app to load. build, type, click
 * and pressDialogButton drive activities under Robolectric and idle the looper so background calls
 * can answer. The view finders walk the window's view tree to find texts, clickable labels, check
 * boxes and fields. requests and md5 let tests compare what the app sent with the expected values.
 */
package com.zentetix.miacore.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Settings for the account screens, and the steps the tests take on them. */
final class Accounts {
    /**
     * Credentials of the stub server's test account; the tests type them into the login fields.
     */
    static final String ANNA = "anna.rossi@example.com", ANNA_PWD = "Secret-42";

    /** The TCPOS login style: fields and buttons, the registration form's labels and errors (string resource names). */
    static final String TCPOS_UI_STYLE = "{\"edit_texts_color\":\"#222222\",\"edit_texts_hint_color\":\"#999999\","
            + "\"buttons_text_color\":\"#ffffff\",\"buttons_color_normal\":\"#1e5aa8\",\"buttons_color_pressed\":\"#144080\","
            + "\"buttons_border_color\":\"#1e5aa8\",\"buttons_border_width\":\"1\",\"buttons_corner_radius\":\"4\",\"buttons_margin\":\"0\","
            + "\"reg_form_options\":{\"form_key_name\":\"form_text_name\",\"form_key_surname\":\"form_text_surname\","
            + "\"form_key_sex\":\"form_text_sex\",\"form_key_sex_select\":\"form_text_sex_select\",\"form_key_sex_m\":\"form_text_sex_m\","
            + "\"form_key_sex_f\":\"form_text_sex_f\",\"form_key_email\":\"form_text_email\",\"form_key_bd\":\"form_text_birthdate\","
            + "\"form_key_tel\":\"form_text_telephone\",\"form_key_pwd1\":\"form_text_password\",\"form_key_pwd2\":\"form_text_password_repeat\","
            + "\"form_key_terms\":\"form_text_terms\",\"form_key_communications\":\"form_text_communications\","
            + "\"form_key_promotions\":\"form_text_promotions\",\"has_communications_checkbox\":\"1\",\"has_promotions_checkbox\":\"0\"},"
            + "\"reg_form_errors\":{\"registration_missing_name\":\"registration_text_missing_name\","
            + "\"registration_missing_surname\":\"registration_text_missing_surname\",\"registration_missing_sex_select\":\"registration_text_missing_sex_select\","
            + "\"registration_missing_email\":\"registration_text_missing_email\",\"registration_not_valid_email\":\"registration_text_not_valid_email\","
            + "\"registration_missing_date_of_birth\":\"registration_text_missing_date_of_birth\","
            + "\"registration_not_valid_date_of_birth\":\"registration_text_not_valid_date_of_birth\","
            + "\"registration_missing_telephone\":\"registration_text_missing_telephone\",\"registration_missing_password1\":\"registration_text_missing_password1\","
            + "\"registration_missing_password2\":\"registration_text_missing_password2\",\"registration_error_passwords\":\"registration_text_error_passwords\","
            + "\"registration_error_504\":\"registration_text_error_504\",\"registration_error_506\":\"registration_text_error_506\","
            + "\"registration_error_generic\":\"registration_text_error_generic\"}}";

    /**
     * Not instantiable; only static helpers.
     */
    private Accounts() {
    }

    /** Login required at start; with tcpos, the TCPOS login screen (and its registration and recovery sections) replaces the legacy one. */
    static void settings(boolean tcpos, JSONObject... extraRows) throws Exception {
        // Requires login at startup ("yes").
        settings(tcpos, "yes", extraRows);
    }

    static void settings(boolean tcpos, String loginAtStart, JSONObject... extraRows) throws Exception {
        // Started first, because the settings are read from it.
        StubServerListener.ensureStarted();
        // Starts from the stub's current settings, so rows added here extend the existing
        // controllers instead of replacing them.
        JSONObject all = new JSONObject(StubServerListener.call("GET", "/getsettings.php", null));
        JSONArray controllers = all.getJSONArray("controllers");
        // The settings object holds only the keys set here; loginAtStart is passed through as
        // given.
        JSONObject settings = new JSONObject().put("app_std_require_login_at_startup", loginAtStart);
        if (tcpos) {
            // The three TCPOS screens get instance ids that the settings below refer to, so the
            // login override and the registration and recovery links resolve to these rows.
            controllers.put(row("LoginViewActivityNew", "login_tcpos")).put(row("RegistrationViewActivityNew", "register_tcpos"))
                    .put(row("PasswordRecoverActivity", "recover_tcpos"));
            settings.put("app_std_override_legacy_login_instance_id", "login_tcpos").put("tcpos_ui_style", TCPOS_UI_STYLE)
                    .put("tcpos_instance_registration", "register_tcpos").put("tcpos_instance_password_recover", "recover_tcpos")
                    .put("has_tcpos_facebook_login", "YES");
        }
        // Extra rows go last, after any TCPOS rows.
        for (JSONObject extra : extraRows) controllers.put(extra);
        // Patches the stub's settings answer with the new settings and the full controller list.
        StubServerListener.call("POST", "/__stub/patch?name=settings",
                new JSONObject().put("settings", settings).put("controllers", controllers).toString());
    }

    /**
     * A minimal controller row: every feature flag is NO, the title comes from app_name and the
     * args are empty. Callers change a field with put, as the account test does with has_login.
     */
    static JSONObject row(String controller, String instanceId) throws Exception {
        return new JSONObject().put("android_controller", controller).put("instance_id", instanceId).put("title_key", "app_name")
                .put("controller_args", "{}").put("main_category", "Info").put("has_login", "NO").put("has_internal_login", "NO")
                .put("has_distance", "NO");
    }

    /** Builds and shows the activity an intent names, keeping its controller. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> build(Intent intent) throws Exception {
        // Loads the component's class by name, so the intent must name its activity class
        // explicitly.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the activity is on
        // screen before the idle.
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
        AppDriver.idle(500);
        return controller;
    }

    static void type(Activity activity, int id, String text) {
        View field = activity.findViewById(id);
        // A field that is not an EditText is cast to ClearableEditText. Any other view type fails
        // with ClassCastException, and an id that is missing fails with NullPointerException.
        if (field instanceof EditText) ((EditText) field).setText(text);
        else ((com.zentetix.miacore.core.ClearableEditText) field).setText(text);
    }

    /** Clicks and lets the background calls answer. */
    static void click(View view) throws Exception {
        view.performClick();
        // A longer idle than build's, so the background request and its answer finish before the
        // test continues.
        AppDriver.idle(2500);
    }

    /** The message (else every text) of the dialog shown last, "" when none is showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        if (dialog == null || !dialog.isShowing()) return "";
        View message = dialog.findViewById(android.R.id.message);
        // Uses the standard AlertDialog message when it is visible. Otherwise it joins the texts
        // of all visible TextViews in the dialog with " | ".
        if (message instanceof TextView && message.getVisibility() == View.VISIBLE) return ((TextView) message).getText().toString();
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return String.join(" | ", out);
    }

    /** Presses the positive (or only) button of the dialog shown last. */
    static void pressDialogButton() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog.findViewById(android.R.id.button1);
        // button1 is the positive button and button2 the negative one; when no positive button is
        // visible, the negative one is pressed. If neither exists, or no dialog was shown, this
        // fails with NullPointerException.
        if (button == null || button.getVisibility() != View.VISIBLE) button = dialog.findViewById(android.R.id.button2);
        button.performClick();
        AppDriver.idle(500);
    }

    static void collect(View view, List<String> out) {
        // An invisible or gone view is skipped with all its children, so hidden texts never
        // appear.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing; buttons are TextViews, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The clickable TextView (a button built in code) showing a text, in the activity's window. */
    static TextView viewWithText(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        all(activity.getWindow().getDecorView(), all);
        // Returns the first match in depth-first order, ignoring case. A click listener is
        // required, so a plain label with the same text is passed over.
        for (View v : all) if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return (TextView) v;
        return null;
    }

    /** The TextView showing a text, clickable or not. */
    static TextView viewWithTextAnyWay(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        all(activity.getWindow().getDecorView(), all);
        // Ignores clickability and visibility; returns the first case-insensitive match, or null.
        for (View v : all) if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return (TextView) v;
        return null;
    }

    static List<android.widget.CheckBox> checkBoxes(Activity activity) {
        List<View> all = new ArrayList<>();
        all(activity.getWindow().getDecorView(), all);
        List<android.widget.CheckBox> out = new ArrayList<>();
        // Depth-first order from the decor view, so the list follows the layout tree.
        for (View v : all) if (v instanceof android.widget.CheckBox) out.add((android.widget.CheckBox) v);
        return out;
    }

    static List<EditText> editTexts(Activity activity) {
        List<View> all = new ArrayList<>();
        all(activity.getWindow().getDecorView(), all);
        List<EditText> out = new ArrayList<>();
        for (View v : all) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    /**
     * Collects depth-first, parent before children, and includes views that are not visible,
     * unlike collect.
     */
    private static void all(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The next screen the activity (or the application) started, null when none. */
    static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // An activity started from the application context is recorded on the application's
        // shadow, not the activity's, so both are checked. Each call consumes the intent it
        // returns.
        return next != null ? next : shadowOf(from.getApplication()).getNextStartedActivity();
    }

    static String requests() throws Exception {
        // The requests the stub server has recorded, as its raw text.
        return StubServerListener.call("GET", "/__stub/requests", null);
    }

    static String md5(String text) throws Exception {
        // MD5 of the UTF-8 bytes as 32 lowercase hex digits. %032x restores the leading zeros that
        // BigInteger drops, so a digest whose first byte is below 0x10 still prints 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
