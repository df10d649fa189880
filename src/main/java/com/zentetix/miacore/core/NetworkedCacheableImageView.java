package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image view that loads its picture from a URL (the video preview of the gallery pages).
 */
public class NetworkedCacheableImageView extends LazyImageView {

    public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
