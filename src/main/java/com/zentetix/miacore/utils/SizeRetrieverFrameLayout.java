/*
 * Reports the layout's size to a single listener. onSizeChanged forwards every size change.
 * Setting a listener on a layout that is already laid out reports the current size at once, so a
 * listener set late still learns the size.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that tells its listener its size each time the size changes (the first layout
 * included).
 */
public class SizeRetrieverFrameLayout extends FrameLayout {

    public interface OnSizeRetrievedListener {
        void onSizeRetrieved(int width, int height);
    }

    private OnSizeRetrievedListener onSizeRetrievedListener;

    public SizeRetrieverFrameLayout(Context context) {
        super(context);
    }

    public SizeRetrieverFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeRetrievedListener(OnSizeRetrievedListener listener) {
        this.onSizeRetrievedListener = listener;
        // A layout not yet measured has width or height 0, so nothing is reported here;
        // onSizeChanged reports the size after layout.
        if (listener != null && getWidth() > 0 && getHeight() > 0) listener.onSizeRetrieved(getWidth(), getHeight());
    }

    public void removeOnSizeRetrievedListener() {
        this.onSizeRetrievedListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeRetrievedListener != null) onSizeRetrievedListener.onSizeRetrieved(w, h);
    }
}
