package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * An image view that loads a remote image with Glide, showing a placeholder drawable meanwhile,
 * and tells its ImageListener once the image is shown.
 */
public class MIAImageView extends AppCompatImageView {

	/** Told when a loaded image has been set. */
	public interface ImageListener {
		void onImageLoaded(MIAImageView view);
	}

	/** Load options: a fixed decode size (pixels, 0 = the view's) and a placeholder resource. */
	public static class Options {
		public int fixedWidth;
		public int fixedHeight;
		public int placeholder;

		public static Options getInstance() {
			return new Options();
		}
	}

	private ImageListener imageListener;

	public MIAImageView(Context context) {
		super(context);
	}

	public MIAImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MIAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setImageListener(ImageListener listener) {
		imageListener = listener;
	}

	/**
	 * Loads url. The placeholder is options.placeholder, else the drawable named placeholderName
	 * (none when both are empty).
	 */
	public void loadImage(String url, String placeholderName, Options options) {
		int placeholder = options != null ? options.placeholder : 0;
		if (placeholder == 0 && placeholderName != null && placeholderName.length() > 0) {
			placeholder = getResources().getIdentifier(placeholderName, "drawable", getContext().getPackageName());
		}
		if (url == null || url.length() == 0) {
			if (placeholder != 0) {
				setImageResource(placeholder);
			}
			return;
		}
		DrawableRequestBuilder<String> request = Glide.with(getContext()).load(url);
		if (placeholder != 0) {
			request = request.placeholder(placeholder).error(placeholder);
		}
		if (options != null && options.fixedWidth > 0 && options.fixedHeight > 0) {
			request = request.override(options.fixedWidth, options.fixedHeight);
		}
		request.listener(new RequestListener<String, GlideDrawable>() {
			@Override
			public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
				return false;
			}

			@Override
			public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
				if (imageListener != null) {
					post(new Runnable() {
						@Override
						public void run() {
							if (imageListener != null) {
								imageListener.onImageLoaded(MIAImageView.this);
							}
						}
					});
				}
				return false;
			}
		}).into(this);
	}
}
