/*
 * Draws a ShapeDrawable's shape twice: first filled with a vertical linear gradient, then outlined
 * by a separate stroke paint. The gradient shader is rebuilt whenever the bounds change, because
 * its end point depends on the height.
 */
package com.zentetix.miacore.core;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with a vertical gradient (startColor at the top, endColor at the bottom) and
 * outlined with strokeColor, strokeWidth pixels wide.
 */
public class CustomShapeDrawable extends ShapeDrawable {

    private final int startColor;
    private final int endColor;
    /**
     * Kept apart from the fill paint returned by getPaint, so the gradient shader never tints the
     * outline.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomShapeDrawable(Shape shape, int startColor, int endColor, int strokeColor, int strokeWidth) {
        super(shape);
        this.startColor = startColor;
        this.endColor = endColor;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        // A Paint stroke is centred on the shape's edge, so half of its width lies outside the
        // shape's outline.
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // ShapeDrawable draws with the canvas moved to the bounds' top-left corner, so the
        // gradient runs from y = 0 to the height. CLAMP holds the end colours beyond that range.
        getPaint().setShader(new LinearGradient(0, 0, 0, bounds.height(), startColor, endColor, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        shape.draw(canvas, paint);
        // The stroke is drawn after the fill, so it stays visible on top of the gradient.
        shape.draw(canvas, strokePaint);
    }
}
