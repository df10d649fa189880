/*
 * An image view that shows either a settings image looked up by key through ImageManager or a
 * FontAwesome icon drawn by Iconify at action-bar size.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * An image view for an icon: an image setting (by key) or a FontAwesome glyph drawn by Iconify.
 */
public class AwesomeImageView extends AppCompatImageView {

	/**
	 * Static, so it is shared by every instance and the FontAwesome module is registered with
	 * Iconify once per process.
	 */
	private static boolean iconifyReady;

	public AwesomeImageView(Context context) {
		super(context);
	}

	public AwesomeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AwesomeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setImageByKey(String key) {
		Bitmap bitmap = new ImageManager(getContext()).getImageF(key);
		// A key with no image leaves the current image in place.
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}

	public void setAwesomeFontIcon(FontAwesomeIcons icon) {
		// Locking on the class makes the check and the set one step across threads.
		synchronized (AwesomeImageView.class) {
			if (!iconifyReady) {
				Iconify.with(new FontAwesomeModule());
				iconifyReady = true;
			}
		}
		setImageDrawable(new IconDrawable(getContext(), icon).actionBarSize());
	}
}
