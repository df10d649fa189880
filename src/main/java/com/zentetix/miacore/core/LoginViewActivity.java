/*
 * Runs the login screen, which signs a user in either with an email and password or through a
 * Facebook login. The email path checks the fields, posts MD5-hashed credentials and device data
 * to the backend through LoginAuthTask, and on success saves the returned user fields and calls
 * startActivity. The Facebook path logs in with SimpleFacebook, fetches the profile and posts it
 * to UserExistTask, and the returned code picks a branch in handleExistedUserResult: open
 * FacebookRegistrationActivity, log in through FbLoginAuthTask, or report an existing account. All
 * three tasks run on the thread pool, share the progress dialog, and are cancelled before being
 * replaced and in onDestroy; the profile and bundle fields carry Facebook data between the
 * callbacks.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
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
import java.util.concurrent.RejectedExecutionException;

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

/**
 * Each of the three task fields holds at most one running request of its kind; starting a new one
 * cancels the previous one first.
 */
public class LoginViewActivity extends ZenteTixActivity {

    /**
     * Request codes for screens opened for a result; onActivityResult acts only on the Facebook
     * registration code.
     */
    public final static int FACEBOOK_REGISTRATION_ACTIVITY_CODE = 0x61,
            REGISTRATION_VIEW_ACTIVITY_CODE = 0x62;
    private String fbAccountEmail = "", fbUserId = "";

    private Button buttonLogin, buttonLoginFacebook, buttonRegister;

	private ElevationEditText editEmail, editPassword;
	private LoginAuthTask authTask;
	private FbLoginAuthTask fbAuthTask;
	private UserExistTask userExistTask;
	private View mView;
	private ImageView backgroundImage;
	/**
	 * Set to true in onCreateContentView when getActivity() returns an ActivityGroup.
	 */
	private boolean instanceOfTabGroup;

	/**
	 * Profile values collected in onComplete, passed to FacebookRegistrationActivity under
	 * UserData.KEY_PROFILE when the backend answers "406".
	 */
	private Bundle bundle = new Bundle();

	/**
	 * Last Facebook profile received; it is set back to null whenever the profile request fails,
	 * and the "407" branch of handleExistedUserResult reads its email and id.
	 */
	private Profile profile = null;

	/**
	 * Receives the result of SimpleFacebook.login started by fbAccessListener; on success it asks
	 * for the profile, and each failure path ends in the generic error dialog.
	 */
	private OnLoginListener mOnLoginListener = new OnLoginListener() {

		@Override
		public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
			
			Logger.onChannel(Channel.DEBUG, "# login.onLogin");

			// Asks for a square 500 by 500 picture along with the profile fields listed below.
			PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
			pictureAttributes.setHeight(500);
			pictureAttributes.setWidth(500);
			pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);

			Profile.Properties properties = new Profile.Properties.Builder().add("id").add("name").add("email").add("gender").add("languages").add("first_name").add("middle_name").add("last_name").add("locale").add("location").add("birthday").add("picture", pictureAttributes).build();

            SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {

				@Override
				public void onComplete(Profile response) {
					// Runs once the profile arrives; it stores the profile in several places, then
					// asks the backend whether this Facebook user is already known.
					super.onComplete(response);
					Logger.onChannel(Channel.DEBUG, "# getProfile.onComplete : " + response.toString());
					profile = response;

					Logger.onChannel(Channel.DEBUG, "# id              : " + profile.getId());
					Logger.onChannel(Channel.DEBUG, "# name            : " + profile.getName());
					Logger.onChannel(Channel.DEBUG, "# email           : " + profile.getEmail());
					Logger.onChannel(Channel.DEBUG, "# gender          : " + profile.getGender());
					Logger.onChannel(Channel.DEBUG, "# language        : " + (profile.getLanguages() != null ? profile.getLanguages().toString() : ""));
					Logger.onChannel(Channel.DEBUG, "# first name      : " + profile.getFirstName());
					Logger.onChannel(Channel.DEBUG, "# middle name     : " + profile.getMiddleName());
					Logger.onChannel(Channel.DEBUG, "# last name       : " + profile.getLastName());
					Logger.onChannel(Channel.DEBUG, "# picture         : " + profile.getPicture());
					Logger.onChannel(Channel.DEBUG, "# locale          : " + profile.getLocale());
					Logger.onChannel(Channel.DEBUG, "# location        : " + (profile.getLocation() != null ? profile.getLocation().toString() : ""));
					Logger.onChannel(Channel.DEBUG, "# birthday        : " + (profile.getBirthday() != null ? profile.getBirthday() : ""));
					Logger.onChannel(Channel.DEBUG, "# facebook token  : " + (SimpleFacebook.getInstance().getToken() != null ? "received" : "none"));
					// The bundle keeps the raw values for the registration form, while the data
					// map below is written straight to UserData so the user fields exist even
					// before the backend answers.
					if (profile != null) {
						bundle.putString("fb_access_token", SimpleFacebook.getInstance().getToken());
						bundle.putString("usr", profile.getEmail());
						bundle.putString("fb_user_id", profile.getId());
						bundle.putString(UserData.KEY_USER_FIRST_NAME, profile.getFirstName());
						bundle.putString(UserData.KEY_USER_SURNAME, profile.getLastName());
						bundle.putString(UserData.KEY_BDATE, (profile.getBirthday() != null ? profile.getBirthday() : ""));
						bundle.putString(UserData.KEY_SEX, profile.getGender());
						bundle.putString(UserData.KEY_CITY, (profile.getLocation() != null ? profile.getLocation().getName() : ""));
						bundle.putString(UserData.KEY_CCODE, profile.getLocale());
						bundle.putString(UserData.KEY_MOBILE, "");

						HashMap<String, String> data = new HashMap<String, String>();
						data.put(UserData.KEY_UNIQUEID, profile.getId());
						data.put(UserData.KEY_USER_NICK_NAME, profile.getMiddleName());
						data.put(UserData.KEY_USER_FIRST_NAME, profile.getFirstName());
						data.put(UserData.KEY_USER_SURNAME, profile.getLastName());
						data.put(UserData.KEY_EMAIL, profile.getEmail());
						data.put(UserData.KEY_BDATE, (profile.getBirthday() != null ? profile.getBirthday() : ""));
						data.put(UserData.KEY_CITY, (profile.getLocation() != null ? profile.getLocation().getName() : ""));
						data.put(UserData.KEY_GENDER, profile.getGender());
						data.put(UserData.KEY_USERNAME, profile.getEmail());
						data.put(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());

						UserData.getInstance(mContext).saveUserData(data);

						// The token and the composed full name are also stored in preferences; for
						// example first "First", middle "", last "Last" gives "First Last".
						AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
						AppPreference.getInstance(mContext).putString("full_name", composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName()));

						// The backend lookup needs an email, so a profile without one goes to the
						// error dialog and no request is sent.
						if (profile.getEmail() != null && profile.getEmail().length() > 0) {
							HashMap<String, String> data2 = new HashMap<String, String>();
							// The email is sent only as an MD5 hash, which matches the "usr" value
							// built from the same address on the password path.
							data2.put("email", Md5Encoder.encode(profile.getEmail()));
							data2.put("appid", getResources().getString(R.string.user_id));

							// Location fields are sent only when the GPS tracker exists; the
							// session token is sent only when a login token is already stored.
							if (gps != null) {
								data2.put("last_access_lat", "" + gps.getLatitude());
								data2.put("last_access_lng", "" + gps.getLongitude());
							}

							data2.put("dtoken", Utils.getDeviceToken(mContext));
							data2.put("device_token", Utils.getDeviceToken(mContext));

							data2.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());
							data2.put("fb_user_id", profile.getId());

							if (SessionProvider.haveLoginToken(LoginViewActivity.this)) {
								data2.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));
							}

							// Without a network the progress dialog is hidden and the Wi-Fi alert
							// is shown, so no request is queued.
							if (haveNetConnection()) {
								if (userExistTask != null) {
									userExistTask.cancel(true);
								}

								userExistTask = new UserExistTask(data2);
								try {
									// A full thread pool raises RejectedExecutionException; in
									// that case the progress dialog is hidden and no request is
									// made.
									userExistTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "https://api.appbackend.example/auth/userexists.php?");
								} catch (RejectedExecutionException ex) {
									ex.printStackTrace();
									hideProgressDialog();
								}
							} else {
								hideProgressDialog();
								showAlertBoxForWIFI();
							}

						} else {
                            LoginViewActivity.this.unKnownError(343);
						}

					} else {
                        LoginViewActivity.this.unKnownError(343);
					}
				}

				// A profile failure clears profile, so a later "407" answer cannot use data from
				// an earlier session.
				@Override
				public void onException(Throwable throwable) {
					super.onException(throwable);
					Logger.onChannel(Channel.DEBUG, "# getProfile.onException");
					profile = null;
					LoginViewActivity.this.unKnownError(343);
				}

				@Override
				public void onFail(String reason) {
					super.onFail(reason);
					Logger.onChannel(Channel.DEBUG, "# getProfile.onFail : " + reason);
					profile = null;
					LoginViewActivity.this.unKnownError(343);
				}

				@Override
				public void onThinking() {
					super.onThinking();
					Logger.onChannel(Channel.DEBUG, "# getProfile.onThinking");
				}
			});
		}

		// A failed or thrown login shows the generic error dialog; a cancelled login only logs and
		// leaves the screen unchanged.
		@Override
		public void onFail(String reason) {
			Log(reason);
            LoginViewActivity.this.unKnownError(246);
			Logger.onChannel(Channel.DEBUG, "# login.onFail : " + reason);
		}

		@Override
		public void onException(Throwable throwable) {
			
			Logger.onChannel(Channel.DEBUG, "# login.onException");
			
			if (throwable != null) {
				throwable.printStackTrace();
			}
			
			if (throwable != null && throwable.getMessage() != null) {
				Log(throwable.getMessage());
			}
            LoginViewActivity.this.unKnownError(252);
		}

		@Override
		public void onCancel() {
			Logger.onChannel(Channel.DEBUG, "# login.onCancel");
		}
	};

    /**
     * Handles the email login button: it builds the request map first, then checks the fields in
     * order (email present, email valid, password present, network) and starts LoginAuthTask only
     * when all four pass.
     */
    private View.OnClickListener accessListener = new View.OnClickListener() {

        @SuppressWarnings("unused")
        @Override
        public void onClick(View view) {
            Logger.onChannel(Channel.DEBUG, "# Appmaker Login clicked");

            if (view != null) {
                HashMap<String, String> data = new HashMap<>();
                data.put("usr", Md5Encoder.encode(editEmail.getText().toString().toLowerCase().trim()));
                data.put("pwd", Md5Encoder.encode(editPassword.getText().toString()));
                data.put("appid", getResources().getString(R.string.user_id));
				data.put("dtoken", Utils.getDeviceToken(mContext));
				data.put("device_token", Utils.getDeviceToken(mContext));
				data.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());

				if (gps != null) {
                    data.put("last_access_lat", "" + gps.getLatitude());
                    data.put("last_access_lng", "" + gps.getLongitude());
				}

				if (SessionProvider.haveLoginToken(LoginViewActivity.this)) {
                    data.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));
				}

				// The length checks use the trimmed, lowercased text and need at least two
				// characters, so a one-character email or password fails with the matching hint
				// dialog.
				try {
                    String email = editEmail.getText().toString().toLowerCase().trim();
                    String pass = editPassword.getText().toString().toLowerCase().trim();
                    if (email.length() > 1) {
                        if (EmailUtils.isValidAddress(email)) {
                            if (pass.length() > 1) {
                                if (haveNetConnection()) {
                                    // cancel not completed task
                                    if (authTask != null) {
                                        authTask.cancel(true);
                                    }

                                    // The new task replaces the field only after any earlier task
                                    // has been cancelled, so at most one email login is in flight.
                                    authTask = new LoginAuthTask(data);
                                    authTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "https://api.appbackend.example/auth/dologin.php?");
                                } else {
                                    hideProgressDialog();
                                    showAlertBoxForWIFI();
                                }
                            } else {
                                showAlertWithText(getResources().getString(R.string.password_hint));
                                hideProgressDialog();
                            }

                        } else {
                            showAlertWithText(getResources().getString(R.string.email_field_error));
                            hideProgressDialog();
                        }
                    } else {
                        showAlertWithText(getResources().getString(R.string.email_hint));
                        hideProgressDialog();
                    }

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	};

    /**
     * Logs out of any earlier Facebook session before logging in again, so each tap starts a fresh
     * login whose result goes to mOnLoginListener.
     */
    private View.OnClickListener fbAccessListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Logger.onChannel(Channel.DEBUG, "# Facebook Login clicked");

            SimpleFacebook.getInstance().logout(null);

            SimpleFacebook.getInstance().login(mOnLoginListener);
        }

    };

	/**
	 * Prepares the screen, then sets up the navigation buttons in one of three ways: hidden when
	 * login is required at startup, a back button otherwise, and a menu button that opens the
	 * drawer when the intent carries "backDisabled" or "isNotChild".
	 */
	@Override
	public void onCreate(Bundle bundle) {
		// The "isChild" extra is removed before super.onCreate runs, so the base activity already
		// sees the intent without it.
		if (Utils.hasBundleValue(getIntent(), "backDisabled")
				|| Utils.hasBundleValue(getIntent(), "isNotChild")) {
			Utils.removeBundleValue(getIntent(), "isChild");
		}

		super.onCreate(bundle);

		this.setContentView(R.layout.login_layout, R.id.container);

		// The GPS tracker is created before the content view, because the listeners read gps when
		// they build their requests.
		gps = new GPSTracker(mContext);

		this.onCreateContentView();

		// The condition is true only when the setting exists and equals "yes" in any case; in that
		// case the user cannot leave the screen by back or menu.
		if (IPConstants.app_settings.containsKey("app_std_require_login_at_startup") && IPConstants.getKeySafely("app_std_require_login_at_startup") != null && !(IPConstants.getKeySafely("app_std_require_login_at_startup").compareToIgnoreCase("yes") != 0)) {
			if (mBackButton != null) {
				mBackButton.setVisibility(View.GONE);
			}
			if (mMenuButton != null) {
				mMenuButton.setVisibility(View.GONE);
			}
		} else {
			this.forceBackButton();
		}

		this.hideProgressDialog();

		// For a screen opened as a root, the menu button replaces the back button; both are looked
		// up in the header if the base class has not set them yet.
		if (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild")) {
			Utils.removeBundleValue(getIntent(), "isChild");

			this.setNavigationButtons("f036", NavBarAction.LEFT_BUTTON_ACTION_MENU);

			if (mBackButton == null) {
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
				mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
				mMenuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						menu_drawer.openDrawer(Gravity.LEFT);
					}
				});
			}
		}

	}

	/**
	 * Shows the configured title text in the navigation bar in place of the logo; the font size
	 * setting is parsed as a float, so a non-numeric value throws NumberFormatException.
	 */
	@Override
	public void ableNavText(String text, int color) {
		TextView navCenter = (TextView) header.findViewById(R.id.text_center);
		ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);

		logoContainer.setVisibility(View.GONE);
		navCenter.setVisibility(View.VISIBLE);
		navCenter.setText(text);
		navCenter.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));
		navCenter.setTextSize(Float.parseFloat(IPConstants.getKeySafely("app_std_navbar_title_font_size")));
		navCenter.setTextColor(color);
	}

	/**
	 * Builds the form from the app settings: background, title, logo, fields, the three buttons
	 * and the saved email.
	 */
	@Override
	public void onCreateContentView() {

		// setting background
		Drawable image = null;

		// The custom login background is tried first and the main background is the fallback; the
		// grey colour shows wherever no image loads.
		try {
			image = BitmapLoader.getImage(IPConstants.getKeySafely("app_custom_login_bg"), this.getActivity());

			if (image == null) {
				image = BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), this.getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		backgroundImage.setBackgroundColor(0xffafafaf);

		backgroundImage.setImageDrawable(image);

		String title = IPConstants.getKeySafely("app_std_login_view_title");
		int color = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		// The text title is used when the logo setting is missing or set to "NO".
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			this.ableNavText(title, color);
		}

		try {

			mView = findViewById(R.id.container);

			this.hideProgressDialog();

			// Parent Activities
			if (this.getActivity() != null && this.getActivity() instanceof ActivityGroup) {
				instanceOfTabGroup = true;
			}

            MemCacheableImageView logo = (MemCacheableImageView) mView.findViewById(R.id.app_logo_view);

            // The logo is loaded only when a login logo is configured and login is required at
            // startup; matches("YES") is case-sensitive, so "yes" here hides it.
            if (IPConstants.app_settings.containsKey("app_std_login_logo") && IPConstants.getKeySafely("app_std_require_login_at_startup").matches("YES")) {
				logo.loadImage(IPConstants.getKeySafely("app_std_login_logo"), true, null);
			} else {
				logo.setVisibility(View.INVISIBLE);
			}

			// ** EDIT TEXTS **/
			this.editEmail = (ElevationEditText) mView.findViewById(R.id.edit_text_email);
			this.editPassword = (ElevationEditText) mView.findViewById(R.id.edit_text_password);

			editEmail.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xffffffff, 0xffffffff, 0xffffffff, 0, 2, 0));
			editPassword.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xffffffff, 0xffffffff, 0xffffffff, 0, 2, 0));

			// ** LOGIN BUTTON **/
			buttonLogin = (Button) mView.findViewById(R.id.button_login);
			buttonLogin.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("login_btn_text_color")));
			int loginColor = ColorParser.parseColor(IPConstants.getKeySafely("login_btn_color"));
            // The pressed colour is derived from the configured button colour, and the register
            // button reuses the same login colour below.
            int loginPressColor = ColorParser.getPressedColor(loginColor);
			buttonLogin.setBackgroundDrawable(Utils.getCustomDrawable(this, loginColor, loginPressColor, 0, 0, 2, 0));
			buttonLogin.setOnClickListener(this.accessListener);

			// ** FB LOGIN BUTTON
			buttonLoginFacebook = (Button) mView.findViewById(R.id.button_login_facebook);
			buttonLoginFacebook.setTextColor(0xffffffff);
			// The Facebook button keeps fixed colours, not the configured ones.
			buttonLoginFacebook.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xFF3B5998, 0xFF2B4988, 0, 0, 2, 0));
			buttonLoginFacebook.setOnClickListener(fbAccessListener);

			// Prefills the email that onStop saved the last time the screen was stopped.
			String mail = mAppPreference.getString("user_email");
			if (Utils.isNotEmpty(mail)) {
				editEmail.setText(mail);
			}

			// ** REGISTRATION BUTTON **/
			buttonRegister = (Button) mView.findViewById(R.id.button_register);
			buttonRegister.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("registration_btn_text_color")));
			loginColor = ColorParser.parseColor(IPConstants.getKeySafely("login_btn_color"));
            loginPressColor = ColorParser.getPressedColor(loginColor);
			buttonRegister.setBackgroundDrawable(Utils.getCustomDrawable(this, loginColor, loginPressColor, 0, 0, 2, 0));
			// Registration needs a network; a resource flag chooses between the navigation form
			// and the registration controller, which is started for a result and told that a login
			// screen is waiting.
			buttonRegister.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("null")
				@Override
				public void onClick(View v) {
					if (haveNetConnection()) {
						try {
							// The form path passes on "backDisabled" only when this screen has it,
							// and starts nothing if the navigation factory returns no intent.
							if (getResources().getString(R.string.is_form_registration).equalsIgnoreCase("true")) {
								Intent intent = NavigationFactory.getInstance().getIntentByInstance(mContext, "777");
								if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
									Utils.copyBundleValue("backDisabled", "YES", intent);
								}
								if (intent != null) {
									NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
								}
							} else {
								Class<?> c = Factory.of(Controller.class).getControllerClass("registrationviewcontroller");
								Intent intent = new Intent(LoginViewActivity.this, c);
								Utils.copyBundleValue("has_login", "YES", intent);
								Utils.copyBundleValue("isChild", "true", intent);   // the login waits for the registration's result
								if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
									Utils.copyBundleValue("backDisabled", "YES", intent);
								}
								NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivity.this, intent, REGISTRATION_VIEW_ACTIVITY_CODE);
							}

						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						showAlertBoxForWIFI();
					}
				}
			});

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// This check sits in its own try so the Facebook button is still hidden when its resource
		// flag is not "true", even if setup above failed.
		try {
			if (!getResources().getString(R.string.is_fb_login_visible).equalsIgnoreCase("true")) {
				buttonLoginFacebook.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Saves the typed email so onCreateContentView can refill it the next time the screen is
	 * built.
	 */
	@Override
	protected void onStop() {

		if (mAppPreference != null) {
			if (editEmail != null) {
				mAppPreference.putString("user_email", editEmail.getText().toString());
			}
		}

		super.onStop();
	}

	/**
	 * A stored Facebook registration result is read, removed and replayed through
	 * onActivityResult, so a stored RESULT_OK finishes the login just as a direct activity result
	 * would.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// processing possible FacebookRegistrationActivity results kept in the object store
        ObjectStore store = new ObjectStore(LoginViewActivity.this);
        if (store.contains("FacebookRegistrationActivityResultCode")) {
            int result = store.get("FacebookRegistrationActivityResultCode", Integer.class);
            store.remove("FacebookRegistrationActivityResultCode");

			// PROCESSING THE ACTIVITY RESULT
            onActivityResult(FACEBOOK_REGISTRATION_ACTIVITY_CODE, result, null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    /**
     * Logs the granted and requested permissions, then asks Facebook for the permission set kept
     * in permissions; only a successful request moves on to startActivity, and a failure,
     * exception or cancel only logs, leaving the user on this screen.
     */
    private void askPermissions() {

		// LISTING GRANTED AND REQUESTED PERMISSIONS
		String grantedPermissionsFB = "";
		String defaultPermissionsFB = "";

		List<String> grantedPermissions = SimpleFacebook.getInstance().getGrantedPermissions();
		for (String permission : grantedPermissions) {
			grantedPermissionsFB = grantedPermissionsFB + permission + ", ";
		}

		for (Permission permission : permissions) {
			defaultPermissionsFB = defaultPermissionsFB + permission.toString() + ", ";
		}

		// log
		Logger.onChannel(Channel.DEBUG, "# ARE ALL PERMISSION GRANTED ? " + grantedPermissionsFB + " VS " + defaultPermissionsFB);

		SimpleFacebook.getInstance().requestNewPermissions(permissions, new OnNewPermissionsListener() {
			@Override
			public void onSuccess(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
				Logger.onChannel(Channel.DEBUG, "# FACEBOOK PERMISSIONS SUCCESS!");

				for (Permission permission : acceptedPermissions) {
					Logger.onChannel(Channel.DEBUG, "# ACCEPTED : " + permission.getValue());
				}

				for (Permission permission : declinedPermissions) {
					Logger.onChannel(Channel.DEBUG, "# DECLINED : " + permission.getValue());
				}

                startActivity();
			}

			@Override
			public void onException(Throwable throwable) {
				throwable.printStackTrace();
			}

			@Override
			public void onFail(String reason) {
				Logger.onChannel(Channel.DEBUG, "# FAILED. REASON : " + reason);
			}

			@Override
			public void onCancel() {
				Logger.onChannel(Channel.DEBUG, "# CANCELED.");
			}
		});

	}

    /**
     * Ends a successful login: it refreshes the tab bar and dashboard if they exist, clears the
     * "finish" preference, opens any navigation stored for after login, and closes this screen.
     */
    private void startActivity() {
		try {

			// With a session token longer than one character, the
			// "closePreviousActivityOnBackPressed" extra is removed from this screen's intent.
			if (SessionProvider.getSessionToken(this).length() > 1) {
				Utils.removeBundleValue(getIntent(), "closePreviousActivityOnBackPressed");
			}

			if (AppTabBarActivity.getAppTabBarActivity() != null) {
				AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();
			}

			if (DashBoardActivity.getDashBoardActivity() != null) {
				DashBoardActivity.getDashBoardActivity().setDashIntentTo();
			}

            // ZEROING FINISH MESSAGE
            AppPreference.getInstance(LoginViewActivity.this).putString("finish", "");

			// a forced login at start goes on to the navigation the splash stored for after login
			ObjectStore store = new ObjectStore(this);
			// The stored class name and bundle are read and then both removed, so the stored
			// navigation runs once; a class name that cannot be loaded throws and is caught below.
			if (store.contains("storedNavigationClassForPostLogin")) {
				Intent next = new Intent(this, Class.forName(store.get("storedNavigationClassForPostLogin", String.class)));
				Utils.copyBundleValues((HashMap) store.getMap("storedNavigationBundleForPostLogin", String.class, Object.class), next);
				store.remove("storedNavigationClassForPostLogin");
				store.remove("storedNavigationBundleForPostLogin");
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, next);
			}

			// If any step above throws, finish is skipped and the screen stays open, yet the
			// loyalty call below still runs.
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Loyalty call
		LoyaltyManager.loyaltyCall(this, null, LoyaltyManager.CallType.DAILY_ACCESS);

	}

	/**
	 * Shows a titled alert with an OK button that closes it; nothing is shown when mContext is
	 * null, and errors while showing are only printed.
	 */
	private void accessDeniedAlert(int title, int message) {
		if (mContext != null) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				builder.setTitle(title);
				builder.setMessage(message);
				builder.setIcon(com.zentetix.miacore.R.drawable.icon_alert);

				builder.setNegativeButton(com.zentetix.miacore.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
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

	private void userExistedAlert(String title, String message) {
		if (mContext != null) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				builder.setTitle(title);
				builder.setMessage(message);
				builder.setIcon(com.zentetix.miacore.R.drawable.icon_alert);

				builder.setNegativeButton(com.zentetix.miacore.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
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
	 * Resolves both string resources, then shows them through the text version above.
	 */
	private void userExistedAlert(int title, int message) {
		userExistedAlert(getString(title), getString(message));
	}

    /**
     * Hides the progress dialog first, so a failed request never leaves the spinner running, then
     * shows the same generic error title and message.
     */
    private void unKnownError(int errorCode) {
		hideProgressDialog();
		if (mContext != null) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				builder.setTitle(getResources().getString(R.string.unknown_error_title));
				builder.setMessage(getResources().getString(R.string.unknown_error_message));
				builder.setIcon(com.zentetix.miacore.R.drawable.icon_alert);

				builder.setNegativeButton(com.zentetix.miacore.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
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
	 * Shows a message-only dialog built with the platform AlertDialog, not the AppCompat one used
	 * by the other alerts.
	 */
	private void showAlertWithText(String text) {

		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

		alertDialog.setMessage(text);

		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	// Auth error handler
	private void handleResult(int code, String msgType) {

		// Only code 8 shows anything: a snackbar when msgType is "tvtoast", otherwise the failure
		// dialog; every call in this class passes 8 and "", so the dialog is what appears.
		hideProgressDialog();

		switch (code) {
			case 8:
				if (msgType.equalsIgnoreCase("tvtoast")) {
					UXUtils.showSimpleSnackBar(LoginViewActivity.this, mContext.getResources().getString(R.string.login_failure_toast));
				} else {
					accessDeniedAlert(R.string.login_failure_title, R.string.login_failure_text);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Acts on the "code" value returned by UserExistTask; the message and dialog type are passed
	 * in but not read.
	 */
	@SuppressWarnings("unused")
    private void handleExistedUserResult(String code, String message, String dialogType) {

		// "406" means no account exists yet, so FacebookRegistrationActivity opens with the
		// profile bundle and this screen's extras, and its result comes back under
		// FACEBOOK_REGISTRATION_ACTIVITY_CODE.
		if (code.equals("406")) {
			
			Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_NOT_EXISTS_TOKEN");

			final Class<?> c = FacebookRegistrationActivity.class;

			// process with registration
            Intent intent = new Intent(mContext, c);
			Utils.copyBundleValue("activity_name", "FacebookRegistrationActivity", intent);
			Utils.copyBundleValue("isChild", "true", intent);
			intent.putExtra(UserData.KEY_PROFILE, bundle);

			if (getIntent() != null) {
				intent.putExtras(getIntent());
			}

            if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
				Utils.copyBundleValue("backDisabled", "YES", intent);
			}

			NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(this, intent, FACEBOOK_REGISTRATION_ACTIVITY_CODE);

		} else if (code.equals("407")) {
			// "407" means the account is linked to Facebook, so the hashed email, Facebook token
			// and user id are posted to the Facebook login endpoint.
			Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : IS_FB_USER");
			// existed via Facebook account

			if (haveNetConnection()) {
				HashMap<String, String> data2 = new HashMap<String, String>();
				data2.put("email", Md5Encoder.encode(profile.getEmail()));
				data2.put("fb_access_token", SimpleFacebook.getInstance().getToken());
				data2.put("fb_user_id", profile.getId());
				data2.put("appid", getResources().getString(R.string.user_id));
				data2.put("dtoken", Utils.getDeviceToken(mContext));
				data2.put("device_token", Utils.getDeviceToken(mContext));
				data2.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());

				if (gps != null) {
					data2.put("last_access_lat", "" + gps.getLatitude());
					data2.put("last_access_lng", "" + gps.getLongitude());
				}

				if (SessionProvider.haveLoginToken(this)) {
					data2.put("token", SessionProvider.getSessionToken(this));
				}

				// cancel not completed task
				if (fbAuthTask != null) {
					fbAuthTask.cancel(true);
				}

				fbAuthTask = new FbLoginAuthTask(data2);
				fbAuthTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "https://api.appbackend.example/auth/dofblogin.php?");
				// Returning here keeps the progress dialog open while FbLoginAuthTask runs; the
				// task hides it once it finishes.
				return;
			} else {
				showAlertBoxForWIFI();
			}

		} else if (code.equals("404")) {
			// "404" means the email already belongs to an account, which the alert reports to the
			// user.
			Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_EXISTS_TOKEN");
			userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);

		} else {
			// Any other code, including the empty string when the response has no code, shows the
			// generic error.
			Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : UNKNOWN");
            this.unKnownError(959);
		}

		hideProgressDialog();
	}

	@Override
	public Activity getActivity() {
		// When the intent has "fromParent" set to "yes" and the activity has a parent, the parent
		// is returned; otherwise the activity field is used, and this screen is the last fallback.
		if (getIntent() != null && activity != null && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {
			if (activity.getParent() != null) {
				return activity.getParent();
			}
		}
		if (activity != null) {
			return activity;
		}
		return this;
	}

	/**
	 * Ignores the back button when back navigation is disabled
	 */
	@Override
	public void onBackPressed() {
		// With "backDisabled" present nothing happens; without it, the inner check also finds the
		// extra missing, so the else branch calls super.onBackPressed.
		if (!Utils.hasBundleValue(getIntent(), "backDisabled")) {
			if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
				if (!Utils.hasBundleValue(getIntent(), "isChild")) {
					finish();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Posts the email login form on a pool thread and turns the JSON answer into either saved user
	 * data plus startActivity or the login failure dialog.
	 */
	private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {

		private HashMap<String, String> mData;

		public LoginAuthTask(HashMap<String, String> param) {
			mData = param;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialogWithArgs(getResources().getString(R.string.app_name), getResources().getString(R.string.login_progress_text));
		}

		/**
		 * Returns the response body, or "" when the request or reading fails; the connection
		 * manager is shut down in every case.
		 */
		@Override
		protected String doInBackground(String... uri) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri[0]);
			String responseText = "";

			try {
				List<NameValuePair> postParam = new ArrayList<NameValuePair>();

				Iterator<Map.Entry<String, String>> iterator = mData.entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry<String, String> finalEntry = iterator.next();
					Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI PARAM : " + finalEntry.getKey());
					postParam.add(new BasicNameValuePair(finalEntry.getKey(), finalEntry.getValue()));
				}

				// Values are form-encoded as UTF-8 in the POST body; composeUrl only builds a
				// masked copy for the log.
				httppost.setEntity(new UrlEncodedFormEntity(postParam, "UTF-8"));
				String finalUri = composeUrl(uri[0], postParam);
				Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI : " + finalUri);

				try {

					HttpResponse response = httpclient.execute(httppost);

					responseText = EntityUtils.toString(response.getEntity(), "UTF-8");

					Logger.onChannel(Channel.DEBUG, "# LoginAuthTask response : " + responseText);

				} catch (UnknownHostException unknownHostException) {
					unknownHostException.printStackTrace();
				}

			} catch (UnsupportedEncodingException unsupportedEncodingException) {
				unsupportedEncodingException.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return responseText;
		}

		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(String result) {
			
			// An empty or blank body counts as a failed login.
			if (result == null || result.trim().equals("")) {
				handleResult(8, "");
				return;
			}
			try {
				JSONObject jObj = new JSONObject(result);
				Iterator<String> it = jObj.keys();

				HashMap<String, String> body = new HashMap<String, String>();
				boolean fail = false;
				String errorCode = "";
				String errorMessage = "";

				// Every key is copied into body; the presence of a "code" or "message" key alone
				// marks failure, whatever its value.
				while (it.hasNext()) {
					String next = it.next();
					body.put(next, jObj.optString(next));

					if (next.equals("code") || next.equals("message")) {
						fail = true;
						if (next.equals("code")) {
							errorCode = jObj.optString("code");
						} else if (next.equals("message")) {
							errorMessage = jObj.optString("message");
						}
					}

					Logger.onChannel(Channel.DEBUG, "# LoginAuthTask param : {" + next + " = " + jObj.optString(next) + "}");

					// The image URL is saved on its own as soon as it is seen, even when the
					// response later counts as a failure.
					if (next != null && next.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
						UserData.getInstance(getContext()).save(next, jObj.optString(next));
					}
				}

				Logger.onChannel(Channel.DEBUG, "# LoginAuthTask CODE : " + errorCode);
				Logger.onChannel(Channel.DEBUG, "# LoginAuthTask MESSAGE : " + errorMessage);

				if (!fail) {
					// The email returned by the server is also stored as the username, and any
					// Facebook token is added if one exists.
					body.put("username", body.get("email"));
					try {
						body.put("fb_token", SimpleFacebook.getInstance().getToken());
					} catch (Exception e) {
						e.printStackTrace();
					}
					UserData.getInstance(mContext).saveUserData(body);
					AppPreference.getInstance(mContext).putString("full_name", composeFullName(body.get(UserData.KEY_USER_FIRST_NAME), body.get(UserData.KEY_USER_NICK_NAME), body.get(UserData.KEY_USER_SURNAME)));
					try {
						AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
					} catch (Exception e) {
						e.printStackTrace();
					}

					hideProgressDialog();

					// Marks this session as an email login; FbLoginAuthTask stores true here.
					mAppPreference.putBoolean("fb_login", false);

					MIAUserSessionManager.getInstance(mContext).login();

					Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from LoginAuthTask");

					startActivity();

				} else {
					// show error
					handleResult(8, "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handleResult(8, "");
			}
		}
	}

	/**
	 * Posts the Facebook profile data to the user-exists endpoint and passes the "code" and
	 * "message" from the answer to handleExistedUserResult.
	 */
	private class UserExistTask extends android.os.AsyncTask<String, String, String> {

		private HashMap<String, String> mData;

		public UserExistTask(HashMap<String, String> param) {
			mData = param;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialogWithArgs(getResources().getString(R.string.facebook_login_title), getResources().getString(R.string.login_progress_text));
		}

		@Override
		protected String doInBackground(String... uri) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri[0]);
			String responseText = "";

			if (mData == null) {
                LoginViewActivity.this.unKnownError(672);
			}

			try {
				List<NameValuePair> postParam = new ArrayList<NameValuePair>();

				// Null values are sent as empty strings and the others are trimmed, so a missing
				// middle name or token still posts its key.
				Iterator<Map.Entry<String, String>> iterator = mData.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> finalEntry = iterator.next();
					if (finalEntry.getValue() != null) {
						postParam.add(new BasicNameValuePair(finalEntry.getKey(), finalEntry.getValue().trim()));
					} else {
						postParam.add(new BasicNameValuePair(finalEntry.getKey(), ""));
					}
				}

				httppost.setEntity(new UrlEncodedFormEntity(postParam, "UTF-8"));

				String finalUri = composeUrl(uri[0], postParam);
				Logger.onChannel(Channel.DEBUG, "# USER-EXISTS-POST-URI : " + finalUri);

				try {

					HttpResponse response = httpclient.execute(httppost);
					responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
					Logger.onChannel(Channel.DEBUG, "# UserExistTask call response : " + responseText);

				} catch (UnknownHostException unknownHostException) {
					unknownHostException.printStackTrace();
				}

			} catch (UnsupportedEncodingException unsupportedEncodingException) {
				unsupportedEncodingException.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {

			// A blank response or invalid JSON shows the generic error and never reaches
			// handleExistedUserResult.
			if (Utils.isNotEmpty(result)) {
				try {
					JSONObject jObj = new JSONObject(result);
					Iterator<String> it = jObj.keys();
					String errorMessage = "";
					String errorCode = "";

					// Key names are compared ignoring case, so "Code" or "MESSAGE" are picked up
					// as well.
					while (it.hasNext()) {
						String next = it.next();
						if (next.equalsIgnoreCase("code")) {
							errorCode = jObj.optString(next);
						}

						if (next.equalsIgnoreCase("message")) {
							errorMessage = jObj.optString(next);
						}
					}

					handleExistedUserResult(errorCode, errorMessage, "");

				} catch (JSONException e) {
					e.printStackTrace();
                    LoginViewActivity.this.unKnownError(721);
				}

			} else {
                LoginViewActivity.this.unKnownError(724);
			}
		}
	}

	/**
	 * Posts the Facebook login form; on success it stores the user, marks the session as a
	 * Facebook login, and then either finishes or first asks for more permissions.
	 */
	private class FbLoginAuthTask extends android.os.AsyncTask<String, String, String> {

		private HashMap<String, String> mData;

		public FbLoginAuthTask(HashMap<String, String> param) {
			mData = param;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialogWithArgs(getResources().getString(R.string.facebook_login_title), getResources().getString(R.string.login_progress_text));
		}

		@Override
		protected String doInBackground(String... uri) {

			HttpClient httpclient = new DefaultHttpClient();
			Logger.onChannel(Channel.DEBUG, "# TEST NO CHANGES");

			HttpPost httppost = new HttpPost(uri[0]);
			String responseText = "";

			try {
				List<NameValuePair> postParam = new ArrayList<NameValuePair>();

				Iterator<Map.Entry<String, String>> iterator = mData.entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry<String, String> finalEntry = iterator.next();
					Logger.onChannel(Channel.DEBUG, "# FB-LOGIN-AUTH-POST-URI PARAM : " + finalEntry.getKey());
					// As in UserExistTask, null values become "" and the others are trimmed before
					// encoding.
					postParam.add(new BasicNameValuePair(finalEntry.getKey(), finalEntry.getValue() != null ? finalEntry.getValue().trim() : ""));
				}

				httppost.setEntity(new UrlEncodedFormEntity(postParam, "UTF-8"));

				String finalUri = composeUrl(uri[0], postParam);
				Logger.onChannel(Channel.DEBUG, "# FACEBOOK-LOGIN-POST-URI : " + finalUri);

				try {

					HttpResponse response = httpclient.execute(httppost);
					responseText = EntityUtils.toString(response.getEntity(), "UTF-8");

					Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask response : " + responseText);

				} catch (UnknownHostException unknownHostException) {
					unknownHostException.printStackTrace();
				}

			} catch (UnsupportedEncodingException unsupportedEncodingException) {
				unsupportedEncodingException.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return responseText;
		}

		/**
		 * Uses the same rule as LoginAuthTask: any "code" or "message" key means failure and shows
		 * the login failure dialog.
		 */
		@SuppressWarnings("unused")
        @Override
		protected void onPostExecute(String result) {
			if (Utils.isNotEmpty(result)) {
				try {
					JSONObject jObj = new JSONObject(result);
					Iterator<String> it = jObj.keys();

					HashMap<String, String> body = new HashMap<String, String>();
					boolean fail = false;
					String errorCode = "";
					String errorMessage = "";

					while (it.hasNext()) {
						String next = it.next();
						body.put(next, jObj.optString(next));

						if (next.equals("code") || next.equals("message")) {
							fail = true;
							if (next.equals("code")) {
								errorCode = jObj.optString("code");
							} else if (next.equals("message")) {
								errorMessage = jObj.optString("message");
							}
						}

						Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask param : {" + next + " = " + jObj.optString(next) + "}");

						if (next != null && next.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
							UserData.getInstance(getContext()).save(next, jObj.optString(next));
						}

					}

					Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask CODE : " + errorCode);
					Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask MESSAGE : " + errorMessage);

					if (!fail) {
						body.put("username", body.get("email"));
						body.put("fb_token", SimpleFacebook.getInstance().getToken());
						UserData.getInstance(mContext).saveUserData(body);
						AppPreference.getInstance(mContext).putString("full_name", composeFullName(body.get(UserData.KEY_USER_FIRST_NAME), body.get(UserData.KEY_USER_NICK_NAME), body.get(UserData.KEY_USER_SURNAME)));
						AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());

						hideProgressDialog();

						// Records that this session came from Facebook, unlike the false stored by
						// LoginAuthTask.
						mAppPreference.putBoolean("fb_login", true);

						// setting the session status
						MIAUserSessionManager.getInstance(mContext).login();

						// The flow finishes right away only when "public_profile" and either
						// "email" or "contact_email" are granted; otherwise askPermissions runs
						// and finishes only after the request succeeds.
						Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from FbLoginAuthTask");

						// AUTOMATICALLY NAVIGATE ON BEHALF OF THE CALLER
						if (SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile") && (SimpleFacebook.getInstance().getGrantedPermissions().contains("email") || SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email"))) {
                            startActivity();
						} else {
							// ASKING ADDITIONAL PERMISSIONS
							askPermissions();
						}

					} else {
						// show error
						handleResult(8, "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handleResult(8, "");
				}

			} else {
				handleResult(8, "");
			}
		}
	}

	// Helper methods
	private String composeFullName(String name, String nickName, String surName) {
		// Joins the non-empty parts with single spaces, so ("First", "", "Last") gives "First
		// Last" and three null or empty parts give "".
		String output = "";

		if (name != null && name.length() > 0) {
			output += name;
		}

		if (nickName != null && nickName.length() > 0) {
			if (output.length() > 0) {
				output += " ";
			}
			output += nickName;
		}

		if (surName != null && surName.length() > 0) {
			if (output.length() > 0) {
				output += " ";
			}
			output += surName;
		}

		return output;
	}

	// Builds a loggable form of the request; values are masked so credentials don't reach the log
	private String composeUrl(String url, List<NameValuePair> params) {
		// A null URL gives "", and no parameters give the URL unchanged.
		if (url == null) {
			return "";
		}
		if (params == null || params.size() == 0) {
			return url;
		}

		String composedUrl = url;

		if (!composedUrl.endsWith("?")) {
			composedUrl += "?";
		}

		// Each name is added with a masked value, so "a" with names x and y becomes
		// "a?x=***&y=***".
		for (NameValuePair param : params) {
			Logger.onChannel(Channel.DEBUG, "# " + param.getName());
			// no separator before the first parameter
			composedUrl += (composedUrl.endsWith("?") ? "" : "&") + param.getName() + "=***";
		}

		return composedUrl;
	}

	/**
	 * Cancelling the tasks here keeps their onPostExecute from running, so no dialog or navigation
	 * starts from a destroyed screen.
	 */
	@Override
	public void onDestroy() {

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
		// The stored Facebook result code is removed first so onResume cannot replay it later;
		// only RESULT_OK with the Facebook registration code calls startActivity, and other
		// results only log.
		Logger.onChannel(Channel.DEBUG, "# LOGINVIEWACTIVITY ONACTIVITY RESULT : REQ=" + requestCode + ", RES=" + resultCode);

		// ZEROING FACEBOOK ACTIVITY RESULT CODE ( SHARED ON OBJECT STORE )
        new ObjectStore(this).remove("FacebookRegistrationActivityResultCode");

		// HANDLE FACEBOOK LOGIN HERE
		if (resultCode == RESULT_OK && requestCode == FACEBOOK_REGISTRATION_ACTIVITY_CODE) {
            startActivity();
		}
	}

}
