/*
 * Builds the side-menu view for an activity: a scrolling list of menu rows, optionally grouped
 * under category headers, plus a login/logout area that shows the signed-in user's name and
 * picture. The constructor reads every style value from IPConstants and StyleJSONParser once, and
 * createView inflates the layout on the first call and only restyles it on later calls.
 * createMenuView fills three per-build lists (cellMenuStyles, sectionViews, itemViews), and
 * styleItemView relies on cellMenuStyles and itemViews sharing the same index for each row.
 * Clicking a row records its instance id and position, restyles every row so the highlight moves,
 * and passes the target Intent to the menu listener. Login state is re-read from the
 * authentication session each time the login area's visibility is refreshed.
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
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.WindowInsetsHelper;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisRelativeLayout;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MIAMenuCategorizedContainer extends MIABaseMenuSlidingContainer {

    /**
     * Full-size image behind the menu, looked up in createMenuView; styleContainerView either
     * fills it or hides it.
     */
    private AwesomeImageView backgroundImage;
    /**
     * Inflated menu layout, null until createMenuView runs; nearly every styling helper looks
     * views up through it, so they must not run before it is set.
     */
    private CantTouchThisRelativeLayout root;

    /**
     * One style map per item row, in the same order as itemViews: the controller's
     * cell_menu_style, or an empty map when it has none, so the row's global index is also its
     * index here.
     */
    private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<>();
    /**
     * Category header views, filled only when split categories are on; styleAllSectionViews walks
     * this list.
     */
    private ArrayList<View> sectionViews = new ArrayList<>();
    /**
     * Item rows in display order across all categories; a row's index here is the position passed
     * to styleItemView and to the click listener.
     */
    private ArrayList<View> itemViews = new ArrayList<>();

    /**
     * Vertical container that holds headers and item rows in the order they are added.
     */
    private LinearLayout itemsContainer;

    /**
     * Text style for unselected rows, also the source of the header text size; the constructor
     * replaces a null map with an empty one.
     */
    private HashMap styleText = null;
    /**
     * Text overrides applied to the selected row.
     */
    private HashMap styleSelectedText = null;
    /**
     * Background style for the selected row when custom highlighting is on, turned into a drawable
     * by wrapBackgroundItemStyleAndGetDrawable.
     */
    private HashMap styleSelectedBackground = null;

    private AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Becomes true once the sidemenu_db_conf setting names "noaccount" as its login instance.
     * Nothing in this class sets it back to false, and both the login and logout click handlers
     * return at once while it is true.
     */
    private boolean isLoginDisabled = false;

    /**
     * Compared with "YES" in createMenuView to choose between category sections and a flat list.
     */
    private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
    /**
     * JSON text whose "ordering" list sets the order of the category groups.
     */
    private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely("app_std_json_category_controller_ordering");
    private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
    private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
    private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely("app_std_side_menu_animation_scale_factor_left");

    /**
     * Alpha passed with the top and bottom container colors; it stays 1 when the configured value
     * is missing or not a number.
     */
    private float app_std_side_menu_left_color_alpha = 1f;

    /**
     * Raw configuration strings, each assigned once in the constructor from the key of the same
     * name.
     */
    private final String app_std_side_menu_bg_color;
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
    private final String app_std_sidemenu_expand_login_button;

    /**
     * Reads all configuration up front, so a change to the settings only shows up in a container
     * created after the change.
     */
    public MIAMenuCategorizedContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> menuItems, OnMenuListener listener, Activity activity, int position) {
        super(menuItems, activity, listener, position);

        // An empty or non-numeric value makes Float.parseFloat throw; the exception is printed and
        // the default of 1 stays.
        try {
            app_std_side_menu_left_color_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_side_menu_left_color_alpha"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        app_std_side_menu_bg_color = IPConstants.getKeySafely("app_std_side_menu_bg_color");
        app_std_side_menu_bg_image_ldpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_ldpi");
        app_std_side_menu_bg_image_hdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_hdpi");
        app_std_side_menu_bg_image_xdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_xdpi");
        app_std_side_menu_titles_controller_font = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font");
        app_std_side_menu_titles_has_custom_highlighting = IPConstants.getKeySafely("app_std_side_menu_titles_has_custom_highlighting");
        app_std_side_menu_titles_controller_font_selected = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font_selected");
        app_std_side_menu_item_selected_bg_color = IPConstants.getKeySafely("app_std_side_menu_item_selected_bg_color");
        app_std_sidemenu_use_icon = IPConstants.getKeySafely("app_std_sidemenu_use_icon");
        navigation_icon_tint_color = IPConstants.getKeySafely("navigation_icon_tint_color");
        app_std_side_menu_top_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_top_container_bg_color");
        app_std_side_menu_account_table_top_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_top_line_color");
        app_std_side_menu_bottom_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_bottom_container_bg_color");
        app_std_side_menu_account_table_bottom_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_bottom_line_color");
        app_std_header_table_menu_color = IPConstants.getKeySafely("app_std_header_table_menu_color");
        app_std_header_title_table_menu_color = IPConstants.getKeySafely("app_std_header_title_table_menu_color");
        app_std_line_header_table_menu_color = IPConstants.getKeySafely("app_std_line_header_table_menu_color");
        app_std_side_menu_back_button_ldpi = IPConstants.getKeySafely("app_std_side_menu_back_button_ldpi");
        app_std_side_menu_back_button_hdpi = IPConstants.getKeySafely("app_std_side_menu_back_button_hdpi");

        app_std_side_menu_profile_image_border_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_border_color");
        app_std_side_menu_profile_image_bg_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_bg_color");
        app_std_side_menu_account_table_status_color = IPConstants.getKeySafely("app_std_side_menu_account_table_status_color");

        customButton_default_style = IPConstants.getKeySafely("customButton_default_style");
        app_std_side_menu_custom_login_button = IPConstants.getKeySafely("app_std_side_menu_custom_login_button");
        app_std_side_menu_custom_logout_button = IPConstants.getKeySafely("app_std_side_menu_custom_logout_button");

        app_std_sidemenu_expand_login_button = IPConstants.getKeySafely("app_std_sidemenu_expand_login_button");

        // Style maps are looked up by key name rather than by the raw strings stored above.
        styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
        styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
        styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

        // These three fallbacks let styleItemView and styleSectionView call get on the maps
        // without null checks; an empty map applies no override.
        if (styleText == null) {
            styleText = new HashMap();
        }

        if (styleSelectedText == null) {
            styleSelectedText = new HashMap();
        }

        if (styleSelectedBackground == null) {
            styleSelectedBackground = new HashMap();
        }
    }

    /**
     * Builds the layout only once and returns the same root on every later call, restyling it each
     * time so changed selection or login state shows.
     */
    @Override
    public View createView() {
        if (root == null) {
            createMenuView();
        }

        styleView();
        styleLoginViews();
        return root;
    }

    /**
     * Builds the layout first if needed, because the section and item lists are empty until
     * createMenuView fills them.
     */
    @Override
    public void styleView() {
        if (root == null) {
            createMenuView();
        }

        styleAllSectionViews();
        styleAllItemViews();
        styleLoginViews();
    }

    /**
     * Reloads the user details and switches between the login and logout views according to
     * whether the session has a token.
     */
    @Override
    public void styleLoginViews() {
        setLoginLogoutViewsVisibility(isUserLogged());
    }

    /**
     * Refreshes the login area every time the menu is shown, since the user may have signed in or
     * out while it was hidden.
     */
    @Override
    public void onMenuVisible() {
        setLoginLogoutViewsVisibility(isUserLogged());
    }

    @Override
    public void onMenuClosed() {
        getMenuListener().onMenuClosed();
    }

    /**
     * Clears the per-build lists before inflating so a rebuild cannot leave stale entries that
     * shift cellMenuStyles out of step with itemViews.
     */
    private void createMenuView() {
        int selectedPosition;
        int index;
        View view;

        cellMenuStyles.clear();
        sectionViews.clear();
        itemViews.clear();

        // Inflated with no parent, so the layout_ attributes on the layout's root element are not
        // applied; the base container decides how the root is sized.
        root = (CantTouchThisRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_layout, null, false);

        backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
        itemsContainer = ((LinearLayout) root.findViewById(R.id.items_container));

        // Pads the top of the root by the window inset so the menu clears the status bar.
        setupMenuInsets(root);

        // Needs backgroundImage, which was assigned just above.
        styleContainerView(root);

        // The login-area styling comes before the visibility call, since that call only shows or
        // hides views that are already styled.
        setTopViewStyle();
        setBottomViewStyle();
        setUserDetailsStyle();

        setLoginLogoutViewsVisibility(isUserLogged());

        selectedPosition = getSelectedPosition();
        Map<String, String> controller = (selectedPosition >= 0 && selectedPosition < getControllers().size()) ? getControllers().get(selectedPosition) : null;

        // In split mode every category adds a header followed by its rows. With categories A (two
        // items) and B (one item), the container holds header A, item, item, header B, item, and
        // itemViews indexes those rows 0, 1 and 2, the same indexes used in cellMenuStyles.
        if (app_std_sidemenu_has_split_category.equalsIgnoreCase("YES")) {
            MIAMenuCollectionGroup groups = getControllerGroups();
            for (int i = 0; i < groups.getItems().size(); i++) {
                view = instantiateSectionView(itemsContainer, groups.getItems().get(i));
                itemsContainer.addView(view);
                sectionViews.add(view);

                // The row index passed here starts again at zero in each category, but styling and
                // clicks use the row's index in itemViews, not this one.
                for (int j = 0; j < groups.getItems().get(i).getChilds().size(); j++) {
                    view = instantiateItemView(j, itemsContainer, groups.getItems().get(i).getChilds().get(j));
                    itemsContainer.addView(view);
                    itemViews.add(view);
                }
            }
        } else {
            // Flat mode: one row per controller in list order, with no headers.
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> menuItems = getControllers();

            for (index = 0; index < menuItems.size(); index++) {
                view = instantiateItemView(index, itemsContainer, menuItems.get(index));
                itemsContainer.addView(view);
                itemViews.add(view);
            }
        }

        // Styling waits until every row exists, because the selected row is chosen by its index in
        // itemViews.
        styleAllSectionViews();
        styleAllItemViews();
    }

    /**
     * Groups the controllers by their main_category value. Within a group they keep their order in
     * the controller list, and a controller with no main_category joins a group keyed by null,
     * which HashMap allows. Groups are added in HashMap iteration order, which has no set order,
     * so the configured ordering list is what gives the menu a stable category order.
     */
    private MIAMenuCollectionGroup getControllerGroups() {

        HashMap<String, ArrayList<ConcurrentHashMap<String, String>>> categories = new HashMap<>();

        MIAMenuCollectionGroup group = new MIAMenuCollectionGroup();

        // With no activity or no controllers the map stays empty and the returned group has no
        // items.
        if (getActivity() != null && getControllers().size() > 0) {
            for (ConcurrentHashMap<String, String> controller : getControllers()) {
                String mainCategory = controller.get("main_category");

                ArrayList<ConcurrentHashMap<String, String>> controllers = categories.get(mainCategory);
                if (controllers == null) {
                    controllers = new ArrayList<>();
                }

                controllers.add(controller);
                categories.put(mainCategory, controllers);
            }
        }

        if (categories.size() > 0) {
            for (Map.Entry<String, ArrayList<ConcurrentHashMap<String, String>>> entry : categories.entrySet()) {
                group.addItem(entry.getKey(), entry.getValue());
            }
        }

        // Applies the ordering only when the configuration parses to a map whose "ordering" value
        // is a list; otherwise the groups keep the order in which they were added.
        Object currentOrder = JSONParser.getInstance().parse(app_std_json_category_controller_ordering, HashMap.class);

        if (currentOrder instanceof HashMap) {
            Object order = ((HashMap) currentOrder).get("ordering");

            if (order instanceof ArrayList) {
                group.orderList((ArrayList<String>) order);
            }
        }

        return group;
    }

    /**
     * Shows the background image only when it loads and the use_background_color flag is not
     * "YES"; in every other case the image view is hidden and the root is painted with the
     * configured background color, with white as the second argument.
     */
    @Override
    public void styleContainerView(final View view) {
        Drawable img = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
        if (img != null && !IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
            backgroundImage.setImageDrawable(img);
        } else {
            backgroundImage.setVisibility(View.GONE);
            view.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color, Color.WHITE));
        }
    }

    /**
     * Styles one row for the position it holds in itemViews and attaches its click listener. A row
     * counts as selected only when both isCurrentPosition and isCurrentController agree.
     * Properties are only ever set, never cleared, so a property that the unselected style leaves
     * out keeps whatever value the last styling pass gave it. When a style has both font_name and
     * family, family is applied second and wins. Sizes are in sp and must parse as floats.
     */
    @Override
    public void styleItemView(final View view, final int position) {
        // Without cell styles the global text maps decide the look. The name background is cleared
        // first so a highlight drawn on an earlier pass does not remain.
        if (!useCellStyle()) {
            view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
            
            // With custom highlighting on, every row first gets the normal text style, and the
            // selected row then gets a background drawable and the selected text overrides on top.
            if (app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes")) {
                
                if (styleText.get("font_name") != null) {
                    ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                }
                
                if (styleText.get("family") != null) {
                    ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                }
                
                if (styleText.get("size") != null) {
                    ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                }
                
                if (styleText.get("color") != null) {
                    ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                }
                
                if (isCurrentPosition(position) && isCurrentController(view)) {
                    view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));

                    if (styleSelectedText.get("font_name") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }

                    if (styleSelectedText.get("family") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }

                    if (styleSelectedText.get("size") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }

                    if (styleSelectedText.get("color") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                }
            } else {
                // Without custom highlighting there is no background change: the selected row gets
                // only the selected text style and the other rows get the normal one.
                if (isCurrentPosition(position) && isCurrentController(view)) {
                    
                    if (styleSelectedText.get("font_name") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }
                    
                    if (styleSelectedText.get("family") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }
                    
                    if (styleSelectedText.get("size") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }
                    
                    if (styleSelectedText.get("color") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                } else {
                    
                    if (styleText.get("font_name") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                    }
                    
                    if (styleText.get("family") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                    }
                    
                    if (styleText.get("size") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                    }
                    
                    if (styleText.get("color") != null) {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                    }
                }
            }

        } else {
            // Cell-style mode reads this row's own style. position must be below
            // cellMenuStyles.size(), which holds as long as this runs only for rows in itemViews.
            // When the identifier is missing or not a string, no styling is applied and only the
            // click listener below is set.
            Object sectionId = cellMenuStyles.get(position).get("identifier");
            LinkedTreeMap<String, String> icon;

            if (sectionId != null && sectionId instanceof String) {

                // The "defaultCellMenu" identifier sends the row back to the global text styles,
                // using the same rules as the non-cell-style branch.
                if (((String) sectionId).equalsIgnoreCase("defaultCellMenu")) {

                    view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);

                    if (app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes")) {

                        if (styleText.get("font_name") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                        }

                        if (styleText.get("family") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                        }

                        if (styleText.get("size") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                        }

                        if (styleText.get("color") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                        }

                        if (isCurrentPosition(position) && isCurrentController(view)) {
                            view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
                        }
                    } else {
                        if (isCurrentPosition(position) && isCurrentController(view)) {

                            if (styleSelectedText.get("font_name") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                            }

                            if (styleSelectedText.get("family") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                            }

                            if (styleSelectedText.get("size") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                            }

                            if (styleSelectedText.get("color") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                            }
                        } else {

                            if (styleText.get("font_name") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                            }

                            if (styleText.get("family") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                            }

                            if (styleText.get("size") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                            }

                            if (styleText.get("color") != null) {
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                            }
                        }
                    }
                } else {
                    // Any other identifier takes colors, fonts, sizes and the icon from the row's
                    // own map, with separate keys for the selected and unselected states.
                    LinkedTreeMap<String, Object> cellMenuStyle = cellMenuStyles.get(position);

                    // A value under "icon" that is not a map throws ClassCastException; it is
                    // printed and the row is drawn without icon styling.
                    try {
                        icon = (LinkedTreeMap<String, String>) cellMenuStyle.get("icon");
                    } catch (Exception e) {
                        e.printStackTrace();
                        icon = null;
                    }

                    /// SELECTED
                    if (isCurrentPosition(position) && isCurrentController(view)) {

                        if (cellMenuStyle.get("bg_color_selected") != null) {
                            // Colors here are parsed with Color.TRANSPARENT as the second
                            // argument.
                            view.setBackgroundColor(ColorParser.parseColor(cellMenuStyle.get("bg_color_selected").toString(), Color.TRANSPARENT));
                        }

                        if (cellMenuStyle.get("selected_text_color") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellMenuStyle.get("selected_text_color").toString(), Color.TRANSPARENT));
                        }

                        if (cellMenuStyle.get("font_name_selected") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellMenuStyle.get("font_name_selected").toString()));
                        }

                        if (cellMenuStyle.get("size_selected") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellMenuStyle.get("size_selected").toString()));
                        }

                        if (icon != null) {

                            if (icon.get("selected_icon_color") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(icon.get("selected_icon_color").toString(), Color.TRANSPARENT));
                            }

                            // Icons are text glyphs, so a font is always set, FontAwesome when the
                            // style names none.
                            if (icon.get("font") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(icon.get("font").toString()));
                            } else {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }

                            if (icon.get("size") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(icon.get("size").toString()));
                            }

                            // icon_text goes through Html.fromHtml, so an HTML character entity in
                            // the value becomes the glyph shown.
                            if (icon.get("icon_text") != null) {
                                String icon_text = (icon.get("icon_text") != null ? icon.get("icon_text").toString() : "");
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_text));
                            }

                        }

                        /// UNSELECTED
                    } else {

                        if (cellMenuStyle.get("bg_color") != null) {
                            view.setBackgroundColor(ColorParser.parseColor(cellMenuStyle.get("bg_color").toString(), Color.TRANSPARENT));
                        }

                        if (cellMenuStyle.get("color") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellMenuStyle.get("color").toString(), Color.TRANSPARENT));
                        }

                        if (cellMenuStyle.get("font_name") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellMenuStyle.get("font_name").toString()));
                        }

                        if (cellMenuStyle.get("size") != null) {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellMenuStyle.get("size").toString()));
                        }

                        if (icon != null) {

                            if (icon.get("color") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(icon.get("color").toString(), Color.TRANSPARENT));
                            }

                            if (icon.get("font") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(icon.get("font").toString()));
                            } else {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }

                            if (icon.get("size") != null) {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(icon.get("size").toString()));
                            }

                            if (icon.get("icon_text") != null) {
                                String icon_text = (icon.get("icon_text") != null ? icon.get("icon_text").toString() : "");
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_text));
                            }
                        }
                    }

                    // cell_height is in dp and converted to pixels with the screen density: 48 at
                    // density 2.0 gives a height of 96 px. The row gets new LinearLayout params
                    // with match-parent width.
                    if (cellMenuStyle.get("cell_height") != null) {
                        float dips = Float.parseFloat(cellMenuStyle.get("cell_height").toString());
                        float density = getActivity().getResources().getDisplayMetrics().density;
                        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (dips * density)));
                    }
                }
            }
        }

        // Each styling pass replaces the row's listener, and the new listener captures the
        // position from that pass.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on every click, including clicks that only close the menu.
                Utils.removeStoredData(getActivity());
                // Navigation happens only for a row that is not the current controller and whose
                // position lies inside itemViews; a click on the current row just closes the menu.
                if (!isCurrentController(v) && position >= 0 && position <= itemViews.size() - 1) {

                    // Item rows carry a map tag whose "item" entry is the controller map set in
                    // instantiateItemView; a row without it just closes the menu.
                    if (v.getTag() != null && (v.getTag() instanceof HashMap) && ((HashMap) v.getTag()).get("item") != null && (((HashMap) v.getTag()).get("item") instanceof ConcurrentHashMap)) {

                        ConcurrentHashMap<String, Object> selectedItem = (ConcurrentHashMap) ((HashMap) v.getTag()).get("item");
                        final String selectedController = (String) selectedItem.get("android_controller");
                        final String instanceId = (String) selectedItem.get("instance_id");

                        // The Intent is looked up by instance id first and, if none is found, by
                        // controller name.
                        Intent selectedIntent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);
                        // The tutorial is started directly with the isChild extra. The selection,
                        // the row styles and the menu listener are left untouched, and the menu is
                        // not closed here.
                        if (selectedController != null && selectedController.equalsIgnoreCase("TutorialViewController")) {
                            // navigate to TutorialViewController
                            if (selectedIntent == null) {
                                selectedIntent = NavigationFactory.getInstance().getIntentByName(getActivity(), selectedController);
                            }
                            Utils.copyBundleValue("isChild", true, selectedIntent);
                            getActivity().startActivity(selectedIntent);
                        } else {

                            // Selection and row styles change before the login check, so the
                            // highlight moves even when the return below stops the navigation.
                            setInstanceId(instanceId);
                            setSelectedPosition(position);
                            styleAllItemViews();
                            styleAllSectionViews();

                            boolean isLoginNeeded = false;

                            if (selectedIntent == null) {
                                selectedIntent = NavigationFactory.getInstance().getIntentByName(getActivity(), selectedController);
                            }

                            try {
                                // If the target needs a login and the current screen is already a
                                // login screen, the click stops here and the listener is not told.
                                // If the UI service throws, the exception is printed and
                                // isLoginNeeded stays false.
                                isLoginNeeded = UIServiceBaseActivity.getUIService().isLoginNeeded(selectedIntent);
                                if (isLoginNeeded && (getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew)) {
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (selectedIntent != null) {
                                // Every entry of the controller map is copied into the Intent's
                                // extras.
                                Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(selectedItem), selectedIntent);
                            }

                            // Passes the current activity's closePreviousActivityOnBackPressed
                            // flag on to the target, but only when that flag is the string "true".
                            if (Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") &&
                                    Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") != null &&
                                    Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true") &&
                                    selectedIntent != null) {

                                Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", selectedIntent);
                            }

                            // The listener receives the Intent even when neither lookup found one,
                            // in which case it is null.
                            getMenuListener().onSectionSelected(instanceId, selectedController, position, selectedIntent);
                        }
                    } else {
                        getMenuListener().onCloseMenu();
                    }

                } else {
                    getMenuListener().onCloseMenu();
                }
            }
        });
    }

    /**
     * Headers take their background and title colors from configuration and always use the
     * HelveticaNeue-Bold font; the text size comes from the item text style, so headers and rows
     * share one size.
     */
    @Override
    public void styleSectionView(View view) {
        view.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color, Color.BLACK));

        if (styleText.get("size") != null) {
            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
        }

        view.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
        // root.findViewById returns the first view with this id in the menu layout, so every
        // header pass colors the same separator rather than one inside the header.
        root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));
    }

    private void styleAllSectionViews() {
        if (sectionViews == null || sectionViews.size() == 0) {
            return;
        }

        for (int i = 0; i < sectionViews.size(); i++) {
            styleSectionView(sectionViews.get(i));
        }
    }

    private void styleAllItemViews() {
        if (itemViews == null || itemViews.size() == 0) {
            return;
        }

        // The loop index is the row's position, which is also its index in cellMenuStyles.
        for (int i = 0; i < itemViews.size(); i++) {
            styleItemView(itemViews.get(i), i);
        }
    }

    /**
     * Builds a header row from the same layout as the item rows but with the icon area hidden. The
     * title is upper-cased with the default locale, and a null category gives an empty title.
     */
    private View instantiateSectionView(ViewGroup container, MIAMenuCollectionGroup.MIAMenuCollectionItem item) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, container, false);

        String title = item.getCategory();
        title = title != null ? title.toUpperCase() : "";

        ((TextView) view.findViewById(R.id.name)).setText(title);
        view.findViewById(R.id.icon_container).setVisibility(View.GONE);

        // A string tag, unlike the map tag that item rows carry.
        view.setTag("sticky");

        return view;
    }

    private boolean isStyleHighlightning() {
        return (app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes"));
    }

    /**
     * Inflates one item row, tags it with its controller map for the click listener, records its
     * cell style, sets up its icon and resolves its title. The position argument is not read
     * inside this method.
     */
    private View instantiateItemView(final int position, ViewGroup container, ConcurrentHashMap<String, String> item) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, container, false);
        LinkedTreeMap<String, Object> cellMenuStyle = null;

        HashMap<String, ConcurrentHashMap<String, String>> currentItemToTag = new HashMap<>();
        currentItemToTag.put("item", item);
        view.setTag(currentItemToTag);

        // Reads cell_menu_style from the controller_args JSON. A parse error or a value of the
        // wrong type is swallowed, so exactly one map is added to cellMenuStyles for every row and
        // the indexes stay aligned.
        try {
            Object argsData = item.get("controller_args");
            if (argsData instanceof String) {
                HashMap<String, Object> map = (HashMap) JSONParser.getInstance().parse((String) argsData, HashMap.class);
                if (map != null) {
                    cellMenuStyle = (LinkedTreeMap) map.get("cell_menu_style");
                }
            }
        } catch (Exception e) {
            // no usable cell style; an empty one is used below
        }

        if (cellMenuStyle == null) {
            cellMenuStyle = new LinkedTreeMap<>();
        }

        cellMenuStyles.add(cellMenuStyle);

        // Cell-style mode shows a text icon that styleItemView fills in later; the other mode
        // shows a tinted image. With icons turned off the whole icon area is hidden.
        if (app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {
            // The tint stays fully transparent when navigation_icon_tint_color is empty.
            int navIconTintColor = Color.TRANSPARENT;

            if (navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0) {
                navIconTintColor = ColorParser.parseColor(navigation_icon_tint_color, Color.TRANSPARENT);
            }

            if (useCellStyle()) {
                view.findViewById(R.id.icon_image).setVisibility(View.GONE);
                view.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.icon_text).setVisibility(View.GONE);

                ((ImageView) view.findViewById(R.id.icon_image)).setColorFilter(new PorterDuffColorFilter(navIconTintColor, PorterDuff.Mode.SRC_IN));

                // icon_key names a configuration key whose value is the image to load. A missing
                // key or an image that fails to load hides the icon area, so the text keeps its
                // place at the start of the row.
                String iconKey = item.get("icon_key");

                if (iconKey != null && iconKey.length() > 0) {
                    Drawable image = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(iconKey), getActivity(), new int[]{navIconTintColor, navIconTintColor});

                    if (image != null) {
                        ((ImageView) view.findViewById(R.id.icon_image)).setImageDrawable(image);
                    } else {
                        view.findViewById(R.id.icon_container).setVisibility(View.GONE);
                    }

                } else {
                    view.findViewById(R.id.icon_container).setVisibility(View.GONE);
                }
            }
        } else {
            view.findViewById(R.id.icon_container).setVisibility(View.GONE);
        }

        // The title is resolved in steps: take title_key, replace it with the configuration value
        // when a key of that name exists, then pass it through raw and normal localization. If the
        // result is empty, fall back to the raw title_key. Each localization step that throws is
        // printed and leaves the previous value in place.
        String title = null;

        try {
            if (item.containsKey("title_key")) {
                title = item.get("title_key").toString();
            }

            if (IPConstants.hasKeySafely(title)) {
                title = IPConstants.getKeySafely(title);
            }

            try {
                title = StringUtils.localizeRaw(getActivity(), title);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                title = StringUtils.localize(getActivity(), title);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When the item has no title_key, this fallback throws; the outer catch prints it and
            // the label is set with a null title.
            if (title == null || title.length() == 0 || title.equalsIgnoreCase("")) {
                title = item.get("title_key").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) view.findViewById(R.id.name)).setText(title);

        // Cell-style rows lose the layout's padding on the name so the cell style alone sets the
        // spacing.
        if (useCellStyle()) {
            view.findViewById(R.id.name).setPadding(0, 0, 0, 0);
        }

        return view;
    }

    /**
     * The login container and its separator share the configured alpha.
     */
    private void setTopViewStyle() {
        root.findViewById(R.id.login_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_top_container_bg_color, app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_top_line_color, app_std_side_menu_left_color_alpha));
    }

    /**
     * Same treatment for the logout container at the bottom.
     */
    private void setBottomViewStyle() {
        root.findViewById(R.id.logout_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bottom_container_bg_color, app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color, app_std_side_menu_left_color_alpha));
    }

    /**
     * Styles the user area. Each button style starts from the default custom-button style and is
     * then overwritten with the login- or logout-specific map. The profile picture gets a 3 dp
     * border, for example 9 px at density 3.0.
     */
    private void setUserDetailsStyle() {
        HashMap<String, String> style = StyleJSONParser.getStyleMap("customButton_default_style");

        // Create styles
        HashMap<String, String> loginStyleMap = StyleJSONParser.getStyleMap("app_std_side_menu_custom_login_button");
        HashMap<String, String> logoutStyleMap = StyleJSONParser.getStyleMap("app_std_side_menu_custom_logout_button");

        final CustomButtonStyle loginStyle = new CustomButtonStyle();
        loginStyle.applyValues(style);
        loginStyle.overwrite(loginStyleMap);

        final CustomButtonStyle logoutStyle = new CustomButtonStyle();
        logoutStyle.applyValues(style);
        logoutStyle.overwrite(logoutStyleMap);

        // Set styles
        ((RoundedImageView) root.findViewById(R.id.user_image)).setBorderColor(ColorParser.parseColor(app_std_side_menu_profile_image_border_color, Color.BLACK));
        ((RoundedImageView) root.findViewById(R.id.user_image)).setBorderWidth((int) (3f * getActivity().getResources().getDisplayMetrics().density));
        root.findViewById(R.id.user_image).setBackgroundColor(Color.TRANSPARENT);

        ((TextView) root.findViewById(R.id.online_status)).setTextColor(ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE));
        ((TextView) root.findViewById(R.id.online_status)).setTypeface(FontManager.getInstance(getActivity()).getFont(loginStyle.getFontFamily()));

        // Login button
        if (app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")) {
            root.findViewById(R.id.login_button).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root.findViewById(R.id.login_button).setPadding(0, (int) (4 * getActivity().getResources().getDisplayMetrics().density), 0, (int) (4 * getActivity().getResources().getDisplayMetrics().density));
            root.findViewById(R.id.login_button).setBackgroundColor(ColorParser.parseColor(loginStyle.getBackgroundColor()[0]));
        } else {
            // Only the drawable set last stays. The login button ends up with the wrapped drawable
            // set just below, and the logout button's drawable is replaced again later in this
            // method.
            root.findViewById(R.id.login_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            root.findViewById(R.id.logout_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            root.findViewById(R.id.login_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(loginStyle));
        }

        // The login icon shows only when the style defines a non-empty icon character; otherwise
        // it is hidden.
        if (loginStyle.getIconChar() != null && loginStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.login_icon)).setText(loginStyle.getIconChar());

            if (loginStyle.getIconFontFamily() != null) {
                ((TextView) root.findViewById(R.id.login_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(loginStyle.getIconFontFamily()));
            }

            if (loginStyle.getIconFontSize() != null) {
                ((TextView) root.findViewById(R.id.login_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(loginStyle.getIconFontSize()));
            }

            if (loginStyle.getIconFontColor() != null) {
                ((TextView) root.findViewById(R.id.login_icon)).setTextColor(ColorParser.parseColor(loginStyle.getIconFontColor(), Color.WHITE));
            }
        } else {
            root.findViewById(R.id.login_icon).setVisibility(View.GONE);
        }

        // The login font also applies to the signed-in user's name and surname.
        if (loginStyle.getFontFamily() != null) {
            ((TextView) root.findViewById(R.id.login_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(loginStyle.getFontFamily()));
            ((TextView) root.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(loginStyle.getFontFamily()));
            ((TextView) root.findViewById(R.id.surname)).setTypeface(FontManager.getInstance(getActivity()).getFont(loginStyle.getFontFamily()));
        }

        if (loginStyle.getFontSize() != null) {
            ((TextView) root.findViewById(R.id.login_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(loginStyle.getFontSize()));
        }

        if (loginStyle.getFontColor() != null) {
            ((TextView) root.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(loginStyle.getFontColor(), Color.WHITE));
            ((TextView) root.findViewById(R.id.surname)).setTextColor(ColorParser.parseColor(loginStyle.getFontColor(), Color.WHITE));
            ((TextView) root.findViewById(R.id.login_text)).setTextColor(ColorParser.parseColor(loginStyle.getFontColor(), Color.WHITE));
        }

        // While login is disabled the tap is ignored. On a login screen the tap only closes the
        // menu; elsewhere it opens the login Intent, if there is one, and closes the menu.
        root.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isLoginDisabled) {
                    return;
                }

                if (getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew) {
                    getMenuListener().onCloseMenu();
                } else {
                    Intent intent = NavigationFactory.getInstance().getLoginIntent(getActivity());
                    if (intent != null)
                        getActivity().startActivity(intent);
                    getMenuListener().onCloseMenu();
                }

            }
        });

        if (logoutStyle.getIconChar() != null && logoutStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.logout_icon)).setText(logoutStyle.getIconChar());

            if (logoutStyle.getIconFontFamily() != null) {
                ((TextView) root.findViewById(R.id.logout_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(logoutStyle.getIconFontFamily()));
            }

            if (logoutStyle.getIconFontSize() != null) {
                ((TextView) root.findViewById(R.id.logout_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(logoutStyle.getIconFontSize()));
            }

            if (logoutStyle.getIconFontColor() != null) {
                ((TextView) root.findViewById(R.id.logout_icon)).setTextColor(ColorParser.parseColor(logoutStyle.getIconFontColor(), Color.WHITE));
            }
        } else {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
        }

        if (logoutStyle.getFontFamily() != null) {
            ((TextView) root.findViewById(R.id.logout_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(logoutStyle.getFontFamily()));
        }

        if (logoutStyle.getFontSize() != null) {
            ((TextView) root.findViewById(R.id.logout_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(logoutStyle.getFontSize()));
        }

        if (logoutStyle.getFontColor() != null) {
            ((TextView) root.findViewById(R.id.logout_text)).setTextColor(ColorParser.parseColor(logoutStyle.getFontColor(), Color.WHITE));
        }

        // Hides the logout icon whenever it ends up with no text, including the layout's own
        // default text.
        if (((TextView) root.findViewById(R.id.logout_icon)).getText().length() == 0) {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
        }

        // Expanded mode left-aligns the logout row and removes its icon, padding and margins so it
        // lines up with the full-width login button.
        if (app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")) {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
            ((LinearLayout) root.findViewById(R.id.logout_button)).setPadding(0, 0, 0, 0);
            ((LinearLayout) root.findViewById(R.id.logout_button)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ((TextView) root.findViewById(R.id.logout_text)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) root.findViewById(R.id.logout_text).getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            root.findViewById(R.id.logout_text).setLayoutParams(layoutParams);
        }

        root.findViewById(R.id.logout_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(logoutStyle));
        // The whole logout container takes the tap, not just the button. The name, surname and
        // picture are cleared at once, before the logout finishes.
        root.findViewById(R.id.logout_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isLoginDisabled) {
                    return;
                }

                ((TextView) root.findViewById(R.id.name)).setText("");
                ((TextView) root.findViewById(R.id.surname)).setText("");
                ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);

                // With a Facebook session, the app session is cleared only inside the logout
                // callback. Without one, it is cleared straight away.
                if (SimpleFacebook.getInstance().isLogin()) {
                    SimpleFacebook.getInstance().logout(new OnLogoutListener() {
                        @Override
                        public void onLogout() {
                            MIAAuthenticationService.getInstance().logout();
                            AppPreference.getInstance(getActivity()).removeString("full_name");

                            setLoginLogoutViewsVisibility(isUserLogged());

                            // The account screen rebuilds its own content instead of asking the UI
                            // service to launch a login.
                            if (getActivity() instanceof AccountActivity) {
                                ((AccountActivity) getActivity()).onCreateContentView();
                            } else {
                                try {
                                    UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    MIAAuthenticationService.getInstance().logout();
                    AppPreference.getInstance(getActivity()).removeString("full_name");
                    setLoginLogoutViewsVisibility(isUserLogged());


                    try {
                        UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Runs as soon as logout has been requested. In the Facebook branch the app token
                // is removed inside the callback, so whether it is already gone at this point
                // depends on when that callback runs.
                if (IPConstants.app_settings.containsKey("app_std_require_login_at_startup") &&
                        IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("YES") &&
                        !MIAAuthenticationService.getInstance().session.hasToken()) {
                    // The activity is started from the application context, and a start from a
                    // non-activity context requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP removes the
                    // activities above an existing login screen.
                    Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(getActivity().getApplicationContext());
                    if (loginIntent != null) {
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", loginIntent);
                    getActivity().getApplicationContext().startActivity(loginIntent);
                    }
                }
            }
        });
    }

    /**
     * True only when the paged-category flag is empty or "NO" and table template 1 is "YES". For
     * example, an empty paged flag with tmpl1 set to "yes" gives true, and a paged flag of "YES"
     * gives false. Both keys are read again on every call.
     */
    private boolean useCellStyle() {
        String paged_category_menu = IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");
        String table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");

        boolean paged_category_menu_status = paged_category_menu.length() == 0 || paged_category_menu.equalsIgnoreCase("NO") ? true : false;
        boolean table_menu_tmpl1_status = table_menu_tmpl1.length() > 0 && table_menu_tmpl1.equalsIgnoreCase("YES");

        return paged_category_menu_status && table_menu_tmpl1_status ? true : false;
    }

    /**
     * A user counts as logged in whenever the authentication session holds a token.
     */
    private boolean isUserLogged() {
        return MIAAuthenticationService.getInstance().session.hasToken();
    }

    /**
     * Reads name, surname and image URL from the session on the calling thread, then updates the
     * views on the UI thread; runOnUiThread runs at once when it is already on that thread.
     */
    private void updateUserInformation() {
        final String name = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_USER_FIRST_NAME);
        final String surname = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_USER_SURNAME);
        final String image = MIAAuthenticationService.getInstance().session.optString(UserData.KEY_IMAGE_URL);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With an image URL, a local placeholder is shown first (the hdpi key, then the
                // ldpi key). After that the remote image is loaded, or the default picture is used
                // when the URL is empty.
                if (image != null) {
                    ImageManager im = new ImageManager(getActivity());
                    String profileImage_key_hdpi = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_hdpi");
                    String profileImage_key_ldpi = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_ldpi");
                    Bitmap bm = im.getImageFromLocal(profileImage_key_hdpi);
                    if (bm == null) {
                        bm = im.getImageFromLocal(profileImage_key_ldpi);
                    }

                    if (bm != null) {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageBitmap(bm);
                    }

                    if (image.length() > 0) {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).loadImage(image, true);
                    } else {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                    }

                    root.findViewById(R.id.user_image).postInvalidate();
                } else {
                    ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                }

                // A missing name or surname clears the label rather than keeping the previous
                // user's value.
                if (name != null) {
                    ((TextView) root.findViewById(R.id.name)).setText(name);
                } else {
                    ((TextView) root.findViewById(R.id.name)).setText("");
                }

                if (surname != null) {
                    ((TextView) root.findViewById(R.id.surname)).setText(surname);
                } else {
                    ((TextView) root.findViewById(R.id.surname)).setText("");
                }

                root.invalidate();
            }
        });
    }

    /**
     * Logged in: the login wrapper is hidden and the user info, picture and logout row are shown.
     * Logged out: the reverse. The user details are reloaded first.
     */
    private void setLoginLogoutViewsVisibility(boolean value) {
        updateUserInformation();
        root.findViewById(R.id.login_wrapper).setVisibility(value ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.info_wrapper).setVisibility(value ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.user_image).setVisibility(value ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.logout_container).setVisibility(value ? View.VISIBLE : View.GONE);

        // When logged out the status text becomes transparent instead of hidden, so it keeps its
        // space in the layout.
        int textColor = value ? ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE) : Color.TRANSPARENT;
        ((TextView) root.findViewById(R.id.online_status)).setTextColor(textColor);

        // handle "Nessun account"
        try {
            // A sidemenu_db_conf value whose login_instance_id is "noaccount" turns login off; any
            // error while parsing it is printed and leaves the flag as it was.
            Object rawSidemenu = IPConstants.getKeySafely("sidemenu_db_conf");
            HashMap<String, Object> mapSidemenu = (HashMap) JSONParser.getInstance().parse(rawSidemenu.toString(), HashMap.class);

            Object loginID = null;
            if (mapSidemenu != null) {

                if (mapSidemenu.containsKey("login_instance_id")) {
                    loginID = mapSidemenu.get("login_instance_id");
                }
            }

            if (loginID != null && (loginID instanceof String) && ((String)loginID).equalsIgnoreCase("noaccount")) {
                isLoginDisabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the visibility changes above, so INVISIBLE overrides them while still keeping
        // the containers' space.
        if (isLoginDisabled) {
            root.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.logout_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the selected-row background from a style map. A missing key keeps its default: white
     * for the colors, and -1 for border width and corner radius. bg_alpha is parsed as a float and
     * used with bg_color. border_width and corner_radius must be integer strings, because a value
     * such as "1.5" makes Integer.parseInt throw here without being caught. The pressed color is
     * always white.
     */
    private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap style) {
        int itemBackgroundColor = Color.WHITE;
        int itemMaskingBorderColor = Color.WHITE;
        int itemMaskingBorderWidth = -1;
        int itemMaskingCornerRadius = -1;

        if (style != null) {
            float itemBackgroundAlpha = (style.get("bg_alpha") != null ? Float.parseFloat(style.get("bg_alpha").toString()) : 1f);
            itemBackgroundColor = (style.get("bg_color") != null ? ColorParser.parseColor(style.get("bg_color").toString(), itemBackgroundAlpha) : Color.WHITE);
            itemMaskingBorderColor = (style.get("border_color") != null ? ColorParser.parseColor(style.get("border_color").toString(), Color.TRANSPARENT) : Color.WHITE);
            itemMaskingBorderWidth = (style.get("border_width") != null ? Integer.parseInt(style.get("border_width").toString()) : -1);
            itemMaskingCornerRadius = (style.get("corner_radius") != null ? Integer.parseInt(style.get("corner_radius").toString()) : -1);
        }

        return Utils.getCustomDrawable(getActivity(), itemBackgroundColor, Color.WHITE, itemMaskingBorderColor, itemMaskingBorderWidth, itemMaskingCornerRadius, 0);
    }

    /**
     * Builds a button background from a CustomButtonStyle. The normal and pressed colors are
     * taken, from the first entry of each list, only when both lists are present. The border width
     * is used only when a border color is also set, and otherwise stays at -1.
     */
    private LayerDrawable wrapCustomButtonStyleAndGetDrawable(CustomButtonStyle buttonStyle) {
        int itemBackgroundColor = Color.WHITE;
        int itemBackgroundColorPressed = Color.WHITE;
        int itemMaskingBorderColor = Color.WHITE;
        int itemMaskingBorderWidth = -1;
        int itemMaskingCornerRadius = -1;

        if (buttonStyle != null) {
            if (buttonStyle.getBackgroundColor() != null && buttonStyle.getSelectedBackgroundColor() != null) {
                itemBackgroundColor = ColorParser.parseColor(buttonStyle.getBackgroundColor()[0], Color.WHITE);
                itemBackgroundColorPressed = ColorParser.parseColor(buttonStyle.getSelectedBackgroundColor()[0], Color.TRANSPARENT);
            }

            itemMaskingBorderWidth = (buttonStyle.getBorderWidth() != null && buttonStyle.getBorderColor() != null ? Integer.parseInt(buttonStyle.getBorderWidth()) : -1);
            itemMaskingBorderColor = (buttonStyle.getBorderColor() != null ? ColorParser.parseColor(buttonStyle.getBorderColor(), Color.TRANSPARENT) : Color.WHITE);
            itemMaskingCornerRadius = (buttonStyle.getBorderRadius() != null ? Integer.parseInt(buttonStyle.getBorderRadius()) : -1);
        }

        return Utils.getCustomDrawable(getActivity(), itemBackgroundColor, itemBackgroundColorPressed, itemMaskingBorderColor, itemMaskingBorderWidth, itemMaskingCornerRadius, 0);
    }

    /**
     * Pads the top of the menu root by the window's top inset, passing "Menu" as the label.
     */
    private void setupMenuInsets(View rootView) {
        WindowInsetsHelper.applyTopInsetPadding(rootView, "Menu");
    }
}
