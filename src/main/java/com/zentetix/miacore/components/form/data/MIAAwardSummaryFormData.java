/*
 * Builds an award summary screen inside a parent LinearLayout: a header cell inflated from the
 * headertmpl1 layout and filled through MIADataProvider, followed by label/value rows for status,
 * creation and expiration dates, redemption place and time, and other info, with thin separators
 * between them. updateView merges intent extras with fields read from dataModel into one header
 * row, stores that row and a hand-built binding description in dataModel under "data" and
 * "bindings", then binds position 0 into the header view. The form container and the header cell
 * are kept across calls, and each call rebuilds only the rows after the header. Row labels, and
 * the status value, are resolved as string resources by name, falling back to the raw text.
 */
package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the form each time updateView runs, reusing the views held in the two fields between
 * calls.
 */
public class MIAAwardSummaryFormData extends BaseFormData {
    /**
     * Vertical root container, created on the first updateView call and reused afterwards; index 0
     * holds topCell and every later child is a rebuilt row or separator.
     */
    private LinearLayout form;
    /**
     * Header cell inflated once and added to form at index 0; the same instance is rebound on
     * every updateView call.
     */
    private FrameLayout topCell;

    public MIAAwardSummaryFormData(Activity activity, LinearLayout parentView, JSONObject data, JSONObject schema) {
        super(activity, parentView, data, schema);
    }

    /**
     * Function useful to construct and draw the structure and elements inside of the form.
     * This function, will make use of the translation strings, as well as format them in a proper
     * fashion. It will do so however according to the below form:
     *
     *  Label: X             Value: X
     *
     *  Where label and value can be held in several lines.
     */
    @Override
    public void updateView() {
        // Clears whatever parentView held so that form can be re-added as its content further
        // down.
        if (parentView != null) {
            parentView.removeAllViews();
        }

        if (form == null) {
            form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            form.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            form.setGravity(Gravity.LEFT | Gravity.TOP);
            form.setBackgroundColor(Color.WHITE);
        } else {
            // Keeps child 0 (the header) and drops all rows and separators from the previous call;
            // for 6 rows plus 5 separators the count is 12, so 11 views are removed starting at
            // index 1.
            form.removeViews(1, form.getChildCount() - 1);
        }

        if (topCell == null) {
            // Inflated with attachToRoot false, so it is not attached to parentView; it is added
            // to form right below as the first child, which the removeViews(1, ...) call on later
            // passes depends on.
            topCell = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.headertmpl1, parentView, false);
            topCell.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("loyalty_award_summary_header_bg_color")));
            topCell.setPadding(0, 0, 0, 0);
            // Padding is taken off the outer cell and applied as default_margin on all four sides
            // of the inner bg_view instead.
            topCell.findViewById(R.id.bg_view).setPadding(
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin)
            );
            form.addView(topCell);
        }

        try{
            // The header row starts from the activity's intent extras converted to JSON, so any
            // extra not overwritten below is also available to the binding.
            JSONObject headerRow = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(activity.getIntent()));
            // Copies the same 13 keys used later for the rows; optString returns "" for a missing
            // key, so every key ends up present in awardFields.
            JSONObject awardFields = new JSONObject();
            try {
                awardFields.put("uniqueid", dataModel.optString("uniqueid"));
                awardFields.put("award_name", dataModel.optString("award_name"));
                awardFields.put("award_image", dataModel.optString("award_image"));
                awardFields.put("award_points", dataModel.optString("award_points"));
                awardFields.put("award_id", dataModel.optString("award_id"));
                awardFields.put("bar_code_type", dataModel.optString("bar_code_type"));
                awardFields.put("status", dataModel.optString("status"));
                awardFields.put("creation_date", dataModel.optString("creation_date"));
                awardFields.put("redeem_place", dataModel.optString("redeem_place"));
                awardFields.put("redeem_time", dataModel.optString("redeem_time"));
                awardFields.put("other_infos", dataModel.optString("other_infos"));
                awardFields.put("date", dataModel.optString("date"));
                awardFields.put("expiration_date", dataModel.optString("expiration_date"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Fields copied from dataModel overwrite intent extras of the same name in headerRow, so
            // the header binds the dataModel values.
            for (Iterator<String> iter = awardFields.keys(); iter.hasNext();) {
                String key = iter.next();
                headerRow.put(key, awardFields.opt(key));
            }

            // Matches the name given to the binding built in the next block.
            headerRow.put("binder_name", "headertmpl1");
            // Replaces any earlier "data" array, so after this line the array holds exactly one
            // row, at index 0, the position passed to bindViewHolder below.
            dataModel.put("data", new JSONArray());
            dataModel.optJSONArray("data").put(headerRow);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Builds a single binding named and templated "headertmpl1" whose descriptors each map
            // one field of the data row to a view id in that template, with a type, a format key
            // and an args object.
            JSONArray loyaltyBindings = new JSONArray();
            JSONObject loyaltyBinding = new JSONObject();
            loyaltyBinding.put("name", "headertmpl1");
            loyaltyBinding.put("template", "headertmpl1");

            JSONArray loyaltyDescriptors = new JSONArray();

            JSONObject descriptor1 = new JSONObject();
            // The award image goes into the template's imageView with the "image_cdn" type.
            descriptor1.put("field", "award_image");
            descriptor1.put("target", "imageView");
            descriptor1.put("type", "image_cdn");
            descriptor1.put("format", "");
            descriptor1.put("args", new JSONObject());
            loyaltyDescriptors.put(descriptor1);

            JSONObject descriptor2 = new JSONObject();
            // Points are bound as a number into label2 using the "loyalty_points_used_format"
            // format key, with localize set to 1 in args.
            descriptor2.put("field", "award_points");
            descriptor2.put("target", "label2");
            descriptor2.put("type", "number");
            descriptor2.put("format", "loyalty_points_used_format");
            JSONObject args = new JSONObject();
            args.put("localize", 1);
            descriptor2.put("args", args);
            loyaltyDescriptors.put(descriptor2);

            JSONObject descriptor3 = new JSONObject();
            descriptor3.put("field", "award_name");
            descriptor3.put("target", "label1");
            descriptor3.put("type", "string");
            descriptor3.put("format", "");
            descriptor3.put("args", new JSONObject());
            loyaltyDescriptors.put(descriptor3);

            JSONObject descriptor4 = new JSONObject();
            // Binds no field; the disclosure target gets a fixed default text from args, and that
            // view is hidden after binding anyway.
            descriptor4.put("field", "");
            descriptor4.put("target", "disclosure");
            descriptor4.put("type", "string");
            descriptor4.put("format", "");
            JSONObject argsToPut = new JSONObject();
            argsToPut.put("default", "\uF054");
            descriptor4.put("args" , argsToPut);
            loyaltyDescriptors.put(descriptor4);

            loyaltyBinding.put("descriptor", loyaltyDescriptors);

            loyaltyBindings.put(loyaltyBinding);
            // Overwrites any bindings left from an earlier call, so each pass binds with exactly
            // this one binding.
            dataModel.put("bindings", loyaltyBindings);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The provider reads both the row and the bindings from dataModel, so the two blocks above
        // must run first; component is inherited from the base class.
        MIADataProvider dataProvider = new MIADataProvider(activity, dataModel, dataModel.optJSONArray("bindings"), component, null, false);
        dataProvider.bindViewHolder(topCell, 0);
        // Background is set again after binding, this time with 0xFF333333 as the second argument
        // to parseColor; the text styles that follow also come after binding, so they take
        // precedence over anything the binding set on the same views.
        topCell.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("loyalty_award_summary_header_bg_color"), 0xFF333333));
        ((TextView)topCell.findViewById(R.id.label1)).setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.BOLD);
        ((TextView)topCell.findViewById(R.id.label2)).setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.ITALIC);
        ((TextView)topCell.findViewById(R.id.label3)).setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.ITALIC);

        ((TextView)topCell.findViewById(R.id.label1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView)topCell.findViewById(R.id.label2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView)topCell.findViewById(R.id.label3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView)topCell.findViewById(R.id.label1)).setTextColor(Color.WHITE);
        ((TextView)topCell.findViewById(R.id.label2)).setTextColor(Color.WHITE);
        ((TextView)topCell.findViewById(R.id.label3)).setTextColor(Color.WHITE);
        // Hides the disclosure view filled by the fourth descriptor.
        topCell.findViewById(R.id.disclosure).setVisibility(View.GONE);

        try{
            // Removing first means form is attached to parentView exactly once, as its last child,
            // before rows are added; Android's addView throws if the child already has a parent.
            parentView.removeView(form);
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            parentView.addView(form);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Repeats the 13 optString copies; because optString always yields a string, every has()
        // check in getDataNeeded is true, so all six rows are always built.
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("uniqueid", dataModel.optString("uniqueid"));
            dataObject.put("award_name", dataModel.optString("award_name"));
            dataObject.put("award_image", dataModel.optString("award_image"));
            dataObject.put("award_points", dataModel.optString("award_points"));
            dataObject.put("award_id", dataModel.optString("award_id"));
            dataObject.put("bar_code_type", dataModel.optString("bar_code_type"));
            dataObject.put("status", dataModel.optString("status"));
            dataObject.put("creation_date", dataModel.optString("creation_date"));
            dataObject.put("redeem_place", dataModel.optString("redeem_place"));
            dataObject.put("redeem_time", dataModel.optString("redeem_time"));
            dataObject.put("other_infos", dataModel.optString("other_infos"));
            dataObject.put("date", dataModel.optString("date"));
            dataObject.put("expiration_date", dataModel.optString("expiration_date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rows come back in a fixed order: status, creation_date, expiration_date, redeem_place,
        // redeem_time, other_infos.
        ArrayList<Pair> usedData = getDataNeeded(dataObject);

        // Separators go only between rows, not after the last one, so 6 rows produce 5 separators.
        for(int i = 0; i < usedData.size(); i++){
            Pair currentEntry = usedData.get(i);
            //status and date entries are shown as a single horizontal line
            boolean makeScrollableValue = false;
            JSONObject labelStyles = new JSONObject();
            JSONObject valueStyles = new JSONObject();
            if(currentEntry.getKey().equalsIgnoreCase("status")){
                makeScrollableValue = true;
                // The value comes from optString, so it is a string here. A status of "1" or "1.0"
                // counts as redeemable and any other value as not redeemable. The resulting word
                // is a resource name that transformValueToLabelString looks up next.
                float finalStatus = 0;
                try {
                    // A missing status arrives as "", which makes parseFloat throw; the exception
                    // is caught and finalStatus stays 0, giving "not_redeemable". Likewise "abc"
                    // gives 0 and "2" gives 2, both not redeemable.
                    finalStatus = Float.parseFloat(currentEntry.getValue() != null ? currentEntry.getValue().toString() : "0");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                currentEntry.setValue((finalStatus == 1) ? "redeemable" : "not_redeemable") ;
                try {
                    // The hex string without a leading "#" is handed to MIAStyler as the value
                    // text color, one color for redeemable and another for everything else.
                    valueStyles.put("color", finalStatus == 1 ? "4fcf44" : "9a9a9a");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (currentEntry.getKey().equalsIgnoreCase("creation_date")){
                // Both dates are laid out like status, as a label and a right-aligned value on one
                // line.
                makeScrollableValue = true;
            } else if (currentEntry.getKey().equalsIgnoreCase("expiration_date")){
                makeScrollableValue = true;
            }
            // Labels are resource lookups by key; values are looked up too, which turns
            // "redeemable" into its resource text, while a date such as "2020-01-01" has no
            // matching resource and is shown as is. Any value that happens to equal a string
            // resource name is replaced by that resource's text.
            form.addView(
                    buildFormEntry(
                            transformKeyToLabelString(currentEntry.getKey()),
                            transformValueToLabelString(currentEntry.getValue() != null ? currentEntry.getValue().toString() : ""),
                            labelStyles, valueStyles, makeScrollableValue
                    )
            );
            if(i < usedData.size() - 1){
                //line separator needed
                form.addView(buildSeparator());
            }
        }
    }

    /**
     * Function which builds a proper entry view component for the
     * label value pair. This view will be further added to the form.
     * @param label
     *          The string as a label for the entry
     * @param value
     *          The string value for the entry
     * @return
     *          The view that will be added to the main form
     */
    private View buildFormEntry(String label, String value, JSONObject labelStyling, JSONObject valueStyling, boolean multiLined) {
        // When multiLined is true the row is horizontal: the label wraps its content and the value
        // takes the remaining width (width 0, weight 1), right-aligned on a single line. When
        // false the label and value stack vertically at full width and the value may wrap to any
        // number of lines.
        LinearLayout layout;
        TextView labelView;
        TextView valueView;
        LinearLayout.LayoutParams params;

        layout = new LinearLayout(activity);
        layout.setOrientation(multiLined ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setGravity(Gravity.LEFT | Gravity.TOP);
        layout.setLayoutParams(params);

        labelView = new TextView(activity);
        labelView.setLayoutParams(new LinearLayout.LayoutParams((multiLined ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT), LinearLayout.LayoutParams.WRAP_CONTENT));
        labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        labelView.setSingleLine(true);
        labelView.setMaxLines(1);
        labelView.setPadding(
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin)
        );
        labelView.setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.NORMAL);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        labelView.setTextColor(0xFF9A9A9A);
        // Styling is applied after the defaults, so any key it sets overrides the default color,
        // size or font; a null object keeps the defaults.
        if(labelStyling != null)
            MIAStyler.bindStyle(activity, labelView, labelStyling);
        labelView.setText(label);

        valueView = new TextView(activity);
        // Width 0 with weight 1 lets the value fill whatever horizontal space the label leaves in
        // the horizontal case.
        params = new LinearLayout.LayoutParams((multiLined ? 0 : LinearLayout.LayoutParams.MATCH_PARENT), LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        valueView.setLayoutParams(params);
        valueView.setGravity(multiLined ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL) : (Gravity.LEFT | Gravity.CENTER_VERTICAL));
        valueView.setSingleLine(multiLined);
        // A single line in the horizontal case; otherwise setting Integer.MAX_VALUE lifts any line
        // limit.
        valueView.setMaxLines(multiLined ? 1 : Integer.MAX_VALUE);
        valueView.setPadding(
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin)
        );
        valueView.setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.NORMAL);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        valueView.setTextColor(0xFF333333);
        if(valueStyling != null)
            MIAStyler.bindStyle(activity, valueView, valueStyling);
        valueView.setText(value);

        layout.addView(labelView);
        layout.addView(valueView);

        return layout;
    }

    /**
     * The separator view. No info needed ... simple use.
     */
    private View buildSeparator() {
        LinearLayout layout;
        LinearLayout.LayoutParams params;

        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Height is the display density truncated to int, i.e. 1dp rounded down; at density 2.75
        // the line is 2 px tall, and at density 1 it is 1 px.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDisplayMetrics().density);
        // Insetting by default_margin on both sides lines the separator up with the text padding
        // of the rows.
        params.leftMargin = activity.getResources().getDimensionPixelOffset(R.dimen.default_margin);
        params.rightMargin = activity.getResources().getDimensionPixelOffset(R.dimen.default_margin);

        layout.setLayoutParams(params);
        layout.setBackgroundColor(0xFF9A9A9A);
        return layout;
    }

    /**
     * Picks the six row keys from data in display order, skipping any absent key; null data yields
     * an empty list. Values are stored as strings from optString.
     */
    private ArrayList<Pair> getDataNeeded(JSONObject data){

        if(data != null) {
            ArrayList<Pair> actualData = new ArrayList<>();
            if (data.has("status")) {
                actualData.add(new Pair("status", data.optString("status")));
            }
            if (data.has("creation_date")) {
                actualData.add(new Pair("creation_date", data.optString("creation_date")));
            }
            if (data.has("expiration_date")) {
                actualData.add(new Pair("expiration_date", data.optString("expiration_date")));
            }
            if (data.has("redeem_place")) {
                actualData.add(new Pair("redeem_place", data.optString("redeem_place")));
            }
            if (data.has("redeem_time")) {
                actualData.add(new Pair("redeem_time", data.optString("redeem_time")));
            }
            if (data.has("other_infos")) {
                actualData.add(new Pair("other_infos", data.optString("other_infos")));
            }
            return actualData;
        }
        return new ArrayList<Pair>();
    }

    private String transformKeyToLabelString(String key){
        // Resolves the key by lowercasing it and looking up a string resource of that name in the
        // app package. getIdentifier returns 0 when no such resource exists, getString(0) then
        // throws, and the catch leaves the original key; "status" becomes the text of a "status"
        // string resource if one is defined.
        String finalRepresentation = key; //used as default back on failure
        try {
            finalRepresentation = activity.getResources()
                    .getString(activity.getApplicationContext().getResources()
                            .getIdentifier(key.toLowerCase(), "string", activity.getPackageName()));
        } catch (Exception e){
            e.printStackTrace();
        }
        return finalRepresentation;
    }

    private String transformValueToLabelString(String key){
        // Same lookup as for labels, applied to values: "not_redeemable" resolves to its resource
        // text, while free text or dates fall through the caught exception and are returned
        // unchanged; an empty value stays "".
        String finalRepresentation = key; //used as default back on failure
        try {
            finalRepresentation = activity.getResources()
                    .getString(activity.getApplicationContext().getResources()
                            .getIdentifier(key.toLowerCase(), "string", activity.getPackageName()));
        } catch (Exception e){
            e.printStackTrace();
        }
        return finalRepresentation;
    }

    /**
     * Inner Class in order to help us to store inside of an ArrayList a Pair of data.
     */
    class Pair{
        /**
         * Mutable holder used to keep row order in an ArrayList; updateView uses setValue to swap
         * the raw status for a resource name before the row is built.
         */
        private String key;
        private Object value;
        public Pair(String _key, Object _value){
            key = _key;
            value = _value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getKey(){
            return key;
        }

        public Object getValue(){
            return value;
        }
    }
}
