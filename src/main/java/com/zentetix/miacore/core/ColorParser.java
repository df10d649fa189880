package com.zentetix.miacore.core;

import android.graphics.Color;

/**
 * Parses the colour strings of the settings and styles: "RRGGBB", "#RRGGBB", the short "RGB" and
 * "AARRGGBB" (with or without '#'). An empty value and "clear" are transparent; any other
 * unreadable value throws IllegalArgumentException unless a fallback is given.
 */
public final class ColorParser {

	private ColorParser() {
	}

	public static int parseColor(String value) {
		if (value == null || value.trim().length() == 0 || value.trim().equalsIgnoreCase("clear")) {
			return Color.TRANSPARENT;
		}
		String hex = value.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		} else if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		if (hex.length() == 3) {
			hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		}
		if ((hex.length() != 6 && hex.length() != 8) || !hex.matches("[0-9a-fA-F]+")) {
			throw new IllegalArgumentException("Unknown color: " + value);
		}
		long parsed = Long.parseLong(hex, 16);
		if (hex.length() == 6) {
			parsed |= 0xFF000000L;
		}
		return (int) parsed;
	}

	/** The colour, or defaultColor when the value is empty or unreadable. */
	public static int parseColor(String value, int defaultColor) {
		if (value == null || value.trim().length() == 0) {
			return defaultColor;
		}
		try {
			return parseColor(value);
		} catch (Exception e) {
			return defaultColor;
		}
	}

	/** The colour with its alpha replaced by alpha (0 to 1). */
	public static int parseColor(String value, float alpha) {
		int color = parseColor(value, Color.TRANSPARENT);
		int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
		return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
	}

	/** A darker shade of color, for the pressed state of a button. */
	public static int getPressedColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		return Color.HSVToColor(Color.alpha(color), hsv);
	}
}
