/*
 * Shows the app's home dashboard of sections and opens the section the user picks. It can lay them
 * out as a paged view, a single grid, or one grid per category, depending on navigation settings.
 * onCreate builds the layout and reads the startup controller and any push payload from the launch
 * intent, then asks for push permission. Once that permission is granted, it logs a daily-access
 * loyalty call and opens the pushed section. A tile tap builds that section's intent, requests its
 * permissions through PermissionManager, and starts it. Push screens can only be shown through the
 * bound UI service, so pushDetailParams and show_at_startup_instance_id carry pending work between
 * onCreate, onServiceConnected and the permission callback.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.push.MIAPushNotificationProvider;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class DashBoardActivity extends ZenteTixListActivity implements
		PackageComponents, ISectionedList, IPush, ServiceConnection{

	/**
	 * Set in onCreate and cleared in onDestroy; getDashBoardActivity returns it, and
	 * onClickStartActivity passes it to ClassUtils.getController.
	 */
	private static DashBoardActivity dashActivity;
	private DashBoardGridViewAdapter mDashBoardGridViewAdapter;
	/**
	 * Push payload decoded from the launch intent's "pushDetailParams" extra; key "c" holds the
	 * section name and "id" the section id. While non-null, a push screen still has to be shown
	 * and tile taps copy it into the started intent; launchPushNotificationActivity resets it to
	 * null.
	 */
	private HashMap<String, String> pushDetailParams;
	/**
	 * Lets onResume tell a return from onPause apart from the first resume after onCreate, so
	 * pending pushes are shown only on a return.
	 */
	private boolean paused = false;
	private DashBoardPagerAdapter dashBoardPagerAdapter;
	/**
	 * A field rather than a local because the permission callback in onClickStartActivity reads it
	 * after that method has returned.
	 */
	private Intent controller;

	private ScrollView mScrollView;

	private MIAPushNotificationProvider pushNotificationProvider;

	/**
	 * Filled in onCreateContentView from the configured controllers; startFirstActivity sets it
	 * back to null only after it has launched that controller.
	 */
	private String show_at_startup_instance_id = null;

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder serviceBinder){
		// Only UIService's local binder is accepted; any other binder is ignored. Once the service
		// is stored, work that was waiting for it runs: first a pending push, then the startup
		// controller.
		if (serviceBinder instanceof UIService.LocalUIServiceBinder) {
			uiservice = ((UIService.LocalUIServiceBinder) serviceBinder).getService();
			uiServiceBound = true;
			if (pushDetailParams != null){
				launchPushNotificationActivity();
			}
			// Still non-null here only if the launch attempted in onCreate did not complete, so it
			// is tried again now that the service is available.
			if (show_at_startup_instance_id != null){
				startFirstActivity();
			}

		}
	}

	public boolean isUiServiceBound() {
			return uiServiceBound;
		}

	public UIService getUiService() {
		return uiservice;
	}

	/**
	 * Requires a bound uiservice and a non-null pushDetailParams. It queues the push under its
	 * section name ("c"), shows the queue, and then clears the payload so later callers skip it.
	 */
	private void launchPushNotificationActivity() {
		Logger.onChannel(Channel.DEBUG, "# SERVICE IS ALREADY BOUND IN TABBAR ! LAUNCHING PUSH CONTROLLER.");
		UIService.addPushToStack(this, pushDetailParams.get("c"), pushDetailParams);
		uiservice.showPushFromStack();
		pushDetailParams = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped on the first resume after onCreate because paused starts false. After a pause,
		// it shows any pushes queued in the meantime.
		if(paused){
			paused = false;
			uiservice.showPushFromStack();
		}
		Utils.removeStoredData(getActivity());
	}

	@Override
	public void resetParams() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Reset before anything reads them; onCreateContentView then fills pushDetailParams and
		// show_at_startup_instance_id from the intent and settings.
		paused = false;
		pushDetailParams = null;
		show_at_startup_instance_id = null;

		dashActivity = this;

		// Must exist before onCreateContentView, which registers its callback and checks
		// permissions.
		pushNotificationProvider = new MIAPushNotificationProvider(this, null);

		headerContainer.setVisibility(View.GONE);
		hideProgressDialog();
		disableNavbar();

		setDashBoardBg();

		// The content view must be set before the findViewById calls here and in setGrid.
		setContentView(R.layout.main_tab_tools, R.id.gvTools);

		gps = new GPSTracker(getActivity());

		// Stores the current app version code under "dbversion" on each creation.
		mAppPreference.putInt("dbversion", Utils.getVersionCode(mContext));

		mScrollView = (ScrollView)findViewById(R.id.gvScrollTools);

		// Runs before startFirstActivity because it sets show_at_startup_instance_id, which that
		// launch reads.
		onCreateContentView();

		startFirstActivity();
	}

	@Override
	public void onCreateContentView() {
		// The SettingsManager singleton is created on demand because getAllControllers here and
		// getControllerByNameFromDB later depend on it.
		if(SettingsManager.getInstance() == null) {
			SettingsManager.createInstance(mContext);
		}

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = NavigationFactory.getInstance().getControllers(this);

		show_at_startup_instance_id = ConfigurationUtils.getStartUpControllerInstanceId(this, SettingsManager.getInstance().getAllControllers());

		String sectionName = null;
		String sectionId = null;

		// Only a push launch carries this extra. The decoded map drives the later navigation and
		// the extras of the opened section.
		if (Utils.hasBundleValue(getIntent(), "pushDetailParams")){

			pushDetailParams = (HashMap<String, String>) JSONParser.getInstance().parse(
					Utils.getBundleValue(getIntent(), "pushDetailParams").toString(),
					HashMap.class);

			sectionName = pushDetailParams.get("c");
			sectionId = pushDetailParams.get("id");
			// The index is only used in the log line below.
			int controllerIndexInArray = Utils.getControllerIndexInArray(controllers, sectionName);
			Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: I'M TRYING TO SHOW A NOTIFICATION " +
					": sectionName : " + sectionName + ", sectionId : " + sectionId + ", curTabIndex : " + controllerIndexInArray);
		}

		setGrid(controllers);

		// Final copies so the anonymous callback can read the section name and id.
		final String sectionName2 = sectionName;
		final String sectionId2 = sectionId;

		// Runs once the push permission request has been answered
		pushNotificationProvider.setOnAfterRequestCallback(new MIAPushNotificationProvider.OnAfterRequest() {
			@Override
			public void onRequested() {
				LoyaltyManager.loyaltyCall(DashBoardActivity.this, null, LoyaltyManager.CallType.DAILY_ACCESS);

				if (getActivity() != null) {
					if (sectionName2!=null && sectionId2!=null){
						onClickStartActivity(sectionName2);
					}
				}
			};
		});

		// checkPermissions may ask the user, so the callback covers a later answer.
		pushNotificationProvider.checkPermissions(this);

		// If permission is already granted, the same loyalty call and push navigation also run
		// here directly.
		if (pushNotificationProvider.permissionsHasGranted()){
			LoyaltyManager.loyaltyCall(DashBoardActivity.this, null, LoyaltyManager.CallType.DAILY_ACCESS);

			if (getActivity() != null) {
				if (sectionName!=null && sectionId!=null){
					onClickStartActivity(sectionName);
				}
			}
		}
	}

	/**
	 * Chooses one of three layouts: the pager when paginated, otherwise a single grid, or one grid
	 * per category when grouped. The views of the unused layouts are hidden.
	 */
	private void setGrid(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers) {
		GridView mGridView = (GridView) findViewById(R.id.gvTool);
		RelativeLayout pagerLayout = (RelativeLayout)findViewById(R.id.pager_dashboard_layout);
		if(NavigationHelper.isPaginatedDashBoard()) {
			pagerLayout.setVisibility(View.VISIBLE);

			mGridView.setVisibility(View.GONE);
			if(mScrollView != null) {
				mScrollView.setVisibility(View.GONE);
			}

			((RelativeLayout)findViewById(R.id.pager_layout)).setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_pager_view_bg_color")));

			HackyViewPager pager = (HackyViewPager)findViewById(R.id.dash_board_pager);
			dashBoardPagerAdapter = new DashBoardPagerAdapter(this, mContext, controllers, getRowLayout());
			pager.setAdapter(dashBoardPagerAdapter);
			CirclePageIndicator pagerIndicator = (CirclePageIndicator)findViewById(R.id.dashboard_indicator);
			pagerIndicator.setViewPager(pager);
			// Defaults to 4 and is replaced by the setting when it parses as a float; an
			// unparsable value is printed and the default kept. For example, "6" at density 2.0
			// gives a radius of 12 px.
			float circleRadius = 4.0f;
			if(IPConstants.app_settings.containsKey("dashboard_indicator_circle_radius")) {
				String circleRadiusData = IPConstants.getKeySafely("dashboard_indicator_circle_radius");
				if(StringUtils.isNotEmpty(circleRadiusData))
					try {
						circleRadius = Float.valueOf(circleRadiusData);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
			}
			pagerIndicator.setRadius(circleRadius*density);
			// Unlike the radius, the stroke width is used as given, without scaling by density.
			float circleStrokeWidth = 1;
			if(IPConstants.app_settings.containsKey("dashboard_indicator_stroke_width")) {
				String circleStrokeWidthStr = IPConstants.getKeySafely("dashboard_indicator_stroke_width");
				if(StringUtils.isNotEmpty(circleStrokeWidthStr))
					try {
						circleStrokeWidth = Float.valueOf(circleStrokeWidthStr);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
			}
			pagerIndicator.setStrokeWidth(circleStrokeWidth);
			pagerIndicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_bg_color")));
			pagerIndicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_page_color")));
			pagerIndicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_fill_color")));
			pagerIndicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("dashboard_indicator_stroke_color")));
			// With one page or none, the indicator is hidden.
			if(dashBoardPagerAdapter.getCount() <= 1)
				pagerIndicator.setVisibility(View.GONE);
		} else {
			// Flat layout: a single grid backed by all controllers.
			if(!NavigationHelper.isGrouped()){
				mGridView.setVisibility(View.VISIBLE);

				if(mScrollView != null) {
					mScrollView.setVisibility(View.GONE);
				}

				// Turns off fading edges, the scrolling cache, the cache colour hint and scroll
				// bars on the grid.
				mGridView.setFadingEdgeLength(0);
				mGridView.setScrollingCacheEnabled(false);
				mGridView.setCacheColorHint(0);
				mGridView.setVerticalScrollBarEnabled(false);
				mGridView.setHorizontalScrollBarEnabled(false);

				mDashBoardGridViewAdapter = new DashBoardGridViewAdapter(getActivity(), getRowLayout(), controllers);
				mGridView.setAdapter(mDashBoardGridViewAdapter);

				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View target, int position,
							long id) {
						// The adapter stores the section's instance_id as tag R.id.uniqueid. Items
						// without a tag, or with an empty one, do nothing.
						String sectionName = (String) target.getTag(R.id.uniqueid);

						if(StringUtils.isNotEmpty(sectionName)) {
							onClickStartActivity(sectionName);
						}
					}
				});
			} else {
				// Grouped layout: the shared grid is hidden and the scroll view shows the
				// per-category grids that populateGridView builds.
				mGridView.setVisibility(View.GONE);

				if(mScrollView != null) {
					mScrollView.setVisibility(View.VISIBLE);
				}

				populateGridView(controllers);
			}
		}
	}

	public void setDashBoardBg(){
		// The background is loaded only when the setting exists and the background container is
		// present.
		if(IPConstants.app_settings.containsKey("app_std_dashboard_bg") && bgContainer != null)
			bgContainer.loadImage(IPConstants.getKeySafely("app_std_dashboard_bg"), true, null);
	}

	private void startFirstActivity() {
		// A launch whose "isPushOpened" extra equals "YES" in any case skips the startup
		// controller and leaves the id set. Otherwise the id is resolved to an intent, marked as
		// started from the dashboard, and launched once its permissions are requested.
		if( (Utils.hasBundleValue(getIntent(), "isPushOpened")&&(Utils.getBundleValue(getIntent(), "isPushOpened") != null)) && ((Utils.getBundleValue(getIntent(), "isPushOpened").toString().equalsIgnoreCase("YES")) )){

		} else {
			try {
				Intent controller = NavigationFactory.getInstance().getIntentByInstance(mContext, show_at_startup_instance_id);
				Utils.copyBundleValue("isDashboardMain", true, controller);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), controller);
				show_at_startup_instance_id = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the section's stored configuration by name and builds its intent. With a pending
	 * push, every push parameter is copied into the extras and the intent is marked as a child;
	 * otherwise it is marked as started from the dashboard. The configuration is also attached as
	 * JSON for the permission check.
	 */
	private void onClickStartActivity(String sectionName){
		controller = null;
		try {
			ConcurrentHashMap<String, String> data = SettingsManager.getInstance().getControllerByNameFromDB(sectionName);

			controller = ClassUtils.getController(data, dashActivity);

			if (pushDetailParams != null){
				for (Map.Entry<String, String> entry : pushDetailParams.entrySet()) {
					Utils.copyBundleValue(entry.getKey(), entry.getValue(), controller);
				}
				Utils.copyBundleValue("isChild", true, controller);
			}
			else{
				Utils.copyBundleValue("isDashboardMain", true, controller);
			}

			Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, JSONParser.getInstance().encode(data), controller);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		PermissionManager pm = PermissionManager.getInstance();
		pm.buildRequest(this, NavigationFactory.getInstance().getPermissionsFromObject(controller), new ResponseCallback() {
			@Override
			public void onResponseReady(ArrayList<String> deniedAlways, ArrayList<Permission> granted, ArrayList<Permission> neededList) {
				// Proceeds if any permission was granted, or if the granted count equals the
				// needed count (so 0 needed and 0 granted passes), or if the location group was
				// permanently denied. For example, 2 needed, 0 granted and nothing permanently
				// denied does nothing.
				if ((granted.size()>0 || granted.size() == neededList.size()) || deniedAlways.contains(Manifest.permission_group.LOCATION)){
					// A plain tile tap (no pending push) opens its section.
					if (pushDetailParams == null && controller != null){
						startActivity(controller);
					}
					// With a push pending, the section is shown through the UI service instead. If
					// the service is not bound yet, the payload is kept and onServiceConnected
					// shows it later.
					if (uiServiceBound && uiservice!=null){
						if (pushDetailParams != null){
							launchPushNotificationActivity();
						}
					}
				}

			}
		});
	}

	/**
	 * Groups tools by their value under tagMainCategory, treating a missing value as the empty
	 * string. Category names are collected as map keys, so each name appears once, and are sorted
	 * by value. Each group receives copies of its matching tools, keeping only title_key,
	 * icon_key, android_controller and instance_id; category matching ignores case.
	 */
	@SuppressWarnings("unchecked")
	public ConcurrentHashMap<String, CopyOnWriteArrayList<ConcurrentHashMap<String, String>>> getSectionedHeaderGridViewData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> tools, String tagMainCategory) {

		ConcurrentHashMap<String, CopyOnWriteArrayList<ConcurrentHashMap<String, String>>> data = new ConcurrentHashMap<String, CopyOnWriteArrayList<ConcurrentHashMap<String, String>>>();

		HashMap<String, String> mainCategoryTemp = new HashMap<String, String>();

		for (ConcurrentHashMap<String, String> concurrentHashMap : tools) {
			String toolCategory = StringUtils.defaultString(concurrentHashMap.get(tagMainCategory));
			mainCategoryTemp.put(toolCategory, toolCategory);
		}

		Map<String,String> mainCategory = ManipulateDataSets.sortMap(mainCategoryTemp, "byValue");

		for(Map.Entry<String,String> euv: mainCategory.entrySet()){

			CopyOnWriteArrayList<ConcurrentHashMap<String,String>> value = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();

			String mainCatKey = euv.getKey();

			for (Map map : tools) {

				String mainCatokenMatch = StringUtils.defaultString((String)map.get(tagMainCategory));

				if(mainCatokenMatch.equalsIgnoreCase(mainCatKey)){
					ConcurrentHashMap<String, String> item = new ConcurrentHashMap<String, String>();
					item.put("title_key",(String)map.get("title_key"));
					item.put("icon_key",(String)map.get("icon_key"));
					item.put("android_controller",(String)map.get("android_controller"));
					item.put("instance_id",(String)map.get("instance_id"));
					value.add(item);
				}
			}
			data.put(euv.getKey(), value);
		}
		return data;
	}

	/**
	 * For each category, appends a header text and a four-column grid to gvGroupTools. A null or
	 * empty list adds nothing.
	 */
	private void populateGridView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers) {
		if(controllers != null && controllers.size() > 0) {
			// Only "center", in any case, centres the header; any other value leaves it
			// left-aligned.
			String group_header_align = "left";
			if(IPConstants.app_settings.containsKey("app_std_dashboard_section_header_gravity")) {
				String dashboard_group_header_align = IPConstants.getKeySafely("app_std_dashboard_section_header_gravity");
				if(!Utils.isEmpty(dashboard_group_header_align)) {
					group_header_align = dashboard_group_header_align;
				}
			}

			LinearLayout llGroup = (LinearLayout)findViewById(R.id.gvGroupTools);
			ConcurrentHashMap<String, CopyOnWriteArrayList<ConcurrentHashMap<String, String>>> groupData = getSectionedHeaderGridViewData(controllers, "main_category");
			for(Map.Entry<String,CopyOnWriteArrayList<ConcurrentHashMap<String, String>>> entry : groupData.entrySet()) {
				TextView category = new TextView(mContext);
				// The header height is a fixed 80 px and is not scaled by density.
				category.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));
				llGroup.addView(category);
				// The category key is localized and then capitalized word by word for the header
				// text.
				category.setText(WordUtils.capitalize(com.zentetix.miacore.utils.StringUtils.localizeRaw(getContext(), entry.getKey())));
				if(group_header_align.equalsIgnoreCase("center")) {
					category.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				} else {
					category.setGravity(Gravity.CENTER_VERTICAL);
				}
				category.setTypeface(null, Typeface.BOLD);
				if(IPConstants.app_settings.containsKey("app_std_dashboard_section_header_text_size")) {
					category.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_dashboard_section_header_text_size")));
				}
				if(IPConstants.app_settings.containsKey("app_std_dashboard_title_table_font_color")) {
					category.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_dashboard_title_table_font_color")));
				}
				GridView gridView = new GridView(mContext);
				llGroup.addView(gridView);
				gridView.setNumColumns(4);
				gridView.setHorizontalSpacing(10);
				gridView.setVerticalSpacing(15);
				gridView.setSelector(R.drawable.main_ae_btn_item);

				gridView.setFadingEdgeLength(0);
				gridView.setScrollingCacheEnabled(false);
				gridView.setCacheColorHint(0);
				gridView.setVerticalScrollBarEnabled(false);
				gridView.setHorizontalScrollBarEnabled(false);

				// Each category gets its own adapter; the field ends up holding the last one
				// built.
				mDashBoardGridViewAdapter = new DashBoardGridViewAdapter(mContext, getRowLayout(), entry.getValue());
				gridView.setAdapter(mDashBoardGridViewAdapter);

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View target, int position,
							long id) {
						String sectionName = (String) target.getTag(R.id.uniqueid);

						if(StringUtils.isNotEmpty(sectionName)) {
							onClickStartActivity(sectionName);
						}
					}
				});

				// The grid gets a fixed height of 115 dp per row, with a minimum of one row. For
				// example, 2 rows at density 1.5 give 345 px.
				int rowCount = NumberUtils.roundToNextInteger(entry.getValue().size(), 4);
				if(rowCount == 0)
					rowCount = 1;
				gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(115*rowCount*density)));

				// Returning false leaves each touch unconsumed, so the grid handles it as usual.
				gridView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
			}
		}
	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
	}

	@Override
	public int getRowLayout() {
		return R.layout.main_tab_tools_item;
	}

	@Override
	public int getHeaderRowLayout() {
		return R.layout.section_view;
	}

	@Override
	public View getSectionHeaderView(String categoryName) {
		return null;
	}

	@Override
	public void offlineListView() {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	protected void onDestroy() {
		// Stops location tracking and its service, then clears the static instance so
		// getDashBoardActivity returns null.
		if(gps != null)
			gps.stopUsingGPS();

		stopService(new Intent(this, GPSTracker.class));
		dashActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Disables location and quits GPS. Any failure is printed so super.onStop always runs.
		try{
			if(gps != null){
				gps.setCanGetLocation(false);
				gps.stopUsingGPS();
			}

			SilentGPSOnOff.quitGPS(getApplicationContext());
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onStop();
	}

	public static DashBoardActivity getDashBoardActivity() {
		return dashActivity;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reads the stored last tab index and dashboard tag, removing each as it is read so each is
	 * used at most once. Only when both were stored and the paged adapter exists does it reopen
	 * that section at that position; -1 marks a missing index.
	 */
	public void setDashIntentTo() {
		ObjectStore objectStore = new ObjectStore(this);
		int position = -1;
		String title = null;
		if (objectStore.contains("LAST_TAB_INDEX")) {
			position = objectStore.get("LAST_TAB_INDEX", Integer.class);
			objectStore.remove("LAST_TAB_INDEX");
		}

		if(objectStore.contains("LAST_DASH_TAG")) {
			title = objectStore.get("LAST_DASH_TAG", String.class);
			objectStore.remove("LAST_DASH_TAG");
		}

		if(position != -1 && title != null) {
			if(dashBoardPagerAdapter != null) {
				dashBoardPagerAdapter.onClickStartActivity(title, position);
			}
		}
	}
}
