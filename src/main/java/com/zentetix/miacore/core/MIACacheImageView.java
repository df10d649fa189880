package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * A gallery image view: loads its picture with Glide, which keeps it in its memory and disk
 * caches.
 */
public class MIACacheImageView extends AppCompatImageView {

	public MIACacheImageView(Context context) {
		super(context);
	}

	public MIACacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MIACacheImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void loadImage(Activity activity, String url) {
		if (url == null || url.length() == 0 || activity == null || activity.isFinishing()) {
			return;
		}
		Glide.with(activity).load(url).fitCenter().into(this);
	}
}
