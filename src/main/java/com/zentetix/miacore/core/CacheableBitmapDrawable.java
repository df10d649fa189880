package com.zentetix.miacore.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable held by BitmapLruCache, remembering the URL it was loaded from.
 */
public class CacheableBitmapDrawable extends BitmapDrawable {

	private final String mUrl;

	public CacheableBitmapDrawable(String url, Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
}
