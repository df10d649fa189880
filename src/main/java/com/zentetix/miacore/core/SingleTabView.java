/*
 * A centred, single-line, clickable text tab holding a fixed name, whose weight follows the
 * selected state so that selection shows as bold.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One tab of a DynamicTabView: its name, bold while selected.
 */
public class SingleTabView extends AppCompatTextView {

	private final String tabName;

	public SingleTabView(Context context, String tabName) {
		super(context);
		this.tabName = tabName;
		setText(tabName);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// 10dp converted to pixels and rounded; e.g. density 2.0 gives 20px on each side.
		int pad = Math.round(10 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setClickable(true);
	}

	public String getTabName() {
		return tabName;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Restyles on every change, so deselecting returns the text to normal weight.
		setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
	}
}
