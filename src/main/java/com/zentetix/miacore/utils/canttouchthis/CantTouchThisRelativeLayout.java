/*
 * The same touch filtering as the LinearLayout variant, on a RelativeLayout. It adds an insets
 * listener, installed at construction, that sets the bottom padding to the system bar bottom
 * inset. That padding feeds the touch test, so once insets arrive, the bottom band becomes as tall
 * as the bottom bar.
 */
package com.zentetix.miacore.utils.canttouchthis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class CantTouchThisRelativeLayout extends RelativeLayout {

    private CantTouchThisListener cantTouchThisListener;

    public CantTouchThisRelativeLayout(Context context) {
        super(context);
        setupWindowInsets();
    }

    public CantTouchThisRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWindowInsets();
    }

    /**
     * Registered from both constructors; a listener set later on this view by other code replaces
     * it. Only the bottom padding is overwritten, so a 48 px bottom bar gives a bottom padding of
     * 48 regardless of the layout value.
     */
    private void setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply bottom padding only
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    insets.bottom
            );
            // Returned unconsumed so child views still get the insets.
            return windowInsets;
        });
    }

    public void setOnTouchThisListener(CantTouchThisListener cantTouchThisListener) {
        this.cantTouchThisListener = cantTouchThisListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With a 48 px bottom inset and, say, 16 px left padding, a touch at x = 8 inside the last
        // 48 px is in both bands and goes to super. Anything else reaching here is consumed, and
        // ACTION_UP also calls the listener.
        boolean touchSides = event.getX() < getPaddingLeft() || event.getX() > getMeasuredWidth() - getPaddingRight();
        boolean touchTopBottom = event.getY() < getPaddingTop() || event.getY() > getMeasuredHeight() - getPaddingBottom();

        if (getPaddingLeft() == 0 && getPaddingRight() == 0) {
            touchSides = false;
        }

        // If the inset is 0 and the layout sets no top padding, the vertical band is off and every
        // touch is consumed.
        if (getPaddingTop() == 0 && getPaddingBottom() == 0) {
            touchTopBottom = false;
        }

        if (!(touchSides && touchTopBottom)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (cantTouchThisListener != null) {
                    cantTouchThisListener.onTouchThis();
                }
            }
            // True on ACTION_DOWN keeps the gesture on this view so its ACTION_UP can reach the
            // listener.
            return true;
        } else {
            return super.onTouchEvent(event);
        }

    }
}
