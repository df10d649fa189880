/*
 * Builds and styles a slide-out side menu from configuration read through IPConstants. The menu
 * has a background, a top label, a list of controller rows (optionally grouped under category
 * headers), a row of link buttons and a tappable last cell. The constructor reads most keys and
 * parses the sidemenu_db_conf JSON up front. createView or styleView inflates and fills the layout
 * on first use, then restyles every header and row so the current selection shows. Three lists are
 * filled together in createMenuView: item view i and cellMenuStyles entry i belong to the same
 * controller, and i is also the position compared against the inherited selection. A tap on a row
 * moves the selection, restyles all rows and hands an Intent to the menu listener.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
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
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited members for the controller list, the activity, the menu listener and the
 * selection checks (isCurrentPosition, isCurrentController, setSelectedPosition, setInstanceId).
 */
public class MIAMenuShareableContainer extends MIABaseMenuSlidingContainer {
    /**
     * Inflated menu layout; null until createMenuView runs, and createView and styleView use that
     * null to decide whether to build it.
     */
    private CantTouchThisRelativeLayout root;
    /**
     * Holds one entry per item view, in the same order as itemViews; styleItemView indexes it by
     * row position, so both lists must grow and be cleared together. A controller without a
     * cell_menu_style still gets an empty map here to keep the indexes aligned.
     */
    private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<LinkedTreeMap<String,Object>>();
    /**
     * Category header rows, filled only when split categories are on; styled again on each
     * restyle.
     */
    private ArrayList<View> sectionViews = new ArrayList<View>();
    /**
     * Controller rows in display order; the list index is the position passed to styleItemView and
     * captured by its click handler.
     */
    private ArrayList<View> itemViews = new ArrayList<View>();
    /**
     * Global title style, selected-title style and selected-background style from StyleJSONParser;
     * the constructor swaps any null for an empty map so later get calls can run without null
     * checks on the map.
     */
    private HashMap styleText = null;
    private HashMap styleSelectedText = null;
    private HashMap styleSelectedBackground = null;
    private boolean isLoginDisabled = false;

    /**
     * Compared with "YES" ignoring case in createMenuView to choose grouped or flat rows.
     */
    private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
    /**
     * JSON text parsed in getControllerGroups; only its "ordering" list is used.
     */
    private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely("app_std_json_category_controller_ordering");

    /**
     * useCellStyle reads this key again into a local of the same name, so this field is not what
     * that method checks.
     */
    private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
    private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
    private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely("app_std_side_menu_animation_scale_factor_left");
    /**
     * Stays at 1.0 when the configured value cannot be parsed as a float.
     */
    private float app_std_side_menu_left_color_alpha = 1.0f;
    private final String app_std_side_menu_bg_color ;
    private final String app_std_side_menu_bg_image_ldpi ;
    private final String app_std_side_menu_bg_image_hdpi ;
    private final String app_std_side_menu_bg_image_xdpi ;

    private final String app_std_side_menu_titles_controller_font;
    private final String app_std_side_menu_titles_has_custom_highlighting ;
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
    /**
     * Raw JSON for the top label, share buttons and last cell; parsed once into
     * sidemenu_db_conf_json.
     */
    private String sidemenu_db_conf;
    private JSONObject sidemenu_db_conf_json;
    /**
     * Both found inside root by createMenuView; styleContainerView uses backgroundImage, so it
     * must run after that lookup.
     */
    private LinearLayout itemsContainer;
    private AwesomeImageView backgroundImage;

    /**
     * Reads configuration and prepares style maps only; no views exist until createView or
     * styleView is called.
     */
    public MIAMenuShareableContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers,
                                     OnMenuListener optionalListener,
                                     Activity context,
                                     int selectedIndex) {
        super(controllers, context, optionalListener, selectedIndex);

        try {
            // A missing or non-numeric value throws inside this try, leaving the 1.0 default.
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
        sidemenu_db_conf = IPConstants.getKeySafely("sidemenu_db_conf");

        try{
            // If the text is absent or not valid JSON, an empty object is used instead. Later
            // optJSONObject calls then return null, and the try blocks in setTopViewStyle and
            // setBottomViewStyle catch the resulting exceptions.
            sidemenu_db_conf_json = new JSONObject(sidemenu_db_conf);
        }catch(Exception x){
            sidemenu_db_conf_json = new JSONObject();
        }

        styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
        styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
        styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

        // Guarantees non-null maps for styleItemView, styleSectionView and
        // wrapBackgroundItemStyleAndGetDrawable.
        if (styleText == null) styleText = new HashMap();
        if (styleSelectedText == null) styleSelectedText = new HashMap();
        if (styleSelectedBackground == null) styleSelectedBackground = new HashMap();
    }

    /**
     * Returns the same root on every call. The first call builds the view, which already styles
     * it, and then styles it again. Later calls only restyle, picking up selection changes.
     */
    public View createView() {
        if(root==null){
            createMenuView();
        }
        styleView();
        return root;
    }


    /**
     * Public restyle entry point; builds the layout first if nothing exists yet.
     */
    public void styleView() {
        if(root==null){
            createMenuView();
        }
        styleAllSectionViews();
        styleAllItemViews();
    }

    public void onMenuVisible() {

    }

    /**
     * Forwards the close event to the listener obtained from the base class.
     */
    public void onMenuClosed() {
        getMenuListener().onMenuClosed();
    }

    /**
     * Rebuilds the whole view tree; each call inflates a new root and replaces the old one.
     */
    private void createMenuView(){
        // Clearing first keeps positions in itemViews and cellMenuStyles in step, so styleItemView
        // never reads a style left from an earlier build.
        cellMenuStyles.clear();
        sectionViews.clear();
        itemViews.clear();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflated without a parent, so the root's XML layout params are not applied here; the
        // caller attaches the returned view.
        root = (CantTouchThisRelativeLayout) inflater.inflate(R.layout.shareable_menu_layout, null, false);
        backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
        itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);


        // These three calls use root.findViewById and backgroundImage, so they must follow the
        // inflate and the lookups above.
        styleContainerView(root);
        setTopViewStyle();
        setBottomViewStyle();

        // Grouped mode: a header row per category followed by its controller rows, all in one
        // linear container.
        if (app_std_sidemenu_has_split_category.equalsIgnoreCase("YES")) {

            MIAMenuCollectionGroup collectionGroups = getControllerGroups();
            View view;

            // Item positions run across groups. For example, group A with two children and group B
            // with one give item positions 0, 1 and 2, and section indexes 0 and 1.
            for (int i = 0; i < collectionGroups.getItems().size(); i++) {
                //load category view
                view = instantiateSectionView(itemsContainer, collectionGroups.getItems().get(i));
                itemsContainer.addView(view);
                sectionViews.add(view);

                //iterate over child and create views
                for (int j = 0; j < collectionGroups.getItems().get(i).getChilds().size(); j++){
                    view = instantiateItemView(itemsContainer,collectionGroups.getItems().get(i).getChilds().get(j));
                    itemsContainer.addView(view);
                    itemViews.add(view);
                }
            }
        } else {
            // Flat mode: one row per controller in list order, so the item position equals the
            // controller index.
            CopyOnWriteArrayList<ConcurrentHashMap<String,String>> controllers = getControllers();
            View view;

            for (int i = 0; i < controllers.size(); i++){
                view = instantiateItemView(itemsContainer,controllers.get(i));
                itemsContainer.addView(view);
                itemViews.add(view);
            }
        }

        // Styling runs only after every row exists, because each row's style lookup uses its index
        // in itemViews.
        styleAllSectionViews();
        styleAllItemViews();
    }

    /**
     * Buckets controllers by their main_category value, then reorders the buckets with the
     * configured ordering list. For example, controllers with categories News, Sports and News
     * give News:[c0, c2] and Sports:[c1]. Controllers without main_category share the null-key
     * bucket, since HashMap accepts a null key.
     */
    private MIAMenuCollectionGroup getControllerGroups(){
        /*
         * Groups the controllers by main category and applies the configured category ordering.
         */
        HashMap hashMap = new HashMap();
        MIAMenuCollectionGroup controllerGroups = new MIAMenuCollectionGroup();

        //Get raw controller groups
        if(getActivity()!=null && getControllers().size()>0){

            for(ConcurrentHashMap<String,String> controller : getControllers()) {
                String category = controller.get("main_category");
                // The first controller of a category finds no list and starts one; later ones
                // append to it, keeping controller order within a category.
                ArrayList controllerChildren = (ArrayList) hashMap.get(category);
                if (controllerChildren == null) {
                    controllerChildren = new ArrayList();
                }
                controllerChildren.add(controller);
                hashMap.put(category, controllerChildren);
            }
        }

        if(hashMap.size()>0){
            // Buckets are added in HashMap iteration order, which is unrelated to controller
            // order; only orderList below imposes a defined order.
            Iterator iterator = hashMap.entrySet().iterator();
            Map.Entry<String, ArrayList> entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry) iterator.next();
                controllerGroups.addItem(entry.getKey(),entry.getValue());
            }
        }

        // If the parse result is not a HashMap, or it has no "ordering" list, the groups keep the
        // hash order.
        Object orderJson = JSONParser.getInstance().parse(app_std_json_category_controller_ordering,HashMap.class);

        if (orderJson instanceof HashMap) {
            HashMap map = (HashMap) orderJson;
            Object category = map.get("ordering");
            if (category instanceof ArrayList) {
                ArrayList list = (ArrayList) category;
                controllerGroups.orderList(list);
            }
        }

        return controllerGroups;

    }

    /**
     * Shows the configured background image when it loads and
     * app_std_side_menu_use_background_color is not YES. Otherwise it hides the image view and
     * paints the passed view with the configured color, passing white as the fallback argument.
     */
    public void styleContainerView(View view) {
        Drawable background = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
        if (background != null && !IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
            backgroundImage.setImageDrawable(background);
        }else {
            backgroundImage.setVisibility(View.GONE);
            view.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color, Color.WHITE));
        }
    }

    public void styleLoginViews() {

    }

    /**
     * Applies font, size, color and background to one row and installs its click handler. It runs
     * for every row on each restyle, so the listener is replaced each time. In cell-style mode the
     * row's own entry in cellMenuStyles drives the look, unless its identifier is defaultCellMenu,
     * which uses the global style maps. Outside cell-style mode the global maps apply.
     */
    public void styleItemView(View view, final int position) {

        if (useCellStyle()) {
            // Position indexes cellMenuStyles directly. This works because styleAllItemViews
            // passes itemViews indexes, and instantiateItemView adds exactly one style per item
            // view.
            Object identifier = cellMenuStyles.get(position).get("identifier");
            // When the row style has no string identifier, no styling is applied in cell-style
            // mode and only the click handler is set.
            if (identifier != null && identifier instanceof String) {
                if (((String) identifier).equalsIgnoreCase("defaultCellMenu")) {
                    view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
                    // With custom highlighting, every row gets the normal title style. The
                    // selected row additionally gets the background drawable, but not the
                    // selected-title style in this branch.
                    if (isStyleHighlightning()) {
                        // Both font_name and family set the typeface; when both exist, family is
                        // applied last and wins.
                        if (styleText.get("font_name") != null)
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                        if (styleText.get("family") != null)
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                        if (styleText.get("size") != null)
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                        if (styleText.get("color") != null)
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));

                        // A row counts as selected only when both its position and its controller
                        // match the inherited selection.
                        if (isCurrentPosition(position) && isCurrentController(view)) {
                            view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
                        }
                    } else {
                        // Without highlighting, the selected row takes the selected-title style
                        // and the other rows take the normal one; no background drawable is set.
                        if (isCurrentPosition(position) && isCurrentController(view)) {
                            if (styleSelectedText.get("font_name") != null)
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                            if (styleSelectedText.get("family") != null)
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                            if (styleSelectedText.get("size") != null)
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                            if (styleSelectedText.get("color") != null)
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                        } else {
                            if (styleText.get("font_name") != null)
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                            if (styleText.get("family") != null)
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                            if (styleText.get("size") != null)
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                            if (styleText.get("color") != null)
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                        }
                    }
                }else{
                    // Per-row style from the controller's cell_menu_style. Selected rows read the
                    // *_selected keys and the icon's selected_icon_color; other rows read the
                    // plain keys.
                    LinkedTreeMap<String, Object> cellStyle = cellMenuStyles.get(position);
                    LinkedTreeMap<String, Object> iconStyle = null;
                    // A non-map "icon" value fails the cast; the exception is caught here, leaving
                    // iconStyle null so no icon styling happens.
                    try {
                        iconStyle = (LinkedTreeMap<String, Object>) cellStyle.get("icon");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each color below falls back to transparent when it cannot be parsed.
                    if (isCurrentPosition(position) && isCurrentController(view)) {
                        if (cellStyle.get("bg_color_selected") != null)
                            view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color_selected").toString(), Color.TRANSPARENT));
                        if (cellStyle.get("selected_text_color") != null)
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("selected_text_color").toString(), Color.TRANSPARENT));
                        if (cellStyle.get("font_name_selected") != null)
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name_selected").toString()));
                        if (cellStyle.get("size_selected") != null)
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size_selected").toString()));
                        if (iconStyle != null) {
                            if (iconStyle.get("selected_icon_color") != null)
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconStyle.get("selected_icon_color").toString(), Color.TRANSPARENT));
                            // The icon font defaults to FontAwesome when no font is given, because
                            // icon_text holds a glyph rendered as text.
                            if (iconStyle.get("font") != null)
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconStyle.get("font").toString()));
                            else
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            if (iconStyle.get("size") != null)
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconStyle.get("size").toString()));
                            // Passed through Html.fromHtml, so HTML entities in the value are
                            // decoded into characters.
                            if (iconStyle.get("icon_text") != null) {
                                String icon_text = (iconStyle.get("icon_text") != null) ? iconStyle.get("icon_text").toString() : "";
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_text));
                            }
                        }
                    } else {
                        // Unselected counterpart of the branch above, using bg_color, color,
                        // font_name, size and the icon's color key.
                        if (cellStyle.get("bg_color") != null)
                            view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color").toString(), Color.TRANSPARENT));
                        if (cellStyle.get("color") != null)
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("color").toString(), Color.TRANSPARENT));
                        if (cellStyle.get("font_name") != null)
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name").toString()));
                        if (cellStyle.get("size") != null)
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size").toString()));
                        if (iconStyle != null) {
                            if (iconStyle.get("color") != null)
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconStyle.get("color").toString(), Color.TRANSPARENT));
                            if (iconStyle.get("font") != null)
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(iconStyle.get("font").toString()));
                            else
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            if (iconStyle.get("size") != null)
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconStyle.get("size").toString()));
                            if (iconStyle.get("icon_text") != null) {
                                String icon_text = (iconStyle.get("icon_text") != null) ? iconStyle.get("icon_text").toString() : "";
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_text));
                            }
                        }
                    }
                    // cell_height is in dp and converted with the screen density. For example, 48
                    // at density 2.0 gives 96 px. This replaces the row's layout params with full
                    // width and that height.
                    if (cellStyle.get("cell_height") != null) {
                        float cell_height = Float.parseFloat(cellStyle.get("cell_height").toString());
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (cell_height * getActivity().getResources().getDisplayMetrics().density)));
                    }
                }
            }
        }else{
            // Non-cell-style rows always clear the title background first, so a previously
            // selected row loses its highlight drawable on restyle.
            view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
            // Highlighting mode applies the normal style to every row, then overrides the selected
            // row with the background drawable and the selected-title style.
            if(isStyleHighlightning()) {
                if(styleText.get("font_name")!=null)
                    ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                if(styleText.get("family")!=null)
                    ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                if(styleText.get("size")!=null)
                    ((TextView)view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                if(styleText.get("color")!=null)
                    ((TextView)view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));

                if (isCurrentPosition(position) && isCurrentController(view)) {
                    view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
                    if(styleSelectedText.get("font_name")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    if(styleSelectedText.get("family")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    if(styleSelectedText.get("size")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    if(styleSelectedText.get("color")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                }
            } else{
                // Without highlighting, the selected row gets only the selected-title style and
                // the others get the normal one.
                if (isCurrentPosition(position) && isCurrentController(view)) {
                    if(styleSelectedText.get("font_name")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    if(styleSelectedText.get("family")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    if(styleSelectedText.get("size")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    if(styleSelectedText.get("color")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                } else{
                    if(styleText.get("font_name")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                    if(styleText.get("family")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                    if(styleText.get("size")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                    if(styleText.get("color")!=null)
                        ((TextView)view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                }
            }
        }
        // position is captured per row, and the click parameter is the tapped row itself, so
        // isCurrentController checks that row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called on every tap, before any branch decides what to do.
                Utils.removeStoredData(getActivity());
                // Tapping the already-selected controller, or a position outside itemViews, only
                // closes the menu.
                if(isCurrentController(view) || (position<0 || position>itemViews.size()-1)){
                    getMenuListener().onCloseMenu();
                    return;
                }

                // Item rows carry the HashMap tag set in instantiateItemView. Any other tag, or a
                // missing controller entry in it, just closes the menu.
                if (view.getTag()!=null && view.getTag() instanceof HashMap) {
                    if (((HashMap) view.getTag()).get("item")!=null && ((HashMap) view.getTag()).get("item") instanceof ConcurrentHashMap) {
                        ConcurrentHashMap item = (ConcurrentHashMap) ((HashMap) view.getTag()).get("item");
                        String android_controller = (String) item.get("android_controller");
                        String instance_id = ( (String)item.get("instance_id") );
                        // Resolution by instance id comes first; lookup by controller name is used
                        // only when that returns null.
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instance_id);
                        // The tutorial controller is started directly as a child screen. The
                        // selection is not changed and the listener is not notified.
                        if(android_controller!=null && android_controller.equalsIgnoreCase("TutorialViewController")){
                            if (intent == null) {
                                intent = NavigationFactory.getInstance().getIntentByName(getActivity(), android_controller);
                            }
                            Utils.copyBundleValue("isChild",true,intent);
                            getActivity().startActivity(intent);
                            return;
                        }
                        // Selection moves and all rows restyle before the intent is checked, so
                        // the highlight changes even when the login check below returns early.
                        setInstanceId(instance_id);
                        setSelectedPosition(position);
                        styleAllItemViews();
                        styleAllSectionViews();

                        if (intent == null) {
                            intent = NavigationFactory.getInstance().getIntentByName(getActivity(), android_controller);
                        }

                        // Stops when the target needs login and the current screen is already one
                        // of the two login activities. Any exception from this check is printed
                        // and the tap continues.
                        try {
                            if( ( UIServiceBaseActivity.getUIService().isLoginNeeded(intent) ) && ( (getActivity() instanceof LoginViewActivity) || (getActivity() instanceof LoginViewActivityNew) ) ){
                                return;
                            }
                        }catch(Exception x){
                            x.printStackTrace();
                        }

                        // Copies every entry of the controller map into the intent's extras, so
                        // the target screen receives its configuration.
                        if (intent != null) {
                            Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(item), intent);
                        }

                        // Carries closePreviousActivityOnBackPressed forward only when the current
                        // activity's intent holds it as "true".
                        if (Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed")) {
                            Object isClosePrevious = Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed");
                            if (isClosePrevious!=null && isClosePrevious.toString().equalsIgnoreCase("true")) {
                                if (intent != null) Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
                            }
                        }

                        // The intent passed here may still be null when neither lookup found one.
                        getMenuListener().onSectionSelected(instance_id, android_controller, position,intent);


                    }else{
                        getMenuListener().onCloseMenu();
                    }
                }else{
                    getMenuListener().onCloseMenu();
                }
            }
        });
    }

    /**
     * Header look: background and title colors from the header keys, a fixed HelveticaNeue-Bold
     * font and the global title size when one is set.
     */
    public void styleSectionView(View view) {
        view.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
        ((TextView)view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
        ((TextView)view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color, Color.BLACK));
        if(styleText.get("size")!=null)((TextView)view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
        view.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
        // The separator belongs to root, not to this header, so every header call repaints the
        // same view.
        root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));

    }

    private void styleAllSectionViews(){
        if (sectionViews != null && sectionViews.size()!=0){
            for(int i = 0; i < sectionViews.size(); i++){
                styleSectionView(sectionViews.get(i));
            }
        }
    }

    /**
     * The loop index is the position argument, tying each row to cellMenuStyles[i] and to the
     * selection index.
     */
    private void styleAllItemViews(){
        if (itemViews != null && itemViews.size()!=0){
            for(int i = 0; i < itemViews.size(); i++){
                styleItemView(itemViews.get(i),i);
            }
        }
    }


    /**
     * Reuses the item row layout for a category header, with the icon hidden and the title
     * upper-cased using the default locale.
     */
    private View instantiateSectionView(ViewGroup parentView, MIAMenuCollectionGroup.MIAMenuCollectionItem item){
        /*
         * Make a View item for a row in the table that is a controller group.
         */
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view = inflater.inflate(R.layout.categorized_menu_item, parentView, false);

        String category ;
        //get category name

        category = item.getCategory();

        ((TextView)view.findViewById(R.id.name)).setText((category!=null) ? category.toUpperCase(): "");
        view.findViewById(R.id.icon_container).setVisibility(View.GONE);
        // A String tag marks headers. Item rows use a HashMap tag, and headers get no click
        // handler.
        view.setTag("sticky");

        return view;
    }

    /**
     * Matches "yes" in any letter case; any other value means no custom highlighting.
     */
    private boolean isStyleHighlightning(){
        return (app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes"));
    }

    /**
     * Builds one controller row, records its cell style and resolves its icon and localized title.
     */
    private View instantiateItemView(ViewGroup parentView, ConcurrentHashMap controller){
        /*
         * Make a View item for a row in the table that is a controller.
         */
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.categorized_menu_item, parentView, false);

        // The click handler later reads "item" from this map and expects the controller
        // ConcurrentHashMap.
        HashMap tagMap = new HashMap();
        tagMap.put("item",controller);

        view.setTag(tagMap);

        LinkedTreeMap<String, Object> cellMenuStyle = null;
        // controller_args is JSON text whose cell_menu_style object is read as a LinkedTreeMap.
        // Any parse or cast failure is swallowed, leaving the style null.
        try {
            Object jsonString = controller.get("controller_args");
            if (jsonString instanceof String) {
                HashMap controllerArgs = (HashMap) JSONParser.getInstance().parse((String) jsonString, HashMap.class);
                if (controllerArgs != null) {
                    cellMenuStyle = (LinkedTreeMap<String, Object>) controllerArgs.get("cell_menu_style");
                }
            }
        } catch (Exception e) {
        }

        // Exactly one entry per item view, even without a style, keeps cellMenuStyles aligned with
        // itemViews.
        if (cellMenuStyle==null) cellMenuStyle = new LinkedTreeMap<String, Object>();
        cellMenuStyles.add(cellMenuStyle);

        /**
         * Set icon.
         */
        if (app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {

            // Tint color falls back to transparent when navigation_icon_tint_color is empty or
            // cannot be parsed.
            int tintColor = Color.TRANSPARENT;
            if (navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0)  tintColor = ColorParser.parseColor(navigation_icon_tint_color, Color.TRANSPARENT);

            if (useCellStyle()) {
                view.findViewById(R.id.icon_image).setVisibility(View.GONE);
                view.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.icon_text).setVisibility(View.GONE);
                ((ImageView)view.findViewById(R.id.icon_image)).setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                String iconKey = (String)(controller.get("icon_key"));

                if (iconKey!=null && iconKey.length()>0){
                    // icon_key names a configuration key whose value is the image; if no drawable
                    // loads, the whole icon container is hidden.
                    Drawable drawable = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(iconKey), getActivity(), new int[]{tintColor, tintColor});

                    if (drawable != null){
                        ((ImageView)view.findViewById(R.id.icon_image)).setImageDrawable(drawable);

                    }else{
                        view.findViewById(R.id.icon_container).setVisibility(View.GONE);
                    }
                }else{
                    view.findViewById(R.id.icon_container).setVisibility(View.GONE);
                }
            }

        }else{
            view.findViewById(R.id.icon_container).setVisibility(View.GONE);
        }

        /**
         * Set title.
         */

        String titleKey = null;

        // Title lookup chain: title_key, replaced by its IPConstants value when that key exists,
        // then localizeRaw, then localize. Each localization step is guarded separately, so one
        // failing keeps the previous text.
        try {
            if (controller.containsKey("title_key")) {
                titleKey = controller.get("title_key").toString();
            }

            if (IPConstants.hasKeySafely(titleKey)) {

                titleKey = IPConstants.getKeySafely(titleKey);
            }

            try {
                titleKey = StringUtils.localizeRaw(getActivity(), titleKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                titleKey = StringUtils.localize(getActivity(), titleKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When every step leaves the title empty, the raw title_key is shown. If the
            // controller has no title_key, this line throws, the exception is caught, and titleKey
            // keeps whatever the earlier steps left.
            if (titleKey== null || titleKey.length()==0 || titleKey.equalsIgnoreCase("") ) titleKey = controller.get("title_key").toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) view.findViewById(R.id.name)).setText(titleKey);

        // Cell-style rows drop the title padding.
        if (useCellStyle()) {
            (view.findViewById(R.id.name)).setPadding(0, 0, 0, 0);
        }
        return view;
    }

    /**
     * Sets the top label text and colors and the top separator from sidemenu_db_conf. The label
     * text is localize'd first, then localizeRaw'd.
     */
    private void setTopViewStyle(){

        String text = "";
        String data = "";
        try {
            // A missing topLabel object throws here, leaving data as the empty string.
            data = sidemenu_db_conf_json.optJSONObject("topLabel").optString("label_text");
            data  = StringUtils.localize(getActivity(), data);
        }catch(Exception x){
            x.printStackTrace();

        }

        try {
            data = StringUtils.localizeRaw(getActivity(), data);
        }catch(Exception x){
            x.printStackTrace();
        }

        if(data!=null)text = data;

        // One try for all settings: the first failure skips the rest. For example, a missing
        // label_font skips the font, size, color and text. An empty size string fails in
        // parseFloat the same way. A size such as 15.7 is truncated to 15.
        try {
        root.findViewById(R.id.topBox).setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topBox").optString("bg_color"), Color.TRANSPARENT));
        root.findViewById(R.id.topLabel).setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optString("label_bg_color"), Color.TRANSPARENT));
        ((TextView)root.findViewById(R.id.topLabel)).setTypeface(FontManager.getInstance(getActivity()).getFont(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("family")));
        ((TextView)root.findViewById(R.id.topLabel)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)Float.parseFloat(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("size")));
        ((TextView)root.findViewById(R.id.topLabel)).setTextColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("color"), Color.TRANSPARENT));
        ((TextView)root.findViewById(R.id.topLabel)).setText(text);
        }catch(Exception x){
            x.printStackTrace();
        }

        // Outside the try, so the separator is colored even when the label settings fail.
        root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_top_line_color, Color.TRANSPARENT));
    }

    /**
     * Builds the bottom area: last-cell title, share buttons from shareBox.buttons and the bottom
     * separator.
     */
    private void setBottomViewStyle(){
        String text = "";
        String data = "";
        try {
            data = sidemenu_db_conf_json.optJSONObject("lastCell").optString("cell_title");
            // Order here is localize then localizeRaw. If either throws, the catch shows data as
            // it stood at that point.
            data  = StringUtils.localize(getActivity(), data);
            text = StringUtils.localizeRaw(getActivity(), data);
        }catch(Exception x){
            x.printStackTrace();
            if(data!=null){
                text = data;
            }

        }

        // A missing shareBox or buttons array throws and is caught, so no buttons are added.
        // Buttons added before a failure stay in the container.
        try {
        root.findViewById(R.id.buttonsContainer).setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("shareBox").optString("bg_color"), Color.TRANSPARENT));
        JSONArray buttonsArray = sidemenu_db_conf_json.optJSONObject("shareBox").optJSONArray("buttons");
        TextView button;
        for(int i = 0; i < buttonsArray.length(); i++){

            button = new TextView(getActivity());

            // Each button is 36 dp square with a 4 dp right margin. For example, at density 3.0
            // that is 108 px with a 12 px margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(36*getActivity().getResources().getDisplayMetrics().density), (int)(36*getActivity().getResources().getDisplayMetrics().density));
            params.rightMargin = (int)(4*getActivity().getResources().getDisplayMetrics().density);

            button.setLayoutParams(params);
            button.setGravity(Gravity.CENTER);
            button.setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
            button.setText(buttonsArray.optJSONObject(i).optString("text"));
            // The link is kept in the tag and read back when the button is clicked.
            button.setTag(buttonsArray.optJSONObject(i).optString("urlLink"));
            button.setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("shareBox").optString("button_bg_color"), Color.TRANSPARENT));
            button.setTextColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("shareBox").optString("button_text_color"), Color.TRANSPARENT));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the button's urlLink with ACTION_VIEW, letting the system choose the
                    // app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(view.getTag().toString()));
                    getActivity().startActivity(intent);
                }
            });

            ((LinearLayout)root.findViewById(R.id.buttonsContainer)).addView(button);

        }
        }catch(Exception x){
            x.printStackTrace();
        }

        try {
        // The last cell reuses the topLabel background and font settings, not values from
        // lastCell.
        root.findViewById(R.id.lastCell).setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optString("label_bg_color"), Color.TRANSPARENT));
        ((TextView)root.findViewById(R.id.lastCell)).setTypeface(FontManager.getInstance(getActivity()).getFont(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("family")));
        ((TextView)root.findViewById(R.id.lastCell)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)Float.parseFloat(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("size")));
        ((TextView)root.findViewById(R.id.lastCell)).setTextColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("color"), Color.TRANSPARENT));
        ((TextView)root.findViewById(R.id.lastCell)).setText(text);

        // Sends the configured cc_instance_id with the literal controller name "cc_instance_id",
        // position -1 and a null intent, bypassing the row selection logic.
        root.findViewById(R.id.lastCell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String instanceId = sidemenu_db_conf_json.optJSONObject("lastCell").optString("cc_instance_id");
                getMenuListener().onSectionSelected(instanceId, "cc_instance_id", -1, null);
            }
        });
        }catch(Exception x){
            x.printStackTrace();
        }

        // Outside the try, so the bottom separator is colored even when the blocks above fail.
        root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color, Color.TRANSPARENT));
    }

    /**
     * Reads both keys on each call. The result is true only when paged categories are off (empty
     * or NO) and the table template is YES. For example, "" and "yes" give true, while "YES" for
     * paged categories gives false.
     */
    private boolean useCellStyle(){
        String app_std_sidemenu_has_paged_category_menu = IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");
        String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
        boolean controllerCategoryUseCellStyle = app_std_sidemenu_has_paged_category_menu.length() == 0 || app_std_sidemenu_has_paged_category_menu.equalsIgnoreCase("NO");
        boolean sideMenuUseTableMenuStyle = app_std_sidemenu_use_table_menu_tmpl1.length() > 0 && app_std_sidemenu_use_table_menu_tmpl1.equalsIgnoreCase("YES");
        return controllerCategoryUseCellStyle && sideMenuUseTableMenuStyle;
    }

    /**
     * Builds the selected-row background through Utils.getCustomDrawable. Defaults: white fill,
     * white border, width -1 and radius -1; borderDension stays 0.
     */
    private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap style){
        int bgColor = Color.WHITE, borderColor = Color.WHITE;
        float bgAlpha, borderWidth = -1, cornerRadius = -1, borderDension = 0;

        if(style!=null){
            // bg_alpha is parsed as a float and passed as the second argument to
            // ColorParser.parseColor with bg_color; without bg_alpha, 1 is used.
            bgAlpha = (style.get("bg_alpha")!=null)? Float.parseFloat(style.get("bg_alpha").toString()) : 1;
            bgColor = (style.get("bg_color")!=null)? ColorParser.parseColor(style.get("bg_color").toString(), bgAlpha ) : Color.WHITE;
            borderColor = (style.get("border_color")!=null)? ColorParser.parseColor(style.get("border_color").toString(), Color.TRANSPARENT ) : Color.WHITE;
            // border_width and corner_radius must be whole numbers. A value such as 2.5 throws
            // NumberFormatException, which is not caught here and reaches styleItemView.
            borderWidth = (style.get("border_width")!=null)? Integer.parseInt(style.get("border_width").toString()) : -1;
            cornerRadius = (style.get("corner_radius")!=null)? Integer.parseInt(style.get("corner_radius").toString()) : -1;
        }

        return Utils.getCustomDrawable(getActivity(), bgColor, Color.WHITE, borderColor, borderWidth, cornerRadius, borderDension);
    }

}
