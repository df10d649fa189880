package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Marker bitmaps coloured from a pin shape.
 */
public class BitmapUtil {

    /**
     * A new bitmap of the source's shape (its alpha) filled with the colours, top to bottom; the
     * source is not changed.
     */
    public static Bitmap colorifyBitmap(Bitmap source, int[] colors) {
        if (source == null || colors == null || colors.length == 0) {
            return source;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (colors.length == 1) {
            paint.setColor(colors[0]);
        } else {
            paint.setShader(new LinearGradient(0, 0, 0, source.getHeight(), colors, null, Shader.TileMode.CLAMP));
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0, 0, source.getWidth(), source.getHeight(), paint);
        return result;
    }
}
