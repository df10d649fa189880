/*
 * Login screen that collects a user name, password, birth date and a location, then posts them as
 * a form to a remote login service. onCreate registers the activity in ActivitiesHolder.iPops and
 * a static reference, and onCreateContentView styles views from IPConstants.app_settings, wires
 * listeners and starts RetrieveLocationsTask, which fills the locations map, the name list and the
 * spinner. A login click maps the chosen spinner name back to its id, and executeLogin validates
 * the fields and starts LoginAuthTask. Its onPostExecute either saves the credentials and token
 * and moves on, or shows an error dialog or the inline error. The skip button marks skip_login in
 * preferences and then either goes back or moves on the same way a successful login does.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdilabLoginActivity extends ZenteTixActivity implements
		View.OnClickListener {

    /**
     * The one login request in flight; executeLogin cancels the previous task before starting a
     * new one, and onDestroy cancels it too.
     */
    private LoginAuthTask authTask;
    private CustomButton loginBtn;
    private CustomButton skipLoginBtn;
    private TextView eMessage;
    private ClearableEditText user;
    private ClearableEditText pwd;
    private Spinner spinner;
    private EditText birth_date;

    private View mView;
    /**
     * Spinner backing list, holding names in the order the server returned them; duplicates are
     * kept.
     */
    private ArrayList<String> locationNames = new ArrayList<>();
    /**
     * Maps a location's unique id to its display name; getSelectedItem searches the values to
     * recover the id for the chosen name.
     */
    private HashMap<String, String> locations = new HashMap<>();

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so destroying an older instance does not drop a newer one.
     */
    private static EdilabLoginActivity  in4uActivity;
    /**
     * Read from the intent; when true, skip just goes back and startNextActivity opens nothing.
     */
    private boolean needOnlyToken ;
    private boolean isFromBookingDetailView;
    /**
     * Last picked date, with month zero-based as in Calendar; year 0 means nothing was picked yet,
     * and onCreateDialog then seeds today's date.
     */
    private int day;
    private int month;
    private int year;
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 999;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edilab_login_layout);
        in4uActivity = this;
        isFromBookingDetailView = getIntent().getBooleanExtra("fromBookingDetail", false);
        needOnlyToken = getIntent().getBooleanExtra("needOnlyToken", false);
        // The static reference is assigned first, so the same instance is what gets added to
        // iPops.
        ActivitiesHolder.iPops.add(in4uActivity);
        mView = findViewById(R.id.in4u_view_login);
        // Only the root view passed here gets a listener; child views are not visited.
        setupUI(mView, activity);
        hideProgressDialog();
        onCreateContentView();
    }

    /**
     * Gives the given view a touch listener: anything other than an EditText or Button hides the
     * soft keyboard on touch, text boxes and buttons are left to handle touches normally.
     */
    private static void setupUI(View view, final Activity activity) {

        if (!(view instanceof EditText) && !(view instanceof Button)) {
            //Set up touch listener for non-text box views to hide keyboard.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(activity);
                    // Returning true consumes the touch, so the root view does no further handling
                    // of it.
                    return true;
                }
            });
        }
        else{
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the text box or button process the touch as usual.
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

            // White rounded panel with a gray border for the whole login box; the button group
            // below gets the same shape with the "round_bottom" variant.
            GradientDrawable gradientDrawable = CustomGradientDrawable
                    .getShapedDrawable(12f, ColorParser.parseColor("ffffff"), Color.GRAY, 0, null);

            LinearLayout loginLay = (LinearLayout)findViewById(R.id.pops);
            loginLay.setBackgroundDrawable(gradientDrawable);

            gradientDrawable = CustomGradientDrawable
                    .getShapedDrawable(12f, ColorParser.parseColor("ffffff"), Color.GRAY, 0, "round_bottom");

            LinearLayout btnView = (LinearLayout) findViewById(R.id.btnGroup);
            btnView.setBackgroundDrawable(gradientDrawable);

            TextView bottomMessage = (TextView) findViewById(R.id.btmMessage);
            // The font is applied only when the setting exists; its value is a file name under the
            // assets fonts folder.
            if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_font_android")) {
                bottomMessage.setTypeface(Typeface.createFromAsset(
                        mAsset,
                        "fonts/" + IPConstants
                                .getKeySafely("inforyou_login_bottom_message_font_android")));
            }
            if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_text_size")) {
                // A bad size value is caught here, so the rest of the setup still runs.
                try {
                    Float textsize = Float.valueOf(IPConstants.app_settings.get("inforyou_login_bottom_message_text_size"));
                    bottomMessage.setTextSize(textsize);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            int bottomMessageTextColor = ColorParser
                    .parseColor(IPConstants.app_settings.get("inforyou_login_bottom_message_text_color"));
            bottomMessage.setTextColor(bottomMessageTextColor);

            loginBtn = (CustomButton) mView.findViewById(R.id.btnLogin);
            loginBtn.setBackgroundStateColors("inforyou_login", true, false);

            if (IPConstants.app_settings.containsKey("inforyou_login_btn_text_color")
                    && IPConstants.getKeySafely("inforyou_login_btn_text_color")!= null) {
                int inforyoulogintextColor = ColorParser.parseColor(IPConstants.app_settings
                        .get("inforyou_login_btn_text_color"));
                loginBtn.setTextColor(inforyoulogintextColor);


            }
            // The activity itself handles login clicks in onClick.
            loginBtn.setOnClickListener(this);
            eMessage = (TextView) mView.findViewById(R.id.error_message);
            gradientDrawable = CustomGradientDrawable
                    .getShapedDrawable(4f, ColorParser.parseColor("F3F5C6"), Color.GRAY, 1, null);
            eMessage.setBackgroundDrawable(gradientDrawable);

            user = (ClearableEditText) mView.findViewById(R.id.etAccount);
            pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);
            birth_date = (EditText) mView.findViewById(R.id.etBirthDate);
            spinner = (Spinner) mView.findViewById(R.id.spinner);

            // The location list request carries the stored userid.
            String URL = "http://api.vendor.example/v2/getlocations.php?lng=&lat=&userid=" + SettingsManager.getInstance().get("userid") + "&ccode=en_US&env=dev";

            // The spinner stays empty until this task finishes; until then getSelectedItem returns
            // "" and executeLogin rejects the login with a snackbar.
            new RetrieveLocationsTask().execute(new String[]{URL});
            birth_date.setHintTextColor(getResources().getColor(R.color.gray_2));
            // Touch, focus and click all open the date picker, so the field cannot be typed into;
            // returning false lets the field still take focus.
            birth_date.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.i("birth_date", "onTouch!!!");
                    hideKeyboard();
                    // showDialog builds the dialog through onCreateDialog only the first time for
                    // this id and reuses that dialog afterwards.
                    showDialog(DATE_DIALOG_ID);

                    return false;
                }
            });
            birth_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        hideKeyboard();
                        showDialog(DATE_DIALOG_ID);
                    }
                }
            });
            birth_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("birth_date", "onClick!!!");
                    hideKeyboard();
                    showDialog(DATE_DIALOG_ID);
                }
            });

            // Intentionally empty handlers; the selection is read only when login is clicked.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Restores the name saved in onStop; with a stored name, focus jumps straight to the
            // password.
            String userName = mAppPreference.getString("user_name");
            if (Utils.isNotEmpty(userName)) {
                user.setText(userName);
                pwd.requestFocus();
            } else {
                user.setSelectionToEnd();
                user.requestFocus();
            }

            skipLoginBtn = (CustomButton) mView.findViewById(R.id.btnSkipLogin);

            skipLoginBtn.setVisibility(View.VISIBLE);
            skipLoginBtn.setBackgroundStateColors("inforyou_login_skip", true, false);

            if (IPConstants.app_settings.containsKey("skip_btn_text_color")
                    && IPConstants.getKeySafely("skip_btn_text_color")!= null) {
                int skiplogintextColor = ColorParser.parseColor(IPConstants.getKeySafely("skip_btn_text_color"));
                skipLoginBtn.setTextColor(skiplogintextColor);
            }

            skipLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        try {

                            // A non-empty on_click_popup preference or needOnlyToken means this
                            // screen was opened over something else, so it just closes; otherwise
                            // booking pagers are closed and the next screen is opened.
                            if (Utils.isNotEmpty(mAppPreference.getString("on_click_popup"))|| needOnlyToken) {

                                if (isFromBookingDetailView) {
                                    // Only set when the screen came from booking detail; the login
                                    // button clears it again.
                                    mAppPreference.putString("skipped_from_detail", "yes");
                                }
                                onBackPressed();

                            } else {
                                finishBookingViewPagers();
                                startNextActivity();
                            }
                            // Written after either branch; onClick resets it to "" when the user
                            // chooses to log in instead.
                            mAppPreference.putString("skip_login", "yes");
                            finishPopups();
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                }
            });

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Uses birth_date's window token, which belongs to the whole screen's window, so any open
     * keyboard is hidden.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(birth_date.getWindowToken(), 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // Seeds today's date only when no date was picked yet; a picked date is kept in
                // the fields.
                if (year == 0) {
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
                // The zero-based month is passed straight through, matching what DatePickerDialog
                // expects.
                return new DatePickerDialog(this, datePickerListener, year, month, day);
        }
        return null;
    }
    /**
     * Stores the picked date and writes it as day-month-year with a one-based month and no zero
     * padding, plus a trailing space: 5 March 1990 becomes "5-3-1990 ", and onClick later turns it
     * into "5/3/1990 ".
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;


            // set selected date into text view
            birth_date.setText(new StringBuilder().append(day)
                    .append("-").append(month + 1).append("-").append(year)
                    .append(" "));
        }
    };

	@Override
    public void onClick(View v)
    {
		Log("LOGIN BUTTON CLICKED");

		if (v != null)
        {
			// Clears the skip flags, because choosing to log in replaces an earlier skip.
			mAppPreference.putString("skip_login", "");
			mAppPreference.putString("skipped_from_detail", "");
			if ( user != null && pwd != null )
            {
				// The user name is lowercased and trimmed; the password is sent exactly as typed.
				String userName = user.getText().toString().toLowerCase().trim();
				String psswd = pwd.getText().toString();

				// "" when no location is selected or its name is not in the map.
				String locationID = getSelectedItem();
				// Only dashes are replaced; the trailing space from the picker stays in the value
				// sent.
				String birthDate = birth_date.getText().toString().replace("-","/");
				executeLogin(userName, psswd, birthDate, locationID);
			}
		}
	}

    /**
     * Returns the id whose name equals the spinner's current item; if two ids share a name,
     * whichever HashMap iterates first wins, since its order is unspecified.
     */
    private String getSelectedItem() {
      for(Map.Entry<String, String> entry: locations.entrySet())
        {
            if(entry.getValue().equals(spinner.getSelectedItem())) {
                return  entry.getKey();
            }
        }

        return "";
    }

    /**
	 * Execute login request
	 * 
	 * @param userName
	 * @param pwd
	 */
    private void executeLogin(String userName, String pwd, String birthDate, String location_id) {
        // The form is built before validation; appid comes from a string resource.
        HashMap<String, String> loginMap = new HashMap<String, String>();
        loginMap.put("usr", userName);
        loginMap.put("pwd", pwd);
        loginMap.put("bdate", birthDate);
        loginMap.put("location_id", location_id);
        loginMap.put("appid",getResources().getString(R.string.user_id));
        try
        {
            // Checks run in order user, password, birth date, location, and the first failure
            // shows its message and returns without any network call.
            if ((user != null) && (this.pwd != null) && (birth_date != null) && (spinner != null)) {

                if (user.checkEmpty()) {
                    user.setError(R.string.lg_input_email_empty);
                    return;
                } else if (this.pwd.checkEmpty()) {
                    this.pwd.setError(R.string.lg_input_pwd_empty);
                    return;
                } else if ((birth_date.getText().toString().equals(""))) {
                    birth_date.setError(getString(R.string.lg_input_mail_is_empty));
                    return;
                }
                else if ((location_id.equals(""))) {
                    UXUtils.showSimpleSnackBar(in4uActivity, "Please select a location");
                    return;
                }

                // Without a connection an alert is shown and no task is created.
                if (haveNetConnection()) {
                    if (authTask != null) {
                        // cancel(true) may interrupt the older request, so only the newest login's
                        // result is expected to arrive.
                        authTask.cancel(true);
                    }
                    authTask = new LoginAuthTask(loginMap);
                    // Runs on the thread pool instead of the default serial executor, so the login
                    // need not wait for RetrieveLocationsTask to finish.
                    authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{"https://api.vendor.example/auth/doin4ulogin.php?"});
                } else {
                    showAlertBoxForWIFI();
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
	 * Error alert
	 * 
	 * @param code
	 * @param message
	 */
	private void onErrorAlert(int code, String message)
    {
		try
        {
			// An empty message shows no dialog at all, even when a code is present.
			if(!TextUtils.isEmpty(message))
            {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Title is the error_code string followed by the numeric code, e.g. "<error_code>
				// 401".
				builder.setTitle(getString(R.string.error_code) + " " + code);
				builder.setMessage(message);

				builder.setIcon(R.drawable.icon_alert);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}

				});
				builder.show();
			}
		}
		catch (Resources.NotFoundException nfe)
		{
			nfe.printStackTrace();
		}
	}

    /**
	 * Saving InforYou credentials
	 * 
	 * @param credentialsMap
	 */
	private void saveInforUCredentials(HashMap<String, String> credentialsMap)
	{
		// Saves only when both usr and pwd keys exist; the map built in executeLogin always has
		// them.
		if(credentialsMap != null && credentialsMap.size()>0 && credentialsMap.containsKey("usr") && credentialsMap.containsKey("pwd"))
        {
			mAppPreference.putString("inforu_username", credentialsMap.get("usr"));
			mAppPreference.putString("inforu_passwrod", credentialsMap.get("pwd"));
		}
	}

	/**
	 * Destroy pop ups when starting the next activity
	 * 
	 * @param token
	 *            - auth token to store
	 */
	private void startTargetActivity(String token)
    {
		try
        {
			if(eMessage != null)
            {
				eMessage.setVisibility(View.GONE);
			}
			// The token is stored under auth_success before navigation begins.
			mAppPreference.putString("auth_success", token);

			// Existing booking pagers are closed before a new one may be opened, and popups are
			// closed last.
			finishBookingViewPagers();
			startNextActivity();
			finishPopups();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Start destination activity
     */
    private void startNextActivity() {
        // Nothing opens when only a token was wanted or when the caller did not mark
        // fromBookingView.
        if(!needOnlyToken)
        {
            // The extra is turned to text and parsed, so only a value whose text is "true" in any
            // case counts; a missing value becomes "null" and parses as false.
            if(getIntent() != null && Boolean.parseBoolean(String.valueOf(Utils.getBundleValue(getIntent(), "fromBookingView")))){
                startBookingViewPagerActivity();
            }
        }
    }
    private void startBookingViewPagerActivity() {
        Intent bookingViewPager = new Intent(getActivity(), BookingViewPagerActivity.class);
        // Forwards every extra this screen received to the booking pager.
        bookingViewPager.putExtras(getIntent());
        startActivity(bookingViewPager);
    }

    /**
     * Always hides the progress dialog and reacts only to "noGo": the "tvtoast" error shows a
     * snackbar, any other error shows the inline error view; both callers here pass "".
     */
    public void handleResult(String status, String error) {
        hideProgressDialog();
        if (status.equalsIgnoreCase("noGo")) {
            //need to handle error.
            if (error.equalsIgnoreCase("tvtoast")) {
                UXUtils.showSimpleSnackBar(this, getResources().getString(R.string.login_failure_toast));
            } else if (eMessage != null) {
                eMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Activity getActivity() {
        // Prefers the activity field when set, falling back to this instance.
        return activity != null ? activity : this;
    }

    public static EdilabLoginActivity getIn4YouLoginActivity() {
        return in4uActivity;
    }

    @Override
    protected void onDestroy() {
        if(authTask != null)
        {
            authTask.cancel(true);
        }
        ActivitiesHolder.iPops.remove(this);
        if (in4uActivity == this) {
            in4uActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Saves the typed user name so the next onCreate can refill it.
        if(mAppPreference != null) {
            if(user != null)
                mAppPreference.putString("user_name", user.getText().toString());
            mAppPreference.putString("in4u_login_status", "in4u_login_status");
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


	private class LoginAuthTask extends AsyncTask<String, String, String>
    {
        /**
         * Form fields sent as the POST body.
         */
        private HashMap<String, String> mData;

		public LoginAuthTask(HashMap<String, String> data)
        {
			mData = data;
		}

		@Override
		protected void onPreExecute()
        {
			super.onPreExecute();
			showProgressDialogWithArgs(
					getString(R.string.inforyou_login),
					getString(R.string.login_progress_text));
		}

		@Override
		protected String doInBackground(String... urls)
        {
			String result = "";
			BasicHttpParams httpParams = new BasicHttpParams();
			// 20 second connect and read timeouts, so a stalled server ends the request instead of
			// hanging it.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			HttpConnectionParams.setTcpNoDelay(httpParams, true);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost post = new HttpPost(urls[0]);
			try
            {
                if(mData != null)
                {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    // Each map entry becomes one form field, URL-encoded as UTF-8.
                    Iterator<Map.Entry<String, String>> iterator = mData.entrySet().iterator();
                    while(iterator.hasNext())
                    {
                        Map.Entry<String, String> entry = iterator.next();
                        pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }

                    UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
                    post.setEntity(encodedFormEntity);
                    try {
                        HttpResponse response = client.execute(post);
                        result = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // Takes the text between the last colon plus two characters and the last
                        // double quote: for {"msg":"bad"} the colon is at 6, so the start is 8,
                        // the last quote is at 11, and the result is "bad".
                        int pos = result.lastIndexOf(":");
                        int count = result.lastIndexOf("\"");
                        // If the quote comes before that start, substring throws and the catch
                        // below runs, but result already holds the body and is still returned.
                        String response_data = result.substring(pos + 2, count);
                        showErrorDialog(response_data);
                    }
                    catch (UnknownHostException pe){
                        pe.printStackTrace();
                    }
                }

 			}
			catch(UnsupportedEncodingException uee)
            {
				uee.printStackTrace();
			}
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Releases the connection on every path, including failures.
                client.getConnectionManager().shutdown();
            }

            return result;
		}

		@Override
		protected void onPostExecute(String result)
        {
			// An empty body goes to handleResult, which shows the inline error.
			if(Utils.isNotEmpty(result))
            {
				try
                {

					JSONObject jObj = new JSONObject(result);

                    // The error object is read first but is only used when no token is present.
                    JSONObject pErrorObj = jObj.optJSONObject("error");
                    jObj.keys();
                    Logger.onChannel(Channel.DEBUG, "# LOGIN RESPONSE received");

                    // Progress is hidden here for parseable replies; the JSON failure path hides
                    // it through handleResult.
                    hideProgressDialog();
					String token = jObj.optString(UserData.KEY_TOKEN);
                    Logger.onChannel(Channel.DEBUG, "# TOKEN received : " + Utils.isNotEmpty(token));

                    // A non-empty token counts as success even if an error object is also present.
                    if (Utils.isNotEmpty(token)) {
                        saveInforUCredentials(mData);
                        startTargetActivity(token);
                    } else {

                        // With neither a token nor an error object, nothing is shown beyond hiding
                        // the progress dialog.
                        if (pErrorObj != null) {
                            int errorCode = pErrorObj.optInt("code");
                            String errDesc = pErrorObj.optString("message");
                            Logger.onChannel(Channel.DEBUG, "# CALLING ALERT WITH CODE : " + errorCode + ", MESSAGE : " + errDesc);

                            onErrorAlert(errorCode, errDesc);
                        }
                    }
				}
                catch (JSONException e)
                {
					e.printStackTrace();
                    handleResult("noGo", "");
                }
			}
            else
            {
                handleResult("noGo", "");
			}
		}
	}

    /**
     * Fetches the location list with a GET, then fills locations, locationNames and the spinner on
     * the UI thread.
     */
    private class RetrieveLocationsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgressDialogWithArgs(
                    EdilabLoginActivity.this.getResources().getString(R.string.inforyou_login),
                    EdilabLoginActivity.this.getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";

            // No request is made when the URL is empty or there is no connection; "" is returned
            // instead.
            if (Utils.isNotEmpty(urls[0]) && Utils.haveNetConnection(mContext)) {
                HttpClient httpClient = new DefaultHttpClient();
                // Only the connection timeout is set here, at 30 seconds.
                HttpConnectionParams.setConnectionTimeout(
                        httpClient.getParams(), 30000);
                HttpGet httpGet = new HttpGet(urls[0]);
                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    if (response != null) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try {
                                result = EntityUtils.toString(entity, "UTF-8");
                                if (result != null) {
                                    Logger.onChannel(Channel.DEBUG, "# result : result");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Empty result: hide progress and leave the spinner empty.
            if (!Utils.isNotEmpty(result)) {
                hideProgressDialog();
                return;
            } else {
                hideProgressDialog();
                Log.i("RetrieveLocationsTask", result);

                try {
                    JSONObject json_data = new JSONObject(result);
                    // Expects a "data" array of objects with uniqueid and name; a missing key
                    // throws, leaving earlier entries in both collections but never setting the
                    // spinner.
                    JSONArray locationsArray = json_data.getJSONArray("data");

                    for(int i = 0; i < locationsArray.length(); i++){
                        JSONObject locationObject = locationsArray.getJSONObject(i);
                        String uniqueId = locationObject.getString("uniqueid");
                        String name = locationObject.getString("name");
                        // A repeated uniqueid overwrites its name in the map, while the name list
                        // keeps both.
                        locations.put(uniqueId, name);
                        locationNames.add(name);
                    }

                    setLocationsSpinner();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void setLocationsSpinner() {
            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    EdilabLoginActivity.this,
                    android.R.layout.simple_spinner_item,
                    locationNames);
            // Drop down layout style - list view with radio button
            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The adapter reads locationNames directly, so the list order is the order shown.
            spinner.setAdapter(dataAdapter);
        }
    }
}
