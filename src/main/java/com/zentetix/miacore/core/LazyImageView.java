/*
 * An AppCompatImageView that hands an image URL or path to Glide, which loads it asynchronously
 * into the view. Each constructor fetches the bitmap cache for the view's context from
 * CacheManager into mCache. Every loadImage overload ends in the four-argument form. The
 * placeholder path and the loaded flag are static, so every instance shares them.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * ImageView that loads its image from a URL or path using Glide.
 */
public class LazyImageView extends AppCompatImageView
    {
    /**Interface for listening to image load results.*/
    public static interface OnImageLoadedListener
        {
        /**
         * Called with the loaded image.
         * @param result the loaded BitmapDrawable
         * */
        public void onImageLoaded(BitmapDrawable result);
        }

    /**
     * Static, so one value covers all instances; it changes only through setImageLoaded.
     */
    private static boolean isImageLoaded;

    /**
     * Path of the placeholder image, set by loadImage. */
    public static String placeHolderPath = "";

    private Context mContext;
    protected final BitmapLruCache mCache;

    public LazyImageView(final Context context, final AttributeSet attributes)
        {
        super(context, attributes);
        this.mContext = context;
        mCache = CacheManager.getBitmapCacheInstance(context);
        }

    public LazyImageView(final Context context, final AttributeSet attributes, final int defStyle)
        {
        super(context, attributes, defStyle);
        this.mContext = context;
        mCache = CacheManager.getBitmapCacheInstance(context);
        }

    public LazyImageView(final Context context)
        {
        super(context);
        this.mContext = context;
        mCache = CacheManager.getBitmapCacheInstance(context);
        }

    public boolean loadImage(final boolean isAutoFilled)
        {
        // Uses the view's tag as the image source, so a tag must be set first; a null tag throws
        // NullPointerException.
        return loadImage(this.getTag().toString(), false, null, isAutoFilled);
        }

    public boolean loadImage(final String imageURL, final boolean isAutoFilled)
        {
        return loadImage(imageURL, false, null, isAutoFilled);
        }

    public boolean loadImage(final String imageURL, final boolean isAutoFilled,
            final String placeHolder)
        {
        // Stored in the static field before loading, so a later call with another placeholder
        // replaces it for all views.
        LazyImageView.placeHolderPath = placeHolder;
        return loadImage(imageURL, false, null, isAutoFilled);
        }

    public boolean loadImage(final String imagePath, final boolean force, OnImageLoadedListener caller,final boolean scaleable)
    {
            // Glide queues the request and fills the view later, so the true result means the
            // request was started, not that the image has arrived.
            Glide.with(this.getContext()).load(imagePath).into(this);
        return true;
    }


    private static void Log(String msg)
        {
        Logger.onChannel(Channel.DEBUG, msg);
        }

    public static boolean isImageLoaded()
        {
        return isImageLoaded;
        }

    public static void setImageLoaded(boolean isImageLoaded)
        {
        LazyImageView.isImageLoaded = isImageLoaded;
        }
    }
