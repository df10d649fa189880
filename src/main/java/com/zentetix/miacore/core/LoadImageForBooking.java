package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import androidx.collection.LruCache;

import com.zentetix.miacore.utils.Utils;

/**
 *
 * An AsyncTask that downloads an image in doInBackground() and shows it in a
 * CircularImageView in onPostExecute(), with a border colored by the booking status.
 *
 */
public class LoadImageForBooking extends android.os.AsyncTask<CircularImageView, Void, Bitmap> implements IView, IV2JSONKeys
    {
    /**The view that shows the downloaded image.*/
    private CircularImageView imageView = null;
    /**Layout parameters of the image view, if it is inside a RelativeLayout.*/
    private RelativeLayout.LayoutParams contentParams;
    /**An instance of Context proper to the current activity.*/
    private Context mContext;
    /**This is the URL of an image which is to be downloaded*/
    private String url;
    /**The downloaded bitmap.*/
    private Bitmap bitmap;
    private BitmapDrawable result;
    /**The LruCache is responsible to store the downloaded images in the memory.*/
    private LruCache<String,Bitmap> mLruCache;
    /**The border width around the image, scaled by the screen density.*/
    private int border = 0;
    /**The border color used when isColor is set.*/
    private int color = -1;
    /**String status represents the booked or enqueued status.
     * Booked Or Enqueued is displayed with different colors, taken from the app settings
     * "app_std_booking_available_item_color" and "app_std_booking_queue_item_color".
     */
    private String status = "";
        /**Whether the border color was given explicitly.*/
        private boolean isColor = false;
        /**If the value of cacheEnable is set to true, it checks whether the image is already cached in the memory.*/
        private boolean cacheEnabled = false;

        /**
         * Construct a LoadImageForBooking instance to retrieve an image.
         */
        public LoadImageForBooking(Context context)
        {
            mContext = context;
        }

        /**
         * Construct a LoadImageForBooking instance with the given border width and color.
         */
        public LoadImageForBooking(Context context, int BorderWidth, int BorderColor)
        {
            mContext = context;
            // The width is multiplied by the density and the product is truncated to an int.
            // With density 1.5 and width 2 the border is 3.
            border = (int)(BorderWidth * Utils.getDensity(mContext));
            color = BorderColor;
            isColor = true;
        }

        /**
         * Construct a LoadImageForBooking instance with the given border width;
         * the border color is chosen from the booking status.
         **/
        public LoadImageForBooking(Context context, int BorderWidth, String BorderStatus)
        {
            mContext = context;
            border = (int)(BorderWidth * Utils.getDensity(mContext));
            status = BorderStatus;
            isColor = false;
        }

        /**
         * Construct a LoadImageForBooking instance with the given border width;
         * the border color is chosen from the booking status. Optionally uses the memory cache.
         **/
        public LoadImageForBooking(Context context, int BorderWidth, String BorderStatus, boolean cacheEnable)
        {
            mContext = context;
            border = (int)(BorderWidth * Utils.getDensity(mContext));
            status = BorderStatus;
            // isColor keeps its default of false here, so the border follows the status.
            cacheEnabled = cacheEnable;
            mLruCache = CacheManager.getLruCacheInstance(mContext);
        }
        /**Downloads the bitmap from the URL stored in the view's tag, or takes it
     * from the memory cache.
     * @param imageViews the view whose image is to be loaded
     * */
    @Override
    protected Bitmap doInBackground(CircularImageView... imageViews) {
        // Layout params are kept only inside a RelativeLayout. Otherwise contentParams stays null
        // and the view's layout is left alone.
        if(imageViews[0].getLayoutParams() instanceof RelativeLayout.LayoutParams){
        contentParams = (RelativeLayout.LayoutParams) imageViews[0].getLayoutParams();
        }
        imageView = imageViews[0];
        try {
            // The view's tag must hold the image URL as a String.
            url = (String) imageView.getTag();
            String key = url;
            if(cacheEnabled)
                {
                bitmap = getBitmapFromMemCache(key);
                }
            if(bitmap == null) {
                // This downloader is always used. There is no Facebook variant here.
                bitmap = ImageUtils.downloadBitmap(url);
                if(cacheEnabled && bitmap != null) {
                    addBitmapToMemoryCache(url, bitmap);
                }
            }
        }catch(IllegalStateException ise){
            ise.printStackTrace();
        }catch (Exception io){
            io.printStackTrace();
        }
        return bitmap;
    }

    /** Shows the downloaded bitmap in the image view and sets its border.
     * @param result the downloaded bitmap image*/
    @Override
    protected void onPostExecute(Bitmap result) {
        // A null bitmap leaves the view unchanged.
        if(result != null)
        {
            try{
                imageView.setImageBitmap(result);
                // The view is made square from the bitmap's height in pixels. A 120x80 bitmap
                // gives an 80x80 view.
                int side =  result.getHeight();
                if(contentParams != null) {
                    contentParams.width = side;
                    contentParams.height = side;
                    contentParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                imageView.setBorderWidth(border);

                if(isColor && Utils.isEmpty(status)) {
                    if(color != 0) {
                        imageView.setBorderColor(color);
                    }
                }
                // Statuses are matched exactly and case-sensitively after trim. Only "booked" and
                // "enqueued" get their own colors.
                if(!isColor && Utils.isNotEmpty(status) && status.trim().equals("booked")) {
                    // This default is used when the setting is absent or null.
                    int colorBooked = Color.GREEN;
                    if(IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color") != null){
                        colorBooked = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_available_item_color"));
                    }
                    imageView.setBorderColor(colorBooked);
                } else if(!isColor && Utils.isNotEmpty(status) && status.trim().equals("enqueued")) {
                    int colorEnqueued = ColorParser.parseColor("#f09f1f");
                    if(IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_queue_item_color") != null){
                        colorEnqueued = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_queue_item_color"));
                    }

                    imageView.setBorderColor(colorEnqueued);
                } else if(!isColor) {
                    imageView.setBorderColor(Color.GRAY);
                }

                if(contentParams != null) {
                    imageView.setLayoutParams(contentParams);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds a bitmap to the memory cache.
     * @param key <string> 
     * @param bitmap <bitmap> 
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        key = CacheManager.keyBuilder(key);
        // An existing entry is never replaced. Only a non-empty key with a non-null bitmap is
        // stored.
        if (getBitmapFromMemCache(key) == null &&  Utils.isNotEmpty(key) && bitmap != null){ 
            mLruCache.put(key, bitmap);
        }

    }
    /**
     *  Method to get the bitmap data from memory cache if found for the key
     * @param key <string> 
     * @return <bitmap> 
     */
    public Bitmap getBitmapFromMemCache(String key) {
        key = CacheManager.keyBuilder(key);
        if(Utils.isNotEmpty(key))
        return mLruCache.get(key);
        else
            return null;
    }

}
