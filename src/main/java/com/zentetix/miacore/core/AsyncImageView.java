/*
 * An ImageView that shows a bitmap fetched from a URL. loadImage first checks an in-memory LRU
 * cache, which all instances share through static fields. On a miss it clears the view and starts
 * a background download task. The task holds the view only weakly and puts successful downloads in
 * the same cache. On the UI thread it then sets the bitmap with FIT_XY scaling and tells an
 * optional listener. A view keeps one task at a time and cancels the previous one before starting
 * another, so a cancelled download is not delivered to onPostExecute.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.zentetix.miacore.utils.Utils;

import java.lang.ref.WeakReference;

public class AsyncImageView extends ImageView {

    private ImageUrlAsyncTask mCurrentTask;

    /**
     * Static, so every instance reads and writes one cache; each constructor reassigns it, and the
     * context, from CacheManager.
     */
    private static LruCache<String, Bitmap> mLruCache;
    private static Context mContext;

    public AsyncImageView(Context context) {
        super(context);
        mContext = context;
        mLruCache = CacheManager.getLruCacheInstance(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mLruCache = CacheManager.getLruCacheInstance(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        mContext = context;
        mLruCache = CacheManager.getLruCacheInstance(context);
    }

    /**
     * Shorthand for a cached load with no listener.
     */
    public boolean loadImage(String srcUrl) {

        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }
        return loadImage(srcUrl, null, true);
    }

    /**
     * @param srcUrl      Image URL
     * @param listener    image loaded listener
     * @param useCache    if true, look up and store the bitmap in the memory cache
     * @return true if the image was set from the cache
     */
    public boolean loadImage(String srcUrl, OnImageLoadedListener listener, boolean useCache) {
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }

        Bitmap cachedBitmap = null;
        if (useCache) {
            cachedBitmap = getBitmapFromMemCache(srcUrl);
        }

        // On a hit the bitmap is set synchronously and true is returned. On a miss the view is
        // blanked at once, so the old picture does not stay while the download runs, and false is
        // returned before any bitmap arrives.
        if (cachedBitmap != null) {
            setImageBitmap(cachedBitmap);
            return true;
        } else {

            setImageDrawable(null);

            mCurrentTask = new ImageUrlAsyncTask(this, listener, useCache);

            // Runs on the shared thread pool, so several views download in parallel instead of
            // queuing on the serial default executor.
            mCurrentTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, srcUrl);
            return false;
        }
    }

    private static class ImageUrlAsyncTask extends android.os.AsyncTask<String, Void, Bitmap> {

        /**
         * Weak, so a pending download does not keep a discarded view, or its context, from being
         * collected.
         */
        private final WeakReference<ImageView> mImageViewRef;

        private final OnImageLoadedListener mListener;
        private final boolean isCacheEnabled;

        ImageUrlAsyncTask(ImageView imageView, OnImageLoadedListener listener,
                          boolean useCache) {

            mImageViewRef = new WeakReference<ImageView>(imageView);
            mListener = listener;
            isCacheEnabled = useCache;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                ImageView imageView = mImageViewRef.get();
                if (imageView == null)
                    return null;

                String srcUrl = params[0];
                Bitmap bitmap = ImageUtils.downloadBitmap(srcUrl);

                if (bitmap != null ) {
                    if (isCacheEnabled)
                        addBitmapToMemoryCache(srcUrl, bitmap);
                }

                return bitmap;
            } catch (Exception e) {
                // Any download failure becomes a null result, which onPostExecute treats as
                // nothing to show, and the listener is not called.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView imageView = mImageViewRef.get();

            if (bitmap != null) {
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ScaleType.FIT_XY);
                }

                if (mListener != null) {
                    mListener.onImageLoaded(bitmap);
                }
            }
        }
    }

    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keys pass through CacheManager.keyBuilder, and an existing entry is never replaced; an
        // empty key or a null bitmap is not stored.
        key = CacheManager.keyBuilder(key);

        if (getBitmapFromMemCache(key) == null) {
            if (Utils.isNotEmpty(key) && bitmap != null) {
                mLruCache.put(key, bitmap);
            }
        }
    }

    private static Bitmap getBitmapFromMemCache(String key) {
        key = CacheManager.keyBuilder(key);
        // An empty key counts as a miss without touching the cache.
        if (Utils.isNotEmpty(key)) {
            return mLruCache.get(key);
        }
        return null;
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap bitmap);
    }
}
