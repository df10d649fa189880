/*
 * Keeps downloaded images in two levels: get looks in memory, then decodes the disk file and keeps
 * it in memory; put writes the stream to disk first, then decodes from that file. Either level can
 * be off, chosen through Builder; with both off, put only decodes.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-level cache of downloaded images keyed by URL: decoded drawables in memory (sized in
 * bytes) and the raw bytes on disk, one file per URL named by its MD5. Made with Builder.
 */
public class BitmapLruCache {

	private final Resources mResources;
	private final LruCache<String, CacheableBitmapDrawable> mMemoryCache;
	private final File mDiskCacheLocation;

	private BitmapLruCache(Context context, int memorySize, File diskLocation) {
		mResources = context.getResources();
		// A size of 0 or less leaves mMemoryCache null, and every memory lookup becomes a miss.
		mMemoryCache = memorySize > 0 ? new LruCache<String, CacheableBitmapDrawable>(memorySize) {
			@Override
			protected int sizeOf(String key, CacheableBitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// Entries are weighed by pixel bytes, so the limit counts bytes: a 100 by 100
				// ARGB_8888 bitmap weighs 40000 of the default 3145728. A drawable without a
				// bitmap weighs 1.
				return bitmap == null ? 1 : bitmap.getRowBytes() * bitmap.getHeight();
			}
		} : null;
		mDiskCacheLocation = diskLocation;
		if (mDiskCacheLocation != null && !mDiskCacheLocation.exists()) {
			mDiskCacheLocation.mkdirs();
		}
	}

	public CacheableBitmapDrawable getFromMemoryCache(String url) {
		if (mMemoryCache == null || url == null) {
			return null;
		}
		return mMemoryCache.get(url);
	}

	/** From memory, else decoded from the disk cache (and kept in memory), else null. */
	public CacheableBitmapDrawable get(String url, BitmapFactory.Options decodeOpts) {
		CacheableBitmapDrawable result = getFromMemoryCache(url);
		if (result != null || mDiskCacheLocation == null || url == null) {
			return result;
		}
		File file = diskFile(url);
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
		// A file that cannot be decoded gives null and is left on disk.
		return bitmap == null ? null : keep(url, bitmap);
	}

	/** Stores the stream's bytes on disk, decodes them and keeps the result in memory. */
	public CacheableBitmapDrawable put(String url, InputStream inputStream, BitmapFactory.Options decodeOpts) {
		if (url == null || inputStream == null) {
			return null;
		}
		Bitmap bitmap;
		try {
			if (mDiskCacheLocation != null) {
				File file = diskFile(url);
				OutputStream out = new FileOutputStream(file);
				boolean complete = false;
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = inputStream.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					// Set only after the whole stream is copied, so a read or write failure
					// deletes the partial file instead of leaving a truncated image for get.
					complete = true;
				} finally {
					IoUtils.closeStream(out);
					if (!complete) {
						file.delete();
					}
				}
				// Decoded from the written file, as the stream is already consumed; get will later
				// read the same bytes.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOpts);
			} else {
				bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOpts);
			}
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "BitmapLruCache: cannot store " + url + ": " + e);
			return null;
		} finally {
			// Once past the null check the input stream is closed on every path, so callers must
			// not reuse it.
			IoUtils.closeStream(inputStream);
		}
		return bitmap == null ? null : keep(url, bitmap);
	}

	private CacheableBitmapDrawable keep(String url, Bitmap bitmap) {
		CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(url, mResources, bitmap);
		if (mMemoryCache != null) {
			mMemoryCache.put(url, drawable);
		}
		return drawable;
	}

	private File diskFile(String url) {
		// The same URL always maps to the same file, so a second put for it overwrites the first.
		return new File(mDiskCacheLocation, Md5Encoder.encode(url));
	}

	public static class Builder {

		private final Context mContext;
		private boolean mMemoryCacheEnabled = true;
		private int mMemoryCacheMaxSize = 3 * 1024 * 1024;
		private boolean mDiskCacheEnabled = false;
		private File mDiskCacheLocation;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMemoryCacheEnabled(boolean enabled) {
			mMemoryCacheEnabled = enabled;
			return this;
		}

		/** An eighth of the heap. */
		public Builder setMemoryCacheMaxSizeUsingHeapSize() {
			// E.g. a 256 MiB heap gives 32 MiB; the min keeps the value within int range for the
			// cast.
			mMemoryCacheMaxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
			return this;
		}

		public Builder setDiskCacheEnabled(boolean enabled) {
			mDiskCacheEnabled = enabled;
			return this;
		}

		public Builder setDiskCacheLocation(File location) {
			mDiskCacheLocation = location;
			return this;
		}

		public BitmapLruCache build() {
			// A disabled level passes 0 or null, so its size or location has no effect; the disk
			// cache is off by default, and enabling it without a location still leaves it off.
			return new BitmapLruCache(mContext, mMemoryCacheEnabled ? mMemoryCacheMaxSize : 0,
					mDiskCacheEnabled ? mDiskCacheLocation : null);
		}
	}
}
