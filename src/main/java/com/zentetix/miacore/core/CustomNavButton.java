package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A navigation-bar button showing one icon glyph (back, menu, close), centred at 22 sp.
 */
public class CustomNavButton extends AwesomeTextView {

	public CustomNavButton(Context context) {
		super(context);
		init();
	}

	public CustomNavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomNavButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		setIconSize(22);
		setClickable(true);
	}
}
