/*
 * A one-line text view that, after each measure, lowers its text size 1 px at a time until the
 * text fits the inner width or the size reaches 8 sp.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text view whose text shrinks to fit its width.
 */
public class AutofitTextView extends AppCompatTextView {

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        CharSequence text = getText();
        if (width <= 0 || text == null || text.length() == 0) return;
        float size = getTextSize();
        float start = size;
        float min = 8 * getResources().getDisplayMetrics().scaledDensity;
        // Trial sizes go on the paint only; e.g. 48 px text too wide for 300 px steps down through
        // 47, 46 and on until measureText fits.
        while (size > min && getPaint().measureText(text.toString()) > width) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        // The paint is reset first so setTextSize sees a real change and applies the found size to
        // the view, and the next measure then finds the text already fitting.
        if (size != start) {
            getPaint().setTextSize(start);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
