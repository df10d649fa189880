/*
 * Parses a list component's args once, in the constructor, into layout sizes and behaviour flags,
 * turning spacing and insets from dp into pixels with the screen density. Missing or unreadable
 * args give defaults: no rows, one column, zero spacing, vertical, scrolling and selection on, and
 * the other flags off. The setters replace values afterwards and store what they are given, with
 * no density conversion.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a list component lays out and behaves, read from its args: rows, columns,
 * inter_item_spacing, inter_line_spacing (dp), edge_insets [top,left,bottom,right] (dp),
 * direction ("vertical"|"horizontal"), scroll_enabled, editing_enabled, paging_enabled,
 * selection_enabled, multi_selection_enabled, multi_sections_enabled, cell_size, header, footer,
 * navbar_component_id, navbar_edit_button_toggle_id and comparison_key.
 */
public class MIARecyclerViewConfiguration {

    public enum Direction {
        VERTICAL,
        HORIZONTAL
    }

    private static final String DEFAULT_COMPARISON_KEY = "uniqueid";

    private final float density;
    private float rows;
    private float columns;
    private float interItemSpacing;
    private float interLineSpacing;
    /**
     * Always four entries, in pixels; an entry that is not supplied stays 0.
     */
    private float[] edgeInsets = new float[]{0, 0, 0, 0};
    private Direction direction = Direction.VERTICAL;
    private boolean scrollingEnabled = true;
    private boolean editingEnabled;
    private boolean pagingEnabled;
    private boolean selectionEnabled = true;
    private boolean multiSelectionEnabled;
    private boolean multiSectionsEnabled;
    private boolean directionalLockEnabled;
    private boolean bounceVerticalEnabled;
    private boolean bounceHorizontalEnabled;
    private boolean verticalScrollIndicatorEnabled;
    private boolean horizontalScrollIndicatorEnabled;
    private JSONObject cellSize = new JSONObject();
    private JSONObject header = new JSONObject();
    private JSONObject footer = new JSONObject();
    private String navbarComponentId;
    private String navbarEditButtonToggleId;
    private String comparisonKey;

    public MIARecyclerViewConfiguration(Context context, JSONObject component) {
        // With no context the density is 1, so dp values pass through unchanged.
        density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        JSONObject args = component != null ? component.optJSONObject("args") : null;
        if (args == null) args = new JSONObject();
        // Fractions are kept because rows and columns are stored as floats; a missing rows value
        // gives 0.
        rows = (float) args.optDouble("rows", 0);
        // The default is one column; the adapter applies grid sizing only when this is above 1.
        columns = (float) args.optDouble("columns", 1);
        // Example: inter_item_spacing 8 at density 2.625 gives 21.0 pixels.
        interItemSpacing = (float) args.optDouble("inter_item_spacing", 0) * density;
        interLineSpacing = (float) args.optDouble("inter_line_spacing", 0) * density;
        JSONArray insets = args.optJSONArray("edge_insets");
        if (insets != null) {
            // Only the first four entries are read; a shorter array leaves the rest at 0, and a
            // non-numeric entry reads as 0.
            for (int i = 0; i < insets.length() && i < 4; i++) {
                edgeInsets[i] = (float) insets.optDouble(i, 0) * density;
            }
        }
        // Any value other than "horizontal" in any letter case, including a missing one, gives
        // vertical.
        direction = "horizontal".equalsIgnoreCase(args.optString("direction")) ? Direction.HORIZONTAL : Direction.VERTICAL;
        scrollingEnabled = flag(args, "scroll_enabled", true);
        editingEnabled = flag(args, "editing_enabled", false);
        pagingEnabled = flag(args, "paging_enabled", false);
        selectionEnabled = flag(args, "selection_enabled", true);
        multiSelectionEnabled = flag(args, "multi_selection_enabled", false);
        multiSectionsEnabled = flag(args, "multi_sections_enabled", false);
        // A key that is missing or not an object keeps the empty object default.
        if (args.optJSONObject("cell_size") != null) cellSize = args.optJSONObject("cell_size");
        if (args.optJSONObject("header") != null) header = args.optJSONObject("header");
        if (args.optJSONObject("footer") != null) footer = args.optJSONObject("footer");
        // With a null fallback these stay null when the key is missing, rather than becoming an
        // empty string.
        navbarComponentId = args.optString("navbar_component_id", null);
        navbarEditButtonToggleId = args.optString("navbar_edit_button_toggle_id", null);
        // A missing or empty value is resolved to "uniqueid" only when getComparisonKey is called.
        comparisonKey = args.optString("comparison_key", null);
    }

    /**
     * "1", "true", "yes" and 1 are true; a missing key gives the default.
     */
    private static boolean flag(JSONObject args, String key, boolean def) {
        // A present key is judged by its string form, so boolean true reads as "true" and the
        // number 1 stored as a double reads as "1.0". Letter case is ignored for "true" and "yes".
        // Any other value, such as "0", "no" or 2, is false even when the default is true.
        if (!args.has(key)) return def;
        String value = args.optString(key);
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1") || value.equals("1.0");
    }

    public float getRows() {
        return rows;
    }

    public float getColumns() {
        return columns;
    }

    public float getInterItemSpacing() {
        return interItemSpacing;
    }

    public float getInterLineSpacing() {
        return interLineSpacing;
    }

    /**
     * [top, left, bottom, right] in pixels.
     */
    public float[] getEdgeInsets() {
        // The internal array itself is returned, so a caller writing into it changes this
        // configuration.
        return edgeInsets;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public boolean isEditingEnabled() {
        return editingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public boolean isMultiSelectionEnabled() {
        return multiSelectionEnabled;
    }

    public boolean isMultiSectionsEnabled() {
        return multiSectionsEnabled;
    }

    /**
     * The row field that identifies a row; "uniqueid" unless set.
     */
    public String getComparisonKey() {
        return comparisonKey == null || comparisonKey.length() == 0 ? DEFAULT_COMPARISON_KEY : comparisonKey;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public void setEditingEnabled(boolean editingEnabled) {
        this.editingEnabled = editingEnabled;
    }

    /**
     * Stored as a float, so 3 reads back as 3.0 from getColumns.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
        this.multiSelectionEnabled = multiSelectionEnabled;
    }

    public void setMultiSectionsEnabled(boolean multiSectionsEnabled) {
        this.multiSectionsEnabled = multiSectionsEnabled;
    }

    public void setDirectionalLockEnabled(boolean directionalLockEnabled) {
        this.directionalLockEnabled = directionalLockEnabled;
    }

    public void setBounceVerticalEnabled(boolean bounceVerticalEnabled) {
        this.bounceVerticalEnabled = bounceVerticalEnabled;
    }

    public void setBounceHorizontalEnabled(boolean bounceHorizontalEnabled) {
        this.bounceHorizontalEnabled = bounceHorizontalEnabled;
    }

    public void setVerticalScrollIndicatorEnabled(boolean verticalScrollIndicatorEnabled) {
        this.verticalScrollIndicatorEnabled = verticalScrollIndicatorEnabled;
    }

    public void setHorizontalScrollIndicatorEnabled(boolean horizontalScrollIndicatorEnabled) {
        this.horizontalScrollIndicatorEnabled = horizontalScrollIndicatorEnabled;
    }

    public void setCellSize(JSONObject cellSize) {
        this.cellSize = cellSize;
    }

    public void setHeader(JSONObject header) {
        this.header = header;
    }

    public void setFooter(JSONObject footer) {
        this.footer = footer;
    }

    public void setNavbarComponentId(String navbarComponentId) {
        this.navbarComponentId = navbarComponentId;
    }

    public void setNavbarEditButtonToggleId(String navbarEditButtonToggleId) {
        this.navbarEditButtonToggleId = navbarEditButtonToggleId;
    }

    public void setComparisonKey(String comparisonKey) {
        this.comparisonKey = comparisonKey;
    }
}
