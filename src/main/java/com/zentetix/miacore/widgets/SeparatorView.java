package com.zentetix.miacore.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin line between cells; styles colour it through its background.
 */
public class SeparatorView extends View {

	public SeparatorView(Context context) {
		super(context);
	}

	public SeparatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
