package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import androidx.collection.LruCache;

import com.zentetix.miacore.utils.Utils;

/**An AsyncTask that downloads a user's avatar in doInBackground() and shows it
 * in a CircularImageView in onPostExecute(), with a border colored by the
 * user's gender.
 */
public class LoadImageForBookedUser extends android.os.AsyncTask<CircularImageView, Void, Bitmap> implements IView, IV2JSONKeys
    {
    /**The view that shows the downloaded image.*/
    private CircularImageView imageView = null;
    /**Layout parameters of the image view.*/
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
    private int color = 0;
    /**The user's gender; "f" gives the female border color, a value starting
     * with "m" the male border color. The colors come from the app settings
     * "app_std_booked_female_user_color" and "app_std_booked_male_user_color".
     */
    private String status = "";
        /**Whether the border color was given explicitly.*/
        private boolean isColor = false;
        /**If the value of cacheEnabled is set to true, it checks whether the image is already cached in the memory.*/
        private boolean cacheEnabled = false;
        /**Whether to download the image with the Facebook-specific downloader.*/
        private boolean faceBook = false;

        /**
         * Construct a LoadImageForBookedUser instance to retrieve an image.
         */
        public LoadImageForBookedUser(Context context)
        {
            mContext = context;
        }

        /**
         * Construct a LoadImageForBookedUser instance with the given border width and color.
         */
        public LoadImageForBookedUser(Context context, int borderWidth, int borderColor)
        {
            mContext = context;
            // The width is scaled by the density and rounded. With density 1.5 and width 2 the
            // border is 3.
            border = Math.round(borderWidth * Utils.getDensity(mContext));
            color = borderColor;
            isColor = true;
        }

        /**
         * Construct a LoadImageForBookedUser instance with the given border width;
         * the border color is chosen from the user's gender.
         **/
        public LoadImageForBookedUser(Context context, int borderWidth, String gender)
        {
            mContext = context;
            border = Math.round(borderWidth * Utils.getDensity(mContext));
            status = gender;
            isColor = false;
        }

        /**
         * Construct a LoadImageForBookedUser instance with the given border width;
         * the border color is chosen from the user's gender. Optionally uses the memory cache.
         **/
        public LoadImageForBookedUser(Context context, int borderWidth, String gender, boolean cacheEnable)
            {
            mContext = context;
            border = Math.round(borderWidth * Utils.getDensity(mContext));
            status = gender;
            isColor = false;
            cacheEnabled = cacheEnable;
            mLruCache = CacheManager.getLruCacheInstance(mContext);
            }

        /**
         * Construct a LoadImageForBookedUser instance with the given border width;
         * the border color is chosen from the user's gender. Optionally uses the memory cache
         * and the Facebook-specific downloader.
         **/
        public LoadImageForBookedUser(Context context, int borderWidth, String gender, boolean cacheEnable, boolean fb)
        {
            mContext = context;
            border = Math.round(borderWidth * Utils.getDensity(mContext));
            status = gender;
            isColor = false;
            cacheEnabled = cacheEnable;
            faceBook = fb;
            mLruCache = CacheManager.getLruCacheInstance(mContext);
        }



    /**Downloads the bitmap from the URL stored in the view's tag, or takes it
     * from the memory cache.
     * @param imageViews the view whose image is to be loaded
     * */
    @Override
    protected Bitmap doInBackground(CircularImageView... imageViews) {
        // Only the first view is used. Its layout params must be RelativeLayout.LayoutParams,
        // because this cast sits outside the try block.
        contentParams = (RelativeLayout.LayoutParams) imageViews[0].getLayoutParams();
        imageView = imageViews[0];
        try {
            url = (String) imageView.getTag();
            String key = url;
            // The cache is consulted only by the constructors that set cacheEnabled, which are
            // also the ones that create mLruCache.
            if(cacheEnabled)
                {
                bitmap = getBitmapFromMemCache(key);
                }

            if(bitmap == null) {
                if(faceBook) {
                    bitmap = ImageUtils.downloadBitmapForFb(url);
                }else {
                    bitmap = ImageUtils.downloadBitmap(url);
                }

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

    /**Shows the downloaded bitmap in the image view and sets its border.
     * @param result the downloaded bitmap image*/
    @Override
    protected void onPostExecute(Bitmap result) {
       if(result != null)
       {
            try{
                // The bitmap is scaled to the view size minus the border on both sides. A 100px
                // view with a 4px border gives 92x92. If the view is not laid out yet, the size is
                // 0 or less, createScaledBitmap throws, and the exception is caught below, so no
                // image is set.
                int margin = border*2;
                int widthForBitmap = Math.round(imageView.getWidth())- margin;
                int heightForBitmap = Math.round(imageView.getHeight())- margin;

                Bitmap resultBitmap = Bitmap.createScaledBitmap(result, widthForBitmap,heightForBitmap, true);
                imageView.setImageBitmap(resultBitmap);
                imageView.setBorderWidth(border);
                contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                if(isColor && Utils.isEmpty(status)) {
                    if(color != 0) {
                        imageView.setBorderColor(color);
                    }
                }

                // "f" matches after trim in any case, and so does a URL containing "female", but
                // only when status is not empty. This test comes first, so it wins over a status
                // starting with "m".
                if(!isColor && Utils.isNotEmpty(status) && (status.trim().equalsIgnoreCase("f") || url.contains("female"))) {
                    // This default is used when the setting is absent or null.
                    int colorFemale = -65281;
                    if(IPConstants.app_settings.containsKey("app_std_booked_female_user_color") && IPConstants.getKeySafely("app_std_booked_female_user_color") != null){
                        colorFemale = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booked_female_user_color"));
                    }
                    imageView.setBorderColor(colorFemale);
                } else if(!isColor && Utils.isNotEmpty(status) && status.trim().startsWith("m"))  {
                    int colorMale = -16776961;
                    if(IPConstants.app_settings.containsKey("app_std_booked_male_user_color") && IPConstants.getKeySafely("app_std_booked_male_user_color") != null){
                        colorMale = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booked_male_user_color"));
                    }

                    imageView.setBorderColor(colorMale);
                } else if(!isColor && Utils.isNotEmpty(status)) {
                    // Any other non-empty status gets a transparent border.
                    imageView.setBorderColor(Color.TRANSPARENT);
                }

                else if(!isColor) {
                    // An empty status gets a gray border.
                    imageView.setBorderColor(Color.GRAY);
                }

                imageView.setLayoutParams(contentParams);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
            // On a failed download the current image stays, and only the background is made
            // transparent.
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        key = CacheManager.keyBuilder(key);
        // An existing entry is never replaced. Only a non-empty key with a non-null bitmap is
        // stored.
        if (getBitmapFromMemCache(key) == null &&  Utils.isNotEmpty(key) && bitmap != null) { 
            mLruCache.put(key, bitmap);
        }

    }

    public Bitmap getBitmapFromMemCache(String key) {
        key = CacheManager.keyBuilder(key);
        // An empty built key returns null without touching the cache.
        if(Utils.isNotEmpty(key))
        return mLruCache.get(key);
        else
            return null;
    }
}
