/*
 * Draws a centered row of dots, one per adapter page, with the selected page darker. It must be
 * registered as the pager's page change listener to follow the selection. setAdapter resets the
 * selection to the first page and redraws.
 */
package com.zentetix.miacore.social;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Dots under the share panel's pager, one per page, the current one filled.
 */
public class ShareViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PagerAdapter adapter;
    private int current;

    public ShareViewPagerIndicator(Context context) {
        super(context);
    }

    public ShareViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        current = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = adapter != null ? adapter.getCount() : 0;
        // A single page or no pages draws no dots.
        if (count < 2) return;
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float gap = 12 * density;
        // Centers the dots: at width 300px and density 2 the gap is 24, so three dots start at
        // (300-48)/2 = 126 and land at 126, 150 and 174.
        float start = (getWidth() - (count - 1) * gap) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(start + i * gap, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
