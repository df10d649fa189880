/*
 * Draws its image as a circle inside a border ring instead of the usual rectangle. On every onDraw
 * it pulls a bitmap out of the current drawable, unwrapping several Glide and layered drawable
 * types. It copies that bitmap, and getCroppedBitmap scales it to the view width and masks it to a
 * circle. onDraw then paints the result, a border circle and a shader-filled inner circle.
 * onMeasure stores viewWidth and viewHeight as the measured size minus the border on each side,
 * and the circle geometry in onDraw depends on viewWidth, so drawing relies on an earlier measure
 * pass.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;

public final class RoundedImageView extends LazyImageView {

    private Paint paint;
    private Paint paintBorder;
    private BitmapShader shader;
    private Bitmap image;
    /**
     * Width in pixels of the ring on each side of the image. onMeasure subtracts it twice from the
     * measured size.
     */
    private int borderWidth = 4;
    private int viewWidth;
    private int viewHeight;

    public RoundedImageView(Context context) {
        super(context);
        setup();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        setBorderColor(Color.LTGRAY);

    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // Only redraws. viewWidth keeps the old subtraction until the next measure pass, so the
        // circle sizes change only after a relayout.
        this.invalidate();
    }

    public void setBorderColor(int borderColor) {
        // Skips the colour when no border paint exists yet, but still requests a redraw.
        if (paintBorder != null) {
            paintBorder.setColor(borderColor);
        }
        this.invalidate();
    }

    private void loadBitmap() {

        // Reset first so that a failed extraction leaves image null and onDraw draws nothing. A
        // null drawable reaches the final cast, and its getBitmap call throws an exception that is
        // caught below.
        image = null;
        Drawable mDrawable = getDrawable();
        try {
            if(mDrawable instanceof  GlideBitmapDrawable){
                image = ((GlideBitmapDrawable) mDrawable).getBitmap();
                return;
            }else if(mDrawable instanceof  SquaringDrawable){
                // Expects the squaring wrapper's current drawable to be a Glide bitmap drawable.
                // Any other type throws a ClassCastException, which is caught below.
                image = ((GlideBitmapDrawable) ((SquaringDrawable) mDrawable).getCurrent()).getBitmap();
                return;
            }
            else if (mDrawable instanceof TransitionDrawable) {
                // Only the first layer of a transition is used.
                image =  ((BitmapDrawable) ((LayerDrawable) mDrawable).getDrawable(0)).getBitmap();
            } else {
                image = ((BitmapDrawable) mDrawable).getBitmap();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The bitmap is rebuilt on every draw, so a new drawable appears on the next invalidate.
        // super.onDraw is not called, so the plain rectangular image is never painted.
        loadBitmap();
        if (image != null) {

            if(this.getWidth() == 0 || this.getHeight() == 0){
                return;
            }

            // Copied as a mutable ARGB_8888 bitmap so that scaling and masking never touch the
            // drawable's own bitmap.
            Bitmap bitmap = image.copy(Bitmap.Config.ARGB_8888 , true);
            Bitmap c_bitmap = getCroppedBitmap(bitmap, this.getWidth());

            if (c_bitmap != null) {

                // The masked bitmap is drawn at the origin first, and both circles below are
                // painted over it.
                canvas.drawBitmap(c_bitmap, 0, 0, null);

                shader = new BitmapShader(c_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);

                //Circle border
                canvas.drawCircle(viewWidth / 2 + borderWidth,
                        viewWidth / 2 + borderWidth,
                        viewWidth / 2 + borderWidth,
                        paintBorder);

                // Worked numbers: width 100 and border 4 give viewWidth 92, so both circles are
                // centred at 50. The ring has radius 50 and the shader circle radius 46, which
                // leaves a 4-pixel border.
                canvas.drawCircle(viewWidth / 2 + borderWidth,
                        viewWidth / 2 + borderWidth,
                        viewWidth / 2,
                        paint);
            }
        }
    }

    /**
     * The radius argument is used as a side length: the bitmap is scaled to radius by radius,
     * ignoring its aspect ratio. onDraw passes the view width here.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
        if (bitmap.getWidth() != radius || bitmap.getHeight() != radius)
            bitmap = Bitmap.createScaledBitmap(bitmap, radius, radius, false);

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Paint paintLocal = new Paint();
        paintLocal.setAntiAlias(true);
        paintLocal.setFilterBitmap(true);
        paintLocal.setDither(true);

        // Starts fully transparent so that everything outside the circle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);

        paintLocal.setColor(ColorParser.parseColor("e7e7e7"));

        // Only the circle's coverage matters, because with SRC_IN the bitmap is kept only where
        // this circle is opaque and the fill colour never shows. For a side of 100 the mask circle
        // is centred at 50.7 with radius 50.1.
        canvas.drawCircle(bitmap.getWidth() / 2 + 0.7f,
                bitmap.getHeight() / 2 + 0.7f,
                bitmap.getWidth() / 2 + 0.1f, paintLocal);

        paintLocal.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paintLocal);
        return output;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

        // Inner diameter used by onDraw. Example: width 100 with border 4 gives 92.
        viewWidth = width - (borderWidth * 2);
        viewHeight = height - (borderWidth * 2);

        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Without an exact spec this reuses the last outer width (viewWidth plus the border on
            // both sides), which is just the border before the first exact pass.
            result = viewWidth + (borderWidth * 2);
        }
        return result;
    }

    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // As in measureWidth, reuses the previous inner height plus the border. Only the
            // height spec's mode decides which branch runs.
            result = viewHeight + (borderWidth * 2);
        }
        return result;
    }



}
