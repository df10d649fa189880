package com.peltevel.android.utils;

import java.util.Locale;

/**
 * Small helpers for the ad schedule: joining ad lists and reading hh:mm:ss times.
 */
public final class OIShelper {

    private OIShelper() {
    }

    /**
     * Returns a new array holding the ads of a followed by those of b; a null side counts as empty.
     */
    public static String[] mergeArrays(String[] a, String[] b) {
        String[] first = a != null ? a : new String[0];
        String[] second = b != null ? b : new String[0];
        String[] merged = new String[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * "hh:mm:ss", "mm:ss" or "ss" (seconds may have a fraction) to whole seconds, rounded.
     * Unreadable text gives 0.
     */
    public static int HHMMSStoSec(String time) {
        if (time == null) {
            return 0;
        }
        double seconds = 0;
        try {
            for (String part : time.trim().split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part.trim().toLowerCase(Locale.ENGLISH));
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return (int) Math.round(seconds);
    }
}
