/*
 * EditText that lifts its shadow while focused: it rests at 2 dp elevation and translationZ, and
 * on focus changes animates translationZ between 2 dp and 8 dp over 200 ms. Each real focus change
 * posts one runnable to the main looper, which cancels both animators and starts the one matching
 * the latest focus state, so quick toggles end at the current state. The view registers itself as
 * its own focus listener, so a listener set later replaces this behaviour.
 */
package com.zentetix.miacore.core;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class ElevationEditText extends AppCompatEditText implements View.OnFocusChangeListener {
    /**
     * Last focus state seen, used to ignore repeated callbacks and read by the runnable.
     */
    private boolean hasFocus = false;
    private ObjectAnimator elevationUp;
    private ObjectAnimator elevationDown;
    private Handler handler;
    private Runnable runnable;

    public ElevationEditText(Context context) {
        super(context);
        init();
    }

    public ElevationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElevationEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Scaling by density turns dp into pixels: at density 2.0 the resting height is 4 px and
        // the raised one 16 px.
        setTranslationZ(2 * getContext().getResources().getDisplayMetrics().density);
        setElevation(2 * getContext().getResources().getDisplayMetrics().density);

        elevationUp = ObjectAnimator.ofFloat(this, "translationZ", 2 * getContext().getResources().getDisplayMetrics().density, 8 * getContext().getResources().getDisplayMetrics().density);
        elevationUp.setDuration(200);

        elevationDown = ObjectAnimator.ofFloat(this, "translationZ", 8 * getContext().getResources().getDisplayMetrics().density, 2 * getContext().getResources().getDisplayMetrics().density);
        elevationDown.setDuration(200);

        handler = new Handler(Looper.getMainLooper());

        // Reads hasFocus when it runs, not when it was posted, so it always follows the newest
        // state.
        runnable = new Runnable() {
            @Override
            public void run() {
                elevationUp.cancel();
                elevationDown.cancel();
                if (hasFocus) {
                    elevationUp.start();
                } else {
                    elevationDown.start();
                }
            }
        };
        setTag("textField");
        setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A repeated report of the same state posts nothing.
        if (hasFocus == this.hasFocus) {
            return;
        }
        this.hasFocus = hasFocus;
        handler.post(runnable);
    }
}
