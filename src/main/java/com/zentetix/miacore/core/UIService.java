/*
 * Tracks which activity is on screen and routes navigation through it: queued push intents,
 * activities kept per level, login redirection and an achievement dialog. The state lives in
 * static fields, so the static helpers called from activities and the bound service instance share
 * it. The three collections exist only between onBind and onUnbind, and every method that touches
 * them checks for null, so calls outside that window do nothing. Activities report themselves
 * through setVisibleActivity, registerActivity and addActivityToLevelStack. addPushToStack queues
 * intents that showPushFromStack later launches through launchActivity, which asks isLoginNeeded
 * and may follow with launchLoginActivity.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Contains Stack Management.
 *
 */
public class UIService extends Service {

	/**
	 * Binder handed to in-process clients so they can reach this service instance directly instead
	 * of going through IPC.
	 */
	public class LocalUIServiceBinder extends Binder {
		UIService getService() {
			return UIService.this;
		}

	}

	/**
	 * Activities registered by registerActivity and removed by unregisterActivity, in registration
	 * order.
	 */
	private static Stack<Activity> history;
	/**
	 * Queued intents from addPushIntent; although declared as a stack, showPushFromStack reads
	 * index 0, the oldest entry.
	 */
	private static Stack<Intent> push;
	/**
	 * Activity last reported as on screen; the dialog, external URL, login and for-result launches
	 * all start from it.
	 */
	private static Activity visibleActivity;

	/**
	 * Activity that was visible when the login screen was last started, recorded just before each
	 * login startActivity.
	 */
	private static Activity activityUnderLogin;

	public static void setActivityUnderLogin(final Activity activity) {
		activityUnderLogin = activity;
	}

	public static Activity getActivityUnderLogin() {
		return activityUnderLogin;
	}

	/**
	 * Activities keyed by simple class name, so adding a second instance of the same class
	 * replaces the first entry.
	 */
	private static HashMap<String, Activity> levelStack = null;

	@Override
	public IBinder onBind(final Intent arg0) {
		// Fresh collections on every bind, so anything queued before a previous unbind is gone.
		history = new Stack<Activity>();
		push = new Stack<Intent>();
		levelStack = new HashMap<String, Activity>();
		return new LocalUIServiceBinder();
	};

	@Override
	public boolean onUnbind(final Intent intent) {
		super.onUnbind(intent);
		history = null;
		push = null;
		levelStack = null;
		// Returning false means onRebind is not called on a later bind; onBind runs again and
		// recreates the collections.
		return false;
	}

	/**
	 * Returns false without showing anything when no activity is visible or a dialog flag is
	 * already on its intent; otherwise sets the flag, schedules the dialog on the UI thread and
	 * returns true.
	 */
	public static boolean showActionDialog(final String title, final String msg, final String value, final String animation_tmpl, final String ui_tmpl, final JSONObject payload) {
		final Activity lastActivity = UIService.getVisibleActivity();
		if (lastActivity == null){
			return false;
		}
		if (Utils.hasBundleValue(lastActivity.getIntent(), "achievement_dialog_on")) {
			return false;
		}
		// The flag is set before the dialog is built, so a second call made before the runnable
		// runs is already refused.
		Utils.copyBundleValue("achievement_dialog_on", Boolean.TRUE, lastActivity.getIntent());
		try {
			if (!lastActivity.isFinishing()) {
				lastActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.onChannel(Channel.DEBUG, "@ GENERATING AN ACHIEVEMENT DIALOG.");
						final AchievementDialog dlg = new AchievementDialog(lastActivity, R.style.Theme_Dialog);
						dlg.setAnimation_tmpl(animation_tmpl);
						if (title != null && title.length() > 0) {
							dlg.setTitle(title);
						}
						if (msg != null && msg.length() > 0) {
							dlg.setMsg(msg);
						}
						dlg.setUi_tmpl(ui_tmpl);
						dlg.setVal(value);
						dlg.setPayload(payload);
						dlg.addNewDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(final DialogInterface dialog) {
								// Clearing the flag on dismiss is what allows the next dialog on
								// this activity.
								Utils.removeBundleValue(lastActivity.getIntent(), "achievement_dialog_on");
							}
						});
						// Checked again because the activity may start finishing between
						// scheduling and running the runnable.
						if (!lastActivity.isFinishing()) {
							dlg.show();
						}
					}
				});
			}
		}catch (final Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	public static void clearLevelStack() {
		if (levelStack != null) {
			if (levelStack != null && levelStack.size() > 0) {
				for (final Map.Entry<String, Activity> item : levelStack.entrySet()) {
					item.getValue().finish();
				}
				levelStack.clear();
			}
		}
	}

	/**
	 * Finishes and drops every level entry except the visible activity; removal goes through the
	 * iterator so the map can change while it is walked.
	 */
	public static void clearLevelStackUnderCurrent() {
		if (visibleActivity != null) {
			if (levelStack != null && levelStack.size() > 0) {
				final Iterator<Map.Entry<String, Activity>> iterator = levelStack.entrySet().iterator();
				while (iterator.hasNext()) {
					final Map.Entry<String, Activity> item = iterator.next();
					if (item.getValue() != visibleActivity) {
						final Activity activity = item.getValue();
						activity.finish();
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Expects response.args to be a map holding target_url; a missing or wrongly typed value
	 * leaves the URL empty and the method returns false.
	 */
	public static boolean launchExternalUrlFromService(final HashMap<String, Object> response) {
		String targetURL = "";
		try {
			final LinkedTreeMap<String, Object> args = (LinkedTreeMap<String, Object>) response.get("args");
			targetURL = (String) args.get("target_url");
		} catch (final Exception e) {
			e.printStackTrace();
		}
		Logger.onChannel(Channel.DEBUG, "ExternalUrl : " + targetURL);
		if (targetURL != null && targetURL.length() != 0) {
			final Activity lastActivity = UIService.getVisibleActivity();
			if (lastActivity != null) {
				final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
				// NEW_TASK lets the viewer start in its own task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				lastActivity.startActivity(i);
				return true;
			}
		}
		return false;
	}

	public void launchActivity(final Intent intent) {
		if (intent == null) {
			return;
		}
		// NEW_TASK is the default flag set for callers that give none.
		launchActivity(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	// باز کردن صفحه
	public void launchActivity(final Intent intent, final int flags) {
		if (intent != null) {
			Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: checking login needed");
			// Evaluated before the launch, so the answer reflects the token state at the moment of
			// the call.
			final boolean needsLogin = isLoginNeeded(intent);
			Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: login needed=" + needsLogin);

			try {
				// setFlags replaces every flag already on the intent with the given value.
				intent.setFlags(flags);
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: calling startActivity with component=" + intent.getComponent());
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: intent flags=" + Integer.toHexString(intent.getFlags()));
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: current visible activity=" + (getVisibleActivity() != null ? getVisibleActivity().getClass().getSimpleName() : "null"));

				startActivity(intent);

				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: startActivity completed");
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: visible activity after start=" + (getVisibleActivity() != null ? getVisibleActivity().getClass().getSimpleName() : "null"));
			} catch (final Exception e) {
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: ERROR - " + e.getClass().getSimpleName() + ": " + e.getMessage());
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: Stack trace:");
				for (final StackTraceElement element : e.getStackTrace()) {
					Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG]   " + element.toString());
				}
				e.printStackTrace();
			}

			// Login is started after the target, not instead of it, so the target still launches
			// when a token is missing.
			if (needsLogin) {
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] UIService.launchActivity: launching login activity");
				launchLoginActivity(false, true);
			}
		}
	}

	public void launchActivityForResult(final Intent intent, final int requestCode) {
		// NEW_TASK is cleared because a result is delivered only to an activity in the same task.
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
		final Activity visibleActivity = getVisibleActivity();
		visibleActivity.startActivityForResult(intent, requestCode);
		if (isLoginNeeded(intent)) {
			launchLoginActivity(false, true);
		}
	}

	public static void setVisibleActivity(final Activity visibleActivity) {
		UIService.visibleActivity = visibleActivity;
	}

	public static Activity getVisibleActivity() {
		return UIService.visibleActivity;
	}

	/**
	 * Starts login and returns true only when the startup setting equals yes (any case) and the
	 * session has no token; the varargs are passed through, so fromSplash takes the short login
	 * path.
	 */
	public boolean checkStartLogin(final Object... ssl) {
		final String app_std_require_login_at_startup = IPConstants.getKeySafely("app_std_require_login_at_startup");

		if (app_std_require_login_at_startup != null ) {
			if (app_std_require_login_at_startup.compareToIgnoreCase("yes") == 0) {
				if (!MIAAuthenticationService.getInstance().session.hasToken()) {
					launchLoginActivity(true, true, ssl);
					return true;
				}
			}
		}
		return false;
	}

	// اضافه کردن وش
	public static void addPushToStack(final Context context, final String pushClass, final HashMap<String, String> setup) {
		Logger.onChannel(Channel.DEBUG, "# trying to find class for name : " + pushClass);
		Class<?> controllerClass = null;
		// The componentcontainer name (any case) resolves its intent by controller instance id
		// instead of by controller class.
		if (pushClass != null && pushClass.equalsIgnoreCase("componentcontainer")) {
			String controller_instance_id=null;
			if(setup !=null){
				controller_instance_id = setup.get("controller_instance_id");
			}
			final Intent intent =
				NavigationFactory.getInstance().getIntentByInstance(context, controller_instance_id);
			if (intent != null && setup !=null) {
				for (final Map.Entry<String, String> entry : setup.entrySet()) {
					Utils.copyBundleValue(entry.getKey(), entry.getValue(), intent);
				}
			}
			// The intent returned for the instance id is queued even when it is null.
			addPushIntent(intent);
			return;
		}

		try {
			controllerClass = Factory.of(Controller.class).getControllerClass(pushClass);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// An unknown controller name queues nothing.
		if (controllerClass == null) {
			return;
		}
		final Intent commentIntent = new Intent(context, controllerClass);
		if(setup!=null) {
			for (final Map.Entry<String, String> entry : setup.entrySet()) {
				Utils.copyBundleValue(entry.getKey(), entry.getValue(), commentIntent);
			}
		}
		addPushIntent(commentIntent);
	}

	// نمایش وش از استک
	public void showPushFromStack() {
		Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] showPushFromStack: called, push stack size=" + (push != null ? push.size() : "null"));
		if (push != null && push.size() != 0) {
			// remove(0) takes the first intent queued: after pushing A then B, A is launched.
			final Intent next = push.remove(0);
			Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] showPushFromStack: got intent=" + (next != null ? next.toString() : "null"));
			if (next != null && next.getExtras() != null) {
				final Bundle extras = next.getExtras();
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] showPushFromStack: intent extras count=" + extras.size());
				for (final String key : extras.keySet()) {
					Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] showPushFromStack: extra key=" + key + " value=" + extras.get(key));
				}
			}
			if (next != null) {
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] showPushFromStack: adding NEW_TASK and MULTIPLE_TASK flags and launching");
				next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				this.launchActivity(next);
				Logger.onChannel(Channel.DEBUG, "[PUSH_DEBUG] showPushFromStack: clearing push stack");
				// The whole queue is discarded once one intent is launched, so B above is never
				// shown.
				push.clear();
			}
		}
	}

	public void launchLoginIfNeeded(final Intent intent) {
		if (intent != null) {
			if (isLoginNeeded(intent)) {
				launchLoginActivity(false, true);
			}
		}
	}

	/**
	 * A first vararg of fromSplash starts a bare login intent with NEW_TASK and no extras; any
	 * other call adds back, child and close-previous extras and uses CLEAR_TOP with NEW_TASK.
	 */
	public void launchLoginActivity(final boolean disableBackButton, final boolean closePreviousOnBackPressed, final Object... callFromMenu) {

		if (callFromMenu != null) {
			if (callFromMenu.length > 0) {
				if (callFromMenu[0] != null) {
					if (callFromMenu[0].toString().equalsIgnoreCase("fromSplash")) {
						final Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(getApplicationContext());
						if (loginIntent != null) {
						loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activityUnderLogin = getVisibleActivity();
						startActivity(loginIntent);
						}
						return;
					}
				}
			}
		}

		final Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(getApplicationContext());
		final Activity lastActivity = getVisibleActivity();

		if (disableBackButton) {
			Utils.copyBundleValue("backDisabled", "YES", loginIntent);
		}

		// The login is marked as not a child only when the visible activity is not a child
		// container and navigation is menu or dashboard style; every other case is marked as a
		// child.
		if (!NavigationHelper.isChildContainer(lastActivity) && (NavigationHelper.isMenuNavigation() || NavigationHelper.isDashBoardNavigation())) {
			Utils.copyBundleValue("isNotChild", true, loginIntent);
		}
		else {
			Utils.copyBundleValue("isChild", "true", loginIntent);
		}

		if (loginIntent != null) {
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Utils.copyBundleValue("closePreviousActivityOnBackPressed", closePreviousOnBackPressed ? "true" : "false", loginIntent);
		activityUnderLogin = getVisibleActivity();
		startActivity(loginIntent);
		}
	}

	/**
	 * True only when has_login or has_internal_login is YES in any case and the session has no
	 * token; has_login=yes with no token gives true, the same with a token gives false.
	 */
	public boolean isLoginNeeded(final Intent i) {
		String hasLogin = "";
		String hasInternalLogin = "";
		if (i == null) {
			return false;
		}
		if (Utils.hasBundleValue(i, "activity_name")) {
			final Object activityName = Utils.getBundleValue(i, "activity_name");
			// Intents naming this registration activity never require login, whatever their flags.
			if (activityName != null && activityName.toString().equalsIgnoreCase("FacebookRegistrationActivity")) {
				return false;
			}
		}
		final Object hasLoginFromController = Utils.getBundleValue(i, "has_login");
		final Object hasInternalLoginFromController = Utils.getBundleValue(i, "has_internal_login");
		hasLogin = (hasLoginFromController != null) ? hasLoginFromController.toString() : "";
		hasInternalLogin = (hasInternalLoginFromController != null) ? hasInternalLoginFromController.toString() : "";
		final boolean requireLogin = hasLogin.equalsIgnoreCase("YES") || hasInternalLogin.equalsIgnoreCase("YES");
		final boolean hasToken = MIAAuthenticationService.getInstance().session.hasToken();
		return (requireLogin && !hasToken);

	}

	public static void registerActivity(final Activity activity) {
		// Null and the two named activity classes, compared by simple name in any case, are never
		// recorded in the history.
		if (activity == null || activity.getClass().getSimpleName().equalsIgnoreCase("AppSplashActivity") || activity.getClass().getSimpleName().equalsIgnoreCase("SlidingNavigationActivity")) {
			return;
		}
		try {
			if (history != null) {
				history.push(activity);
			}
		}catch (final Exception e){
			e.printStackTrace();
		}
	}

	public static void addPushIntent(final Intent intent) {
		if (push != null) {
			push.push(intent);
		}
	}

	public static void unregisterActivity(final Activity activity) {
		if (history != null) {
			history.removeElement(activity);
		}
	}

	public static void addActivityToLevelStack(final Activity activity) {
		try {
			if (levelStack != null) {
				levelStack.put(activity.getClass().getSimpleName(), activity);
			}
		}catch (final Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Takes the simple class name, matching the keys written by addActivityToLevelStack.
	 */
	public static void removeActivityToLevelStack(final String activityClassName) {
		if (levelStack != null) {
			levelStack.remove(activityClassName);
		}
	}

	/**
	 * Returns 0 while the service is unbound.
	 */
	public static int getPushSize() {
		if (push != null) {
			return push.size();
		}
		return 0;
	}
}
