package com.zentetix.miacore.core;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * A button look built from style maps (StyleJSONParser.getStyleMap): flattened keys such as
 * "font_family" or "border_radius", or nested maps such as "font" -> {"family": ...}.
 * applyValues starts from a map; overwrite replaces only the values the new map has.
 */
public class CustomButtonStyle {

	private final HashMap<String, String> values = new HashMap<String, String>();

	public void applyValues(Map<String, ?> map) {
		values.clear();
		overwrite(map);
	}

	public void overwrite(Map<String, ?> map) {
		if (map != null) {
			put("", map);
		}
	}

	private void put(String prefix, Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Map) {
				put(prefix + entry.getKey() + "_", (Map<?, ?>) value);
			} else if (value != null) {
				values.put(prefix + entry.getKey(), value.toString());
			}
		}
	}

	public String getFontFamily() {
		return values.get("font_family");
	}

	public String getFontSize() {
		return values.get("font_size");
	}

	public String getFontColor() {
		return values.get("font_color");
	}

	public String getIconChar() {
		return values.get("icon_char");
	}

	public String getIconFontFamily() {
		return values.get("icon_font_family");
	}

	public String getIconFontSize() {
		return values.get("icon_font_size");
	}

	public String getIconFontColor() {
		return values.get("icon_font_color");
	}

	public String getBorderWidth() {
		return values.get("border_width");
	}

	public String getBorderColor() {
		return values.get("border_color");
	}

	public String getBorderRadius() {
		return values.get("border_radius");
	}

	public String[] getBackgroundColor() {
		return colors(values.get("bgcolor"));
	}

	public String[] getSelectedBackgroundColor() {
		return colors(values.get("selected_bgcolor"));
	}

	/** A JSON array of colours, or a single colour; null when unset. */
	private static String[] colors(String value) {
		if (value == null) {
			return null;
		}
		try {
			if (value.trim().startsWith("[")) {
				JSONArray array = new JSONArray(value);
				String[] result = new String[array.length()];
				for (int i = 0; i < result.length; i++) {
					result[i] = array.optString(i);
				}
				return result.length == 0 ? null : result;
			}
		} catch (Exception e) {
			return null;
		}
		return new String[] { value };
	}
}
