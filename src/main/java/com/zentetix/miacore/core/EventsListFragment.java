/*
 * Shows a pull-to-refresh list of events, either for a tab (fetched from the "getevents" REST
 * endpoint filtered by the tab's request_type) or for a category whose rows were passed in, and
 * falls back to events stored in SQLite when the device is offline. The factory methods put
 * arguments in a Bundle; onCreateView reads them, styles the table header, dividers and footer
 * from IPConstants settings, wires paging and item clicks, and starts the first load.
 * EventsRestAsyncTask builds the URL in setupRequest, parseJSON turns the reply into rows plus ad
 * settings, a next-page URL and deleted ids, and onPrePostExecute either replaces the adapter or
 * appends to it. The inherited flags genericLoad, isDataLoading, loadMore and nextDataUrl are
 * shared between the scroll listener, the task and the parser, and decide whether a response is a
 * full reload or a further page. After each load a banner ad is placed below the list.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the controller for displaying a filtered/unfiltered set
 * of events, either for a tab or for a selected category.
 */
public class EventsListFragment extends GenericFragment implements IList, ISectionedList, AdListener {

	/**
	 * Taken from the tab map's "request_type" entry; added to every request URL and passed on to
	 * the detail screen. Stays empty for the category variant.
	 */
	private String request_type = "";
	/**
	 * Tab filter. When it is non-empty, offline reads go through getStepWiseEvents; otherwise
	 * getFilteredEvents is used with the category alone.
	 */
	private ConcurrentHashMap<String, String> mTabMap = new ConcurrentHashMap<String, String>();
	/**
	 * Row layout resource from getRowLayout, handed to every EventsArrayAdapter this class builds.
	 */
	private int row;
	/**
	 * Static rather than per instance; onCreateView resets it from its own arguments
	 * before branching on it.
	 */
	private static boolean hasTabData; // Indicates whether the fragment was created with tab data
	private int position = 0;
	/**
	 * Category from the arguments; set to "" wherever it matches the localized all-categories
	 * string, so such requests carry no category filter.
	 */
	private String mCategory = "";
	/**
	 * Becomes the URL-encoded "category" query parameter in setupRequest.
	 */
	private String category_name;
	private String mPageTitle = "";
	/**
	 * Capitalized all-categories label; onCreateView compares mCategory against it to decide
	 * whether the passed rows are shown directly.
	 */
	private String seeAll = "";
	/**
	 * Concurrent copy of the passed rows, built in onCreateView and shown by populateListView.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSource = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * The passed category rows exactly as they arrived in the arguments.
	 */
	private ArrayList<HashMap<String, String>> mSafeDataSource = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Creates view for controller with tab data supplied.
	 */
	public static EventsListFragment newInstance(ConcurrentHashMap<String, String> tabMap, int position, String category, CharSequence title, String category_name) {
		EventsListFragment f = new EventsListFragment();
        
	    // Supply data input as an argument.
	    Bundle args = new Bundle();
	    args.putInt("position", position);
	    args.putString("category", category);
	    args.putString("category_name", category_name);
	    args.putString("page_title", title.toString());
	    args.putSerializable("tabMap", tabMap);
	    // Written before the fragment exists; onCreateView sets it again from whether the
	    // arguments hold "tabMap".
	    hasTabData = true;
	    f.setArguments(args);
	    
	    return f;
	}
	
	/**
	 * Creates view for controller with selected category data
	 * supplied.
	 */
	public static EventsListFragment newSingleInstance(ArrayList<HashMap<String, String>> data, String category, String category_name) {
		EventsListFragment f = new EventsListFragment();
        
	    // Supply data input as an argument.
	    Bundle args = new Bundle();
	    args.putString("category", category);
	    args.putString("category_name", category_name);
	    args.putSerializable("data_source", data);
	    // No "tabMap" key is stored here, and that absence is what onCreateView later reads as the
	    // category variant.
	    hasTabData = false;
	    f.setArguments(args);
	    
	    return f;
	}
	
	private int sepColor;
	/**
	 * Parsed from the navigation-bar icon colour setting.
	 */
	private int tintColor;
	
	
    private ListView mListView;
    private LinearLayout tableFooter;
    private TextView tvFooterDate;
    private TextView mPBarTextView;
    private PullToRefreshListView mPullRefreshListView;
    private EventsArrayAdapter mEventsArrayAdapter;
    private LayoutInflater mInflater;
    
	/**
	 * Task for a full reload. It is cancelled before a new one starts, so a newer reload replaces
	 * the older one rather than running alongside it.
	 */
	private EventsRestAsyncTask eventAsyncTask;
	
	@Override
	public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Held for intents, runOnUiThread posts and display-size lookups throughout this class.
        mActivity = activity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Inherited from Fragment class.
	 * 
	 * Builds the view for the controller and starts loading the
	 * event data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContext = inflater.getContext();
		mInflater = inflater;
		category_name = getArguments().getString("category_name");
		View v = inflater.inflate(R.layout.events_view_layout2, container, false);
		
		LinearLayout llBodyContainer = (LinearLayout) v.findViewById(R.id.events_body_container);
		LinearLayout llHeaderContainer = (LinearLayout) v.findViewById(R.id.events_header_container);
		// The layout's own header area stays hidden; a table header is added to the list itself
		// further down.
		llHeaderContainer.setVisibility(View.GONE);
		
		seeAll = mContext.getApplicationContext().getResources().getString(R.string.all_categories);
		seeAll = WordUtils.capitalize(seeAll);
		tintColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
		
		Bundle args = getArguments();
	    if (args != null) {
	    	mCategory = args.getString("category");
	    	mPageTitle = args.getString("page_title");
	    	// Recomputed from the arguments because the static flag may have been set by a
	    	// different factory call.
	    	hasTabData = args.containsKey("tabMap");
	    	if (hasTabData) {
	    		position = args.getInt("position");
	    		if (args.getSerializable("tabMap") != null) {
	    			// Only replaces the default empty map when the argument is present, so mTabMap
	    			// is not null afterwards.
	    			mTabMap = (ConcurrentHashMap<String, String>) args.getSerializable("tabMap");
	    		}
	    		if (mTabMap.containsKey("request_type")) {
	    			if (mTabMap.get("request_type") != null) {
	    				request_type = mTabMap.get("request_type");
	    			}
	    		}
	    	} else {
	    		position = 0;
	    		if (args.getSerializable("data_source") != null) {
	    			mSafeDataSource = (ArrayList<HashMap<String, String>>) args.getSerializable("data_source");
	    			// Each HashMap is copied entry by entry into a ConcurrentHashMap because the
	    			// adapter and populateListView take the concurrent list type; three maps
	    			// passed in give three entries in mDataSource.
	    			for (HashMap<String, String> map : mSafeDataSource) {
	    				ConcurrentHashMap<String, String> mapCopy = new ConcurrentHashMap<String, String>();
	    				Set<Map.Entry<String, String>> entrySet = map.entrySet();
	    				for (Map.Entry<String, String> entry : entrySet) {
	    					mapCopy.put(entry.getKey(), entry.getValue());
	    				}
	    				
	    				mDataSource.add(mapCopy);
	    			}
	    		}
	    	}
	    }
	    
		mDatabaseHelper = SQLiteHelper.getInstance(mContext);
		row = getRowLayout();
		if(haveNetConnection()){
			haveNet = true;
		}
		else{
			haveNet = false;
		}
		
		// GPS is wanted only when the activity's intent has "has_distance" equal to "yes",
		// ignoring case; any other value leaves wantGPS unchanged.
		intent = mActivity.getIntent();
		if(intent.hasExtra("has_distance")){
			if(Utils.isNotEmpty(intent.getStringExtra("has_distance"))){
				if(intent.getStringExtra("has_distance").equalsIgnoreCase("yes")){
					wantGPS = true;
				}
			}
		}
		
		// The tracker is built in every case, since setupRequest and the adapters receive it;
		// canGetLocation is only called when distances are wanted.
		gps = new GPSTracker(mActivity);
		if(wantGPS){
			gps.canGetLocation();			
		}
		
		
		
		
        // Display the screen background
		MemCacheableImageView backgroundContainer = (MemCacheableImageView)v.findViewById(R.id.background_container);
		// Background order: the events image if set, else the booking image if set, else main_bg;
		// main_bg is also used when the chosen image fails to load.
		boolean success = false;
		if(IPConstants.app_settings.containsKey("app_custom_events_bg")){
			success = backgroundContainer.loadImage(IPConstants.getKeySafely("app_custom_events_bg"),true,null);
		}
		else if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
			success = backgroundContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"),true,null);
		}
		if(!success){
			backgroundContainer.loadImage(IPConstants.getKeySafely("main_bg"),true,null);
		}
		
		
		backgroundContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		
		LinearLayout llTableHeader = null;
		int appTableHeaderLeftMargin = 0;
        String strAppTableHeaderAlignment = "";
        if(IPConstants.app_settings.containsKey("app_std_table_header_left_margin")){
                appTableHeaderLeftMargin = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin"));
        }
        //set 3 section table header
        llTableHeader  = (LinearLayout) mInflater.inflate(R.layout.cc_table_header, null);
        MarqueeTextView tvTableHeader = (MarqueeTextView) llTableHeader.findViewById(R.id.table_title_header);
        if(!com.zentetix.miacore.utils.Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment"))){
                strAppTableHeaderAlignment = IPConstants.getKeySafely("app_std_title_header_alignment");
        }
        
        // Left or empty alignment adds 13 pixels to the configured margin, so a margin of 5
        // becomes a left padding of 18.
        tvTableHeader.setPadding(appTableHeaderLeftMargin, 0, 0, 0);
        if(strAppTableHeaderAlignment.trim().equalsIgnoreCase("left") || strAppTableHeaderAlignment.trim().equalsIgnoreCase("")){
                appTableHeaderLeftMargin = appTableHeaderLeftMargin + 13;
                tvTableHeader.setPadding(appTableHeaderLeftMargin, 0, 0, 0);
        }

        llTableHeader = CustomTableHeader.alignTableHeader(llTableHeader,tvTableHeader);    
        tvTableHeader.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color")));
        
        if(IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")){
                tvTableHeader.setText(IPConstants.getKeySafely("app_std_events_view_title").toUpperCase());
        }else{
                tvTableHeader.setText(IPConstants.getKeySafely("app_std_events_view_title"));
        }
        
        if(IPConstants.app_settings.containsKey("app_std_title_header_font_android")){ 
        	Typeface mFont = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
        	tvTableHeader.setTypeface(mFont);
        }
        
        if (IPConstants.app_settings.containsKey("app_std_title_header_size")){
        	tvTableHeader.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size")));
        }
        
        // Later assignments win: the settings title is replaced by "leaf_name" when present, and
        // "title_header" overrides both.
        if(com.zentetix.miacore.utils.Utils.isNotEmpty(intent.getStringExtra("leaf_name"))){
    		tvTableHeader.setText(intent.getStringExtra("leaf_name"));
    	}
        
        if(com.zentetix.miacore.utils.Utils.isNotEmpty(intent.getStringExtra("title_header"))){
    		tvTableHeader.setText(intent.getStringExtra("title_header"));
    	}

		
		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
		// A pull records the current date and time as the last-updated label and then starts a
		// full reload.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext.getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				doRequest();
			}
		});
		
		mListView = this.mPullRefreshListView.getRefreshableView();
		mListView.setHeaderDividersEnabled(false);
		mListView.setScrollingCacheEnabled(false);

        // Added as a non-selectable header, then removed again below when "app_has_header" is not
        // "yes".
        mListView.addHeaderView(llTableHeader, null, false);
        if(IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")){
            if(IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")){
                CustomTableHeader.setBackGroundOfTableHeader(mActivity,llTableHeader,"events");
            }else{
                CustomTableHeader.setBackGroundOfTableHeader(mActivity,llTableHeader,null);
            }
        }else{
            llTableHeader.setVisibility(View.GONE);
            try{
                mListView.removeHeaderView(llTableHeader);
            }catch(Exception e){}
        }
		registerForContextMenu(mListView);
		// list row separator set up
		int appStdTableRowSpace = 1;
        
        if(IPConstants.app_settings.containsKey("app_std_table_row_space")){
                appStdTableRowSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));
        }
        
        
        // A separator colour of "clear", or no setting at all, gives a transparent divider.
        if(IPConstants.app_settings.containsKey("app_std_table_row_separator_color")){
                String mColor = IPConstants.getKeySafely("app_std_table_row_separator_color");
                ColorDrawable divider = null;
                if(mColor.equalsIgnoreCase("clear")){
                    divider = new ColorDrawable(Color.TRANSPARENT);
                    mListView.setDivider(divider);
                }else{
                    divider = new ColorDrawable(ColorParser.parseColor(mColor));
                    mListView.setDivider(divider);
                }
        }else{
                ColorDrawable divider = new ColorDrawable(Color.TRANSPARENT);
                mListView.setDivider(divider);
        }
        
        
        mListView.setDividerHeight(appStdTableRowSpace);
        
        if(appStdTableRowSpace > 1){
        	mListView.scrollBy(0, appStdTableRowSpace);
        }
        
        // Fills its parent but stays above the ad area, so the banner never covers rows.
        RelativeLayout.LayoutParams rr = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		rr.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
		
		// Full width: no margins or padding. Boxed: 10 pixel margins, padding of 1 on three sides
		// and 5 at the bottom.
		if(IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")){
			rr.setMargins(0, 0, 0, 0);
			mPullRefreshListView.setPadding(0, 0, 0, 0);
		}
		else{
			rr.setMargins(10, 10, 10, 10);
			mPullRefreshListView.setPadding(1,1,1,5);
		}
		
		mPullRefreshListView.setLayoutParams(rr);
		
		
		
		if(!IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")){
			// A "clear" border or background colour leaves the value at 0, which is fully
			// transparent; a radius that does not parse leaves square corners.
			int  borderColor = 0, bgColor = 0;
	        
	        if(!IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")){
	                borderColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
	        }
	        if(!IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase("clear")){
	                bgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));
	        }
	        String app_std_border_radius = IPConstants.getKeySafely("app_std_border_radius");
            float fltCornerRadius = 0f;
            try{ fltCornerRadius = Float.parseFloat(app_std_border_radius); }catch(Exception e){}
           	mListView.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(fltCornerRadius, bgColor, borderColor,2,"round_top"));
        }
		else {
			mListView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		
		// Setup empty body layout
		offlineBody = (ErrorView) v.findViewById(R.id.eView);
		offlineBody.setVisibility(View.GONE);
		Button listTryAgainBtn = (Button)offlineBody.findViewById(R.id.tvButtonRetry);
		
		
		Animation animation = CustomProgressBar.getAnimation();
		// Add Footer View
		tableFooter  = (LinearLayout) mInflater.inflate(R.layout.cc_table_footer, null);
		tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter,mContext);
		ImageView ivPBarImage = (ImageView) tableFooter.findViewById(R.id.pBar_image);
        CustomProgressBar.getPBarScalingFactor("footer");
        if(ivPBarImage != null){
            ivPBarImage.setImageResource(R.drawable.default_ptr_rotate);
        }
        mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text); 
        if(mPBarTextView != null)
        mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView,mContext);
        
        tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
        // Without the visibility key the date is hidden; with the key but a value other than
        // "yes", it is left as inflated.
        if(IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")){
        	if(IPConstants.getKeySafely("app_std_progressbar_date_visibility").equals("yes")){
        		tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate,mContext);
        	} 
        }else{
        	tvFooterDate.setVisibility(View.GONE);
        }
        tableFooter.setGravity(Gravity.CENTER);
        

        mListView.addFooterView(tableFooter, null, false);
        
        if(ivPBarImage != null && animation != null){
        	ivPBarImage.startAnimation(animation);
        }
        
    

        mListView.setSelector(R.drawable.list_selector);

		
		/* Set the OnScrollListener appropriately */
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// When every item fits on screen no further scrolling can happen, so the footer is
				// hidden.
				if (visibleItemCount == totalItemCount) {
					tableFooter.setVisibility(View.INVISIBLE);
				}
				// Triggers near the bottom while the user is scrolling and no load runs. Example:
				// 12 items with first visible 3 and 9 visible gives 3 + 1 + 9 = 13 > 12, so a page
				// is requested; an idle list never pages.
				if (((firstVisibleItem + 1 + visibleItemCount) > totalItemCount)
						&& !isDataLoading && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Marks the coming response as a further page, so onPrePostExecute appends
					// rows instead of replacing the adapter.
					genericLoad = false;
					try{
						if (loadMore && haveNetConnection()) {
							haveNet = true;
							try {
								Calendar todayUS = Calendar.getInstance(getActivity().getResources().getConfiguration().locale);
								String dateStrUS =  TimeDateUtils.formatWithLocale2(todayUS.getTime());
								tvFooterDate.setText(dateStrUS);
								
								// An empty next URL or the marker "EOF" means the server has no
								// further pages.
								if (Utils.isNotEmpty(nextDataUrl)
										&& !nextDataUrl.equalsIgnoreCase("EOF")) {
									isDataLoading = true;
									if(loadMoreTask != null){
										loadMoreTask.cancel(true);
									}
									// Builds the page URL from the server's next link plus
									// request_type and today's date, and runs it on its own task
									// so a full reload is not cancelled.
									String moreUrl = nextDataUrl + "&request_type=" + request_type + "&date=" + TimeDateUtils.getDateToday();
									loadMoreTask = new EventsRestAsyncTask(request_type,false);
									loadMoreTask.run(moreUrl);
								}
								// Shown whenever paging is allowed and the network is up,
								// including when no page request was started.
								tableFooter.setVisibility(View.VISIBLE);
							} catch (RejectedExecutionException exec){
								tableFooter.setVisibility(View.INVISIBLE);
							} catch (Exception e) {
								tableFooter.setVisibility(View.INVISIBLE);
							}
						} else {
							// Reached when paging is off as well as when the network is down; both
							// cases set haveNet to false and hide the footer.
							haveNet = false;
							tableFooter.setVisibility(View.INVISIBLE);
						}
					}catch (IllegalStateException e) {
						e.printStackTrace();
						tableFooter.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onScrollStateChanged(android.widget.AbsListView view,
					int scrollState) {
				// Stored so onScroll can ignore scroll callbacks while the list is idle.
				mCurrentScrollState = scrollState;
			}
	
		});
		
		
		/* On list item clicked */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				NumberUtils.safeLongToInt(id);

                try {
                	// Only rows whose view carries a non-empty uniqueid tag open the detail
                	// screen; other clicks do nothing.
                	String uid = (String) v.getTag(R.id.uniqueid);
                	
                	if(StringUtils.isNotEmpty(uid)){
                	
                    	// The detail activity class is looked up by controller name through the
                    	// Factory, and the request type and ad settings travel with it.
                    	Intent eventsDetail = new Intent(mContext,Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
						
						eventsDetail.putExtra("uniqueid", uid);
						eventsDetail.putExtra("request_type", request_type);
						eventsDetail.putExtra("adMap", adMap);
						eventsDetail.putExtra("isChild",true);
						Object controllerValue = null;
						Object contextValue = null;
				        Object legacyValue = null;
				        try {
							// First source: the extras of the current activity's intent.
							controllerValue = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
							contextValue = Utils.getBundleValue(getActivity().getIntent(), "context_args");
							legacyValue = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
							
							Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "+(controllerValue != null ? controllerValue.toString(): "<null>"));
							Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : "+(contextValue != null ? contextValue.toString(): "<null>"));
							Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "+(legacyValue != null ? legacyValue.toString(): "<null>"));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
				        
				        try {
							// When controller_args is present it is parsed as JSON, and its own
							// context_args and legacy_args replace the values read from the
							// intent. If parsing fails, entry stays null, the lookups throw and
							// are caught, and the intent values remain.
							if (controllerValue != null) {
								LinkedTreeMap entry = null;
								try {
									entry = (LinkedTreeMap) JSONParser.getInstance().parse(controllerValue.toString(), LinkedTreeMap.class);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								try {
									contextValue = entry.get("context_args");
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								try {
									legacyValue = entry.get("legacy_args");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "+(controllerValue != null ? controllerValue.toString(): "<null>"));
							Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : "+(contextValue != null ? contextValue.toString(): "<null>"));
							Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "+(legacyValue != null ? legacyValue.toString(): "<null>"));
							
						} catch (Exception e) {
					        e.printStackTrace();
						}
						
						// Last source: values saved in preferences by an earlier click.
						if (controllerValue == null) {
							controllerValue = AppPreference.getInstance(getActivity()).getString("controller_args");
						}

				        if (contextValue == null) {
				        	contextValue = AppPreference.getInstance(getActivity()).getString("context_args");
				        }

				        if (legacyValue == null) {
				        	legacyValue = AppPreference.getInstance(getActivity()).getString("legacy_args");
				        }
				        
				        // Each value that was found is copied into the detail intent and saved
				        // again, so a later click whose intent lacks these extras still forwards
				        // them.
				        if (controllerValue != null) {
				        	Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : "+controllerValue.toString());
							Utils.copyBundleValue("controller_args", controllerValue.toString(), eventsDetail);
							AppPreference.getInstance(getActivity()).putString("controller_args", controllerValue.toString());
				        }

				        if (contextValue != null) {
				        	Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : "+contextValue.toString());
							Utils.copyBundleValue("context_args", contextValue.toString(), eventsDetail);
							AppPreference.getInstance(getActivity()).putString("context_args", contextValue.toString());
				        }

				        if (legacyValue != null) {
							Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : "+legacyValue.toString());
							Utils.copyBundleValue("legacy_args", legacyValue.toString(), eventsDetail);
							AppPreference.getInstance(getActivity()).putString("legacy_args", legacyValue.toString());
				        }
						
						startActivity(eventsDetail);
						// The third flag from getAdBooleans decides whether an interstitial is
						// requested after the detail screen opens.
						if(adBools[2] && mManager != null){
							mManager.requestAdAndShow(2000L);	
						}
                	}
                } catch(Exception e) {
                    e.printStackTrace();
                }

			}
		});
		
		 
		// Hidden until a load or an offline fallback makes it visible.
		mListView.setVisibility(View.GONE);
		
		
		
		// Online tab: REST load. Online category: the "see all" category shows the passed rows and
		// also records them in mOnlineDataSet, while any other or empty category reads stored
		// events. Offline with no passed rows: tab uses offlineListView, category uses
		// offlineListView2.
		if (haveNetConnection()) {
			if (hasTabData) {
				haveNet = true;
				genericLoad = true;
				if (genericLoad && !isDataLoading) {
					if(eventAsyncTask != null){
						eventAsyncTask.cancel(true);
						eventAsyncTask = null;
					}
					isDataLoading = true;
					eventAsyncTask = new EventsRestAsyncTask(request_type,false);
					eventAsyncTask.run(eventAsyncTask.setupRequest());
				} 
			} else {
				if(com.zentetix.miacore.utils.Utils.isNotEmpty(mCategory)) {
					if (mCategory.equalsIgnoreCase(seeAll)) {
						populateListView(mDataSource);
						for (ConcurrentHashMap<String, String> map : mDataSource) {
							mOnlineDataSet.add(map);
						}
					} else {
						offlineListView2();
					}
				} else{
					offlineListView2();
				}
			}

		} else {
			haveNet = false;
			if (mDataSource == null || mDataSource.size() <= 0) {
				if (hasTabData) {
					offlineListView();
				} else {
					offlineListView2();
				}
				
			}
		}
		
		adLayout =  (RelativeLayout) v.findViewById(R.id.adsdkContent);
		
		// Runs in every case, cancelling any task started above and starting a fresh full load;
		// with no network the task reads stored events instead.
		doRequest();
		
		return v;	
	}
	
	/**
	 * This is the default logic for perform and RPC call for this
	 * controller by supplying all the parts of the request.
	 */
	private void doRequest() {
		// Marks the response as a full reload so onPrePostExecute rebuilds the adapter.
		genericLoad = true;
		if(eventAsyncTask != null){
			eventAsyncTask.cancel(true);
			eventAsyncTask = null;
		}
		hideProgressDialog();
		if (haveNetConnection()) {
			haveNet = true;
		}
		else{
			haveNet = false;
		}
		removePushExtras();
		// Set so that an offline fallback after this reload shows the offline toast; parseJSON
		// clears it when more pages are available.
		ptrTriggered = true;
		isDataLoading = true;
		eventAsyncTask = new EventsRestAsyncTask(request_type,false);
		eventAsyncTask.run(eventAsyncTask.setupRequest());
	}
	
	/**
	 * Runs one request: setupRequest builds the URL, doInBackground fetches or reads stored data,
	 * and onPrePostExecute feeds the list. Each instance keeps its own request_type.
	 */
	private class EventsRestAsyncTask extends AsyncTask  {

		String request_type = "";
		
			EventsRestAsyncTask(String request_type, boolean fullRequest) {
				super(mContext, false);
				this.request_type = request_type;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog();
			}
			
			@Override
			protected Void doInBackground(String... params) {
				// The URL arrives as the first parameter passed to run.
				Log("URL CALLED FRAGMENT: " + params[0]);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;
				String mUrl;
	    		mUrl = params[0];
				try {
					// Online path: fetch and parse, post the rows to the UI thread, then store
					// them in app_events and delete the ids the server listed as deleted.
					if(haveNet){
						mDataSet = parseJSON(queryRESTurl(mActivity, mUrl, offlineBody, loadingDialog));
						if(mActivity != null){
							final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSource = mDataSet;
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									// A task cancelled by a newer reload or by onDestroy does not
									// touch the list.
									if (isCancelled()) return;
									onPrePostExecute(mDataSource);
								}
							});
							mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "NO");
							mDatabaseHelper.deleteData(mDeleteSet, "app_events");
						}
					} else {
						if(mActivity != null){
								// Offline path: tab filter and category when a tab map is present,
								// otherwise the category alone; the rows are written into the
								// field mDataSource.
								Cursor eventsCursor = (mTabMap != null && mTabMap.size() != 0) ? mDatabaseHelper.getStepWiseEvents(mTabMap, mCategory) : mDatabaseHelper.getFilteredEvents(mCategory);
								mDataSource  = Utils.parseDataFromCursor(eventsCursor);
								mActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (mDataSource != null && mDataSource.size() > 0) {
										onPrePostExecute(mDataSource);
									} else {
										// No stored rows: loading is marked finished and the
										// offline views show their "noevents" error.
										isDataLoading = false;
										if(mTabMap != null && mTabMap.size() != 0){
										offlineListView();
										}else{
											offlineListView2();
										}
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Clears the loading flag so later scrolling or pulls can start new requests.
					isDataLoading = false;
					handleErrorInFragment("nonet");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
		    	super.onPostExecute(result);
			}
			
			@Override
			public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData) {
				try {
		            	if (mData != null) {
		            		if(mData.size() > 0) {
		            			// On a full reload any existing adapter is cleared and replaced;
		            			// a further page is appended to the existing adapter.
		            			if (mEventsArrayAdapter != null && genericLoad) {
		            				mEventsArrayAdapter.clear();
		            				mEventsArrayAdapter = null;
		            			}
		            			
		            			// A new adapter is built after a full reload or when none exists;
		            			// otherwise each page row is appended.
		            			if(mEventsArrayAdapter == null){
		            				mEventsArrayAdapter = new EventsArrayAdapter(mContext, row, mData, wantGPS, haveNet,gps, mPageTitle);
		            				mListView.setAdapter(mEventsArrayAdapter);
		            			}else{
		            				for (ConcurrentHashMap<String, String> map : mData) {
		            					mEventsArrayAdapter.add(map);
		            				}
		            			}
    							getActivity().runOnUiThread(new Runnable() {
    								public void run() {
    									mEventsArrayAdapter.notifyDataSetChanged();
    								}
    							});
    							
		            			
		            			// With no more pages the footer is hidden, and a full reload also
		            			// scrolls back to the first row.
		            			if (!loadMore) {
		            				tableFooter.setVisibility(View.INVISIBLE);
		            				if (genericLoad) {
		            					mListView.setSelection(0);
		            				}
		            			}
		            		} else {
	            				mListView.setVisibility(View.GONE);
	            				hideProgressDialog();
		            		}
		            	}
		            	
		                mPullRefreshListView.onRefreshComplete();
		                hideProgressDialog();
		            	mListView.setVisibility(View.VISIBLE);

		            	// After content loads the footer can be removed.
		            	if(tableFooter != null && mListView != null && tableFooter.getVisibility() == View.INVISIBLE && !loadMore && mListView.getFooterViewsCount() > 0) {
		            		try{
		            			mListView.removeFooterView(tableFooter);
		            		}catch(Exception e){}
		            	}

		            	// This next section sets the ads
		            	if(mListView != null){
		            		setAd(mListView);
		            	}
						
					} catch (Exception e) {
						handleErrorInFragment("noevents");
						e.printStackTrace();
					}
	            	
	            	// Cleared after errors too, so the scroll listener can request the next page.
	            	isDataLoading = false;
				
			}
	
			/**
			 * Perform all the necessary operations to construct and
			 * run an asynchronous request call.
			 *
			 * @return The fully-qualified request URL.
			 */
			@Override
			public String setupRequest() {
				try {
					
					String paramStr = "";
					double lat = 0;
		            double lng = 0;
					
					// A non-empty has_distance other than "yes" still adds coordinates, but as
					// "0.0" for both.
					if(com.zentetix.miacore.utils.Utils.isNotEmpty(intent.getStringExtra("has_distance"))){
						if(intent.getStringExtra("has_distance").equalsIgnoreCase("yes")){
							lat = gps.getLatitude();
							lng = gps.getLongitude();
						}						
						
						String latitude = "" + lat;
						String longitude = "" + lng;
						
						paramStr = "&lat=" + URLEncoder.encode(latitude,"UTF-8") + "&lng=" + URLEncoder.encode(longitude,"UTF-8");
					}
					
					// The "see all" category, or a missing one, is sent as no category.
					if(mCategory == null || mCategory.equalsIgnoreCase(seeAll)){
						mCategory = "";
					}
					
					// The all-categories name, compared ignoring case, is sent as an empty
					// category.
					if(category_name.equalsIgnoreCase(getString(R.string.all_categories))){
						category_name = "";
					}

					String categoryEncoded = URLEncoder.encode(category_name,"UTF-8");
					
					if (mActivity != null && intent != null && intent.getBooleanExtra("isInternalLink", false)
                            && Utils.isNotEmpty(intent.getStringExtra("location_id"))){
						
						getBaseUrl("getevents");
						TimeDateUtils.getDateToday();
						
					}

					// A "see all" of the category browser (break_tree) asks for the events below its parent.
					if ("yes".equalsIgnoreCase(intent.getStringExtra("break_tree")) && Utils.isNotEmpty(intent.getStringExtra("parent_id"))) {
						paramStr += "&childrens_of=" + URLEncoder.encode(intent.getStringExtra("parent_id"), "UTF-8");
					}
					return getBaseUrl("getevents") + "&date=" + TimeDateUtils.getDateToday() + "&request_type=" + request_type +"&category="+categoryEncoded+paramStr;
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
					handleErrorInFragment("nonet");	
				}
				
				// Returned only when UTF-8 encoding fails, which Java treats as a charset every
				// platform must support.
				return "ERROR IN URL SETTINGS";
				
			}

	}
	
	/**
	 * Separate from eventAsyncTask so paging and full reloads are cancelled independently;
	 * onDestroy cancels both.
	 */
	private EventsRestAsyncTask loadMoreTask;
	
	@Override
	public void offlineListView(){
		
		try {
			hideProgressDialog();
			mPullRefreshListView.onRefreshComplete();
			Cursor mListViewDBCursor = null;
			if(mCategory.equalsIgnoreCase(getString(R.string.all_categories))){
				mCategory = "";
			}
			mListViewDBCursor = mDatabaseHelper.getStepWiseEvents(mTabMap,mCategory);
			
			if (mListViewDBCursor != null) {
				if (mListViewDBCursor.getCount() > 0) {
        			if (mEventsArrayAdapter != null) {
        				mEventsArrayAdapter.clear();
        				mEventsArrayAdapter = null;
        			}
					// Converted rows are also kept in mOfflineDataSet.
					mOfflineDataSet = converter(mListViewDBCursor);
					mEventsArrayAdapter = new EventsArrayAdapter(mContext, row, mOfflineDataSet, wantGPS, haveNet,gps, mPageTitle);
		        	mListView.setAdapter(mEventsArrayAdapter);
		        	mListView.setVisibility(View.VISIBLE);
		        	
				} else {
					mListView.setVisibility(View.GONE);
					handleErrorInFragment("noevents");
				}
				
				// The cursor goes to Utils.manageCursor only when the query returned one.
				Utils.manageCursor(mListViewDBCursor);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			handleErrorInFragment("nonet");
		}
	}
	
	/**
	 * Offline view for a category. haveNet is cleared first so the adapter is built in offline
	 * mode. The progress dialog and the pull-refresh state are ended on every path.
	 */
	public void offlineListView2(){
		haveNet = false;
		Cursor listViewDBCursor = null;
		
		try {
			if(mCategory != null){
				if(mCategory.equalsIgnoreCase(getString(R.string.all_categories))){
					mCategory = "";
				}
				listViewDBCursor = mDatabaseHelper.getFilteredEvents(mCategory);
			}
			if (listViewDBCursor.getCount() > 0) {
				mOfflineDataSet = converter(listViewDBCursor);
				// The cursor is converted a second time to build the adapter's list, separate from
				// mOfflineDataSet.
				mEventsArrayAdapter = new EventsArrayAdapter(mActivity, row, converter(listViewDBCursor), wantGPS, haveNet,gps, mPageTitle);
				mListView.setAdapter(mEventsArrayAdapter);
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try{
						mListView.removeFooterView(tableFooter);
					}catch (Exception e){}
				}
				mListView.setVisibility(View.VISIBLE);
				
				// The offline toast appears only after a pull or doRequest, and not when paging
				// has cleared ptrTriggered.
				if(ptrTriggered){
					showOfflineToast();
				}
	        	
			} else {
				mListView.setVisibility(View.GONE);
				handleErrorInFragment("noevents");
			}
		} catch (Exception e) {
			mListView.setVisibility(View.GONE);
			handleErrorInFragment("noevents");
			e.printStackTrace();
		}
		
		Utils.manageCursor(listViewDBCursor);
		
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
		
	}

	
	/**
	 * Populates the listview once and also tests if the data has anything in it.
	 * @param mData
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData) {
		haveNet = false;

		if(mData != null){
			try {
				
            	if (mData != null) {
            		if(mData.size() > 0) {
            			mEventsArrayAdapter = new EventsArrayAdapter(mActivity, row, mData, wantGPS, haveNet,gps, mPageTitle);
		            	mListView.setAdapter(mEventsArrayAdapter);
		    			if (tableFooter.getVisibility() == View.GONE && !loadMore) {
		    				try{
		    					mListView.removeFooterView(tableFooter);
		    				}catch (Exception e){}
		    			}
		    			mListView.setVisibility(View.VISIBLE);
		    			
		    			if(ptrTriggered){
		    				showOfflineToast();
		    			}
	            	} else {
	            		mListView.setVisibility(View.GONE);
	            		handleErrorInFragment("noevents");
	            	}
            	}
            	
            	hideProgressDialog();
            	mPullRefreshListView.onRefreshComplete();

			} catch (Exception e) {
				e.printStackTrace();
				mListView.setVisibility(View.GONE);
				handleErrorInFragment("noevents");
			}
		}
	}

	
	@Override
	public int getRowLayout() {
		return R.layout.events_list_row2;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getDeviceWidth() {
		return mActivity.getWindowManager().getDefaultDisplay().getWidth();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getDeviceHeight() {
		return mActivity.getWindowManager().getDefaultDisplay().getHeight();
	}
	
	@Override
	public void scaleLogo(ImageView imageView, Drawable drawable){
        int drawableWidth = drawable.getMinimumWidth();
        int drawableHeight = drawable.getMinimumHeight();
        // Fits the logo to the device width divided by 2.15 and keeps its aspect ratio. Example:
        // width 1080 gives 502.3; a 200 by 100 drawable scales by 2.51, so the height becomes 251
        // and the width 502.
        float imageScalingFactor = (float)(getDeviceWidth()/2.15) / drawableWidth;
        int newHeight = Math.round(drawableHeight * imageScalingFactor);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        layoutParams.height = newHeight;
        int newWidth = (int)Math.round(getDeviceWidth()/2.15);
        layoutParams.width = newWidth;
        // A value of 0 removes any vertical-centre rule left on the view.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageDrawable(drawable);
        
    }


	@Override
	public void Log(String str) {
		Logger.onChannel(Channel.DEBUG, str);
	}
	
	@Override
	public void onDestroy(){
		// Both tasks are cancelled so their queued UI updates return early after the fragment is
		// gone.
		if(eventAsyncTask != null){
			eventAsyncTask.cancel(true);
		}
		
		if(loadMoreTask != null){
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}
	
	protected void handleErrorInFragment(final String errorMessage) {
		// Posts the error handling to the UI thread because background code calls this method;
		// nothing happens without an activity.
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					handleExceptions(mListView, offlineBody, loadingDialog, errorMessage);
				}
			});
		} 
	}
	
	
	
	@Override
	public void startActivityByPush(final Class clazz) {
		
		try{
			   // Acts only when the intent carries both "ctrl" and a non-empty "section_uniqueid".
			   if(mActivity != null && intent.hasExtra("ctrl") && intent.hasExtra("section_uniqueid")){
		        	
		        	final String section_uniqueid = intent.getStringExtra("section_uniqueid");
		        	
		        	if(Utils.isNotEmpty(section_uniqueid)){
		        	// After 450 ms the detail screen opens for the pushed event, unless a detail
		        	// activity already exists; the timer cancels itself after this one run.
		        	final Timer timer = new Timer();
		        	timer.schedule(new TimerTask(){
	
		                public void run() {
		                	if(EventDetailActivity.getEventDetailActivity() == null){
			                	Intent i = new Intent(mActivity,Factory.of(Controller.class).getControllerClass("EventDetailViewController"));
								i.putExtra("uniqueid", section_uniqueid);
								i.putExtra("request_type",request_type);
								i.putExtra("adMap",adMap);
								startActivity(i);
								if(adBools[2] && mManager != null){
									mManager.requestAdAndShow(2000L);	
								}
		                	}
		                	timer.cancel();
		                }
		            }, 450);
		        	
		        	}
			   }
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void onClickShowBanner(View view) {
		try{
			// A banner is rebuilt and added whenever the ad area exists; without one, this call
			// only hides the ad area.
			if (adLayout != null) {
				removeBanner();
				// The banner uses the ad server URL and publisher id from the settings parsed in
				// parseJSON, with this fragment as its listener.
				mAdView = new AdView(mActivity, adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true, true);
				mAdView.setAdListener(this);
				adLayout.addView(mAdView);
			} else {
			// Without an ad area there is nothing to show.
			hideAd();
			}
			
		}catch(Exception e){
			hideAd();
		}
	}

	/**
	 * Drops the previous banner so repeated loads replace it instead of stacking banners.
	 */
	private void removeBanner() {
		if (mAdView != null) {
			if (adLayout != null) {
				// Remove the banner from its parent view
				if (mAdView != null) {
					adLayout.removeView(mAdView);
					mAdView = null;
				}
			}
		}
	}
	
	public void hideAd() {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
	
    }
	
	public void onClickShowVideoInterstitial(View view) {
		if (mManager != null) {
			if (view != null) {
			mManager.requestAd(); // queue the ad request
			}
		}
}
	@Override
	public void adClicked() {
	}

	@Override
	public void adClosed(Ad ad, boolean completed) {
	}

	@Override
	public void adLoadSucceeded(Ad ad) {
		// Shows the ad only when the manager reports it as loaded.
		if (mManager != null && mManager.isAdLoaded()) {
			mManager.showAd();
		}
	}

	@Override
	public void adShown(Ad ad, boolean shown) {
	
		}




	/**
	 * Called after every load. On the UI thread it shows the ad area, builds a new AdManager and a
	 * fresh banner; an IllegalArgumentException hides the ad area instead.
	 */
	public void setAd(final View view){
    	if(mActivity != null && view != null){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
        				try {
        					if(adLayout != null){
        					adLayout.setVisibility(View.VISIBLE);
        					mManager = new AdManager(mActivity, adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true);
        					onClickShowBanner(view);
        					}
        				} catch(IllegalArgumentException e) {
        					hideAd();
        				}
            }
        });
    	}
        
    }

	/**
	 * Set from the intent's "has_distance" extra and passed to every adapter with the GPS tracker.
	 */
	private boolean wantGPS;
	private GPSTracker gps;

	@Override
	public void noAdFound() {
		hideAd();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String mStrContent) {
		
		// Reads the reply's top-level keys: "data" rows, "adv_settings", the "next" page link and
		// "deleted" ids. It returns the rows of this response, or null when the text is not valid
		// JSON.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		JSONObject json;
		try {
			json = new JSONObject(mStrContent);
			Iterator iter = json.keys();
			
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (key.equals("data")) {
					// extract application data from content array
					JSONArray content = json.getJSONArray("data");
					for (int i = 0; i < content.length(); i++) {
						final JSONObject obj = content.getJSONObject(i);
						// Each row becomes a map of the object's keys to their values as strings
						// from optString.
						ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
						
						Iterator innerIter = obj.keys();
						while (innerIter.hasNext()) {
							String innerKey = (String) innerIter.next();
							map.put(innerKey, obj.optString(innerKey));
						}
						// end inner iteration
						mDataSet.add(map);
					}
				} else if (key.equals("adv_settings")) {
						JSONObject advMap = json.getJSONObject("adv_settings");
						Iterator ad_iter = advMap.keys();
						
						while (ad_iter.hasNext()) {
							String adKey = (String) ad_iter.next();
							
							// Empty ad values are stored as "" so later lookups find a present,
							// empty entry.
							if(Utils.isEmpty(advMap.optString(adKey))){
								adMap.put(adKey, "");
							}
							else{
								adMap.put(adKey, advMap.optString(adKey));
							}
						}
						
				} else if (key.equals("next")) {
					nextDataUrl = json.get("next").toString();
				} else if (!loadMore) {
					// Deleted ids are collected only when the previous response allowed no paging,
					// because loadMore is updated after this loop.
					if(key.equals("deleted")){
						JSONArray content = json.getJSONArray("deleted");
						
						for (int i = 0; i < content.length(); i++) {
							final String uniqueid = content.optString(i);
							mDeleteSet.add(uniqueid);
						}
					}
				}
			}
			
			sizeLimit = mDataSet.size();
			
			// Paging needs more than 9 rows and a real next link: 10 rows with a next URL set
			// loadMore and clear ptrTriggered, while 9 rows or an "EOF" link turn paging off.
			if (sizeLimit > 9) {
				if (Utils.isNotEmpty(nextDataUrl)
						&& !nextDataUrl.equalsIgnoreCase("EOF")) {
					loadMore = true;
					ptrTriggered = false;
				} else {
					loadMore = false;
				}
			} else {
				loadMore = false;
			}
			
			// Appended to mOnlineDataSet, which keeps growing across pages.
			for (ConcurrentHashMap<String, String> m : mDataSet) {
    			mOnlineDataSet.add(m);
    		}
			
			// Ad flags are recomputed from the possibly updated adMap after each response.
			adBools = getAdBooleans(adMap);
			
			return mDataSet;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public View getSectionHeaderView(String sectionHeader) {
		// Sectioned lists are not used by this screen; these members return null, 0 or do nothing.
		return null;
	}
	
	@Override
	public int getHeaderRowLayout() {
		return 0;
	}
	
	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, String request_type) {
		return null;
	}
	
	@Override
	public void resetParams() {
		
	}
	
	@Override
	public void setVariablesForDataSets() {
		
	}

}
