package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose background image is cropped to the layout instead of stretched: an image
 * background (a drawable with its own size) is scaled to cover the layout, centred, and clipped to
 * its bounds; it no longer sets the layout's minimum size. Colours and shapes stay plain
 * backgrounds.
 */
public class MIACroppableLinearLayout extends LinearLayout {

    private Drawable croppedBackground;

    public MIACroppableLinearLayout(Context context) {
        super(context);
    }

    public MIACroppableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (background != null && background.getIntrinsicWidth() > 0 && background.getIntrinsicHeight() > 0) {
            croppedBackground = background;
            super.setBackgroundDrawable(null);
        } else {
            croppedBackground = null;
            super.setBackgroundDrawable(background);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (croppedBackground != null && getWidth() > 0 && getHeight() > 0) {
            int w = getWidth(), h = getHeight();
            int iw = croppedBackground.getIntrinsicWidth(), ih = croppedBackground.getIntrinsicHeight();
            float scale = Math.max(w / (float) iw, h / (float) ih);
            int dw = Math.round(iw * scale), dh = Math.round(ih * scale);
            int left = (w - dw) / 2, top = (h - dh) / 2;
            canvas.save();
            canvas.clipRect(0, 0, w, h);
            croppedBackground.setBounds(left, top, left + dw, top + dh);
            croppedBackground.draw(canvas);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }
}
