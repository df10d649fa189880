/*
 * Shows a login form, sends the typed credentials with app, location, device and language fields
 * to a server on a background task, and reads the JSON reply to decide whether login succeeded.
 * onCreate wires touch handling and calls onCreateContentView, which styles the panels from
 * app_settings and attaches the login, skip and password-recovery handlers. A login click runs
 * executeLogin, which checks both fields, cancels any running LoginAuthTask and starts a new one.
 * On a good reply the task stores the token and credentials and moves on through
 * startTargetActivity; otherwise it reports the failure through onErrorAlert and handleResult. A
 * static reference to the live instance is kept for getIn4YouLoginActivity2 and cleared in
 * onDestroy.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class In4YouLoginActivity extends ZenteTixActivity {

    private View mView;

    private ClearableEditText user;
    private ClearableEditText pwd;
    /**
     * Points at the most recently created instance; onDestroy resets it only when it still points
     * at the instance being destroyed.
     */
    private static In4YouLoginActivity in4uActivity;
    private boolean isFromBookingDetailView;
    private CustomButton loginBtn;
    private CustomButton skipLoginBtn;
    /**
     * At most one login request is tracked; a new login cancels the previous task, and onDestroy
     * cancels it too.
     */
    private LoginAuthTask authTask;
    /**
     * When true, neither a successful login nor a skip opens the booking pager.
     */
    private boolean needOnlyToken;
    private TextView eMessage;
    private CustomButton pwdRecoverBtn;

    /**
     * Request code used to recognise the password-recovery result in onActivityResult.
     */
    private static final int PASSWORD_RECOVER_CODE = 99;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.in4you_login_layout);

        // Set before the add below, so the holder list receives this instance.
        in4uActivity = this;

        isFromBookingDetailView = getIntent().getBooleanExtra("fromBookingDetail", false);

        needOnlyToken = getIntent().getBooleanExtra("needOnlyToken", false);

        ActivitiesHolder.iPops.add(in4uActivity);

        mView = findViewById(R.id.in4u_view_login);
        // Passes the inherited activity field, not this; the keyboard-hiding listener is put only
        // on the root view.
        setupUI(mView, activity);

        hideProgressDialog();

        onCreateContentView();
    }

    /**
     * Not recursive: only the given view gets a listener. On any view other than an EditText or
     * Button the touch hides the soft keyboard and returns true, consuming the event; on edit
     * texts and buttons it returns false so normal handling goes on.
     */
    private static void setupUI(View view, final Activity activity) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText) && !(view instanceof Button)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(activity);
                    return true;
                }
            });
        } else {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContentView() {

        try {
            // The same shape factory styles three views; only the button group passes
            // "round_bottom", and the error message below uses a different fill and border
            // argument.
            GradientDrawable d = CustomGradientDrawable.getShapedDrawable(12, ColorParser.parseColor("ffffff"), Color.GRAY, 0, null);

            LinearLayout contentHolder = findViewById(R.id.pops);
            contentHolder.setBackgroundDrawable(d);

            GradientDrawable bottomButtonDrawable = CustomGradientDrawable.getShapedDrawable(12, ColorParser.parseColor("ffffff"), Color.GRAY, 0, "round_bottom");

            LinearLayout btnGroup = findViewById(R.id.btnGroup);
            btnGroup.setBackgroundDrawable(bottomButtonDrawable);


            TextView bottomMessage = (TextView) findViewById(R.id.btmMessage);
            if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_font_android")) {
                bottomMessage.setTypeface(FontManager.getInstance(this).getFont(IPConstants.getKeySafely("inforyou_login_bottom_message_font_android")));
            }

            if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_text_size")) {
                try {
                    // A malformed size is caught here, so the rest of the setup still runs with
                    // the default size.
                    bottomMessage.setTextSize(Float.valueOf(IPConstants.app_settings.get("inforyou_login_bottom_message_text_size")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Unlike the font and size, the colour is applied without a containsKey check.
            bottomMessage.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("inforyou_login_bottom_message_text_color")));

            // The recover-password link is attached only when the user_id resource equals
            // "YOUR_APP_ID", ignoring case.
            if (getResources().getString(R.string.user_id).equalsIgnoreCase("YOUR_APP_ID")) {
                bottomMessage.setText(R.string.recover_password);
                bottomMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent1 = NavigationFactory.getInstance().getIntentByInstance(In4YouLoginActivity.this, "recover_pwd");
                        Utils.copyBundleValue("isChild", true, intent1);
                        if (intent1 != null) {
                            // The result comes back with PASSWORD_RECOVER_CODE; a RESULT_OK there
                            // closes this screen through onActivityResult.
                            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(In4YouLoginActivity.this, intent1, PASSWORD_RECOVER_CODE);
                        }
                    }
                });
            }

            loginBtn = (CustomButton) mView.findViewById(R.id.btnLogin);
            loginBtn.setBackgroundStateColors("inforyou_login", true, false);
            if (IPConstants.app_settings.containsKey("inforyou_login_btn_text_color")) {
                if (IPConstants.getKeySafely("inforyou_login_btn_text_color") != null) {
                    final int color = ColorParser.parseColor(IPConstants.app_settings.get("inforyou_login_btn_text_color"));
                    loginBtn.setTextColor(color);
                }
            }

            loginBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Logger.onChannel(Channel.DEBUG, "# LOGIN BUTTON CLICKED");

                    // Clearing both skip flags means an earlier skip is forgotten once the user
                    // tries to log in.
                    mAppPreference.removeString("skip_login");
                    mAppPreference.removeString("skipped_from_detail");

                    Logger.onChannel(Channel.DEBUG, "# user : " + user.getText().toString());

                    if (user != null && pwd != null) {

                        // The user name is lowercased and trimmed, for example " Bob@Mail "
                        // becomes "bob@mail"; the password is sent exactly as typed.
                        String usr = user.getText().toString().toLowerCase().trim();
                        String pass = pwd.getText().toString();
                        executeLogin(usr, pass);
                    } else
                        Logger.onChannel(Channel.DEBUG, "# CUSTOMBUTTONS ARE NULL");
                }
            });

            eMessage = (TextView) mView.findViewById(R.id.error_message);
            GradientDrawable d1 = CustomGradientDrawable.getShapedDrawable(4, ColorParser.parseColor("F3F5C6"), Color.GRAY, 1, null);

            eMessage.setBackgroundDrawable(d1);

            // These fields are assigned after the login listener is registered; the listener reads
            // them only at click time, so they are set by then.
            user = (ClearableEditText) mView.findViewById(R.id.etAccount);
            pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);

            // The name saved in onStop is restored here, and focus moves to the password so a
            // returning user only types that.
            String userString = mAppPreference.getString("user_name");
            if (Utils.isNotEmpty(userString)) {
                user.setText(userString);
                pwd.requestFocus();
            } else {
                user.setSelectionToEnd();
                user.requestFocus();
            }
            skipLoginBtn = (CustomButton) mView.findViewById(R.id.btnSkipLogin);
            skipLoginBtn.setVisibility(View.VISIBLE);
            skipLoginBtn.setBackgroundStateColors("inforyou_login_skip", true, false);

            if (IPConstants.app_settings.containsKey("skip_btn_text_color")) {
                if (IPConstants.getKeySafely("skip_btn_text_color") != null) {
                    final int color = ColorParser.parseColor(IPConstants.getKeySafely("skip_btn_text_color"));
                    skipLoginBtn.setTextColor(color);
                }
            }
            skipLoginBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {
                        if (view != null) {

                            // With no "on_click_popup" preference and a full login expected, the
                            // skip goes straight on to the next screen; otherwise it goes back,
                            // marking "skipped_from_detail" when opened from a booking detail.
                            // Both branches then record the skip and close the popups.
                            if (!Utils.isNotEmpty(mAppPreference.getString("on_click_popup")) && !needOnlyToken) {
                                finishBookingViewPagers();
                                startNextActivity();
                            } else {
                                if (isFromBookingDetailView) {
                                    mAppPreference.putString("skipped_from_detail", "yes");
                                }
                                onBackPressed();
                            }

                            mAppPreference.putString("skip_login", "yes");
                            finishPopups();
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the request form first: usr, pwd, appid, location_id, dtoken, lang and ccode, where
     * lang and ccode both hold the locale's language code, for example "de".
     */
    private void executeLogin(final String user, final String pwd) {

        Logger.onChannel(Channel.DEBUG, "# LAUNCHING LOGIN TASK");

        HashMap<String, String> data = new HashMap<String, String>();

        data.put("usr", user);
        data.put("pwd", pwd);
        data.put("appid", getResources().getString(R.string.user_id));
        data.put("location_id", mAppPreference.getString("default_location"));

        data.put("dtoken", Utils.getDeviceToken(getActivity()));
        data.put("lang", LocaleUtils.getInstance().getLocale(this).getLanguage());
        data.put("ccode", LocaleUtils.getInstance().getLocale(this).getLanguage());

        // Every form field is logged on the debug channel.
        for (Map.Entry<String, String> entry : data.entrySet()) {

            // the password value is never written to the log
            Logger.onChannel(Channel.DEBUG, "# LOGIN PARAM {" + entry.getKey() + ", " + ("pwd".equals(entry.getKey()) ? "***" : entry.getValue()) + "}");
        }

        try {

            // The checks use the input fields, not the parameters; an empty field shows its error
            // and returns before any network work.
            if (this.user.checkEmpty()) {
                this.user.setError(R.string.lg_input_email_empty);
                return;
            }
            if (this.pwd.checkEmpty()) {
                this.pwd.setError(R.string.lg_input_pwd_empty);
                return;
            }
            if (haveNetConnection()) {
                // Cancelling with interruption keeps only the latest request alive, so a double
                // tap doesn't run two logins.
                if (authTask != null) {
                    authTask.cancel(true);
                }
                authTask = new LoginAuthTask(data);
                // The URL becomes params[0] in doInBackground.
                authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/auth/doin4ulogin.php?");
            } else {
                showAlertBoxForWIFI();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * An empty or null message shows no dialog; otherwise the title joins the error_code text with
     * the number, for example code 401 gives "<error_code> 401".
     */
    private void onErrorAlert(final int code, final String message) {

        try {

            if (!TextUtils.isEmpty(message)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.error_code) + " " + code);
                builder.setMessage(message);
                builder.setIcon(R.drawable.icon_alert);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores only when both usr and pwd are present; the map built in executeLogin always has
     * both.
     */
    private void saveInforUCredentials(HashMap<String, String> hData) {

        if (hData != null && hData.size() > 0) {
            if (hData.containsKey("usr") && hData.containsKey("pwd")) {
                mAppPreference.putString("inforu_username", hData.get("usr"));
                mAppPreference.putString("inforu_passwrod", hData.get("pwd"));
            }
        }
    }

    /**
     * Order matters: the error view is hidden, the token saved under "auth_success", booking
     * pagers finished, the next screen started, and only then are the popups closed.
     */
    private void startTargetActivity(String token) {

        try {
            if (eMessage != null) {
                eMessage.setVisibility(View.GONE);
            }
            mAppPreference.putString("auth_success", token);
            finishBookingViewPagers();
            startNextActivity();
            finishPopups();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The pager opens only when a full login is wanted and the "fromBookingView" extra reads as
     * true; a missing value turns into the string "null", which parses as false.
     */
    private void startNextActivity() {


        if (!needOnlyToken && getIntent() != null && Boolean.parseBoolean(String.valueOf(Utils.getBundleValue(getIntent(), "fromBookingView")))) {
            startBookingViewPagerActivity();
        }

    }

    private void startBookingViewPagerActivity() {
        Intent intent = new Intent(getActivity(), BookingViewPagerActivity.class);
        // All extras of this screen's intent are passed on to the booking pager.
        intent.putExtras(getIntent());
        Utils.copyBundleValue("isChild", true, intent);
        NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
    }

    /**
     * Only the "noGo" status is handled. A "tvtoast" reply shows a snackbar; any other reply shows
     * the inline error view, which is what every call in this class gets, since each passes "".
     */
    public void handleResult(String strRequestStatus, String strReponse) {

        hideProgressDialog();

        if (strRequestStatus.equalsIgnoreCase("noGo")) {
            if (strReponse.equalsIgnoreCase("tvtoast")) {
                UXUtils.showSimpleSnackBar(this, mContext.getResources().getString(R.string.login_failure_toast));
            } else {
                if (eMessage != null) {
                    eMessage.setVisibility(View.VISIBLE);
                }

            }
        }
    }


    /**
     * Runs one form POST off the main thread and handles the JSON reply on the main thread in
     * onPostExecute.
     */
    private class LoginAuthTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData;

        public LoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK ON PRE EXECUTE");
            // The progress dialog stays up until the success branch or handleResult hides it.
            showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login), getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... params) {

            Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK DO IN BACKGROUND");

            String result = "";
            // Both connect and read timeouts are 20000 ms, so a dead server fails after about 20
            // seconds per phase.
            int timeoutSocket = 20000;
            int timeoutConnection = 20000;

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            HttpConnectionParams.setTcpNoDelay(httpParams, true);

            HttpClient client = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost(params[0]);

            try {


                // With no form data no request is made and the empty result counts as a failure.
                if (mData != null) {
                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> entry : mData.entrySet()) {
                        parameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }

                    post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

                    try {
                        HttpResponse response = client.execute(post);
                        // Any exception leaves result empty, which onPostExecute treats as a
                        // failed login; the finally block shuts the connection manager down on
                        // every run.
                        result = EntityUtils.toString(response.getEntity(), "UTF-8");

                        Logger.onChannel(Channel.DEBUG, "# RESPONSE: " + result);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK ON POST EXECUTE : " + result);

            // An empty reply, a JSON parse error and a rejected reply all end in
            // handleResult("noGo", "").
            if (Utils.isNotEmpty(result)) {

                try {

                    JSONObject json = new JSONObject(result);

                    String token = null;
                    String uniqId = null;

                    boolean isFailed = false;
                    Iterator iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();     //get the key
                        String value = json.optString(key);    //get the value


                        // The code is parsed as a float and truncated, so "200" and "200.0" both
                        // pass; an unreadable value becomes 0 and fails. Any code other than 200
                        // shows the alert with the reply's message and marks the login failed.
                        if (key.equalsIgnoreCase("code")) {

                            float code;
                            try {
                                code = Float.parseFloat(value);
                            } catch (Throwable e) {
                                code = 0;
                                e.printStackTrace();
                            }
                            int errorCode = (int) code;
                            if (errorCode != 200) {
                                final String message = json.optString("message");
                                isFailed = true;

                                Logger.onChannel(Channel.DEBUG, "# AN ERROR HAS OCCURRED : code : " + errorCode + ", message : " + message);

                                onErrorAlert(errorCode, message);
                            }
                        } else if (key.equalsIgnoreCase("token")) {
                            token = value;
                        } else if (key.equalsIgnoreCase("uniqid")) {
                            uniqId = value;
                        }

                    }

                    // The customer id is saved whenever it is longer than one character, even when
                    // the login itself fails.
                    if (uniqId != null && uniqId.length() > 1) {
                        mAppPreference.putString("customerid", uniqId);
                    }

                    // A missing token, or one of length 0 or 1, fails the login even if code was
                    // 200; a reply without a code key can still succeed when it has a token.
                    if (token == null || token.length() <= 1)
                        isFailed = true;

                    if (!isFailed) {

                        Logger.onChannel(Channel.DEBUG, "# LOGIN RESPONSE: " + json.toString());

                        hideProgressDialog();

                        // Credentials are saved only after a successful reply, taken from the same
                        // map that was sent.
                        saveInforUCredentials(mData);
                        startTargetActivity(token);
                    } else {
                        handleResult("noGo", "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    handleResult("noGo", "");
                }
            } else {
                handleResult("noGo", "");
            }
        }
    }

    /**
     * Falls back to this screen when the inherited activity field is null.
     */
    @Override
    public Activity getActivity() {

        if (activity != null)
            return activity;
        else
            return this;
    }

    /**
     * Returns null before the first onCreate and after the current instance is destroyed.
     */
    public static In4YouLoginActivity getIn4YouLoginActivity2() {
        return in4uActivity;
    }

    @Override
    protected void onDestroy() {
        if (authTask != null) {
            authTask.cancel(true);
        }
        // A newer instance may already have replaced the reference; only this instance's own
        // reference is cleared.
        if (in4uActivity == this) {
            in4uActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The typed user name is saved here and read back in onCreateContentView on the next
        // visit.
        if (mAppPreference != null) {
            if (user != null) {
                mAppPreference.putString("user_name", user.getText().toString());
            }
            mAppPreference.putString("in4u_login_status", "in4u_login_status");
        }

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful password recovery closes the login screen; other results leave it open.
        if (requestCode == PASSWORD_RECOVER_CODE && resultCode == Activity.RESULT_OK) {
            onBackPressed();
        }
    }
}
