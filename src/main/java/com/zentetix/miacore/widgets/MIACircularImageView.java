/*
 * Draws the image clipped to a circle centred in the view, with an optional shadow around it. The
 * circle is shrunk by the shadow radius so the shadow drawn behind it stays inside the view's
 * bounds.
 */
package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view drawn inside a circle, with an optional soft shadow around it.
 */
public class MIACircularImageView extends AppCompatImageView {

	private final Path clip = new Path();
	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float shadowRadius;
	private int shadowColor = Color.argb(80, 0, 0, 0);

	public MIACircularImageView(Context context) {
		this(context, null);
	}

	public MIACircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
		// The shadow layer drawn on a circle needs software rendering, because hardware
		// acceleration on older API levels draws shadow layers only for text.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setShadowRadius(float radius) {
		shadowRadius = radius;
		invalidate();
	}

	public void setShadowColor(int color) {
		shadowColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// For example, a 100x80 view with shadow radius 4 gives centre (50,40) and radius 40-4=36.
		// A radius of 0 or less draws nothing, not even the image.
		float radius = Math.min(cx, cy) - shadowRadius;
		if (radius <= 0) {
			return;
		}
		if (shadowRadius > 0) {
			// A white disc under the image casts the shadow, and the image then covers it where it
			// is opaque.
			shadowPaint.setColor(Color.WHITE);
			shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
			canvas.drawCircle(cx, cy, radius, shadowPaint);
		}
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
