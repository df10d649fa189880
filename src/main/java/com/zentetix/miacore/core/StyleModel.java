/*
 * Holds one button style as parsed JSON, with getters that replace missing parts with defaults so
 * callers need no null checks. A missing border or font yields an empty object whose getters
 * return null. The selected colour falls back to the first normal colour.
 */
package com.zentetix.miacore.core;

import java.util.List;

/**
 * A button style as the customButton_* settings describe it (read with Gson through JSONParser):
 * {"bgcolor":["ffffff","eeeeee"], "selected_bgcolor":[...], "border":{"radius","color","width"},
 * "font":{"family","size","color"}}.
 */
public class StyleModel {

	private List<String> bgcolor;
	private List<String> selected_bgcolor;
	private Border border;
	private Font font;

	public String getFirstBgcolor() {
		// Only the first entry of the colour list is returned, and null when the list is missing
		// or empty.
		return bgcolor == null || bgcolor.isEmpty() ? null : bgcolor.get(0);
	}

	public String getSelected_first_bgcolor() {
		// Example: with bgcolor ["a","b"] and selected_bgcolor missing or empty, this returns "a",
		// the same as getFirstBgcolor.
		return selected_bgcolor == null || selected_bgcolor.isEmpty() ? getFirstBgcolor() : selected_bgcolor.get(0);
	}

	public Border getBorder() {
		// A new empty Border is made on each call when none was parsed, so changes to it are not
		// kept.
		return border == null ? new Border() : border;
	}

	public Font getFont() {
		return font == null ? new Font() : font;
	}

	public static class Border {
		private String radius;
		private String color;
		private String width;

		public String getRadius() {
			return radius;
		}

		public String getColor() {
			return color;
		}

		public String getWidth() {
			return width;
		}
	}

	public static class Font {
		private String family;
		private String size;
		private String color;

		public String getFamily() {
			return family;
		}

		public String getSize() {
			return size;
		}

		public String getColor() {
			return color;
		}
	}
}
