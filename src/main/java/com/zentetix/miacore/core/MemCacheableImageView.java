package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view for the images of the settings (backgrounds, logos), loaded by their value
 * through BitmapLoader, whose decoded bitmaps stay in CacheManager's memory cache.
 */
public class MemCacheableImageView extends AppCompatImageView {

	/** Told when loadImage has set its image. */
	public interface OnImageLoadedListener {
		void onImageLoaded(Bitmap bitmap);
	}

	public MemCacheableImageView(Context context) {
		super(context);
	}

	public MemCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MemCacheableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Shows the stored image with this value. With clearOnMissing, a value that has no image
	 * clears the view; otherwise the view keeps what it shows. Returns whether an image was set.
	 */
	public boolean loadImage(String value, boolean clearOnMissing, OnImageLoadedListener listener) {
		Bitmap bitmap = BitmapLoader.getImageBitmap(value, getContext());
		if (bitmap == null) {
			if (clearOnMissing) {
				setImageDrawable(null);
			}
			return false;
		}
		setImageBitmap(bitmap);
		if (listener != null) {
			listener.onImageLoaded(bitmap);
		}
		return true;
	}
}
