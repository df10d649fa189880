/*
 * Builds rectangle (or other shape) backgrounds as GradientDrawable objects through four
 * getShapedDrawable overloads: a solid fill, a solid fill with forced alphas, a two-colour
 * vertical gradient, and a style-map form whose radius, colours and border arrive as numbers or
 * strings. Each overload ends with setCorners for rectangles, which rounds either all four corners
 * or one side's pair, as chosen by corners. Only static members are reachable, so the class holds
 * no state between calls.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.List;

/**
 * Rounded box backgrounds. Sizes are in pixels. corners chooses which corners are rounded:
 * "round_top", "round_bottom", "round_left", "round_right", or null for all four.
 */
public final class CustomGradientDrawable {

	/**
	 * Used by the two-colour overload, and by the style-map form when it is given a null
	 * orientation.
	 */
	public static final GradientDrawable.Orientation TOP_BOTTOM = GradientDrawable.Orientation.TOP_BOTTOM;

	private CustomGradientDrawable() {
	}

	/**
	 * A one-colour fill; the border width is rounded to whole pixels, so 1.5 becomes a 2-pixel
	 * stroke.
	 */
	public static GradientDrawable getShapedDrawable(float radius, int bgColor, int borderColor, float borderWidth, String corners) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(bgColor);
		drawable.setStroke(Math.round(borderWidth), borderColor);
		setCorners(drawable, radius, corners);
		return drawable;
	}

	/** As above, with the fill and border alphas (0 to 255) replacing the colours' own. */
	public static GradientDrawable getShapedDrawable(float radius, int bgColor, int borderColor, int bgAlpha, int borderAlpha, float borderWidth, String corners) {
		// The alphas replace each colour's own alpha, and withAlpha clamps them, so bgAlpha 300
		// gives a fully opaque fill.
		return getShapedDrawable(radius, withAlpha(bgColor, bgAlpha), withAlpha(borderColor, borderAlpha), borderWidth, corners);
	}

	/** A top-to-bottom gradient from startColor to endColor. */
	public static GradientDrawable getShapedDrawable(Context context, float radius, int startColor, int endColor, int borderColor, float borderWidth, String corners) {
		// A two-stop gradient with no fill colour set; startColor is drawn at the top edge and
		// endColor at the bottom edge.
		GradientDrawable drawable = new GradientDrawable(TOP_BOTTOM, new int[] { startColor, endColor });
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(Math.round(borderWidth), borderColor);
		setCorners(drawable, radius, corners);
		return drawable;
	}

	/** The style-map form: values may be numbers or strings (colours as hex). */
	public static GradientDrawable getShapedDrawable(int shape, Object radius, List<Integer> colors, GradientDrawable.Orientation orientation, Object borderColor, Object borderWidth, String corners) {
		int[] gradient;
		// No colours gives a fully transparent fill. A single colour is doubled into a flat
		// two-stop gradient, because a linear gradient takes at least two colours.
		if (colors == null || colors.isEmpty()) {
			gradient = new int[] { Color.TRANSPARENT, Color.TRANSPARENT };
		} else if (colors.size() == 1) {
			gradient = new int[] { colors.get(0), colors.get(0) };
		} else {
			gradient = new int[colors.size()];
			for (int i = 0; i < gradient.length; i++) {
				gradient[i] = colors.get(i);
			}
		}
		// Three or more colours are spread evenly along the orientation, for example top, middle
		// and bottom.
		GradientDrawable drawable = new GradientDrawable(orientation == null ? TOP_BOTTOM : orientation, gradient);
		drawable.setShape(shape);
		// A missing or unparseable width becomes 0. A missing colour falls back to transparent
		// through ColorParser.
		drawable.setStroke(Math.round(toFloat(borderWidth)), toColor(borderColor));
		// Corner radii apply only to rectangles; an oval or other shape ignores radius and
		// corners.
		if (shape == GradientDrawable.RECTANGLE) {
			setCorners(drawable, toFloat(radius), corners);
		}
		return drawable;
	}

	private static int withAlpha(int color, int alpha) {
		// Clamps alpha to 0..255 and keeps the red, green and blue channels, so alpha -5 becomes
		// 0.
		int a = Math.max(0, Math.min(255, alpha));
		return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Numbers convert directly. Strings are parsed, so "4" gives 4f, while null or text such as
	 * "4px" gives 0f.
	 */
	private static float toFloat(Object value) {
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		try {
			return value == null ? 0f : Float.parseFloat(value.toString());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	private static int toColor(Object value) {
		// A Number is taken as an already packed ARGB int, for example one read from the style
		// map's colour lists.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return ColorParser.parseColor(value == null ? null : value.toString(), Color.TRANSPARENT);
	}

	private static void setCorners(GradientDrawable drawable, float r, String corners) {
		// Null or empty corners round all four corners with a single uniform radius.
		if (corners == null || corners.length() == 0) {
			drawable.setCornerRadius(r);
			return;
		}
		float tl = 0, tr = 0, br = 0, bl = 0;
		if (corners.equalsIgnoreCase("round_top")) {
			tl = tr = r;
		} else if (corners.equalsIgnoreCase("round_bottom")) {
			bl = br = r;
		} else if (corners.equalsIgnoreCase("round_left")) {
			tl = bl = r;
		} else if (corners.equalsIgnoreCase("round_right")) {
			tr = br = r;
		} else {
			// Any unrecognised corners value also rounds all four corners.
			tl = tr = br = bl = r;
		}
		// Takes x/y radius pairs in this order: top-left, top-right, bottom-right, bottom-left;
		// round_top with r = 8 gives {8,8,8,8,0,0,0,0}.
		drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
	}
}
