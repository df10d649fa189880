/*
 * Static helpers that an Android app calls from many screens: reading database cursors and intent
 * extras into string maps, converting Gson tree maps, formatting currency from the configured
 * locale, sizing and painting views, reading files and streams, and parsing small strings such as
 * hours, URLs and ids. Many methods catch their own errors and return a fallback such as "", 0,
 * null or an empty collection. Shared state is limited to an atomic view-id counter, an
 * app-version cache and a cached external-storage probe result. Some cursor readers close the
 * cursor they receive and others leave it open, so check each one before reusing a cursor.
 */
package com.zentetix.miacore.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.EComProductsGridViewActivity;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LocationsListActivity;
import com.zentetix.miacore.core.NewsListActivity;
import com.zentetix.miacore.core.NumberUtils;
import com.zentetix.miacore.core.ServicesListActivity;
import com.zentetix.miacore.core.StaffsListActivity;
import com.zentetix.miacore.core.StyleModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the three static fields below are shared by all callers in the
 * process.
 */
public class Utils {
	private static final int SIXTY_FPS_INTERVAL = 16;
	/**
	 * Next id handed out by generateViewId; it starts at 1 and stays within 1..0x00FFFFFF, so 0 is
	 * never returned.
	 */
	private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * getAppVersion returns this value when it is non-empty; while it is empty, that method
	 * queries the package manager on every call.
	 */
	private static String app_version = "";
	/**
	 * Tri-state cache for isVersionUnsafeForExternalStorage: 0 means not probed yet, 1 means the
	 * probe file was created, 2 means the probe threw.
	 */
	private static int versionUnsafeForExternalStorage = 0;

	/**
	 * Close the cursor if it is still open.
	 */
	public static boolean manageCursor(Cursor cursor) {
		// Returns true only when this call closed the cursor; a null or already closed cursor
		// gives false, so a second call on the same cursor just returns false.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			return true;
		}
		return false;
	}

	public static Cursor splitCursor(Cursor cursor) {
		return cursor;
	}

	public static Cursor muteCursors(Cursor cursor) {
		return cursor;
	}

	public static Cursor mergeCursors(Cursor cursor) {
		return cursor;
	}

	/**
	 * Post a runnable to be run on the next animation frame.
	 */
	public static void runAnumation(View view, Runnable animator) {
		view.postOnAnimation(animator);
	}

	/**
	 * Opens a new ObjectStore on the given context and removes exactly these four keys; any other
	 * entries in the store stay.
	 */
	public static void removeStoredData(Context c) {
		ObjectStore _objectStore;

		_objectStore = new ObjectStore(c);
		_objectStore.remove("storedNavigationClassForPostLogin");
		_objectStore.remove("storedNavigationBundleForPostLogin");
		_objectStore.remove("dismissSegueData");
		_objectStore.remove("cart_saved_choice_change");
	}

	/**
	 * Uses the system resources' density rather than an app context, and the cast truncates: 10 dp
	 * at density 2.75 gives 27.5, returned as 27. dpToPX below reads the app's display metrics
	 * instead.
	 */
	public static int dpToPx(int dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * density);
	}

	/**
	 * Get the major OpenGL ES version supported by the device (2 or 1).
	 *
	 * @param context
	 * @return
	 */
	public static int getVersionFromPackageManager(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion holds the major version in its upper 16 bits and the minor in the lower
		// 16, so 0x20000 is 2.0; any higher value, such as 0x30000 for 3.0, still reports 2.
		if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) {
			return 2;
		}
		return 1;
	}

	/**
	 * Get the Api Level.
	 *
	 * @return
	 */
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Get AppVersion.
	 *
	 * @param context
	 * @return
	 */
	public static String getAppVersion(Context context) {
		// Cache check; on a miss the version name is read from the package info and returned.
		if (app_version != null && app_version.length() > 0) {
			return app_version;
		}

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Get the string resource named by key, or the key itself when no such
	 * resource exists.
	 *
	 * @param key
	 * @param context
	 * @return
	 */
	public static String getLocalizedString(String key, Context context) {
		// A null key is treated as "". getIdentifier returns 0 when no string resource has that
		// name, and getString(0) throws, which the empty catch swallows; so a key such as
		// "welcome_title" with no matching resource comes back unchanged. A resource whose text is
		// empty also yields the key.
		String localized = "";
		if (key == null) {
			key = "";
		}
		try {
			if (key.length() > 0) {
				int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
				localized = context.getString(resId);
			}
		} catch (Exception e) {
		}
		if (localized != null && localized.length() != 0) {
			return localized;
		}
		return key;
	}

	/**
	 * Generate a view id, wrapping around after 0x00FFFFFF.
	 *
	 * @return
	 */
	public static int generateViewId() {
		// Compare-and-set loop: it reads the current id, computes the next one and retries if
		// another thread moved the counter in between, so concurrent callers never get the same
		// id. At 0x00FFFFFF the call returns 0x00FFFFFF and stores 1, so ids wrap back to 1.
		for (;;) {
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) {
				newValue = 1;
			}
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
	
	/**
	 * Returns the text after the last slash: "a/b/c.png" gives "c.png", a string with no slash is
	 * returned whole, and since split drops trailing empty parts "a/b/" gives "b". A null url
	 * throws inside the try and yields "".
	 */
	public static String getFilenameFromUrl(String url){
		String filename = "";
		try {
			String[] split = url.split("\\/");
			filename = split[split.length-1];
		} catch (Exception e) {
			filename = "";
		}
		return filename;
	}

	/**
	 * Get Checksum.
	 *
	 * @param fileName
	 * @return
	 */
	public static String getChecksum(String fileName) {
		// Streams the file through MD5 in 1024-byte chunks and returns the digest as 32 lowercase
		// hex characters; an unknown algorithm, a missing file or a read error is printed and
		// gives "". The finally block closes the stream on every path.
		MessageDigest digest = null;
		FileInputStream fis = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(fileName);
			byte[] dataBytes = new byte[1024];
			int nread = 0;
			while ((nread = fis.read(dataBytes)) != -1) {
				digest.update(dataBytes, 0, nread);
			}

			byte[] mdbytes = digest.digest();

			StringBuffer strBuf = new StringBuffer("");
			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1) keeps exactly two: byte
				// 0x0a becomes 0x10a, "10a", then "0a", keeping the leading zero.
				strBuf.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			String generatedMD5 = strBuf.toString();
			fis.close();
			return generatedMD5;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return "";
	}

	/**
	 * Send Mail to a specific address.
	 *
	 * @param activity
	 * @param mail
	 */
	public static void sendMail(Activity activity, String mail) {
		// The address is appended to "mailto:" as given; there is no check for an app that handles
		// ACTION_SENDTO, so startActivity's exceptions reach the caller.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
		activity.startActivity(intent);
	}

	/**
	 * Call to a specific phone number.
	 *
	 * @param phone
	 */
	public static void callPhone(final Activity activity, final String phone) {
		// Shows a confirmation dialog first; only its positive button starts the permission
		// request, and only the request callback can place the call. Errors while building or
		// showing the dialog are printed, not thrown.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setTitle(R.string.really_call_title);
			// The message is the localized prompt, a space, the number as given and a question
			// mark.
			builder.setMessage(activity.getResources().getString(R.string.really_call_message) + " " + phone + "?");
			builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					try {
						//check if we have permission
						
						PermissionManager.getInstance().buildRequest(activity, new String[]{Manifest.permission_group.PHONE}, new ResponseCallback() {
							
							@Override
							public void onResponseReady(ArrayList<String> not_granted_permissions, ArrayList<Permission> unknown_permissions, ArrayList<Permission> denied_permission) {
								// && binds tighter than ||, so the callback returns early when
								// CALL_PHONE is not granted according to checkPermission, or when
								// there are no unknown permissions, denied_permission is non-empty
								// and the PHONE group is absent from not_granted_permissions. The
								// call is placed only when both of those tests fail.
								if(unknown_permissions.size() <= 0 && unknown_permissions.size() != denied_permission.size() && !not_granted_permissions.contains(Manifest.permission_group.PHONE)
										|| !PermissionManager.getInstance().checkPermission(activity, Manifest.permission.CALL_PHONE)) {
									return;
								}
								
								// ACTION_CALL dials directly, without the dialer screen, which is
								// why the permission check above comes first.
								Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
								activity.startActivity(mIntent);
							}
						});
						

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Cancel just dismisses the dialog; no permission request is made.
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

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

	/**
	 * Scale a logo to a fixed part of the display width.
	 *
	 * @param locationImage
	 * @param drawable
	 * @param context
	 */
	public static void scaleLogo(ImageView locationImage, Drawable drawable, Context context) {
		// Scale the logo. (if not null).
		if (drawable == null) {
			return;
		} else {
			// Get the original dimensions.
			int width = drawable.getMinimumWidth();
			int height = drawable.getMinimumHeight();

			// get a fixed (minimum) Height for the logo_images..
			int minHeight = Math.round(height * (((float) (Utils.getDisplayWidth(context) / 2.15)) / width));

			// Get a LayoutParams object.
			android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) locationImage
					.getLayoutParams();

			// modify the parameters.
			layoutParams.height = minHeight;

			// The logo width is the display width divided by 2.15, and the height set above scales
			// the drawable's minimum height by the same factor to keep its aspect ratio: on a
			// 1080-pixel-wide display a 400x200 drawable gets width round(502.33) = 502 and height
			// round(200 * 502.33 / 400) = 251. The view's layout params must be
			// RelativeLayout.LayoutParams, or the cast above throws.
			layoutParams.width = (int) Math.round(Utils.getDisplayWidth(context) / 2.15);

			// A subject of 0 leaves the CENTER_VERTICAL rule unset, so any vertical centering from
			// the layout is cleared.
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

			// and apply them to the image view.
			locationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			locationImage.setLayoutParams(layoutParams);

			locationImage.setImageDrawable(drawable);
		}
	}

	/**
	 * Get the aspect ratio of the device.
	 *
	 * @param context
	 * @return
	 */
	public static double getDisplayRatio(Context context) {
		// Height over width, for example 2340 / 1080 = 2.1667 on a portrait phone. When either
		// size lookup fails it returns 0, and the division then yields 0.0, Infinity or NaN rather
		// than throwing.
		int width = getDisplayWidth(context);
		int height = getDisplayHeight(context);
		return (double) height / (double) width;
	}

	/**
	 * Parse an object to a String value.
	 *
	 * @param obj
	 * @return
	 */
	public static String parseObjectToString(Object obj) {
		// The type checks run in sequence and each matching one overwrites out; null and any other
		// type give "". A Double keeps only the text before its decimal point, so 3.75 gives "3"
		// and -2.5 gives "-2". An ArrayList is encoded through JSONParser.
		String out = "";
		if (obj instanceof String) {
			out = (String) obj;
		}

		if (obj instanceof Float) {
			Float value = (Float) obj;
			out = String.valueOf(value);
		}

		if (obj instanceof Double) {
			Double value = (Double) obj;
			out = String.valueOf(value);
			//guard!
			String[] parts = out.split("\\.");
			if(parts.length == 2){
				out = out.split("\\.")[0];
			}
		}

		if (obj instanceof Integer) {
			Integer value = (Integer) obj;
			out = String.valueOf(value);
		}

		if (obj instanceof Long) {
			Long value = (Long) obj;
			out = String.valueOf(value);
		}

		if (obj instanceof Boolean) {
			Boolean value = (Boolean) obj;
			out = String.valueOf(value);
		}

		if (obj instanceof ArrayList) {
			ArrayList value = (ArrayList) obj;
			out = JSONParser.getInstance().encode(value);
		}

		return out;
	}

	/**
	 * Walks every section's "items" array in order and returns the first item whose "id" equals
	 * either id or platform, ignoring case; a later section is only searched when earlier ones
	 * have no match. optString returns "" for a missing id, so such items just fail the
	 * comparison. No match returns a new empty object, never null.
	 */
	public static JSONObject getStyle(String platform, String id, JSONArray styles) {
		if (styles != null && styles.length() > 0) {
			// Check the main object (the "section")
			for (int i = 0; i < styles.length(); i++) {
				JSONObject obj = styles.optJSONObject(i);
				JSONArray items = obj.optJSONArray("items");

				if (items != null && items.length() > 0) {
					// Check all the items.
					for (int j = 0; j < items.length(); j++) {
						JSONObject item = items.optJSONObject(j);
						if(item.optString("id") != null && (item.optString("id").equalsIgnoreCase(id) || item.optString("id").compareToIgnoreCase(platform) == 0)) {
							return item;
						}
					}
				}
			}
		}
		// Return a Blank json object for avoid crash.
		return new JSONObject();
	}

	/**
	 * Revert a date from 2015-01-12 to 12-01-2015.
	 *
	 * @param value
	 * @return
	 */
	public static String revertDate(String value) {
		// Only the first three hyphen-separated parts are used and extra parts are dropped; input
		// with fewer than two hyphens throws ArrayIndexOutOfBoundsException.
		String[] bgc = value.split("\\-");
		return bgc[2] + "-" + bgc[1] + "-" + bgc[0];
	}

	/**
	 * Statuses are taken as 1-based: status 3 with five labels returns res[2], status 0 or below
	 * clamps to res[0], and a status past the end such as 9 also falls back to res[0]. An empty
	 * array gives the literal "Missing".
	 */
	public static String getLoyaltyLabelByStatus(Context context, int status) {
		String[] res = context.getResources().getStringArray(R.array.loyalty_status);
		if (res.length == 0) {
			return "Missing";
		} else {
			int index = Math.max(0, status - 1);
			try {
				return res[index];
			} catch (ArrayIndexOutOfBoundsException er) {
				return res[0];
			}
		}
	}

	/**
	 * Returns the text before the first dot: "12.50" gives "12", ".5" gives "" and a string with
	 * no dot comes back unchanged. A null argument throws inside the try and null is returned.
	 */
	public static String parseFloatString(String object) {
		try {
			String[] split = object.split("\\.");
			object = split[0];
		} catch (Exception e) {
		}
		;

		return object;
	}

	/**
	 * Sum the char codes and their positions in a string, starting from 1.
	 *
	 * @param extension
	 * @return
	 */
	public static int getCharsSum(String extension) {
		// Starts from 1 and adds each character's code plus its index: "ab" gives 1 + (97 + 0) +
		// (98 + 1) = 197. Null or empty input returns 1.
		int tot = 1;
		if (extension != null && extension.length() != 0) {
			for (int i = 0; i < extension.length(); i++) {
				tot += extension.charAt(i) + i;
			}
		}
		return tot;
	}

	/**
	 * Copies every extra into a new map, reading each through getBundleValue, so a value is stored
	 * as null when reading it fails. A null intent or one without extras gives an empty map.
	 */
	public static HashMap<String, Object> getBundleValues(Intent intent) {
		HashMap<String, Object> bundleValues = new HashMap<String, Object>();
		if (intent != null) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				if (keys != null) {
					Iterator<String> it = keys.iterator();
					while (it.hasNext()) {
						String key = it.next();
						Object object = getBundleValue(intent, key);
						bundleValues.put(key, object);
					}
				}
			}
		}
		return bundleValues;
	}

	/**
	 * A null activity gives an empty map instead of throwing.
	 */
	public static HashMap<String, Object> getBundleValues(Activity activity) {
		if (activity != null) {
			return getBundleValues(activity.getIntent());
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Null intent or key gives false rather than throwing.
	 */
	public static boolean hasBundleValue(Intent intent, String key) {
		if (intent != null && key != null) {
			return intent.hasExtra(key);
		}
		return false;
	}

	public static void clearBundleValues(Activity activity) {
		clearBundleValues(activity.getIntent());
	}

	public static void clearBundleValues(Intent intent) {
		intent.putExtras(new Bundle());
	}

	/**
	 * Returns null when the intent or key is null, when the key is absent, or when reading the
	 * bundle throws.
	 */
	public static Object getBundleValue(Intent intent, String key) {
		if (intent != null && key != null) {
			if (intent.hasExtra(key)) {
				try {
					Bundle bundle = intent.getExtras();
					return bundle.get(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing when the intent or key is null or the key is absent.
	 */
	public static void removeBundleValue(Intent intent, String key) {
		if (!hasBundleValue(intent, key)) {
			return;
		}
		intent.removeExtra(key);
	}

	/**
	 * Every value is stored as its toString() text, so an Integer 5 becomes the extra "5" and the
	 * original type is lost; a null intent, key or value leaves the intent unchanged. The same
	 * intent is returned for chaining.
	 */
	public static Intent copyBundleValue(String key, Object values, Intent intent) {
		if (intent != null && key != null && values != null) {

			if (intent.hasExtra(key)) {
				// if we already have an extra, remove it.
				intent.removeExtra(key);
			}

			intent.putExtra(key, values.toString());
		}
		return intent;
	}

	/**
	 * Each entry goes through copyBundleValue, so null values are skipped and every stored extra
	 * is a String; passing the result of getBundleValues here therefore turns typed extras into
	 * strings.
	 */
	public static Intent copyBundleValues(HashMap<String, Object> bundleValues, Intent intent) {
		if (intent != null) {
			if (bundleValues != null && bundleValues.size() > 0) {
				Set<Entry<String, Object>> entrySet = bundleValues.entrySet();
				for (Entry<String, Object> entry : entrySet) {
					copyBundleValue(entry.getKey(), entry.getValue(), intent);
				}
			}
		}
		return intent;
	}

	/**
	 * check if a string contains only digits
	 *
	 * @param digito
	 * @return
	 */
	public static boolean isNumericString(String digito) {
		// Character.isDigit also accepts non-ASCII Unicode digits; a sign or decimal point, as in
		// "-1" or "1.5", makes the result false, and empty or null input is false.
		if (digito == null || digito.length() == 0)
			return false;
		for (int i = 0; i < digito.length(); i++) {
			if (!Character.isDigit(digito.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Strings go through Integer.parseInt, so "1.5" or "" throws NumberFormatException to the
	 * caller. Floats and Doubles are cut toward zero through BigDecimal: 2.9 gives 2 and -2.9
	 * gives -2. Null and any other type, Long included, give 0.
	 */
	public static int parseValueToInt(Object obj) {
		int out = 0;
		if (obj instanceof String) {
			String value = (String) obj;
			out = Integer.parseInt(value);
		}
		if (obj instanceof Integer) {
			Integer value = (Integer) obj;
			out = value;
		}
		if (obj instanceof Float) {
			Float value = (Float) obj;
			out = new BigDecimal(value).intValue();
		}
		if (obj instanceof Double) {
			Double value = (Double) obj;
			out = new BigDecimal(value).intValue();
		}
		return out;
	}

	/**
	 * Write a file (from inputStream to File Object).
	 *
	 * @param inputStream
	 * @param outputFile
	 */
	public static void writeFile(InputStream inputStream, File outputFile) {
		// FileOutputStream truncates an existing file before the copy. Both the output and the
		// passed-in input stream are closed in the finally block, so the caller must not reuse
		// inputStream; errors during the copy are printed and leave a partial file.
		OutputStream output = null;
		try {
			output = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Check if the device has NFC compatibility.
	 *
	 * @param context
	 * @return
	 */
	public static boolean haveNFC(Context context) {
		// Any exception from the package manager is reported as no NFC.
		try {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		} catch (Exception er) {
			return false;
		}
	}

	/**
	 * Sum the numeric values of the digits in a string.
	 *
	 * @param name
	 * @return
	 */
	public static int alphanumericToInt(String name) {
		// Adds the numeric value of each digit and ignores everything else: "a1b23" gives 1 + 2 +
		// 3 = 6. Null or empty input gives 0.
		if (name != null && name.length() > 0) {
			int tot = 0;
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (Character.isDigit(c)) {
					tot += Character.getNumericValue(c);
				}
			}
			return tot;
		} else {
			return 0;
		}
	}

	/**
	 * Shallow copy: keys and values are the same objects as in the tree map, so nested maps stay
	 * LinkedTreeMaps. HashMap keeps no insertion order.
	 */
	public static HashMap<String, Object> parseLinkedTreeMapToHashMap(LinkedTreeMap<String, Object> linkedTreeMap) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		if (linkedTreeMap != null && linkedTreeMap.size() != 0) {
			Set<Entry<String, Object>> entrySet = linkedTreeMap.entrySet();
			for (Entry<String, Object> entry : entrySet) {
				String key = entry.getKey();
				Object value = entry.getValue();
				hashMap.put(key, value);
			}
		}
		return hashMap;
	}

	/**
	 * Shallow copy in the HashMap's iteration order, which the LinkedTreeMap then keeps as its
	 * insertion order.
	 */
	public static LinkedTreeMap<String, Object> parseHashMapToLinkedTreeMap(HashMap<String, Object> hashMap) {
		LinkedTreeMap<String, Object> treeMap = new LinkedTreeMap<String, Object>();
		if (hashMap != null && hashMap.size() != 0) {
			Set<Entry<String, Object>> entrySet = hashMap.entrySet();
			for (Entry<String, Object> entry : entrySet) {
				String key = entry.getKey();
				Object value = entry.getValue();
				treeMap.put(key, value);
			}
		}
		return treeMap;
	}

	/**
	 * The array holds the same map objects as the list; a null or empty list gives a zero-length
	 * array.
	 */
	public static HashMap[] parseArrayListMapToArray(ArrayList<HashMap> arrayList) {
		HashMap[] hashMapArray = new HashMap[0];
		if (arrayList != null && arrayList.size() > 0) {
			hashMapArray = new HashMap[arrayList.size()];
			for (int i = 0; i < arrayList.size(); i++) {
				hashMapArray[i] = arrayList.get(i);
			}
		}
		return hashMapArray;
	}

	/**
	 * Each element is converted with parseLinkedTreeMapToHashMap; a null or empty list gives a
	 * zero-length array.
	 */
	public static HashMap[] parseArrayListLinkedMapToArray(ArrayList<LinkedTreeMap> arrayList) {
		HashMap[] hashMapArray = new HashMap[0];
		if (arrayList != null && arrayList.size() > 0) {
			hashMapArray = new HashMap[arrayList.size()];
			for (int i = 0; i < arrayList.size(); i++) {
				hashMapArray[i] = parseLinkedTreeMapToHashMap(arrayList.get(i));
			}
		}
		return hashMapArray;
	}

	/**
	 * List form of parseArrayListLinkedMapToArray; a null or empty list gives an empty list.
	 */
	public static ArrayList<HashMap> parseArrayListLinkedMapToArrayList(ArrayList<LinkedTreeMap> arrayList) {
		ArrayList<HashMap> out = new ArrayList<HashMap>();
		if (arrayList != null && arrayList.size() > 0) {
			for (int i = 0; i < arrayList.size(); i++) {
				out.add(parseLinkedTreeMapToHashMap(arrayList.get(i)));
			}
		}
		return out;
	}

	/**
	 * The array is sized from the list before any check, so the list must be non-null.
	 */
	public static HashMap[] parseArrayListLinkedMapToHashMapArray(ArrayList<LinkedTreeMap> arrayList) {
		HashMap[] hashMapArray = new HashMap[arrayList.size()];
		if (arrayList != null && arrayList.size() > 0) {
			for (int i = 0; i < arrayList.size(); i++) {
				hashMapArray[i] = parseLinkedTreeMapToHashMap(arrayList.get(i));
			}
		}
		return hashMapArray;
	}

	/**
	 * Parses as a double and narrows to int, cutting toward zero: "12.9" gives 12 and "-3.7" gives
	 * -3. Null or unparsable input gives 0, "NaN" also gives 0, and values past the int range
	 * saturate, so "1e12" gives 2147483647.
	 */
	public static int parseStringWithDeciamlToInt(String value) {
		Double out = null;
		try {
			out = Double.parseDouble(value);
		} catch (Exception er) {
			return 0;
		}
		return (int) out.doubleValue();
	}

	/**
	 * Parse a HashMapArray[] to a ConcurrentHashMap ArrayList.
	 *
	 * @param dataset
	 * @return
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(
			HashMap[] dataset) {
		// One output map per input map; a null or empty input map adds nothing. Values become
		// strings: String as is, Double, Integer and Long by String.valueOf, a nested
		// LinkedTreeMap as Gson JSON. Values of any other type, null values and empty strings are
		// dropped, so {"a":1.5,"b":true,"c":""} becomes {"a":"1.5"}. Keys are cast to String.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (dataset != null) {
			if (dataset.length != 0) {
				for (HashMap h : dataset) {
					if (h != null && h.size() > 0) {
						ConcurrentHashMap<String, String> chm = new ConcurrentHashMap<String, String>();

						Set<Entry<Object, Object>> entrySet = h.entrySet();
						for (Entry<Object, Object> entry : entrySet) {
							Object value = entry.getValue();
							String out = "";

							if (value instanceof String) {
								out = (String) value;
							}
							if (value instanceof Double) {
								out = String.valueOf((Double) value);
							}
							if (value instanceof Integer) {
								out = String.valueOf((Integer) value);
							}
							if (value instanceof LinkedTreeMap) {
								LinkedTreeMap ltm = (LinkedTreeMap) value;
								Gson json = new Gson();
								String jsonTree = json.toJson(ltm);
								out = jsonTree;
							}
							if (value instanceof Long) {
								out = String.valueOf((Long) value);
							}

							if (out != null && out.length() > 0) {
								chm.put((String) entry.getKey(), out);
							}
						}

						results.add(chm);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Same conversion as the HashMap[] overload, applied to Gson tree maps: null or empty maps are
	 * skipped, and values that are not String, Double, Integer, Long or LinkedTreeMap, or that
	 * convert to "", are dropped.
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(
			LinkedTreeMap[] dataset) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (dataset != null) {
			if (dataset.length != 0) {
				for (LinkedTreeMap h : dataset) {
					if (h != null && h.size() > 0) {
						ConcurrentHashMap<String, String> chm = new ConcurrentHashMap<String, String>();

						Set<Entry<Object, Object>> entrySet = h.entrySet();
						for (Entry<Object, Object> entry : entrySet) {
							Object value = entry.getValue();
							String out = "";

							if (value instanceof String) {
								out = (String) value;
							}
							if (value instanceof Double) {
								out = String.valueOf((Double) value);
							}
							if (value instanceof LinkedTreeMap) {
								LinkedTreeMap ltm = (LinkedTreeMap) value;
								Gson json = new Gson();
								String jsonTree = json.toJson(ltm);
								out = jsonTree;
							}
							if (value instanceof Integer) {
								out = String.valueOf((Integer) value);
							}
							if (value instanceof Long) {
								out = String.valueOf((Long) value);
							}

							if (out != null && out.length() > 0) {
								chm.put((String) entry.getKey(), out);
							}
						}

						results.add(chm);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Parse a single HashMap to a one-element ConcurrentHashMap list.
	 *
	 * @param hashMap
	 * @return
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(HashMap hashMap) {

		// Unlike the array overloads, a non-null map always yields a list of exactly one map, even
		// when every value is dropped or the input is empty; null yields an empty list.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (hashMap == null) {
			return results;
		} else {
			// Check inner Values.
			ConcurrentHashMap<String, String> chm = new ConcurrentHashMap<String, String>();
			Set<Entry<Object, Object>> entrySet = hashMap.entrySet();
			for (Entry<Object, Object> entry : entrySet) {
				Object value = entry.getValue();
				String out = "";

				if (value instanceof String) {
					out = (String) value;
				}
				if (value instanceof Double) {
					out = String.valueOf((Double) value);
				}
				if (value instanceof Integer) {
					out = String.valueOf((Integer) value);
				}
				if (value instanceof Long) {
					out = String.valueOf((Long) value);
				}
				if (value instanceof LinkedTreeMap) {
					LinkedTreeMap ltm = (LinkedTreeMap) value;
					Gson json = new Gson();
					String jsonTree = json.toJson(ltm);
					out = jsonTree;
				}

				if (out != null && out.length() > 0) {
					chm.put((String) entry.getKey(), out);
				}
			}

			results.add(chm);

			return results;
		}
	}

	/**
	 * Read all rows of a cursor into a list of column/value maps, then close it.
	 *
	 * @param cursor
	 * @return
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDataFromCursor(Cursor cursor) {
		// Each row becomes a map from column name to getString text, with SQL NULL stored as "";
		// when two columns share a name the later one wins. After the last row the cursor is
		// closed, so callers must not read it again.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// A cursor with no rows is closed here too, and an empty list is returned.
		if (cursor == null || !cursor.moveToFirst()) {
			manageCursor(cursor);
			return results;
		} else {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				String[] columnNames = cursor.getColumnNames();
				if (columnNames != null && columnNames.length > 0) {
					ConcurrentHashMap<String, String> hashmap = new ConcurrentHashMap<String, String>();
					for (String val : columnNames) {
						String value = cursor.getString(cursor.getColumnIndex(val));

						if (value == null) {
							value = "";
						}
						hashmap.put(val, value);
					}
					results.add(hashmap);
				}
				cursor.moveToNext();
			}
			try {
				cursor.close();
				cursor = null;
			} catch (Exception er) {
				er.printStackTrace();
			}

			return results;
		}
	}

	public static ArrayList<HashMap<String, String>> parseDataFromCursor2(Cursor cursor) {
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		// Same as parseDataFromCursor, but with plain maps. An empty cursor is likewise closed.
		if (cursor == null || !cursor.moveToFirst()) {
			manageCursor(cursor);
			return results;
		} else {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				String[] columnNames = cursor.getColumnNames();
				if (columnNames != null && columnNames.length > 0) {
					HashMap<String, String> hashmap = new HashMap<String, String>();
					for (String val : columnNames) {
						String value = cursor.getString(cursor.getColumnIndex(val));
						if (value == null) {
							value = "";
						}
						hashmap.put(val, value);
					}
					results.add(hashmap);
				}
				cursor.moveToNext();
			}

			// Closes the cursor on the normal path too; an exception from close is ignored.
			try {
				cursor.close();
				cursor = null;
			} catch (Exception er) {
			}
			;
			return results;
		}
	}

	/**
	 * Only exact matches of the five listed densities are named, using the spellings "xdpi" and
	 * "xxdpi"; any other value, such as 420 or 640 dpi, and a null context fall back to "hdpi".
	 */
	public static String getDensityName(Context context) {
		if (context == null) {
			return "hdpi";
		}
		float density = context.getResources().getDisplayMetrics().densityDpi;

		if (density == DisplayMetrics.DENSITY_LOW) {
			return "ldpi";
		}
		if (density == DisplayMetrics.DENSITY_MEDIUM) {
			return "mdpi";
		}
		if (density == DisplayMetrics.DENSITY_HIGH) {
			return "hdpi";
		}
		if (density == DisplayMetrics.DENSITY_XHIGH) {
			return "xdpi";
		}
		if (density == DisplayMetrics.DENSITY_XXHIGH) {
			return "xxdpi";
		}
		return "hdpi";
	}

	/**
	 * Get the list activity for a component name, or null if unknown.
	 *
	 * @param component
	 * @return
	 */
	public static Class getActivityByComponent(String component) {
		// Matching ignores case and component must be non-null. "events" and "poi" are resolved by
		// name through the Controller factory, and both "products" and "ecommerce_products" map to
		// the same grid activity.
		if (component.compareToIgnoreCase("news") == 0) {
			return NewsListActivity.class;
		}
		if (component.compareToIgnoreCase("events") == 0) {
			return Factory.of(Controller.class).getControllerClass("EventsViewPagerActivity");
		}
		if (component.compareToIgnoreCase("products") == 0) {
			return EComProductsGridViewActivity.class;
		}
		if (component.compareToIgnoreCase("locations") == 0) {
			return LocationsListActivity.class;
		}
		if (component.compareToIgnoreCase("poi") == 0) {
			return Factory.of(Controller.class).getControllerClass("LocationsPOIsListActivity");
		}
		if (component.compareToIgnoreCase("services") == 0) {
			return ServicesListActivity.class;
		}
		if (component.compareToIgnoreCase("ecommerce_products") == 0) {
			return EComProductsGridViewActivity.class;
		}
		if (component.compareToIgnoreCase("staff") == 0) {
			return StaffsListActivity.class;
		}
		return null;
	}

	/**
	 * Build an HTML hex entity from a 4 characters code.
	 *
	 * @param code
	 * @return
	 */
	public static String getIconCharacter(String code) {
		try {
			// isNotEmpty treats "null" as empty, so that four-letter code returns null instead of
			// "&#xnull;".
			if (Utils.isNotEmpty(code) && code.length() == 4) {
				StringBuilder s = new StringBuilder();
				// For example "e900" gives "&#xe900;". Any other length gives null.
				s.append("&#x");
				s.append(code);
				s.append(";");
				return s.toString();

			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Build an HTML hex entity from a 3 characters code, prefixed with "f".
	 *
	 * @param s
	 * @return
	 */
	public static String getIconChars(String s) {
		try {
			if (Utils.isNotEmpty(s) && s.length() == 3) {
				StringBuilder builder = new StringBuilder();
				// The "f" is prefixed, so "123" gives "&#xf123;".
				builder.append("&#xf");
				builder.append(s);
				builder.append(";");
				return builder.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Build an HTML hex entity from a 6 characters code, dropping any "\\u".
	 *
	 * @param s
	 * @return
	 */
	public static String getIconChar(String s) {

		if (Utils.isNotEmpty(s) && s.length() == 6) {

			StringBuilder builder = new StringBuilder();
			builder.append("&#x");
			if (s.contains("\\u")) {
				s = s.replace("\\u", "");
			}
			builder.append(s);
			builder.append(";");

			return builder.toString();
		} else {
			return null;
		}

	}

	/**
	 * Check if a the user entered a valid email.
	 *
	 * @param target
	 * @return
	 */
	public static boolean isEmailValid(String target) {
		Pattern regex = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		return regex.matcher(target).matches();
	}

	/**
	 * Pad a number below 10 with a leading zero.
	 *
	 * @param value
	 * @return
	 */
	public static String pad(int value) {
		// 7 gives "07" and 12 gives "12".
		if (value >= 10) {
			return String.valueOf(value);
		}
		return "0" + String.valueOf(value);
	}

	/**
	 * Parses first, so "007" gives "07"; text that is not an integer, such as " 7" or "7.5", is
	 * printed and returns null.
	 */
	public static String pad(String value) {
		try {
			int number = Integer.valueOf(value);
			if (number >= 10) {
				return String.valueOf(number);
			}
			return "0" + String.valueOf(number);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Format the hour part of a time as "HH:00", or "??:??" if it cannot be
	 * read.
	 *
	 * @param hour
	 * @return
	 */
	public static String prePadHour(String hour) {
		// Only the hour is kept and minutes are always replaced by ":00". A dot counts as a colon:
		// "9.30" gives "09:00", "14:45" gives "14:00", ":30" gives "00:00", and "123:00" or text
		// without a separator gives "??:??". Null or blank input also gives "??:??".
		if (hour != null) {
			String trimmed = hour.trim();
			String hours = "";
			if (!trimmed.equals("")) {
				if (!hour.contains(":") && !hour.contains(".")) {
					return "??:??";
				}
				if (hour.contains(".")) {
					hour = hour.replace(".", ":");
				}
				int index = hour.indexOf(":");
				try {
					hours = hour.substring(0, index).trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (hours.length() == 2) {
					return hours.concat(":00");
				}
				if (hours.length() == 1) {
					return "0".concat(hours).concat(":00");
				}
				if (hours.length() == 0) {
					return "00:00";
				}
				if (hours.length() > 2) {
					return "??:??";
				}
				return hour;
			}
		}
		return "??:??";
	}

	/**
	 * Apply the display metrics to a value taken as dip units.
	 *
	 * @param pixel
	 * @param context
	 * @return
	 */
	public static int pxToDP(int pixel, Context context){
		// Same computation as dpToPX: the argument is scaled by the density, so 10 at density 2.0
		// returns 20.
		Resources r = context.getApplicationContext().getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, r.getDisplayMetrics());
	}

	/**
	 * Apply the display metrics to a value taken as dip units.
	 * 
	 * @param dip
	 * @param context
	 * @return
	 */
	public static int dpToPX(int dip, Context context) {
		// The float result is truncated: 10 dip at density 2.625 is 26.25 and returns 26.
		Resources r = context.getApplicationContext().getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}

	/**
	 * Draw a rounded rect on any view.
	 *
	 * @param view
	 * @param cornerRadius
	 * @param color
	 * @param borderColor
	 * @param borderWidth
	 * @return
	 */
	public static View drawRoundedView(View view, float cornerRadius, int color, int borderColor, int borderWidth) {
		// Replaces the view's background with a single-color rounded rectangle; the corner radius
		// and border width are used as pixels, unscaled. The same view is returned, and a null
		// view is returned as null.
		try {
			if (view != null) {
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(color); // Changes this drawbale to use a single
									// color instead of a gradient
				gd.setCornerRadius(cornerRadius);
				gd.setStroke(borderWidth, borderColor);
				view.setBackgroundDrawable(gd);
				return view;

			} else {
				return view;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return view;
		}
	}

	/**
	 * The part before the first uppercase "X" is the width: "320X480" gives 320 and
	 * "deviceWidthX480" gives the display width. A lowercase "x", as in "320x480", fails parsing
	 * and returns 0, as does null.
	 */
	public static int getScaleWidth(Context mContext, String s) {
		try {

			String[] split1 = s.split("X");
			if (split1[0].compareToIgnoreCase("deviceWidth") == 0) {
				return Utils.getDisplayWidth(mContext);
			} else {
				return Integer.parseInt(split1[0]);
			}
		} catch (Exception er) {
			return 0;
		}
	}

	/**
	 * The part after the first uppercase "X" is the height: "320X480" gives 480 and
	 * "320XdeviceHeight" gives the display height. Input without "X" has no second part and
	 * returns 0.
	 */
	public static int getScaleHeight(Context mContext, String s) {
		try {

			String[] split1 = s.split("X");
			if (split1[1].compareToIgnoreCase("deviceHeight") == 0) {
				return Utils.getDisplayHeight(mContext);
			} else {
				return Integer.parseInt(split1[1]);
			}
		} catch (Exception er) {
			return 0;
		}
	}

	/**
	 * Get the display width in pixels, or 0 on failure.
	 * 
	 * @return
	 */
	public static int getDisplayWidth(Context activity) {
		// Read through the application context; a null context throws inside the try and returns
		// 0.
		try {
			return activity.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		} catch (Exception er) {
			return 0;
		}

	}

	/**
	 * Get the display height in pixels, or 0 on failure.
	 * 
	 * @return
	 */
	public static int getDisplayHeight(Context activity) {
		try {
			return activity.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		} catch (Exception er) {
			return 0;
		}

	}

	/**
	 * Get the screen density.
	 *
	 * @param activity
	 * @return
	 */
	public static float getDensity(Activity activity) {
		// An Activity argument selects this overload, which reads the activity's own resources.
		return activity.getResources().getDisplayMetrics().density;

	}

	/**
	 * Reads the application context's resources, so it also works with a non-Activity context.
	 */
	public static float getDensity(Context activity) {
		return activity.getApplicationContext().getResources().getDisplayMetrics().density;

	}

	/**
	 * A device counts as a tablet when its screen layout size is large or
	 * bigger.
	 *
	 * @param context
	 * @return
	 */
	public static boolean isTablet(Context context) {

		Configuration configuration;

		configuration = context.getApplicationContext().getResources().getConfiguration();

		// The masked size is compared as a number: LARGE (3) and XLARGE (4) count as tablets,
		// SMALL and NORMAL do not.
		return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Any failure is printed and gives a version code of 1.
	 */
	public static int getVersionCode(Context context) {
		try {

			String name = context.getPackageName();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(name, 0);
			return pInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	public static String urlBuilder(String url) {
		String out = url;
		if (!Utils.isEmpty(out)) {
			if (!out.contains("http") && !out.contains("https")) {
				out = "http://" + out.trim();
			}
		} else {
			out = "";
		}
		return out;
	}

	public static boolean isNotEmpty(String obj) {
		return !Utils.isEmpty(obj);
	}

	/**
	 * Besides null and "", the literal strings "null", "#null" and "empty" count as empty,
	 * ignoring case; whitespace such as " " does not.
	 */
	public static boolean isEmpty(String obj) {
		if (obj == null || obj.length() == 0 || obj.equalsIgnoreCase("") || obj.equalsIgnoreCase("null")
				|| obj.equalsIgnoreCase("#null") || obj.equalsIgnoreCase("empty")) {
			return true;
		}
		return false;
	}

	/**
	 * Capitalize the first letter of every word.
	 *
	 * @param title
	 * @return
	 */
	public static String capitalizeFirstLetters(String title) {
		// WordUtils.capitalize uppercases the first character of each whitespace-separated word
		// and leaves the rest alone: "hello wORLD" gives "Hello WORLD"; null stays null.
		return WordUtils.capitalize(title);
	}

	/**
	 * Trims, then uppercases the first character and lowercases the rest: " hELLO " gives "Hello".
	 * Null gives "" and blank input gives "".
	 */
	public static String capitalizeFirstLetter(String original) {
		if (original != null) {
			original = original.trim();
			if (original.length() > 0) {
				if (original.length() == 1) {
					return original.toUpperCase();
				}
				if (original.length() > 1) {
					return original.substring(0, 1).toUpperCase() + original.substring(1).toLowerCase();
				}
			} else {
				// if length is == 0
				if (original.length() == 0) {
					return original;
				}
			}
		}
		return "";
	}

	/**
	 * Draw a white rounded background with a colored border on a view. With
	 * type "onFocus" it is drawn when the view is touched.
	 *
	 * @param curView
	 * @param strokeColor
	 */
	public static void onDrawBoarder(final View curView, final int strokeColor, String type) {

		// The border is a white fill, 4-pixel corner radius and 2-pixel stroke. A null view or
		// type, or a stroke color of 0, paints it at once when the view exists; "onFocus" paints
		// on the first touch instead; any other type paints at once.
		final GradientDrawable gd = new GradientDrawable();

		if (curView == null || type == null || strokeColor == 0) {
			gd.setColor(0xFFFFFFFF);
			gd.setCornerRadius(4);
			gd.setStroke(2, strokeColor);
			if (curView != null) {
				curView.setBackgroundDrawable(gd);
			}
			return;
		}

		if (type.equalsIgnoreCase("onFocus")) {
			// This replaces any touch listener already set on the view. Returning false leaves the
			// event unconsumed, so clicks and other touch handling still run.
			curView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gd.setColor(0xFFFFFFFF);
					gd.setCornerRadius(4);
					gd.setStroke(2, strokeColor);
					curView.setBackgroundDrawable(gd);
					return false;
				}
			});
			return;
		} else {
			gd.setColor(0xFFFFFFFF);
			gd.setCornerRadius(4);
			gd.setStroke(2, strokeColor);
			curView.setBackgroundDrawable(gd);
		}
	}

	/**
	 * Build a drawable showing one drawable normally and another when pressed.
	 *
	 * @param normal
	 * @param pressed
	 * @return
	 */
	public static StateListDrawable getButtonStateDrawable(Drawable normal, Drawable pressed) {
		// A StateListDrawable uses the first state set that matches; the "not pressed" entry never
		// matches a pressed view, so the order of the two lines does not change the result.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_pressed }, normal);
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		return states;
	}

	/**
	 * Get the singular label, or the plural one when count is above 1.
	 *
	 * @param context
	 * @param singularRes
	 * @param pluralRes
	 * @param count
	 * @return
	 */
	public static String getLabelByCounts(Context context, int singularRes, int pluralRes, int count) {
		// Counts of 0, 1 and negatives all get the singular label; only counts above 1 get the
		// plural.
		String label = context.getString(singularRes);
		if (count > 1) {
			return context.getString(pluralRes);
		}
		return label;
	}

	/**
	 * Text that is not an integer parses as 0 and gets the singular label; "2" gets the plural.
	 */
	public static String getLabelByCounts(Context context, int singularRes, int pluralRes, String count) {
		int number = 0;
		try {
			number = Integer.parseInt(count);
		} catch (Exception e) {
		}
		String label = context.getString(singularRes);
		if (number > 1) {
			return context.getString(pluralRes);
		}
		return label;
	}

	/**
	 * Returns the first row whose "android_controller" equals platform, ignoring case. No match
	 * also returns 0, the same as a match at index 0. A row without that key before the match
	 * makes get return null and throw.
	 */
	public static int getControllerIndexInArray(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataset,
			String platform) {
		for (int i = 0; i < dataset.size(); i++) {
			ConcurrentHashMap<String, String> obj = dataset.get(i);
			String component = obj.get("android_controller");
			if (component.compareToIgnoreCase(platform) == 0) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Loads the whole file into memory; open and read errors propagate after both streams are
	 * closed. ByteArrayOutputStream.close has no effect, so toByteArray still returns the data
	 * after the finally block.
	 */
	public static byte[] fileToByteArray(File fileToStore) throws IOException {
		InputStream is = null;
		ByteArrayOutputStream out = null;
		try {
			byte[] buffer = new byte[1024];
			out = new ByteArrayOutputStream();
			is = new FileInputStream(fileToStore);
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
				;
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Reads the whole file and decodes it as UTF-8; open and read errors propagate to the caller,
	 * and the decoded text is built from the buffer after the streams are closed.
	 */
	public static String fileToString(File f) throws IOException {
		InputStream is = null;
		ByteArrayOutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			out = new ByteArrayOutputStream();
			is = new FileInputStream(f);
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
				;
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				;
			}
		}

		String result = "";
		try {
			result = out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			out.flush();
			out.close();
			out = null;
		} catch (Exception er) {
		}

		return result;

	}

	// convert InputStream to String
	public static String inputStreamToString(InputStream inputStream) {
		// Read errors are printed and whatever was read so far is still decoded as UTF-8; a null
		// stream gives "". The passed stream is closed here, so the caller must not reuse it.
		String result = "";
		ByteArrayOutputStream out = null;
		try {
			int BUFFER_SIZE = 8192;
			byte[] buffer = new byte[BUFFER_SIZE];
			out = new ByteArrayOutputStream();
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
				;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				;
			}
		}
		try {
			result = out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			out.close();
			out = null;
		} catch (Exception er) {
		}

		return result;
	}

	/**
	 * TextUtils.isEmpty makes null and "" return false; any digit, Unicode digits included,
	 * returns true.
	 */
	public static boolean containsNumber(String material) {
		if (TextUtils.isEmpty(material) == false) {
			int length = material.length();
			for (int i = 0; i < length; i++) {
				if (Character.isDigit(material.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Retrieve the stored device token of the application.
	 *
	 * @param context
	 * @return
	 */
	public static String getDeviceToken(Context context) {
		// Returns whatever AppPreference holds under "dtoken".
		return AppPreference.getInstance(context).getString("dtoken");
	}

	/**
	 * Format a value as currency using the given currency code, or the
	 * locale's one when empty.
	 *
	 * @param context
	 * @param currencyCode
	 * @return
	 */
	public static HashMap<String, String> getFormattedCurrencyByCode(Context context, String currencyCode, String value) {
		// guard
		if (StringUtils.isEmpty(currencyCode)) {
			// get locale default currency.
			currencyCode = getCurrencyCode(context);
		}

		// An empty currency code falls back to the locale's currency and an empty value to "0". A
		// comma throws NumberFormatException before the try, so it reaches the caller. The amount
		// goes to NumberUtils.round with scale 2, then is formatted with getLocaleLC's currency
		// format. For en-US, USD and "1234.5": symboled_currency "$1,234.50", coded_currency
		// "1,234.50 USD", symboled_currency_end "1,234.50 $". Any failure inside the try, such as
		// an unknown code or unparsable value, returns the map as filled so far, usually empty.
		HashMap<String, String> out = new HashMap<String, String>();
		// Guard!
		if (StringUtils.isEmpty(value)) {
			value = "0";
		}

		// Guard!
		if (value.contains(",")) {
			throw new NumberFormatException("Number contains coma.");
		}

		try {
			BigDecimal getValueBigDecimal = new BigDecimal(value);
			// round the number.
			double getValueRound = NumberUtils.round(getValueBigDecimal, 2, true).doubleValue();
			// "$10.00"
			Currency finalCurrency = Currency.getInstance(currencyCode);
			java.text.NumberFormat numberFormatter = java.text.NumberFormat
					.getCurrencyInstance(Utils.getLocaleLC(context));
			numberFormatter.setCurrency(finalCurrency);
			String formattedAmount = numberFormatter.format(getValueRound);

			out.put("symboled_currency", formattedAmount);
			out.put("coded_currency", symbolToCodeMap(formattedAmount, finalCurrency.getCurrencyCode()));
			out.put("symboled_currency_end", alterSymbolPosition(formattedAmount));
		} catch (Throwable e) {
			e.printStackTrace();
			return out;
		}
		return out;
	}

	/**
	 * Format a value as currency using the given symbol.
	 *
	 * @param context
	 * @param symbol
	 * @return
	 */
	public static HashMap<String, String> getFormattedCurrencyBySymbol(Context context, String symbol, String value) {
		// A null symbol becomes "$", and values isEmpty rejects become "0", which is also returned
		// under "value". The number is formatted with the default locale's currency format with
		// its symbol swapped, while coded_currency uses the currency of getLocaleLC. With symbol
		// "€", value "5" and an en-US setup: "€5.00", "5.00 USD" and "5.00 €". Nothing here is
		// caught, so parse and Currency.getInstance errors reach the caller.
		if (symbol == null) {
			// use US symbol as default
			symbol = "$";
		}
		String currency = "";
		HashMap<String, String> out = new HashMap<String, String>();
		// Guard
		if (isEmpty(value)) {
			value = "0";
		}

		if (value.contains(",")) {
			throw new NumberFormatException("Number contains coma.");
		}

		BigDecimal getValueBigDecimal = new BigDecimal(value);
		// round the number.
		double getValueRound = NumberUtils.round(getValueBigDecimal, 2, true).doubleValue();

		NumberFormat fmt = NumberFormat.getCurrencyInstance();

		DecimalFormat f = ((DecimalFormat) fmt);
		DecimalFormatSymbols fmtSyms = f.getDecimalFormatSymbols();

		fmtSyms.setCurrencySymbol(symbol);
		f.setDecimalFormatSymbols(fmtSyms);

		Currency finalCurrency = Currency.getInstance(Utils.getLocaleLC(context));
		currency = fmt.format(getValueRound).trim();
		out.put("value", value);
		out.put("symboled_currency", currency);
		out.put("coded_currency", symbolToCodeMap(currency, finalCurrency.getCurrencyCode()));
		out.put("symboled_currency_end", alterSymbolPosition(currency));
		return out;

	}

	/**
	 * Removes all whitespace, then keeps everything from the first digit and appends the code: "€
	 * 12,00" with "EUR" gives "12,00 EUR", and "$1,234.50" with "USD" gives "1,234.50 USD".
	 * Anything before the first digit, a minus sign included, is dropped, and text with no digit
	 * gives "".
	 */
	public static String symbolToCodeMap(String currency, String code) {

		if (StringUtils.isNotEmpty(currency)) {

			if (StringUtils.containsWhitespace(currency)) {
				currency = StringUtils.deleteWhitespace(currency);
			}

			int length = currency.length();
			for (int i = 0; i < length; i++) {
				if (Character.isDigit(currency.charAt(i))) {
					String requestVal = currency.substring(i, currency.length());

					return requestVal + " " + String.valueOf(code);
				}
			}
		}
		return "";
	}

	/**
	 * Removes whitespace and moves whatever precedes the first digit to the end after a space:
	 * "$1,234.50" gives "1,234.50 $". When the amount already starts with a digit, as in "1.234,50
	 * €", the result is "1.234,50€ " with a trailing space. No digit gives "".
	 */
	public static String alterSymbolPosition(String requestVal) {
		if (StringUtils.isNotEmpty(requestVal)) {

			if (StringUtils.containsWhitespace(requestVal)) {
				requestVal = StringUtils.deleteWhitespace(requestVal);
			}

			int length = requestVal.length();
			for (int i = 0; i < length; i++) {
				if (Character.isDigit(requestVal.charAt(i))) {
					String shiftedPart = requestVal.substring(0, i).trim();
					return requestVal.substring(i, requestVal.length()) + " " + shiftedPart;
				}
			}
		}

		return "";
	}

	/**
	 * Built from the configured language and country; Locale uppercases the country, so "it" and
	 * "it" give it_IT. Any failure, such as a null context, falls back to Locale.US.
	 */
	public static Locale getLocaleLC(Context context) {
		try {
			String languageCode = getLanguageCode(context);
			String countryCode = getCountryCode(context);
			return new Locale(languageCode, countryCode);
		} catch (Throwable e) {
			return Locale.US;
		}
	}

	/**
	 * Any failure, including a locale without a country, falls back to the code for Locale.US.
	 */
	public static String getCurrencyCode(Context context) {
		String currencyCode = "";
		try {
			Locale locale = Utils.getLocaleLC(context);
			currencyCode = java.util.Currency.getInstance(locale).getCurrencyCode();
			return currencyCode;
		} catch (Throwable e) {
			currencyCode = Currency.getInstance(Locale.US).getCurrencyCode();
			return currencyCode;
		}
	}

	/**
	 * Currency.getSymbol() renders the symbol for the default display locale, not for loc;
	 * failures fall back to the Locale.US currency symbol.
	 */
	public static String getCurrencySymbol(Context context) {
		String symbol = "";

		try {
			Locale loc = new Locale(getLanguageCode(context), getCountryCode(context));
			symbol = Currency.getInstance(loc).getSymbol();
		} catch (Throwable e) {
			symbol = Currency.getInstance(Locale.US).getSymbol();
		}

		return symbol;
	}

	/**
	 * Try to fetch a country code.
	 *
	 * @param context
	 * @return
	 */
	public static String getCountryCode(Context context) {
		return getLocaleCountry(context);
	}

	/**
	 * Try to fetch a language code.
	 *
	 * @param context
	 * @return
	 */
	public static String getLanguageCode(Context context) {
		// Lowercase language code from the configuration, such as "it".
		return context.getApplicationContext().getResources().getConfiguration().locale.getLanguage().toLowerCase();
	}

	/**
	 * Get the locale toplevel region.
	 *
	 * @param context
	 * @return
	 */
	public static String getLocaleCountry(Context context) {
		// Lowercase country code, such as "it", or "" when the configured locale has none; every
		// call logs the result on the DEBUG channel.
		String out = context.getApplicationContext().getResources().getConfiguration().locale.getCountry().toLowerCase();
		Logger.onChannel(Channel.DEBUG, "# getLocaleCountry RETURNS " + out);
		return out;
	}

	/**
	 * A missing "#" is added, so "ff0000" parses as "#ff0000". Color.parseColor rejects anything
	 * else that is not a valid color, "red" becoming "#red" for instance, and then the
	 * ColorDrawable created at the start is returned, as it is for null or empty input.
	 */
	public static ColorDrawable parseColorFromString(String gp_defaultColor) {

		ColorDrawable out = new ColorDrawable();

		if (gp_defaultColor == null || gp_defaultColor.length() <= 0) {
			return out;
		} else {

			if (gp_defaultColor.charAt(0) != '#') {
				gp_defaultColor = '#' + gp_defaultColor;
			}
		}

		try {
			return new ColorDrawable(Color.parseColor(gp_defaultColor));
		} catch (Exception er) {
			er.printStackTrace();
		}

		return out;
	}

	/**
	 * Only networks whose type name is "WIFI" or "MOBILE", ignoring case, count; other connected
	 * types such as Ethernet are ignored. A null context gives false.
	 */
	public static boolean haveNetConnection(Context applicationContext) {

		boolean out = false;

		boolean wifiConnected = false;
		boolean mobileConnected = false;

		if (applicationContext != null) {
			ConnectivityManager mConnectivity = (ConnectivityManager) applicationContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (mConnectivity != null) {
				NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
				if (info.length > 0) {
					for (NetworkInfo element : info) {
						if (element.getTypeName().equalsIgnoreCase("wifi")) {
							if (element.isConnected()) {
								wifiConnected = true;
							}
						}

						if (element.getTypeName().equalsIgnoreCase("MOBILE")) {
							if (element.isConnected()) {
								mobileConnected = true;
							}
						}

					}
				}
			}

			if (wifiConnected == false && mobileConnected == false) {
				out = false;
			} else {
				out = true;
			}

			mConnectivity = null;
		} else {
			return false;
		}

		return out;
	}

	/**
	 * Get the Shapedrawable required by a particular background.
	 *
	 * @return
	 */
	public static StateListDrawable getShapeDrawable(StyleModel ssm) {
		// Square-cornered background: the normal color comes from the first background color and
		// the pressed color from the selected one, both parsed by ColorParser.
		StateListDrawable background = new StateListDrawable();
		String firstColor = ssm.getFirstBgcolor();
		String secondColor = ssm.getSelected_first_bgcolor();
		ShapeDrawable rect = new ShapeDrawable(new RectShape());
		int smc = ColorParser.parseColor(firstColor);
		rect.getPaint().setColor(smc);
		background.addState(new int[] { -android.R.attr.state_pressed }, rect);
		ShapeDrawable shapedrawableOnPress = new ShapeDrawable(new RectShape());
		smc = ColorParser.parseColor(secondColor);
		shapedrawableOnPress.getPaint().setColor(smc);
		background.addState(new int[] { android.R.attr.state_pressed }, shapedrawableOnPress); // State
																								// press
		return background;
	}

	/**
	 * The border radius text is parsed as a float; unparsable text is printed and leaves 0, giving
	 * square corners. The eight values are the x and y radii of the four corners.
	 */
	public static StateListDrawable getRoundShapeDrawable(StyleModel ssm) {
		StateListDrawable background = new StateListDrawable();
		String firstColor = ssm.getFirstBgcolor();
		String secondColor = ssm.getSelected_first_bgcolor();
		String borderRadius = ssm.getBorder().getRadius();
		float radius = 0;
		try {
			radius = Float.parseFloat(borderRadius);
		} catch (NumberFormatException er) {
			er.printStackTrace();
		}
		float outerRadius[] = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		ShapeDrawable rect = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
		int smc = ColorParser.parseColor(firstColor);
		rect.getPaint().setColor(smc);
		background.addState(new int[] { -android.R.attr.state_pressed }, rect);
		ShapeDrawable shapedrawableOnPress = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
		smc = ColorParser.parseColor(secondColor);
		shapedrawableOnPress.getPaint().setColor(smc);
		background.addState(new int[] { android.R.attr.state_pressed }, shapedrawableOnPress); // State
																								// press
		return background;
	}

	/**
	 * All four corners get the same radius.
	 */
	public static ShapeDrawable getRoundShapeDrawable(float radius, int color, int tlr, int blr) {
		float outerRadius[] = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
		background.getPaint().setColor(color);
		return background;
	}

	/**
	 * Hide the soft keyboard for the focused view of an activity.
	 *
	 * @param activity
	 * @return
	 */
	public static boolean hideSoftKeyboard(Activity activity) {
		// Any failure, including no focused view, is swallowed, and the result is true in every
		// case.
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Build a button background: a normal/pressed color layer under a border
	 * layer. Sizes and insets are in dip.
	 *
	 * @param context
	 * @param color
	 * @param pressedColor
	 * @param borderColor
	 * @param borderWidth
	 * @param cornerRadius
	 * @param insetLeft
	 * @param insetTop
	 * @param insetRight
	 * @param insetBottom
	 * @return
	 */
	public static LayerDrawable getCustomDrawable(Context context, int color, int pressedColor, int borderColor,
			float borderWidth, float cornerRadius, float insetLeft, float insetTop, float insetRight,
			float insetBottom) {
		// Builds a state background layer under a border layer. Both colors non-zero gives
		// distinct pressed and normal fills; only color gives the same fill for both states;
		// otherwise the fill is transparent. Unless cornerRadius or borderWidth is -1, the fill's
		// radius is (cornerRadius + borderWidth / 2) * density: corner 4, border 2 and density 3
		// give 15 pixels.
		float density = context.getResources().getDisplayMetrics().density;
		StateListDrawable background = new StateListDrawable();
		if (color != 0 && pressedColor != 0) {
			GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { pressedColor, pressedColor });
			GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { color, color });
			if (cornerRadius != -1 && borderWidth != -1) {
				float radius = (cornerRadius + borderWidth / 2) * density;
				pressed.setCornerRadius(radius);
				normal.setCornerRadius(radius);
			}
			background.addState(new int[] { android.R.attr.state_pressed }, pressed);
			background.addState(new int[] { -android.R.attr.state_pressed }, normal);
		} else if (color != 0) {
			GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { color, color });
			if (cornerRadius != -1 && borderWidth != -1) {
				normal.setCornerRadius((cornerRadius + borderWidth / 2) * density);
			}
			background.addState(new int[] { android.R.attr.state_pressed }, normal);
			background.addState(new int[] { -android.R.attr.state_pressed }, normal);
		} else {
			GradientDrawable transparent = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { 0, 0 });
			if (cornerRadius != -1 && borderWidth != -1) {
				transparent.setCornerRadius((cornerRadius + borderWidth / 2) * density);
			}
			background.addState(new int[] { android.R.attr.state_pressed }, transparent);
			background.addState(new int[] { -android.R.attr.state_pressed }, transparent);
		}

		GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0, 0 });
		if (borderWidth > 0 && borderColor != 0) {
			// The width is scaled by density and truncated: a 1.5 dip border at density 3 is 4.5,
			// giving 4 pixels. A color of 0 draws a transparent stroke.
			border.setStroke((int) (borderWidth * density), borderColor);
		} else if (borderWidth > 0) {
			border.setStroke((int) (borderWidth * density), 0);
		} else if (borderColor != 0) {
			border.setStroke(0, borderColor);
		} else {
			border.setStroke(0, 0);
		}
		if (cornerRadius > 0) {
			// The border layer's radius omits the half border width used for the fill, so corner 4
			// at density 3 gives 12 pixels here.
			border.setCornerRadius(cornerRadius * density);
		} else {
			border.setCornerRadius(0);
		}

		LayerDrawable layers = new LayerDrawable(new Drawable[] { background, border });
		if (insetLeft != 0 || insetTop != 0 || insetRight != 0 || insetBottom != 0) {
			for (int i = 0; i < layers.getNumberOfLayers(); i++) {
				// Every layer gets the same insets, converted from dip and truncated: 2.5 dip at
				// density 3 becomes 7 pixels.
				layers.setLayerInset(i, (int) (density * insetLeft), (int) (density * insetTop),
						(int) (density * insetRight), (int) (density * insetBottom));
			}
		}
		return layers;
	}

	/**
	 * Uses one inset for all four sides.
	 */
	public static LayerDrawable getCustomDrawable(Context context, int color, int pressedColor, int borderColor,
			float borderWidth, float cornerRadius, float inset) {
		return getCustomDrawable(context, color, pressedColor, borderColor, borderWidth, cornerRadius, inset, inset,
				inset, inset);
	}

	/**
	 * Convert a cursor to a JSONArray of row objects, skipping the first
	 * column.
	 *
	 * @param cursor
	 * @return
	 */
	public static JSONArray JSONConverter(Cursor cursor) {
		// Column 0 of each row is skipped and SQL NULL values are stored as "". The cursor is not
		// closed and is left past its last row; with no rows the loop body does not run and an
		// empty array is returned.
		JSONArray CursorToJSONArray = new JSONArray();
		if (cursor != null) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				JSONObject CursorToJSONObject = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					if (i != 0) {
						String ColumnName = cursor.getColumnName(i) != null ? cursor.getColumnName(i) : "";
						String RowValue = cursor.getString(i) != null ? cursor.getString(i) : "";
						try {
							CursorToJSONObject.put(ColumnName, RowValue);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				CursorToJSONArray.put(CursorToJSONObject);
				cursor.moveToNext();
			}
		}

		return CursorToJSONArray;
	}

	/**
	 * Like JSONConverter but into string maps: column 0 is skipped, as are column names that
	 * isEmpty rejects. An exception stops reading and keeps the rows built so far. The cursor is
	 * not closed.
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cuListParams = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		if (cursor == null) {
			return cuListParams;
		} else {
			try {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (i != 0) {
							String column = cursor.getColumnName(i);
							if (Utils.isNotEmpty(column)) {
								String rowValue = cursor.getString(i) != null ? cursor.getString(i) : "";
								map.put(column, rowValue);
							}
						}
					}
					cuListParams.add(map);
					cursor.moveToNext();
				}
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
		return cuListParams;
	}

	/**
	 * For a ByteArrayInputStream, available() equals the remaining byte count, so a single read
	 * takes everything; other streams are read in 1024-byte chunks until end of stream. The input
	 * stream is never closed here.
	 */
	public static byte[] getBytesFromStream(InputStream is) throws IOException {
		if (is instanceof ByteArrayInputStream) {
			int size = is.available();
			byte[] data = new byte[size];
			is.read(data, 0, size);
			return data;
		}
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int bytesRead = 0;
			while (true) {
				bytesRead = is.read(data, 0, data.length);
				if (bytesRead != -1) {
					os.write(data, 0, bytesRead);
				} else {
					break;
				}
			}
			return os.toByteArray();
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Deserialize any GET variables of an URL string.
	 * 
	 * @param urlNormalized
	 * @return
	 */
	public static HashMap<String, String> deserializeUrl(String urlNormalized) {
		HashMap<String, String> out = new HashMap<String, String>();
		if (urlNormalized != null && urlNormalized.contains("?") == true) {
			StringTokenizer st1 = new StringTokenizer(urlNormalized, "?");
			if (st1.countTokens() == 2) {
				String urlPart = st1.nextToken();
				String requestPart = st1.nextToken();
				StringTokenizer st1b = new StringTokenizer(requestPart, "&");
				while (st1b.hasMoreTokens()) {
					String st2 = st1b.nextToken();
					StringTokenizer st3 = new StringTokenizer(st2, "=");
					if (st3.countTokens() == 2) {
						String key = st3.nextToken();
						String val = st3.nextToken();
						if (key.length() > 0 && val.length() > 0) {
							out.put(key, val);
						}
					}
				}

			}
		}

		return out;
	}

	public static boolean isVersionUnsafeForExternalStorage() {
		// The result is cached after the first check.
		boolean canUseExternal = false;

		// Cached result: true only when the earlier probe threw.
		if (versionUnsafeForExternalStorage != 0) {
			return versionUnsafeForExternalStorage == 2 ? true : false;
		} else {

			try {
				// Probes by creating and deleting a test file in the external storage root. Any
				// exception marks storage unsafe (2); otherwise 1 is stored. The first call
				// returns true only when the probe threw, and later calls return the cached
				// answer.
				File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
						+ "test.test");
				filePath.createNewFile();
				filePath.delete();
				versionUnsafeForExternalStorage = 1;
			} catch (Exception er) {
				er.printStackTrace();
				versionUnsafeForExternalStorage = 2;
			}

			Logger.onChannel(Channel.DEBUG, "############# SAFE ? " + (versionUnsafeForExternalStorage == 1) + "#############");
			return versionUnsafeForExternalStorage == 2 ? true : canUseExternal;
		}
	}

	/**
	 * A square edge of one eighth of the display width: 1080 pixels gives 135x135. The 100x100
	 * start values are always overwritten.
	 */
	public static int[] getImageThumbnailSize(Context context) {
		int[] pixelsSize = { 100, 100 };

		DisplayMetrics metrics = null;

		metrics = context.getResources().getDisplayMetrics();
		pixelsSize[0] = metrics.widthPixels / 8;
		pixelsSize[1] = pixelsSize[0];

		return pixelsSize;
	}

	/**
	 * Get distance between 2 places.
	 *
	 * @param lat1
	 * @param lon1
	 * @param lat2
	 * @param lon2
	 * @return
	 */
	public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
		// Spherical law of cosines on degree inputs, giving kilometers. The central angle in
		// degrees times 60 * 1.1515 gives statute miles and 1.609344 converts to km, so (0,0) to
		// (0,1) is about 111.19 km. Math.min keeps rounding above 1.0 from making acos return NaN
		// for identical points.
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
				* Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(Math.min(1.0, dist));
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		return (dist * 1.609344);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	/**
	 * Returns null when reading throws; the stream is not closed.
	 */
	public static byte[] wrapToByteArray(InputStream inputStream) {
		byte[] _byteArray = null;
		try {

			_byteArray = getBytesFromStream(inputStream);
			return _byteArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _byteArray;
	}

	/**
	 * Parse a hexadecimal string to an int, -1 on failure.
	 *
	 * @param string
	 * @return
	 */
	public static int transformStringId(String string) {
		// Parses hexadecimal as a long and narrows to int: "ff" gives 255, while "ffffffff" gives
		// -1, the same as the failure value. A "0x" prefix, null or other invalid text is printed
		// and gives -1.
		long strId = -1;
		try {
			strId = Long.parseLong(string, 16);
		} catch (Exception er) {
			er.printStackTrace();
		}
		return (int) strId;
	}

	/**
	 * True only below API level 24 (N).
	 */
	public static boolean supportsTextureViewBackground() {
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N;
	}
}
