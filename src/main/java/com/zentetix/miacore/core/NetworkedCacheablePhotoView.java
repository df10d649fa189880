package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full-size picture of a photo gallery page, loaded from its URL.
 */
public class NetworkedCacheablePhotoView extends LazyImageView {

    public NetworkedCacheablePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
