package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.zentetix.miacore.utils.Utils;

/**
 * Images of the settings by key. getImageF takes a setting key and falls back over the density
 * variants (key_xxdpi ... key_ldpi) when the plain key holds nothing; getImageFromLocal takes the
 * value itself.
 */
public class ImageManager {

	private static final String[] DENSITIES = { "xxdpi", "xdpi", "hdpi", "mdpi", "ldpi" };

	private final Context context;

	public ImageManager(Context context) {
		this.context = context;
	}

	public Bitmap getImageF(String key) {
		if (key == null || key.length() == 0) {
			return null;
		}
		Bitmap bitmap = getImageFromLocal(IPConstants.getKeySafely(key));
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = getImageFromLocal(IPConstants.getKeySafely(key + "_" + Utils.getDensityName(context)));
		for (int i = 0; bitmap == null && i < DENSITIES.length; i++) {
			bitmap = getImageFromLocal(IPConstants.getKeySafely(key + "_" + DENSITIES[i]));
		}
		return bitmap;
	}

	public Bitmap getImageFromLocal(String value) {
		return BitmapLoader.getImageBitmap(value, context);
	}

	public boolean haveImage(String key) {
		return getImageF(key) != null;
	}
}
