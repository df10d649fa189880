/*
 * Builds a data-entry form at runtime from a JSON description fetched over HTTP, checks the user's
 * input and posts the values back to a URL named in that JSON. onCreate sets the corner radius and
 * background image, then onCreateContentView builds the GET query from the intent extras, language
 * and session token and starts FormViewParserTask. Its onPostExecute reads styles and fields, adds
 * one view per non-hidden field to formbody and to viewList in JSON order, and wires a submit
 * button. On submit the handler walks the JSON fields and viewList in step to fill mData, checks
 * blanks, email format and the terms checkbox, then hands mData to FormDataSubmitTask, which posts
 * it and shows a success or failure dialog. Date and hour fields share one picker dialog each and
 * find their target view through an index kept at the end of the field's tag.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.MIASession;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses header, tvRetry, offlineBody, loadingDialog, density and webFont, which are not declared in
 * this class, together with the progress and exception helpers that go with them.
 */
public class FormViewActivity extends ZenteTixActivity implements IDynamicForm,  IDynamicPageStyles {

	/**
	 * Base query ending in "?". onCreateContentView appends the parameters with +=, and the retry
	 * button then reuses the finished string.
	 */
	private String FORMAPI = "https://api.forms.example/getform.php?";
	/**
	 * Holds one view per non-hidden field, in the order the fields appear in the JSON. The submit
	 * handler depends on this order, because it pairs each field with its view through a counter
	 * that only advances for non-hidden fields.
	 */
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Date fields in creation order. Each date field's tag ends with its position in this list, so
	 * the picker callback can find the field again.
	 */
	private ArrayList<TextView> etDisplayDate = new ArrayList<TextView>();
	private ArrayList<TextView> etDisplayTime = new ArrayList<TextView>();
	
	/**
	 * Option labels of the list field built most recently; each list field replaces it with a new
	 * list.
	 */
	private List<String> spinnerData = new ArrayList<String>();
	/**
	 * Maps option labels to submitted values for every list field at once. When two lists share a
	 * label, the value put last wins for both.
	 */
	private HashMap<String, String> spinMap = new HashMap<String, String>();

	private LinearLayout formbody;
	private FormViewParserTask viewParseTask;
	private FormDataSubmitTask submitTask;
	private AlertView msgTop;
	private TextView msgBottom;
	/**
	 * Both are read from the form JSON: post_url receives the submission and terms_url is opened
	 * from the terms label.
	 */
	private String post_url = "", terms_url = "";
	/**
	 * Each stays 0 unless its app setting exists and is not "clear".
	 */
	int bg_color = 0, boarder_color_error = 0, boarder_color_focus = 0, boarder_color_unfocus = 0;
	float radius = 0;
	private HashMap<String, String> loginMap = new HashMap<String, String>(7);
	/**
	 * These prefill values come from the session when it has a token and stay empty otherwise.
	 */
	private String fullName = "";
	private String email = "";
	private String telePhone = "";
	private String token = "";
	/**
	 * Replaced by the "app_registration_page_styles" map when the form arrives. Most later lookups
	 * read keys from it without a fallback.
	 */
	private HashMap<String, String> styleMap = new HashMap<String, String>();
	/**
	 * Platform colours used until onPostExecute overwrites them with the parsed style colours.
	 */
	private int defaultStrokeColor = Color.GRAY;
	private int onFocusStrokeColor = Color.BLUE;
	private int onErrorStrokeColor = Color.RED;
	
	/**
	 * Index of the date or time field whose picker was opened last. The picker callbacks write
	 * into the field at this index.
	 */
	private int dateIndexSelected = 0;
	private Integer timeIndexSelected = 0;
	/**
	 * Request codes passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 999;
	private static final int TIME_DIALOG_ID = 998;
	 
	/**
	 * Shared seed values for the pickers. Activity-managed dialogs are built by onCreateDialog
	 * only the first time each id is shown and are reused afterwards, so these values shape the
	 * first display of each picker.
	 */
	private int year,  month,  day, hour, minute;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_view_layout, R.id.form_view_layout);
		  
		// A missing or non-numeric setting lands in the catch and leaves a radius of 0.
		try {
			radius = Float.parseFloat(IPConstants.getKeySafely("app_std_border_radius"));
		} catch (Exception NumberFormatException) {
			radius = 0;
		}
		// Must run after setContentView, because it looks up views in the layout.
		onCreateContentView();
		
		Drawable backgroundImage = null;
		ImageView imageview_bg = (ImageView) findViewById(R.id.image_bg);
		// Tries the custom login background first and falls back to main_bg. If both loads fail,
		// the image view is given null and shows nothing.
		try {
			backgroundImage = BitmapLoader.getImage(IPConstants.getKeySafely("app_custom_login_bg"), getActivity());
			if (backgroundImage == null)
				backgroundImage = BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());
			 
	 } catch (Exception e) {
			e.printStackTrace();
		}
		imageview_bg.setImageDrawable(backgroundImage);

	}

	@Override
	public void onCreateContentView() {
		try {
			// The three extras go into the query as they are. A missing extra turns into the text
			// "null" through string concatenation.
			String request_type = getIntent().getStringExtra("request_type");
			String request_section = getIntent().getStringExtra("request_section");
			String request_item_id = getIntent().getStringExtra("request_item_id");
			
			// The URL is built from the token read here. The later assignment from the session
			// data does not change FORMAPI, because the string has already been assembled.
			if(MIAAuthenticationService.getInstance().session.hasToken())
				token = MIAAuthenticationService.getInstance().session.getToken();
			 
			// For example, extras "news", "main" and "5" give
			// "...&request_type=news&request_section=main&request_item_id=5&token=" followed by
			// the token.
			FORMAPI += "userid=" + getResources().getString(R.string.user_id) + "&lang=" + LocaleUtils.getInstance().getLocale(this).getLanguage() + "&request_type=" + request_type + "&request_section=" + request_section + "&request_item_id=" + request_item_id
					+ "&token=" + token;
			// Logged through maskToken so the session token is not written to the log.
			Logger.onChannel(Channel.DEBUG, "# FORM_API_CALL : " + maskToken(FORMAPI));
			
			Button btn;
			// The reset button is hidden but still fully styled and wired. If it is shown, it
			// clears the fields only after the form has added at least one view.
			btn = (Button) header.findViewById(R.id.btn_reset);
			btn.setVisibility(View.GONE);
            btn.setText(Html.fromHtml(Utils.getIconCharacter("f14b")));		
			 if(webFont != null) {
	 				btn.setTypeface(webFont);
	 			}
	       
			// Ten density-independent pixels converted to pixels; at density 2.0 this gives a 20
			// px right margin.
			int left_margin = (int) (10 * density);
			btn.setTextColor(Color.LTGRAY);
	        btn.setTextSize(18); 
	        ((LinearLayout.LayoutParams)btn.getLayoutParams()).rightMargin = left_margin;    
		    // The MULTIPLY filter tints the button's existing background with the navbar colour.
		    btn.getBackground().setColorFilter(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_color")), PorterDuff.Mode.MULTIPLY);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (viewList.size() > 0) 
					resetFields();
				}
			});
			// Retry does nothing while offline. When online it hides the offline panel and cancels
			// any earlier parse before starting a new one, so only one load at a time fills
			// formbody.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (haveNetConnection()) {
						if ((offlineBody != null))
							offlineBody.setVisibility(View.GONE);
						if(loadingDialog != null) 
							showProgressDialog();
						
						if (viewParseTask != null)
							viewParseTask.cancel(true);

						viewParseTask = new FormViewParserTask();
						viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FORMAPI);
					}
				}
			});
			 // Reads the display name, lower-cased email and phone number used to prefill fields.
			 // Any failure keeps the empty defaults.
			 try {
		    		MIASession session = MIAAuthenticationService.getInstance().session;
		 
		    		if (session.hasToken()) {
		    			fullName = WordUtils.capitalize(session.optString(UserData.KEY_USER_FIRST_NAME) + " " + session.optString(UserData.KEY_USER_SURNAME));
		    			email = session.optString(UserData.KEY_USERNAME).toLowerCase();
		    			telePhone = session.optString(UserData.KEY_PHONE);
		    			token = session.optString(UserData.KEY_TOKEN);
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
			// Padding is in raw pixels here, not density-scaled.
			formbody = (LinearLayout) findViewById(R.id.form_body_container);
			formbody.setPadding(10, 0, 10, 0);
			// formbody is not an ElevationEditText, so touching the empty area of the form hides
			// the keyboard.
			setupUI(formbody, this);
			// Without a connection, the form is never requested and the offline state is shown
			// instead.
			if (haveNetConnection()) {
				if (viewParseTask != null)
					viewParseTask.cancel(true);

				viewParseTask = new FormViewParserTask();
				viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FORMAPI);
			} else {
				
				handleExceptions(offlineBody, loadingDialog, "nonet");
			}
			
			// Each optional colour is parsed only when its key is present and its value is not
			// "clear".
			if (IPConstants.app_settings.containsKey("app_std_form_element_bg_color") && !IPConstants.getKeySafely("app_std_form_element_bg_color").equalsIgnoreCase("clear")) {
				bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_element_bg_color"));
			}
			if (IPConstants.app_settings.containsKey("app_std_form_error_boarder_color") && !IPConstants.getKeySafely("app_std_form_error_boarder_color").equalsIgnoreCase("clear")) {

				boarder_color_error = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_error_boarder_color"));
			}
			if (IPConstants.app_settings.containsKey("app_std_form_element_focus_boarder_color") && !IPConstants.getKeySafely("app_std_form_element_focus_boarder_color").equalsIgnoreCase("clear")) {

				boarder_color_focus = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_element_focus_boarder_color"));
			}
			if (IPConstants.app_settings.containsKey("app_std_form_element_unfocus_boarder_color") && !IPConstants.getKeySafely("app_std_form_element_unfocus_boarder_color").equalsIgnoreCase("clear")) {

				boarder_color_unfocus = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_element_unfocus_boarder_color"));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	// Hides the session token when a request URL is logged.
	private static String maskToken(String url) {
		if (url == null)
			return null;
		// Everything from "&token=" onward is replaced, so any parameter after the token is also
		// left out of the log. For example, "...&request_item_id=5&token=abc" becomes
		// "...&request_item_id=5&token=***".
		int tokenIndex = url.indexOf("&token=");
		if (tokenIndex < 0)
			return url;
		return url.substring(0, tokenIndex) + "&token=***";
	}
	
	 /**
	  * Adds a touch listener that hides the soft keyboard. It applies to every view that is not an
	  * ElevationEditText, and to an ElevationEditText only when its tag suffix matches a picker
	  * type. Returning false lets the touch continue to the view's own handling.
	  */
	 public void setupUI(View v, final Activity activity) {  
	        // Set up touch listener for non-text box views to hide keyboard.  
		 
	        if (!(v instanceof ElevationEditText)){  
	            v.setOnTouchListener(new View.OnTouchListener() {  
	                public boolean onTouch(View v, MotionEvent event) {  
	                    Utils.hideSoftKeyboard(activity);  
	                    return false;  
	                }  
	            });  
	        }   
	        else {
	        	 
				ElevationEditText et = (ElevationEditText) v;
				String tag = et.getTag() != null ? et.getTag().toString() : null;
				String filterTag = "";
			 
				// The suffix starts at the first dot and keeps that dot; for tag "1.email" it is
				// ".email". It is therefore compared with ".date" and ".hour" including the dot.
				if (tag != null && tag.contains("."))
					filterTag = tag.substring(tag.indexOf(".")).trim();
		    	
		    	if (filterTag != null && (filterTag.equals(".date") || filterTag.equals(".hour")) ) {
			        v.setOnTouchListener(new View.OnTouchListener() {  
		                public boolean onTouch(View v, MotionEvent event) {  
		                    Utils.hideSoftKeyboard(activity);  
		                    return false;  
		                }  
		            });  
		    	}
	        }
	    }  
	 
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		  // Touches that reach the activity also hide the keyboard before the default handling
		  // runs.
		  Utils.hideSoftKeyboard(getActivity());
	  return super.onTouchEvent(event);
	 }
	/**
	 * Downloads the form JSON on a pool thread and builds the form views on the UI thread.
	 */
	private class FormViewParserTask extends AsyncTask<String, Void, String> {

		/**
		 * Sizes are in density-independent pixels converted to pixels; at density 1.5 the margin
		 * is 18 px and a field is 60 px tall.
		 */
		private int margin = (int) (12 * density);
		int fieldHeight = (int) (40 * density);
		int fieldErrorHeight = (int) (30 * density);
		int tvHeaderHeight = (int) (50 * density);
		int textViewHeight = (int) (100 * density);
		/**
		 * Each LayoutParams object is shared by every view of its kind, so all those views get the
		 * same margins and gravity.
		 */
		LinearLayout.LayoutParams tvHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tvHeaderHeight);
		LinearLayout.LayoutParams textviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, textViewHeight);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight);
		LinearLayout.LayoutParams fieldErrorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldErrorHeight);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight);
		/**
		 * Parameters sent on submit. It holds fixed keys plus the field values, and it is reused
		 * by every click, so a key from an earlier click stays unless it is overwritten.
		 */
		private HashMap<String, String> mData = new HashMap<String, String>();
		 /**
		  * Gives 250 ms vibration feedback on validation errors or when there is no network at
		  * submit time.
		  */
		 private Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		@Override
		protected String doInBackground(String... urls) {

			HttpClient httpClient = new DefaultHttpClient();
			Logger.onChannel(Channel.DEBUG, "# FORM URL : " + maskToken(urls[0]));
			HttpGet httpGet = new HttpGet(urls[0]);
			String jsonString = "";
			try {

				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getEntity() != null) {
					jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonString;

		}

		@Override
		protected void onPostExecute(final String results) {
			try {
				// A blank response switches to the offline state and builds no form.
				if (results.trim().equals("") || results == null) {
					hideProgressDialog();
					handleExceptions(offlineBody, loadingDialog, "nonet");
					return;
				}
				try {
					
					JSONObject data = new JSONObject(results);
					// The style map is loaded before any view is styled; the later style pass and
					// the error messages read from it.
					styleMap = StyleJSONParser.getStyleMap("app_registration_page_styles");
					post_url = data.optString("post_url");
					terms_url = data.optString("terms_url");
					String request_type = data.optString("request_type");
					String form_message = data.optString("form_message");
					String submit_button_string = data.optString("submit_button");
					// Fixed parameters sent with every submission, alongside the field values.
					mData.put("client", "mobile");
					mData.put("request_type", request_type);
					mData.put("platform", "android");
					mData.put("os_version", Utils.getAPILevel() + "");
					String reqValue = "";

					// The header is uppercase unless the style flag is "NO". In that case the
					// message is lower-cased and passed through Utils.capitalizeFirstLetter.
					if (Utils.isNotEmpty(form_message)) {
						TextView tvHeader = new TextView(getActivity());
						tvHeader.setId(R.id.dynamic_textview);
						tvHeaderParams.setMargins(margin, margin, margin, 0);
						int color = ColorParser.parseColor(styleMap.get("headline_text_color"));
						tvHeader.setTextColor(color);
						float size = Float.valueOf(styleMap.get("headline_text_size"));
						tvHeader.setTextSize(size);
						if (styleMap.get("headline_text_is_uppercase").equalsIgnoreCase("NO"))
							reqValue = Utils.capitalizeFirstLetter(form_message.toLowerCase());
						else
							reqValue = form_message.toUpperCase();
						tvHeader.setText(reqValue);
						tvHeader.setLayoutParams(tvHeaderParams);
						tvHeader.setGravity(Gravity.CENTER);
						formbody.setGravity(Gravity.CENTER);
						formbody.addView(tvHeader);
					}
					// The top error banner is added before the fields so it sits above them, and
					// it stays hidden until validation fails.
					msgTop = new AlertView(getActivity());
					msgTop.setId(R.id.error_message1);
					msgTop.setVisibility(View.GONE);
					fieldErrorParams.setMargins(margin, margin, margin, 0);
					msgTop.setLayoutParams(fieldErrorParams);
					msgTop.setGravity(Gravity.CENTER);
					formbody.setGravity(Gravity.CENTER);
					String default_bg_stroke_color = "", focus_bg_stroke_color = "", error_bg_stroke_color = "", error_bg_color = "", error_bg_stroke_width = "", error_bg_corner_radius = "";
					String error_message_stroke_color = "";
					// Without a style map, the colour strings stay "" and only the stroke width
					// and corner radius get numeric defaults of 0.
					if (styleMap != null) {
						default_bg_stroke_color = styleMap.get("default_bg_stroke_color");
						focus_bg_stroke_color = styleMap.get("focus_bg_stroke_color");
						error_bg_stroke_color = styleMap.get("error_bg_stroke_color");
						error_bg_color = styleMap.get("error_message_bg_color");
						error_message_stroke_color = styleMap.get("error_message_bg_stroke_color");
						error_bg_stroke_width = styleMap.get("error_message_bg_stroke_width");
						error_bg_corner_radius = styleMap.get("error_message_bg_corner_radius");
					} else {
						error_bg_stroke_width = "0";
						error_bg_corner_radius = "0.0";
					}
					defaultStrokeColor = ColorParser.parseColor(default_bg_stroke_color);
					onFocusStrokeColor = ColorParser.parseColor(focus_bg_stroke_color);
					onErrorStrokeColor = ColorParser.parseColor(error_bg_stroke_color);
					int shape_bg_color = ColorParser.parseColor(error_bg_color);
					int shape_bg_stroke_color = ColorParser.parseColor(error_message_stroke_color);
					int shape_bg_stroke_width = Integer.valueOf(error_bg_stroke_width);
					float shape_bg_corner_radius = Float.valueOf(error_bg_corner_radius);
					// This one drawable is used as the background of both the top and bottom error
					// messages.
					GradientDrawable shape_round = CustomGradientDrawable.getShapedDrawable(shape_bg_corner_radius, shape_bg_color, shape_bg_stroke_color, shape_bg_stroke_width, null);
					msgTop.setBackgroundDrawable(shape_round);
					formbody.addView(msgTop);

					// A missing "fields" array throws JSONException. The exception is caught
					// below, so only the header and the hidden banner remain.
					JSONArray itemsData = data.getJSONArray("fields");
					int length = itemsData.length();
					for (int i = 0; i < length; i++) {
						JSONObject itemData = itemsData.getJSONObject(i);
						String control_type = itemData.optString("control_type");
						String required = itemData.optString("required");
						String fieldName = itemData.optString("name");
						// A hidden field gets no view and is not added to viewList, so the counter
						// in the submit handler skips it.
						if (control_type.equals("hidden")) {
							// Hidden fields only supply their default value when the form is submitted.
						} else if (control_type.equals("list")) {

							Spinner spinner = new Spinner(getActivity());
							spinner.setId(R.id.dynamic_spinner);
							if (required != null && !required.equals("")) {
								// The tag has the form "required.type", e.g. "1.list". Validation
								// splits it at the first dot.
								spinner.setTag(required + "." + control_type);
							}
							JSONArray datasourceArray = itemData.getJSONArray("datasource");
							// LinkedHashMap keeps the JSON order of the options. A repeated label
							// keeps its first position but takes the last value.
							Map<String, String> options = new LinkedHashMap<String, String>();
							for (int j = 0; j < datasourceArray.length(); j++) {
								JSONObject values = datasourceArray.getJSONObject(j);
								String option = values.optString("option");
								String value = values.optString("value");
								spinMap.put(option, value);
								options.put(option, value);
							}

							spinnerData = new ArrayList<String>();
							for (Map.Entry<String, String> entry : options.entrySet()) {
								spinnerData.add(entry.getKey());
							}
							addItemsOnSpinner(getActivity(), spinner, spinnerData);
							fieldParams.setMargins(margin, margin, margin, 0);
							spinner.setLayoutParams(fieldParams);
							setupUI(spinner, getActivity());
							viewList.add(spinner);
							formbody.addView(spinner);

						}
						else if (control_type.equalsIgnoreCase("text")) {

							ElevationEditText et = new ElevationEditText(getActivity());
							// The id is the field index plus 1; the other edit fields use index
							// plus 1000, so ids from the two kinds stay apart, e.g. field 3 gets 4
							// here and 1003 there.
							et.setId(i + 1);
							et.setSingleLine(false);
							if (required != null && !required.equals("")) {
								et.setTag(required + "." + control_type);
							}
							et.setHint(Utils.capitalizeFirstLetters(itemData.optString("placeholder")));
							et.setGravity(Gravity.TOP | Gravity.LEFT);
							textviewParams.setMargins(margin, margin, margin, 0);
							et.setLayoutParams(textviewParams);
							setupUI(et, getActivity());
							et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
							et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
							et.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small), getContext().getResources()
									.getDimensionPixelOffset(R.dimen.default_margin_small), getContext().getResources()
									.getDimensionPixelOffset(R.dimen.default_margin_small), getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small));
							viewList.add(et);
							formbody.addView(et);
						} else if (control_type.equalsIgnoreCase("terms")) {
							// Inflates a label-and-checkbox row, the only kind of viewList entry
							// validation recognises by its R.id.toggle child. The box starts
							// unchecked.
							View item = LayoutInflater.from(getContext()).inflate(R.layout.formtmpltoggle, formbody, false);
							item.setId(i);
							TextView tvTerms = ((TextView) item.findViewById(R.id.label));
							CheckBox cbAcceptTerms = (CheckBox) item.findViewById(R.id.toggle);
							tvTerms.setText(StringUtils.localize(getContext(), itemData.optString("placeholder")));
							cbAcceptTerms.setChecked(false);
							cbAcceptTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

								}
							});
							// Tapping the label opens terms_url in the web-view controller, marked
							// as a child screen, after any permission requests.
							item.findViewById(R.id.label).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent	i = new Intent(FormViewActivity.this, Factory.of(Controller.class).getControllerClass("makeitappwebviewactivity"));
									Utils.copyBundleValue("isChild", true, i);
									Utils.copyBundleValue("url", terms_url, i);
									NavigationFactory.getInstance().startActivityAfterPermissionRequests(FormViewActivity.this, i);									
								}
							});
							tvTerms.setTextColor(ColorParser.parseColor(styleMap.get("terms_text_color")));
							
							viewList.add(item);
							formbody.addView(item);
						} else {
							// Handles every other control type, including textfield, email,
							// number, password, date and hour.
							ElevationEditText et = new ElevationEditText(getActivity());
							et.setId(i + 1000);
							et.setSingleLine(true);
							et.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							et.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small), getContext().getResources()
									.getDimensionPixelOffset(R.dimen.default_margin_small), getContext().getResources()
									.getDimensionPixelOffset(R.dimen.default_margin_small), getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small));

							// The tag is set only for a non-empty required flag. Untagged fields
							// are skipped entirely by validation.
							if (required != null && !required.equals("")) {
								et.setTag(required + "." + control_type);
								if (required.trim().equals("1") || required.trim().equals("true")) {
									et.setHint("" + Utils.capitalizeFirstLetter(itemData.optString("placeholder")));
								} else {
									et.setHint("" + Utils.capitalizeFirstLetter(itemData.optString("placeholder")));
								}
							}
							// The focus field is one whose placeholder contains the localized
							// focus marker or whose name is "name". It gets focus and the
							// session's full name, with the cursor placed after the trimmed name.
							if (itemData.optString("placeholder").contains(getString(R.string.registration_focus_field)) || fieldName.equalsIgnoreCase("name")) {
								et.requestFocus();
								if(Utils.isNotEmpty(fullName)) {
									et.setText(fullName);
									et.setSelection(fullName.trim().length());
								}
							} 
							et.setFocusableInTouchMode(true);
							// This input type is chosen first, and the branch below sets it again
							// for each known type. The result for "textfield" is plain text
							// without auto-complete.
							int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
							if (control_type.equals("email"))
								inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
							else if (control_type.equals("number"))
								inputType = InputType.TYPE_CLASS_PHONE;
							else if (control_type.equals("password"))
								inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
							et.setInputType(inputType);
							et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
							if (control_type.equals("textfield")) {
								et.setInputType(InputType.TYPE_CLASS_TEXT);

							} else if (control_type.equals("email")) {
								et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
								if(Utils.isNotEmpty(email)) {
									et.setText(email);
									et.setSelection(email.trim().length());
								}
							} else if (control_type.equals("number")) {
								et.setInputType(InputType.TYPE_CLASS_PHONE);
								if(Utils.isNotEmpty(telePhone)) {
									et.setText(telePhone);
									et.setSelection(telePhone.trim().length());
								}
							} else if (control_type.equals("date")) {
								// TYPE_NULL and no touch focus mean tapping opens the picker
								// instead of a keyboard.
								et.setInputType(InputType.TYPE_NULL);
								et.setFocusableInTouchMode(false);
								// Appends the field's position in etDisplayDate, so the second
								// date field with required "1" gets "1.date.1". This replaces any
								// tag set above.
								et.setTag(required + "." + control_type+"."+etDisplayDate.size());
								etDisplayDate.add(et);
								// Resets the shared date seed to today; the field's text stays
								// empty until a date is picked.
								setCurrentDateOnView(et);
								addListenerOnDateEditText(et);
							} else if (control_type.equals("hour")) {
								et.setInputType(InputType.TYPE_NULL);
								et.setFocusableInTouchMode(false);
								// Same scheme as date fields, indexing into etDisplayTime.
								et.setTag(required + "." + control_type+"."+etDisplayTime.size());
								etDisplayTime.add(et);
								setCurrentTimeOnView(et);
								addListenerOnTimeEditText(et);
							}

							// The field params are shared, so this gravity also applies to every
							// field already using them.
							fieldParams.setMargins(margin, margin, margin, 0);
							fieldParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
							et.setLayoutParams(fieldParams);
							setupUI(et, getActivity());
							viewList.add(et);
							formbody.addView(et);

						}
					}
					// Without a submit label, neither msgBottom nor the button exists.
					// setErrorMessageTopBottom needs both messages, so no error text can appear
					// then.
					if (Utils.isNotEmpty(submit_button_string)) {
						msgBottom = new TextView(getActivity());
						msgBottom.setId(R.id.error_message2);
						msgBottom.setVisibility(View.GONE);
						fieldErrorParams.setMargins(margin, margin, margin, 0);
						msgBottom.setLayoutParams(fieldErrorParams);
						msgBottom.setGravity(Gravity.CENTER);
						formbody.setGravity(Gravity.CENTER);
						msgBottom.setBackgroundDrawable(shape_round);
						formbody.addView(msgBottom);

						Button btn = new Button(getActivity());
						// showSuccessMessage uses this id to find and hide the button.
						btn.setId(R.id.dynamic_button);
						btn.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.ad_btn_blue_large));
						btn.setText(submit_button_string.toUpperCase());
						btn.setPadding(10, 0, 10, 0);
						btn.setTextSize(16);
						btn.setTextColor(Color.WHITE);
						btnParams.setMargins(margin, margin, margin, margin);
						btn.setLayoutParams(btnParams);
						formbody.setGravity(Gravity.CENTER);
						formbody.addView(btn);
						// Reparses the original JSON so the fields are visited in the same order
						// the views were built.
						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								hideProgressDialog();
								try {
									JSONObject data = new JSONObject(results);
									JSONArray itemsData = data.getJSONArray("fields");
									int length = itemsData.length();
									int count = 0;
									// count indexes viewList and advances only for non-hidden
									// fields. For fields [hidden, email, terms], email reads
									// viewList[0] and terms viewList[1]; the terms row is not an
									// ElevationEditText, so it adds no value.
									for (int i = 0; i < length; i++) {
										JSONObject itemData = itemsData.getJSONObject(i);
										String control_type = itemData.optString("control_type");
										String fieldName = itemData.optString("name");
										if (control_type.equals("hidden")) {
											// A hidden field contributes its default_value only
											// when that value is present, non-null and non-empty.
											if (!itemData.isNull("default_value")) {
												String default_value = itemData.optString("default_value");
												if (Utils.isNotEmpty(default_value)) {
													mData.put(fieldName, default_value);
												}
											}
										} else {
											if (control_type.equals("list")) {
												if (viewList.get(count) instanceof Spinner) {
													Spinner spineerView = (Spinner) viewList.get(count);
													String spinnerText = String.valueOf(spineerView.getSelectedItem());
													// The spinner's visible label is converted back to
													// its submitted value through spinMap.
													mData.put(fieldName, spinMap.get(spinnerText));
												}
											} else if (control_type.equals("text")) {
												if (viewList.get(count) instanceof TextView) {
													TextView textView = (TextView) viewList.get(count);
													mData.put(fieldName, textView.getText().toString());
												}
											} else {
												if (viewList.get(count) instanceof ElevationEditText) {
													ElevationEditText editView = (ElevationEditText) viewList.get(count);
													mData.put(fieldName, editView.getText().toString());
												}
											}

											count++;
										}
									}
									// totalMetVerify counts blank required fields and an unchecked
									// terms box. emailError counts required email fields whose
									// text fails Utils.isEmailValid.
									int totalMetVerify = 0;
									int emailError = 0;
									for (View view : viewList) {
										if (view instanceof ElevationEditText) {
											ElevationEditText ed = (ElevationEditText) view;
											int textLength = ed.getText().toString().trim().length();
											String tag = null;
											try {
												tag = ed.getTag().toString();
											} catch (Exception e) {
												e.printStackTrace();
											}

											String required = "";
											String controlType = "";
											// The tag is split at the first dot: "1.email" gives
											// required "1" and controlType ".email".
											if (Utils.isNotEmpty(tag) && tag.contains(".")) {
												required = tag.substring(0, tag.indexOf(".")).trim();
											    controlType = tag.substring(tag.indexOf(".")).trim();
											}
											Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
											if (Utils.isNotEmpty(required) && Utils.isNotEmpty(controlType)) {
												// A field counts as required only when its flag is
												// "1" or "true"; other tagged fields get the default
												// border.
												if (required.equals("1") || required.equals("true")) {
													// A blank required field shakes, vibrates for 250
													// ms, gets the error border and sets the blank-field
													// message.
													if (textLength == 0) {
														ed.setAnimation(shake);
														vibrate.vibrate(250);
														Utils.onDrawBoarder(ed, onErrorStrokeColor, "onError");
														if (controlType.equals(".date") || controlType.equals(".hour")) {
															ed.setFocusable(true);
															ed.setFocusableInTouchMode(false);
														}
														totalMetVerify = totalMetVerify + 1;
														if (totalMetVerify != 0) {
															setErrorMessageTopBottom(R.string.blank_field_error);
														}
													} else if (controlType.equals(".email")) {
														// A valid email restores the default border and
														// hides both messages, but only if no error was
														// found earlier in the loop.
														if (Utils.isEmailValid(((ElevationEditText) view).getText().toString().trim())) {
															Utils.onDrawBoarder(ed, defaultStrokeColor, "");
															if (totalMetVerify == 0 && emailError == 0) {
																msgTop.setVisibility(View.GONE);
																msgBottom.setVisibility(View.GONE);
															}
														} else {
															ed.setAnimation(shake);
															vibrate.vibrate(250);
															Utils.onDrawBoarder(ed, onErrorStrokeColor, "onError");
															// An invalid email sets the email message only when
															// no blank field was counted before it. A blank
															// field found later replaces the message.
															if (totalMetVerify == 0)
																setErrorMessageTopBottom(R.string.email_field_error);
															emailError++;
														}
													} else {
														Utils.onDrawBoarder(ed, defaultStrokeColor, "");
													}
												} else {
													Utils.onDrawBoarder(ed, defaultStrokeColor, "");
												}
											}
										} else if (view.findViewById(R.id.toggle) != null) {
											CheckBox cb = (CheckBox) view.findViewById(R.id.toggle);
											if(cb.isChecked() == false) {
												totalMetVerify = totalMetVerify + 1;
												setErrorMessageTopBottom(R.string.accept_privacy);
											}
											
										}
									}
									// Any error stops the submission. Otherwise, with a network
									// connection, an earlier submit is cancelled and mData is
									// posted to post_url; without one, the handler only vibrates.
									if (totalMetVerify != 0 || emailError != 0) {
										vibrate.vibrate(250);
										hideProgressDialog();
									} else {
										if (haveNetConnection()) {
											if (submitTask != null)
												submitTask.cancel(true);
											submitTask = new FormDataSubmitTask(mData,getActivity());
											submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post_url);
										} else {
											vibrate.vibrate(250);
											hideProgressDialog();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}
					try {
						// The style pass covers direct children of formbody only, so the checkbox
						// row is not restyled here. Edit fields and spinners end with the focus
						// border, because it is drawn after the default one.
						int chCnt = formbody.getChildCount();
						for (int j = 0; j < chCnt; j++) {
							View v = formbody.getChildAt(j);
							if (v != null) {
								if (v instanceof ElevationEditText || v instanceof Spinner) {
									Utils.onDrawBoarder(v, defaultStrokeColor, "");
									if (v instanceof ElevationEditText) {
										((ElevationEditText) v).setTextColor(ColorParser.parseColor(styleMap.get("text_color")));
										float size = Float.valueOf(styleMap.get("text_size"));
										((ElevationEditText) v).setTextSize(size);
										// Child 2 receives focus. With a header present, children
										// 0 and 1 are the header and the banner, so this is the
										// first field; without a header it is the second field.
										if(j == 2)
											((ElevationEditText) v).requestFocus();
										((ElevationEditText) v).setHintTextColor(ColorParser.parseColor(styleMap.get("hint_text_color")));
									}
									Utils.onDrawBoarder(v, onFocusStrokeColor, "onFocus");
								}
								if (v instanceof Button) {

									((Button) v).setTextColor(ColorParser.parseColor(styleMap.get("submit_button_text_color")));
									float size = Float.valueOf(styleMap.get("submit_button_text_size"));
									((Button) v).setTextSize(size);
									// The submit text was upper-cased when the button was built,
									// and it is lower-cased here when the style flag is "NO".
									if(styleMap.get("submit_button_text_is_uppercase").equalsIgnoreCase("NO")) {
										((Button) v).setText(((Button) v).getText().toString().toLowerCase());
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
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				hideProgressDialog();
			}

			// The progress dialog is hidden on every path, including after caught exceptions.
			hideProgressDialog();
		}

	}

	private void addItemsOnSpinner(Activity ctx, Spinner spin, List<String> filldata) {

		// Uses the platform's standard spinner item and dropdown layouts over the given labels.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, filldata);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(dataAdapter);
 	}
	
	/**
	 * Clears the text of edit fields and restores the default border on edit fields and spinners;
	 * spinner selections and the terms checkbox are left as they are. Returns false if anything
	 * throws, e.g. when msgBottom was never created.
	 */
	private boolean resetFields() {
		try {
			
			int chCnt = formbody.getChildCount();
			for (int j = 0; j < chCnt; j++) {
				View v = formbody.getChildAt(j);

				if (v instanceof ElevationEditText || v instanceof Spinner) {
					
								Utils.onDrawBoarder(v, ColorParser.parseColor(styleMap.get("default_bg_stroke_color")), "");			
					if (v instanceof ElevationEditText)
					((ElevationEditText) v).setText("");
				}

			}
			msgTop.setVisibility(View.GONE);
			msgBottom.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}
	
	  // Stores the current date as the initial value of the date picker
	  private void setCurrentDateOnView(ElevationEditText etDate) {
	 
	    // Stores today's date in the shared seed fields; the field's text is left untouched.
	    final Calendar c = Calendar.getInstance();
	    year = c.get(Calendar.YEAR);
	    month = c.get(Calendar.MONTH);
	    day = c.get(Calendar.DAY_OF_MONTH);
	 
	  }
	  // Stores the current time as the initial value of the time picker
	  private void setCurrentTimeOnView(ElevationEditText etTime) {
	 
	    // Stores the current hour, on a 24-hour clock, and the current minute as the time seed.
	    final Calendar c = Calendar.getInstance();
	    hour = c.get(Calendar.HOUR_OF_DAY);
	    minute = c.get(Calendar.MINUTE);
	  }
	  
	  /**
	   * On tap, the last dot-separated token of the tag becomes the index. For "1.date.2" there
	   * are three tokens, two are skipped and 2 is parsed. A tag with fewer than two tokens gives
	   * index 0.
	   */
	  private void addListenerOnDateEditText(final ElevationEditText etDate) {
	 
	      etDate.setOnClickListener(new View.OnClickListener() {
	 
	      @Override
	      public void onClick(View v) {
	    	int index = 0;
	    	StringTokenizer st = new StringTokenizer(etDate.getTag().toString(), ".");
	    	if(st.countTokens() >= 2) {
	    		while (st.countTokens() > 1)
	    			st.nextToken();
	    		index = Integer.parseInt(st.nextToken());
	    	}
	    	dateIndexSelected = index;
	      showDialog(DATE_DIALOG_ID);
	      }
	 
	      });
	 
	      }
	  
	  /**
	   * Same index extraction as for dates, stored in timeIndexSelected before the time dialog
	   * opens.
	   */
	  private void addListenerOnTimeEditText(final ElevationEditText etTime) {
	 
	      etTime.setOnClickListener(new View.OnClickListener() {
	 
	      @Override
	      public void onClick(View v) {
	    	int index = 0;
		    StringTokenizer st = new StringTokenizer(etTime.getTag().toString(), ".");
		   	if(st.countTokens() >= 2) {
		   		while (st.countTokens() > 1)
		   			st.nextToken();
		   		index = Integer.parseInt(st.nextToken());
		   	}
	    	timeIndexSelected = index;
	      showDialog(TIME_DIALOG_ID);
	      }
	 
	      });
	 
	      }
	  
	  @SuppressWarnings("deprecation")
	 @Override
	  protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DATE_DIALOG_ID:
	 
	      // set date picker as current date
	      return new DatePickerDialog(this, datePickerListener, year, month,
	        day);
	    case TIME_DIALOG_ID:
	 
	      // set time picker as current time
	      return new TimePickerDialog(this, timePickerListener, hour, minute,
	        true);
	    }
	    return null;
	  }
	 
	  /**
	   * Stores the chosen date, writes it into the field selected by dateIndexSelected and redraws
	   * that field's focus border.
	   */
	  private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
	 
	// when dialog box is closed, below method will be called.
	   @Override
	   public void onDateSet(DatePicker view, int selectedYear,
	     int selectedMonth, int selectedDay) {
	    year = selectedYear;
	    month = selectedMonth;
	    day = selectedDay;
	 
	    // set selected date into textview
	    if(etDisplayDate != null)  {
	    	TextView et = etDisplayDate.get(dateIndexSelected);
	       	// Month is 0 based, just add 1
	       	et.setText(TimeDateUtils.dateFormatterOut(month + 1 + "-" + day + "-" + year + " "));
		   Utils.onDrawBoarder(et, onFocusStrokeColor, "onFocus");
	   }
	   }
	  };
	 
	  /**
	   * Writes the chosen hour and minute, each passed through Utils.pad and joined by a colon,
	   * into the field at timeIndexSelected. The shared hour and minute seed is not updated.
	   */
	  private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
	   // when dialog box is closed, below method will be called.
	   @Override
	   public void onTimeSet(TimePicker view, int selectedHour,
	     int selectedMinute) {
	 
	    // set current time into textview
	    if(etDisplayTime != null)  {
	    	TextView et = etDisplayTime.get(timeIndexSelected);
	    	et.setText(new StringBuilder().append(Utils.pad(selectedHour))
	           .append(":").append(Utils.pad(selectedMinute)));
		    Utils.onDrawBoarder(et, onFocusStrokeColor, "onFocus");
	    }
	   }
	 
	  };
	  
	  
	  /**
	   * Does nothing for message 0 or when either message view is missing. The bottom text is
	   * prepared but kept hidden, and only the top banner is shown. Colour and size are read from
	   * the style map on every call.
	   */
	  private void setErrorMessageTopBottom(int message) {
		  if(message != 0) {
      		if(msgTop != null && msgBottom != null) {
      		int error_text_color = ColorParser.parseColor(styleMap.get("error_message_text_color"));
      		float error_text_size = Float.valueOf(styleMap.get("error_message_text_size"));
      				msgBottom.setVisibility(View.GONE);
      				msgBottom.setText(getString(message));
      				msgBottom.setTextColor(error_text_color);
      				msgBottom.setTextSize(error_text_size);
      				msgTop.setVisibility(View.VISIBLE);
      		msgTop.setAlertMessage(getString(message));
      		msgTop.setMessageColor(error_text_color);
      		msgTop.setMessageSize(error_text_size);
      		msgTop.setIconColor(error_text_color);
      		msgTop.setIconSize(14);
      		}
		  }
	  }
	 
	@Override
	protected void onDestroy() {
		// Cancelled AsyncTasks skip onPostExecute, so neither task touches views after the
		// activity is destroyed.
		if (viewParseTask != null)
			viewParseTask.cancel(true);
		if (submitTask != null)
			submitTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	// ASYNCTASK POSTING TASK
	private class FormDataSubmitTask extends AsyncTask<String, Void, String> {

		private HashMap<String, String> mData;
		private Context mCtx;

		@SuppressWarnings("unused")
		public FormDataSubmitTask(HashMap<String, String> data, Context ctx) {
			mData = new HashMap<String, String>();
			// Keeps a reference to the caller's map, so this task reads the same mData object the
			// submit handler fills.
			mData = data;
			mCtx = ctx;
		}

		@Override
		protected void onPreExecute() {
			// Shows progress and schedules a hide after 10 seconds on the main looper, whether or
			// not the request has finished.
			showProgressDialog();
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
				}
			}, 10000);
		}

		@Override
		protected String doInBackground(String... urls) {

			String message = "";
			HttpClient postclient = new DefaultHttpClient();
			HttpPost post = new HttpPost(urls[0]);

			try {
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(mData.size());
				for (Map.Entry<String, String> entry : mData.entrySet()) {
					// Each value is trimmed before it is encoded into the body.
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().trim()));
				}
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// Execute HTTP Post Request
				HttpResponse response = postclient.execute(post);

				if (response.getEntity() != null) {
					try {
						message = EntityUtils.toString(response.getEntity(), "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure returns an empty string, which onPostExecute reports as a failed
			// registration.
			return message;
		}

		@Override
		protected void onPostExecute(String response) {
			hideProgressDialog();
			try {
				// A blank response shows the registration-failed alert.
				if (response.trim().equals("") || response == null) {
					hideProgressDialog();
					showFailureAlert(getResources().getString(R.string.registration_failed));
					return;
				}
				try {
					
					JSONObject data = new JSONObject(response);
					// A missing or non-integer "code" throws JSONException and shows nothing. Code
					// 200 shows the server message, code 201 shows the failure alert, and any
					// other code shows no dialog.
					int code = data.getInt("code");
					String message = data.optString("message");
					if (code != 0) {
						if (code == 200) {
							showSuccessMessage(message);
						}
						if (code == 201) {
							showFailureAlert(getResources().getString(R.string.registration_failed));
						}
					}
					hideProgressDialog();

				} catch (JSONException e) {
					e.printStackTrace();
					hideProgressDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
   
	/**
	 * AlertDialog on successful Posting. Shows a popup screen with the web response.
	 * 
	 * @param message
	 *            The Message Response.
	 */
	 public void showSuccessMessage(String message)

	 {  
		     AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		     	alertDialogBuilder.setIcon(R.drawable.icon_success);
			    alertDialogBuilder.setTitle(R.string.message_title);
			    alertDialogBuilder.setMessage(message);
			    alertDialogBuilder.setNegativeButton(R.string.ok,
			      new DialogInterface.OnClickListener(){
			       @Override
			       public void onClick(DialogInterface dialog,int id) {
			    	   // Confirming success hides the submit button and closes the activity.
			    	   Button btn = (Button) findViewById(R.id.dynamic_button);
			    	   btn.setVisibility(View.GONE);
			    	   FormViewActivity.this.finish();
			       }
			     });
		     
			    AlertDialog alertDlg = alertDialogBuilder.create();
			    alertDlg.show();
            
	 }  
	 
	 public void showFailureAlert(String message)
	 {  
		     AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			    alertDialogBuilder.setIcon(R.drawable.icon_alert);
			    alertDialogBuilder.setTitle(R.string.message_title);
			    alertDialogBuilder.setMessage(message);
			    alertDialogBuilder.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener(){
			       @Override  
			       public void onClick(DialogInterface dialog,int id) {			    	   
			         // Only dismisses the dialog, so the filled form stays on screen and can be
			         // submitted again.
			         dialog.cancel();
			       }
			     });
			     
			    AlertDialog alertDlg = alertDialogBuilder.create();
			    
			    alertDlg.show();
            
	  
	 }  
	 
}
