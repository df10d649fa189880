package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the dashboard, tutorial and photo galleries (see widgets.HackyViewPager).
 */
public class HackyViewPager extends com.zentetix.miacore.widgets.HackyViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
