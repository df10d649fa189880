/*
 * A pager whose setScrollingEnabled forwards to MIAPager's setPagingEnabled, so swiping between
 * share pages can be switched on or off at runtime.
 */
package com.zentetix.miacore.social;

import android.content.Context;
import android.util.AttributeSet;

import com.zentetix.miacore.core.MIAPager;

/**
 * The share panel's pager; swiping can be turned off.
 */
public class ShareViewPager extends MIAPager {

    public ShareViewPager(Context context) {
        super(context);
    }

    public ShareViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        setPagingEnabled(scrollingEnabled);
    }
}
