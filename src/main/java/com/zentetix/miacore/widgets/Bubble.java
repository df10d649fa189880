package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The speech-bubble frame of a map marker's info window; initialize() gives it its rounded white
 * look and empties it, and the window's content goes into getContainerView().
 */
public class Bubble extends LinearLayout {

	private LinearLayout container;

	public Bubble(Context context) {
		super(context);
	}

	public Bubble(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize() {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(6 * density);
		background.setStroke(Math.max(1, Math.round(density)), Color.LTGRAY);
		setBackgroundDrawable(background);
		int pad = Math.round(6 * density);
		setPadding(pad, pad, pad, pad);
		container = new LinearLayout(getContext());
		container.setOrientation(HORIZONTAL);
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public LinearLayout getContainerView() {
		if (container == null) {
			initialize();
		}
		return container;
	}
}
