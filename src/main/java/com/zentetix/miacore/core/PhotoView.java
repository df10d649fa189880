package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app's own zoomable image view: the picture of each image gallery page (MIAImageGallery,
 * mia_image_gallery_item.xml), scaled about a focal point when zoomable.
 */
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
