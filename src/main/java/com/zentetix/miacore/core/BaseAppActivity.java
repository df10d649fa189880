/*
 * Base activity for the app's screens. In onCreate it registers the screen with the UI service
 * stack, caches its context, display metrics, fonts, GPS tracker, database helper and
 * settings-driven label flags, and builds the left sliding menu. Parsing helpers turn list and
 * detail JSON responses into lists of string maps and fill shared fields (gallery images, forms,
 * ad settings, paging URL, deleted ids) that subclasses read afterwards. Result and instance-state
 * callbacks are passed on to registered listeners. The class also runs the ad banner, a progress
 * dialog that hides itself, and back-press handling. A menu selection is stored by
 * onSectionSelected and acted on in onMenuClosed, which the drawer listener calls once the drawer
 * has finished closing.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.core.imageuploader.ImagePicker;
import com.zentetix.miacore.core.imageuploader.ImageUploader;
import com.zentetix.miacore.core.imageuploader.ImageUploaderManager;
import com.zentetix.miacore.core.imageuploader.OnInstanceStateListener;
import com.zentetix.miacore.core.imageuploader.OnResultListener;
import com.zentetix.miacore.core.imageuploader.OnUploadListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply onCreateContentView. They get the shared parsing state, dialogs, ad handling
 * and drawer menu below. The class is its own ad listener and its own menu listener, so ad events
 * and menu selections come back through the overrides at the end of the class.
 */
public abstract class BaseAppActivity extends UIServiceBaseActivity implements IAppView, AdListener, PackageComponents, IErrorView, MIABaseMenuSlidingContainer.OnMenuListener
{

	public AppPreference mAppPreference;

	public static BitmapLruCache mCache;

	public Context mContext;

	public int widthDevice;

	public int heightDevice;

	/**
	 * Static, so it is overwritten by each onCreate and points at the most recently created
	 * instance, not necessarily this one; getActivity, getMenuView and the drawer listener all go
	 * through it.
	 */
	public static Activity activity;

	public AssetManager mAsset;

	/**
	 * Match-parent parameters that setContentView applies to the main scroll view of every layout
	 * it inflates.
	 */
	public RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Static and therefore shared by all instances; setContentView inflates layouts into it and
	 * setAd passes it to onClickShowBanner.
	 */
	public static RelativeLayout mRootLayout;

	public AwesomeTextView mappa;

	public AwesomeTextView spinner;

	public AwesomeTextView tutorial;

	public SQLiteHelper mDatabaseHelper;

	@SuppressWarnings("null")

	@Override

	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass runs first, so every field set below is still unset while the
		// superclass's onCreate executes.
		super.onCreate(savedInstanceState);

		// This walks this class and its superclasses by simple name. Edge-to-edge is set up only
		// when none of them is called ZenteTixActivity, so renaming that class changes the result
		// without any error.
		Class<?> present = this.getClass();

		while (present != null)
		{

			if (present.getSimpleName().equals("ZenteTixActivity"))

				break;

			present = present.getSuperclass();

		}

		if (present == null)
		{

			WindowInsetsHelper.setupEdgeToEdge(this);

		}

		// The listener lists and the image picker are created before the try block, so add and
		// remove calls work even if later setup throws.
		resultListeners = new ArrayList<OnResultListener>();

		instanceListeners = new ArrayList<OnInstanceStateListener>();

		imagePicker = new ImagePicker(this);

		// Puts this activity on the UI service level stack before any of the fallible setup below
		// runs.
		UIService.addActivityToLevelStack ((Activity) BaseAppActivity.this);

		Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY - ONCREATE - " + Utils.hasBundleValue(this.getIntent(), "controller_args"));

		try
		{
			// Marked visible at creation; onPause clears the flag and onResume sets it again.
			visible = true;

			Logger.onChannel(Channel.DEBUG, "% setting left menu from onCreate()");

			// At this point the drawer may not be found yet if the subclass has not set its
			// layout; setLeftMenu tolerates a missing drawer and is called again from onResume via
			// updateLeftMenuUI.
			setLeftMenu();

			// Assigned after setLeftMenu, so the static field read inside that first setLeftMenu
			// call still holds the previously created instance.
			activity = this;

			mContext = this;

			mAppPreference = AppPreference.getInstance(mContext);

			mAsset = getAssets();

			// The result is not used here, but the call also stores it in haveNet for later
			// checks.
			haveNetConnection();

			widthDevice = getDeviceWidth();

			heightDevice = getDeviceHeight();

			density = getDensity();

			mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			FontManager fontManager = FontManager.getInstance(mContext);

			webFont  = fontManager.getFont("webFont.ttf");

			// Taken from the singleton here; onPause discards it and onResume builds a new tracker
			// with the constructor instead.
			gps = GPSTracker.getInstance(mContext);

			if(mDatabaseHelper == null)
			{

				mDatabaseHelper = SQLiteHelper.getInstance(getActivity());

			}

			int verCode = Utils.getVersionCode(mContext);

			// If app_settings is null, the containsKey call below throws, and the outer catch then
			// skips the label flags and the label color.
			if(IPConstants.app_settings == null || (IPConstants.app_settings.size() == 0 && verCode < 1))
			{

				// only logged, execution goes on

				try
				{

					throw new Exception("Database version exception");

				}

				catch (Exception e1)
				{

					e1.printStackTrace();

				}

			}

			// True only when the key exists and its value equals "yes" ignoring case: "YES" gives
			// true, while "no" or a missing key gives false.
			hasLabelImage = IPConstants.app_settings.containsKey("app_has_image_icon") &&

					IPConstants.getKeySafely("app_has_image_icon").equalsIgnoreCase("yes") ? true : false;

			hasBookingLabelImage = IPConstants.app_settings.containsKey("app_booking_has_image_icon") &&

					IPConstants.getKeySafely("app_booking_has_image_icon").equalsIgnoreCase("yes") ? true : false;

			if(Utils.isNotEmpty("detail_view_label_color") && IPConstants.app_settings.containsKey("detail_view_label_color"))
			{

				if(Utils.isNotEmpty(IPConstants.getKeySafely("detail_view_label_color")))
				{

					// detailViewLabelColor keeps its Color.GRAY default unless this setting exists
					// and is non-empty.
					detailViewLabelColor = ColorParser.parseColor(IPConstants.getKeySafely("detail_view_label_color"));

				}

			}

		}

		catch (final Exception e)
		{

			// Any failure is only logged; the activity continues with whichever fields were
			// assigned before the exception.
			e.printStackTrace();

		}

	}



	/**
	 * Optional args: args[0] is the icon code as a String and args[1] a NavBarAction; each missing
	 * one falls back to NavigationHelper. Nothing happens inside a tab container unless tab-bar
	 * navigation is active. headerContainer must be assigned before the first call, because both
	 * buttons are looked up through it.
	 */
	public void setNavigationButtons(Object... args)
	{

		if(!NavigationHelper.isTabContainer(this) || NavigationHelper.isTabBarNavigation())
		{

			String backIconCode = (args != null && args.length > 0) ? (String) args[0] : 

				NavigationHelper.getLeftIcon(getActivity());

				NavBarAction leftAction = (args != null && args.length > 1) ? (NavBarAction) args[1] : 

					NavigationHelper.getLeftAction(getActivity());

					Logger.onChannel(Channel.DEBUG, "@ back_icon : " + backIconCode);

					// leftAction must not be null here, because toString is called on it for the
					// log line.
					Logger.onChannel(Channel.DEBUG, "@ leftAction : " + leftAction.toString());

					if(mBackButton == null)
					{

						// The buttons are looked up once and cached; later calls only restyle them
						// and set their visibility.
						mBackButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_back);

						mBackButton.setBackgroundColor(Color.TRANSPARENT);

					}

					if(mMenuButton == null)
					{

						mMenuButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_menu);

						mMenuButton.setBackgroundColor(Color.TRANSPARENT);

					}

					if(mBackButton != null)
					{

						UXUtils.rippleView(mBackButton);

						mBackButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));

						mBackButton.setOnClickListener(new View.OnClickListener()
								{

							@Override

							public void onClick(final View v)
							{

								onBackPressed();

							}

								});

					}

					if(mMenuButton != null)
					{

						UXUtils.rippleView(mMenuButton);

						mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));

						mMenuButton.setOnClickListener(new View.OnClickListener()
						{

							@Override

							public void onClick(final View v)
							{

								// Requires menu_drawer to have been found by setLeftMenu;
								// otherwise tapping the menu button throws.
								menu_drawer.openDrawer(3);

							}

						});

					}

					if(mBackButton != null)
					{

						// The back button is shown only for LEFT_BUTTON_ACTION_BACK and the menu
						// button only for LEFT_BUTTON_ACTION_MENU; any other action hides both.
						if (leftAction == NavBarAction.LEFT_BUTTON_ACTION_BACK)
						{

							mBackButton.setVisibility(View.VISIBLE);

						} else

						{

							mBackButton.setVisibility(View.GONE);

						}

					}

					if(mMenuButton != null)
					{

						if (leftAction == NavBarAction.LEFT_BUTTON_ACTION_MENU)
						{

							mMenuButton.setVisibility(View.VISIBLE);

						} else

						{

							mMenuButton.setVisibility(View.GONE);

						}

					}

					if(mBackButton != null)
					{

						mBackButton.setIcon(backIconCode);

					}

					if(mMenuButton != null)
					{

						// hamburger

						mMenuButton.setIcon("f036");

					}

		}

	}

	/**
	 * Both buttons must already be cached by setNavigationButtons, or this throws on the first
	 * field access.
	 */
	public void forceBackButton()
	{

		NavigationHelper.isMenuNavigation();

		mBackButton.setVisibility(View.VISIBLE);

		mBackButton.setIcon("f053");

		mMenuButton.setVisibility(View.GONE);

	}

	/**
	 * Builds the photo array: the poster comes first unless detailType is "YES", followed by every
	 * stored gallery image at width-specific CDN paths. With poster "a.jpg", detailType "no", two
	 * gallery images and a width of 1080, the array has 3 entries and the first is base_cdn +
	 * userid + "/1080x0/a.jpg". Returns early when the layout has no photoGallery view. detailType
	 * must be non-null whenever poster is non-empty.
	 */
	public void loadImageGallery(FragmentActivity activity, String poster, String detailType)
	{

		UserPhotoModel[] images = null;

		String tbfString = "http";

		MIAPhotoGallery gallery = ((MIAPhotoGallery) findViewById(R.id.photoGallery));

		if(gallery == null)
		{

			return;

		}

		gallery.init();

		widthDevice = getDeviceWidth();

		// A poster that already contains "http" is used as is; otherwise the CDN path is built
		// from it.
		String basePath = (poster != null && poster.contains(tbfString)) ? poster :

			IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + widthDevice + "x0/" + poster;

			// The size is the poster slot (0 or 1) plus the number of gallery images, so the loop
			// below fills exactly the remaining slots.
			int arraySize = (poster != null && poster.length() > 0 && detailType.compareToIgnoreCase("YES") != 0) ? 1 : 0;

			arraySize = arraySize + ((mGalleryImages != null && mGalleryImages.size() > 0) ? mGalleryImages.size() : 0);

			images = new UserPhotoModel[arraySize];

			if(poster != null && poster.length() > 0 && detailType.compareToIgnoreCase("YES") != 0)
			{

				if(arraySize > 0)
				{

					images[0] = new UserPhotoModel("", basePath, null); 

				}

			}

			int counterIndex;

			if(mGalleryImages != null && mGalleryImages.size() > 0)
			{

				// if first image has already been set

				counterIndex = arraySize > 0 && images[0] != null ? 1 : 0;

				for(int i = 0; i < mGalleryImages.size(); i++)
				{

					String strGellery = mGalleryImages.get(i);

					String strGeleryBig = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" +  widthDevice + "x0/" + strGellery ;

					images[counterIndex] = new UserPhotoModel("", strGeleryBig, null);

					counterIndex++;

				}

			}

			// With no poster and no gallery images the gallery is hidden instead of being loaded
			// with an empty array.
			if(arraySize == 0)
			{

				gallery.setVisibility(View.GONE);

			}

			else
			{

				gallery.setVisibility(View.VISIBLE);

				gallery.loadPhotos(activity, images, false);

			}

	}

	private FragmentManager fragmentManager;

	/**
	 * Returns the static field, which is the last-created instance rather than necessarily this
	 * one.
	 */
	public Activity getActivity()
	{

		return activity;

	}

	public Context getContext()
	{

		return mContext;

	}

	/**
	 * Posts to the UI thread, so it can be called from background work. The message goes through
	 * StringUtils.localizeRaw first, and a failure to show the dialog, such as a window that has
	 * already gone, is caught and logged.
	 */
	public void showErrorDialog(final String error)
	{

		if(mContext != null)
		{

			runOnUiThread(new Runnable()
			{

				@Override

				public void run()
				{

					AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

					dialog.setTitle(R.string.std_error_title);

					dialog.setMessage(StringUtils.localizeRaw(getContext(), error));

					dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

						@Override

						public void onClick(DialogInterface di, int arg1)
						{

							di.dismiss();

						}

					});

					try
					{

						dialog.create().show();

					}

					catch (Exception e1)
					{

						e1.printStackTrace();

					}

				}

			});

		}

	}

	/**
	 * Not posted to the UI thread, so it must be called from it.
	 */
	@Override

	public void showAlertDialog()
	{

		if(mContext != null)
		{

			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

			dialog.setIcon(R.drawable.ic_dialog_alert);

			dialog.setTitle(R.string.std_error_title);

			dialog.setMessage(R.string.std_error_connection_message);

			dialog.setPositiveButton(R.string.ok, null);

			dialog.create().show();

		}

	}

	@Override

	public void showAlertDialog2()
	{

		if(mContext != null)
		{

			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

			dialog.setIcon(R.drawable.ic_dialog_alert);

			dialog.setTitle(R.string.std_error_title2);

			dialog.setMessage(R.string.std_error_connection_message2 );

			dialog.setPositiveButton(R.string.ok, null);

			dialog.create().show();

		}

	}

	/**
	 * The positive button opens Wi-Fi settings only while the UI service is bound; otherwise it
	 * does nothing and the dialog just closes.
	 */
	@Override

	public void showAlertBoxForWIFI()
	{

		if(mContext != null)
		{

			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			builder.setTitle(R.string.internet_dialog_title);

			builder.setMessage(R.string.internet_dialog_message);

			builder.setNegativeButton(R.string.gps_dialog_negative_btn, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int id)
				{

					dialog.cancel();

				}
			});


			builder.setPositiveButton(R.string.gps_dialog_positive_btn, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{


					if (uiServiceBound)
					{

						uiservice.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

					}

				}
			});

			builder.show();

		}

	}

	/**
	 * Size of the default display in pixels, read fresh on each call.
	 */
	@Override

	public int getDeviceWidth()
	{

		return getWindowManager().getDefaultDisplay().getWidth();

	}

	@Override

	public int getDeviceHeight()
	{

		return getWindowManager().getDefaultDisplay().getHeight();

	}

	public float getDensity()
	{

		return getApplicationContext().getResources().getDisplayMetrics().density;

	}

	@Override

	public void showOfflineToast()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_connection_message_toast));

	}

	@Override

	public void showOfflineToast3()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_connection_message3_toast));

	}

	public void showOfflineToast4()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_gps_connection_message_toast));

	}

	public void showOfflineToastForDefaultLocation()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.std_default_location_not_existed));

	}

	/**
	 * Also stores the result in haveNet, so callers can read the last known state without checking
	 * again.
	 */
	@Override

	public boolean haveNetConnection()
	{

		return haveNet = Utils.haveNetConnection(mContext);

	}

	@Override

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cur)
	{

		return Utils.converter(cur);

	}

	/**
	 * The first entry is always the localized all-categories label, followed by the first column
	 * of each row whose value is non-empty. Rows "Music", "" and "Sport" give [all, Music, Sport].
	 * A null cursor gives an empty list without the label. The caller keeps ownership of the
	 * cursor; it is not closed here.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cursorToList(Cursor cur)
	{

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> outerList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		if(cur != null)
		{

			try
			{
				ConcurrentHashMap<String, String> categoryMap = null;

				categoryMap = new ConcurrentHashMap<String, String>();

				categoryMap.put("category",getString(R.string.all_categories));

				outerList.add(categoryMap);

				cur.moveToFirst();

				while (cur.isAfterLast() == false)
				{

					categoryMap = new ConcurrentHashMap<String, String>();

					if(Utils.isNotEmpty(cur.getString(0)))
					{

						categoryMap.put("category", cur.getString(0));

						outerList.add(categoryMap);

					}

					cur.moveToNext();

				}

			}

			catch (Exception e)
			{

				// An exception part-way through keeps the entries collected so far.
				e.printStackTrace();

			}

		}

		return outerList;

	}

	/**
	 * Reads the top-level keys: "data" becomes one map per object with every value as a string,
	 * "adv_settings" fills adMap and triggers setAd, "next" sets nextDataUrl, and "deleted"
	 * replaces mDeleteSet. Returns null if parsing fails.
	 */
	@Override

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonData)
	{

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> outerList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try
		{

			JSONObject mainJson = new JSONObject(jsonData);

			Iterator<String> keys = mainJson.keys();

			while(keys.hasNext())

			{

				String key = keys.next();

				if(key.equalsIgnoreCase("data"))
				{

					JSONArray dataArray  = mainJson.getJSONArray(key);

					for(int i = 0; i < dataArray.length(); i++)

					{

						JSONObject json = dataArray.getJSONObject(i);

						Iterator<String> innerKeys = json.keys();

						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();

						while(innerKeys.hasNext())
						{

							String innerKey = innerKeys.next();

							dataMap.put(innerKey, json.optString(innerKey));

						}

						outerList.add(dataMap);

					}

				}

				if(key.equalsIgnoreCase("adv_settings"))
				{

					JSONObject jsonAdv  = mainJson.getJSONObject(key);

					Iterator<String> advKeys = jsonAdv.keys();

					while(advKeys.hasNext())
					{

						String strKey = advKeys.next();

						String strValue = jsonAdv.optString(strKey);

						if(Utils.isEmpty(strValue))
						{

							// Empty values are stored as empty strings, so adMap.get returns ""
							// rather than null for keys the server sent.
							adMap.put(strKey, "");

						}

						else
						{

							adMap.put(strKey, strValue);

						}

					}

					setAd();

				}

				if(key.equalsIgnoreCase("next"))
				{

					nextDataUrl = mainJson.optString(key);

				}

				// loadMore is only updated after this loop, so this check sees the value left by
				// the previous call: deletions are applied only when the previous page did not
				// enable paging.
				if(!loadMore && key.equalsIgnoreCase("deleted"))
				{

					if(mDeleteSet != null)
					{

						mDeleteSet.clear();

					}

					JSONArray deletedArray  = mainJson.getJSONArray(key);

					for(int i = 0; i < deletedArray.length(); i++)

					{

						String id = deletedArray.optString(i);

						mDeleteSet.add(id);

					}

				}

			}



			sizeLimit = outerList.size();

			// Paging stays on only for a page of more than 9 items with a non-empty next URL other
			// than "EOF". For example, 10 items with next "p2" sets loadMore true and resets
			// ptrTriggered, while 9 items turns it off.
			if(sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
			{

				loadMore = true;

				ptrTriggered = false;

			}

			else

			{

				loadMore = false;

			}

			return outerList;

		}

		catch (Exception e)
		{

			e.printStackTrace();

		}

		return null;

	}

	/**
	 * Resets mGalleryImages and mForms, then copies every plain top-level value as a string into
	 * one map, which is returned as a single-element list. Gallery previews and forms are
	 * collected separately and deduplicated, comments and ugc_images go through Gson, and a parse
	 * failure shows the "nodata" error view and returns null.
	 */
	@Override

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String detailJsonData)
	{

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> outerList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		if(mGalleryImages != null)
		{

			mGalleryImages.clear();

		}

		else

		{

			mGalleryImages = new CopyOnWriteArrayList<String>();

		}

		if(mForms != null)
		{

			mForms.clear();

		}

		else

		{

			mForms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		}

		try
		{

			JSONObject mainJson = new JSONObject(detailJsonData);

			Iterator<String> keys = mainJson.keys();

			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();

			while(keys.hasNext())

			{

				String key = keys.next();

				if(key.equalsIgnoreCase("gallerypreview") || key.equalsIgnoreCase("forms") || key.equalsIgnoreCase("comments") || key.equalsIgnoreCase("ugc_images"))
				{

					JSONArray dataArray  = null;

					if(key.equalsIgnoreCase("gallerypreview"))
					{

						dataArray = mainJson.getJSONArray(key);

						for(int i = 0; i < dataArray.length(); i++)
						{

							String strGallery = dataArray.optString(i);

							// avoiding duplication

							if((mGalleryImages != null) && !mGalleryImages.contains(strGallery))
							{

								mGalleryImages.add(strGallery);

							}

						}

					}

					else if(key.equalsIgnoreCase("forms"))
					{

						dataArray = mainJson.getJSONArray(key);

						for(int i = 0; i < dataArray.length(); i++)
						{

							ConcurrentHashMap<String, String> formsMap = null;

							JSONObject anObject = dataArray.getJSONObject(i);

							formsMap = new ConcurrentHashMap<String, String>();

							// Each form entry gets the localized book-now label, so two forms
							// count as duplicates when request_type and request_section match.
							formsMap.put("button_name", getApplicationContext().getResources().getString(R.string.book_now));

							formsMap.put("request_type", anObject.optString("request_type"));

							formsMap.put("request_section", anObject.optString("request_section"));

							// avoiding duplication

							if((mForms != null) && !mForms.contains(formsMap))
							{

								mForms.add(formsMap);

							}

						}

					}

					else if(key.equalsIgnoreCase("comments"))
					{

						// The raw JSON text of the field is passed on, and getComments keeps the
						// previous comments when it parses to null.
						comments = getComments(mainJson.getString("comments"));

					}

					else if(key.equalsIgnoreCase("ugc_images"))
					{

						photo = getUserPhoto(mainJson.getString("ugc_images"));

					}

				}

				else

				{

					dataMap.put(key, mainJson.optString(key));

				}

			}

			outerList.add(dataMap);

			return outerList;

		}

		catch (Exception e)
		{

			e.printStackTrace();

			// A list view takes precedence; the scroll view is used only when no list view exists.
			if(mListView != null)
			{

				// in case activity includes also a listview

				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

			}

			else

			{

				// otherwise fall back to the scrollview

				if(mScrollView != null)
				{

					handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");

				}

			}

		}

		return null;

	}

	/**
	 * Inflates rootId attached to the static mRootLayout and remembers RootScrollId for
	 * setScrollView. Because the view is attached, the returned view is mRootLayout itself, so
	 * later lookups search the whole root. RootScrollId must exist in the inflated layout, or
	 * setting its layout parameters throws.
	 */
	@Override

	public View setContentView(int rootId, int RootScrollId)
	{

		mainScrolId = RootScrollId;

		View rootView = LayoutInflater.from(this).inflate(rootId, mRootLayout, true);

		View mainScroll = rootView.findViewById(mainScrolId);



		if(params != null)

		{

			mainScroll.setLayoutParams(params);

		}

		return rootView;

	}

	/**
	 * Needs detailView to be set and mainScrolId to come from setContentView; if the id resolves
	 * to something other than a ScrollView, the cast fails and is only logged.
	 */
	public void setScrollView()
	{

		if(detailView != null)
		{

			try
			{

				mScrollView = (ScrollView) detailView .findViewById(mainScrolId);

			}

			catch (Exception e)
			{

				e.printStackTrace();

			}

		}

	}

	public void addedToFavToast()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.add_favorites_is_added_message));

	}

	public void existedInFavToast()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.add_favorites_existed_already_message));

	}

	public void addedToCalendarToast()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.std_add_calendar_success_message));

	}

	public void existsInCalendarToast()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_add_calendar_error_exists_message));

	}

	public void errorToAddCalendarToast()
	{

		UXUtils.showSimpleSnackBar(this, getString(R.string.std_error_add_calendar_error_message));

	}

	/**
	 * Maps errorType to the symbolic image of an ErrorView and then shows the view. An unmatched
	 * type still shows the view with its current image, and errorType must be non-null. Unlike the
	 * four-argument overload, this one knows "noevents" but not "notloggedin_in4u", and it does
	 * not hide a list view or touch the dialog.
	 */
	@Override

	public void handleExceptions(final View eView, final ProgressDialog loadingDialog, final String errorType)
	{

		// keep this method in UI Thread for UI state

		runOnUiThread(new Runnable()
		{

			@Override

			public void run()
			{

				if(eView != null)
				{

					if(eView instanceof ErrorView)
					{

						ErrorView evw = (ErrorView) eView;

						if(errorType.equalsIgnoreCase("nodata"))

						{

							evw.setSymbolicImage("nodata");

						}

						else if(errorType.equalsIgnoreCase("nonet"))

						{

							evw.setSymbolicImage("nonet");

						}

						else if(errorType.equalsIgnoreCase("nofavorite"))

						{

							evw.setSymbolicImage("nofavorite");

						}

						else if(errorType.equalsIgnoreCase("notloggedin"))

						{

							evw.setSymbolicImage("notloggedin");

						}

						else if(errorType.equalsIgnoreCase("nolocationdata"))

						{

							evw.setSymbolicImage("nolocationdata");

						}

						else if(errorType.equalsIgnoreCase("noevents"))

						{

							evw.setSymbolicImage("noevents");

						}

						else if(errorType.compareToIgnoreCase("disableduser") == 0)
						{
							evw.setSymbolicImage("disableduser");

						}

					}

					eView.setVisibility(View.VISIBLE);

				}

			}

		});

	}

	/**
	 * Created in onCreate, so listeners can only be added or removed after it. A listener must not
	 * add or remove listeners while being called, because the for-each loop over an ArrayList
	 * would then throw ConcurrentModificationException.
	 */
	private ArrayList<OnResultListener> resultListeners;

	private ArrayList<OnInstanceStateListener> instanceListeners;

	protected ImagePicker imagePicker;

	public void addOnResultListener(OnResultListener listener)
	{

		resultListeners.add(listener);

	}

	public void addOnSaveInstanceStateListener(OnInstanceStateListener listener)
	{

		instanceListeners.add(listener);

	}

	public void removeOnResultListener(OnResultListener listener)
	{

		resultListeners.remove(listener);

	}

	public void removeOnSaveInstanceStateListener(OnInstanceStateListener listener)
	{

		instanceListeners.remove(listener);

	}

	/**
	 * Passes the result to every registered non-null listener in registration order, after the
	 * superclass has handled it.
	 */
	@Override

	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

		if(resultListeners != null)
		{

			for(OnResultListener listener : resultListeners)
			{

				if(listener == null)

					continue;

				listener.onActivityResult(requestCode, resultCode, data);

			}

		}

	}

	/**
	 * Each listener writes into the same outState after the superclass has saved its own state.
	 */
	@Override

	protected void onSaveInstanceState(Bundle outState)
	{

		super.onSaveInstanceState(outState);

		if(instanceListeners != null)
		{

			for(OnInstanceStateListener listener : instanceListeners)
			{

				if(listener == null)

					continue;

				listener.onSaveInstanceState(outState);

			}

		}

	}

	@Override

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{

		super.onRestoreInstanceState(savedInstanceState);

		if(instanceListeners != null)
		{

			for(OnInstanceStateListener listener : instanceListeners)
			{

				if(listener == null)

					continue;

				listener.onRestoreInstanceState(savedInstanceState);

			}

		}

	}

	@Override
	public abstract void onCreateContentView();

	/**
	 * Uploads via ImageUploaderManager. The current time in milliseconds serves as the upload's
	 * name field, and the session token of the authentication service is attached, so a session
	 * must exist before this is called. The picker is bound to this activity before the upload
	 * starts.
	 */
	public void takePhoto(String mode, String extension, ImagePicker imagePicker, OnUploadListener caller)
	{

		ImageUploader imageUploader = new ImageUploader("https://api.builder.example/v2/storeimage.php", "multipart/form-data", "android", getResources().getString(R.string.user_id), "usergallery", String.valueOf(System.currentTimeMillis()), mode, extension,

				 MIAAuthenticationService.getInstance().session.getToken());

		ImageUploaderManager uploadManager = new ImageUploaderManager(this, imageUploader, imagePicker, caller);

		imagePicker.setActivity(this);

		uploadManager.start();
	}

	/**
	 * Same type-to-image mapping as the three-argument overload, plus "notloggedin_in4u". Once the
	 * error view is shown, listView is hidden so only one of the two is visible; the dialog
	 * argument is not touched.
	 */
	public void handleExceptions(final View listView, final View eView, final Dialog loadingDialog, final String errorType)
	{

		// keep this method in UI Thread for UI state

		runOnUiThread(new Runnable()
		{

			@Override

			public void run()
			{

				if(eView != null)
				{

					if(eView instanceof ErrorView)

					{

						ErrorView evw = (ErrorView) eView;

						if(errorType.equalsIgnoreCase("nodata"))

						{

							evw.setSymbolicImage("nodata");

						}

						else if(errorType.equalsIgnoreCase("nonet"))

						{

							evw.setSymbolicImage("nonet");

						}

						else if(errorType.equalsIgnoreCase("nofavorite"))

						{

							evw.setSymbolicImage("nofavorite");

						}

						else if(errorType.equalsIgnoreCase("notloggedin"))

						{

							evw.setSymbolicImage("notloggedin");

						}

						else if(errorType.equalsIgnoreCase("notloggedin_in4u"))

						{

							evw.setSymbolicImage("notloggedin_in4u");

						}

						else if(errorType.equalsIgnoreCase("nolocationdata"))

						{

							evw.setSymbolicImage("nolocationdata");

						}

                        else if(errorType.compareToIgnoreCase("disableduser") == 0)
                        {

                            evw.setSymbolicImage("disableduser");

                        }

					}

					eView.setVisibility(View.VISIBLE);

					if(listView != null)
					{

						listView.setVisibility(View.GONE);

					}

				}

			}

		});

	}

	/**
	 * Replaces everything inside R.id.content with the layout getResId(0) returns, stretched to
	 * match the parent.
	 */
	protected void inflate()
	{

		RelativeLayout inflatedView = (RelativeLayout) getLayoutInflater().inflate(getResId(0), null);

		inflatedView.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content);

		contentLayout.removeAllViews();

		contentLayout.addView(inflatedView);

	}

	protected void requestTransparentRegion(int value)
	{

		// 0 selects parent_layout; any other value selects the drawer layout.
		ViewGroup layout = value == 0 ? (ViewGroup) findViewById(R.id.parent_layout) :

			(ViewGroup) findViewById(R.id.drawer_layout);

		layout.requestTransparentRegion(layout);

	}

	/**
	 * Returns the same layout whatever value is passed; subclasses can override it to change what
	 * inflate() loads.
	 */
	protected int getResId(int value)
	{

		int resId = 0;

		resId = R.layout.zentetix_custom_view_layout;

		return resId;

	}

	public ImageView ivAlert;

	public LayoutInflater mLayoutInflater;

	public ScrollView mScrollView;

	protected int mainScrolId;

	public ListView mListView;

	public int tintColor, sepColor;

	public ImageView mPic;

	public GoogleMap googleMap;

	public float density;

	public LinearLayout mView;

	public CustomNavButton mBackButton;

	public CustomNavButton mMenuButton;

	public MemCacheableImageView bgContainer;

	public int headerId = R.id.header_container;

	public int tabId = R.id.tabs_container;

	public LinearLayout headerContainer;

	public ImageView logoContainer;

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet;

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet;

	public ErrorView offlineBody;

	public Button tvRetry;

	public TextView tvOfflineMsg;

	public TextView textContainer;

	// Header
	public View header;

	protected ImageView handle;

	protected RelativeLayout adLayout;

	protected boolean hasBookingLabelImage, hasLabelImage;

	protected ClickableLayout addFavouriteBtn, addCalendarBtn,

	shareBtn, webBtn, emailBtn, phoneBtn, phoneBtn3;

	public int mCurrentScrollState;

	protected Typeface webFont;

	/**
	 * Set by parseJSON from the "next" key; "EOF" or empty means there is no further page.
	 */
	public String nextDataUrl = "";

	public boolean genericLoad = false;

	/**
	 * Set by parseJSON after each page; it also decides whether the next response's "deleted" list
	 * is applied.
	 */
	public boolean loadMore = false;

	public boolean ptrTriggered = false;

	public boolean dataIsLoading = false;

	public GPSTracker gps;

	public boolean haveNet;

	public String currency_symbol = "";

	/**
	 * Starts as "USD" and is overwritten by getDefCurrency.
	 */
	public String DEF_CURRENCY = "USD";

	public boolean isNewPrice = false;

	public ProgressDialog loadingDialog;



	public TextView footerDate;

	public ArrayList<HashMap<String, String>> mVideoGallerys = new ArrayList<HashMap<String, String>>();

	/**
	 * Filled by parseDetailJSON without duplicates and read by loadImageGallery.
	 */
	public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<String>();

	public ConcurrentHashMap<String, String> detailMap = new ConcurrentHashMap<String, String>();

	public ConcurrentHashMap<String, String> productMap = new ConcurrentHashMap<String, String>();



	// To hold deleted id's

	public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<String>();

	public double currentLat = 0.0;

	public double currentLng = 0.0;

	/**
	 * Booking forms from the last parseDetailJSON call, each with button_name, request_type and
	 * request_section.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mForms = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	public DynamicTabView dynamicTab;

	public LinearLayout tabIndicatorLayout;

	public View detailView;

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tabSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailSettingsDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	/**
	 * Gray unless onCreate finds a non-empty detail_view_label_color setting.
	 */
	protected int detailViewLabelColor = Color.GRAY;

	/**
	 * Ad settings from the last "adv_settings" block; setAd and onClickShowBanner read adv_srv_url
	 * and banner_pub_id from it.
	 */
	protected HashMap<String, String> adMap = new HashMap<String, String>();

	protected AdManager mManager;

	protected AdView mAdView;

	protected Boolean[] adBools = new Boolean[] { false, false, false };

	public boolean isDataLoading = false;

	/**
	 * Number of entries in the last list parsed by parseJSON; paging needs more than 9.
	 */
	public int sizeLimit;

	/**
	 * Replaced only when getComments parses a non-null result, so older comments survive an empty
	 * or null payload.
	 */
	public UserCommentWrapper comments = new UserCommentWrapper();



	/**
	 * Photos from the last ugc_images field, as returned by getUserPhoto.
	 */
	public UserPhotoModel photo[];

	/**
	 * Runs on the UI thread. If the layout has an ad container, it is shown, an AdManager is built
	 * from adMap (the values may be null when keys are missing) and a banner is attached; without
	 * a container, or on an IllegalArgumentException, the ad area is hidden.
	 */
	public void setAd()
	{

		runOnUiThread(new Runnable()
		{

			@Override

			public void run()
			{

				try
				{

					adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);

					if(adLayout != null)
					{

						adLayout.setVisibility(View.VISIBLE);

						if(adMap != null)
						{

							mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true);

						}

						onClickShowBanner(mRootLayout);

					}

					else
					{

						hideAd();

					}

				}

				catch (IllegalArgumentException e)
				{

					hideAd();

				}

			}

		});

	}

	/**
	 * Removes any existing banner first so the container never holds two AdViews. A new one is
	 * built only when view is non-null and its R.id.id tag is empty. A non-String tag throws on
	 * the cast, and any exception hides the ad.
	 */
	public void onClickShowBanner(View view)
	{

		try
		{

			if(mAdView != null)
			{

				removeBanner();

			}

			if(view != null && Utils.isEmpty((String) view.getTag(R.id.id)))
			{

				mAdView = new AdView(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true, true);

			}

			if(mAdView != null)
			{

				mAdView.setAdListener(this);

			}

			if(adLayout != null && mAdView != null)
			{

				adLayout.addView(mAdView);

			}

		}

		catch (Exception e)
		{

			hideAd();

		}

	}

	/**
	 * mAdView is cleared only when the container is known; otherwise the old reference is kept.
	 */
	private void removeBanner()
	{

		if(mAdView != null && adLayout != null)
		{

			adLayout.removeView(mAdView);

			mAdView = null;

		}

	}

	/**
	 * Uses the cached container when present and otherwise looks it up, so it also works before
	 * setAd has run.
	 */
	public void hideAd()
	{

		if(adLayout != null)
		{

			adLayout.setVisibility(View.GONE);

			return;

		}

		View adContent = findViewById(R.id.adsdkContent);

		if(adContent != null)
		{

			adContent.setVisibility(View.GONE);

		}

	}

	/**
	 * Does nothing until setAd has created mManager.
	 */
	public void onClickShowVideoInterstitial(View view)
	{

		if(mManager != null && view != null)
		{

			mManager.requestAd();

		}

	}

	/**
	 * Slot 0 means an ad server is set, slot 1 a banner id and slot 2 an interstitial id. Both
	 * adv_srv_url and banner_pub_id keys are required for any slot to be true. {adv_srv_url:"s",
	 * banner_pub_id:""} gives [true, false, false]; without the banner_pub_id key all three stay
	 * false even if an interstitial id exists.
	 */
	public Boolean[] getAdBooleans(HashMap<String, String> adSettings)
	{

		// as default you've no ad

		Boolean[] outBools = new Boolean[3];

		outBools[0] = false;

		outBools[1] = false;

		outBools[2] = false;

		if(adSettings != null && adSettings.size() >= 2)
		{

			if((adSettings.containsKey("adv_srv_url") && adSettings.containsKey("banner_pub_id"))
					&& Utils.isNotEmpty(adSettings.get("adv_srv_url")))
			{

				// ad server is set

				outBools[0] = true;

				if(Utils.isNotEmpty(adSettings.get("banner_pub_id")))
				{

					outBools[1] = true;

				}

				if(adSettings.containsKey("interstitial_pub_id") && Utils.isNotEmpty(adSettings.get("interstitial_pub_id")))
				{

					outBools[2] = true;

				}

			}

		}

		return outBools;

	}

	/**
	 * Runs only when the offline view exists and is hidden. It pins the ad container to the bottom
	 * center and lays out the given scroll view above it. scrollLayoutId must name a ScrollView in
	 * this layout.
	 */
	public void adjustBanner(int scrollLayoutId)
	{

		if(offlineBody != null && offlineBody.getVisibility() != View.VISIBLE)
		{

			adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);

			adLayout.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams adLayoutParams = (new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			adLayout.setLayoutParams(adLayoutParams);

			mScrollView = (ScrollView) findViewById(scrollLayoutId);

			RelativeLayout.LayoutParams scrollViewParams = (new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			scrollViewParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

			mScrollView.setLayoutParams(scrollViewParams);

		}

	}

	/**
	 * Finishes each non-null activity in the holder list; the list itself is not cleared here.
	 */
	protected void finishPopups()
	{

		if(ActivitiesHolder.iPops != null && ActivitiesHolder.iPops.size() > 0)
		{

			for(Activity activity : ActivitiesHolder.iPops)
			{

				if(activity != null)
				{

					activity.finish();

				}

			}

		}
	}

	/**
	 * Same as finishPopups, but for ActivitiesHolder.iActivities.
	 */
	protected void finishBookingViewPagers()
	{

		if(ActivitiesHolder.iActivities != null && ActivitiesHolder.iActivities.size() > 0)
		{

			for(Activity activity : ActivitiesHolder.iActivities)
			{

				if(activity != null)
				{

					activity.finish();

				}

			}

		}
	}

	/**
	 * Gson syntax errors are not caught here and reach the caller; a JSON null result leaves the
	 * previous comments in place and returns them.
	 */
	public UserCommentWrapper getComments(String jsonComments)
	{

		Gson gson = new Gson();

		UserCommentWrapper result = gson.fromJson(jsonComments, UserCommentWrapper.class);

		if(result != null)

		{

			comments = result;

		}

		return comments;

	}

	public HashMap<String, Object> getRatings(String jsonRatings)
	{

		// Unchecked cast of whatever the parser returns for HashMap.class.
		return (HashMap<String, Object>) JSONParser.getInstance().parse(jsonRatings, HashMap.class);

	}

	public HashMap<String, Object> getFeeds(String json)
	{

		return (HashMap<String, Object>) JSONParser.getInstance().parse(json, HashMap.class);

	}

	/**
	 * Parse errors are logged and an empty array is returned; JSON null input makes Gson return
	 * null, which is passed on.
	 */
	public UserPhotoModel[] getUserPhoto(String jsonComments)
	{

		UserPhotoModel result[] = new UserPhotoModel[0];

		Gson gson = new Gson();

		try

		{

			result = gson.fromJson(jsonComments, UserPhotoModel[].class);

		}

		catch (JsonSyntaxException e)

		{

			e.printStackTrace();

		}

		catch (Exception e)

		{

			e.printStackTrace();

		}

		return result;

	}



	/* utility */

	public String getIn4UToken(Context context)
	{

		// Returns the stored preference "auth_success"; the context argument plays no part.
		return mAppPreference.getString("auth_success");

	}

	/**
	 * The OK button dismisses the dialog and then finishes getActivity(), which is the
	 * last-created activity rather than necessarily the one passed in. A missing string resource
	 * is caught and logged.
	 */
	public void showOpenGLDialogAndBack(final Context context)
	{

		if(context != null)

		{

			try
			{

				AlertDialog.Builder dialog = new AlertDialog.Builder(context);

				dialog.setTitle(R.string.opengl_title);

				dialog.setMessage(R.string.opengl_message);

				dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()

				{

					@Override

					public void onClick(DialogInterface dialog, int which)

					{

						dialog.dismiss();

						if(getActivity() != null)

						{

							getActivity().finish();

						}

					}

				});

				dialog.show();

			}

			catch (Resources.NotFoundException e)

			{

				e.printStackTrace();

			}

		}

	}

	/**
	 * The device's currency code wins; otherwise the default_currency setting is used, with "USD"
	 * as the fallback inside that branch only. When neither is present the previous DEF_CURRENCY
	 * is kept. It also refreshes currency_symbol, and a null app_settings throws when the device
	 * code is empty.
	 */
	public String getDefCurrency()
	{

		String securCode = Utils.getCurrencyCode(this);

		currency_symbol = Utils.getCurrencySymbol(this);

		if(Utils.isNotEmpty(securCode))
		{

			DEF_CURRENCY = securCode;

		}

		else if(IPConstants.app_settings.containsKey("default_currency"))

		{

			if(Utils.isNotEmpty(IPConstants.getKeySafely("default_currency")))
			{

				DEF_CURRENCY = IPConstants.getKeySafely("default_currency");

			}

			if(TextUtils.isEmpty(DEF_CURRENCY))
			{

				DEF_CURRENCY = "USD";

			}

		}

		return DEF_CURRENCY;

	}

	public boolean hasInForYouLogin()
	{

		return InforYouLoginHelper.hasInForYouLogin();

	}

	/**
	 * Stops and drops the GPS tracker on every pause; onResume creates a fresh one.
	 */
	@Override

	protected void onPause()
	{

		super.onPause();

		visible = false;

		if(gps != null)

		{

			gps.stopUsingGPS();

			gps.stopSelf();

			gps = null;

		}

	}

	/**
	 * The settings check comes first and may start the splash screen before the menu is refreshed.
	 */
	@Override

	protected void onResume()
	{
		super.onResume();

		checkSettingsStatus();

		visible = true;

		updateLeftMenuUI();

		if(gps == null && mContext != null)

		{

			gps = new GPSTracker(mContext);

		}

	}

	/**
	 * When the menu view already exists, setLeftMenu restyles the login views too, so they can be
	 * styled twice per call.
	 */
	public void updateLeftMenuUI()
	{

		Logger.onChannel(Channel.DEBUG, "% setting left menu from updateLeftMenuUI()");

		setLeftMenu();

		if(menuContainer != null)
		{

			menuContainer.styleLoginViews();

		}

	}

	/**
	 * Starts the splash screen when app settings are missing or empty. The class-name check keeps
	 * the splash screen itself from starting itself again on every resume.
	 */
	private void checkSettingsStatus()
	{

		if((IPConstants.app_settings == null || IPConstants.app_settings.size() == 0) && (getClass().getSimpleName().compareToIgnoreCase("AppSplashActivity") != 0))
		{

			Intent intent = new Intent(this, AppSplashActivity.class);

			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);

		}

	}

	/**
	 * Always returns false, whatever state the drawer is in.
	 */
	public boolean collaspeSlidingMenu()
	{

		menu_drawer.closeDrawer(3);

		return false;

	}

	public void expandSlidingMenu()
	{

		menu_drawer.openDrawer(3);

	}

	public boolean visible = false;

	public boolean isVisible()
	{

		return visible;

	}

	@Override

	public void setVisible(boolean visible)
	{

		this.visible = visible;

	}

	/**
	 * Groups rows by the value under key, deduplicated through workMap and ordered by
	 * ManipulateDataSets.sortMap "byValue". Each row whose value equals a title ignoring case
	 * becomes a SectionListItem with title_key, icon_key and android_controller. Values "B", "A",
	 * "b" give titles A, B, b; titles B and b each match both B rows, so five items result. Every
	 * row must have a non-null value under key.
	 */
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> settings, String key)
	{

		CopyOnWriteArrayList<SectionListItem> settingsIstance = new CopyOnWriteArrayList<SectionListItem>();

		HashMap<String, String> workMap = new HashMap<String, String>();

		for(ConcurrentHashMap<String, String> listItem : settings)
		{

			workMap.put(listItem.get(key), listItem.get(key));

		}

		for(Map.Entry<String, String> entry : ManipulateDataSets.sortMap(workMap, "byValue").entrySet())
		{

			String title = entry.getKey();

			for(Map<String, String> targetItem : settings)

			{

				if(targetItem.get(key).equalsIgnoreCase(title))
				{

					Map<String, String> newMap = new HashMap<String, String>();

					newMap.put("title_key", targetItem.get("title_key"));

					newMap.put("icon_key", targetItem.get("icon_key"));

					newMap.put("android_controller", targetItem.get("android_controller"));

					Logger.onChannel(Channel.DEBUG, "### BaseAppActivity : " + targetItem.get("title_key") +

							", " + targetItem.get("icon_key") + ", " + targetItem.get("android_controller") + " added to newmap.");

					settingsIstance.add(new SectionListItem(newMap, title));

				}

			}

		}

		return settingsIstance;

	}



	/* UI events */

	public View.OnClickListener backListener = new View.OnClickListener()

	{

		// Shared click listener that goes through onBackPressed, so panel and drawer handling
		// apply to any button it is attached to.
		@Override

		public void onClick(View v)

		{

			onBackPressed();

		}

	};

	@Override
	public void onBackPressed()
	{
	    // Close sharePanel if open
	    if (sharePanel != null && sharePanel.isOpened()) {
	        sharePanel.close();
	        return;
	    }
	    // Close cartPanel if open
	    if (cartPanel != null && cartPanel.isOpened()) {
	        cartPanel.close();
	        return;
	    }
	    // If any panel is in a transitional state, consume the event
	    if ((sharePanel != null && !sharePanel.isClosed()) ||
	        (cartPanel != null && !cartPanel.isClosed())) {
	        return;
	    }
	    // Reached only when both panels are absent or fully closed.
	    onBackButton();
	}

	/* LEFT-MENU SPECIFIC PART */

	private MIABaseMenuSlidingContainer menuContainer = null;

	private Handler handler;

	private Runnable runnable;

	/**
	 * Safe to call repeatedly. The drawer is looked up until it is found and gets the listener
	 * only on that first find, so the listener is never added twice. The menu view is built once;
	 * without menu navigation, or inside a child container, the drawer is locked closed instead.
	 */
	public void setLeftMenu() {

		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}

		if (menu_drawer == null) {
			try {
				menu_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

				if (menu_drawer != null) {
					menu_drawer.addDrawerListener(drawerListener);

					// Returning false leaves every touch to the drawer's normal handling.
					menu_drawer.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (menu_drawer != null) {
			if (leftDrawerContainer == null)
				leftDrawerContainer = (LinearLayout) findViewById(R.id.left_drawer);

			if (leftDrawerContainer != null) {
				// Insets are applied on every call, not only when the container is first found.
				WindowInsetsHelper.applyTopInsetPaddingWithStatusBarBackground(leftDrawerContainer, this, "BaseAppActivity-SideMenu");
			}

			if (menuView == null) {
				if (NavigationHelper.isMenuNavigation()) {
					if (!NavigationHelper.isChildContainer(BaseAppActivity.activity)) {
						Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
						// leftDrawerContainer must exist here, since it is cleared before the menu
						// is added.
						leftDrawerContainer.removeAllViews();
						menuView = getMenuView();
						leftDrawerContainer.addView(menuView);
					} else {
						Logger.onChannel(Channel.DEBUG, "% locking menu view !");
						menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				} else {
					Logger.onChannel(Channel.DEBUG, "% locking menu view !");
					menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			} else {
				if (menuContainer != null) {
					Logger.onChannel(Channel.DEBUG, "% styling menu login views");
					menuContainer.styleLoginViews();
				}
			}
		}
	}

	DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerStateChanged(int arg0) {
		}

		@Override
		public void onDrawerSlide(View v, float arg1) {
		}

		@Override
		public void onDrawerOpened(View v) {
			// The menu is built lazily when the drawer opens with an empty container, such as when
			// setLeftMenu ran before the layout had a drawer.
			if (leftDrawerContainer.getChildAt(0) == null) {
				if (menuView != null) {
					if (menuContainer != null) {
						Logger.onChannel(Channel.DEBUG, "% styling menu login views");
						menuContainer.styleLoginViews();
					}
				} else {
					if (NavigationHelper.isMenuNavigation()) {
						if (!NavigationHelper.isChildContainer(BaseAppActivity.activity)) {
							Logger.onChannel(Channel.DEBUG, "% adding menu view ...");
							leftDrawerContainer.removeAllViews();
							menuView = getMenuView();
							leftDrawerContainer.addView(menuView);
						} else {
							Logger.onChannel(Channel.DEBUG, "% locking menu view !");
							menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
						}
					} else {
						Logger.onChannel(Channel.DEBUG, "% locking menu view !");
						menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				}
			}

			// Hides the soft keyboard whenever the drawer opens over a focused view.
			View v1 = getCurrentFocus();

			if (v1 != null) {
				if (inputManager == null) {
					inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				}

				inputManager.hideSoftInputFromWindow(v1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		@Override
		public void onDrawerClosed(View v) {
			// Pending menu navigation starts only after the drawer has fully closed.
			onMenuClosed();
		}
	};

	// Cached menu configuration and state
	private String instance_id = "";

	private JSONObject configuration;

	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;

	private View menuView;

	protected DrawerLayout menu_drawer;

	/**
	 * Pending selection stored by onSectionSelected and cleared by onMenuClosed.
	 */
	private String instanceIdForSideMenu = null;

	private String activity_name = null;

	private int position = -1;

	private Intent intent = null;

	private LinearLayout leftDrawerContainer;

	private InputMethodManager inputManager;

	/**
	 * Reads the instance id and configuration from the intent, loads the controllers and restores
	 * the saved position from "menu_last_pos". The menu container is created once and reused, but
	 * createView is called again on each use.
	 */
	private View getMenuView() 
	{
		instance_id = ConfigurationUtils.getInstanceId(getIntent());

		configuration = ConfigurationUtils.getConfiguration(getIntent(), getContext());

		controllers = NavigationFactory.getInstance().getControllers(this);

		int lastPosition = AppPreference.getInstance(activity).getInt("menu_last_pos");

		if (menuContainer == null) 
		{
			menuContainer = MIAMenuContainerFactory.getContent(controllers, this, this, lastPosition);
		}

		return menuContainer.createView();

	}

	/**
	 * Only records the target and persists a non-negative position; navigation happens in
	 * onMenuClosed once the drawer has closed.
	 */
	@Override
	public void onSectionSelected(String instanceId, String activityName, int position, Intent newIntent)
	{
		instanceIdForSideMenu = instanceId;
		this.activity_name = activityName;
		this.position = position;
		this.intent = newIntent;
		if(position >= 0)
		{
			AppPreference.getInstance(activity).putInt("menu_last_pos", position);
		}
		onCloseMenu();
	}


	@Override

	public void onCloseMenu()
	{
		menu_drawer.closeDrawer(3);

	}

	/**
	 * Does nothing when no selection is pending. For an activity name of "cc_instance_id" it
	 * starts the instance's intent as a child. Otherwise it starts the stored intent, or the login
	 * screen when the UI service says login is needed. The login intent carries the locked
	 * position, instance and activity as extras and is marked not-child.
	 */
	@Override
	public void onMenuClosed()
	{
		if(instanceIdForSideMenu!= null && activity_name!= null && activity_name.equalsIgnoreCase("cc_instance_id"))
		{
			Intent instanceIntent = NavigationFactory.getInstance().getIntentByInstance(this, instanceIdForSideMenu);
			Utils.copyBundleValue("isChild", true, instanceIntent);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, instanceIntent);
			// This path clears the instance and name but leaves the stored intent and position as
			// they were.
			instanceIdForSideMenu = null;
			instance_id = null;
			activity_name = null;
		}
		else
		{
			if(activity_name != null && intent != null)
			{
				if (!NavigationHelper.isChildContainer(intent))
					intent.addFlags(0x40000000);

				// If no login intent is available, nothing starts, but the pending selection below
				// is still cleared.
				if(uiservice.isLoginNeeded(intent))
				{
					Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(getApplicationContext());
					if (loginIntent != null)
					{
					if (!NavigationHelper.isChildContainer(intent))
						loginIntent.addFlags(0x40000000);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Utils.copyBundleValue("login_locked_index", position, loginIntent);
					Utils.copyBundleValue("login_locked_instance", instance_id, loginIntent);
					Utils.copyBundleValue("login_locked_activity", activity_name, loginIntent);
					Utils.removeBundleValue(loginIntent, "isChild");
					Utils.copyBundleValue("isNotChild", true, loginIntent);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, loginIntent);
					}
				}
				else
				{
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
				}
				activity_name = null;
				position = -1;
				intent = null;
			}
		}
	}

	/**
	 * Returns early when the intent carries backDisabled, except on the two registration screens.
	 * Otherwise it closes an open drawer first, then pops the fragment back stack, and finishes
	 * only when the back stack is empty. fragmentManager is set by setLeftMenu during onCreate.
	 */
	private void onBackButton()
	{
		if(Utils.hasBundleValue(getIntent(), "backDisabled") && !(this instanceof FacebookRegistrationActivity) && !(this instanceof RegistrationViewActivity))
			return;

		new ObjectStore(this);
		// Finishes the activity under the login screen only when the extra's string value is
		// "true", ignoring case.
		if(Utils.hasBundleValue(getIntent(), "closePreviousActivityOnBackPressed") && Utils.getBundleValue(getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true"))
		{
			if(UIService.getActivityUnderLogin()!= null)
				UIService.getActivityUnderLogin().finish();
		}

		if(menu_drawer != null && menu_drawer.isDrawerOpen(3))
		{
			menu_drawer.closeDrawer(3);
		}
		else
		{
			if(fragmentManager.getBackStackEntryCount() == 0)
			{
				finish();
			} else
			{
				fragmentManager.popBackStackImmediate();
			}
		}
	}

	/**
	 * Temporary overrides read by showProgressDialog and reset right after it returns.
	 */
	private String titleToUse = null;
	private String messageToUse = null;
	/**
	 * True from a showProgressDialog call until hideProgressDialog; while it is true, further show
	 * calls do nothing.
	 */
	private boolean firstTimeCalled = false;

	/**
	 * If a dialog is already up, the title and message are ignored. Because both are cleared
	 * afterwards, a later plain call shows no title and the default loading message.
	 */
	public void showProgressDialogWithArgs(String title, String message)
	{
		titleToUse = title;
		messageToUse = message;
		showProgressDialog();
		titleToUse = null;
		messageToUse = null;
	}

	/**
	 * The dialog is created once and reused, and its title is set on every show, so a null title
	 * clears the old one. When the activity is finishing, nothing is shown, but the flag is still
	 * set and the auto-hide is still scheduled; that timer's hide call then resets the flag.
	 */
	public void showProgressDialog()
	{
		if((firstTimeCalled) == false)
		{
			firstTimeCalled = true;
			try
			{
				if(!isFinishing())
				{
					if(loadingDialog == null)
					{
						loadingDialog = new ProgressDialog(BaseAppActivity.this, R.style.MaterialDialog);
						loadingDialog.setCancelable(false);
						loadingDialog.setCanceledOnTouchOutside(false);
						loadingDialog.setIndeterminate(true);
						loadingDialog.setOwnerActivity(this);
					}

					loadingDialog.setTitle(titleToUse);

					if(messageToUse != null)
						loadingDialog.setMessage(messageToUse);
					else
						loadingDialog.setMessage(getString(R.string.loading));

					loadingDialog.show();
				}

			}
			catch(Throwable wtf)
			{
				// After a failure the dialog is dropped so the next show builds a new one.
				loadingDialog = null;
			}

			try
			{
				if(handler == null)
				{
					handler = new Handler(Looper.getMainLooper());
				}

				if(runnable == null)
				{
					runnable = new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
						}
					};
				}

				// auto-hide after 10 seconds
				handler.postDelayed(runnable, 10000);
			}
			catch(Throwable wtf)
			{
				handler = null;
				runnable = null;
			}
		}
	}

	/**
	 * Resets the flag first, so the next show works even if dismissing fails. Removing the pending
	 * auto-hide keeps an old timer from closing a later dialog. If the dialog was never shown,
	 * handler is null and that failure is only logged.
	 */
	public void hideProgressDialog()
	{
		firstTimeCalled = false;

		try
		{
			if(!isFinishing())
			{
				if(loadingDialog == null)
					return;

				loadingDialog.dismiss();
			}
		} catch (Throwable wtf)
		{
			wtf.printStackTrace();
			loadingDialog = null;
		}

		try
		{
			handler.removeCallbacks(runnable);
		} catch (Throwable wtf)
		{
			wtf.printStackTrace();
		}
	}

	@Override
	public void Log(String msg) {
	}

	@Override
	public void adClicked() {
	}

	@Override
	public void adClosed(Ad arg0, boolean completed) {
	}

	/**
	 * An interstitial is shown only when the manager reports a loaded ad.
	 */
	@Override
	public void adLoadSucceeded(Ad ad) {
		if(mManager!= null && mManager.isAdLoaded()){
			mManager.showAd();
		}
	}

	@Override
	public void adShown(Ad arg0, boolean succeeded) {
	}

	/**
	 * With no ad available, the ad area is hidden rather than left empty.
	 */
	@Override
	public void noAdFound() {
		hideAd();
	}

}
