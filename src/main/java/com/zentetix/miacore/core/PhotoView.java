package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app's own zoomable image view: the picture of each image gallery page (MIAImageGallery,
 * mia_image_gallery_item.xml), scaled about a focal point when zoomable: a pinch scales it (1 to 3) about the
 * fingers, a double tap toggles between 1 and 2 about the tap, a single tap performs the click.
 */
public class PhotoView extends AppCompatImageView {

    private boolean zoomable = true;
    private boolean allowParentInterceptOnEdge = true;

    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The pager keeps its swipe otherwise; only a pinch holds it off.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomTo(Math.max(1f, Math.min(getScaleX() * detector.getScaleFactor(), 3f)), detector.getFocusX() / getWidth(), detector.getFocusY() / getHeight());
            return true;
        }
    });

    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomTo(getScaleX() > 1f ? 1f : 2f, e.getX() / getWidth(), e.getY() / getHeight());
            return true;
        }
    });

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    /** Scales the picture to {@code scale} about the focal point given as fractions of the view. */
    public void zoomTo(float scale, float focalX, float focalY) {
        if (!zoomable) {
            return;
        }
        setPivotX(focalX * getWidth());
        setPivotY(focalY * getHeight());
        setScaleX(scale);
        setScaleY(scale);
    }

    /** Not zoomable: the plain view's touch. Zoomable: the gestures above only, so a tap clicks once. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        this.allowParentInterceptOnEdge = allow;
    }
}
