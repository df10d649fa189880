/*
 * Base list screen that reads its category and display options from the launching Intent, builds a
 * pull-to-refresh list with a styled title header and an animated loading footer, and turns JSON
 * responses into rows of string maps. onCreate calls setPtrView, which fills the category fields,
 * sets up the map and filter buttons and location tracking, then hands the inner ListView to
 * setListView. setListView styles that list through setListAppearance, addHeaderView and
 * setListRowDivider, and all three act on the mListView field. parseJSON appends each page to
 * mOnlineDataSet and uses loadMore and nextDataUrl to decide whether another page may be fetched,
 * while getRowMap and getUniqueId read rows back, preferring the online set over the offline one.
 * startActivityByPush opens a detail screen from push extras after a short delay, and subclasses
 * supply resetParams.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief: This is the class that should be extend to call all the table sections
 */
public abstract class ZenteTixListActivity extends ZenteTixActivity implements IList {

    /**
     * Filled from Intent extras in setPtrView; each starts as an empty string and keeps that value
     * when its extra is not present.
     */
    public String categoryName = "", category_id = "", component = "", leaf_name = "", break_tree = "", parent_id = "";

	/* GPS and Map location manager */
    protected boolean wantGPS;
	
	protected CategoryPopup window;

    /**
     * Set by parseJSON from the response's next key; the literal EOF marks that no further page is
     * to be requested.
     */
    public String nextDataUrl = "";

	/**
	 * parseJSON sets loadMore to true only when another page is available, and clears ptrTriggered
	 * at the same moment.
	 */
	public boolean  genericLoad = false, loadMore = false, ptrTriggered = false, retryBtnClicked = false;

    public PullToRefreshListView mPullRefreshListView;

    public LinearLayout tableHeader, tableFooter;

    public MarqueeTextView tvHeaderTitle;

    public TextView tvFooterDate;
    
    protected boolean isCategorised;

    /**
     * Read by the row lookups only while mOnlineDataSet is empty.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineDataSet = new CopyOnWriteArrayList<>();

    /**
     * Every successfully parsed page is appended here, and the row lookups use this list whenever
     * it has rows.
     */
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet = new CopyOnWriteArrayList<>();

    /**
     * Holds ids from a response's deleted array; parseJSON collects them only while loadMore is
     * false.
     */
    public CopyOnWriteArrayList<String> mDeleteSet = new CopyOnWriteArrayList<>();

    public CopyOnWriteArrayList<String> mGalleryImages = new CopyOnWriteArrayList<>();

	
	/**
	 * sizeLimit holds the number of rows the last successful parseJSON produced, an error row
	 * included.
	 */
	public int row, sizeLimit;

    public ImageView mPBarImageView;

    public TextView mPBarTextView;

    public int mCurrentScrollState;

    public Animation mRotateAnimation;

	public String hasDetails = "yes";

    protected boolean isOneTier;
    
    /* you can change the margin between the rows */
	protected int rowSpace = 0;

	/**
	 * for some modules, we want to build the header differently (more built-in)
	 */
	public boolean skipTraditionalHeader = false;
	
	/**
	 * Layout id handed to setPtrView by onCreate; a value of -1 skips all list setup.
	 */
	public int ptrId = R.id.pull_refresh_list;

	/* Goes back when the back button is clicked */
	public View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ZenteTixListActivity.this.onBackPressed();
		}
	};

	/* Opens the locations map when the map button is clicked, if the network is available */
	public View.OnClickListener mapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.onChannel(Channel.DEBUG, "# CLICKED MAP");
			// The map opens only with a connection, and the result is stored in haveNet in both
			// branches.
			if (ZenteTixListActivity.this.haveNetConnection()) {
				ZenteTixListActivity.this.haveNet = true;
				try {
					Intent intent = new Intent(ZenteTixListActivity.this, LocationsOnMapActivity.class);
					// SINGLE_TOP with CLEAR_TOP brings an existing map screen forward and drops
					// the screens above it, instead of stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The category is forwarded only when this screen received one.
					if (Utils.hasBundleValue(ZenteTixListActivity.this.getIntent(), "category")) {
						intent.putExtra("category", ZenteTixListActivity.this.getIntent().getStringExtra("category"));
					}
					Utils.copyBundleValue("isChild", true, intent);
					ZenteTixListActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			// Without a connection the map is not opened and the offline toast is shown.
			ZenteTixListActivity.this.haveNet = false;
			ZenteTixListActivity.this.showOfflineToast3();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The category filter starts hidden; setPtrView only restyles its icon and never changes
		// its visibility.
		spinner.setVisibility(View.GONE);
		/* Done because the ptr needs to be set up */
        setPtrView(ptrId);
    }
	

	/**
	* Set the ListView that we want to use with the custom SCP
	**/
	public void setPtrView(int ptr_id) {
		
		// With -1 nothing runs, including the Intent parsing, so all category fields stay empty.
		if (ptr_id != -1) { // the pull to refresh is needed
			
		    try {
		    	showProgressDialog();
		    	getDefCurrency();
		    	
		    	/**
		    	 * Get the component (internal data provider classname) to check whether the list is using a provider directly
		    	 * */
		    	if(Utils.hasBundleValue(getIntent(), "component")) {
		    		component = getIntent().getStringExtra("component");
		    	}
    			/**
				 * Check the category value to load the data and if
				 * category name is NULL only, load the categories list
				 * */
    			if(Utils.hasBundleValue(getIntent(), "category")) {
    				categoryName = getIntent().getStringExtra("category");
    			}

				/**
				 * Category_id is not NULL only pick this or fetch from getController_args
				 * */
    			if(Utils.hasBundleValue(getIntent(), "category_id")) {
    				category_id = getIntent().getStringExtra("category_id");
    			}
    			// uniqueid is read after category_id, so when both extras are present uniqueid
    			// wins.
    			if(Utils.hasBundleValue(getIntent(), "uniqueid")) {
    				category_id = getIntent().getStringExtra("uniqueid");
    			}
    			// Fallback to the controller_args JSON; on any parse failure the exception is
    			// printed and category_id keeps its earlier value.
    			if (category_id == null || category_id.length() == 0) { 
    				//try to get it from the controller args
    				try {
    					String controller_arguments = getIntent().getExtras().getString("controller_args");
    					HashMap controller_args_map =
    							(HashMap) JSONParser.getInstance().parse(controller_arguments, HashMap.class);
    					
						category_id = (String) controller_args_map.get("category_id");
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    			/**
				 * Check the parent_id value to load the data
				 * */
    			if(Utils.hasBundleValue(getIntent(), "parent_id")) {
    				parent_id = getIntent().getStringExtra("parent_id");
    			}
    			
    			if(Utils.hasBundleValue(getIntent(), "leaf_name")) {
    				leaf_name = getIntent().getStringExtra("leaf_name");
    			}
    			if(Utils.hasBundleValue(getIntent(), "break_tree")) {
    				break_tree = getIntent().getStringExtra("break_tree");
    			}
    			/**
    			 * Check if want to get the GPS distance
    			 * Overwrite the wantGPS : I want the user's position 
    			 * */
    			if(Utils.hasBundleValue(getIntent(), "has_distance") &&
    					Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) &&
    					getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")) {
    				// Set only when has_distance equals yes ignoring case; any other value leaves
    				// wantGPS as it was.
    				wantGPS = true;
    			}
    				
    			
    			// The screen counts as categorised when any one of the category, category_id or
    			// parent_id extras is present.
    			isCategorised = Utils.hasBundleValue(getIntent(), "category") || Utils.hasBundleValue(getIntent(), "category_id") || Utils.hasBundleValue(getIntent(), "parent_id");
    			
    			Logger.onChannel(Channel.DEBUG, "# THIS MAKEITAPPLISTACTIVITY IS CATEGORIZED ? "+ isCategorised);
    			
    			HashMapUtils.printObjectMap(Utils.getBundleValues(this));
    			
    			// A one-tier list needs both a categorised screen and a category_type extra.
    			isOneTier = isCategorised && Utils.hasBundleValue(getIntent(), "category_type") ? true : false;
    			
    			/**
				 * We check if we have already loaded the map button
				 * if not, we take the reference from the layout according to the given identifier
				 * */
				if (mappa == null) {
					// The header view is searched only when no map button reference exists yet.
					mappa = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
				 }
				if (mappa != null) {
					mappa.setIconByKey("icon_marker_location");
					mappa.setIconColorByKey("app_navbar_icons_color", true);
	                mappa.setIconSize(22);
	    			
					// The map button is shown and wired to mapListener only when GPS distance was
					// requested.
					if (wantGPS) {
						mappa.setVisibility(View.VISIBLE);
						mappa.setOnClickListener(mapListener);
					}
					else {
						mappa.setVisibility(View.GONE);
					}
				}
				
				/**
				 * We check if we have already loaded the category filter
				 * if not, we take the reference from the layout according to the given identifier
				 * */
				if (spinner == null) {
					spinner = (AwesomeTextView) headerContainer.findViewById(R.id.tvspinner_filter);
				 }
				if (spinner != null) {
					spinner.setIconByKey("icon_category");
					spinner.setIconColorByKey("app_navbar_icons_color", true);
	                spinner.setIconSize(22);
				}
				
				// The tracker is always created, but canGetLocation is called only when wantGPS is
				// set.
				gps = new GPSTracker(getActivity());
	    		if (wantGPS == true) {
	    			gps.canGetLocation();
	    		}
               
	    		/**
	    		 * I want the user's position
	    		 * */
                        try {
							// The location service is started whatever wantGPS holds; a failure is
							// printed and setup continues.
							new LocationProvider(this).startService(new Intent(this, LocationProvider.class));
						} catch (Exception e) {
							e.printStackTrace();
						}

                mPullRefreshListView = (PullToRefreshListView) findViewById(ptr_id);
                mPullRefreshListView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                // Full-width mode removes all margins and padding; otherwise the list gets 10 px
                // margins and 1 px padding on every side but the bottom, in raw pixels with no
                // density scaling.
                if(IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes"))  {
                	llp.setMargins(0,0,0,0);
                	mPullRefreshListView.setPadding(0, 0, 0, 0);
                } else {
                	llp.setMargins(10,10,10,10);
                	mPullRefreshListView.setPadding(1, 1, 1, 0);

                }
                mPullRefreshListView.setLayoutParams(llp);
                // The field must be assigned before setListView, because addHeaderView and
                // setListRowDivider read mListView rather than the argument.
                mListView = mPullRefreshListView.getRefreshableView();
                setListView(mListView);
                
		    } catch (NumberFormatException e1) {
		    	e1.printStackTrace();
		    } catch (Exception e1) {
		    	e1.printStackTrace();
		    }
		}
	}
	
	/**
	 * Styles the list first so the title header is added before the footer, then inflates the
	 * loading footer with its rotating image, text and optional update date.
	 */
	public void setListView(ListView list) {
		if (list != null) {
			// Done like this to enable the PullToRefresh
			setListAppearance(list);
			
			/** Set the rotate animation for when the API call is in process and when it is over */
      		mRotateAnimation = CustomProgressBar.getAnimation();
      		
      		/* Set up a custom layout for the progress bar for pull to refresh */
      		tableFooter = CustomProgressBar.setPBarLayoutBG((LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_footer, null), getActivity());		
      		mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
            // The scale factor is looked up for the footer variant of the progress bar.
            Float scaleFactor = CustomProgressBar.getPBarScalingFactor("footer");
            mPBarImageView.setBackgroundDrawable(
            BitmapLoader.getScaledImageDrawable(R.drawable.default_ptr_rotate, scaleFactor, getActivity()));
            mPBarTextView = CustomProgressBar.setCustomPBarFooterText((TextView) tableFooter.findViewById(R.id.pBar_text), getActivity());
           
            // The update date is styled when the setting is yes and hidden when the setting is
            // absent.
            if(IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")){
	            if(IPConstants.getKeySafely("app_std_progressbar_date_visibility").equalsIgnoreCase("yes")) {
	            	tvFooterDate = CustomProgressBar.setCustomPBarDateText((TextView) tableFooter.findViewById(R.id.tvUpdateDate), getActivity());
	            }
            }
            else {
            	tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
            	tvFooterDate.setVisibility(View.GONE);
            }
            
            tableFooter.setGravity(Gravity.CENTER);
            // The footer is added with no data and as not selectable, so taps on the loading row
            // do not count as item clicks.
            list.addFooterView(tableFooter, null, false);
            // The rotation starts at once, so the footer spins as soon as the list is shown.
            mPBarImageView.startAnimation(mRotateAnimation);
		}
	}
	
    /**
     * Adds the title header as a non-selectable list header unless skipTraditionalHeader is set; a
     * non-numeric left-margin or size setting throws NumberFormatException, which is caught, and
     * the header is then not attached.
     */
    public void addHeaderView() {
    	if (!skipTraditionalHeader) {
    		try {
	    		int extraSpace = 0;
	    		int margin_int = 0;
	    		float scale = getResources().getDisplayMetrics().density;
				
	    		if(IPConstants.app_settings.containsKey("app_std_table_header_left_margin")) {
	    			margin_int = Integer.parseInt(IPConstants.app_settings.get("app_std_table_header_left_margin"));
	    		}
	    		
	    		if(extraSpace == 0) extraSpace = margin_int;
	    		else extraSpace += margin_int;
				     			
	    		// The margin is given in dp, so a setting of 8 at density 2.0 gives 16 px.
	    		extraSpace = (int) (extraSpace * scale);
				
				/* Set up a custom layout for the Header title */
				tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);
				tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);
				
				String headerAlignment = "";	
				/* If the header alignment is set as empty */	
				if(Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment")))
					headerAlignment = IPConstants.getKeySafely("app_std_title_header_alignment");
				/* If the key is present, use its value */
				if((IPConstants.getKeySafely("app_std_title_header_alignment") != null))
					headerAlignment = IPConstants.getKeySafely("app_std_title_header_alignment");
				tvHeaderTitle.setPadding(extraSpace, 0, 0, 0);
				
				if (headerAlignment == null || headerAlignment.trim().equalsIgnoreCase("left")|| headerAlignment.trim().equalsIgnoreCase("") ) {
					// Left, blank or missing alignment adds a further 13 dp, so the example above
					// becomes 16 + 26 = 42 px.
					tvHeaderTitle.setPadding(extraSpace + (int) (13 * scale), 0, 0, 0);
				}
				tableHeader = CustomTableHeader.alignTableHeader(tableHeader, tvHeaderTitle);
				int headerColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
				tvHeaderTitle.setTextColor(headerColor);
				if(IPConstants.app_settings.containsKey("app_std_title_header_font_android")){
					Typeface headerFont = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
					tvHeaderTitle.setTypeface(headerFont);
				}
				if(IPConstants.app_settings.containsKey("app_std_title_header_size")){
					tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size")));
				}
				// Attaches to the mListView field, so that field must already hold the list.
				mListView.addHeaderView(tableHeader, null, false);
    		} catch (NumberFormatException nfe) {
    			nfe.printStackTrace();
    		}
		}
	}
    
    /**
     * Builds the same title header but appends it to the LinearLayout with id mContainer; here the
     * left margin is used as raw pixels, with no density scaling.
     */
    public void addGridViewHeader(int mContainer) {
    	if (!skipTraditionalHeader) {
    		try {
	    		int extraSpace = 0;
	    		int margin_int = 0;
				if(IPConstants.app_settings.containsKey("app_std_table_header_left_margin")) {
					margin_int = Integer.parseInt(IPConstants.app_settings.get("app_std_table_header_left_margin"));
				}
				
				if(extraSpace == 0) extraSpace = margin_int;
				else extraSpace += margin_int;
				
				/* Set up a custom layout for the Header title */
				tableHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cc_table_header, null, false);
				tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);
				tvHeaderTitle.setPadding(extraSpace, 0, 0, 0);
				tvHeaderTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tableHeader = CustomTableHeader.alignTableHeader(tableHeader, tvHeaderTitle);
				int headerColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
				tvHeaderTitle.setTextColor(headerColor);
				if(IPConstants.app_settings.containsKey("app_std_title_header_font_android")){
					Typeface headerFont = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
					tvHeaderTitle.setTypeface(headerFont);
				}
				if(IPConstants.app_settings.containsKey("app_std_title_header_size")){
					tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size")));
				}
				((LinearLayout) findViewById(mContainer)).addView(tableHeader);
    		} catch (NumberFormatException nfe) {
    			nfe.printStackTrace();
    		}
		}
    	
	}

	public void setListRowDivider() {
		
		try {
			
			if(IPConstants.app_settings.containsKey("app_std_table_row_space")) {
				// Row spacing in pixels; a non-numeric value throws inside the single try, so the
				// rest of the styling in this method is skipped.
				rowSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));
			}
			
			if(IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
				
				// The separator is transparent both for the value clear and when the setting is
				// missing.
				if(IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase("clear")) {
					ColorDrawable rowColor = new ColorDrawable(android.graphics.Color.TRANSPARENT);
					mListView.setDivider(rowColor);
				} 
				else {
					ColorDrawable rowColor = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_table_row_separator_color")));
					mListView.setDivider(rowColor);
	        	}
			} 
			else {
				ColorDrawable rowColor = new ColorDrawable(android.graphics.Color.TRANSPARENT);
				mListView.setDivider(rowColor);
	        }
			
			mListView.setDividerHeight(rowSpace);
			
			// When the spacing is larger than 1 px the list is scrolled by that amount once.
			if (rowSpace > 1){
				mListView.scrollBy(0, rowSpace);
			}
			
			// The cache is turned off and the hint made transparent so the rows over the custom
			// background are not drawn against a solid colour while scrolling.
			mListView.setScrollingCacheEnabled(false);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			
			mListView.setSelector(R.drawable.list_selector);
			
			if (IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
				mListView.setBackgroundColor(Color.TRANSPARENT);
			} 
			else {
				
				// The value 0 is a fully transparent colour, used when a setting says clear.
				int borderColor = 0;
				int bgColor = 0;
				float radius = 0;

				if(!IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
					borderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));

				if (!IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase("clear"))
					bgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));

				// A missing or unparseable radius leaves 0, which gives square corners.
				try {
					radius = Float.parseFloat(IPConstants.getKeySafely("app_std_border_radius"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Builds the rounded box with a 2 px border in the border colour, filled with the
				// background colour.
				GradientDrawable shapeDrawable = CustomGradientDrawable.getShapedDrawable(radius, bgColor, borderColor, 2, "round_top");
				
				mListView.setBackgroundDrawable(shapeDrawable);
				mListView.setFadingEdgeLength(0);
			} 
			
			mListView.setFadingEdgeLength(0);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

	}

	/**
	 * Registers the list for context menus, then adds the header and the divider styling; a null
	 * list is returned unchanged with nothing done.
	 */
	public ListView setListAppearance(ListView mListView) {
		if (mListView != null) {
			mListView.setHeaderDividersEnabled(false);  
			registerForContextMenu(mListView);
			addHeaderView();
			setListRowDivider();
		}
		return mListView;
	}
	



	/**
	 * Returns the uniqueid of the row at position, taken from mOnlineDataSet when it has rows and
	 * from mOfflineDataSet otherwise; exceptions raised inside, such as no rows in either list or
	 * an out-of-range position, are printed and an empty string is returned.
	 */
	@Override
	public String getUniqueId(int position) throws ItemNotFoundException {
		
		ConcurrentHashMap<String, String> mDataMap = new ConcurrentHashMap<>();
		
		try {
			
			if (mOfflineDataSet == null || mOfflineDataSet.size() == 0) {
				if (mOnlineDataSet == null || mOnlineDataSet.size() == 0) {
					throw new ItemNotFoundException();
				}
			}
			
			
			if (null != mOnlineDataSet && mOnlineDataSet.size() > 0) {
				mDataMap = mOnlineDataSet.get(position);
			} else {
				mDataMap = mOfflineDataSet.get(position);
			}
			
			return mDataMap.get("uniqueid");
		
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		return "";
	}
	
	/**
	 * Returns the row at position in the given list; for a null or empty list or a bad position
	 * the exception is printed and a new empty map is returned.
	 */
	public ConcurrentHashMap<String, String>  getRowMap(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataset, int position) throws ItemNotFoundException {
		
		ConcurrentHashMap<String, String> mDataMap = new ConcurrentHashMap<>();
		
		try {
			
			if (mDataset == null || mDataset.size() == 0) {
				throw new ItemNotFoundException();
			}
		
			mDataMap = mDataset.get(position);
			
			return mDataMap;
		
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		return mDataMap;
	}

	
	/**
	 * Same lookup as getUniqueId but returns the whole row, or a new empty map on any failure.
	 */
	public ConcurrentHashMap<String, String>  getRowMap(int position) throws ItemNotFoundException {
		
		ConcurrentHashMap<String, String> mDataMap = new ConcurrentHashMap<>();
		
		try {
			
			if (mOfflineDataSet == null || mOfflineDataSet.size() == 0) {
				if (mOnlineDataSet == null || mOnlineDataSet.size() == 0) {
					throw new ItemNotFoundException();
				}
			}
		
			if (null != mOnlineDataSet && mOnlineDataSet.size() > 0) {
				mDataMap = mOnlineDataSet.get(position);
			} else {
				mDataMap = mOfflineDataSet.get(position);
			}
			
			return mDataMap;
		
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		return mDataMap;
	}
	
	/** 
	 * @param data the JSON response
	 * @return the data to show
	 **/
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String data){
		// Walks the top-level keys of the response: data items become rows, adv_settings fills
		// adMap, next sets the paging URL, deleted adds ids and error adds one error row.
		ConcurrentHashMap<String, String> rowMap;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parsed = new CopyOnWriteArrayList<>();
		
		try {
			
			JSONObject jObj = new JSONObject(data);
	        Iterator<String> iter = jObj.keys();
			// Cleared first so that a response without a next key ends paging.
			nextDataUrl = "";
			
			while (iter.hasNext()) {
	        	String key = iter.next();
	    		if (key.equalsIgnoreCase("data")) {
	    			
	    			JSONArray ja = jObj.getJSONArray(key);
	    			for (int i=0; i < ja.length(); i++) {
	    	        	JSONObject jItem = ja.getJSONObject(i);
	    	        	@SuppressWarnings("rawtypes")
						Iterator iter1 = jItem.keys();

	    	        	rowMap = new ConcurrentHashMap<>();
	    	        	
	    	        	while (iter1.hasNext()) {
	    	        		String key1 = (String) iter1.next();
	    	        		
	    	        		// For prices, isNewPrice is set; when prices is an object, only the
	    	        		// entry whose key equals DEF_CURRENCY ignoring case gives a formatted
	    	        		// price, and if none matches the row has no price key; any other
	    	        		// prices value gives an empty price.
	    	        		if (key1.equalsIgnoreCase("prices") ) {
	    	        			isNewPrice = true;
	    	        			//check if they are using the old code or the new code
	    	        			if (jItem.get(key1) instanceof JSONObject) {
	    	        				Log("prices2");
	    	        				JSONObject jPrices = jItem.getJSONObject(key1);
	    	        				Iterator pricesIt = jPrices.keys();
	    	        				
	    	        				while (pricesIt.hasNext()) {
	    	        					String keyPrice = (String) pricesIt.next();	    	        					
	    	        					
	    	        					if (keyPrice.equalsIgnoreCase(DEF_CURRENCY) ) {
	    	        						HashMap<String, String> fCur = Utils.getFormattedCurrencyByCode(mContext, DEF_CURRENCY,jPrices.optString(keyPrice));
	    	        						
	    	        						if (fCur != null && fCur.size() > 0)
	    	        							rowMap.put("price", fCur.get("symboled_currency"));
	    	        						else rowMap.put("price", "");
	    	        					}
									}
	    	        				
	    	        			} else {
	    	        				rowMap.put("price", "");
	    	        			}

	    	        		} else {
	    	        			// Every other key is copied as its string form.
	    	        			rowMap.put(key1, jItem.optString(key1));
	    	        		}
	    	        	}
	    	        	parsed.add(rowMap);
	    			}
	    		}
		    		
		    		// Each advert setting is copied into adMap, with empty values stored as empty
		    		// strings, and setAd then applies them.
		    		if (key.equalsIgnoreCase("adv_settings")) {
		    			
		    			JSONObject jAdv = jObj.getJSONObject(key);
		    			
		    			Iterator iter2 = jAdv.keys();
		    	        
		    	        while (iter2.hasNext()) {
		    	        	key = (String) iter2.next();
		    	        	String value = jAdv.optString(key);
		    	        	if (Utils.isEmpty(value)) { 
		    	        		adMap.put(key, "");
		    	        	} else {
		    	        		adMap.put(key, value);
		    	        	}
		    	        }
		    	        
		    	        setAd();
		    		} 
		    		else if (key.equalsIgnoreCase("next")) {
		    			nextDataUrl = jObj.get(key).toString();
		    		}
		    		else if (!loadMore && key.equals("deleted")) {
	    				JSONArray ja = jObj.getJSONArray(key);

			    		for (int i=0; i < ja.length(); i++) {
			    			mDeleteSet.add(ja.optString(i));
		    			}

			    	}
		    		
		    		else if (key.equalsIgnoreCase("error")) {
						// An error object becomes a single row with code and message, returned
						// along with the data rows.
						rowMap = new ConcurrentHashMap<>();
		    			JSONObject jError = jObj.getJSONObject(key);

		    			for (int j = 0; j < jError.length(); j++) {
		    				String errorcode = jError.getString("code");
		    				String errormessage = jError.getString("message");
		    				rowMap.put("code", errorcode);
		    				rowMap.put("message", errormessage);
		    			}

		    			parsed.add(rowMap);
		    		}
	        }
			
			sizeLimit = parsed.size();
			
			// Example: 10 rows with next set to p2 turns loadMore on; 9 rows, or a next of EOF or
			// none, turns it off and stores EOF.
			if (parsed.size() > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
	        	loadMore = true;
	        	ptrTriggered = false;
	        } 
	        else {
	        	loadMore = false;
	        	nextDataUrl = "EOF";
	        }
			
			// Earlier pages remain in mOnlineDataSet, because this method only appends to it and
			// never clears it.
			mOnlineDataSet.addAll(parsed);
			
			// The advert flags are recomputed from everything adMap now holds.
			adBools = getAdBooleans(adMap);
			
			return parsed;
			
		} catch (Exception e) {
			e.printStackTrace();
			
			Logger.onChannel(Channel.DEBUG, "# OCCURRED WITH : "+ data);
			
			// On any failure the no-data state is shown and null is returned; since addAll comes
			// later, none of this response's rows reach mOnlineDataSet.
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		
		return null;
	}
	
	/**
     * This sets the footer of the pull-to-refresh list view to have the dots or not
     **/
    public void setFooterVisible(boolean visible) {
    }

	
	/**
	 * Groups rows into sections by the value under key: distinct non-null values are sorted in
	 * TreeMap's natural string order, then each header takes every row whose value matches it
	 * ignoring case, in dataset order. Example: rows with Pop, Jazz, Pop yield the Jazz row, then
	 * both Pop rows. Rows without the key are left out.
	 */
	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataset, String key) {
		
		CopyOnWriteArrayList<SectionListItem> sections = new CopyOnWriteArrayList<>();

		Map<String, String> map = new HashMap<>();

		/* Go through the list of items in the main Body of POJOs */
		for(ConcurrentHashMap<String, String> todays_call : dataset ) {
			
			String header = todays_call.get(key);
			
			if (header != null) map.put(header, header);
			
		}

		Map<String, String> treeMap = new TreeMap<>(map);
		

		if(treeMap != null && !treeMap.isEmpty()) {

			for(Map.Entry obj : treeMap.entrySet()) {
				

				String headerTitle = ((String) obj.getValue()).trim();
				for(ConcurrentHashMap<String, String> todays_call : dataset ) {
					
					String header = todays_call.get(key);
					
					if(headerTitle.equalsIgnoreCase(header)) {
						sections.add(new SectionListItem(todays_call, headerTitle));
					}
					
				}
			}
		}
		
	return sections;
	}
	
	/**
	 * Removes extra fromPush
	 */
	@Override
	public void removePushExtras(){
		// Removing ctrl and section_uniqueid means a later startActivityByPush finds them missing
		// and opens nothing.
		if(getIntent() != null){
			if(Utils.hasBundleValue(getIntent(), "ctrl")) {
				getIntent().removeExtra("ctrl");
			}
			if(Utils.hasBundleValue(getIntent(), "section_uniqueid")) {
	    		getIntent().removeExtra("section_uniqueid");
	    	}
		}
	}
    
    
    /**
	 * Starts the details activity from push message
	 */
	@Override
	public void startActivityByPush(final Class activityName){

		// A null target class opens nothing.
		if(activityName == null){
			return;
		} else {
			try {
				final 	String section_name 	= getIntent().getStringExtra("ctrl");			
				final 	String section_uniqueid	= getIntent().getStringExtra("section_uniqueid");
				
				// Both push extras must be non-empty for anything to open.
				if(Utils.isNotEmpty(section_name) && Utils.isNotEmpty(section_uniqueid)){
					final Timer timer = new Timer();
					// The Timer runs the task on its own background thread after 450 ms, and
					// cancelling it after the single run lets that thread end.
					timer.schedule(new TimerTask() {
				      @Override
				      public void run() {
				    	  try {
				    		 Intent intent = new Intent(ZenteTixListActivity.this,  activityName);
				    		 // The video list is recognised by its simple class name and gets ctrl
				    		 // and section_uniqueid; every other target gets only uniqueid.
				    		 if(activityName.getSimpleName().contains("VideosListActivity")) {
				    			 intent.putExtra("ctrl", section_name);
				    			 intent.putExtra("section_uniqueid", section_uniqueid);
				    		 } else intent.putExtra("uniqueid", section_uniqueid);
				    		 startActivity(intent);
				    	  } catch (Exception e) {
							e.printStackTrace();
						  }
				    	  timer.cancel();
				      }
				    }, 450);
				}
				
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
	}   	
    
    /**
     * The title argument only decides whether the header is shown and, with a custom header,
     * styles its background; the displayed text comes from Intent extras.
     */
    public void setTableHeaderTitle(String title) {
    	if (tableHeader != null) {
    		
    		// A null or empty title hides the header.
    		if (!Utils.isNotEmpty(title)) {
    			tableHeader.setVisibility(View.GONE);
    		} 
    		else {
    			// When app_has_header is not yes, the header is hidden and removed from the list.
    			if (IPConstants.app_settings.containsKey("app_has_header") &&
    	        		(IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")))  {
			        	
    				if(IPConstants.app_settings.containsKey("app_has_custom_header") &&
    	        			IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("YES")){
    	        		tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, title);
    				} 
    				else {
    					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
    				}
    				
    				tvHeaderTitle.setVisibility(View.VISIBLE);
    				
    				
    				String module = "";
    				
    					// Text source in priority order: leaf_name for categorised lists, the
    					// title extra when hasInForYouLogin is true, the setting named by
    					// title_key, then title_internal.
    					if (isCategorised && StringUtils.isNotEmpty(getIntent().getStringExtra("leaf_name"))) {
    						module = getIntent().getStringExtra("leaf_name");
    					} else if (hasInForYouLogin() 
    							&& (Utils.hasBundleValue(getIntent(), "title")) && (StringUtils.isNotEmpty(getIntent().getStringExtra("title")))) {
    						
    						String fullTitle = WordUtils.capitalize(getIntent().getStringExtra("title"));

    						module = fullTitle;

    	    				// Example: title events: summer is capitalised to Events: Summer and
    	    				// cut at the colon to Events.
    	    				if (module.contains(":")) {
    	    					String[] modules = StringUtils.split(module, ":");
    	    					module = (modules != null && modules.length > 0) ? modules[0] : module;
    	    				}

    					}else if (Utils.hasBundleValue(getIntent(), "title_key")) {
    						module = IPConstants.getKeySafely(getIntent().getStringExtra("title_key"));
    					} else if (Utils.hasBundleValue(getIntent(), "title_internal")) {
    						module = getIntent().getStringExtra("title_internal");
    					}
    	        	
    	        	try {
						// The module text, normalised, is looked up as a string resource name;
						// when one exists its localised text replaces module, otherwise getString
						// throws for the missing id and module is kept.
						int resourceId = getActivity().getApplicationContext().getResources().getIdentifier(
								com.zentetix.miacore.utils.StringUtils.normalizeForLocalization(module), "string", 
								getActivity().getPackageName());
						module = getActivity().getApplicationContext().getResources().getString(resourceId);
					} catch (Exception e) {
						// This is the case when there is no localization found
						// which is fine
						// do nothing
					}
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") &&
				    		IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
					    tvHeaderTitle.setText(module.toUpperCase(Locale.getDefault()));
                    }
					else {
                         tvHeaderTitle.setText(Utils.capitalizeFirstLetters(module));
                    }
					
					
					
					// A title_header extra overrides every text chosen above.
					if(Utils.isNotEmpty(getIntent().getStringExtra("title_header"))) {
						tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));
					}
					// This font comes from app_std_title_header_font and replaces any font that
					// addHeaderView set from the _android key.
					Typeface Title_font = FontManager.getInstance(this).getFont(IPConstants.getKeySafely("app_std_title_header_font"));
		        	tvHeaderTitle.setTypeface(Title_font);
				}
    			else {
	    			try { tableHeader.setVisibility(View.GONE); mListView.removeHeaderView(tableHeader); } catch (Exception e) {e.printStackTrace();} 
	    		}
    		}
		}
    }
    
    @Override
    public void onCreateContentView() {
    	
    }
    
    /**
     * Any key containing products collapses to products; for example my_products_list gives
     * app_std_products_view_title and news gives app_std_news_view_title.
     */
    protected String getTitleKey(String key) {
		if (key.contains("products")) key = "products";
		return "app_std_" + key +"_view_title";
	}
    
    @Override
    public abstract void resetParams();
}
