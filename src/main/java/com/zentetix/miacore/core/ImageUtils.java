/*
 * Three public download entries share one private download method and differ only in how many
 * redirect hops they follow by hand: none for downloadBitmap and five for the other two.
 * getImageFromDB reads one blob through a parameterised query. In every method a failure is turned
 * into a null result rather than thrown, and download and getImageFromDB also log it on the DEBUG
 * channel.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image downloads, the app icon as placeholder, and the image bytes the settings loader stored
 * in the app_settings table (column content, found by the setting's value).
 */
public final class ImageUtils {

	/**
	 * Only static helpers, so instances are not allowed.
	 */
	private ImageUtils() {
	}

	public static Bitmap downloadBitmap(String url) {
		return download(url, 0);
	}

	/** Facebook picture URLs redirect, sometimes from http to https, which HttpURLConnection won't follow. */
	public static Bitmap downloadBitmapForFb(String url) {
		return download(url, 5);
	}

	public static Bitmap fetchImage(String url) {
		return download(url, 5);
	}

	private static Bitmap download(String url, int redirects) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// HttpURLConnection follows same-protocol redirects itself, so a 3xx status only
			// reaches the next check when it was not followed, such as a hop from http to https.
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			// The Location target is fetched with one hop fewer. Starting at 5, a chain of
			// redirects can be followed up to five times. At 0, a 3xx status falls through to the
			// non-200 check and returns null.
			if (code >= 300 && code < 400 && redirects > 0) {
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				// A missing Location header gives a null url, which the empty check at the top
				// turns into a null result.
				return download(location, redirects - 1);
			}
			if (code != HttpURLConnection.HTTP_OK) {
				Logger.onChannel(Channel.DEBUG, "ImageUtils: " + code + " for " + url);
				return null;
			}
			in = connection.getInputStream();
			// decodeStream returns null when the body does not decode as an image.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "ImageUtils: cannot load " + url + ": " + e);
			return null;
		} finally {
			// The finally block runs for every return, including the redirect branch, so the
			// stream and connection are released each time.
			IoUtils.closeStream(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static Drawable getAppIcon(Context context) {
		try {
			return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
		} catch (Exception e) {
			return null;
		}
	}

	/** The stored bytes of the image setting whose value is name, or null. */
	public static byte[] getImageFromDB(SQLiteHelper database, String name) {
		if (database == null || name == null || name.length() == 0) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = database.getReadableDatabase().rawQuery(
					"select content from app_settings where value = ? and content is not null limit 1",
					new String[] { name });
			// The query's "content is not null" and "limit 1" mean the first matching row that
			// actually holds bytes.
			if (cursor.moveToFirst()) {
				return cursor.getBlob(0);
			}
			return null;
		} catch (Exception e) {
			Logger.onChannel(Channel.DEBUG, "ImageUtils: no stored image " + name + ": " + e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
