package com.zentetix.miacore.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches a list's touches and tells whether the last one was a horizontal swipe; the touch
 * still goes on to the list.
 */
public class SwipeDetector implements View.OnTouchListener {
    private static final int MIN_DISTANCE_DP = 100;
    private float downX;
    private float downY;
    private boolean swipe = false;

    public boolean swipeDetected() {
        return swipe;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swipe = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                if (dx > MIN_DISTANCE_DP * v.getResources().getDisplayMetrics().density && dx > dy) {
                    swipe = true;
                }
                break;
        }
        return false;
    }
}
