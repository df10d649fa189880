/*
 * An image view that spins its drawable about its own centre at a constant speed, one full turn
 * per second. It starts spinning when attached to a window and stops when detached.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A spinner: its image turns while the view is attached.
 */
public class ProgressView extends AppCompatImageView {

    public ProgressView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pivots of 0.5 relative to the view itself put the turning point at the view's centre.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing before detach keeps the endless animation from running on a view that has left
        // the window.
        clearAnimation();
        super.onDetachedFromWindow();
    }
}
