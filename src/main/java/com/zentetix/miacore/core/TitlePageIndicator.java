/*
 * Draws up to three page titles of a ViewPager, the current one centred and its neighbours a third
 * of the width to each side, above a footer line with an optional triangle or underline mark.
 * setViewPager registers this view as the pager's page-change listener, and onPageSelected updates
 * currentPage and redraws. Every page event is also forwarded to the listener set with
 * setOnPageChangeListener. The colour and size setters only store the value and redraw.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The titles of a ViewPager's pages over a footer line: the current page's title in the middle
 * (selected colour, bold), its neighbours at the sides, and a triangle or underline marking the
 * current one. It follows the pager and passes page events on to its own listener.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

	public enum IndicatorStyle {
		None, Triangle, Underline
	}

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private int textColor = Color.GRAY;
	private int selectedColor = Color.BLACK;
	private IndicatorStyle indicatorStyle = IndicatorStyle.None;
	private float indicatorHeight;
	private float footerLineHeight;

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Text size is 15 sp and follows the user's font scale, while the indicator and footer
		// heights are in dp.
		textPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		footerPaint.setStyle(Paint.Style.FILL);
		footerPaint.setColor(Color.BLACK);
		indicatorHeight = 4 * density;
		footerLineHeight = 2 * density;
	}

	public void setViewPager(ViewPager pager) {
		setViewPager(pager, pager == null ? 0 : pager.getCurrentItem());
	}

	public void setViewPager(ViewPager pager, int initialPosition) {
		// Detaches from the previous pager first so that it no longer drives this view.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(this);
			// The pager is moved to initialPosition, and the overload without a position passes
			// the pager's current item so that nothing moves.
			pager.setCurrentItem(initialPosition);
		}
		// currentPage is set even when pager is null, and onDraw then draws nothing.
		currentPage = initialPosition;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		listener = l;
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}

	public void setSelectedColor(int color) {
		selectedColor = color;
		invalidate();
	}

	public void setFooterColor(int color) {
		footerPaint.setColor(color);
		invalidate();
	}

	public void setFooterIndicatorStyle(IndicatorStyle style) {
		indicatorStyle = style;
		invalidate();
	}

	public void setFooterIndicatorHeight(float height) {
		indicatorHeight = height;
		invalidate();
	}

	public void setFooterLineHeight(float height) {
		footerLineHeight = height;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is 2.5 text sizes plus the indicator and footer heights plus padding. Example: at
		// scaled density 2 the text is 30 px, the indicator 8 and the footer 4, giving 75+8+4=87
		// plus padding. Width takes whatever the parent offers.
		int height = (int) (textPaint.getTextSize() * 2.5f + indicatorHeight + footerLineHeight) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private CharSequence title(int page) {
		// Expects an adapter to be set; onDraw checks this before calling. A null title becomes
		// empty text.
		CharSequence title = viewPager.getAdapter().getPageTitle(page);
		return title == null ? "" : title;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float width = getWidth();
		float bottom = getHeight() - getPaddingBottom();
		// The baseline sits 0.6 text sizes above the indicator area.
		float baseline = bottom - footerLineHeight - indicatorHeight - textPaint.getTextSize() * 0.6f;
		// Only the previous, current and next titles are drawn, and pages out of range are
		// skipped, so the first page has no left title.
		for (int offset = -1; offset <= 1; offset++) {
			int page = currentPage + offset;
			if (page < 0 || page >= count) {
				continue;
			}
			textPaint.setColor(offset == 0 ? selectedColor : textColor);
			textPaint.setFakeBoldText(offset == 0);
			// Text is centre-aligned, so the titles are centred at width/6, width/2 and 5*width/6.
			// Example: width 600 gives 100, 300 and 500.
			canvas.drawText(title(page).toString(), width / 2f + offset * width / 3f, baseline, textPaint);
		}
		// The footer line spans the full width at the bottom, just above the bottom padding.
		canvas.drawRect(0, bottom - footerLineHeight, width, bottom, footerPaint);
		float top = bottom - footerLineHeight - indicatorHeight;
		if (indicatorStyle == IndicatorStyle.Triangle) {
			path.reset();
			// The triangle's base is twice the indicator height wide and centred on the footer
			// line, with its tip pointing up to top.
			path.moveTo(width / 2f - indicatorHeight, bottom - footerLineHeight);
			path.lineTo(width / 2f + indicatorHeight, bottom - footerLineHeight);
			path.lineTo(width / 2f, top);
			path.close();
			canvas.drawPath(path, footerPaint);
		} else if (indicatorStyle == IndicatorStyle.Underline) {
			// The underline covers the middle third, under the centred title.
			canvas.drawRect(width / 3f, top, width * 2f / 3f, bottom - footerLineHeight, footerPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only this event changes the drawn page. Scroll offsets are not used, so the titles jump
		// rather than slide.
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
