package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class LocationImageView extends LinearLayout {

    /**
     * Static, so every constructor overwrites it; the static nested task reads it for resources
     * when caching is off.
     */
    private static Context mContext;
    private ImageUrlAsyncTask mCurrentTask;
    private final BitmapLruCache mCache;
    private LazyImageView livLocation;
    private TextView tvLocation;

    public LocationImageView(Context context,
                             AttributeSet set) {
        super(context, set);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.location_image_view, this, true);
        mCache = CacheManager.getBitmapCacheInstance(mContext);

        findViewsById();

    }

    public LocationImageView(Context context){
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.location_image_view, this, true);
        mCache = CacheManager.getBitmapCacheInstance(mContext);

        findViewsById();
    }

    /**
     * Styling is applied only for keys present in app_settings; absent keys keep the layout's own
     * text style.
     */
    private void findViewsById() {
        livLocation = (LazyImageView) findViewById(R.id.livLcoation);
        tvLocation = (TextView) findViewById(R.id.tvLocation);

        if(IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_font")){//location text font family
            Typeface typeFace = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_location_image_view_location_text_font"));
            tvLocation.setTypeface(typeFace);
        }

        if(IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_size")){//location text font size
            // Size is in sp, the unit of setTextSize(float). A non-numeric value throws
            // NumberFormatException out of the constructor.
            Float size = Float.valueOf(IPConstants.getKeySafely("app_std_location_image_view_location_text_size"));
            tvLocation.setTextSize(size.floatValue());
        }

        if(IPConstants.app_settings.containsKey("app_std_location_image_view_location_text_color")){//location text color
            tvLocation.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_location_image_view_location_text_color")));
        }
    }

    public void setLocationName(String locName){
        // Null or empty names are ignored, so the previous text stays.
        if(Utils.isNotEmpty(locName)){
            tvLocation.setText(locName);
        }
    }

    /**
     * Attempts to load an image from URL. If bitmap exists in memory cache, we set the
     * image view bitmap immediately. If not, we attempt to asynchronously load it in the
     * background.
     *
     * @return true if the image was taken from the memory cache
     */
    public boolean loadImage(String url,
                             boolean auto_scale,
                             OnImageLoadedListener listener,
                             boolean check_cache) {

        // A cancelled AsyncTask does not run onPostExecute, so an earlier URL still loading cannot
        // replace this one's image.
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }

        CacheableBitmapDrawable cached = null;
        // With check_cache false, the memory cache, the disk cache and storing the result are all
        // skipped.
        if (check_cache) {
            cached = mCache.getFromMemoryCache(url);
        }

        if (cached != null) {
            livLocation.setImageDrawable(cached);
            return true;
        } else {
            // Cleared so the previous image is not shown while the new one loads.
            livLocation.setImageDrawable(null);

            BitmapFactory.Options opts = null;

            // Decode options exist only when auto_scale is false; they declare the source density
            // as 320 dpi. Otherwise null options reach the cache.
            if (!auto_scale) {
                opts = new BitmapFactory.Options();
                opts.inDensity = 320;
            }

            mCurrentTask = new ImageUrlAsyncTask(livLocation, mCache, opts, listener, check_cache);
            // The thread pool lets several loads run in parallel instead of queuing on the serial
            // AsyncTask executor.
            mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            return false;
        }

    }

    /**
     * A callback that is invoked when the image has been loaded in the background
     * (from the disk cache or the network).
     */
    public interface OnImageLoadedListener {
        /**
         * Called when the image is ready after being loaded in the background.
         */
        public void onImageLoaded(BitmapDrawable bitmapDrawable);
    }

    /**
     * Uses AsyncTask to create a task for downloading an image in the background.
     */
    private static class ImageUrlAsyncTask extends AsyncTask<String, Void, BitmapDrawable> {

        /**
         * Weak, so a pending download does not keep the view, and through it the Context, alive.
         */
        private final WeakReference<ImageView> mImageViewRef;
        private final BitmapLruCache mCache;
        private final BitmapFactory.Options mDecodeOpts;
        private final OnImageLoadedListener mListener;
        private final boolean isCacheEnable;

        ImageUrlAsyncTask(ImageView imageView,
                          BitmapLruCache cache,
                          BitmapFactory.Options decodeOpts,
                          OnImageLoadedListener listener,
                          boolean check_cache) {
            mCache = cache;
            mImageViewRef = new WeakReference<ImageView>(imageView);
            mListener = listener;
            mDecodeOpts = decodeOpts;
            isCacheEnable = check_cache;
        }

        /**
         * Attempt to reuse an existing cached bitmap. If that is not possible, proceed to
         * downloading the bitmap in the background.
         */
        @Override
        protected BitmapDrawable doInBackground(String... params) {


            try {
                if (mImageViewRef.get() == null) {
                    // Check immediately if image view is available.
                    return null;
                }


                BitmapDrawable result = null;
                String url = params[0];

                if (isCacheEnable) {
                    result = mCache.get(url, mDecodeOpts);
                }

                // The cached path decodes through mCache.put and stores the bitmap. The uncached
                // path ignores mDecodeOpts and keeps nothing.
                if (result == null) {
                    if (isCacheEnable) {
                        HTTPConnection connection = new HTTPConnection();
                        InputStream in = connection.doGet(url).getInputStream();
                        result = mCache.put(url, in, mDecodeOpts);
                    }
                    else {
                        result = new BitmapDrawable(mContext.getApplicationContext().getResources(), ImageUtils.downloadBitmap(url));
                    }
                }
                return result;
            } catch (Exception e) {
                // Any failure yields null, so onPostExecute does nothing and the listener is never
                // told.
                return null;
            }
        }


        /*
         * After the image is downloaded, set the bitmap in the image view (if available).
         */
        @Override
        protected void onPostExecute(BitmapDrawable result) {
            super.onPostExecute(result);

            ImageView imageView = mImageViewRef.get();

            // The listener fires on success even when the view has been collected.
            if (result != null) {
                if (imageView != null) {
                    imageView.setImageDrawable(result);
                }

                if (mListener != null) {
                    mListener.onImageLoaded(result);
                }
            }

        }

    }

}
