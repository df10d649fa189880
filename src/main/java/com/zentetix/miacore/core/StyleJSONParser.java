package com.zentetix.miacore.core;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the style settings, JSON objects stored as setting values. Nested objects are flattened
 * with "_": {"border":{"radius":"4"}} gives "border_radius" -> "4"; arrays keep their JSON text.
 */
public final class StyleJSONParser {

	private StyleJSONParser() {
	}

	/** The flattened style of the setting key; empty when the setting is missing or not JSON. */
	public static HashMap<String, String> getStyleMap(String key) {
		return flatten(key == null ? null : IPConstants.getKeySafely(key));
	}

	private static HashMap<String, String> flatten(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (json == null || json.trim().length() == 0) {
			return map;
		}
		try {
			flatten("", new JSONObject(json), map);
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "StyleJSONParser: not a style: " + json);
		}
		return map;
	}

	private static void flatten(String prefix, JSONObject object, HashMap<String, String> map) {
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			Object value = object.opt(name);
			if (value instanceof JSONObject) {
				flatten(prefix + name + "_", (JSONObject) value, map);
			} else if (value != null && value != JSONObject.NULL) {
				map.put(prefix + name, value.toString());
			}
		}
	}

	/** The button style in json as a StyleModel (empty when json is not a style). */
	public static StyleModel getButtonStyleMap(String json) {
		StyleModel model = null;
		try {
			model = (StyleModel) JSONParser.getInstance().parse(json, StyleModel.class);
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "StyleJSONParser: not a button style: " + json);
		}
		return model == null ? new StyleModel() : model;
	}

	/**
	 * The style of the setting key laid over the one of defaultKey. The colour lists (bgcolor,
	 * selected_bgcolor, icon_bgcolor) become ArrayList<Integer>; other values stay strings.
	 */
	public static HashMap<String, Object> getButtonStyleMap(String defaultKey, String key) {
		HashMap<String, String> merged = getStyleMap(defaultKey);
		merged.putAll(getStyleMap(key));
		HashMap<String, Object> result = new HashMap<String, Object>(merged);
		for (String name : new String[] { "bgcolor", "selected_bgcolor", "icon_bgcolor" }) {
			if (merged.containsKey(name)) {
				result.put(name, colorList(merged.get(name)));
			}
		}
		if (!result.containsKey("selected_bgcolor") && result.containsKey("bgcolor")) {
			result.put("selected_bgcolor", result.get("bgcolor"));
		}
		return result;
	}

	private static ArrayList<Integer> colorList(String value) {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		try {
			if (value.trim().startsWith("[")) {
				JSONArray array = new JSONArray(value);
				for (int i = 0; i < array.length(); i++) {
					colors.add(ColorParser.parseColor(array.optString(i), 0));
				}
			} else {
				colors.add(ColorParser.parseColor(value, 0));
			}
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "StyleJSONParser: no colours in " + value);
		}
		return colors;
	}

	/** A pressed/normal background for the button style in json (the setting's value). */
	public static Drawable getButtonStyle(String json) {
		HashMap<String, String> style = flatten(json);
		HashMap<String, Object> values = new HashMap<String, Object>(style);
		ArrayList<Integer> normal = colorList(style.containsKey("bgcolor") ? style.get("bgcolor") : "");
		ArrayList<Integer> pressed = style.containsKey("selected_bgcolor") ? colorList(style.get("selected_bgcolor")) : normal;
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE,
				values.get("border_radius"), pressed, CustomGradientDrawable.TOP_BOTTOM, values.get("border_color"), values.get("border_width"), null));
		states.addState(new int[] {}, CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE,
				values.get("border_radius"), normal, CustomGradientDrawable.TOP_BOTTOM, values.get("border_color"), values.get("border_width"), null));
		return states;
	}
}
