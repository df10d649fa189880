/*
 * Draws one dot per page of the attached ViewPager and fills the dot of the current page.
 * setViewPager registers this view as the pager's page-change listener; onPageSelected then stores
 * the page and redraws. Three paints share the drawing: an optional fill for every dot, its
 * outline, and the current-page fill. Colour setters only redraw; the radius setter also
 * re-measures, because the size depends on it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page, the current one filled. Colours, radius and
 * stroke are set by the screens from their settings.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	/**
	 * Transparent by default, so onDraw skips the per-dot fill until setPageColor gives a visible
	 * colour.
	 */
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private ViewPager viewPager;
	/**
	 * Index of the filled dot, set from the pager and from onPageSelected.
	 */
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Default radius of 3 dp.
		radius = 3 * density;
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(Color.TRANSPARENT);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStrokeWidth(density);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager pager) {
		// Unhooks the previous pager so it no longer moves the dot.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(this);
			// Starts from the pager's current page, not from 0.
			currentPage = pager.getCurrentItem();
		}
		// The page count may differ, which changes the measured width.
		requestLayout();
		invalidate();
	}

	public void setPageColor(int color) {
		pagePaint.setColor(color);
		invalidate();
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float width) {
		strokePaint.setStrokeWidth(width);
		invalidate();
	}

	public void setRadius(float radius) {
		this.radius = radius;
		requestLayout();
		invalidate();
	}

	private int getCount() {
		// No pager or no adapter counts as zero pages, so nothing is drawn.
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		float stroke = strokePaint.getStrokeWidth();
		// Each dot is 2r wide with a gap of r between dots, plus the stroke on both sides and one
		// pixel. With 3 pages, r = 6, stroke 2 and no padding this is 36 + 12 + 4 + 1 = 53.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 2 * stroke + 1);
		// One dot high plus the stroke and one pixel: 12 + 4 + 1 = 17 for the same numbers.
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2 * stroke + 1);
		// resolveSize lets an exact or at-most size from the parent override these wishes.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Centre to centre is the diameter 2r plus the gap r.
		float spacing = 3 * radius;
		float total = count * 2 * radius + (count - 1) * radius;
		// The first dot's centre, with the row centred in the padded width. For width 100, r = 6
		// and 3 dots, total = 48, so left = 26 + 6 = 32 and the centres are 32, 50 and 68.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f + radius;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * spacing;
			if (pagePaint.getAlpha() > 0) {
				canvas.drawCircle(cx, cy, radius, pagePaint);
			}
			// A zero stroke width would draw a hairline, so outlines are skipped then.
			if (strokePaint.getStrokeWidth() > 0) {
				canvas.drawCircle(cx, cy, radius, strokePaint);
			}
		}
		// Drawn last so the current page's fill covers that dot's outline.
		canvas.drawCircle(left + currentPage * spacing, cy, radius, fillPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
