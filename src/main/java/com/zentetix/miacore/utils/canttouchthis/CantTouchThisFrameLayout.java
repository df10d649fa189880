/*
 * Consumes taps on the layout and reports each finished tap to an optional listener. Only a touch
 * where a side padding band meets a top or bottom padding band reaches FrameLayout's own handling.
 */
package com.zentetix.miacore.utils.canttouchthis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that swallows touches outside its padding bands, as CantTouchThisLinearLayout does.
 */
public class CantTouchThisFrameLayout extends FrameLayout {

    /**
     * May stay null, in which case consumed taps are swallowed silently.
     */
    private CantTouchThisListener cantTouchThisListener;

    public CantTouchThisFrameLayout(Context context) {
        super(context);
    }

    public CantTouchThisFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchThisListener(CantTouchThisListener cantTouchThisListener) {
        this.cantTouchThisListener = cantTouchThisListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean touchSides = event.getX() < getPaddingLeft() || event.getX() > getMeasuredWidth() - getPaddingRight();
        boolean touchTopBottom = event.getY() < getPaddingTop() || event.getY() > getMeasuredHeight() - getPaddingBottom();

        // With no horizontal padding there is no side band, so no touch can pass on and every
        // touch is consumed.
        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            touchSides = false;
        }

        if (getPaddingTop() == 0 && getPaddingBottom() == 0) {
            touchTopBottom = false;
        }

        // With padding 20 and width 200, x=10, y=10 passes on, while x=100, y=10 is consumed.
        if (!(touchSides && touchTopBottom)) {
            // Reports only on release, so one tap notifies once even though its down and move
            // events are consumed too.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (cantTouchThisListener != null) {
                    cantTouchThisListener.onTouchThis();
                }
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }

    }
}
