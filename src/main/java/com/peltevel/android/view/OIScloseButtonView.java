/*
 * Builds a close button that draws itself. An inline Drawable paints the disc and the cross at
 * whatever bounds the ImageView gives it, and it reports a fixed size in pixels, so the layout
 * params here and in placeTo agree on that size.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Round close button (a white cross on a dark disc, 30 dp) placed by margins in the ad holder.
 * It starts GONE; the controller shows it.
 */
public class OIScloseButtonView extends ImageView {

	public OIScloseButtonView(Context context) {
		super(context);
		// 30 dp converted to pixels and rounded: at density 2.0 this gives 60 px.
		final int size = Math.round(30 * context.getResources().getDisplayMetrics().density);
		setImageDrawable(new Drawable() {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			public void draw(Canvas canvas) {
				// The radius and both ends of the cross are computed from the bounds' width alone,
				// which assumes square bounds. For 60 px: r = 30, d = 18, the cross runs from 18
				// to 42 on each axis, and each stroke is 6 px wide.
				float s = getBounds().width(), r = s / 2f, d = s * 0.3f;
				paint.setStyle(Paint.Style.FILL);
				// An alpha of 0xcc (204 of 255) gives black that is about 80% opaque.
				paint.setColor(0xcc000000);
				canvas.drawCircle(getBounds().left + r, getBounds().top + r, r, paint);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(s / 10f);
				canvas.drawLine(getBounds().left + d, getBounds().top + d, getBounds().right - d, getBounds().bottom - d, paint);
				canvas.drawLine(getBounds().right - d, getBounds().top + d, getBounds().left + d, getBounds().bottom - d, paint);
			}

			@Override
			public int getIntrinsicWidth() {
				return size;
			}

			@Override
			public int getIntrinsicHeight() {
				return size;
			}

			@Override
			public void setAlpha(int alpha) {
				paint.setAlpha(alpha);
			}

			@Override
			public void setColorFilter(ColorFilter colorFilter) {
				paint.setColorFilter(colorFilter);
			}

			@Override
			public int getOpacity() {
				// Translucent because the disc is semi-opaque and the corners outside it are
				// empty.
				return PixelFormat.TRANSLUCENT;
			}
		});
		setLayoutParams(new RelativeLayout.LayoutParams(size, size));
		setClickable(true);
		setVisibility(View.GONE);
	}

	/**
	 * Puts the button's top left corner at x, y of the holder.
	 */
	public void placeTo(int x, int y) {
		// New params are built on each call, so any earlier margins are dropped and the size is
		// taken from the drawable again.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}
}
