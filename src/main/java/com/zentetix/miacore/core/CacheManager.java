/*
 * Holds process-wide image caches and app settings read from SQLite. Two singletons are created
 * lazily: a memory-and-disk BitmapLruCache in the image cache directory, and an in-memory LruCache
 * sized to an eighth of the heap limit in KB. Keys for the memory cache go through keyBuilder,
 * which ties them to the current user id and database version before encoding. getSettings merges
 * the non-image settings with image settings resolved for the device's screen density. When the
 * exact density is missing, it falls back to the other densities.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.io.output.ByteArrayOutputStream;

public final class CacheManager {
	
    private static BitmapLruCache 	     mCache;  
    /**
     * Holds the application context from whichever getter first creates a cache. getSettings and
     * getImageSettings read it, so one of those getters must run before them.
     */
    private static Context 			     mContext;
    private static LruCache<String, Bitmap> mLruCache;

    /**
     * Only the first call's context is kept; later calls return the existing cache whatever
     * context they pass.
     */
    public static BitmapLruCache getBitmapCacheInstance(Context context) { 
        if (mCache == null) {  
        	mContext = context.getApplicationContext();  
            initBitmapCache();  
        }  
        return mCache;  
    }
    
    public static LruCache getLruCacheInstance(Context context) {
    	if( mLruCache == null ) { 
        	mContext = context.getApplicationContext();
            initLruCache();  
        }  
        return mLruCache;
    }
  
    private static void initBitmapCache() {  
  
        String cacheDirectoryName = PathManager.getInstance(mContext).getImgCacheDir();  
        File cacheDirectory = new File( cacheDirectoryName );
  
        BitmapLruCache.Builder builder = new BitmapLruCache.Builder(mContext);  
          
        // The builder derives the memory limit from heap size. Disk entries go to the directory
        // given by PathManager.
        builder.setMemoryCacheEnabled( true ).setMemoryCacheMaxSizeUsingHeapSize();  
          
        builder.setDiskCacheEnabled( true ).setDiskCacheLocation( cacheDirectory );  
          
        mCache = builder.build();  
  
    }
    
    private static void initLruCache() {
    	
    	// The limit and sizeOf both count in kilobytes. For example, a 256 MB heap limit is 262144
    	// KB, which gives a 32768 KB cache.
    	int MAX_MEMORY = (int)(Runtime.getRuntime().maxMemory()/1024);
        int CACHE_SIZE = MAX_MEMORY/8;
        mLruCache = new LruCache<String, Bitmap>(CACHE_SIZE){
        	@Override
			protected int sizeOf(String key, Bitmap value) {
				int byteCount = 0;
				ByteArrayOutputStream baos = null;
				try {
					baos = new ByteArrayOutputStream();
					byteCount = value.getByteCount();
				} catch (Exception e) {
					e.printStackTrace();
					byteCount = 0; // do not add any size if we can't check size
				} finally {
					IoUtils.closeStream(baos);
				}
				// Converts Bitmap.getByteCount to KB, so a 100x100 ARGB_8888 bitmap (40000 bytes)
				// counts as 39. If measuring fails, the entry counts as 0 and adds nothing toward
				// the limit.
				return byteCount / 1024;
			}
        };

    }
    
    public static void addBitmapToMemoryCache(String key, Bitmap value){    	
        key = keyBuilder(key);
        // Stores only when the cache exists, the encoded key is non-empty and the bitmap is
        // non-null. An existing entry for the key is kept, not replaced. Without an earlier
        // getLruCacheInstance call this does nothing.
        if ((mLruCache == null || mLruCache.get(key) == null) && Utils.isNotEmpty(key) && value != null ) {
        	if( mLruCache != null )
                mLruCache.put(key, value);
        }
    }
     
	/**
	 * Returns null when the cache has not been created or the encoded key is empty.
	 */
	public static Bitmap getBitmapFromMemCache(String key){		
		if( Utils.isNotEmpty( key = keyBuilder( key ) ) ) {
			if( mLruCache != null )
		        return mLruCache.get(key);
			else
				return null;
		} else {
			return null;
		}			
	}
  
    /**
     * When both the user id and url are non-empty, appends "_", the reversed user id, "_" and the
     * database version, then encodes the result. For example, "a.png" with user id "123" becomes
     * "a.png_321_" plus the version before encoding. The same url therefore maps to different
     * entries per user and per schema version.
     */
    public static String keyBuilder(String url) {
    	if (IPConstants.app_settings != null) {
    		String userId = IPConstants.getKeySafely("userid");

    		if (Utils.isNotEmpty(userId) && Utils.isNotEmpty(url)) {
    			String reverseId = TextUtils.getReverse(userId, 0, userId.length()).toString();
    			url += "_" + reverseId + "_" + SQLiteHelper.DATABASE_VERSION;
    		}
    	}
    	return Md5Encoder.encode(url);
    }
    
    public static ArrayList<Hashtable<String, String>> getSettings(){
		ArrayList<Hashtable<String, String>> settings = new ArrayList<Hashtable<String, String>>();
		SQLiteHelper sqlitehelper = SQLiteHelper.getInstance(mContext);
		// Image rows are excluded here and added at the end, after getImageSettings resolves them
		// by density.
		Cursor cursor = sqlitehelper.executeSimpleQuery("select key,value,type from app_settings where key is not null and key != '' and value is not null and value != '' and type <> 'image'");

		// Each row becomes a Hashtable with "key", "value" and "type".
		cursor.moveToFirst();
        while (!cursor.isAfterLast()) {        	
            String key = cursor.getString(0);
            String value = cursor.getString(1);
            String type = cursor.getString(2);      	
            
        	Hashtable<String, String> hash = new Hashtable<String, String>();
        	hash.put("value", value);
        	hash.put("type", type);
        	hash.put("key", key);

    		settings.add( hash );
    		
            cursor.moveToNext();
        }

        try{
        	cursor.close();
        }catch( Exception e ){
        	e.printStackTrace();
        }
        
        ArrayList<Hashtable<String, String>> imageSettings = getImageSettings();
        
        if( imageSettings != null )
        	if( imageSettings.size() > 0 ) {
        		for( Hashtable<String, String> hash : imageSettings )
        			settings.add( hash );
        }
		
        return settings;
    }
    
    /**
     * Groups image rows by density suffix and returns one entry per base key, holding the value
     * for the current density. Only rows with non-null content are read.
     */
    public static ArrayList<Hashtable<String, String>> getImageSettings(){
		ArrayList<Hashtable<String, String>> settings = new ArrayList<Hashtable<String, String>>();
		
		HashMap<String, String> keys = new HashMap<String, String>();
        Hashtable<String, String> xxdpiValues = new Hashtable<String, String>();
        Hashtable<String, String> xdpiValues = new Hashtable<String, String>();
        Hashtable<String, String> hdpiValues = new Hashtable<String, String>();
        Hashtable<String, String> mdpiValues = new Hashtable<String, String>();
        Hashtable<String, String> ldpiValues = new Hashtable<String, String>();
        
        String imageScale = Utils.getDensityName(mContext);
		
		SQLiteHelper sqlitehelper = SQLiteHelper.getInstance(mContext);
		Cursor cursor = sqlitehelper.executeSimpleQuery("select key,value,type from app_settings where key is not null and key != '' and value is not null and value != '' and type = 'image' and content is not null");

		cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String key = cursor.getString(0);
            String value = cursor.getString(1);
                            
            // A suffix match keeps the text before the first occurrence of that suffix, so
            // "logo_hdpi" is stored as "logo" in hdpiValues. Rows with no known suffix are
            // dropped. The keys map acts as a set of base names.
            if( key.endsWith("_ldpi") ) {
            	key = key.split("_ldpi")[0];
            	ldpiValues.put(key, value);
            	keys.put(key, key);
            }
            
            if( key.endsWith("_mdpi") ) {
            	key = key.split("_mdpi")[0];
            	mdpiValues.put(key, value);
            	keys.put(key, key);
            }
            
            if( key.endsWith("_hdpi") ) {
            	key = key.split("_hdpi")[0];
            	hdpiValues.put(key, value);
            	keys.put(key, key);
            }
            
            if( key.endsWith("_xdpi") ) {
            	key = key.split("_xdpi")[0];
            	xdpiValues.put(key, value);
            	keys.put(key, key);
            }
            
            if( key.endsWith("_xxdpi") ) {
            	key = key.split("_xxdpi")[0];
            	xxdpiValues.put(key, value);
            	keys.put(key, key);
            }
            
            cursor.moveToNext();
        }

        try{
        	cursor.close();
        }catch( Exception e ){
        	
        }
        
        for( String key : keys.keySet() ) {
        	Hashtable<String, String> hash = new Hashtable<String, String>();
			String value = getImageValue(key, imageScale, xxdpiValues, xdpiValues, hdpiValues, mdpiValues, ldpiValues);
			
			hash.put("key", key);
			hash.put("value", value);
			hash.put("type", "image");
			
			settings.add(hash);
        }		
        
        return settings;
    }
    
    /**
     * Picks the table whose density name matches imageScale, ignoring case. If no name matches, or
     * the matched table has no non-empty value, the fallback search decides.
     */
    private static String getImageValue( String key, String imageScale, Hashtable<String, String> xxdpiValues, 
    	    Hashtable<String, String> xdpiValues, Hashtable<String, String> hdpiValues, 
    	    Hashtable<String, String> mdpiValues, Hashtable<String, String> ldpiValues ) {
    
    	String value = "";
    	
    	if( imageScale.compareToIgnoreCase("xxdpi") == 0 )
    		value = xxdpiValues.get(key);
    	
    	if( imageScale.compareToIgnoreCase("xdpi") == 0 )
    		value = xdpiValues.get(key);
    	
    	if( imageScale.compareToIgnoreCase("hdpi") == 0 )
    		value = hdpiValues.get(key);
    
    	if( imageScale.compareToIgnoreCase("mdpi") == 0 ) 
    		value = mdpiValues.get(key);
    	
    	if( imageScale.compareToIgnoreCase("ldpi") == 0 )
    		value = ldpiValues.get(key);
    	
    	if( value == null || value.length() == 0 )
        	value = getImageValueRecursivly( key, imageScale, xxdpiValues, xdpiValues, hdpiValues, mdpiValues, ldpiValues );
    	
    	return value;
    }
    
  /**
   * Tries the tables from highest to lowest density (xxdpi, xdpi, hdpi, mdpi, ldpi) and returns
   * the first non-empty value. The ldpi value is returned as is, so it may be null. For example, a
   * key present only in mdpi and ldpi gets the mdpi value.
   */
  private static String getImageValueRecursivly( String key, String imageScale, Hashtable<String, String> xxdpiValues, 
  	    Hashtable<String, String> xdpiValues, Hashtable<String, String> hdpiValues, 
  	    Hashtable<String, String> mdpiValues, Hashtable<String, String> ldpiValues ) {
	  
  		String value = "";
  		
		value = xxdpiValues.get(key);
		if( value != null && value.length() > 0 )
			return value;
		
		if( value == null || value.length() == 0 ) {
			value = xdpiValues.get(key);
			if( value != null && value.length() > 0 )
				return value;
			
	    	value = hdpiValues.get(key);
			if( value != null && value.length() > 0 )
				return value;
			
			value = mdpiValues.get(key);
			if( value != null && value.length() > 0 )
				return value;
			
			value = ldpiValues.get(key);
	  }
  	   
  	  return value;
 }
}// CacheManager
