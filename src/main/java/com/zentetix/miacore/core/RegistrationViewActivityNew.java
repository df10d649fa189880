/*
 * Builds a user registration form in code inside the screen's layout, checks the entered values
 * when the register button is pressed, and posts them as name/value pairs to a registration
 * endpoint. The labels, error texts, colours, fonts and optional checkbox flags come from the
 * "tcpos_ui_style" JSON. Labels and messages are string resource names looked up at runtime. A
 * text watcher keeps the birth date field in a DD/MM/YYYY mask while the user types. The inner
 * RegistrationRequest task sends the request, then posts the result dialogs to the main thread and
 * on success finishes with the email and password as the activity result.
 */
package com.zentetix.miacore.core;

import static com.zentetix.miacore.logger.Channel.DEBUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegistrationViewActivityNew extends ZenteTixActivity{

	private View view;
	private LinearLayout inner;

	private TextView navBarTitle;
	private TextView register;

	private EditText nameEditText;
	private EditText surnameEditText;
	private LinearLayout sexContainer;
	private TextView sexLabel;
	private TextView sexSelection;
	private EditText emailEditText;
	private EditText dateOfBirthEditText;
	private EditText telephoneEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private LinearLayout termsContainer;
	private TextView termsLabel;
	private CheckBox termsCheckBox;
	private LinearLayout communicationsContainer;
	private TextView communicationsLabel;
	private CheckBox communicationsCheckBox;
	private LinearLayout promotionsContainer;
	private TextView promotionsLabel;
	private CheckBox promotionsCheckBox;

	/**
	 * Compiled once in onCreateContentView; isDateValid needs it, so that method must not run
	 * before the form is built.
	 */
	private Pattern pattern;
	/**
	 * Reassigned on every isDateValid call and only read inside that call.
	 */
	private Matcher matcher;

	/**
	 * Starts as an empty object so a failed parse still leaves a non-null value. The form code
	 * needs its "reg_form_options" and "reg_form_errors" child objects, because optJSONObject
	 * returns null when a key is absent and the chained optString would then throw.
	 */
	private JSONObject tcpos_ui_style;

	/**
	 * Holds the most recent request so a still-running one can be cancelled before a new one is
	 * started.
	 */
	private RegistrationRequest registrationRequest;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		tcpos_ui_style = new JSONObject();
		try{
			tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style"));
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The returned view is where "inner" and "register_container" are found.
		// onCreateContentView runs after navBarTitle and inner are set because it writes into
		// both.
		view = super.setContentView(R.layout.registration_view_activity_new, R.id.container);
		inner = (LinearLayout) view.findViewById(R.id.inner);
		navBarTitle = super.getNavBarTextView();
		onCreateContentView();
	}

	@Override
	public void onCreateContentView(){
		// dd/MM/yyyy, day and month may omit the leading zero, years 1900-2099
		pattern = Pattern.compile("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)");

		navBarTitle.setText(getResources().getString(R.string.registration).toUpperCase());

		// Each field gets its hint by turning a resource name from "reg_form_options" into a
		// string. Fields are added top to bottom, and a separator follows each one.
		nameEditText = buildFormEditText(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_name")),
				EditorInfo.IME_ACTION_NEXT, EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		inner.addView(nameEditText);
		inner.addView(buildSeparator(true));

		surnameEditText = buildFormEditText(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_surname")),
				EditorInfo.IME_ACTION_DONE, EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		inner.addView(surnameEditText);
		inner.addView(buildSeparator(true));

		// The whole row is clickable, not just the text. The selection text starts as the
		// "form_key_sex_select" placeholder, which the register check later compares against to
		// detect that no choice was made.
		sexContainer = buildHorizontalContainer();
		sexLabel = buildGenericLeftTextView(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex")));
		sexLabel.setTextColor(0xFFAFAFAF);
		sexLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		sexSelection = buildSelectionTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")));
		sexContainer.addView(sexLabel);
		sexContainer.addView(sexSelection);
		sexContainer.setOnClickListener(sexChoiceClickListener);
		inner.addView(sexContainer);
		inner.addView(buildSeparator(true));

		emailEditText = buildFormEditText(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_email")),
				EditorInfo.IME_ACTION_NEXT, EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		inner.addView(emailEditText);
		inner.addView(buildSeparator(true));

		// The phone-class input type gives a digit keyboard. The watcher rewrites every change
		// into the DD/MM/YYYY mask.
		dateOfBirthEditText = buildFormEditText(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_bd")),
				EditorInfo.IME_ACTION_NEXT, EditorInfo.TYPE_CLASS_PHONE);
		dateOfBirthEditText.addTextChangedListener(dateOfBirthTextWatcher);
		
		inner.addView(dateOfBirthEditText);
		inner.addView(buildSeparator(true));

		telephoneEditText = buildFormEditText(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_tel")),
				EditorInfo.IME_ACTION_NEXT, EditorInfo.TYPE_CLASS_PHONE);
		inner.addView(telephoneEditText);
		inner.addView(buildSeparator(true));

		passwordEditText = buildFormEditText(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd1")),
				EditorInfo.IME_ACTION_NEXT, EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		inner.addView(passwordEditText);
		inner.addView(buildSeparator(true));

		confirmPasswordEditText = buildFormEditText(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd2")),
				EditorInfo.IME_ACTION_DONE, EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		inner.addView(confirmPasswordEditText);
		// A non-gray separator is twice as thick and spans the full width. See buildSeparator.
		inner.addView(buildSeparator(false));

		termsContainer = buildHorizontalContainer();
		termsLabel = buildGenericLeftTextView(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_terms")));
		// Opens the terms screen through NavigationFactory, with "isChild" set to true in the
		// intent's extras.
		termsLabel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Logger.onChannel(DEBUG, "# CLICKED TERMS AND CONDITIONS BUTTON");
				Intent intent = NavigationFactory.getInstance().getIntentByInstance(RegistrationViewActivityNew.this,
						IPConstants.getKeySafely("tcpos_instance_terms_and_conditions"));
				Utils.copyBundleValue("isChild",  true, intent);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(RegistrationViewActivityNew.this, intent);
			}
		});
		// Terms start unchecked and must be ticked before registering. The communications and
		// promotions boxes below start checked.
		termsCheckBox = buildSelectionCheckBox(false);
		termsContainer.addView(termsLabel);
		termsContainer.addView(termsCheckBox);
		inner.addView(termsContainer);
		inner.addView(buildSeparator(true));

		communicationsContainer = buildHorizontalContainer();
		communicationsLabel = buildGenericLeftTextView(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_communications")));
		communicationsCheckBox = buildSelectionCheckBox(true);
		communicationsContainer.addView(communicationsLabel);
		communicationsContainer.addView(communicationsCheckBox);
		inner.addView(communicationsContainer);
		inner.addView(buildSeparator(true));

		// Only the literal "0" hides the row. A missing flag makes optString return "", so the row
		// stays visible.
		if(tcpos_ui_style.optJSONObject("reg_form_options").optString("has_communications_checkbox").equalsIgnoreCase("0")){
			communicationsContainer.setVisibility(View.GONE);
		}

		promotionsContainer = buildHorizontalContainer();
		promotionsLabel = buildGenericLeftTextView(
				getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_promotions")));
		promotionsCheckBox = buildSelectionCheckBox(true);
		promotionsContainer.addView(promotionsLabel);
		promotionsContainer.addView(promotionsCheckBox);
		inner.addView(promotionsContainer);

		if(tcpos_ui_style.optJSONObject("reg_form_options").optString("has_promotions_checkbox").equalsIgnoreCase("0")){
			promotionsContainer.setVisibility(View.GONE);
		}

		register = new TextView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		register.setLayoutParams(p);
		register.setGravity(Gravity.CENTER);
		register.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		register.setMaxLines(1);
		register.setSingleLine(true);
		register.setText(getResources().getString(R.string.lg_btn_register).toUpperCase());
		register.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
		// Colours for normal, pressed and border states, each parsed with Color.TRANSPARENT passed
		// as a second argument.
		register.setBackgroundDrawable(Utils.getCustomDrawable(this, ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), Color.TRANSPARENT),
				ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), Color.TRANSPARENT),
				ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), Color.TRANSPARENT), 0, 0, 0));
		register.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
		// The vertical padding is default_margin plus default_margin_tiny; the horizontal padding
		// is default_margin alone. The same pattern is used by the builders below.
		register.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin),
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
				getResources().getDimensionPixelOffset(R.dimen.default_margin),
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		register.setOnClickListener(registerClickListener);
		((LinearLayout) view.findViewById(R.id.register_container)).addView(register);

		hideProgressDialog();
	}

	/**
	 * Forces the date field into a DD/MM/YYYY mask. Typed digits replace the placeholder letters
	 * from the left, and the cursor is moved past each inserted slash.
	 */
	private TextWatcher dateOfBirthTextWatcher = new TextWatcher(){

		// Last text this watcher wrote; input equal to it is the echo of the watcher's own setText
		// and is skipped.
		private String current = "";
		// Placeholder mask; its tail fills positions not yet typed.
		private String ddmmyyyy = "DDMMYYYY";
		// Reused calendar, used only to find the day count of the typed month and year.
		private Calendar cal = Calendar.getInstance();
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){
			if(!s.toString().equals(current)){
				// Keeps digits and dots and drops the slashes and placeholder letters. For example
				// "12D/MM/YYYY" becomes "12".
				String clean = s.toString().replaceAll("[^\\d.]", "");
				String cleanC = current.replaceAll("[^\\d.]", "");

				int cl = clean.length();
				int sel = cl;
				// Adds one cursor step for each slash already passed: 2 digits give 3, 4 digits
				// give 6. After deleting the slash in "12/MM/YYYY", clean and cleanC are both
				// "12", so sel goes from 3 down to 2 and the cursor lands before the "2".
				for(int i = 2; i <= cl && i < 6; i += 2){
					sel++;
				}
				// Fix for pressing delete next to a forward slash
				if(clean.equals(cleanC)) sel--;

				// Partial input is padded from the mask. For example "1" becomes "1DMMYYYY" and
				// then "1D/MM/YYYY", with the cursor at 1.
				if(clean.length() < 8){
					clean = clean + ddmmyyyy.substring(clean.length());
				} else{
					// With 8 digits, each part is clamped. "31022013" gives month 2 and year 2013,
					// which has a 28-day February, so the day becomes 28 and the text becomes
					// "28/02/2013".
					int day = Integer.parseInt(clean.substring(0, 2));
					int mon = Integer.parseInt(clean.substring(2, 4));
					int year = Integer.parseInt(clean.substring(4, 8));

					if(mon > 12) mon = 12;
					cal.set(Calendar.MONTH, mon - 1);
					// Keeps the year between 1900 and 2100 before the calendar lookup.
					year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
					cal.set(Calendar.YEAR, year);
					// ^ first set year for the line below to work correctly
					// with leap years - otherwise, date e.g. 29/02/2012
					// would be automatically corrected to 28/02/2012

					day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal
							.getActualMaximum(Calendar.DATE) : day;
							// %02d only sets a minimum width, so the four-digit year passes
							// through unchanged.
							clean = String.format("%02d%02d%02d", day, mon, year);
				}

				clean = String.format("%s/%s/%s", clean.substring(0, 2),
						clean.substring(2, 4),
						clean.substring(4, 8));

				// The delete adjustment can make sel -1 when no digits remain, so it is clamped to
				// 0.
				sel = sel < 0 ? 0 : sel;
				// current is stored before setText, so the nested onTextChanged fired by setText
				// sees equal text and skips the rewrite.
				current = clean;
				dateOfBirthEditText.setText(current);
				dateOfBirthEditText.setSelection(sel < current.length() ? sel : current.length());
			}
			
			// Deleting every digit leaves only the mask. This also runs in the nested call from
			// setText, which clears the field so the hint shows again.
			if(dateOfBirthEditText.getEditableText().toString().equalsIgnoreCase("DD/MM/YYYY")){
				Logger.onChannel(DEBUG, "# resetting date field.");
				// Detached while clearing so setText("") does not re-enter the watcher and rebuild
				// the mask.
				dateOfBirthEditText.removeTextChangedListener(dateOfBirthTextWatcher);
				dateOfBirthEditText.setText("");
				dateOfBirthEditText.addTextChangedListener(dateOfBirthTextWatcher);
			}
		}

		@Override
		public void afterTextChanged(Editable s){
			
		}

	};

	private OnClickListener sexChoiceClickListener = new OnClickListener(){

		@Override
		public void onClick(View v){
			showSexChoice();
		}

	};

	/**
	 * Checks the fields in a fixed order and shows the first failing message in an alert. It then
	 * builds the POST parameters and starts a new RegistrationRequest.
	 */
	private OnClickListener registerClickListener = new OnClickListener(){

		@Override
		public void onClick(View v){

			if(nameEditText.getEditableText().length() == 0){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_name")));
				return;
			}

			if(surnameEditText.getEditableText().length() == 0){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_surname")));
				return;
			}

			// Still showing the placeholder means no choice was made in showSexChoice.
			if(sexSelection.getText().toString().equalsIgnoreCase(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")))){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_sex_select")));
				return;
			}

			if(emailEditText.getEditableText().length() == 0){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_email")));
				return;
			}

			// Runs only after the empty check, so an empty address always gets the "missing"
			// message and not "not valid".
			if(!EmailUtils.isValidAddress(emailEditText.getEditableText().toString())){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_not_valid_email")));
				return;
			}

			if(dateOfBirthEditText.getEditableText().length() == 0){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_date_of_birth")));
				return;
			}

			// Text left by the watcher, such as "12/MM/YYYY", fails the pattern and lands here.
			if(!isDateValid(dateOfBirthEditText.getEditableText().toString())){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_not_valid_date_of_birth")));
				return;
			}

			if(telephoneEditText.getEditableText().length() == 0){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_telephone")));
				return;
			}

			if(passwordEditText.getEditableText().length() == 0){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password1")));
				return;
			}

			if(confirmPasswordEditText.getEditableText().length() == 0){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password2")));
				return;
			}

			if(!passwordEditText.getEditableText().toString().equals(confirmPasswordEditText.getEditableText().toString())){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_passwords")));
				return;
			}

			// Uses the terms label text itself as the warning message.
			if(!termsCheckBox.isChecked()){
				showAlertWithText(getResources().getString(R.string.warning),
						getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_terms")));
				return;
			}

			hideSoftKeyboard();

			// The progress dialog is shown here and again in onPreExecute; hideProgressDialog in
			// the callbacks removes it.
			showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
			Logger.onChannel(DEBUG, "# ALL FIELDS ARE VALID. PROCEEDING WITH REGISTRATION.");

			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// Only a request that is still running is cancelled. The new one always replaces the
			// field.
			if(registrationRequest != null && registrationRequest.getStatus() == AsyncTask.Status.RUNNING){
				registrationRequest.cancel(true);
			}
			postParams.add(new BasicNameValuePair("name",nameEditText.getEditableText().toString()));
			postParams.add(new BasicNameValuePair("surname",surnameEditText.getEditableText().toString()));
			// Maps the displayed text back to a code by comparing it with the same resources shown
			// in the choice dialog. Any other text sends "U".
			String sex = sexSelection.getText().toString();
			String male = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_m"));
			String female = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_f"));
			String sexValue;
			if(sex.equalsIgnoreCase(male)){
				sexValue = "M";
			}else if(sex.equalsIgnoreCase(female)){
				sexValue = "F";
			}else{
				sexValue = "U";
			}
			// The same code goes out under two parameter names.
			postParams.add(new BasicNameValuePair("sex_option", sexValue));
			postParams.add(new BasicNameValuePair("sex", sexValue));
			postParams.add(new BasicNameValuePair("usr",emailEditText.getEditableText().toString()));
			// Converted from dd/MM/yyyy to yyyy-MM-dd. For example "05/03/1990" becomes
			// "1990-03-05".
			postParams.add(new BasicNameValuePair("bdate", formatDate(dateOfBirthEditText.getEditableText().toString())));
			postParams.add(new BasicNameValuePair("mobile",telephoneEditText.getEditableText().toString()));
			// Both passwords pass through Md5Encoder.encode. The plain text stays in the fields,
			// and the success path reads it from there.
			postParams.add(new BasicNameValuePair("pwd",Md5Encoder.encode(passwordEditText.getEditableText().toString())));
			postParams.add(new BasicNameValuePair("pwd_confirm",Md5Encoder.encode(confirmPasswordEditText.getEditableText().toString())));
			postParams.add(new BasicNameValuePair("appid",getResources().getString(R.string.user_id)));
			postParams.add(new BasicNameValuePair("client","mobile"));
			postParams.add(new BasicNameValuePair("terms_condition",termsCheckBox.isChecked()?"1":"0"));
			// A hidden row always sends "0", even though its checkbox starts checked.
			postParams.add(new BasicNameValuePair("newsletter",
					(communicationsContainer.getVisibility() == View.VISIBLE) && communicationsCheckBox.isChecked() ? "1" : "0"));
			postParams.add(new BasicNameValuePair("profiling",
					(promotionsContainer.getVisibility() == View.VISIBLE) && promotionsCheckBox.isChecked() ? "1" : "0"));
			postParams.add(new BasicNameValuePair("request_type","system_register"));
			// Sends the language code of the locale returned by LocaleUtils.
			postParams.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(RegistrationViewActivityNew.this).getLanguage()));

			registrationRequest = new RegistrationRequest(RegistrationViewActivityNew.this, postParams);
			// Uses the thread pool executor, so it does not wait behind other AsyncTasks on the
			// default serial executor.
			registrationRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	};

	/**
	 * Builds a borderless single-line input whose text and hint colours and font come from the
	 * style JSON; the IME action and input type are given by the caller.
	 */
	private EditText buildFormEditText(String hint, int imeOptions, int inputType){
		EditText toReturn = new EditText(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
		toReturn.setLayoutParams(p);
		toReturn.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		toReturn.setBackgroundColor(Color.TRANSPARENT);
		toReturn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		toReturn.setMaxLines(1);
		toReturn.setSingleLine(true);
		toReturn.setImeOptions(imeOptions);
		toReturn.setInputType(inputType);
		toReturn.setHint(hint);
		toReturn.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
		toReturn.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
		toReturn.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin),
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
				getResources().getDimensionPixelOffset(R.dimen.default_margin),
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		toReturn.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));
		return toReturn;
	}

	/**
	 * Builds a full-width horizontal row with default_margin padding on the left and right,
	 * holding a label and its control.
	 */
	private LinearLayout buildHorizontalContainer(){
		LinearLayout toReturn = new LinearLayout(this);
		toReturn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		toReturn.setOrientation(LinearLayout.HORIZONTAL);
		toReturn.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), 0,
				getResources().getDimensionPixelOffset(R.dimen.default_margin), 0);
		return toReturn;
	}

	/**
	 * Zero width with weight 1 makes the label take all row width the control next to it does not
	 * use. The label can wrap to 5 lines.
	 */
	private TextView buildGenericLeftTextView(String text){
		TextView toReturn = new TextView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		p.weight = 1.0f;
		p.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
		toReturn.setLayoutParams(p);
		toReturn.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		toReturn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		toReturn.setMaxLines(5);
		toReturn.setSingleLine(false);
		toReturn.setText(text);
		toReturn.setTextColor(Color.BLACK);
		toReturn.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
		toReturn.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
				getResources().getDimensionPixelOffset(R.dimen.default_margin),
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		return toReturn;
	}

	/**
	 * Wraps its content and is centred in the row. Its vertical padding matches the labels so the
	 * rows line up.
	 */
	private CheckBox buildSelectionCheckBox(boolean initialState){
		CheckBox checkbox = new CheckBox(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		checkbox.setLayoutParams(p);
		checkbox.setChecked(initialState);
		checkbox.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), 0,
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		return checkbox;
	}

	/**
	 * Has the same weight as the label, so the two split the row evenly. The text is
	 * right-aligned.
	 */
	private TextView buildSelectionTextView(String text){
		TextView toReturn = new TextView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		p.weight = 1.0f;
		p.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
		toReturn.setLayoutParams(p);
		toReturn.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		toReturn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		toReturn.setMaxLines(1);
		toReturn.setSingleLine(true);
		toReturn.setText(text);
		toReturn.setTextColor(Color.BLACK);
		toReturn.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
		toReturn.setPadding(0,
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
				0,
				getResources().getDimensionPixelOffset(R.dimen.default_margin)
				+ getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		return toReturn;
	}

	/**
	 * Height is density-based: true gives 1dp inset by default_margin on each side, and false
	 * gives 2dp across the full width. At density 2.0 that is 2px and 4px. Both use the same
	 * colour.
	 */
	private View buildSeparator(boolean grayColor){
		View separator = new View(this);
		float density = getResources().getDisplayMetrics().density;
		float height;
		if(grayColor){
			height = density;
		}else{
			height = density*2;
		}
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) height);

		p.leftMargin = (grayColor)?getResources().getDimensionPixelOffset(R.dimen.default_margin):0;
		p.rightMargin = (grayColor)?getResources().getDimensionPixelOffset(R.dimen.default_margin):0;

		separator.setLayoutParams(p);
		separator.setBackgroundColor(0xFFEFEFEF);

		return separator;
	}

	/**
	 * Offers two choices taken from resources. Choosing one writes its text into sexSelection,
	 * which the register check and the sex mapping read. Cancel leaves the current text unchanged.
	 */
	private void showSexChoice(){
		String male = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_m"));
		String female = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_f"));
		final CharSequence[] values = {
				male,
				female
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Preselects female only when that is the current text. Male and the placeholder both
		// preselect index 0.
		int item = (sexSelection.getText().toString().equalsIgnoreCase(male))?0:((sexSelection.getText().toString().equalsIgnoreCase(female))?1:0);
		builder.setTitle(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex")))
		.setSingleChoiceItems(values, item, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				sexSelection.setText(values[which].toString());
				dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * A null title or message is simply left out of the dialog. OK only closes the dialog.
	 */
	private void showAlertWithText(String title, String text){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(title != null){
			builder.setTitle(title);
		}
		if(text != null){
			builder.setMessage(text);
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Checks a dd/MM/yyyy date against calendar rules. The pattern allows years 1900 to 2099 and
	 * an optional leading zero on day and month. For example "31/04/2020" is false, "29/02/2000"
	 * is true, and "29/02/1900" is false.
	 */
	private boolean isDateValid(String date){
		matcher = pattern.matcher(date);
		int day;
		String month;
		int year;
		if(matcher.matches()){
			// reset then find re-runs the same match from the start; the groups below are read
			// from this match.
			matcher.reset();
			if(matcher.find()){
				day = Integer.parseInt(matcher.group(1));
				// Kept as a string because the month can be written with or without a leading
				// zero, so both spellings are compared.
				month = matcher.group(2);
				year = Integer.parseInt(matcher.group(3));
				if(day == 31 && (month.equals("4") || month.equals("6") || month.equals("9") || month.equals("11") || month.equals("04") || month.equals("06") || month.equals("09")) ){
					return false; // only 1,3,5,7,8,10,12 has 31 days
				}else if(month.equals("2") || month.equals("02")){
					//leap years
					if(year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)){
						if( day > 29){
							return false;
						}else{
							return true;
						}
					}else{
						if(day > 28){
							return false;
						}else{
							return true;
						}
					}
				}else{
					return true;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	private void hideSoftKeyboard(){
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	/**
	 * Turns a resource name from the style JSON into its string. An unknown name gives identifier
	 * 0, for which getString throws Resources.NotFoundException.
	 */
	private String getStringFromJSONStyle(String label){
		return getResources().getString(getResources().getIdentifier(label, "string", getPackageName()));
	}

	/**
	 * On a parse failure it returns "". The register flow calls it only after isDateValid has
	 * passed.
	 */
	private String formatDate(String date){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		String toReturn = "";
		try{
			toReturn = dateFormat2.format(dateFormat.parse(date));
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Non-static inner task that can read the activity's fields and resource helpers. It also acts
	 * as the download listener, so the response callbacks below decide what the user sees.
	 */
	class RegistrationRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener{

		private RegistrationViewActivityNew activity;
		private  ArrayList<NameValuePair> params;
		private HttpBackgroundThread httpBackgroundThread = null;
		private  String url;

		/**
		 * params may be null; onPreExecute replaces null with an empty list.
		 */
		public RegistrationRequest(RegistrationViewActivityNew activity, ArrayList<NameValuePair> params) {
			this.activity = activity;
			this.params = params;
		}

		/**
		 * Runs before doInBackground: it fixes the URL, logs each parameter, and shows the
		 * progress dialog.
		 */
		@Override
		protected void onPreExecute(){
			super.onPreExecute();

			url = "https://api.registration-host.example/auth/doregister.php?";

			if(params == null) params = new ArrayList<NameValuePair>();
			for(NameValuePair param: params){
				// password hashes are not written to the log
				String value = param.getName().startsWith("pwd") ? "***" : param.getValue();
				Logger.onChannel(DEBUG, "# PARAM : " + param.getName()+"="+value);
			}

			Logger.onChannel(DEBUG, "# FINAL URL TO CALL IS : " + url);
			showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),
					getResources().getString(R.string.login_progress_text));
		}

		/**
		 * Configures a POST with a JSON response and the collected parameters. It calls run()
		 * directly, so the request is carried out on this task's worker thread.
		 */
		@Override
		protected Void doInBackground(Void ... args0){

			httpBackgroundThread = new HttpBackgroundThread(activity, url, this);
			httpBackgroundThread.setTag("POST");
			httpBackgroundThread.setReq_mode("POST");
			httpBackgroundThread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
			// The task's own progress dialog is used instead of one from HttpBackgroundThread.
			httpBackgroundThread.setShowDialog(false);
			httpBackgroundThread.setPostParams(params);
			httpBackgroundThread.run();

			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
		}

		/**
		 * Only logs the call; image downloads are not used by this request.
		 */
		@Override
		public void onImageDownloadComplete(ResponseObject response, int index, int size, Class<?> clazz, String tag, String text){
			Logger.onChannel(DEBUG, "# CALLBACK ! onImageDownloadComplete");
		}

		/**
		 * A present "code" other than "200" is an error: 504 and 506 get their own texts, and
		 * anything else gets the generic text. A reply with no "code", or with "200", counts as
		 * success. For example {"code":"506"} shows registration_error_506.
		 */
		@Override
		public void onJSONDownloadListener(ResponseObject response, Class<?> clazz, String tag, String text){
			Logger.onChannel(DEBUG, "# CALLBACK ! onJSONDownloadListener");
			// With no input stream, no dialog is shown, but the progress dialog is still hidden
			// below.
			if(response.getInputStream() != null){
				String res = null;
				try{
					res = Utils.inputStreamToString(response.getInputStream());
				} catch(Exception e) {
					e.printStackTrace();
				}

				Logger.onChannel(DEBUG, "# USER REGISTRATION RESPONSE : " + res);

				// If res is null or not valid JSON, the constructor throws and the catch below
				// shows registration_failed.
				try{
					final JSONObject jobj = new JSONObject(res);
					if(jobj.has("code") && !jobj.optString("code").equalsIgnoreCase("200")){
						String code = jobj.optString("code");
						final String finalText = (code.equalsIgnoreCase("504")) ?
								getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_504"))
								: ((code.equalsIgnoreCase("506")) ?
										getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_506"))
										: getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_generic")));
						// Every dialog is posted to the main looper so it is shown on the UI
						// thread whatever thread delivers the callback.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable(){
							@Override
							public void run(){
								showAlertWithText(getResources().getString(R.string.error),
										finalText);
							}
						});
					}else{

						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable(){
							@Override
							public void run(){
								final AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationViewActivityNew.this);
								builder.setMessage(getResources().getString(R.string.registration_ok));
								builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int id){
										dialog.cancel();
										// Gives the caller the email and the plain-text password,
										// read from the fields after a successful registration.
										Intent data = new Intent();
										Utils.copyBundleValue("usr", emailEditText.getEditableText().toString(), data);
										Utils.copyBundleValue("pwd", passwordEditText.getEditableText().toString(), data);
										setResult(Activity.RESULT_OK, data);
										finish();
									}
								});
								builder.show();
							}
						});
					}
				} catch(Exception e) {
					e.printStackTrace();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						@Override
						public void run(){
							showAlertWithText(getResources().getString(R.string.error),
									getResources().getString(R.string.registration_failed));
						}
					});
				}
			}
			// Runs after every path, including parse failures, so the progress dialog is always
			// closed.
			hideProgressDialog();
		}

		/**
		 * Closes the progress dialog first, then posts the generic failure alert to the main
		 * thread.
		 */
		@Override
		public void onError(ResponseObject response, Class<?> clazz, String tag){
			hideProgressDialog();
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				@Override
				public void run(){
					showAlertWithText(getResources().getString(R.string.error),
							getResources().getString(R.string.registration_failed));
				}
			});
		}

	}

}
