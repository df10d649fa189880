/*
 * Both constructors share init. The shared rotation starts when the view is attached and is
 * cleared on detach, so it runs only while the view is in a window.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A busy indicator: the icon font's spinner glyph turning endlessly while shown.
 */
public class SpinnerView extends AwesomeTextView {

	public SpinnerView(Context context) {
		super(context);
		init();
	}

	public SpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		setIcon("f110");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimation(CustomProgressBar.getAnimation());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared before the superclass detaches, so the animation does not stay on a removed
		// view.
		clearAnimation();
		super.onDetachedFromWindow();
	}
}
