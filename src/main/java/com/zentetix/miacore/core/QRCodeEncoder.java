/*
 * Turns text into a square barcode bitmap with ZXing: the format name selects a BarcodeFormat, a
 * UTF-8 character-set hint is added only when needed, and each module of the resulting bit matrix
 * becomes one opaque black or white pixel.
 */
package com.zentetix.miacore.core;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public final class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;


    /**
     * Returns UTF-8 as soon as any character is above 0xFF; null means no hint, so the writer
     * keeps its default character set.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Encodes a VCode as a Bitmap
     *
     * @param contents The string Line of text to Encode
     * @param size     Desidered Size
     * @param format   desidered code format
     * @return Bitmap
     * @throws WriterException
     */
    public static Bitmap encodeVCodeAsBitmap(String contents, int size, String format) throws WriterException {

        // An unknown format name throws IllegalArgumentException here, outside the try below, so
        // it reaches the caller.
        BarcodeFormat fmt = BarcodeFormat.valueOf(format);
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        BitMatrix result;
        try {
            // A format the writer cannot produce throws IllegalArgumentException, which yields
            // null instead.
            result = new MultiFormatWriter().encode(contents, fmt, size, size, hints);

        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major layout: module (x, y) goes at y * width + x, matching the stride passed to
        // setPixels.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


}
