/*
 * Draws the image clipped to a rounded rectangle that covers the whole view, then strokes a border
 * over it. Radius and width are in pixels, and a radius of 0 skips clipping.
 */
package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view with rounded corners and an optional border (sizes in pixels).
 */
public class MIARoundedImageView extends AppCompatImageView {

	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float borderRadius;
	private float borderWidth;

	public MIARoundedImageView(Context context) {
		this(context, null);
	}

	public MIARoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The border stays transparent until setBorderColor is called, so setting only a width
		// draws nothing visible.
		borderPaint.setColor(Color.TRANSPARENT);
	}

	public void setBorderRadius(float radius) {
		borderRadius = radius;
		invalidate();
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(float width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		// Clipping only when rounded avoids a clip path for plain rectangles; save and restore
		// limit the clip to the image, so the border is not clipped by it.
		if (borderRadius > 0) {
			clip.reset();
			clip.addRoundRect(bounds, borderRadius, borderRadius, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(clip);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
		if (borderWidth > 0) {
			// A stroke is centred on its path, so the rectangle is inset by half the width to keep
			// the whole border inside the view. For example, width 4 on a 100x100 view strokes
			// (2,2)-(98,98), covering 0..100.
			float half = borderWidth / 2f;
			bounds.inset(half, half);
			canvas.drawRoundRect(bounds, borderRadius, borderRadius, borderPaint);
		}
	}
}
