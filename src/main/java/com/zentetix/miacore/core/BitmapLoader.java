/*
 * Static helpers that fetch a settings image as a bitmap, checking the memory cache before the
 * SQLite store and caching what they decode; the drawable helpers wrap that bitmap, scaled or
 * tinted with pressed and selected states. The scaled-drawable overloads also turn any drawable
 * resource into a bitmap drawable.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.zentetix.miacore.utils.BitmapUtils;

/**
 * Images of the settings, found by the setting's value (IPConstants.getKeySafely(key)): the
 * bytes the settings loader stored in SQLite, kept in CacheManager's memory cache once decoded.
 * Missing images give null. Also scales drawable resources.
 */
public final class BitmapLoader {

	private BitmapLoader() {
	}

	public static Bitmap getImageBitmap(String value, Context context) {
		if (value == null || value.length() == 0 || context == null) {
			return null;
		}
		CacheManager.getLruCacheInstance(context);
		Bitmap bitmap = CacheManager.getBitmapFromMemCache(value);
		if (bitmap != null) {
			return bitmap;
		}
		byte[] bytes = ImageUtils.getImageFromDB(SQLiteHelper.getInstance(context), value);
		// A value with no stored bytes, or empty bytes, gives null; nothing is cached for it, so
		// each later call queries the database again.
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// Bytes that do not decode give null and are not cached.
		if (bitmap != null) {
			CacheManager.addBitmapToMemoryCache(value, bitmap);
		}
		return bitmap;
	}

	public static Drawable getImage(String value, Context context) {
		Bitmap bitmap = getImageBitmap(value, context);
		// Each call wraps the cached bitmap in a new drawable, so the drawables share one bitmap.
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/** The image resized by scale (1 = as stored). */
	public static Drawable getScaledImage(String value, float scale, Context context) {
		Bitmap bitmap = getImageBitmap(value, context);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), scale(bitmap, scale));
	}

	/** The drawable resource as a bitmap drawable resized by scale. */
	public static BitmapDrawable getScaledImageDrawable(int resId, float scale, Context context) {
		return getScaledImageDrawable(context.getResources().getDrawable(resId), scale, context);
	}

	/** The drawable as a bitmap drawable resized by scale. */
	public static BitmapDrawable getScaledImageDrawable(Drawable drawable, float scale, Context context) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables without an intrinsic size, such as a plain color, are drawn onto a 32 dp
			// square; at density 2 that is 64 by 64 px.
			if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
				int side = Math.round(32 * context.getResources().getDisplayMetrics().density);
				Bitmap sized = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, side, side);
				drawable.draw(new android.graphics.Canvas(sized));
				bitmap = sized;
			} else {
				bitmap = BitmapUtils.bitmapDrawableToBitmap(drawable);
			}
		}
		return new BitmapDrawable(context.getResources(), scale(bitmap, scale));
	}

	/** The image tinted colors[0], and colors[1] while pressed or selected. */
	public static Drawable getMaskedImage(String value, Context context, int[] colors) {
		Bitmap bitmap = getImageBitmap(value, context);
		if (bitmap == null) {
			return null;
		}
		BitmapDrawable normal = new BitmapDrawable(context.getResources(), bitmap);
		// SRC_IN keeps the image's alpha and replaces its colors, so the shape is painted in one
		// flat color.
		normal.setColorFilter(colors[0], PorterDuff.Mode.SRC_IN);
		BitmapDrawable active = new BitmapDrawable(context.getResources(), bitmap);
		// colors must hold at least one entry; with only one, both states use it.
		active.setColorFilter(colors.length > 1 ? colors[1] : colors[0], PorterDuff.Mode.SRC_IN);
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable picks the first matching state, so the empty state set has to come
		// last as the fallback.
		states.addState(new int[] { android.R.attr.state_pressed }, active);
		states.addState(new int[] { android.R.attr.state_selected }, active);
		states.addState(new int[] {}, normal);
		return states;
	}

	private static Bitmap scale(Bitmap bitmap, float scale) {
		// Zero, negative or 1 returns the bitmap itself; e.g. scale 0.5 on 100 by 41 px gives 50
		// by 21 (20.5 rounds up), and each side stays at least 1 px.
		if (scale <= 0 || scale == 1f) {
			return bitmap;
		}
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
