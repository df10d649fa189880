/*
 * Shows the account screen: a user block with the name and email from the MIA authentication
 * session, and a connected accounts panel for Facebook (through SimpleFacebook) and an In4You
 * booking login. onResume rebuilds the screen with onCreateContentView, which binds and styles the
 * views from IPConstants settings and ends in updateUI, which refreshes each section from the
 * Facebook login state and AppPreference values. In4You state lives in three fields that
 * updateInforYouView reloads from preferences. A session check, a silent login and a logout task
 * talk to the server, write their results to preferences and then refresh that row. The logout
 * button clears the local In4You session, ends the MIA and Facebook sessions and may restart the
 * startup login flow.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * Relies on fields and helpers from its superclass chain, such as mContext, mAppPreference,
 * bgContainer, offlineBody, loadingDialog, the progress-dialog methods and haveNetConnection.
 */
public class AccountActivity extends ZenteTixActivity {

	/**
	 * Root view returned by the two-argument setContentView; kept here to turn on dithering of its
	 * background.
	 */
	private View mView;

	// Session property
	private LoginAuthTask authTask;
	/**
	 * The three task fields hold the latest request of each kind, so a new request or onDestroy
	 * can cancel the one still pending.
	 */
	private AuthInForYouTask taskAuthInforYou;
    private LogoutTask taskLogout;
	private HashMap<String,String> loginMap = new HashMap<String, String>(5);
	
	// user info
	protected String inforu_username, inforu_password;
	/**
	 * Together with inforu_username and inforu_password this decides haveInForYouSession: all
	 * three must be non-empty.
	 */
	private String inforu_token;
	/**
	 * Copied from the MIA authentication session by updateUserLayoutVisibility and shown in tvName
	 * and tvEmail by onCreateContentView.
	 */
	private String complete_name, email;
	
	private RoundedImageView ivUserPic;
	private TextView tvName, tvEmail, tvFacebook, tvInforuUsername, tvGreetings;
	/**
	 * Latest profile delivered by getProfile; set back to null when the request fails or Facebook
	 * logs out.
	 */
	private Profile profile;
	private CustomButton btnLogout, btnAccessInforYou;
	protected ImageView ivBookingIcon, ivDevider, ivInforYouIcon, ivfbIcon;
	private LinearLayout connected_accounts, hideableLayout;		
	private RelativeLayout inforyou_acc_layout;
	private FbAccessButton btnFbAccess;
	
	/**
	 * Set to 200 by LogoutTask.parseJson when the server confirms the In4You logout; while it is
	 * 200 the no-argument executeSilentLogin does nothing. A successful login, a failed logout and
	 * updateInforYouView finding no session set it back to 0.
	 */
	private int logoutCode = 0;

	/**
	 * Loaded in onCreateContentView and played by toggleVisibility when the logout button hides
	 * the user block.
	 */
	private Animation slowSlide;

	/**
	 * Redirects to the login screen when NavigationHelper reports a login container. finish() does
	 * not stop the rest of onCreate, so the layout below is still set. Exceptions from the
	 * redirect are printed and ignored, so the layout setup still runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate: ACCOUNT-ACTIVITY");

		try {
			if (NavigationHelper.isLoginContainer(this)) {
				final Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(this);
				Utils.copyBundleValue("isChild", true, loginIntent);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, loginIntent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Called for its effect on the shared cache; the returned instance is not kept.
		CacheManager.getLruCacheInstance(mContext);

		mView = setContentView(R.layout.account_view_layout, R.id.user_settings_view);
		if ((mView != null) && (mView.getBackground() != null)) {
			mView.getBackground().setDither(true);
		}
		hideProgressDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Rebuilds the whole screen on every resume, so state changed in the login screen opened by
	 * startInforUActivity shows on return. When Facebook reports a login, getProfile fetches the
	 * profile asynchronously and its onComplete rebuilds the screen again with the stored full
	 * name; otherwise onCreateContentView runs a second time right away.
	 */
	@Override
	public void onResume() {
		Logger.onChannel(Channel.DEBUG, "# AccountActivity's onResume() CALLED !");
		super.onResume();
		onCreateContentView();
		
		if (SimpleFacebook.getInstance().isLogin()) {
			getProfile();
		} else{
			onCreateContentView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Asks each pending task to cancel before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		if (taskAuthInforYou != null){
			taskAuthInforYou.cancel(true);
		}
		if (authTask != null){
			authTask.cancel(true);
		}
		if (taskLogout != null){
			taskLogout.cancel(true);
		}
		
		super.onDestroy();
	}

	
	/**
	 * Asks SimpleFacebook for the listed profile fields plus a 500 by 500 square picture. On
	 * success it stores the profile, the Facebook token under UserData.KEY_FB_TOKEN and the joined
	 * name under full_name, then rebuilds the screen so tvFacebook shows that name. On exception
	 * or failure only the profile field is cleared; the screen is not rebuilt and the last stored
	 * full_name stays on display.
	 */
	private void getProfile() {
		PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
		pictureAttributes.setHeight(500);
		pictureAttributes.setWidth(500);
		pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);
		Profile.Properties.Builder pbuilder = new Profile.Properties.Builder();

		Profile.Properties properties = pbuilder.add("id")
				.add("name")
				.add("email")
				.add("gender")
				.add("languages")
				.add("first_name")
				.add("middle_name")
				.add("last_name")
				.add("locale")
				.add("location")
				.add("birthday")
				.add("picture", pictureAttributes)
				.build();

		SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {

			@Override
			public void onComplete(Profile profile) {
				super.onComplete(profile);
				Logger.onChannel(Channel.DEBUG, "# getProfile.onComplete : " + profile.toString());
				AccountActivity.this.profile = profile;
				AppPreference
						.getInstance(mContext)
						.putString(UserData.KEY_FB_TOKEN,
								SimpleFacebook.getInstance().getToken());
				
				// composeFullName skips null or empty parts, so first Ana, no middle name and last
				// Ruiz give Ana Ruiz.
				AppPreference
				.getInstance(mContext)
				.putString("full_name",
						composeFullName(AccountActivity.this.profile.getFirstName(), AccountActivity.this.profile.getMiddleName(), AccountActivity.this.profile.getLastName()));
				onCreateContentView();
			}

			@Override
			public void onException(Throwable throwable) {
				super.onException(throwable);
				Logger.onChannel(Channel.DEBUG, "# getProfile.onException");
				AccountActivity.this.profile = null;
			}

			@Override
			public void onFail(String reason) {
				super.onFail(reason);
				Logger.onChannel(Channel.DEBUG, "# getProfile.onFail");
				AccountActivity.this.profile = null;
			}

			@Override
			public void onThinking() {
				super.onThinking();
				Logger.onChannel(Channel.DEBUG, "# getProfile.onThinking");
			}

		});
	}

	/**
	 * Starts the Facebook login; a successful login chains into getProfile, which stores the
	 * profile and rebuilds the screen. Cancel, exception and failure are only logged, so the
	 * screen keeps its logged-out state.
	 */
	private void doLogin() {
		SimpleFacebook.getInstance().login(new OnLoginListener() {
			@Override
			public void onLogin(String accessToken, List<Permission> accepted, List<Permission> declined) {
				Logger.onChannel(Channel.DEBUG, "# login.onLogin");
				getProfile();
			}

			@Override
			public void onCancel() {
				Logger.onChannel(Channel.DEBUG, "# login.onCancel");				
			}

			@Override
			public void onException(Throwable throwable) {
				Logger.onChannel(Channel.DEBUG, "# login.onException : ");	
				if(throwable != null){
					throwable.printStackTrace();
				}		
			}

			@Override
			public void onFail(String reason) {
				Logger.onChannel(Channel.DEBUG, "# login.onFail");				
			}
		});
	}

	/**
	 * Ends the MIA authentication session first, then the Facebook one; updateUI runs only when
	 * SimpleFacebook reports the logout as done.
	 */
	private void doLogout() {
		MIAAuthenticationService.getInstance().logout();

		SimpleFacebook.getInstance().logout(new OnLogoutListener() {

			@Override
			public void onLogout() {
				Logger.onChannel(Channel.DEBUG, "# login.onLogout");
				AccountActivity.this.profile = null;

				updateUI();
			}

		});
	}

	/**
	 * Brings every section in line with the current Facebook login state and stored preferences.
	 * It reads views bound in onCreateContentView, so it must not run before that method has bound
	 * them.
	 */
	private void updateUI() {
		if (SimpleFacebook.getInstance().isLogin()) {
			int color = getApplication().getResources().getColor(R.color.com_facebook_blue);
			tvFacebook.setTextColor(color);
			ivUserPic.setBorderColor(color);
			
			// full_name is written by getProfile and removed by removeSession; when it is empty,
			// the generic Facebook dialog title is shown instead.
			String fullname = mAppPreference.getString("full_name");
			if(Utils.isNotEmpty(fullname)){
				tvFacebook.setText(fullname);
			} else {
				tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
			}

			// tvName takes the Facebook name only when the fb_login preference is true; otherwise
			// it keeps the complete_name from the MIA session.
			if (mAppPreference.getBoolean("fb_login")) {
				tvName.setText(Utils.capitalizeFirstLetters(fullname));
			}
		} else {
			tvFacebook.setTextColor(Color.GRAY);
			ivUserPic.setBorderColor(Color.GRAY);
			tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
		}

		// Each helper refreshes one part of the screen from state it reads itself;
		// updateUserLayoutVisibility also reloads email and complete_name from the session.
		updateFbAccessBtn();
		updateFbIconView();
		updateInforYouView();
		updateBookingIconView(false);
		updateLeftMenuUI();
		updateUserLayoutVisibility();
		
        // Each section is hidden in its own try block, so a layout lacking one of these ids, which
        // gives a null from findViewById, only skips that step.
        try{
            if (hideFacebookSection()){
                findViewById(R.id.facebook_acc_layout).setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
        try{
            if (hideInforyouSection()){
                findViewById(R.id.inforyou_acc_layout).setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
        try{
            // The whole connected accounts panel is hidden only when both of its sections are
            // hidden.
            if (hideFacebookSection() && hideInforyouSection()){
                findViewById(R.id.connected_accounts_layout).setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
		// The profile picture is loaded last, after the border color above has been set.
		loadUserImage();
	}

	/**
	 * Binds and styles every view of the account screen. It runs on each onResume and again from
	 * the getProfile callback, so it must stay safe to repeat. The In4You check comes first and
	 * may start a network request; updateUI ends the pass once all views are bound.
	 */
	@Override
	public void onCreateContentView() {
		initializeInforYouChecking();
			
		// A configured app_custom_login_bg image replaces the background and is scaled to fill
		// with center crop.
		if (IPConstants.app_settings.containsKey("app_custom_login_bg")) {
			bgContainer.loadImage(IPConstants.getKeySafely("app_custom_login_bg"), true, null);
			bgContainer.setScaleType(SCALE_CENTER_CROP);
		}
		
		// retrieve booking style
		int app_std_booking_header_bg_color = (IPConstants.getKeySafely("app_std_booking_header_bg_color").equalsIgnoreCase("clear")) ? 0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_header_bg_color"));
		// A setting of clear maps to 0, a fully transparent color; any other value goes through
		// ColorParser.
		int app_std_booking_section_header_text_color = (IPConstants.getKeySafely("app_std_booking_section_header_text_color").equalsIgnoreCase("clear")) ? 0 : ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_text_color"));
		int app_std_box_bg_color = (IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear")) ? 0 : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
		// The alpha setting is a fraction scaled to 0..255: 0.8 gives round(204.0) = 204. A value
		// that is not a number makes parseFloat throw here.
		int app_std_box_bg_alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255);
		
		// These two layouts must be bound before updateUserLayoutVisibility below, which toggles
		// them through toggleVisibility.
		connected_accounts 	= (LinearLayout) findViewById(R.id.connected_accounts_layout);
		hideableLayout		= (LinearLayout) findViewById(R.id.hideable_layout);
		
		tvEmail 			= (TextView) findViewById(R.id.tvEmail);
		btnLogout 			= (CustomButton) findViewById(R.id.logout_btn);
		ivDevider 			= (ImageView) findViewById(R.id.ivDevider);
		
		tvGreetings			= (TextView) findViewById(R.id.welcome);
		tvGreetings.setTextColor(Color.BLACK);
		
		btnLogout.setOnClickListener(logoutListener);
		btnLogout.setText(getString(R.string.text_logout_btn));
		btnLogout.setTextColor(Color.WHITE);		
		btnLogout.setBackgroundStateColors("cancelbooking", true, true);
		// Runs before tvName and tvEmail are filled, so email and complete_name already hold the
		// session values. It passes animate as false, and slowSlide is not loaded yet on the first
		// pass.
		updateUserLayoutVisibility();

		tvName 				= (TextView) findViewById(R.id.username);
		tvName.setTextColor(Color.BLACK);
		tvName.setText(complete_name);
		// An empty or missing email is shown as an empty string.
		if(Utils.isEmpty(email)){
			email = "";
		}
		tvEmail.setText(email);
		tvEmail.setVisibility(View.VISIBLE);
		tvEmail.setTextColor(getApplication().getResources().getColor(R.color.grey));
		
		TextView tvPhone 			= (TextView) findViewById(R.id.tvPhone);
		tvPhone.setTextColor(getApplication().getResources().getColor(R.color.grey));
		tvPhone.setText(getString(R.string.phone)+" ");
		
		float corner_radius = 10;
		// Rounded box background for the connected accounts panel, built from the configured box
		// color and alpha.
		GradientDrawable copy_round_table_gd = CustomGradientDrawable.getShapedDrawable(corner_radius, app_std_box_bg_color, 0xFF888888, app_std_box_bg_alpha, 255, 2, null);
		connected_accounts.setBackgroundDrawable(copy_round_table_gd);
		
		// The header row gets a shape rounded only on top, filled with the booking header color.
		GradientDrawable section_header_round_table_gd = CustomGradientDrawable.getShapedDrawable(corner_radius, app_std_booking_header_bg_color, 0, 2, "round_top");
		TableRow mTableRow = (TableRow) findViewById(R.id.connected_accounts_title_tablerow_layout);
		mTableRow.setBackgroundDrawable(section_header_round_table_gd);

		ImageView ivHeaderIcon = (ImageView) findViewById(R.id.connected_accounts_header_icon);
		AwesomeTextView tvHeaderIcon = (AwesomeTextView) findViewById(R.id.connected_accounts_header_tvicon);
		// Both header icons are hidden even though the text icon is configured below.
		ivHeaderIcon.setVisibility(View.GONE);
		tvHeaderIcon.setVisibility(View.GONE);
		tvHeaderIcon.setIconByKey("icon_headline");
		tvHeaderIcon.setIconColorByKey("app_booking_headline_label_color");
		tvHeaderIcon.setIconSize(22);
		
		TextView tvHeader = (TextView) findViewById(R.id.connected_accounts_header_text);
		tvHeader.setTextColor(app_std_booking_section_header_text_color);
		
		ivfbIcon = (ImageView) findViewById(R.id.facebook_icon);
		// ivBookingIcon is bound after initializeInforYouChecking has already run, so on the first
		// pass updateBookingIconView sees null and does nothing until updateUI calls it.
		ivBookingIcon = (ImageView) findViewById(R.id.inforyou_icon);		

		tvFacebook = (TextView) findViewById(R.id.fb_user_name);
		String fullname = mAppPreference.getString("full_name");
		if (Utils.isNotEmpty(fullname)) {
			tvFacebook.setText(fullname);
		} else {
			tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
		}
		
		// The Facebook label starts blue and the picture border grey; updateUI then sets both from
		// the actual login state.
		int color = getApplication().getResources().getColor(R.color.com_facebook_blue);
		tvFacebook.setTextColor(color);
		
		ivUserPic = (RoundedImageView) findViewById(R.id.userPic);
		ivUserPic.setBorderColor(Color.GRAY);
		slowSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_out_to_top);

		btnFbAccess = (FbAccessButton) findViewById(R.id.fb_access_btn);
		if (btnFbAccess.getBackground() != null) {
			btnFbAccess.getBackground().setDither(true);
		}

		// Runs last because it touches every view bound above.
		updateUI();
	}

	/**
	 * Shows the user block only when the MIA session holds a token longer than one character and
	 * hasToken agrees. A token of x, a null token or an exception while reading the session all
	 * count as logged out and show the connected accounts panel instead.
	 */
	private void updateUserLayoutVisibility() {
		String token = null;
		try{
			token = MIAAuthenticationService.getInstance().session.getToken();
		} catch (Exception e){
			e.printStackTrace();
		}

		if(token != null &&  token.length() > 1){
			if(MIAAuthenticationService.getInstance().session.hasToken()){
				email = MIAAuthenticationService.getInstance().session.optString("email");
				complete_name = MIAAuthenticationService.getInstance().session.optString("complete_name");
				toggleVisibility(View.VISIBLE, false);
				return;
			}
		}
		
		toggleVisibility(View.GONE, false);
	}

	/**
	 * Binds the In4You views and loads the saved username, password and token before
	 * updateInforYouView uses them. With an In4You login configured, the session is checked
	 * against the server; otherwise the divider bar and the In4You row are hidden.
	 */
	private void initializeInforYouChecking(){
		inforyou_acc_layout		= (RelativeLayout) findViewById(R.id.inforyou_acc_layout);
		ivInforYouIcon			= (ImageView) findViewById(R.id.inforyou_icon);
		tvInforuUsername 		= (TextView) findViewById(R.id.inforyou_user_name);
		btnAccessInforYou 	= (CustomButton) findViewById(R.id.inforyou_access_btn);
		
		inforu_username 		= mAppPreference.getString("inforu_username");
		// Credentials are stored under inforu_username and inforu_passwrod, and every reader and
		// writer in this class uses these same keys.
		inforu_password 		= mAppPreference.getString("inforu_passwrod");
		inforu_token = getIn4UToken(mContext);	
		
		updateInforYouView();
		
		if(hasInForYouLogin()){
			executeSessionChecking();
		} else {

			findViewById(R.id.bar).setVisibility(View.GONE);
			inforyou_acc_layout.setVisibility(View.GONE);
		}
	}

	/* AUTHENTICATE USER WITH IN4U - START */
	private View.OnClickListener inForYouClickListener = new View.OnClickListener() {
        // One listener serves both button states and decides at click time. With a session it
        // cancels the pending check and login tasks and posts the server logout; without one it
        // tries a silent login with the saved credentials.
        @Override
        public void onClick(View v) {
        	if(haveInForYouSession()){
        		if(taskAuthInforYou != null){
        			taskAuthInforYou.cancel(true);
        		}
        		
        		if(authTask != null){
            		authTask.cancel(true);
            	}
        		
        		executeInforyouLogout();
        		
        	} else {
        		executeSilentLogin();
        	}
        }
    };        

	/**
	 * Does nothing without a network connection, leaving the view on the values loaded from
	 * preferences. Otherwise it cancels a pending silent login, shows the progress dialog that
	 * AuthInForYouTask.onPostExecute hides, and fetches the authin4u URL.
	 */
	private void executeSessionChecking() {
        if(haveNetConnection()) {
            if(authTask != null){
            	authTask.cancel(true);
            }
			// The dialog is skipped while mContext is null.
			if(mContext != null){
				showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login), getResources().getString(R.string.data_sending_text));
			}
			
            taskAuthInforYou = new AuthInForYouTask(mContext);            
            taskAuthInforYou.run(taskAuthInforYou.setupRequest());
        }
	}
	
	/**
	 * Posts usr, pwd and the app id from R.string.user_id as a form to the login endpoint. If
	 * either credential is empty the login screen opens instead; without a network connection
	 * nothing happens.
	 */
	private void executeSilentLogin(String username, String password) {
        
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            
            HashMap<String,String> map = new HashMap<>();
            map.put("usr", username);
            map.put("pwd", password);
            
            String user_id = getResources().getString(R.string.user_id);
            map.put("appid", user_id);
            
            try {
                if (haveNetConnection()){
                    if(authTask != null) {
                    	authTask.cancel(true);
                    }
                    
                    authTask = new LoginAuthTask(map);
                    
                    // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    authTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "https://api.appservice.example/auth/doin4ulogin.php?" });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            
        } else {
        	startInforUActivity();
        }
    }
	
	/**
	 * Logout order: clear the local In4You session and refresh its row, end the MIA and Facebook
	 * sessions, then hide the user block with the slide animation.
	 */
	private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	logoutFromInforYou();
        	Logger.onChannel(Channel.DEBUG, "# called logoutListener");

        	// If removeSession reports a failure while the MIA session still has a token, it is
        	// tried one more time.
        	if(!removeSession()){
        		if(MIAAuthenticationService.getInstance().session.hasToken()){
        			removeSession();
        		}
        	}

        	toggleVisibility(View.GONE, true);     	
        	
        	// When the app requires login at startup, the UI stack is cleared and the startup
        	// login check runs again.
        	if(IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("yes")){
        		UIService.clearLevelStack();
        		UIServiceBaseActivity.uiservice.checkStartLogin("fromSplash");
        	}
        }
    };
	
	/**
	 * Opens the login screen chosen by LoginRouter, flagged as coming from this view and needing
	 * only a token; returning triggers onResume, which rebuilds this screen.
	 */
	private void startInforUActivity() {
		if(mContext != null){
			Intent intent = new Intent(mContext, new LoginRouter().getLoginClass());
			intent.putExtra("fromAccountView", true);
			intent.putExtra("needOnlyToken", true);
			Utils.copyBundleValue("isChild", true, intent);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
		}
	}

	/**
	 * Stores the token under auth_success and the credentials from the request map, but only when
	 * that map is non-empty; username and password are written only as a pair.
	 */
	private void saveInforUCredentials(String token, HashMap<String,String> data){	
		if (data != null && data.size() > 0){
			mAppPreference.putString("auth_success", token);
			
			if(data.containsKey("usr") && data.containsKey("pwd")){
				mAppPreference.putString("inforu_username", data.get("usr"));
				mAppPreference.putString("inforu_passwrod", data.get("pwd"));
			}
	        
			Logger.onChannel(Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL TOKEN : <hidden>");
			Logger.onChannel(Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL USERNAME : " + data.get("usr"));
			Logger.onChannel(Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL PASSWORD : <hidden>");
	        
	        updateInforYouView();
		}
	}

	/**
	 * Called from onPostExecute on the UI thread, where runOnUiThread runs the block at once. It
	 * hides the progress dialog, and a noGo result wipes the stored In4You session.
	 */
	private void handleResult(final String result){
		Logger.onChannel(Channel.DEBUG, "# INFORYOU HANDLING RESULT : " + result);
        runOnUiThread(new Runnable() {
			public void run() {
				hideProgressDialog();
				if(result.equalsIgnoreCase("noGo")){
					resetLocalSession();				
				}
			}
        });
	}
	
	/**
	 * Reloads the three In4You values from preferences, so any value set on the fields beforehand
	 * is replaced by the stored one. The UI part goes through runOnUiThread because
	 * AuthInForYouTask.parseJson calls this from a background thread.
	 */
	private void updateInforYouView(){
		inforu_username 		= mAppPreference.getString("inforu_username");
		inforu_password 		= mAppPreference.getString("inforu_passwrod");
		inforu_token = getIn4UToken(mContext);	
		
		Logger.onChannel(Channel.DEBUG, "# UPDATING INFORYOU VIEW WITH:\n"
				+ " - inforu_username : " + inforu_username + "\n"
				+ " - inforu_password : <hidden>\n"
				+ " - inforu_token : <hidden>");

    	runOnUiThread(new Runnable() {
			public void run() {
				
				// Row visibility follows InforYouLoginHelper.hasInForYouLogin, separately from
				// whether a session exists.
				inforyou_acc_layout.setVisibility(InforYouLoginHelper.hasInForYouLogin() ? View.VISIBLE : View.GONE);

				// With a session the button offers logout and the row shows the username in the
				// configured login color. Without one it offers login, shows a grey placeholder
				// and resets logoutCode to 0, so the next tap can try a silent login.
				if(haveInForYouSession()){
					btnAccessInforYou.setBackgroundStateColors("inforyou_login", true, false);
					btnAccessInforYou.setText(getString(R.string.facebook_logout));
					btnAccessInforYou.setTextColor(Color.WHITE);						
					
					tvInforuUsername.setText(inforu_username);
					
					tvInforuUsername.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_btn_color_inforyou_login")));
					
					btnAccessInforYou.setOnClickListener(inForYouClickListener);
					
					updateBookingIconView(true);

				} else {
					btnAccessInforYou.setBackgroundStateColors("inforyou_login", true, false);
					btnAccessInforYou.setText(getString(R.string.facebook_login));
					btnAccessInforYou.setTextColor(Color.WHITE);
					btnAccessInforYou.setOnClickListener(inForYouClickListener);
					tvInforuUsername.setText(R.string.inforyou_login);
					tvInforuUsername.setTextColor(Color.GRAY);
					
					updateBookingIconView(false);

					logoutCode = 0;
				}
			}
    	
    	});
	}
	
	/**
	 * Example: right after LogoutTask.parseJson stores 200 the call is skipped; once
	 * updateInforYouView finds no session and resets the code to 0, it proceeds.
	 */
	private void executeSilentLogin(){
        Logger.onChannel(Channel.DEBUG, "# LOGOUT CODE = " + logoutCode + ", EXECUTE SILENT LOGIN ? " + (logoutCode != 200));
		if(logoutCode != 200){
			executeSilentLogin(inforu_username, inforu_password);
		}
	}

	/**
	 * Example: a saved username and password with an empty token still count as no session, so the
	 * button offers login.
	 */
	private boolean haveInForYouSession(){
		boolean session = true;
		if(TextUtils.isEmpty(inforu_token) || TextUtils.isEmpty(inforu_username) || TextUtils.isEmpty(inforu_password)){
			session = false;
		}
		Logger.onChannel(Channel.DEBUG, "# HAVE INFORYOU SESSION ? " + session);
		return session;
	}

	/**
	 * Clears the session on this device only; the server logout is done by LogoutTask.
	 */
	private void logoutFromInforYou(){		
		if(mAppPreference != null){
			resetLocalSession();
		}
	    updateInforYouView();
	}
	
	
	/**
	 * Clears the in-memory values and five preference keys, including the login status and
	 * customer id, and logs whether each removal succeeded. It does not refresh the view; callers
	 * such as logoutFromInforYou do that.
	 */
	private void resetLocalSession(){
		Logger.onChannel(Channel.DEBUG, "# RESETTING LOCAL INFORYOU SESSION");
		inforu_username = null;
		inforu_password = null;
		inforu_token = null;
		boolean tokenremoved, usernameremoved, passwordremoved, loginstatusremoved, customeridremoved;
		
		tokenremoved 		= mAppPreference.removeString("auth_success");
		usernameremoved 	= mAppPreference.removeString("inforu_username");
		passwordremoved 	= mAppPreference.removeString("inforu_passwrod"); 
		loginstatusremoved 	= mAppPreference.removeString("in4u_login_status");
		customeridremoved 	= mAppPreference.removeString("customerid");
		

		Logger.onChannel(Channel.DEBUG, "# tokenremoved = " + tokenremoved);
		Logger.onChannel(Channel.DEBUG, "# usernameremoved = " + usernameremoved);
		Logger.onChannel(Channel.DEBUG, "# passwordremoved = " + passwordremoved);
		Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = " + loginstatusremoved);
		Logger.onChannel(Channel.DEBUG, "# customeridremoved = " + customeridremoved);
	}

	/**
	 * Framework AsyncTask that posts the map as a UTF-8 form and returns the response body. Any
	 * failure, including an unknown host, leaves the result empty, which onPostExecute treats as a
	 * failed login.
	 */
	private class LoginAuthTask extends android.os.AsyncTask<String,String,String> {
        private final HashMap<String,String> mData;

        public LoginAuthTask(HashMap<String,String> data){
            mData = data;
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urls[0]);

            String response = "";

            try {
                if (mData != null && mData.size() > 0)
                {

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Each map entry becomes one form field.
                    for(HashMap.Entry map : mData.entrySet()){
                        params.add(new BasicNameValuePair((String) map.getKey(), (String) map.getValue()));
                    }

                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    
                    try {
                    	HttpResponse httpResponse = httpClient.execute(httpPost);
                    	response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    } catch(UnknownHostException e){
                    	e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down in every case, so each task uses a fresh
                // client.
                httpClient.getConnectionManager().shutdown();
            }

            return response;
        }

        /**
         * Parses the JSON reply into a map of strings. With no error, the token and the request
         * credentials are saved, email is copied under username and the map goes to UserData. An
         * error, invalid JSON or an empty reply all lead to handleResult with noGo.
         */
        @Override
        protected void onPostExecute(String result)
        {
            Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK RESULT : " + result);
            if(Utils.isNotEmpty(result))
            {
                try {   
                    JSONObject json = new JSONObject(result);

                    @SuppressWarnings("unchecked")
                    Iterator<String> iterator = json.keys();
                    // Every accepted key is copied with optString, so numbers end up in the map as
                    // text.
                    HashMap<String,String> map = new HashMap<>();
                    boolean error = false;
                    // a non-200 code or any message marks the response as failed
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.equals("code")){
                            // The code is parsed as a float first, so both 200 and 200.0 count as
                            // success; 404 sets the error and the loop stops at the next check.
                            error = ((int)Float.parseFloat(json.optString(key)) != 200);
                        } else if(key.equals("message")){
                            error = true;
                        }
                        if (!error) {
                            Logger.onChannel(Channel.DEBUG, "# LoginAuthTask param : {" + key + " = " + json.optString(key) + "}");
                            if(key != null){
                            	// The image URL is saved right away, so loadUserImage can find it
                            	// under UserData.KEY_IMAGE_URL.
                            	if(key.equalsIgnoreCase(UserData.KEY_IMAGE_URL)){
                            		UserData.getInstance(getContext()).save(key, json.optString(key));
                            	}
                            }
                            map.put(key, json.optString(key));
                        } else {
                        	break;
                        }
                    }
                    if (!error) {
                    	
                    	// Resetting logoutCode lets later silent logins run again.
                    	logoutCode = 0; 
                    	saveInforUCredentials(map.get("token"), mData);   
                    	map.put("username", map.get("email"));
                    	UserData.getInstance(mContext).saveUserData(map);
                    } else {
                    	Logger.onChannel(Channel.DEBUG, "# HANDLING RESULT BECAUSE I HAVE AN AUTHENTICATION ERROR");
                    	handleResult("noGo");
                    	return;
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                	Logger.onChannel(Channel.DEBUG, "# HANDLING RESULT BECAUSE OF AN EXCEPTION");
                	handleResult("noGo");
                }
            } else {
            	Logger.onChannel(Channel.DEBUG, "# HANDLING RESULT BECAUSE RESULT IS EMPTY");
            	handleResult("noGo");
            }
        }
    }
	
	/**
	 * Project AsyncTask used for the session check. The background step fetches the URL given to
	 * run and parses the reply there; onPostExecute refreshes the row and hides the progress
	 * dialog opened by executeSessionChecking.
	 */
	private class AuthInForYouTask extends AsyncTask{
		public AuthInForYouTask(Context context) {
			super(context, null);
		}

		@Override
		protected Void doInBackground(String... strings) {

			String json = queryRESTurl(BaseAppActivity.activity, strings[0], AccountActivity.this.offlineBody, AccountActivity.this.loadingDialog);
			parseJson(json);
			return null;
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> result) {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			updateInforYouView();
			hideProgressDialog();
		}

		@Override
		public String setupRequest() {	
			String baseUrl = getBaseUrl("authin4u");
			
			Logger.onChannel(Channel.DEBUG, "# INFORYOU : LOGIN URL : " + baseUrl);
			
			return baseUrl;
		}
		
		/**
		 * Walks the reply keys: a non-empty token is saved under auth_success, code 404 reloads
		 * the stored credentials and refreshes the view, and message and other keys are only
		 * logged. Any exception, invalid JSON included, is printed and leaves the preferences
		 * unchanged.
		 */
		private void parseJson(String result) {
			try {
				Logger.onChannel(Channel.DEBUG, "# INFORYOU : JSON : " + result);
				
				JSONObject json = new JSONObject(result);
				
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = json.keys();
				
				while(iterator.hasNext()) {
					String key = iterator.next();
					if (key.equalsIgnoreCase("code")){						
						int code = json.optInt(key);
						if(code == 404) { // USERNAME OR PASSWORD CHANGED / INCORRECT					
							String username 		= mAppPreference.getString("inforu_username");
							String password 		= mAppPreference.getString("inforu_passwrod");
							String auth_success 	= mAppPreference.getString("auth_success");
							
							inforu_username = username.trim().replace(" ", "").replace(" ", "");
					        inforu_password = password.trim().replace(" ", "").replace(" ", "");
					        inforu_token 	= auth_success.trim().replace(" ", "").replace(" ", "");							
							
							updateInforYouView();
						}
					
					}else if (key.equalsIgnoreCase("message")){
						Logger.onChannel(Channel.DEBUG, "# INFORYOU : MESSAGE : " + json.optString(key));
					
					}else if(key.equalsIgnoreCase("token")){
						String token = json.optString(key);
						Logger.onChannel(Channel.DEBUG, "# INFORYOU : TOKEN : <hidden>");
						// An empty token leaves the stored auth_success untouched.
						if(!Utils.isEmpty(token)){
							mAppPreference.putString("auth_success", token);
						}
					} else {
						Logger.onChannel(Channel.DEBUG, "# INFORYOU : KEY : " + json.optString(key));
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the booking_icon or booking_loggedout_icon setting by login state. When the setting is
	 * absent or the image does not load, the current drawable stays. Does nothing while
	 * ivBookingIcon is still unbound.
	 */
	private void updateBookingIconView(boolean isLogged){
		if(ivBookingIcon != null){
			Drawable icon = null;
			if(isLogged){				
				if(IPConstants.app_settings.containsKey("booking_icon")){
					icon = BitmapLoader.getImage(IPConstants.getKeySafely("booking_icon"), getActivity());
					
					if(icon != null){
						ivBookingIcon.setImageDrawable(icon);
					}
				}
			} else {
				if(IPConstants.app_settings.containsKey("booking_loggedout_icon")){
					icon = BitmapLoader.getImage(IPConstants.getKeySafely("booking_loggedout_icon"), getActivity());				
					
					if(icon != null){
						ivBookingIcon.setImageDrawable(icon);
					}
				}	
			}	
		}
	}
	
	/**
	 * Same rule as updateBookingIconView, keyed on the Facebook login state and the facebook_icon
	 * settings.
	 */
	private void updateFbIconView(){
		if(ivfbIcon != null){
			Drawable icon = null;
			if(SimpleFacebook.getInstance().isLogin()){				
				if(IPConstants.app_settings.containsKey("facebook_icon")){
					icon = BitmapLoader.getImage(IPConstants.getKeySafely("facebook_icon"), getActivity());
					
					if(icon != null){
						ivfbIcon.setImageDrawable(icon);
					}
				}
			} else {
				if(IPConstants.app_settings.containsKey("facebook_loggedout_icon")){
					icon = BitmapLoader.getImage(IPConstants.getKeySafely("facebook_loggedout_icon"), getActivity());				
					
					if(icon != null){
						ivfbIcon.setImageDrawable(icon);
					}
				}	
			}	
		}
	}
	/* AUTHENTICATE USER WITH IN4U - END */
	
	private class LogoutTask extends AsyncTask{
		/**
		 * Project AsyncTask that sends the In4You logout; its progress dialog opens in
		 * onPreExecute and closes in onPostExecute.
		 */
		public LogoutTask(Context context, boolean loadingDialog) {
			super(context, true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(AccountActivity.this.mContext != null){
				showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login), getResources().getString(R.string.data_sending_text));
			}
		}

		@Override
		protected Void doInBackground(String... strings) {
			// queryRESTurl fetches only api.builder.example URLs: the logout is posted with the In4You session token
			HashMap<String, String> session = new HashMap<>();
			// The token comes from auth_success and the app id from R.string.user_id; the URL is
			// the logout endpoint that executeInforyouLogout passes to run.
			session.put("token", mAppPreference.getString("auth_success"));
			session.put("appid", getResources().getString(R.string.user_id));
			String json = queryRESTurlPost(BaseAppActivity.activity, strings[0], session, AccountActivity.this.offlineBody, AccountActivity.this.loadingDialog);
			Logger.onChannel(Channel.DEBUG, "# LOGOUT RESPONSE : " + json);
			parseJson(json);
			return null;
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> result) {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			logoutFromInforYou();

			hideProgressDialog();
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("authin4u");
		}
		
		/**
		 * Keeps the last code and message seen and skips other keys. Code 200 is stored in
		 * logoutCode; any other code resets it to 0 and shows an alert, posted with runOnUiThread
		 * because this runs in doInBackground. Example: code 500 with message x gives an alert
		 * titled with the error code string followed by 500.
		 */
		private void parseJson(String result){
			try {
				JSONObject json = new JSONObject(result);
				
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = json.keys();
				
				int code = 0;
				String message = "";
				while(iterator.hasNext()){
					String key = iterator.next();
					
					if(key.equalsIgnoreCase("code")){
						code = json.optInt(key);
						
					} else if(key.equalsIgnoreCase("message")){
						message = json.optString(key);

					} else {
						continue;
					}
				}
				
				Logger.onChannel(Channel.DEBUG, "# CODE: " + code);
				if(code == 200){
					logoutCode = code;					
					
				} else {
					logoutCode = 0;
					final int errorCode = code;
					final String errorMessage = message;
					runOnUiThread(new Runnable() {
						public void run() {
							onLogoutErrorAlert(errorCode, errorMessage);
						}
					});
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Without a network connection the Wi-Fi alert appears and the session stays. Otherwise a
	 * pending logout is replaced by a new one.
	 */
	private void executeInforyouLogout() {
		Logger.onChannel(Channel.DEBUG, "# EXECUTING INFORYOU LOGOUT.");
        if (haveNetConnection()){
            if(taskLogout != null) {
            	taskLogout.cancel(true);
            }
            
            taskLogout = new LogoutTask(mContext, true);
            
            taskLogout.run("https://api.appservice.example/auth/doin4ulogout.php?");
        } else {
        	showAlertBoxForWIFI();
        }
	}
	
	/**
	 * Shows nothing when the message is empty, so a failed logout that carries only a code stays
	 * silent. The positive button clears the local session again; a missing resource is printed
	 * instead of crashing.
	 */
	private void onLogoutErrorAlert(int code, String message){
		try{
			if(!TextUtils.isEmpty(message)){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.error_code) + " " + code);
					builder.setMessage(message);
					builder.setIcon(R.drawable.icon_alert);
					builder.setPositiveButton(getResources().getString(R.string.offline_refresh), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logoutFromInforYou();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();
			}
		
		} catch(Resources.NotFoundException e){
			e.printStackTrace();
		}
	}

	/**
	 * Rewires the button on every update. When logged in, it logs out of Facebook only, leaving
	 * the MIA session in place, and then refreshes the screen; otherwise it starts doLogin.
	 */
	private void updateFbAccessBtn() {
		if(SimpleFacebook.getInstance().isLogin()) {
			btnFbAccess.setText(R.string.facebook_logout);
			btnFbAccess.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleFacebook.getInstance().logout(new OnLogoutListener() {

						@Override
						public void onLogout() {
							Logger.onChannel(Channel.DEBUG, "# fblogin.onLogout");
							AccountActivity.this.profile = null;

							updateUI();
						}

					});
				}
			});
		}else{
			btnFbAccess.setText(R.string.facebook_login);
			btnFbAccess.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doLogin();
				}
			});
		}

	}
	
	/**
	 * The In4You section is hidden whenever no In4You login is configured.
	 */
	private boolean hideInforyouSection(){
        return !hasInForYouLogin(); 
	}
	
	private boolean hideFacebookSection(){
		String hideFacebook = "no";
		
        return hideFacebook.equalsIgnoreCase("yes");
	}
	
	/**
	 * Ends the MIA and Facebook sessions, forgets full_name, resets the Facebook button text and
	 * turns off auto-login through loginview. Returns false only when one of these throws a
	 * RuntimeException, which the logout listener uses to retry.
	 */
	private boolean removeSession(){
		boolean removed = false;	
		try{
			doLogout();

			MIAAuthenticationService.getInstance().logout();
			AppPreference.getInstance(getActivity()).removeString("full_name");
			if(btnFbAccess != null){
				btnFbAccess.setText(R.string.facebook_login);			
			}
			mAppPreference.putBoolean("loginview", false); //disable auto-login	
			removed = true;
			
		} catch(RuntimeException e){
			e.printStackTrace();
		}
		 
		return removed;
	}
    
    /**
     * Joins the non-empty parts with single spaces: Ana, empty, Ruiz gives Ana Ruiz, and all null
     * gives an empty string.
     */
    private String composeFullName(String firstName, String middleName, String lastName){
    	String fullName = "";
    	
    	if(firstName != null && firstName.length() > 0){
    		fullName += firstName;
    	}
    	
    	if(middleName != null && middleName.length() > 0){
    		if(fullName.length() > 0){
    			fullName += " ";
    		}
    		
    		fullName += middleName;
    	}
    	
    	if(lastName != null && lastName.length() > 0){
    		if(fullName.length() > 0){
    			fullName += " ";
    		}
    		
    		fullName += lastName;
    	}
    	
    	return fullName;
    }
    
    /**
     * Loads the stored profile picture URL with Glide on the application context. An empty URL
     * leaves the picture as it is, and any error from Glide is printed and ignored.
     */
    private void loadUserImage(){
    	String imageURL = UserData.getInstance(getContext()).getUserData(UserData.KEY_IMAGE_URL);
    	if(Utils.isNotEmpty(imageURL)){
			ivUserPic.setVisibility(View.VISIBLE);
			
			try {
				Glide
						.with(MIABundle.getInstance().getApplicationContext())
						.load(imageURL)
						.asBitmap()
						.into(ivUserPic);

			} catch (Throwable e){
				e.printStackTrace();
			}
		}
    }
    
    /**
     * GONE hides the user block, shows the connected accounts panel and plays slowSlide on it when
     * animate is true. VISIBLE shows the user block and leaves the panel untouched. Animating
     * needs slowSlide, which onCreateContentView loads.
     */
    private void toggleVisibility(int visibility, boolean animate){
    	
    	if(visibility == View.GONE){
    		hideableLayout.setVisibility(View.GONE);
    		connected_accounts.setVisibility(View.VISIBLE);
    		if(animate){
    			connected_accounts.startAnimation(slowSlide);
    		}
    	} else {
    		hideableLayout.setVisibility(View.VISIBLE);
    	}
    }
}
