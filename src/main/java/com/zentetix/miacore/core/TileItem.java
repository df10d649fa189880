/*
 * Renders one square grid tile as a fragment from three maps: a configuration that names the
 * layout, the tile id and the data bindings, a data map of values, and a style map of per-tile
 * rules. onCreateView hands off to getView. getView inflates the layout named by "template" and
 * sizes it from the screen width. It then fills the views with bindData and, after that, applies
 * bindStyle for the tile's id. Both binding steps find child views by tag, so each target string
 * must match a tag set in the layout. getView catches and prints any exception from these steps
 * and returns whatever view it has built so far.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TileItem extends Fragment {

    /**
     * Read in getView and bindData: "template" is a layout resource name, "id" selects style
     * items, and "bindings" is a list of maps whose "descriptor" lists say which data field goes
     * to which tagged view.
     */
    private LinkedTreeMap<String, Object> tileConfiguration = new LinkedTreeMap<String, Object>();
    /**
     * May be null; plain and dot-notation fields then bind as empty text, while squid fields are
     * still read through MIASquid.
     */
    private LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
    /**
     * Converted once in the constructor; bindStyle reads its "items" list, where each entry has an
     * "id" and a "rules" map from view tag to style map.
     */
    private HashMap<String, Object> style = new HashMap<String, Object>();

    //region constructor
    // The system recreates a restored fragment through this constructor: it keeps the empty
    // configuration, so the tile inflates nothing and shows no view.
    public TileItem() {
        super();
    }

    public TileItem(LinkedTreeMap<String, Object> tileConfiguration, LinkedTreeMap<String, Object> data, LinkedTreeMap<String, Object> style) {
        super();
        this.tileConfiguration = tileConfiguration;
        this.data = data;
        // Only style is converted; the configuration and data maps are stored as passed.
        this.style = Utils.parseLinkedTreeMapToHashMap(style);
    }
    //endregion

    //region onCreateView

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getView(inflater, container);
    }

    //endregion

    //region style-orientation

    public void bindStyle(View v, String id) {

        // Every style item whose id equals the tile id is applied, in list order, and one item may
        // carry several rules, each keyed by a view tag.
        ArrayList<LinkedTreeMap<String, Object>> items = (ArrayList<LinkedTreeMap<String, Object>>) this.style.get("items");

        if (items == null || items.size() <= 0)
            return;

        for (LinkedTreeMap<String, Object> hmItem : items) {
            String hmID = (String) hmItem.get("id");
            if (hmID == null || hmID.compareTo(id) != 0)
                continue;

            LinkedTreeMap<String, Object> hmItemRules = (LinkedTreeMap<String, Object>) hmItem.get("rules");
            if (hmItemRules == null || hmItemRules.entrySet() == null || hmItemRules.entrySet().size() <= 0)
                continue;

            for (Map.Entry<String, Object> entry : hmItemRules.entrySet()) {

                String _target = entry.getKey();
                LinkedTreeMap<String, Object> _style = (LinkedTreeMap<String, Object>) entry.getValue();

                // "#" targets the tile root view itself
                if (_target != null && _target.compareToIgnoreCase("#") == 0) {
                    MIAStyler.bindStyle(getActivity(), v, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(_style)));
                    continue;
                }

                // Any other key is a tag searched in the tile's subtree, and the result is passed
                // to MIAStyler even when no view carries that tag.
                View sub_view = v.findViewWithTag(_target);
                MIAStyler.bindStyle(getActivity(), sub_view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(_style)));
            }
        }
    }

    //endregion

    //region getView
    private View getView(LayoutInflater inflater, ViewGroup container) {

        // The tile side is one third of the display width minus 10dp in pixels: on a 1080 px wide
        // screen at density 3, 10dp is 30 px, so the side is 360 - 30 = 330 px.
        float width_of_item = 10f;
        width_of_item = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_of_item, getResources().getDisplayMetrics());
        int width = Utils.getDisplayWidth(getActivity()) / 3 - (int) width_of_item;

        String layout_id = (String) tileConfiguration.get("template");
        String id = (String) tileConfiguration.get("id");
        // getIdentifier returns 0 when no layout has this name, and a missing "template" gives 0 too.
        // Inflating 0 then throws, the catch runs, and null is returned.
        int layout_identifier = layout_id == null ? 0 : getResources().getIdentifier(layout_id, "layout", getActivity().getPackageName());
        View tile = null;

        try {
            tile = inflater.inflate(layout_identifier, container, false);
            // The cast expects the container to produce LinearLayout params; if it throws, the
            // inflated tile is returned without size, data or style.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tile.getLayoutParams();
            lp.width = width;
            lp.height = width;
            tile.setLayoutParams(lp);
            // Data is bound before style, so style rules act on views that already hold their text
            // and images.
            bindData(tile);
            bindStyle(tile, id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tile;
    }
    //endregion

    //region bind data

    private void bindData(View v) {
        // Each binding holds a "descriptor" list, and each descriptor names a data field, the tag
        // of the target view and a type of "image", "string" or "temp".
        ArrayList<LinkedTreeMap<String, Object>> bindings = (ArrayList<LinkedTreeMap<String, Object>>) tileConfiguration.get("bindings");

        if (bindings == null || bindings.size() <= 0)
            return;

        for (LinkedTreeMap<String, Object> binding : bindings) {

            ArrayList<LinkedTreeMap<String, Object>> descriptor_list = (ArrayList<LinkedTreeMap<String, Object>>) binding.get("descriptor");

            if (descriptor_list == null || descriptor_list.size() <= 0)
                continue;

            for (LinkedTreeMap<String, Object> descriptor : descriptor_list) {

                String field = (String) descriptor.get("field");
                String target = (String) descriptor.get("target");
                String type = (String) descriptor.get("type");
                String s_val = "";

                // The plain key is looked up first; a squid field then replaces that value, and
                // otherwise a key with a dot reads the nested value, so "weather.temp" reads
                // data.get("weather").get("temp").
                Object val = data == null ? null : data.get(field);

                if (MIASquid.isSquid(field))
                     val = MIASquid.get(getActivity(), field);
                else if (isValDotNotation(field)) {
                    String header_name = field.split("\\.")[0];
                    val = getValDotNotation(data != null ? data.get(header_name) : null, field);
                }

                // Only String, Double, Integer and Float values become text; anything else, null
                // included, leaves "". Double and Float are rounded half up, so 21.5 becomes "22"
                // and 21.4 becomes "21".
                if (val instanceof String)
                    s_val = (String) val;

                if (val instanceof Double)
                    s_val = String.valueOf(Math.round((Double) val));

                if (val instanceof Integer)
                    s_val = String.valueOf((Integer) val);

                if (val instanceof Float)
                    s_val = String.valueOf(Math.round((Float) val));


                View target_view = v.findViewWithTag(target);
                if (target_view != null) {

                    // Once a view with the target tag exists, type must be present; an exception
                    // here propagates to getView, which skips the remaining bindings and the style
                    // step.
                    if (type.compareToIgnoreCase("image") == 0 && target_view instanceof ImageView) {

                        // strip a file extension to get the drawable name
                        String[] parts = s_val.split("\\.");
                        // Only the text before the first dot is kept, so "sun.png" gives "sun" and
                        // "a.b.c" gives "a"; a name with no matching drawable gives 0 and leaves
                        // the image as it was.
                        int drawable = getDrawableRes(parts.length > 1 ? parts[0] : s_val);
                        if (drawable > 0)
                            ((ImageView) target_view).setImageResource(drawable);
                    }


                    if (type.compareToIgnoreCase("string") == 0 && target_view instanceof TextView)
                        ((TextView) target_view).setText(s_val);


                    if (type.compareToIgnoreCase("temp") == 0 && target_view instanceof TextView) {
                        s_val = s_val.replaceAll("\\\\u", "0x");
                        ((TextView) target_view).setText(s_val);
                    }
                }
            }
        }
    }

    private boolean isValDotNotation(String key) {
        // Any dot counts, so "a.b.c" also takes the dot-notation path.
        return key.contains(".");
    }

    private String getValDotNotation(Object obj, String key) {
        String[] parts = key.split("\\.");

        // A value comes back only for a key with exactly two parts and a map as the header value;
        // any other shape gives "".
        if (parts.length == 2 && obj instanceof LinkedTreeMap)
            return (String) ((LinkedTreeMap) obj).get(parts[1]);
        else return "";
    }

    private int getDrawableRes(String s) {

        try {
            // getIdentifier gives 0 when no drawable has that name; -1 is returned only if the
            // lookup throws, for example when the fragment is not attached and getResources fails.
            return getResources().getIdentifier(s, "drawable", getActivity().getPackageName());
        } catch (Exception ex) {
        }

        return -1;
    }

    //endregion


}
