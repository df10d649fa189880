/*
 * A text field built in code, with a clear button to its right that shows only while the field is
 * enabled and holds text. The layout's text, hint and inputType go to the inner field, and focus
 * requests and error messages are passed on to it. makeItTextView turns it into read-only text and
 * hides the button.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A text field with a clear button beside it while it holds text, form-style error messages by
 * resource id, and a read-only mode. Its layout may give android:inputType, android:hint and
 * android:text for the field.
 */
public class ClearableEditText extends LinearLayout {

	private static final int[] ATTRS = { android.R.attr.text, android.R.attr.hint, android.R.attr.inputType };

	private EditText field;
	private AwesomeTextView clear;

	public ClearableEditText(Context context) {
		super(context);
		init(null);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		field = new EditText(getContext());
		field.setSingleLine(true);
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, ATTRS);
			// TypedArray indices follow the order of ATTRS: 0 is text, 1 is hint, 2 is inputType.
			// Without an inputType the field takes plain text.
			field.setInputType(a.getInt(2, InputType.TYPE_CLASS_TEXT));
			field.setHint(a.getText(1));
			field.setText(a.getText(0));
			a.recycle();
		}
		addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		clear = new AwesomeTextView(getContext());
		clear.setIcon("f00d");
		clear.setIconSize(16);
		// 8dp in pixels, for example 16 at density 2.
		int pad = Math.round(8 * getResources().getDisplayMetrics().density);
		clear.setPadding(pad, pad, pad, pad);
		clear.setVisibility(GONE);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field.setText("");
			}
		});
		addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The watcher is added after the layout text is set, so that text does not show the clear
		// button until the next change.
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The isEnabled check keeps the button hidden after makeItTextView, even when
				// setText later changes the value.
				clear.setVisibility(field.isEnabled() && s.length() > 0 ? VISIBLE : GONE);
			}
		});
	}

	public String getText() {
		return field.getText().toString();
	}

	public void setText(CharSequence text) {
		field.setText(text);
	}

	public void setHint(CharSequence hint) {
		field.setHint(hint);
	}

	@Override
	public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
		// Focus requests on this layout are passed to the inner field, so they land on the
		// editable view.
		return field.requestFocus(direction, previouslyFocusedRect);
	}

	/** Whether the field holds only blanks. */
	public boolean checkEmpty() {
		return getText().trim().length() == 0;
	}

	public void setError(int messageRes) {
		// The field is focused first, so it has focus while its error shows.
		field.requestFocus();
		field.setError(getResources().getString(messageRes));
	}

	/** Shows the value as plain, uneditable text. */
	public void makeItTextView() {
		field.setEnabled(false);
		field.setFocusable(false);
		field.setBackgroundDrawable(null);
		clear.setVisibility(GONE);
	}

	public void setSelectionToEnd() {
		field.setSelection(field.getText().length());
	}
}
