package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field with a clear button at its end while it holds text, form-style error messages
 * by resource id, and a read-only mode.
 */
public class ClearableEditText extends AppCompatEditText {

	private Drawable clearIcon;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = Math.round(20 * getResources().getDisplayMetrics().density);
		clearIcon.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showClearIcon(isEnabled() && s.length() > 0);
			}
		});
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Drawable end = getCompoundDrawables()[2];
				if (end != null && event.getAction() == MotionEvent.ACTION_UP
						&& event.getX() > getWidth() - getPaddingRight() - end.getBounds().width()) {
					setText("");
					return true;
				}
				return false;
			}
		});
	}

	private void showClearIcon(boolean show) {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], show ? clearIcon : null, d[3]);
	}

	/** Whether the field holds only blanks. */
	public boolean checkEmpty() {
		return getText() == null || getText().toString().trim().length() == 0;
	}

	public void setError(int messageRes) {
		requestFocus();
		setError(getResources().getString(messageRes));
	}

	/** Shows the value as plain, uneditable text. */
	public void makeItTextView() {
		setEnabled(false);
		setFocusable(false);
		setBackgroundDrawable(null);
		showClearIcon(false);
	}

	public void setSelectionToEnd() {
		setSelection(getText() == null ? 0 : getText().length());
	}
}
