package com.zentetix.miacore.components.navbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilities class for navbar
 */
public class NavBarUtils
{
	/**
	 * Check if the left button has to be visible
	 *
	 * @param activity
	 * 		the activity that holds the navbar
	 *
	 * @return the visibility of the left button
	 */
	public static int getLeftButtonVisibility(Activity activity)
	{
		int visibility = View.VISIBLE;
		// When the intent asks for no back button it stays hidden, and the navigation-type checks
		// below are skipped.
		if (!NavigationHelper.showBackButton(activity.getIntent()))
		{
			visibility = View.GONE;
		}
		else
		{
			try
			{
				// Throwing here sends a non-child container into the same fallback as an exception
				// raised by isChildContainer itself.
				if (!NavigationHelper.isChildContainer(activity))
				{
					throw new Exception();
				}
			}
			catch (Exception e)
			{
				// Tab bar and tile board hide the button, while dashboard and menu keep it. Any
				// other navigation type keeps the VISIBLE default.
				if (NavigationHelper.isTabBarNavigation())
				{
					visibility = View.GONE;
				}
				else if (NavigationHelper.isTileBoardNavigation())
				{
					visibility = View.GONE;
				}
				else if (NavigationHelper.isDashBoardNavigation())
				{
					visibility = View.VISIBLE;
				}
				else if (NavigationHelper.isMenuNavigation())
				{
					visibility = View.VISIBLE;
				}
			}
		}

		return visibility;
	}

	/**
	 * Get a bitmap giving its key
	 *
	 * @param key
	 * 		the key of the bitmap
	 * @param context
	 * 		the context needed to fetch the drawables
	 *
	 * @return a bitmap
	 */
	public static Bitmap getBitmapFromKey(final String key, final Context context)
	{
		Bitmap bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key), context);
		// Lookup order is the plain key, then "_hdpi", then "_ldpi", and the first non-null result
		// wins. Null is returned when none is found.
		if (bitmap == null) bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key + "_hdpi"), context);
		if (bitmap == null) bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key + "_ldpi"), context);

		return bitmap;
	}

	/**
	 * Get a drawable giving its key
	 *
	 * @param key
	 * 		the key of the drawable
	 * @param context
	 * 		the context needed to fetch the drawables
	 *
	 * @return a drawable
	 */
	public static Drawable getDrawableFromKey(final String key, final Context context)
	{
		Drawable drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key), context);
		if (drawable == null) drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key + "_hdpi"), context);
		if (drawable == null) drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key + "_ldpi"), context);

		return drawable;
	}

	/**
	 * Fetch the style for a right button
	 *
	 * @param stylearray
	 * 		the array with the styles needed
	 * @param name
	 * 		the name that indentifies the json object containing the style
	 *
	 * @return the JSONObject needed
	 */
	public static JSONObject getRightButtonStyle(final JSONArray stylearray, final String name)
	{
		// A null name or array yields null without searching.
		if (name == null) return null;
		if (stylearray == null) return null;

		try
		{
			for (int i = 0; i < stylearray.length(); i++)
			{
				// The "name" match ignores case and the first match wins. An entry that is not an
				// object makes optJSONObject return null; the resulting exception is caught and
				// null is returned.
				if (stylearray.optJSONObject(i).optString("name").equalsIgnoreCase(name)) return stylearray.optJSONObject(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
