package com.zentetix.miacore.core;

import android.graphics.Bitmap;

/**
 * A screen of points of interest: it draws a marker's icon glyph onto its pin bitmap.
 */
public interface IPoi {

    Bitmap drawTextToBitmap(Bitmap prevBitmap, String text);
}
