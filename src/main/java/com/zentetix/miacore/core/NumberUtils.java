package com.zentetix.miacore.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers.
 */
public class NumberUtils {

    /**
     * The value with that many decimals, rounded half up (roundUp) or half down.
     */
    public static BigDecimal round(BigDecimal value, int decimals, boolean roundUp) {
        return value.setScale(decimals, roundUp ? RoundingMode.HALF_UP : RoundingMode.HALF_DOWN);
    }

    /**
     * How many groups of size are needed for count items (for example rows of a grid).
     */
    public static int roundToNextInteger(int count, int size) {
        return (count + size - 1) / size;
    }

    public static int safeLongToInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " does not fit in an int");
        }
        return (int) value;
    }
}
