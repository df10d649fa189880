/*
 * Swipe-to-refresh layout whose pull gesture can be controlled by an outside callback instead of
 * by the child view's own scroll position. When a callback is set, canChildScrollUp returns its
 * answer. With none set, the stock SwipeRefreshLayout check applies.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnCustomSwipeRefreshLayout onCustomSwipeRefreshLayout;
    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    /**
     * True means the content can still scroll up, which stops a downward pull from starting a
     * refresh.
     */
    public boolean canChildScrollUp() {
        return onCustomSwipeRefreshLayout != null ? onCustomSwipeRefreshLayout.canScroll() : super.canChildScrollUp();
    }

    public OnCustomSwipeRefreshLayout getOnCustomSwipeRefreshLayout() {
        return onCustomSwipeRefreshLayout;
    }

    public void setOnCustomSwipeRefreshLayout(OnCustomSwipeRefreshLayout onCustomSwipeRefreshLayout) {
        this.onCustomSwipeRefreshLayout = onCustomSwipeRefreshLayout;
    }

    public interface OnCustomSwipeRefreshLayout{
        boolean canScroll();
    }
}
