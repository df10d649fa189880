/*
 * Builds an inline notice in code as a horizontal row: icon, a message taking the leftover width,
 * and a button hidden until setButton is called. The setters only forward to those child views.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * An inline notice: a warning icon, a message and an optional action button (R.id.btn).
 */
public class AlertView extends LinearLayout {

	private AwesomeTextView icon;
	private TextView message;
	private CustomButton button;

	public AlertView(Context context) {
		super(context);
		init();
	}

	public AlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 8 dp in pixels, used for the outer padding and the gap after the icon; at density 3 that
		// is 24 px.
		int pad = Math.round(8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		icon = new AwesomeTextView(getContext());
		// Passed as an icon code, which AwesomeTextView turns into a glyph of its icon font.
		icon.setIcon("f071");
		icon.setIconSize(18);
		icon.setTextColor(Color.DKGRAY);
		icon.setPadding(0, 0, pad, 0);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		message = new TextView(getContext());
		message.setTextColor(Color.DKGRAY);
		// Width 0 with weight 1 gives the message all the space the icon and button leave, so long
		// text wraps instead of pushing the button out.
		addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		button = new CustomButton(getContext());
		// The button field is private, so this id is how callers reach the button through
		// findViewById.
		button.setId(R.id.btn);
		button.setVisibility(GONE);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAlertMessage(String text) {
		message.setText(text);
	}

	public void setMessageColor(int color) {
		message.setTextColor(color);
	}

	public void setMessageSize(float sizeSp) {
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
	}

	public void setIconColor(int color) {
		icon.setIconColor(color);
	}

	public void setIconSize(int sizeSp) {
		icon.setIconSize(sizeSp);
	}

	public void hideIcon() {
		icon.setVisibility(GONE);
	}

	/** Shows the action button with the button style and label. */
	public void setButton(String style, int textRes) {
		button.setText(textRes);
		button.setBackgroundStateColors(style, true, true);
		button.setVisibility(VISIBLE);
	}
}
