/*
 * Drives a registration screen for a user who arrives with Facebook profile data. The launching
 * intent's bundle prefills the name and account, the user enters and confirms a password, and a
 * background POST registers the account. A "200" code in a reply holding only code and message
 * keys starts a second background POST that logs in. A login reply without code or message keys is
 * saved as user data and finishes with RESULT_OK, while "403" or the cancel button finishes with
 * RESULT_CANCELED, each also storing the code in an ObjectStore. While the SimpleFacebook session
 * is logged in, the profile and picture are fetched to refresh the header, and the picture is
 * cached by URL.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookRegistrationActivity extends ZenteTixActivity implements View.OnClickListener {

	private CustomButton submitBtn;
	private ClearableEditText user;
	private ClearableEditText pwd;
	private ClearableEditText confirmPwd;
	/**
	 * Replaced in onCreate by the bundle from the launching intent. Its keys feed the form and the
	 * registration request, and onClick writes the typed account back under "usr" so later steps
	 * read the same value.
	 */
	private Bundle bundle = new Bundle();
	private View mView;
	private CustomButton cancelBtn;
	/**
	 * Kept so a repeated submit can cancel the previous registration task, and so onDestroy can
	 * cancel it.
	 */
	private FacebookRegTask fbRegTask;

	// Reg with facebook
	private TextView tvGreetings;
	private TextView tvName;
	private RoundedImageView ivUserPic;
	/**
	 * Last downloaded profile picture, paired with userProfilePicID, the profile id it was fetched
	 * for. updateUI reuses it instead of downloading again when that id matches the current
	 * profile.
	 */
	private BitmapDrawable userProfilePic;
	private String userProfilePicID;
	/**
	 * Set by getProfile's completion callback and null until then. While null, updateUI falls back
	 * to the stored full name and the cached picture.
	 */
	private Profile profile;

	/**
	 * Login task started by handleFbRegResult after a successful registration; onDestroy cancels
	 * it.
	 */
	private FbLoginAuthTask fbAuthTask;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.onChannel(Channel.DEBUG, "# onCreate: FACEBOOK-REGISTRATION-ACTIVITY");

		setContentView(R.layout.fb_reg_layout_inline, R.id.inline_fbreg_layout);

		mView = findViewById(R.id.inline_fbreg_layout);

		// The extra stored under UserData.KEY_PROFILE carries the name, account, Facebook token
		// and user id, and the locale, birth date, sex and city fields used by the request.
		bundle = getIntent().getBundleExtra(UserData.KEY_PROFILE);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Views and listeners are bound on every resume, not once in onCreate. The profile is
		// requested only when SimpleFacebook reports a login; otherwise the updateUI call inside
		// onCreateContentView leaves the logged-out header.
		onCreateContentView();

		if (SimpleFacebook.getInstance().isLogin())
			getProfile();

	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Requests the listed profile fields plus a 500 by 500 square picture. On completion the
	 * profile is stored and updateUI redraws the header. Each callback, onThinking included, hides
	 * the progress dialog.
	 */
	private void getProfile() {
		PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
		pictureAttributes.setHeight(500);
		pictureAttributes.setWidth(500);
		pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);
		Profile.Properties properties = new Profile.Properties.Builder().add("id").add("name")
				.add("email").add("gender")
				.add("languages").add("first_name")
				.add("middle_name").add("last_name")
				.add("locale").add("location")
				.add("birthday")
				.add("picture", pictureAttributes).build();

		SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {

			@Override
			public void onComplete(Profile profile) {
				super.onComplete(profile);

				hideProgressDialog();

				Logger.onChannel(Channel.DEBUG, "# onComplete : " + profile.toString());

				// The qualified this is needed because the parameter named profile shadows the
				// field.
				FacebookRegistrationActivity.this.profile = profile;

				updateUI();
			}

			@Override
			public void onException(Throwable throwable) {
				super.onException(throwable);

				hideProgressDialog();
			}


			@Override
			public void onFail(String reason) {
				super.onFail(reason);

				hideProgressDialog();
			}


			@Override
			public void onThinking() {
				super.onThinking();

				hideProgressDialog();
			}

		});

	}


	@Override
	public void onCreateContentView() {
		try {

			MemCacheableImageView bgImageView = (MemCacheableImageView) mView.findViewById(R.id.login_bg);
			// A custom background is loaded only when app_settings holds the key; otherwise the
			// layout's own background stays.
			if (IPConstants.app_settings.containsKey("app_custom_login_bg")) {
				bgImageView.loadImage(IPConstants.getKeySafely("app_custom_login_bg"), true, null);
				bgImageView.setScaleType(SCALE_CENTER_CROP);
			}

			tvGreetings = (TextView) findViewById(R.id.welcome);
			tvGreetings.setTextColor(Color.BLACK);

			tvName = (TextView) findViewById(R.id.username);
			tvName.setTextColor(Color.BLACK);

			// Provisional text: updateUI at the end of this method sets tvName in each of its
			// branches and replaces it.
			tvName.setText(bundle.getString("name"));


			ivUserPic = (RoundedImageView) findViewById(R.id.userPic);
			ivUserPic.setBorderColor(Color.GRAY);

			// addBitmapToMemoryCache remembers the last picture URL under "image_url". Using it as
			// the view's tag lets setCachedBitmap look the bitmap up in the cache before any
			// download.
			String cachedImage = mAppPreference.getString("image_url");
			if(Utils.isNotEmpty(cachedImage)) {
				ivUserPic.setTag(cachedImage);
				setCachedBitmap();
			}

			submitBtn = (CustomButton) mView.findViewById(R.id.btnSubmit);
			submitBtn.setBackgroundStateColors("reserve", true, true);
			submitBtn.setTextColor(Color.WHITE);
			submitBtn.setOnClickListener(this);


			user = (ClearableEditText) mView.findViewById(R.id.etAccount);
			pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);
			confirmPwd = (ClearableEditText) mView.findViewById(R.id.etConfirmPwd);

			// == check user account -------
			String usr;
			// The account counts as present only when it is non-null, non-empty and not the text
			// "null" in any letter case. Only then is it shown and passed to makeItTextView;
			// otherwise the field stays empty with a hint.
			if((usr = bundle.getString("usr")) != null && usr.length() > 0 && usr.compareToIgnoreCase("null") != 0) {
				user.setText(usr);
				user.makeItTextView();
			}
			else {
				user.setHint(getResources().getString(R.string.username_hint));
			}
			// ===============================

			// cancel button
			cancelBtn = (CustomButton) mView.findViewById(R.id.btnCancel);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setBackgroundStateColors("cancelRegistration", true, true);
			cancelBtn.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_btn_text_color_cancelRegistration")));
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Cancel records RESULT_CANCELED both as the activity result and in the
					// ObjectStore. The key is the simple class name plus "ResultCode", which here
					// gives "FacebookRegistrationActivityResultCode".
					setResult(RESULT_CANCELED, new Intent());
					Logger.onChannel(Channel.DEBUG, "# RESULT: RESULT_CANCELED");
					ObjectStore store = new ObjectStore(FacebookRegistrationActivity.this);
					store.store(FacebookRegistrationActivity.this.getClass().getSimpleName() +"ResultCode", RESULT_CANCELED);

					onBackPressed();
				}

			});

			updateUI();

		} catch (NumberFormatException e) {

			// A NumberFormatException anywhere in the block is printed and skips the rest of the
			// setup, including updateUI. Any other exception propagates.
			e.printStackTrace();
		}

		// === Handle custom back button ========= //
		forceBackButton();
	}


	/**
	 * Returns true only when the view has a tag and the cache holds a bitmap under the tag's
	 * string form. The tag may be a String URL or a Uri, since both give the same text through
	 * toString. On a miss the current image is left as it is.
	 */
	private boolean setCachedBitmap() {
		Object tag = ivUserPic.getTag();
		if(tag != null) {
			Bitmap cachedImage = getBitmapFromMemCache(tag.toString());
			if(cachedImage != null) {
				ivUserPic.setImageBitmap(cachedImage);
			}
			else {
				return false;
			}

			return true;
		}

		return false;
	}


	/**
	 * The URL goes into preferences while the bitmap goes into CacheManager. onCreateContentView
	 * reads the URL back and uses it as the cache key.
	 */
	public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		mAppPreference.putString("image_url", url);
		CacheManager.addBitmapToMemoryCache(url, bitmap);
	}


	public Bitmap getBitmapFromMemCache(String url) {
		return CacheManager.getBitmapFromMemCache(url);
	}


	/**
	 * Chooses one of three header states. Logged out shows the cached picture, a gray border and
	 * the login prompt. Logged in with a profile shows the composed name and requests its picture.
	 * Logged in without a profile shows the stored full name, or the dialog-title string, and a
	 * gallery icon when the cache misses.
	 */
	private void updateUI() {
		boolean enableButtons = SimpleFacebook.getInstance().isLogin();
		if (!enableButtons) {

			setCachedBitmap();

			tvName.setTextColor(Color.GRAY);
			ivUserPic.setBorderColor(Color.GRAY);
			tvName.setText(getString(R.string.facebook_login));
		}
		else {
			int color = getApplication().getResources().getColor(R.color.com_facebook_blue);
			tvName.setTextColor(Color.BLACK);
			ivUserPic.setBorderColor(color);

			if (profile != null) {
				// Middle name fills the nickname slot; for example first "Ana", middle null and
				// last "Ruiz" give "Ana Ruiz".
				String name = composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName());
				tvName.setText(name);

				// The fb_login flag, set after a successful login, switches the name to
				// capitalized first letters.
				if(mAppPreference.getBoolean("fb_login")) 
					tvName.setText(Utils.capitalizeFirstLetters(name));

				mAppPreference.putString("full_name", name);

				ImageRequest request = getImageRequest();
				if (request != null) {
					Uri requestUri = request.getImageUri();
					// Nothing is done when the view is already tagged with this picture's URI.
					if (!requestUri.equals(ivUserPic.getTag())) {
						// Reuses the drawable already fetched for the same profile id. Otherwise
						// it downloads asynchronously, and the request's callback reaches
						// processImageResponse.
						if (profile.getId().equals(userProfilePicID)) {
							ivUserPic.setImageDrawable(userProfilePic);
							ivUserPic.setTag(requestUri);

							addBitmapToMemoryCache(requestUri.toString(), userProfilePic.getBitmap());
						}
						else {

							ImageDownloader.downloadAsync(request);
						}
					}
				}
			}
			else
			{
				String name = mAppPreference.getString("full_name");
				if(Utils.isNotEmpty(name)) {
					tvName.setText(name);
				}
				else {
					tvName.setText(getString(R.string.com_facebook_dialog_title));
				}

				// Capitalization needs both the flag and a stored name, so the fallback title
				// string is never capitalized.
				if(mAppPreference.getBoolean("fb_login") && Utils.isNotEmpty(name)) 
					tvName.setText(Utils.capitalizeFirstLetters(name));

				if(!setCachedBitmap()) {
					// The fallback icon is bounded to the same dimensions as a downloaded picture.
					Drawable d = getApplication().getResources().getDrawable(android.R.drawable.ic_menu_gallery);
					d.setBounds(0, 0, getApplication().getResources()
							.getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
							getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_height));

					ivUserPic.setImageDrawable(d);
				}
			}
		}
	}



	/**
	 * Checks run in order: password empty, confirmation empty, mismatch, then account empty. The
	 * first failure sets its field error and stops. A request is built only when every check
	 * passes and a network connection exists.
	 */
	@Override
	public void onClick(View v) {

		try {
			String pwdText = pwd.getText().toString();
			String confirmPwdText = confirmPwd.getText().toString();

			if(pwd.checkEmpty()) {
				pwd.setError(R.string.lg_input_pwd_empty);
			}
			else if(confirmPwd.checkEmpty()) {
				confirmPwd.setError(R.string.confirm_password_field_empty);
			}
			else if (!pwdText.equals(confirmPwdText)) {
				confirmPwd.setError(R.string.lg_input_pwd_not_match);
			}
			else if (user.getText().length() == 0) {
				user.setError(R.string.lg_input_mail_is_empty);
			}
			else {

				if (haveNetConnection()) {

					// ================================================================ // 
					// - start registration with facebook credentials - //
					bundle.putString("usr", user.getText());

					HashMap<String, String> param = new HashMap<>();
					param.put("usr", bundle.getString("usr"));
					// The password goes through Md5Encoder.encode. The later login request encodes
					// the password and the account the same way.
					param.put("pwd", Md5Encoder.encode(pwdText));
					param.put("appid", getResources().getString(R.string.user_id));
					param.put("dtoken", Utils.getDeviceToken(mContext));
					param.put("device_token", Utils.getDeviceToken(mContext));

					// Coordinates are added only when gps is set. Appending "" turns the doubles
					// into strings.
					if(gps != null) {
						param.put("last_access_lat", gps.getLatitude() +"");
						param.put("last_access_lng", gps.getLongitude() +"");
					}

					// Any of these bundle values may be null. doInBackground drops pairs with null
					// or blank values, so absent keys are simply left out of the form.
					param.put("fb_access_token", bundle.getString("fb_access_token"));
					param.put("fb_user_id", bundle.getString("fb_user_id"));

					param.put(UserData.KEY_CCODE, bundle.getString(UserData.KEY_CCODE));
					param.put(UserData.KEY_BDATE, bundle.getString(UserData.KEY_BDATE));
					param.put(UserData.KEY_SEX, bundle.getString(UserData.KEY_SEX));
					param.put(UserData.KEY_USER_FIRST_NAME, bundle.getString(UserData.KEY_USER_FIRST_NAME));
					param.put(UserData.KEY_USER_SURNAME, bundle.getString(UserData.KEY_USER_SURNAME));
					param.put(UserData.KEY_CITY, bundle.getString(UserData.KEY_CITY));
					param.put(UserData.REG_WITH_FB, "1");

					// Uri.parse throws on a null string. The catch lets a missing image URL only
					// omit that key instead of aborting the submit.
					try {
						String fbImage = Uri.parse(bundle.getString(UserData.KEY_IMAGE_URL)).toString();
						param.put(UserData.KEY_IMAGE_URL, fbImage);
					} catch (Throwable e) {

						e.printStackTrace();
					}


					AppPreference appPreference = mAppPreference;

					// Tokens and the full name are stored before the request is sent, so they
					// remain even if registration fails. The full name is built from first name,
					// nickname and surname.
					appPreference.putString("fb_access_token", bundle.getString("fb_access_token"));
					appPreference.putString("fb_user_id", bundle.getString("fb_user_id"));

					// manage user fullname
					AppPreference.getInstance(mContext).putString("full_name",
							composeFullName(bundle.getString(UserData.KEY_USER_FIRST_NAME),
									bundle.getString(UserData.KEY_USER_NICK_NAME),
									bundle.getString(UserData.KEY_USER_SURNAME)));

					// Keeps only one registration in flight; cancel(true) may interrupt a running
					// request.
					if(fbRegTask != null) fbRegTask.cancel(true);

					String uri = "https://api.service.example/auth/doregister.php?";
					fbRegTask = new FacebookRegTask(param);
					// THREAD_POOL_EXECUTOR runs the task at once instead of queuing it behind
					// other AsyncTasks on the default serial executor.
					fbRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);

				} else {
					showAlertBoxForWIFI();
				}
			}
		}
		catch (Exception e) {

			// Any exception during validation or request building is only printed, so the click
			// shows nothing further.
			e.printStackTrace();
		}

	}


	/**
	 * Shown only while mContext is set; the single button just dismisses the dialog.
	 */
	private void fbRegFailDialog(int titleId, int message) {
		if(mContext != null) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle(titleId);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setIcon(R.drawable.icon_alert);
			alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			alertDialogBuilder.show();
		}
	}


	/**
	 * Only error 8 produces feedback. A code of "tvtoast" in any case gives a snackbar, and any
	 * other code gives the failure dialog. Other error values only hide the progress dialog.
	 */
	private void handleFbRegResult(int error, String code) {
		hideProgressDialog();

		if(error == 8) {

			if(code != null && code.equalsIgnoreCase("tvtoast")) {

				UXUtils.showSimpleSnackBar(this, getResources().getString(R.string.login_failure_toast));
			}
			else
				fbRegFailDialog(R.string.login_failure_title, R.string.login_failure_text);
		}
	}


	/**
	 * Returns the inherited activity field when it is set, else this screen. getImageRequest uses
	 * the result as the builder's context.
	 */
	@Override
	public Activity getActivity() {
		if(activity != null)
			return activity;

		return this;
	}


	/**
	 * Background Async Task that registers the user with the Facebook credentials
	 **/
	private class FacebookRegTask extends AsyncTask<String, String, String> {
		/**
		 * Form fields for the registration POST. When null, doInBackground sends nothing and
		 * returns "".
		 */
		private HashMap<String, String> mData = null;


		/***************************************
		 * REGISTRATION ASYNC TASK CLASS
		 **************************************
		 * @param data request parameters **/
		public FacebookRegTask(HashMap<String, String> data) {
			super();
			this.mData = data;
		}


		/**
		 * Before starting background thread: Show progress dialog
		 **/
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog shown here is hidden by every outcome path reached from onPostExecute.
			showProgressDialog();
		}


		@Override
		protected String doInBackground(String... args) {
			// A new client is made per run and its connection manager is shut down in finally. The
			// response stays "" when the request fails or throws, and onPostExecute reports that
			// as an unknown error.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(args[0]);
			String response = "";

			try 
			{
				if (this.mData != null) 
				{
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					for (Map.Entry<String, String> entry : mData.entrySet()) 
					{
						// Null keys and values become "", and values are trimmed. Only pairs with
						// both parts non-empty are sent; for example {"usr": "  ana  ",
						// "fb_user_id": null} sends only usr=ana.
						String KEY = entry.getKey() == null ? "" : entry.getKey();
						String VALUE = entry.getValue() == null ? "" : entry.getValue().trim();
						Logger.onChannel(Channel.DEBUG, "# FB-REGISTER-AUTH-POST-URI PARAM : " + entry.getKey());

						if (KEY.length() > 0 && VALUE.length() > 0) {

							nameValuePairs.add(new BasicNameValuePair(KEY, VALUE));
						}
					}

					// Body is form-URL-encoded in UTF-8.
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse httpResponse;
					// send the request to the web server
					try {
						httpResponse = httpClient.execute(post);
						response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					} catch (UnknownHostException ex) {

						ex.printStackTrace();
					}
				}
				else 
				{
					unKnownError();
				}

			} catch (UnsupportedEncodingException ex) {

				ex.printStackTrace();

			} catch (Exception ex) {

				ex.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return response;
		}


		/**
		 * After completing background task
		 **/
		protected void onPostExecute(String output) 
		{
			Logger.onChannel(Channel.DEBUG, "# FACEBOOK REGISTRATION RESULT : " + output);

			// check for successful response
			if (output != null && !output.trim().equals("")) 
			{
				try 
				{
					// Store the response as JSONObject.
					JSONObject jsonResponse = new JSONObject(output);

					// Look for keys other than code and message
					Iterator<String> it = jsonResponse.keys();
					// remaining becomes true at the first key other than code or message, and the
					// loop stops there. {"code":"200","message":"ok"} leads to
					// handleFbRegResult("200", "ok", ""). {"code":"200","id":"5"} leads to
					// handleFbRegResult(8, ""), which shows the failure dialog because "" is not
					// "tvtoast".
					boolean remaining=false;
					while (it.hasNext()) {
						String param = it.next();
						if(!param.equals("code") && !param.equals("message"))
							remaining = true;

						if(remaining) break;
					}

					// optString returns "" for an absent key, so code is never null when passed
					// on.
					String code = jsonResponse.optString("code");
					String message = jsonResponse.optString("message");

					hideProgressDialog();

					if(!remaining)
						handleFbRegResult(code, message, "");
					else
						handleFbRegResult(8, "");

				} catch (JSONException e) {

					e.printStackTrace();

					// A non-JSON body falls back to the generic error dialog.
					unKnownError();
				}

			} else 
			{
				unKnownError();
			}

		}

	}


	/**
	 * Hides progress first, then shows the generic error dialog only while mContext is set.
	 */
	private void unKnownError() {

		hideProgressDialog();

		if(mContext != null) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle(R.string.unknown_error_title);
			alertDialogBuilder.setMessage(R.string.unknown_error_message);
			alertDialogBuilder.setIcon(R.drawable.icon_alert);
			alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			alertDialogBuilder.show();
		}
	}


	/**
	 * "200" starts the login request when the network is up, and "404" shows the user-exists
	 * alert. Any other code, including "", shows the generic error.
	 */
	private void handleFbRegResult(String code, String message, String data) {
		hideProgressDialog();

		if (code.equals("200")) {

			if (haveNetConnection()) {
				HashMap<String, String> tmap = new HashMap<String, String>();
				// The login form sends the MD5-encoded account under "email".
				tmap.put("email", Md5Encoder.encode(user.getText()));
				tmap.put("pwd", Md5Encoder.encode(pwd.getText()));
				tmap.put("fb_access_token", bundle.getString("fb_access_token"));
				tmap.put("fb_user_id", bundle.getString("fb_user_id"));
				tmap.put("appid", getResources().getString(R.string.user_id));
				tmap.put("dtoken", Utils.getDeviceToken(mContext));
				tmap.put("device_token", Utils.getDeviceToken(mContext));

				if(gps != null) {
					tmap.put("last_access_lat", gps.getLatitude() +"");
					tmap.put("last_access_lng", gps.getLongitude() +"");
				}
				// Language is taken from the current locale, not from the bundle's country code.
				tmap.put("ccode", LocaleUtils.getInstance().getLocale(this).getLanguage());

				// A session token is added only when SessionProvider reports one.
				if (SessionProvider.haveLoginToken(FacebookRegistrationActivity.this)) {
					tmap.put("token", SessionProvider.getSessionToken(FacebookRegistrationActivity.this));
				}

				// == Login After registration == //
				if(fbAuthTask != null) fbAuthTask.cancel(true);

				Logger.onChannel(Channel.DEBUG, "# REGISTRATION TO FACEBOOK SUCCEDED. NOW LOGIN...");

				String uri = "https://api.service.example/auth/dofblogin.php?";
				// Any earlier login task was cancelled just above, so only this one reports back.
				fbAuthTask  = new FbLoginAuthTask(tmap);
				fbAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
			}
			else 
			{
				showAlertBoxForWIFI();
			}

		}
		else if (code.equals("404")) {
			userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);
		}
		else {
			unKnownError();
		}
	}


	private void userExistedAlert(int titleId, int message) {

		if(mContext != null) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle(titleId);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setIcon(R.drawable.icon_alert);
			alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			alertDialogBuilder.show();
		}
	}


	// ----------------------------------
	// == LOGIN AUTH TASK
	// ----------------------------------
	/**
	 * Background Async Task that logs the user in with the Facebook credentials
	 **/
	private class FbLoginAuthTask extends AsyncTask<String, String, String> {

		/**
		 * Form fields for the login POST. When null, doInBackground sends nothing and returns "",
		 * which onPostExecute treats as an unknown error.
		 */
		private HashMap<String, String> mData = null;


		/***************************************
		 * AUTHENTICATION ASYNC TASK CLASS
		 **************************************
		 * @param data request parameters **/
		public FbLoginAuthTask(HashMap<String, String> data) {

			super();
			this.mData = data;
		}


		/**
		 * Before starting background thread: Show progress dialog
		 **/
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog();
		}


		@Override
		protected String doInBackground(String... args) {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(args[0]);
			String response = "";

			try {
				// Same encoding and pair filtering as the registration task: null or blank values
				// are dropped and values are trimmed.
				if (this.mData != null) {

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					for (Map.Entry<String, String> entry : mData.entrySet()) {
						String KEY = entry.getKey() == null ? "" : entry.getKey();
						String VALUE = entry.getValue() == null ? "" : entry.getValue().trim();
						Logger.onChannel(Channel.DEBUG, "# FB-LOGIN-AUTH-POST-URI PARAM : " + entry.getKey());

						if (KEY.length() > 0 && VALUE.length() > 0) {

							nameValuePairs.add(new BasicNameValuePair(KEY, VALUE));
						}
					}

					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse httpResponse;
					// try to log on the web server
					try {
						httpResponse = httpClient.execute(post);
						response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					} catch (UnknownHostException ex) {

						ex.printStackTrace();
					}
				}

			} catch (UnsupportedEncodingException ex) {

				ex.printStackTrace();

			} catch (Exception ex) {

				ex.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return response;
		}


		/**
		 * After completing background task
		 **/
		protected void onPostExecute(String response) {

			Logger.onChannel(Channel.DEBUG, "# FACEBOOK LOGIN AUTH TASK RESPONSE : " + response);

			if(Utils.isNotEmpty(response)) {

				try {

					// Store the response as JSONObject.
					JSONObject jsonResponse = new JSONObject(response);

					// Every reply key is copied as a string into userCredential. The presence of
					// "code" or "message" marks the reply as a failure and records their values.
					Iterator<?> it = jsonResponse.keys();

					// Load user data
					HashMap<String,String> userCredential = new HashMap<String,String>();

						// A code or message key means the login failed
						String param = "";
						String code="", message="";
						boolean remaining=false;
						while (it.hasNext()) {
							param = (String) it.next();
							userCredential.put(param, jsonResponse.optString(param));
							if(param.equals("code") || param.equals("message"))
							{
								remaining = true;
								if(param.equals("code")) code = jsonResponse.optString("code");
								else if (param.equals("message")) message = jsonResponse.optString("message");

								Logger.onChannel(Channel.DEBUG, "# AUTH ERROR. CODE: " + code + ", MESSAGE: " + message);
							}

							Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask param : {" + param + " = " + jsonResponse.optString(param) + "}");

							// The image URL is saved to UserData as soon as it appears, whether or
							// not the login then succeeds. The key comparison ignores case.
							if(param != null && param.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
								UserData.getInstance(getContext()).save(param, jsonResponse.optString(param)); 
							}
						}

						Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask CODE : " + code);
						Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask MESSAGE : " + message);

						if(!remaining)
						{
							// == save user info == //
							userCredential.put("username", userCredential.get("email"));
							// The success path copies the reply's "email" into "username" and adds
							// the current SimpleFacebook token. It saves the credentials and the
							// composed full name, sets fb_login, and logs the session in before
							// reporting RESULT_OK.
							userCredential.put("fb_token", SimpleFacebook.getInstance().getToken());
							UserData.getInstance(mContext).saveUserData(userCredential);
							AppPreference.getInstance(mContext).putString("full_name",
									composeFullName(userCredential.get(UserData.KEY_USER_FIRST_NAME),
											userCredential.get(UserData.KEY_USER_NICK_NAME),
											userCredential.get(UserData.KEY_USER_SURNAME)));
							AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());

							hideProgressDialog();
							mAppPreference.putBoolean("fb_login", true);
							MIAUserSessionManager.getInstance(mContext).login();

							setResult(RESULT_OK, new Intent());
							Logger.onChannel(Channel.DEBUG, "# RESULT: RESULT_OK");
							ObjectStore store = new ObjectStore(FacebookRegistrationActivity.this);
							store.store(FacebookRegistrationActivity.this.getClass().getSimpleName() +"ResultCode", RESULT_OK);

							// The tab bar and dashboard are redirected only when their static
							// instances exist; finish then closes this screen with the result
							// already set.
							if(AppTabBarActivity.getAppTabBarActivity() != null)
								AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();

							if(DashBoardActivity.getDashBoardActivity() != null)
								DashBoardActivity.getDashBoardActivity().setDashIntentTo();
							finish();
						}
						else if(code != null && code.equalsIgnoreCase("403")) {

							// A "403" code (case ignored) exits the same way as the cancel button,
							// recording RESULT_CANCELED. Any other failure, such as
							// {"message":"x"} with no code, shows the generic error.
							setResult(RESULT_CANCELED, new Intent());
							Logger.onChannel(Channel.DEBUG, "# RESULT: RESULT_CANCELED");
							ObjectStore store = new ObjectStore(FacebookRegistrationActivity.this);
							store.store(FacebookRegistrationActivity.this.getClass().getSimpleName() +"ResultCode", RESULT_CANCELED);

							onBackPressed();
						}
						else {
							unKnownError();
						}

				} catch (JSONException e) {

					e.printStackTrace();

					unKnownError();
				}

			} else 
			{
				unKnownError();
			}
		}

	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute. Cancelling here keeps
		// replies from touching dialogs or results of a destroyed screen.
		if (fbAuthTask != null) fbAuthTask.cancel(true);
		if(fbRegTask != null) fbRegTask.cancel(true);
		super.onDestroy();
	}

	
	// Request to get user picture
	private ImageRequest getImageRequest() {
		// Builds a request for the profile picture URI sized by the profile-picture dimensions,
		// with a callback into processImageResponse. Any exception, such as one from a null
		// profile, is printed and makes this return null, which updateUI skips.
		ImageRequest request = null;

		try {
			Activity activity = getActivity();
			Resources resources = getApplication().getResources();
			ImageRequest.Builder builder = new ImageRequest.Builder(activity,
					ImageRequest.getProfilePictureUri(profile.getId(),
							resources.getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
							resources.getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_height)));

			request = builder
					.setCallerTag(this)
					.setCallback(
							new ImageRequest.Callback() {
								@Override
								public void onCompleted(ImageResponse response) {
									// The callback can arrive after the profile is cleared, so it
									// is checked again before use.
									if (profile == null) return;
									processImageResponse(profile.getId(), response);
								}
							}
					)
					.build();

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return request;
	}


	/**
	 * A null response or bitmap is ignored. Otherwise the drawable is remembered with its profile
	 * id, shown, and tagged with its URI, and the bitmap is cached under the URI string that
	 * preferences keep as "image_url".
	 */
	private void processImageResponse(String id, ImageResponse response) {
		if (response == null) return;

		Bitmap bitmap = response.getBitmap();
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(getApplication().getResources(), bitmap);
			drawable.setBounds(0, 0, getApplication().getResources()
					.getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
					getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_height));

			userProfilePic = drawable;
			userProfilePicID = id;

			ivUserPic.setImageDrawable(drawable);
			Uri uri = response.getRequest().getImageUri();
			ivUserPic.setTag(uri);

			addBitmapToMemoryCache(uri.toString(), bitmap);
		}
	}


	/**
	 * Joins the non-empty parts with single spaces, skipping null or empty ones. ("Ana", "",
	 * "Ruiz") gives "Ana Ruiz", and all null gives "".
	 */
	private String composeFullName(String name, String nickname, String surname) {
		String fullName = "";
		if(name != null && name.length() > 0)
			fullName += name;

		if(nickname != null && nickname.length() > 0) {
			if(fullName.length() > 0)
				fullName += " ";

			fullName += nickname;
		}

		if(surname != null && surname.length() > 0) {
			if(fullName.length() > 0)
				fullName += " ";

			fullName += surname;
		}

		return fullName;
	}

}
