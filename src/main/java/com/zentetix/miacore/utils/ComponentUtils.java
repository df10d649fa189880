/*
 * Reads a component's args.layout_params JSON and turns its entries into Android values. Sizes and
 * margins are scaled from dp by the screen density, and sizes may also map to the -1/-2 codes.
 * Visibility, gravity, weight and placement are read too. getLayoutParams returns an empty object
 * when any level is missing, so every getter then falls back to its default.
 * getChildComponentByName finds a named entry in the components array.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import org.json.JSONObject;

public class ComponentUtils {

    private static JSONObject getLayoutParams(JSONObject _component) {
        if (_component == null) {
            return new JSONObject();
        }
        if (_component.optJSONObject("args") == null) {
            return new JSONObject();
        }
        if (_component.optJSONObject("args").optJSONObject("layout_params") == null) {
            return new JSONObject();
        }
        return _component.optJSONObject("args").optJSONObject("layout_params");
    }

    public static float getWidth(Context context, JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        String width = layoutParams.optString("width", "match_parent");
        // -1 and -2 are the values of ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT. A
        // width of "0" is treated as wrap_content, not as zero pixels.
        if (width.equalsIgnoreCase("match_parent")) {
            return -1;
        }
        if (width.equalsIgnoreCase("0") || width.equalsIgnoreCase("wrap_content")) {
            return -2;
        }
        try {
            // Plain numbers are dp: "16" at density 2.0 gives 32.0 px. Any unparseable width falls
            // back to -1, match parent.
            return Float.parseFloat(width) * context.getResources().getDisplayMetrics().density;
        } catch (Exception e){
            return -1;
        }
    }

    public static float getHeight(Context context, JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        String height = layoutParams.optString("height", "match_parent");
        if (height.equalsIgnoreCase("match_parent")) {
            return -1;
        }
        if (height.equalsIgnoreCase("0") || height.equalsIgnoreCase("wrap_content")) {
            return -2;
        }
        try {
            return Float.parseFloat(height) * context.getResources().getDisplayMetrics().density;
        } catch (Exception e){
            // Unlike getWidth, an unparseable height falls back to -2, wrap content.
            return -2;
        }
    }

    public static float getMarginTop(Context context, JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        String margin_top = layoutParams.optString("margin_top", "0");
        // Margins have no fallback: a non-numeric value throws NumberFormatException to the
        // caller. A JSON number works because optString returns its text.
        return Float.parseFloat(margin_top) * context.getResources().getDisplayMetrics().density;
    }

    public static float getMarginBottom(Context context, JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        String margin_bottom = layoutParams.optString("margin_bottom", "0");
        return Float.parseFloat(margin_bottom) * context.getResources().getDisplayMetrics().density;
    }

    public static float getMarginLeft(Context context, JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        String margin_left = layoutParams.optString("margin_left", "0");
        return Float.parseFloat(margin_left) * context.getResources().getDisplayMetrics().density;
    }

    public static float getMarginRight(Context context, JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        String margin_right = layoutParams.optString("margin_right", "0");
        return Float.parseFloat(margin_right) * context.getResources().getDisplayMetrics().density;
    }

    public static float getWeight(JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        String weight = layoutParams.optString("weight", "0");
        // The weight is used unscaled and follows the same parse rule as the margins.
        return Float.parseFloat(weight);
    }

    public static int getVisibility(JSONObject _component) {
        JSONObject layoutParams = getLayoutParams(_component);
        String visibility = layoutParams.optString("visibility", "visible");
        // Only "visible", in any case, gives VISIBLE. Every other word, including "invisible",
        // gives GONE.
        if (visibility.equalsIgnoreCase("visible")) {
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }

    public static String getPlacement(JSONObject _component){
        JSONObject layoutParams = getLayoutParams(_component);
        return layoutParams.optString("placement", "none");
    }

    public static int getAlign(JSONObject _component) {
        JSONObject layoutParams = getLayoutParams(_component);
        String align = layoutParams.optString("align", "center");
        if (align.equalsIgnoreCase("center")) {
            return Gravity.CENTER;
        }
        if (align.equalsIgnoreCase("left")) {
            // Left and right keep the content vertically centred. Any unknown word falls back to
            // CENTER, the same as the default.
            return Gravity.CENTER_VERTICAL|Gravity.LEFT;
        }
        if (align.equalsIgnoreCase("right")) {
            return Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        }
        return  Gravity.CENTER;
    }

    public static JSONObject getChildComponentByName(JSONObject _component, String _name){
        if(_component == null || _name == null || _component.optJSONArray("components") == null) {
            return null;
        }

        // Returns the first entry whose name matches case-insensitively, or null when none does.
        // Entries that are not objects are skipped.
        for(int i = 0; i < _component.optJSONArray("components").length(); i++){
            JSONObject comp = _component.optJSONArray("components").optJSONObject(i);
            if(comp != null && comp.optString("name") != null && comp.optString("name").equalsIgnoreCase(_name)) {
                return comp;
            }
        }

        return null;
    }
}
