// Stands in for the PhotoView library's zoomable image view (uk.co.senab.photoview.PhotoView,
// not on Maven Central), which the gallery imports from this package: a plain ImageView that
// scales about a focal point, with only the members the gallery calls.
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private boolean zoomable = true;
    private boolean allowParentInterceptOnEdge = true;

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

    public void setAllowParentInterceptOnEdge(boolean allow) {
        this.allowParentInterceptOnEdge = allow;
    }
}
