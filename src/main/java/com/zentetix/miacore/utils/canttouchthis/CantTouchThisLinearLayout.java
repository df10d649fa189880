/*
 * A LinearLayout that consumes the touches reaching its own onTouchEvent and reports each
 * ACTION_UP to a listener. The exception is touches where a horizontal and a vertical padding band
 * overlap, which go to normal LinearLayout handling.
 */
package com.zentetix.miacore.utils.canttouchthis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CantTouchThisLinearLayout extends LinearLayout {

    private CantTouchThisListener cantTouchThisListener;

    public CantTouchThisLinearLayout(Context context) {
        super(context);
    }

    public CantTouchThisLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept; with null, touches are still consumed but nothing is notified.
     */
    public void setOnTouchThisListener(CantTouchThisListener cantTouchThisListener) {
        this.cantTouchThisListener = cantTouchThisListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch is in a side band when x lies in the left or right padding, and in a top/bottom
        // band when y lies in the top or bottom padding. Zero padding on both ends of an axis
        // turns that band off.
        boolean touchSides = event.getX() < getPaddingLeft() || event.getX() > getMeasuredWidth() - getPaddingRight();
        boolean touchTopBottom = event.getY() < getPaddingTop() || event.getY() > getMeasuredHeight() - getPaddingBottom();

        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            touchSides = false;
        }

        if (getPaddingTop() == 0 && getPaddingBottom() == 0) {
            touchTopBottom = false;
        }

        // Only a touch in both bands reaches super. For a 300 x 200 layout with 20 px padding on
        // every side, (10, 5) goes to super while (150, 5) is consumed. With no padding at all,
        // every touch is consumed.
        if (!(touchSides && touchTopBottom)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (cantTouchThisListener != null) {
                    cantTouchThisListener.onTouchThis();
                }
            }
            // Returning true for ACTION_DOWN keeps the rest of the gesture coming here, which is
            // how the ACTION_UP that fires the listener arrives.
            return true;
        } else {
            return super.onTouchEvent(event);
        }

    }
}
