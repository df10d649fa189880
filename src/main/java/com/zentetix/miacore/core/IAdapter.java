package com.zentetix.miacore.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * A list adapter drawing rows from the app's stored images: the row backgrounds for even and odd
 * rows (0 and 1) and their alpha.
 */
public interface IAdapter {

    ColorDrawable[] colorDrawables = {new ColorDrawable(Color.WHITE), new ColorDrawable(Color.rgb(0xF2, 0xF2, 0xF2))};

    int alpha = 255;

    void init();

    Object resolveLayoutItems(Object item, View view);

    BitmapDrawable manageBitmap(String assetName, float scale);

    Bitmap getBitmapFormDB(String name, float scale);
}
