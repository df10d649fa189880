/*
 * Builds the content view of an Android slide-out menu and keeps it styled and in step with the
 * login session. The constructor and field initializers read configuration strings through
 * IPConstants and style maps through StyleJSONParser. createView inflates the layout once and adds
 * one row per controller to a vertical container, optionally grouped under upper-cased category
 * headers ordered by a JSON list; later calls only restyle the rows. Rows take their look from
 * global style maps or from a per-row "cell_menu_style" object, and cellMenuStyles stays aligned
 * with itemViews because each row adds one entry to each list in the same order. A row click
 * resolves an Intent through NavigationFactory and hands it to the menu listener, while the
 * account area switches between login and logout controls depending on whether the authentication
 * session holds a token.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisRelativeLayout;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class MIAMenuExpandedContainer.
 */
public class MIAMenuExpandedContainer extends MIABaseMenuSlidingContainer {

	/** The root. */
	private CantTouchThisRelativeLayout root;
	
	/** The background image. */
	private AwesomeImageView backgroundImage;
	
	/** The m register task. */
	private android.os.AsyncTask<Void, Void, Void> mRegisterTask;
	
	/** Hold styles for table menu cells **/
	private ArrayList<LinkedTreeMap<String,Object>> cellMenuStyles = new ArrayList<LinkedTreeMap<String,Object>>();
	
	/** The container of items */
	private LinearLayout itemsContainer;
	
	/**
	 * Instantiates a new mIA menu expanded container.
	 * 
	 * @param list
	 *            the list
	 * @param listener
	 *            the listener
	 * @param activity
	 *            the activity
	 * @param defaultPosiiton
	 *            the default posiiton
	 */
	public MIAMenuExpandedContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list, OnMenuListener listener, Activity activity, int defaultPosiiton) {
		// The superclass constructor runs before the field initializers below, so the settings
		// read at their declarations (split category, ordering JSON, expand login button and
		// others) are not yet set while super executes; they are set before the rest of this body
		// runs.
		super(list, activity, listener, defaultPosiiton);
		try {
			// A value that Float.parseFloat cannot read throws here; the exception is printed and
			// the alpha keeps its declared default of 1.0f, which setTopViewStyle and
			// setBottomViewStyle then pass to ColorParser.
			app_std_side_menu_left_color_alpha = Float.parseFloat(IPConstants.getKeySafely(app_std_side_menu_left_color_alpha_k));
		} catch(Exception ex) { ex.printStackTrace(); }
		
		//Read IP constants
		app_std_side_menu_bg_color = IPConstants.getKeySafely(app_std_side_menu_bg_color_k);
		// Every blank final value field must be assigned exactly once in this constructor.
		// isStyleHighlightning and instantiateItemView call equalsIgnoreCase on values read here
		// with no null check, so they depend on getKeySafely handing back a non-null string.
		app_std_side_menu_bg_image_ldpi = IPConstants.getKeySafely(app_std_side_menu_bg_image_ldpi_k);
		app_std_side_menu_bg_image_hdpi = IPConstants.getKeySafely(app_std_side_menu_bg_image_hdpi_k);
		app_std_side_menu_bg_image_xdpi = IPConstants.getKeySafely(app_std_side_menu_bg_image_xdpi_k);
		app_std_side_menu_titles_controller_font = IPConstants.getKeySafely(app_std_side_menu_titles_controller_font_k);
		app_std_side_menu_titles_has_custom_highlighting = IPConstants.getKeySafely(app_std_side_menu_titles_has_custom_highlighting_k);
		app_std_side_menu_titles_controller_font_selected = IPConstants.getKeySafely(app_std_side_menu_titles_controller_font_selected_k);
		app_std_side_menu_item_selected_bg_color = IPConstants.getKeySafely(app_std_side_menu_item_selected_bg_color_k);
		app_std_sidemenu_use_icon = IPConstants.getKeySafely(app_std_sidemenu_use_icon_k);
		navigation_icon_tint_color = IPConstants.getKeySafely(navigation_icon_tint_color_k);
		app_std_side_menu_top_container_bg_color = IPConstants.getKeySafely(app_std_side_menu_top_container_bg_color_k);
		app_std_side_menu_account_table_top_line_color = IPConstants.getKeySafely(app_std_side_menu_account_table_top_line_color_k);
		app_std_side_menu_bottom_container_bg_color = IPConstants.getKeySafely(app_std_side_menu_bottom_container_bg_color_k);
		app_std_side_menu_account_table_bottom_line_color = IPConstants.getKeySafely(app_std_side_menu_account_table_bottom_line_color_k);
		app_std_header_table_menu_color = IPConstants.getKeySafely(app_std_header_table_menu_color_k);
		app_std_header_title_table_menu_color = IPConstants.getKeySafely(app_std_header_title_table_menu_color_k);
		app_std_line_header_table_menu_color = IPConstants.getKeySafely(app_std_line_header_table_menu_color_k);
		app_std_side_menu_back_button_ldpi = IPConstants.getKeySafely(app_std_side_menu_back_button_ldpi_k);
		app_std_side_menu_back_button_hdpi = IPConstants.getKeySafely(app_std_side_menu_back_button_hdpi_k);
		app_std_side_menu_profile_image_border_color = IPConstants.getKeySafely(app_std_side_menu_profile_image_border_color_k);
		app_std_side_menu_profile_image_bg_color = IPConstants.getKeySafely(app_std_side_menu_profile_image_bg_color_k);
		app_std_side_menu_account_table_status_color = IPConstants.getKeySafely(app_std_side_menu_account_table_status_color_k);
		customButton_default_style = IPConstants.getKeySafely(customButton_default_style_k);
		app_std_side_menu_custom_login_button = IPConstants.getKeySafely(app_std_side_menu_custom_login_button_k);
		app_std_side_menu_custom_logout_button = IPConstants.getKeySafely(app_std_side_menu_custom_logout_button_k);
		
		//Init style fields
		styleText = StyleJSONParser.getStyleMap(app_std_side_menu_titles_controller_font_k);
		// The style maps are looked up by the key names (the _k constants), not by the values read
		// above. styleText drives unselected rows and the header text size, styleSelectedText the
		// selected row's text, and styleSelectedBackground the selected row's background drawable
		// when custom highlighting is on.
		styleSelectedText = StyleJSONParser.getStyleMap(app_std_side_menu_titles_controller_font_selected_k);
		styleSelectedBackground = StyleJSONParser.getStyleMap(app_std_side_menu_item_selected_bg_color_k);
		
		//Ensure that objects are not null
		if(styleText == null)
			styleText = new HashMap();
		
		// Replacing a null map with an empty one lets styleItemView and styleSectionView call
		// get() freely: with an empty map every "!= null" test fails, so no font, size or color is
		// applied and the layout defaults stay.
		if(styleSelectedText == null)
			styleSelectedText = new HashMap();
		
		if(styleSelectedBackground == null)
			styleSelectedBackground = new HashMap();
	}

	/** The section views. */
	private ArrayList<View> sectionViews = new ArrayList<View>();
	
	/** The item views. */
	private ArrayList<View> itemViews = new ArrayList<View>();

	/** Style hashmaps **/
	private HashMap styleText = null;
	/**
	 * Raw maps of parsed style entries such as font_name, family, size and color; values are read
	 * through toString(), so any value type whose text is a valid font name, number or color
	 * works.
	 */
	private HashMap styleSelectedText = null;
	private HashMap styleSelectedBackground = null;
	
	/** IP CONSTANTS **/
	private final String app_std_side_menu_bg_color_k = "app_std_side_menu_bg_color";
	/**
	 * Each _k constant is the configuration key for the value field of the same name without the
	 * suffix; the constructor fills each value field from its key, and StyleJSONParser lookups
	 * take the keys themselves.
	 */
	private final String app_std_side_menu_bg_image_ldpi_k = "app_std_side_menu_bg_image_ldpi";
	private final String app_std_side_menu_bg_image_hdpi_k = "app_std_side_menu_bg_image_hdpi";
	private final String app_std_side_menu_bg_image_xdpi_k = "app_std_side_menu_bg_image_xdpi";
	private final String app_std_side_menu_titles_controller_font_k = "app_std_side_menu_titles_controller_font";
	private final String app_std_side_menu_titles_has_custom_highlighting_k = "app_std_side_menu_titles_has_custom_highlighting";
	private final String app_std_side_menu_titles_controller_font_selected_k = "app_std_side_menu_titles_controller_font_selected";
	private final String app_std_side_menu_item_selected_bg_color_k = "app_std_side_menu_item_selected_bg_color";
	private final String app_std_sidemenu_use_icon_k = "app_std_sidemenu_use_icon";
	private final String navigation_icon_tint_color_k = "navigation_icon_tint_color";
	private final String app_std_side_menu_top_container_bg_color_k = "app_std_side_menu_top_container_bg_color";
	private final String app_std_side_menu_account_table_top_line_color_k = "app_std_side_menu_account_table_top_line_color";
	private final String app_std_side_menu_bottom_container_bg_color_k = "app_std_side_menu_bottom_container_bg_color";
	private final String app_std_side_menu_account_table_bottom_line_color_k = "app_std_side_menu_account_table_bottom_line_color";
	private final String app_std_header_table_menu_color_k = "app_std_header_table_menu_color";
	private final String app_std_header_title_table_menu_color_k = "app_std_header_title_table_menu_color";
	private final String app_std_line_header_table_menu_color_k = "app_std_line_header_table_menu_color";
	private final String app_std_side_menu_back_button_ldpi_k = "app_std_side_menu_back_button_ldpi";
	private final String app_std_side_menu_back_button_hdpi_k = "app_std_side_menu_back_button_hdpi";
	private final String app_std_side_menu_profile_image_border_color_k = "app_std_side_menu_profile_image_border_color";
	private final String app_std_side_menu_profile_image_bg_color_k = "app_std_side_menu_profile_image_bg_color";
	private final String app_std_side_menu_account_table_status_color_k = "app_std_side_menu_account_table_status_color";
	private final String customButton_default_style_k = "customButton_default_style";
	private final String app_std_side_menu_custom_login_button_k = "app_std_side_menu_custom_login_button";
	private final String app_std_side_menu_custom_logout_button_k = "app_std_side_menu_custom_logout_button";
	
	/** IP constant values **/
	private final String app_std_side_menu_bg_color;
	/**
	 * Blank finals filled once in the constructor; they hold raw strings, and the colors among
	 * them are parsed at each use through ColorParser together with a fallback color or an alpha.
	 */
	private final String app_std_side_menu_bg_image_ldpi;
	private final String app_std_side_menu_bg_image_hdpi;
	private final String app_std_side_menu_bg_image_xdpi;
	private final String app_std_side_menu_titles_controller_font;
	private final String app_std_side_menu_titles_has_custom_highlighting;
	private final String app_std_side_menu_titles_controller_font_selected;
	private final String app_std_side_menu_item_selected_bg_color;
	private final String app_std_sidemenu_use_icon;
	private final String navigation_icon_tint_color;
	private final String app_std_side_menu_top_container_bg_color;
	private final String app_std_side_menu_account_table_top_line_color;
	private final String app_std_side_menu_bottom_container_bg_color;
	private final String app_std_side_menu_account_table_bottom_line_color;
	private final String app_std_header_table_menu_color;
	private final String app_std_header_title_table_menu_color;
	private final String app_std_line_header_table_menu_color;
	private final String app_std_side_menu_back_button_ldpi;
	private final String app_std_side_menu_back_button_hdpi;
	private final String app_std_side_menu_profile_image_border_color;
	private final String app_std_side_menu_profile_image_bg_color;
	private final String app_std_side_menu_account_table_status_color;
	private final String customButton_default_style;
	private final String app_std_side_menu_custom_login_button;
	private final String app_std_side_menu_custom_logout_button;
	
	/** Split side menu by category */
	private final String app_std_sidemenu_has_split_category_k = "app_std_sidemenu_has_split_category";
	/**
	 * Initializers like this one run after the superclass constructor and before the constructor
	 * body; only a case-insensitive "YES" makes createMenuView group rows under category headers.
	 */
	private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely(app_std_sidemenu_has_split_category_k);

	/** Ordering json **/
	private final String app_std_json_category_controller_ordering_k = "app_std_json_category_controller_ordering";
	/**
	 * JSON text read by getControllerGroups; only an object whose "ordering" entry is a list
	 * changes the category order.
	 */
	private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely(app_std_json_category_controller_ordering_k);
	
	/** Table menu template option **/
	private final String app_std_sidemenu_use_table_menu_tmpl1_k = "app_std_sidemenu_use_table_menu_tmpl1";
	/**
	 * useCellStyle reads this same key again on every call rather than using this field.
	 */
	private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely(app_std_sidemenu_use_table_menu_tmpl1_k);
	
	/** Animation options */
	private final String app_std_side_menu_animation_type_left_k = "app_std_side_menu_animation_type_left";
	private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely(app_std_side_menu_animation_type_left_k);
	private final String app_std_side_menu_animation_scale_factor_left_k = "app_std_side_menu_animation_scale_factor_left";
	private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely(app_std_side_menu_animation_scale_factor_left_k);
	
	/** Alpha management */
	private final String app_std_side_menu_left_color_alpha_k = "app_std_side_menu_left_color_alpha";
	/**
	 * Alpha for the top and bottom account area colors; stays 1.0f unless the constructor parses a
	 * configured value.
	 */
	private float app_std_side_menu_left_color_alpha = 1.0f;
	
	/** Disable / Enable login button */
	private boolean isLoginDisabled = false;
	private final String app_std_sidemenu_expand_login_button_k = "app_std_sidemenu_expand_login_button";
	/**
	 * A case-insensitive "YES" gives the login button full width and a flat background color, and
	 * strips the logout button's icon, padding and margins.
	 */
	private final String app_std_sidemenu_expand_login_button = IPConstants.getKeySafely(app_std_sidemenu_expand_login_button_k);
	
	/**
	 * Groups the controllers by their "main_category" value and returns them as a
	 * MIAMenuCollectionGroup, reordered by the configured ordering list when one is present.
	 * Without that list the categories come out in HashMap iteration order, which Java leaves
	 * undefined, so the section order can differ from the controller list.
	 */
	private MIAMenuCollectionGroup getControllerGroups() {
		HashMap<String,ArrayList<ConcurrentHashMap<String,String>>> groups = new HashMap<String,ArrayList<ConcurrentHashMap<String,String>>>();
		MIAMenuCollectionGroup structuredCategories = new MIAMenuCollectionGroup();
		
		// With no activity or no controllers the map stays empty and an empty group is returned,
		// so createMenuView adds no rows in split mode.
		if(getActivity() != null && getControllers().size() > 0) {
			for(ConcurrentHashMap<String,String> controller : getControllers()) {
				String mainCategoryName = controller.get("main_category");
				// Get-or-create keeps each category's controllers in list order. Example: A(News),
				// B(Shop), C(News) give {News:[A, C], Shop:[B]}. A controller without
				// main_category is stored under the null key, which HashMap allows, and its header
				// then shows an empty name.
				ArrayList<ConcurrentHashMap<String,String>> resultArrayList = groups.get(mainCategoryName);
				if(resultArrayList == null)
					resultArrayList = new ArrayList<ConcurrentHashMap<String,String>>();
				resultArrayList.add(controller);
				groups.put(mainCategoryName, resultArrayList);
			}
		}
		
		if(groups.size() > 0) {
			Iterator<Map.Entry<String,ArrayList<ConcurrentHashMap<String,String>>>> iterator = groups.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String,ArrayList<ConcurrentHashMap<String,String>>> entry = iterator.next();
				structuredCategories.addItem(entry.getKey(),entry.getValue());
			}
		}
		
		//Do we have an ordering json?
		Object resultOrdering = JSONParser.getInstance().parse(app_std_json_category_controller_ordering, HashMap.class);
		if(resultOrdering instanceof HashMap) {
			Object orderingList = ((HashMap)resultOrdering).get("ordering");
			if(orderingList instanceof ArrayList<?>) {
				structuredCategories.orderList(((ArrayList<String>)orderingList));
			}
		}
		
		return structuredCategories;
	}
	
	/**
	 * The layout is built only while root is null; later calls reuse the same views and just
	 * restyle them, so the row highlight follows the current selection without a rebuild.
	 */
	@Override
	public View createView() {
		if(root == null) {
			createMenuView();
		}
		styleView();
		styleLoginViews();
		return root;
	}
	
	@Override
	public void styleView() {
		// The guard lets styling be requested before createView; every style pass ends by
		// refreshing the login area.
		if(root == null) {
			createMenuView();
		}
		styleAllSectionViews();
		styleAllItemViews();
		styleLoginViews();
	}
	
	@Override
	public void styleLoginViews() {
		Logger.onChannel(Channel.DEBUG, "$ styleLoginViews() calls setLoginLogoutViewsVisibility() = "+isUserLogged());
		setLoginLogoutViewsVisibility(isUserLogged());
	}
	
	@Override
	public void onMenuVisible() {
		// The session token is read again each time the menu shows, so the account area reflects
		// logins or logouts made while the menu was hidden.
		Logger.onChannel(Channel.DEBUG, "$ onMenuVisible() calls setLoginLogoutViewsVisibility() = "+isUserLogged());
		setLoginLogoutViewsVisibility(isUserLogged());
	}
	
	@Override
	public void onMenuClosed() {
		getMenuListener().onMenuClosed();
	}
	
	/**
	 * Creates the menu view.
	 */
	private void createMenuView() {
		// Clearing all three lists first keeps them aligned. Entry i in cellMenuStyles must belong
		// to row i in itemViews, and appending to stale entries would shift every lookup in
		// styleItemView.
		cellMenuStyles.clear();
		sectionViews.clear();
		itemViews.clear();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated without a parent, so whoever calls createView attaches root to its own
		// container.
		root = (CantTouchThisRelativeLayout) inflater.inflate(R.layout.categorized_menu_layout, null, false);
		// Both views must be found before styleContainerView, which hides or fills
		// backgroundImage, and before any row is added to itemsContainer.
		backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
		itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);

		styleContainerView(root);
		
		//Style top and bottom
		setTopViewStyle();
		// These calls look up views under root and run before any rows exist;
		// setLoginLogoutViewsVisibility also reads the session and may set isLoginDisabled.
		setBottomViewStyle();
		setUserDetailsStyle();
		//Show hide login/logout
		setLoginLogoutViewsVisibility(isUserLogged());
		
		View view;
		ConcurrentHashMap<String, String> controller = (getSelectedPosition() >= 0 && getSelectedPosition() < getControllers().size()) ? getControllers().get(getSelectedPosition()) : null;
		// Grouped mode interleaves headers and rows. Example: groups News [A, C] and Shop [B] give
		// NEWS, A, C, SHOP, B in the container and itemViews [A, C, B]. A row's position is its
		// index in itemViews, which here differs from its index in getControllers(); only flat
		// mode keeps the two equal.
		if(app_std_sidemenu_has_split_category.equalsIgnoreCase("YES")) {
			//Prepare group of controllers
			MIAMenuCollectionGroup categories = getControllerGroups();
			
			for(int i = 0; i < categories.getItems().size(); i++) {	
				//Instantiate and add section view
				view = instantiateSectionView(itemsContainer, categories.getItems().get(i));
				itemsContainer.addView(view);
				// Headers go to sectionViews only, so they take no position and never get a click
				// listener.
				sectionViews.add(view);
				
				//Set controllers per sections
				for(int j = 0; j < categories.getItems().get(i).getChilds().size(); j++) {
					//Instantiate item view
					view = instantiateItemView(itemsContainer, categories.getItems().get(i).getChilds().get(j));
					itemsContainer.addView(view);
					itemViews.add(view);
				}
			}
		} else {
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = getControllers();
			
			for(int i = 0; i < controllers.size(); i++) {
				//Instantiate item view
				view = instantiateItemView(itemsContainer, controllers.get(i));
				itemsContainer.addView(view);
				itemViews.add(view);
			}
		}
		
		// Styling waits until every row exists because styleItemView reads cellMenuStyles by
		// position and attaches each row's click listener.
		styleAllSectionViews();
		styleAllItemViews();
	}
	
	/**
	 * The configured image is shown only when BitmapLoader returns a drawable and
	 * app_std_side_menu_use_background_color is not "YES". Otherwise the image view is removed
	 * from the layout and root is filled with the configured background color, with Color.WHITE as
	 * ColorParser's fallback argument.
	 */
	@Override
	public void styleContainerView(View viewRoot) {
		//Check if we have image in resources, otherwise skip
		Drawable backgroundDrawable = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
		if(backgroundDrawable != null && !IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
			backgroundImage.setImageDrawable(backgroundDrawable);
		} else {
			backgroundImage.setVisibility(View.GONE);
			viewRoot.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color, Color.WHITE));
		}
	}
	
	/**
	 * Picks one of four styling paths. With cell style on, the identifier "defaultCellMenu" uses
	 * the global style maps, another string identifier uses this row's cell_menu_style map, and no
	 * string identifier styles nothing. With cell style off, the global maps are used. Every path
	 * ends by replacing the row's click listener.
	 */
	@Override
	public void styleItemView(View view, final int position) {
		if(useCellStyle()) {
			// The lookup needs position to be in range for cellMenuStyles; styleAllItemViews
			// passes itemViews indexes, which match because each row adds exactly one map.
			Object identifier = cellMenuStyles.get(position).get("identifier");
			if(identifier != null && identifier instanceof String) {
				if(((String)identifier).equalsIgnoreCase("defaultCellMenu")) {
					//Call default styles
					view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
					// With highlighting on, every row first gets styleText and the selected row
					// also gets the styleSelectedBackground drawable. In this branch
					// styleSelectedText is not applied, unlike the matching path without cell
					// style further down.
					if(isStyleHighlightning()) {
						if(styleText.get("font_name") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
						}
						// When both font_name and family are set, family wins because it is
						// applied second.
						if(styleText.get("family") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
						}
						if(styleText.get("size") != null) {
							((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
						}
						if(styleText.get("color") != null) {
							((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
						}
						// The selected look needs both checks to pass: the position must be the
						// current one, and isCurrentController must accept the row view.
						if(isCurrentPosition(position) && isCurrentController(view)) {
							view.findViewById(R.id.name).setBackgroundDrawable( wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
						}	
					} else {
						// Without highlighting, the selected row takes only styleSelectedText and
						// the other rows only styleText, and no background drawable is set.
						if(isCurrentPosition(position) && isCurrentController(view)) {
							//If selected list item tile has font_name defined
							if(styleSelectedText.get("font_name") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
							}
							//If selected list item tile has font family defined
							if(styleSelectedText.get("family") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
							}
							if(styleSelectedText.get("size") != null) {
								((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
							}
							if(styleSelectedText.get("color") != null) {
								((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
							}
						} else {
							//If list item tile has font_name defined
							if(styleText.get("font_name") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
							}
							//If list item tile has font family defined
							if(styleText.get("family") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
							}
							if(styleText.get("size") != null) {
								((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
							}
							if(styleText.get("color") != null) {
								((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
							}
						}
					}
				} else {
					// Per-row style map taken from the controller's controller_args. Selected rows
					// read bg_color_selected, selected_text_color, font_name_selected,
					// size_selected and icon.selected_icon_color. Other rows read bg_color, color,
					// font_name, size and icon.color. The icon map's font, size and icon_text
					// apply in both states.
					LinkedTreeMap<String, Object> map = cellMenuStyles.get(position);
					
					LinkedTreeMap<String,Object> iconMap = null;
					// If "icon" is not a map, the failed cast is printed and iconMap stays null,
					// leaving the icon text untouched.
					try { iconMap = (LinkedTreeMap<String, Object>) map.get("icon"); } catch(Exception ex) { ex.printStackTrace(); }
					
					if(isCurrentPosition(position) && isCurrentController(view)) {
						if(map.get("bg_color_selected") != null) { //bg_color_selected
							view.setBackgroundColor(ColorParser.parseColor(map.get("bg_color_selected").toString(),Color.TRANSPARENT));
						}
						if(map.get("selected_text_color") != null) {
							((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(map.get("selected_text_color").toString(),Color.TRANSPARENT));
						}
						if(map.get("font_name_selected") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(map.get("font_name_selected").toString()));
						}
						if(map.get("size_selected") != null) {
							((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(map.get("size_selected").toString()));	
						}
						if(iconMap != null) {
							if(iconMap.get("selected_icon_color") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("selected_icon_color").toString(),Color.TRANSPARENT));
							}
							// The icon text falls back to the FontAwesome font whenever the icon
							// map has no font entry.
							if(iconMap.get("font") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
							} else {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));				
							}
							if(iconMap.get("size") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
							}
							// Html.fromHtml decodes markup and character references in icon_text
							// before it is shown.
							if(iconMap.get("icon_text") != null) {
								String iconText = "";
								iconText = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
								
								((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
							}
						}
					} else {
						if(map.get("bg_color") != null) {
							view.setBackgroundColor(ColorParser.parseColor(map.get("bg_color").toString(),Color.TRANSPARENT));
						}
						if(map.get("color") != null) {
							((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(map.get("color").toString(),Color.TRANSPARENT));
						}
						if(map.get("font_name") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(map.get("font_name").toString()));
						}
						if(map.get("size") != null) {
							((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(map.get("size").toString()));							
						}
						if(iconMap != null) {
							if(iconMap.get("color") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("color").toString(),Color.TRANSPARENT));
							}
							if(iconMap.get("font") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconMap.get("font").toString()));
							} else {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));				
							}
							if(iconMap.get("size") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
							}
							if(iconMap.get("icon_text") != null) {
								String iconText = "";
								iconText = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
								
								((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
							}
						}
					}
					// cell_height is in dp and scaled by screen density, so 48 at density 2.0
					// becomes 96 px, with width MATCH_PARENT. The new LayoutParams replace the
					// inflated ones, so margins from the layout are dropped. Without cell_height
					// the row keeps its layout height.
					float height = 0;
					if(map.get("cell_height") != null) {
						height = Float.parseFloat(map.get("cell_height").toString());
						view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(height*getActivity().getResources().getDisplayMetrics().density)));
					}
				}
			}
		} else {
			//Call default styles
			view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
			// Without cell style, highlighting applies styleText to every row. It then gives the
			// selected row the background drawable and overlays styleSelectedText on top of the
			// base values.
			if(isStyleHighlightning()) {
				if(styleText.get("font_name") != null) {
					((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
				}
				if(styleText.get("family") != null) {
					((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
				}
				if(styleText.get("size") != null) {
					((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
				}
				if(styleText.get("color") != null) {
					((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
				}
				if(isCurrentPosition(position) && isCurrentController(view)) {
					view.findViewById(R.id.name).setBackgroundDrawable( wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
				}	
				
				// Same condition as the check above, tested again so the selected text style comes
				// after the base text style and overrides it key by key.
				if(isCurrentPosition(position) && isCurrentController(view)) {
					//If selected list item tile has font_name defined
					if(styleSelectedText.get("font_name") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
					}
					//If selected list item tile has font family defined
					if(styleSelectedText.get("family") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
					}
					if(styleSelectedText.get("size") != null) {
						((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
					}
					if(styleSelectedText.get("color") != null) {
						((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
					}
				}
			} else {
				// Without highlighting, the selected row gets only styleSelectedText and the
				// others only styleText.
				if(isCurrentPosition(position) && isCurrentController(view)) {
					//If selected list item tile has font_name defined
					if(styleSelectedText.get("font_name") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
					}
					//If selected list item tile has font family defined
					if(styleSelectedText.get("family") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
					}
					if(styleSelectedText.get("size") != null) {
						((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
					}
					if(styleSelectedText.get("color") != null) {
						((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
					}
				} else {
					//If list item tile has font_name defined
					if(styleText.get("font_name") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
					}
					//If list item tile has font family defined
					if(styleText.get("family") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
					}
					if(styleText.get("size") != null) {
						((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
					}
					if(styleText.get("color") != null) {
						((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
					}
				}
			}
		}
		
		// setOnClickListener replaces the previous listener, so restyling many times does not
		// stack handlers; the listener captures position from this styling pass.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stored data is removed on every row click, before any check decides whether
				// navigation happens.
				Utils.removeStoredData(getActivity());
				
				// Clicking the current controller, or a row whose position falls outside
				// itemViews, only closes the menu and leaves the selection as it is.
				if(isCurrentController(view) || (position < 0 || position > itemViews.size()-1)) {
					getMenuListener().onCloseMenu();
					return;
				}
				
				// Item rows carry a HashMap tag with the controller under "item", set in
				// instantiateItemView; any other tag closes the menu without navigating.
				if(view.getTag() == null || !(view.getTag() instanceof HashMap<?, ?>)) {
					getMenuListener().onCloseMenu();
					return;
				}
				
				if(((HashMap<String, Object>) view.getTag()).get("item") == null || !(((HashMap<String, Object>) view.getTag()).get("item") instanceof ConcurrentHashMap<?, ?>)) {
					getMenuListener().onCloseMenu();
					return;
				}
				
				//Get selected data
				ConcurrentHashMap<String, Object> item = (ConcurrentHashMap<String, Object>) ((HashMap<String, Object>) view.getTag()).get("item");
				// Both values are cast to String; either is null when the controller lacks the
				// key.
				String controller = (String) item.get("android_controller");
				String instanceId = (String) item.get("instance_id");
				
				//Create intent
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);
        // The tutorial controller is started directly as a child, with its intent taken from the
        // instance id, or else from the controller name. Selection, restyling and onSectionSelected
        // are all skipped, so the menu keeps its previous selection.
        if(controller != null && controller.equalsIgnoreCase("TutorialViewController")) {
          if(intent == null)
            intent = NavigationFactory.getInstance().getIntentByName(getActivity(), controller);
          Utils.copyBundleValue("isChild", true, intent);
          getActivity().startActivity(intent);
          return;
        }
				
				// Selection and restyling happen before the Intent fallback and the login check,
				// so the highlight moves even when the login check below returns without
				// navigating.
				setInstanceId(instanceId);
				setSelectedPosition(position);
				styleAllItemViews();
				styleAllSectionViews();
				
				// If no Intent is registered for the instance id, one is looked up by the
				// controller name; the result can still be null.
				if(intent == null)
          intent = NavigationFactory.getInstance().getIntentByName(getActivity(), controller);
				
				try {
					// When the target needs login and the current screen is already
					// LoginViewActivity or LoginViewActivityNew, the click ends here without
					// closing the menu or notifying the listener. An exception from the check is
					// printed and the click carries on.
					if(UIServiceBaseActivity.getUIService().isLoginNeeded(intent)) {
						if(getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew)
							return;
					}
				} catch(Exception ex) { ex.printStackTrace(); }
				
				// Every entry of the controller map is copied into the Intent's extras, so the
				// started screen receives whatever fields the controller carries.
				if(intent != null)
					Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(item), intent);
				
				// closePreviousActivityOnBackPressed is passed on only when three conditions hold:
				// the current activity's Intent has it, its text equals "true" ignoring case, and
				// a target Intent exists.
				if(Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") && Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") != null) {
					//copy and send data
					if(Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true") && intent != null) {
						Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
					}
				}
				
				// The listener decides how to navigate; intent may be null when neither lookup
				// found one.
				getMenuListener().onSectionSelected(instanceId, controller, position, intent);					
			}
		});
	}
	
	/**
	 * Headers get the configured header color, with a transparent fallback, on both the row and
	 * its text view. They also get a fixed "HelveticaNeue-Bold" font, the header title color with
	 * a black fallback, and the same "size" entry as unselected item rows.
	 */
	@Override
	public void styleSectionView(View view) {
		view.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
		((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));	
		((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color, Color.BLACK));	
		if(styleText.get("size") != null) {
			((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
		}
		
		view.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
		root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));		
	}
	
	/**
	 * Style all section views.
	 */
	private void styleAllSectionViews() {
		// Nothing to do before createMenuView has added headers, or in flat mode, where none are
		// added.
		if(sectionViews == null || sectionViews.size() == 0)
			return;
		
		for(int i = 0; i < sectionViews.size(); i++) {
			styleSectionView(sectionViews.get(i));
		}
	}
	
	/**
	 * Style all item views.
	 */
	private void styleAllItemViews() {
		if(itemViews == null || itemViews.size() == 0)
			return;
		
		// The index passed here becomes the row's position for selection and click handling.
		for(int i = 0; i < itemViews.size(); i++) {
			styleItemView(itemViews.get(i), i);
		}
	}
	
	/**
	 * Instantiate section view.
	 * 
	 * @param container
	 *            the container
	 * @param object
	 *            the object
	 * @return the view
	 */
	private View instantiateSectionView(ViewGroup container, MIAMenuCollectionGroup.MIAMenuCollectionItem object) {
		// Headers reuse the item layout with the icon area removed; the String tag "sticky" sets
		// them apart from item rows, whose tag is a HashMap.
		View sectionView = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, container, false);
		
		String categoryName = object.getCategory();
		// A null category shows as an empty header; other names are upper-cased, so "News" reads
		// NEWS.
		String sectionName = categoryName != null ? categoryName.toUpperCase() : "";
		
		((TextView) sectionView.findViewById(R.id.name)).setText(sectionName);
		sectionView.findViewById(R.id.icon_container).setVisibility(View.GONE);
		sectionView.setTag("sticky");
		return sectionView;
	}
	
	private boolean isStyleHighlightning() {
		// A case-insensitive "yes" turns on custom highlighting for item rows.
		return (app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes"));
	}
	
	private View instantiateItemView(ViewGroup container, ConcurrentHashMap<String, String> controller) {
		//Template
		View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, container, false);
		
		// This tag is how the click listener gets the row's controller back.
		HashMap<String, Object> dataHolder = new HashMap<String, Object>();
		dataHolder.put("item", controller);
		itemView.setTag(dataHolder);
		
		//Check if we can manage style management using controller_args json
		LinkedTreeMap<String, Object> map = null;
		// controller_args is parsed as JSON, and its "cell_menu_style" object is taken as Gson's
		// LinkedTreeMap. Any parse or cast failure is swallowed without logging and leaves map
		// null.
		try {
			Object jsonString = controller.get("controller_args");
			if(jsonString instanceof String) {
				HashMap<String, Object> controllerArgs = (HashMap)JSONParser.getInstance().parse((String)jsonString, HashMap.class);
				if(controllerArgs != null)
					map = (LinkedTreeMap<String, Object>) controllerArgs.get("cell_menu_style");
			}
		} catch(Exception ex) { }
		
		if(map == null) {
			map = new LinkedTreeMap<String, Object>();
		}
		
		//Store entire map
		cellMenuStyles.add(map);
		
		String title = null;
		// Icons appear only when the use-icon setting is "yes". In cell-style mode the row shows a
		// text icon, styled later from its icon map; otherwise it shows an image icon tinted with
		// navigation_icon_tint_color.
		if(app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {
			// The tint starts transparent. With PorterDuff SRC_IN the filter paints the icon's
			// opaque pixels in this color, so a missing tint, or one that falls back to
			// Color.TRANSPARENT, leaves the image invisible.
			int color = Color.TRANSPARENT;
			if(navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0)
				color = ColorParser.parseColor(navigation_icon_tint_color, Color.TRANSPARENT);
			
			if(useCellStyle()) {
				itemView.findViewById(R.id.icon_image).setVisibility(View.GONE);
				itemView.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
			} else {
				itemView.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.icon_text).setVisibility(View.GONE);
				((ImageView) itemView.findViewById(R.id.icon_image)).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				
				//Set icon following tag
				String iconTag = controller.get("icon_key");
				if(iconTag != null && iconTag.length() > 0) {
					// The image named by the icon_key setting is masked with the tint in both
					// color slots; when no drawable comes back, the whole icon container is hidden
					// rather than left empty.
					Drawable maskedDrawable = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(iconTag), getActivity(), new int[] { color, color });
					if(maskedDrawable != null) {
						((ImageView) itemView.findViewById(R.id.icon_image)).setImageDrawable(maskedDrawable);
					} else {
						itemView.findViewById(R.id.icon_container).setVisibility(View.GONE);
					}
				} else {
					itemView.findViewById(R.id.icon_container).setVisibility(View.GONE);
				}
			}
		} else {
			itemView.findViewById(R.id.icon_container).setVisibility(View.GONE);
		}

		// The title starts as title_key and is swapped for its configured value when IPConstants
		// has that key. It then passes through localizeRaw and localize, each allowed to fail, and
		// an empty result falls back to the raw title_key. If title_key is absent, the fallback's
		// toString throws, the outer catch prints it, and the text is set from whatever title
		// held.
		try {
			if(controller.containsKey("title_key"))
				title = controller.get("title_key").toString();
			
			if(IPConstants.hasKeySafely(title))
				title = IPConstants.getKeySafely(title);
			
			try { title = StringUtils.localizeRaw(getActivity(),title); } catch(Exception ex) { ex.printStackTrace(); }
			try { title = StringUtils.localize(getActivity(),title); } catch(Exception ex) { ex.printStackTrace(); }
			
			if(title == null || title.length() == 0 || title.equalsIgnoreCase(""))
				title = controller.get("title_key").toString();
			
		} catch(Exception ex) { ex.printStackTrace(); }

		((TextView) itemView.findViewById(R.id.name)).setText(title);

		// Cell-style rows remove the name label's inflated padding, leaving spacing to the row
		// itself and its cell_height.
		if(useCellStyle()) {
			itemView.findViewById(R.id.name).setPadding(0,0,0,0);
		}
		
		return itemView;
	}
	
	private void setTopViewStyle() {
		// Here ColorParser takes the constructor's alpha instead of a fallback color, for both the
		// top container and its separator.
		root.findViewById(R.id.login_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_top_container_bg_color, app_std_side_menu_left_color_alpha));
		root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_top_line_color, app_std_side_menu_left_color_alpha));
	}
	
	private void setBottomViewStyle() {
		root.findViewById(R.id.logout_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bottom_container_bg_color, app_std_side_menu_left_color_alpha));
		root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color, app_std_side_menu_left_color_alpha));
	}
	
	private void setUserDetailsStyle() {
		// Four style maps feed three CustomButtonStyle objects for the login button, the name
		// labels and the logout button. Each starts from the default button style and then has its
		// own map applied through overwrite.
		HashMap<String, String> baseStyle = StyleJSONParser.getStyleMap(customButton_default_style_k);
		HashMap<String, String> login = StyleJSONParser.getStyleMap(app_std_side_menu_custom_login_button_k);
		HashMap<String, String> textLabels = StyleJSONParser.getStyleMap("app_std_side_menu_account_table_name_font");
		HashMap<String, String> logout = StyleJSONParser.getStyleMap(app_std_side_menu_custom_logout_button_k);
		
		CustomButtonStyle buttonStyle = new CustomButtonStyle();
		buttonStyle.applyValues(baseStyle);
		buttonStyle.overwrite(login);
		
		HashMap labelFontStyle = new HashMap();
		labelFontStyle.put("font",textLabels);
		CustomButtonStyle labelText = new CustomButtonStyle();
		labelText.applyValues(baseStyle);
		labelText.overwrite(labelFontStyle);
		
		CustomButtonStyle logoutStyle = new CustomButtonStyle();
		logoutStyle.applyValues(baseStyle);
		logoutStyle.overwrite(logout);
		
		((RoundedImageView)root.findViewById(R.id.user_image)).setBorderColor(ColorParser.parseColor(app_std_side_menu_profile_image_border_color, Color.BLACK));
		((RoundedImageView)root.findViewById(R.id.user_image)).setBorderWidth( (int)(3 * getActivity().getResources().getDisplayMetrics().density));
		root.findViewById(R.id.user_image).setBackgroundColor(Color.TRANSPARENT);
		
		//online_status
		((TextView)root.findViewById(R.id.online_status)).setTextColor(ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE));
		((TextView)root.findViewById(R.id.online_status)).setTypeface(FontManager.getInstance(getActivity()).getFont(buttonStyle.getFontFamily()));
		
		// In expand mode the login button gets a flat color from the first entry of the login
		// style's background colors, plus 4 dp of vertical padding scaled by density.
		if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")) {
			root.findViewById(R.id.login_button).setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			root.findViewById(R.id.login_button).setPadding(0, (int)(4*getActivity().getResources().getDisplayMetrics().density), 0, (int)(4*getActivity().getResources().getDisplayMetrics().density));
			root.findViewById(R.id.login_button).setBackgroundColor(ColorParser.parseColor(buttonStyle.getBackgroundColor()[0]));
		} else {
			//Button background
			root.findViewById(R.id.login_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
			// Only the last background set on a view stays. login_button ends with the drawable
			// from wrapCustomButtonStyleAndGetDrawable, and logout_button's background from here
			// is replaced again further down.
			root.findViewById(R.id.logout_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
			root.findViewById(R.id.login_button).setBackgroundDrawable( wrapCustomButtonStyleAndGetDrawable(buttonStyle) );
		}
		
		//login_icon
		if(buttonStyle.getIconChar() != null && buttonStyle.getIconChar().length() > 0) {
			((TextView)root.findViewById(R.id.login_icon)).setText( (buttonStyle.getIconChar()));
			if(buttonStyle.getIconFontFamily() != null) {
				((TextView)root.findViewById(R.id.login_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(buttonStyle.getIconFontFamily()));
			}
			if(buttonStyle.getIconFontSize() != null) {
				((TextView)root.findViewById(R.id.login_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(buttonStyle.getIconFontSize()));
			}
			if(buttonStyle.getIconFontColor() != null) {
				((TextView)root.findViewById(R.id.login_icon)).setTextColor(ColorParser.parseColor(buttonStyle.getIconFontColor(), Color.WHITE));
			}
		} else {
			root.findViewById(R.id.login_icon).setVisibility(View.GONE);
		}
		
		// Name and surname share the label style's font and color.
		if(labelText.getFontFamily() != null) {
			((TextView)root.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(labelText.getFontFamily()));
			((TextView)root.findViewById(R.id.surname)).setTypeface(FontManager.getInstance(getActivity()).getFont(labelText.getFontFamily()));
		}
		
		//login_text
		if(buttonStyle.getFontFamily() != null) {
			((TextView)root.findViewById(R.id.login_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(buttonStyle.getFontFamily()));
		}
		if(buttonStyle.getFontSize() != null) {
			((TextView)root.findViewById(R.id.login_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(buttonStyle.getFontSize()));
		}
		if(buttonStyle.getFontColor() != null) {
			((TextView)root.findViewById(R.id.login_text)).setTextColor(ColorParser.parseColor(buttonStyle.getFontColor(), Color.WHITE));
		}
		
		//Name and surname labels
		if(labelText.getFontColor() != null) {
			((TextView)root.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(labelText.getFontColor(), Color.WHITE));
			((TextView)root.findViewById(R.id.surname)).setTextColor(ColorParser.parseColor(labelText.getFontColor(), Color.WHITE));
		}
		
		//Login button
		root.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLoginDisabled)
					return;
				
				if(getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew) {
					getMenuListener().onCloseMenu();
					return;
				}
				
				Intent intent = NavigationFactory.getInstance().getLoginIntent(getActivity());
				if (intent != null)
					getActivity().startActivity(intent);
				getMenuListener().onCloseMenu();
			}
		});
		
		//set the logout icon for buttons
		if(logoutStyle.getIconChar() != null && logoutStyle.getIconChar().length() > 0) {
			((TextView)root.findViewById(R.id.logout_icon)).setText( (logoutStyle.getIconChar()));
			if(logoutStyle.getIconFontFamily() != null) {
				((TextView)root.findViewById(R.id.logout_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(logoutStyle.getIconFontFamily()));
			}
			if(logoutStyle.getIconFontSize() != null) {
				((TextView)root.findViewById(R.id.logout_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(logoutStyle.getIconFontSize()));
			}
			if(logoutStyle.getIconFontColor() != null) {
				((TextView)root.findViewById(R.id.logout_icon)).setTextColor(ColorParser.parseColor(logoutStyle.getIconFontColor(), Color.WHITE));
			}
		} else {
			root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
		}
		
		if(logoutStyle.getFontFamily() != null) {
			((TextView)root.findViewById(R.id.logout_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(logoutStyle.getFontFamily()));
		}
		
		//logout_text
		if(logoutStyle.getFontSize() != null) {
			((TextView)root.findViewById(R.id.logout_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(logoutStyle.getFontSize()));
		}
		if(logoutStyle.getFontColor() != null) {
			((TextView)root.findViewById(R.id.logout_text)).setTextColor(ColorParser.parseColor(logoutStyle.getFontColor(), Color.WHITE));
		}
		
		if(((TextView)root.findViewById(R.id.logout_icon)).getText().length() == 0)
			root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
		
		// Expand mode turns the logout button into plain left-aligned text, with the icon hidden
		// and padding, margins and gravity reset. The cast needs logout_text's parent to be a
		// LinearLayout; otherwise getLayoutParams returns another type and the cast throws.
		if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")) {
			//hide icon and reposition text
			root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
			((LinearLayout) root.findViewById(R.id.logout_button)).setPadding(0,0,0,0);
			((LinearLayout) root.findViewById(R.id.logout_button)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			((TextView) root.findViewById(R.id.logout_text)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.findViewById(R.id.logout_text).getLayoutParams();
			params.leftMargin = 0;
			params.topMargin = 0;
			params.rightMargin = 0;
			params.bottomMargin = 0;
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			root.findViewById(R.id.logout_text).setLayoutParams(params);
		}
		// This is the logout button's final background, replacing the one set earlier in the
		// non-expand branch.
		root.findViewById(R.id.logout_button).setBackgroundDrawable( wrapCustomButtonStyleAndGetDrawable(logoutStyle) );
		
		// The listener sits on the whole logout container, not only the button. It clears the
		// name, surname and picture at once, then logs out: with an active SimpleFacebook session
		// the app logout waits for Facebook's logout callback, otherwise it runs right away.
		root.findViewById(R.id.logout_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLoginDisabled)
					return;
				
				((TextView) root.findViewById(R.id.name)).setText("");
				((TextView) root.findViewById(R.id.surname)).setText("");
				((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
				
				if(SimpleFacebook.getInstance().isLogin()) {
					SimpleFacebook.getInstance().logout(new OnLogoutListener() {
								@Override
								public void onLogout() {
									// After the authentication service logs out and the stored
									// full_name is removed, the account views are refreshed from
									// the session before the screen itself is reloaded.
									MIAAuthenticationService.getInstance().logout();
									AppPreference.getInstance(getActivity()).removeString("full_name");
									
									setLoginLogoutViewsVisibility(isUserLogged());
									
									//If we are in Account Activity force-refresh view to show login form
									if(getActivity() instanceof AccountActivity) {
										((AccountActivity) getActivity()).onCreateContentView();
									} else {
										//Refresh the page through onExternalCreateContentView, otherwise launch login if needed
										boolean calledExternal = false;
										try {
											// Every method declared directly on the activity's
											// class whose name matches
											// onExternalCreateContentView, ignoring case, is
											// invoked with no arguments. getDeclaredMethods skips
											// inherited methods, so a method defined only in a
											// superclass is not found. An exception stops the
											// loop, is printed, and calledExternal keeps whatever
											// value it had reached.
											for(Method method : getActivity().getClass().getDeclaredMethods()) {
												String originalMethodName = method.getName();
												if(originalMethodName.equalsIgnoreCase("onExternalCreateContentView")) {
													method.invoke(getActivity(),null);
													calledExternal = true;
												}
											}
										} catch(Exception exx) { exx.printStackTrace(); }
										
										// The UI service gets the chance to launch login only when
										// no such method was invoked.
										if(!calledExternal) {
											try {
												UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
											} catch(Exception ex) { ex.printStackTrace(); }
										}
									}
								}
							});
				} else {
					// Without a Facebook session the same logout steps run synchronously, followed
					// by a login launch if needed, with no attempt to refresh the screen.
					MIAAuthenticationService.getInstance().logout();
					AppPreference.getInstance(getActivity()).removeString("full_name");
					
					setLoginLogoutViewsVisibility(isUserLogged());
					
					try {
						UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
					} catch(Exception ex) { ex.printStackTrace(); }
				}
			}
		});
	}
	
	/**
	 * True only when the paged-category setting is empty or "NO" and the table template setting is
	 * "YES", both ignoring case. Examples: ("", "yes") gives true, ("NO", "") gives false and
	 * ("YES", "YES") gives false. Both keys are read through IPConstants on every call.
	 */
	private boolean useCellStyle() {
		String pagedMenu = IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");
		String tableTemplate = IPConstants.getKeySafely(app_std_sidemenu_use_table_menu_tmpl1_k);
		boolean isCategorized = true;
		if(pagedMenu.length() == 0 || pagedMenu.equalsIgnoreCase("NO")) {
			isCategorized = true;
		} else {
			isCategorized = false;
		}
		
		//app_std_sidemenu_use_table_menu_tmpl1 (YES)
		boolean useTemplate = true;
		if(tableTemplate.length() > 0 && tableTemplate.equalsIgnoreCase("YES")) {
			useTemplate = true;
		} else {
			useTemplate = false;
		}

		return (isCategorized && useTemplate);
	}
	
	private boolean isUserLogged() {
		// Logged in here means only that the session holds a token; the profile fields are read
		// separately in updateUserInformation.
		boolean result = MIAAuthenticationService.getInstance().session.hasToken();
		Logger.onChannel(Channel.DEBUG, "$ HAVE LOGIN TOKEN ? "+result);
		return result;
	}
	
	/**
	 * Reads the first name, surname and image URL from the session on the calling thread, then
	 * applies them on the UI thread; runOnUiThread runs the block at once when already on that
	 * thread.
	 */
	private void updateUserInformation() {
		//Read login data
		final String name = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_USER_FIRST_NAME);
		final String surname = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_USER_SURNAME);
		final String image = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_IMAGE_URL);
		
		Logger.onChannel(Channel.DEBUG, "$ HAVE name ? "+name);
		Logger.onChannel(Channel.DEBUG, "$ HAVE surname ? "+surname);
		Logger.onChannel(Channel.DEBUG, "$ HAVE image ? "+image);
		
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// With an image URL, a local placeholder is shown first, hdpi before ldpi, and
				// then loadImage is asked for the URL. An empty URL, or a false return from
				// loadImage, shows the default fb_default_pp picture. A null URL skips the
				// placeholder and shows the default directly.
				if(image != null) {
					ImageManager imgManager = new ImageManager(getActivity());
					String backHDPI = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_hdpi");
					String backLDPI = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_ldpi");
					Bitmap background = imgManager.getImageFromLocal(backHDPI);
					if(background == null)
						background = imgManager.getImageFromLocal(backLDPI);
					if(background != null)
						((RoundedImageView) root.findViewById(R.id.user_image)).setImageBitmap(background);
					
					if(image.length() > 0) {
						if(!((RoundedImageView) root.findViewById(R.id.user_image)).loadImage(image,true)) {
							((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
						}
					} else {
						((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
					}
					
					root.findViewById(R.id.user_image).postInvalidate();
				} else {
					((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
				}
				
				// A missing name or surname is shown as empty text, so a previous user's name does
				// not stay on screen.
				if(name != null) {
					((TextView) root.findViewById(R.id.name)).setText(name);
				} else {
					((TextView) root.findViewById(R.id.name)).setText("");
				}
				
				if(surname != null) {
					((TextView) root.findViewById(R.id.surname)).setText(surname);
				} else {
					((TextView) root.findViewById(R.id.surname)).setText("");
				}
				
				root.invalidate();
	      	}
		});
	}
	
	/**
	 * Refreshes the profile fields, then shows either the login block or the user block by
	 * isUserLogged, and turns the status text transparent when logged out. Afterwards
	 * sidemenu_db_conf is parsed on each call, and "noaccount" in login_instance_id disables
	 * login, which overrides the visibility set just above.
	 */
	private void setLoginLogoutViewsVisibility(boolean isUserLogged) {
		updateUserInformation();
		
		root.findViewById(R.id.login_wrapper).setVisibility(isUserLogged ? View.GONE : View.VISIBLE);
		root.findViewById(R.id.info_wrapper).setVisibility(isUserLogged ?  View.VISIBLE : View.GONE);
		root.findViewById(R.id.user_image).setVisibility(isUserLogged ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.logout_container).setVisibility(isUserLogged ? View.VISIBLE : View.GONE);
		
		int colorStatus = Color.TRANSPARENT;
		if(isUserLogged)
			colorStatus = ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE);
		((TextView)root.findViewById(R.id.online_status)).setTextColor(colorStatus);
		
		//login instance_id
		try {
			// A parse failure or an unexpected shape is printed and leaves isLoginDisabled
			// unchanged.
			HashMap<String,Object> sideMenuDBTree = (HashMap<String,Object>) JSONParser.getInstance().parse(IPConstants.getKeySafely("sidemenu_db_conf").toString(), HashMap.class);
			Object loginObject = null;
			if(sideMenuDBTree != null && sideMenuDBTree.containsKey("login_instance_id")) {
				loginObject = sideMenuDBTree.get("login_instance_id");
			}
			
			if(loginObject != null && loginObject instanceof String && ((String) loginObject).equalsIgnoreCase("noaccount"))
				isLoginDisabled = true;
		} catch(Exception ex) { ex.printStackTrace(); }
		
		if(isLoginDisabled) {
			// INVISIBLE keeps the containers' space in the layout, unlike the GONE used for the
			// logged-out state.
			root.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
			root.findViewById(R.id.logout_container).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Builds the selected-row background from a style map. bg_alpha must be read before bg_color
	 * because the color is parsed with it, so bg_alpha "0.5" gives a half-transparent bg_color.
	 * Width and radius stay -1 when not configured and are passed on unchanged, and the second
	 * color is fixed to white.
	 */
	private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap configurationMap) {
		float bg_alpha = 1.0f;
		int bg_color = Color.WHITE;
		int border_color = Color.WHITE;
		
		float border_width = -1.0f, corner_radius = -1.0f;
		
		if(configurationMap != null) {
			if(configurationMap.get("bg_alpha") != null) {
				bg_alpha = Float.parseFloat(configurationMap.get("bg_alpha").toString());
			}
			
			//Color management
			if(configurationMap.get("bg_color") != null) {
				bg_color = ColorParser.parseColor(configurationMap.get("bg_color").toString(), bg_alpha);
			}
			
			//Manage border color
			if(configurationMap.get("border_color") != null) {
				border_color = ColorParser.parseColor(configurationMap.get("border_color").toString(), Color.TRANSPARENT);
			}
			
			//Manage border width
			if(configurationMap.get("border_width") != null) {
				// Integer.parseInt accepts only whole numbers, so a border_width like "1.5" throws
				// NumberFormatException out of this method, as does a non-numeric corner_radius.
				border_width = Integer.parseInt(configurationMap.get("border_width").toString());
			}
			
			//Manage border corner radius
			if(configurationMap.get("corner_radius") != null) {
				corner_radius = Integer.parseInt(configurationMap.get("corner_radius").toString());
			}
		}
		
		return Utils.getCustomDrawable(getActivity(), bg_color, Color.WHITE, border_color, border_width, corner_radius, 0.0f);
	}
	
	/**
	 * Turns a CustomButtonStyle into a background drawable with normal and selected colors. Colors
	 * are taken only when both background arrays exist, each from its first entry, so a style with
	 * a background but no selected background keeps white for both. Border width needs both width
	 * and color, so width "2" with no color keeps -1 and the white border default.
	 */
	private LayerDrawable wrapCustomButtonStyleAndGetDrawable(CustomButtonStyle buttonStyle) {
		int bg_color = Color.WHITE;
		int sel_bg_color = Color.WHITE;
		
		int border_color = Color.WHITE;
		float border_width = -1.0f, corner_radius = -1.0f;
		
		if(buttonStyle != null) {
			//Color management
			if(buttonStyle.getBackgroundColor() != null && buttonStyle.getSelectedBackgroundColor() != null) {
				bg_color = ColorParser.parseColor(buttonStyle.getBackgroundColor()[0],Color.WHITE);
				sel_bg_color = ColorParser.parseColor(buttonStyle.getSelectedBackgroundColor()[0],Color.TRANSPARENT);
			}
			
			//Manage border width
			if(buttonStyle.getBorderWidth() != null && buttonStyle.getBorderColor() != null) {
				border_width = Integer.parseInt(buttonStyle.getBorderWidth());
			}
			
			//Manage border color
			if(buttonStyle.getBorderColor() != null) {
				border_color = ColorParser.parseColor(buttonStyle.getBorderColor(),Color.TRANSPARENT);
			}
			
			//Manage border corner radius
			if(buttonStyle.getBorderRadius() != null) {
				corner_radius = Integer.parseInt(buttonStyle.getBorderRadius());
			}
		}

		return Utils.getCustomDrawable(getActivity(), bg_color, sel_bg_color, border_color, border_width, corner_radius, 0.0f);
	} 
}
