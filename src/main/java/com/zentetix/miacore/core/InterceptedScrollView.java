package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view a detail layout may end with; PayPalPaymentActivity puts the buy bar on its
 * last child instead of on the root.
 */
public class InterceptedScrollView extends ScrollView {

	public InterceptedScrollView(Context context) {
		super(context);
	}

	public InterceptedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
