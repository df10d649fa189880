/*
 * Extends ViewPager with a flag, on by default. When the flag is false, the pager neither handles
 * nor intercepts touches, so pages change only when code sets them.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (pages then change only from code).
 */
public class MIAPager extends ViewPager {

    private boolean pagingEnabled = true;

    public MIAPager(Context context) {
        super(context);
    }

    public MIAPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits: with paging off, the superclass never sees the event, so no drag
        // starts, and returning false tells the parent that the touch was not consumed.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
