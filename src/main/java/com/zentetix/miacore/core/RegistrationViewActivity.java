/*
 * Builds a registration form at run time from a JSON description fetched over HTTP, checks what
 * the user enters, and posts it back. onCreateContentView builds the request URL and starts
 * FormViewParserTask. Its onPostExecute parses the JSON, applies the style map, adds views for
 * each visible field to formbody, and records the input views in viewList. The submit button's
 * handler walks the same JSON again and pairs each field with viewList by position to fill mData.
 * After validation it hands mData to FormDataSubmitTask, which posts it to post_url and shows a
 * success or failure dialog based on the reply. Date and hour fields open the activity's managed
 * picker dialogs, which write back through the shared year, month, day, hour and minute fields.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are shared by the parser task, the submit handler and the picker listeners. Apart
 * from the two doInBackground bodies, the code that touches them runs on the UI thread, through
 * lifecycle callbacks, listeners and onPostExecute.
 */
public class RegistrationViewActivity extends ZenteTixActivity implements IDynamicForm, IDynamicPageStyles {

    /**
     * Identifiers passed to showDialog and matched in onCreateDialog; they only need to differ
     * from each other and from any other managed dialog id.
     */
    private static final int DATE_DIALOG_ID = 999;
    private static final int TIME_DIALOG_ID = 998;

    /**
     * Each date or hour field that is built overwrites the matching reference, so picker results
     * go to the most recently built field of that kind. msgTop is the error label placed above the
     * fields.
     */
    private TextView
            etDisplayDate,
            etDisplayTime,
            msgTop;

    /**
     * Error banner placed with the terms row. It exists only when the form has a terms field, and
     * setErrorMessageTopBottom shows nothing without it.
     */
    private AlertView msgBottom;

    /**
     * Extra field created next to a password field. It is not added to viewList, so it is never
     * posted; it is only compared with the password during validation.
     */
    private EditText confirmPassword;

    /**
     * Terms checkbox. It stays null when the form has no terms field, and the submit check treats
     * null as accepted.
     */
    private CheckBox checkBox;

    private Button resetBtn;

    /**
     * Dialog shown while the form is being posted. The submit handler creates it and passes it to
     * FormDataSubmitTask, which shows and later dismisses it.
     */
    private ProgressDialog myProgressDialog;

    private ClickableTextView tvTerms;
    private LinearLayout formbody, offlineBody;

    /**
     * Current picker values. setCurrentDateOnView and setCurrentTimeOnView seed them, and the
     * picker listeners update them. month is zero-based, as Calendar and DatePicker use it.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * Only the latest task of each kind is kept; starting a new one first cancels the previous
     * one.
     */
    private FormDataSubmitTask submitTask;
    private FormViewParserTask viewParseTask;
    /**
     * Values read from the top level of the form JSON. optString yields an empty string when a key
     * is absent, so a missing submit_button means no button is built.
     */
    private String request_type = "",
            form_message = "", terms_url = "", post_url = "", submit_button = "";

    /**
     * Set to true before a form load or a submit attempt. FormDataSubmitTask shows its dialog in
     * onPreExecute only when this is true.
     */
    private boolean loadStatus = false;

    /**
     * Input views in the order they were added, one for each field that is neither hidden nor
     * terms. The submit handler depends on this order to match views to JSON fields by position.
     */
    private List<View> viewList = new ArrayList<>();

    /**
     * Post body, shared with FormDataSubmitTask by reference. Entries persist across submit
     * attempts and are overwritten by key, so a field named email keeps only its latest value.
     */
    private HashMap<String, String> mData = new HashMap<String, String>();

    /**
     * Option labels of the list field built most recently; the list is replaced for each list
     * field.
     */
    private List<String> spinnerData = new ArrayList<String>();
    /**
     * Maps a trimmed option label to its value across all list fields. If a label appears in two
     * lists, the value from the later list wins, because put overwrites.
     */
    private HashMap<String, String> spinMap = new HashMap<String, String>();
    /**
     * Base query string. onCreateContentView appends parameters to it in place, so it must be
     * built only once per instance.
     */
    private String REG_API_URL = "https://api.formservice.example/getform.php?";

    /**
     * Page style values keyed by name. Every styleMap.get below expects its key to be present.
     * Numeric entries are parsed with Integer.valueOf or Float.valueOf.
     */
    private HashMap<String, String> styleMap = new HashMap<>();

    /**
     * Fallback border colors and error-background settings. Before any field is built, the parser
     * replaces all of these except defaultStrokeColor with values from the style map.
     */
    private int defaultStrokeColor = Color.GRAY,
            onFocusStrokeColor = Color.BLUE,
            onErrorStrokeColor = Color.RED,
            fill = Color.WHITE,
            stroke = Color.LTGRAY,
            strokeWidth = 2;

    private float cornerRadius = 4.0f;

    /**
     * Sets the layout, builds the form, forces the back button, and hides any progress dialog the
     * superclass may be showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.onChannel(Channel.DEBUG, "# onCreate: REGISTRATION-VIEW-ACTIVITY");
        setContentView(R.layout.form_view_layout, R.id.form_view_layout);
        onCreateContentView();
        forceBackButton();

        hideProgressDialog();

    }

    /**
     * Sets up the header reset button and the retry action. It then starts loading the form when
     * online, or shows the offline state otherwise.
     */
    @Override
    public void onCreateContentView() {
        try {
            Utils.hideSoftKeyboard(getActivity());

            // Adds the query parameters: the app id from resources (used for both userid and
            // appid), the current locale language (used for both lang and ccode), fixed
            // request_type, request_section and usr values, and two values read from preferences.
            REG_API_URL = REG_API_URL + "userid=" + getResources().getString(R.string.user_id) + "&lang="
                    + LocaleUtils.getInstance().getLocale(this).getLanguage()
                    + "&request_type=system_register&request_section=system&ccode="
                    + LocaleUtils.getInstance().getLocale(this).getLanguage()
                    + "&usr=email&appid="
                    + getResources().getString(R.string.user_id)
                    + "&fb_access_token=" + mAppPreference.getString("fb_access_token")
                    + "&fb_user_id=" + mAppPreference.getString("fb_user_id");

            // The reset button is styled here but stays hidden (GONE).
            resetBtn = (Button) header.findViewById(R.id.btn_reset);
            resetBtn.setVisibility(View.GONE);
            resetBtn.setText(Html.fromHtml(Utils.getIconCharacter("f14b")));
            if (null != webFont) resetBtn.setTypeface(webFont);

            // 10 dp converted to pixels using the screen density; at density 2.0 this gives 20 px.
            final int leftBarRightMargin = (int) (10 * density);
            resetBtn.setTextColor(Color.LTGRAY);
            resetBtn.setTextSize(18);
            LinearLayout.LayoutParams resetBtnParams = (LinearLayout.LayoutParams) resetBtn.getLayoutParams();
            resetBtnParams.rightMargin = leftBarRightMargin;

            // MULTIPLY tints the button's existing background with the nav bar color from the app
            // settings.
            resetBtn.getBackground().setColorFilter(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_color")), PorterDuff.Mode.MULTIPLY);

            resetBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View aView) {
                    viewList.size();
                }
            });
            // Retry repeats the initial load only when online. Otherwise the tap does nothing and
            // the offline view stays.
            tvRetry.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View aView) {
                    if (haveNetConnection()){
                        loadStatus = true;
                        if (offlineBody != null) offlineBody.setVisibility(View.GONE);

                        if (loadingDialog != null) showProgressDialog();
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an
                        // earlier load still in flight will not also add views to formbody.
                        if (viewParseTask != null)
                            viewParseTask.cancel(true);
                        viewParseTask = new FormViewParserTask();
                        viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REG_API_URL);
                    }

                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // formbody must be found before the parser task runs, because onPostExecute adds every
        // form view to it.
        formbody = (LinearLayout) findViewById(R.id.form_body_container);
        formbody.setPadding(10, 0, 10, 0);
        // Touching the empty area of the form container hides the soft keyboard.
        setupUI(formbody, this);

        if (haveNetConnection()) {
            loadStatus = true;
            if (viewParseTask != null)
                viewParseTask.cancel(true);

            viewParseTask = new FormViewParserTask();
            viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REG_API_URL);
        } else {
            // Shows the offline view instead of loading; the retry listener can start the load
            // later.
            handleExceptions(offlineBody, loadingDialog, "nonet");
        }
        forceBackButton();
    }

    /**
     * Attaches a keyboard-hiding touch listener to the given view if it is not an EditText, or if
     * it is an EditText whose tag type is .date or .hour. The listener returns false, so the touch
     * still reaches the view's own handling. Only the given view is handled; its children are not
     * visited.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view, final Activity activity) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(activity);
                    return false;
                }
            });
        } else {
            // Tags have the form required.type. For example, "1.date" gives fieldType ".date"; the
            // type keeps its leading dot and is taken from the first dot on.
            String tag = ((EditText) view).getTag().toString();
            String fieldType = "";
            if (null != tag && tag.contains(".")) {
                fieldType = tag.substring(tag.indexOf(".")).trim();
            }
            if ((null != fieldType) && (fieldType.equals(".date") || fieldType.equals(".hour"))) {
                view.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        Utils.hideSoftKeyboard(activity);
                        return false;
                    }
                });
            }
        }

    }

    /**
     * Any touch that no child view consumes hides the keyboard before the normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Utils.hideSoftKeyboard(getActivity());
        return super.onTouchEvent(event);
    }

    /**
     * Shows a success dialog. Its OK button hides the submit button and closes the activity.
     * Nothing is shown when ctx is null.
     */
    protected void showSuccessMessage(Context ctx, String message) {
        if (ctx != null) {
            Builder alterBuilder = new AlertDialog.Builder(ctx);
            alterBuilder.setIcon(R.drawable.icon_success);
            alterBuilder.setTitle(R.string.message_title);
            alterBuilder.setMessage(message);
            alterBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Found by the id the parser task gives to the dynamic submit button.
                    Button btn = (Button) findViewById(R.id.dynamic_button);
                    btn.setVisibility(View.GONE);
                    finish();
                }
            });
            alterBuilder.show();
        }
    }

    /**
     * Failure dialog whose OK button only dismisses it. The form stays filled in, so the user can
     * correct it and submit again.
     */
    protected void showFailureAlert(Context ctx, String errMessage) {
        if (ctx != null) {
            Builder alterBuilder = new AlertDialog.Builder(ctx);
            alterBuilder.setIcon(R.drawable.icon_alert);
            alterBuilder.setTitle(R.string.message_title);
            alterBuilder.setMessage(errMessage);
            alterBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alterBuilder.show();
        }
    }

    /* Async Task for Dynamic View parsing and manipulating */
    private class FormViewParserTask extends AsyncTask<String, Void, String> {

        /**
         * Sizes in dp converted to pixels using density; for example, fieldHeight is 80 px at
         * density 2.0.
         */
        private int margin = (int) (10 * density);
        private int fieldHeight = (int) (40 * density);
        private int fieldErrorHeight = (int) (30 * density);
        private int tvHeaderHeight = (int) (50 * density);
        private int textViewHeight = (int) (100 * density);

        /**
         * Each params object is shared by every view of its kind, so the last setMargins call on
         * it applies to all of those views. Giving one view different margins needs a params
         * object of its own.
         */
        private LinearLayout.LayoutParams
                tvHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tvHeaderHeight),
                textviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, textViewHeight),
                fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight),
                fieldErrorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldErrorHeight),
                btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight),
                termsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                termsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight);

        /**
         * Fetches the form JSON with a GET on args[0]. It returns an empty string when offline, on
         * any failure, or when the response has no body; onPostExecute then builds nothing.
         */
        @Override
        protected String doInBackground(String... args) {
            String results = "";
            if (haveNetConnection()) {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(args[0]);
                try {
                    HttpResponse response = client.execute(get);
                    if (response.getEntity() != null) {
                        try {
                            results = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ClientProtocolException e) {
                    // Each failure shows the offline view through handleExceptions and leaves the
                    // result empty.
                    handleExceptions(offlineBody, loadingDialog, "nonet");
                    e.printStackTrace();
                } catch (IOException e) {
                    handleExceptions(offlineBody, loadingDialog, "nonet");
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    handleExceptions(offlineBody, loadingDialog, "nonet");
                    e.printStackTrace();
                } catch (Exception e) {
                    handleExceptions(offlineBody, loadingDialog, "nonet");
                    e.printStackTrace();
                }
            }
            return results;
        }

        /**
         * Runs on the UI thread with the fetched text. A JSON error stops the build at that point
         * and leaves any views already added. The progress dialog is hidden on every path.
         */
        @Override
        protected void onPostExecute(String results) {
            try {
                if (Utils.isNotEmpty(results)) {
                    String type = "", defValue = "", optionVal = "";
                    try {
                        final JSONObject jsonResults = new JSONObject(results);
                        // These top-level values drive the rest of the flow: post_url is the
                        // submit target, terms_url is the fallback terms page, and submit_button
                        // is the button label.
                        post_url = jsonResults.optString("post_url");
                        terms_url = jsonResults.optString("terms_url");
                        request_type = jsonResults.optString("request_type");
                        form_message = jsonResults.optString("form_message");
                        submit_button = jsonResults.optString("submit_button");

                        // Fixed entries sent with every submission, along with the request_type
                        // the server returned.
                        mData.put("client", "mobile");
                        mData.put("request_type", request_type);
                        mData.put("platform", "android");
                        mData.put("os_version", "" + Utils.getAPILevel());

                        // Loaded before any view is styled. Every later styleMap.get depends on
                        // this map holding the keys it asks for.
                        styleMap = StyleJSONParser.getStyleMap("app_registration_page_styles");


                        // With an empty form_message no headline is added, and formbody then
                        // starts with msgTop.
                        if (Utils.isNotEmpty(form_message)) {

                            TextView comment = new TextView(getActivity());
                            comment.setId(R.id.dynamic_textview);
                            tvHeaderParams.setMargins(5, 5, 5, 0);

                            comment.setTextColor(ColorParser.parseColor(styleMap.get("headline_text_color")));
                            comment.setTextSize(Float.valueOf(styleMap.get("headline_text_size")));

                            // With NO, the message is lowercased and then passed to
                            // capitalizeFirstLetter; any other value uppercases the whole message.
                            if (styleMap.get("headline_text_is_uppercase").equalsIgnoreCase("NO")) {
                                form_message = Utils.capitalizeFirstLetter(form_message.toLowerCase());
                            } else {
                                form_message = form_message.toUpperCase();
                            }

                            comment.setText(form_message);
                            comment.setLayoutParams(tvHeaderParams);
                            comment.setGravity(Gravity.CENTER);
                            formbody.setGravity(Gravity.CENTER);
                            formbody.addView(comment);
                        }

                        // msgTop is always added right after the optional headline, hidden until
                        // an error occurs.
                        msgTop = new TextView(getActivity());
                        msgTop.setId(R.id.error_message1);
                        msgTop.setVisibility(View.GONE);
                        fieldErrorParams.setMargins(margin, 0, margin, 0);
                        msgTop.setLayoutParams(fieldErrorParams);
                        msgTop.setGravity(Gravity.CENTER);

                        formbody.setGravity(Gravity.CENTER);

                        // Border colors and error-background settings from the style map replace
                        // the field defaults, and later border drawing uses them.
                        onFocusStrokeColor = ColorParser.parseColor(styleMap.get("focus_bg_stroke_color"));
                        onErrorStrokeColor = ColorParser.parseColor(styleMap.get("error_bg_stroke_color"));

                        fill = ColorParser.parseColor(styleMap.get("error_message_bg_color"));
                        stroke = ColorParser.parseColor(styleMap.get("error_message_bg_stroke_color"));
                        strokeWidth = Integer.valueOf(styleMap.get("error_message_bg_stroke_width"));
                        cornerRadius = Float.valueOf(styleMap.get("error_message_bg_corner_radius"));

                        // The same drawable object is the background of both msgTop and msgBottom.
                        GradientDrawable shapeDrawable = CustomGradientDrawable.getShapedDrawable(cornerRadius, fill, stroke, strokeWidth, null);

                        msgTop.setBackgroundDrawable(shapeDrawable);
                        formbody.addView(msgTop);

                        // fields must be an array. getJSONArray throws when it is absent, which
                        // ends the build here.
                        JSONArray jsonArray = jsonResults.getJSONArray("fields");
                        int jsonLength = jsonArray.length();

                        // Each hidden field creates nothing. Each terms field creates views
                        // outside viewList. Every other field adds exactly one view to viewList,
                        // which keeps the positional pairing in the submit handler correct.
                        for (int i = 0; i < jsonLength; ++i) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            type = object.optString("control_type");
                            // defValue holds the field's required flag, not a default value. It
                            // becomes the first part of the view tag: required "1" with type
                            // "email" gives the tag "1.email".
                            defValue = object.optString("required");
                            String fieldId = object.optString("name");

                            if (!type.equals("hidden")) {
                                // A list field becomes a Spinner. Its tag is set only when
                                // required is non-empty, and the validation pass skips spinners.
                                if (type.equals("list")) {
                                    Spinner spinner = new Spinner(getActivity());
                                    spinner.setId(R.id.dynamic_spinner);
                                    if (defValue != null && !defValue.equals("")) {
                                        spinner.setTag(defValue + "." + type);
                                    }
                                    // datasource entries supply a label and a value. A
                                    // LinkedHashMap keeps their order for display, and duplicate
                                    // labels within one list collapse into one entry holding the
                                    // last value.
                                    JSONArray jArray = object.getJSONArray("datasource");
                                    Map<String, String> options = new LinkedHashMap<String, String>();
                                    for (int j = 0; j < jArray.length(); ++j) {
                                        JSONObject jObject = jArray.getJSONObject(j);
                                        String option = jObject.optString("option");
                                        optionVal = jObject.optString("value");
                                        spinMap.put(option.trim(), optionVal);
                                        options.put(option, optionVal);
                                    }
                                    // The displayed labels are trimmed, so they match the trimmed
                                    // keys that spinMap uses for the lookup on submit.
                                    spinnerData = new ArrayList<String>();
                                    for (Object entry : options.entrySet()) {
                                        spinnerData.add(((Map.Entry<String, String>) entry).getKey().trim());
                                    }
                                    addItemsOnSpinner(getActivity(), spinner, spinnerData);

                                    fieldParams.setMargins(margin, margin, margin, 0);
                                    spinner.setLayoutParams(fieldParams);

                                    viewList.add(spinner);
                                    formbody.addView(spinner);
                                } else if (type.equals("text")) {
                                    EditText editText = new EditText(getActivity());
                                    // Text inputs get id i + 1 from the field's position in the
                                    // JSON, so the third field gets id 3.
                                    editText.setId(i + 1);
                                    editText.setSingleLine(false);

                                    if (Utils.isNotEmpty(defValue)) {
                                        editText.setTag(defValue + "." + type);
                                    }
                                    editText.setHint(Utils.capitalizeFirstLetter(object.optString("placeholder")));
                                    editText.setGravity(Gravity.TOP | Gravity.LEFT);
                                    textviewParams.setMargins(margin, margin, margin, 0);
                                    editText.setLayoutParams(textviewParams);

                                    viewList.add(editText);
                                    formbody.addView(editText);
                                } else if (type.equals("terms")) {
                                    msgBottom = new AlertView(getActivity());
                                    msgBottom.setId(R.id.error_message2);
                                    msgBottom.setVisibility(View.GONE);
                                    fieldErrorParams.setMargins(margin, margin, margin, 0);
                                    msgBottom.setLayoutParams(fieldErrorParams);
                                    msgBottom.setGravity(Gravity.CENTER);

                                    formbody.setGravity(Gravity.CENTER);

                                    msgBottom.setBackgroundDrawable(shapeDrawable);
                                    formbody.addView(msgBottom);


                                    LinearLayout tCLayout = new LinearLayout(getActivity());

                                    termsLayoutParams.setMargins(margin, margin, margin, 0);
                                    termsLayoutParams.gravity = Gravity.LEFT;

                                    tCLayout.setGravity(Gravity.LEFT);
                                    tCLayout.setLayoutParams(termsLayoutParams);

                                    checkBox = new CheckBox(getActivity());
                                    checkBox.setId(R.id.dynamic_terms_checkbox);
                                    checkBox.setChecked(false);
                                    checkBox.setLayoutParams(termsParams);
                                    tCLayout.addView(checkBox);

                                    // Touching the checkbox redraws its border in the focus color,
                                    // which clears an earlier error border. Returning false lets
                                    // the tap still toggle the box.
                                    checkBox.setOnTouchListener(new OnTouchListener() {
                                        public boolean onTouch(View v, MotionEvent event) {
                                            Utils.onDrawBoarder(checkBox, onFocusStrokeColor, "onFocus");
                                            return false;
                                        }
                                    });

                                    tvTerms = new ClickableTextView(getActivity());
                                    tvTerms.setId(R.id.dynamic_tv_terms_conditions);

                                    String strTerms = new String(object.optString("placeholder"));

                                    // Only "yes", in any case, uppercases the label; any other
                                    // value passes it through capitalizeFirstLetter.
                                    if (styleMap.get("terms_text_is_uppercase").equalsIgnoreCase("yes")) {
                                        strTerms = strTerms.toUpperCase();
                                    } else {
                                        strTerms = Utils.capitalizeFirstLetter(strTerms);
                                    }

                                    SpannableString spanString = new SpannableString(strTerms);
                                    // The underline spans the whole label, from 0 to its length.
                                    spanString.setSpan(new UnderlineSpan(), 0, strTerms.length(), 0);

                                    tvTerms.setText(spanString);
                                    tvTerms.setSingleLine();
                                    tvTerms.setTextColor(ColorParser.parseColor(styleMap.get("terms_text_color")));
                                    tvTerms.setTextSize(Float.valueOf(styleMap.get("terms_text_size")));

                                    tvTerms.setTypeface(null, Typeface.BOLD);
                                    tvTerms.setPadding(5, 0, 0, 0);
                                    tvTerms.setLayoutParams(termsParams);
                                    tCLayout.addView(tvTerms);
                                    formbody.addView(tCLayout);

                                    tvTerms.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            //Start the Terms page instance if it is available

                                            Intent termsIntent = NavigationFactory.getInstance().getIntentByInstance(RegistrationViewActivity.this, "terms");

                                            // A configured terms screen takes priority. Otherwise
                                            // terms_url opens in the generic web view, which needs
                                            // a connection; offline, a Wi-Fi alert is shown
                                            // instead.
                                            if (termsIntent != null) {
                                                Utils.copyBundleValue("isChild", true, termsIntent);
                                                NavigationFactory.getInstance().startActivityAfterPermissionRequests(RegistrationViewActivity.this, termsIntent);

                                            } else {
                                                /* open the default generic web-view! */
                                                if (haveNetConnection()) {
                                                    Logger.onChannel(Channel.DEBUG, "# opening terms and conditions on url : " + terms_url);
                                                    Intent intent = new Intent(RegistrationViewActivity.this, Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
                                                    Utils.copyBundleValue("url", terms_url, intent);
                                                    Utils.copyBundleValue("isChild", true, intent);
                                                    // backDisabled is passed on only when this activity
                                                    // received it, and it is always passed as YES.
                                                    if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
                                                        Utils.copyBundleValue("backDisabled", "YES", intent);
                                                    }
                                                    startActivity(intent);
                                                } else {
                                                    showAlertBoxForWIFI();
                                                }
                                            }
                                        }
                                    });


                                } else {
                                    // Every other type, such as email, number, password, date or
                                    // hour, becomes a single-line EditText. The type decides the
                                    // input type and any extra behavior below.
                                    EditText editText = new EditText(getActivity());
                                    editText.setId(i + 1);
                                    editText.setSingleLine(true);
                                    if (defValue != null && !defValue.equals("")) {
                                        editText.setTag(defValue + "." + type);
                                        // The hint is shown only for required fields, meaning
                                        // required is "1" or "true" (in any case) after trimming.
                                        if (defValue.trim().equals("1") || defValue.trim().equalsIgnoreCase("true")) {
                                            try {
                                                editText.setHint(Utils.capitalizeFirstLetter(object.optString("placeholder")));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    editText.setFocusableInTouchMode(true);

                                    if (type.equals("email")) {
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                    }
                                    // number fields and a textfield named mobile both use the
                                    // datetime input class.
                                    if (type.equals("number")) {
                                        editText.setInputType(InputType.TYPE_CLASS_DATETIME);
                                    }

                                    if (type.equals("textfield") && fieldId.equals("mobile")) {
                                        editText.setInputType(InputType.TYPE_CLASS_DATETIME);
                                    }

                                    // A password field also creates confirmPassword, which is
                                    // placed right after it but kept out of viewList. The submit
                                    // handler reads it directly to compare it with the password
                                    // and to check that it is not empty.
                                    if (type.equals("password")) {
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                                        confirmPassword = new EditText(getActivity());
                                        confirmPassword.setId(R.id.confirm_password);
                                        confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        Utils.onDrawBoarder(confirmPassword, onFocusStrokeColor, "onFocus");
                                        confirmPassword.setHint(getApplication().getResources().getString(R.string.confirm_password_field_hint));

                                        confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        fieldParams.setMargins(margin, margin, margin, 0);
                                        confirmPassword.setLayoutParams(fieldParams);
                                        confirmPassword.setTag(1 + ".textfield.pwd2");
                                    }

                                    // Date and hour fields accept no typing; a click opens the
                                    // picker. The setCurrent methods seed the picker values, but
                                    // the text stays empty until a value is picked.
                                    if (type.equals("date")) {
                                        editText.setInputType(InputType.TYPE_NULL);
                                        editText.setFocusableInTouchMode(false);
                                        etDisplayDate = editText;
                                        setCurrentDateOnView(editText);
                                        addListenerOnDateEditText(editText);
                                    }

                                    if (type.equals("hour")) {
                                        editText.setInputType(InputType.TYPE_NULL);
                                        editText.setFocusableInTouchMode(false);
                                        etDisplayTime = editText;
                                        setCurrentTimeOnView(editText);
                                        addListenerOnTimeEditText(editText);
                                    }

                                    // Re-sets the shared fieldParams margins before use; see the
                                    // note on shared params.
                                    fieldParams.setMargins(margin, margin, margin, 0);
                                    editText.setLayoutParams(fieldParams);

                                    viewList.add(editText);
                                    formbody.addView(editText);
                                    // confirmPassword is added after the password so it appears
                                    // directly below it.
                                    if (type.equals("password")) {
                                        formbody.addView(confirmPassword);
                                    }
                                }
                            }
                        }
                        /* Creating button dynamically */
                        if (Utils.isNotEmpty(submit_button)) {
                            Button btn = new Button(getActivity());
                            btn.setId(R.id.dynamic_button);
                            btn.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.ad_btn_blue_large));
                            btn.setText(submit_button.toUpperCase());
                            btn.setPadding(10, 0, 10, 0);
                            btn.setTextSize(16);
                            btn.setTextColor(Color.WHITE);
                            btnParams.setMargins(margin, margin + margin, margin, margin + margin);
                            btn.setLayoutParams(btnParams);
                            formbody.setGravity(Gravity.CENTER);
                            formbody.addView(btn);
                            btn.setOnClickListener(new OnClickListener() {

                                @Override
                                @SuppressWarnings("deprecation")
                                public void onClick(View v) {
                                    // loadStatus is set here, so the check below passes and
                                    // FormDataSubmitTask's onPreExecute will show the dialog.
                                    loadStatus = true;

                                    hideProgressDialog();
                                    if (loadStatus) {
                                        // A new sending dialog is made only when no loading dialog
                                        // is showing. Otherwise myProgressDialog keeps its
                                        // previous value, which may be null.
                                        if (loadingDialog == null || !loadingDialog.isShowing()) {
                                            myProgressDialog = new ProgressDialog(getActivity());
                                            myProgressDialog.setMessage(getApplication().getResources().getString(R.string.data_sending_text));
                                            myProgressDialog.setCancelable(false);
                                            myProgressDialog.setIndeterminate(true);
                                            myProgressDialog.setProgress(0);
                                            try {
                                                myProgressDialog.show();
                                            } catch (Exception e) {

                                            }

                                        }
                                    }

                                    try {
                                        // The same response text is parsed again, so the field
                                        // list is walked in the order that was used to build the
                                        // views.
                                        JSONObject jsonResults = new JSONObject(results);
                                        JSONArray jsonArray = jsonResults.getJSONArray("fields");

                                        // k counts the visible non-terms fields and indexes
                                        // viewList. For fields [hidden, email, terms, password],
                                        // email maps to viewList[0] and password to viewList[1].
                                        int k = 0;
                                        for (int j = 0; j < jsonArray.length(); ++j) {
                                            JSONObject object = jsonArray.getJSONObject(j);

                                            String type = object.optString("control_type");
                                            String id = object.optString("name");

                                            // push the hidden fields value to post data //
                                            if (type.equals("hidden") && !object.isNull("default_value")) {
                                                String __value = object.optString("default_value");
                                                if (Utils.isNotEmpty(__value)) {
                                                    mData.put(id, __value);
                                                }
                                            }
                                            // end hidden fields push to post data //

                                            if (!type.equals("terms") && !type.equals("hidden")) {
                                                if (type.equals("list")) {
                                                    if (viewList.get(k) instanceof Spinner) {
                                                        Spinner spin = (Spinner) viewList.get(k);
                                                        String keyOfSelectedSpinValue = String.valueOf(spin.getSelectedItem());
                                                        // The selected label is mapped back to its value
                                                        // through spinMap, and the value is trimmed.
                                                        mData.put(id, spinMap.get(keyOfSelectedSpinValue).trim());
                                                    }
                                                } else if (type.equals("text")) {
                                                    if (viewList.get(k) instanceof TextView) {
                                                        TextView textview = (TextView) viewList.get(k);
                                                        mData.put(id, textview.getText().toString());
                                                    }
                                                } else {
                                                    if (viewList.get(k) instanceof EditText) {
                                                        EditText editText = (EditText) viewList.get(k);
                                                        mData.put(id, editText.getText().toString());
                                                    }
                                                }
                                                ++k;
                                            }
                                        }

                                        // The validation pass looks only at EditTexts in viewList.
                                        // It counts problems by kind and marks each bad field with
                                        // the shake animation and an error border.
                                        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                                        int blank = 0, email = 0, password = 0;

                                        for (View view : viewList) {
                                            if (view instanceof EditText) {
                                                EditText ed = (EditText) view;
                                                // Trimmed length, so a field holding only spaces
                                                // counts as empty.
                                                Integer len = ed.getText().toString().trim().length();
                                                String message = null;
                                                Object obj = null;
                                                try {
                                                    obj = ed.getTag();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (null != obj) message = obj.toString();
                                                String fieldDefVal = "";
                                                String fieldType = "";
                                                // Untagged, optional fields get empty parts and are
                                                // skipped entirely, keeping whatever border they
                                                // already had.
                                                if (Utils.isNotEmpty(message) && message.contains(".")) {
                                                    fieldDefVal = message.substring(0, message.indexOf(".")).trim();
                                                    fieldType = message.substring(message.indexOf(".")).trim();
                                                }
                                                if (Utils.isNotEmpty(fieldDefVal) && Utils.isNotEmpty(fieldType)) {
                                                    // Here only "1" or lowercase "true" count as
                                                    // required. Other tagged fields just get the focus
                                                    // border.
                                                    if (fieldDefVal.equals("1") || fieldDefVal.equals("true")) {
                                                        if (len == 0) {
                                                            ed.setAnimation(shake);
                                                            Utils.onDrawBoarder(ed, onErrorStrokeColor, "onError");
                                                            // An empty date or hour field becomes focusable but
                                                            // stays out of touch focus, so a tap still opens the
                                                            // picker.
                                                            if(fieldType.equals(".date") || fieldType.equals(".hour")) {
                                                                ed.setFocusable(true);
                                                                ed.setFocusableInTouchMode(false);
                                                            }
                                                            blank++;

                                                        } else {
                                                            // A valid email also hides both error messages. An
                                                            // invalid one counts toward email errors.
                                                            if (fieldType.equals(".email")) {
                                                                if (Utils.isEmailValid(((EditText) view).getText().toString().trim())) {
                                                                    Utils.onDrawBoarder(ed, onFocusStrokeColor, "onFocus");
                                                                    msgTop.setVisibility(View.GONE);
                                                                    if (null != msgBottom) msgBottom.setVisibility(View.GONE);
                                                                } else {
                                                                    ed.setAnimation(shake);
                                                                    Utils.onDrawBoarder(ed, onErrorStrokeColor, "onError");
                                                                    email++;
                                                                }
                                                            } else if (fieldType.equals(".password")) {
                                                                // A filled password must equal confirmPassword
                                                                // exactly, with no trimming. A mismatch marks both
                                                                // fields and counts one password error.
                                                                if (!ed.getText().toString().equals(confirmPassword.getText().toString())) {
                                                                    ed.setAnimation(shake);
                                                                    confirmPassword.setAnimation(shake);
                                                                    Utils.onDrawBoarder(ed, onErrorStrokeColor, "onError");
                                                                    Utils.onDrawBoarder(confirmPassword, onErrorStrokeColor, "onError");
                                                                    password++;
                                                                }
                                                            } else {
                                                                Utils.onDrawBoarder(ed, onFocusStrokeColor, "onFocus");
                                                            }
                                                        }
                                                    } else {
                                                        Utils.onDrawBoarder(ed, onFocusStrokeColor, "onFocus");
                                                    }
                                                }
                                            }
                                        }

                                        // -1 means there is no password field, which passes the !=
                                        // 0 test below; 0 means the confirm field is empty.
                                        Integer confirmPwdSize = null != confirmPassword ? confirmPassword.getText().toString().length() : -1;

                                        // Submitting needs no blank, email or password errors, a
                                        // non-empty confirm field when one exists, a checked or
                                        // absent checkbox, and a connection. If any of these
                                        // fails, control goes to the error branch.
                                        if (blank == 0 && email == 0 && password == 0 && confirmPwdSize != 0 && (null == checkBox || checkBox.isChecked()) && haveNetConnection()) {
                                            if (null != submitTask) {
                                                submitTask.cancel(true);
                                            }
                                            // The task receives mData itself, not a copy, along
                                            // with myProgressDialog, which the task dismisses once
                                            // the reply is handled.
                                            submitTask = new FormDataSubmitTask(mData, getActivity(), myProgressDialog);
                                            submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post_url);
                                        } else {
                                            // On the error path the sending dialog is dismissed
                                            // right away, because no request will run.
                                            if (null != myProgressDialog && myProgressDialog.isShowing()) {
                                                myProgressDialog.dismiss();
                                                myProgressDialog = null;
                                            }

                                            int isShake = 0;
                                            // An unchecked terms box counts as a blank field, so
                                            // it produces the blank-field message.
                                            if (null != checkBox && !checkBox.isChecked()) {
                                                Utils.onDrawBoarder(checkBox, onErrorStrokeColor, "onError");
                                                checkBox.setAnimation(shake);
                                                blank++;
                                            }

                                            // Only one message is shown, chosen in this order:
                                            // blank fields, then email, then password problems.
                                            if (blank > 0) {
                                                setErrorMessageTopBottom(R.string.blank_field_error);
                                            } else if (blank == 0 && email > 0) {
                                                setErrorMessageTopBottom(R.string.email_field_error);
                                            } else {
                                                // Example: an empty confirm field with a filled
                                                // password gives password 1 from the mismatch.
                                                // Decrementing makes password 0 and isShake 1, so
                                                // the confirm-empty message is shown instead of the
                                                // mismatch message.
                                                if (confirmPwdSize == 0) {
                                                    confirmPassword.setAnimation(shake);
                                                    Utils.onDrawBoarder(confirmPassword, onErrorStrokeColor, "onError");
                                                    password--;
                                                    isShake++;
                                                }

                                                if (password > 0) {
                                                    setErrorMessageTopBottom(R.string.password_not_matched);
                                                } else if (isShake > 0) {
                                                    setErrorMessageTopBottom(R.string.confirm_password_field_empty);
                                                } else {
                                                    // With no field errors left, the only condition that
                                                    // can still have failed is the connection.
                                                    if (!haveNetConnection())
                                                        showAlertBoxForWIFI();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // Final styling pass over the direct children of formbody, run once after
                        // all views exist.
                        try {
                            int childCount = formbody.getChildCount();
                            for (int i = 0; i < childCount; ++i) {
                                View view = formbody.getChildAt(i);
                                if (null != view) {
                                    // Inputs get the default border first, then text styles, then
                                    // the focus border, so the focus color is the one that shows.
                                    if (view instanceof EditText || view instanceof Spinner) {
                                        Utils.onDrawBoarder(view, defaultStrokeColor, "");
                                        if (view instanceof EditText) {
                                            EditText editText = (EditText) view;
                                            editText.setTextColor(ColorParser.parseColor(styleMap.get("text_color")));
                                            editText.setTextSize(Float.valueOf(styleMap.get("text_size")));
                                            // Child index 2 gets focus. With a headline and msgTop
                                            // first, that is the first input; without a headline,
                                            // it is the second input.
                                            if (i == 2) editText.requestFocus();
                                            editText.setHintTextColor(ColorParser.parseColor(styleMap.get("hint_text_color")));
                                        }
                                        Utils.onDrawBoarder(view, onFocusStrokeColor, "onFocus");
                                    }

                                    // Only direct children are checked. The checkbox sits inside
                                    // its row layout, so only the submit button matches here. It
                                    // was uppercased when built and is lowercased here when the
                                    // style says NO.
                                    if (view instanceof Button) {
                                        Button button = (Button) view;
                                        button.setTextColor(ColorParser.parseColor(styleMap.get("submit_button_text_color")));
                                        button.setTextSize(Float.valueOf(styleMap.get("submit_button_text_size")));
                                        if (styleMap.get("submit_button_text_is_uppercase").equalsIgnoreCase("NO")) {
                                            button.setText(button.getText().toString().toLowerCase());
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                        }
                        hideProgressDialog();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                }
                hideProgressDialog();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                hideProgressDialog();
            }
            hideProgressDialog();
        }
    }

    /* Async task to handle the data submit on the form */
    private class FormDataSubmitTask extends AsyncTask<String, Void, String> {
        /**
         * Supplied by the submit handler and possibly null; it is shown in onPreExecute and
         * dismissed in onPostExecute.
         */
        private ProgressDialog mProgressDialog = null;
        /**
         * Holds the map passed to the constructor, which is the activity's mData itself. The
         * initial empty map is replaced there.
         */
        private HashMap<String, String> mData = new HashMap<String, String>();
        private Context mCtx;

        public FormDataSubmitTask(HashMap<String, String> params, Context ctx, ProgressDialog dialog) {
            super();
            this.mData = params;
            this.mCtx = ctx;
            this.mProgressDialog = dialog;
        }

        /**
         * Shows the sending dialog only when a submit set loadStatus and a dialog was supplied.
         */
        @Override
        protected void onPreExecute() {
            if (loadStatus && null != mProgressDialog) mProgressDialog.show();
        }

        /**
         * Sends the form data to the server.
         */
        @Override
        protected String doInBackground(String... args) {
            // Every mData entry becomes a form field, URL-encoded as UTF-8. A key named pwd, in
            // any case, has its value passed through Md5Encoder.encode; all other values are
            // trimmed.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(args[0]);
            String rspnsData = "";
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>(mData.size());
                for (Map.Entry<String, String> s : mData.entrySet()) {
                    if (s.getKey().equalsIgnoreCase("pwd")) {
                        nvps.add(new BasicNameValuePair(s.getKey(), Md5Encoder.encode(s.getValue())));
                    } else {
                        nvps.add(new BasicNameValuePair(s.getKey(), s.getValue().trim()));
                    }
                }
                final UrlEncodedFormEntity ref = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
                httpPost.setEntity(ref);
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getEntity() != null) {
                    try {
                        rspnsData = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (ClientProtocolException uee) {
                // Any failure shows the offline view and leaves rspnsData empty, which
                // onPostExecute treats as no reply.
                handleExceptions(offlineBody, loadingDialog, "nonet");
                uee.printStackTrace();
            } catch (IOException e) {
                handleExceptions(offlineBody, loadingDialog, "nonet");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                handleExceptions(offlineBody, loadingDialog, "nonet");
                e.printStackTrace();
            } catch (Exception e) {
                handleExceptions(offlineBody, loadingDialog, "nonet");
                e.printStackTrace();
            } finally {
                // The connection manager is shut down on every path, so this client is used for
                // one request only.
                httpClient.getConnectionManager().shutdown();
            }
            return rspnsData;
        }

        /**
         * A non-empty reply must be JSON with an int code and a message. Code 200 shows the
         * success dialog and any other code shows the failure dialog. The sending dialog is
         * dismissed on each path.
         */
        @Override
        protected void onPostExecute(String value) {
            try {
                if (!value.trim().equals("") && value != null) {
                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(value);
                        Integer code = jObj.getInt("code");
                        String message = jObj.get("message").toString().trim();
                        if (code == 200) {
                            showSuccessMessage(mCtx, message);
                        } else {
                            showFailureAlert(mCtx, message);
                        }
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }

                    } catch (JSONException jse) {
                        // Malformed JSON shows no dialog; only the sending dialog is dismissed.
                        jse.printStackTrace();
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }
                } else {
                    if (null != mProgressDialog && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            } catch (Exception umle) {
                umle.printStackTrace();
            }
        }
    }

    /**
     * Seeds the date picker with today's month and day but with the year minus 18. If today is 15
     * May of year Y, the picker opens at 15 May of year Y-18.
     */
    private void setCurrentDateOnView(EditText view) {
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR) - 18;
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Stores the chosen date and writes it to etDisplayDate. month is zero-based, so picking March
     * 7 of year Y builds "3-7-Y " before TimeDateUtils.dateFormatterOut reformats it.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            if (null != etDisplayDate) {
                etDisplayDate.setText(TimeDateUtils.dateFormatterOut(((month + 1) + "-" + day + "-" + year) + " "));
                Utils.onDrawBoarder(etDisplayDate, onFocusStrokeColor, "onFocus");
            }
        }
    };

    /**
     * The framework calls this the first time showDialog is used with an id and then reuses that
     * dialog. Later opens therefore start from the value the picker holds, not from re-seeded
     * fields. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, datePickerListener, year, month, day);
            case TIME_DIALOG_ID:
                // The final true sets 24-hour mode, matching the HOUR_OF_DAY value used to seed
                // hour.
                return new TimePickerDialog(this, timePickerListener, hour, minute, true);
        }
        return null;
    }

    /**
     * Seeds the time picker with the current hour (0 to 23) and minute.
     */
    private void setCurrentTimeOnView(EditText view) {
        final Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    /**
     * Nothing is updated unless a time field exists. Otherwise hour and minute are each passed
     * through Utils.pad and joined with a colon.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker picker, int selectedHour, int selectedMinute) {
            if (null != etDisplayTime) {
                hour = selectedHour;
                minute = selectedMinute;
                etDisplayTime.setText(new StringBuilder().append(Utils.pad(hour)).append(":").append(Utils.pad(minute)));
                Utils.onDrawBoarder(etDisplayTime, onFocusStrokeColor, "onFocus");
            }
        }
    };

    /**
     * Date fields take no typing, so a click is the only way to open the date picker.
     */
    private void addListenerOnDateEditText(EditText editText) {
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                showDialog(DATE_DIALOG_ID);
            }
        });
    }

    /**
     * Same as for date fields, but the click opens the time picker.
     */
    private void addListenerOnTimeEditText(EditText editText) {
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                showDialog(TIME_DIALOG_ID);
            }
        });
    }

    /* Adding Spinner Items to a Spinner */
    private void addItemsOnSpinner(Activity act, Spinner spinner, List<String> items) {
        // Uses the platform's simple spinner layouts. The adapter shows the given labels in order,
        // and the spinner selects the first one by default.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    /**
     * Returns the activity field when it is set, and this activity otherwise. The dialogs, views
     * and animations in this class are built on that context.
     */
    @Override
    public Activity getActivity() {
        if (activity == null)
            return this;
        else
            return activity;
    }

    /**
     * Does nothing unless both message views exist, which means the form has a terms field. msgTop
     * receives the text and style but stays hidden; only msgBottom is made visible, with its icon
     * size fixed at 14.
     */
    private void setErrorMessageTopBottom(int resId) {
        if(0 != resId && null != msgTop && null != msgBottom) {
            int color = ColorParser.parseColor(styleMap.get("error_message_text_color"));
            float size = Float.valueOf(styleMap.get("error_message_text_size"));

            msgTop.setVisibility(View.GONE);
            msgTop.setText(getString(resId));
            msgTop.setTextColor(color);
            msgTop.setTextSize(size);

            msgBottom.setVisibility(View.VISIBLE);
            msgBottom.setAlertMessage(getString(resId));
            msgBottom.setMessageColor(color);
            msgBottom.setMessageSize(size);
            msgBottom.setIconColor(color);
            msgBottom.setIconSize(14);
        }
    }

    /**
     * Only defers to the superclass; no task is cancelled when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only defers to the superclass; loading starts in onCreate, not here.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
