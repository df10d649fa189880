/*
 * Draws a filled bar under the tab at the stored index, in the navbar icons colour read once at
 * construction, with a fallback when that setting is not a colour. setTabs supplies the row of tab
 * views whose bounds the bar follows, and setTabByIndex moves the bar and redraws.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The bar under the selected tab of a DynamicTabView, in app_navbar_icons_color.
 */
public class TabIndicatorView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewGroup tabs;
	private int index;

	public TabIndicatorView(Context context) {
		super(context);
		paint.setColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"), 0xFF333333));
	}

	void setTabs(ViewGroup tabs) {
		this.tabs = tabs;
	}

	public void setTabByIndex(int index) {
		this.index = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before setTabs is called or when the index is out of range, e.g. index
		// 3 with three tabs.
		if (tabs == null || index < 0 || index >= tabs.getChildCount()) {
			return;
		}
		View tab = tabs.getChildAt(index);
		// Shifts the tab's bounds by the row's left position and subtracts the parent's horizontal
		// scroll, so the bar moves with a scrolled tab strip.
		int offset = tabs.getLeft() - (tabs.getParent() instanceof View ? ((View) tabs.getParent()).getScrollX() : 0);
		canvas.drawRect(offset + tab.getLeft(), 0, offset + tab.getRight(), getHeight(), paint);
	}
}
