/*
 * Loads event data from a REST endpoint, or from the local events table when there is no network,
 * and shows it in a ViewPager. The pager shows either one page per active tab described by the
 * server's tab_settings, or a single adapter over all event rows. onCreate builds the layout,
 * calls onCreateContentView to wire the header, indicator, retry and map buttons, then starts an
 * EventsRestAsyncTask. parseJSON fills the tab and detail settings, ad settings, paging state and
 * deletions as side effects, and the task's onPrePostExecute reads the tab settings back through
 * getTabData to pick the adapter. hasTabData records which adapter was built so the category popup
 * updates that one.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventsViewPagerActivity extends ZenteTixListActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the instance being
	 * destroyed, so destroying an older instance never wipes a newer one's reference.
	 */
	private static EventsViewPagerActivity pagerActivity;
	
	private TitlePageIndicator mIndicator;
	private EventsViewPagerAdapter mAdapter;
	private EventsSingleViewPagerAdapter mAdapterNew;
	private ViewPager mPager;
	
	private EventsRestAsyncTask eventAsyncTask;
	/**
	 * Never reassigned here, so every task gets "" and setupRequest appends an empty request_type
	 * parameter.
	 */
	private String request_type = "";
	/**
	 * True when the last load produced at least one active tab; then mAdapter is the live adapter,
	 * otherwise mAdapterNew, and showPopup dereferences whichever this flag selects.
	 */
	private boolean hasTabData;
	
	private CopyOnWriteArrayList<ConcurrentHashMap<String,String>> activeTabs = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
	private ArrayList<String> events_tabs_title = new ArrayList<String>();
	/**
	 * Updated by PageListener and passed back to the indicator after a category change, so the
	 * user stays on the same tab.
	 */
	protected int currentPage = 0;
	/**
	 * Capitalised "all categories" label; a popup choice equal to it clears the category filter
	 * instead of applying it.
	 */
	private String seeAll = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create base layout
		detailView = this.setContentView(R.layout.pageviewer_pagetitles_events, R.id.pageviewer_pagetitles_events);

		// Assigned before the first load starts, so getPagerActivity already returns this instance
		// while the task runs.
		pagerActivity = this;

		try {
			seeAll = WordUtils.capitalize(getString(R.string.all_categories));
			onCreateContentView();
				
			// Any earlier task is cancelled before the field is replaced; on a fresh create the
			// field is still null and this is skipped.
			if(eventAsyncTask != null)
				eventAsyncTask.cancel(true);
			
			eventAsyncTask = new EventsRestAsyncTask(request_type, false);
			eventAsyncTask.run(eventAsyncTask.setupRequest());
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while preparing the view or starting the request falls back to the
			// "nodata" offline state.
			handleExceptions(offlineBody, loadingDialog, "nodata");
		}
	}
	
	@Override
	public void onCreateContentView() {
		try {
			/* Prepare the view */
			if(IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {

				if (IPConstants.app_settings.containsKey("app_has_custom_header") &&
						IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {

					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "news");
				} else {

					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
				}

				if(!isCategorised) {
					// Set Table Header
					if( IPConstants.app_settings.containsKey("app_std_title_header_uppercase") &&
							IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes") ) {
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title").toUpperCase(Locale.getDefault()));
					} else {
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title"));
					}
				} else {
					if( IPConstants.app_settings.containsKey("app_std_title_header_uppercase") &&
							IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes") ) {
						tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
					} else {
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
					}
				}
			}else {
				tableHeader.setVisibility(View.GONE);
				// Removal sits in its own try with the exception ignored, so a header that cannot
				// be removed does not abort the rest of the view setup.
				try {
					mListView.removeHeaderView(tableHeader);						
				} catch (Exception e) { } 
			}

			// If both app_custom_events_bg and app_custom_booking_activities_bg are set, the
			// booking image is loaded later in this method and is the last one applied.
			if(IPConstants.app_settings.containsKey("app_custom_events_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"), true , null);
			}

			// The back button appears for categorised screens or inside the dashboard container,
			// and only when the view exists.
			if ((isCategorised || NavigationHelper.isDashboardMainContainer(getIntent())) && mBackButton != null) {
				mBackButton.setVisibility(View.VISIBLE);
				mBackButton.setOnClickListener(backListener);
				if(NavigationHelper.isDashboardMainContainer(getIntent())) {
					mBackButton.setIcon("f00a");
				}
			}

			// The spinner stays hidden until onPrePostExecute counts distinct categories; clicking
			// it opens the category popup.
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// Retry resets the load flags, refreshes haveNet from the current connection, hides
			// the offline view, cancels any running task and starts a fresh one with the same
			// request_type.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						// haveNet is what onPrePostExecute later uses to choose between the
						// "nodata" and "nonet" messages when no rows arrive.
						if (haveNetConnection()) {
							haveNet = true;
						} else {
							haveNet = false;
						}

						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (loadingDialog != null) {
							showProgressDialog();
						}

						if (eventAsyncTask != null) {
							eventAsyncTask.cancel(true);
						}

						eventAsyncTask = new EventsRestAsyncTask(request_type, false);
						eventAsyncTask.run(eventAsyncTask.setupRequest());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Customization
			mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
			// Hidden until a tab adapter is attached in onPrePostExecute; the single-adapter path
			// never shows it.
			mIndicator.setVisibility(View.GONE);
			mIndicator.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_event_tabs_color"))));
			// One colour drives the text, footer and selected-tab colours together.
			if(IPConstants.app_settings.containsKey("app_std_title_event_tabs_color")) {
				mIndicator.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
				mIndicator.setFooterColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
				mIndicator.setSelectedColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
			}
			mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			mIndicator.setFooterIndicatorHeight(10.f);
			mIndicator.setFooterLineHeight(5.f);
			mIndicator.setOnPageChangeListener(new PageListener());
			
			if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true , null);
			}
			/* End Prepare the view */

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Wired outside the try so the map button works even if the view setup above failed; it
		// passes the current GPS position, the events table name and any category extra.
		mappa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentMap = new Intent(EventsViewPagerActivity.this, LocationsOnMapActivity.class);
				intentMap.putExtra("CurLat", gps.getLatitude());
				intentMap.putExtra("CurLng", gps.getLongitude());
				intentMap.putExtra("table", "app_events");
				if (getIntent().hasExtra("category")) {
					intentMap.putExtra("category", getIntent().getStringExtra("category"));
				}
				Utils.copyBundleValue("isChild", true, intentMap);
				startActivity(intentMap);
			}
		});
		
	}
	
	/**
	 * Walks the top-level keys: settings (tab_settings, detail_settings), data, adv_settings, next
	 * and deleted. It returns the data rows, or null after any parse failure. Every value is
	 * stored as a string via optString.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String rJSON) {
		
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		try{
			
			JSONObject jObject = new JSONObject(rJSON);
			Iterator<?> keys = jObject.keys();
		
			while( keys.hasNext() ) {
				String objKey = (String) keys.next();
				if(objKey.equalsIgnoreCase("settings")) {
					
					JSONObject settings = jObject.getJSONObject(objKey);
					Iterator<?> settings_keys = settings.keys();
					// Both settings lists are emptied only when a settings object is present, so a
					// response without one keeps the previous tab and detail settings.
					tabSettingsDataSet.clear();
					detailSettingsDataSet.clear();
					
					while( settings_keys.hasNext() ) {
						String skey_settings = (String) settings_keys.next();
						if(skey_settings.equalsIgnoreCase("tab_settings")) {
							
							JSONArray tabSettings = settings.getJSONArray(skey_settings);
							
							if(tabSettings != null && tabSettings.length() > 0) {
								for(int i=0;i<tabSettings.length();i++) {
									JSONObject tabs = tabSettings.getJSONObject(i);
									Iterator<?> tab_keys = tabs.keys();
									ConcurrentHashMap<String,String> map = new ConcurrentHashMap<String,String>();
									while( tab_keys.hasNext() ) {
										String currentTabettingsKey = (String) tab_keys.next();
										map.put(currentTabettingsKey,  tabs.optString(currentTabettingsKey));
									}
									
									// Each tab entry is appended to tabSettingsDataSet (emptied
									// for each response), which getTabData reads to build the tabs.
									tabSettingsDataSet.add(map);
								}
							}
							
						} else if(skey_settings.equalsIgnoreCase("detail_settings")) {
							
							JSONArray tabSettings = settings.getJSONArray(skey_settings);

							if(tabSettings != null && tabSettings.length() > 0) {
								for(int i=0;i<tabSettings.length();i++) {
									JSONObject tabs = tabSettings.getJSONObject(i);
									Iterator<?> detail_settings_keys = tabs.keys();
									ConcurrentHashMap<String,String> detail_map = new ConcurrentHashMap<String,String>();
									while( detail_settings_keys.hasNext() ) {
										String currentDetailSettingsKey = (String) detail_settings_keys.next();
										detail_map.put(currentDetailSettingsKey,  tabs.optString(currentDetailSettingsKey));
									}

									detailSettingsDataSet.add(detail_map);
								}
							}
							
						}
					}
				
				} else if(objKey.equalsIgnoreCase("data")) {
					
					// Each element of the data array becomes one row map; an empty array yields an
					// empty list, not null.
					JSONArray data = jObject.getJSONArray(objKey);
					if(data.length() > 0) {
						for(int i = 0; i < data.length(); i++)
						{
							JSONObject dataMap = data.getJSONObject(i);
							Iterator<?> data_keys =  dataMap.keys();
							ConcurrentHashMap<String,String> map = new ConcurrentHashMap<String,String>();
							while( data_keys.hasNext() ) {
								String currentDetailSettingsKey = (String) data_keys.next();
								map.put(currentDetailSettingsKey,  dataMap.optString(currentDetailSettingsKey));
							}
							
							mDataSet.add(map);
						}
					}
				}
				if(objKey.equalsIgnoreCase("adv_settings")) {
					JSONObject settings = jObject.getJSONObject(objKey);
					Iterator<?> settings_keys = settings.keys();
					while( settings_keys.hasNext() ) {
						String skey_settings = (String) settings_keys.next();
						String adsetting = settings.optString(skey_settings);
						// Empty ad values are normalised to "" before setAd applies the whole map.
						if(Utils.isEmpty(adsetting)) {
							adMap.put(skey_settings, "");
						} else {
							adMap.put(skey_settings, adsetting);
						}						
					}
					setAd();
				} 
				// The deleted list is read only when loadMore is false. loadMore is updated after
				// this loop, so the value checked here comes from the previous response.
				if(objKey.equalsIgnoreCase("next")) {
					nextDataUrl = jObject.optString(objKey);
				} else if(!loadMore) {
					if(objKey.equalsIgnoreCase("deleted")) {
						if(mDeleteSet != null) {
							mDeleteSet.clear();
						}
						JSONArray data = jObject.getJSONArray(objKey);
						if(data.length() > 0) {
							for(int i = 0; i < data.length(); i++)
							{
								String uniqueid = data.optString(i);
								mDeleteSet.add(uniqueid);
							}
						}
					}
				}
				
			}
			
			// Paging continues only with more than nine rows and a next value that is non-empty
			// and not EOF. For example, 10 rows with a next URL sets loadMore. With 9 rows,
			// loadMore is cleared and nextDataUrl is forced to EOF.
			sizeLimit = mDataSet.size();
			if(sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

		} catch(Exception ex){
			mDataSet = null;
			// exceptions handled
			ex.printStackTrace();
			handleExceptions(offlineBody, loadingDialog, "nodata");
		}
		
		return mDataSet;
	}
	
	private class EventsRestAsyncTask extends AsyncTask {

		private String request_type = "";
		
		EventsRestAsyncTask(String request_type, boolean isListner) {
			super(getActivity(), false);
			this.request_type = request_type;
		}

		@Override
		protected Void doInBackground(String... urls) {
			
			try{
				Log("URL CALLED VIEW PAGER: " + urls[0]);
				
				// Online order: fetch, keep the raw JSON, parse, post the UI update, then write
				// rows and apply deletions in the database, so the screen does not wait for the
				// database work.
				if (haveNetConnection() ) {
					final String json = queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog);
					saveToSharedPref(json);
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(json);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// A task cancelled by retry or onDestroy still finishes its background
							// work, but it skips touching the UI.
							if (isCancelled()) return;
							onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_events");
					
				} else {
					// Offline, the rows come from the stored events table; if there are none, the
					// "nonet" message is shown.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = Utils.parseDataFromCursor(mDatabaseHelper.getEvents());
					if(data != null && data.size() > 0){
						// Display ListView With datas
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								onPrePostExecute(data);
							}
						});
						
					}else{
						// No Data nor Network connectivity
						handleExceptions(offlineBody, loadingDialog, "nonet");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(offlineBody, loadingDialog, "nodata");
			}
			
			return null;
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rDataSet){
			try {
				if(spinner != null) {
					spinner.setVisibility(View.GONE);
					ArrayList<String> categories = new ArrayList<String>();
					// Counts distinct non-null category_id values; with ids 3, 3, 5 the list is
					// [3, 5], so the spinner is shown. With a single category it stays hidden.
					for(ConcurrentHashMap<String,String> catMap:rDataSet) {
						if(catMap.containsKey("category_id") && catMap.get("category_id") != null && !categories.contains(catMap.get("category_id"))) {
							categories.add(catMap.get("category_id"));
						}
					}
					
					spinner.setVisibility(categories.size() > 1 ? View.VISIBLE : View.GONE);
				}
				
				// getTabData returns titles and tab maps as parallel lists, with title i belonging
				// to tab i.
				Object[] tabs = getTabData();
				events_tabs_title = (ArrayList<String>) tabs[0];
				activeTabs = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) tabs[1];
				
				// hasTabData follows the latest load. It selects the tab adapter path for this
				// load and for the popup.
				hasTabData = activeTabs.size()>0;

				mPager = (HackyViewPager)findViewById(R.id.pager);
				if(hasTabData){
					mPager.setOnPageChangeListener(new PageListener());
					mAdapter = new EventsViewPagerAdapter(getSupportFragmentManager(), events_tabs_title, activeTabs);
					mAdapter.setmCategoryName(categoryName);
					mPager.setAdapter(mAdapter);
					// The indicator is attached at page 0 on every load, regardless of
					// currentPage.
					mIndicator.setViewPager(mPager, 0);
					mIndicator.setVisibility(View.VISIBLE);
				}else{
					mPager = (HackyViewPager)findViewById(R.id.pager);
					if(rDataSet != null && rDataSet.size() > 0) {

						// The single-page adapter takes HashMaps, so each concurrent row map is
						// copied entry by entry into a new HashMap.
						ArrayList<HashMap<String,String>> rDataSetArrayList = new ArrayList<HashMap<String,String>>();

						for(ConcurrentHashMap<String,String> map:rDataSet) {

							HashMap<String,String> hmap = new HashMap<String,String>();

							for (Map.Entry<String, String> entry : map.entrySet()) {
								hmap.put(entry.getKey(), entry.getValue());
							}

							rDataSetArrayList.add(hmap);
						}

						mAdapterNew = new EventsSingleViewPagerAdapter(getSupportFragmentManager(), rDataSetArrayList);
						mAdapterNew.setCategory(seeAll);
						mAdapterNew.setmCategoryName(categoryName);
						mPager.setAdapter(mAdapterNew);
					} else {
						// No tabs and no rows: "nodata" when the network was available, otherwise
						// "nonet".
						if (haveNet) {
							// No Data
							handleExceptions(offlineBody, loadingDialog, "nodata");
						} else {
							// No Data nor Network connectivity
							handleExceptions(offlineBody, loadingDialog, "nonet");
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs after the try/catch, so the progress dialog is hidden whichever branch ran or
			// failed.
			hideProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}
		
		@Override
		public String setupRequest() {
			
			// Produces the getevents base URL followed by &date= with today's date and
			// &request_type= with the task's type, which is empty for this activity.
			String requestURL = getBaseUrl("getevents");
			StringBuilder reqString = new StringBuilder(requestURL);
			reqString.append("&date=" + TimeDateUtils.getDateToday());
			reqString.append("&request_type=" + request_type);
			return reqString.toString();
		}
	}
	
	/**
	 * The list-row hooks below do nothing; display goes through the pager adapters instead.
	 */
	@Override
	public int getRowLayout() {
		return 0;
	}
	
	@Override
	public void offlineListView() {
	}
	
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rDataSet) {
	}
	
	@Override
	public void resetParams() {
	}
	
	@Override
	public void setVariablesForDataSets() {
	}
	
	/**
	 * Keeps tabs whose active value is exactly "1". A non-empty tab_name is the title; otherwise
	 * tab_language_key is mapped through getStringKey, and tabs with neither are dropped. For
	 * example, {active 1, tab_name "", tab_language_key future_tab} gets the localised future
	 * title.
	 */
	private Object[] getTabData() {
		ArrayList<String>  events_tabs_title = new ArrayList<String>();
		CopyOnWriteArrayList<ConcurrentHashMap<String,String>> activeTabs = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		Object[] res = {events_tabs_title, activeTabs};
		
		if(tabSettingsDataSet != null && tabSettingsDataSet.size()>0) {
		
			for(ConcurrentHashMap<String,String> curTabSettings:tabSettingsDataSet) {
				if(curTabSettings.containsKey("active") && curTabSettings.get("active") != null && curTabSettings.get("active").equals("1")) {
					if(Utils.isEmpty(curTabSettings.get("tab_name"))) {
						if(Utils.isNotEmpty(curTabSettings.get("tab_language_key"))) {
							// A language key outside the five known ones gives a null title, but
							// the tab is still added.
							events_tabs_title.add(getStringKey(curTabSettings.get("tab_language_key")));
							activeTabs.add(curTabSettings);
						}
					} else {
						events_tabs_title.add(curTabSettings.get("tab_name"));
						activeTabs.add(curTabSettings);
					}
				}
			}
		
		}
		
		return res;
	}

	/**
	 * Matches the five known tab keys case-insensitively to string resources; anything else,
	 * including an empty key, returns null.
	 */
	private String getStringKey(String key){
		
		if(Utils.isNotEmpty(key)){
			if(key.equalsIgnoreCase("today_tab")) return getString(R.string.app_events_tab_name_today);
			if(key.equalsIgnoreCase("current_tab")) return getString(R.string.app_events_tab_name_present);
			if(key.equalsIgnoreCase("future_tab")) return getString(R.string.app_events_tab_name_future);
			if(key.equalsIgnoreCase("past_tab")) return getString(R.string.app_events_tab_name_past);
			if(key.equalsIgnoreCase("occurrent_tab")) return getString(R.string.app_events_tab_name_ocurrent);
		}
		
		return null;
	}
	
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		public void onPageSelected(int position) {
			currentPage = position;
		}

	}
	
	/**
	 * Overwrites the single last_settings_json entry with each online response.
	 */
	private boolean saveToSharedPref(String rawData){
		return mAppPreference.putString("last_settings_json",rawData);
	}
	
	public static EventsViewPagerActivity getPagerActivity() {
		return pagerActivity;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		
		// Cancelling here also stops any pending UI update from the task, through the isCancelled
		// check in the online path.
		if(eventAsyncTask != null) {
			eventAsyncTask.cancel(true);
		}
		if(pagerActivity == this) {
			pagerActivity = null;
		}
		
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
	
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			showPopup(EventsViewPagerActivity.this);
			
		}
	};
	
	private void showPopup(EventsViewPagerActivity activity) {
		
		if(activity != null){
			try {
				
				// Categories are read for the location_id passed in the launching intent.
				Cursor categories = mDatabaseHelper.getEventsCategory(getIntent().getStringExtra("location_id"));
				window = new CategoryPopup(activity, categories);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								// An empty choice leaves the current filter untouched. Otherwise
								// the choice is applied to the adapter hasTabData selects, the
								// adapter is reattached, and on the tab path the indicator returns
								// to currentPage.
								String categoryName = window.getCategory();
								
								if(Utils.isNotEmpty(categoryName)) {
									if(hasTabData) {
										
										if(categoryName.equals(seeAll)) {
											mAdapter.setmCategoryName("");
										} else {
											mAdapter.setmCategoryName(categoryName);
										}
										mAdapter.notifyDataSetChanged();
										mPager.setAdapter(mAdapter);
										mIndicator.setViewPager(mPager, currentPage);
										
									} else {
										
										if(categoryName.equals(seeAll)) {
											mAdapterNew.setmCategoryName("");
										} else {
											mAdapterNew.setmCategoryName(categoryName);
										}
										mAdapterNew.notifyDataSetChanged();
										mPager.setAdapter(mAdapterNew);
									}
									
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				Utils.manageCursor(categories);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
