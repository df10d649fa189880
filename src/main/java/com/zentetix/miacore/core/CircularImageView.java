/*
 * Draws its image cropped to the largest circle that fits the view, with an optional ring, and can
 * load a remote picture through Glide. The three constructors share init. The border setters
 * change the shared paint and then redraw. onDraw rebuilds the clip from the current size on every
 * frame.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * An image view drawn inside a circle, with an optional border ring; loadImage fetches a remote
 * picture with Glide.
 */
public class CircularImageView extends AppCompatImageView {

	private final Path clip = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth = 0;

	public CircularImageView(Context context) {
		super(context);
		init();
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void loadImage(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		Glide.with(getContext()).load(url).into(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The smaller half-side makes the circle fit: a 200x100 view gives centre (100, 50) and
		// radius 50.
		float radius = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		// The ring is drawn after restore, outside the clip. Its path sits half a stroke inside
		// the edge, so the stroke ends at the circle: width 4 gives radius 48, covering 46 to 50.
		if (borderWidth > 0) {
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
