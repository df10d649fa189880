/*
 * Shows a RatingControl widget configured from the component's "args" and lets other components
 * set its value. onViewCreated stores the args in options and builds the control from
 * prepareOptions, which maps the arg keys onto rating_* keys with defaults. The r_rating receptor
 * rebinds the control with a new average and re-emits that value on s_rating_changed. options is
 * set only in onViewCreated, so prepareOptions and setRating depend on it having run.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.widgets.RatingControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors(@Receptor(value = {"r_rating", "setRating"}))
@Signals(@Signal(value = {"s_rating_changed", "emitRatingValue"}))
public class RatingControlComponent extends MIABaseComponent {

    private RatingControl ratingControl;
    // The component's args, or an empty object when absent; prepareOptions reads it each time the
    // control is built or rebound.
    private JSONObject options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ratingControl = new RatingControl(getContext());
        return ratingControl;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // prepare rating args
        options = getComponent().optJSONObject("args");
        if (options == null) {
            options = new JSONObject();
        }

        ratingControl.createRatingControls(prepareOptions());
        styleComponent(ratingControl);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String uid, String event, Object object) {
        return null;
    }

    private void setRating(Object argument) {
        // Only Integer or Double values above zero are applied; Float, Long, String, zero and
        // negative values are ignored and no signal fires. An Integer 4 becomes 4.0.
        if(argument != null && ((argument instanceof Integer) || (argument instanceof Double)) && Double.parseDouble(argument.toString()) > 0) {
            Double value = Double.parseDouble(argument.toString());
            ratingControl.bindRatingControl(prepareOptions(), structuredValue(value));
            // The signal fires after the control is rebound and carries the Double value.
            fireSignal("emitRatingValue", value);
        }
    }

    private JSONObject prepareOptions() {
        JSONObject rate_options = new JSONObject();


        // Defaults when a key is missing: font "FontAwesome", empty glyph strings, zero for count,
        // sizes and spacing, and empty inset arrays.
        String rating_symbol_font = options.has("font") ? options.optString("font") : "FontAwesome";
        String rating_symbol_full_glyph = options.has("full_glyph") ? options.optString("full_glyph") : "";
        String rating_symbol_half_glyph = options.has("half_glyph") ? options.optString("half_glyph") : "";
        String rating_symbol_empty_glyph = options.has("empty_glyph") ? options.optString("empty_glyph") : "";

        // Numeric args are parsed as float and then truncated, so "4.8" gives 4 and "5" gives 5; a
        // non-numeric string throws from Float.parseFloat, and this method does not catch that
        // exception.
        int rating_symbols_count = options.has("count") ? (int) Float.parseFloat(options.optString("count")) : 0;

        int rating_symbol_width = options.has("glyph_width") ? (int) Float.parseFloat(options.optString("glyph_width")) : 0;
        int rating_symbol_height = options.has("glyph_height") ? (int) Float.parseFloat(options.optString("glyph_height")) : 0;
        int rating_symbol_spacing = options.has("spacing") ? (int) Float.parseFloat(options.optString("spacing")) : 0;

        // Inset arrays are passed on as given.
        JSONArray rate_symbols_insets = options.has("symbol_insets") ? options.optJSONArray("symbol_insets") : new JSONArray();
        JSONArray rate_content_insets = options.has("content_insets") ? options.optJSONArray("content_insets") : new JSONArray();

        try {
            rate_options.put("rating_symbol_font", rating_symbol_font);
            rate_options.put("rating_symbol_full_glyph", rating_symbol_full_glyph);
            rate_options.put("rating_symbol_half_glyph", rating_symbol_half_glyph);
            rate_options.put("rating_symbol_empty_glyph", rating_symbol_empty_glyph);

            rate_options.put("rating_symbols_count", rating_symbols_count);
            rate_options.put("rating_symbol_width", rating_symbol_width);
            rate_options.put("rating_symbol_height", rating_symbol_height);
            rate_options.put("rating_symbol_spacing", rating_symbol_spacing);

            rate_options.put("rate_symbols_insets", rate_symbols_insets);
            rate_options.put("rate_content_insets", rate_content_insets);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rate_options;
    }


    // Wraps the rating in the shape bindRatingControl receives: 3.5 gives
    // {"rating":{"average":3.5}}.
    private JSONObject structuredValue(Double rating_value) {
        JSONObject value = new JSONObject();
        try {
            JSONObject net_rating = new JSONObject();
            net_rating.put("average", rating_value);
            value.put("rating", net_rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }
}
